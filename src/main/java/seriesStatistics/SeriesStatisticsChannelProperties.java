/*
 * Connects one SeriesStatistics object to six fixed property views, namely count, min, max, mean,
 * median and RMS. assignSeries stores the statistics object, then hands each view's property to
 * it. The setter is private, so assignSeries is the only way to attach statistics, and isAssigned
 * reports whether that has happened.
 */
package seriesStatistics;

import chart2d.SeriesStatistics;

import properties.ConfigManager;

public class SeriesStatisticsChannelProperties {
   public SeriesStatisticsLongPropertyView countPropertyView = new SeriesStatisticsLongPropertyView();
   public SeriesStatisticsDoublePropertyView minPropertyView = new SeriesStatisticsDoublePropertyView();
   public SeriesStatisticsDoublePropertyView maxPropertyView = new SeriesStatisticsDoublePropertyView();
   public SeriesStatisticsDoublePropertyView meanPropertyView = new SeriesStatisticsDoublePropertyView();
   public SeriesStatisticsDoublePropertyView medianPropertyView = new SeriesStatisticsDoublePropertyView();
   public SeriesStatisticsDoublePropertyView rmsPropertyView = new SeriesStatisticsDoublePropertyView();

   private SeriesStatistics seriesStatistics = null;

   public void assignSeries(
         SeriesStatistics seriesStatistics) {
      this.setSeriesStatistics(seriesStatistics);
      // Each binding is guarded, so a view field set to null is simply left unbound instead of
      // failing.
      if (countPropertyView != null) {
         this.getSeriesStatistics().setCountProperty(countPropertyView.property);
      }
      if (minPropertyView != null) {
         this.getSeriesStatistics().setMinProperty(minPropertyView.property);
      }
      if (maxPropertyView != null) {
         this.getSeriesStatistics().setMaxProperty(maxPropertyView.property);
      }
      if (meanPropertyView != null) {
         this.getSeriesStatistics().setMeanProperty(meanPropertyView.property);
      }
      if (medianPropertyView != null) {
         this.getSeriesStatistics().setMedianProperty(medianPropertyView.property);
      }
      // RMS is bound only when the user configuration enables standard RMS at the moment of
      // assignment. Otherwise the statistics object gets no RMS property from this class.
      if (rmsPropertyView != null && ConfigManager.getInstance().getUserConfigManager().getShowStandardRMS()) {
         this.getSeriesStatistics().setRmsProperty(rmsPropertyView.property);
      }
   }

   public boolean isAssigned() {
      return getSeriesStatistics() != null;
   }

   public SeriesStatistics getSeriesStatistics() {
      return seriesStatistics;
   }

   private void setSeriesStatistics(SeriesStatistics seriesStatistics) {
      this.seriesStatistics = seriesStatistics;
   }
}// end class
