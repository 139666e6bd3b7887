/*
 * Watches the two log directories and passes file changes to listeners tagged for the QPS or QIS
 * log, while holding the viewer's session state (show time and session start line numbers) that
 * the dialog writes on reset. The constructor runs the access checks and, only if they pass,
 * builds a monitor with one observer per directory; start and stop then switch that monitor on and
 * off. Both observers share one filter (visible directories or files ending in ".log") and report
 * to this object through a LogFileListener.
 */
package application.logging;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.CommonFiles;

public class LogFileMonitor {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogFileMonitor.class);
    protected long showTime_mS;
    protected long qpsSessionStartLineNumber;
    protected long qisSessionStartLineNumber;
    protected long interval_mS;
    protected FileAlterationMonitor monitor;
    protected boolean isRunning;
    protected LogViewerDialog logViewerDialog;
    protected File pathToQPSLogDir;
    protected File pathToQISLogDir;
    protected File pathToQPSLogFile;
    protected File pathToQISLogFile;

    /**
     * If initialise returns false, the monitor created here is kept and has no observers, so start
     * and stop still work but no changes are reported.
     */
    public LogFileMonitor(LogViewerDialog logViewerDialog, long interval_mS) {
        this.logViewerDialog = logViewerDialog;
        this.interval_mS = interval_mS;
        monitor = new FileAlterationMonitor(interval_mS);
        isRunning = false;
        boolean ok = initialise();
        if (!ok) {
            LOGGER.error("Unable to access the .log dir/file");
        }
    }


    /**
     * A log file that does not exist yet passes the checks; one that exists but cannot be read
     * fails them. The file paths are set before any check, so they are filled in even when false
     * is returned.
     */
    private boolean initialise() {
        pathToQPSLogDir = CommonFiles.getLoggingDirectory();
        pathToQISLogDir = CommonFiles.getQISLoggingDirectory();
        pathToQPSLogFile = new File(pathToQPSLogDir.getAbsolutePath() + File.separator + "QPS.log");
        pathToQISLogFile = new File(pathToQISLogDir.getAbsolutePath() + File.separator + "QIS.log");
        if (!pathToQPSLogDir.exists()) {
            return false;
        }
        if (!pathToQPSLogDir.canRead()) {
            return false;
        }
        if (pathToQPSLogFile.exists() && !pathToQPSLogFile.canRead()) {
            return false;
        }
        if (pathToQISLogFile.exists() && !pathToQISLogFile.canRead()) {
            return false;
        }

        // Replaces the constructor's monitor so that the observers are added to a fresh one; -1
        // marks the session values as unset until the dialog's reset writes real ones.
        monitor = new FileAlterationMonitor(interval_mS);
        showTime_mS = -1;
        qpsSessionStartLineNumber = -1;
        qisSessionStartLineNumber = -1;

        IOFileFilter directories = FileFilterUtils.and(FileFilterUtils.directoryFileFilter(), HiddenFileFilter.VISIBLE);
        IOFileFilter files = FileFilterUtils.and(FileFilterUtils.fileFileFilter(), FileFilterUtils.suffixFileFilter(".log"));
        IOFileFilter filter = FileFilterUtils.or(directories, files);

        FileAlterationObserver qpsObserver;
        try {
            qpsObserver = FileAlterationObserver.builder().setFile(pathToQPSLogDir).setFileFilter(filter).get();
        } catch (IOException exception) {
            // A failure to build either observer is rethrown unchecked, so it escapes the
            // constructor rather than yielding false.
            throw new RuntimeException(exception);
        }
        LogFileListener qqsListener = new LogFileListener(this, LogEntriesType.QPS_LOG_ENTRIES);
        qpsObserver.addListener(qqsListener);
        monitor.addObserver(qpsObserver);

        FileAlterationObserver qisObserver;
        try {
            qisObserver = FileAlterationObserver.builder().setFile(pathToQISLogDir).setFileFilter(filter).get();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
        LogFileListener qisListener = new LogFileListener(this, LogEntriesType.QIS_LOG_ENTRIES);
        qisObserver.addListener(qisListener);
        monitor.addObserver(qisObserver);

        return true;
    }

    /**
     * The isRunning guard is needed because FileAlterationMonitor.start throws if the monitor is
     * already running, so repeated calls are harmless.
     */
    public void start() throws Exception {
        if (!isRunning) {
            monitor.start();
        }
        isRunning = true;
    }


    /**
     * Likewise, FileAlterationMonitor.stop throws when the monitor is not running, so stop is only
     * passed on while isRunning is true.
     */
    public void stop() throws Exception {
        if (isRunning) {
            monitor.stop();
        }
        isRunning = false;
    }
}
