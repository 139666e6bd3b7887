package application;

import javafx.beans.property.StringProperty;

/**
 * The data shown and chosen in the stream stop dialog
 */
public class StreamStopDialogData {

	public StringProperty streamState;		// the stream state text, followed by the dialog
	public String recordingLocation;		// the recording's path
	/**
	 * False by default, so the recording stays unless the user chooses deletion.
	 */
	public boolean deleteOnClose;			// the user's choice: delete the recording when it is closed
}
