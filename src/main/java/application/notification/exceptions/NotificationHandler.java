package application.notification.exceptions;

import application.Globals;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.Timer;
import java.util.TimerTask;

import javafx.geometry.Pos;
import javafx.stage.Screen;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;

import utils.stats.CacheStats;

/**
 * Handles notification messages.
 */
public class NotificationHandler {

    // Create a singleton
    private static volatile NotificationHandler instance = null;

    // Is notification showing
    private boolean isNotificationShowing = false;

    // Reference to the timer for a notification; this is managed in the specific notification action as well
    private Timer notificationTimer = new Timer();



    /**
     * Get singleton instance.
     *
     * @return the singleton instance
     */
    public static NotificationHandler getInstance() {

        // Double-checked locking; the field is volatile so that other threads see a fully built
        // instance.
        if (instance == null) {
            synchronized(CacheStats.class) {
                if (instance == null) {
                    instance = new NotificationHandler();
                }
            }
        }

        return instance;
    }


    /**
     * Notification type.
     */
    public enum NotificationType {

        // Log type for test or diagnostic purposes
        Log,

        // Uncaught exception notification
        UNCAUGHT_EXCEPTION,
    }


    /**
     * Show type.
     */
    public enum ShowType {
        SHOW,
        SHOW_WARNING,
        SHOW_INFORMATION,
        SHOW_ERROR,
        SHOW_CONFIRM
    }


    /**
     * Private constructor for singleton pattern.
     */
    private NotificationHandler() {
        // Private prevents instantiation
    }


    /**
     * Show an uncaught exception notification.
     *
     * @param title the notification title
     * @param text the notification text
     * @param duration the notification duration
     * @param showType the show type
     * @param thread the uncaught exception thread
     * @param exception the uncaught exception
     */
    public void showUncaughtExceptionNotification(String title, String text, Duration duration, ShowType showType, Thread thread, Throwable exception) {

        // Only one notification is shown at a time; a later exception is dropped while one is
        // showing.
        if (isNotificationShowing) {
            return;
        }

        // Get the screen of the primary stage, which the notification will be shown on
        Screen appScreen = JavaFXUtilities.stageScreen(Globals.primaryStage);

        Notifications notifications = Notifications.create()
                .title(title).text(text)
                .position(Pos.BOTTOM_RIGHT)
                .hideAfter(duration)
                .darkStyle()
                .hideCloseButton()
                .owner(appScreen);

        NotificationAction action = new UncaughtExceptionNotificaionAction(this, notifications, thread, exception);
        // Clicking the notification runs the action, which clears the showing flag and cancels the
        // timer.
        notifications.onAction(action);

        // Callers may be on any thread, such as the thread reporting an uncaught exception, but
        // controls may only be shown on the FX thread.
        JavaFXUtilities.runOnFxThread(() -> {

            if (showType == ShowType.SHOW_WARNING) {
                notifications.showWarning();
            } else if (showType == ShowType.SHOW_INFORMATION) {
                notifications.showInformation();
            } else if (showType == ShowType.SHOW_ERROR) {
                notifications.showError();
            } else if (showType == ShowType.SHOW_CONFIRM) {
                notifications.showConfirm();
            } else {
                notifications.show();
            }
        });

        // Use a timed event to determine if the notification is still active.
        this.isNotificationShowing = true;
        // Clears the showing flag once the duration ends. Duration.toMillis is a double, so a
        // fraction of a millisecond is cut off.
        notificationTimer.schedule(new NotificationTimerTask(), (long) duration.toMillis());
    }


    /**
     * Is notification showing.
     *
     * @return true if a notification is displayed
     */
    public boolean isNotificationShowing() {
        return this.isNotificationShowing;
    }


    /**
     * Set if a notification is showing.
     *
     * @param isNotificationShowing is notification showing
     */
    public void setIsNotificationShowing(boolean isNotificationShowing) {
        this.isNotificationShowing = isNotificationShowing;
    }


    /**
     * Cancel notification timer.
     */
    public void cancelNotificationTimer() {
        // A cancelled Timer can never schedule tasks again.
        this.notificationTimer.cancel();
        // A cancelled timer cannot schedule again, so replace it for later notifications
        this.notificationTimer = new Timer();
    }


    /**
     * Notification timer task.
     */
    class NotificationTimerTask extends TimerTask {

        /**
         * Notification timer task.
         */
        public NotificationTimerTask() {
        }


        /**
         * Run the notification timer task.
         */
        @Override
        public void run() {
            // The notification duration has expired, so it is no longer showing
            isNotificationShowing = false;
        }
    }
}
