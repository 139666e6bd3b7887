package chart2d;

import dataSource.BufferDataStatsFull;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;

/**
 * The statistics of one chart series; each value is written to the property a view hands in
 */
public class SeriesStatistics {

	/**
	 * Each property stays null until its setter is called, and setStats skips null ones, so a view
	 * receives only the values it binds.
	 */
	private LongProperty countProperty;
	private DoubleProperty minProperty;
	private DoubleProperty maxProperty;
	private DoubleProperty meanProperty;
	private DoubleProperty medianProperty;
	private DoubleProperty rmsProperty;

	public void setCountProperty(LongProperty countProperty) {
		this.countProperty = countProperty;
	}

	public void setMinProperty(DoubleProperty minProperty) {
		this.minProperty = minProperty;
	}

	public void setMaxProperty(DoubleProperty maxProperty) {
		this.maxProperty = maxProperty;
	}

	public void setMeanProperty(DoubleProperty meanProperty) {
		this.meanProperty = meanProperty;
	}

	public void setMedianProperty(DoubleProperty medianProperty) {
		this.medianProperty = medianProperty;
	}

	public void setRmsProperty(DoubleProperty rmsProperty) {
		this.rmsProperty = rmsProperty;
	}

	/**
	 * Writes the count, min, max, mean and RMS of the buffer statistics to the properties that have
	 * been handed in (the statistics hold no median, so that property is left as it is)
	 */
	public void setStats(BufferDataStatsFull stats) {
		// The stats object is read only for properties that have been set; with none set, it is
		// never touched.
		if (countProperty != null) countProperty.set(stats.getCount());
		if (minProperty != null) minProperty.set(stats.min);
		if (maxProperty != null) maxProperty.set(stats.getMax());
		if (meanProperty != null) meanProperty.set(stats.getMean());
		if (rmsProperty != null) rmsProperty.set(stats.getRMS());
	}
}
