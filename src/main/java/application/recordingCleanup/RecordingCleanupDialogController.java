package application.recordingCleanup;

import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.controlsfx.control.CheckListView;

/**
 * Controller for RecordingCleanupDialog.fxml. Fields are public so the FXML loader can inject them
 * by fx:id; the names must match the FXML file.
 */
public class RecordingCleanupDialogController {

	/**
	 * Every field stays null until the FXML loader injects it, so none can be used before loading
	 * completes.
	 */
	public Label labelRecordingsDirectory;

	/**
	 * The items are plain strings.
	 */
	public CheckListView<String> checkListView;

	public Button btnCheckAll;

	public Button btnUncheckAll;

	public Button btnClean;

	public Button btnClose;

	public Button btnCancel;

}
