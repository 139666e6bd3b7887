/*
 * Shows where the chart cursors sit and what the data reads there: the times at vertical cursors A
 * and B and the difference between them, each visible group's channel values at A and B, and each
 * non-digital group's value at horizontal cursors C and D. It also offers controls to park and
 * unpark the cursors, move A or B to a typed time, create annotations or comments at A or B, and
 * recolour the cursors. The constructor loads the FXML, adds the title, builds the three cursor
 * panes and registers channel-manager listeners that call refresh. refresh runs on the FX thread,
 * attaches the main-chart cursor listeners once, rebuilds every pane and then fills in values.
 * Value updates walk the panes' groupChannelGrids maps, so they only reach grids created by the
 * most recent build.
 */
package application.chartWindow.tabPanes;

import Channels.ChannelInfoRecord;

import chart2d.FXChart2d;
import chart2d.XYCursors;

import channelValues.SingleRecordValues;
import channelValues.ValueResult;
import channelValues.XWidget;
import channelValues.XYGraphValues;
import channelValues.XYWidget;
import channelValues.YWidget;

import annotations.AnnotationIndicatorLabel;
import annotations.AnnotationTypes;

import application.ChartWindowController;
import application.chartWindow.tabPanes.base.TabContent;

import chartAxis.ChAxis;
import chartAxis.ChYAxis;

import timeline.DurationStringFormat;

import color.ColorManager;
import color.ColoredElement;
import color.MutableColorPropertyProvider;

import com.elsano.channels.ChannelManager;
import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.TimeHMS;
import com.elsano.qc.utils.TimeUnit;
import com.elsano.qc.utils.Utilities;

import dataSource.SourceDetails;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.util.Callback;
import javafx.util.StringConverter;

import location.WindowLocationManager;

import org.controlsfx.control.PopOver;

import properties.ConfigManager;

import utils.DurationUtils;
import utils.TimeUtils;
import utils.javafx.InfoCircle;

//---------------------------------------------------------------------------------------

public class CursorsTabPane implements TabContent
{
    /**
     * Key into the application font table; every label and value in these panes, and in the
     * lock-axis label, uses the font stored under it.
     */
    public static final  String STATISTICS_GRID         = "Statistics Grid";
    /**
     * White fill for the time values and the lock-axis label, so they stand out against the pane
     * background.
     */
    private static final Color  DEFAULT_LABEL_COLOR     = Color.color(1.0, 1.0, 1.0);
    private final        ChartWindowController chartWindowController;
    /**
     * Mutable fallback colour set from the ColorManager. It supplies the cursor A to D colours and
     * the annotation and comment colours, and the colour pickers in the settings popover write
     * back to it.
     */
    private final        MutableColorPropertyProvider colorPropertyProvider;
    private final        ChannelManager channelManager;
    /**
     * Reads one full record for a record number and hands each channel's value back through a
     * callback. It holds resources that shutdown releases.
     */
    private final        SingleRecordValues singleRecordValues;
    /**
     * FXML controller whose anchorPaneVBox is the tab's content node and the parent of every
     * section built here.
     */
    private final        CursorsTabPaneUI controller;
    /**
     * Nanoseconds per record, taken from the first source of the timeline canvas. Record numbers
     * are multiplied by it to get cursor times. It stays at its default of 0 until a timeline
     * canvas is available.
     */
    private              long                          samplePeriod_nS;
    /**
     * Converts cursor pixel positions into series values. It is given the main chart lazily in
     * refresh, once that chart exists.
     */
    private final        XYGraphValues xyGraphValues;
    private              VerticalCursorsTimePane verticalCursorsTimePane;
    private              VerticalCursorsValuesTitledPane verticalCursorsValuesTitledPane;
    private              HorizontalCursorsTitledPane horizontalCursorsTitledPane;
    /**
     * Ensures the cursor listeners are attached to the main chart only once, even though refresh
     * runs many times.
     */
    private              boolean                                             mainChartListenerAdded = false;
    /**
     * Title strip whose config button opens the cursor colour popover. ConfigButtonCallback reads
     * this field to anchor the popover.
     */
    private final TabTitleBox tabTitleBox;

    //---------------------------------------------------------------------------------------

    public CursorsTabPane( ChartWindowController theChartWindowController )
    {
        this.chartWindowController = theChartWindowController;

        // The FXML is resolved from the classpath relative to the package layout. Its controller
        // supplies the VBox that every later step fills.
        URL url = this.getClass().getResource( "/application/chartWindow/tabPanes/CursorsTabPaneUI.fxml" );
        FXMLLoader fxmlLoader = new FXMLLoader();
        
        // Supplies this class's loader when no default is set, so the FXML can resolve the
        // controller class named in it.
        if (fxmlLoader.getDefaultClassLoader() == null)
            fxmlLoader.setDefaultClassLoader( this.getClass().getClassLoader() );

        fxmlLoader.setLocation( url );
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try
        {
            // load must run before getController, otherwise controller is null. A failed load is
            // rethrown unchecked, so the tab cannot be built with a missing UI.
            fxmlLoader.load();
            controller = fxmlLoader.getController();
        }
        catch( IOException e ) { throw new RuntimeException( e ); }

        channelManager     = this.chartWindowController.getChannelManager();
        // Both value readers get the window controller so they can reach the charts and channels
        // when asked for values.
        xyGraphValues      = new XYGraphValues( theChartWindowController );
        singleRecordValues = new SingleRecordValues( theChartWindowController );

        VBox              titleVBox                 = new VBox();
        ConfigButtonCallback configButtonCallback = new ConfigButtonCallback();
        // Title, subtitle and tooltip text for the config button. The callback creates a fresh
        // colour popover on each click.
        tabTitleBox = new TabTitleBox( "Chart Cursors", "Channel values at x / y cursor positions", "Cursor settings", configButtonCallback );
        titleVBox.setSpacing( 3.0 );
        BorderPane borderPane = tabTitleBox.titleBorderPane();
        titleVBox.getChildren().add( borderPane );

        // The title is added before initialiseControls adds its four sections. The VBox order is
        // therefore title, button strip, time pane, channel-values pane and horizontal-cursor
        // pane.
        controller.anchorPaneVBox.getChildren().add( titleVBox );
        controller.initialiseAnchorPane();
        // This must be assigned before initialiseControls, because ButtonControls and the pane
        // builds read cursor colours from this provider.
        this.colorPropertyProvider = ColorManager.getInstance().getMutableFallbackColors();

        initialiseControls();

        // listen for changes made from the channel window so we can refresh as desired
        channelManager.addKnownChannelChangeListener( chInfoList -> refresh() );
        // Order changes and enable or disable changes trigger the same full rebuild as changes to
        // the known channels. refresh hops to the FX thread, so these callbacks may arrive from
        // any thread.
        channelManager.addOrderChangeListener( chInfoMap -> refresh() );
        channelManager.addChannelEnabledChangeListener(chInfoList -> refresh() );

        // The first fill of values. It returns early when there are no enabled channels or no main
        // chart yet, and the first refresh fills in the values later.
        updateValues();
    }

    //---------------------------------------------------------------------------------------

    @Override public String getName() { return "Cursors"; }

    /**
     * Everything this tab shows lives in this VBox, so it is the node handed to the tab.
     */
    @Override public Node getContentNode() { return controller.anchorPaneVBox; }

    //=======================================================================================
    // TabContent interface methods

    @Override public void onSetToDefaultState() { }

    /**
     * Selecting the tab rebuilds all panes and recomputes all values. Deselecting it does nothing.
     */
    @Override public void onTabSelected( boolean isSelected )
    {
        // The rebuild picks up channel or cursor changes that reach the tab through no listener.
        if( isSelected ) refresh();
    }

    /**
     * No controls react to enable or disable requests. The method is empty on purpose to satisfy
     * TabContent.
     */
    @Override public void onControlsDisable( EnableType enableType, boolean isDisabled ) { }

    @Override public void disableAll() { }

    //=======================================================================================

    @Override public void shutdown()
    {
        // Only the record reader holds anything that must be released. The chart and
        // channel-manager listeners stay registered.
        singleRecordValues.shutdown();
    }

    //=======================================================================================
    // Associated mouse hover cursor == cursor A etc.
    //---------------------------------------------------------------------------------------

    private void onHighlightCursor( String associatedCursorId )
    {
        // Cursor ids map to chart cursors by position: A and B are X cursors 0 and 1, and C and D
        // are Y cursors 0 and 1.
        FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();
        XYCursors xyCursors = mainChart.getXYCursors();

        // An unknown id yields null. No cursor then equals the target, so every cursor takes the
        // (false, true) branch.
        XYWidget applyHighlightToCursor = switch( associatedCursorId )
        {
            case "A" -> xyCursors.getXCursors().get( 0 );
            case "B" -> xyCursors.getXCursors().get( 1 );
            case "C" -> xyCursors.getYCursors().get( 0 );
            case "D" -> xyCursors.getYCursors().get( 1 );
            default  -> null;
        };

        //  Temporarily use highlighting for the specified cursor
        for( XWidget xCursor : xyCursors.getXCursors() )
        {
            // The target cursor gets setHighlighting(true, false) and every other X cursor gets
            // (false, true). Identity comparison is used because the target was taken from these
            // same lists.
            if( xCursor == applyHighlightToCursor ) xCursor.setHighlighting( true, false );
            else                                    xCursor.setHighlighting( false, true );
        }

        // The same rule applies to the Y cursors, so hovering over an A label also changes how C
        // and D are drawn.
        for( YWidget yCursor : xyCursors.getYCursors() )
        {
            if ( yCursor == applyHighlightToCursor ) yCursor.setHighlighting( true, false );
            else                                     yCursor.setHighlighting( false, true );
        }
    }

    //---------------------------------------------------------------------------------------

    private void onHighlightCursorOff()
    {
        // Resets every X and Y cursor to (false, false), undoing what onHighlightCursor set. It is
        // wired to mouse-exit.
        FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();
        XYCursors xyCursors = mainChart.getXYCursors();
        xyCursors.getXCursors().forEach( cursor -> cursor.setHighlighting( false, false ) );
        xyCursors.getYCursors().forEach( cursor -> cursor.setHighlighting( false, false ) );
    }

    //---------------------------------------------------------------------------------------

    private void addCursorOnlyHighlightListeners( Node uiNode, String cursorId )
    {
        // Hovering over a label highlights its cursor on the chart, and leaving restores the
        // normal drawing. Handlers are replaced, not added, so calling this twice on a node keeps
        // only the last pair.
        uiNode.setOnMouseEntered( mouseEvent -> onHighlightCursor( cursorId ) );
        uiNode.setOnMouseExited(  mouseEvent -> onHighlightCursorOff() );
    }

    //---------------------------------------------------------------------------------------

    private void initialiseControls()
    {
        // The timeline canvas can be absent when the tab is constructed. In that case
        // samplePeriod_nS keeps its value, which is 0 the first time, until refresh finds a
        // timeline.
        FXChart2d timeline2dCanvas = chartWindowController.getTimelineCanvas();

        if( timeline2dCanvas != null )
        {
            SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();

            // Only the first source's sample period is used for converting records to times.
            samplePeriod_nS  = sourceDetails[ 0 ].samplePeriod_nS;
        }

        // Built here, after colorPropertyProvider is set, because the A and B reposition buttons
        // read cursor colours in its constructor.
        ButtonControls buttonControls = new ButtonControls();

        verticalCursorsTimePane       = new VerticalCursorsTimePane();
        verticalCursorsValuesTitledPane = new VerticalCursorsValuesTitledPane();
        horizontalCursorsTitledPane = new HorizontalCursorsTitledPane();

        // The first build fills each pane's groupChannelGrids. The update methods iterate those
        // maps, so they must run after this.
        verticalCursorsTimePane.build();
        verticalCursorsValuesTitledPane.build();
        horizontalCursorsTitledPane.build();

        // Adds the sections in display order below the title.
        controller.anchorPaneVBox.getChildren().add( buttonControls.gridPane );
        controller.anchorPaneVBox.getChildren().add( verticalCursorsTimePane.outerVBox );
        controller.anchorPaneVBox.getChildren().add( verticalCursorsValuesTitledPane.outerVBox );
        controller.anchorPaneVBox.getChildren().add( horizontalCursorsTitledPane.outerVBox );
    }

    //---------------------------------------------------------------------------------------
    //  Note: the cursor listeners are only added to the main chart once.

    public void refresh()
    {
        //  method is triggered from many different chart events which are possibly not on the FX thread

        JavaFXUtilities.runOnFxThread(() ->
        {
            // Attaching the listeners is retried on every refresh until the main chart exists,
            // then it is skipped for good.
            if( !mainChartListenerAdded )
            {
                FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();

                if( mainChart != null )
                {
                    // Only X cursors 0 and 1 get the parked listeners. They must exist, because
                    // get(0) and get(1) throw otherwise.
                    List<XWidget> xCursors = mainChart.getXYCursors().getXCursors();
                    // part of the buttons... only enable if the cursor not "parked"
                    xCursors.get( 0 ).getIsParkedProperty().addListener( ( observable, oldValue, newValue ) -> {
                        // Annotation and comment buttons start disabled. From the next change of
                        // the parked flag onward they follow it: a parked cursor disables the
                        // buttons and an unparked cursor enables them.
                        verticalCursorsTimePane.createAnnotationAtCursorAButton.setDisable( newValue );
                        verticalCursorsTimePane.createCommentAtCursorAButton.setDisable( newValue );
                    });
                    xCursors.get( 1 ).getIsParkedProperty().addListener( ( observable, oldValue, newValue ) -> {
                        verticalCursorsTimePane.createAnnotationAtCursorBButton.setDisable( newValue );
                        verticalCursorsTimePane.createCommentAtCursorBButton.setDisable( newValue );
                    });
                    // Every X cursor in the list gets both listeners. updateXCursorGridValues only
                    // handles indices that exist in the list.
                    for (int i = 0; i < xCursors.size(); i++)
                    {
                        XWidget xWidget = xCursors.get( i );
                        // A per-iteration final copy is needed because the lambdas capture the
                        // index.
                        final  int cursorIndex = i;
                        // Update the values whenever the cursor's record number changes
                        xWidget.getCalculatedRecNumberProperty().addListener( ( observable, oldValue, newValue ) -> {
                            // A record-number change refreshes only this cursor's column in the
                            // value grids, plus all time readouts.
                            updateXCursorGridValues( cursorIndex );
                            updateTimeValues();
                        } );

                        // Update the values once the cursor stops being dragged
                        xWidget.draggingProperty().addListener( ( observable, oldValue, dragging ) -> {
                            // While dragging, updateXCursorGridValues reads values by pixel
                            // position. When the drag ends, it is called again, and because the
                            // cursor is no longer dragging it reads the exact record.
                            if ( !dragging )
                            {
                                updateXCursorGridValues( cursorIndex );
                                updateTimeValues();
                            }
                        } );
                    }
                    // Any vertical move of a Y cursor recomputes the whole horizontal-cursor grid
                    // for both C and D.
                    mainChart.getXYCursors().getYCursors().forEach( yWidget -> yWidget.translateYProperty().addListener( ( ChangeListener<Number> ) ( observable, oldValue, newValue ) -> updateYCursorsGridValues() ) );

                    // The flag is set only here, so a null main chart leaves it false and the
                    // block runs again next time.
                    mainChartListenerAdded = true;
                    // The main chart is given to xyGraphValues only if it has none, so an existing
                    // chart is kept.
                    if( xyGraphValues.getMainChart() == null ) xyGraphValues.setMainChart( mainChart );
                }
            }

            FXChart2d timeline2dCanvas = chartWindowController.getTimelineCanvas();
            // The sample period is refreshed only when the timeline has a main view as well, which
            // is a stricter check than initialiseControls makes.
            if( timeline2dCanvas != null && timeline2dCanvas.mainView != null )
            {
                SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();
                samplePeriod_nS = sourceDetails[ 0 ].samplePeriod_nS;
            }

            // Every refresh rebuilds all three panes from the current channel map. This replaces
            // the grids, so the values written before are gone until updateValues writes them
            // again.
            verticalCursorsTimePane.build();
            verticalCursorsValuesTitledPane.build();
            horizontalCursorsTitledPane.build();

            updateValues();
        });
    }

    //---------------------------------------------------------------------------------------

    private void updateValues()
    { 
        // Nothing to show without enabled channels or before the main chart exists.
        if( !channelManager.hasEnabledChannels() || chartWindowController.getMainChart2dCanvas() == null ) return;

        // Time readouts are written first, then the A and B grids, then the C and D grid. Each
        // step reads the main chart's cursors directly.
        updateTimeValues();
        updateXCursorsGridValues();
        updateYCursorsGridValues();
    }

    //---------------------------------------------------------------------------------------

    private void updateTimeValues()
    {
        // The formatter uses the default locale and a fixed number of decimals. With a precision
        // of 3, a value of 1.5 prints as "1.500".
        NumberFormat numberFormat = DecimalFormat.getNumberInstance();
        int precision = ConfigManager.getInstance().getUserConfigManager().getXAxisTimePrecision();
        numberFormat.setMaximumFractionDigits(precision);
        numberFormat.setMinimumFractionDigits(precision);

        FXChart2d     mainChart  = chartWindowController.getMainChart2dCanvas();
        List<XWidget> xCursors   = mainChart.getXYCursors().getXCursors();
        XWidget       xCursor1   = xCursors.get(0);
        XWidget       xCursor2   = xCursors.get(1);
        // A parked cursor shows "---" in its own time field. The delta shows "---" when either
        // cursor is parked.
        boolean       isHideXCursor1 = xCursor1.isParked();
        boolean       isHideXCursor2 = xCursor2.isParked();

        if( isHideXCursor1 )         verticalCursorsTimePane.cursor1TimeValue.setText( "---" );
        if( isHideXCursor2 )         verticalCursorsTimePane.cursor2TimeValue.setText( "---" );
        if( isHideXCursor1 || isHideXCursor2 ) verticalCursorsTimePane.deltaTimeValue.setText( "---" );

        // return now after setting the "---" values in case neither cursor is present.
        if( isHideXCursor1 && isHideXCursor2) return;

        // Record numbers are read even when one cursor is parked, but only the unparked cursor's
        // value is used below.
        long recNo_1 = xCursor1.getCalculatedRecNumber();
        long recNo_2 = xCursor2.getCalculatedRecNumber();

        String timeUnitsStr;
        // HH:MM:SS mode is signalled by the unit string "hms". Otherwise the configured unit's
        // getUnit string is both passed to the formatter and shown as the suffix.
        if( ConfigManager.getInstance().getUserConfigManager().getXAxisDisplayAsHHMMSS() )
        {
            timeUnitsStr = "hms";
        }
        else
        {
            TimeUnit.TimeUnits timeUnits = ConfigManager.getInstance().getUserConfigManager().getXAxisTimeUnits();
            timeUnitsStr = timeUnits.getUnit();
        }

        // The time in nanoseconds is the record number times the sample period. For example,
        // record 2000 at 1,000,000 nS per record gives 2,000,000,000 nS, which is 2 s.
        long nano_1 = recNo_1 * samplePeriod_nS;
        long nano_2  = recNo_2 * samplePeriod_nS;
        // One minute in nanoseconds: 60 s × 10^9. Below this, hms mode shows milliseconds.
        long minuteNanos = 60_000_000_000L;

        // In hms mode a time under a minute is shown in milliseconds, for example "2,000.000 mS"
        // for the 2 s example with precision 3. Longer times use the configured units.
        if( !isHideXCursor1 )
            if( timeUnitsStr.equals( "hms" ) && nano_1 < minuteNanos )
            {
                String x_1 = TimeUtils.recNoToTime(recNo_1, samplePeriod_nS, "mS", numberFormat);
                verticalCursorsTimePane.cursor1TimeValue.setText( x_1 + " mS" );
            }
            else
            {
                String x_1 = TimeUtils.recNoToTime(recNo_1, samplePeriod_nS, timeUnitsStr, numberFormat );
                verticalCursorsTimePane.cursor1TimeValue.setText( x_1 + " " + timeUnitsStr );
            }

        // Cursor B follows the same rule as A, using its own record number.
        if( !isHideXCursor2 )
            if( timeUnitsStr.equals( "hms" ) && nano_2 < minuteNanos )
            {
                String x_2 = TimeUtils.recNoToTime(recNo_2, samplePeriod_nS, "mS", numberFormat);
                verticalCursorsTimePane.cursor2TimeValue.setText( x_2 + " mS" );
            }
            else
            {
                String x_2 = TimeUtils.recNoToTime(recNo_2, samplePeriod_nS, timeUnitsStr, numberFormat );
                verticalCursorsTimePane.cursor2TimeValue.setText( x_2 + " " + timeUnitsStr );
            }

        // The delta is computed only when both cursors are unparked. In every other case the "---"
        // set above remains.
        if( !isHideXCursor1 && !isHideXCursor2 )
        {
            String deltaTime;
            if( timeUnitsStr.equals( "hms" ) )
            {
                // In hms mode the difference is taken as an absolute value. Below a minute it is
                // shown in milliseconds without a sign.
                long nano_delta = Math.abs(nano_1 - nano_2);
                if ( nano_delta < minuteNanos )
                {
                    deltaTime =  TimeUtils.formatNanoTime(nano_delta, "mS", numberFormat) + " mS";
                }
                else
                {
                    // A minute or more is formatted by TimeHMS from nanoseconds, with the
                    // configured number of decimals. A leading "-" marks B being later than A. For
                    // example, A at 30 s and B at 100 s gives a 70 s delta with the minus.
                    TimeHMS delta_hms  = new TimeHMS( nano_delta, "nS" );
                    delta_hms.setNumDecimalPlaces( ConfigManager.getInstance().getUserConfigManager().getXAxisTimePrecision() );
                    deltaTime = delta_hms.toHMSString() + " " + timeUnitsStr;
                    if( nano_2 > nano_1 ) deltaTime = "-" + deltaTime;
                }
            }
            else
            {
                // Outside hms mode the delta is signed A minus B. For example, A at 30 s and B at
                // 90 s in seconds gives -60.
                long nano_delta = nano_1 - nano_2;
                deltaTime = TimeUtils.formatNanoTime(nano_delta, timeUnitsStr, numberFormat) + " " + timeUnitsStr;
            }
            verticalCursorsTimePane.deltaTimeValue.setText(deltaTime);
        }
    }

    //---------------------------------------------------------------------------------------

    private void updateXCursorsGridValues()
    {
        // Fills column 1 (cursor A) and column 2 (cursor B) of every channel grid.
        updateXCursorGridValues( 0 );
        updateXCursorGridValues( 1 );
    }

    //---------------------------------------------------------------------------------------

    private void updateXCursorGridValues( int cursorId )
    {
        // The cursor index picks the X cursor, and the grid column is the index plus one: 0 is
        // column 1 (A) and 1 is column 2 (B).
        FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();

        List<XWidget> xCursors = mainChart.getXYCursors().getXCursors();
        XWidget       cursor   = xCursors.get( cursorId );

        // A parked cursor blanks its column in every group grid with NaN and an empty unit.
        if( cursor.isParked() )
        {
            // override current displayed values and clear them
            for( Map.Entry<String, CursorsGrid> entry : verticalCursorsValuesTitledPane.groupChannelGrids.entrySet() )
            {
                CursorsGrid groupChannelsGrid = entry.getValue();
                for( String channel : groupChannelsGrid.getRowNames() )
                {
                    groupChannelsGrid.setCursorValue( cursorId + 1, channel, Double.NaN, "" );
                }
            }

        }
        else if( cursor.isDragging() )
        {
            // while dragging, read the values at the cursor's position on the chart
            double chartW  = chartWindowController.getMainChart2dCanvas().getDataAreaWidth();
            // The pixel position is clamped to the data area. For example, -12 becomes 0, and 950
            // on a 900-wide area becomes 900.
            double xCursor = cursor.getPosition();

            xCursor = Utilities.clamp( xCursor, 0, chartW );

            for( Map.Entry<String, CursorsGrid> entry : verticalCursorsValuesTitledPane.groupChannelGrids.entrySet() )
            {
                String groupName = entry.getKey();
                CursorsGrid groupChannelsGrid = entry.getValue();

                for( String channel : groupChannelsGrid.getRowNames() )
                {
                    // Values come from the drawn series at the clamped pixel, looked up by the
                    // grid's map key as the group name.
                    ValueResult valueAndUnit = xyGraphValues.getRawSeriesValueAndUnit( groupName, channel, xCursor );
                    groupChannelsGrid.setCursorValue( cursorId + 1, channel, valueAndUnit.getValue(), valueAndUnit.getUnit() );
                }
            }
        }
        else
        {
            // When the cursor is at rest, the exact record is read. Results arrive through the
            // callback one channel at a time.
            long recNo = cursor.getCalculatedRecNumber();
            singleRecordValues.readOneRecord( recNo, ( channelInfoRecord, singleValueResult ) ->
            {
                String            group                  = channelInfoRecord.getGroup();
                String            channel                = channelInfoRecord.getName();
                // Grids are looked up by the lowercased group name. A record whose group has no
                // grid, for example a hidden group, is skipped.
                CursorsGrid cursorsGrid = verticalCursorsValuesTitledPane.groupChannelGrids.get( group.toLowerCase() );
                if( cursorsGrid != null )
                {
                    // The write is posted to the FX thread, because the callback may run on the
                    // reader's own thread.
                    JavaFXUtilities.runOnFxThread( () -> cursorsGrid.setCursorValue( cursorId + 1, channel, singleValueResult.getValue(), singleValueResult.getUnit() ) );
                }
            } );
        }
    }

    //---------------------------------------------------------------------------------------

    private void updateYCursorsGridValues()
    {
        // Y cursors 0 (C) and 1 (D) must both exist, because get(1) throws otherwise.
        FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();

        List<YWidget> yCursors    = mainChart.getXYCursors().getYCursors();
        YWidget       yCursor1    = yCursors.get( 0 );
        YWidget       yCursor2    = yCursors.get( 1 );
        boolean       yCursor1Parked = yCursor1.isParked();
        boolean       yCursor2Parked = yCursor2.isParked();

        // The horizontal pane holds at most one grid, under the key "groups". The map is empty
        // when no channels are enabled, and then the loop does nothing.
        for( Map.Entry<String, CursorsGrid> entry : horizontalCursorsTitledPane.groupChannelGrids.entrySet() )
        {
           CursorsGrid groupsGrid = entry.getValue();

           // Row names here are the capitalised group names, and they are passed as the group to
           // yCursorYValueAndUnit.
           for( String group : groupsGrid.getRowNames() )
           {
               // A parked C cursor blanks its value with NaN and an empty unit. D is handled on
               // its own below.
               if( yCursor1Parked )
                    groupsGrid.setCursor1Value( group, Double.NaN, "" );
               else
               {
                   ValueResult valueResult = xyGraphValues.yCursorYValueAndUnit( group, yCursor1 );
                   groupsGrid.setCursor1Value( group, valueResult.getValue(), valueResult.getUnit() );
               }

               if( yCursor2Parked )
                   groupsGrid.setCursor2Value( group, Double.NaN, "" );
               else
               {
                   ValueResult valueResult = xyGraphValues.yCursorYValueAndUnit( group, yCursor2 );
                   groupsGrid.setCursor2Value( group, valueResult.getValue(), valueResult.getUnit() );
               }
           }
        }
    }

    //---------------------------------------------------------------------------------------

    private class ButtonControls
    {
        /**
         * A single row holding the park and unpark buttons, the time field and the reposition A
         * and B buttons. It is added below the title.
         */
        private final GridPane      gridPane;
        /**
         * The shared input for both reposition buttons. Its text is parsed again on every
         * keystroke and on every click.
         */
        private final TextField     timePositionField;

        public ButtonControls() {

            /**
             * variables for sizing the icons
             */
            int buttonWH = 18;

            // Icon size is factor times 18 in each direction. With a factor of 1.0 the icon is 18
            // by 18, the same as the button.
            double      factor       = 1.0;
            double      imageW       = 18;
            double      imageH       = 18;
            double      imageWidth   = (factor * imageW);
            double      imageHeight  = (factor * imageH);

            /**
             *  park the cursors (remove them from view)
             */
            Button parkButton = new Button();
            // Pref and max sizes pin each button to 18 by 18, so the icons do not stretch in the
            // grid.
            parkButton.setPrefWidth(buttonWH);
            parkButton.setPrefHeight(buttonWH);
            parkButton.setMaxWidth(buttonWH);
            parkButton.setMaxHeight(buttonWH);

            parkButton.setPadding(Insets.EMPTY);

            // requireNonNull makes a missing icon resource fail here with a NullPointerException.
            final var parkImageURL = Objects.requireNonNull(getClass()
                    .getResource("/application/icons/first_page.png")).toExternalForm();
            // The icon is loaded already scaled to 18 by 18, keeping its ratio and using smooth
            // filtering.
            Image parkSettingsImage = new Image(parkImageURL, imageWidth, imageHeight, true, true);
            ImageView parkImageView = new ImageView(parkSettingsImage);
            parkImageView.setPreserveRatio(true);
            parkImageView.setFitHeight(buttonWH);
            parkImageView.setFitWidth(buttonWH);
            parkButton.setGraphic(parkImageView);
            parkButton.setTooltip(new Tooltip("Park the cursors (remove them from view)"));

            // Parks the main-chart X and Y cursors and the timeline Y cursors, then rebuilds so
            // the readouts show "---".
            parkButton.setOnAction(actionEvent -> {
                parkCursors();
                refresh();
            });

            /**
             *  unpark the cursors. Reset to default position and make visible
             */
            Button unparkToDefaultButton = new Button();
            unparkToDefaultButton.setPrefWidth(buttonWH);
            unparkToDefaultButton.setPrefHeight(buttonWH);
            unparkToDefaultButton.setMaxWidth(buttonWH);
            unparkToDefaultButton.setMaxHeight(buttonWH);

            unparkToDefaultButton.setPadding(Insets.EMPTY);

            final var unparkImageURL = Objects.requireNonNull(getClass()
                    .getResource("/application/icons/last_page.png")).toExternalForm();
            Image unparkSettingsImage = new Image(unparkImageURL, imageWidth, imageHeight, true, true);
            ImageView unparkImageView = new ImageView(unparkSettingsImage);
            unparkImageView.setPreserveRatio(true);
            unparkImageView.setFitHeight(buttonWH);
            unparkImageView.setFitWidth(buttonWH);
            unparkToDefaultButton.setGraphic(unparkImageView);
            unparkToDefaultButton.setTooltip(new Tooltip("Bring cursors into the current window"));

            // Places the four main-chart cursors at fixed fractions of the chart, then rebuilds so
            // the readouts use their new records.
            unparkToDefaultButton.setOnAction(actionEvent -> {
                unparkCursors();
                refresh();
            });

            timePositionField = new TextField(  );
            timePositionField.setPromptText( "Reposition at time" );

            /**
             *  reposition cursor A at the entered time
             */
            Button repositionCursorAButton = new Button("A" );
            repositionCursorAButton.setPrefWidth(buttonWH);
            repositionCursorAButton.setPrefHeight(buttonWH);
            repositionCursorAButton.setMaxWidth(buttonWH);
            repositionCursorAButton.setMaxHeight(buttonWH);
            repositionCursorAButton.setPadding(Insets.EMPTY);
            repositionCursorAButton.setStyle("-fx-font-weight: bold;");
            // The colour is read once here. Unlike the A and B labels in the time pane, this
            // button text is not tied to later colour changes.
            repositionCursorAButton.setTextFill( colorPropertyProvider.getElementColor(ColoredElement.CURSOR_A) );
            repositionCursorAButton.setTooltip(new Tooltip("Reposition Cursor A to time" ));
            repositionCursorAButton.setOnAction(actionEvent -> positionCursorAtTime(0));
            // Disabled until the time field holds a parsable duration within the timeline extents.
            repositionCursorAButton.setDisable( true );


            /**
             *  reposition cursor B at the entered time
             */
            Button repositionCursorBButton = new Button("B" );
            repositionCursorBButton.setPrefWidth(buttonWH);
            repositionCursorBButton.setPrefHeight(buttonWH);
            repositionCursorBButton.setMaxWidth(buttonWH);
            repositionCursorBButton.setMaxHeight(buttonWH);
            repositionCursorBButton.setPadding(Insets.EMPTY);
            repositionCursorBButton.setStyle("-fx-font-weight: bold;");
            repositionCursorBButton.setTextFill( colorPropertyProvider.getElementColor( ColoredElement.CURSOR_B) );
            repositionCursorBButton.setTooltip(new Tooltip("Reposition Cursor B to time" ));
            repositionCursorBButton.setOnAction(actionEvent -> positionCursorAtTime(1));
            repositionCursorBButton.setDisable( true );


            // Every text change revalidates the field. Empty text clears the style and disables
            // both buttons. A valid duration enables them. Anything else adds a red border and
            // disables them.
            timePositionField.textProperty().addListener( (observable, oldText, newText ) ->
            {
                if( newText == null || newText.trim().isEmpty() )
                {
                    timePositionField.setStyle( "" );
                    repositionCursorAButton.setDisable( true );
                    repositionCursorBButton.setDisable( true );
                }
                else
                {
                    Duration duration = getDurationFromText();
                    if( duration != null )
                    {
                        timePositionField.setStyle( "" );
                        repositionCursorAButton.setDisable( false );
                        repositionCursorBButton.setDisable( false );
                    }
                    else
                    {
                        timePositionField.setStyle( "-fx-border-color: red; -fx-border-width: 1px;" );
                        repositionCursorAButton.setDisable( true );
                        repositionCursorBButton.setDisable( true );
                    }
                }
            } );

            // one row: park, unpark, time field, reposition A and reposition B buttons

            gridPane = new GridPane(5,5 );

            // set columns spacing
            for( int i = 0; i < 5; i++ )
            {
                // Only column 2, the time field, grows with spare width. The buttons keep their
                // fixed size.
                ColumnConstraints colConst = new ColumnConstraints();
                if( i != 2 )
                {
                    colConst.setHalignment( HPos.LEFT );
                    colConst.setHgrow( Priority.NEVER );
                }
                else
                {
                    colConst.setHalignment( HPos.LEFT );
                    colConst.setHgrow( Priority.ALWAYS );
                }

                gridPane.getColumnConstraints().add( colConst );
            }

            // Cells are added in column order, so the growing column lines up with the time field.
            gridPane.addRow( 0, parkButton, unparkToDefaultButton, timePositionField, repositionCursorAButton, repositionCursorBButton );
        }

        //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------

        private void positionCursorAtTime( int cursor )
        {
            // The text is parsed again on click rather than cached. An invalid entry does nothing,
            // although the listener normally keeps the button disabled in that case.
            Duration duration = getDurationFromText();
            if( duration == null )
                return;

            FXChart2d               mainChart                        = chartWindowController.getMainChart2dCanvas();
            WindowLocationManager  timelineWindowLocationManager  = chartWindowController.getTimelineWindowLocationManager();

            // The duration is turned into a record through the timeline's location manager, so the
            // time is measured on the timeline's scale.
            long recordNumber = timelineWindowLocationManager.toRecordNumber( duration );
            // Moves the chosen X cursor (0 for A, 1 for B) to that record. The rebuild then
            // refreshes every readout.
            mainChart.positionXCursor( cursor, recordNumber );
            refresh();
        }

        //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------

        private Duration getDurationFromText()
        {
            // Returns null for null or blank text, for text neither parser accepts, and for a
            // duration outside the timeline extents.
            String rawTimeText = timePositionField.getText();

            if( rawTimeText == null )
                return null;

            rawTimeText = rawTimeText.trim();

            if( rawTimeText.isEmpty() )
                return null;

            // Parsing is tried first with DurationUtils, using "ms" as the fallback unit. Only if
            // that fails is the text parsed as an hms string.
            Duration duration = DurationUtils.fromText( rawTimeText, true, false, "ms" );

            if( duration == null )
            {
                // The hms parser is built with the configured X-axis precision.
                DurationStringFormat durationStringFormat = new DurationStringFormat( ConfigManager.getInstance().getUserConfigManager().getXAxisTimePrecision() );
                duration = durationStringFormat.parseDurationFromInputString( rawTimeText, "hms" );
            }

            if( duration == null )
                return null;

            WindowLocationManager  timelineWindowLocationManager  = chartWindowController.getTimelineWindowLocationManager();

            // Both bounds are inclusive. With extents of 0 to 10 minutes, exactly 10 minutes
            // passes and 12 minutes is rejected.
            boolean validDuration  = timelineWindowLocationManager.getMinimumExtent().compareTo( duration ) <= 0 &&
                                     timelineWindowLocationManager.getMaximumExtent().compareTo( duration ) >= 0;

            if( !validDuration )
                return null;

            return duration;
        }

        //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------

        /**
         * Remove the XY cursors from the canvas
         */
        private void parkCursors()
        {
            // Main-chart X and Y cursors are parked first, then the timeline's Y cursors. The
            // timeline's X cursors are left alone.
            parkMainChartCursors();
            parkTimelineChartCursors();
        }

        private void parkMainChartCursors()
        {
            FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();

            List<XWidget> xCursors = mainChart.getXYCursors().getXCursors();
            XWidget xCursor1 = xCursors.get( 0 );
            XWidget xCursor2 = xCursors.get( 1 );
            xCursor1.parkCursor();
            xCursor2.parkCursor();

            // Set the parked cursors' record number to the start of the timeline
            WindowLocationManager locationManager = chartWindowController.getTimelineWindowLocationManager();
            // Parked X cursors are moved to the record at the timeline's minimum extent, so their
            // record number no longer reflects their last position.
            long recordNumber = locationManager.toRecordNumber( locationManager.getMinimumExtent() );
            xCursor1.setCalculatedRecNumber( recordNumber );
            xCursor2.setCalculatedRecNumber( recordNumber );

            List<YWidget> yCursors = mainChart.getXYCursors().getYCursors();
            YWidget yCursor1 = yCursors.get( 0 );
            YWidget yCursor2 = yCursors.get( 1 );
            yCursor1.parkCursor();
            yCursor2.parkCursor();
        }

        private void parkTimelineChartCursors()
        {
            // Assumes a timeline canvas exists. Its Y cursors 0 and 1 must be present.
            FXChart2d tlChart = chartWindowController.getTimelineCanvas();

            List<YWidget> yCursors = tlChart.getXYCursors().getYCursors();
            YWidget yCursor1 = yCursors.get( 0 );
            YWidget yCursor2 = yCursors.get( 1 );
            yCursor1.parkCursor();
            yCursor2.parkCursor();
        }

        //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------

        /**
         * Add the XY cursors to the canvas (if required)
         */
        private void unparkCursors()
        {
            //
            // X
            //

            FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();
            XYCursors xyCursors = mainChart.getXYCursors();

            List<XWidget> xCursors = xyCursors.getXCursors();
            XWidget xCursor1 = xCursors.get( 0 );
            XWidget xCursor2 = xCursors.get( 1 );

            {
                // The width comes from the cursor's last rectangle. A is placed at two thirds and
                // B at one third: on a 900-pixel width, A goes to 600.3 and B to 299.7.
                double canvasW = xCursor1.getLastIrect().getWidth();
                xCursor1.setPosition( canvasW * 0.667 );
                xCursor2.setPosition( canvasW * 0.333 );
            }
            // Cursors are unparked only after they are positioned.
            xCursor1.setParked( false );
            xCursor2.setParked( false );

            double xCursor1Pos = xCursor1.getPosition();
            // Each record number is recomputed from the new pixel position through the main chart,
            // so time readouts and record reads follow the move.
            long   recNumber1  = mainChart.xToRecNumber( xCursor1Pos );
            xCursor1.setCalculatedRecNumber( recNumber1 );

            double xCursor2Pos = xCursor2.getPosition();
            long   recNumber2  = mainChart.xToRecNumber( xCursor2Pos );
            xCursor2.setCalculatedRecNumber( recNumber2 );

            //
            // Y
            //

            List<YWidget> yCursors   = xyCursors.getYCursors();
            YWidget       yCursor1   = yCursors.get( 0 );
            YWidget       yCursor2   = yCursors.get( 1 );

            // The height is taken from C's last rectangle and used for both Y cursors.
            double canvasH = yCursor1.getLastIrect().getHeight();

            {
                // C goes to one third and D to two thirds of the height. On 600 pixels that is
                // 199.8 and 400.2.
                double cursorPos = 0.333 * canvasH;
                yCursor1.setPosition( cursorPos );
                yCursor1.setParked( false );
                // updateCursorAxisValues ties the cursor's new pixel position to an axis value.
                xyCursors.updateCursorAxisValues( yCursor1, cursorPos );
            }

            {
                double cursorPos = 0.667 * canvasH;
                yCursor2.setPosition( cursorPos );
                yCursor2.setParked( false );
                xyCursors.updateCursorAxisValues( yCursor2, cursorPos );
            }
        }

        //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    }

    //=======================================================================================
    //  Base for the cursor panes
    //---------------------------------------------------------------------------------------

    private abstract static class CursorsTitledPane
    {
        /**
         * outerVBox is the node added to the tab and stays the same. innerVBox is cleared and
         * refilled on each build. The grid map holds the grids the update methods write into.
         */
        protected VBox                            outerVBox;
        protected VBox                            innerVBox;
        protected Map<String, CursorsGrid>      groupChannelGrids;

        public CursorsTitledPane()
        {
            outerVBox             = new VBox();
            outerVBox.setSpacing( 5 );
            // The background uses a looked-up CSS colour, so it comes from the active stylesheet.
            outerVBox.setStyle( "-fx-background-color: -fx-elsano-color-002;" );
            innerVBox             = new VBox();
            innerVBox.setStyle( "-fx-background-color: -fx-elsano-color-002;" );
            innerVBox.setSpacing( 5 );
            outerVBox.getChildren().add( innerVBox );
            // LinkedHashMap keeps insertion order, so grids appear and are updated in the order of
            // the channel manager's group map.
            groupChannelGrids = new LinkedHashMap<>();
        }
    }

    //---------------------------------------------------------------------------------------
    /*
        | A Time      | value | annotation button | comment button |
        | B Time      | value | annotation button | comment button |
        | Delta Time  | value |                                    |
    */
    private class VerticalCursorsTimePane extends CursorsTitledPane
    {
        /**
         * The four buttons are created once and reused by every build. This way the disable state
         * set by the parked listeners in refresh survives rebuilds.
         */
        private final Button      createAnnotationAtCursorAButton;
        private final Button      createAnnotationAtCursorBButton;
        private final Button      createCommentAtCursorAButton;
        private final Button      createCommentAtCursorBButton;
        protected     Text        aText;
        protected     Text        bText;
        /**
         * The time value nodes are created once, so updateTimeValues always writes into the nodes
         * placed in the latest grid.
         */
        protected     Text        cursor1TimeValue;
        protected     Text        cursor2TimeValue;
        protected     Text        deltaTimeValue  ;

        public VerticalCursorsTimePane()
        {
            cursor1TimeValue = new Text( "" );
            cursor2TimeValue = new Text( "" );
            deltaTimeValue   = new Text( "" );

            Font font = ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont( STATISTICS_GRID );
            cursor1TimeValue.setFont( font );
            cursor1TimeValue.setFill( DEFAULT_LABEL_COLOR );
            cursor2TimeValue.setFont( font );
            cursor2TimeValue.setFill( DEFAULT_LABEL_COLOR );
            deltaTimeValue.setFont( font );
            deltaTimeValue.setFill( DEFAULT_LABEL_COLOR );

            // Cursor index 0 is A and 1 is B. Annotations and comments differ only in type and
            // colour element.
            createAnnotationAtCursorAButton = buildCreateAnnotationButton( "Create Annotation at Cursor A position", 0, AnnotationTypes.ANNOTATION, ColoredElement.ANNOTATIONS );
            createCommentAtCursorAButton    = buildCreateAnnotationButton( "Create Comment at Cursor A position", 0, AnnotationTypes.COMMENT, ColoredElement.COMMENTS );
            createAnnotationAtCursorBButton = buildCreateAnnotationButton( "Create Annotation at Cursor B position", 1, AnnotationTypes.ANNOTATION, ColoredElement.ANNOTATIONS );
            createCommentAtCursorBButton    = buildCreateAnnotationButton( "Create Comment at Cursor B position", 1, AnnotationTypes.COMMENT, ColoredElement.COMMENTS );
        }

        /**
         * Builds a disabled button whose graphic is an annotation indicator in the type's colour.
         * Clicking it creates an annotation of that type at the cursor's record at the moment of
         * the click.
         */
        private Button buildCreateAnnotationButton( String tooltip, int cursorIndex, AnnotationTypes type, ColoredElement coloredElement )
        {
            Button button = new Button(  );
            button.setTooltip( new Tooltip( tooltip ) );
            button.setOnAction( theEvent ->
            {
                FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();
                XYCursors xyCursors = mainChart.getXYCursors();
                XWidget   cursor    = xyCursors.getXCursors().get( cursorIndex );
                long      recNum    = cursor.getCalculatedRecNumber();
                // Only record numbers above 0 create an annotation, so a cursor at record 0 does
                // nothing.
                if( recNum > 0  ) mainChart.createAnnotationAtRecord( recNum, type );
            } );

            AnnotationIndicatorLabel annotationIndicatorLabel = new AnnotationIndicatorLabel(
                    "",
                    colorPropertyProvider.getElementColorAsProperty(ColoredElement.DATA_BACKGROUND ),
                    colorPropertyProvider.getElementColorAsProperty( coloredElement ),
                    new SimpleObjectProperty<>(type ),
                    true
            );
            button.setGraphic( annotationIndicatorLabel.getLabel() );

            button.setPadding( new Insets( 1 ) );
            // Starts disabled. Only the parked listeners attached in refresh enable it.
            button.setDisable( true );
            return button;
        }

        public void build()
        {
            // Each build replaces the whole grid, but the value Texts and buttons are reused from
            // the constructor.
            innerVBox.getChildren().clear();
            Font         labelFont     = ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont( STATISTICS_GRID );
            GridPane     gridPane      = new GridPane();
            gridPane.setHgap( 5 );
            gridPane.setVgap( 2 );
            gridPane.setPadding( new Insets( 2, 2, 12, 0 ) );

            // set columns spacing
            for( int i = 0; i < 4; i++ )
            {
                // There are four columns: the label on the left, the value right-aligned and
                // taking spare width, then the annotation and comment buttons at fixed width.
                ColumnConstraints columnConstraints = new ColumnConstraints();
                if( i == 0 ) {
                    columnConstraints.setHalignment( HPos.LEFT );
                    columnConstraints.setHgrow( Priority.NEVER );
                } else if( i == 1 ) {
                    columnConstraints.setHalignment( HPos.RIGHT );
                    columnConstraints.setHgrow( Priority.ALWAYS );
                } else {
                    columnConstraints.setHalignment( HPos.RIGHT );
                    columnConstraints.setHgrow( Priority.NEVER );
                }
                gridPane.getColumnConstraints().add( columnConstraints );
            }

            ObservableList<RowConstraints> rowConstraints = gridPane.getRowConstraints();

            // There are three rows (A, B and delta), bottom-aligned so text of different sizes
            // shares a baseline.
            for( int i = 0; i < 3; i++ )
            {
                RowConstraints rowConstraint = new RowConstraints();
                rowConstraint.setValignment( VPos.BOTTOM );
                rowConstraints.add( rowConstraint );
            }
            int row = 0;

            aText = new Text( "A" );
            ObjectProperty<Color> cursorAColorProperty = colorPropertyProvider.getElementColorAsProperty(ColoredElement.CURSOR_A );
            // The A label takes the current cursor A colour and follows later changes through the
            // property listener.
            aText.setFill( cursorAColorProperty.get() );
            cursorAColorProperty.addListener( ( obs, oldVal, newVal ) -> aText.setFill( newVal ) );
            aText.setFont( labelFont );
            aText.setStyle( "-fx-font-weight: bold;" );

            Text cursorTimeText  = new Text(" Time");
            cursorTimeText.setFill( Color.color( 1.0,1.0,1.0 ) );
            cursorTimeText.setFont( labelFont );
            TextFlow aCursorTimeFlow = new TextFlow( aText,cursorTimeText );
            // Hovering over either the A label or its value highlights cursor A on the chart.
            addCursorOnlyHighlightListeners( aCursorTimeFlow, "A" );

            TextFlow cursor1ValueFlow = new TextFlow( cursor1TimeValue );
            cursor1ValueFlow.setTextAlignment( TextAlignment.RIGHT );
            addCursorOnlyHighlightListeners( cursor1ValueFlow, "A" );

            // The row is label, value, then the annotation and comment buttons for cursor A.
            gridPane.addRow( row++, aCursorTimeFlow, cursor1ValueFlow, createAnnotationAtCursorAButton, createCommentAtCursorAButton );

            GridPane.setValignment( aCursorTimeFlow,  VPos.BOTTOM  );
            GridPane.setValignment( cursor1ValueFlow, VPos.BOTTOM  );

            // Cursor B Time
            bText = new Text( "B" );
            ObjectProperty<Color> cursorBColorProperty = colorPropertyProvider.getElementColorAsProperty( ColoredElement.CURSOR_B );
            bText.setFill( cursorBColorProperty.get() );
            cursorBColorProperty.addListener( ( obs, oldVal, newVal ) -> bText.setFill( newVal ) );
            bText.setFont( labelFont );
            bText.setStyle( "-fx-font-weight: bold;" );

            Text cursorTimeText2 = new Text( " Time" );
            cursorTimeText2.setFill(Color.color(1.0, 1.0, 1.0));
            cursorTimeText2.setFont( labelFont );
            TextFlow bCursorTimeFlow = new TextFlow(  bText,cursorTimeText2 );
            addCursorOnlyHighlightListeners( bCursorTimeFlow, "B" );

            TextFlow cursor2ValueFlow = new TextFlow( cursor2TimeValue );
            cursor2ValueFlow.setTextAlignment( TextAlignment.RIGHT );
            addCursorOnlyHighlightListeners( cursor2ValueFlow, "B" );

            // Row B mirrors row A, with cursor B's colour, hover and buttons.
            gridPane.addRow( row++, bCursorTimeFlow, cursor2ValueFlow, createAnnotationAtCursorBButton, createCommentAtCursorBButton );

            GridPane.setValignment( bCursorTimeFlow,  VPos.BOTTOM  );
            GridPane.setValignment( cursor2ValueFlow, VPos.BOTTOM  );

            // Delta Time
            Text deltaTime = new Text( "Delta Time" );
            deltaTime.setFont( labelFont );
            deltaTime.setFill(Color.color(1.0,1.0,1.0));
            TextFlow deltaTimeFlow = new TextFlow( deltaTime );

            TextFlow deltaTimeValueFlow = new TextFlow( deltaTimeValue );
            deltaTimeValueFlow.setTextAlignment( TextAlignment.RIGHT );
            // The delta row has only two cells and no hover, since it belongs to neither cursor.
            gridPane.addRow( row++, deltaTimeFlow, deltaTimeValueFlow );

            GridPane.setValignment( deltaTimeFlow, VPos.BOTTOM );
            GridPane.setValignment( deltaTimeValueFlow, VPos.BOTTOM );

            innerVBox.getChildren().add( gridPane );
        }
    }

    //---------------------------------------------------------------------------------------
    //  One grid per visible group with the channel values at cursors A and B

    private class VerticalCursorsValuesTitledPane extends CursorsTitledPane
    {
        /**
         * The old grids are removed from the view here, and buildGrids empties the map before
         * making new ones.
         */
        public void build()
        {
            innerVBox.getChildren().clear();

            buildGrids();
        }

        protected void buildGrids()
        {
            // The map is cleared so grids for groups that are no longer visible stop receiving
            // updates.
            groupChannelGrids.clear();

            Map<String, List<ChannelInfoRecord>>
            orderedVisibleGroupChannelMap = channelManager.getOrderedVisibleGroupChannelMap();

            orderedVisibleGroupChannelMap.forEach( ( group, channelInfoRecords ) ->
            {
                // One grid per visible group, with columns for cursors A and B in their colours.
                // Hovering over a header highlights that cursor, and leaving clears the highlight.
                CursorsGrid grid = new CursorsGrid(
                                        group,
                                        "A", colorPropertyProvider.getElementColorAsProperty( ColoredElement.CURSOR_A ), () -> onHighlightCursor( "A" ),
                                        "B", colorPropertyProvider.getElementColorAsProperty( ColoredElement.CURSOR_B ), () -> onHighlightCursor( "B" ), CursorsTabPane.this::onHighlightCursorOff,
                                        true,
                                        chartWindowController
                                    );
                // Rows are the group's channel names in the channel manager's order. The update
                // methods look rows up by these names.
                grid.setRowNames( channelInfoRecords.stream().map( ChannelInfoRecord::getName ).toList() );
                // The key is the group name as the map gives it. The record-based update looks it
                // up by the lowercased group name.
                groupChannelGrids.put( group, grid );
            });

            for( Map.Entry<String, CursorsGrid> entry : groupChannelGrids.entrySet() )
            {
                CursorsGrid groupChannelGrid = entry.getValue();
                // Each grid's values are initialised before it is shown. Real values arrive from
                // the update methods.
                groupChannelGrid.initialiseAllGridValues();
                innerVBox.getChildren().add( groupChannelGrid.getComponent() );
            }
        }
    }

    //---------------------------------------------------------------------------------------
    //  One grid with the values of each non-digital group at cursors C and D, plus the lock axis control

    private class HorizontalCursorsTitledPane extends CursorsTitledPane
    {
        /**
         * The grid is built before the lock-axis control, so the control sits below it.
         */
        public void build()
        {
            innerVBox.getChildren().clear();

            buildGrids();
            buildLockAxisControl();
        }

        protected void buildGrids()
        {
            groupChannelGrids.clear();

            // With no enabled channels the map stays empty and no grid is shown. The lock-axis
            // control is still built.
            if( !channelManager.hasEnabledChannels() )
                return;

            List<String> digitalGroups = channelManager.getDigitalGroups();

            Map<String, List<ChannelInfoRecord>> visibleChannelMap = channelManager.getOrderedVisibleGroupChannelMap();

            // A single grid titled "Horizontal" has columns for cursors C and D, with the same
            // hover behaviour as the A and B grids.
            CursorsGrid grpGrids = new CursorsGrid(
                                    "Horizontal",
                                    "C", colorPropertyProvider.getElementColorAsProperty( ColoredElement.CURSOR_C ), () -> onHighlightCursor( "C" ),
                                    "D", colorPropertyProvider.getElementColorAsProperty( ColoredElement.CURSOR_D ), () -> onHighlightCursor( "D" ), CursorsTabPane.this::onHighlightCursorOff,
                                    false,
                                    chartWindowController
                                   );
            // The key "groups" is arbitrary, since updateYCursorsGridValues iterates the map
            // rather than looking up this key.
            groupChannelGrids.put( "groups", grpGrids );

            // Digital groups are left out, so only visible non-digital groups get a row.
            List<String> groups = visibleChannelMap.keySet().stream().filter( s -> !digitalGroups.contains( s ) ).toList();

            List<String> capGroups = new ArrayList<>();
            // Row names are the capitalised group names. updateYCursorsGridValues passes these
            // names back when asking for each group's value.
            for( String group : groups )  capGroups.add( Utilities.capitaliseFirstLetter( group ) );

            grpGrids.setRowNames( capGroups );

            for( Map.Entry<String, CursorsGrid> entry : groupChannelGrids.entrySet() )
            {
                CursorsGrid groupsGrid = entry.getValue();
                groupsGrid.initialiseAllGridValues();
                innerVBox.getChildren().add( groupsGrid.getComponent() );
            }
        }

        /**
         * Build the control selecting the axis that the horizontal cursor values are kept against as the scaling / vertical zoom changes.
         */
        private void buildLockAxisControl()
        {
            // Without a main chart there are no axes to choose from, so the control is left out.
            if( chartWindowController.getMainChart2dCanvas() == null )
                return;

            HBox container = new HBox();
            container.setPadding( new Insets( 0, 0, 5, 0 ) );
            container.setAlignment( Pos.CENTER_LEFT );

            Label label = new Label( "Horizontal lock axis:" );
            label.setFont( ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont( STATISTICS_GRID ) );
            label.setTextFill( DEFAULT_LABEL_COLOR );
            HBox.setMargin( label, new Insets( 0, 5, 0, 0 ) );
            container.getChildren().add( label );

            // The options are the group names of Y axes that have at least one series to show, in
            // the chart's axis order.
            List<String> axisOptions = chartWindowController
                    .getMainChart2dCanvas()
                    .yAxisList.getOrderedAxisList()
                    .stream()
                    .filter( chAxis -> chAxis instanceof ChYAxis && chAxis.hasAnySeriesToShow() )
                    .map( ChAxis::getGroupName )
                    .toList();

            // The property lives on the main chart's cursors. The choice box edits it directly
            // through the binding below.
            StringProperty commonYAxisIdentifierProperty =
                    chartWindowController
                    .getMainChart2dCanvas()
                    .getXYCursors()
                    .commonYAxisIdentifierProperty();

            String yAxisInitialValue = commonYAxisIdentifierProperty.getValue();

            // An empty value, or one naming an axis no longer offered, is replaced by the first
            // option, or by an empty string when there are none.
            if( yAxisInitialValue.isEmpty() || !axisOptions.contains( yAxisInitialValue ) )
            {
                // Initial or Invalid default value
                yAxisInitialValue = axisOptions.isEmpty() ? "" : axisOptions.getFirst();
                // Writing the corrected value back keeps the cursors' property in step with what
                // the choice box shows.
                commonYAxisIdentifierProperty.set( yAxisInitialValue );
            }

            ChoiceBox<String> choiceBox = new ChoiceBox<>();
            // Items are shown with their first letter capitalised. fromString maps text back to an
            // option ignoring case, and unknown text gives an empty string.
            choiceBox.setConverter( new StringConverter<String>()
            {
                @Override public String toString( String object )
                {
                    return Utilities.capitaliseFirstLetter( object );
                }

                @Override public String fromString( String string )
                {
                    return axisOptions
                            .stream()
                            .filter( s -> s.equalsIgnoreCase( string ))
                            .findAny()
                            .orElse( "" );
                }
            } );
            choiceBox.getItems().addAll( axisOptions );
            // With a two-way binding, picking an axis updates the cursors' property, and outside
            // changes to the property show in the box.
            choiceBox.valueProperty().bindBidirectional( commonYAxisIdentifierProperty );
            HBox.setMargin( choiceBox, new Insets( 0, 5, 0, 0 ) );
            container.getChildren().add( choiceBox );

            String helpString = "Set the axis that the horizontal cursor value should maintain as the scaling and vertical zoom changes.";
            InfoCircle helpLabel = new InfoCircle(helpString);
            Node helpLabelNode = helpLabel.createNode();
            container.getChildren().add(helpLabelNode);

            innerVBox.getChildren().add( container );
        }
    }

    //---------------------------------------------------------------------------------------

    private class CursorsTabPopOver
    {
        /**
         * A new popover is created on each config-button click. It holds colour pickers for
         * cursors A to D and a defaults button.
         */
        protected PopOver popOver;
        private   Button  defaultsButton;

        public CursorsTabPopOver()
        {
            buildUI();
        }

        //-----------------------------------------------------------------------------------

        private void buildUI()
        {
            VBox vbox = new VBox();
            vbox.setSpacing( 5 );
            vbox.setPadding( new Insets( 5, 10, 5, 10 ) );
            
            GridPane grid = cursorColoursGrid();
            vbox.getChildren().add( grid );
            
            // The popover closes on Escape or outside clicks, can be detached, and its arrow
            // points up at the config button.
            popOver = new PopOver( vbox );
            popOver.setTitle( "" );
            popOver.setHeaderAlwaysVisible( true );
            popOver.setAnimated( false );
            popOver.setHideOnEscape( true );
            popOver.setDetachable( true );
            popOver.setArrowLocation( PopOver.ArrowLocation.TOP_CENTER );
            popOver.setAutoHide( true );
        }
        
        //-----------------------------------------------------------------------------------
        
        private GridPane cursorColoursGrid()
        {
            GridPane gridPane = new GridPane();
            // Two columns split 75/25 percent: labels on the left, and pickers or the defaults
            // button on the right.
            gridPane.setPrefWidth( 175 );
            gridPane.setHgap( 5 );
            gridPane.setVgap( 2 );
            gridPane.setPadding( new Insets( 2, 2, 12, 0 ) );

            ObservableList<ColumnConstraints> columnConstraints = gridPane.getColumnConstraints();
            
            ColumnConstraints column1 = new ColumnConstraints();
            column1.setPercentWidth( 75 );
            columnConstraints.add( column1 );
            
            ColumnConstraints column2 = new ColumnConstraints();
            column2.setPercentWidth( 25 );
            column2.setHalignment(HPos.RIGHT);
            columnConstraints.add( column2 );

            int rowH = 22;

            ObservableList<RowConstraints> rowConstraints = gridPane.getRowConstraints();
            // One shared constraint fixes five rows at 22 pixels each: four pickers plus the
            // defaults row.
            RowConstraints rowConstraint = new RowConstraints();
            rowConstraint.setPrefHeight( rowH );
            rowConstraint.setMinHeight( rowH );
            rowConstraint.setMaxHeight( rowH );
            rowConstraints.add(rowConstraint);
            rowConstraints.add(rowConstraint);
            rowConstraints.add(rowConstraint);
            rowConstraints.add(rowConstraint);
            rowConstraints.add(rowConstraint);
           
            int row = 0;
            
            // Rows 0 to 3 hold the A to D pickers. row ends at 4, which is the defaults row.
            addColorPicker("Cursor A Color", ColoredElement.CURSOR_A, gridPane, row++ );
            addColorPicker("Cursor B Color", ColoredElement.CURSOR_B, gridPane, row++  );
            addColorPicker("Cursor C Color", ColoredElement.CURSOR_C, gridPane, row++  );
            addColorPicker("Cursor D Color", ColoredElement.CURSOR_D, gridPane, row++  );

            defaultsButton = new Button("Set To Defaults");
            // Clears any custom colours for the four cursors, commits if anything changed, and
            // rechecks whether the button should stay enabled.
            defaultsButton.setOnAction( event0 ->
            {
                colorPropertyProvider.clearElementColors( ColoredElement.CURSOR_A, ColoredElement.CURSOR_B, ColoredElement.CURSOR_C, ColoredElement.CURSOR_D );
                if( colorPropertyProvider.hasUncommittedChanges() )
                    colorPropertyProvider.commit();
                checkIfDefaultColours();
            } );
            
            // The defaults button goes into row 4, below the four pickers.
            gridPane.add(defaultsButton, 0, 4 );
            // An empty label fills column 1 of the defaults row. row is incremented afterwards but
            // not used again.
            gridPane.add(new Label(""), 1, row++ );

            // Sets the button's initial state, so it is disabled when every cursor colour is
            // already the default.
            checkIfDefaultColours();
            
            return gridPane;
        }

        //-----------------------------------------------------------------------------------

        private void checkIfDefaultColours()
        {
            // Enabled only when at least one of the four cursor colours is customised.
            boolean disable = !colorPropertyProvider.hasCustomElementColors( ColoredElement.CURSOR_A, ColoredElement.CURSOR_B, ColoredElement.CURSOR_C, ColoredElement.CURSOR_D );
            defaultsButton.setDisable( disable );
        }
        
        //-----------------------------------------------------------------------------------
        
        private void addColorPicker(String labelText, ColoredElement element, GridPane gridPane, int row )
        {
            // The picker starts at the current colour. Clicking it detaches the popover, so the
            // popover stays open while the picker is in use.
            ObjectProperty<Color> colorProperty = colorPropertyProvider.getElementColorAsProperty( element );
            ColorPicker colorPicker = new ColorPicker( colorProperty.get() );
            colorPicker.setOnMouseClicked(event ->
                popOver.setDetached(true)
            );
            colorPicker.setOnAction( event ->
            {
                // The picked colour is written to the shared property and committed, so labels
                // bound to it recolour at once.
                colorProperty.set( colorPicker.getValue() );
                if( colorPropertyProvider.hasUncommittedChanges() )
                    colorPropertyProvider.commit();
                checkIfDefaultColours();
            } );
            // Keeps the picker in step when the property changes elsewhere, for example after Set
            // To Defaults clears the colours.
            colorProperty.addListener( (obs, oldVal, newVal ) -> colorPicker.setValue( newVal ) );
            gridPane.add(new Label(labelText), 0, row );
            gridPane.add(colorPicker, 1, row );
        }

        //-----------------------------------------------------------------------------------

        public void show( Node owner )
        {
            popOver.show( owner );
        }
    }

    //---------------------------------------------------------------------------------------

    private class ConfigButtonCallback implements Callback<ActionEvent, Void>
    {
        public ConfigButtonCallback() { }

        //-----------------------------------------------------------------------------------
        
        @Override public Void call( ActionEvent param )
        {
            // A new popover is made on every click and anchored to the title's config button. The
            // callback returns null because its type is Void.
            CursorsTabPopOver cursorsTabPopOver = new CursorsTabPopOver(); 
            cursorsTabPopOver.show( tabTitleBox.getConfigButton() );
            return null;
        }
    }

    //---------------------------------------------------------------------------------------
}
//---------------------------------------------------------------------------------------
