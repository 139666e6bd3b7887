package application;

import application.userMessages.UserMessageDialog;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.OS;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppConfigManager;
import properties.AppState;
import properties.ConfigManager;

import utils.CommonFiles;

public class QISProcess {

    private static final Logger LOGGER = LoggerFactory.getLogger(QISProcess.class);
    private final int tcpPort;
    private final int restPort;
    private final boolean listenForReadyToken;
    /**
     * Cleared by stop so that an exit the application itself requested does not raise the
     * lost-process dialog.
     */
    private boolean notifyOnLostProcess = true;
    private String qisJarFilePath;
    private Process process;
    /**
     * Null until run starts the process, so isReady must not be called before that.
     */
    private CompletableFuture<Void> readyFuture;

    /**
     * Must match the exact text QIS prints once started with -emitreadytoken.
     */
    private static final String QIS_READY_TOKEN = "QIS Server Ready";

    public QISProcess(int tcpPort, int restPort, boolean listenForReadyToken) {
        this.tcpPort = tcpPort;
        this.restPort = restPort;
        this.listenForReadyToken = listenForReadyToken;
    }

    /**
     * Runs the external QIS process if the requested path is valid.
     * @return true if the QIS process is started successfully, false otherwise.
     */
    public boolean run() {

        File applicationDirectoryFile = CommonFiles.getApplicationDirectoryFile();
        File qisFile = new File(applicationDirectoryFile, "qis" + AppConfigManager.fileSeparator + "qis.jar");
        qisJarFilePath = qisFile.getAbsolutePath();

        if(qisFile.exists()) {

            //Determine the Java runtime executable file path
            String jreDir = System.getProperty("java.home");
            // Builds the path to the running JVM's bin directory so that QIS runs on the same Java
            // runtime.
            jreDir += File.separator + "bin" + File.separator;

            //Build up the QIS process command array
            List<String> cmdArray = new ArrayList<>();
            cmdArray.add(jreDir + "java");

            //Hide QIS icon on mac OS
            if(OS.isMac()) {
                // Keeps the QIS process from showing its own Dock icon on macOS.
                cmdArray.add("-Dapple.awt.UIElement=true");
            }
            cmdArray.add("-jar");
            cmdArray.add(qisJarFilePath);

            //Should QIS have the same log level as Power Studio?
            if (ConfigManager.getInstance().getAppConfigManager().getQisSameLogging()) {
                Level logLevel = ConfigManager.getInstance().getUserConfigManager().getLogLevel();
                // Passes the log level name, for example DEBUG, as -loglevel=DEBUG.
                cmdArray.add("-loglevel=" + logLevel.name());
            }

            //Max memory buffer of QIS - it can be set by user via settings
            if(ConfigManager.getInstance().getUserConfigManager().isOverrideQISMemory()) {
                int qisMaxBufferMB = ConfigManager.getInstance().getUserConfigManager().getQISMaxBufferMB();
                cmdArray.add("-buffermaxsize=" + qisMaxBufferMB);
            }

            //Set TCP and REST port
            cmdArray.add("-port=" + tcpPort);
            cmdArray.add("-restport=" + restPort);

            if(listenForReadyToken)
                cmdArray.add("-emitreadytoken");

            AppState.getInstance().setToComplete(AppState.AppPhase.STARTING_QIS);

            //Run the external QIS process. Both 'standard output' and 'error' streams are redirected together.
            LOGGER.info("Starting QIS cmd: " + cmdArray);
            ProcessBuilder processBuilder = new ProcessBuilder(cmdArray)
                    .redirectErrorStream(true);
            if(!listenForReadyToken)
                processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);

            try {
                process = processBuilder.start();

                if(listenForReadyToken) {

                    // Completes normally only once the token is seen while the process is still
                    // alive; it completes exceptionally on a read error, if the stream ends first,
                    // or if the process has died.
                    readyFuture = CompletableFuture.runAsync(() -> {
                        
                        boolean readyTokenFound = false;
                        
                        // Closing the reader after the token stops any further reading of QIS
                        // output.
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                if (line.contains(QIS_READY_TOKEN)) {
                                    LOGGER.info("QIS process is ready");
                                    readyTokenFound = true;
                                    break;
                                }
                            }
                        } catch (IOException e1) {
                            LOGGER.error("Error reading QIS process output", e1);
                            throw new RuntimeException(e1);
                        }
                        
                        //If ready token not found then the QIS process exited before we could determine
                        //if it was ready, so throw a RuntimeException to signal that it is not ready
                        if (!readyTokenFound) {
                            throw new RuntimeException("QIS process exited before emitting ready token");
                        }
                        
                        //If the QIS process is not running after having emitted the ready token,
                        //then it has died and we throw a RuntimeException to signal that it is not ready
                        if (!process.isAlive()) {
                            throw new RuntimeException("QIS process is not alive after emitting ready token");
                        }
                    });
                    
                } else { //If not listening for ready token, then immediately complete the future
                    // Without the token, the process counts as ready as soon as it has started.
                    readyFuture = CompletableFuture.completedFuture(null);
                }

                //What to do if the external QIS process dies
                process.onExit().thenAccept(process1 -> {
                    //If the process was stopped by us we don't notify; otherwise notify when the exit code was not 0 (error).
                    if(notifyOnLostProcess && process1.exitValue() != 0)
                        notifyLostQISProcess();
                });

                return true;
            }
            catch (IOException e) {
                LOGGER.error("Failed to start QIS server " + cmdArray, e);
                return false;
            }
        }
        else
        {
            LOGGER.error("QIS.jar not found at: " + qisJarFilePath);
            
            if(Globals.allowGUI.get()) {

                JavaFXUtilities.runOnFxThread(() -> {
                    
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                    stage.setAlwaysOnTop(true);
                    // The icon path is absolute on the classpath; getResource returns null if it
                    // is missing.
                    stage.getIcons().add(new Image(QISProcess.class.getResource("/appBase/icons/QPS_16x16.png").toExternalForm()));
                    alert.setTitle("Unable to Start QIS");
                    alert.setHeaderText("");
                    // The carriage returns separate the path from the message in the alert text.
                    alert.setContentText(qisJarFilePath + "\r\rQIS.jar could not be found");
                    alert.showAndWait();
                });
            }
        }

        return false;
    }

    public CompletableFuture<Void> getReadyFuture() {
        return readyFuture;
    }

    public boolean isReady() {
        // Returns false while the token is still awaited, and false for good if waiting failed.
        return readyFuture.isDone() && !readyFuture.isCompletedExceptionally();
    }

    public boolean isRunning() {
        return process != null && process.isAlive();
    }

    /**
     * Stops the QIS process gracefully and waits for its termination.
     * This method ensures that any other thread attempting to manage the process won't raise
     * an exception when it terminates.
     * @return true if the QIS process was stopped successfully, false otherwise.
     */
    public boolean stop() {
        //If the process is alive, then destroy it and wait for it to exit.
        //Waiting for process events ensures that no other thread trying to
        //manage the QISProcess will raise an exception when it ends.
        if(process != null && process.isAlive()) {
            // Cleared before destroy so that the exit callback sees it and stays silent.
            notifyOnLostProcess = false;
            process.destroy();
            try {
                // Waiting for exit means callers can rely on the process being gone once this
                // returns true, unless the wait is interrupted.
                process.waitFor();
            } catch (InterruptedException e) {
                // The interrupt flag is not restored, and true is still returned even though the
                // process may still be alive.
                LOGGER.warn("Interrupted while waiting for QIS process to terminate", e);
            }

            return true;
        }

        return false;
    }

    /**
     * Notify the user that the QIS process has terminated unexpectedly.
     */
    private static void notifyLostQISProcess() {

        if (Globals.allowGUI.get()) {
            String headerText = "Error: QIS Process Terminated";
            String content = "The QIS process has terminated unexpectedly.";
            content += "\n";
            content += "This will impact both communicating with and streaming from a device.";
            content += "\n";
            content += "You may want to consider restarting Elsano Power Studio.";
        
    
            String finalContent = content;
            // Dialogs must be built on the FX thread because the exit callback runs on another
            // thread.
            JavaFXUtilities.runOnFxThread(() ->
                    UserMessageDialog.showError(headerText, finalContent, UserMessageDialog.DuplicateBehaviour.REPLACE, UserMessageDialog.DialogShowBehaviour.DO_NOT_SHOW, UserMessageDialog.NotificationBehaviour.ACTIVE)
            );
        }
    }
}
