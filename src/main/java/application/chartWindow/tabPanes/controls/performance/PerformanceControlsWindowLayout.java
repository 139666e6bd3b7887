/*
 * Holds public references to the performance window's tab pane, its tabs and the VBox content
 * panes with their ScrollPane wrappers. It has no behaviour, and every field stays null until
 * assigned from outside.
 */
package application.chartWindow.tabPanes.controls.performance;

import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.VBox;

public class PerformanceControlsWindowLayout {

   public VBox adjustPane;
   public VBox overallStatsPane;
   public VBox mainChartStatsPane;
   public VBox timelineStatsPane;
   public VBox jvmStatsPane;

   public ScrollPane adjustPaneScroll;
   public ScrollPane overallStatsPaneScroll;
   public ScrollPane mainChartStatsPaneScroll;
   public ScrollPane timelineStatsPaneScroll;
   public ScrollPane jvmStatsPaneScroll;

   public ScrollPane streamWriteStatsPaneScroll;
   public VBox streamWriteStatsPane;
   public Tab streamWriteStatsTab;
   public TabPane perfTabPane;
   public Tab jvmStatsTab;
}
