/*
 * Launches an external log viewer on the QPS.log file in the application's logging directory.
 * launchLogviewer reads the viewer directory from the shared ConfigManager configuration. It picks
 * olv.bat on Windows or olv.sh elsewhere, and starts that script as a child process, passing the
 * log path as its argument and using the viewer directory as the working directory. On non-Windows
 * systems, perl first rewrites the script's CRLF line endings in place. A missing script is
 * reported in a dialog, and a thrown exception is logged and then either queued as a startup check
 * or shown in a dialog.
 */
package properties;

import application.userMessages.UserMessageDialog;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.CommonFiles;

public class QPSLogviewer {

    private static final Logger LOGGER = LoggerFactory.getLogger(QPSLogviewer.class);

    /**
     * Written only by the setter; launchLogviewer gets its directory through ConfigManager's
     * QpsLogviewer rather than from this field.
     */
    private String logviewerFilePath = "";

    public QPSLogviewer() {
    }

    public String getLogviewerFilePath() {
        return logviewerFilePath;
    }

    public void setLogviewerFilePath(String filePath) {
        logviewerFilePath = filePath;
    }

    /**
     * The startup flag affects only how a thrown exception is reported; a missing script shows a
     * dialog whether or not startup is true.
     */
    public void launchLogviewer(boolean startup) {
        File logDir = CommonFiles.getLoggingDirectory();

        // Construct the log file pathname
        String logFilePath = new File(logDir, "QPS.log").getAbsolutePath();

        try {
            // The whole lookup is inside the try, so any exception from the configuration chain is
            // reported like a launch failure.
            String fp = ConfigManager.getInstance().getAppConfigManager().getQpsLogviewer().getLogviewerFilePath();

            // A null directory ends the launch silently, with no log entry or message.
            if (fp == null) {
                return;
            }

            ProcessBuilder processBuilder;
            String osName = System.getProperty("os.name").toLowerCase();
            // os.name is lowercased first, so any name containing win, in any case, takes the
            // batch-file branch.
            if (osName.contains("win")) {
              // Define the path to the batch file
              String batFilePath = fp + File.separator + "olv.bat";

              // verify that the file exists
              File f = new File(batFilePath);
              // Only existence is checked here; if the file exists but cannot run, start throws
              // and the catch block reports it.
              if (!f.exists()) {
                String logMessage = "Unable to launch log viewer for file: " + batFilePath;
                LOGGER.warn(logMessage);

                String userMessage = "Please ensure to set the log viewer directory in the preferences.\n";
                userMessage += "We recommend installing the OtrosLogViewer application.";
                UserMessageDialog.showError("Unable to launch the log viewer", userMessage, UserMessageDialog.DuplicateBehaviour.REPLACE, UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW, UserMessageDialog.NotificationBehaviour.ACTIVE);
                return;
              }

              // Create the ProcessBuilder
              processBuilder = new ProcessBuilder(batFilePath, logFilePath);
            } else {
              // Define the path to the shell script file
              String shFilePath = fp + File.separator + "olv.sh";

              // verify that the file exists
              File f = new File(shFilePath);
              if (!f.exists()) {
                String logMessage = "Unable to launch log viewer for file: " + shFilePath;
                LOGGER.warn(logMessage);

                String userMessage = "Please ensure to set the log viewer directory in the preferences.\n";
                userMessage += "We recommend installing the OtrosLogViewer application.";
                UserMessageDialog.showError("Unable to launch the log viewer", userMessage, UserMessageDialog.DuplicateBehaviour.REPLACE, UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW, UserMessageDialog.NotificationBehaviour.ACTIVE);
                return;
              }

              // Create the ProcessBuilder for the Perl command
              processBuilder = new ProcessBuilder("perl", "-p", "-i", "-e", "s/\\r\\n/\\n/", shFilePath);
              // Start the process and wait for it to finish
              Process process = processBuilder.start();
              // Waiting makes sure the line endings are converted before sh reads the script. If
              // perl cannot be started, start throws and the catch block handles it.
              int exitCode = process.waitFor();
              // Check the exit code
              if (exitCode == 0) {
                  LOGGER.debug("Perl command executed successfully");
              } else {
                  // A nonzero exit is only logged, and the script is still run below.
                  LOGGER.warn("Perl command execution failed with exit code: " + exitCode);
              }

              // Create the ProcessBuilder for the sh command
              processBuilder = new ProcessBuilder("sh", shFilePath, logFilePath);
            }

            // Set the working directory for the process
            processBuilder.directory(new File(fp));

            // Start the process
            processBuilder.start();
        }
        catch (Exception exception ) {
            // The viewer process itself is not waited on, so only failures to start it, the perl
            // step, an interruption or the config lookup arrive here.
            String logMessage = "Unable to launch log viewer. " + exception.getMessage();
            LOGGER.warn(logMessage);

            // During startup no dialog is shown; a WARNING entry stamped with the current time to
            // the millisecond is added to the config's startup checks instead.
            if (startup) {
                LocalDateTime currentDateTime = LocalDateTime.now();
                String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
                String formattedDateTime = currentDateTime.format(formatter);
                ConfigManager.getInstance().getAppConfigManager().addStartupCheck("WARNING", "Log Viewer: Please ensure the log viewer directory in the preferences is correct.", formattedDateTime);
            }
            else {
                String userMessage = "Please ensure to set the log viewer directory in the preferences.\n";
                userMessage += "We recommend installing the OtrosLogViewer application.";
                UserMessageDialog.showError("Unable to launch the log viewer", userMessage, UserMessageDialog.DuplicateBehaviour.REPLACE, UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW, UserMessageDialog.NotificationBehaviour.ACTIVE);
            }
        }
    }

}
