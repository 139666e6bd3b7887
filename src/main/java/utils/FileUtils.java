package utils;

import com.elsano.qc.utils.OS;

import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides utility methods for files and directories.
 */
public class FileUtils {

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);

    /** Hide constructor*/
    private FileUtils() {}

    /**
     * Opens a specified directory in the OS file explorer
     *
     * @param targetFile the target directory to be opened
     */
    public static void openSystemFileExplorer(File targetFile) {
        // Checks run in order Windows, Unix, then Mac, so whichever OS.isUnix() accepts first
        // takes the xdg-open route.
        if (OS.isWindows()) {
            openSystemFileExplorer_win(targetFile);
        } else if (OS.isUnix()) {
            openSystemFileExplorer_lin(targetFile);
        } else if (OS.isMac()) {
            openSystemFileExplorer_mac(targetFile);
        } else {
            LOGGER.error("Unsupported OS");
        }
    }

    /**
     * opens the targetDir inside of windows file explorer
     *
     * @param targetFile the target directory to be opened
     */
    private static void openSystemFileExplorer_win(File targetFile) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            try {
                // Desktop.open opens the file with its associated application and only shows a
                // folder view when given a directory.
                Desktop.getDesktop().open(targetFile);
            } catch (Exception e) {
                LOGGER.error("Error opening OS file explorer", e);
            }
        }
        // Failing that use the command line
        else {
            // Passing the path as its own argument avoids shell quoting problems with spaces.
            List<String> command = new ArrayList<>();
            command.add("explorer");
            command.add(targetFile.getAbsolutePath());
            ProcessBuilder processBuilder = new ProcessBuilder(command);

            try {
                // The process is started without waiting for it or reading its output, so an
                // explorer that fails to start a window is not reported.
                processBuilder.start();
            } catch (Exception ex) {
                LOGGER.error("Error opening File Explorer", ex);
            }
        }
    }

    /**
     * opens the targetDir in linux
     * <p>
     * depending on what version of linux is being used it may open in any number file managers.
     *
     * @param targetFile the target directory to be opened
     */
    private static void openSystemFileExplorer_lin(File targetFile) {
        List<String> command = new ArrayList<>();
        // Linux never tries Desktop and always relies on xdg-open being on the PATH.
        command.add("xdg-open");
        command.add(targetFile.getAbsolutePath());
        ProcessBuilder processBuilder = new ProcessBuilder(command);

        try {
            processBuilder.start();
        } catch (Exception ex) {
            LOGGER.error("Error opening File Manager", ex);
        }
    }

    /**
     * opens the targetDir in macintosh systems finder application
     *
     * @param targetFile the target directory to be opened
     */
    private static void openSystemFileExplorer_mac(File targetFile) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            try {
                Desktop.getDesktop().open(targetFile);
            } catch (Exception e) {
                LOGGER.error("Error opening OS file explorer", e);
            }
        }
        // Failing that use the command line
        else {
            List<String> command = new ArrayList<>();
            command.add("open");
            command.add(targetFile.getAbsolutePath());
            ProcessBuilder processBuilder = new ProcessBuilder(command);

            try {
                processBuilder.start();
            } catch (Exception ex) {
                LOGGER.error("Error opening Finder", ex);
            }
        }
    }

    /** Opens the logging directory in the OS file explorer.*/
    public static void openLogDirectoryInExplorer() {
        File logFileDir = CommonFiles.getLoggingDirectory();
        FileUtils.openSystemFileExplorer(logFileDir);
    }
}
