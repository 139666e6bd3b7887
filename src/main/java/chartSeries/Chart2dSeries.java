/*
 * Keeps the per-series state shared by chart series types: the channel record, a statistics
 * holder, a colour property, a unit multiplier, and the record and pixel span that drawn lines
 * have covered. Callers reset that span with clearDomainDimensions and then widen it with one or
 * more updateDomainDimensions calls. calcYMinMax and isEmpty are no-op defaults here, which
 * subclasses override.
 */
package chartSeries;

import Channels.ChannelInfoRecord;

import chart2d.SeriesStatistics;

import dataSource.BufferDataStatsMinMax;

import javafx.beans.property.ObjectProperty;
import javafx.scene.paint.Color;

public class Chart2dSeries {
   /**
    * Volatile, so a record set on one thread is seen by reads on another without extra locking.
    */
   protected volatile ChannelInfoRecord chanelInfoRecord = null;
   public SeriesStatistics seriesStatistics = new SeriesStatistics();

   protected int capacity = 1024;
   protected BufferDataStatsMinMax minMax = null;
   private double chartUnitsMultiplier = 1.0;
   /**
    * The four span fields use -1 to mean "not yet set", which updateDomainDimensions checks before
    * widening.
    */
   private long firstLineStartRecord = -1;
   private double firstLineStartPixel = -1;
   private long lastLineEndRecord = -1;
   private double lastLineEndPixel = -1;

   private final ObjectProperty<Color> color;

   public Chart2dSeries(ObjectProperty<Color> color) {
      this.color = color;
   }

   public void calcYMinMax() {
   }

   public ChannelInfoRecord getChanelInfoRecord() {
      return chanelInfoRecord;
   }

   public void setChanelInfoRecord(ChannelInfoRecord chanelInfoRecord) {
      this.chanelInfoRecord = chanelInfoRecord;
   }

   public Color getColor() {
      return color.get();
   }

   public ObjectProperty<Color> colorProperty() {
      return color;
   }

   /**
    * With no data buffer at this level, a base series always reports itself empty.
    */
   public boolean isEmpty() {
      return true;
   }

   public void setChartUnitsMultiplier(double multiplier) {
      chartUnitsMultiplier = multiplier;
   }

   public double getChartUnitsMultiplier() {
      return chartUnitsMultiplier;
   }

   public long getFirstLineStartRecord() {
      return firstLineStartRecord;
   }

   public double getFirstLineStartPixel() {
      return firstLineStartPixel;
   }

   public long getLastLineEndRecord() {
      return lastLineEndRecord;
   }

   public double getLastLineEndPixel() {
      return lastLineEndPixel;
   }

   /**
    * After this reset, the next updateDomainDimensions call adopts its arguments directly instead
    * of comparing them.
    */
   public void clearDomainDimensions() {
      firstLineStartRecord = -1;
      firstLineStartPixel = -1;
      lastLineEndRecord = -1;
      lastLineEndPixel = -1;
   }// end clearDomainDimensions

   public void updateDomainDimensions(
         long firstLineStartRecord,
         double firstLineStartPixel,
         long lastLineEndRecord,
         double lastLineEndPixel) {
      // Each bound is widened, never narrowed: starts keep the smaller value and ends keep the
      // larger. For example, a stored start record of 100 and an argument of 80 leave 80, while a
      // stored end of 500 and an argument of 450 leave 500. A stored -1 is replaced outright.
      if (this.firstLineStartRecord == -1) {
         this.firstLineStartRecord = firstLineStartRecord;
      } else {
         this.firstLineStartRecord = Math.min(this.firstLineStartRecord, firstLineStartRecord);
      }

      if (this.firstLineStartPixel == -1) {
         this.firstLineStartPixel = firstLineStartPixel;
      } else {
         this.firstLineStartPixel = Math.min(this.firstLineStartPixel, firstLineStartPixel);
      }

      if (this.lastLineEndRecord == -1) {
         this.lastLineEndRecord = lastLineEndRecord;
      } else {
         this.lastLineEndRecord = Math.max(this.lastLineEndRecord, lastLineEndRecord);
      }

      if (this.lastLineEndPixel == -1) {
         this.lastLineEndPixel = lastLineEndPixel;
      } else {
         this.lastLineEndPixel = Math.max(this.lastLineEndPixel, lastLineEndPixel);
      }
   }// end updateDomainDimensions
}// end class
