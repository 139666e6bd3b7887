package seriesStatistics;

import javafx.scene.layout.GridPane;

/**
 * The grids the statistics groups are laid out in, one for each rail and quantity
 */
public class SeriesStatisticsViewNodes {
   /**
    * The grids are created eagerly, so none is null unless a caller replaces it.
    */
   public GridPane containerStatisticsTp12VVoltage = new GridPane();
   public GridPane containerStatisticsTp5VVoltage = new GridPane();
   public GridPane containerStatisticsTp12VCurrent = new GridPane();
   public GridPane containerStatisticsTp5VCurrent = new GridPane();
   public GridPane containerStatisticsTp12VPower = new GridPane();
   public GridPane containerStatisticsTp5VPower = new GridPane();

   /**
    * Empties every grid
    */
   public void clear() {
      // Only the children are removed; row and column constraints set on a grid stay.
      containerStatisticsTp12VVoltage.getChildren().clear();
      containerStatisticsTp5VVoltage.getChildren().clear();
      containerStatisticsTp12VCurrent.getChildren().clear();
      containerStatisticsTp5VCurrent.getChildren().clear();
      containerStatisticsTp12VPower.getChildren().clear();
      containerStatisticsTp5VPower.getChildren().clear();
   }
}// end class
