package application.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class for adding an entry for the log to the log entries table.
 */
public class LogEntriesTableRow {

  private LogEntry logEntry;
  private String time;
  private String deltaTime;
  private String level;
  private String event;

  public LogEntriesTableRow() {
  }

  /**
   * Create a new instance of LogEntriesTableRow for a given line of the log.
   *
   * @param logEntry Details for the table row to create.
   */
  public LogEntriesTableRow(LogEntry logEntry) {
    this.logEntry = logEntry;

    initialise();
  }

  /**
   * Initialize the LogEntriesTableRow instance by setting up various properties.
   * This method sets the time, delta time, log level, and event based on
   * the associated LogEntry.
   */
  private void initialise() {
    // Both time strings are built once, from the entry's prevLogEntry link, which must be set
    // before the row is created.
    time = currentTimeString();
    deltaTime = deltatTimeString();
    level = logEntry.level;
    event = logEntry.message;
  }

  public LogEntry getLogEntry() {
    return logEntry;
  }

  public void setLogEntry(LogEntry logEntry) {
    this.logEntry = logEntry;
  }

  public String getTime() {
    return time;
  }

  public void setTime(String time) {
    this.time = time;
  }

  public String getDeltaTime() {
    return deltaTime;
  }

  public void setDeltaTime(String deltaTime) {
    this.deltaTime = deltaTime;
  }

  public String getLevel() {
    return level;
  }

  public void setLevel(String level) {
    this.level = level;
  }

  public String getEvent() {
    return event;
  }

  public void setEvent(String event) {
    this.event = event;
  }

  /**
   * Returns the time of the log entry in the format "HH:mm:ss.SSS".
   *
   * @return The log entry time as a string in hours, minutes, seconds, and milliseconds.
   */
  private String currentTimeString() {
    double time_mS = logEntry.instant.totalTime_mS();

    // SimpleDateFormat uses the default time zone, so the wall-clock time shown follows the
    // machine's zone.
    return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date((long) time_mS));
  }

  /**
   * Returns a string representation of the time elapsed after the previous log entry.
   *
   * @return A string representation of the delta time in seconds and milliseconds.
   */
  private String deltatTimeString() {
    double deltaTime_S = logEntry.timeElapsedAfterPreviousLogEntry_S();
    double deltaTime_mS = 1000. * deltaTime_S;

    // The whole elapsed seconds and milliseconds are shown, so gaps do not wrap. Example: 61.5 s
    // shows as "61.500".
    long delta_mS = (long) deltaTime_mS;
    return String.format("%02d.%03d", delta_mS / 1000, delta_mS % 1000);
  }
}
