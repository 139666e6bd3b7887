/*
 * Adds a y-value buffer to the base series, and derives min/max statistics either from that
 * buffer's own stats or by computing them over its double data. It also checks emptiness and
 * clears the buffer's chart mapping. Index lookups into the mapped array return -1 on failure.
 */
package chartSeries;

import dataSource.BufferDataStatsFull;
import dataSource.BufferDataStatsMinMax;
import dataSource.buffers.DoubleSourceDataBuffer;
import dataSource.buffers.SourceDataBuffer;

import javafx.beans.property.ObjectProperty;
import javafx.scene.paint.Color;

public class Chart2dSeries_double extends Chart2dSeries {

   private SourceDataBuffer yData;
   public double[] mappedData;

   public Chart2dSeries_double(int capacity,
         ObjectProperty<Color> color) {
      super(color);
      this.capacity = capacity;
      // The buffer starts with the same capacity passed in, so a new series always has a non-null
      // yData.
      setYData(new DoubleSourceDataBuffer(-1, capacity));
   }

   public void setYData(SourceDataBuffer yData) {
      this.yData = yData;
      // Dropping minMax means stats from a previous buffer are not reused for the new one.
      minMax = null;
   }

   public SourceDataBuffer getYData() {
      return yData;
   }

   public void setDataToNull() {
      yData.setDataToNull();
   }

   @Override
   public void calcYMinMax() {
      // Stats are computed here only when the buffer has none or they are preset; otherwise the
      // buffer's own stats object is adopted as is.
      if (yData.bufferDataStats == null || yData.bufferDataStats.isPreSet) {
         if (yData.bufferDataStats == null) {
            minMax = new BufferDataStatsMinMax();
         } else {
            minMax = (BufferDataStatsMinMax) yData.bufferDataStats;
         }
         if (minMax.isCalcComplete()) {
            minMax.setCalcComplete(true);
         } else {
            minMax.clearStats();
            // At zoom level 0 nothing is calculated, so minMax stays cleared and not marked
            // complete. Above 4 the first calcStats argument is true, and from 1 to 4 it is false.
            if (yData.getZoomLevel() != 0) {
               if (yData.getZoomLevel() > 4) {
                  minMax.calcStats(
                        true,
                        yData.getDataDouble(),
                        yData.getValidDataElementLen(),
                        chanelInfoRecord.getSampleTime_nS());
               } else {
                  minMax.calcStats(
                        false,
                        yData.getDataDouble(),
                        yData.getValidDataElementLen(),
                        chanelInfoRecord.getSampleTime_nS());
               }
               minMax.setCalcComplete(true);
            }
         }
      } else {
         minMax = (BufferDataStatsMinMax) yData.bufferDataStats;
      }
   }// end calcYMinMax

   public void setStats(BufferDataStatsFull bufferDataStats) {
      this.seriesStatistics.setStats(bufferDataStats);
   }

   /**
    * A null array or an out-of-range index is caught and turned into -1 rather than thrown.
    */
   public double getMappedData(int idx) {
      try {
         return mappedData[idx];
      } catch (Exception e) {
         return -1;
      }
   }

   public void invalidateDataMap() {
      if (yData != null) {
         // A null yData is skipped, so this can run before or between buffer assignments.
         yData.setDataToChart(null);
      }
   }

   @Override
   public boolean isEmpty() {
      // A negative start record number counts as empty, which matches a buffer that has not yet
      // been filled.
      return yData.getStartRecNumber() < 0;
   }
}// end class
