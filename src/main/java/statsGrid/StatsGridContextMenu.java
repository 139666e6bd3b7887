/*
 * Builds a context menu for the stats grid that holds one "Between Times..." item. Choosing that
 * item asks the controller for its StatsGridBetweenTimes and shows it. The show, hide and
 * isShowing methods pass straight through to the JavaFX menu. The class also stores a
 * previous-selection string, which it only hands back through its getter and setter.
 */
package statsGrid;

import statsGrid.betweenTimes.StatsGridBetweenTimes;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

public class StatsGridContextMenu {
    private StatsGridController statsGridController;
    private ContextMenu statsGridContextMenu;
    /**
     * Stays null until the setter is called; nothing in this class reads it.
     */
    private String statsGridBetweenTimesPreviousSelection = null;

    public StatsGridContextMenu(StatsGridController statsGridController) {
        this.statsGridController = statsGridController;
        statsGridContextMenu = new ContextMenu();
        initTimelineCanvasContextMenus();
    }

    private void initTimelineCanvasContextMenus() {
        MenuItem miBetweenTimes = new MenuItem("Between Times...");
        miBetweenTimes.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                selectStatsGridBetweenTimes();
            }
        });

        statsGridContextMenu.getItems().add(miBetweenTimes);
    }

    /**
     * The instance is fetched from the controller on each click rather than cached, and it is used
     * without a null check.
     */
    private void selectStatsGridBetweenTimes() {
        StatsGridBetweenTimes statsGridBetweenTimes = statsGridController.getStatsGridBetweenTimes();
        statsGridBetweenTimes.show();
    }

    public ContextMenu getStatsGridContextMenu() { return statsGridContextMenu; }
    public boolean isShowing(){ return statsGridContextMenu.isShowing(); }
    public void show(Node anchor, double screenX, double screenY){ statsGridContextMenu.show(anchor, screenX, screenY); }
    public void hide(){ statsGridContextMenu.hide(); }

    public String getStatsGridBetweenTimesPreviousSelection() { return statsGridBetweenTimesPreviousSelection; }
    public void setStatsGridBetweenTimesPreviousSelection(String statsGridBetweenTimesPreviousSelection) { this.statsGridBetweenTimesPreviousSelection = statsGridBetweenTimesPreviousSelection; }
}
