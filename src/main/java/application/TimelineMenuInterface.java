package application;

import dataSource.SourceDetails;
import dataSource.StreamSourceView;

/**
 * An interface which allows the main class to call the timeline menu actions of the ChartWindowController
 */
public interface TimelineMenuInterface {

	/**
	 * Saves the timeline's highlighted range as a new recording
	 */
	void saveTimelineRangeAction();

	/**
	 * Exports the timeline's highlighted range to CSV
	 */
	void exportTimelineRangeAction();

	/**
	 * Saves the given range of the source view
	 * @return - the path the recording was saved to
	 */
	String saveRange(StreamSourceView sourceView, SourceDetails[] sourceDetails);

	/**
	 * Exports the given range to CSV
	 */
	void exportRangeAsCSV(SourceDetails[] sourceDetails);
}
