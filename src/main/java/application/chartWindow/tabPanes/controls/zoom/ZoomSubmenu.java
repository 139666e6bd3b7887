/*
 * Adds Zoom out and Zoom in items to a menu, either a new one titled Zoom or one the caller passes
 * in, and exposes it through getMenu. Each item zooms the main chart by fixed fractions from
 * ZoomAndPanConstants. In FIT_TO_ALL_TIME_LIMITS scale mode the time and Y axes zoom together; in
 * other modes only the time axis zooms.
 */
package application.chartWindow.tabPanes.controls.zoom;

import chart2d.ZoomDirection;

import javafx.event.ActionEvent;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

import location.WindowLocationManager;
import location.ZoomAndPanConstants;

import scale.ScaleManager;
import scale.ScaleMode;

public class ZoomSubmenu {

    private WindowLocationManager mainChartWindowLocationManager;
    private ScaleManager scaleManager;
    private Menu menu;

    public ZoomSubmenu(WindowLocationManager mainChartWindowLocationManager, ScaleManager scaleManager) {
        final Menu zoomMenu = new Menu("Zoom");
        initialise(zoomMenu, mainChartWindowLocationManager, scaleManager);
    }

    public ZoomSubmenu(final Menu zoomMenu, WindowLocationManager mainChartWindowLocationManager, ScaleManager scaleManager) {
        initialise(zoomMenu, mainChartWindowLocationManager, scaleManager);
    }

    /**
     * Shared by both constructors; the items are appended after any items the passed menu already
     * holds.
     */
    private void initialise(Menu zoomMenu, WindowLocationManager mainChartWindowLocationManager, ScaleManager scaleManager) {
        this.mainChartWindowLocationManager = mainChartWindowLocationManager;
        this.scaleManager = scaleManager;

        menu = zoomMenu;

        final MenuItem zoomOut = new MenuItem("Zoom out");
        zoomOut.setOnAction((ActionEvent event) -> doZoom(ZoomDirection.OUT));
        menu.getItems().add(zoomOut);

        final MenuItem zoomIn = new MenuItem("Zoom in");
        zoomIn.setOnAction((ActionEvent event) -> doZoom(ZoomDirection.IN));
        menu.getItems().add(zoomIn);
    }

    private void doZoom(final ZoomDirection direction) {

        // These switch expressions have no default, so they compile only while IN and OUT cover
        // every ZoomDirection constant.
        final double timeZoomFraction = switch( direction ) {
            case IN -> ZoomAndPanConstants.MAIN_CHART_TIME_INWARD_ZOOM_FRACTION;
            case OUT -> ZoomAndPanConstants.MAIN_CHART_TIME_OUTWARD_ZOOM_FRACTION;
        };

        final double yZoomFraction = switch( direction ) {
            case IN -> ZoomAndPanConstants.MAIN_CHART_Y_INWARD_ZOOM_FRACTION;
            case OUT -> ZoomAndPanConstants.MAIN_CHART_Y_OUTWARD_ZOOM_FRACTION;
        };

        // The Y fraction is used only in this branch; the other scale modes ignore it.
        if( scaleManager.getScaleMode() == ScaleMode.FIT_TO_ALL_TIME_LIMITS ) {
            mainChartWindowLocationManager.zoomByWindowFractionBothAxes(timeZoomFraction, yZoomFraction, direction);
        } else {
            mainChartWindowLocationManager.zoomByWindowFractionTime(timeZoomFraction, direction);
        }
    }

    public Menu getMenu() {
        return menu;
    }
}
