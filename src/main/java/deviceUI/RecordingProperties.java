/*
 * Shows a non-modal information dialog for the chart window's recording: a Location row, then one
 * row per known .qps field. Each show call asks the controller for the path afresh and reads the
 * .qps file through QPSFile; nothing is kept between calls.
 */
package deviceUI;

import application.ChartWindowController;
import application.Globals;
import application.QPSFile;

import java.io.File;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * The Properties > Recording window: the folder of the recording shown in the chart window and the
 * fields of its .qps file (start and save times, device, fixture, state, versions).
 */
public class RecordingProperties {

	/**
	 * Fixes both which .qps fields are shown and their row order; fields not named here are never
	 * shown.
	 */
	private static final List<String> KEYS = List.of("Started", "Saved", "Device", "Fixture", "Connection", "State", "dsVersion", "CaptureAppVersion");

	private final ChartWindowController chartWindowController;

	public RecordingProperties(ChartWindowController chartWindowController) {
		this.chartWindowController = chartWindowController;
	}

	public void show() {
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(4);
		String recordingPath = chartWindowController.recordingPath();
		grid.addRow(0, new Label("Location"), new Label(recordingPath == null ? "No recording" : recordingPath));
		// With no path, or no .qps file from QPSFile, only the Location row appears and the header
		// stays empty.
		File qpsFile = recordingPath == null ? null : QPSFile.qpsFile(recordingPath);
		if (qpsFile != null) {
			Map<String, String> values = QPSFile.read(qpsFile);
			// Row advances only for keys present, so a file with just Started and State fills rows
			// 1 and 2 with no gap.
			int row = 1;
			for (String key : KEYS) {
				if (values.containsKey(key)) {
					grid.addRow(row++, new Label(key), new Label(values.get(key)));
				}
			}
		}

		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.initOwner(Globals.primaryStage);
		alert.setTitle("Recording Properties");
		alert.setHeaderText(qpsFile == null ? null : qpsFile.getName());
		alert.getDialogPane().setContent(grid);
		alert.setResizable(true);
		alert.show();
	}

}
