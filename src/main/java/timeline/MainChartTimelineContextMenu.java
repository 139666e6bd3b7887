/*
 * Builds one JavaFX context menu shared by the main chart and timeline canvases, and wires each
 * item to the main chart canvas, the chart window controller, its scale manager or the main chart
 * window location manager. The constructor builds the menu once. show() then refreshes the scale
 * and axis submenus, enables annotation and cursor items only when the mouse lies within the chart
 * bounds, and pops the menu up at the screen position. Save Region and Export to CSV turn the
 * current window location into record numbers for each source and then hand off to the controller.
 * The Between Times dialog is created anew on each use, but reads and writes the last chosen time
 * format kept here, so that choice outlives each dialog.
 */
package timeline;

import chart2d.FXChart2d;

import annotations.AnnotationDialog;
import annotations.AnnotationTypes;

import application.ChartWindowController;
import application.Snapshot;
import application.chartWindow.tabPanes.controls.axis.AxisSubMenu;
import application.chartWindow.tabPanes.controls.scale.ScaleSubmenu;
import application.chartWindow.tabPanes.controls.zoom.ZoomSubmenu;

import dataSource.SourceDetails;

import java.time.Duration;

import javafx.geometry.BoundingBox;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.MouseEvent;

import location.WindowLocation;

import scale.ScaleManager;

/**
 * Combined context menu for MainChartCanvas and TimelineCanvas. Contains all menu items for
 * MainChart2dCanvas, with TimelineCanvas items added.
 */
@SuppressWarnings("ALL")
public class MainChartTimelineContextMenu {
    /**
     * Main chart canvas: supplies the popup record number, popup x and y, and the chart bounds,
     * and is the target of every annotation and cursor action.
     */
    private final FXChart2d mainChart2dCanvas;
    /**
     * Timeline canvas: the source of the SourceDetails array for range saving and export, and of
     * the mainView passed to saveRange.
     */
    private final FXChart2d timeline2dCanvas;
    private final ChartWindowController chartWindowController;
    private final ContextMenu contextMenu;
    private ScaleSubmenu scaleSubmenu;
    private Menu annotationSubmenu;
    private Menu cursorSubmenu;
    private AxisSubMenu axisSubMenu;
    private final AnnotationDialog annotationDialog;
    /**
     * Last time format chosen in the Between Times dialog, stored only after a successful OK;
     * while it is null the dialog selects "nS".
     */
    private String timelineBetweenTimesPreviousSelection = null;

    /**
     * The canvases and contextMenu are assigned before initContextMenus runs, because that method
     * adds items to contextMenu and hands mainChart2dCanvas directly to AxisSubMenu at build time.
     */
    public MainChartTimelineContextMenu(ChartWindowController chartWindowController) {
        this.chartWindowController = chartWindowController;
        this.mainChart2dCanvas = chartWindowController.getMainChart2dCanvas();
        this.timeline2dCanvas = chartWindowController.getTimelineCanvas();
        this.contextMenu = new ContextMenu();

        // A single AnnotationDialog is built here and reused by every "Add Detailed..." action.
        annotationDialog = new AnnotationDialog(chartWindowController.getMainChartWindowLocationManager(), true);
        initContextMenus();
    }

    /**
     * Initialise all context menus.
     */
    private void initContextMenus() {
        //-------------------------------------------------------------
        annotationSubmenu = new Menu("Annotate");
        MenuItem addAnnotation = new MenuItem("Add Annotation");
        // Uses the record number the canvas reports as its popup position, so the annotation is
        // placed at the right-clicked record.
        addAnnotation.setOnAction(event ->
                mainChart2dCanvas.createAnnotationAtRecord(mainChart2dCanvas.getPopupRecNo(), AnnotationTypes.ANNOTATION));
        annotationSubmenu.getItems().add(addAnnotation);
        MenuItem addComment = new MenuItem("Add Comment");
        addComment.setOnAction(event ->
                mainChart2dCanvas.createAnnotationAtRecord(mainChart2dCanvas.getPopupRecNo(), AnnotationTypes.COMMENT));
        annotationSubmenu.getItems().add(addComment);
        MenuItem addDetailed = new MenuItem("Add Detailed...");
        addDetailed.setOnAction(event -> {
            // Converts the popup x pixel to a Duration with xToTime and opens the dialog preset to
            // that time, instead of creating the annotation directly.
            Duration popupTime = mainChart2dCanvas.xToTime(mainChart2dCanvas.getPopupX());
            annotationDialog.showAdd(AnnotationTypes.ANNOTATION, popupTime);
        });
        annotationSubmenu.getItems().add(addDetailed);
        contextMenu.getItems().add(annotationSubmenu);
        contextMenu.getItems().add(new SeparatorMenuItem());

        //-------------------------------------------------------------
        cursorSubmenu = new Menu("Cursors");
        MenuItem repositionCursorA = new MenuItem("Place A here");
        // A and B are X cursors with indices 0 and 1, placed by record number; C and D further
        // down are Y cursors with indices 0 and 1, placed by the popup y value.
        repositionCursorA.setOnAction(event ->
                mainChart2dCanvas.positionXCursor(0, mainChart2dCanvas.getPopupRecNo()));
        cursorSubmenu.getItems().add(repositionCursorA);
        MenuItem repositionCursorB = new MenuItem("Place B here");
        repositionCursorB.setOnAction(event ->
                mainChart2dCanvas.positionXCursor(1, mainChart2dCanvas.getPopupRecNo()));
        cursorSubmenu.getItems().add(repositionCursorB);
        MenuItem repositionCursorC = new MenuItem("Place C here");
        repositionCursorC.setOnAction(event ->
                mainChart2dCanvas.positionYCursor(0, mainChart2dCanvas.getPopupY()));
        cursorSubmenu.getItems().add(repositionCursorC);
        MenuItem repositionCursorD = new MenuItem("Place D here");
        repositionCursorD.setOnAction(event ->
                mainChart2dCanvas.positionYCursor(1, mainChart2dCanvas.getPopupY()));
        cursorSubmenu.getItems().add(repositionCursorD);

        cursorSubmenu.getItems().add(new SeparatorMenuItem());

        MenuItem intersectAC = new MenuItem("Intersect A and C here");
        // Placing X cursor 0 and Y cursor 0 together makes cursors A and C cross at the popup
        // point; the B and D item below does the same with index 1.
        intersectAC.setOnAction(event -> {
            mainChart2dCanvas.positionXCursor(0, mainChart2dCanvas.getPopupRecNo());
            mainChart2dCanvas.positionYCursor(0, mainChart2dCanvas.getPopupY());
        });
        cursorSubmenu.getItems().add(intersectAC);
        MenuItem intersectBD = new MenuItem("Intersect B and D here");
        intersectBD.setOnAction(event -> {
            mainChart2dCanvas.positionXCursor(1, mainChart2dCanvas.getPopupRecNo());
            mainChart2dCanvas.positionYCursor(1, mainChart2dCanvas.getPopupY());
        });
        cursorSubmenu.getItems().add(intersectBD);
        contextMenu.getItems().add(cursorSubmenu);
        contextMenu.getItems().add(new SeparatorMenuItem());

        //-------------------------------------------------------------
        ScaleManager scaleManager = chartWindowController.getScaleManager();
        // The quick-zoom map is passed as a method reference rather than as a value, so the map is
        // read from the controller whenever ScaleSubmenu invokes it.
        scaleSubmenu = new ScaleSubmenu(chartWindowController.getMainChartWindowLocationManager(), scaleManager,
                chartWindowController::getQuickZoomAxisSeriesMap);
        contextMenu.getItems().add(scaleSubmenu.getMenu());

        //-------------------------------------------------------------
        ZoomSubmenu zoomSubmenu = new ZoomSubmenu(chartWindowController.getMainChartWindowLocationManager(), scaleManager);
        contextMenu.getItems().add(zoomSubmenu.getMenu());

        contextMenu.getItems().add(new SeparatorMenuItem());

        //-------------------------------------------------------------
        axisSubMenu = new AxisSubMenu(mainChart2dCanvas);
        contextMenu.getItems().add(axisSubMenu.getMenu());

        contextMenu.getItems().add(new SeparatorMenuItem());

        //-------------------------------------------------------------
        MenuItem miBetweenTimes = new MenuItem("Between Times...");
        // Opens a new modal TimelineBetweenTimes on each selection, passing this menu so the
        // dialog can read and store the previous format.
        miBetweenTimes.setOnAction(event -> selectTimelineBetweenTimes());
        contextMenu.getItems().add(miBetweenTimes);

        contextMenu.getItems().add(new SeparatorMenuItem());

        //-------------------------------------------------------------
        MenuItem miSaveRegion = new MenuItem("Save Region As...");
        miSaveRegion.setOnAction(event -> saveTimelineRangeAction());
        contextMenu.getItems().add(miSaveRegion);
        MenuItem miExportToCSV = new MenuItem("Export to CSV...");
        miExportToCSV.setOnAction(event -> exportTimelineRangeAsCSVAction());
        contextMenu.getItems().add(miExportToCSV);

        Menu menuSaveSnapshot = new Menu("Save Snapshot");
        MenuItem miSnapshot_EntireScreen = new MenuItem("Entire Screen");
        MenuItem miSnapshot_AsDisplayed = new MenuItem("As Displayed");
        MenuItem miSnapshot_ChartTLKey = new MenuItem("Chart + Timeline + Key");
        menuSaveSnapshot.getItems().addAll(
                miSnapshot_EntireScreen,
                miSnapshot_AsDisplayed,
                miSnapshot_ChartTLKey
        );
        // These label strings must match the comparisons in saveSnapshot exactly, ignoring case;
        // any other string falls back to ENTIRE_SCREEN.
        miSnapshot_EntireScreen.setOnAction(event -> saveSnapshot("Entire Screen"));
        miSnapshot_AsDisplayed.setOnAction(event -> saveSnapshot("As Displayed"));
        miSnapshot_ChartTLKey.setOnAction(event -> saveSnapshot("Chart + Timeline + Key"));
        contextMenu.getItems().add(menuSaveSnapshot);

        // Disable Save Region As... and Export to CSV... commands while the stream is running.
        chartWindowController.getIsStreamRunningProperty().addListener((observable, oldValue, newValue) -> {
            // A newValue of true disables both range commands and false enables them again; the
            // listener acts only when the property changes.
            miSaveRegion.setDisable(newValue);
            miExportToCSV.setDisable(newValue);
        });
    }

    /**
     * Reselect timeline position based on known times. Times are displayed in ns, us, ms, s or h,m,s.
     */
    public void selectTimelineBetweenTimes() {
        TimelineBetweenTimes timelineBetweenTimes = new TimelineBetweenTimes(chartWindowController, this);
        timelineBetweenTimes.show();
    }

    /**
     * Save range. Takes from timeline - top (anchor) canvas
     */
    public void saveTimelineRangeAction() {
        // Tidy-up runs before the range is computed, and it runs even if the range then proves
        // invalid.
        chartWindowController.preSaveTidyUp();
        SourceDetails[] sourceDetails = getSourceDetailsForEnclosedRange();
        // if the selected range length is not valid, don't show the SaveRange dialog.
        if (sourceDetails[0].isRangeValid()) {
            // The controller receives the timeline's mainView together with the record ranges just
            // computed.
            chartWindowController.saveRange(timeline2dCanvas.mainView, sourceDetails);
        }
    }

    /**
     * Export to CSV. Takes from timeline - top (anchor) canvas
     */
    public void exportTimelineRangeAsCSVAction() {
        chartWindowController.preSaveTidyUp();
        SourceDetails[] sourceDetails = getSourceDetailsForEnclosedRange();
        // if the selected range length is not valid, don't show the ExportToCSV dialog.
        if (sourceDetails[0].isRangeValid()) {
            chartWindowController.exportRangeAsCSV(sourceDetails);
        }
    }

    /**
     * Save current snapshot based on selection option. Options:
     *  - Entire Screen,
     *  - As Displayed,
     *  - Chart + Timeline + Key
     * @param snapshotOption the option selected
     */
    private void saveSnapshot(String snapshotOption) {
        Snapshot.SnapshotSelection snapshotSelection;
        // Comparison ignores case, so "entire screen" would also select ENTIRE_SCREEN.
        if (snapshotOption.equalsIgnoreCase("Entire Screen")) {
            snapshotSelection = Snapshot.SnapshotSelection.ENTIRE_SCREEN;
        } else if (snapshotOption.equalsIgnoreCase("As Displayed")) {
            snapshotSelection = Snapshot.SnapshotSelection.AS_DISPLAYED;
        } else if (snapshotOption.equalsIgnoreCase("Chart + Timeline + Key")) {
            snapshotSelection = Snapshot.SnapshotSelection.CHART_TIMELINE_KEY;
        } else {
            // Any unrecognised option falls back to the entire screen.
            snapshotSelection = Snapshot.SnapshotSelection.ENTIRE_SCREEN;
        }
        // The chart window's draw loop takes the snapshot with its own Snapshot's selection.
        chartWindowController.getSnapshot().setSelection(snapshotSelection);
    }

    /**
     * Return source details for enclosed range based on the current main chart window start and end times.
     *
     * @return Array of SourceDetails for writing.
     */
    private SourceDetails[] getSourceDetailsForEnclosedRange() {
        // The range comes from the main chart window's current start and end times, converted to
        // nanoseconds below.
        WindowLocation location = chartWindowController.getMainChartWindowLocationManager().getCurrentWindowLocation();
        long minimumTime = location.getStartTime().toNanos();
        long maximumTime = location.getEndTime().toNanos();
        SourceDetails[] sourceDetails = this.timeline2dCanvas.getSourceDetails();
        for (SourceDetails sd : sourceDetails) {
            // Integer division truncates toward zero. For example, with a start of 2,500,000 ns,
            // an end of 7,999,999 ns and samplePeriod_nS of 1,000,000, firstRecordNumber is 2 and
            // lastRecordNumber is 7. A samplePeriod_nS of zero would throw ArithmeticException.
            sd.firstRecordNumber = minimumTime / sd.samplePeriod_nS;
            sd.lastRecordNumber = maximumTime / sd.samplePeriod_nS;
        }
        return sourceDetails;
    }

    /**
     * Read by TimelineBetweenTimes to preselect the format used on the last successful OK.
     */
    public String getTimelineBetweenTimesPreviousSelection() {
        return timelineBetweenTimesPreviousSelection;
    }

    /**
     * Called by TimelineBetweenTimes only after a start and end time pass validation and are
     * applied.
     */
    public void setTimelineBetweenTimesPreviousSelection(String timelineBetweenTimesPreviousSelection) {
        this.timelineBetweenTimesPreviousSelection = timelineBetweenTimesPreviousSelection;
    }

    /**
     * Reports whether the popup is currently on screen.
     */
    public boolean isShowing() {
        return contextMenu.isShowing();
    }

    /**
     * Set scale submenu etc and show context menu.
     * @param anchor the anchor point
     * @param mouseEvent the mouse event
     */
    public void show(Node anchor, MouseEvent mouseEvent) {

        // rebuild scale and axis submenus, in case axises or plots have changed
        scaleSubmenu.refreshMenu();
        // Both submenus are rebuilt on every show, so they list the current axes and plots rather
        // than those present at construction.
        axisSubMenu.refreshMenu();

        double mouseEventX = mouseEvent.getX();
        double mouseEventY = mouseEvent.getY();
        // Screen coordinates are kept for ContextMenu.show, which positions the popup in screen
        // space; the local x and y are used only for the bounds test.
        double screenX = mouseEvent.getScreenX();
        double screenY = mouseEvent.getScreenY();

        // Disable menu items depending on mouse position - inside chart viewport or outside
        BoundingBox chartBounds = mainChart2dCanvas.getChartBounds();
        // The test is inclusive on all four edges. With minX 50 and maxX 850, x = 50 and x = 850
        // count as inside, but x = 49.9 does not.
        boolean insideChart =
                   chartBounds.getMinX() <= mouseEventX && chartBounds.getMaxX() >= mouseEventX
                && chartBounds.getMinY() <= mouseEventY && chartBounds.getMaxY() >= mouseEventY;

        // Outside the chart only these two submenus are disabled; the scale, zoom, axis,
        // between-times, save and snapshot items stay enabled.
        annotationSubmenu.setDisable(!insideChart);
        cursorSubmenu.setDisable(!insideChart);

        // finally display at requested mouse position
        contextMenu.show(anchor, screenX, screenY);
    }

    /**
     * Closes the popup if it is open.
     */
    public void hide() {
        contextMenu.hide();
    }

}
