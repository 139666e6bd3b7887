// Replaces a class of the maker's library (qutilities); written from its callers in this project.
package com.elsano.qutils.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets of a chart, in the order they were added.
 */
public class DataSets {

	private final List<DataSet> dataSets = new ArrayList<>();

	public void addDataSet(DataSet dataSet) {
		dataSets.add(dataSet);
	}

	/** The data set with the name, or null. */
	public DataSet getDataSetFromDataSetName(String name) {
		for (DataSet dataSet : dataSets) {
			if (dataSet.getDataSetName() != null && dataSet.getDataSetName().equals(name)) {
				return dataSet;
			}
		}
		return null;
	}

	public List<DataSet> getDataSets() {
		return dataSets;
	}
}
