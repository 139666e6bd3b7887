/*
 * Shows a non-modal dialog on the live stream of the chart window's device. Each show call first
 * sends "stream?" through ExecuteCommand and uses the returned response. It then reads the stream
 * source's state and the recording path, and lays out rows in a fixed order, with Sample period
 * added last only while a recording path exists.
 */
package deviceUI;

import commands.DeviceResponseObject;

import application.ChartWindowController;
import application.Globals;
import application.chartWindow.tabPanes.ExecuteCommand;

import dataSource.StreamSource;

import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import device.virtualDevice.VirtualDevice;

/**
 * The Properties > Stream window for a connected device: the device, the state of the stream in
 * the chart window and at the instrument server ("stream?"), and the folder and sample period of
 * the current recording.
 */
public class StreamProperties {

	private final ChartWindowController chartWindowController;

	public StreamProperties(ChartWindowController chartWindowController) {
		this.chartWindowController = chartWindowController;
	}

	public void show() {
		VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();
		StreamSource streamSource = chartWindowController.getStreamSource();
		DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, "stream?");
		// Only the first reply line is shown; an empty reply gives an empty Server stream state
		// rather than failing on getFirst.
		String qisState = devResObj.rawDeviceResponse.isEmpty() ? "" : devResObj.rawDeviceResponse.getFirst();
		String recordingPath = chartWindowController.recordingPath();

		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(4);
		int row = 0;
		grid.addRow(row++, new Label("Device"), new Label(virtualDevice.getDeviceConnection().getRawDeviceName()));
		grid.addRow(row++, new Label("Stream state"), new Label(streamSource.getStreamStateProperty().get().toString()));
		grid.addRow(row++, new Label("Server stream state"), new Label(qisState));
		grid.addRow(row++, new Label("Recording"), new Label(recordingPath == null ? "None" : recordingPath));
		// The stream source's period is printed as a plain number, so 10000 shows as "10000 ns".
		if (recordingPath != null) {
			grid.addRow(row++, new Label("Sample period"), new Label(streamSource.getSamplePeriod_nS() + " ns"));
		}

		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.initOwner(Globals.primaryStage);
		alert.setTitle("Stream Properties");
		// No header text, so the grid is the dialog's only content.
		alert.setHeaderText(null);
		alert.getDialogPane().setContent(grid);
		alert.setResizable(true);
		alert.show();
	}

}
