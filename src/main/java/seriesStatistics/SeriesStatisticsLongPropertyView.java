package seriesStatistics;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;

/**
 * A whole-number statistic shown for a channel
 */
public class SeriesStatisticsLongPropertyView {
   /**
    * Used for the sample count, which is a whole number.
    */
   public LongProperty property = new SimpleLongProperty();
}
