package application.logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class LogFileHandler {
  private final File logFile;

  public LogFileHandler(File logFile) {
    this.logFile = logFile;
  }

  /**
   * Find the index for the line that represents the start of the current session.
   * Log entries from that index on are to be read.
   *
   * @param sessionStartTime_mS Start time of the session specified in milli-seconds.
   * @return The index of the Stream of lines representing the start of the given session
   * specified by sessionStartTime_mS in milli-seconds. If the line cannot be found then -1 is
   * returned.
   */
  public long sessionStartLineNumber(long sessionStartTime_mS) {
    long sessionStartLineNumber = -1;
    try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
      long lineCounter = 0;
      String line;
      while ((line = br.readLine()) != null) {
        // Returns the 0-based index of the first entry later than the start time, or the last
        // line's index when there is none, or -1 when a line fails to parse or on an I/O error.
        sessionStartLineNumber = lineCounter;

        LogEntry logEntry = new LogEntry();
        boolean parseOK = logEntry.parseLine(line);
        if (!parseOK) {
          // If we failed to parse the line then we are at the console output lines which we don't
          // need to read.
          sessionStartLineNumber = -1;
          break;
        }

        long logEntry_mS = logEntry.instant.totalTime_mS();
        // Entries at or before the start time are passed over, so the index points at the first
        // entry strictly after it.
        if (logEntry_mS > sessionStartTime_mS) {
          break;
        }
        lineCounter++;
      }
    } catch (IOException exception) {
      sessionStartLineNumber = -1;
    }

    return sessionStartLineNumber;
  }

  /**
   * Reads lines from the log file starting from a specified line number.
   *
   * @param lineNumber The starting line number from which to read and skip lines. This value is 1-based.
   * @return A list of lines from the log file after skipping the specified number of lines.
   */
  public List<String> readLinesFromGivenLine(long lineNumber) {
    // Make a disk file Stream of Strings.
    // Takes lineNumber but allowing for 0-indexes whereas the line number starts at 1.
    List<String> sessionLines;

    // The argument is treated as 1-based. Example: 3 skips 2 lines, and 0 or -1 skip none, so the
    // file is read from the top.
    long linesToSkip = lineNumber - 1;
    if (linesToSkip < 0) {
      linesToSkip = 0;
    }

    try (Stream<String> lines = Files.lines(logFile.toPath())) {
      sessionLines = lines.skip(linesToSkip).toList();
    } catch (IOException exception) {
      // On an I/O error, an empty list is returned, so the caller adds nothing.
      sessionLines = new ArrayList<>();
    }

    return sessionLines;
  }
}
