/*
 * Selects which of the two log sources a table or file listener handles.
 */
package application.logging;

public enum LogEntriesType {
  QPS_LOG_ENTRIES,
  QIS_LOG_ENTRIES
}
