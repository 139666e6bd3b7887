/*
 * Builds a chart from the rows now in the main statistics grid. Each cell contributes one value to
 * a data set named by its stats key; the first cell met for a key creates the set, and later rows
 * append to it in row order. Region start, end and duration keys become X-axis sets and all other
 * keys Y-axis sets. Cells keyed "region" or "region:text", and cells whose column is deselected,
 * are left out. The chart window takes the parent stage's height, with a width derived from it.
 */
package statsGrid;

import com.elsano.qutils.chart.Chart;
import com.elsano.qutils.chart.DataSet;
import com.elsano.qutils.chart.DataSetType;
import com.elsano.qutils.chart.DataSets;
import com.elsano.qutils.chart.DataValues;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TableView;
import javafx.stage.Stage;

import properties.ChannelPropertyRecord;

public class StatsChart
	{
	private final StatsGridController statsGridController;
	
	public StatsChart(StatsGridController statsGridController)
		{
		this.statsGridController = statsGridController;
		}
	
	public Chart buildChart()
		{
		DataSets dataSets = new DataSets();

		TableView<Map<String, CellDataBase>> tvMainGrid = statsGridController.getTableViewMainGrid();
		List<Map<String,CellDataBase>> csvCopyItemList = Collections.synchronizedList(tvMainGrid.getItems());
		
		Iterator<Map<String,CellDataBase>> csvIterator = csvCopyItemList.iterator();
		
		while (csvIterator.hasNext())
			{
			Map<String,CellDataBase> map = csvIterator.next();
			
			Iterator<Map.Entry<String,CellDataBase>> mapIt = map.entrySet().iterator();
			
			while (mapIt.hasNext())
				{
				Map.Entry<String,CellDataBase> entry = mapIt.next();
				
				String statsKey = entry.getKey();
				CellDataBase cellDataBase = entry.getValue();
				
				// Drops the part after the last colon, so "a:b:mean" becomes "a:b"; a key with no
				// colon becomes an empty string.
				String grpChKey = statsKeyToGroupChannelKey(statsKey);
				StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> tableColumn = statsGridController
						.statsColumnFromStatsKey(grpChKey);

				boolean toBeIncluded = true;
				
				// These two keys are compared without regard to case, so "Region" is also
				// excluded.
				if (statsKey.equalsIgnoreCase("region") || statsKey.equalsIgnoreCase("region:text"))
					{
					toBeIncluded = false;
					}
				
				// A cell with no matching column is still charted; only a deselected column
				// excludes it.
				if (tableColumn != null)
					{
					if (!tableColumn.isSelected())
						{
						toBeIncluded = false;
						}
					}
				
				if (toBeIncluded)
					{
					DataSet dataSet = dataSets.getDataSetFromDataSetName(statsKey);
					
					// One set per stats key, so each row that has the key adds one value to that
					// set, in row order.
					if (dataSet == null)
						{
						dataSet = new DataSet();
						
						dataSet.setDataSetName(statsKey);
						
						if (tableColumn != null)
							{
							ChannelPropertyRecord channelPropertyRecord = tableColumn.getChannelPropertyRecord();
							String units = channelPropertyRecord.getDefaultUnitsStr();
							dataSet.setUnits(units);
							}
						else
							{
							// Cells without a column are charted in nS, which matches region
							// record numbers converted to time below.
							dataSet.setUnits("nS");
							}
						
						DataValues dataValues = new DataValues();
						dataSet.setDataValues(dataValues);

						boolean isStatsKeyRegionTime = isStatsKeyRegionTime(statsKey);
						
						if (isStatsKeyRegionTime)
							{
							dataSet.setDataSetType(DataSetType.X_AXIS_DATASET);
							}
						else
							{
							dataSet.setDataSetType(DataSetType.Y_AXIS_DATASET);
							}
						
						dataSets.addDataSet(dataSet);
						}
					
					// Cells that are neither value nor region cells contribute 0.0.
					double value = 0.0;
					
					if (cellDataBase instanceof ValueCellData)
						{
						value = cellDataBase.getValue();
						}
					else if (cellDataBase instanceof RegionCellData)
						{
						// cellDataBase is stored in recNo units
						
						long recNum = (long) cellDataBase.getValue();
						// Region cells sort by start record number, so that number is turned into
						// time here, for example record 1000 at 20000 nS giving 20,000,000.
						value = ((RegionCellData)cellDataBase).getRecNoAsTimeLong(recNum);
						}
					
					dataSet.getDataValues().addDataValue(value);
					}
				}
			}
		
		Stage parentStage = statsGridController.getParentStage();
		String title = "Statistics Chart";
		double initialH = parentStage.getHeight();
		// Width is the height times the golden ratio (about 1.618), so a 600-pixel-high parent
		// gives a width of about 971.
		double initialW = ((1.0 + (Math.sqrt(5))) / 2.0) * initialH;
		Chart chart =  new Chart(parentStage, title,initialW, initialH);
		chart.setDataSets(dataSets);
		
		return chart;
		}
	
	private String statsKeyToGroupChannelKey(String statsKey)
		{
		int lastIndex = statsKey.lastIndexOf(":");
		if (lastIndex == -1)
			{
			// With no colon there is no group and channel part, so an empty key is passed on to
			// the column lookup.
			return "";
			}
		else
			{
			return statsKey.substring(0, lastIndex);
			}
		}

	private boolean isStatsKeyRegionTime(String statsKey)
		{
		int lastIndex = statsKey.lastIndexOf(":");
		if (lastIndex == -1)
			{
			return false;
			}
		else
			{
			String pre = statsKey.substring(0, lastIndex);
			String post = statsKey.substring(lastIndex+1);
			
			// True only for "region:start", "region:end" and "region:duration" in any letter case;
			// "Region:Start" is true and "region:text" is false.
			return pre.equalsIgnoreCase("region") && (post.equalsIgnoreCase("duration") || post.equalsIgnoreCase("start") || post.equalsIgnoreCase("end"));
			}
		}
	}
