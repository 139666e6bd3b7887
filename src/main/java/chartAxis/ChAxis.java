package chartAxis;

import Channels.ChannelInfoRecord;

import channelValues.YWidget;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;

import color.ColorManager;

import dataSource.SourceDataBufferListErrorCode;

import chartUtils.ChFont;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.geometry.BoundingBox;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

import scale.Scale;

import utils.DebugUtil;

/**
 * Base class for all Y axis types
 */
public class ChAxis {
    /** Normal width for a line */
    public static final double DEFAULT_LINE_WIDTH = 1.5;
    /**
     * Extra width added to the label area in setBoundsLeft; ChYAxisDigital sets it to 0 when it
     * has no labels.
     */
    protected int widthPadding = 10;
    /** Scale used to display values for this axis */
    protected Scale scale = new Scale(0, 1, .1, 1, 10);
    /**
     * Starts as Ok so a new axis reports no error until setErrorCode is called.
     */
    protected SourceDataBufferListErrorCode errorCode = SourceDataBufferListErrorCode.Ok;
    /** Used to display ChAxis items in the proper location on the canvas */
    private volatile BoundingBox boundingBox;
    static private final double defaultZ = 0;
    static private final double defaultDepth = 1;

    private String groupName;

    /**
     * The three fonts differ only in the second size argument (10, 12, 14); all use white with its
     * inverse as the second color.
     */
    protected ChFont prefFontDef = new ChFont(8, 10, "Monospaced", Color.WHITE, Color.WHITE.invert());
    protected ChFont largeFontDef = new ChFont(8, 12, "Monospaced", Color.WHITE, Color.WHITE.invert());
    protected ChFont xLargeFontDef = new ChFont(8, 14, "Monospaced", Color.WHITE, Color.WHITE.invert());

    /** If <code>true</code>, no text labels will be drawn at all */
    protected boolean noLabels;

    /** If <code>true</code>, labels (scale) labels will be redrawn during the next
     * Pane paint. */
    public final AtomicBoolean redrawLabelsNeeded = new AtomicBoolean(true);

    /** If <code>true</code> Axes will never be shown */
    protected boolean neverShowAxis = false;

    /** Holds the series associated with this axis */
    protected final List<Chart2dSeries> seriesList = new CopyOnWriteArrayList<>();

    /**
     * Maps a canvas x pixel to a record number. Subclasses replace it so its length matches the
     * canvas width, and use -1 to mean an entry not yet filled.
     */
    protected double[] recordNumberMap = new double[1024];
    /** The window name that contains this chart **/
    protected String ownerName;

    /** Will be true if this axis has any enables channels */
    private final BooleanProperty axisHasEnabledChannels = new SimpleBooleanProperty(true);

    /** Will be true if this axis should be shown */
    private final BooleanProperty axisVisible = new SimpleBooleanProperty(true);

    /** The channels to NOT fade (include) */
    protected final Set<String> fadeExcludeChannels = new HashSet<>();

    /** If true then this channel should fade non include channels */
    protected boolean fade = false;

    /**
     * Default ordering ignores the group name and sorts channels by lower-cased name, so "abc" and
     * "ABC" compare equal.
     */
    private Function<String, Comparator<ChannelInfoRecord>> comparatorSupplier = s -> Comparator.comparing(
            channelInfoRecord -> channelInfoRecord.getName().toLowerCase());

    /**
     * Turns fade on
     */
    public void fadeChannelsOn(List<String> excludedChannels) {
        // The exclude set is replaced, not merged, so each call fully defines which channels stay
        // unfaded.
        fade = true;
        fadeExcludeChannels.clear();
        fadeExcludeChannels.addAll(excludedChannels);
    }

    /**
     * Turns fade off
     */
    public void fadeChannelsOff() {
        // Clearing the set too means a later fadeChannelsOn starts from only the names it is
        // given.
        fade = false;
        fadeExcludeChannels.clear();
    }

    /**
     * True only if some series is both enabled and holds data; an axis with no series returns
     * false.
     */
    public boolean hasAnySeriesToShow() {
        for (Chart2dSeries sl : seriesList) {
            if (sl.getChanelInfoRecord().isEnabled() && !sl.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the bounds for this axis, limiting the area it can draw in
     *
     * @param x
     *            canvas Bounds.topRight.x
     * @param y
     *            canvas Bounds.topRight.y
     * @param w
     *            the width of the area that ties to the outside of the canvas
     * @param h
     *            the height of the area that ties to the outside of the canvas
     */
    public void setBoundsLeft(double x, double y, double w, double h) {
        // With no labels, or when the axis is never shown, the box keeps its height but has zero
        // width, so it takes no horizontal space.
        if (noLabels || neverShowAxis) {
            setBoundingBox(new BoundingBox(x, y, defaultZ, 0, h, defaultDepth));
        } else {
            setBoundingBox(new BoundingBox(x, y, defaultZ, w + widthPadding, h, defaultDepth));
        }
    }

    /**
     * Draws the data for this axis.
     * @implSpec Derived class must override
     */
    public void drawData(GraphicsContext gc, long fastestSampleRate_nS) {
    }

    /**
     * Draws the labels and ticks for this axis.
     * @implSpec Derived class must override
     */
    public void drawLabels(GraphicsContext gc, List<YWidget> yWidgets) {
    }

    /**
     * Group Name getter
     * @return name group used to identify chart data to show on this axis
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * New group name
     * @param groupName name group used to identify chart data to show on this axis
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /** Returns the bounding box which defines this axis
     * @return area this axis occupies
     */
    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    /**
     * Bounding box setter
     * @param boundingBox The area this axis will occupy
     */
    public void setBoundingBox(BoundingBox boundingBox) {
        // A null is still stored; in dev debug mode the call stack is printed so the caller can be
        // found.
        this.boundingBox = boundingBox;
        if (boundingBox == null) {
            if (DebugUtil.isEnableDevDebug()) {
                StackTraceElement[] trace = Thread.currentThread().getStackTrace();
                System.out.println("**** setBoundingBox passed NULL value ****");
                for (StackTraceElement ste : trace) {
                    System.out.println(ste.getFileName() + " " + ste.getClassName() + " " + ste.getMethodName() + " " + ste.getLineNumber());
                }
            }
        }
    }

    /** Returns the number of series with this axis
     * @return number of series to show on this axis
     */
    public int getSeriesCount() {
        return seriesList.size();
    }

    /**
     * Series list getter
     * @return list of series to display on this axis
     */
    public List<Chart2dSeries> getSeriesList() {
        return seriesList;
    }

    /**
     * Will check to see if passed channel is in this axis series list
     * @param cir channel to check
     * @return true if channel is found is series list
     */
    public boolean contains(ChannelInfoRecord cir) {
        // A match needs both the same name and the same units, so one name with different units
        // counts as a different channel.
        return getSeriesList().stream().anyMatch(
                cSer -> cSer.getChanelInfoRecord().name.equals(cir.name) &&
                        cSer.getChanelInfoRecord().getUnits().equals(cir.getUnits()));
    }

    /**
     *Adds series to list
     * @param ser series to add
     */
    public void addSeries(Chart2dSeries_double ser) {
        // Unbinds first because a bound property cannot be rebound; the binding is rebuilt below
        // over the new series list.
        axisHasEnabledChannels.unbind();

        seriesList.add(ser);

        // Sorting before the binding is rebuilt keeps the list order set by the comparator
        // supplier.
        sortSeries();

        // bind axisHasEnabledChannels to any of the enabled properties of the added channels
        BooleanProperty[] booleanProperties =
                seriesList.stream()
                        .map(chart2dSeries -> chart2dSeries.getChanelInfoRecord().getEnabledProperty())
                        .toArray(BooleanProperty[]::new);

        // Recomputed whenever any series' enabled flag changes; true if at least one is enabled.
        axisHasEnabledChannels.bind(
                Bindings.createBooleanBinding(() ->
                                Arrays.stream(booleanProperties)
                                        .anyMatch(ObservableBooleanValue::get),
                        booleanProperties));
    }

    /**
     * Access method
     * @return if any of the data values should show this axis
     */
    public BooleanProperty axisHasEnabledChannelsProperty() {
        return axisHasEnabledChannels;
    }

    /**
     * Visible override getter
     * @return visibility override setting
     */
    public boolean isAxisVisible() {
        return axisVisible.get();
    }

    /**
     * Access method
     * @return if the user wants this axis to show or not
     */
    public BooleanProperty axisVisibleProperty() {
        return axisVisible;
    }

    /**
     * Allows user to override visibility
     * @param axisVisible if <code>false</code> will always hide this axis
     */
    public void setAxisVisible(boolean axisVisible) {
        this.axisVisible.set(axisVisible);
    }

    /**
     * Keeps hue, saturation and brightness, and only replaces the opacity with the shared fade
     * opacity.
     */
    protected static Color getFadeColor(Color color) {
        return color.deriveColor(0, 1, 1, ColorManager.getInstance().getFadeOpacity());
    }

    /**
     * Base axes add no value strings and report 0 added; subclasses override this.
     */
    public int getValueStrings(int xPos, ArrayList<String> valueStrings, int idx) {
        return 0;
    }

    /**
     * Scale setter
     * @param scale scale used to display values for this axis
     */
    protected void applyScale(Scale scale) { this.scale = scale; }

    /**
     * Scale getter
     * @return scale used to display values for this axis
     */
    public Scale getScale() {
        return scale;
    }

    /**
     * Text representation of this object
     * @return information about this object
     */
    @Override
    public String toString() {
        return "[" + ownerName + "] " + groupName + " " + noLabels + " " + super.toString();
    }

    /**
     * Error code getter
     * @return error code of this axis
     */
    public SourceDataBufferListErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Error code setter
     * @param errorCode error code of this axis
     */
    public void setErrorCode(SourceDataBufferListErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * The function gets the group name in sortSeries, so each group can have its own ordering.
     * Takes effect at the next sort.
     */
    public void setComparatorSupplier(Function<String, Comparator<ChannelInfoRecord>> comparatorSupplier) {
        this.comparatorSupplier = comparatorSupplier;
    }

    /**
     * Sorts the series in this axes based on the sorting order given by the comparator supplier.
     */
    public void sortSeries() {
        Comparator<ChannelInfoRecord> channelComparator =
                comparatorSupplier.apply(groupName);
        // Series are ordered by their channel records, using the comparator built for this axis's
        // group.
        Comparator<Chart2dSeries> seriesComparator = Comparator.comparing(Chart2dSeries::getChanelInfoRecord, channelComparator);
        seriesList.sort(seriesComparator);
    }

    public double[] getRecordNumberMap() {
        return recordNumberMap;
    }

    public void setRecordNumberMap(double[] recordNumberMap) {
        this.recordNumberMap = recordNumberMap;
    }
}
