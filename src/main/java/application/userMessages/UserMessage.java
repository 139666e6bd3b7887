/*
 * Models one user message and builds its on-screen node from FXML during construction. It keeps
 * header, content, style class, trigger date, notification behaviour, a visibility flag and an
 * extra dismiss action. After construction the owner attaches the dismiss handler through
 * setDismissAction and refreshes the NEW stamp with toggleNewMessageHighlight. hasSameMessage lets
 * callers find an existing entry with the same text and style, ignoring case.
 */
package application.userMessages;

import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import utils.javafx.QTooltip;

class UserMessage {

    private static final Logger LOGGER = Logger.getLogger(UserMessage.class.getName());
    private final Date triggerDate;
    private final String headerText;
    private final String content;
    private final String styleClass;
    private final Runnable extraDismissAction;
    private final Map<String, EventHandler<ActionEvent>> additionalButtonActions;
    private UserMessageDialog.NotificationBehaviour notificationBehaviour;
    private UserMessageController controller;
    /**
     * Stays null if the FXML fails to load, in which case getNode returns null.
     */
    private Node pane = null;
    private Label messageNewLabel;
    private Boolean isVisible;

    UserMessage(final Date triggerDate, final String headerText,
                final String content, final String styleClass,
                final Map<String, EventHandler<ActionEvent>> additionalButtonActions,
                final UserMessageDialog.NotificationBehaviour notificationBehaviour, Runnable extraDismissAction) {
        this.triggerDate = triggerDate;
        this.headerText = headerText;
        this.content = content;
        this.styleClass = styleClass;
        this.additionalButtonActions = additionalButtonActions;
        this.notificationBehaviour = notificationBehaviour;
        this.extraDismissAction = extraDismissAction;
        this.isVisible = true;
        // Called last because initializeUI reads headerText, content, styleClass, triggerDate and
        // additionalButtonActions, which must already be assigned.
        initializeUI();
    }

    /**
     * Sets the action run when the dismiss button of this message is pressed.
     *
     * @param dismissAction the action for the dismiss button
     */
    void setDismissAction(final EventHandler<ActionEvent> dismissAction) {
        // controller is only set when the layout loaded in the constructor, so this depends on
        // that load having succeeded.
        controller.dismissButton.setOnAction(dismissAction);
    }

    private void initializeUI() {
        final URL url = getClass().getResource("/application/userMessages/UserMessageController.fxml");
        final FXMLLoader fxmlLoader = new FXMLLoader();
        // Only fills in a loader when none is set, so the FXML controller class can be resolved
        // without replacing a loader already set elsewhere.
        if (FXMLLoader.getDefaultClassLoader() == null) {
            FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
        }
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try {
            pane = fxmlLoader.load(url.openStream());
            // The controller exists only after load, so every label and container access below
            // depends on this order.
            controller = fxmlLoader.getController();
        } catch (final IOException e) {
            LOGGER.severe("Failed to load layout for User Message");
            // Returning here leaves the labels empty and messageNewLabel null.
            return;
        }

        controller.headerLabel.setText(headerText);
        controller.headerLabel.getStyleClass().add(styleClass);
        // Keeps the label from shrinking below its preferred height, which the binding below
        // depends on.
        controller.contentLabel.setMinHeight(Region.USE_PREF_SIZE);
        // Bind the height of the container to three times the height of the content label:
        controller.innerContainer.prefHeightProperty().bind(controller.contentLabel.heightProperty().multiply(3));
        controller.contentLabel.setText(content);
        // Formats the date in the default locale's date-time style.
        String formattedDate = DateFormat.getDateTimeInstance().format(triggerDate);
        controller.dateLabel.setText(formattedDate);

        controller.dismissButton.setTooltip(new QTooltip("Dismiss"));

        // Adds one button per map entry, in the map's iteration order, keyed by its label; an
        // empty map adds none.
        for (final Map.Entry<String, EventHandler<ActionEvent>> buttonAction : additionalButtonActions.entrySet()) {
            final Button button = new Button(buttonAction.getKey());
            button.setOnAction(buttonAction.getValue());
            controller.additionalButtonContainer.getChildren().add(button);
        }

        messageNewLabel = new Label("NEW");
        VBox.setMargin(messageNewLabel, new Insets(5, 0, 0, 10));
        messageNewLabel.getStyleClass().add("newMessageLabel");
        // Index 0 puts the stamp above the other children, so every message starts out marked as
        // new.
        controller.innerContainer.getChildren().add(0, messageNewLabel);
    }

    /**
     * If the most recent date for which the user viewed messages is more recent than this message's date, then
     * explicitly do not show the new stamp.
     *
     * @param lastViewedDate most recent user message date by date
     */
    void toggleNewMessageHighlight(final Date lastViewedDate) {
        // compareTo returns negative, zero or positive, so "> -1" means the trigger date is at or
        // after lastViewedDate; a message from exactly that instant stays highlighted.
        final boolean highlight = triggerDate.compareTo(lastViewedDate) > -1;
        if (highlight) {
            // JavaFX rejects adding a node that is already a child, so the label is only
            // re-inserted when absent.
            if (!controller.innerContainer.getChildren().contains(messageNewLabel)) {
                controller.innerContainer.getChildren().add(0, messageNewLabel);
            }
        } else {
            // Removing a label that is not present leaves the list unchanged.
            controller.innerContainer.getChildren().remove(messageNewLabel);
        }
    }

    Node getNode() {
        return pane;
    }

    boolean hasSameMessage(final String headerText, final String content, final String styleClass) {
        // All three fields must match ignoring case, so "Error" and "error" count as the same
        // header.
        return this.headerText.equalsIgnoreCase(headerText)
                && this.content.equalsIgnoreCase(content)
                && this.styleClass.equalsIgnoreCase(styleClass);
    }

    public String getStyleClass() {
        return styleClass;
    }

    public String getHeaderText() {
        return headerText;

    }

    public String getContent() {
        return content;
    }

    public UserMessageDialog.NotificationBehaviour getNotificationBehaviour() {
        return notificationBehaviour;
    }

    public void setNotificationBehaviour(UserMessageDialog.NotificationBehaviour notificationBehaviour) {
        this.notificationBehaviour = notificationBehaviour;
    }

    public Boolean isVisible() {
        return isVisible;
    }

    /**
     * Only records the flag; the node's own visibility is not touched here.
     */
    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    /**
     * Returned as passed to the constructor; this class never runs it.
     */
    public Runnable getExtraDismissAction() {
        return extraDismissAction;
    }
}
