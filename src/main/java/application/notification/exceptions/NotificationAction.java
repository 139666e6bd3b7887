package application.notification.exceptions;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import org.controlsfx.control.Notifications;

/**
 * Abstract class for a notification action.
 */
public abstract class NotificationAction implements EventHandler<ActionEvent> {

    // Notification handler
    protected NotificationHandler notificationHandler;

    // The notification
    protected Notifications notifications;


    /**
     * The notification action.
     *
     * @param notificationHandler the notification handler
     * @param notifications the notification
     */
    public NotificationAction(NotificationHandler notificationHandler, Notifications notifications) {
        // Subclasses use the handler to clear its showing flag and the notification to change how
        // long it stays visible.
        this.notificationHandler = notificationHandler;
        this.notifications = notifications;
    }
}
