package chart2d;

import Channels.ChannelInfoRecord;

import channelValues.XWidget;
import channelValues.YWidget;

import annotations.Annotation;
import annotations.AnnotationDialog;
import annotations.AnnotationTypes;

import application.ChartWindowController;
import application.Globals;
import application.QPSFile;
import application.StreamControlState;

import chartAxis.ChAxis;
import chartAxis.ChYAxis;
import chartAxis.ChYAxisDigital;
import chartAxis.XAxisModes;
import chartAxis.YAxisList;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;
import chartSeries.DataToChart;

import color.ColorPropertyProvider;
import color.ColoredElement;

import com.elsano.channels.ChannelManager;
import com.elsano.qc.utils.TimeUnit;
import com.elsano.qc.utils.Utilities;

import dataSource.BufferDataStats;
import dataSource.BufferDataStatsMinMax;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.SourceDetails;
import dataSource.StreamSourceView;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import eventCanvas.ChartCustomDraw;
import eventCanvas.EcnAnnotation;
import eventCanvas.EcnDragGesture;
import eventCanvas.EcnDragNavigation;
import eventCanvas.EventCanvas;
import eventCanvas.EventCanvasNode;

import chartUtils.ChFont;
import chartUtils.Chart2dInnerRect;
import chartUtils.QFontMetrics;
import chartUtils.ResizableCanvas;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ToolBar;
import javafx.scene.effect.BlendMode;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import location.VerticalBounds;
import location.VerticalLocationMode;
import location.WindowLocation;
import location.WindowLocationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ConfigManager;

import scale.Scale;
import scale.ScaleManager;
import scale.ScaleMode;

import utils.DebugUtil;
import utils.listeners.QChangeHandler;

public class FXChart2d extends ResizableCanvas {
    private static final Logger LOGGER = LoggerFactory.getLogger(FXChart2d.class);
    public static final double DEFAULT_CURSOR_LINE_WIDTH = 1.0d;
    public final List<DataCanvas> dataArea = new ArrayList<>();
    private final EventCanvas mouseEventArea = new EventCanvas();
    private final Pane pane;
    public YAxisList yAxisList;
    private double popupX;
    private double popupY;
    private long popupRecNo = -1L;
    public boolean firstDataRead = false;
    public boolean firstDataDrawn = false;
    public boolean hideCanvas = false;
    private WindowLocation lastLocation = null;
    private boolean blockDataDraw = false;
    private boolean streamStarted = false;
    private final FXChart2d.Average frameAvg = new FXChart2d.Average(256);
    private long lastAvg = 0;
    public BooleanProperty hasResizedProperty = new SimpleBooleanProperty(true);
    private int dataAreaIdx = 0;
    public final ChartProgressIndicator progressIndicator = new ChartProgressIndicator();
    public StringProperty avgChartDrawTime = new SimpleStringProperty();
    private XAxisModes xAxisMode;
    private final ScaleManager scaleManager;
    private final ColorPropertyProvider colorPropertyProvider;
    private final Consumer<Annotation> onGoToAnnotation;
    private final ChannelManager channelManager;
    private Supplier<Boolean> showYCursorSupplier = () -> true;
    private ObjectProperty<Color> backgroundColor;
    private ObjectProperty<Color> axisColor;
    private final FXChart2dOptions fxChart2dOptions;
    private XYCursors xyCursors;
    private final String ownerName;
    private AnnotationDialog annotationDialog;
    public EcnDragGesture dragGestureHighlight = null;
    public EcnDragNavigation dragNavigationHighlight = null;
    ChFont fontDef = new ChFont(8.0D, 10.0D, "Monospaced", Color.WHITE, Color.WHITE.invert());
    private ToolBar tbNavigation = null;
    private final IntegerProperty fullRedrawNeededProperty = new SimpleIntegerProperty();
    private final IntegerProperty visibleAxisCount = new SimpleIntegerProperty();
    private final BooleanProperty anyVisibleAxes = new SimpleBooleanProperty();
    private final double[] yAxisScaleDimensions = new double[2];
    private final double yAxesLHSLeft = 5.0;
    private final AtomicLong minXRecNo = new AtomicLong();
    private final AtomicLong maxXRecNo = new AtomicLong();
    private ObjectProperty<Color> gridColor;
    private Chart2dInnerRect irect = null;
    public StreamSourceView mainView = null;
    public AtomicBoolean redrawNeededGrid = new AtomicBoolean(true);
    private ObjectProperty<Color> dataAreaColor;
    private GroupedSourceDataBufferLists prevBufferList = null;
    private final DoubleProperty chartZoomLevelProperty = new SimpleDoubleProperty(1.0);
    private static final int axesPadding = 10;
    private boolean redrawFullRedrawNeeded = true;
    private final double[] localYAxisScaleDimensions = new double[2];
    private boolean disableChartData;

    private CopyOnWriteArrayList<EcnAnnotation> ecnAnnotations = null;
    private final Semaphore annotationSemaphore = new Semaphore(1, true);
    private FXChart2d.AnnotationChangeEventListener annotationChangeEventListener;
    private ChangeListener<StreamControlState> streamControlStateListener;

    private FXChart2d(FXChart2d.Builder builder) {
        super(builder.pane);
        ownerName = builder.owner;
        pane = builder.pane;
        fxChart2dOptions = builder.fxChart2dOptions;
        scaleManager = builder.scaleManager;
        colorPropertyProvider = builder.colorPropertyProvider;
        // initializeComponents replaces this dialog, so the one built here is never used.
        annotationDialog = new AnnotationDialog(builder.windowLocationManager, true);
        onGoToAnnotation = builder.onGoToAnnotation;
        channelManager = builder.channelManager;

        // Listeners must exist before the initial drawGrid, and irect is created in
        // initializeComponents before the width and height listeners can first fire from layout.
        registerListeners();
        initializeComponents(builder);
        configureUI();
        initDeviceChannelsMonitor();
        // Initial paint of the axes, and of the grid if a redraw is flagged; nothing is drawn
        // while the inner rect has no width.
        drawGrid(getGraphicsContext2D(), irect);
    }

    public void positionXCursor(Integer cursorIndex, Long recNumber) {
        XYCursors xyCursors = getXYCursors();
        List<XWidget> xCursors = xyCursors.getXCursors();
        if (cursorIndex < xCursors.size()) {
            XWidget xCursor = xCursors.get(cursorIndex);
            double position = xFromRecNumber(recNumber);
            xCursor.doDrag(position);
            xCursor.setParked(false);
            xCursor.setCalculatedRecNumber(recNumber);
        }
    }

    public void positionYCursor(Integer cursorIndex, Double position) {
        XYCursors xyCursors = getXYCursors();
        List<YWidget> yCursors = xyCursors.getYCursors();
        if (cursorIndex < yCursors.size()) {
            YWidget yCursor = yCursors.get(cursorIndex);
            yCursor.doDrag(position);
            yCursor.setParked(false);
            xyCursors.updateCursorAxisValues(yCursor, yCursor.getPosition());
        }
    }

    private void initializeComponents(FXChart2d.Builder builder) {
        annotationDialog = new AnnotationDialog(builder.windowLocationManager, true);
        yAxisList = new YAxisList();
        yAxisList.setComparatorSuppliers(
                () -> {
                    if (channelManager != null) {
                        List<String> order = channelManager.getOrderedVisibleGroupChannelMap().keySet().stream()
                                .map(String::toLowerCase)
                                .toList();
                        // Groups in the channel manager's order come first, in that order; unknown
                        // groups follow, sorted case-insensitively.
                        return (o1, o2) -> {
                            int o1Index = order.indexOf(o1.toLowerCase());
                            int o2Index = order.indexOf(o2.toLowerCase());
                            if (o1Index != -1 && o2Index != -1) {
                                return Integer.compare(o1Index, o2Index);
                            }
                            if (o1Index == -1 && o2Index != -1) {
                                return 1;
                            }
                            if (o1Index != -1) {
                                return -1;
                            }
                            return o1.compareToIgnoreCase(o2);
                        };
                    } else {
                        return Comparator.comparing(String::toLowerCase, String::compareToIgnoreCase);
                    }
                }, group -> {
                    if (channelManager != null) {
                        Map<String, List<ChannelInfoRecord>> orderMap = channelManager.getOrderedVisibleGroupChannelMap();
                        // The group name is matched case-insensitively to the manager's key, so
                        // lower-cased axis names still find their channel order.
                        String caseMatchedGroup = orderMap.keySet().stream()
                                .filter(s -> s.equalsIgnoreCase(group))
                                .findFirst()
                                .orElse(group);
                        List<ChannelInfoRecord> channelOrder = orderMap.getOrDefault(caseMatchedGroup, Collections.emptyList());
                        List<String> stringOrder = channelOrder.stream()
                                .map(ChannelInfoRecord::getName)
                                .map(String::toLowerCase)
                                .toList();
                        return (o1, o2) -> {
                            String o1Name = o1.getName().toLowerCase();
                            int o1Index = stringOrder.indexOf(o1Name);
                            String o2Name = o2.getName().toLowerCase();
                            int o2Index = stringOrder.indexOf(o2Name);
                            if (o1Index != -1 && o2Index != -1) {
                                return Integer.compare(o1Index, o2Index);
                            }
                            if (o1Index == -1 && o2Index != -1) {
                                return 1;
                            }
                            if (o1Index != -1) {
                                return -1;
                            }
                            return o1Name.compareToIgnoreCase(o2Name);
                        };
                    }
                    return Comparator.comparing(
                            channelInfoRecord -> channelInfoRecord.getName().toLowerCase(),
                            String::compareToIgnoreCase);
                });

        if (fxChart2dOptions.labels) {
            int textHeight = 10;
            int maxSeriesCount = yAxisList.getMaxSeriesCount();
            if (maxSeriesCount < 2) {
                maxSeriesCount = 2;
            }
            // Labels take space below the plot: at least two rows of 10 px, minus one row plus 5
            // px. Example: 4 series on a height of 300 gives 300 - 40 + 15 = 275.
            irect = new Chart2dInnerRect(getWidth(),
                    getHeight() - maxSeriesCount * textHeight + (textHeight + 5.0D),
                    axesPadding,
                    !fxChart2dOptions.labels);
        } else {
            irect = new Chart2dInnerRect(getWidth(), getHeight(), axesPadding, !fxChart2dOptions.labels);
        }
        xyCursors = new XYCursors(this);
        xyCursors.hideXCursors();
        xyCursors.hideYCursors();
        setYAxisScaleDimensions(yAxesLHSLeft, irect.getTop(), 40.0D, irect.getHeight());
        createYAxes();
    }

    private void configureUI() {
        backgroundColor = colorPropertyProvider.getElementColorAsProperty(ColoredElement.BACKGROUND);
        gridColor = colorPropertyProvider.getElementColorAsProperty(ColoredElement.GRID);
        dataAreaColor = colorPropertyProvider.getElementColorAsProperty(ColoredElement.DATA_BACKGROUND);
        axisColor = colorPropertyProvider.getElementColorAsProperty(ColoredElement.AXIS);

        pane.setBackground(new Background(new BackgroundFill(backgroundColor.get(), CornerRadii.EMPTY, Insets.EMPTY)));

        // two data canvases, swapped on each draw
        dataArea.add(new FXChart2d.DataCanvas(new ResizableCanvas(null)));
        dataArea.add(new FXChart2d.DataCanvas(new ResizableCanvas(null)));
        pane.getChildren().add(dataArea.getFirst().canvas);
        dataArea.getFirst().canvas.setVisible(false);

        GraphicsContext gc = getMouseEventArea().getGraphicsContext2D();
        // The event canvas is fully transparent; it exists to catch input and host overlay nodes.
        gc.setGlobalAlpha(0D);

        pane.getChildren()
                .addAll(getMouseEventArea().getCustomDrawCanvas(), getMouseEventArea());
        pane.getChildren().add(progressIndicator);
        progressIndicator.disarmProgressIndicator();
    }

    private void registerListeners() {
        widthProperty().bind(pane.widthProperty());
        heightProperty().bind(pane.heightProperty());
        widthProperty().addListener((obs, ov, nv) -> {
            hasResizedProperty.set(true);
            irect.setOuterWidth(nv.doubleValue());
            boundsChange();
        });
        heightProperty().addListener((obs, ov, nv) -> {
            hasResizedProperty.set(true);
            irect.setOuterHeight(nv.doubleValue());
            boundsChange();
        });
        colorPropertyProvider.addColorProviderListener(this::fullRedrawNeeded);
        fxChart2dOptions.annotationsChangeToggle.addListener((obs, ov, nv) -> setAnnotationChangeEvent());
        // Toggling the property fires its own listener once, which builds the annotation nodes at
        // construction time.
        fxChart2dOptions.annotationsChangeToggle.set(!fxChart2dOptions.annotationsChangeToggle.getValue());
        fullRedrawNeededProperty.addListener((obs, ov, nv) -> fullRedrawNeeded());

        // Drag gesture and drag navigation are exclusive; gesture wins if both are set.
        if (fxChart2dOptions.dragGesture) {
            initDragGesture();
        } else {
            if (fxChart2dOptions.dragNavigation) {
                initDragNavigationHighlight();
            }
        }
        Runnable redrawTask = this::sortAndNotifyFullRedrawNeeded;
        channelManager.addKnownChannelChangeListener(list -> redrawTask.run());
        channelManager.addOrderChangeListener(map -> redrawTask.run());
        channelManager.addChannelEnabledChangeListener(list -> redrawTask.run());
        streamControlStateListener = (obs, oldState, newState) -> {
            if (newState == StreamControlState.STARTING) {
                // Clearing the start time makes configureChart reload it from the archive for the
                // new stream.
                fxChart2dOptions.recordingStartDateTime_nS = -1L;
            }
        };
        Globals.STREAM_CONTROL_PROPERTIES.streamControlStateProperty().addListener(streamControlStateListener);
    }

    public synchronized void setLastLocation(WindowLocation location) {
        this.lastLocation = location;
        if (fxChart2dOptions.timeFormatDuration != null) {
            fxChart2dOptions.timeFormatDuration.setTimeUnits(ConfigManager.getInstance().getUserConfigManager().getXAxisTimeUnits());
        }
    }

    public void mainDraw(boolean blockDataDraw) {
        this.blockDataDraw = blockDataDraw;
        long startTime = System.nanoTime();
        draw();
        // The displayed figure is the previous average in microseconds; this frame's time is added
        // after drawing.
        avgChartDrawTime.set(Long.toString(lastAvg / 1000));
        clearNeedRedraw();
        long endTime = System.nanoTime();
        long duration = (endTime - startTime);
        // Measures draw and clear time in nanoseconds.
        lastAvg = frameAvg.addAndCalc(duration);
    }

    private void sortAndNotifyFullRedrawNeeded() {
        yAxisList.sortAllSeries();
        notifyFullRedrawNeeded();
    }

    private void notifyFullRedrawNeeded() {
        fullRedrawNeededProperty.set(fullRedrawNeededProperty.get() + 1);
    }

    public FXChart2dOptions getFXChart2dOptions() {
        return fxChart2dOptions;
    }

    private void initDragGesture() {
        dragGestureHighlight = new EcnDragGesture(
                getMouseEventArea(),
                new Point2D(0.0D, 0.0D),
                new Point2D(1.0D, 1.0D));
        dragGestureHighlight.setVisible(false);
        dragGestureHighlight.setAlpha(0.5);
        dragGestureHighlight.setColor(colorPropertyProvider.getElementColorAsProperty(ColoredElement.AXIS));
        getMouseEventArea().addNode(dragGestureHighlight);
    }

    public EcnDragNavigation getDragNavigationHighlight() {
        return this.dragNavigationHighlight;
    }

    private void initDragNavigationHighlight() {
        dragNavigationHighlight = new EcnDragNavigation(getMouseEventArea(),
                new Point2D(0.0D, 0.0D),
                null,
                scaleManager::getScaleMode);
        dragNavigationHighlight.setVisible(true);
        dragNavigationHighlight.setAlpha(0.5);
        dragNavigationHighlight.setColor(colorPropertyProvider.getElementColorAsProperty(ColoredElement.AXIS));
        getMouseEventArea().addNode(dragNavigationHighlight);

        dragNavigationHighlight.maximiseYHeight(getMouseEventArea().getHeight());
    }

    public void setDataAreaOnScroll(EventHandler<ScrollEvent> handler) {
        getMouseEventArea().setOnScroll(handler);
    }

    public void removeDataAreaOnScroll(EventHandler<ScrollEvent> handler) {
        // The handler was set through the onScroll property, which removeEventHandler does not clear.
        if (getMouseEventArea().getOnScroll() == handler) {
            getMouseEventArea().setOnScroll(null);
        }
    }

    public void highlightArea_move(double deltaX, double deltaY) {
        double highlightX = dragNavigationHighlight.getX();
        double highlightWidth = dragNavigationHighlight.getWidth();
        double timelineWidth = getDataAreaWidth();
        double highlightY = dragNavigationHighlight.getY();
        double highLightHeight = dragNavigationHighlight.getHeight();
        double timelineHeight = getDataAreaHeight();

        // Adjust position to be within canvas bounds
        if (highlightX + deltaX < 0) {
            highlightX = 0;
        } else {
            highlightX += deltaX;
        }

        // Ensure the highlight does not exceed the right edge of the timeline
        if (highlightX + highlightWidth + deltaX > timelineWidth) {
            highlightX = timelineWidth - highlightWidth;
        }

        if (highlightY + deltaY < 0) {
            highlightY = 0;
        } else {
            highlightY += deltaY;
        }

        if (highlightY + highLightHeight + deltaY > timelineHeight) {
            highlightY = timelineHeight - highLightHeight;
        }

        Point2D start = new Point2D(highlightX, highlightY);
        Point2D end = new Point2D(highlightX + highlightWidth, highlightY + highLightHeight);
        dragNavigationHighlight.setPosition(start, end);
    }

    public void resizeHighlightToXCoordinates(double inputX1, double inputX2) {
        double x1 = Math.min(inputX1, inputX2);
        double x2 = Math.max(inputX1, inputX2);
        double startingY1 = dragNavigationHighlight.getStartEndPoints()[0].getY();
        double startingY2 = dragNavigationHighlight.getStartEndPoints()[1].getY();
        double y1 = Math.min(startingY1, startingY2);
        double y2 = Math.max(startingY1, startingY2);
        Point2D start = new Point2D(x1, y1);
        Point2D end = new Point2D(x2, y2);
        dragNavigationHighlight.setPosition(start, end);
    }

    public void resizeHighlightToYCoordinates(double inputY1, double inputY2) {
        double startingX1 = dragNavigationHighlight.getStartEndPoints()[0].getX();
        double startingX2 = dragNavigationHighlight.getStartEndPoints()[1].getX();
        double x1 = Math.min(startingX1, startingX2);
        double x2 = Math.max(startingX1, startingX2);
        double y1 = Math.min(inputY1, inputY2);
        double y2 = Math.max(inputY1, inputY2);
        Point2D start = new Point2D(x1, y1);
        Point2D end = new Point2D(x2, y2);
        dragNavigationHighlight.setPosition(start, end);
    }

    public void resizeHighlightToPointMaxAndMinCoordinates(Point2D point1, Point2D point2) {
        double x1 = Math.min(point1.getX(), point2.getX());
        double x2 = Math.max(point1.getX(), point2.getX());
        double y1 = Math.min(point1.getY(), point2.getY());
        double y2 = Math.max(point1.getY(), point2.getY());
        Point2D start = new Point2D(x1, y1);
        Point2D end = new Point2D(x2, y2);
        dragNavigationHighlight.setPosition(start, end);
    }

    /**
     * Clamps to [translate, size], which mixes a position offset with a size; the mouse canvas
     * bounds are treated as starting at its translation.
     */
    private Point2D constrainToCanvas(Canvas c, Point2D p) {
        double px = p.getX();
        double py = p.getY();

        if (px < c.getTranslateX()) {
            px = c.getTranslateX();
        }

        if (px > c.getWidth()) {
            px = c.getWidth();
        }

        if (py < c.getTranslateY()) {
            py = c.getTranslateY();
        }

        if (py > c.getHeight()) {
            py = c.getHeight();
        }

        return new Point2D(px, py);
    }

    public void highlightArea_RegionDraw(Point2D p1, Point2D p2) {
        if (dragGestureHighlight != null) {
            dragGestureHighlight.setDimensions(constrainToCanvas(getMouseEventArea(), p1), constrainToCanvas(getMouseEventArea(), p2));
            dragGestureHighlight.setVisible(true);
        }
        if (getDragNavigationHighlight() != null) {
            getDragNavigationHighlight().setDimensions(constrainToCanvas(getMouseEventArea(), p1), constrainToCanvas(getMouseEventArea(), p2));
            getDragNavigationHighlight().setVisible(true);
        }
    }

    public void highlightArea__RegionClear() {
        if (dragGestureHighlight != null) {
            dragGestureHighlight.setVisible(false);
        }
        if (getDragNavigationHighlight() != null) {
            getDragNavigationHighlight().setVisible(false);
        }
    }

    public Duration xToTime(double x) {
        Optional<Chart2dSeries> seriesOptional = yAxisList.getFastestDrawnSeries();
        if (seriesOptional.isPresent()) {
            Chart2dSeries series = seriesOptional.get();
            double firstLineStartPixel = series.getFirstLineStartPixel();
            double lastLineEndPixel = series.getLastLineEndPixel();
            long firstLineStartRecord = series.getFirstLineStartRecord();
            long lastLineEndRecord = series.getLastLineEndRecord();
            double domain = lastLineEndPixel - firstLineStartPixel;
            long records = lastLineEndRecord - firstLineStartRecord;
            // Records are counted as line ends, so pixels per record divides by (records - 1).
            // Example: 101 pixels across records 0..11 gives 101 / 10 = 10.1 px per record. With
            // records equal to 1 this divides by zero and yields an infinite or NaN result.
            double pixelsPerRecord = domain / (records - 1L);
            double recordDistance = (x - firstLineStartPixel) / pixelsPerRecord;
            long sampleTimeNS = series.getChanelInfoRecord().getSampleTime_nS();
            double xRecord = firstLineStartRecord + recordDistance;
            // The record position is converted to time using the series' own sample period, e.g.
            // record 250.5 at 1000 nS gives 250500 nS.
            long recordNanos = Math.round(sampleTimeNS * xRecord);
            return Duration.ofNanos(recordNanos);
        }
        seriesOptional = yAxisList.getAnyDrawnSeries();
        if (seriesOptional.isPresent() && mainView != null && mainView.getDataBufferList() != null) {
            Chart2dSeries series = seriesOptional.get();
            double firstLineStartPixel = series.getFirstLineStartPixel();
            double lastLineEndPixel = series.getLastLineEndPixel();
            long firstLineStartRecord = series.getFirstLineStartRecord();
            long lastLineEndRecord = series.getLastLineEndRecord();
            double domain = lastLineEndPixel - firstLineStartPixel;
            long records = lastLineEndRecord - firstLineStartRecord;
            // A sample time of -1 means unknown; the fallbacks try the buffer list's fastest rate,
            // then the view's sample period.
            double pixelsPerRecord = domain / (records - 1D);
            double recordDistance = (x - firstLineStartPixel) / pixelsPerRecord;
            long sampleTimeNS = series.getChanelInfoRecord().getSampleTime_nS();
            if (sampleTimeNS == -1L) {
                sampleTimeNS = mainView.getDataBufferList().fastestSampleRate_nS;
            }
            if (sampleTimeNS == -1L) {
                sampleTimeNS = mainView.getSamplePeriod_nS();
            }
            double xRecord = firstLineStartRecord + recordDistance;
            long recordNanos = Math.round(sampleTimeNS * xRecord);
            return Duration.ofNanos(recordNanos);
        }
        // Without drawn series, time is interpolated over the last window location; a zero or
        // negative duration has no defined scale, so null is returned.
        if (lastLocation == null || lastLocation.getDuration().isZero() || lastLocation.getDuration().isNegative()) {
            return null;
        }
        double lastLineEndPixel = getDataAreaWidth();
        double fraction = x / lastLineEndPixel;
        long deltaNanos = Math.round(lastLocation.getDuration().toNanos() * fraction);
        // Linear mapping: x at half the data area width over a 2 s window starting at 10 s gives
        // 11 s.
        return lastLocation.getStartTime().plusNanos(deltaNanos);
    }

    public double timeToX(Duration time) {
        Optional<Chart2dSeries> seriesOptional = yAxisList.getFastestDrawnSeries();
        if (seriesOptional.isPresent()) {
            Chart2dSeries series = seriesOptional.get();
            double firstLineStartPixel = series.getFirstLineStartPixel();
            double lastLineEndPixel = series.getLastLineEndPixel();
            long firstLineStartRecord = series.getFirstLineStartRecord();
            long lastLineEndRecord = series.getLastLineEndRecord();
            double domain = lastLineEndPixel - firstLineStartPixel;
            long records = lastLineEndRecord - firstLineStartRecord;
            double pixelsPerRecord = domain / (records - 1L);
            long sampleTimeNS = series.getChanelInfoRecord().getSampleTime_nS();
            // The time is converted to a record index, made relative to the first drawn record,
            // then scaled to pixels.
            double record = time.toNanos() / (double) sampleTimeNS - firstLineStartRecord;
            return Math.round(record * pixelsPerRecord + firstLineStartPixel);
        }
        seriesOptional = yAxisList.getAnyDrawnSeries();
        if (seriesOptional.isPresent() && mainView != null && mainView.getDataBufferList() != null) {
            Chart2dSeries series = seriesOptional.get();
            double firstLineStartPixel = series.getFirstLineStartPixel();
            double lastLineEndPixel = series.getLastLineEndPixel();
            long firstLineStartRecord = series.getFirstLineStartRecord();
            long lastLineEndRecord = series.getLastLineEndRecord();
            double domain = lastLineEndPixel - firstLineStartPixel;
            long records = lastLineEndRecord - firstLineStartRecord;
            double pixelsPerRecord = domain / (records - 1D);
            long sampleTimeNS = series.getChanelInfoRecord().getSampleTime_nS();
            if (sampleTimeNS == -1L) {
                sampleTimeNS = mainView.getDataBufferList().fastestSampleRate_nS;
            }
            if (sampleTimeNS == -1L) {
                sampleTimeNS = mainView.getSamplePeriod_nS();
            }
            double record = time.toNanos() / (double) sampleTimeNS - firstLineStartRecord;
            return Math.round(record * pixelsPerRecord + firstLineStartPixel);
        }
        if (lastLocation == null || lastLocation.getDuration().isZero() || lastLocation.getDuration().isNegative()) {
            // -1 marks "no mapping available" to callers; it is also a valid off-screen pixel
            // value, so callers cannot tell the two apart from the value alone.
            return -1D;
        }
        double lastLineEndPixel = getDataAreaWidth();
        Duration startTime = lastLocation.getStartTime();
        Duration endTime = lastLocation.getEndTime();
        // Times before the window start give a negative x, computed as the nanosecond gap divided
        // by nanoseconds per pixel.
        if (time.compareTo(startTime) < 0) {
            double widthNanos = endTime.minus(startTime).toNanos();
            double nanosPerPixel = widthNanos / lastLineEndPixel;
            long nanos = startTime.minus(time).toNanos();
            return -1L * nanos / nanosPerPixel;
        }
        double positionNanos = time.minus(startTime).toNanos();
        double widthNanos = endTime.minus(startTime).toNanos();
        double screenFraction = positionNanos / widthNanos;
        return screenFraction * lastLineEndPixel;
    }

    public long xToRecNumber(double x) {
        Optional<Chart2dSeries> seriesOptional = yAxisList.getFastestDrawnSeries();
        if (seriesOptional.isPresent() && mainView != null && mainView.getDataBufferList() != null) {
            Chart2dSeries series = seriesOptional.get();
            double firstLineStartPixel = series.getFirstLineStartPixel();
            double lastLineEndPixel = series.getLastLineEndPixel();
            long firstLineStartRecord = series.getFirstLineStartRecord();
            long lastLineEndRecord = series.getLastLineEndRecord();
            double domain = lastLineEndPixel - firstLineStartPixel;
            long records = lastLineEndRecord - firstLineStartRecord;
            double pixelsPerRecord = domain / (records - 1D);
            double recordDistance = (x - firstLineStartPixel) / pixelsPerRecord;
            long seriesRecordIndex = Math.round(firstLineStartRecord + recordDistance);
            long seriesSampleTimeNS = series.getChanelInfoRecord().getSampleTime_nS();
            long fastestSampleRateNS = mainView.getDataBufferList().fastestSampleRate_nS;
            if (fastestSampleRateNS == -1L) {
                fastestSampleRateNS = mainView.getSamplePeriod_nS();
            }
            // Record numbers returned here are in units of the fastest sample rate; a slower
            // series' index is rescaled. Example: index 100 of a 4000 nS series with a fastest
            // rate of 1000 nS gives record 400.
            if (seriesSampleTimeNS == fastestSampleRateNS) {
                return seriesRecordIndex;
            }
            // The multiplication is done in long before the division by a double, so very large
            // indices times sample times can overflow.
            return Math.round(seriesRecordIndex * seriesSampleTimeNS / (double) fastestSampleRateNS);
        }
        seriesOptional = yAxisList.getAnyDrawnSeries();
        if (seriesOptional.isPresent() && mainView != null && mainView.getDataBufferList() != null) {
            Chart2dSeries series = seriesOptional.get();
            double firstLineStartPixel = series.getFirstLineStartPixel();
            double lastLineEndPixel = series.getLastLineEndPixel();
            long firstLineStartRecord = series.getFirstLineStartRecord();
            long lastLineEndRecord = series.getLastLineEndRecord();
            double domain = lastLineEndPixel - firstLineStartPixel;
            long records = lastLineEndRecord - firstLineStartRecord;
            double pixelsPerRecord = domain / (records - 1D);
            double recordDistance = (x - firstLineStartPixel) / pixelsPerRecord;
            long seriesRecordIndex = Math.round(firstLineStartRecord + recordDistance);
            long fastestSampleRateNS = mainView.getDataBufferList().fastestSampleRate_nS;
            if (fastestSampleRateNS == -1L) {
                fastestSampleRateNS = mainView.getSamplePeriod_nS();
            }
            // The numerator and denominator are the same rate, so this returns the series record
            // index unchanged.
            return Math.round(seriesRecordIndex * fastestSampleRateNS / (double) fastestSampleRateNS);
        }
        if (lastLocation == null || lastLocation.getDuration().isZero() || lastLocation.getDuration().isNegative() || mainView == null || mainView.getDataBufferList() == null) {
            return -1L;
        }
        double lastLineEndPixel = getDataAreaWidth();
        double fraction = x / lastLineEndPixel;
        long deltaNanos = Math.round(lastLocation.getDuration().toNanos() * fraction);
        Duration timeLocation = lastLocation.getStartTime().plusNanos(deltaNanos);
        long fastestSampleRateNS = mainView.getDataBufferList().fastestSampleRate_nS;
        if (fastestSampleRateNS == -1L) {
            fastestSampleRateNS = mainView.getSamplePeriod_nS();
        }
        // Fallback: the pixel is mapped to a time in the window, then divided by the fastest
        // sample period to give a record number.
        return Math.round((timeLocation.toNanos() / (double) fastestSampleRateNS));
    }

    public double xFromRecNumber(long recordNumber) {
        Optional<Chart2dSeries> seriesOptional = yAxisList.getFastestDrawnSeries();
        if (seriesOptional.isPresent() && mainView != null && mainView.getDataBufferList() != null) {
            Chart2dSeries series = seriesOptional.get();
            double firstLineStartPixel = series.getFirstLineStartPixel();
            double lastLineEndPixel = series.getLastLineEndPixel();
            long firstLineStartRecord = series.getFirstLineStartRecord();
            long lastLineEndRecord = series.getLastLineEndRecord();
            double domain = lastLineEndPixel - firstLineStartPixel;
            long records = lastLineEndRecord - firstLineStartRecord;
            double pixelsPerRecord = domain / (records - 1D);
            long seriesSampleTimeNS = series.getChanelInfoRecord().getSampleTime_nS();
            long fastestSampleRateNS = mainView.getDataBufferList().fastestSampleRate_nS;
            if (fastestSampleRateNS == -1L) {
                fastestSampleRateNS = mainView.getSamplePeriod_nS();
            }
            long seriesRecordNumber = recordNumber;
            if (seriesSampleTimeNS != fastestSampleRateNS) {
                // This is the inverse of the xToRecNumber rescale: a fastest-rate record is
                // converted to the drawn series' own record index before mapping to pixels.
                seriesRecordNumber = Math.round((recordNumber * fastestSampleRateNS) / (double) seriesSampleTimeNS);
            }
            // Returns a whole pixel, rounded, so cursor and annotation positions snap to integer
            // x.
            return Math.round((seriesRecordNumber - firstLineStartRecord) * pixelsPerRecord + firstLineStartPixel);
        }
        seriesOptional = yAxisList.getAnyDrawnSeries();
        if (seriesOptional.isPresent() && mainView != null && mainView.getDataBufferList() != null) {
            Chart2dSeries series = seriesOptional.get();
            double firstLineStartPixel = series.getFirstLineStartPixel();
            double lastLineEndPixel = series.getLastLineEndPixel();
            long firstLineStartRecord = series.getFirstLineStartRecord();
            long lastLineEndRecord = series.getLastLineEndRecord();
            double domain = lastLineEndPixel - firstLineStartPixel;
            long records = lastLineEndRecord - firstLineStartRecord;
            double pixelsPerRecord = domain / (records - 1D);
            return Math.round((recordNumber - firstLineStartRecord) * pixelsPerRecord + firstLineStartPixel);
        }
        if (lastLocation == null || lastLocation.getDuration().isZero() || lastLocation.getDuration().isNegative() || mainView == null || mainView.getDataBufferList() == null) {
            return -1D;
        }
        long fastestSampleRateNS = mainView.getDataBufferList().fastestSampleRate_nS;
        if (fastestSampleRateNS == -1L) {
            fastestSampleRateNS = mainView.getSamplePeriod_nS();
        }
        // A record number times the sample period gives its time; this overflows a long for very
        // large record numbers or periods.
        long recordNanos = recordNumber * fastestSampleRateNS;
        Duration time = Duration.ofNanos(recordNanos);
        double lastLineEndPixel = getDataAreaWidth();
        Duration startTime = lastLocation.getStartTime();
        Duration endTime = lastLocation.getEndTime();
        if (time.compareTo(startTime) < 0) {
            double widthNanos = endTime.minus(startTime).toNanos();
            double nanosPerPixel = widthNanos / lastLineEndPixel;
            long nanos = startTime.minus(time).toNanos();
            return -1L * nanos / nanosPerPixel;
        }
        double positionNanos = time.minus(startTime).toNanos();
        double widthNanos = endTime.minus(startTime).toNanos();
        double screenFraction = positionNanos / widthNanos;
        return screenFraction * lastLineEndPixel;
    }

    public long[] getFullRecordRange() {
        long[] retVal = new long[2];
        if (mainView != null) {
            retVal[0] = mainView.getFirstRecordNumber();
            retVal[1] = mainView.getLastRecordNumber();
        } else {
            retVal[0] = -1L;
            retVal[1] = -1L;
        }
        return retVal;
    }

    public SourceDetails[] getSourceDetails() {
        return mainView.getDetails();
    }

    public void shutdown() {
        if (annotationChangeEventListener != null) {
            fxChart2dOptions.getAnnotations().getObservableAnnotationList().removeListener(annotationChangeEventListener);
        }
        clearEcnAnnotations();
        progressIndicator.stopAnimationTimer();
        Globals.STREAM_CONTROL_PROPERTIES.streamControlStateProperty().removeListener(streamControlStateListener);
    }

    public synchronized void setNeedRedraw() {
        redrawNeededGrid.set(true);
    }

    @SuppressWarnings({"EmptyMethod", "unused"})
    private synchronized void clearNeedRedraw() {
    }

    private void createYAxes() {
        yAxisList.addIgnoreGroup("status");
    }

    private void initDeviceChannelsMonitor() {
        anyVisibleAxes.bind(Bindings.greaterThan(visibleAxisCount, 0));
        if (channelManager != null) {
            channelManager.addKnownChannelChangeListener(channelInfoRecords -> {
                if (channelInfoRecords != null) {
                    // Rebinding after axes may have been added: the count covers axes that are
                    // both visible and have enabled channels, recomputed when any of those
                    // properties changes.
                    visibleAxisCount.unbind();
                    for (ChannelInfoRecord cir : channelInfoRecords) {
                        addToYaxis(cir);
                    }
                    BooleanProperty[] hasEnabledChannelsProperties = yAxisList
                            .getyAxisList()
                            .stream()
                            .map(ChAxis::axisHasEnabledChannelsProperty)
                            .toArray(BooleanProperty[]::new);
                    BooleanProperty[] axisVisibleProperties = yAxisList
                            .getyAxisList()
                            .stream()
                            .map(ChAxis::axisVisibleProperty)
                            .toArray(BooleanProperty[]::new);
                    BooleanProperty[] allProps = Stream.concat(Arrays.stream(hasEnabledChannelsProperties),
                                    Arrays.stream(axisVisibleProperties))
                            .toArray(BooleanProperty[]::new);
                    visibleAxisCount.bind(Bindings.createIntegerBinding(() -> {
                        int sum = 0;
                        // The two arrays are built from the same list in the same order, so index
                        // i refers to the same axis in each.
                        for (int i = 0; i < hasEnabledChannelsProperties.length; i++) {
                            if (hasEnabledChannelsProperties[i].get() && axisVisibleProperties[i].get()) {
                                sum++;
                            }
                        }
                        return sum;
                    }, (Observable[]) allProps));
                } else {
                    clearYAxes();
                }
            });
        }
    }

    public IntegerProperty visibleAxisCountProperty() {
        return visibleAxisCount;
    }

    public BooleanProperty anyVisibleAxesProperty() {
        return anyVisibleAxes;
    }

    private void addToYaxis(ChannelInfoRecord cir) {
        boolean noLabels = !fxChart2dOptions.labels;
        List<String> groupNames = channelManager.getDeviceChannels().getGroupNames();
        // This sorts the list returned by the channel manager in place.
        Collections.sort(groupNames);
        for (String groupName : groupNames) {
            boolean found = false;
            for (ChAxis yAxis : yAxisList.getyAxisList()) {
                // An existing axis, or an ignored group, means no new axis is made for that group.
                if (groupName.equalsIgnoreCase(yAxis.getGroupName()) ||
                        yAxisList.isIgnore(groupName)
                ) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                if (groupName.equalsIgnoreCase(cir.getGroup())) {
                    ChAxis yAxisNew;
                    if (cir.getScalableUnits().isTypeDigital) {
                        yAxisNew = new ChYAxisDigital(ownerName, noLabels);
                    } else {
                        ObjectProperty<Color> backGroundColor = colorPropertyProvider.getElementColorAsProperty(ColoredElement.BACKGROUND);
                        ObjectProperty<Color> labelColor = colorPropertyProvider.getElementColorAsProperty(ColoredElement.AXIS);
                        yAxisNew = new ChYAxis(ownerName, noLabels, backGroundColor, labelColor);
                    }
                    yAxisNew.setGroupName(groupName.toLowerCase());
                    yAxisList.addAxis(yAxisNew);
                }
            }
        }

        ChAxis groupAxis = yAxisList.getAxisForGroup(cir.getGroup().toLowerCase());

        if (groupAxis != null) {
            if (!groupAxis.contains(cir)) {
                if (!yAxisList.isIgnore(cir.getGroup().toLowerCase())) {
                    ObjectProperty<Color> colorAsProperty = colorPropertyProvider.getChannelColorAsProperty(cir.getGroup(), cir.getName());
                    Chart2dSeries_double ser = new Chart2dSeries_double(1024, colorAsProperty);
                    ser.setChanelInfoRecord(cir);
                    groupAxis.addSeries(ser);

                    // The layout update is deferred to the FX thread, since channel change
                    // callbacks may arrive off it.
                    Platform.runLater(() -> {
                        hasResizedProperty.set(true);
                        setYAxisScaleDimensions();
                        boundsChange();
                        setNeedRedraw();
                    });
                }
            }
        }
    }

    @SuppressWarnings({"SameParameterValue"})
    private void setYAxisScaleDimensions(double leftX, double startY, double width, double height) {
        // Only index 0, the total axis width, is accumulated; index 1 stays 0.
        Arrays.fill(yAxisScaleDimensions, 0.0d);

        for (ChAxis yAxis : yAxisList.getOrderedAxisList()) {
            boolean enabled = yAxis.axisHasEnabledChannelsProperty().get() && yAxis.isAxisVisible();
            if (enabled) {
                yAxis.setBoundsLeft(leftX, startY, width, height);
                double wd = yAxis.getBoundingBox().getWidth();
                leftX += wd;

                // Axes are laid side by side from the left; the running total is the width the
                // data area must clear.
                yAxisScaleDimensions[0] += wd;
            }
        }
    }

    private void setYAxisScaleDimensions() {
        setYAxisScaleDimensions(yAxesLHSLeft, irect.getTop(), 40.0D, irect.getHeight());
    }


    private void drawYAxes(GraphicsContext gc) {
        yAxisList.drawLabels(gc, xyCursors.getYCursors());
    }

    public long getMaxXRecNo() {
        return maxXRecNo.get();
    }

    private void setMaxXRecNo(long maxXRecNo) {
        this.maxXRecNo.set(maxXRecNo);
    }

    public long getMinXRecNo() {
        return minXRecNo.get();
    }

    private void setMinXRecNo(long minXRecNo) {
        this.minXRecNo.set(minXRecNo);
    }

    @SuppressWarnings({"SameParameterValue", "StringConcatenationInLoop"})
    private void drawXAxis(GraphicsContext gc, Chart2dInnerRect irect) {
        String minXStr = "";
        String maxXStr = "";
        int timePrecision = ConfigManager.getInstance().getUserConfigManager().getXAxisTimePrecision();

        // Set the precision for the timeFormatRecord
        fxChart2dOptions.timeFormatRecord.setFractionDigits(timePrecision);

        // Set the precision for the timeFormatDuration
        fxChart2dOptions.timeFormatDuration.setFractionDigits(timePrecision);

        String[] minMaxStrs = this.lastLocation != null
                ? fxChart2dOptions.timeFormatDuration.getFormattedStrings(this.lastLocation.getStartTime(), this.lastLocation.getEndTime())
                : null;

        if (minMaxStrs != null) {
            minXStr = minMaxStrs[0];
            maxXStr = minMaxStrs[1];
        }
        gc.setStroke(axisColor.get());
        int appFontSize = (int) ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("X Axis").getSize();
        Font annoFont = Font.font(fontDef.fontFamily, FontWeight.EXTRA_LIGHT, FontPosture.REGULAR, appFontSize);
        gc.setFont(annoFont);
        gc.setTextBaseline(VPos.CENTER);

        gc.setFill(backgroundColor.get()); // clear the area below the irect
        // The height argument is irect.getBottom() + 20 rather than a fixed strip, so the fill
        // runs past the bottom of the canvas.
        gc.fillRect(irect.getLeft(), irect.getBottom() + 2, irect.getWidth() + 1, irect.getBottom() + 20);

        if (fxChart2dOptions.xAxisBottom) {
            // Initialize with default values
            double yRec = 8.0d;


            gc.setTextAlign(TextAlignment.LEFT);
            gc.strokeText(minXStr, irect.getLeft(), irect.getBottom() + yRec);
            gc.setTextAlign(TextAlignment.RIGHT);
            gc.strokeText(maxXStr, irect.getRight(), irect.getBottom() + yRec);

            boolean displayHostTime = ConfigManager.getInstance().getUserConfigManager().getDisplayHostTime();

            // Check if the condition to display the second set of x-axis labels is met
            if (displayHostTime && fxChart2dOptions.recordingStartDateTime_nS != -1 && this.lastLocation != null) {
                long initialTime_nS = fxChart2dOptions.recordingStartDateTime_nS;

                // nS is converted to mS for Date and back, then the start of day is subtracted,
                // giving the time of day the recording began.
                Date startOfDay = TimeUnit.atStartOfDay(new Date(initialTime_nS / 1000000L));
                long startOfDay_nS = startOfDay.getTime() * 1000000L;
                long startOfDayRec_ns = initialTime_nS - startOfDay_nS;

                String[] absMinMaxStrs = fxChart2dOptions.timeFormatDuration.getFormattedStrings(startOfDayRec_ns, this.lastLocation.getStartTime(), this.lastLocation.getEndTime());
                String absMinXStr = absMinMaxStrs[0];
                String absMaxXStr = absMinMaxStrs[1];

                yRec = 20d;

                gc.setTextAlign(TextAlignment.LEFT);
                gc.strokeText(absMinXStr, irect.getLeft(), irect.getBottom() + yRec);
                gc.setTextAlign(TextAlignment.RIGHT);
                gc.strokeText(absMaxXStr, irect.getRight(), irect.getBottom() + yRec);
            }
            xWidgetDetails(gc, irect);
        } else {
            gc.setFill(backgroundColor.get()); // clear the area above the irect
            gc.fillRect(irect.getLeft(), 0, irect.getWidth(), irect.getTop());

            gc.setTextAlign(TextAlignment.LEFT);
            gc.strokeText(minXStr, irect.getLeft() + 5, irect.getTop() - 5);
            gc.setTextAlign(TextAlignment.RIGHT);
            gc.strokeText(maxXStr, irect.getRight() - 5, irect.getTop() - 5);
        }
        if (fxChart2dOptions.midXAxisLabel) {
            String midXStr = "";
            if (minMaxStrs != null) {
                midXStr = fxChart2dOptions.timeFormatDuration.getMidpointString(this.lastLocation.getStartTime(), this.lastLocation.getEndTime());
            }
            gc.setTextAlign(TextAlignment.CENTER);
            if (fxChart2dOptions.xAxisBottom) {
                gc.strokeText(midXStr, irect.getLeft() + irect.getWidth() / 2, irect.getBottom() + 7);
            } else {
                gc.strokeText(midXStr, irect.getLeft() + irect.getWidth() / 2, irect.getTop() - 5);
            }
        }
        if (irect.getWidth() > 500) {
            if (getTbNavigation() != null) {
                getTbNavigation().setVisible(true);
                if (!getTbNavigation().translateXProperty().isBound()) {
                    getTbNavigation().setTranslateX((irect.getLeft() + irect.getWidth() / 2) - getTbNavigation().getWidth() / 2);
                }
                getTbNavigation().setTranslateY(irect.getBottom() + 3);
                getTbNavigation().toFront();
            }
        }
    }

    private boolean isXWidgetDebug(){
        return DebugUtil.isEnableDevDebug();
    }

    private void xWidgetDetails(GraphicsContext gc, Chart2dInnerRect irect) {
        String x1Str = "";
        String x2Str = "";
        double widthAdjust = 6.0D;
        if (xyCursors.getXCursors().size() < 2) {
            return;
        }
        XWidget xCur1 = xyCursors.getXCursors().get(0);
        XWidget xCur2 = xyCursors.getXCursors().get(1);
        long timePerCount_nS = yAxisList.getTimePerCount_nS();

        boolean xWidgetDebug = isXWidgetDebug();
        if (xWidgetDebug) {
            // Debug mode permanently switches the field to count mode; it is not restored
            // afterwards.
            xAxisMode = XAxisModes.COUNT;
        }

        long x1RecordTime_nS;
        long x2RecordTime_nS;
        if (xAxisMode == XAxisModes.COUNT) {
            x1RecordTime_nS = xCur1.getCalculatedRecNumber();
            x2RecordTime_nS = xCur2.getCalculatedRecNumber();
        } else {
            x1RecordTime_nS = xCur1.getCalculatedRecNumber() * timePerCount_nS;
            x2RecordTime_nS = xCur2.getCalculatedRecNumber() * timePerCount_nS;
        }

        boolean xWidgetActive = false;

        fxChart2dOptions.xAxisTimeFormat.setMinimumFractionDigits(0);

        if (!xCur1.isParked()) {
            if (xWidgetDebug) {
                x1Str = "R: " + x1RecordTime_nS + " X: " + xCur1.getTranslateX();
            } else {
                x1Str = fxChart2dOptions.timeFormatRecord.getCorrespondingTimeString(x1RecordTime_nS);
            }

            if (xWidgetDebug) {
                yAxisList.getValueList((int) xCur1.getTranslateX(), xCur1.valueStrings);
            }
            xWidgetActive = true;
        }
        if (!xCur2.isParked()) {
            if (xWidgetDebug) {
                x2Str = "R: " + x2RecordTime_nS + " X: " + xCur2.getTranslateX();
            } else {
                x2Str = fxChart2dOptions.timeFormatRecord.getCorrespondingTimeString(x2RecordTime_nS);
            }

            if (xWidgetDebug) {
                yAxisList.getValueList((int) xCur2.getTranslateX(), xCur2.valueStrings);
            }
            xWidgetActive = true;
        }

        double x1Offset = 10.0D;
        double x2Offset = 10.0D;

        if (xWidgetActive) {
            double txtHeight = gc.getFont().getSize();

            gc.setStroke(Color.WHITESMOKE);
            gc.setFill(Color.DARKGRAY.darker().darker());

            // The delta label goes on the later cursor, and the other label is shifted down by 20
            // px so the two do not overlap.
            if (x1RecordTime_nS > x2RecordTime_nS) {
                long diff_nS = x1RecordTime_nS - x2RecordTime_nS;
                String diff = fxChart2dOptions.timeFormatRecord.getCorrespondingTimeString(diff_nS);

                // less than 1 second so might want to reformat this as mS or
                // uS
                if (diff_nS < 1_000_000_000) {
                    if (diff_nS > 1_000_000D) {
                        double diff_Dbl = (double) (diff_nS) / 1_000_000D;
                        String num = Utilities.toNDecimalPlaces(diff_Dbl, fxChart2dOptions.timeFormatRecord.getDecimalPrecision());
                        diff = num + " mS";
                    } else {
                        double diff_Dbl = (double) (diff_nS) / 1_000D;
                        String num = Utilities.toNDecimalPlaces(diff_Dbl, fxChart2dOptions.timeFormatRecord.getDecimalPrecision());
                        diff = num + " uS";
                    }
                }

                x1Str = "(\u0394 " + diff + ") " + x1Str;
                x2Offset = 20.0D;
            } else {
                long diff_nS = x2RecordTime_nS - x1RecordTime_nS;
                String diff = fxChart2dOptions.timeFormatRecord.getCorrespondingTimeString(diff_nS);

                // less than 1 second so might want to reformat this as mS or
                // uS
                if (diff_nS < 1_000_000_000) {
                    if (diff_nS > 1_000_000D) {
                        double diff_Dbl = (double) (diff_nS) / 1_000_000D;
                        String num = Utilities.toNDecimalPlaces(diff_Dbl, fxChart2dOptions.timeFormatRecord.getDecimalPrecision());
                        diff = num + " mS";
                    } else {
                        double diff_Dbl = (double) (diff_nS) / 1_000D;
                        String num = Utilities.toNDecimalPlaces(diff_Dbl, fxChart2dOptions.timeFormatRecord.getDecimalPrecision());
                        diff = num + " uS";
                    }
                }

                x2Str = "(\u0394 " + diff + ") " + x2Str;
                x1Offset = 20.0D;
            }

            if (!x1Str.isEmpty()) {
                double txtWidth = QFontMetrics.computeStringWidth(gc.getFont(), x1Str) + widthAdjust;
                double wXPos = xCur1.getPosition();

                gc.fillRoundRect(irect.getLeft() + wXPos - txtWidth / 2.0D, irect.getBottom() + x1Offset - txtHeight / 2.0D, txtWidth, txtHeight,
                        txtHeight, txtHeight);

                gc.setTextAlign(TextAlignment.CENTER);
                gc.strokeText(x1Str, irect.getLeft() + wXPos, irect.getBottom() + x1Offset);

                if (xWidgetDebug) {
                    gc.setTextAlign(TextAlignment.LEFT);
                    gc.fillRoundRect(irect.getLeft() + wXPos + 2.0D, irect.getTop() + 5.0D, txtWidth, txtHeight * (xCur1.valueStrings.size() + 1),
                            txtHeight, txtHeight);

                    double yOffset = txtHeight;
                    for (String str : xCur1.valueStrings) {
                        gc.strokeText(str, (irect.getLeft() + wXPos) + 4.0D, (irect.getTop() + 5.0D) + yOffset);
                        yOffset += txtHeight;
                    }
                }
            }

            if (!x2Str.isEmpty()) {
                double txtWidth = QFontMetrics.computeStringWidth(gc.getFont(), x2Str) + widthAdjust;
                double wXPos = xCur2.getPosition();

                gc.fillRoundRect(irect.getLeft() + wXPos - (txtWidth / 2.0D), irect.getBottom() + x2Offset - (txtHeight / 2.0D), txtWidth, txtHeight,
                        txtHeight, txtHeight);

                gc.setTextAlign(TextAlignment.CENTER);
                gc.strokeText(x2Str, irect.getLeft() + wXPos, irect.getBottom() + x2Offset);

                if (xWidgetDebug) {
                    gc.setTextAlign(TextAlignment.LEFT);
                    gc.fillRoundRect(irect.getLeft() + wXPos + 2.0D, irect.getTop() + 5.0D, txtWidth, txtHeight * (xCur2.valueStrings.size() + 1),
                            txtHeight, txtHeight);

                    double yOffset = txtHeight;
                    for (String str : xCur2.valueStrings) {
                        gc.strokeText(str, (irect.getLeft() + wXPos) + 4.0D, (irect.getTop() + 5.0D) + yOffset);
                        yOffset += txtHeight;
                    }
                }
            }
        }
    }

    private void drawData(GraphicsContext gc) {
        if (mainView == null) {
            return;
        }

        if (mainView.getDataBufferList() == null) {
            return;
        }

        for (ChAxis yAxis : yAxisList.getOrderedAxisList()) {
            try{
            // Exceptions from one axis are logged so the remaining axes still draw.
            if (mainView == null || yAxis == null) {
                return;
            }

            if (yAxis.hasAnySeriesToShow()) {
                long fastestSampleRate_nS = mainView.getDataBufferList().fastestSampleRate_nS;
                if (fastestSampleRate_nS == -1L) {
                    fastestSampleRate_nS = mainView.getSamplePeriod_nS();
                }

                yAxis.drawData(gc, fastestSampleRate_nS);
            }
          }catch(Exception e){
              LOGGER.error("Exception drawing data for axis " + yAxis.getGroupName(), e);
          }
        }
    }

    private void boundsChange() {
        setYAxisScaleDimensions(yAxesLHSLeft, irect.getTop(), 40.0D, irect.getHeight());
        for (XWidget xw : xyCursors.getXCursors()) {
            xw.boundsChange();
        }
        for (YWidget yw : xyCursors.getYCursors()) {
            yw.boundsChange();
        }
    }

    private void drawGrid(GraphicsContext gcBackground, Chart2dInnerRect irect) {
        if (!disableChartData) {
            drawYAxes(gcBackground);
            drawXAxis(gcBackground, irect);
        }

        // draw only if needed
        if (redrawNeededGrid.getAndSet(false)) {
            if (irect.getWidth() <= 0) {
                return;
            }
            gcBackground.setFill(dataAreaColor.get());
            gcBackground.fillRect(irect.getLeft(), irect.getTop(), irect.getWidth(), irect.getHeight());
            gcBackground.setStroke(gridColor.get());
            gcBackground.setLineWidth(1.0D);
            gcBackground.strokeRect(irect.getLeft(), irect.getTop(), irect.getWidth(), irect.getHeight());

            // draw any internal grid lines here
            if (fxChart2dOptions.fullXAxisLabels) {
                double gridDivisionHeight = irect.getHeight() / 10d;

                gcBackground.setStroke(gridColor.get());
                for (int i = 1; i < 10; i++) {
                    double yValue = irect.getTop() + i * gridDivisionHeight;
                    gcBackground.strokeLine(irect.getLeft(), yValue, irect.getRight(), yValue);
                }

                double gridDivisionWidth = irect.getWidth() / 10d;

                for (int i = 1; i < 10; i++) {
                    gcBackground.strokeLine(irect.getLeft() + i * gridDivisionWidth, irect.getTop(), irect.getLeft() + i * gridDivisionWidth,
                            irect.getBottom());
                }
            }

            if (fxChart2dOptions.midXAxisLabel) {
                double midPoint = irect.getLeft() + irect.getWidth() / 2.0D;

                gcBackground.strokeLine(midPoint, irect.getTop(), midPoint, irect.getBottom());
            }
        }
    }

    public void reviseAndApplyScales() {
        if (this.lastLocation != null) {
            Map<String, List<String>> enabledAxisSeries = getEnabledAnalogAxisSeriesMap();
            Map<String, Scale> scaleMap = scaleManager.getScale(ownerName, enabledAxisSeries, this.lastLocation.getVerticalBounds());
            yAxisList.applyScales(scaleMap);
        }
    }

    public void reviseAndApplyScales(ScaleMode scaleMode) {
        if (this.lastLocation != null) {
            Map<String, List<String>> enabledAxisSeries = getEnabledAnalogAxisSeriesMap();
            Map<String, Scale> scaleMap = scaleManager.getScale(ownerName, enabledAxisSeries,
                    this.lastLocation.getVerticalBounds(), scaleMode);
            yAxisList.applyScales(scaleMap);
        }
    }

    public Map<String, List<String>> getEnabledAnalogAxisSeriesMap() {
        Map<String, List<String>> enabledAxisSeries = new HashMap<>();
        yAxisList.getyAxisList().stream()
                .filter(chAxis -> chAxis instanceof ChYAxis)
                .forEach(chAxis -> {
                    List<String> enabledSeries = chAxis.getSeriesList().stream()
                            .map(Chart2dSeries::getChanelInfoRecord)
                            .filter(ChannelInfoRecord::isEnabled)
                            .map(ChannelInfoRecord::getName)
                            .map(String::toLowerCase)
                            .collect(Collectors.toList());
                    if (!enabledSeries.isEmpty()) {
                        enabledAxisSeries.put(chAxis.getGroupName().toLowerCase(), enabledSeries);
                    }
                });
        return enabledAxisSeries;
    }

    public double getDataAreaWidth() {
        if (irect == null) {
            return 0d;
        }
        return irect.getInnerWidth();
    }

    public double getDataAreaHeight() {
        if (irect == null) {
            return 0d;
        }
        return irect.getInnerHeight();
    }

    private Canvas drawDataCanvas(Chart2dInnerRect irect) {
        ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;

        if (!progressIndicator.isVisible()) {
            // The data canvas is shown only if neither this chart's nor the timeline's progress
            // indicator is visible. The second check overrides the first.
            dataArea.get(dataAreaIdx).canvas.setVisible(!hideCanvas);
            if (!chartWindowController.isLiveConnection().get()) {
                chartWindowController.toggleChartCenterLabel(hideCanvas, "Preparing timeline data...");
            }
        }
        if (!chartWindowController.getTimelineCanvas().progressIndicator.isVisible()) {
            dataArea.get(dataAreaIdx).canvas.setVisible(true);
            if (!chartWindowController.isLiveConnection().get()) {
                chartWindowController.toggleChartCenterLabel(false, "");
            }
        } else {
            dataArea.get(dataAreaIdx).canvas.setVisible(false);
        }

        // swap canvas
        Canvas retireCanvas = dataArea.get(dataAreaIdx).canvas;
        // Removing the previous canvas before adding the new one keeps the pane from holding both
        // data canvases at once.
        pane.getChildren().remove(retireCanvas);

        // Two data canvases alternate: the bit mask keeps the index in {0, 1}, so 0 becomes 1 and
        // 1 becomes 0. The retired canvas is removed from the pane first, so only the freshly
        // drawn one is ever attached.
        dataAreaIdx = (dataAreaIdx + 1) & 0x01;

        Canvas drawCanvas = dataArea.get(dataAreaIdx).canvas;
        drawCanvas.relocate(irect.getLeft() + 1.0, irect.getTop() + 1.0);

        double innerWidth = irect.getInnerWidth();
        drawCanvas.setWidth(innerWidth);
        drawCanvas.setHeight(irect.getInnerHeight());
        GraphicsContext gcDataArea = drawCanvas.getGraphicsContext2D();
        if (!this.blockDataDraw) {
            gcDataArea.clearRect(0.0D, 0.0D, drawCanvas.getWidth(), drawCanvas.getHeight());
            drawData(gcDataArea);
        }

        // The drawn canvas is added after the mouse event area was added in configureUI, so the
        // event area is brought to the front again just below.
        pane.getChildren().add(drawCanvas);
        getMouseEventArea().relocate(irect.getLeft() + 1.0, irect.getTop() + 1.0);
        getMouseEventArea().setWidth(drawCanvas.getWidth());
        getMouseEventArea().setHeight(drawCanvas.getHeight());
        // The event area must stay above the data canvas or it stops receiving mouse input once
        // the canvas is re-added.
        getMouseEventArea().toFront();

        firstDataDrawn = true;
        return drawCanvas;
    }

    private void setChartZoomLevel(double zoomLevel) {
        chartZoomLevelProperty.set(zoomLevel);
    }

    public void createMappedData() {
        long start = System.nanoTime();
        updateScaleManagerLimits();
        serialCreateMappedData();
        firstDataRead = true;
        DebugUtil.devDebugMsgln("Removed!! createCommonUnitData (ns) " + (System.nanoTime() - start));
    }

    private void updateScaleManagerLimits() {
        // check for change of data modifier
        Map<String, Map<String, Double>> multiplierMap = new HashMap<>();
        for (ChAxis yAxis : yAxisList.getyAxisList()) {
            if (yAxis instanceof ChYAxis) {
                ChYAxis axis = (ChYAxis) yAxis;
                boolean changedUnitModifiers = axis.updateUnitModifiers(multiplierMap);
                // Once a unit modifier changes, older limits are in the wrong units, so they are
                // cleared before new ones are accumulated below.
                if (changedUnitModifiers) {
                    scaleManager.clearLimits(ownerName, axis.getGroupName());
                }
            }
        }

        for (int i = 0; i < mainView.getDataBufferList().size(); i++) {
            SourceDataBufferList sourceDataBufferList = mainView.getDataBufferList().get(i);
            if (sourceDataBufferList != null) {
                for (SourceDataBuffer sdb : sourceDataBufferList.bufferList) {
                    ChannelInfoRecord channelDefinition = sdb.getChanelDefinition();
                    String group = channelDefinition.getGroup().toLowerCase();
                    String name = channelDefinition.getName().toLowerCase();
                    if (!channelDefinition.getScalableUnits().isTypeDigital) {
                        BufferDataStats stats = sdb.bufferDataStats;
                        if (stats instanceof BufferDataStatsMinMax) {
                            BufferDataStatsMinMax minMax = (BufferDataStatsMinMax) stats;
                            double minValue = minMax.min;
                            double maxValue = minMax.getMax();

                            // skip min/max values that saturate a long (e.g. unset or infinite stats)
                            long longMinValue = Math.abs((long) minValue);
                            long longMaxValue = Math.abs((long) maxValue);
                            if (longMinValue != Long.MAX_VALUE && longMaxValue != Long.MAX_VALUE && longMinValue != Long.MIN_VALUE && longMaxValue != Long.MIN_VALUE) {
                                // Channels without a recorded unit multiplier default to 1.0, so
                                // their limits pass through unscaled.
                                double channelMultiplier = multiplierMap.getOrDefault(group, Collections.emptyMap()).getOrDefault(name, 1.0d);
                                double min = channelMultiplier * minValue;
                                double max = channelMultiplier * maxValue;
                                scaleManager.updateLimits(ownerName, group, name, min, max);
                            }
                        }
                    }
                }
            }
        }
    }

    private void serialCreateMappedData() {
        // set the default error code
        for (ChAxis yAxis : yAxisList.getyAxisList()) {
            yAxis.setErrorCode(SourceDataBufferListErrorCode.NoDataForRange);
        }

        for (int i = 0; i < mainView.getDataBufferList().size(); i++) {
            SourceDataBufferList sourceDataBufferList = mainView.getDataBufferList().get(i);
            if (sourceDataBufferList != null) {
                _serialCreateMappedData(sourceDataBufferList.bufferList, sourceDataBufferList.errorCode);
            }
        }
    }

    private void _serialCreateMappedData(List<SourceDataBuffer> bufferList, SourceDataBufferListErrorCode listErrorCode) {
        for (SourceDataBuffer sdb : bufferList) {
            if (sdb == null) {
                continue;
            }

            for (ChAxis yAxis : yAxisList.getyAxisList()) {
                for (Chart2dSeries ser : yAxis.getSeriesList()) {
                    Chart2dSeries_double series = (Chart2dSeries_double) ser;
                    if (sdb.getChanelDefinition() == null) {
                        continue;
                    }

                    String sName = series.getChanelInfoRecord().name;
                    String dName = sdb.getChanelDefinition().name;
                    String sUnits = series.getChanelInfoRecord().getUnits();
                    String dUnits = sdb.getChanelDefinition().getUnits();

                    if (sName.equals(dName) && sUnits.equals(dUnits)) {
                        yAxis.setErrorCode(listErrorCode);
                        if (sdb.getDataToChart() == null) {
                            sdb.setDataToChart(new DataToChart());
                        }
                        sdb.getDataToChart().createCommonUnitData(
                                sdb.getDataDouble(),
                                sdb.getValidDataElementLen(),
                                sdb.getChanelDefinition().getScalableUnits().isTypeDigital,
                                listErrorCode,
                                series.getChartUnitsMultiplier()
                        );
                    }
                }
            }
        }
    }

    public boolean processBufferList() {
        boolean allDataReady = false;
        try {
            GroupedSourceDataBufferLists bufferList;
            // A ready status is claimed by switching it to emptying; otherwise the previous buffer
            // list is reused, so a redraw without new data still draws the last frame.
            if (mainView.status.isReady()) {
                mainView.status.setEmptying();
                bufferList = mainView.getDataBufferList();
            } else {
                bufferList = this.prevBufferList;
            }
            if (bufferList != null) {
                Map<String, Chart2dSeries_double> axisSeriesMap = new HashMap<>();
                yAxisList.getyAxisList()
                        .stream()
                        .map(ChAxis::getSeriesList)
                        .flatMap(Collection::stream)
                        .filter(series -> series instanceof Chart2dSeries_double && series.getChanelInfoRecord() != null)
                        .forEach(series -> {
                            ChannelInfoRecord chanelInfoRecord = series.getChanelInfoRecord();
                            // Series and buffers are matched by "name/units". A key that appears
                            // twice keeps the last entry put in the map.
                            String key = chanelInfoRecord.name + "/" + chanelInfoRecord.getUnits();
                            axisSeriesMap.put(key, (Chart2dSeries_double) series);
                        });
                Map<String, SourceDataBuffer> sdbMap = new HashMap<>();
                Arrays.stream(bufferList.getGroupedList())
                        .filter(SourceDataBufferList::hasData)
                        .map(sourceDataBufferList -> sourceDataBufferList.bufferList)
                        .flatMap(Collection::stream)
                        .filter(sdb -> sdb != null && sdb.getChanelDefinition() != null)
                        .forEach(sdb -> {
                            ChannelInfoRecord chanelInfoRecord = sdb.getChanelDefinition();
                            String key = chanelInfoRecord.name + "/" + chanelInfoRecord.getUnits();
                            sdbMap.put(key, sdb);
                        });

                if (bufferList.size() > 0) {
                    configureChart(bufferList.get(0).bufferList);
                }

                Set<String> keys = new HashSet<>();
                keys.addAll(axisSeriesMap.keySet());
                keys.addAll(sdbMap.keySet());
                for (String key : keys) {
                    if (axisSeriesMap.containsKey(key)) {
                        Chart2dSeries_double series = axisSeriesMap.get(key);
                        if (sdbMap.containsKey(key)) {
                            SourceDataBuffer sdb = sdbMap.get(key);
                            series.setYData(sdb);
                            series.calcYMinMax();
                        } else {
                            series.invalidateDataMap();
                            series.setDataToNull();
                            series.calcYMinMax();
                        }
                    }
                }
            }
            allDataReady = true;
            this.prevBufferList = bufferList;
        } finally {
            if (mainView != null && mainView.status != null) {
                if (mainView.status.isEmptying()) {
                    mainView.status.setEmpty();
                }
            } else {
                // no view or status left: report not ready
                return false;
            }
        }
        return allDataReady;
    }

    private void configureChart(List<SourceDataBuffer> bufferList) {
        for (SourceDataBuffer sdb : bufferList) {
            if (sdb == null) {
                continue;
            }

            boolean allowStretchToFill = sdb.isAllowStretchToFill();
            if (allowStretchToFill) {
                // Integer division; a zero result makes the zoom divisor infinite, and a zero
                // pixelStripeLength throws.
                int dataPointsAvailable = sdb.getValidDataElementLen() / sdb.pixelStripeLength;
                setChartZoomLevel(sdb.getZoomLevel() / (this.irect.getInnerWidth() / dataPointsAvailable));
            } else {
                setChartZoomLevel(sdb.getZoomLevel());
            }

            setMinXRecNo(sdb.getStartRecNumber());
            setMaxXRecNo(sdb.getEndRecNumber());

            long timePerCount_nS = yAxisList.getTimePerCount_nS();
            if (fxChart2dOptions.timeFormatRecord != null) {
                fxChart2dOptions.timeFormatRecord.setTimeBase_nS(timePerCount_nS);
                TimeUnit.TimeUnits timeUnits = ConfigManager.getInstance().getUserConfigManager().getXAxisTimeUnits();
                fxChart2dOptions.timeFormatRecord.setValues(timeUnits, getMinXRecNo(), getMaxXRecNo());
            }

            if (fxChart2dOptions.timeFormatDuration != null) {
                fxChart2dOptions.timeFormatDuration.setTimeBase_nS(timePerCount_nS);
            }

            // The recording start time is read from the archive at most once per stream, since the
            // STARTING listener resets it to -1.
            if (fxChart2dOptions.recordingStartDateTime_nS == -1L) {
                String qtlDir = mainView.getRoFileSource().getFullArchivePath();
                if (qtlDir != null) {
                    File qpsFile = QPSFile.qpsFile(qtlDir);
                    if (qpsFile != null) {
                        String started_nS = QPSFile.qpsFileStartedLine_nS(qpsFile);
                        if (started_nS != null) {
                            fxChart2dOptions.recordingStartDateTime_nS = QPSFile.startedTime_nS(started_nS);
                            ConfigManager.getInstance().getAppConfigManager().setRecordingStartDateTime_nS(fxChart2dOptions.recordingStartDateTime_nS);
                        }
                    }
                }
            }
            // Only the first non-null buffer configures zoom, the record range and the time base.
            break;
        }
    }

    public void fullRedrawNeeded() {
        redrawNeededGrid.set(true);
        redrawFullRedrawNeeded = true;
        for (ChAxis yAxis : yAxisList.getyAxisList()) {
            yAxis.redrawLabelsNeeded.set(true);
        }
    }

    private boolean axisRedrawRequested() {
        boolean retVal = false;
        for (ChAxis yAxis : yAxisList.getyAxisList()) {
            retVal = retVal || yAxis.redrawLabelsNeeded.get();
        }
        return retVal;
    }

    public static IOwnerStage builder() {
        return new FXChart2d.Builder();
    }

    @Override
    public void draw() {
        boolean allDataReady;
        boolean noDataAvailable = false;
        if (irect == null) {
            return;
        }
        // After a resize everything is stale, so the grid, the labels and the inner rect are all
        // redrawn.
        if (hasResizedProperty.get()) {
            fullRedrawNeeded();
        }
        if (mainView == null || mainView.getDataBufferList() == null) {
            allDataReady = mainView != null;
            noDataAvailable = mainView == null;
        } else {
            allDataReady = processBufferList() && mainView.status != null;
        }
        // Unlike the checks above, this dereferences status without a null test.
        if (mainView != null && mainView.status.isEmpty()) {
            mainView.status.setFree();
            allDataReady = true;
        }


        GraphicsContext gcBackground = getGraphicsContext2D();
        gcBackground.setFill(backgroundColor.get());
        if (redrawFullRedrawNeeded) {
            redrawFullRedrawNeeded = false;
            gcBackground.fillRect(0.0, 0.0, getWidth(), getHeight());
            int margin = streamStarted ? 10 : 0;
            if (fxChart2dOptions.labels) {
                int textHeight = 10;
                int maxSeriesCount = yAxisList.getMaxSeriesCount();
                if (maxSeriesCount < 2) {
                    maxSeriesCount = 2;
                }
                updateIRect(getWidth(),
                        getHeight() - maxSeriesCount * textHeight + (textHeight + 5.0D),
                        margin,
                        !fxChart2dOptions.labels);
            } else {
                updateIRect(getWidth(), getHeight(), margin, !fxChart2dOptions.labels);
            }
            setYAxisScaleDimensions();

            // Before streaming starts, the y axes take no width, so the data area starts at the
            // left edge.
            if (!streamStarted) {
                Arrays.fill(yAxisScaleDimensions, 0.0d);
            }

            if (axisRedrawRequested() || !fxChart2dOptions.labels) {
                gcBackground.fillRect(0.0, 0.0, 5.0, getHeight());
            }
            // A copy is padded so that the shared dimensions written by setYAxisScaleDimensions
            // keep their unpadded values.
            System.arraycopy(yAxisScaleDimensions, 0, localYAxisScaleDimensions, 0, yAxisScaleDimensions.length);
            double padding = streamStarted ? 10.0d : 0.0d;
            localYAxisScaleDimensions[0] += padding;
            irect.setyAxisScaleWidth(localYAxisScaleDimensions);

            double yWidgetAreaWidth = padding;
            double yWidgetAreaLeft = (irect.getLeft() - yWidgetAreaWidth) + 1;
            double spaceRHSAreaLeft = irect.getRight() + 2;

            gcBackground.fillRect(yWidgetAreaLeft, 0, yWidgetAreaWidth, getHeight());
            gcBackground.fillRect(spaceRHSAreaLeft, 0, padding - 1, getHeight());

            double farRightGapLeft = irect.getRight() + localYAxisScaleDimensions[1] + 1;
            gcBackground.fillRect(farRightGapLeft, 0, getWidth() - farRightGapLeft, getHeight());

        }

        // The grid is drawn only on a resize, on new data, or when no view exists; otherwise the
        // previous grid pixels are kept.
        if (hasResizedProperty.get() || allDataReady || noDataAvailable) {
            drawGrid(gcBackground, irect);
        }

        // In custom-draw-only mode, data drawing is skipped and the event area covers the whole
        // rect.
        if (disableChartData) {
            irect.setyAxisScaleWidth(new double[]{0.0d, 0.0d});
            gcBackground.fillRect(0, 0, getWidth(), getHeight());
            toFront();
            drawEventArea(irect.getLeft(), irect.getTop()+2, irect.getWidth(), irect.getHeight());
            return;
        }
        if (allDataReady) {
            Canvas drawnCanvas = drawDataCanvas(irect);

            GraphicsContext drawnCanvasGC = drawnCanvas.getGraphicsContext2D();
            promoteAxisOverlays(drawnCanvasGC, irect);
            promoteIndicators(irect);

            // Here the event area is drawn only after new data; with custom drawing it is drawn on
            // every pass below.
            if (this.getChartCustomDraw() == null) {
                drawEventArea(irect.getLeft() + 1, irect.getTop() + 1, irect.getInnerWidth(), irect.getInnerHeight());
            }
        }

        if (this.getChartCustomDraw() != null) {
            drawEventArea(irect.getLeft() + 1, irect.getTop() + 1, irect.getInnerWidth(), irect.getInnerHeight());
        }

        getMouseEventArea().toFront();
        // The resize flag is cleared only at the end, so every step above has seen it for this
        // frame.
        hasResizedProperty.set(false);

    }

    private void drawEventArea(double x, double y, double w, double h) {
        getMouseEventArea().relocate(x, y);
        getMouseEventArea().setWidth(w);
        getMouseEventArea().setHeight(h);
        getMouseEventArea().drawNodes();
    }

    public ChartCustomDraw getChartCustomDraw() {
        return getMouseEventArea().getChartCustomDraw();
    }

    /**
     * @param chartCustomDraw ChartCustomDraw
     * @param disableChartData boolean, set true to disable chart data drawing
     */
    public void setChartCustomDraw(ChartCustomDraw chartCustomDraw, boolean disableChartData) {
        this.disableChartData = disableChartData;
        if (!disableChartData) {
            fullRedrawNeeded();

        }
        getMouseEventArea().setChartCustomDraw(chartCustomDraw);
    }

    private void updateIRect(double w, double h, int yW, boolean noLabelArea) {
        if (irect != null) {
            irect.recalculate(w, h, yW, noLabelArea);
        }
    }

    private void clearEcnAnnotations() {
        try {
            // The fair semaphore serialises changes to the annotation list with
            // promoteAxisOverlays.
            annotationSemaphore.acquire();
            try {
                List<EventCanvasNode> nodeList = new ArrayList<>();
                for (EventCanvasNode ecn : getMouseEventArea().getNodeList()) {
                    if (ecn instanceof EcnAnnotation) {
                        nodeList.add(ecn);
                    }
                }
                for (EventCanvasNode ecn : nodeList) {
                    getMouseEventArea().removeNode(ecn);
                }

                if (getEcnAnnotations() != null) {
                    getEcnAnnotations().clear();
                    ecnAnnotations = null;
                }
            } finally {
                annotationSemaphore.release();
            }
        } catch (InterruptedException e) {
            LOGGER.error("Exception clearing ecn annotations", e);
        }
    }


    public void createAnnotationAtRecord(long recNo, AnnotationTypes type) {
        try {
            annotationSemaphore.acquire();
            try {
                List<String> text = new ArrayList<>();

                if (getEcnAnnotations() == null) {
                    // The list is created lazily, because clearing annotations sets it to null.
                    initAnnotationHandling();
                }

                // The record is clamped to the visible record range before the annotation is
                // stored.
                recNo = sanitiseRecNo(recNo);
                Annotation ano = new Annotation(type, recNo, -1L, text);

                fxChart2dOptions.getAnnotations().add(ano);
            } finally {
                annotationSemaphore.release();
            }
        } catch (InterruptedException e) {
            LOGGER.error("Exception creating annotation at record " + recNo, e);
        }
    }

    private void initAnnotationHandling() {
        getMouseEventArea().clear();
        ecnAnnotations = new CopyOnWriteArrayList<>();
        // The annotation set is held in a static field, so the last chart to initialise sets it
        // for every EcnAnnotation.
        EcnAnnotation.annotations = this.fxChart2dOptions.getAnnotations();
    }

    private long sanitiseRecNo(long recNo) {
        if (recNo < getMinXRecNo()) {
            recNo = getMinXRecNo();
        }
        if (recNo > getMaxXRecNo()) {
            recNo = getMaxXRecNo();
        }
        return recNo;
    }

    public void clearAnnotations() {
        if (getEcnAnnotations() != null) {
            EcnAnnotation.annotations.getAnnotationList().removeListener(annotationChangeEventListener);
            getEcnAnnotations().clear();
            ecnAnnotations = null;
        }
    }

    private void setAnnotationChangeEvent() {
        if (fxChart2dOptions.getAnnotations() == null) {
            return;
        }
        ecnAnnotations = new CopyOnWriteArrayList<>();

        EcnAnnotation.annotations = this.fxChart2dOptions.getAnnotations();

        for (Annotation ano : fxChart2dOptions.getAnnotations().getAnnotationList()) {
            EcnAnnotation enca = createEncAnnotation(ano);
            ecnAnnotations.add(enca);
            getMouseEventArea().addNode(enca);
        }
        fxChart2dOptions.getAnnotations().getObservableAnnotationList().addListener(
                annotationChangeEventListener = new FXChart2d.AnnotationChangeEventListener());

    }

    private class AnnotationChangeEventListener implements ListChangeListener<Annotation> {
        @Override
        public void onChanged(ListChangeListener.Change<? extends Annotation> c) {
            // Only additions create nodes; removals are not handled here.
            while (c.next()) {
                if (c.wasAdded()) {
                    for (Annotation ano : c.getAddedSubList()) {
                        linkAnnotation(ano);
                    }
                }
            }
        }
    }

    private void linkAnnotation(Annotation ano) {
        EcnAnnotation enca = createEncAnnotation(ano);
        // The list is created again if clearing annotations set it to null.
        if (getEcnAnnotations() == null) {
            ecnAnnotations = new CopyOnWriteArrayList<>();
        }
        getEcnAnnotations().add(enca);
        getMouseEventArea().addNode(enca);
    }

    private EcnAnnotation createEncAnnotation(Annotation annotation) {
        EcnAnnotation enca = new EcnAnnotation(
                getMouseEventArea(),
                this.annotationDialog,
                this,
                colorPropertyProvider.getElementColorAsProperty(ColoredElement.ANNOTATIONS),
                colorPropertyProvider.getElementColorAsProperty(ColoredElement.COMMENTS),
                annotation,
                this.onGoToAnnotation,
                this::positionXCursor);
        enca.setAlpha(1.0D);
        enca.setShowText(fxChart2dOptions.labels);
        enca.setShowLine(fxChart2dOptions.labels);
        enca.setUseYPosition(fxChart2dOptions.labels);
        enca.sourceZoomProperty.bind(chartZoomLevelProperty);

        return enca;
    }

    private void promoteAxisOverlays(GraphicsContext gcBackground, Chart2dInnerRect irect) {
        BlendMode saveBlendMode = gcBackground.getGlobalBlendMode();
        if (fxChart2dOptions.getAnnotations() != null) {
            if (fxChart2dOptions.getAnnotations().getAnnotationList() != null) {
                if (!fxChart2dOptions.getAnnotations().getAnnotationList().isEmpty()) {
                    try {
                        annotationSemaphore.acquire();
                        try {
                            List<EcnAnnotation> ecnAnnotations = getEcnAnnotations();
                            if (ecnAnnotations != null) {
                                for (EcnAnnotation enca : ecnAnnotations) {
                                    Annotation annotation = enca.getAnnotation();
                                    if (!annotation.isDeleted()) {
                                        enca.setRange(getMinXRecNo(), getMaxXRecNo());
                                        if (enca.isStartInRange()) {
                                            enca.setX(xFromRecNumber(annotation.getStartRecordNumber()));
                                        }
                                    }
                                }
                            }
                        } finally {
                            annotationSemaphore.release();
                        }
                    } catch (InterruptedException e) {
                        LOGGER.error("Exception promoting annotations", e);
                    }
                }
            }
        }

        for (XWidget xw : xyCursors.getXCursors()) {
            if (xw != null) {
                xw.boundsChange();
                // A cursor outside the visible record range keeps its widget but gets no vertical
                // line.
                boolean needsDescendingLine = xw.testInBounds(getMinXRecNo(), getMaxXRecNo());
                xw.show();
                xw.getLabelText().toFront();

                if (needsDescendingLine) {
                    if (!xw.isDragging()) {
                        double updatedPosition = xFromRecNumber(xw.getCalculatedRecNumber());
                        // Negative positions, where the record is off the left edge, are clamped
                        // to the left edge.
                        updatedPosition = Math.max(0.0, updatedPosition);
                        xw.setPosition(updatedPosition);
                    }

                    double lineX = xw.getTranslateX() - 1.0D;

                    Color lineColor = xw.getLineColor();

                    if (xw.isFade()) {
                        lineColor = lineColor.deriveColor(0.0, 1.0, 1.0, 0.5);
                    }

                    if (xw.isHighlight()) {
                        gcBackground.setLineWidth(3.0D);
                    } else {
                        gcBackground.setLineWidth(DEFAULT_CURSOR_LINE_WIDTH);
                    }

                    gcBackground.setGlobalBlendMode(BlendMode.SRC_OVER);
                    gcBackground.setStroke(lineColor);
                    gcBackground.strokeLine(lineX, 0.0, lineX, irect.getBottom());
                }
            }
        }

        if (showYCursorSupplier.get()) {
            String axisIdentifier = xyCursors.getCommonYAxisIdentifier();

            for (YWidget yw : xyCursors.getYCursors()) {
                if (yw != null) {
                    yw.boundsChange();
                    yw.show();

                    double axisValue = yw.getAxisValue(axisIdentifier).orElse(Double.NaN);

                    // Y cursor lines are drawn only when the cursors share an axis and have a
                    // value on it; DIFFERENCE blending keeps the line visible on any background.
                    if (!axisIdentifier.isEmpty() && !Double.isNaN(axisValue)) {
                        double rawLineLocation = yFromAxisValue(axisIdentifier, axisValue);
                        final boolean drawLine = yw.updatePositionAndIcon(rawLineLocation);

                        if (drawLine) {
                            double lineY = yw.getPosition();
                            yw.setPosition(lineY);

                            Color lineColor = yw.getLineColor();

                            if (yw.isFade()) {
                                lineColor = lineColor.deriveColor(0.0, 1.0, 1.0, 0.5);
                            }

                            if (yw.isHighlight()) {
                                gcBackground.setLineWidth(3.0D);
                            } else {
                                gcBackground.setLineWidth(DEFAULT_CURSOR_LINE_WIDTH);
                            }
                            gcBackground.setGlobalBlendMode(BlendMode.DIFFERENCE);
                            gcBackground.setStroke(lineColor);
                            gcBackground.strokeLine(0.0, lineY, irect.getRight(), lineY);
                        }
                    }
                }
            }
        } else {
            xyCursors.hideYCursors();
        }
        // Restores the blend mode so later drawing on this context is unaffected.
        gcBackground.setGlobalBlendMode(saveBlendMode);
    }


    private void promoteIndicators(Chart2dInnerRect irect) {
        if (progressIndicator.isShowProgressIndicator()) {
            double size = Math.min(irect.getWidth(), irect.getHeight());
            size *= 0.33;
            // Below 15 px the indicator would be too small to read, so it is hidden.
            if (size < 15.0D) {
                progressIndicator.setVisible(false);
                return;
            }
            progressIndicator.promote(
                    size,
                    (irect.getWidth() / 2.0D) + irect.getLeft() - (size / 2.0D),
                    ((irect.getHeight() - size) / 2.0D) + irect.getTop());
        }

    }

    public void promoteIndicators() {
        promoteIndicators(irect);
    }

    public BoundingBox getChartBounds() {
        if (irect == null) {
            return null;
        }

        return irect.getBoundingBox();
    }

    public ToolBar getTbNavigation() {
        return tbNavigation;
    }

    public void setTbNavigation(ToolBar tbNavigation) {
        // ensure any previous buttons are removed
        if (null != this.tbNavigation) {
            pane.getChildren().remove(this.tbNavigation);
        }

        this.tbNavigation = tbNavigation;
        if (null != this.tbNavigation) {
            if (!pane.getChildren().contains(this.tbNavigation)) {
                pane.getChildren().add(this.tbNavigation);
            }
        }
    }

    public Pane getContent() {
        return pane;
    }

    public Chart2dInnerRect getChart2dInnerRect() {
        return irect;
    }

    public ColorPropertyProvider getColorPropertyProvider() {
        return this.colorPropertyProvider;
    }

    public EventCanvas getMouseEventArea() {
        return mouseEventArea;
    }

    public XYCursors getXYCursors(){
        return this.xyCursors;
    }

    public void setUserInteractionEnabled(boolean enabled) {
        getMouseEventArea().setUserInteractionEnabled(enabled);
    }

    private void clearYAxes() {
        this.yAxisList.clearList();
    }

    public void clear() {
        this.mainView = null;
        clearEcnAnnotations();
        this.mouseEventArea.clear();
        clearYAxes();
    }

    public List<EcnAnnotation> getEcnAnnotations() {

        return ecnAnnotations;
    }

    public double getPopupX() {
        return popupX;
    }

    public void setPopupX(double popupX) {
        this.popupX = popupX;
    }

    public double getPopupY() {
        return popupY;
    }

    public void setPopupY(double popupY) {
        this.popupY = popupY;
    }

    public long getPopupRecNo() {
        return popupRecNo;
    }

    public void setPopupRecNo(long popupRecNo) {
        this.popupRecNo = popupRecNo;
    }

    public VerticalBounds getTotalVerticalBounds() {
        return getVerticalBoundsFromYCoords(0.0, getDataAreaHeight());
    }

    /*
     * @param firstYCoord - in terms of the graph as a whole (not, eg, in terms
     * of whether the graph has been scrolled)
     * @param secondYCoord - in terms of the graph as a whole (not, eg, in terms
     * of whether the graph has been scrolled)
     */
    public VerticalBounds getVerticalBoundsFromYCoords(double firstYCoord, double secondYCoord) {
        ScaleMode scaleMode = scaleManager.getScaleMode();
        if (scaleMode == ScaleMode.FIT_TO_ALL_TIME_LIMITS) {
            double dataAreaHeight = getDataAreaHeight();
            // Fractions are measured from the bottom: y = 0 is fraction 1.0 and y = height is 0.0.
            // They are then ordered so that min is no greater than max.
            double firstFraction = 1.0 - (firstYCoord / dataAreaHeight);
            double secondFraction = 1.0 - (secondYCoord / dataAreaHeight);
            return firstFraction <= secondFraction
                    ? VerticalBounds.createFractionBounds(firstFraction, secondFraction)
                    : VerticalBounds.createFractionBounds(secondFraction, firstFraction);
        }
        // Outside FIT_TO_ALL_TIME_LIMITS, any selection maps to the full vertical range.
        return VerticalBounds.MAXIMIZED_BOUNDS;
    }

    /*
     * Returns an array of two doubles representing two Y coordinates for the
     * graph as a whole (not, eg, in terms of whether the graph has been
     * scrolled)
     */
    public double[] getYCoordsFromVerticalBounds(VerticalBounds bounds) {
        double[] result = new double[2];
        VerticalLocationMode mode = bounds.getVerticalLocationMode();
        switch (mode) {
            case MAXIMIZED:
                result[0] = 0.0;
                result[1] = getDataAreaHeight();
                break;
            case FRACTION:
                double dataAreaHeight = getDataAreaHeight();
                // This is the inverse of getVerticalBoundsFromYCoords, so min fraction maps to the
                // lower (larger) y.
                result[0] = (dataAreaHeight) * (1.0 - bounds.getMinFraction());
                result[1] = (dataAreaHeight) * (1.0 - bounds.getMaxFraction());
                break;
        }
        return result;
    }

    private double yFromAxisValue(String axisIdentifier, double rawDataValue) {
        Optional<ChAxis> optional = yAxisList.getyAxisList().stream().filter(chAxis -> chAxis.getGroupName().equals(axisIdentifier) && chAxis instanceof ChYAxis).findFirst();

        if (optional.isPresent()) {
            ChYAxis axis = (ChYAxis) optional.get();
            return axis.getYFromRawValue(rawDataValue);
        }
        return Double.NaN;
    }

    public ScaleManager getScaleManager() {
        return this.scaleManager;
    }

    public void setShowYCursorSupplier(Supplier<Boolean> showYCursorSupplier) {
        this.showYCursorSupplier = showYCursorSupplier;
    }

    public WindowLocation getLastLocation() {
        return lastLocation;
    }

    public void setHideCanvas(boolean hideCanvas) {
        this.hideCanvas = hideCanvas;
    }

    public void setStreamStarted(boolean started) {
        this.streamStarted = started;
        fullRedrawNeeded();
    }

    public static class DataCanvas {
        public Canvas canvas;

        public DataCanvas(Canvas canvas) {
            this.canvas = canvas;
        }
    }

    static class Average {
        long[] data;
        int idx = 0;
        long total = 0;
        boolean wrapped = false;

        public Average(int n) {
            data = new long[n];
        }

        /**
         * Running average over the last n samples: the outgoing slot's value is subtracted from
         * the total. Before the buffer wraps, it divides by the count filled so far; with n = 256,
         * after 3 samples of 10, 20 and 30 it returns 20.
         */
        public long addAndCalc(long x) {
            total += x - data[idx];
            data[idx] = x;
            idx++;
            if (idx >= data.length) {
                wrapped = true;
                idx = 0;
            }
            if (wrapped)
                return total / data.length;
            else
                return total / idx;
        }
    }

    public interface IOwnerStage {
        IPaneStage withOwner(String owner);
    }


    public interface IPaneStage {
        IFXChart2dOptionsStage withPane(Pane pane);
    }

    public interface IFXChart2dOptionsStage {
        IScaleManagerStage withFXChart2dOptions(FXChart2dOptions fxChart2dOptions);
    }

    public interface IScaleManagerStage {
        IColorPropertyProviderStage withScaleManager(ScaleManager scaleManager);
    }

    public interface IColorPropertyProviderStage {
        IWindowLocationManagerStage withColorPropertyProvider(ColorPropertyProvider colorPropertyProvider);
    }

    public interface IWindowLocationManagerStage {
        IAnnotationStage withWindowLocationManager(WindowLocationManager windowLocationManager);
    }

    public interface IAnnotationStage {
        IChannelManagerStage withOnGoToAnnotation(Consumer<Annotation> onGoToAnnotation);
    }

    public interface IChannelManagerStage {
        IBuildStage withChannelManager(ChannelManager channelManager);
    }

    public interface IBuildStage {
        FXChart2d build();
    }

    /**
     * Staged builder: each interface returns the next stage, so build() is reachable only after
     * every dependency has been supplied, in order.
     */
    public static class Builder implements FXChart2d.IOwnerStage,
            FXChart2d.IPaneStage,
            FXChart2d.IFXChart2dOptionsStage,
            FXChart2d.IScaleManagerStage,
            FXChart2d.IColorPropertyProviderStage,
            FXChart2d.IWindowLocationManagerStage,
            FXChart2d.IAnnotationStage,
            FXChart2d.IChannelManagerStage,
            FXChart2d.IBuildStage {
        private String owner;
        private Pane pane;
        private FXChart2dOptions fxChart2dOptions;
        private ScaleManager scaleManager;
        private ColorPropertyProvider colorPropertyProvider;
        private WindowLocationManager windowLocationManager;
        private Consumer<Annotation> onGoToAnnotation;
        private ChannelManager channelManager;

        private QChangeHandler<Boolean> registeredCursorsListeners;
        private XYCursors xyCursors;
        private ObjectProperty<Color> backgroundColor;
        private ObjectProperty<Color> axisColor;
        private ObjectProperty<Color> gridColor;
        private ObjectProperty<Color> dataAreaColor;

        @Override
        public IPaneStage withOwner(String owner) {
            this.owner = owner;
            return this;
        }

        @Override
        public IFXChart2dOptionsStage withPane(Pane pane) {
            this.pane = pane;
            return this;
        }

        @Override
        public IScaleManagerStage withFXChart2dOptions(FXChart2dOptions fxChart2dOptions) {
            this.fxChart2dOptions = fxChart2dOptions;
            return this;
        }

        @Override
        public IColorPropertyProviderStage withScaleManager(ScaleManager scaleManager) {
            this.scaleManager = scaleManager;
            return this;
        }

        @Override
        public IWindowLocationManagerStage withColorPropertyProvider(ColorPropertyProvider colorPropertyProvider) {
            this.colorPropertyProvider = colorPropertyProvider;
            return this;
        }

        @Override
        public IAnnotationStage withWindowLocationManager(WindowLocationManager windowLocationManager) {
            this.windowLocationManager = windowLocationManager;
            return this;
        }

        @Override
        public IChannelManagerStage withOnGoToAnnotation(Consumer<Annotation> onGoToAnnotation) {
            this.onGoToAnnotation = onGoToAnnotation;
            return this;
        }

        @Override
        public IBuildStage withChannelManager(ChannelManager channelManager) {
            this.channelManager = channelManager;
            return this;
        }

        @Override
        public FXChart2d build() {
            return new FXChart2d(this);
        }
    }
}
