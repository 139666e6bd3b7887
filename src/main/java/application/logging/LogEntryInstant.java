package application.logging;

import java.util.Objects;

/**
 * Describes the instant (time or time period).
 * Contains epoch seconds and the nano seconds of the second.
 * Allows conversion from seconds and etc. into milliseconds.
 */
public class LogEntryInstant {
  protected long epochSecond;
  protected long nanoOfSecond;

  /**
   * Creates an instance of LogEntryInstant.
   */
  public LogEntryInstant() {
    // -1 marks an instant that has not been set. Gson overwrites these values when the field is
    // present.
    epochSecond = -1;
    nanoOfSecond = -1;
  }

  /**
   * Creates an instance of LogEntryInstant.
   */
  public LogEntryInstant(long epochSecond, long nanoOfSecond) {
    this.epochSecond = epochSecond;
    this.nanoOfSecond = nanoOfSecond;
  }

  /**
   * Time in seconds as specified by epochSecond and nanoOfSecond.
   *
   * @return The time in seconds.
   */
  public double totalTime_S() {
    double nanoOfSecond_S = nanoOfSecond / 1.e9;

    return epochSecond + nanoOfSecond_S;
  }

  /**
   * Time in milli-seconds as specified by epochSecond and nanoOfSecond.
   *
   * @return The time in milli-seconds.
   */
  public long totalTime_mS() {
    double totalTime_S = totalTime_S();

    // The result is truncated, not rounded. Example: 1691540585 s and 838000000 ns give
    // 1691540585838 ms, although double precision can lose a millisecond.
    return (long) (totalTime_S * 1000.);
  }

  @Override
  public boolean equals(Object o) {
    // The class must match exactly, so subclasses never compare equal.
    if (o == null || getClass() != o.getClass()) return false;
    LogEntryInstant that = (LogEntryInstant) o;
    return epochSecond == that.epochSecond && nanoOfSecond == that.nanoOfSecond;
  }

  @Override
  public int hashCode() {
    return Objects.hash(epochSecond, nanoOfSecond);
  }

  @Override
  public String toString() {
    return "LogEntryInstant{" +
        "epochSecond=" + epochSecond +
        ", nanoOfSecond=" + nanoOfSecond +
        '}';
  }
}
