package dataSource;

/**
 * Pattern and trigger commands a Source may pass on to a device; null means not supported.
 */
public interface cmdPatternIf {

	String cmdGetRecTriggerMode();

	String cmdPatternAdd(String name, String pattern);

	String cmdPatternDelete(String name, String index);

	String cmdPatternClear(String name);

	/**
	 * Returns an array of command strings; null when not supported.
	 */
	String[] cmdPatternDump(String name);

	String cmdRunPattern(String option);

	String cmdStopPattern();

	String cmdGetRunPattern();

	String cmdGetPatTriggerExt();

	String cmdSetPatTriggerExt(boolean On);

	String cmdGetPatTriggerExtType();

	String cmdSetPatTriggerExtType(boolean edge);

	String cmdGetPatRepeatCount();

	String cmdSetPatRepeatCount(int count);
}
