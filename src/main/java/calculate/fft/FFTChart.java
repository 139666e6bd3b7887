/*
 * Shows one channel's frequency spectrum as a line chart in its own window. The data comes from
 * the FFTData held by FFTManager and is plotted as raw PSD or converted to dBV, depending on the
 * manager's chart type. The constructor builds the toolbar, chart and info bubble, then hides the
 * crosshairs and wires the resize and close handlers. The chart, the axis ranges captured at
 * creation and the crosshairs are kept in fields, so the toolbar actions for reset, crosshair
 * toggle, snapshot and settings all act on the same objects. Closing only hides the stage, so show
 * can be called again.
 */
package calculate.fft;

import Channels.ChannelInfoRecord;

import appBase.AboutDialog;

import application.Globals;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.Utilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.Objects;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.controlsfx.control.PopOver;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.fx.interaction.ChartMouseEventFX;
import org.jfree.chart.fx.interaction.ChartMouseListenerFX;
import org.jfree.chart.fx.overlay.CrosshairOverlayFX;
import org.jfree.chart.plot.Crosshair;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetUtils;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.javafx.InfoCircle;
import utils.javafx.QTooltip;

public class FFTChart implements ChartMouseListenerFX
{
    private final Logger LOGGER = LoggerFactory.getLogger(FFTChart.class);

    private BorderPane borderPane;
    private ToolBar toolbar;
    private ToggleButton crosshairsButton;
    private ChartViewer chartViewer;
    private Button closeButton;

    private Node infoNode;
    private Stage stage;

    private final FFTManager fftManager;
    private final Stage parentStage;
    private File prevDir;
    /**
     * Captured in createChart from the axes' first auto-ranged state; resetChart restores these to
     * undo any zoom.
     */
    private Range initialDomainAxisRange, initialRangeAxisRange;

    /**
     * Created in buildCrossHairs with a NaN value. Their values are updated by chartMouseMoved,
     * and their visibility is switched by toggleCrosshairs.
     */
    private Crosshair xCrosshair, yCrosshair;

    /**
     * The order matters: buildUI creates the stage, close button and crosshairs that initialise
     * and addListeners then use.
     */
    public FFTChart(FFTManager fftManager, Stage parentStage)
    {
        this.fftManager = fftManager;
        this.parentStage = parentStage;

        buildUI();
        initialise();
        addListeners();
    }

    private void buildUI()
    {
        int prefW = 900, prefH = 700;

        AnchorPane anchorPane = new AnchorPane();

        anchorPane.setPrefWidth(prefW);
        anchorPane.setPrefHeight(prefH);

        // The toolbar, chart viewer and info node must exist before they are placed into the
        // border pane and button bar below.
        buildToolBar();
        buildChart();
        buildInfoBubble();

        closeButton = new Button("Close");

        ButtonBar buttonBar = new ButtonBar();
        // The button bar is 20 pixels narrower than the pane's preferred width, with 10 pixels of
        // right padding.
        buttonBar.setPrefWidth(prefW - 20);
        buttonBar.setPadding(new Insets(5, 10, 5, 0));
        buttonBar.getButtons().addAll(closeButton, infoNode);

        borderPane = new BorderPane();
        borderPane.setTop(toolbar);
        borderPane.setCenter(chartViewer);
        borderPane.setBottom(buttonBar);

        // Anchoring all four edges at zero makes the border pane fill the anchor pane as the
        // window is resized.
        AnchorPane.setBottomAnchor(borderPane, 0.0);
        AnchorPane.setTopAnchor(borderPane, 0.0);
        AnchorPane.setLeftAnchor(borderPane, 0.0);
        AnchorPane.setRightAnchor(borderPane, 0.0);

        toolbar.prefWidthProperty().bind(borderPane.prefWidthProperty());

        anchorPane.getChildren().add(borderPane);

        Scene scene = new Scene(anchorPane);
        stage = new Stage();

        stage.setTitle(title());
        stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.getInstance().getClass().getResourceAsStream("icons/QPS_16x16.png"))));
        stage.setScene(scene);
        stage.initOwner(Globals.primaryStage);
        stage.setResizable(true);

        // Closing from the title bar also routes through cancel, so the window is hidden rather
        // than torn down.
        stage.setOnCloseRequest(event -> cancel());
    }

    private void initialise()
    {
        xCrosshair.setVisible(false);
        yCrosshair.setVisible(false);
    }

    private void addListeners()
    {
        stage.widthProperty().addListener((obs, oldVal, newVal) -> stageResized());
        stage.heightProperty().addListener((obs, oldVal, newVal) -> stageResized());

        closeButton.setOnAction(event -> cancel());
    }

     /**
      * Sets the chart viewer to the border pane's width and to its height minus the button bar's
      * height. For example, a 900 by 700 pane with a 40 pixel bar gives a 900 by 660 chart. The
      * toolbar height is not subtracted here.
      */
     private void stageResized()
     {
        int borderPaneW = (int) borderPane.getWidth();
        int borderPaneH = (int) borderPane.getHeight();

        int chartViewerW = borderPaneW;
        int buttonBarH = (int) borderPane.getBottom().getBoundsInLocal().getHeight();
        int chartViewerH = borderPaneH - buttonBarH;

        chartViewer.setPrefWidth(chartViewerW);
        chartViewer.setPrefHeight(chartViewerH);
    }

    /**
     * Used only for the window title; the chart's own title and axis labels are chosen separately
     * in createChart.
     */
    private String title()
    {
        String title;

        if(fftManager.getChartType() == FFTManager.ChartType.PSD_PLOT)
            title = "Frequency vs PSD";
        else
            title = "Frequency vs dBV";

        return title;
    }

    private void buildInfoBubble()
    {
        String text = "This dialog charts the Discrete Fourier Transform (DFT) of a selected channel, displayed as Frequency versus Power Spectral Density (PSD) or Frequency versus dBV.\n\n";
        text += "Snapshot\n\n";
        text += "To save a PNG snapshot of the chart either click the toolbar camera button or right-click on the chart and select \"Export As\".\n\n";

        text += "Value Measurement\n\n";
        text += "Toggle the crosshairs button to show x/y axes crosshairs.\n\n";

        text += "Navigation\n\n";
        text += "To zoom in on a particular frequency range, use the left mouse button to drag a rectangular selection region. To return to the initial chart display click the \"Reset Chart\" button on the toolbar.\n\n";

        text += "Settings\n\n";
        text += "To change chart settings such as line color or width, click the settings button.\n\n";

        InfoCircle infoCircle = new InfoCircle(text, 8, 300, 340, "Frequency vs PSD Info", PopOver.ArrowLocation.BOTTOM_LEFT);

        infoNode = infoCircle.createNode();
    }

    /**
     * Hides without disposing, so the same chart, settings and zoom state reappear on the next
     * show.
     */
    private void cancel()
    {
        stage.hide();
    }

    private void  buildToolBar()
    {
        toolbar = new ToolBar();

        Button snapshotButton = new Button();
        snapshotButton.setOnAction(event -> takeSnapshot());
        setButtonImageView(snapshotButton, "/application/icons/ic_photo_camera_black_18dp.png", "Save chart snapshot");

        crosshairsButton = new ToggleButton();
        crosshairsButton.setOnAction(event -> toggleCrosshairs());
        setButtonImageView(crosshairsButton, "/application/icons/crosshair16.png", "Toggle crosshairs");

        Button resetChartButton = new Button();
        resetChartButton.setOnAction(event -> resetChart());
        setButtonImageView(resetChartButton, "/application/icons/refresh.png", "Reset chart");

        Button settingsButton = new Button();
        settingsButton.setOnAction(event -> userSettings());
        setButtonImageView(settingsButton, "/application/icons/ic_settings_20px.png", "Open chart settings");

        toolbar.getItems().add(snapshotButton);
        toolbar.getItems().add(crosshairsButton);
        toolbar.getItems().add(resetChartButton);
        toolbar.getItems().add(settingsButton);
    }

    /**
     * Fixes the button at 25 by 25 pixels with no padding and sets a 19 by 19 icon, scaled with
     * its ratio kept and smooth filtering. The path is resolved against this class, and
     * requireNonNull throws NullPointerException if the icon resource is absent.
     */
    private void setButtonImageView(ButtonBase button, String imageURL, String toolTip)
    {
        double buttonWH = 25;

        button.setPrefWidth(buttonWH);
        button.setMaxWidth(buttonWH);
        button.setMinWidth(buttonWH);
        button.setPrefHeight(buttonWH);
        button.setMaxHeight(buttonWH);
        button.setMinHeight(buttonWH);
        button.setPadding(Insets.EMPTY);

        double imageW = 19, imageH = 19;
        Image snapshotImage = new Image(Objects.requireNonNull(getClass().getResource(imageURL)).toExternalForm(), imageW, imageH, true, true);

        ImageView imageView = new ImageView(snapshotImage);
        button.setGraphic(imageView);

        button.setTooltip(new QTooltip(toolTip));
    }

    /**
     * The dataset is built before the chart that wraps it. buildCrossHairs must come last because
     * it attaches to the chartViewer created here.
     */
    private void buildChart()
    {
        XYDataset dataset = createDataset();
        JFreeChart chart = createChart(dataset);

        chartViewer = new ChartViewer(chart);

        chartViewer.setPrefWidth(400);
        chartViewer.setPrefHeight(400);

        buildCrossHairs();
    }

    /**
     * Builds the title from the channel's group, with its first letter capitalised, and the
     * channel name. The subtitle gives the start and end times in one shared unit. Chart settings
     * are registered with the manager, and the axes' initial ranges are stored for resetChart.
     */
    private JFreeChart createChart(XYDataset dataset)
    {
        FFTData fftData = fftManager.getFftData();

        ChannelInfoRecord selectedChannel = fftData.selectedChannel;

        String selectedChannelGroup = selectedChannel.getGroup();
        selectedChannelGroup = Utilities.capitaliseFirstLetter(selectedChannelGroup);
        String selectedChannelChannel = selectedChannel.getChannel();

        // build the chart titles

        String endFormatted = fftData.endTime();
        // The end time's unit is chosen first and the start time is then expressed in that same
        // unit. This lets the subtitle print a single unit after both values.
        String unitFormatted = fftData.endTimeUnit();
        String startFormatted = fftData.startTime(unitFormatted);

        String chartTitle, xAxisTitle, yAxisTitle;

        if(fftManager.getChartType() == FFTManager.ChartType.PSD_PLOT)
        {
            chartTitle = "[" + selectedChannelGroup + " : " + selectedChannelChannel + "] Frequency vs PSD";
            xAxisTitle = "Frequency (Hz)";
            yAxisTitle = "PSD (V\u00B2 / Hz)";
        }
        else
        {
            chartTitle = "[" + selectedChannelGroup + " : " + selectedChannelChannel + "] Frequency vs dBV";
            xAxisTitle = "Frequency (Hz)";
            yAxisTitle = "dBV";
        }

        String subTitle = "[Start, End] : [" + startFormatted + " : " + endFormatted + "] " + unitFormatted;

        JFreeChart chart = ChartFactory.createXYLineChart(chartTitle, xAxisTitle, yAxisTitle, dataset);

        String fontName = "Palatino";
        chart.getTitle().setFont(new Font(fontName, Font.BOLD, 18));

        chart.addSubtitle(new TextTitle(subTitle, new Font(fontName, Font.PLAIN, 14)));

        // customise the chart settings

        ChartSettings chartSettings = new ChartSettings(chart);
        fftManager.setChartSettings(chartSettings);

        XYPlot xyPlot = chart.getXYPlot();
        ValueAxis domainAxis = xyPlot.getDomainAxis();
        ValueAxis rangeAxis = xyPlot.getRangeAxis();

        // Read straight after creation, so these are the auto ranges that cover the whole dataset.
        initialDomainAxisRange = domainAxis.getRange();
        initialRangeAxisRange = rangeAxis.getRange();

        return chart;
    }

    private XYDataset createDataset()
    {
        XYSeriesCollection dataSet = new XYSeriesCollection();

        XYSeries xySeries = datasetSeries();

        dataSet.addSeries(xySeries);

        return dataSet;
    }

    /**
     * Adds one point per frequency bin, reading psd at the same index. The psd array must be at
     * least as long as frequencies. In dBV mode each PSD is scaled by the resolution bandwidth,
     * and that bandwidth also appears in the series title.
     */
    private XYSeries datasetSeries()
    {
        FFTData fftData = fftManager.getFftData();

        String seriesTitle;

        if(fftManager.getChartType() == FFTManager.ChartType.PSD_PLOT)
            seriesTitle = "Freq vs PSD";
        else
            seriesTitle = "Freq vs dBV ~ RBW = " + fftData.resolutionBandwidth + " Hz";

        XYSeries xySeries = new XYSeries(seriesTitle);

        int numberPoints = fftData.freqPSDResult.frequencies.length;

        for (int i = 0; i < numberPoints; i++)
        {
            double xPoint = fftData.freqPSDResult.frequencies[i];
            double psd = fftData.freqPSDResult.psd[i];
            double yPoint;

            if(fftManager.getChartType() == FFTManager.ChartType.PSD_PLOT)
                yPoint = psd;
            else
            {
                yPoint = psd_to_dbv(psd, fftData.resolutionBandwidth);
                // a zero PSD gives log10(0), plot it at a fixed floor instead
                if(yPoint == Double.NEGATIVE_INFINITY)
                    yPoint = -10;
            }

            xySeries.add(xPoint, yPoint);
        }

        return xySeries;
    }

    /**
     * Equals 10·log10(psd·rbw), the power in one bin in decibels. For example, psd 1e-6 with rbw
     * 100 gives -60 + 20 = -40 dBV. A zero psd gives negative infinity, and a negative psd or rbw
     * gives NaN.
     */
    private double psd_to_dbv(double psd, double rbw)
    {
        return 10.0 * Math.log10(psd) + 10.0 * Math.log10(rbw);
    }

    /**
     * Both crosshairs start at NaN, so nothing is drawn until the mouse moves. Each uses a gray
     * dashed 1.5 pixel stroke of 2 on and 2 off, with its value label shown.
     */
    private void buildCrossHairs()
    {
        CrosshairOverlayFX crosshairOverlay = new CrosshairOverlayFX();

        xCrosshair = new Crosshair(Double.NaN, Color.GRAY, new BasicStroke(0f));
        xCrosshair.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[] {2.0f, 2.0f}, 0.0f));
        xCrosshair.setLabelVisible(true);

        yCrosshair = new Crosshair(Double.NaN, Color.GRAY, new BasicStroke(0f));
        yCrosshair.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[] {2.0f, 2.0f}, 0.0f));
        yCrosshair.setLabelVisible(true);

        crosshairOverlay.addDomainCrosshair(xCrosshair);
        crosshairOverlay.addRangeCrosshair(yCrosshair);

        // Registers this object so that chartMouseMoved receives pointer movement over the chart.
        chartViewer.addChartMouseListener(this);

        // Platform.runLater defers adding the overlay to a later run on the JavaFX application
        // thread.
        Platform.runLater(() -> chartViewer.getCanvas().addOverlay(crosshairOverlay));
    }

    /**
     * Reopens the chooser in the last used directory if it still exists, and returns quietly on
     * cancel. The chart viewer node is captured at its current on-screen size and written as PNG.
     * A write failure is only logged.
     */
    private void takeSnapshot()
    {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Snapshot");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG Image Files", "*.png"));

        if (prevDir != null && prevDir.exists())
            fileChooser.setInitialDirectory(prevDir);

        File selectedFile = fileChooser.showSaveDialog(stage);

        if (selectedFile == null)
            return;

        // Remembers the chosen file's folder for the next snapshot in this window.
        prevDir = new File(selectedFile.getParent());

        SnapshotParameters params = new SnapshotParameters();
        WritableImage snapshot = chartViewer.snapshot(params, null);

        try
        {
            ImageIO.write(SwingFXUtils.fromFXImage(snapshot, null), "png", selectedFile);
        }
        catch (IOException exception)
        {
            LOGGER.error("Error saving the chart snapshot: {}", exception.getMessage());
        }
    }

    private void userSettings()
    {
        ChartSettingsDialog chartSettingsDialog = new ChartSettingsDialog(fftManager.getChartSettings(), stage);
        chartSettingsDialog.show();
    }

    /**
     * Puts both axes back to the ranges captured at chart creation, undoing any drag zoom.
     */
    private void resetChart()
    {
        JFreeChart chart = chartViewer.getChart();
        XYPlot xyPlot = (XYPlot) chart.getPlot();
        ValueAxis domainAxis = xyPlot.getDomainAxis();

        domainAxis.setRange(initialDomainAxisRange);

        ValueAxis rangeAxis = xyPlot.getRangeAxis();

        rangeAxis.setRange(initialRangeAxisRange);
    }

    /**
     * Both crosshairs follow the toggle's selected state, so they are always shown or hidden
     * together.
     */
    private void toggleCrosshairs()
    {
        if (crosshairsButton.isSelected())
        {
            xCrosshair.setVisible(true);
            yCrosshair.setVisible(true);
        }
        else
        {
            xCrosshair.setVisible(false);
            yCrosshair.setVisible(false);
        }
    }

    public void hide()
    {
        stage.hide();
    }

    /**
     * The stage is shown first and then positioned beside the parent stage.
     */
    public void show()
    {
        stage.show();
        JavaFXUtilities.positionAlongsideOwner(stage, parentStage);
    }

    /**
     * Required by ChartMouseListenerFX; clicks are ignored.
     */
    @Override
    public void chartMouseClicked(ChartMouseEventFX event)
    {

    }

    /**
     * Converts the pointer's pixel x into a domain value, using the data area from the last
     * render. A position outside the axis range becomes NaN, which hides the vertical crosshair.
     * DatasetUtils.findYValue interpolates series 0 at that x, so the horizontal crosshair tracks
     * the curve rather than the pointer's height. It returns NaN outside the data.
     */
    @Override
    public void chartMouseMoved(ChartMouseEventFX event)
    {
        Rectangle2D dataArea = chartViewer.getCanvas().getRenderingInfo().getPlotInfo().getDataArea();

        JFreeChart chart = event.getChart();
        XYPlot plot = (XYPlot) chart.getPlot();
        ValueAxis xAxis = plot.getDomainAxis();

        double x = xAxis.java2DToValue(event.getTrigger().getX(), dataArea, RectangleEdge.BOTTOM);

        if (!xAxis.getRange().contains(x))
            x = Double.NaN;

        double y = DatasetUtils.findYValue(plot.getDataset(), 0, x);

        xCrosshair.setValue(x);
        yCrosshair.setValue(y);
    }
}
