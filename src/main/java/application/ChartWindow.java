package application;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.AnchorPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A chart window: loads the chart window layout, links its controller to the device or recording
 * of the tree entry, and hands back the window's persistent data when it is shut down
 */
public class ChartWindow {

	private static final Logger LOGGER = LoggerFactory.getLogger(ChartWindow.class);

	// the root of the chart window layout
	public AnchorPane pane;

	private final ChartWindowController chartWindowController;
	private final ChartWindowPersistentData chartWindowPersistentData;

	/**
	 * constructor
	 * @param entry the live device (TreeDeviceEntry) or recording (TreeFileEntry) to show
	 * @param chartWindowPersistentData the data kept from an earlier window of the same entry
	 */
	public ChartWindow(TreeBaseEntry entry, ChartWindowPersistentData chartWindowPersistentData) {
		this.chartWindowPersistentData = chartWindowPersistentData;

		FXMLLoader fxmlLoader = new FXMLLoader(ChartWindow.class.getResource("ChartWindow.fxml"));
		try {
			// A load failure is rethrown unchecked, so no window is built and the caller gets
			// UncheckedIOException.
			pane = fxmlLoader.load();
		} catch (IOException e) {
			LOGGER.error("Error loading the chart window", e);
			throw new UncheckedIOException(e);
		}
		// A missing stylesheet fails here at once rather than leaving the chart unstyled.
		pane.getStylesheets().add(Objects.requireNonNull(qpsMain.class.getResource("ChartWindow.css")).toExternalForm());
		// The controller exists only after load() has run.
		chartWindowController = fxmlLoader.getController();

		// Any other entry type makes both null.
		TreeFileEntry treeFileEntry = entry instanceof TreeFileEntry ? (TreeFileEntry) entry : null;
		TreeDeviceEntry treeDeviceEntry = entry instanceof TreeDeviceEntry ? (TreeDeviceEntry) entry : null;
		chartWindowController.linkSource(treeFileEntry, treeDeviceEntry, chartWindowPersistentData);
	}

	public ChartWindowController getChartWindowController() {
		return chartWindowController;
	}

	/**
	 * Shuts the window down
	 * @return the data to keep for a later window of the same entry
	 */
	public ChartWindowPersistentData shutdown() {
		// Read before the controller shuts down, while the stats grid is still current.
		chartWindowPersistentData.setStatsGridProperties(chartWindowController.getStatsGridProperties());
		chartWindowController.shutdown();
		// The object passed to the constructor, now updated.
		return chartWindowPersistentData;
	}
}
