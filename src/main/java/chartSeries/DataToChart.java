/*
 * Turns raw samples into a common-unit array, then into pixel heights for a chart of a given scale
 * and height. createCommonUnitData fills the first array and marks the scaled result stale.
 * getChartScaledData reads the first array and writes the second. Both methods are synchronized on
 * the instance, so a rebuild and a read never interleave. Because the read uses
 * commonUnitData.length, createCommonUnitData must have run once before it.
 */
package chartSeries;

import dataSource.SourceDataBufferListErrorCode;

import scale.Scale;

public class DataToChart {
   // ============ class to hold signal projected on the chart vertical axis ==========
   private SourceDataBufferListErrorCode errorCode = null;
   private Scale scale;
   private double lastChartHeight = -1;
   private boolean regenerateScaledDataRequired = true;
   private double[] commonUnitData;
   private double[] chartScaledData;

   public synchronized void createCommonUnitData(
         double[] data,
         int validDataLen,
         boolean isTypeDigital,
         SourceDataBufferListErrorCode listErrorCode,
         double chartMultiplier) {

      // The buffer grows with 10% slack, so 1000 valid points allocate 1100. It is reused while it
      // is large enough, so slots past validDataLen may hold older values.
      if (commonUnitData == null || commonUnitData.length < validDataLen) {
         commonUnitData = null;
         commonUnitData = new double[validDataLen + (validDataLen / 10)];
      }

      if (isTypeDigital) {
         for (int i = 0; i < validDataLen; i++) {
            // Values at or below 0 become 0 and all others become 1. A NaN fails the comparison
            // and so becomes 1.
            commonUnitData[i] = (data[i] <= 0) ? 0 : 1;
         }
      } else {
         for (int i = 0; i < validDataLen; i++) {
            double datum = data[i];
            if (Double.isFinite(datum)) {
               commonUnitData[i] = datum * chartMultiplier;
            } else {
               // Infinite and NaN inputs both become NaN, so scaling later keeps them out of the
               // plot as gaps.
               commonUnitData[i] = Double.NaN;
            }
         }
      }
      regenerateScaledDataRequired = true;
      setErrorCode(listErrorCode);
   }// end createCommonUnitData

   public synchronized double[] getChartScaledData(
         Scale newScale,
         double chartHeight,
         boolean isTypeDigital) {
      // Digital data is copied without scaling on every call, so it never takes the scaled path.
      if (isTypeDigital) {
         if (chartScaledData == null || chartScaledData.length < commonUnitData.length) {
            chartScaledData = new double[commonUnitData.length];
         }
         System.arraycopy(commonUnitData, 0, chartScaledData, 0, commonUnitData.length);
         regenerateScaledDataRequired = false;
         lastChartHeight = chartHeight;
         return chartScaledData;
      }
      // The stored array is returned unchanged only when the scale is equal, the height is
      // unchanged and the stale flag is clear.
      if (newScale.equals(scale) && (lastChartHeight == chartHeight) && (!regenerateScaledDataRequired)) {
         // chart scale has not changed, return last data
         return chartScaledData;
      }
      // do we need to allocate buffer
      if (chartScaledData == null || chartScaledData.length < commonUnitData.length) {
         chartScaledData = new double[commonUnitData.length];
      }

      // create shifted and scaled data
      final double range = newScale.getTickSpacing() * newScale.getMaxTicks();
      final double factor = chartHeight / range;
      final double magnitudeScaleFactor = newScale.getMagnitudeScaleFactor();
      final double scaleMinimum = newScale.getScaleMinimum();

      // This walks the full buffer length, including any slack past the last valid length.
      for (int i = 0; i < commonUnitData.length; i++) {
         double datum = commonUnitData[i];
         if (Double.isFinite(datum)) {
            datum = datum / magnitudeScaleFactor;
            // Subtracting from range flips the axis so the scale minimum lands at chartHeight and
            // the top of the range at 0. For example, with minimum 0, tick spacing 2, 5 ticks and
            // height 200, range is 10 and factor is 20, so a datum of 4 maps to (10 − 4) × 20 =
            // 120.
            datum = (range - (datum - scaleMinimum)) * factor;
         } else {
            datum = Double.NaN;
         }
         chartScaledData[i] = datum;
      }
      scale = newScale;
      lastChartHeight = chartHeight;
      return chartScaledData;
   }// end getChartScaledData

   public SourceDataBufferListErrorCode getErrorCode() {
      return errorCode;
   }

   public void setErrorCode(SourceDataBufferListErrorCode errorCode) {
      this.errorCode = errorCode;
   }
}// end class
