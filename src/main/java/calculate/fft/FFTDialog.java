package calculate.fft;

import Channels.ChannelInfoRecord;

import appBase.AboutDialog;

import application.ChartWindowController;
import application.Globals;

import calculate.DataFilesReader;

import com.elsano.qc.files.dense.DenseArray;
import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.math.fft.Detrend;
import com.elsano.qc.math.fft.FreqPSDResult;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.triples.GrpChUnit;

import dataSource.DeviceChannels;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import location.WindowLocationManager;

import org.controlsfx.control.PopOver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.javafx.InfoCircle;
import utils.javafx.controls.ChannelSelectionChangeListener;
import utils.javafx.controls.ChannelSelector;

/**
 * Single-channel dialog that runs a DFT over the span of samples visible in the main chart window
 * and opens the result as a PSD or dBV chart. It registers itself with the channel selector so the
 * Calculate button tracks the selection.
 */
public class FFTDialog implements ChannelSelectionChangeListener {

    private final Logger LOGGER = LoggerFactory.getLogger(FFTDialog.class);

    private ChannelSelector channelSelector;

    private TitledPane plotTypeTitledPane;

    private ToggleGroup plotTypeToggleGroup;

    private RadioButton psdButton;
    private RadioButton dbvButton;

    private TextField rbwTextfield;

    private Button calculateButton;
    private Button closeButton;

    private Node infoNode;

    private Stage stage;

    private final List<ChannelInfoRecord> allChannels;

    private final ChartWindowController chartWindowController;

    private final FFTManager fftManager;

    /**
     * The controller is taken from Globals and cast, so Globals.chartWindowClass must already hold
     * a ChartWindowController. buildUI must run before addListeners, because the listeners attach
     * to controls that buildUI creates.
     */
    public FFTDialog(List<ChannelInfoRecord> channels) {

        this.allChannels = channels;

        this.chartWindowController = (ChartWindowController)Globals.chartWindowClass;

        this.fftManager = new FFTManager();

        buildUI();
        initialise();
        addListeners();
    }

    private void buildUI() {

        int prefW = 420;
        int prefH = 540;

        AnchorPane anchorPane = new AnchorPane();
        anchorPane.setPrefWidth(prefW);
        anchorPane.setPrefHeight(prefH);

        VBox vbox = new VBox();
        vbox.setPadding(new Insets(10,10,10,10));
        vbox.setPrefWidth(prefW);
        vbox.setPrefHeight(prefH);

        boolean includeKeys = false;
        boolean includeUnit = true;
        int containerW = prefW - 20;
        int containerH = 360;
        // The container is 20 pixels narrower than the dialog to make room for the 10 pixel
        // padding on each side of the VBox.
        channelSelector = new ChannelSelector(allChannels, includeKeys, includeUnit, containerW, containerH);
        // Single selection is required because calculate uses only the first selected record.
        channelSelector.setToSingleSelection();

        TitledPane channelsTitledPane = new TitledPane("Channels", channelSelector.getGridPaneContainer());
        channelsTitledPane.setCollapsible(false);
        channelsTitledPane.setExpanded(true);
        channelsTitledPane.setAnimated(false);
        channelsTitledPane.setPadding(new Insets(5,0,5,0));

        buildPlotTypeGrid();

        buildInfoBubble();

        calculateButton = new Button("Calculate");
        closeButton = new Button("Close");
        ButtonBar buttonBar = new ButtonBar();
        buttonBar.setPrefWidth(prefW - 20);
        buttonBar.setPadding(new Insets(5,10,0,0));
        buttonBar.getButtons().addAll(calculateButton, closeButton, infoNode);

        vbox.getChildren().add(channelsTitledPane);
        vbox.getChildren().add(plotTypeTitledPane);
        vbox.getChildren().add(buttonBar);

        anchorPane.getChildren().add(vbox);

        Scene scene = new Scene(anchorPane);

        stage = new Stage();
        stage.setTitle("Calculate Frequency vs PSD / dBV");
        // requireNonNull makes a missing icon resource fail here at construction instead of inside
        // the Image constructor.
        stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.getInstance().getClass().getResourceAsStream("icons/QPS_16x16.png"))));
        stage.setScene(scene);
        stage.initOwner(Globals.primaryStage);
        stage.setResizable(false);
        // Closing the window only hides the stage, so a later show() reuses the same dialog and
        // its state.
        stage.setOnCloseRequest(event -> close());
    }

    /**
     * Sets the initial button state before any listener fires. The PSD button is selected by
     * default, so the button starts enabled only if a channel is already selected.
     */
    private void initialise() {
        calculateButtonState();
    }

    private void addListeners() {

        channelSelector.addChannelSelectionChangeListener(this);

        plotTypeToggleGroup.selectedToggleProperty().addListener((ObservableValue<? extends Toggle> ov, Toggle t, Toggle t1) -> calculateButtonState() );

        rbwTextfield.textProperty().addListener((observable, oldValue, newValue) -> calculateButtonState());

        calculateButton.setOnAction(event -> calculate());

        closeButton.setOnAction(event -> close());

    }

    private void buildInfoBubble() {

        String text = """
                This dialog calculates the Discrete Fourier Transform (DFT) of a selected channel and displays it as either a Frequency versus Power Spectral Density (PSD) or Frequency versus dBV chart.
                                
                Channel Selection
                                
                Select the channel to use as input for calculating the DFT. Channel selection is limited to a single channel.
                                
                Plot Type
                                
                Use the radio buttons to toggle between the two chart types of (Frequency vs PSD) and (Frequency vs dBV). In the case of (Frequency vs dBV), RBW denotes the "Resolution Bandwidth" specified in Hz.
                                
                Calculate
                                
                To generate the frequency chart click the "Calculate" button. On completion the analysis will be displayed in a separate chart window.
                """.stripTrailing();

        InfoCircle infoCircle = new InfoCircle(text, 8, 300, 340, " Frequency versus PSD / dBV Info", PopOver.ArrowLocation.BOTTOM_LEFT);
        infoNode = infoCircle.createNode();
    }

    /**
     * PSD is selected by default. The RBW field is placed beside the dBV button because it applies
     * only to the dBV chart.
     */
    private void buildPlotTypeGrid() {

        plotTypeToggleGroup = new ToggleGroup();

        psdButton = new RadioButton("PSD (V\u00b2 / Hz)");                   // u00b2 is squared
        psdButton.setToggleGroup(plotTypeToggleGroup);
        psdButton.setSelected(true);

        dbvButton = new RadioButton("dBV");
        dbvButton.setSelected(false);
        dbvButton.setToggleGroup(plotTypeToggleGroup);

        rbwTextfield = new TextField();
        rbwTextfield.setPrefWidth(80);

        HBox hbox = new HBox();
        hbox.setSpacing(5);
        hbox.setAlignment(Pos.CENTER_LEFT);
        hbox.getChildren().addAll(
                new Label("RBW"),
                rbwTextfield,
                new Label("Hz"));

        GridPane plotTypeGrid = new GridPane();
        plotTypeGrid.setPrefWidth(280);
        plotTypeGrid.setMaxWidth(280);
        plotTypeGrid.add(psdButton, 0, 0);
        plotTypeGrid.add(dbvButton, 0, 1);
        plotTypeGrid.add(hbox, 1, 1);

        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(50);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(50);
        plotTypeGrid.getColumnConstraints().addAll(col1, col2);

        VBox vbox = new VBox();
        vbox.getChildren().add(plotTypeGrid);

        plotTypeTitledPane = new TitledPane("Plot Type", vbox);
        plotTypeTitledPane.setCollapsible(false);
        plotTypeTitledPane.setExpanded(true);
        plotTypeTitledPane.setAnimated(false);
        plotTypeTitledPane.setPadding(new Insets(5,0,5,0));
    }

    /**
     * Calculate is disabled when no channel is selected, or when dBV is chosen and RBW is blank.
     * Text that is not a number, or is zero or negative, passes here and is rejected in
     * performChecks.
     */
    private void calculateButtonState() {

        boolean disabled = false;

        if (!channelSelector.isChannelSelected()) {
            disabled = true;
        }

        if (dbvButton.isSelected()) {
            if (rbwTextfield.getText().trim().isEmpty()) {
                disabled = true;
            }
        }

        calculateButton.setDisable(disabled);
    }

    /**
     * Runs synchronously on the UI thread. The analysed span is the main chart window's time
     * range, mapped to record numbers through the timeline window's location manager.
     */
    private void calculate() {

        WindowLocationManager windowLocationManager = chartWindowController.getTimelineWindowLocationManager();

        // what are the times the visible chart window currently represents
        Duration chartWindowStartTime = chartWindowController.getMainChartWindowLocationManager().getWindowStartTime();
        Duration chartWindowEndTime = chartWindowController.getMainChartWindowLocationManager().getCurrentWindowLocation().getEndTime();

        // what are the corresponding record numbers the timeline window currently represents
        long chartWindowStartRecordNumber = windowLocationManager.toRecordNumber(chartWindowStartTime);
        long chartWindowEndRecordNumber = windowLocationManager.toRecordNumber(chartWindowEndTime);

        // this is the selected channel to use for the time vs PSD signal
        ChannelInfoRecord selectedChannel = channelSelector.selectedChannelInfoRecords().getFirst();

        // this is the signal range expressed in records to use for the time vs signal plot
        Range signalRecordRange = new Range(chartWindowStartRecordNumber, chartWindowEndRecordNumber);

        // this is the signal time range in nanoseconds to use for the time vs signal plot
        Range signalTimeRange_nS = new Range(chartWindowStartTime.toNanos(), chartWindowEndTime.toNanos());

        // performChecks must pass before RBW is parsed below. Otherwise Double.parseDouble could
        // throw on text that passed the blank-only test in calculateButtonState.
        boolean checksOK = performChecks(selectedChannel, signalRecordRange);
        if (!checksOK) {
            return;
        }

        // indicate visibly that calculations are "in-flight"
        calculateButton.setDisable(true);

        // generate the chart window time x-axis data from the channel sample time
        double[] times_nS = chartWindowTimes_nS(selectedChannel.grpChUnit(), signalTimeRange_nS);

        // extract the data to build the signal to analyse
        double[] channelSignal = chartWindowSignal(selectedChannel.grpChUnit(), signalRecordRange);

        // define solver parameters
        // note the sampling frequency (fs) is derived from the selected channels data sample time
        // orig format is nS convert to S
        double dt_nS = selectedChannel.getSampleTime_nS();
        // Example: a sample time of 4,000 nS gives dt 4e-6 S and fs 250,000 Hz.
        double dt_S = dt_nS / 1_000_000_000.0;
        double fs = 1.0 / dt_S;
        Detrend.DetrendType detrendType = Detrend.DetrendType.NONE;
        // This dialog always uses a plain periodogram with no detrending. The size-based Welch
        // switch in FFTSolver is not used from here.
        FFTSolver.FFTMethod fftMethod = FFTSolver.FFTMethod.PERIODOGRAM;

        // get and invoke the solver
        FFTSolver fftSolver = new FFTSolver(channelSignal, fs, detrendType, fftMethod);
        FreqPSDResult freqPSDResult = fftSolver.calculate();

        // A null result from the solver is treated as a calculation failure.
        boolean calculateOK = (freqPSDResult != null);

        // indicate visibly that calculations are complete
        calculateButton.setDisable(false);

        if (!calculateOK) {

            String message;
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(stage);
            alert.setTitle("DFT Calculation Error");
            alert.setHeaderText("Error Calculating Channel DFT");
            message = "An error occurred calculating the channel DFT";
            alert.setContentText(message);
            alert.showAndWait();
            return;
        }

        // 'rbw' is resolution bandwidth which is interpreted only in the context of a 'Frequency versus dBV' plot style
        double resolutionBandwidth;

        // we default the plotType to 'Frequency versus PSD' but that can be overriden to 'Frequency versus dBV' when user selects
        if (psdButton.isSelected()) {
            // -1 marks RBW as unused for the PSD chart.
            resolutionBandwidth = -1;                           // the value specified as a resolution bandwidth is not relevant here
            fftManager.setChartType(FFTManager.ChartType.PSD_PLOT);        // set the PSD plot style
        } else {
            String rbwStr = rbwTextfield.getText().trim();     // get the resolution bandwidth to use
            // Cannot throw here: performChecks has already parsed this text and required it to be
            // greater than 0.
            resolutionBandwidth = Double.parseDouble(rbwStr);
            fftManager.setChartType(FFTManager.ChartType.DBV_PLOT);        // set the dBV plot style
        }

        // transfer the computed data and results to a single composite data class for external access
        FFTData fftData = new FFTData(selectedChannel,
                signalRecordRange,
                signalTimeRange_nS,
                times_nS,
                channelSignal,
                freqPSDResult,
                resolutionBandwidth);

        // we save the computed data in the FFT manager instance for external access
        fftManager.setFftData(fftData);

        // build and show the chart instance
        FFTChart fftChart = new FFTChart(fftManager, stage);
        fftChart.show();
    }

    /**
     * Builds one timestamp per sample across the time range. Example: a range of 1,000,000 nS with
     * dt 4,000 nS gives 250 elements starting at start_nS. Integer division drops any partial last
     * sample, so this length may differ from the signal array length.
     */
    private double[] chartWindowTimes_nS(GrpChUnit selectedChannel, Range signalTimeRange_nS) {

        // get deviceChannels reference (note not a copy)
        DeviceChannels deviceChannels = chartWindowController.getDeviceChannelsRef();

        // get the channel info record for the selected chart channel
        ChannelInfoRecord cir = deviceChannels.getByGroupAndName(selectedChannel.getGroup(), selectedChannel.getChannel());

        // derive the number of times elements to generate from the channel sample rate
        long dt_nS = cir.getSampleTime_nS();
        long start_nS = signalTimeRange_nS.getStart();
        long number_nS =  signalTimeRange_nS.numberElements();
        // Cast to int, so the count must stay within int range. The record limit in performChecks
        // keeps it bounded.
        int numberElements = (int)(number_nS / dt_nS);

        // allocate the array to hold the times
        double[] times = new double[numberElements];

        // generate the time elements
        for (long i = 0; i < numberElements; i++) {
            long t = start_nS + (i * dt_nS);
            // The loop index is long to avoid overflow in i * dt_nS before the value is added to
            // start_nS.
            times[(int) i] = t;
        }

        return times;
    }

    private double[] chartWindowSignal(GrpChUnit selectedChannel, Range signalRecordRange) {

        // get the current device channels (the devices available channels) and setup the data file reader
        DeviceChannels deviceChannels = chartWindowController.getDeviceChannelsRef();

        // get the channel dense array signal data for the selected signalChannel in the specified range
        DataFilesReader dataFilesReader = new DataFilesReader(deviceChannels);

        // Reads the selected channel's values for the record range from the data files through the
        // live device-channel list.
        DenseArray denseArray = dataFilesReader.valuesInRange(selectedChannel.toGrpCh(), signalRecordRange);
        dataFilesReader.close();
        return denseArray.toDoubleArray();
    }

    /**
     * Returns false after showing an error alert. RBW is checked only when dBV is selected and
     * must parse as a number greater than 0. The window may hold at most 10,000,000 records.
     */
    private boolean performChecks(ChannelInfoRecord selectedChannel, Range signalRecordRange) {

        // check that we have a valid Resolution Bandwidth (RBW) value if we are using the 'dBV Plot' chart type
        if (dbvButton.isSelected()) {

            double rbw = -1;
            boolean rbwValid = true;
            String rbwStr = rbwTextfield.getText().trim();
            try {
                rbw = Double.parseDouble(rbwStr);
            } catch (NumberFormatException exception) {
                rbwValid = false;
            }
            if (rbwValid) {
                // NaN is not rejected by this test, since NaN <= 0 is false.
                if (rbw <= 0) {
                    rbwValid = false;
                }
            }

            if (!rbwValid) {

                String message;
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.initOwner(stage);
                alert.setTitle("DFT Calculation Error");
                alert.setHeaderText("Invalid Resolution Bandwidth (RBW) Value");
                message = "The RBW value entered is invalid. It must be > 0.\n";
                alert.setContentText(message);
                alert.showAndWait();
                return false;
            }
        }

        // check that we are not trying to calculate the DFT over too large a sample window
        int maxNumberRecords = 10_000_000;

        // how many samples are in the signal window
        long numberSignalSamples = signalRecordRange.numberElements();
        if (numberSignalSamples > maxNumberRecords) {

            // format the number of samples
            String maxNumberRecords_Str = String.format("%,d", maxNumberRecords);

            // determine the time window limit based on the selected channel sample rate
            double dt_nS = selectedChannel.getSampleTime_nS();
            double dt_S = dt_nS / 1_000_000_000.0;
            // Example: with dt 1e-6 S the limit is about 10 seconds. The value is truncated to
            // whole seconds, so a limit under 1 second shows as 0.
            int max_t_S = (int)(dt_S * (double)maxNumberRecords);
            String max_t_S_Str = String.format("%,d", max_t_S);

            String message;
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(stage);
            alert.setTitle("DFT Calculation Error");
            alert.setHeaderText("Maximum Chart Selection Window Exceeded");
            message = "The (Frequency vs PSD) calculation is restricted to a " + maxNumberRecords_Str + " sample size.\n";
            message += "At the selected channel sample rate this equates to approximately " + max_t_S_Str + " seconds.\n";
            message += "Reduce the time extent of the selected chart region and repeat the calculation.";
            alert.setContentText(message);
            alert.showAndWait();
            return false;
        }

        return true;
    }

    private void close() {
        stage.hide();
    }

    public void hide() {
        stage.hide();
    }

    /**
     * The dialog is positioned after show(), once the stage has been shown.
     */
    public void show() {
        stage.show();
        JavaFXUtilities.positionAlongsideOwner(stage, Globals.primaryStage);
    }

    @Override
    public void notifyChanged() {
        calculateButtonState();
    }
}
