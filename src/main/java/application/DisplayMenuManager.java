/*
 * Wires the Display menu's chart and timeline items to actions on the chart window controller held
 * in Globals.chartWindowClass. The constructor only stores the menu items and registers one
 * handler on the Display menu. Each time that menu is shown, the handler reassigns the annotation,
 * comment and timeline actions, rebuilds the scale, zoom and axis submenus, and binds the
 * hover-highlight check item. The controller is looked up at each showing rather than at
 * construction, so Globals.chartWindowClass must hold a ChartWindowController before the menu
 * first opens.
 */
package application;

import chart2d.FXChart2d;

import annotations.AnnotationDialog;
import annotations.AnnotationTypes;

import application.chartWindow.tabPanes.controls.axis.AxisSubMenu;
import application.chartWindow.tabPanes.controls.scale.ScaleSubmenu;
import application.chartWindow.tabPanes.controls.zoom.ZoomSubmenu;

import timeline.MainChartTimelineContextMenu;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

import scale.ScaleManager;

/**
 * A manager to hold and set up the Display menu
 */
public class DisplayMenuManager
{
    /**
     * All menu items are supplied by the caller; this class only fills submenus and sets their
     * handlers.
     */
    private final Menu mnuDisplay;

    private final MenuItem mnuChartAddAnnotation;
    private final MenuItem mnuChartAddComment;
    private final Menu mnuChartScale;
    private final Menu mnuChartZoom;
    private final Menu mnuChartAxis;

    private final MenuItem mnuTimelineAddAnnotation;
    private final MenuItem mnuTimelineAddComment;
    private final MenuItem mnuTimelineBetweenTimes;
    private final MenuItem mnuTimelineSaveRegionAs;
    private final MenuItem mnuTimelineExportToCSV;

    private final CheckMenuItem hoverHighlightItem;
    private final MenuItem resetTabPositions;

    /**
     * Create a display manager and populate the menu items.
     */
    public DisplayMenuManager(
            final Menu mnuDisplay,
            final MenuItem mnuChartAddAnnotation,
            final MenuItem mnuChartAddComment,
            final Menu mnuChartScale,
            final Menu mnuChartZoom,
            final Menu mnuChartAxis,

            final MenuItem mnuTimelineAddAnnotation,
            final MenuItem mnuTimelineAddComment,
            final MenuItem mnuTimelineBetweenTimes,
            final MenuItem mnuTimelineSaveRegionAs,
            final MenuItem mnuTimelineExportToCSV,
            final CheckMenuItem hoverHighlightItem,
            final MenuItem resetTabPositions)
    {
        this.mnuDisplay = mnuDisplay;

        this.mnuChartAddAnnotation = mnuChartAddAnnotation;
        this.mnuChartAddComment = mnuChartAddComment;
        this.mnuChartScale = mnuChartScale;
        this.mnuChartZoom = mnuChartZoom;
        this.mnuChartAxis = mnuChartAxis;

        this.mnuTimelineAddAnnotation = mnuTimelineAddAnnotation;
        this.mnuTimelineAddComment = mnuTimelineAddComment;
        this.mnuTimelineBetweenTimes = mnuTimelineBetweenTimes;
        this.mnuTimelineSaveRegionAs = mnuTimelineSaveRegionAs;
        this.mnuTimelineExportToCSV = mnuTimelineExportToCSV;
        this.hoverHighlightItem = hoverHighlightItem;
        this.resetTabPositions = resetTabPositions;

        // Only one listener is registered here; the real wiring waits until the menu is shown.
        addListeners();
    }

    private void addListeners()
    {
        // All setup is redone on every showing, so actions and submenus always use the controller
        // current at that moment. Handlers are set with setOnAction, which replaces any earlier
        // handler instead of adding another.
        mnuDisplay.setOnShown(event -> {
            addChartAnnotationListeners();
            initialiseChartMenuItems();
            addTimelineAnnotationListeners();
            final ChartWindowController chartWindowController =
                    (ChartWindowController) Globals.chartWindowClass;
            // Keeps the check item and the controller's hover-highlight property in step in both
            // directions, so toggling either one updates the other.
            hoverHighlightItem.selectedProperty().bindBidirectional(
                    chartWindowController.hoverHighlightProperty());
            resetTabPositions.setOnAction( actionEvent -> chartWindowController.resetTabPositions());
        });
    }

    private void initialiseChartMenuItems()
    {
        // Cleared first so each showing hands empty menus to the submenu builders below.
        mnuChartScale.getItems().clear();
        mnuChartZoom.getItems().clear();
        mnuChartAxis.getItems().clear();

        final ChartWindowController chartWindowController =
                (ChartWindowController) Globals.chartWindowClass;

        final ScaleManager scaleManager = chartWindowController.getScaleManager();

        // The series map is passed as a method reference, so the submenu asks the controller for
        // the map whenever it needs it, not once here.
        new ScaleSubmenu(
                mnuChartScale,
                chartWindowController.getMainChartWindowLocationManager(),
                scaleManager,
                chartWindowController::getQuickZoomAxisSeriesMap );
        new ZoomSubmenu(mnuChartZoom,chartWindowController.getMainChartWindowLocationManager(), scaleManager);

        final FXChart2d mainChart2dCanvas = chartWindowController.getMainChart2dCanvas();
        // The axis submenu is built against the main chart canvas and then refreshed explicitly.
        final AxisSubMenu chartAxisSubMenu = new AxisSubMenu(mnuChartAxis, mainChart2dCanvas );
        chartAxisSubMenu.refreshMenu();
    }

    private void addChartAnnotationListeners()
    {
        final ChartWindowController chartWindowController =
                (ChartWindowController) Globals.chartWindowClass;
        // A new dialog is created on each showing and captured by both lambdas below, so the chart
        // annotation and comment items share one dialog instance.
        final AnnotationDialog annotationDialog = new AnnotationDialog(
                chartWindowController.getMainChartWindowLocationManager(),
                false);
        mnuChartAddAnnotation.setOnAction(event -> annotationDialog.showAdd(
                AnnotationTypes.ANNOTATION,
                null));
        mnuChartAddComment.setOnAction(event ->
                annotationDialog.showAdd(
                        AnnotationTypes.COMMENT,
                        null));
    }

    private void addTimelineAnnotationListeners()
    {
        final ChartWindowController chartWindowController
                = (ChartWindowController) Globals.chartWindowClass;
        // The timeline items get their own dialog instance, built the same way as the chart one.
        final AnnotationDialog annotationDialog = new AnnotationDialog(
                chartWindowController.getMainChartWindowLocationManager(),
                false);
        mnuTimelineAddAnnotation.setOnAction(event -> annotationDialog.showAdd(
                AnnotationTypes.ANNOTATION,
                null));
        mnuTimelineAddComment.setOnAction(event ->
                annotationDialog.showAdd(
                        AnnotationTypes.COMMENT,
                        null));

        // Fetched once per showing; the three lambdas capture this instance, so they act on the
        // context menu the controller held when the Display menu was last opened.
        final MainChartTimelineContextMenu timelineContextMenu
                = chartWindowController.getTimelineContextMenu();
        mnuTimelineBetweenTimes.setOnAction(event -> timelineContextMenu.selectTimelineBetweenTimes());
        mnuTimelineSaveRegionAs.setOnAction(event -> timelineContextMenu.saveTimelineRangeAction());
        mnuTimelineExportToCSV.setOnAction(event -> timelineContextMenu.exportTimelineRangeAsCSVAction());
    }
}
