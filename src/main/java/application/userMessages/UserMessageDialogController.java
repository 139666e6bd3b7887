package application.userMessages;

import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;

/**
 * Controller for UserMessageDialogController.fxml, the status messages window. Fields are public so
 * the FXML loader can inject them by fx:id; the names must match the FXML file.
 */
public class UserMessageDialogController {

	/**
	 * Every field stays null until the FXML loader injects it.
	 */
	public Button okButton;

	public Button dismissAllButton;

	/**
	 * Each message's layout is placed in this container.
	 */
	public VBox alertContainer;

	public ScrollPane messageScrollPane;

}
