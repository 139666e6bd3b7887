package application;

import properties.StatsGridProperties;

/**
 * Holds the chart window data that outlives a chart window, so a window that is recreated for the
 * same entry starts from it
 */
public class ChartWindowPersistentData {

	/**
	 * Null until a chart window's shutdown stores it.
	 */
	private StatsGridProperties statsGridProperties;

	public StatsGridProperties getStatsGridProperties() {
		return statsGridProperties;
	}

	public void setStatsGridProperties(StatsGridProperties statsGridProperties) {
		this.statsGridProperties = statsGridProperties;
	}
}
