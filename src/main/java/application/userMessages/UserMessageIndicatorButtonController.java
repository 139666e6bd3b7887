/*
 * Holds the nodes FXMLLoader injects into public fields whose names match fx:id values;
 * UserMessageIndicatorButton reads them directly.
 */
package application.userMessages;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Circle;

public class UserMessageIndicatorButtonController {
	
	
	public Button showMessagesButton;
	
	public Circle messagesIndicator;
	
	public AnchorPane messageIndicatorButtonContainer;

	public Label latestNotification;
	
}
