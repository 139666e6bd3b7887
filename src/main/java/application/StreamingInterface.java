package application;

import javafx.beans.property.ReadOnlyBooleanProperty;

/**
 * An interface which allows the main class to start and stop streaming and to follow its state
 */
public interface StreamingInterface {

	/**
	 * Read-only, so callers can follow or bind the state but not set it.
	 */
	ReadOnlyBooleanProperty isLiveConnection();

	ReadOnlyBooleanProperty getIsStreamRunningProperty();

	ReadOnlyBooleanProperty getIsChartDataAvailableProperty();

	void iStartStream();

	void iStopStream(boolean saveData);
}
