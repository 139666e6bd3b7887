package application.logging;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * Source of a log record.
 */
public class LogEntrySource {
  // Class name field used by gson.
  @SerializedName("class")
  protected String clazz;

  protected String method;
  protected String file;
  protected int line;

  /**
   * Creates instance of LogEntrySource.
   */
  public LogEntrySource() {
  }

  /**
   * Creates instance of LogEntrySource.
   *
   * @param clazz  The class name.
   * @param method The method name.
   * @param file   The file name.
   * @param line   The line number.
   */
  public LogEntrySource(String clazz, String method, String file, int line) {
    this.clazz = clazz;
    this.method = method;
    this.file = file;
    this.line = line;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || getClass() != o.getClass()) return false;
    LogEntrySource that = (LogEntrySource) o;
    // Objects.equals treats two null names as equal.
    return line == that.line && Objects.equals(clazz, that.clazz) && Objects.equals(method, that.method) && Objects.equals(file, that.file);
  }

  @Override
  public int hashCode() {
    return Objects.hash(clazz, method, file, line);
  }

  @Override
  public String toString() {
    return "LogEntrySource{" +
        "clazz='" + clazz + '\'' +
        ", method='" + method + '\'' +
        ", file='" + file + '\'' +
        ", line=" + line +
        '}';
  }
}
