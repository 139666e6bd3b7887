package application;

import application.notification.exceptions.NotificationHandler;

import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Catches and shows any uncaught exception to attempt to enhance the stability of the QPS application.
 */
public class QPSUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private static final Logger  LOGGER   = LoggerFactory.getLogger(QPSUncaughtExceptionHandler.class);
    private static       QPSUncaughtExceptionHandler instance;

    /**
     * Set up the default uncaught exception handler.
     */
    public static void registerHandler()
    {
        // The instance is kept in a static field; registering again replaces it, and the default
        // handler then points at the new one.
        instance = new QPSUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(instance);
    }

    /**
     * Unregister the default uncaught exception handler.
     */
    public static void unregisterHandler()
    {
        // Clears the default handler for all threads, so later uncaught exceptions fall back to
        // the JVM's own handling; the static instance is left as it was.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Handle any thrown uncaught exceptions.
     * Shows a notification for the exception that was thrown, from which a log report can be generated.
     *
     * @param thread    The thread where the error occurred.
     * @param exception The exception that was thrown.
     */
    @Override
	public void uncaughtException(final Thread thread, final Throwable exception)
    {
        LOGGER.error("Uncaught exception", exception);

        printToConsole(exception);

        String                          title    = "QPS - Unexpected Application Exception";
        String                          text     = "An unexpected exception has occurred.\nClick this notification to generate a log report.\nUse the log report to provide feedback.";
        Duration                        timeout  = Duration.seconds(42);
        NotificationHandler.ShowType    showType = NotificationHandler.ShowType.SHOW_ERROR;

        // The thread and exception are passed on so the notification can build a log report when
        // clicked.
        NotificationHandler.getInstance().showUncaughtExceptionNotification(title, text, timeout, showType, thread, exception);
    }

    /**
     * Print the exception stack trace to console.
     *
     * @param exception The exception that was thrown.
     */
    private void printToConsole(Throwable exception)
    {
        // Goes to standard error as well as the logger so the trace is still visible when no log
        // output is configured.
        exception.printStackTrace();
    }

}
