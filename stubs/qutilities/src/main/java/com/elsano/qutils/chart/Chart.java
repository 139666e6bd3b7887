// Replaces a class of the maker's library (qutilities); written from its callers in this project.
package com.elsano.qutils.chart;

import javafx.scene.Scene;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.stage.Stage;

import java.util.List;

/**
 * A chart window that plots each y-axis data set against the first x-axis data set (or against
 * the value index when there is none).
 */
public class Chart {

	private final Stage parentStage;
	private final String title;
	private final double width;
	private final double height;
	private DataSets dataSets = new DataSets();

	public Chart(Stage parentStage, String title, double width, double height) {
		this.parentStage = parentStage;
		this.title = title;
		this.width = width;
		this.height = height;
	}

	public void setDataSets(DataSets dataSets) {
		this.dataSets = dataSets;
	}

	public DataSets getDataSets() {
		return dataSets;
	}

	/** Opens the chart in its own window, owned by the parent stage. */
	public void show() {
		DataSet xDataSet = null;
		for (DataSet dataSet : dataSets.getDataSets()) {
			if (dataSet.getDataSetType() == DataSetType.X_AXIS_DATASET) {
				xDataSet = dataSet;
				break;
			}
		}
		NumberAxis xAxis = new NumberAxis();
		xAxis.setLabel(xDataSet == null ? "Index" : xDataSet.getDataSetName() + " (" + xDataSet.getUnits() + ")");
		NumberAxis yAxis = new NumberAxis();
		LineChart<Number, Number> lineChart = new LineChart<>(xAxis, yAxis);
		lineChart.setTitle(title);
		for (DataSet dataSet : dataSets.getDataSets()) {
			if (dataSet.getDataSetType() != DataSetType.Y_AXIS_DATASET) {
				continue;
			}
			XYChart.Series<Number, Number> series = new XYChart.Series<>();
			series.setName(dataSet.getDataSetName() + " (" + dataSet.getUnits() + ")");
			List<Double> ys = dataSet.getDataValues().getValues();
			for (int i = 0; i < ys.size(); i++) {
				Number x = i;
				if (xDataSet != null) {
					List<Double> xs = xDataSet.getDataValues().getValues();
					if (i >= xs.size()) {
						break;
					}
					x = xs.get(i);
				}
				series.getData().add(new XYChart.Data<>(x, ys.get(i)));
			}
			lineChart.getData().add(series);
		}
		Stage stage = new Stage();
		stage.initOwner(parentStage);
		stage.setTitle(title);
		stage.setScene(new Scene(lineChart, width, height));
		stage.show();
	}
}
