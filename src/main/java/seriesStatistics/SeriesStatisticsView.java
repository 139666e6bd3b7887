/*
 * Builds a statistics display for six groups: voltage, current and power, each at 12V and 5V. Each
 * group's labels are laid into its own grid from the supplied node holder. The constructor clears
 * the nodes first and then fills each grid once, in a fixed order.
 */
package seriesStatistics;

import javafx.scene.layout.GridPane;

import properties.ConfigManager;

public class SeriesStatisticsView {
   private SeriesStatisticsViewNodes viewNodes;

   public StatisticsGroupLabels power12V = new StatisticsGroupLabels();
   public StatisticsGroupLabels power5V = new StatisticsGroupLabels();
   public StatisticsGroupLabels current12V = new StatisticsGroupLabels();
   public StatisticsGroupLabels current5V = new StatisticsGroupLabels();
   public StatisticsGroupLabels voltage12V = new StatisticsGroupLabels();
   public StatisticsGroupLabels voltage5V = new StatisticsGroupLabels();

   public SeriesStatisticsView(SeriesStatisticsViewNodes ssvn) {
      viewNodes = ssvn;
      // Clearing before populating means labels are added to emptied containers.
      clear();
      populateGrid(viewNodes.containerStatisticsTp12VVoltage, voltage12V);
      populateGrid(viewNodes.containerStatisticsTp5VVoltage, voltage5V);
      populateGrid(viewNodes.containerStatisticsTp12VCurrent, current12V);
      populateGrid(viewNodes.containerStatisticsTp5VCurrent, current5V);
      populateGrid(viewNodes.containerStatisticsTp12VPower, power12V);
      populateGrid(viewNodes.containerStatisticsTp5VPower, power5V);
   }

   /**
    * Lays out a three-column table: titles in column 0, values in column 1 and units in column 2.
    * Rows 0 to 2 hold min, max and mean. Row 3 holds RMS only when the configuration shows
    * standard RMS. The group also records its grid in container.
    */
   private void populateGrid(GridPane grid, StatisticsGroupLabels sgl) {
      sgl.container = grid;
      int col = 0;
      grid.add(sgl.min.title, col, 0);
      grid.add(sgl.max.title, col, 1);
      grid.add(sgl.mean.title, col, 2);
      // The configuration is read again for each column, so all three RMS cells appear only when
      // the setting returns the same value on every read.
      if (ConfigManager.getInstance().getUserConfigManager().getShowStandardRMS()) {
         grid.add(sgl.rms.title, col, 3);
      }
      col++;
      grid.add(sgl.min.value, col, 0);
      grid.add(sgl.max.value, col, 1);
      grid.add(sgl.mean.value, col, 2);
      if (ConfigManager.getInstance().getUserConfigManager().getShowStandardRMS()) {
         grid.add(sgl.rms.value, col, 3);
      }
      col++;
      grid.add(sgl.min.units, col, 0);
      grid.add(sgl.max.units, col, 1);
      grid.add(sgl.mean.units, col, 2);
      if (ConfigManager.getInstance().getUserConfigManager().getShowStandardRMS()) {
         grid.add(sgl.rms.units, col, 3);
      }
   }

   public void clear() {
      // A null node holder is ignored, so clear can be called without first checking for it.
      if (viewNodes != null) {
         viewNodes.clear();
      }
   }
}// end class
