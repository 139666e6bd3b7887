package application.logging;

import java.io.File;
import java.util.List;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationObserver;

/**
 * Listens to the log file for changes and calls on the {@code LogViewerDialog} to update its view of the log file.
 */
public class LogFileListener extends FileAlterationListenerAdaptor {
  protected LogFileMonitor logFileMonitor;
  protected LogEntriesType logEntriesType;

  /**
   * Creates an instance of this class.
   * Using the given instance of LogFileMonitor that is responsible for monitoring the log file.
   *
   * @param logFileMonitor Responsible for monitoring the log file.
   * @param logEntriesType QPS or QIS log entries?
   */
  public LogFileListener(LogFileMonitor logFileMonitor, LogEntriesType logEntriesType) {
    this.logFileMonitor = logFileMonitor;
    this.logEntriesType = logEntriesType;
  }

  @Override
  public void onStart(FileAlterationObserver observer) {
    super.onStart(observer);
  }

  @Override
  public void onDirectoryCreate(File directory) {
    // Nothing to do when a directory is created.
  }

  @Override
  public void onDirectoryChange(File directory) {
    // Nothing to do when a directory is changed.
  }

  @Override
  public void onDirectoryDelete(File directory) {
    // Nothing to do when a directory is deleted.
  }

  @Override
  public void onFileCreate(File file) {
    // Nothing to do when a file is created.
  }

  @Override
  public void onFileChange(File file) {
    // Request the LogViewerDialog to update the log details - adding new rows to the table as appropriate.
    long sessionStartLineNumber;
    if (logEntriesType == LogEntriesType.QPS_LOG_ENTRIES) {
      // The stored start index is passed to readLinesFromGivenLine, which treats it as 1-based and
      // skips one line fewer, so one extra line is read. Entries already in the table are removed
      // later by the time filter.
      sessionStartLineNumber = logFileMonitor.qpsSessionStartLineNumber;
    } else {
      sessionStartLineNumber = logFileMonitor.qisSessionStartLineNumber;
    }

    // Read the lines of the session from the log file.
    LogFileHandler logFileHandler = new LogFileHandler(file);
    // The whole session is reread on each change. Only entries later than the last table row get
    // added.
    List<String> sessionLines = logFileHandler.readLinesFromGivenLine(sessionStartLineNumber);

    // This call runs on the file monitor's thread, not the FX thread.
    logFileMonitor.logViewerDialog.updateLogEntries(sessionLines, logEntriesType);
  }

  @Override
  public void onFileDelete(File file) {
    // Nothing to do when a file is deleted.
  }

  @Override
  public void onStop(FileAlterationObserver observer) {
    super.onStop(observer);
  }
}
