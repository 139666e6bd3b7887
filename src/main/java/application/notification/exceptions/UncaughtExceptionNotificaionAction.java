package application.notification.exceptions;

import javafx.event.ActionEvent;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;

/**
 * An uncaught exception notification action, which is invoked when the
 * user clicks on the notification.
 */
public class UncaughtExceptionNotificaionAction extends NotificationAction {

    // Uncaught exception thread
    private Thread thread;

    // Uncaught exception
    private Throwable exception;


    /**
     * Uncaught exception notificaion action.
     *
     * @param notificationHandler the notification handler
     * @param notifications the notification to be acted upon
     * @param thread the uncaught exception thread
     * @param exception the uncaught exception
     */
    public UncaughtExceptionNotificaionAction(NotificationHandler notificationHandler, Notifications notifications,
            Thread thread, Throwable exception) {
        // Keeps the thread and exception so the report dialog can be built when the notification
        // is clicked.
        super(notificationHandler, notifications);
        this.thread = thread;
        this.exception = exception;
    }


    /**
     * Open a dialog to view the exception report.
     */
    @Override
    public void handle(ActionEvent event) {

        // Hide the notification after 1 second so the user can see
        // which notification was clicked on.
        notifications.hideAfter(Duration.seconds(1));

        // Inform the notification handler that the notification no longer exists.
        notificationHandler.setIsNotificationShowing(false);

        // Cancel the already scheduled notification timer task; otherwise, it may
        // affect the next notification.
        notificationHandler.cancelNotificationTimer();

        // Display a dialog to view and optionally save the report
        ViewReportDialog2 viewReportDialog = new ViewReportDialog2(thread, exception);
        // Opens ViewReportDialog2 with the thread and exception directly, not through
        // UncaughtExceptionDialog.
        viewReportDialog.show();
    }
}
