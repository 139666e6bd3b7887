package seriesStatistics;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * A decimal statistic shown for a channel
 */
public class SeriesStatisticsDoublePropertyView {
   /**
    * assignSeries hands this to the statistics object, which then updates it.
    */
   public DoubleProperty property = new SimpleDoubleProperty();
}
