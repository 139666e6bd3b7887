/*
 * Presents per-region statistics of a data stream in a JavaFX table. Each row is a span that
 * begins at a default start point or at an ANNOTATION-type annotation, and each channel has Min,
 * Max, Mean, optional RMS and, for power channels, Energy columns. initBasicGUI wires the controls
 * and starts a display timer, and init must follow it to build columns, rows and listeners. A
 * change to a region's range queues it for a background thread, which reads grouped buffers from
 * StatsDataView into the region; the region's read-complete listener then copies its statistics
 * into the row. Column visibility is saved through StatsGridProperties, and rows export as CSV
 * through the CSVIOif line methods.
 */
package statsGrid;

import Channels.ChannelInfoRecord;

import statsGrid.betweenTimes.BetweenTimesCellDataBaseComparator;
import statsGrid.betweenTimes.StatsGridBetweenTimes;

import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;

import application.ChartWindowController;
import application.Globals;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.ScalableUnits;
import com.elsano.qc.utils.UnitsFormatRecord;
import com.elsano.qc.utils.Utilities;

import csvUtils.CSVIOif;
import csvUtils.CSVOptions;
import csvUtils.CSVSave;

import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.SaveDataStruct;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.SourceDetails;
import dataSource.StreamSource;
import dataSource.buffers.SourceDataBufferList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Skin;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.MapValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ChannelProperties;
import properties.ChannelPropertyRecord;
import properties.ConfigManager;
import properties.StatsGridConfigManager;
import properties.StatsGridProperties;
import properties.UserConfigManager;

import utils.DebugUtil;
import utils.javafx.QAnimationTimer;

public class StatsGridController implements CSVIOif
{
    private static final Logger LOGGER = LoggerFactory.getLogger(StatsGridController.class);
    private Stage parentStage;

    /**
     * Joins group, channel name and statistic in column keys, so a Min column for channel V1 has a
     * key of the form Group:V1:Min. Region sub-columns use Region:Start, Region:End,
     * Region:Duration and Region:Text.
     */
    public static final String keySeparator = ":";
    /**
     * Device channels whose group, in lower case, starts with this text get no columns when
     * createColumns builds the initial set. Channels added later through the display command queue
     * are not filtered.
     */
    private static final String ignoreGroup = "status";
    @FXML
    public ToolBar tbGridToolbar;
    @FXML
    public Button btnChangeCols;
    @FXML
    public Button btnExportCsv;
    @FXML
    public Button btnChart;
    @FXML
    public Button btnSaveDef;
    @FXML
    public Button btnRefresh;
    public ImageView imgSave;
    @FXML
    private BorderPane bpaneMain;
    @FXML
    private TableView<Map<String, CellDataBase>> tvMainGrid;
    @FXML
    private MenuItem miChangeCols;
    @FXML
    private MenuItem miExportToCSV;
    @FXML
    private MenuItem miRefresh;
    @FXML
    private MenuItem miSaveDefaultView;
    @FXML
    private MenuItem miClose;
    @FXML
    private MenuItem miCopy; // ctrl+c
    // region
    @FXML
    private Label lblRowRegion;
    // progress indicator
    @FXML
    private HBox hbProgressField;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private Label lbProgressText;
    @FXML
    private ToolBar tbToolbar; // context menu
    /**
     * Progress percentage seen on the previous timer tick. The progress bar is shown only on ticks
     * where the current value differs from this one.
     */
    private double prevProgress = 0;

    /**
     * Backing list of the table's rows, each a map from column save key to its cell. Sorting the
     * table reorders this list in place, and code that walks it locks on it.
     */
    ObservableList<Map<String, CellDataBase>> gridDataList = FXCollections.observableArrayList();

    /**
     * Starts true, so the timer leaves queued column commands alone and queueReadRequest drops
     * requests until init completes. clear sets it true again before tearing anything down.
     */
    AtomicBoolean suspendUpdates = new AtomicBoolean(true);
    /**
     * True while toCSV is writing files. It is set at the start of each file pass and cleared once
     * every pass is done.
     */
    public AtomicBoolean csvSaveInProgress = new AtomicBoolean(false);

    StatsGrid statsGridWindow = null;
    DeviceChannels deviceChannels;
    Annotations annotations;
    private ObservableList<Annotation> obvAnnotationList;

    /**
     * Key of the region cell in every row map and header text of the top-level region column.
     * Sub-column keys are this text plus keySeparator plus Start, End, Duration or Text.
     */
    private final String regionString = "Region";
    private final String regionStringStart = "Start";
    private final String regionStringEnd = "End";
    private final String regionStringDuration = "Duration";
    private final String regionStringText = "Text";

    /**
     * Keyed by group and channel name joined with a space. createColumnFor adds an empty list for
     * each channel, and removeColumnFor drops the entry.
     */
    private Map<String, List<String>> channelTrackingMap = new HashMap<>();

    /**
     * Set to the start record of a row's region when the user double-clicks that row, for whatever
     * observes this property.
     */
    public LongProperty userSelectedRecordNumber = new SimpleLongProperty(0);
    /**
     * One record number formatter, shared by every RegionCellData this controller creates.
     */
    RecordNumberFormat recordNumberFormat = new RecordNumberFormat(0);

    private StreamSource streamSource;
    private StatsDataView dataView;

    //DataRange
    private DataRange dataRange = null;
    private BooleanProperty showProgressProperty = new SimpleBooleanProperty(false);

    private ListChangeListener<Annotation> annotationListListener;

    private ListChangeListener<ChannelInfoRecord> deviceChannelsListener;
    /**
     * Applies queued column commands and requested table refreshes on each tick, and keeps the
     * progress display in step.
     */
    private QAnimationTimer displayUpdateTimer;
    /**
     * A concurrent queue, so the device channel listener can add commands while the timer drains
     * them.
     */
    private Queue<DisplayCommand> tableCommandQ = new LinkedBlockingQueue<>();
    private CustomTableMenu customTableMenu;
    private CSVOptions csvOptions = new CSVOptions();
    /**
     * Set by the read-complete and column-visibility listeners. The timer swaps it back to false
     * and refreshes once, so many completions within one tick cost a single refresh.
     */
    private AtomicBoolean requestTableRefresh = new AtomicBoolean(false);
    /**
     * Working copy of the grid properties. Column units records and visibility are stored here,
     * then copied into the configuration or saved on save default, clear and re-init.
     */
    private StatsGridProperties copyDefaultStatsGridProperties = new StatsGridProperties();
    private StatsGridContextMenu statsGridContextMenu;
    private EventHandler<MouseEvent> statsGridContextMenuMouseHandler;
    private StatsGridBetweenTimes statsGridBetweenTimes;
    /**
     * True only during copyToClipboard. It makes the CSV line methods use the visible leaf columns
     * even when exportAll is set.
     */
    private boolean checkCopy = false;

    private RegionGroup regionGroup = new RegionGroup();

    //For export to csv of fixed lines per file
    private int linesInThisLile = 0;
    /**
     * Rows already returned for the current file. csvGetNextLine stops handing out rows when this
     * reaches linesInThisLile, unless useOneFile is set.
     */
    private int fileLineCount = 0;

    private boolean useOneFile = false; //force so whole data set in one file regardless of lines limit

    /**
     * Every region passed to addRow, including the default end region that is never shown. clear
     * unbinds and removes each of them.
     */
    List<RegionCellData> trackRegionCellData = new ArrayList<>();

    /**
     * Kept so that clear can detach the end row's listener from the data view's
     * lastRecordProperty.
     */
    ChangeListener<Number> endRcdLastRecordPropertyListener = null;

    private Thread dataReadTask = null;
    /**
     * Regions waiting for a data read. The read thread takes from this queue, and a region marked
     * with initTaskTerminate stops that thread.
     */
    private LinkedBlockingQueue<RegionCellData> statsReadRequestQ = new LinkedBlockingQueue<>();
    private LinkedBlockingQueue<GroupedSourceDataBufferLists> readReplyQ = new LinkedBlockingQueue<>();
    /**
     * True until init finishes and true again after clear. clear returns early while it is true,
     * and init saves the old working properties in playback only when it is false.
     */
    private boolean needInitialise = true;
    /**
     * Static, so each read thread created by any controller gets a distinct SGDataRead-n name.
     */
    private static int taskCount = 0;

    /**
     * Delimiter stored by csvGetHeaderLine and reused by csvGetNextLine, so the header has to be
     * produced before any row.
     */
    private String csvDelim = "";
    /**
     * Shared position in the row list across successive output files, so each file continues from
     * the row after the last one written. csvTidyUp sets it to null.
     */
    private Iterator<Map<String, CellDataBase>> csvIterator;
    private List<Map<String, CellDataBase>> csvCopyItemList;
    private volatile String recentProgressText = ""; // used in progress text label

    /**
     * Must run before init, because it creates customTableMenu and displayUpdateTimer, which init,
     * show, hide and clear all use. It also starts the timer, which show starts again.
     */
    public void initBasicGUI(Stage parentStage)
    {
        this.parentStage = parentStage;

        // initTable registers a skin listener that calls customTableMenu, which is only assigned
        // on the next line. That listener runs only once the table gets its skin, by which time
        // the menu exists.
        initTable();

        // Column chooser menu
        customTableMenu = new CustomTableMenu(tvMainGrid, btnChangeCols, miChangeCols, 60.0);

        initProgressIndicator();

        lblRowRegion.setText("");

        miRefresh.setOnAction(event ->
        {
            fullRefresh();
        });

        btnRefresh.setOnAction(event ->
        {
            fullRefresh();
        });
        // save as default
        StatsGridController outerRef = this;
        // Writes the current column visibility into the working properties. In a live session
        // those properties are then copied into the configured stats grid properties with setFrom;
        // in playback they replace the configured properties and save() is called.
        miSaveDefaultView.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                updateProperties(outerRef, copyDefaultStatsGridProperties);
                //Actually save it
                ChartWindowController chartWindowController = (ChartWindowController)
                        Globals.chartWindowClass;

                boolean isLive = chartWindowController.isLiveConnection().get();
                if(isLive)
                {
                    UserConfigManager userConfigManager = ConfigManager.getInstance().getUserConfigManager();

                    userConfigManager.getStatsGridConfigManager().getStatsGridProperties()
                            .setFrom(copyDefaultStatsGridProperties);
                }
                else
                {
                    // Set default stats grid property from the CURRENT view when in playback
                    StatsGridConfigManager statsGridConfigManager =
                            ConfigManager.getInstance().getUserConfigManager().getStatsGridConfigManager();
                    statsGridConfigManager.setStatsGridProperties(copyDefaultStatsGridProperties);
                    statsGridConfigManager.save();
                }
            }
        });
        // Performs the same save as the Save default view menu item, for the toolbar button.
        btnSaveDef.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                updateProperties(outerRef, copyDefaultStatsGridProperties);
                //Actually save it
                ChartWindowController chartWindowController =
                        (ChartWindowController) Globals.chartWindowClass;

                boolean isLive = chartWindowController.isLiveConnection().get();
                if(isLive)
                {
                    UserConfigManager userConfigManager = ConfigManager.getInstance().getUserConfigManager();

                    userConfigManager.getStatsGridConfigManager().getStatsGridProperties()
                            .setFrom(copyDefaultStatsGridProperties);
                }
                else
                {
                    // Set the StatsGridProperty cache to the newly updated properties
                    StatsGridConfigManager statsGridConfigManager =
                            ConfigManager.getInstance().getUserConfigManager().getStatsGridConfigManager();
                    statsGridConfigManager.setStatsGridProperties(copyDefaultStatsGridProperties);
                    statsGridConfigManager.save();
                }
            }
        });

        // save to CSV
        miExportToCSV.setOnAction(event ->
        {
            exportToCSV();
        });

        btnExportCsv.setOnAction(event -> exportToCSV());

        btnChart.setOnAction(event ->
        {
            // Builds a new chart on each click. The button is enabled only when dev tools or dev
            // debug is switched on.
            new StatsChart(this).buildChart().show();
        });
        if(DebugUtil.isShowDevTools() || DebugUtil.isEnableDevDebug())
        {
            btnChart.setDisable(false);
        }
        else
        {
            btnChart.setDisable(true);
        }

        btnChangeCols.setTooltip(new Tooltip("Change Columns"));
        btnRefresh.setTooltip(new Tooltip("Refresh stats"));
        btnSaveDef.setTooltip(new Tooltip("Save as default view"));
        btnExportCsv.setTooltip(new Tooltip("Export as csv"));
        btnChart.setTooltip(new Tooltip("Chart Stats"));

        // copy All Columns
        miCopy.setText("Copy\tCtrl+");
        miCopy.setOnAction(event -> copyToClipboard());
        miClose.setOnAction(event ->
        {
            statsGridWindow.stage.close();
        });

        // global refresh timer
        displayUpdateTimer = new QAnimationTimer(0.1)
        {
            // Each tick does the following in order: re-reads the display settings, copies
            // recentProgressText into the label, applies queued column commands, performs any
            // requested refresh and updates the progress bar.
            @Override
            public void handleUpdate(long nowNS)
            {
                // Refresh display values
                updateDisplaySettings();

                // Update the progress text
                lbProgressText.setText(recentProgressText);

                // Column commands are applied only while updates are not suspended. While
                // suspended they stay in the queue, and clear empties it.
                DisplayCommand dc;
                while(!suspendUpdates.get() && ((dc = tableCommandQ.poll()) != null))
                {
                    if(dc.delete)
                    {
                        // Remove the columns of removed channels
                        deleteFromGrid(dc.cir);
                    }
                    else
                    {
                        addToGrid(dc.cir);
                    }
                }

                // getAndSet reads and clears the flag in one step, so a request raised while this
                // refresh runs is kept for the next tick.
                if(requestTableRefresh.getAndSet(false))
                {
                    refreshTable();
                }

                // Display progress header if needed
                if((int) prevProgress != dataView.getProgressPercentage().get())
                {
                    // The header is shown only while the value is changing between ticks. A value
                    // that stays the same for one tick hides it again, whatever that value is.
                    hbProgressField.visibleProperty().set(true);
                    // The percentage is divided by 10000 to fit the bar's 0 to 1 range, so a
                    // reading of 2500 shows a quarter-full bar.
                    progressBar.setProgress(dataView.getProgressPercentage().get() / 10000.0);
                }
                else
                {
                    hbProgressField.visibleProperty().set(false);
                }
                prevProgress = dataView.getProgressPercentage().get();
            }
        };
        displayUpdateTimer.start();
    }

    /**
     * Re-reads the configured update interval and value precision on every timer tick. The
     * interval is applied only when it has changed. Each column's units format record gets the
     * precision pattern only when its current pattern differs, which also restores the display
     * pattern after a CSV export has replaced it.
     */
    private void updateDisplaySettings()
    {
        // Update the run time set interval
        double updateIntervalS =
                ConfigManager.getInstance().getUserConfigManager().getDisplayUpdateInterval();
        if(!displayUpdateTimer.isSameTimeInterval(updateIntervalS))
        {
            displayUpdateTimer.setTimeInterval(updateIntervalS);
        }

        // Re-set the decimal value formatting
        int valuePrecision =
                ConfigManager.getInstance().getUserConfigManager().getDisplayValuePrecision();
        String valuePrecisionFormat = ScalableUnits.getFormatString(true, valuePrecision);
        for(TableColumn<Map<String, CellDataBase>, ?> col : tvMainGrid.getColumns())
        {
            // Every top-level column is cast to StatsGridTableColumn. Nested region columns are
            // not visited here.
            StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> statsCol =
                    (StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase>) col;
            UnitsFormatRecord unitsFormatRecord = statsCol.getUnitsFormatRecord();
            if(unitsFormatRecord != null)
            {
                String currentFormat = unitsFormatRecord.getDecimalFormat();
                if(!valuePrecisionFormat.equals(currentFormat))
                {
                    // Only update the format if it actually needs to be changed
                    unitsFormatRecord.setDecimalFormat(valuePrecisionFormat);
                }
            }
        }
    }

    /**
     * Copies column visibility into statsGridProperties. Each top-level column is matched to a
     * channel entry by its properties key, and the entry's statistic record for the column's stats
     * key takes the column's visible flag. Only visibility is changed; units and other record
     * fields are left as they are.
     */
    protected void updateProperties(StatsGridController outerRef,
                                    StatsGridProperties statsGridProperties)
    {
        // Holds the table view lock, the same lock taken while columns are created, removed or
        // listed elsewhere in this class.
        synchronized(tvMainGrid)
        {
            // Only the visibility of the statistics is updated
            Map<String, ChannelProperties> channels = statsGridProperties.getChannels();

            // For each of the grid's columns
            for(TableColumn<Map<String, CellDataBase>, ?> col : outerRef.tvMainGrid.getColumns())
            {
                StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> colRef =
                        (StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase>) col;

                String key = colRef.getPropertiesKeyStr();
                ChannelProperties chanProps = channels.get(key);
                // pick up stats columns
                if(chanProps != null)
                {
                    ChannelProperties sgChanProps = channels.get(key);
                    // An entry qualifies when it holds more than one statistic, or when its key
                    // mentions energy in any case. chanProps is already known to be non-null at
                    // this point.
                    if(channels.containsKey(key) && sgChanProps.getStatistics().size() > 1 ||
                       key.toLowerCase().contains("energy"))
                    {
                        String statsKey = colRef.getStatsKeyStr();
                        // An empty stats key marks a group column. For the region group, the
                        // visibility of each nested column is stored under that column's own stats
                        // key; other group columns are skipped.
                        if(statsKey.equals(""))
                        {
                            // column name
                            if(key.toLowerCase().contains("region"))
                            {
                                for(TableColumn<Map<String, CellDataBase>, ?> regionCol : colRef.getColumns())
                                {
                                    StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase>
                                            regionColRef = (StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase>)regionCol;

                                    statsKey = regionColRef.getStatsKeyStr();
                                    ChannelPropertyRecord statsInfo =
                                            sgChanProps.getStatistics().get(statsKey);
                                    if(statsInfo != null)
                                    {
                                        statsInfo.setVisible(regionColRef.isVisible());
                                    }
                                }
                            }
                            continue;
                        }
                        ChannelPropertyRecord statsInfo = sgChanProps.getStatistics().get(statsKey);
                        if(statsInfo != null)
                        {
                            statsInfo.setVisible(colRef.isVisible());
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the column based on the properties key string
     *
     * @param groupChannelKey - properties key string
     *
     * @return - requested column, or null if none matches
     */
    public StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> statsColumnFromStatsKey(String groupChannelKey)
    {
        // Searches only top-level columns and ignores case, so nested region columns are never
        // returned.
        synchronized(tvMainGrid)
        {
            for(TableColumn<Map<String, CellDataBase>, ?> col : tvMainGrid.getColumns())
            {
                StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> statsCol =
                        (StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase>) col;
                String key = statsCol.getPropertiesKeyStr();
                if(key.equalsIgnoreCase(groupChannelKey))
                {
                    return statsCol;
                }
            }
        }
        return null;
    }

    public StatsGridBetweenTimes getStatsGridBetweenTimes()
    {
        return statsGridBetweenTimes;
    }

    // Copy the grid to the clipboard as a CSV string
    private void copyToClipboard()
    {
        // checkCopy is raised around the build, so the CSV line methods use the visible columns
        // only, even when exportAll is set.
        checkCopy = true;
        String csvString = getStatsGrid();
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(csvString);
        clipboard.setContent(content);
        checkCopy = false;

    }

    /**
     * Builds the grid as CSV text, using the delimiter and line terminator from the user's CSV
     * options. The line limit from csvOptions still applies: unless forceOneFile is set,
     * csvGetNextLine returns an empty line after linesPerFile rows.
     */
    public String getStatsGrid()
    {
        StringBuilder sb = new StringBuilder();
        csvOptions.createFileIndexFormat();

        // The iterator walks the table's own item list through a synchronized wrapper. csvTidyUp
        // drops both references afterwards.
        csvCopyItemList = Collections.synchronizedList(tvMainGrid.getItems());
        csvIterator = csvCopyItemList.iterator();

        setRequiredLinesInCurrentFile(csvOptions.forceOneFile, csvOptions.linesPerFile);

        UserConfigManager userConfigManager = ConfigManager.getInstance().getUserConfigManager();
        csvSaveToStringBuilder(sb, userConfigManager.getCsvOptions().getDelimiter(),
                userConfigManager.getCsvOptions().getLineTerminator());

        csvTidyUp();
        return sb.toString();
    }

    /**
     * Exports straight to fileName without the options dialog. It first polls with a very short
     * sleep until the read thread has taken every queued region request.
     */
    public void exportStatsGridToCSV(String fileName)
    {
        boolean timeout = false;
        while(!statsReadRequestQ.isEmpty() && !timeout)
        {
            try
            {
                // wait for any stats read requests to complete
                Thread.sleep(0, 1);
            }
            catch(InterruptedException e)
            {
                LOGGER.error("Interrupted while waiting for stats read requests to complete prior to " +
                        "CSV export", e);
            }
        }

        // Set data set lines: view may have changed
        csvOptions.dataSetLines = obvAnnotationList.size() + 2;
        csvOptions.csvFile = new File(fileName);
        // Store these options as the user's CSV settings
        ConfigManager.getInstance().getUserConfigManager().setCsvOptions(csvOptions);
        csvOptions.createFileIndexFormat();

        csvCopyItemList = Collections.synchronizedList(tvMainGrid.getItems());
        csvIterator = csvCopyItemList.iterator();
        toCSV();
        csvTidyUp();
    }

    /**
     * Does nothing until init has attached the annotation list. The CSVSave dialog fills
     * csvOptions, and its canceled flag is read straight after show() to decide whether to write.
     */
    private void exportToCSV()
    {
        if(obvAnnotationList == null)
        {
            return;
        }
        // Set data set lines: view may have changed
        csvOptions.dataSetLines = obvAnnotationList.size() + 2;

        // Display csv menu, if it isn't cancelled save to .csv file
        CSVSave csvs = new CSVSave(statsGridWindow, csvOptions, CSVSave.ExportType.STATS, false, true);
        csvs.show();
        if(!csvOptions.canceled)
        {
            csvOptions.createFileIndexFormat();

            csvCopyItemList = Collections.synchronizedList(tvMainGrid.getItems());
            csvIterator = csvCopyItemList.iterator();

            toCSV();

            csvTidyUp();
        }
    }

    /**
     * Writes the rows over csvOptions.getNumberOfFiles() files numbered from 1, opening one writer
     * per file. csvGetNextLine's per-file line limit ends each file, and the shared iterator
     * carries on in the next. Progress is reported through SaveDataStruct, and csvSaveInProgress
     * stays true until all passes finish.
     */
    private void toCSV()
    {
        boolean done = false;
        int thisFileIdx = 1;
        // Create new file for csv save

        String path = csvOptions.csvFile.getPath();

        // The path needs a dot to split at. The base keeps everything before the last dot and the
        // extension keeps the dot itself, so /data/out.csv gives /data/out and .csv.
        int pos = path.lastIndexOf(".");
        String fNameBase = path.substring(0, pos);  // Does NOT include ext
        String fNameExt = path.substring(pos);      // Includes "."

        SourceDetails[] sourceDetails = getDataView().getDetails();

        SaveDataStruct saveDataStruct = new SaveDataStruct(sourceDetails, csvOptions.dataSetLines,
                new File(path), fNameBase, null);
        saveDataStruct.setNumberOfFiles(csvOptions.getNumberOfFiles());

        while(!done)
        {
            csvSaveInProgress.set(true);

            if(saveDataStruct.isTerminate())
            {
                done = true;
            }

            try
            {
                saveDataStruct.incrementFileCount();
                saveDataStruct.setFileCopyPercent(0);
                // Resetting the line count before each file lets the next file take the next
                // linesPerFile rows.
                setRequiredLinesInCurrentFile(csvOptions.forceOneFile, csvOptions.linesPerFile);
                // The name comes from createFileName with the base and the 1-based index, and the
                // original extension is added back.
                String fileName = csvOptions.createFileName(fNameBase, thisFileIdx);
                FileWriter fw = new FileWriter(fileName + fNameExt);
                BufferedWriter writer = new BufferedWriter(fw);
                File f = new File(fileName + fNameExt);
                saveDataStruct.setCurrentDestFileName(f.getName());

                csvSaveToFile(writer, csvOptions.getDelimiter(), csvOptions.getLineTerminator());

                writer.close();
            }
            catch(IOException e)
            {
                // An IO error is logged, and the loop moves on to the next file index.
                LOGGER.error("Error exporting Stats Grid to CSV", e);
            }

            thisFileIdx++;
            // With getNumberOfFiles() of 3, the loop writes indexes 1, 2 and 3 and stops when the
            // index reaches 4.
            done = thisFileIdx > csvOptions.getNumberOfFiles();
        }

        saveDataStruct.setComplete(true);
        csvSaveInProgress.set(false);
    }

    /**
     * Called before each file and before a clipboard copy, to start a fresh line count under the
     * given limits.
     */
    private void setRequiredLinesInCurrentFile(boolean useOneFile, int linesInFile)
    {
        linesInThisLile = linesInFile;
        fileLineCount = 0;
        this.useOneFile = useOneFile;
    }

    /**
     * Marks every row's statistics as stale, refreshes the table on the FX thread and asks the
     * data range to recompute.
     */
    public void fullRefresh()
    {
        invalidateData();
        JavaFXUtilities.runOnFxThread(this::refreshTable);
        if(dataRange != null)
        {
            dataRange.fullRefresh();
        }
    }


    /**
     * Region cells are invalidated unless the user set their time range, and value cells are
     * flagged notSet. The exact class test skips the Region:Start-style keys, which map to the
     * same RegionCellData.
     */
    private void invalidateData()
    {
        synchronized(tvMainGrid)
        {
            for(Map<String, CellDataBase> row : tvMainGrid.getItems())
            {
                for(String key : row.keySet())
                {
                    if(key.equals(regionString))
                    {
                        RegionCellData rcd = (RegionCellData) row.get(key);
                        if(!rcd.isUserTimeRange())
                        {
                            rcd.invalidate();
                        }
                    }
                    else
                    {
                        CellDataBase cdb = row.get(key);
                        if(cdb.getClass() == ValueCellData.class)
                        {
                            ValueCellData vcd = (ValueCellData) row.get(key);
                            vcd.notSet = true;
                        }
                    }
                }
            }
        }
    }

    private void initProgressIndicator()
    {
        progressBar.setProgress(-1.0);
        lbProgressText.setText("");
    }

    /**
     * Clears any columns and enables per-cell selection. The column menu can only attach once the
     * table has a skin, so that step is left to the skin listener.
     */
    private void initTable()
    {
        synchronized(tvMainGrid)
        {
            tvMainGrid.getColumns().clear();
            tvMainGrid.setEditable(true);
            tvMainGrid.getSelectionModel().setCellSelectionEnabled(true);
        }

        // Table menu appears when skin is available so fill in the menu then
        tvMainGrid.skinProperty().addListener(new ChangeListener<Skin>()
        {
            @Override
            public void changed(ObservableValue<? extends Skin> observable, Skin oldValue,
                                Skin newValue)
            {
                customTableMenu.attachTableMenu();
            }
        });
    }

    /**
     * Restarts the timer, shows the window and forces a full refresh of all statistics.
     */
    public void show()
    {
        // Start display update timer loops
        displayUpdateTimer.start();

        // Show the window
        statsGridWindow.show();

        fullRefresh();
    }

    /**
     * Stops the timer before hiding the window. The refresh that follows still invalidates the
     * data and asks the data range to recompute while the window is hidden.
     */
    public void hide()
    {
        // Stop display update timer loops
        displayUpdateTimer.stop();

        // Hide the window
        statsGridWindow.hide();
        fullRefresh();
    }

    // Called prior to closing app or to re-init
    public void shutDown()
    {
        // Stop display update timer loops
        displayUpdateTimer.stop();

        // Clear stats grid Details - ready for fresh init
        clear();

        // Close the window
        statsGridWindow.close();
    }

    // Clear down prior to initialisation, saving the current column properties first
    public void clear()
    {
        // Nothing to clear if not initialised
        if(needInitialise)
        {
            // Returning here means a second call, which finds needInitialise already true, does
            // nothing.
            return;
        }

        // Suspending first stops the timer from applying column commands and makes
        // queueReadRequest drop new requests during teardown.
        suspendUpdates.set(true);
        tableCommandQ.clear();

        //Ensure all current columns are set so next time it opens the current set is shown
        updateProperties(this, copyDefaultStatsGridProperties);
        //Actually save it
        ChartWindowController chartWindowController =
                (ChartWindowController) Globals.chartWindowClass;

        // A live session only replaces the configured properties, while playback also writes them
        // out with save().
        boolean isLive = chartWindowController.isLiveConnection().get();
        if(isLive)
        {
            // When live, set the properties to the user config manager
            ConfigManager.getInstance().getUserConfigManager().getStatsGridConfigManager()
                    .setStatsGridProperties(copyDefaultStatsGridProperties);
        }
        else
        {
            // Set the StatsGridProperty cache to the newly updated properties
            StatsGridConfigManager statsGridConfigManager =
                    ConfigManager.getInstance().getUserConfigManager().getStatsGridConfigManager();
            statsGridConfigManager.setStatsGridProperties(copyDefaultStatsGridProperties);
            statsGridConfigManager.save();
        }

        // Listeners are detached and their fields nulled, so a later init can attach fresh ones
        // without leaving the old ones behind.
        if(annotationListListener != null)
        {
            obvAnnotationList.removeListener(annotationListListener);
            annotationListListener = null;
        }

        if(deviceChannelsListener != null)
        {
            deviceChannels.removeListener(deviceChannelsListener);
            deviceChannelsListener = null;
        }
        if(endRcdLastRecordPropertyListener != null)
        {
            getDataView().lastRecordProperty.removeListener(endRcdLastRecordPropertyListener);
            endRcdLastRecordPropertyListener = null;
        }

        customTableMenu.clear();

        // Clear queued read requests and terminate the read task:
        RegionCellData rcd = new RegionCellData();
        // A RegionCellData marked with initTaskTerminate acts as the stop signal. The queue is
        // emptied first, so the read thread takes the marker next instead of serving stale
        // requests.
        rcd.initTaskTerminate();

        try
        {
            statsReadRequestQ.clear();
            statsReadRequestQ.put(rcd);
        }
        catch(InterruptedException e)
        {
            LOGGER.error("Interrupted while terminating stats read tasks during Stats Grid clear", e);
        }

        // Make sure the datarange for this rcd is removed
        for(RegionCellData r : trackRegionCellData)
        {
            // removeRowFromActives is used here rather than removeRow, because removeRow would
            // also remove from trackRegionCellData while this loop iterates it. The list is
            // cleared after the loop instead.
            r.unbindProperties();
            removeRowFromActives(r);
        }
        trackRegionCellData.clear();
        channelTrackingMap.clear();

        // The data view is shut down only after its lastRecordProperty listener has been removed
        // above.
        getDataView().shutdown();

        lblRowRegion.setText("");

        setNeedInitialise(true);
    }

    public void toFront()
    {
        statsGridWindow.stage.toFront();
    }

    /**
     * Synchronized, so overlapping calls cannot interleave. When re-initialising in playback it
     * saves the previous working properties, then picks the working properties. It returns early
     * without starting updates when there is no stream source or the data view is invalid.
     * Otherwise it starts the read thread, builds columns before rows, attaches listeners and
     * finally clears needInitialise and suspendUpdates.
     */
    public synchronized void init(StreamSource streamSource, StatsGridProperties statsGridProperties,
                                  StatsGrid statsGridWindow, boolean show,
                                  DeviceChannels deviceChannelsRef, Annotations annotations,
                                  LongProperty datasetStartRecNoProperty,
                                  LongProperty datasetEndRecNoProperty)
    {
        this.statsGridWindow = statsGridWindow;

        ChartWindowController chartWindowController =
                (ChartWindowController) Globals.chartWindowClass;

        boolean isLive = chartWindowController.isLiveConnection().get();
        if(!isLive && !needInitialise)
        {
            // Set the StatsGridProperty cache to the newly updated properties
            StatsGridConfigManager statsGridConfigManager =
                    ConfigManager.getInstance().getUserConfigManager().getStatsGridConfigManager();

            statsGridConfigManager.setStatsGridProperties(copyDefaultStatsGridProperties);
            statsGridConfigManager.save();
        }

        // Get the default properties and set them for the stats grid controller
        if(statsGridProperties != null)
        {
            // Properties passed in are used directly only in a live session. In playback the
            // existing working copy is kept.
            if(isLive)
            {
                copyDefaultStatsGridProperties = statsGridProperties;
            }
        }
        else
        {
            // Without properties, a new working copy is filled from the configured stats grid
            // properties with deepCopy.
            copyDefaultStatsGridProperties = new StatsGridProperties();
            if(isLive)
            {
                copyDefaultStatsGridProperties.deepCopy(
                        ConfigManager.getInstance().getUserConfigManager().
                                getStatsGridConfigManager().getStatsGridProperties());
            }
            else
            {
                StatsGridConfigManager statsGridConfigManager =
                        ConfigManager.getInstance().getUserConfigManager().
                                getStatsGridConfigManager();

                copyDefaultStatsGridProperties.deepCopy(statsGridConfigManager.
                        getStatsGridProperties());
            }
        }
        customTableMenu.setCopyDefaultStatsGridProperties(copyDefaultStatsGridProperties);
        customTableMenu.setChannelPropertiesMap(getChannelPropertiesMap());

        this.statsGridWindow.stage.setOnHiding(new EventHandler<WindowEvent>()
        {
            @Override
            public void handle(WindowEvent event)
            {
                // Hiding the window also force-closes the column chooser menu.
                CustomTableMenu.forceClose();
            }
        });

        // An early return leaves needInitialise unchanged and does not release suspendUpdates, so
        // no read thread, rows or new columns are set up.
        if(streamSource == null)
        {
            return;
        }

        this.streamSource = streamSource;
        setDataView(new StatsDataView(streamSource));

        if(!getDataView().isValid())
        {
            return;
        }

        // The read thread is started before any rows are created, so it is already waiting when
        // the first requests arrive.
        createDataReadTask();
        dataRange = new DataRange();
        deviceChannels = deviceChannelsRef;
        this.annotations = annotations;
        obvAnnotationList = annotations.getObservableAnnotationList();

        // Listen for added regions
        obvAnnotationList.addListener(
                annotationListListener = new ListChangeListener<Annotation>()
                {
                    @Override
                    public void onChanged(Change<? extends Annotation> change)
                    {
                        while(change.next())
                        {
                            // skip remove items, the remove property is set true when delete is clicked and
                            // this property change fires.
                            boolean added = false;
                            Map<String, CellDataBase> row = null;
                            RegionCellData rcd = null;

                            for(Annotation anno : change.getAddedSubList())
                            {
                                // Every added annotation gets a region and a row, but only
                                // ANNOTATION types are added to the grid now. The type listener
                                // adds or removes the row if the type changes later.
                                rcd = createRegionCellData(anno);
                                row = newRow(rcd, false);

                                if(anno.getAnnotationType() == AnnotationTypes.ANNOTATION)
                                {
                                    added = true;
                                    addRow(row);
                                }
                                anno.getAnnotationTypeProperty().addListener(
                                        annotationTypeListener(row, rcd));
                            }
                            // Refresh the datarange as the ranges have been updated
                            if(added)
                            {
                                // The data range is recomputed once per change batch, and only if
                                // a row was added.
                                dataRange.fullRefresh();
                            }
                        }
                    }
                });
        // Existing columns are cleared before createColumns, so a re-init does not duplicate them.
        clearTable();
        addTableHandlers();

        // Columns come before rows because newRow fills each row with a cell for every existing
        // column.
        createColumns();

        customTableMenu.setIndeterminateColumns();

        createRows(annotations, datasetStartRecNoProperty.get(), datasetEndRecNoProperty);

        tvMainGrid.setItems(gridDataList);
        gridDataList.addListener(new ListChangeListener<Map<String, CellDataBase>>()
        {
            @Override
            public void onChanged(Change<? extends Map<String, CellDataBase>> change)
            {
                if(change == null)
                {
                    return;
                }
            }
        });

        // Rows are sorted by region start, ascending. refreshTable re-applies this sort each time
        // it runs.
        regionGroup.startColumn.setSortType(TableColumn.SortType.ASCENDING);
        tvMainGrid.getSortOrder().clear();
        tvMainGrid.getSortOrder().add(regionGroup.startColumn);

        JavaFXUtilities.runOnFxThread(this::refreshTable);
        dataRange.setInitialised(true);

        // Queue column additions and removals as the device channels change
        deviceChannels.addListener(deviceChannelsListener = new ListChangeListener<ChannelInfoRecord>()
        {
            @Override
            public void onChanged(Change<? extends ChannelInfoRecord> change)
            {
                while(change.next())
                {
                    for(ChannelInfoRecord cir : change.getRemoved())
                    {
                        // Within one change, removals are queued before additions, and the timer
                        // applies them in that order.
                        tableCommandQ.add(new DisplayCommand(true, cir));
                    }
                    for(ChannelInfoRecord cir : change.getAddedSubList())
                    {
                        tableCommandQ.add(new DisplayCommand(false, cir));
                    }
                }
            }
        });
        // Updates are released only once listeners, rows and columns exist. While suspendUpdates
        // is set, queueReadRequest drops requests.
        setNeedInitialise(false);
        suspendUpdates.set(false);
        statsGridContextMenu = new StatsGridContextMenu(this);
        // Any click on the toolbar first hides a showing context menu. A popup trigger or a
        // secondary-button click then shows it at the pointer.
        statsGridContextMenuMouseHandler = new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent t)
            {

                if(statsGridContextMenu.isShowing())
                {
                    statsGridContextMenu.hide();
                }
                if(t.isPopupTrigger() || t.getButton().equals(MouseButton.SECONDARY))
                {
                    statsGridContextMenu.show(tbToolbar, t.getScreenX(), t.getScreenY());
                }
            }
        };

        tbToolbar.setOnMouseClicked(statsGridContextMenuMouseHandler);
        statsGridBetweenTimes = new StatsGridBetweenTimes(chartWindowController, this,
                statsGridContextMenu);
        if(show)
        {
            show();
        }
    }

    /**
     * Adds the row when an annotation becomes ANNOTATION and removes it for any other type, then
     * recomputes the data range. The row and region are the ones captured when the annotation was
     * first seen.
     */
    protected ChangeListener<? super AnnotationTypes> annotationTypeListener(final Map<String, CellDataBase> listenerRow, final RegionCellData listenerRcd)
    {
        return new ChangeListener<AnnotationTypes>()
        {
            @Override
            public void changed(ObservableValue<? extends AnnotationTypes> observable,
                                AnnotationTypes oldValue, AnnotationTypes newValue)
            {
                if(newValue == AnnotationTypes.ANNOTATION)
                {
                    addRow(listenerRow);
                }
                else
                {
                    removeRow(listenerRcd);
                }
                dataRange.fullRefresh();
            }
        };
    }

    /**
     * Applied from the timer for a channel that has appeared. Unlike createColumns, it does not
     * skip status groups.
     */
    protected void addToGrid(ChannelInfoRecord cir)
    {
        // Distribute Info record to columns and locations;
        createColumnsFor(cir.getGroup(), cir.name, cir.getScalableUnits());
    }

    protected void deleteFromGrid(ChannelInfoRecord cir)
    {
        removeColumnsFor(cir.getGroup(), cir.name);
    }

    /**
     * Sorting the TableView reorders gridDataList itself, since that list is the table's items;
     * updateRows relies on this order to find the preceding region.
     */
    private void refreshTable()
    {
        synchronized(tvMainGrid)
        {
            synchronized(gridDataList)
            {
                tvMainGrid.sort();// Keep it sorted
                tvMainGrid.refresh();
            }
        }
    }

    private void clearTable()
    {
        synchronized(tvMainGrid)
        {
            tvMainGrid.getColumns().clear();
        }
    }

    /**
     * Creates the region for an annotation and attaches listeners for deletion, text change, start
     * record, range end and read completion.
     */
    public RegionCellData createRegionCellData(Annotation anno)
    {
        RegionCellData rcd = new RegionCellData(recordNumberFormat, annotations, anno);

        rcd.getDeletedProperty().addListener((observable, oldValue, newValue) ->
        {
            // updateRows runs before removeRow because it needs the row still in the list to find
            // and extend the preceding region.
            updateRows(rcd);

            removeRow(rcd);

            JavaFXUtilities.runOnFxThread(this::refreshTable); //table values done by change of start and end
        });

        rcd.getTextChangedProperty().addListener((observable, oldValue, newValue) ->
        {
            JavaFXUtilities.runOnFxThread(this::refreshTable); //table values done by change of start and end
        });

        setStartRecordNumberHandler(rcd);

        setRangeEndHandler(rcd);

        setDataReadHandler(rcd);

        return rcd;
    }

    /**
     * When a region's start moves, its statistics are cleared unless it is the default end region.
     * Every region range is then recomputed, and a read is queued when the range spans more than 4
     * records.
     */
    public void setStartRecordNumberHandler(final RegionCellData rcd)
    {
        rcd.getStartRecordNumberProperty().addListener(new ChangeListener<Number>()
        {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue,
                                Number newValue)
            {
                if(!rcd.isDefaultEnd())
                {
                    //We've moved the start so clear it's statistics
                    invalidateRowData(rcd);
                }

                // Every time the start record number is changed here, we need to refresh the datarange
                // for all regions:
                dataRange.fullRefresh();

                // With start 100 and end 104 the difference is 4, so nothing is read; an end of
                // 105 would queue a read.
                if(rcd.getRangeEndRecordNumber() - rcd.getRangeStartRecordNumber() > 4) //Ignore if tiny
                {
                    queueReadRequest(rcd);
                }
            }
        });
    }

    /**
     * The listener fires whenever the read-complete value changes. It updates the cells directly
     * and leaves the table refresh to the timer.
     */
    public void setDataReadHandler(RegionCellData rcd)
    {
        // trigger data updates
        rcd.getDataReadCompleteProperty().addListener(new ChangeListener<Number>()
        {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
            {
                //Update the Row in the grid and request a table refresh
                updateFromDataRead(rcd);
                requestTableRefresh.set(true);
            }
        });
    }

    public void setRangeEndHandler(RegionCellData rcd)
    {
        rcd.getRangeEndRecordNumberProperty().addListener((observable, oldValue, newValue) ->
        {
            long recNo = newValue.longValue();
            // A new range end of -1 queues nothing. Any other value queues a read of the region.
            if(recNo != -1L)
            {
                queueReadRequest(rcd);
            }
        });
    }

    /**
     * Rows are matched by equals on their Region cell, so every row holding this region is
     * updated.
     */
    private void updateFromDataRead(RegionCellData rcd)
    {
        synchronized(gridDataList)
        {
            for(Map<String, CellDataBase> row : gridDataList)
            {
                if(row.get(regionString).equals(rcd))
                {
                    updateRow(rcd, row);
                }
            }
        }
    }

    /**
     * Copies each channel's statistics from the region into the row cells whose keys exist; a
     * statistic without a column is skipped. Mean and RMS show negative infinity when the region
     * counted no samples. The energy key always uses the energy group, matching the columns
     * createColumnsFor adds for power channels.
     */
    private void updateRow(RegionCellData rcd, Map<String, CellDataBase> row)
    {
        int debugCount = 0;
        // for each of the stats lists
        for(List<RegionCellData.RegionCellChannelStats> statsList : rcd.getRegionCellChannelStatsLists())
        {
            // for each of the groups/channels
            for(RegionCellData.RegionCellChannelStats rccs : statsList)
            {
                String keyMin = makeKey(rccs.group, rccs.name, "Min");
                String keyMax = makeKey(rccs.group, rccs.name, "Max");
                String keyMean = makeKey(rccs.group, rccs.name, "Mean");
                String keyRMS = makeKey(rccs.group, rccs.name, "RMS");
                String keyEnergy = makeKey("energy", rccs.name, "Energy");
                if(row.containsKey(keyMin))
                {
                    ValueCellData vcd = (ValueCellData) row.get(keyMin);
                    rccs.statsProp.normaliseMin();
                    // check for Min test
                    if(vcd.getValue() < rccs.statsProp.min)
                    {
                        debugCount++;
                    }
                    vcd.setValue(rccs.statsProp.min);
                }
                if(row.containsKey(keyMax))
                {
                    ValueCellData vcd = (ValueCellData) row.get(keyMax);
                    // check for Max test
                    if(vcd.getValue() > rccs.statsProp.getMeasuredDataMax())
                    {
                        debugCount++;
                    }
                    vcd.setValue(rccs.statsProp.getMeasuredDataMax());
                }
                if(row.containsKey(keyMean))
                {
                    ValueCellData vcd = (ValueCellData) row.get(keyMean);
                    if(rccs.statsProp.getCount() > 0)
                    {
                        if(!Double.isFinite(rccs.statsProp.getMean()))
                        {
                            debugCount++;
                        }
                        vcd.setValue(rccs.statsProp.getMean());
                    }
                    else
                    {
                        vcd.setValue(Double.NEGATIVE_INFINITY);
                    }
                }
                if(row.containsKey(keyRMS))
                {
                    ValueCellData vcd = (ValueCellData) row.get(keyRMS);
                    if(rccs.statsProp.getCount() > 0)
                    {
                        if(!Double.isFinite(rccs.statsProp.getRMS()))
                        {
                            debugCount++;
                        }
                        vcd.setValue(rccs.statsProp.getRMS());
                    }
                    else
                    {
                        vcd.setValue(Double.NEGATIVE_INFINITY);
                    }
                }
                if(row.containsKey(keyEnergy))
                {
                    double totalEnergy = rccs.statsProp.getTotalEnergy();
                    ValueCellData vcd = (ValueCellData) row.get(keyEnergy);
                    vcd.setValue(totalEnergy);
                }

            }
        }
    }

    /**
     * Every region is tracked and handed to the data range. A row whose region reports
     * isDefaultEnd is kept out of gridDataList, so it never shows in the table.
     */
    public void addRow(Map<String, CellDataBase> row)
    {
        RegionCellData rcd = (RegionCellData) row.get(regionString);
        synchronized(gridDataList)
        {
            trackRegionCellData.add(rcd);

            if(!rcd.isDefaultEnd())
            {
                gridDataList.add(row); //This will cause change listener updates
            }
            dataRange.add(rcd);
        }
    }

    /**
     * Removes the region from the data range and from the table, then stops tracking it.
     */
    private void removeRow(RegionCellData rcd)
    {
        removeRowFromActives(rcd);
        trackRegionCellData.remove(rcd);
    }

    private void removeRowFromActives(RegionCellData rcd)
    {
        dataRange.remove(rcd);
        removeFromGrid(rcd);
    }

    /**
     * Indexes are collected first so gridDataList is not changed while it is being iterated. Each
     * matching row is then removed by index.
     */
    private void removeFromGrid(RegionCellData rcd)
    {
        List<Integer> deleteList = new ArrayList<>();
        int idx = 0;
        synchronized(gridDataList)
        {
            for(Map<String, CellDataBase> row : gridDataList)
            {
                if(row.get(regionString).equals(rcd))
                {
                    deleteList.add(idx);
                }
                idx++;
            }
            for(Integer rowIdx : deleteList)
            {
                gridDataList.remove(rowIdx.intValue());
            }
        }
    }

    /**
     * Before a region is deleted, extends the row above it to the deleted region's end, so no span
     * is lost. If the previous region ends at 500 and the deleted one ends at 900, the previous
     * one now ends at 900. The first row, and regions not in the grid, are left alone.
     */
    private void updateRows(RegionCellData rcdToRemove)
    {
        int rowIndex = -1; // will correct
        boolean rowFound = false;
        //Find row
        synchronized(gridDataList)
        {
            for(Map<String, CellDataBase> row : gridDataList)
            {
                rowIndex++;
                if(row.get(regionString).equals(rcdToRemove))
                {
                    rowFound = true;
                    break;
                }
            }
            if(!rowFound)
            {
                return;
            }

            // Extend the previous region to cover the range of the removed one
            if(rowIndex != 0)
            {
                //if there is a row before
                Map<String, CellDataBase> rowPrev = gridDataList.get(rowIndex - 1);
                RegionCellData rcdPrev = (RegionCellData) rowPrev.get(regionString);
                rcdPrev.setRangeEndRecordNumber(rcdToRemove.getRangeEndRecordNumber());
            }
        }
    }

    /**
     * Clears the cached values of every cell in this region's row except the one stored under the
     * Region key.
     */
    private void invalidateRowData(RegionCellData rcd)
    {
        synchronized(gridDataList)
        {
            for(Map<String, CellDataBase> row : gridDataList)
            {
                if(row.get(regionString).equals(rcd))
                {
                    for(String key : row.keySet())
                    {
                        if(!key.equals(regionString))
                        {
                            row.get(key).invalidateData();
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds or creates the working-properties record for a group, name and statistic, creating a
     * visible record with the given default units when none exists. Each call attaches a new
     * ScalableUnits built from defaultUnits and switched to the record's default units string, so
     * a saved unit choice wins over the default. The properties key is the group after
     * capitaliseFirstLetter, the separator and the name, so region statistics use a key ending in
     * a bare separator.
     */
    private ChannelPropertyRecord getUnitsFromProperties(String group, String name, String statsKey,
                                                         ScalableUnits defaultUnits)
    {
        String propertiesKeyStr = Utilities.capitaliseFirstLetter(group) + keySeparator + name;
        // Ensure that we have the requested channel properties from the stats grid properties
        if(!getChannelPropertiesMap().containsKey(propertiesKeyStr))
        {
            getChannelPropertiesMap().put(propertiesKeyStr, new ChannelProperties());
        }

        // Get the requested channel properties based on it's key string
        ChannelProperties channel = getChannelPropertiesMap().get(propertiesKeyStr);

        // Ensure that the channel properties has the stats requested
        if(!channel.getStatistics().containsKey(statsKey))
        {
            // Add a new channel properties holder key for the stats requested. Set the
            // default units to the scalable units provided
            ChannelPropertyRecord channelPropertyRecord = new ChannelPropertyRecord(true, defaultUnits);
            channel.getStatistics().put(statsKey, channelPropertyRecord);
        }

        // Extract the channel properties record from the channel properties
        ChannelPropertyRecord propertyRecord = channel.getStatistics().get(statsKey);

        // Create a new scalable units object showing the default units of the record
        ScalableUnits scalableUnits = new ScalableUnits(defaultUnits);
        scalableUnits.setUnits(propertyRecord.getDefaultUnitsStr());

        // Add the newly created scalable units object to the property record.
        propertyRecord.setScalableUnits(scalableUnits);
        return propertyRecord;
    }

    // Create the region columns plus the columns for each device channel
    private void createColumns()
    {

        // The top-level region column gets no properties record and so no units label. Its four
        // children each get a record under the region key: the time columns use nS with 1E9, and
        // the text column uses empty units.
        regionGroup.regionColumn = createColumnFor(regionString,
                "-fx-alignment: CENTER-LEFT;"); // Top level region title

        regionGroup.startColumn = createdNestedRegionColumn(regionString, regionStringStart,
                getUnitsFromProperties(regionString, "", regionStringStart,
                        new ScalableUnits("nS", 1E9)),
                "-fx-alignment: CENTER-RIGHT;");

        regionGroup.endColumn = createdNestedRegionColumn(regionString, regionStringEnd,
                getUnitsFromProperties(regionString, "", regionStringEnd,
                        new ScalableUnits("nS", 1E9)),
                "-fx-alignment: CENTER-RIGHT;");

        regionGroup.durationColumn = createdNestedRegionColumn(regionString, regionStringDuration,
                getUnitsFromProperties(regionString, "", regionStringDuration,
                        new ScalableUnits("nS", 1E9)),
                "-fx-alignment: CENTER-RIGHT;");

        regionGroup.textColumn = createdNestedRegionColumn(regionString, regionStringText,
                getUnitsFromProperties(regionString, "", regionStringText,
                        new ScalableUnits("", 0.0)),
                "-fx-alignment: CENTER-LEFT;");

        regionGroup.regionColumn.getColumns().addAll(regionGroup.startColumn, regionGroup.endColumn,
                regionGroup.durationColumn, regionGroup.textColumn);

        // Iterates a copy of the device channel list, so changes to that list during column
        // creation do not disturb the loop.
        for(ChannelInfoRecord cir : new ArrayList<>(deviceChannels))
        {
            if(!cir.getGroup().toLowerCase().startsWith(ignoreGroup))
            {
                createColumnsFor(cir.getGroup(), cir.name, cir.getScalableUnits());
            }
        }
    }

    /**
     * Builds a region sub-column keyed Region:<name>, with properties key Region: and stats key
     * name, and registers it in the column chooser. Adding it to the table is left to the caller,
     * which nests it under the region column.
     */
    private StatsGridTableColumn<Map<String, CellDataBase>,
            CellDataBase> createdNestedRegionColumn(String regionString, String name,
                                                    ChannelPropertyRecord channelPropertyRecord, String textstyle)
    {
        StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> tc =
                new StatsGridTableColumn<>(name, channelPropertyRecord);
        tc.setPropertiesKeyStr(regionString + keySeparator);
        tc.setStatsKeyStr(name);
        String key = regionString + keySeparator + name;
        setColumnDefaults(key, textstyle, tc);

        synchronized(tvMainGrid)
        {
            tc.setTreeViewNode(customTableMenu.addColumn(tc, key),
        customTableMenu.getCopyDefaultStatsGridProperties());
        }

        return tc;
    }

    /**
     * Creates Min, Max and Mean columns, plus RMS when the user config shows standard RMS. For the
     * power group it also adds an Energy column filed under the energy group. Each statistic gets
     * its own ScalableUnits built from the channel's units.
     */
    private void createColumnsFor(String group, String name, ScalableUnits scalableUnits)
    {
        createColumnFor(group, name, "Min", getUnitsFromProperties(group, name, "Min",
                new ScalableUnits(scalableUnits)), "-fx-alignment: CENTER-RIGHT;");
        createColumnFor(group, name, "Max", getUnitsFromProperties(group, name, "Max",
                new ScalableUnits(scalableUnits)), "-fx-alignment: CENTER-RIGHT;");
        createColumnFor(group, name, "Mean", getUnitsFromProperties(group, name, "Mean",
                new ScalableUnits(scalableUnits, true)), "-fx-alignment: CENTER-RIGHT;");
        if(ConfigManager.getInstance().getUserConfigManager().getShowStandardRMS())
        {
            createColumnFor(group, name, "RMS", getUnitsFromProperties(group, name, "RMS",
                    new ScalableUnits(scalableUnits, true)), "-fx-alignment: CENTER-RIGHT;");
        }
        if(group.equals("power"))
        {
            // Energy units keep the channel's initial prefix and swap the base to J, so an initial
            // modifier of k gives kJ.
            ScalableUnits energyScalableUnits = new ScalableUnits(scalableUnits);
            String unitsInitialModifier = energyScalableUnits.getInitialUnitsModifier();
            energyScalableUnits.setBaseUnits("J");
            energyScalableUnits.setUnits(unitsInitialModifier + "J");
            energyScalableUnits.setShortUnits(unitsInitialModifier + "J");
            energyScalableUnits.setInitialUnitsModifier(unitsInitialModifier);
            energyScalableUnits.setInitialUnitsModifierIdx(scalableUnits.getInitialUnitsModifierIdx());

            createColumnFor("energy", name, "Energy",
                    getUnitsFromProperties("energy", name, "Energy", energyScalableUnits),
                    "-fx-alignment: CENTER-RIGHT;");
        }
    }

    /**
     * Removes columns by the same keys createColumnsFor used. The Energy removal is attempted for
     * every channel and does nothing when no such column exists.
     */
    private void removeColumnsFor(String group, String name)
    {
        removeColumnFor(group, name, "Min");
        removeColumnFor(group, name, "Max");
        removeColumnFor(group, name, "Mean");
        if(ConfigManager.getInstance().getUserConfigManager().getShowStandardRMS())
        {
            removeColumnFor(group, name, "RMS");
        }
        removeColumnFor("energy", name, "Energy");
    }

    private String makeGNKey(String group, String name)
    {
        return Utilities.capitaliseFirstLetter(group) + " " + name;
    }

    private String makeKey(String group, String name, String field)
    {
        return Utilities.capitaliseFirstLetter(group) + keySeparator + name + keySeparator + field;
    }

    /**
     * Produces three header lines: group, name and statistic. setColumnDefaults counts the line
     * breaks to place the units label on the last line.
     */
    private String makeHeader(String group, String name, String field)
    {
        return Utilities.capitaliseFirstLetter(group) + "\n" + name + "\n" + field;
    }

    /**
     * Makes a single-header column whose key equals its header text; it is used for the top-level
     * Region column.
     */
    private StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> createColumnFor(String header, String cellFormat)
    {
        return createColumn(header, header, null, cellFormat);
    }

    private StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> createColumnFor(String group,
                                                                                          String name,
                                                                                          String field,
                                                                                          ChannelPropertyRecord channelPropertyRecord,
                                                                                          String cellFormat)
    {
        String header = makeHeader(group, name, field);
        String gnKey = makeGNKey(group, name);
        String key = makeKey(group, name, field);

        if(!channelTrackingMap.containsKey(gnKey))
        {
            channelTrackingMap.put(gnKey, new ArrayList<>());
        }
        return createColumn(header, key, channelPropertyRecord, cellFormat);
    }

    private void removeColumnFor(String group, String name, String field)
    {
        String header = makeHeader(group, name, field);
        String gnKey = makeGNKey(group, name);
        String key = makeKey(group, name, field);

        if(channelTrackingMap.containsKey(gnKey))
        {
            channelTrackingMap.remove(gnKey);
        }
        removeColumn(header, key);
    }

    /**
     * Adds a top-level column, registers it in the column chooser and gives every existing row a
     * new value cell under key, so the map value factory finds a cell. Each new cell copies the
     * end flag, parent row and parent region from one existing cell of its row.
     */
    public StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> createColumn(String header, String key,
                                                                                      ChannelPropertyRecord channelPropertyRecord,
                                                                                      String cellFormat)
    {
        //Add column to table
        StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> tc =
                new StatsGridTableColumn<>(header, channelPropertyRecord);

        setColumnDefaults(key, cellFormat, tc);

        synchronized(tvMainGrid)
        {
            tvMainGrid.getColumns().add(tc);
            tc.setTreeViewNode(customTableMenu.addColumn(tc, key),
                    customTableMenu.getCopyDefaultStatsGridProperties());
        }

        //And add a cell at each existing row
        synchronized(gridDataList)
        {
            for(Map<String, CellDataBase> gdle : gridDataList)
            {
                ValueCellData vcd = new ValueCellData();
                if(gdle.size() > 0) //Should always be the case
                {
                    ValueCellData existing = (ValueCellData) (gdle.get(gdle.keySet().toArray()[0]));
                    vcd.endCell = existing.endCell;
                    vcd.setParentRow(existing.getParentRow());
                    vcd.setParentRegionCell(existing.getParentRegionCell());
                }
                vcd.setRefTitleText(tc.getText());
                gdle.put(key, vcd);
            }
        }

        return tc;
    }

    /**
     * Sets up the header graphic and cell plumbing shared by all columns: a units label under the
     * header text, an optional units menu, the map value factory for key, the cell factory, the
     * comparator and a visibility listener.
     */
    private void setColumnDefaults(String key, String cellFormat,
                                   StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> tc)
    {
        if(tc.getScalableUnits() != null)
        {
            VBox vb = new VBox();
            // For a header of Power, V1 and Min on three lines there are two line breaks, so two
            // empty labels precede the units label.
            int startIdx = 0;
            // One empty label per header line so the units label sits below the header text
            while((startIdx = tc.getText().indexOf("\n", startIdx + 1)) > 0)
            {
                Label lb = new Label("");
                vb.getChildren().add(lb);
            }
            Label label = new Label(tc.getScalableUnits().getUnits());
            label.setTextFill(Color.BLUE);
            // Primary-button presses and all releases on the units label are consumed, so the
            // column header does not handle them as well.
            label.setOnMousePressed(new EventHandler<MouseEvent>()
            {
                @Override
                public void handle(MouseEvent event)
                {
                    if(event.isPrimaryButtonDown())
                    {
                        event.consume();
                    }
                }
            });

            label.setOnMouseReleased(new EventHandler<MouseEvent>()
            {
                @Override
                public void handle(MouseEvent event)
                {
                    event.consume();
                }
            });
            vb.getChildren().add(label);
            VBox.setMargin(label, new Insets(0, 5, 0, 0));

            tc.setGraphic(vb);
            ArrayList<UnitsFormatRecord> unitsList = tc.getScalableUnits().getUnitsList();
            tc.getScalableUnits().setUnitsList(unitsList);
            if(tc.getScalableUnits().isUsePrefixStr())
            {
                label.setUnderline(true);
                if(unitsList.size() > 1)
                {
                    ContextMenu cm = new ContextMenu();
                    // The preferred unit is hms unless the x-axis is not shown as HH:MM:SS; in
                    // that case it is the x-axis time unit. A column whose list has no matching
                    // entry keeps the label text from getUnits.
                    String preferredUnit = "hms";
                    if(!ConfigManager.getInstance().getUserConfigManager().getXAxisDisplayAsHHMMSS())
                    {
                        preferredUnit = ConfigManager.getInstance().getUserConfigManager().
                                getXAxisTimeUnits().getUnit();
                    }

                    for(UnitsFormatRecord ufr : unitsList)
                    {
                        boolean isMatch = false;
                        if(preferredUnit != null && preferredUnit.equalsIgnoreCase(ufr.units))
                        {
                            isMatch = true;
                        }
                        else if(preferredUnit == null && tc.getChannelPropertyRecord().getDefaultUnitsStr().
                                equalsIgnoreCase(ufr.units))
                        {
                            // When preferred units is not set, use default units
                            isMatch = true;
                        }

                        if(isMatch)
                        {
                            tc.setUnitsFormatRecord(ufr);
                            label.setText(ufr.units);
                        }
                        MenuItem mi = new MenuItem(ufr.units);
                        mi.setUserData(ufr);
                        // Choosing a unit updates the label and the column's format record, then
                        // refreshes the whole table.
                        mi.setOnAction(event ->
                        {
                            label.setText(ufr.units);
                            tc.setUnitsFormatRecord(ufr);
                            tc.getTableView().refresh(); // Refresh on click
                        });
                        cm.getItems().add(mi);
                    }

                    label.setOnMouseClicked(event ->
                    {
                        if(event.getButton() == MouseButton.PRIMARY ||
                           event.getButton() == MouseButton.SECONDARY)
                        {
                            cm.show(label, event.getScreenX(), event.getScreenY());
                            event.consume();
                        }
                    });
                }
            }
        }
        tc.setSaveKey(key);
        tc.setCellValueFactory(new MapValueFactory(key));
        tc.setCellFactory(new CellDataBaseCellFactory());
        tc.setComparator(new BetweenTimesCellDataBaseComparator()); // Allow for comparison of Regions as well

        tc.setEditable(false);
        tc.setSortable(true);
        tc.setStyle(cellFormat);

        // Showing a nested column also shows its parent column, and any visibility change asks the
        // timer for a refresh.
        tc.getVisibleProperty().addListener((observable, oldValue, newValue) ->
        {
            StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> tcE = tc;
            TableColumnBase<Map<String, CellDataBase>, ?> parentCol = tcE.getParentColumn();
            if(parentCol != null)
            {
                if(newValue)
                {
                    parentCol.setVisible(true); //Ensure that if you see a sub table the parent shows
                }
            }
            // Refresh the table on the next timer tick
            requestTableRefresh.set(true);
        });
    }

    /**
     * Searches top-level columns only, comparing save keys without regard to case. The first match
     * is removed from both the column chooser and the table.
     */
    private void removeColumn(String header, String key)
    {
        StatsGridTableColumn found = null;

        synchronized(tvMainGrid)
        {
            for(TableColumn<Map<String, CellDataBase>, ?> tc : tvMainGrid.getColumns())
            {
                if(((StatsGridTableColumn<Map<String, CellDataBase>, ?>) tc)
                        .getSaveKey().equalsIgnoreCase(key))
                {
                    found = (StatsGridTableColumn) tc;
                    break;
                }
            }
            if(found != null)
            {
                customTableMenu.removeColumn(found.getTreeViewNode());
                tvMainGrid.getColumns().remove(found);
            }
        }
    }

    // Double click on a row selects the start record of its region
    private void addTableHandlers()
    {
        tvMainGrid.setRowFactory(tv ->
        {
            TableRow<Map<String, CellDataBase>> row = new TableRow<>();
            row.setOnMouseClicked(event ->
            {
                if(event.getClickCount() == 2 && (!row.isEmpty()))
                {
                    Map<String, CellDataBase> rowData = row.getItem();
                    RegionCellData regionCell = (RegionCellData) rowData.get(regionString);
                    // Publishes the region's start record through userSelectedRecordNumber.
                    userSelectedRecordNumber.set(regionCell.getRangeStartRecordNumber());
                }
            });
            return row;
        });
    }

    /**
     * Builds rows in this order: the default start row, one row for each non-deleted annotation of
     * type ANNOTATION, then the default end row. The start region listens only for range end and
     * read completion. The end region listens only for start changes, which
     * EndRcdLastRecordPropertyListener drives from the data view's last record.
     */
    private void createRows(Annotations annotations, long datasetStartRecNo, LongProperty datasetEndRecNoProperty)
    {
        RegionCellData startRcd = new RegionCellData(recordNumberFormat);
        startRcd.initDefaultStart(annotations, datasetStartRecNo);
        setRangeEndHandler(startRcd);
        setDataReadHandler(startRcd);

        RegionCellData endRcd = new RegionCellData(recordNumberFormat);
        endRcd.initDefaultEnd(annotations, datasetEndRecNoProperty);
        setStartRecordNumberHandler(endRcd);

        // Add the default start of data row
        addRow(newRow(startRcd, false));

        // Add all non-deleted annotations
        RegionCellData rcd;
        Map<String, CellDataBase> row;
        for(Annotation ano : annotations.getObservableAnnotationList())
        {
            // Deleted annotations get no region at all. Non-ANNOTATION ones get a region and a
            // type listener but no row yet.
            if(ano.isDeleted())
            {
                continue;
            }
            rcd = createRegionCellData(ano);
            row = newRow(rcd, false);
            ano.getAnnotationTypeProperty().addListener(annotationTypeListener(row, rcd));
            if(ano.getAnnotationType() == AnnotationTypes.ANNOTATION)
            {
                addRow(row);
            }
        }
        // Add default end of data row
        addRow(newRow(endRcd, true));
        // Keep the end row's start in step with the data view's last record
        endRcdLastRecordPropertyListener = new EndRcdLastRecordPropertyListener(endRcd);
        getDataView().lastRecordProperty.addListener(endRcdLastRecordPropertyListener);
    }

    /**
     * Creates a row map that holds the region under Region and under each region sub-column key,
     * plus a fresh value cell for every other top-level column, keyed by that column's save key.
     * Cells carry the parent row and region so hover text and popups can find them, and isEndCell
     * marks every value cell of the row.
     */
    public Map<String, CellDataBase> newRow(RegionCellData rcd, boolean isEndCell)
    {
        Map<String, CellDataBase> dataRow = new HashMap<>();

        rcd.setParentRow(dataRow);
        rcd.setParentRegionCell(rcd);//Allows custom popup menu to find parent region
        rcd.setRefTitleText(regionString);
        dataRow.put(regionString, rcd);

        //Fill in empty cells of different type
        synchronized(tvMainGrid)
        {
            for(TableColumn<?, ?> tc : tvMainGrid.getColumns())
            {
                // Columns are matched on header text, so the top-level Region column takes the
                // other branch, and its children map to the same region object.
                if(!tc.getText().equals(regionString))
                {
                    ValueCellData vcd = new ValueCellData();
                    vcd.endCell = isEndCell;
                    vcd.setParentRow(dataRow); //crucial
                    vcd.setParentRegionCell(rcd); // Allows custom popup menu
                    vcd.setRefTitleText(tc.getText());
                    dataRow.put(((StatsGridTableColumn) tc).getSaveKey(), vcd);
                }
                else
                {
                    for(TableColumn<?, ?> rc : tc.getColumns())
                    {
                        //pick out only sub columns region:Start etc
                        dataRow.put(regionString + ":" + rc.getText(), rcd);
                    }
                }
            }
        }

        return dataRow;
    }

    public Stage getParentStage()
    {
        return parentStage;
    }

    /**
     * Holds the region column and its four children, so init can set the sort on the start column.
     */
    private class RegionGroup
    {
        protected StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> regionColumn = null;
        protected StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> startColumn = null;
        protected StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> endColumn = null;
        protected StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> durationColumn = null;
        protected StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> textColumn = null;
    }

    public TableView<Map<String, CellDataBase>> getTableViewMainGrid()
    {
        return tvMainGrid;
    }

    /**
     * Starts a daemon thread that takes regions from statsReadRequestQ one at a time and reads
     * grouped buffers for each region's range from the data view, storing each group's list in the
     * region by group index. It stops on the terminate marker, or when an empty first group comes
     * with an error code other than NoDataForRange or DummyData.
     */
    private void createDataReadTask()
    {
        dataReadTask = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean terminateThread = false;
                while(!terminateThread)
                {
                    try
                    {
                        RegionCellData requestingRCD = statsReadRequestQ.take();
                        terminateThread = requestingRCD.isTaskTerminate();
                        if(terminateThread)
                        {
                            continue;
                        }

                        long startRecNo = requestingRCD.getRangeStartRecordNumber();
                        long endRecNo = requestingRCD.getRangeEndRecordNumber();
                        // A range of zero records or fewer is not read; the region is invalidated
                        // instead.
                        if((endRecNo - startRecNo) > 0)
                        {
                            GroupedSourceDataBufferLists dataBufferList =
                                    dataView.groupedSourceDataBufferLists(startRecNo, endRecNo);
                            SourceDataBufferListErrorCode errorCode = dataView.getReadRequestErrorCode();
                            // we have a few pathways that express that there is not a problem, just a lack of
                            // data being returned
                            if(dataBufferList.get(0).bufferList.size() == 0)
                            {
                                if(errorCode == SourceDataBufferListErrorCode.NoDataForRange ||
                                   errorCode == SourceDataBufferListErrorCode.DummyData) // Ignore it
                                {
                                    continue; // No data for this range, carry on with the loop
                                }
                                // There is a problem with the dataView, terminate loop
                                terminateThread = true;
                                continue;
                            }

                            // Store the data in the rcd based on the data group for each channel
                            for(int groupIndex = 0; groupIndex < dataBufferList.size(); groupIndex++)
                            {
                                SourceDataBufferList readDataBufferList = dataBufferList.get(groupIndex);
                                requestingRCD.setCompletedReadDataBufferList(groupIndex,
                                        readDataBufferList);
                            }
                        }
                        else
                        {
                            requestingRCD.invalidate();
                        }
                    }
                    catch(InterruptedException e)
                    {
                        // An interrupt is logged, and the loop goes back to waiting for the next
                        // request.
                        LOGGER.error("InterruptedException in StatsGrid data read task", e);
                    }
                }
            }

        }, "SGDataRead-" + ++taskCount);
        // Daemon, so a read thread blocked on take does not keep the JVM alive at exit.
        dataReadTask.setDaemon(true);
        dataReadTask.start();
    }

    private StatsDataView getDataView()
    {
        return dataView;
    }

    private void setDataView(StatsDataView dataView)
    {
        this.dataView = dataView;
    }

    /**
     * Drops requests while updates are suspended and skips a region already waiting in the queue.
     * Repeated start or end changes before the read thread reaches a region therefore cause one
     * read, using the range the region holds when it is taken.
     */
    private void queueReadRequest(RegionCellData rcd)
    {
        if(suspendUpdates.get())
        {
            return;
        }

        // Only queue a request once
        if(!statsReadRequestQ.contains(rcd))
        {
            statsReadRequestQ.add(rcd);
        }
    }

    public boolean getNeedInitialise()
    {
        return needInitialise;
    }

    private void setNeedInitialise(boolean value)
    {
        needInitialise = value;
    }

    /**
     * Builds the header from the visible leaf columns, or from all top-level columns when
     * exportAll is set and this is not a clipboard copy. A top-level Region column expands into
     * four names, and region sub-columns give their text followed by a delimiter. Statistic
     * columns add their units from the record's default units string, with a delimiter only when
     * the text so far does not already end in one.
     */
    @Override
    public String csvGetHeaderLine(String delim)
    {
        StringBuilder sb = new StringBuilder();
        csvDelim = delim;
        ObservableList<TableColumn<Map<String, CellDataBase>, ?>> columns =
                tvMainGrid.getVisibleLeafColumns();
        if(csvOptions.exportAll && !checkCopy)
        {
            columns = tvMainGrid.getColumns();
        }

        for(TableColumn<?, ?> tc : columns)
        {
            String txt = tc.getText();
            StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> stats_tc =
                    (StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase>) tc;

            if(txt.equals(regionString))
            {
                sb.append("\"" + regionStringStart + "\"");
                sb.append(csvDelim);
                sb.append("\"" + regionStringEnd + "\"");
                sb.append(csvDelim);
                sb.append("\"" + regionStringDuration + "\"");
                sb.append(csvDelim);
                sb.append("\"" + regionStringText + "\"");
            }
            else
            {
                if(stats_tc.getSaveKey().contains(regionString))
                {
                    sb.append("\"" + tc.getText().replace("\n", " ") + "\"");
                    sb.append(csvDelim);
                }
                else
                {
                    // Header includes the units of the statistic
                    ChannelPropertyRecord channelPropertyRecord = stats_tc.getChannelPropertyRecord();
                    String units = channelPropertyRecord.getDefaultUnitsStr();

                    // With an empty builder, lastIndexOf gives -1, which equals length minus 1, so
                    // the first header gets no leading delimiter. Visible Start, End, Duration and
                    // Text columns followed by a Min column in V give
                    // "Start","End","Duration","Text","Power V1 Min (V)" with a comma.
                    if(sb.lastIndexOf(csvDelim) != sb.length() - 1)
                    {
                        sb.append(csvDelim);
                    }

                    String s = "\"" + tc.getText().replace("\n", " ") + " (" + units + ")" + "\"";
                    sb.append(s);
                }
            }
        }

        return sb.toString();
    }

    /**
     * Returns the next row as a line while the per-file limit allows; otherwise, or when the rows
     * run out, it returns an empty string. On a refused call the limit counter still advances but
     * the iterator does not, so the refused row becomes the first row of the next file.
     */
    @Override
    public String csvGetNextLine()
    {
        StringBuilder sb = new StringBuilder();
        if(csvIterator != null && csvIterator.hasNext())
        {
            // With linesPerFile of 2, the first two calls return rows and the third returns empty.
            // Once setRequiredLinesInCurrentFile resets the count, the next call returns row
            // three.
            if(useOneFile || fileLineCount++ < linesInThisLile)
            {
                Map<String, CellDataBase> row = csvIterator.next();
                ObservableList<TableColumn<Map<String, CellDataBase>, ?>> columns =
                        tvMainGrid.getVisibleLeafColumns();
                if(csvOptions.exportAll && !checkCopy)
                {
                    columns = tvMainGrid.getColumns();
                }

                for(TableColumn<?, ?> tc : columns)
                {
                    StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> stats_tc =
                            (StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase>) tc;

                    // The cell is looked up by the column's save key: region columns find the
                    // shared RegionCellData, and statistic columns find their ValueCellData.
                    CellDataBase cdb = row.get(stats_tc.getSaveKey());

                    if(tc.getText().equals(regionString))
                    {
                        sb.append(((RegionCellData) cdb).getRecNoAsTimeStringRaw());
                        sb.append(csvDelim);
                        sb.append(((RegionCellData) cdb).getEndRecNoAsTimeRaw());
                        sb.append(csvDelim);
                        sb.append(((RegionCellData) cdb).getDurationAsTimeRaw());
                        sb.append(csvDelim);
                        sb.append("\"" + ((RegionCellData) cdb).getAnnotationSummary() + "\"");
                    }
                    else
                    {
                        //other cols
                        if(stats_tc.getSaveKey().contains(regionString))
                        {
                            if(tc.getText().contains("Start"))
                            {
                                sb.append(((RegionCellData) cdb).getRecNoAsTimeStringRaw());
                                sb.append(csvDelim);
                            }
                            else if(tc.getText().contains("End"))
                            {
                                sb.append(((RegionCellData) cdb).getEndRecNoAsTimeRaw());
                                sb.append(csvDelim);
                            }
                            else if(tc.getText().contains("Duration"))
                            {
                                sb.append(((RegionCellData) cdb).getDurationAsTimeRaw());
                                sb.append(csvDelim);
                            }
                            else if(tc.getText().contains("Text"))
                            {
                                sb.append("\"" + ((RegionCellData) cdb).getAnnotationSummary() +
                                        "\"");
                                sb.append(csvDelim);
                            }
                        }
                        else
                        {
                            if(sb.lastIndexOf(csvDelim) != sb.length() - 1)
                            {
                                // Append a delimiter
                                sb.append(csvDelim);
                            }
                            if(cdb != null)
                            {
                                String valueFormatted;
                                // With a format record, the value is written in the column's units
                                // using a # pattern of csvOptions.valuePrecision digits. This
                                // replaces the column's display pattern until
                                // updateDisplaySettings next resets it.
                                UnitsFormatRecord tc_ufr = stats_tc.getUnitsFormatRecord();
                                if(tc_ufr == null)
                                {
                                    valueFormatted = toCSVString(cdb.getValue(), csvOptions.valuePrecision);
                                }
                                else
                                {
                                    String dfPattern = decimalFormatPattern(csvOptions.valuePrecision);
                                    tc_ufr.setDecimalFormat(dfPattern);
                                    valueFormatted = cdb.getValueString(tc_ufr);
                                }

                                if(valueFormatted.isEmpty())
                                {
                                    sb.append(csvDelim);
                                }
                                else
                                {
                                    sb.append(valueFormatted);
                                }
                            }
                        }
                    }
                }
                return sb.toString();
            }
        }
        return "";
    }

    // Construct a string containing the number of # corresponding to precision
    private String decimalFormatPattern(int valuePrecision)
    {
        // Precision 3 gives #.### and precision 0 or below gives #, so trailing zeros are not
        // written.
        String df = "#";

        if(valuePrecision > 0)
        {
            char[] chars = new char[valuePrecision];
            Arrays.fill(chars, '#');
            String s = new String(chars);

            df = df + "." + s;
        }
        return df;
    }

    /**
     * Drops the iterator and row list after a copy or export, so a later call starts with a fresh
     * iterator.
     */
    @Override
    public void csvTidyUp()
    {
        csvCopyItemList = null;
        csvIterator = null;
    }

    /**
     * Never asks the CSV writer to stop early.
     */
    @Override
    public boolean csvTerminate()
    {
        return false;
    }

    private boolean getShowProgress()
    {
        return showProgressProperty.get();
    }

    /**
     * The text is picked up by the timer on its next tick. The field is volatile, so a write from
     * another thread is seen there.
     */
    private void setShowProgress(boolean value, String text)
    {
        recentProgressText = text;
        showProgressProperty.set(value);
    }

    private Map<String, ChannelProperties> getChannelPropertiesMap()
    {
        return copyDefaultStatsGridProperties.getChannels();
    }

    public StatsGridProperties getProperties()
    {
        return copyDefaultStatsGridProperties;
    }

    /**
     * One queued column change for a device channel: delete true removes its columns, and false
     * adds them.
     */
    public class DisplayCommand
    {
        public boolean delete;
        public ChannelInfoRecord cir;

        public DisplayCommand(boolean delete, ChannelInfoRecord cir)
        {
            this.delete = delete;
            this.cir = cir;
        }
    }

    /**
     * Creates cells that render a region cell according to the column's save key, and any other
     * cell through getValueString with the column's units format record. Each render widens the
     * column to fit its text plus 10 pixels but never narrows it. Hovering a cell shows its
     * region's value string in lblRowRegion.
     */
    public class CellDataBaseCellFactory implements
            Callback<TableColumn<Map<String, CellDataBase>, CellDataBase>,
                    TableCell<Map<String, CellDataBase>, CellDataBase>>
    {
        @Override
        public TableCell<Map<String, CellDataBase>, CellDataBase> call(TableColumn<Map<String, CellDataBase>, CellDataBase> param)
        {
            final TableCell<Map<String, CellDataBase>, CellDataBase> cell =
                    new TableCell<Map<String, CellDataBase>, CellDataBase>()
            {
                @Override
                public void updateItem(final CellDataBase item, boolean empty)
                {
                    // Empty cells are cleared in the else branch.
                    super.updateItem(item, empty);
                    if(!empty && item != null)
                    {
                        StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> column =
                                (StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase>) (getTableColumn());
                        String dataString = "";

                        // Exact class match, not instanceof
                        if(item.getClass() == RegionCellData.class)
                        {
                            // this gives the current range of this row
                            String columnText = column.getSaveKey();
                            // The column's save key, such as Region:Start, selects which region
                            // value is shown.
                            if(columnText.startsWith(regionString + ":" + regionStringStart))
                            {
                                dataString =
                                        ((RegionCellData) item).getStartRecNoAsTimeRaw(column.getUnitsFormatRecord());
                            }
                            else if(columnText.startsWith(regionString + ":" + regionStringEnd))
                            {
                                dataString =
                                        ((RegionCellData) item).getEndRecNoAsTimeRaw(column.getUnitsFormatRecord());
                            }
                            else if(columnText.startsWith(regionString + ":" + regionStringDuration))
                            {
                                dataString =
                                        ((RegionCellData) item).getDurationAsTimeRaw(column.getUnitsFormatRecord());
                            }
                            else if(columnText.startsWith(regionString + ":" + regionStringText))
                            {
                                dataString =
                                        ((RegionCellData) item).getAnnotationSummary();
                            }
                        }
                        else
                        {
                            //Always update the response
                            dataString = item.getValueString(column.getUnitsFormatRecord());
                        }

                        setItem(item);

                        //Measure the text
                        Text t = new Text(dataString);
                        // A value needing 80 pixels in a column that prefers 60 raises the
                        // preference to 90, including the 10-pixel margin.
                        double neededWidth = t.getLayoutBounds().getWidth() + 10;
                        //Adjust the column
                        if(neededWidth > getTableColumn().getPrefWidth())
                        {
                            getTableColumn().setPrefWidth(neededWidth);
                        }
                        setText(dataString);

                    }
                    else
                    {
                        setText(null);
                    }
                }
            };

            cell.setOnMouseEntered(new EventHandler<MouseEvent>()
            {
                @Override
                public void handle(MouseEvent arg0)
                {
                    CellDataBase item = cell.getItem();
                    if(item != null)
                    {
                        RegionCellData prc = item.getParentRegionCell();
                        if(prc != null)
                        {
                            lblRowRegion.setText(prc.getValueString(" "));
                        }
                    }
                }
            });

            return cell;
        }
    }

    /**
     * Moves the default end region's start to the data view's newest record. Through the region's
     * start listener, this recomputes the data range and may queue a read.
     */
    class EndRcdLastRecordPropertyListener implements ChangeListener<Number>
    {
        private final RegionCellData endRcd;

        public EndRcdLastRecordPropertyListener(RegionCellData endRcd)
        {
            this.endRcd = endRcd;
        }

        @Override
        public void changed(ObservableValue<? extends Number> observable, Number oldValue,
                            Number newValue)
        {
            endRcd.setRangeStartRecordNumber(newValue.longValue());
        }
    }
}
