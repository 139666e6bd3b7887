package application;

import chart2d.FXChart2d;
import application.chartWindow.tabPanes.base.TabManager;

import javafx.beans.property.LongProperty;

import location.WindowLocationManager;

/**
 * An interface which allows the main class and the other parts of the program to reach the chart window
 */
public interface ChartWindowInterface {

	/**
	 * The main chart and the timeline each have their own location manager.
	 */
	WindowLocationManager getMainChartWindowLocationManager();

	WindowLocationManager getTimelineWindowLocationManager();

	/**
	 * Properties, so listeners follow changes to the dataset's record range.
	 */
	LongProperty getDatasetStartRecNo();

	LongProperty getDatasetEndRecNo();

	/**
	 * Sets the sample averaging time from a full command string
	 * @param fullCommand - the command that carries the averaging time
	 */
	void setSampleAveragingTime(String fullCommand);

	FXChart2d getMainChart2dCanvas();

	FXChart2d getTimelineCanvas();

	TabManager getTabManager();

	ChartSplitManager getChartSplitManager();
}
