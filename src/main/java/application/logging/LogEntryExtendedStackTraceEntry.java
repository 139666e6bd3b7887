/*
 * Holds one stack frame of a logged exception, filled by Gson from the frame's JSON object in a
 * log line.
 */
package application.logging;

import com.google.gson.annotations.SerializedName;

public class LogEntryExtendedStackTraceEntry {
  // class field used by gson.

  @SerializedName("class")
  protected String clazz;
  protected String method;
  protected String file;
  protected long line;
  protected boolean exact;
  protected String location;
  protected String version;
}
