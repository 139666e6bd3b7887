package application.userMessages;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Controller for UserMessageController.fxml, the layout of one user message. Fields are public so
 * the FXML loader can inject them by fx:id; the names must match the FXML file.
 */
public class UserMessageController {

	/**
	 * Every field stays null until the FXML loader injects it, so none can be used before loading
	 * completes.
	 */
	public Label headerLabel;

	public Label contentLabel;

	public Label dateLabel;

	public Button dismissButton;

	public VBox innerContainer;

	/**
	 * The extra buttons of a message are placed in this container.
	 */
	public HBox additionalButtonContainer;

}
