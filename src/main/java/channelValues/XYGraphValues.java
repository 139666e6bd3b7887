package channelValues;

import Channels.ChannelInfoRecord;

import chart2d.FXChart2d;

import application.ChartWindowController;

import chartAxis.ChAxis;
import chartAxis.ChYAxis;
import chartAxis.YAxisList;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;

import com.elsano.qc.utils.ScalableUnits;

import dataSource.buffers.SourceDataBuffer;

import java.util.List;
import java.util.Optional;

import scale.Scale;

public class XYGraphValues {
	
	private FXChart2d mainChart;
	
	public XYGraphValues(ChartWindowController chartWindowController) {
		mainChart = chartWindowController.getMainChart2dCanvas();
	}

	
	/**
	 * @return the mainChart
	 */
	public FXChart2d getMainChart() {
		return mainChart;
	}


	/**
	 * @param mainChart the mainChart to set
	 */
	public void setMainChart(FXChart2d mainChart) {
		this.mainChart = mainChart;
	}


	/**
	 * Gets the value and units if any for the displayed series corresponding to the supplied 
	 * group and channel. As this is straight value out, if it's a bundled set withtheir 
	 * own units the consumer needs to figure out what do do with that. However, a value that
	 * has specific scaling such as Temperature, Ambient will retrieve the associated units
	 * string.
	 * @param group The group the series belongs to - or ""!
	 * @param channel The channel.
	 * @param xPos The position to retrieve - in Qc units, not scaled.
	 * @return A ValueResult, as a value may be ridiculous, and there may be units.
	 */
	public ValueResult getRawSeriesValueAndUnit(String group, String channel, double xPos) {
		YAxisList yAxisList = mainChart.yAxisList;
		
		List<ChAxis> yAxes = yAxisList.getyAxisList();
		
		for (ChAxis yAxis : yAxes) {
			List<Chart2dSeries> yAxisSeriesList = yAxis.getSeriesList();
			for (Chart2dSeries chart2dSeries : yAxisSeriesList) {
				ChannelInfoRecord cir = chart2dSeries.getChanelInfoRecord();
				if (cir.name.equalsIgnoreCase(channel) && cir.getGroup().equalsIgnoreCase(group)) {
					Chart2dSeries_double chart2dSeries_double = (Chart2dSeries_double) chart2dSeries;
					double firstDrawPosition = chart2dSeries.getFirstLineStartPixel();
					double lastDrawPosition = chart2dSeries.getLastLineEndPixel();
					if(xPos < firstDrawPosition || xPos > lastDrawPosition) {
						return ValueResult.NO_VALUE;	
					}
					double xTranslate = 0 - firstDrawPosition;
					lastDrawPosition += xTranslate;
					xPos += xTranslate;
					// what fraction are we of the full distance?
					double ratio = xPos / lastDrawPosition; 
					SourceDataBuffer sdb = chart2dSeries_double.getYData();
					int numElements = sdb.getNumberElements() - 1;
					double unroundedIndex = ratio * numElements;
					int index = (int) Math.round(unroundedIndex);
					if (sdb.getZoomLevel() > 4 && (index & 3) == 3) {
						 // the last point of a 4-point stripe is not drawn. Use best match!
						int indexDown = index - 1;
						int indexUp = index + 1;
						double ratioDown = indexDown / (double) numElements;
						double ratioUp = indexUp / (double) numElements;
						double ratioDownDiff = Math.abs(ratio - ratioDown);
						double ratioUpDiff = Math.abs(ratioUp - ratio);
						if(ratioDownDiff < ratioUpDiff) {
							index--;
						}
						else {
							index++;
						}
					}
					
					
					
					if(index < 0 || index >= sdb.getNumberElements()) {
						return ValueResult.NO_VALUE;
					}
					
					double rawValue = sdb.getValueAsDouble(index);
					
					if(Double.isNaN(rawValue) || Double.isFinite(rawValue) == false) {
						return ValueResult.NO_VALUE;
					}
					
					int modifier = ScalableUnits.getUnitModifier(Math.abs(rawValue));

					double value = rawValue / Math.pow(1000.0, modifier);					
					String units = "";
					
	
					if (yAxis instanceof ChYAxis) {		
						ScalableUnits scalableUnits = cir.getScalableUnits();
						units = scalableUnits.getUnitsStringFor(modifier);
					}
					return new ValueResult(value, units);
				}
			}
			
			
		}
		return ValueResult.NO_VALUE;
	}
	
	
	/**
	 * Gets the value and unit intersecting with a YWidget on the axis of the given group.
	 * The value is the one stored in the YWidget for that axis, scaled by the axis'
	 * magnitude scale factor.
	 * @param group The group of the axis.
	 * @param yWidget The YWidget holding the axis values.
	 * @return A ValueResult, or ValueResult.NO_VALUE if there is no value for the group.
	 */
	public ValueResult yCursorYValueAndUnit(String group, YWidget yWidget) {
		YAxisList yAxisList = mainChart.yAxisList;

		List<ChAxis> yAxes = yAxisList.getyAxisList();
		
		for (ChAxis yAxis : yAxes) {
			String yAxisGroupName = yAxis.getGroupName();
			if (yAxisGroupName.equalsIgnoreCase(group)) {
				Optional<Double> optional = yWidget.getAxisValue(yAxisGroupName);
				
				Scale scale = yAxis.getScale();
				String unit;
				if(yAxis instanceof ChYAxis) {
					ChYAxis chYAxis = (ChYAxis)yAxis;
					if(chYAxis.getHighestBaseUnitsSeries() != null) {
						
						unit = chYAxis.getHighestBaseUnitsSeries().getChanelInfoRecord().getUnitsStringFor(scale.getMagnitudeScaleFactor());
					}
					else {
						unit = "";
					}
				} else {
					unit = "";
				}
				

				
				return optional
						.map(value -> value / scale.getMagnitudeScaleFactor())
						.map(aDouble -> new ValueResult(aDouble, unit))
						.orElse(ValueResult.NO_VALUE);
			}
		}
		return ValueResult.NO_VALUE;
	}
	
	


}
