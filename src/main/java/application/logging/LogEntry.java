package application.logging;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.apache.logging.log4j.Level;

/**
 * Represents a log entry.
 * Uses Gson to parse the JSON string for a given log line.
 * The time stamp is stored via seconds and nano seconds, but we are interested in milliseconds.
 */
public class LogEntry {
  protected LogEntryInstant instant;
  protected String thread;
  protected String level;
  protected String loggerName;
  protected String message;
  protected LogEntryThrown thrown;
  protected boolean endOfBatch;
  protected String loggerFqcn;
  protected int threadId;
  protected int threadPriority;
  protected LogEntrySource source;

  // Keep the previous log entry. Allows the time since the previous log entry to be calculated.
  protected LogEntry prevLogEntry = null;

  /**
   * Creates an instance of LogEntry.
   */
  public LogEntry() {
  }

  /**
   * Creates an instance of LogEntry.
   * Then calls on parseLine to fill the LogEntry fields.
   *
   * @param logEntryLine String representing a JSON encoded log record line.
   */
  public LogEntry(String logEntryLine) {
    parseLine(logEntryLine);
  }

  /**
   * Fill in the instance of this class by decoding the given log file line.
   * This is done using Gson and populates the fields of this class with the data in the log line.
   *
   * @param logEntryLine e.g. {@code {"instant":{"epochSecond":1691540585,"nanoOfSecond":838000000},"thread":"JavaFX Application Thread","level":"INFO","loggerName":"application.QPS","message":"QPS initialisation has started.","endOfBatch":false,"loggerFqcn":"org.apache.logging.log4j.spi.AbstractLogger","threadId":9,"threadPriority":5}}.
   * @return true if parsed OK and false otherwise (likely not a valid log file line).
   */
  public boolean parseLine(String logEntryLine) {
    try {
      Gson gson = new Gson();
      // Gson fills a separate object, and its fields are copied across, so prevLogEntry on this
      // instance stays as it was. A null result means the line was empty.
      LogEntry obj = gson.fromJson(logEntryLine, LogEntry.class);
      if (obj == null) {
        // Empty line.
        return false;
      }

      // Copy the fields across.
      instant = obj.instant;
      thread = obj.thread;
      level = obj.level;
      loggerName = obj.loggerName;
      message = obj.message;
      thrown = obj.thrown;
      endOfBatch = obj.endOfBatch;
      loggerFqcn = obj.loggerFqcn;
      threadId = obj.threadId;
      threadPriority = obj.threadPriority;
      source = obj.source;

      return true;

    } catch (JsonSyntaxException exception) {
      return false;
    }
  }

  /**
   * Gets the log level represented by the level string for the log record.
   * This uses the level attribute.
   *
   * @return The log level representing that of the log record.
   */
  public Level logLevel() {
    // An unknown or null level string falls back to Log4j's default, DEBUG.
    return Level.toLevel(level);
  }

  /**
   * Time difference between the given log record and the previous log record (i.e. the one above).
   * If there is no previous record then zero is returned.
   *
   * @return Time difference in seconds.
   */
  public double timeElapsedAfterPreviousLogEntry_S() {
    if (prevLogEntry == null) {
      return 0.;
    }

    // Keep clean.
    LogEntryInstant prevInstant = prevLogEntry.instant;
    LogEntryInstant currInstant = instant;

    double prevInstantTime_S = prevInstant.totalTime_S();
    double currInstantTime_S = currInstant.totalTime_S();

    // The difference is taken in seconds as a double. Example: 10.250 s and 10.000 s give 0.25.
    return currInstantTime_S - prevInstantTime_S;
  }

  /**
   * This behaves the same as logLevel().
   */
  public Level getLogLevel() { return Level.toLevel(level);}
}
