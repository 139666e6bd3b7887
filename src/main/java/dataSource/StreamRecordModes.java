package dataSource;

/**
 * How a stream is recorded: not streaming (archive), a temporary preview whose files are deleted
 * on close, or a persistent recording.
 */
public enum StreamRecordModes {
	NONE,
	PREVIEWSTREAM,
	PERSISTENTSTREAM
}
