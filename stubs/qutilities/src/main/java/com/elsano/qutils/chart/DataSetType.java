// Replaces a class of the maker's library (qutilities); written from its callers in this project.
package com.elsano.qutils.chart;

/**
 * Whether a data set gives the x values of a chart or is plotted against them.
 */
public enum DataSetType {
	X_AXIS_DATASET,
	Y_AXIS_DATASET
}
