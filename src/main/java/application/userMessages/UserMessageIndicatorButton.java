/*
 * Loads an FXML layout holding a button and a circle indicator and wires it to UserMessageDialog:
 * clicking either control reopens the messages it holds, and the circle's style class and
 * visibility follow whether errors, warnings or infos exist. The initial state comes from the
 * dialog's has* queries; later changes arrive through a listener registered with the dialog, which
 * also receives the controller's latestNotification label. Instances are made only through the two
 * factory methods.
 */
package application.userMessages;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Logger;

import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

import utils.javafx.QTooltip;

public class UserMessageIndicatorButton {
	
	private static final Logger LOGGER = Logger.getLogger(UserMessageIndicatorButton.class.getName());

	/* Style classes for indicator */
	public static final String MESSAGE_ERROR = "messageError";
	public static final String MESSAGE_WARNING = "messageWarning";
	public static final String MESSAGE_INFO = "messageInfo";
	
	/**
	 * Filled by FXMLLoader after load; it stays null if loading fails.
	 */
	private UserMessageIndicatorButtonController controller;
	
	private AnchorPane pane = null;
	
	private UserMessageIndicatorButton() {
		initializeUI();
	}

	private void initializeUI() {
		URL url = this.getClass().getResource("/application/userMessages/UserMessageIndicatorButtonController.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader();
		// Sets a default class loader only when none is set, leaving any existing one in place.
		if (FXMLLoader.getDefaultClassLoader() == null) {
			FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
		}
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
		try {
			pane = (AnchorPane) fxmlLoader.load(url.openStream());
			controller = fxmlLoader.getController();
			
		} catch (IOException e) {
			LOGGER.severe("Failed to load layout for User Message");
			// Returning here skips all wiring, so pane and controller stay null and getNode
			// returns null.
			return;
		}
		
		controller.showMessagesButton.setOnAction(event -> {
			UserMessageDialog.showExisting();
		});

		controller.showMessagesButton.setTooltip(new QTooltip("Show Messages"));

		controller.messagesIndicator.setOnMouseClicked(event -> {
			UserMessageDialog.showExisting();
		});

		setIndicator(UserMessageDialog.hasErrors(), UserMessageDialog.hasWarnings(), UserMessageDialog.hasInfos());

		UserMessageDialog.addHasVisibleMessagesListener(this::setIndicator, controller.latestNotification);


	}
	
	private void setIndicator(boolean hasErrors, boolean hasWarnings, boolean hasInfos) {
		ObservableList<String> styleClass = controller.messagesIndicator.getStyleClass();
		
		// All three classes are removed first, so at most one severity class is left afterwards.
		styleClass.removeAll(MESSAGE_ERROR, MESSAGE_WARNING, MESSAGE_INFO);
		
		// Errors take precedence over warnings, and warnings over infos; for example, (false,
		// true, true) adds only messageWarning.
		if (hasErrors) {
			styleClass.add(MESSAGE_ERROR);
		} else if (hasWarnings) {
			styleClass.add(MESSAGE_WARNING);
		} else if (hasInfos) {
			styleClass.add(MESSAGE_INFO);
		}
		
		final boolean hasMessages = hasErrors || hasWarnings || hasInfos;
		
		controller.messagesIndicator.setVisible(hasMessages);
		
	}
	
	public Node getNode() {
		return this.pane;
	}
	
	public static UserMessageIndicatorButton createInstance() {
		return new UserMessageIndicatorButton();
	}
	
	public static UserMessageIndicatorButton createCCSInstance() {
		final UserMessageIndicatorButton instance = createInstance();
		// The flag is set after construction, so the constructor's initial setIndicator runs
		// before it is set.
		UserMessageDialog.getInstance().setCCS(true);
		return instance;
	}
	
}
