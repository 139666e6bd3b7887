/*
 * Logged exception decoded by Gson; a non-null one gives its row a red Detail button.
 */
package application.logging;

public class LogEntryThrown {
  protected long commonElementCount;
  protected String message;
  protected String name;
  protected LogEntryExtendedStackTraceEntry[] extendedStackTrace;
}
