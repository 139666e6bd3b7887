package application;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.MenuItem;

import qis.QISManager;

/**
 * Manages the display of the QIS terminal in the application.
 * This class checks the connection to the QIS server and ensures that the menu item for the terminal
 * is enabled or disabled based on its connection status.
 */
public class QISTerminal {

    private final MenuItem mnuQISTerminal;  // Reference to the menu item that triggers the QIS terminal display
    private ScheduledExecutorService executorService;

    /**
     * Constructor for QISTerminal.
     *
     * @param mnuQISTerminal The menu item associated with the QIS terminal.
     */
    public QISTerminal(MenuItem mnuQISTerminal) {
        this.mnuQISTerminal = mnuQISTerminal;
        initialise();
    }

    /**
     * Initializes the QIS terminal by creating a thread for checking the server connection.
     */
    private void initialise() {

        // A single thread runs the checks, so they never overlap; shutdown stops further runs.
        executorService = Executors.newSingleThreadScheduledExecutor();

        // This task checks if the connection to the QIS server is established
        Runnable scheduledRunnable = () -> {

            // Menu state is left unchanged while there is no QIS server object.
            if(QISManager.getInstance().getQISIOServerBlocking() != null) {

                boolean isQISConnected = QISManager.getInstance().getQISIOServerBlocking().isConnected();

                // Update the state of the QIS terminal menu item on the JavaFX application thread
                JavaFXUtilities.runOnFxThread(() -> mnuQISTerminal.setDisable(!isQISConnected));
            }
        };

        //Start after 30s, then check every 2s
        executorService.scheduleAtFixedRate(scheduledRunnable, 30, 2, TimeUnit.SECONDS);
    }

    public void shutdown() {
        executorService.shutdown();
    }

    /**
     * Shows the QIS terminal for the connected device.
     * If a device is connected, a default command will be sent to the QIS terminal.
     */
    public void show() {

        String connectedDevice = Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice();
        if(connectedDevice != null && !connectedDevice.isEmpty()) {
            // Sends a $default command naming the connected device so that the terminal targets
            // it.
            String command = "$default " + connectedDevice;
            QISManager.getInstance().getQISIOServerBlocking().showQISTerminal(command);
            return;
        }

        // Throws if the QIS server object is still null.
        QISManager.getInstance().getQISIOServerBlocking().showQISTerminal();
    }

    /**
     * Hides the QIS terminal display.
     */
    public void hide() {
        QISManager.getInstance().getQISIOServerBlocking().hideQISTerminal();
    }

}
