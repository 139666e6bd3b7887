package application.chartWindow.tabPanes;

/**
 * Which group of tab controls an enable/disable request concerns: the controls that depend on a
 * valid fixture, or those that must be locked while a stream runs.
 */
public enum EnableType {
	FIXTURE,
	STREAM
}
