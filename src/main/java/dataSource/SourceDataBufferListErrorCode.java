package dataSource;

/**
 * Result of a data read: data found, no data in the requested range, or placeholder data.
 */
public enum SourceDataBufferListErrorCode {
	Ok,
	NoDataForRange,
	DummyData
}
