/*
 * Evaluates a user-written expression over the selected channels at the record numbers of the main
 * chart's A and B X cursors, then passes the formatted times and values to the dialog.
 * updateExpressionAndSelectedChannels opens a reader for the selected channels, wraps each one as
 * a dependent channel, rewrites the user's channel keys to ch0, ch1, ... and builds the
 * expression. It must run before updateCursorValues, which evaluates that built expression. Moving
 * either cursor calls updateCursorValues, which points every dependent channel at cursor A's
 * record and evaluates, then does the same for B. Cursor times are the record number multiplied by
 * the timeline's sample period.
 */
package calculate.cursors;

import Channels.ChannelInfoRecord;

import chart2d.FXChart2d;

import channelValues.XWidget;

import application.ChartWindowController;
import application.Globals;

import calculate.CalculateDependentChannel;
import calculate.DataFilesReader;

import com.elsano.qc.channelFunctions.DependentChannel;
import com.elsano.qc.channelFunctions.ExpEvaluatorType;
import com.elsano.qc.channelFunctions.SynChExpression;
import com.elsano.qc.utils.TimeUnit;

import dataSource.SourceDetails;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ConfigManager;

import utils.TimeUtils;
import utils.javafx.controls.ChannelSelectionChangeListener;
import utils.javafx.controls.ChannelSelector;

//calculate an expression of the selected channels at the A and B cursor positions
public class CursorsCalculator implements ChannelSelectionChangeListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(CursorsCalculator.class);
    private final CalculateAtCursorsDialog calculateAtCursorsDialog;
    private final ChannelSelector channelSelector;
    private List<ChannelInfoRecord> channels;   //selected channel info
    /**
     * Holds one entry per selected channel, in the order of channels. It is rebuilt on every
     * expression update and shared by the A and B evaluations, so an evaluation sees whichever
     * record number was set last.
     */
    private final List<CalculateDependentChannel> dependentChannels;

    /**
     * The previous reader is closed before a new one replaces it, and every dependent channel
     * reads through the current one.
     */
    protected DataFilesReader dataFilesReader;
    private XWidget aCursor;
    private XWidget bCursor;
    /**
     * A value of -1 means the timeline sample period is not yet known; cursorTime retries the
     * lookup and shows no time while it stays -1.
     */
    private long samplePeriod_nS = -1;

    /**
     * Only updateExpressionAndSelectedChannels sets this, and it is replaced even when the build
     * fails.
     */
    private SynChExpression synChExpression;


    public CursorsCalculator(CalculateAtCursorsDialog calculateAtCursorsDialog, ChannelSelector channelSelector) {
        this.calculateAtCursorsDialog = calculateAtCursorsDialog;
        this.channelSelector = channelSelector;
        channels = channelSelector.selectedChannelInfoRecords();    //initially selected channels
        dependentChannels = new ArrayList<>();

        initialise();
    }

    /**
     * Takes the main chart's first two X cursors as A and B, so that chart needs at least two
     * cursors; both listeners fire when a cursor's calculated record number changes.
     */
    private void initialise() {
        ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;

        //recalculate whenever either main chart X cursor moves
        FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();
        if (mainChart != null) {
            List<XWidget> xCursors = mainChart.getXYCursors().getXCursors();
            aCursor = xCursors.get(0);
            bCursor = xCursors.get(1);

            aCursor.getCalculatedRecNumberProperty().addListener((observable, oldValue, newValue) -> {
                updateCursorValues();
            });

            bCursor.getCalculatedRecNumberProperty().addListener((observable, oldValue, newValue) -> {
                updateCursorValues();
            });
        }


        //sample period from the timeline source
        FXChart2d timeline2dCanvas = chartWindowController.getTimelineCanvas();
        if (timeline2dCanvas != null) {
            if (timeline2dCanvas.mainView != null) {
                SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();
                // Only the first source's period is used, and every cursor time is based on it.
                samplePeriod_nS = sourceDetails[0].samplePeriod_nS;
            }
        }
    }

    /**
     * Formats a finite value with the user's precision, grouping separators and the expression
     * channel's units; for example, precision 2, value 1234.5 and units V give "1,234.50 V" in a
     * locale that groups with commas. NaN or infinite values show as "---".
     */
    private String valueToDisplay(double value) {
        String valueToDisplay;
        if (Double.isFinite(value)) {
            int valuePrecision = ConfigManager.getInstance().getUserConfigManager().getDisplayValuePrecision();
            String valuePrecisionFormatStr = "%,." + valuePrecision + "f";
            valueToDisplay = String.format(valuePrecisionFormatStr, value);
            String expChannelBaseUnits = calculateAtCursorsDialog.expressionChannelBaseUnits();
            if (!expChannelBaseUnits.isEmpty())
                valueToDisplay = valueToDisplay + " " + expChannelBaseUnits;
        } else {
            valueToDisplay = "---";
        }
        return valueToDisplay;
    }

    /**
     * Leaves the displayed values as they are while either cursor is parked or the dialog is in
     * edit mode.
     */
    public void updateCursorValues() {
        if (aCursor.isParked() || bCursor.isParked()) {
            return;
        }

        if (calculateAtCursorsDialog.isEditMode()) {
            return;
        }

        long aCursorRecordNumber = aCursor.getCalculatedRecNumber();
        long bCursorRecordNumber = bCursor.getCalculatedRecNumber();

        String aCursorTime = cursorTime(aCursor);
        String bCursorTime = cursorTime(bCursor);

        //calculate and update expression channel value 'at' cursor A
        for (CalculateDependentChannel dependentChannel : dependentChannels) {
            dependentChannel.setRecordNumber(aCursorRecordNumber);
        }
        double aCursorValue = synChExpression.evaluate();

        //calculate and update expression channel value 'at' cursor B
        for (CalculateDependentChannel dependentChannel : dependentChannels) {
            dependentChannel.setRecordNumber(bCursorRecordNumber);
        }
        double bCursorValue = synChExpression.evaluate();

        String aCursorValueStr = valueToDisplay(aCursorValue);
        String bCursorValueStr = valueToDisplay(bCursorValue);
        calculateAtCursorsDialog.updateCursorTimesValues(aCursorTime, aCursorValueStr, bCursorTime, bCursorValueStr);
    }

    /**
     * Rebuilds the whole evaluation chain from the current channel selection and expression text,
     * closing the old reader before the new one takes its place.
     */
    public void updateExpressionAndSelectedChannels() {
        if (dataFilesReader != null) {
            dataFilesReader.close();
        }
        dataFilesReader = new DataFilesReader(channelSelector.selectedChannelInfoRecords());
        channels = channelSelector.selectedChannelInfoRecords();

        // Cleared first so channels from the previous selection don't stay among the expression's
        // inputs.
        dependentChannels.clear();
        for (ChannelInfoRecord cir : channels) {
            String group = cir.getGroup();
            String channel = cir.getChannel();
            String units = cir.getUnits();

            CalculateDependentChannel cursorsDependentChannel = new CalculateDependentChannel(group, channel, units, dataFilesReader);
            cursorsDependentChannel.setUseBufferedValues(false);    //single line value required
            dependentChannels.add(cursorsDependentChannel);
        }

        ExpEvaluatorType expEvaluatorType = ExpEvaluatorType.JANINO;
        String originalExpression = calculateAtCursorsDialog.expressionEditor.getExpression();
        // User keys are rewritten before building, because the expression knows the channels only
        // as ch0, ch1, ...
        String expression = replaceExpressionKeys(originalExpression);
        DependentChannel[] dependentChannelsArray = dependentChannels.toArray(new DependentChannel[0]);
        synChExpression = new SynChExpression(expEvaluatorType, expression, dependentChannelsArray);
        synChExpression.setApplyUnitMultipliers(true);

        boolean buildOK = synChExpression.build();
        if (!buildOK) {
            LOGGER.error("Error");
        }
    }

    //map the user's channel keys onto the expression keys ch0, ch1, ...
    private String replaceExpressionKeys(String expression) {
        String remappedExp = expression;

        List<String> userKeys = channelSelector.selectedKeys();
        int numberKeys = userKeys.size();

        List<String> synChExpKeys = new ArrayList<>();
        for (int i = 0; i < numberKeys; i++) {
            synChExpKeys.add("ch" + i);
        }

        //single pass, longest matching key first, so inserted keys are never rewritten
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while (pos < remappedExp.length()) {
            int best = -1;
            for (int i = 0; i < numberKeys; i++) {
                String userKey = userKeys.get(i);
                if (!userKey.isEmpty() && remappedExp.startsWith(userKey, pos)
                        && (best == -1 || userKey.length() > userKeys.get(best).length())) {
                    best = i;
                }
            }
            if (best == -1) {
                sb.append(remappedExp.charAt(pos));
                pos++;
            } else {
                sb.append(synChExpKeys.get(best));
                pos += userKeys.get(best).length();
            }
        }
        remappedExp = sb.toString();

        return remappedExp;
    }

    //format cursor position so underlying cursor on timeline 'lines up' with record number on main chart
    private String cursorTime(XWidget cursor) {
        // The lookup is retried here because the timeline may have had no view when the
        // constructor ran.
        if (samplePeriod_nS == -1) {
            ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
            FXChart2d timeline2dCanvas = chartWindowController.getTimelineCanvas();
            if (timeline2dCanvas != null) {
                if (timeline2dCanvas.mainView != null) {
                    SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();
                    samplePeriod_nS = sourceDetails[0].samplePeriod_nS;
                }
            }
        }
        if (samplePeriod_nS == -1) {
            return "";
        }

        NumberFormat numberFormat = DecimalFormat.getNumberInstance();
        int precision = ConfigManager.getInstance().getUserConfigManager().getXAxisTimePrecision();
        // Minimum and maximum fraction digits are both set, so every time shows exactly the
        // configured number of decimals.
        numberFormat.setMaximumFractionDigits(precision);
        numberFormat.setMinimumFractionDigits(precision);

        String timeUnitsStr;
        if (ConfigManager.getInstance().getUserConfigManager().getXAxisDisplayAsHHMMSS()) {
            timeUnitsStr = "hms";
        } else {
            TimeUnit.TimeUnits timeUnits = ConfigManager.getInstance().getUserConfigManager().getXAxisTimeUnits();
            timeUnitsStr = timeUnits.getUnit();
        }

        long cursorRecordNumber = cursor.getCalculatedRecNumber();

        //if the time value is less than 1 minute (in nS), show in mS
        long cursorRecNo_nS = cursorRecordNumber * samplePeriod_nS;
        long minuteNanos = 1000L * 1000 * 1000 * 60;  //1 minute
        String cursorTime;
        // For example, a 1,000,000 nS sample period at record 30,000 gives 30,000,000,000 nS,
        // which is under a minute, so the time shows in mS; record 60,000 reaches the minute and
        // uses hms.
        if (timeUnitsStr.equals("hms") && cursorRecNo_nS < minuteNanos) {
            cursorTime = TimeUtils.recNoToTime(cursorRecordNumber, samplePeriod_nS, "mS", numberFormat);
            cursorTime = cursorTime + " mS";
        } else {
            cursorTime = TimeUtils.recNoToTime(cursorRecordNumber, samplePeriod_nS, timeUnitsStr, numberFormat);
            cursorTime = cursorTime + " " + timeUnitsStr;
        }

        return cursorTime;
    }

    @Override
    public void notifyChanged() {
        //the list of channels to read has changed
    }
}
