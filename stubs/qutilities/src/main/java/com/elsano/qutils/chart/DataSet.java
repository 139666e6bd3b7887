// Replaces a class of the maker's library (qutilities); written from its callers in this project.
package com.elsano.qutils.chart;

/**
 * A named series of values with its units and its role on the chart.
 */
public class DataSet {

	private String dataSetName;
	private String units = "";
	private DataValues dataValues = new DataValues();
	private DataSetType dataSetType = DataSetType.Y_AXIS_DATASET;

	public String getDataSetName() {
		return dataSetName;
	}

	public void setDataSetName(String dataSetName) {
		this.dataSetName = dataSetName;
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	public DataValues getDataValues() {
		return dataValues;
	}

	public void setDataValues(DataValues dataValues) {
		this.dataValues = dataValues;
	}

	public DataSetType getDataSetType() {
		return dataSetType;
	}

	public void setDataSetType(DataSetType dataSetType) {
		this.dataSetType = dataSetType;
	}
}
