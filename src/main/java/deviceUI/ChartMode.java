package deviceUI;

/**
 * What a chart window shows: a connected device (LiveIdle), an opened recording (Archive), or not
 * yet known (Unknown).
 */
public enum ChartMode {
	/**
	 * Declaration order fixes ordinal() and compareTo, so reordering changes both.
	 */
	Unknown,
	LiveIdle,
	Archive
}
