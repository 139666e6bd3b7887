package application.chartWindow.tabPanes.controls.axis;

import chart2d.FXChart2d;

import chartAxis.ChAxis;
import chartAxis.ChYAxis;

import com.elsano.qc.utils.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

/**
 * A sub menu to handle preferences for the axes.
 */
public class AxisSubMenu {
    // Cache of the passed in arguments
    private FXChart2d fxChart2d;
    /**
     * Rebuilt on each call so the menu reflects the chart's current axes rather than a snapshot.
     */
    private Supplier<List<ChAxis>> axisSupplier;

    // The menu that is managed by this instance
    private Menu menu;

    // Keep track of the added menu items so that we can refresh the menu
    private List<MenuItem> existingMenuItems = new ArrayList<>();

    /**
     * Constructor - initialise the components.
     * @param fxChart2d the chart whose axes are listed
     */
    public AxisSubMenu(FXChart2d fxChart2d) {
        // Create the menu
        var axisMenu = new Menu("Axes");

        // The menu created here is only reachable through getMenu().
        initialise(axisMenu, fxChart2d);
    }

    /**
     * Constructor with external menu.
     * @param axisMenu the menu to use to initialise the new components.
     * @param fxChart2d the chart whose axes are listed
     */
    public AxisSubMenu(Menu axisMenu, FXChart2d fxChart2d) {
        // Initialise the components
        initialise(axisMenu, fxChart2d);
    }

    /**
     * Initialise the components.
     * @param axisMenu the menu to fill
     * @param fxChart2d the chart whose axes are listed
     */
    private void initialise(Menu axisMenu, FXChart2d fxChart2d) {
        // Cache the arguments
        this.menu = axisMenu;
        this.fxChart2d = fxChart2d;

        // Create the y axis list supplier for later updates
        axisSupplier =  () -> fxChart2d.yAxisList.getOrderedAxisList().stream()
                .filter(chAxis ->
                        (chAxis instanceof ChYAxis) && chAxis.hasAnySeriesToShow())
                .collect(Collectors.toList());

        // Enable All
        var turnAllOn = new MenuItem("Show All");
        turnAllOn.setOnAction(event -> {
            axisSupplier.get().forEach(chAxis -> chAxis.setAxisVisible(true));
            // Changing visibility alone does not repaint; a full redraw is requested after every
            // toggle.
            fxChart2d.fullRedrawNeeded();
        });
        menu.getItems().add(turnAllOn);

        // Disable All
        var turnAllOff = new MenuItem("Hide All");
        turnAllOff.setOnAction(event -> {
            axisSupplier.get().forEach(chAxis -> chAxis.setAxisVisible(false));
            fxChart2d.fullRedrawNeeded();
        });
        menu.getItems().add(turnAllOff);

        // Add a separator to split from the axes list
        menu.getItems().add(new SeparatorMenuItem());
    }

    /**
     * Refresh the menu from the chart axes.
     */
    public void refreshMenu() {
        // Remove any previous items
        existingMenuItems.forEach(menuItem -> menu.getItems().remove(menuItem));

        // Add the y axes
        for (var chAxis : axisSupplier.get()) {
            // Add the check item
            var menuItem = new CheckMenuItem(Utilities.capitaliseFirstLetter(chAxis.getGroupName()));
            menuItem.setSelected(chAxis.isAxisVisible());
            // The listener closes over this axis, so each check item always drives the axis it was
            // built for.
            menuItem.selectedProperty().addListener((observable, oldValue, newValue) -> {
                chAxis.setAxisVisible(newValue);
                fxChart2d.fullRedrawNeeded();
            });
            menu.getItems().add(menuItem);

            // Record the menu item
            existingMenuItems.add(menuItem);
        }
    }

    // Getters for the menu
    public Menu getMenu() {
        return menu;
    }
}
