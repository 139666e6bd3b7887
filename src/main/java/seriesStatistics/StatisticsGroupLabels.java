package seriesStatistics;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * The labels of one statistics group (min, max, mean and RMS rows) and the grid that holds them
 */
public class StatisticsGroupLabels {
   /**
    * Null until SeriesStatisticsView.populateGrid sets it.
    */
   public GridPane container;

   public StatisticLabels min = new StatisticLabels("Min");
   public StatisticLabels max = new StatisticLabels("Max");
   public StatisticLabels mean = new StatisticLabels("Mean");
   /**
    * Always created, even when the RMS row is not added to a grid.
    */
   public StatisticLabels rms = new StatisticLabels("RMS");

   /**
    * One row of a group: its title, its value and its units
    */
   public static class StatisticLabels {
      public Label title;
      public Label value = new Label();
      public Label units = new Label();

      /**
       * Only the title gets text; value and units start empty.
       */
      StatisticLabels(String title) {
         this.title = new Label(title);
      }
   }
}// end class
