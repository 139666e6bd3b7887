/*
 * Draws an editable timing chart of each power source's switching pattern. Each source gets a
 * Power Up chart, a steady-state center segment and a mirrored Power Down chart, and the chart
 * also has shared time axes and scroll bars. ChartLimits holds the extents and visible windows as
 * nanosecond Durations. Whenever one side is zoomed, panned or repositioned, the other side's
 * window is recomputed as its mirror image. Every line, center segment and axis repaints from
 * those limits on its own animation timer once toggleDraw(true) runs, and each SourceLine also
 * records the pixel positions of its pattern edges for its mouse handlers to hit-test. Dragging or
 * double-clicking a timed source turns pixel positions back into delays and lengths, sends
 * proposed values to ChartSourceChangeListener instances on each frame of a drag, and on release
 * writes the result through the controller's setHotSwapConfig.
 */
package breaker.view.hotswap;

import breaker.controller.BreakerController;
import breaker.model.state.GlitchPattern;
import breaker.model.state.PinBounceMode;
import breaker.model.state.SourceState;
import breaker.model.support.SourceType;
import breaker.view.BreakerUIConstants;

import chartUtils.QFontMetrics;
import chartUtils.SpecificKeyDetectionHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import utils.DurationUtils;
import utils.javafx.ColorUtil;
import utils.javafx.DurationTextField;
import utils.javafx.QAnimationTimer;

/**
 * Main Breaker HotSwap Source Pattern Chart
 */
public class SourcePatternChart
{
  //
  // Constants
  //

  public static final String POWER_UP = "Power Up";

  /**
   * These three strings are the choice box items and also the values compared in the mode
   * listener, doRepositionToTimes and repositionScrollbar, so changing one of the texts changes
   * every behaviour keyed on it.
   */
  public static final String POWER_DOWN = "Power Down";

  public static final String POWER_BOTH = "Both";

  /**
   * Light gray at half opacity, shared by the axis rules, the dashed T guides and the hover guide
   * line so they stay fainter than the coloured source traces.
   */
  public static final Color GUIDE_LINE_COLOR =
    Color.color(Color.LIGHTGRAY.getRed(),
                Color.LIGHTGRAY.getGreen(),
                Color.LIGHTGRAY.getBlue(),
                0.5);

  /**
   * Passed to every QAnimationTimer in the chart; each tick calls redraw, which is the main
   * trigger for repaints and for drag proposals sent to listeners.
   */
  public static final double ANIMATION_INTERVAL = 0.05;

  //
  // Fields
  //

  private final VBox outerContainer =
    new VBox(10);

  /**
   * Taken once from the controller in the constructor, which builds one grid row, two SourceLines
   * and one CenterLine per entry; ChartLimits re-reads this same list on every refresh and when
   * computing proposals.
   */
  private final List<SourceState> sourceStates;

  /**
   * Its value is the left edge of the Power Up window in nanoseconds; it is hidden while
   * ChartLimits is in NO_SCROLL mode or while the view shows only Power Down.
   */
  private final ScrollBar powerUpScrollBar;

  /**
   * Mirror of powerUpScrollBar for the Power Down window; hidden in NO_SCROLL mode or while only
   * Power Up is shown.
   */
  private final ScrollBar powerDownScrollBar;

  /**
   * The selected value is one of POWER_UP, POWER_DOWN or POWER_BOTH. It sets the chart column
   * widths, the scroll bar visibility and the chart that typed times apply to.
   */
  private final ChoiceBox<String> chartModeChoiceBox;

  /**
   * Start of the typed time range, paired with locationEndField; a change in either field triggers
   * doRepositionToTimes.
   */
  private final DurationTextField locationStartField;

  private final DurationTextField locationEndField;

  private final BreakerController breakerController;

  /**
   * Holds two entries per source, the Power Up line followed by its Power Down line, in source
   * order; the hover guide handlers and toggleDraw iterate the whole list.
   */
  private final List<SourceLine> sourceLines =
    new ArrayList<>();

  /**
   * One CenterLine per source, in the same order as the grid rows.
   */
  private final List<CenterLine> centerLines =
    new ArrayList<>();

  /**
   * Holds exactly two axes, Power Up then Power Down; the center axis cell is kept separately in
   * xAxisCenterLine.
   */
  private final List<XAxisLine> axisLines =
    new ArrayList<>();

  /**
   * Axis cell under the center column; it is repainted by toggleDraw like the other lines.
   */
  private final XAxisCenterLine xAxisCenterLine;

  /**
   * Single shared time model. Every line reads its fields directly during redraw, and the zoom,
   * pan and go-to actions change it before repositionScrollbar syncs the bars to it.
   */
  private final ChartLimits limits =
    new ChartLimits();

  /**
   * Guards connectKeyListeners so the Escape handler is added to a scene at most once for this
   * chart.
   */
  private boolean keyHandlersConnected =
    false;

  /**
   * Reset when a drag starts and checked on release; if Escape was detected in between, the
   * release discards the drag instead of applying it.
   */
  private final SpecificKeyDetectionHandler escKeyDetectionHandler =
    new SpecificKeyDetectionHandler(KeyCode.ESCAPE);

  /**
   * Receive selection notices, per-frame proposed values during a drag, nulls when a drag ends,
   * and actual power-down delays after each refresh; duplicates are kept and notified once per
   * entry.
   */
  private final List<ChartSourceChangeListener> listeners =
    new ArrayList<>();

  /**
   * True between mouse enter and exit on the grid of lines; plain mouse moves update the guide
   * only while this is set, and a release outside clears the guide.
   */
  private boolean mouseInChart =
    false;

  /**
   * Copy of the drag type of whichever SourceLine is dragging, set on press and cleared in
   * clearDragFields; every line reads it so the hover guide only shows on charts of the same side
   * as the active drag.
   */
  private DragType globalDragType =
    DragType.NOT_DRAGGING;

  //
  // Constructor
  //

  public SourcePatternChart(BreakerController breakerController)
  {
    // Builds, top to bottom, the controls row and then a grid with one row per source, an axis row
    // and a scroll bar row. It ends with refresh(true) so the first view fits the data.
    this.breakerController =
      breakerController;

    //
    // Chart Controls Container
    //

    FlowPane chartControlsPane =
      new FlowPane(10, 10);

    this.chartModeChoiceBox =
      new ChoiceBox<>(FXCollections.observableArrayList(POWER_UP,
                                                        POWER_DOWN,
                                                        POWER_BOTH));
    // Both is the starting mode, matching the initial column constraints, which give both chart
    // columns growth and the center column its fixed width.
    this.chartModeChoiceBox.getSelectionModel().select(POWER_BOTH);
    this.chartModeChoiceBox.setTooltip(new Tooltip("Set whether the chart shows the pattern for Power Up, Power Down or Both"));

    HBox modeContainer =
      new HBox(10,
               new Label("Show"),
               this.chartModeChoiceBox);
    modeContainer.setAlignment(Pos.CENTER_LEFT);
    chartControlsPane.getChildren().add(modeContainer);

    Button zoomInButton =
      new Button();
    Image zoomInImage =
      new Image(getClass().getResource("/application/icons/ic_zoom_in_black_18dp.png").toExternalForm());
    ImageView zoomInImageView =
      new ImageView(zoomInImage);
    zoomInImageView.setFitWidth(20);
    zoomInImageView.setFitHeight(20);
    zoomInButton.setGraphic(zoomInImageView);
    zoomInButton.setOnAction(event ->
    {
      this.limits.zoomIn();
      // Zooming changes the Power Up window and mirrors it to Power Down, so both bars are rebuilt
      // afterwards for their ranges and values to match the new windows.
      repositionScrollbar(true, true);
    });
    zoomInButton.setTooltip(new Tooltip("Zoom the chart in. The Power Up and Power Down charts will zoom in by the same amount"));

    Button zoomOutButton =
      new Button();
    Image zoomOutImage =
      new Image(getClass().getResource("/application/icons/ic_zoom_out_black_18dp.png").toExternalForm());
    ImageView zoomOutImageView =
      new ImageView(zoomOutImage);
    zoomOutImageView.setFitWidth(20);
    zoomOutImageView.setFitHeight(20);
    zoomOutButton.setGraphic(zoomOutImageView);
    zoomOutButton.setOnAction(event ->
    {
      this.limits.zoomOut();
      // Same resync as for zooming in; after a zoom out past the extents updateScrollMode has set
      // NO_SCROLL, so both bars end up hidden.
      repositionScrollbar(true, true);
    });
    zoomOutButton.setTooltip(new Tooltip("Zoom the chart out. The Power Up and Power Down charts will zoom out by the same amount"));

    Button fitToDataButton =
      new Button();
    Image fitToDataImage =
      new Image(getClass().getResource("/application/icons/fit_width_24dp_000000_FILL0_wght400_GRAD0_opsz24.png").toExternalForm());
    ImageView fitToDataImageView =
      new ImageView(fitToDataImage);
    fitToDataImageView.setFitWidth(20);
    fitToDataImageView.setFitHeight(20);
    fitToDataButton.setGraphic(fitToDataImageView);
    fitToDataButton.setOnAction(event ->
    {
      // fitToData sets the windows to the extents and the mode to NO_SCROLL, so
      // repositionScrollbar then hides both bars.
      this.limits.fitToData();
      repositionScrollbar(true, true);
    });
    fitToDataButton.setTooltip(new Tooltip("Fit the chart to the extent of the source times"));

    HBox zoomControlsContainer =
      new HBox(10,
               zoomInButton,
               zoomOutButton,
               fitToDataButton);
    zoomControlsContainer.setAlignment(Pos.CENTER_LEFT);
    chartControlsPane.getChildren().add(zoomControlsContainer);

    String locationTooltipText =
      "Reposition the chart to the specified times. If the view mode currently " +
      "shows both Power Up and Power Down, then this will represent times in Power Up chart.";
    // The callback ignores the parsed duration and rereads both fields, so the range applies as
    // soon as the second field holds a valid, different value.
    this.locationStartField =
      new DurationTextField(duration -> doRepositionToTimes(), true, true);
    this.locationStartField.setTooltip(locationTooltipText);
    this.locationEndField =
      new DurationTextField(duration -> doRepositionToTimes(), true, true);
    this.locationEndField.setTooltip(locationTooltipText);

    HBox locationContainer =
      new HBox(10,
               new Label("Show between"),
               this.locationStartField.getNode(),
               new Label("and"),
               this.locationEndField.getNode());
    locationContainer.setAlignment(Pos.CENTER_LEFT);
    chartControlsPane.getChildren().add(locationContainer);

    this.outerContainer.getChildren().add(chartControlsPane);

    //
    // Grab sources from the Controller
    //

    this.sourceStates =
      breakerController.getBreakerState().getSourceStates();

    //
    // Chart Lines Container
    //

    GridPane chartLinesContainer =
      new GridPane();
    // Grid columns are fixed as 0 for name labels, 1 for the Power Up chart, 2 for the center
    // segment and 3 for the Power Down chart; the axis and scroll bar rows added later rely on the
    // same indices.
    ColumnConstraints labelColumnConstraints =
      new ColumnConstraints();
    labelColumnConstraints.setHgrow(Priority.NEVER);
    chartLinesContainer.getColumnConstraints().add(labelColumnConstraints);
    ColumnConstraints powerUpChartColumnConstraints =
      new ColumnConstraints();
    powerUpChartColumnConstraints.setHgrow(Priority.ALWAYS);
    chartLinesContainer.getColumnConstraints().add(powerUpChartColumnConstraints);
    // Width in pixels of the center column while both charts show; the mode listener drops its
    // preferred width to zero in single-chart modes and restores it for Both.
    int centerLineWidth =
      44;
    ColumnConstraints centerLineConstraints =
      new ColumnConstraints();
    centerLineConstraints.setHgrow(Priority.NEVER);
    centerLineConstraints.setPrefWidth(centerLineWidth);
    centerLineConstraints.setMinWidth(centerLineWidth);
    chartLinesContainer.getColumnConstraints().add(centerLineConstraints);
    ColumnConstraints powerDownChartColumnConstraints =
      new ColumnConstraints();
    powerDownChartColumnConstraints.setHgrow(Priority.ALWAYS);
    chartLinesContainer.getColumnConstraints().add(powerDownChartColumnConstraints);

    // Collapses a hidden chart column by giving it zero preferred width and no growth, and gives a
    // shown column computed width with ALWAYS growth. requestLayout followed by layout() applies
    // the new widths at once, and the bound canvas widths follow.
    this.chartModeChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
    {
      switch (newValue)
      {
        case POWER_UP ->
        {
          // Show only power up chart
          powerUpChartColumnConstraints.setPrefWidth(-1);
          powerUpChartColumnConstraints.setHgrow(Priority.ALWAYS);
          centerLineConstraints.setPrefWidth(0);
          powerDownChartColumnConstraints.setPrefWidth(0);
          powerDownChartColumnConstraints.setHgrow(Priority.NEVER);
          chartLinesContainer.requestLayout();
          chartLinesContainer.layout();
        }
        case POWER_DOWN ->
        {
          // Show only power down chart
          powerUpChartColumnConstraints.setPrefWidth(0);
          powerUpChartColumnConstraints.setHgrow(Priority.NEVER);
          centerLineConstraints.setPrefWidth(0);
          powerDownChartColumnConstraints.setPrefWidth(-1);
          powerDownChartColumnConstraints.setHgrow(Priority.ALWAYS);
          chartLinesContainer.requestLayout();
          chartLinesContainer.layout();
        }
        case POWER_BOTH ->
        {
          // Show power up and power down charts

          // Resetting hgrow property and widths here will ensure the right amount of space
          // is given to the power down chart column when appearing again:
          powerDownChartColumnConstraints.setPrefWidth(0);
          powerDownChartColumnConstraints.setHgrow(Priority.NEVER);
          centerLineConstraints.setPrefWidth(0);
          centerLineConstraints.setMinWidth(0);
          powerUpChartColumnConstraints.setPrefWidth(0);
          powerUpChartColumnConstraints.setHgrow(Priority.NEVER);
          chartLinesContainer.requestLayout();
          chartLinesContainer.layout();

          powerUpChartColumnConstraints.setPrefWidth(-1);
          powerUpChartColumnConstraints.setHgrow(Priority.ALWAYS);
          centerLineConstraints.setPrefWidth(centerLineWidth);
          centerLineConstraints.setMinWidth(centerLineWidth);
          powerDownChartColumnConstraints.setPrefWidth(-1);
          powerDownChartColumnConstraints.setHgrow(Priority.ALWAYS);
          chartLinesContainer.requestLayout();
          chartLinesContainer.layout();
        }
      }

      // refresh(false) recomputes extents and rebuilds the scroll bars, whose visibility depends
      // on the new mode, without refitting the current window.
      refresh(false);
    });

    // Starts at -1 so the first label always wins; with no sources it stays -1, which JavaFX reads
    // as USE_COMPUTED_SIZE when set as the label column's minimum width.
    double largestLabelColumWidth =
      -1.0;
    // Row height in pixels shared by labels, chart lines and the axis row; inside each line the
    // high level sits at y 5.5 and the low level at 24.5.
    int sourceLineHeight =
      30;
    int row =
      0;
    for (SourceState sourceState : this.sourceStates)
    {
      String name =
        sourceState.getDisplayName();
      Label nameLabel =
        new Label(name);

      int iconWidth =
        15;
      // Non-timed sources get a lock icon to the right of the name. Their SourceLines install no
      // press, drag or double-click handlers, so the icon marks rows that cannot be edited here.
      if (sourceState.getSourceType() != SourceType.TIMED)
      {
        Image settingsImage =
          new Image(getClass().getResource("/application/icons/outline_lock_white_18dp.png").toExternalForm());
        ImageView imageView =
          new ImageView(settingsImage);
        imageView.setFitWidth(iconWidth);
        imageView.setFitHeight(iconWidth);
        nameLabel.setGraphic(imageView);
        nameLabel.setContentDisplay(ContentDisplay.RIGHT);
      }

      nameLabel.setMinHeight(sourceLineHeight);
      nameLabel.setMaxHeight(sourceLineHeight);
      nameLabel.setPrefHeight(sourceLineHeight);
      // The text colour matches the source's trace colour. It is set both as a text fill and as an
      // inline -fx-text-fill, and inline styles take precedence over stylesheet rules.
      Color lineColor =
        getLineColor(sourceState);
      nameLabel.setTextFill(lineColor);
      nameLabel.setStyle("-fx-font-weight : bold; " +
        "-fx-text-fill: " + ColorUtil.toWebColor(lineColor) + ";");
      double rightPadding =
        10.0;
      nameLabel.setPadding(new Insets(0, rightPadding, 0, 0));
      // Every label reserves room for text, padding, icon and two graphic gaps, with or without an
      // icon. Example: a 60 px name, 10 px padding, 15 px icon and the default 4 px gap give 60 +
      // 10 + 15 + 8 = 93 px.
      double computedWidth =
        QFontMetrics.computeStringWidth(nameLabel.getFont(), name) +
          rightPadding + iconWidth + (2 * nameLabel.getGraphicTextGap());
      largestLabelColumWidth =
        Math.max(largestLabelColumWidth, computedWidth);

      // Each source row gets its own SourceLine for each side plus a CenterLine, all sharing the
      // row height and the source's colour.
      SourceLine powerUpLine =
        new SourceLine(sourceLineHeight, sourceState, ChartType.POWER_UP);
      CenterLine centerLine =
        new CenterLine(sourceLineHeight, sourceState);
      SourceLine powerDownLine =
        new SourceLine(sourceLineHeight, sourceState, ChartType.POWER_DOWN);
      this.sourceLines.add(powerUpLine);
      this.centerLines.add(centerLine);
      this.sourceLines.add(powerDownLine);

      RowConstraints rowConstraints =
        new RowConstraints();
      rowConstraints.setVgrow(Priority.NEVER);
      chartLinesContainer.getRowConstraints().add(rowConstraints);
      // addRow places the four nodes in columns 0 to 3 of this row, so each source's label, Power
      // Up line, center segment and Power Down line line up horizontally.
      chartLinesContainer.addRow(row++,
                                 nameLabel,
                                 powerUpLine.getPane(),
                                 centerLine.getPane(),
                                 powerDownLine.getPane());
    }

    // The widest computed label sets the label column's minimum width, so no name is squeezed when
    // the chart columns grow.
    labelColumnConstraints.setMinWidth(largestLabelColumWidth);

    chartLinesContainer.setOnMouseEntered(event ->
    {
      this.mouseInChart =
        true;
    });
    chartLinesContainer.setOnMouseExited(event ->
    {
      this.mouseInChart =
        false;
      // An x of -1 hides the guide on every line, because SourceLine.redraw draws it only when its
      // pane-local x lies strictly between 0 and the canvas width.
      this.sourceLines.forEach(line -> line.setDragGuideX(-1));
    });
    // The event x is in grid coordinates. Each SourceLine subtracts its own pane's layoutX, so one
    // x puts the guide in whichever chart column the mouse is over and falls out of range in the
    // others.
    chartLinesContainer.setOnMouseMoved(event ->
    {
      if (this.mouseInChart)
      {
        double x =
          event.getX();
        this.sourceLines.forEach(line -> line.setDragGuideX(x));
      }
    });
    // Updates the guide during drags without checking mouseInChart, so the guide keeps following a
    // drag after it leaves the grid.
    chartLinesContainer.setOnMouseDragged(event ->
    {
      double x =
        event.getX();
      this.sourceLines.forEach(line -> line.setDragGuideX(x));
    });
    // A release outside the grid clears the guide that the drag handler kept updating; a release
    // inside leaves it for the next mouse move.
    chartLinesContainer.setOnMouseReleased(event ->
    {
      if (!this.mouseInChart)
      {
        this.sourceLines.forEach(line -> line.setDragGuideX(-1));
      }
    });

    // After the loop, row equals the number of sources, so the axes sit directly under the last
    // source row in the chart columns.
    XAxisLine powerUpXAxisLine =
      new XAxisLine(sourceLineHeight, ChartType.POWER_UP);
    // The axis pane is read through the field directly, and it goes into column 1 under the Power
    // Up charts.
    chartLinesContainer.add(powerUpXAxisLine.xAxisContainer, 1, row);
    this.axisLines.add(powerUpXAxisLine);

    this.xAxisCenterLine =
      new XAxisCenterLine(sourceLineHeight);
    chartLinesContainer.add(this.xAxisCenterLine.getPane(), 2, row);

    XAxisLine powerDownXAxisLine =
      new XAxisLine(sourceLineHeight, ChartType.POWER_DOWN);
    chartLinesContainer.add(powerDownXAxisLine.xAxisContainer, 3, row);
    this.axisLines.add(powerDownXAxisLine);

    // Moves to the row below the axes, which holds the two scroll bars.
    row++;

    this.powerUpScrollBar =
      new ScrollBar();
    this.powerUpScrollBar.setOrientation(Orientation.HORIZONTAL);
    this.powerUpScrollBar.setVisible(false);
    // The new value is a window start in nanoseconds. panToTime clamps it into the Power Up
    // extents and mirrors the Power Down window, and then only the Power Down bar is rebuilt here.
    this.powerUpScrollBar.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) ->
    {
      this.limits.panToTime(Duration.ofNanos(((Number)newValue).longValue()), ChartType.POWER_UP);
      repositionScrollbar(false, true);
    });
    this.powerDownScrollBar =
      new ScrollBar();
    this.powerDownScrollBar.setOrientation(Orientation.HORIZONTAL);
    this.powerDownScrollBar.setVisible(false);
    // Mirror of the Power Up listener: it pans the Power Down window and rebuilds only the Power
    // Up bar.
    this.powerDownScrollBar.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) ->
    {
      this.limits.panToTime(Duration.ofNanos(((Number)newValue).longValue()), ChartType.POWER_DOWN);
      repositionScrollbar(true, false);
    });
    chartLinesContainer.add(this.powerUpScrollBar, 1, row);
    chartLinesContainer.add(this.powerDownScrollBar, 3, row);

    Tooltip.install(chartLinesContainer,
                    new Tooltip("Double click to change source Power Up/Down delay. " +
                                       "Drag within a pattern to change delay. Drag from the right edge on Power Up or left edge on Power Down " +
                                       "to change the length while in Simple or User mode. Not all sources can be changed"));
    this.outerContainer.getChildren().add(chartLinesContainer);

    // The first pass fits the windows to the data extents; later refresh calls pass false to keep
    // the user's zoom.
    refresh(true);
  }

  //
  // Getters
  //

  public Node getNode()
  {
    // Returns the VBox holding the controls row and the chart grid, which is the only node a
    // caller needs to place.
    return this.outerContainer;
  }

  //
  // Other Methods
  //

  public void connectKeyListeners(Stage stage)
  {
    // Requires a stage whose scene exists. The handler is registered for both pressed and released
    // key events on the scene, and reset clears any Escape seen before the connection.
    if (!this.keyHandlersConnected)
    {
      stage.getScene().addEventHandler(KeyEvent.KEY_PRESSED, this.escKeyDetectionHandler);
      stage.getScene().addEventHandler(KeyEvent.KEY_RELEASED, this.escKeyDetectionHandler);
      this.escKeyDetectionHandler.reset();
      this.keyHandlersConnected =
        true;
    }
  }

  public void refresh(boolean firstPass)
  {
    // Delegates to ChartLimits.refresh. Pass true only to refit the window to the data and false
    // to keep the current zoom and position.
    this.limits.refresh(firstPass);
  }

  public void addChartSourceChangeListener(ChartSourceChangeListener listener)
  {
    // No duplicate check: the same listener added twice is notified twice for every event.
    this.listeners.add(listener);
  }

  private void notifyAllSourceSelectedListeners(SourceState sourceState)
  {
    // Called on both press and click of editable chart lines and timed center segments, so a
    // single click notifies each listener at least twice.
    this.listeners
      .forEach(listener -> listener.notifySourceSelected(sourceState));
  }

  private void notifyAllSourceChangeDelayListeners(SourceState sourceState,
                                                   Duration proposedDuration)
  {
    // Sent on every animation frame during a delay drag with the proposed initial delay, and with
    // null from clearDragFields to withdraw the proposal.
    this.listeners
      .forEach(listener -> listener.notifyProposedDelay(sourceState, proposedDuration));
  }

  private void notifyAllSourceChangeLengthListeners(SourceState sourceState,
                                                    Duration proposedDuration)
  {
    // Sent on every frame during a length drag with the proposed length, clamped at zero, and with
    // null when the drag ends.
    this.listeners
      .forEach(listener -> listener.notifyProposedLength(sourceState, proposedDuration));
  }

  private void notifyAllSourceChangePowerDownDelayListeners(SourceState sourceState,
                                                            Duration proposedDuration)
  {
    // Carries the power-down delay that getProposedPowerDownDelay computes for the proposed
    // change, or null when the drag ends.
    this.listeners
      .forEach(listener -> listener.notifyProposedPowerDownDelay(sourceState, proposedDuration));
  }

  private void notifyAllSourceProposedOtherSourceDelayChange(SourceState sourceState,
                                                             Duration proposedDelta)
  {
    // Carries the delay shift previewed for other timed sources when a Power Down delay drag
    // passes the power-down origin; null means no shift.
    this.listeners
      .forEach(listener -> listener.notifyProposedOtherSourceDelayChange(sourceState, proposedDelta));
  }

  public void toggleDraw(boolean draw)
  {
    // Starts or stops every animation timer in the chart. While they are stopped, nothing repaints
    // except an axis line on a width change, and drag previews and proposals pause with them.
    this.sourceLines.forEach(line -> line.toggleLineDraw(draw));
    this.axisLines.forEach(xAxisLine -> xAxisLine.toggleLineDraw(draw));
    this.centerLines.forEach(centerLine -> centerLine.toggleLineDraw(draw));
    this.xAxisCenterLine.toggleLineDraw(draw);
  }

  /**
   * Runs when either location field changes. Nothing happens until both fields hold different durations. In
   * Both mode the times are read on the Power Up chart.
   */
  private void doRepositionToTimes()
  {
    Duration startTime =
      this.locationStartField.getDuration();
    Duration endTime =
      this.locationEndField.getDuration();
    if ((startTime != null) && (endTime != null) && !startTime.equals(endTime))
    {
      String chartMode =
        getChartModeChoiceBoxValue();
      // Typed times go to the Power Up chart in both Power Up and Both modes and to the Power Down
      // chart only in Power Down mode; each goToTimes call then mirrors the other side.
      if (chartMode.equals(POWER_UP) ||
          chartMode.equals(POWER_BOTH))
      {
        this.limits.goToTimesPowerUp(startTime, endTime);
      }
      else
      {
        this.limits.goToTimesPowerDown(startTime, endTime);
      }

      // Both bars are rebuilt because either goToTimes call moves both windows and may change the
      // scroll mode.
      repositionScrollbar(true, true);
    }
  }

  private String getChartModeChoiceBoxValue()
  {
    return this.chartModeChoiceBox.getValue();
  }

  /**
   * Maps each window onto its ScrollBar in nanoseconds: the minimum is the chart's minimum extent,
   * the maximum is the maximum extent less the window width, and the value is the window start.
   * Example: extents -3 ms to 33 ms and a window of 6 to 24 ms give min -3e6, max 15e6 and value
   * 6e6.
   */
  private void repositionScrollbar(boolean powerUp, boolean powerDown)
  {
    if (powerUp)
    {
      if (this.limits.scrollMode == ScrollMode.NO_SCROLL)
      {
        this.powerUpScrollBar.setVisible(false);
      }
      else
      {
        // A bar stays hidden when its chart column is collapsed, even while the window is
        // scrollable.
        boolean visible =
          !getChartModeChoiceBoxValue().equals(POWER_DOWN);
        this.powerUpScrollBar.setVisible(visible);
        long startTimeNanos =
          this.limits.powerUpWindowMin.toNanos();
        long windowDurationNanos =
          this.limits.powerUpWindowMax.minus(this.limits.powerUpWindowMin).toNanos();
        long scrollMinNanos =
          this.limits.powerUpChartMinimumExtent.toNanos();
        long maxExtentNanos =
          this.limits.powerUpChartMaximumExtent.toNanos();
        long scrollMaxNanos =
          maxExtentNanos - windowDurationNanos;

        // Arrow clicks and track clicks both step by half a window width.
        this.powerUpScrollBar.setUnitIncrement(windowDurationNanos / 2.0);
        this.powerUpScrollBar.setBlockIncrement(windowDurationNanos / 2.0);
        this.powerUpScrollBar.setMin(scrollMinNanos);
        this.powerUpScrollBar.setMax(scrollMaxNanos);
        // The thumb size is half the window duration measured against the max minus min range.
        // Example: an 18 ms window gives 9e6 against a range of 18e6.
        long visibleAmount =
          windowDurationNanos / 2;
        this.powerUpScrollBar.setVisibleAmount(visibleAmount);
        // Setting the value fires this bar's own listener whenever the value changes, which pans
        // to this same start and rebuilds the other bar.
        this.powerUpScrollBar.setValue(startTimeNanos);
      }
    }

    if (powerDown)
    {
      if (this.limits.scrollMode == ScrollMode.NO_SCROLL)
      {
        this.powerDownScrollBar.setVisible(false);
      }
      else
      {
        boolean visible =
          !getChartModeChoiceBoxValue().equals(POWER_UP);
        this.powerDownScrollBar.setVisible(visible);

        // Same mapping for the Power Down window; after a Power Up pan its start is the mirror of
        // the Power Up end.
        long startTimeNanos =
          this.limits.powerDownWindowMin.toNanos();
        long windowDurationNanos =
          this.limits.powerDownWindowMax.minus(this.limits.powerDownWindowMin).toNanos();
        long scrollMinNanos =
          this.limits.powerDownChartMinimumExtent.toNanos();
        long maxExtentNanos =
          this.limits.powerDownChartMaximumExtent.toNanos();
        long scrollMaxNanos =
          maxExtentNanos - windowDurationNanos;

        this.powerDownScrollBar.setUnitIncrement(windowDurationNanos / 2.0);
        this.powerDownScrollBar.setBlockIncrement(windowDurationNanos / 2.0);
        this.powerDownScrollBar.setMin(scrollMinNanos);
        this.powerDownScrollBar.setMax(scrollMaxNanos);
        long visibleAmount =
          windowDurationNanos / 2;
        this.powerDownScrollBar.setVisibleAmount(visibleAmount);
        this.powerDownScrollBar.setValue(startTimeNanos);
      }
    }
  }

  /**
   * The colour is picked by source index from SOURCE_COLORS, and any index past the end of that
   * list falls back to white. Labels, chart lines and center segments all use this method, so a
   * source keeps one colour across its row.
   */
  public static Color getLineColor(SourceState sourceState)
  {
    if (sourceState.getIndex() < BreakerUIConstants.SOURCE_COLORS.size())
    {
      return BreakerUIConstants.SOURCE_COLORS.get(sourceState.getIndex());
    }
    else
    {
      return Color.WHITE;
    }
  }

  //
  // Inner Classes
  //

  private enum ScrollMode
  {
    //
    // Enumerated Values
    //

    NO_SCROLL, SCROLLABLE

  }

  /**
   * Time model shared by all lines. Extents are each chart's scrollable range and windows are the
   * visible part, both measured as Durations from the power-up origin T0. Power Down uses the same
   * timescale, but its delays count leftwards from powerDownZeroEquivalent, and its window is
   * recomputed as the mirror of the Power Up window whenever one side moves.
   */
  private class ChartLimits
  {
    //
    // Constants
    //

    private static final double INWARD_ZOOM_FRACTION =
      0.5;

    /**
     * Zoom in removes half the window width about the center, and zoom out adds a full width about
     * the center. So from a window of width w, zoom in gives w / 2 and zoom out gives 2w, and one
     * zoom out undoes one zoom in, apart from rounding.
     */
    private static final double OUTWARD_ZOOM_FRACTION =
      1.0;

    //
    // Fields
    //

    private ScrollMode scrollMode =
      ScrollMode.NO_SCROLL;

    /**
     * Extents are set only by refresh. The minimum is minus 10 percent of the longest pattern end
     * and the maximum is that end plus 10 percent, and the values are the same for both charts.
     */
    private Duration powerUpChartMinimumExtent =
      Duration.ZERO;

    private Duration powerUpChartMaximumExtent =
      Duration.ZERO;

    private Duration powerDownChartMinimumExtent =
      Duration.ZERO;

    private Duration powerDownChartMaximumExtent =
      Duration.ZERO;

    /**
     * Visible Power Up window. Its width sets the pixel scale in every redraw, and fitToData sets
     * it equal to the extents.
     */
    private Duration powerUpWindowMin =
      Duration.ZERO;

    private Duration powerUpWindowMax =
      Duration.ZERO;

    /**
     * Visible Power Down window, recomputed from the Power Up window by zoom, pan and
     * goToTimesPowerUp, and the source of the Power Up window after Power Down pans and
     * goToTimesPowerDown.
     */
    private Duration powerDownWindowMin =
      Duration.ZERO;

    private Duration powerDownWindowMax =
      Duration.ZERO;

    /**
     * The latest pattern end T1 over enabled timed sources, without the 10 percent margin. It is
     * the right dashed guide on Power Up lines and the T1 label on the Power Up axis.
     */
    private Duration powerUpTMax =
      Duration.ZERO;

    /**
     * Holds the same value as powerUpTMax. On Power Down lines it is the time where delays start
     * counting leftwards: a delay d puts the pattern end at this time minus d.
     */
    private Duration powerDownZeroEquivalent =
      Duration.ZERO;

    /**
     * For each enabled timed source, the gap between its pattern end and the longest end. refresh
     * rebuilds it, and drawNoneMode reads it to place the Power Down step.
     */
    private final Map<SourceState, Duration> powerDownDelays =
      new HashMap<>();

    //
    // Other Methods
    //

    public void refresh(boolean firstPass)
    {
      // Cleared first so sources that are now disabled or not timed lose their entries.
      this.powerDownDelays.clear();

      // Keeps every enabled TIMED source whatever its bounce mode; the bounce mode only decides
      // below whether the length counts.
      List<SourceState> timedBouncedSourceStates =
        SourcePatternChart.this.sourceStates
          .stream()
          .filter(sourceState -> sourceState.isEnabled() && sourceState.getSourceType() == SourceType.TIMED)
          .toList();
      // Each pattern ends at delay plus length, with the length counted as zero when bouncing is
      // off or the length is unset. Example: A with delay 10 ms and length 20 ms, and B with delay
      // 5 ms and no bounce, end at 30 ms and 5 ms, so the longest is 30 ms; with no matching
      // source it is zero.
      Duration longestBouncedPowerUp =
        timedBouncedSourceStates
          .stream()
          .map(sourceState ->
          {
            Duration length =
              sourceState.getLength();
            if ((sourceState.getPinBounceMode() == PinBounceMode.NONE) ||
                (length == null))
            {
              length =
                Duration.ZERO;
            }
            return sourceState.getInitialDelay().plus(length);
          })
          .max(Duration::compareTo)
          .orElse(Duration.ZERO);
      // Each delay is how far the source ends before the longest one. In the example above A gets
      // 0 and B gets 25 ms, which is where B's Power Down step sits to the right of T0.
      timedBouncedSourceStates
        .forEach(sourceState ->
        {
          Duration length =
            sourceState.getLength();
          if ((sourceState.getPinBounceMode() == PinBounceMode.NONE) ||
              (length == null))
          {
            length =
              Duration.ZERO;
          }
          Duration delay =
            longestBouncedPowerUp.minus(sourceState.getInitialDelay().plus(length));
          this.powerDownDelays.put(sourceState, delay);
        });

      // All four timing fields come from the same longest end, which keeps both charts on equal
      // extents, the condition the window mirroring relies on.
      this.powerUpChartMaximumExtent =
        longestBouncedPowerUp;
      this.powerDownChartMaximumExtent =
        longestBouncedPowerUp;
      this.powerDownZeroEquivalent =
        longestBouncedPowerUp;
      this.powerUpTMax =
        longestBouncedPowerUp;

      // Ensure a small amount of space for display if all sources are disabled:
      if (this.powerUpChartMaximumExtent.isZero())
      {
        this.powerUpChartMaximumExtent =
          Duration.ofMillis(100L);
      }
      if (this.powerDownChartMaximumExtent.isZero())
      {
        this.powerDownChartMaximumExtent =
          Duration.ofMillis(100L);
      }

      // Both minima restart from zero on each refresh before the margin is subtracted, so margins
      // from earlier refreshes do not build up.
      this.powerUpChartMinimumExtent =
        Duration.ZERO;
      this.powerDownChartMinimumExtent =
        Duration.ZERO;

      // Add 10% but into whole nanos
      Duration tenPercentDuration =
        this.powerUpChartMaximumExtent.dividedBy(10L);
      // Example: a longest end of 30 ms gives a 3 ms margin and extents of -3 ms to 33 ms; with
      // all sources disabled, the 100 ms fallback gives -10 ms to 110 ms.
      this.powerUpChartMinimumExtent =
        this.powerUpChartMinimumExtent.minus(tenPercentDuration);
      this.powerUpChartMaximumExtent =
        this.powerUpChartMaximumExtent.plus(tenPercentDuration);

      // Add 10% but into whole nanos
      tenPercentDuration =
        this.powerDownChartMaximumExtent.dividedBy(10L);
      this.powerDownChartMinimumExtent =
        this.powerDownChartMinimumExtent.minus(tenPercentDuration);
      this.powerDownChartMaximumExtent =
        this.powerDownChartMaximumExtent.plus(tenPercentDuration);

      // Only the first pass snaps the window to the extents. Later refreshes keep the user's
      // window even if the extents moved, and only the scroll mode follows the change.
      if (firstPass)
      {
        fitToData();
      }

      // The scroll mode must be recomputed before repositionScrollbar, which hides or shows the
      // bars according to it.
      updateScrollMode();

      repositionScrollbar(true, true);

      // Notify for simple delayed State:
      this.powerDownDelays
        .forEach((sourceState, duration) ->
        {
          // Every entry is an enabled TIMED source by construction, so each listener hears the
          // actual power-down delay of every such source after each refresh.
          if (sourceState.getSourceType() == SourceType.TIMED)
          {
            SourcePatternChart.this.listeners
              .forEach(listener -> listener.notifyActualPowerDownDelay(sourceState, duration));
          }
        });
    }

    /**
     * Scrolling is on when either chart's extent reaches past its window on either side. A window
     * at or beyond the extents on all four sides, as after fitToData or a large zoom out, turns it
     * off.
     */
    private void updateScrollMode()
    {
      boolean scrollOn =
        (this.powerUpChartMinimumExtent.compareTo(this.powerUpWindowMin) < 0) ||
       (this.powerUpChartMaximumExtent.compareTo(this.powerUpWindowMax) > 0) ||
         (this.powerDownChartMinimumExtent.compareTo(this.powerDownWindowMin) < 0) ||
       (this.powerDownChartMaximumExtent.compareTo(this.powerDownWindowMax) > 0);
      if (scrollOn)
      {
        this.scrollMode =
          ScrollMode.SCROLLABLE;
      }
      else
      {
        this.scrollMode =
          ScrollMode.NO_SCROLL;
      }
    }

    /**
     * Shrinks the Power Up window about its center and derives Power Down as its mirror, without
     * clamping to the extents. Example: a window of -3 to 33 ms has center 15 ms and new half
     * width round((36 - 18) / 2) = 9 ms, giving 6 to 24 ms.
     */
    public void zoomIn()
    {
      Duration currentWindowDuration =
        this.powerUpWindowMax.minus(this.powerUpWindowMin);
      long currentWindowDurationNanos =
        currentWindowDuration.toNanos();
      Duration centerPoint =
        this.powerUpWindowMin.plusNanos(Math.round(currentWindowDurationNanos / 2.0));
      long revisedHalfWidthNanos =
        Math.round((currentWindowDurationNanos - (currentWindowDurationNanos * INWARD_ZOOM_FRACTION)) / 2.0);
      this.powerUpWindowMin =
        centerPoint.minusNanos(revisedHalfWidthNanos);
      this.powerUpWindowMax =
        centerPoint.plusNanos(revisedHalfWidthNanos);
      // The Power Down window starts as far above its minimum extent as the Power Up window ends
      // below its maximum, and ends the same way in reverse. In the example this gives -3 + (33 -
      // 24) = 6 ms to 33 - (6 + 3) = 24 ms.
      this.powerDownWindowMin =
        this.powerDownChartMinimumExtent.plus(this.powerUpChartMaximumExtent.minus(this.powerUpWindowMax));
      this.powerDownWindowMax =
        this.powerDownChartMaximumExtent.minus(this.powerUpWindowMin.minus(this.powerUpChartMinimumExtent));
      updateScrollMode();
    }

    /**
     * Doubles the window about its center. Example: -3 to 33 ms gives a half width of 36 ms and a
     * window of -21 to 51 ms, wider than the extents, so updateScrollMode turns scrolling off.
     */
    public void zoomOut()
    {
      Duration currentWindowDuration =
        this.powerUpWindowMax.minus(this.powerUpWindowMin);
      long currentWindowDurationNanos =
        currentWindowDuration.toNanos();
      Duration centerPoint =
        this.powerUpWindowMin.plusNanos(Math.round(currentWindowDurationNanos / 2.0));
      long revisedHalfWidthNanos =
        Math.round((currentWindowDurationNanos + (currentWindowDurationNanos * OUTWARD_ZOOM_FRACTION)) / 2);
      this.powerUpWindowMin =
        centerPoint.minusNanos(revisedHalfWidthNanos);
      this.powerUpWindowMax =
        centerPoint.plusNanos(revisedHalfWidthNanos);
      this.powerDownWindowMin =
        this.powerDownChartMinimumExtent.plus(this.powerUpChartMaximumExtent.minus(this.powerUpWindowMax));
      this.powerDownWindowMax =
        this.powerDownChartMaximumExtent.minus(this.powerUpWindowMin.minus(this.powerUpChartMinimumExtent));
      updateScrollMode();
    }

    /**
     * Sets both windows equal to their extents and sets NO_SCROLL directly, which matches what
     * updateScrollMode would give for windows equal to the extents.
     */
    public void fitToData()
    {
      this.powerUpWindowMin =
        this.powerUpChartMinimumExtent;
      this.powerUpWindowMax =
        this.powerUpChartMaximumExtent;
      this.powerDownWindowMin =
        this.powerDownChartMinimumExtent;
      this.powerDownWindowMax =
        this.powerDownChartMaximumExtent;
      this.scrollMode =
        ScrollMode.NO_SCROLL;
    }

    /**
     * Orders the bounds, clamps them into the Power Up extents and then mirrors Power Down.
     * Example: typed bounds of 40 ms and 10 ms with extents -3 to 33 ms give a window of 10 to 33
     * ms.
     */
    public void goToTimesPowerUp(Duration minTime,
                                 Duration maxTime)
    {
      Duration resultMin =
        minTime;
      Duration resultMax =
        maxTime;
      // compareTo below 1 means maxTime is not after minTime, so equal bounds are swapped too,
      // which leaves them unchanged.
      if (maxTime.compareTo(minTime) < 1)
      {
        resultMax =
          minTime;
        resultMin =
          maxTime;
      }

      if (resultMin.compareTo(this.powerUpChartMinimumExtent) < 0)
      {
        resultMin =
          this.powerUpChartMinimumExtent;
      }
      if (resultMax.compareTo(this.powerUpChartMaximumExtent) > 0)
      {
        resultMax =
          this.powerUpChartMaximumExtent;
      }

      this.powerUpWindowMin =
        resultMin;
      this.powerUpWindowMax =
        resultMax;
      this.powerDownWindowMin =
        this.powerDownChartMinimumExtent.plus(this.powerUpChartMaximumExtent.minus(this.powerUpWindowMax));
      this.powerDownWindowMax =
        this.powerDownChartMaximumExtent.minus(this.powerUpWindowMin.minus(this.powerUpChartMinimumExtent));
      updateScrollMode();
    }

    /**
     * Same ordering and clamping against the Power Down extents, then the Power Up window is
     * derived as its mirror.
     */
    public void goToTimesPowerDown(Duration minTime,
                                   Duration maxTime)
    {
      Duration resultMin =
        minTime;
      Duration resultMax =
        maxTime;
      if (maxTime.compareTo(minTime) < 1)
      {
        resultMax =
          minTime;
        resultMin =
          maxTime;
      }

      if (resultMin.compareTo(this.powerDownChartMinimumExtent) < 0)
      {
        resultMin =
          this.powerDownChartMinimumExtent;
      }
      if (resultMax.compareTo(this.powerDownChartMaximumExtent) > 0)
      {
        resultMax =
          this.powerDownChartMaximumExtent;
      }

      this.powerDownWindowMin =
        resultMin;
      this.powerDownWindowMax =
        resultMax;
      this.powerUpWindowMin =
        this.powerUpChartMinimumExtent.plus(this.powerDownChartMaximumExtent.minus(this.powerDownWindowMax));
      this.powerUpWindowMax =
        this.powerUpChartMaximumExtent.minus(this.powerDownWindowMin.minus(this.powerDownChartMinimumExtent));
      updateScrollMode();
    }

    /**
     * Moves the chosen chart's window to start at the given time while keeping its width, pushes
     * it back inside the extents and mirrors the other chart. Example: a width of 18 ms, extents
     * of -3 to 33 ms and a time of 20 ms give an end of 38 ms, so the window becomes 15 to 33 ms.
     */
    public void panToTime(Duration time,
                          ChartType chartType)
    {
      switch (chartType)
      {
        case POWER_UP ->
        {
          Duration currentWindowWidth =
            this.powerUpWindowMax.minus(this.powerUpWindowMin);
          if (time.compareTo(this.powerUpChartMinimumExtent) < 0)
          {
            time =
              this.powerUpChartMinimumExtent;
          }
          Duration revisedEnd =
            time.plus(currentWindowWidth);
          // The minimum check runs first, so when the window is wider than the extents the maximum
          // wins and the start lands below the minimum extent.
          if (revisedEnd.compareTo(this.powerUpChartMaximumExtent) > 0)
          {
            revisedEnd =
              this.powerUpChartMaximumExtent;
            time =
              this.powerUpChartMaximumExtent.minus(currentWindowWidth);
          }
          this.powerUpWindowMin =
            time;
          this.powerUpWindowMax =
            revisedEnd;
          this.powerDownWindowMin =
            this.powerDownChartMinimumExtent.plus(this.powerUpChartMaximumExtent.minus(this.powerUpWindowMax));
          this.powerDownWindowMax =
            this.powerDownChartMaximumExtent.minus(this.powerUpWindowMin.minus(this.powerUpChartMinimumExtent));
        }
        case POWER_DOWN ->
        {
          Duration currentWindowWidth =
            this.powerDownWindowMax.minus(this.powerDownWindowMin);
          if (time.compareTo(this.powerDownChartMinimumExtent) < 0)
          {
            time =
              this.powerDownChartMinimumExtent;
          }
          Duration revisedEnd =
            time.plus(currentWindowWidth);
          if (revisedEnd.compareTo(this.powerDownChartMaximumExtent) > 0)
          {
            revisedEnd =
              this.powerDownChartMaximumExtent;
            time =
              this.powerDownChartMaximumExtent.minus(currentWindowWidth);
          }
          this.powerDownWindowMin =
            time;
          this.powerDownWindowMax =
            revisedEnd;
          this.powerUpWindowMin =
            this.powerUpChartMinimumExtent.plus(this.powerDownChartMaximumExtent.minus(this.powerDownWindowMax));
          this.powerUpWindowMax =
            this.powerUpChartMaximumExtent.minus(this.powerDownWindowMin.minus(this.powerDownChartMinimumExtent));
        }
      }
    }

    /**
     * Recomputes the longest pattern end as if the override source had the proposed delay or
     * length, where null means unchanged, and returns how far that source would end before the new
     * longest end. Example: for A with delay 10 ms and length 20 ms and B with delay 5 ms and no
     * bounce, proposing a 2 ms delay for A gives ends of 22 ms and 5 ms, so A's proposed
     * power-down delay is 0.
     */
    private Duration getProposedPowerDownDelay(SourceState overrideSourceState,
                                               Duration proposedPowerUpDelay,
                                               Duration proposedLength)
    {
      List<SourceState> timedBouncedSourceStates =
        SourcePatternChart.this.sourceStates
          .stream()
          .filter(sourceState -> sourceState.isEnabled() && sourceState.getSourceType() == SourceType.TIMED)
          .toList();
      Duration longestBouncedPowerUp =
        timedBouncedSourceStates
          .stream()
          .map(sourceState ->
          {
            Duration initialDelay =
              sourceState.getInitialDelay();
            Duration length =
              sourceState.getLength();
            // Matches the override by identity, so only that exact SourceState instance takes the
            // proposed values.
            if (sourceState == overrideSourceState)
            {
              if (proposedPowerUpDelay != null)
              {
                initialDelay =
                  proposedPowerUpDelay;
              }
              if (proposedLength != null)
              {
                length =
                  proposedLength;
              }
            }
            if ((sourceState.getPinBounceMode() == PinBounceMode.NONE) ||
                (length == null))
            {
              length =
                Duration.ZERO;
            }
            return initialDelay.plus(length);
          })
          .max(Duration::compareTo)
          .orElse(Duration.ZERO);

      // The source's current delay and length are clamped to be non-negative, and the length
      // counts as zero without bouncing; they are used only where no proposal was given.
      Duration currentDelay =
        overrideSourceState.getInitialDelay();
      if ((currentDelay == null) ||
          currentDelay.isNegative())
      {
        currentDelay =
          Duration.ZERO;
      }
      Duration currentLength =
        overrideSourceState.getLength();
      if ((currentLength == null) ||
          currentLength.isNegative() ||
          (overrideSourceState.getPinBounceMode() == PinBounceMode.NONE))
      {
        currentLength =
          Duration.ZERO;
      }
      Duration subtractor =
        (proposedPowerUpDelay != null) ?
          proposedPowerUpDelay : currentDelay;
      subtractor =
        subtractor.plus((proposedLength != null) ?
                          proposedLength : currentLength);

      return longestBouncedPowerUp.minus(subtractor);
    }
  }

  /**
   * Time axis under one chart: a top rule plus tick labels, drawn on a canvas that tracks its
   * pane's width. It reads that chart's window on each redraw and keeps the scale for its scroll
   * handler.
   */
  private class XAxisLine
  {
    //
    // Fields
    //

    private final Canvas canvas;

    /**
     * Read directly by the outer constructor to place the axis in the grid.
     */
    private final Pane xAxisContainer;

    private final double height;

    private final ChartType chartType;

    private final QAnimationTimer animationTimer;

    /**
     * Stays at -1 until the first redraw, and the scroll handler ignores wheel events until then.
     */
    private double pixelsPerNano =
      -1.0;

    //
    // Constructor
    //

    public XAxisLine(double height,
                     ChartType chartType)
    {
      this.chartType = chartType;

      this.xAxisContainer =
        new Pane();
      this.canvas =
        new Canvas();
      this.canvas.widthProperty().bind(this.xAxisContainer.widthProperty());

      this.height =
        height;
      this.canvas.setHeight(this.height);

      this.xAxisContainer.setPrefHeight(height);
      this.xAxisContainer.setMaxHeight(height);
      this.xAxisContainer.setMinHeight(height);

      this.xAxisContainer.getChildren().add(this.canvas);

      // Width changes repaint at once, so a resize shows correctly even while the animation timer
      // is stopped.
      this.canvas.widthProperty().addListener(observable -> redraw());

      // Wheel deltas are in pixels, and dividing by the scale turns them into nanoseconds; the
      // sign flip makes a positive deltaY move the window to earlier times. Example: a deltaY of
      // 40 at 8.33e-6 px/ns pans by about -4.8 ms.
      this.canvas.setOnScroll(event -> {
        if ((this.pixelsPerNano != -1) &&
            (SourcePatternChart.this.limits.scrollMode == ScrollMode.SCROLLABLE))
        {
          long nanoDelta =
            -1L * Math.round(event.getDeltaY() / this.pixelsPerNano);
          Duration targetDuration =
            (chartType == ChartType.POWER_UP) ? SourcePatternChart.this.limits.powerUpWindowMin : SourcePatternChart.this.limits.powerDownWindowMin;
          targetDuration =
            targetDuration.plusNanos(nanoDelta);
          SourcePatternChart.this.limits.panToTime(targetDuration, chartType);
          // Both bars are rebuilt because panToTime moved both windows.
          SourcePatternChart.this.repositionScrollbar(true, true);
          // Consumed so that parent nodes do not also handle this scroll.
          event.consume();
        }
      });

      // Animation Timer
      this.animationTimer =
        new QAnimationTimer(ANIMATION_INTERVAL)
        {
          // Each tick repaints the axis from the current limits, so zooms and pans show up without
          // explicit redraw calls.
          @Override
          public void handleUpdate(long nowNS)
          {
            XAxisLine.this.redraw();
          }
        };
    }

    //
    // Other Methods
    //

    public void toggleLineDraw(boolean draw)
    {
      if (draw)
      {
        this.animationTimer.start();
      }
      else
      {
        this.animationTimer.stop();
      }
    }

    /**
     * Maps the window onto the canvas with half-pixel insets: the left window time lands at x 0.5
     * and the right at width - 1. Example: a width of 301.5 and a window of -3 to 33 ms give 300 /
     * 36e6 = 8.33e-6 px/ns and T0 at 0.5 + 25 = 25.5.
     */
    public void redraw()
    {
      GraphicsContext gc =
        this.canvas.getGraphicsContext2D();
      double width =
        this.canvas.getWidth();

      Duration leftDuration =
        (this.chartType == ChartType.POWER_UP) ? SourcePatternChart.this.limits.powerUpWindowMin : SourcePatternChart.this.limits.powerDownWindowMin;
      Duration rightDuration =
        (this.chartType == ChartType.POWER_UP) ? SourcePatternChart.this.limits.powerUpWindowMax : SourcePatternChart.this.limits.powerDownWindowMax;
      long widthNanos =
        rightDuration.minus(leftDuration).toNanos();
      this.pixelsPerNano =
        (width - 1.5) / widthNanos;
      double timeZeroX =
        0.5 - (this.pixelsPerNano * leftDuration.toNanos());

      // Fixed T0 and T1 marks are labelled only while nothing is scrollable; while scrolling, the
      // labels show the window's own edge times instead.
      boolean showTValues =
        SourcePatternChart.this.limits.scrollMode == ScrollMode.NO_SCROLL;

      // Power Down labels its T1 mark with powerDownZeroEquivalent and Power Up with powerUpTMax,
      // and refresh gives both the same time.
      Duration timeMax =
        (this.chartType == ChartType.POWER_DOWN) ? SourcePatternChart.this.limits.powerDownZeroEquivalent : SourcePatternChart.this.limits.powerUpTMax;
      double timeMaxX =
        timeZeroX + (timeMax.toNanos() * this.pixelsPerNano);

      gc.clearRect(0, 0, width, this.height);

      gc.setStroke(GUIDE_LINE_COLOR);
      gc.strokeLine(0.5, 0.5, width - 1.5, 0.5);

      if (showTValues)
      {
        gc.strokeLine(timeZeroX, 1.5, timeZeroX, 5.5);
        String tZeroText =
          DurationUtils.toText(Duration.ZERO);
        double expectedHeight =
          QFontMetrics.computeStringHeight(gc.getFont(), tZeroText);
        double expectedTextWidth =
          QFontMetrics.computeStringWidth(gc.getFont(), tZeroText) + 5.0;
        gc.strokeText(tZeroText, timeZeroX + 5.0, expectedHeight);
        // With no timed pattern, T1 is zero and its mark would coincide with T0, so the right edge
        // shows the window end instead.
        if (!timeMax.isZero())
        {
          gc.strokeLine(timeMaxX, 1.5, timeMaxX, 5.5);
          String tMaxText =
            DurationUtils.toText(timeMax);
          expectedHeight =
            QFontMetrics.computeStringHeight(gc.getFont(), tMaxText);
          expectedTextWidth =
            QFontMetrics.computeStringWidth(gc.getFont(), tMaxText) + 5.0;
          // The text ends just left of the T1 tick, using the measured width plus 5 px.
          gc.strokeText(tMaxText, timeMaxX - expectedTextWidth, expectedHeight);
        }
        else
        {
          gc.strokeLine(width - 1.5, 1.5, width - 1.5, 5.5);
          String rightText =
            DurationUtils.toText(rightDuration);
          expectedHeight =
            QFontMetrics.computeStringHeight(gc.getFont(), rightText);
          expectedTextWidth =
            QFontMetrics.computeStringWidth(gc.getFont(), rightText) + 5.0;
          gc.strokeText(rightText, width - 1.5 - expectedTextWidth, expectedHeight);
        }
      }
      else
      {
        // Scrolling mode: ticks at both canvas edges, labelled with the window's left and right
        // times.
        gc.strokeLine(0.5, 1.5, 0.5, 5.5);
        gc.strokeLine(width - 1.5, 1.5, width - 1.5, 5.5);
        String leftText =
          DurationUtils.toText(leftDuration);
        double expectedHeight =
          QFontMetrics.computeStringHeight(gc.getFont(), leftText);
        double expectedTextWidth =
          QFontMetrics.computeStringWidth(gc.getFont(), leftText) + 5.0;

        gc.strokeText(leftText, 5.5, expectedHeight);
        String rightText =
          DurationUtils.toText(rightDuration);
        expectedHeight =
          QFontMetrics.computeStringHeight(gc.getFont(), rightText);
        expectedTextWidth =
          QFontMetrics.computeStringWidth(gc.getFont(), rightText) + 5.0;
        gc.strokeText(rightText, width - 1.5 - expectedTextWidth, expectedHeight);
      }
    }
  }

  /**
   * Axis cell under the center column: a dashed rule and, while scrolling is on, double slash
   * marks at both ends, the same marks each CenterLine draws.
   */
  private class XAxisCenterLine
  {
    //
    // Fields
    //

    private final Canvas canvas;

    private final Pane pane;

    private final double height;

    private final Color lineColor;

    private final QAnimationTimer animationTimer;

    //
    // Constructor
    //

    public XAxisCenterLine(double height)
    {
      this.height =
        height;

      this.pane =
        new Pane();
      this.canvas =
        new Canvas();
      this.canvas.widthProperty().bind(this.pane.widthProperty());

      this.canvas.setHeight(this.height);

      this.pane.setPrefHeight(height);
      this.pane.setMaxHeight(height);
      this.pane.setMinHeight(height);
      this.pane.getChildren().add(this.canvas);

      this.lineColor =
        SourcePatternChart.GUIDE_LINE_COLOR;

      // Animation Timer
      this.animationTimer =
        new QAnimationTimer(ANIMATION_INTERVAL)
        {
          @Override
          public void handleUpdate(long nowNS)
          {
            XAxisCenterLine.this.redraw();
          }
        };
    }

    //
    // Getters
    //

    public Pane getPane()
    {
      return this.pane;
    }

    //
    // Other Methods
    //

    public void toggleLineDraw(boolean draw)
    {
      if (draw)
      {
        this.animationTimer.start();
      }
      else
      {
        this.animationTimer.stop();
      }
    }

    /**
     * lineY is fixed at 3.5, so the slashes span y 0.5 to 6.5 across the top rule.
     */
    public synchronized void redraw()
    {
      GraphicsContext gc =
        this.canvas.getGraphicsContext2D();
      double width =
        this.canvas.getWidth();

      gc.clearRect(0, 0, width, this.height);

      gc.setStroke(this.lineColor);
      gc.setLineDashes(new double[]{4, 4});
      double lineY =
        3.5;
      gc.strokeLine(3.5, 0.5, width - 3.5, 0.5);
      gc.setLineDashes(new double[]{});

      if (SourcePatternChart.this.limits.scrollMode != ScrollMode.NO_SCROLL)
      {
        gc.strokeLine(3.5, lineY - 3, 0.5, lineY + 3);
        gc.strokeLine(5.5, lineY - 3, 2.5, lineY + 3);
        gc.strokeLine(width - 0.5, lineY - 3, width - 3.5, lineY + 3);
        gc.strokeLine(width - 2.5, lineY - 3, width - 5.5, lineY + 3);
      }
    }
  }

  /**
   * Steady-state segment for one source between its Power Up and Power Down charts, drawn as a
   * dashed line at the high or low level. A timed source also sends selection on both click and
   * press.
   */
  private class CenterLine
  {
    //
    // Fields
    //

    private final Canvas canvas;

    private final Pane pane;

    private final double height;

    private final SourceState sourceState;

    /**
     * High level y, 5.5 px from the top; zeroPosition is 5.5 px from the bottom, which is 24.5 for
     * a 30 px row.
     */
    private final double onePosition;

    private final double zeroPosition;

    private final Color lineColor;

    private final QAnimationTimer animationTimer;

    //
    // Constructor
    //

    public CenterLine(double height,
                      SourceState sourceState)
    {
      this.height =
        height;
      this.sourceState =
        sourceState;

      this.pane =
        new Pane();
      this.canvas =
        new Canvas();
      this.canvas.widthProperty().bind(this.pane.widthProperty());

      this.canvas.setHeight(this.height);

      this.pane.setPrefHeight(height);
      this.pane.setMaxHeight(height);
      this.pane.setMinHeight(height);
      this.pane.getChildren().add(this.canvas);

      this.onePosition =
        5.5;
      this.zeroPosition =
        height - 5.5;

      this.lineColor =
        SourcePatternChart.getLineColor(sourceState);

      if (sourceState.getSourceType() == SourceType.TIMED)
      {
        this.canvas.setOnMouseEntered(event -> this.pane.setCursor(Cursor.HAND));
        this.canvas.setOnMouseExited(event -> this.pane.setCursor(Cursor.DEFAULT));
        this.canvas.setOnMouseClicked(event ->
        {
          SourcePatternChart.this.notifyAllSourceSelectedListeners(sourceState);
        });
        this.canvas.setOnMousePressed(event ->
        {
          SourcePatternChart.this.notifyAllSourceSelectedListeners(sourceState);
        });
      }

      // Animation Timer
      this.animationTimer =
        new QAnimationTimer(ANIMATION_INTERVAL)
        {
          @Override
          public void handleUpdate(long nowNS)
          {
            CenterLine.this.redraw();
          }
        };
    }

    //
    // Getters
    //

    public Pane getPane()
    {
      return this.pane;
    }

    //
    // Other Methods
    //

    public void toggleLineDraw(boolean draw)
    {
      if (draw)
      {
        this.animationTimer.start();
      }
      else
      {
        this.animationTimer.stop();
      }
    }

    public synchronized void redraw()
    {
      GraphicsContext gc =
        this.canvas.getGraphicsContext2D();
      double width =
        this.canvas.getWidth();
      gc.clearRect(0, 0, width, this.height);

      gc.setStroke(this.lineColor);
      gc.setLineDashes(new double[]{4, 4});
      double lineY =
        this.zeroPosition;
      // Level by type: ALWAYS_OFF low, TIMED high when enabled and low otherwise, IMMEDIATE_CHANGE
      // and ALWAYS_ON high; any other type keeps the low default.
      switch (this.sourceState.getSourceType())
      {
        case ALWAYS_OFF ->
        {
          lineY =
            this.zeroPosition;
        }
        case TIMED ->
        {
          if (this.sourceState.isEnabled())
          {
            lineY =
              this.onePosition;
          }
        }
        case IMMEDIATE_CHANGE, ALWAYS_ON -> lineY =
            this.onePosition;
      }

      gc.strokeLine(3.5, lineY, width - 3.5, lineY);
      gc.setLineDashes(new double[]{});

      // While the view is scrollable, pairs of slashes at both ends of the segment mark the steady
      // state.
      if (SourcePatternChart.this.limits.scrollMode != ScrollMode.NO_SCROLL)
      {
        gc.strokeLine(3.5, lineY - 3, 0.5, lineY + 3);
        gc.strokeLine(5.5, lineY - 3, 2.5, lineY + 3);
        gc.strokeLine(width - 0.5, lineY - 3, width - 3.5, lineY + 3);
        gc.strokeLine(width - 2.5, lineY - 3, width - 5.5, lineY + 3);
      }
    }
  }

  /**
   * One chart cell for one source on one side. Each redraw recomputes the scale, draws guides and
   * the pattern, and stores the pattern's edge x positions. The mouse handlers hit-test those
   * positions and keep the drag position in dragX; the next redraw turns dragX into draggedStart
   * or draggedEnd and sends proposals, and release applies them.
   */
  private class SourceLine
  {
    //
    // Constants
    //

    public static final int GRAB_DISTANCE =
      5;

    //
    // Fields
    //

    private final Canvas canvas;

    private final Pane pane;

    private final double height;

    private final double onePosition;

    private final double zeroPosition;

    private final SourceState sourceState;

    private final ChartType chartType;

    private final Color lineColor;

    private final Color background;

    private final Color guideLineColor;

    private final QAnimationTimer animationTimer;

    /**
     * Hover guide x in grid coordinates, set by the outer mouse handlers; -1 hides it.
     */
    private double dragGuideX =
      -1.0;

    /**
     * This line's own drag state; NOT_DRAGGING also gates the hover cursor and guide.
     */
    private DragType dragType =
      DragType.NOT_DRAGGING;

    /**
     * Pointer x during a drag in canvas pixels, after subtracting dragOffset and clamping; the
     * draw methods use it in place of the stored edge.
     */
    private double dragX =
      -1.0;

    /**
     * Set only when a press lands inside a bouncing pattern, as the distance from the grabbed
     * edge, so the pattern keeps its place under the pointer; null for edge grabs.
     */
    private Double dragOffset =
      null;

    /**
     * Canvas x of time zero, recomputed on every redraw and used to convert pixels back to times.
     */
    private double timeZeroX =
      -1.0;

    /**
     * X of the maximum extent, never left of the right drawing edge; steady lines run to it, and
     * Power Down delay drags and bouncing Power Up length drags are clamped to it.
     */
    private double timeMaxExtentX =
      -1.0;

    /**
     * Starts at -100 so no press or hover can land within GRAB_DISTANCE of an edge before the
     * first draw has stored real positions.
     */
    private double startPeriodX =
      -100.0;

    private double endPeriodX =
      -100.0;

    /**
     * Time from T0 of the dragged left edge, clamped at zero. Only the draw methods fill it while
     * dragging; release reads it and clearDragFields resets it.
     */
    private Duration draggedStart =
      null;

    /**
     * Time from T0 of the dragged right edge, filled and cleared the same way as draggedStart.
     */
    private Duration draggedEnd =
      null;

    /**
     * X of the T1 guide on Power Up lines; -1 on Power Down lines.
     */
    private double powerUpTMaxX =
      -1.0;

    /**
     * X of powerDownZeroEquivalent on Power Down lines, where delays start counting leftwards; -1
     * on Power Up lines.
     */
    private double powerDownRightLimitX =
      -1.0;

    /**
     * Copied on each redraw on Power Down lines and null on Power Up lines; double-click and
     * release on Power Down read this copy.
     */
    private Duration powerDownZeroEquivalent;

    /**
     * X of the minimum extent, never right of the left drawing edge; steady lines start from it.
     */
    private double timeMinExtentX;

    /**
     * Scale in pixels per nanosecond, -1 until the first redraw; the scroll handler ignores wheel
     * events until then.
     */
    private double pixelsPerNano =
      -1.0;

    //
    // Constructor
    //

    public SourceLine(int height,
                      SourceState sourceState,
                      ChartType chartType)
    {
      this.sourceState =
        sourceState;
      this.chartType =
        chartType;

      this.pane =
        new Pane();
      this.canvas =
        new Canvas();
      this.canvas.widthProperty().bind(this.pane.widthProperty());

      this.height =
        height;
      this.canvas.setHeight(this.height);

      this.pane.setPrefHeight(height);
      this.pane.setMaxHeight(height);
      this.pane.setMinHeight(height);
      this.pane.getChildren().add(this.canvas);

      this.lineColor =
        SourcePatternChart.getLineColor(sourceState);
      // The same hue at 30 percent opacity, filled behind the active part of a pattern.
      this.background =
        Color.color(this.lineColor.getRed(),
                    this.lineColor.getGreen(),
                    this.lineColor.getBlue(),
                    0.3);
      this.guideLineColor =
        SourcePatternChart.GUIDE_LINE_COLOR;

      // Only timed sources get press, drag and click handlers; the scroll handler below is
      // installed for every line.
      boolean dragAllowed =
        (sourceState.getSourceType() == SourceType.TIMED);

      this.onePosition =
        5.5;
      this.zeroPosition =
        height - 5.5;

      if (dragAllowed)
      {

        // Selection is sent on every click; a double click also sets a new delay directly from the
        // click position.
        this.canvas.setOnMouseClicked(event ->
        {

          SourcePatternChart.this.notifyAllSourceSelectedListeners(sourceState);

          if (event.getClickCount() == 2)
          {
            // The current length is kept when only the delay changes, and it is sent as zero when
            // bouncing is off.
            Duration currentLength =
              (sourceState.getPinBounceMode() != PinBounceMode.NONE) ?
                sourceState.getLength() : Duration.ZERO;
            // Example on Power Up at 8.33e-6 px/ns with T0 at 25.5: a double click at x 108.8
            // gives 83.3 / 8.33e-6, about 10 ms.
            long nanosFromTimeZero =
              Math.round((event.getX() - this.timeZeroX) / this.pixelsPerNano);
            Duration proposedDelay =
              Duration.ofNanos(nanosFromTimeZero);
            // On Power Down the click marks where the source should stop, counted leftwards from
            // powerDownZeroEquivalent. Example: with an equivalent of 30 ms, a click at 12 ms
            // means a delay of 18 ms.
            if (chartType == ChartType.POWER_DOWN)
            {
              proposedDelay =
                this.powerDownZeroEquivalent.minus(proposedDelay);
            }

            // A negative delay means the click was before T0 on Power Up or past the power-down
            // origin on Power Down. The source is set to zero and every other enabled timed source
            // is pushed later by the overshoot instead. Example: -5 ms gives this source 0 and
            // adds 5 ms to each of the others.
            if (proposedDelay.isNegative())
            {
              Duration otherSourceChanges =
                proposedDelay.negated();
              proposedDelay =
                Duration.ZERO;
              SourcePatternChart.this.breakerController.setHotSwapConfig(sourceState, proposedDelay, currentLength);
              SourcePatternChart.this.sourceStates
                .stream()
                .filter(otherState -> otherState.isEnabled() &&
                  (otherState != sourceState) &&
                  (otherState.getSourceType() == SourceType.TIMED))
                .forEach(otherState ->
                {
                  Duration updatedDelay =
                    otherState.getInitialDelay().plus(otherSourceChanges);
                  Duration existingLength =
                    otherState.getLength();
                  SourcePatternChart.this.breakerController.setHotSwapConfig(otherState, updatedDelay, existingLength);
                });
              // Clearing also withdraws any proposals and resets the cursor after the double
              // click's press and release.
              clearDragFields(sourceState);
            }
            else
            {
              SourcePatternChart.this.breakerController.setHotSwapConfig(sourceState, proposedDelay, currentLength);
              clearDragFields(sourceState);
            }
          }
        });

        this.canvas.setOnMouseEntered(event ->
        {
          // The cursor changes only when idle, so entering or leaving during a drag keeps the drag
          // cursor.
          if (this.dragType == DragType.NOT_DRAGGING)
          {
            this.pane.setCursor(Cursor.HAND);
          }
        });

        this.canvas.setOnMouseExited(event -> {
          if (this.dragType == DragType.NOT_DRAGGING)
          {
            this.pane.setCursor(Cursor.DEFAULT);
          }
        });

        // Only sets the cursor to show what a press here would grab. It shows H_RESIZE at the
        // length edge, which is the end on Power Up and the start on Power Down, and MOVE at the
        // delay edge or inside the pattern. For a non-bouncing source it shows MOVE at the single
        // step.
        this.canvas.setOnMouseMoved(event -> {
          if (this.dragType != DragType.NOT_DRAGGING)
          {
            return;
          }
          double x = event.getX();
          if (sourceState.isEnabled())
          {
            if (this.dragType == DragType.NOT_DRAGGING)
            {
              double currentEndXPeriod =
                this.endPeriodX;
              double currentStartXPeriod =
                this.startPeriodX;
              if (chartType == ChartType.POWER_UP)
              {
                // The length edge is tested first, so on a pattern narrower than two grab
                // distances the length edge wins over the delay edge.
                if ((sourceState.getPinBounceMode() != PinBounceMode.NONE) &&
                    (Math.abs(x - currentEndXPeriod) < GRAB_DISTANCE))
                {
                  this.pane.setCursor(Cursor.H_RESIZE);
                }
                else if ((sourceState.getPinBounceMode() != PinBounceMode.NONE) &&
                  ((Math.abs(x - currentStartXPeriod) < GRAB_DISTANCE) || ((x > currentStartXPeriod) && (x < currentEndXPeriod))))
                {
                  this.pane.setCursor(Cursor.MOVE);
                }
                else if ((sourceState.getPinBounceMode() == PinBounceMode.NONE) &&
                  (Math.abs(x - currentEndXPeriod) < GRAB_DISTANCE))
                {
                  this.pane.setCursor(Cursor.MOVE);
                }
                else
                {
                  this.pane.setCursor(Cursor.HAND);
                }
              }
              else
              {
                if ((sourceState.getPinBounceMode() != PinBounceMode.NONE) &&
                  (Math.abs(x - currentStartXPeriod) < GRAB_DISTANCE))
                {
                  this.pane.setCursor(Cursor.H_RESIZE);
                }
                else if ((sourceState.getPinBounceMode() != PinBounceMode.NONE) &&
                  ((Math.abs(x - currentEndXPeriod) < GRAB_DISTANCE) || ((x > currentStartXPeriod) && (x < currentEndXPeriod))))
                {
                  this.pane.setCursor(Cursor.MOVE);
                }
                else if ((sourceState.getPinBounceMode() == PinBounceMode.NONE) &&
                  (Math.abs(x - currentStartXPeriod) < GRAB_DISTANCE))
                {
                  this.pane.setCursor(Cursor.MOVE);
                }
                else
                {
                  this.pane.setCursor(Cursor.HAND);
                }
              }
            }
          }
        });

        // Press, drag and release handlers share dragType, dragX and dragOffset, so they must run
        // in that order for one gesture.
        this.canvas.setOnMousePressed(event -> doOnMousePressed(sourceState, event));

        this.canvas.setOnMouseDragged(event -> doOnMouseDragged(sourceState, event));

        this.canvas.setOnMouseReleased(event -> doOnMouseReleased(sourceState));
      }

      // Every line, editable or not, pans the window on a wheel scroll, using the same
      // pixel-to-nanosecond conversion as the axis.
      this.canvas.setOnScroll(event -> {
        if ((this.pixelsPerNano != -1) &&
          (SourcePatternChart.this.limits.scrollMode == ScrollMode.SCROLLABLE))
        {
          long nanoDelta =
            -1L * Math.round(event.getDeltaY() / this.pixelsPerNano);
          Duration targetDuration =
            (chartType == ChartType.POWER_UP) ? SourcePatternChart.this.limits.powerUpWindowMin : SourcePatternChart.this.limits.powerDownWindowMin;
          targetDuration =
            targetDuration.plusNanos(nanoDelta);
          SourcePatternChart.this.limits.panToTime(targetDuration, chartType);
          SourcePatternChart.this.repositionScrollbar(true, true);
          event.consume();
        }
      });

      // Animation Timer
      this.animationTimer =
        new QAnimationTimer(ANIMATION_INTERVAL)
        {
          @Override
          public void handleUpdate(long nowNS)
          {
            SourceLine.this.redraw();
          }
        };
    }

    //
    // Other Methods
    //

    private synchronized void doOnMouseReleased(SourceState sourceState)
    {
      // An Escape seen since the press cancels the drag: fields are cleared and proposals
      // withdrawn without any controller call.
      if ((this.dragType != DragType.NOT_DRAGGING) &&
          SourcePatternChart.this.escKeyDetectionHandler.isDetected())
      {
        clearDragFields(sourceState);
        SourcePatternChart.this.escKeyDetectionHandler.reset();
        return;
      }

      // The length sent is zero for non-bouncing sources, so delay changes on them always store a
      // zero length.
      Duration currentLength =
        (sourceState.getPinBounceMode() != PinBounceMode.NONE) ?
          sourceState.getLength() : Duration.ZERO;
      Duration currentDelay =
        sourceState.getInitialDelay();

      switch (this.dragType)
      {
        // A press that started no drag still clears, which resets the cursor and sends null
        // proposals.
        case NOT_DRAGGING -> clearDragFields(sourceState);
        case POWER_UP_DELAY ->
        {
          // Reads the start stored by the draw methods, so at least one redraw must run between
          // the press and this release.
          Duration revisedDelay =
            this.draggedStart;
          if (revisedDelay.isNegative())
          {
            revisedDelay =
              Duration.ZERO;
          }
          clearDragFields(sourceState);
          SourcePatternChart.this.breakerController.setHotSwapConfig(sourceState, revisedDelay, currentLength);
        }
        case POWER_UP_DURATION ->
        {
          // The length is the dragged end minus the current delay. Example: an end dragged to 35
          // ms with a delay of 10 ms gives 25 ms.
          Duration revisedLength =
            this.draggedEnd.minus(currentDelay);
          if (revisedLength.isNegative())
          {
            revisedLength =
              Duration.ZERO;
          }
          clearDragFields(sourceState);
          SourcePatternChart.this.breakerController.setHotSwapConfig(sourceState, currentDelay, revisedLength);
        }
        case POWER_DOWN_DELAY ->
        {
          // The delay is how far the dragged end lies left of the power-down origin. Example: with
          // the origin at 30 ms, an end at 22 ms gives 8 ms, while an end at 32 ms gives -2 ms, so
          // this source gets 0 and every other enabled timed source gets 2 ms more delay.
          Duration revisedDelay =
            this.powerDownZeroEquivalent.minus(this.draggedEnd);
          if (revisedDelay.isNegative())
          {
            Duration otherSourceChanges =
              revisedDelay.negated();
            revisedDelay =
              Duration.ZERO;
            SourcePatternChart.this.breakerController.setHotSwapConfig(sourceState, revisedDelay, currentLength);
            SourcePatternChart.this.sourceStates
              .stream()
              .filter(otherState -> otherState.isEnabled() &&
                (otherState != sourceState) &&
                (otherState.getSourceType() == SourceType.TIMED))
              .forEach(otherState ->
              {
                Duration updatedDelay =
                  otherState.getInitialDelay().plus(otherSourceChanges);
                Duration existingLength =
                  otherState.getLength();
                SourcePatternChart.this.breakerController.setHotSwapConfig(otherState, updatedDelay, existingLength);
              });
            clearDragFields(sourceState);
          }
          else
          {
            SourcePatternChart.this.breakerController.setHotSwapConfig(sourceState, revisedDelay, currentLength);
            clearDragFields(sourceState);
          }
        }
        case POWER_DOWN_DURATION ->
        {
          // Example: an origin of 30 ms, a delay of 5 ms and a start dragged to 10 ms give a
          // length of 30 - 5 - 10 = 15 ms, since this Power Down pattern ends at 25 ms.
          Duration revisedLength =
            this.powerDownZeroEquivalent.minus(currentDelay).minus(this.draggedStart);
          if (revisedLength.isNegative())
          {
            revisedLength =
              Duration.ZERO;
          }
          clearDragFields(sourceState);
          SourcePatternChart.this.breakerController.setHotSwapConfig(sourceState, currentDelay, revisedLength);
        }
      }
    }

    /**
     * Returns this line and the chart-wide drag type to idle, and sends null for every proposal
     * kind so listeners drop their previews.
     */
    private void clearDragFields(SourceState sourceState)
    {
      this.dragType =
        DragType.NOT_DRAGGING;
      this.dragX =
        -1;
      this.pane.setCursor(Cursor.HAND);
      this.draggedEnd =
        null;
      this.draggedStart =
        null;
      this.dragOffset =
        null;
      SourcePatternChart.this.globalDragType =
        DragType.NOT_DRAGGING;

      SourcePatternChart.this.notifyAllSourceChangeDelayListeners(sourceState, null);
      SourcePatternChart.this.notifyAllSourceChangeLengthListeners(sourceState, null);
      SourcePatternChart.this.notifyAllSourceChangePowerDownDelayListeners(sourceState, null);
      SourcePatternChart.this.notifyAllSourceProposedOtherSourceDelayChange(sourceState, null);
    }

    /**
     * Ignores drags that did not start on a handle. Subtracting dragOffset makes dragX follow the
     * grabbed edge rather than the pointer. The clamps keep Power Up delays at or after T0, Power
     * Down delays at or before the maximum extent, and each length edge on its own side of the
     * opposite edge.
     */
    private synchronized void doOnMouseDragged(SourceState sourceState,
                                               MouseEvent event)
    {
      if (this.dragType == DragType.NOT_DRAGGING)
      {
        return;
      }
      double x = event.getX();
      if (this.dragOffset != null)
      {
        x -= this.dragOffset;
      }

      double currentEndXPeriod =
        this.endPeriodX;
      double currentStartXPeriod =
        this.startPeriodX;
      PinBounceMode pinBounceMode =
        sourceState.getPinBounceMode();
      switch (this.dragType)
      {
        case POWER_UP_DELAY ->
          // Ensure drag value is within period for power up.
          this.dragX =
            Math.max(x, this.timeZeroX);
        case POWER_UP_DURATION ->
        {
          // Example: a start at x 100 and a pointer at 80 pin dragX at 100, a zero length; with
          // bouncing the end also stops at the maximum extent x.
          double revisedX =
            Math.max(x, currentStartXPeriod);
          if (pinBounceMode != PinBounceMode.NONE)
          {
            revisedX =
              Math.min(revisedX, this.timeMaxExtentX);
          }
          this.dragX =
            revisedX;
        }
        case POWER_DOWN_DELAY ->
          // Ensure drag value is within period for power down.
          this.dragX =
            Math.min(x, this.timeMaxExtentX);
        case POWER_DOWN_DURATION ->
        {
          // The start cannot pass the end, and with bouncing it also stops at T0, so a Power Down
          // pattern never starts before time zero.
          double revisedX =
            Math.min(x, currentEndXPeriod);
          if (pinBounceMode != PinBounceMode.NONE)
          {
            revisedX =
              Math.max(revisedX, this.timeZeroX);
          }
          this.dragX =
            revisedX;
        }
      }
    }

    /**
     * Selects the source, then chooses the drag kind from where the press lands relative to the
     * edges stored by the last redraw; presses elsewhere, or on a disabled source, start no drag.
     * The chosen kind is copied to globalDragType and the Escape detector is reset, so only an
     * Escape during this drag cancels it.
     */
    private synchronized void doOnMousePressed(SourceState sourceState,
                                               MouseEvent event)
    {
      SourcePatternChart.this.notifyAllSourceSelectedListeners(sourceState);

      if (this.dragType != DragType.NOT_DRAGGING)
      {
        return;
      }

      PinBounceMode pinBounceMode =
        sourceState.getPinBounceMode();

      if (sourceState.isEnabled())
      {
        double x = event.getX();
        double currentEndXPeriod =
          this.endPeriodX;
        double currentStartXPeriod =
          this.startPeriodX;
        // Sources drawn as a single step, including USER mode without a glitch pattern, have one
        // grab point at the step, and only their delay can be dragged.
        if ((pinBounceMode == PinBounceMode.NONE) ||
            ((pinBounceMode == PinBounceMode.USER) && (sourceState.getGlitchPattern() == null)))
        {
          if ((Math.abs(x - currentStartXPeriod) < GRAB_DISTANCE))
          {
            this.dragX =
              x;
            this.dragOffset =
              null;
            this.pane.setCursor(Cursor.CLOSED_HAND);
            this.dragType =
              (this.chartType == ChartType.POWER_UP) ? DragType.POWER_UP_DELAY : DragType.POWER_DOWN_DELAY;
          }
        }
        else
        {
          if (chartType == ChartType.POWER_UP)
          {
            if (Math.abs(x - currentEndXPeriod) < GRAB_DISTANCE)
            {
              // End (length) handle
              this.dragX = x;
              Cursor cursor =
                Cursor.H_RESIZE;
              this.pane.setCursor(cursor);
              this.dragOffset = null;
              this.dragType = DragType.POWER_UP_DURATION;
            }
            else if (Math.abs(x - currentStartXPeriod) < GRAB_DISTANCE)
            {
              // Source Pattern start handle
              this.dragX = x;
              Cursor cursor =
                Cursor.MOVE;
              this.pane.setCursor(cursor);
              this.dragOffset = null;
              this.dragType = DragType.POWER_UP_DELAY;
            }
            else if ((x > currentStartXPeriod) && (x < currentEndXPeriod))
            {
              // In pattern between the start and end handles
              this.dragOffset = x - currentStartXPeriod;
              // dragX starts on the pattern start, and doOnMouseDragged keeps subtracting the same
              // offset. Example: with the start at 100, a press at 130 gives an offset of 30, and
              // a later pointer at 150 moves the start to 120.
              this.dragX = x - this.dragOffset;
              this.pane.setCursor(Cursor.MOVE);
              this.dragType = DragType.POWER_UP_DELAY;
            }
          }
          else
          {
            if (Math.abs(x - currentStartXPeriod) < GRAB_DISTANCE)
            {
              // Start (length) handle
              this.dragX = x;
              Cursor cursor =
                Cursor.H_RESIZE;
              this.pane.setCursor(cursor);
              this.dragOffset = null;
              this.dragType = DragType.POWER_DOWN_DURATION;
            }
            else if (Math.abs(x - currentEndXPeriod) < GRAB_DISTANCE)
            {
              // Source Pattern end handle
              this.dragX = x;
              Cursor cursor =
                Cursor.MOVE;
              this.pane.setCursor(cursor);
              this.dragOffset = null;
              this.dragType = DragType.POWER_DOWN_DELAY;
            }
            else if ((x > currentStartXPeriod) && (x < currentEndXPeriod))
            {
              // In pattern between the start and end handles
              this.dragOffset = x - currentEndXPeriod;
              // The offset is negative here, measured from the pattern end. Example: pressing 20
              // px left of an end at 200 gives -20, so dragX stays on the end as the pointer
              // moves.
              this.dragX = x - this.dragOffset;
              this.pane.setCursor(Cursor.MOVE);
              this.dragType = DragType.POWER_DOWN_DELAY;
            }
          }
        }

        // Set only for enabled sources, and it can still be NOT_DRAGGING when the press hit no
        // handle.
        SourcePatternChart.this.globalDragType =
          this.dragType;

        SourcePatternChart.this.escKeyDetectionHandler.reset();
      }
    }

    public void toggleLineDraw(boolean draw)
    {
      if (draw)
      {
        this.animationTimer.start();
      }
      else
      {
        this.animationTimer.stop();
      }
    }

    /**
     * Runs on every animation tick. It recomputes the scale and extent positions from the shared
     * limits, sends drag proposals, draws the guides, the hover guide and the pattern, and updates
     * the edge positions used by the mouse handlers.
     */
    public synchronized void redraw()
    {
      GraphicsContext gc =
        this.canvas.getGraphicsContext2D();
      double width =
        this.canvas.getWidth();

      SourceType sourceType =
        this.sourceState.getSourceType();

      Duration leftDuration =
        (this.chartType == ChartType.POWER_UP) ? SourcePatternChart.this.limits.powerUpWindowMin : SourcePatternChart.this.limits.powerDownWindowMin;
      Duration rightDuration =
        (this.chartType == ChartType.POWER_UP) ? SourcePatternChart.this.limits.powerUpWindowMax : SourcePatternChart.this.limits.powerDownWindowMax;
      long widthNanos =
        rightDuration.minus(leftDuration).toNanos();
      this.pixelsPerNano =
        (width - 1.5) / widthNanos;
      this.timeZeroX =
        0.5 - (this.pixelsPerNano * leftDuration.toNanos());
      Duration minExtent =
        (this.chartType == ChartType.POWER_UP) ? SourcePatternChart.this.limits.powerUpChartMinimumExtent : SourcePatternChart.this.limits.powerDownChartMinimumExtent;
      Duration maxExtent =
        (this.chartType == ChartType.POWER_UP) ? SourcePatternChart.this.limits.powerUpChartMaximumExtent : SourcePatternChart.this.limits.powerDownChartMaximumExtent;
      // Clamped so steady lines start at the left drawing edge or further left. Example: a window
      // of 6 to 24 ms, a minimum extent of -3 ms and a width of 301.5 give 0.5 - 1.667e-5 × 9e6 =
      // -149.5.
      this.timeMinExtentX =
        Math.min(0.5 - this.pixelsPerNano * leftDuration.minus(minExtent).toNanos(), 0.5);

      // Clamped the same way on the right, so steady lines always reach at least the right drawing
      // edge.
      this.timeMaxExtentX =
        Math.max(width - 1.5 + this.pixelsPerNano * maxExtent.minus(rightDuration).toNanos(), width - 1.5);

      if (this.chartType == ChartType.POWER_DOWN)
      {
        this.powerDownZeroEquivalent =
          SourcePatternChart.this.limits.powerDownZeroEquivalent;
        // Example: T0 at 25.5 and an equivalent of 30 ms at 8.33e-6 px/ns put the power-down
        // origin at x 275.5.
        this.powerDownRightLimitX =
          this.timeZeroX + (this.powerDownZeroEquivalent.toNanos() * this.pixelsPerNano);
        this.powerUpTMaxX =
          -1;
      }
      else
      {
        this.powerUpTMaxX =
          this.timeZeroX + (SourcePatternChart.this.limits.powerUpTMax.toNanos() * this.pixelsPerNano);
        this.powerDownZeroEquivalent =
          null;
        this.powerDownRightLimitX =
          -1;
      }

      gc.clearRect(0, 0, width, this.height);

      gc.setFill(this.background);
      gc.setStroke(this.guideLineColor);

      // While dragging, each frame turns dragX into a time from T0, clamped at zero, and sends the
      // proposed delay or length plus the power-down delay it would cause.
      if (this.dragType != DragType.NOT_DRAGGING)
      {
        long nanosFromTimeZero =
          Math.round((this.dragX - this.timeZeroX) / this.pixelsPerNano);
        Duration proposedTime =
          Duration.ofNanos(nanosFromTimeZero);
        if (proposedTime.isNegative())
        {
          proposedTime =
            Duration.ZERO;
        }
        if (this.dragType == DragType.POWER_UP_DELAY)
        {
          SourcePatternChart.this.notifyAllSourceChangeDelayListeners(this.sourceState, proposedTime);
          Duration proposedPowerDownDelay =
            SourcePatternChart.this.limits.getProposedPowerDownDelay(this.sourceState, proposedTime, null);
          SourcePatternChart.this.notifyAllSourceChangePowerDownDelayListeners(this.sourceState, proposedPowerDownDelay);
          SourcePatternChart.this.notifyAllSourceProposedOtherSourceDelayChange(this.sourceState, null);
        }
        else if (this.dragType == DragType.POWER_DOWN_DELAY)
        {
          // Power Down delays are measured back from the origin. A negative result is previewed as
          // a zero delay, with the negative value itself sent as the other-source delta; for
          // example, an origin of 30 ms and a time of 32 ms send 0 and -2 ms.
          Duration revisedDelay =
            this.powerDownZeroEquivalent.minus(proposedTime);
          Duration proposedPowerDownDelay =
            SourcePatternChart.this.limits.getProposedPowerDownDelay(this.sourceState, revisedDelay, null);
          if (revisedDelay.isNegative())
          {
            SourcePatternChart.this.notifyAllSourceChangeDelayListeners(this.sourceState, Duration.ZERO);
            SourcePatternChart.this.notifyAllSourceProposedOtherSourceDelayChange(this.sourceState, revisedDelay);
          }
          else
          {
            SourcePatternChart.this.notifyAllSourceChangeDelayListeners(this.sourceState, revisedDelay);
            SourcePatternChart.this.notifyAllSourceProposedOtherSourceDelayChange(this.sourceState, null);
          }
          SourcePatternChart.this.notifyAllSourceChangePowerDownDelayListeners(this.sourceState, proposedPowerDownDelay);
        }
        else if (this.dragType == DragType.POWER_UP_DURATION)
        {
          // The proposed length is the dragged end time minus the stored delay, clamped at zero.
          Duration proposedLength =
            proposedTime.minus(this.sourceState.getInitialDelay());
          if (proposedLength.isNegative())
          {
            proposedLength =
              Duration.ZERO;
          }
          SourcePatternChart.this.notifyAllSourceChangeLengthListeners(this.sourceState, proposedLength);
          Duration proposedPowerDownDelay =
            SourcePatternChart.this.limits.getProposedPowerDownDelay(this.sourceState, null, proposedLength);
          SourcePatternChart.this.notifyAllSourceChangePowerDownDelayListeners(this.sourceState, proposedPowerDownDelay);
          SourcePatternChart.this.notifyAllSourceProposedOtherSourceDelayChange(this.sourceState, null);
        }
        else if (this.dragType == DragType.POWER_DOWN_DURATION)
        {
          // The proposed length is the origin minus the stored delay minus the dragged start time,
          // matching the release calculation.
          Duration proposedLength =
            this.powerDownZeroEquivalent.minus(this.sourceState.getInitialDelay()).minus(proposedTime);
          if (proposedLength.isNegative())
          {
            proposedLength =
              Duration.ZERO;
          }
          SourcePatternChart.this.notifyAllSourceChangeLengthListeners(this.sourceState, proposedLength);
          Duration proposedPowerDownDelay =
            SourcePatternChart.this.limits.getProposedPowerDownDelay(this.sourceState, null, proposedLength);
          SourcePatternChart.this.notifyAllSourceChangePowerDownDelayListeners(this.sourceState, proposedPowerDownDelay);
          SourcePatternChart.this.notifyAllSourceProposedOtherSourceDelayChange(this.sourceState, null);
        }
      }

      // Dashed guides mark T0 and T1 on Power Up and T0 and the power-down origin on Power Down.
      gc.setLineDashes(new double[]{2, 2});
      if (this.chartType != ChartType.POWER_DOWN)
      {
        gc.strokeLine(this.timeZeroX, 0, this.timeZeroX, this.height);
        gc.strokeLine(this.powerUpTMaxX, 0, this.powerUpTMaxX, this.height);

        // Guide labels are drawn only on ALWAYS_OFF rows, and each label flips to the other side
        // of its guide when it would run off the canvas.
        if (sourceType == SourceType.ALWAYS_OFF)
        {
          gc.setLineDashes(new double[]{});
          String tZeroGuideText =
            "T₀";
          double expectedHeight =
            QFontMetrics.computeStringHeight(gc.getFont(), tZeroGuideText);
          double expectedTextWidth =
            QFontMetrics.computeStringWidth(gc.getFont(), tZeroGuideText) + 5.0;

          if (this.timeZeroX + expectedTextWidth < width)
          {
            gc.strokeText(tZeroGuideText, this.timeZeroX + 5.0, expectedHeight);
          }
          else
          {
            gc.strokeText(tZeroGuideText, this.timeZeroX - expectedTextWidth, expectedHeight);
          }

          if (!SourcePatternChart.this.limits.powerUpTMax.isZero())
          {
            String tMaxGuideText =
              "T₁";

            expectedHeight =
              QFontMetrics.computeStringHeight(gc.getFont(), tMaxGuideText);
            expectedTextWidth =
              QFontMetrics.computeStringWidth(gc.getFont(), tMaxGuideText) + 5.0;

            if (this.powerUpTMaxX - expectedTextWidth < 0.0)
            {
              gc.strokeText(tMaxGuideText, this.powerUpTMaxX + 5.0, expectedHeight);
            }
            else
            {
              gc.strokeText(tMaxGuideText, this.powerUpTMaxX - expectedTextWidth, expectedHeight);
            }
          }
        }
      }
      else
      {
        gc.strokeLine(this.timeZeroX, 0, this.timeZeroX, this.height);
        gc.strokeLine(this.powerDownRightLimitX, 0, this.powerDownRightLimitX, this.height);

        // On Power Down the primed T0 label marks the power-down origin on the right and the
        // primed T1 label marks the time-zero guide.
        if (sourceType == SourceType.ALWAYS_OFF)
        {
          gc.setLineDashes(new double[]{});

          String tZeroPrimeGuideText =
            "T₀′";
          double expectedHeight =
            QFontMetrics.computeStringHeight(gc.getFont(), tZeroPrimeGuideText);
          double expectedTextWidth =
            QFontMetrics.computeStringWidth(gc.getFont(), tZeroPrimeGuideText) + 5.0;

          if (this.powerDownRightLimitX - expectedTextWidth < 0.0)
          {
            gc.strokeText(tZeroPrimeGuideText, this.powerDownRightLimitX + 5.0, expectedHeight);
          }
          else
          {
            gc.strokeText(tZeroPrimeGuideText, this.powerDownRightLimitX - expectedTextWidth, expectedHeight);
          }

          if (!this.powerDownZeroEquivalent.isZero())
          {
            String tMaxPrimeGuideText =
              "T₁′";

            expectedHeight =
              QFontMetrics.computeStringHeight(gc.getFont(), tMaxPrimeGuideText);
            expectedTextWidth =
              QFontMetrics.computeStringWidth(gc.getFont(), tMaxPrimeGuideText) + 5.0;

            if (this.timeZeroX + expectedTextWidth < width)
            {
              gc.strokeText(tMaxPrimeGuideText, this.timeZeroX + 5.0, expectedHeight);
            }
            else
            {
              gc.strokeText(tMaxPrimeGuideText, this.timeZeroX - expectedTextWidth, expectedHeight);
            }
          }
        }
      }
      gc.setLineDashes(new double[]{});

      // Converts the grid-relative hover x to this canvas. The guide is hidden on the line being
      // dragged and, during any drag, on charts of the other side.
      double offsetGuideX =
        this.dragGuideX - this.pane.getLayoutX();
      if ((this.dragType == DragType.NOT_DRAGGING) &&
          ((offsetGuideX > 0) && (offsetGuideX < width)))
      {
        boolean showGuide =
          switch (SourcePatternChart.this.globalDragType)
          {
            case NOT_DRAGGING -> true;
            case POWER_UP_DELAY, POWER_UP_DURATION ->
              (this.chartType == ChartType.POWER_UP);
            case POWER_DOWN_DELAY, POWER_DOWN_DURATION ->
              (this.chartType == ChartType.POWER_DOWN);
          };
        if (showGuide)
        {
          gc.setLineDashes(new double[]{5});
          gc.strokeLine(offsetGuideX, 0, offsetGuideX, this.height);
          gc.setLineDashes(new double[]{});

          // Only ALWAYS_ON rows print the hover time, measured from T0, near the bottom of the
          // cell.
          if (sourceType == SourceType.ALWAYS_ON)
          {
            long nanosFromTimeZero =
              Math.round((offsetGuideX - this.timeZeroX) / this.pixelsPerNano);
            Duration guideTime =
              Duration.ofNanos(nanosFromTimeZero);
            String guideTimeString =
              DurationUtils.toText(guideTime);

            double expectedTextWidth = QFontMetrics.computeStringWidth(gc.getFont(), guideTimeString) +  5.0;

            if (offsetGuideX + expectedTextWidth < width)
            {
              gc.strokeText(guideTimeString, offsetGuideX + 5.0, height - 5.0);
            }
            else
            {
              gc.strokeText(guideTimeString, offsetGuideX - expectedTextWidth, height - 5.0);
            }
          }
        }
      }
      gc.setStroke(this.lineColor);
      gc.setLineWidth(1.0);

      // The indicator is clamped to the canvas even when dragX lies off screen, and it is drawn
      // before the pattern, which paints over it.
      if (this.dragType != DragType.NOT_DRAGGING)
      {
        double indicatorX =
          Math.min(Math.max(this.dragX, 0), width);
        drawDraggingIndicator(gc, indicatorX);
      }

      // Disabled timed sources draw as flat low, and IMMEDIATE_CHANGE sources draw as a single
      // step from their delay.
      switch (sourceType)
      {
        case ALWAYS_OFF ->
        {
          drawAlwaysOff(gc, width);
        }
        case TIMED ->
        {
          if (this.sourceState.isEnabled())
          {
            drawTimedSource(gc, this.pixelsPerNano, this.timeZeroX, this.timeMaxExtentX, this.timeMinExtentX);
          }
          else
          {
            drawAlwaysOff(gc, width);
          }
        }
        case IMMEDIATE_CHANGE ->
        {
          drawNoneMode(gc, this.pixelsPerNano, this.timeZeroX, this.timeMaxExtentX, this.timeMinExtentX);
        }
        case ALWAYS_ON ->
          drawAlwaysOn(gc, width);
      }
    }

    private void drawAlwaysOff(GraphicsContext gc,
                               double width)
    {
      // A flat line at the low level across the whole drawing width, independent of the window.
      gc.strokeLine(0.5, this.zeroPosition, width - 1.5, this.zeroPosition);
    }

    private void drawAlwaysOn(GraphicsContext gc,
                              double width)
    {
      gc.strokeLine(0.5, this.onePosition, width - 1.5, this.onePosition);
    }

    /**
     * USER mode without a glitch pattern draws as a single step, matching doOnMousePressed, which
     * grabs it like a non-bouncing source.
     */
    private void drawTimedSource(GraphicsContext gc,
                                 double pixelsPerNano,
                                 double timeZeroX,
                                 double timeMaxExtentX,
                                 double timeMinExtentX)
    {
      switch (this.sourceState.getPinBounceMode())
      {
        case NONE ->
        {
          drawNoneMode(gc, pixelsPerNano, timeZeroX, timeMaxExtentX, timeMinExtentX);
        }
        case SIMPLE ->
        {
          drawSimpleMode(gc, pixelsPerNano, timeZeroX, timeMaxExtentX, timeMinExtentX);
        }
        case USER ->
        {
          if (this.sourceState.getGlitchPattern() != null)
          {
            drawUserPatternMode(gc, pixelsPerNano, timeZeroX, timeMaxExtentX, timeMinExtentX);
          }
          else
          {
            drawNoneMode(gc, pixelsPerNano, timeZeroX, timeMaxExtentX, timeMinExtentX);
          }
        }
      }
    }

    /**
     * Draws a square wave. The period in pixels is split by the duty cycle into high and low
     * parts, repeated over the pattern length and clipped at its end. During a delay drag the
     * whole pattern starts at dragX; during a length drag only the end follows dragX.
     */
    private void drawSimpleMode(GraphicsContext gc,
                                double pixelsPerNano,
                                double timeZeroX,
                                double timeMaxExtentX,
                                double timeMinExtentX)
    {
      double lengthNanos =
        this.sourceState.getLength().toNanos();
      double cycleNanos =
        this.sourceState.getPeriod().toNanos();
      double cyclePixels =
        cycleNanos * pixelsPerNano;
      double dutyCyclePercentage =
        this.sourceState.getDutyCycle() / 100.0;
      double highPixels =
        dutyCyclePercentage * cyclePixels;
      double lowPixels =
        cyclePixels - highPixels;

      if (this.chartType == ChartType.POWER_UP)
      {
        double initialDelayNanos =
          this.sourceState.getInitialDelay().toNanos();
        double startXFromInitialDelay =
          (initialDelayNanos * pixelsPerNano) + timeZeroX;
        double transitionX =
          (this.dragType == DragType.POWER_UP_DELAY) ? this.dragX : startXFromInitialDelay;
        double endXFromLength =
          transitionX + (lengthNanos * pixelsPerNano);
        double lengthEndX =
          (this.dragType == DragType.POWER_UP_DURATION) ? this.dragX : endXFromLength;

        // The dragged time is stored here rather than in the mouse handler because it needs this
        // frame's scale; release reads it later.
        switch (this.dragType)
        {
          case POWER_UP_DELAY ->
          {
            // Limit to zero for start.
            long revisedStartNanos =
              Math.round((this.dragX - timeZeroX) / pixelsPerNano);
            revisedStartNanos =
              Math.max(0, revisedStartNanos);
            this.draggedStart =
              Duration.ofNanos(revisedStartNanos);
          }
          case POWER_UP_DURATION ->
          {
            // Ensure drag is 0 or higher
            long revisedEndNanos =
              Math.round((this.dragX - timeZeroX) / pixelsPerNano);
            revisedEndNanos =
              Math.max(0, revisedEndNanos);
            this.draggedEnd =
              Duration.ofNanos(revisedEndNanos);
          }
        }

        // The edges recorded here are what the next press and hover test against.
        this.startPeriodX =
          startXFromInitialDelay;
        this.endPeriodX =
          endXFromLength;

        // Counts half cycles. Example: a length of 10 ms, a period of 4 ms and a 50 percent duty
        // cycle give 5, so the loop draws high, low, high, low, high and the line then continues
        // high into the steady state.
        double segmentCount =
          2.0 * (lengthEndX - transitionX) / cyclePixels;
        gc.strokeLine(timeMinExtentX, this.zeroPosition, transitionX, this.zeroPosition);
        drawPeriodBackgroundFill(gc, transitionX, lengthEndX);
        boolean high =
          true;

        // Each pass draws an edge at its start and then a flat run, clipped at lengthEndX.
        for (int i = 0; i < segmentCount; i++)
        {
          gc.strokeLine(transitionX, this.zeroPosition, transitionX, this.onePosition);
          if (high)
          {
            double nextX =
              Math.min(transitionX + highPixels, lengthEndX);
            gc.strokeLine(transitionX, this.onePosition, nextX, this.onePosition);
            transitionX =
              nextX;
          }
          else
          {
            double nextX =
              Math.min(transitionX + lowPixels, lengthEndX);
            gc.strokeLine(transitionX, this.zeroPosition, nextX, this.zeroPosition);
            transitionX =
              nextX;
          }
          high =
            !high;
        }
        if (high)
        {
          // The last segment was low, so rise to high before the steady state
          gc.strokeLine(transitionX, this.zeroPosition, transitionX, this.onePosition);
        }
        // Steady high from the pattern end to the maximum extent.
        gc.strokeLine(lengthEndX, this.onePosition, timeMaxExtentX, this.onePosition);
      }
      else
      {
        double initialDelayNanos =
          this.sourceState.getInitialDelay().toNanos();
        // The Power Down pattern ends at the origin minus the delay and extends left by its
        // length. Example: origin x 275.5, delay 5 ms and length 20 ms at 8.33e-6 px/ns give an
        // end at 233.8 and a start at 67.2.
        double endXFromInitialDelay =
          this.powerDownRightLimitX - (initialDelayNanos * pixelsPerNano);
        double lengthEndX =
          (this.dragType == DragType.POWER_DOWN_DELAY) ? this.dragX : endXFromInitialDelay;
        double startXFromLength =
          lengthEndX - (this.sourceState.getLength().toNanos() * pixelsPerNano);
        double transitionX =
          (this.dragType == DragType.POWER_DOWN_DURATION) ? this.dragX : startXFromLength;

        switch (this.dragType)
        {
          // A Power Down delay drag moves the end edge, so it stores draggedEnd, while a length
          // drag moves the start and stores draggedStart.
          case POWER_DOWN_DELAY ->
          {
            // Ensure drag is 0 or higher
            long revisedEndNanos =
              Math.round((this.dragX - timeZeroX) / pixelsPerNano);
            revisedEndNanos =
              Math.max(0, revisedEndNanos);
            this.draggedEnd =
              Duration.ofNanos(revisedEndNanos);
          }
          case POWER_DOWN_DURATION ->
          {
            // Limit to zero for start.
            long revisedStartNanos =
              Math.round((this.dragX - timeZeroX) / pixelsPerNano);
            revisedStartNanos =
              Math.max(0, revisedStartNanos);
            this.draggedStart =
              Duration.ofNanos(revisedStartNanos);
          }
        }

        this.startPeriodX =
          startXFromLength;
        this.endPeriodX =
          endXFromInitialDelay;

        double segmentCount =
          2.0 * (lengthEndX - transitionX) / cyclePixels;
        // Steady high comes before the pattern, then a falling edge, and the first segment is low.
        gc.strokeLine(timeMinExtentX, this.onePosition, transitionX, this.onePosition);
        gc.strokeLine(transitionX, this.zeroPosition, transitionX, this.onePosition);
        drawPeriodBackgroundFill(gc, transitionX, lengthEndX);
        boolean high =
          false;

        for (int i = 0; i < segmentCount; i++)
        {
          gc.strokeLine(transitionX, this.zeroPosition, transitionX, this.onePosition);
          if (high)
          {
            double nextX =
              Math.min(transitionX + highPixels, lengthEndX);
            gc.strokeLine(transitionX, this.onePosition, nextX, this.onePosition);
            transitionX =
              nextX;
          }
          else
          {
            double nextX =
              Math.min(transitionX + lowPixels, lengthEndX);
            gc.strokeLine(transitionX, this.zeroPosition, nextX, this.zeroPosition);
            transitionX =
              nextX;
          }
          high =
            !high;
        }

        if (!high)
        {
          // The last segment was high, so drop to low before the steady state
          gc.strokeLine(transitionX, this.zeroPosition, transitionX, this.onePosition);
        }

        // Steady low from the pattern end to the maximum extent.
        gc.strokeLine(lengthEndX, this.zeroPosition, timeMaxExtentX, this.zeroPosition);
      }
    }

    private void drawPeriodBackgroundFill(GraphicsContext gc,
                                          double minX,
                                          double maxX)
    {
      // Fills the pattern's span one pixel beyond the high and low levels, using the current fill,
      // which the indicators restore to the background colour.
      gc.fillRect(minX, this.onePosition - 1, maxX - minX, this.zeroPosition - this.onePosition + 2);
    }

    /**
     * Each segment is half a period and takes its level from the glitch pattern, with only the
     * first patternLengthLimit - 1 entries used per cycle. With repeat off, later segments hold
     * the steady level; with repeat on, the pattern wraps and a marker shows each wrap. Example
     * with a limit of 5: Power Up reads entries 0, 1, 2, 3 and wraps, while Power Down reads 4, 3,
     * 2, 1.
     */
    private void drawUserPatternMode(GraphicsContext gc,
                                     double pixelsPerNano,
                                     double timeZeroX,
                                     double timeMaxExtentX,
                                     double timeMinExtentX)
    {
      double lengthNanos =
        this.sourceState.getLength().toNanos();
      double segmentNanos =
        this.sourceState.getPeriod().toNanos() / 2.0;
      double segmentPixels =
        segmentNanos * pixelsPerNano;
      boolean repeat =
        this.sourceState.isRepeat();
      int patternLengthLimit =
        this.sourceState.getPatternLengthLimit();

      if (this.chartType == ChartType.POWER_UP)
      {
        double initialDelayNanos =
          this.sourceState.getInitialDelay().toNanos();
        double startXFromInitialDelay =
          (initialDelayNanos * pixelsPerNano) + timeZeroX;
        double transitionX =
          (this.dragType == DragType.POWER_UP_DELAY) ? this.dragX : startXFromInitialDelay;
        double endXFromLength =
          transitionX + (lengthNanos * pixelsPerNano);
        double lengthEndX =
          (this.dragType == DragType.POWER_UP_DURATION) ? this.dragX : endXFromLength;

        this.startPeriodX =
          startXFromInitialDelay;
        this.endPeriodX =
          endXFromLength;

        switch (this.dragType)
        {
          case POWER_UP_DELAY ->
          {
            // Limit to zero for start.
            long revisedStartNanos =
              Math.round((this.dragX - timeZeroX) / pixelsPerNano);
            revisedStartNanos =
              Math.max(0, revisedStartNanos);
            this.draggedStart =
              Duration.ofNanos(revisedStartNanos);
          }
          case POWER_UP_DURATION ->
          {
            // Ensure drag is 0 or higher
            long revisedEndNanos =
              Math.round((this.dragX - timeZeroX) / pixelsPerNano);
            revisedEndNanos =
              Math.max(0, revisedEndNanos);
            this.draggedEnd =
              Duration.ofNanos(revisedEndNanos);
          }
        }

        // Example: a length of 10 ms and a period of 2 ms give 10 one-millisecond segments.
        double segmentCount =
          (lengthEndX - transitionX) / segmentPixels;

        drawPeriodBackgroundFill(gc, transitionX, lengthEndX);

        gc.strokeLine(timeMinExtentX, this.zeroPosition, transitionX, this.zeroPosition);

        GlitchPattern glitchPattern =
          this.sourceState.getGlitchPattern();
        // Starts low, so a high first entry draws its rising edge at the pattern start.
        boolean previousPosition =
          false;
        for (int i = 0; i < segmentCount; i++)
        {
          double nextX =
            Math.min(transitionX + segmentPixels, lengthEndX);
          boolean value =
            glitchPattern.getValue(i % (patternLengthLimit - 1));
          // Without repeat, segments from index limit - 1 onward are held high.
          if (!repeat && (i > patternLengthLimit - 2))
          {
            value =
              true;
          }
          if (repeat && ((i % (patternLengthLimit - 1)) == 0) && (i > 0))
          {
            // Marks the point where the pattern starts over, below the low level.
            drawRepeatIndicator(gc, transitionX);
          }

          // Edges are drawn only where the level changes, so runs of equal entries form one flat
          // line.
          if (value != previousPosition)
          {
            gc.strokeLine(transitionX, this.zeroPosition, transitionX, this.onePosition);
          }

          if (value)
          {
            gc.strokeLine(transitionX, this.onePosition, nextX, this.onePosition);
          }
          else
          {
            gc.strokeLine(transitionX, this.zeroPosition, nextX, this.zeroPosition);
          }
          transitionX =
            nextX;
          previousPosition =
            value;
        }
        // A pattern that ends low rises at its end to meet the steady high state.
        if (!previousPosition)
        {
          gc.strokeLine(transitionX, this.zeroPosition, transitionX, this.onePosition);
        }
        gc.strokeLine(lengthEndX, this.onePosition, timeMaxExtentX, this.onePosition);
      }
      else
      {
        double initialDelayNanos =
          this.sourceState.getInitialDelay().toNanos();
        double endXFromInitialDelay =
          this.powerDownRightLimitX - (initialDelayNanos * pixelsPerNano);
        double lengthEndX =
          (this.dragType == DragType.POWER_DOWN_DELAY) ? this.dragX : endXFromInitialDelay;
        double startXFromLength =
          lengthEndX - (this.sourceState.getLength().toNanos() * pixelsPerNano);
        double transitionX =
          (this.dragType == DragType.POWER_DOWN_DURATION) ? this.dragX : startXFromLength;

        switch (this.dragType)
        {
          case POWER_DOWN_DELAY ->
          {
            // Ensure drag is 0 or higher
            long revisedEndNanos =
              Math.round((this.dragX - timeZeroX) / pixelsPerNano);
            revisedEndNanos =
              Math.max(0, revisedEndNanos);
            this.draggedEnd =
              Duration.ofNanos(revisedEndNanos);
          }
          case POWER_DOWN_DURATION ->
          {
            // Limit to zero for start.
            long revisedStartNanos =
              Math.round((this.dragX - timeZeroX) / pixelsPerNano);
            revisedStartNanos =
              Math.max(0, revisedStartNanos);
            this.draggedStart =
              Duration.ofNanos(revisedStartNanos);
          }
        }

        this.startPeriodX =
          startXFromLength;
        this.endPeriodX =
          endXFromInitialDelay;

        double segmentCount =
          (lengthEndX - transitionX) / segmentPixels;

        drawPeriodBackgroundFill(gc, transitionX, lengthEndX);

        gc.strokeLine(timeMinExtentX, this.onePosition, transitionX, this.onePosition);

        GlitchPattern glitchPattern =
          this.sourceState.getGlitchPattern();
        // Starts high, so a low first entry draws its falling edge at the pattern start.
        boolean previousPosition =
          true;
        for (int i = 0; i < segmentCount; i++)
        {
          double nextX =
            Math.min(transitionX + segmentPixels, lengthEndX);

          // Reads the pattern backwards from entry limit - 1, so the Power Down pattern is the
          // Power Up pattern reversed in time.
          boolean value =
            glitchPattern.getValue(patternLengthLimit - 1 - (i % (patternLengthLimit - 1)));
          if (!repeat && (i > patternLengthLimit - 2))
          {
            value =
              false;
          }
          if (repeat && ((i % (patternLengthLimit - 1)) == 0) && (i > 0))
          {
            drawRepeatIndicator(gc, transitionX);
          }

          if (value != previousPosition)
          {
            gc.strokeLine(transitionX, this.zeroPosition, transitionX, this.onePosition);
          }

          if (value)
          {
            gc.strokeLine(transitionX, this.onePosition, nextX, this.onePosition);
          }
          else
          {
            gc.strokeLine(transitionX, this.zeroPosition, nextX, this.zeroPosition);
          }
          transitionX =
            nextX;
          previousPosition =
            value;
        }
        // A pattern that ends high drops at its end to meet the steady low state.
        if (previousPosition)
        {
          gc.strokeLine(transitionX, this.zeroPosition, transitionX, this.onePosition);
        }
        gc.strokeLine(lengthEndX, this.zeroPosition, timeMaxExtentX, this.zeroPosition);
      }
    }

    /**
     * Marks dragX with dots on both levels, then restores the background fill that
     * drawPeriodBackgroundFill relies on.
     */
    private void drawDraggingIndicator(GraphicsContext gc,
                                       double transitionX)
    {
      gc.setFill(this.lineColor);
      gc.fillOval(transitionX - 3.0, this.onePosition - 3.0, 5, 5);
      gc.fillOval(transitionX - 3.0, this.zeroPosition - 3.0, 5, 5);
      gc.setFill(this.background);
    }

    private void drawRepeatIndicator(GraphicsContext gc,
                                     double transitionX)
    {
      // Draws a small upward triangle just below the low level, then restores the background fill.
      gc.setFill(this.lineColor);
      gc.strokePolygon(new double[]{transitionX - 2, transitionX, transitionX + 2},
                       new double[]{this.zeroPosition + 5, this.zeroPosition, this.zeroPosition + 5},
                       3);
      gc.fillPolygon(new double[]{transitionX - 2, transitionX, transitionX + 2},
                     new double[]{this.zeroPosition + 5, this.zeroPosition, this.zeroPosition + 5},
                     3);
      gc.setFill(this.background);
    }

    /**
     * Draws a single step: low then high on Power Up, high then low on Power Down. Both stored
     * edges sit on the step so either grab test finds it, and any drag moves the step to dragX.
     */
    private void drawNoneMode(GraphicsContext gc,
                              double pixelsPerNano,
                              double timeZeroX,
                              double timeMaxExtentX,
                              double timeMinExtentX)
    {
      if (this.chartType == ChartType.POWER_UP)
      {
        Duration initialDelay =
          this.sourceState.getInitialDelay();
        if (initialDelay == null)
        {
          initialDelay =
            Duration.ZERO;
        }
        double initialDelayNanos =
          initialDelay.toNanos();
        double xFromInitialDelay =
          (initialDelayNanos * pixelsPerNano) + timeZeroX;
        double transitionX =
          (this.dragType == DragType.NOT_DRAGGING) ? xFromInitialDelay : this.dragX;

        if (this.dragType == DragType.POWER_UP_DELAY)
        {
          // Limit to zero for start.
          long revisedStartNanos =
            Math.round((this.dragX - timeZeroX) / pixelsPerNano);
          revisedStartNanos =
            Math.max(0, revisedStartNanos);
          this.draggedStart =
            Duration.ofNanos(revisedStartNanos);
        }

        gc.strokeLine(timeMinExtentX, this.zeroPosition, transitionX, this.zeroPosition);
        gc.strokeLine(transitionX, this.zeroPosition, transitionX, this.onePosition);
        gc.strokeLine(transitionX, this.onePosition, timeMaxExtentX, this.onePosition);
        this.startPeriodX =
          xFromInitialDelay;
        this.endPeriodX =
          xFromInitialDelay;
      }
      else
      {
        // The Power Down position comes from powerDownDelays, so a source missing from that map,
        // such as an IMMEDIATE_CHANGE source, steps at T0.
        Duration powerDownDelay =
          SourcePatternChart.this.limits.powerDownDelays.get(this.sourceState);
        if (powerDownDelay == null)
        {
          powerDownDelay =
            Duration.ZERO;
        }

        double xFromInitialDelay =
          (powerDownDelay.toNanos() * pixelsPerNano) + timeZeroX;
        double transitionX =
          (this.dragType == DragType.NOT_DRAGGING) ? xFromInitialDelay : this.dragX;

        if (this.dragType == DragType.POWER_DOWN_DELAY)
        {
          // Ensure drag is 0 or higher
          long revisedEndNanos =
            Math.round((this.dragX - timeZeroX) / pixelsPerNano);
          revisedEndNanos =
            Math.max(0, revisedEndNanos);
          this.draggedEnd =
            Duration.ofNanos(revisedEndNanos);
        }

        gc.strokeLine(timeMinExtentX, this.onePosition, transitionX, this.onePosition);
        gc.strokeLine(transitionX, this.zeroPosition, transitionX, this.onePosition);
        gc.strokeLine(transitionX, this.zeroPosition, timeMaxExtentX, this.zeroPosition);
        this.startPeriodX =
          xFromInitialDelay;
        this.endPeriodX =
          xFromInitialDelay;
      }
    }

    //
    // Getters
    //

    public Pane getPane()
    {
      return this.pane;
    }

    //
    // Setters
    //

    public void setDragGuideX(double dragGuideX)
    {
      // The hover guide is set from the outer grid handlers, and the next redraw picks it up.
      this.dragGuideX =
        dragGuideX;
    }
  }

  /**
   * Which edge a drag changes, the delay or the length, on the Power Up or Power Down side. It is
   * also kept chart-wide in globalDragType to filter hover guides.
   */
  private enum DragType
  {
    //
    // Enumerated Values
    //

    NOT_DRAGGING, POWER_UP_DELAY, POWER_UP_DURATION, POWER_DOWN_DELAY, POWER_DOWN_DURATION

  }

  /**
   * Selects which window, extents and pattern direction a line or axis uses.
   */
  private enum ChartType
  {
    //
    // Enumerated Values
    //

    POWER_UP, POWER_DOWN

  }

  /**
   * Receives the chart's selection, preview and result notices; proposed values arrive once per
   * animation frame during a drag and as null when the drag ends.
   */
  public interface ChartSourceChangeListener
  {
    /**
     * Sent on press and on click of a timed source's chart line or center segment.
     */
    void notifySourceSelected(SourceState sourceState);

    void notifyProposedDelay(SourceState sourceState,
                             Duration proposedDelay);

    void notifyProposedLength(SourceState sourceState,
                              Duration proposedLength);

    /**
     * Sent after every refresh for each enabled timed source, with how far its pattern ends before
     * the longest one.
     */
    void notifyActualPowerDownDelay(SourceState sourceState,
                                    Duration powerDownDelay);

    void notifyProposedPowerDownDelay(SourceState sourceState,
                                      Duration proposedPowerDownDelay);

    /**
     * Sent with a negative value while a Power Down delay drag passes the power-down origin, and
     * with null otherwise.
     */
    void notifyProposedOtherSourceDelayChange(SourceState sourceState,
                                              Duration proposedDelta);

  }
}
