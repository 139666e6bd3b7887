/*
 * Runs the main application window, switching its centre pane between a live device view and a
 * recorded-archive view and keeping the menus in step with that mode. On start-up it wires the
 * menu handlers, listens for archive paths posted to Globals.selectedArchive, and shows the
 * connection screen; when that screen closes, checkCCSData turns the user's choice into a
 * SourceInfoBlock and sourceSelected opens a device view, a standalone breaker window, or just the
 * main stage. Every view change first closes the previous windows and shuts down any current
 * device, then builds a ChartWindow and rebinds or re-enables the menu items for the new mode.
 * State is shared through Globals, CCSData and singletons such as QISManager, DataStorage and
 * ConfigManager, plus this controller's device, window lists and last selected source.
 */
package application;

import Channels.ChannelInfoRecord;

import ccs.CCSData;
import ccs.CCS;
import ccs.DeviceRecover;

import FileIO.FileDeletionManager;

import commands.CmdStruct;
import commands.DeviceResponseObject;

import annotations.Annotation;

import appBase.AboutDialog;
import appBase.AppVersion;
import appBase.AppVersionChecker;
import appBase.CheckForUpdatesDialog;
import appBase.WhatsNewWindow;

import appPreferences.PreferencesWindow;

import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.controls.performance.DevicePerformanceControlsWindow;
import application.chartWindow.tabPanes.controls.performance.DeviceStreamValidationWindow;
import application.chartWindow.tabPanes.controls.performance.PerformanceControlsWindow;
import application.logging.LogViewerDialog;
import application.mac.MacApplicationMenu;
import application.notification.usb.CheckUSBDevices;
import application.userMessages.UserMessageDialog;

import archive.Archive;
import archive.dsconverter.batchconverter.BatchDataStorageConverterDialog;
import archive.edit.DeleteChannelsDialog_SameProject;

import breaker.controller.ErrorListener;
import breaker.controller.HardwareBreakerController;
import breaker.model.support.BreakerSupport;
import breaker.view.standalone.BreakerOnlyMain;

import calculate.channel.ExpressionChannelDialog;
import calculate.cursors.CalculateAtCursorsDialog;
import calculate.fft.FFTDialog;

import com.elsano.channels.ChannelManager;
import com.elsano.qc.files.DataFileProperties;
import com.elsano.qc.files.sparse.SparseDataStorage;
import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.WebUtilities;
import com.elsano.qc.utils.pairs.OSErrorPair;
import com.elsano.qps.reports.ReportConfigurationDialog;

import csvUtils.importer.recording.csvfile.CSVRecordingImporter;
import csvUtils.importer.recording.csvfiles.CSVsRecordingImporter;
import csvUtils.importer.sparse.CSVSparseDataImporter;

import dataSource.DataFormatVersion;
import dataSource.DataStorage;
import dataSource.DeviceChannels;
import dataSource.LoopRecordingManager;

import deviceUI.ChartMode;
import deviceUI.Device;
import deviceUI.DeviceConfigurationArchive;
import deviceUI.RecordingProperties;
import deviceUI.StreamProperties;

import deviceControl.DeviceCommandInterface;
import deviceControl.DeviceInfoBase;
import deviceControl.DeviceUIController;

import externalInterface.TelnetServer;

import fixtures.Fixture;
import fixtures.FixtureProperties;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import location.WindowLocationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppState;
import properties.ConfigManager;
import properties.StatsGridProperties;

import qis.QISIOServer;
import qis.QISManager;

import device.virtualDevice.ArchivedDevice;
import device.virtualDevice.BreakerMeasureDevice;
import device.virtualDevice.VirtualDevice;

import utils.CommonFiles;
import utils.DebugUtil;
import utils.FileUtils;
import utils.FrameRateMeter;
import utils.stats.CacheConfig;
import utils.stats.CacheStats;

public class qpsMainController {
    private static final Logger LOGGER = LoggerFactory.getLogger(qpsMainController.class);

    //Menu items
    @FXML private Menu subMenuImport;
    @FXML private Menu subMenuExport;
    @FXML private AnchorPane mainAnchorPane;
    @FXML private Pane splitRightPane;
    @FXML private VBox vbLoadingDisplay;
    @FXML private BorderPane mainBorderPane;
    @FXML protected MenuBar tbMenuBar;
    @FXML private MenuItem mnuNew;
    @FXML private MenuItem mnuSave;
    @FXML private MenuItem mnuSaveAndOpen;
    @FXML private MenuItem mnuExportToCSV;
    @FXML private MenuItem mnuIExportCSV_WT;
    @FXML private MenuItem mnuIExportTrace_CS;
    @FXML private MenuItem mnuIExportCSV_CS;
    @FXML private MenuItem mnuIExportReport;
    @FXML private MenuItem mnuIImportCSV_NewRecordingSingleFile;
    @FXML private MenuItem mnuIImportCSV_NewRecordingMultipleFiles;
    @FXML private MenuItem mnuIImportCSV_CustomChs;
    @FXML private MenuItem mnuOpen;
    @FXML private Menu mnuRecentRecordings;
    @FXML private MenuItem mnuPreferences;
    @FXML private MenuItem mnuClose;
    @FXML private Menu mnuWindows;
    @FXML private MenuItem mnuStatsGridWin;
    @FXML private MenuItem mnuQISTerminal;
    @FXML private ImageView ivLoadingImage;
    @FXML private Label ivLoadingLabel;
    /**
     * Directory of the recording most recently opened by openRecordingView. layoutTabs builds its
     * ArchivedDevice from this value, so it stays empty until a recording has been opened.
     */
    private String recordingDirectory = "";
    @FXML private Menu mnuDisplay;
    @FXML private CheckMenuItem hoverHighlightMenuItem;
    @FXML private MenuItem resetTabPositions;
    @FXML private Menu mnuChart;
    @FXML private Menu mnuChartAnnotate;
    @FXML private MenuItem mnuChartAddAnnotation;
    @FXML private MenuItem mnuChartAddComment;
    @FXML private Menu mnuChartScale;
    @FXML private Menu mnuChartZoom;
    @FXML private Menu mnuChartAxis;
    @FXML private Menu mnuTimeline;
    @FXML private Menu mnuTimelineAnnotate;
    @FXML private MenuItem mnuTimelineAddAnnotation;
    @FXML private MenuItem mnuTimelineAddComment;
    @FXML private MenuItem mnuTimelineBetweenTimes;
    @FXML private MenuItem mnuTimelineSaveRegionAs;
    @FXML private MenuItem mnuTimelineExportToCSV;
    @FXML private Menu mnuDevice;
    @FXML private MenuItem mnuDeviceDefaultState;
    @FXML private MenuItem mnuDeviceDefaultFactory;
    @FXML private MenuItem mnuDeviceResetFaults;
    @FXML private MenuItem mnuRecoverDevice;
    @FXML private Menu mnuProperties;
    @FXML private MenuItem mnuDeviceProperties;
    @FXML private MenuItem mnuRecordingProperties;
    @FXML private MenuItem mnuStreamProperties;
    @FXML private Menu toolsMenu;
    @FXML private MenuItem toolsRecordingsConverterMenuItem;
    @FXML private MenuItem toolsImportCSVNewRecordingSingleFileMenuItem;
    @FXML private MenuItem toolsImportCSVNewRecordingMultipleFilesMenuItem;
    @FXML private Menu calculateMenu;
    @FXML private MenuItem calculateAtCursorsMenuItem;
    @FXML private MenuItem expressionChannelMenuItem;
    @FXML private MenuItem calculateDFTMenuItem;
    @FXML private Menu editRecordingMenu;
    @FXML private MenuItem deleteChannelsMenuItem;
    @FXML private MenuItem menuHelpAbout;
    @FXML private MenuItem menuHelpWhatsNew;
    @FXML private MenuItem menuHelpUpdates;
    @FXML private MenuItem menuHelpOpenDocQPSAutomationManual;
    @FXML private MenuItem menuHelpOpenDocCommandReference;
    @FXML private MenuItem mnuRealTimeLogViewer;
    @FXML private MenuItem mnuLogDir;
    @FXML private MenuItem mnuKeyboardShortcuts;
    @FXML private MenuItem debugPerformanceMenuItem;
    @FXML private MenuItem devicePerformanceMenuItem;
    @FXML private MenuItem deviceStreamValidationMenuItem;
    @FXML private Menu debugMenu;

    /**
     * Connection screen instance. initialise creates one with no owner, showCCS creates one owned
     * by the primary stage when the field is null, and the runLater wait loop in showCCS sets it
     * back to null once the screen has closed.
     */
    private CCS ccs = null;
    /**
     * One entry per live device view opened since the last closeWindows. That method shuts each
     * entry's window down and then empties the list.
     */
    private List<TreeDeviceEntry> newDeviceList = new LinkedList<TreeDeviceEntry>();
    /**
     * One entry per archive view opened since the last closeWindows, handled the same way as
     * newDeviceList.
     */
    private List<TreeFileEntry> newArchiveList = new LinkedList<TreeFileEntry>();
    /**
     * Current live device. While it is non-null, openDeviceView, openRecordingView and
     * openBreakerStandaloneWindow shut down its virtual device and send it a close command before
     * switching views. The Device and Properties menu handlers dereference it directly.
     */
    private Device device;
    /**
     * Configuration of the device or recording on display: openDeviceView sets it from the live
     * device's initial configuration, and layoutTabs sets it from the archived device.
     */
    private DeviceConfigurationArchive configArcive;
    private PerformanceControlsWindow performanceControlsWindow;
    private BreakerOnlyMain breakerOnlyMain;
    private QISTerminal qisTerminal;
    private RecentRecordings recentRecordings;
    /**
     * Becomes true when the primary stage fires its shown event, as registered in initialise.
     */
    private boolean isShown = false;
    protected MacApplicationMenu macApplicationMenu;
    private DevicePerformanceControlsWindow devicePerformanceControlsWindow;
    private DeviceStreamValidationWindow deviceStreamValidationWindow;
    /**
     * Last source handed to sourceSelected, kept so restartConnection can replay it after device
     * recovery.
     */
    private SourceInfoBlock lastSourceSelected = null;

    /**
     * Wires the window in a fixed order: the resize listener, then the menus (initMenus also
     * creates recentRecordings and macApplicationMenu, both used later here), then the
     * archive-selection listener, and last the connection screen and the QIS terminal.
     */
    @FXML
    protected void initialise(){
        // Keep the loading display centred when the window is resized.
        ChangeListener<Number> resizeListener = (observable, oldValue, newValue) -> window_SizeChanged();
        // Both dimensions re-centre the loading box through window_SizeChanged.
        mainAnchorPane.widthProperty().addListener(resizeListener);
        mainAnchorPane.heightProperty().addListener(resizeListener);

        // loadingImage visibility
        ivLoadingImage.setVisible(false);
        ivLoadingLabel.setVisible(false);
        // initMenus must run before macApplicationMenu.resetMenuName at the end of this method,
        // because it creates that object.
        initMenus();

        // Listen for a change to the selected archive.
        Globals.selectedArchive.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String qpsRecordingFilePath) {
                // A path to a .qps file is reduced to its parent directory, which is the archive
                // root. For example, rec/run1/run1.qps becomes rec/run1; a directory path without
                // ".qps" is used as it is.
                String archive = qpsRecordingFilePath;
                if (qpsRecordingFilePath != null && archive.contains(".qps")) {
                    File f = new File(qpsRecordingFilePath);
                    archive = f.getParent();
                }
                // Also catches the null this listener writes back at the end, which fires the
                // listener a second time.
                if(archive == null || archive.isEmpty()) return;
                // Clears the delete-on-close flag on the current chart window's stream source
                // before newArchiveSelected closes that window.
                if(Globals.chartWindowClass != null) {
                    ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
                    chartWindowController.getStreamSource().setDeleteOnClose(false);
                }

                // Passes the path exactly as received, the .qps file itself when one was given,
                // not the parent directory derived above.
                Archive.checkAndConvertOldRecording(new File(qpsRecordingFilePath));

                newArchiveSelected(archive);
                // Resetting to null means a later selection of the same path is still a change and
                // fires this listener again.
                Globals.selectedArchive.set(null);
                if (recentRecordings != null) {
                    // The recent-recordings list stores full .qps file paths. A directory such as
                    // /data/run1 becomes /data/run1/run1.qps, built from its last path segment. A
                    // path ending in the separator fails the length check and is stored unchanged.
                    String recording = archive;
                    if (!recording.contains(".qps")) {
                        int dirIndex = recording.lastIndexOf(File.separator);
                        if (dirIndex != -1 && dirIndex < recording.length() - 1) {
                            // Add a full recording name ie part\subpart\part.qps
                            String recordingName = recording.substring(dirIndex + 1);
                            recording = recording + File.separator + recordingName + ".qps";
                        }
                    }
                    recentRecordings.add(recording);
                    recentRecordings.updateMenu();
                }
            }
        });

        // Because ccs is now non-null, the showCCS call below reuses this owner-less screen
        // instead of creating one owned by the primary stage.
        ccs = new CCS(null, CCSData.getInstance());

        // If we have not specified the hide CCS command line flag then go ahead and show the CCS
        if ((!Globals.hideCCS)) {
            CCSData.getInstance().launchType = CCSData.LaunchType.MAIN;
            showCCS();
        }

        // Set the primary stage shown property.
        Globals.primaryStage.setOnShown( (event) -> isShown = true);
        // Created after showCCS. The QIS terminal menu handler reads this field only when the item
        // is clicked.
        qisTerminal = new QISTerminal(mnuQISTerminal);
        macApplicationMenu.resetMenuName();
    }

    /**
     * Switches the window to the archive at the given directory. It closes every open window,
     * pauses 100 ms, registers a new TreeFileEntry so a later closeWindows can shut its window,
     * sets the title to the app name, the version and the archive path, and opens the recording
     * view.
     */
    private void newArchiveSelected(String newArchive) {
        closeWindows();

        // Short pause after closing the previous windows.
        try {
            // Blocks the calling thread for 100 ms. An interruption is only logged and the open
            // continues.
            Thread.sleep(100);
        } catch ( InterruptedException e1) {
            LOGGER.error("Interrupted during new archive selected", e1);
        }

        TreeFileEntry tfe = new TreeFileEntry(newArchive);
        newArchiveList.add(tfe);
        Globals.windowTitleBase = AppVersion.getAppName() + " " + AppVersion.getQualifiedAppVersion() + " : " + newArchive;
        Globals.primaryStage.setTitle(Globals.windowTitleBase);

        openRecordingView(tfe);
    }

    /**
     * Display the common connection screen on top of the main application window asking the user
     * what type of source they would like to display.
     */
    public void showCCS() {
        // Clear the CCS data before displaying to get rid of any old data.
        CCSData.getInstance().clear();
        // Create a new CCS if there is none.
        if (ccs == null){
            // Owned by the primary stage, so the modal screen stays above the main window.
            ccs = new CCS(Globals.primaryStage, CCSData.getInstance());
        }

        // Command line arguments triggered connection at startup. `-open` takes precedence over `-connect`.
        if (CommandLineArgs.getInstance().contains_open()) {
            if (CommandLineArgs.getInstance().isValidOpen()) {
                // A failed open is reported on standard error only. No dialog is shown.
                boolean openOK = CommandLineArgs.getInstance().openArchive();
                if (!openOK) {
                    System.err.println("Error opening file.");
                }
            } else {
                System.err.println("Invalid path and file specified with the -open command line argument.");
            }
            CommandLineArgs.getInstance().setContainsOpen(false); // CommandLineArgs is a singleton, so reset the flag once handled.
        } else if (CommandLineArgs.getInstance().contains_connect()) {
            if (CommandLineArgs.getInstance().isValidConnect()) {
                // The connect request waits for the QIS IO server to report ready, so an early
                // command-line connect does not reach the server before it can accept it.
                QISManager.getInstance().getQISIOServerReadyFuture().thenRun(
                        () -> {
                            final String connectDeviceString = CommandLineArgs.getInstance().getConnectDeviceString();
                            // Writing an empty string before the device string makes the second
                            // write differ from the previous value even when the same device is
                            // requested again.
                            Globals.STREAM_CONTROL_PROPERTIES.setConnectedDevice("");
                            Globals.STREAM_CONTROL_PROPERTIES.setConnectedDevice(connectDeviceString);
                            CommandLineArgs.getInstance().setContainsConnect(false); // CommandLineArgs is a singleton, so reset the flag once handled.
                            CommandLineArgs.getInstance().setConnectDeviceString("");
                        }
                );
            } else {
                System.err.println("Invalid device connection string specified with the -connect command line argument.");
            }

        } else {
            // Normal path: check for a newer version, clear user messages, check USB devices, then
            // run the modal screen until the user has made an accepted choice.
            AppVersionChecker versionChecker = new AppVersionChecker(this);
            versionChecker.checkLatestVersion();
            // Clear all user messages when the CCS is shown. User messages have popup dialogs for information, warnings, and critical faults.
            UserMessageDialog.getInstance().clearAll();
            CheckUSBDevices checkUSBDevices = new CheckUSBDevices();
            checkUSBDevices.check();
            connectionVerification();
        }

        // Runs later on the JavaFX thread and polls every 100 ms until the connection screen is no
        // longer showing. It then applies the user's choice through checkCCSData and drops the
        // screen, so the next showCCS builds a new one.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                boolean quit = false;
                while (!quit) {
                    if (ccs != null) {
                        quit = !ccs.isShowing();
                    }
                    //If there is still a win and it's showing, wait till it's gone
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                checkCCSData();
                ccs = null;
            }
        });
    }

    /**
     * Shows the connection screen modally until its result is valid or the user agrees to connect
     * despite a failure. FAIL and CONNECTION_ERROR produce the same dialog text and TIMEOUT has
     * its own. PAST_FAIL or any other unlisted result returns at once, with no dialog, and leaves
     * the choices as the screen left them.
     */
    private void connectionVerification() {
        boolean keepValidating = true;
        while (keepValidating) {
            ConnectionVerification validLaunch = ccs.showModal();
            if (validLaunch.isValid()) {
                keepValidating = false;
                continue;
            }

            String errorMsg = validLaunch.getErrorMessage();
            ConnectionVerification.Verification verification = validLaunch.getVerification();
            String contentTitle;
            String contentText;
            if (verification == ConnectionVerification.Verification.FAIL) {
                contentTitle = "Device Error";
                contentText = "This device has failed a verification test.\nFault message:\n" + errorMsg + "\n" + "Do you still want to connect?";
            } else if (verification == ConnectionVerification.Verification.PAST_FAIL) {
                return;
            } else if (verification == ConnectionVerification.Verification.TIMEOUT) {
                contentTitle = "Connection Timeout";
                contentText = "The device did not respond to commands.\n";
                contentText += "Do you still want to connect?";
            } else if (verification == ConnectionVerification.Verification.CONNECTION_ERROR) {
                contentTitle = "Device Error";
                contentText = "This device has failed a verification test.\nFault message:\n" + errorMsg + "\n" + "Do you still want to connect?";
            } else {
                // unknown verification result
                return;
            }

            // NO is made the default button, so pressing Enter declines the risky connection
            // instead of accepting it.
            Alert alert = new Alert(Alert.AlertType.ERROR, contentText, ButtonType.YES, ButtonType.NO);
            Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
            yesButton.setDefaultButton(false);
            Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
            noButton.setDefaultButton(true);
            alert.initOwner(ccs.getStage());
            alert.setTitle(contentTitle);
            alert.setHeaderText("Error found while establishing a connection");
            // Brings the alert's window to the front on showing, so it is not hidden behind the
            // modal connection screen that owns it.
            alert.setOnShown((event) -> {
                ((Stage)(alert.getDialogPane().getScene().getWindow())).toFront();
            });

            Optional<ButtonType> userSelection = alert.showAndWait();
            ButtonType selection = userSelection.get();
            // YES keeps the failing choice and ends the loop. Any other answer clears the
            // recording, both device strings and the connection type, and the loop shows the
            // screen again.
            if (ButtonType.YES.equals(selection)) {
                keepValidating = false;
            } else {
                CCSData.getInstance().recording = null;
                Globals.STREAM_CONTROL_PROPERTIES.setUserDeviceString(null);
                Globals.STREAM_CONTROL_PROPERTIES.setRawDeviceString(null);
                CCSData.getInstance().setConnectionType(null);
            }
        }
    }

    public boolean getIsShown() {
        return isShown;
    }

    public MenuBar getTbMenuBar() {
        return tbMenuBar;
    }

    public CCS getCCS() {
        return ccs;
    }

    /**
     * Applies the connection screen's outcome. If neither the screen nor the app asked to exit, it
     * builds a SourceInfoBlock from the blocking QIS server, the chosen recording, the user and
     * raw device strings and any standalone breaker support, and passes it to sourceSelected.
     */
    public void checkCCSData(){
        // Check to see if the data in the common connection screen was cancelled.
        if ((CCSData.getInstance().exitRequested == false) && (Globals.exitRequested == false)) {
            // Get the source blocks that have information for the selected source and set the controller for displaying the selected data.
            sourceSelected(new SourceInfoBlock(QISManager.getInstance().getQISIOServerBlocking(),
                    CCSData.getInstance().recording,
                    Globals.STREAM_CONTROL_PROPERTIES.getUserDeviceString(),
                    Globals.STREAM_CONTROL_PROPERTIES.getRawDeviceString(),
                    Globals.standaloneBreakerSupport));
        } else {
            // An exit from the screen before the main window was ever shown ends the application.
            // If the main window is already visible, the cancel just returns to the current view.
            if (Globals.primaryStage.isShowing() == false) {
                Globals.exitRequested = true;
                shutdown();
            }
        }
    }

    public MacApplicationMenu getMacApplicationMenu() { return macApplicationMenu; }

    /**
     * Opens the view for a chosen source. With no raw device string it only shows the main stage.
     * Otherwise it closes previous windows, sets the title base from the user device string, and
     * picks one of three paths: no breaker support gives a normal device view, breaker support
     * with a measurement stream gives a device view flagged as a breaker-measure device, and
     * breaker support without one gives the standalone breaker window.
     */
    public void sourceSelected(SourceInfoBlock sib){
        if (sib.deviceRaw != null){

            // Allow the main window to be shown when a required source is selected.
            BreakerSupport standaloneBreakerSupport = sib.standaloneBreakerSupport;
            boolean supportsBreakerMeasurementStream = false;

            if (standaloneBreakerSupport != null) {
                // True when any breaker measurement has a type other than "selfvoltage" (case
                // ignored). For example, a list holding only a selfvoltage measurement gives
                // false, so the breaker window opens on its own and the main stage stays hidden.
                supportsBreakerMeasurementStream = standaloneBreakerSupport.getMeasurementsAsList().stream().anyMatch( measurement -> !measurement.getType().equalsIgnoreCase("selfvoltage"));
            }

            if (standaloneBreakerSupport == null || supportsBreakerMeasurementStream) {
                Globals.primaryStage.show();
                UserMessageDialog.bringToFrontIfShowing();
            }

            closeWindows();

            // Short pause after closing the previous windows.
            try {
                Thread.sleep(100);
            } catch ( InterruptedException e1) {
                LOGGER.error("Interrupted during source selected",e1);
            }

            // windowTitleBase is updated on every device path, but the stage title is set only on
            // the two device-view paths below.
            Globals.windowTitleBase = AppVersion.getAppName() + " " + AppVersion.getQualifiedAppVersion() + " : " + sib.deviceUser;

            if (standaloneBreakerSupport == null) {
                TreeDeviceEntry tde = new TreeDeviceEntry(sib.deviceRaw, sib.deviceUser);
                newDeviceList.add(tde);
                Globals.primaryStage.setTitle(Globals.windowTitleBase);

                openDeviceView(tde);
            } else if (supportsBreakerMeasurementStream) {
                Globals.primaryStage.setTitle(Globals.windowTitleBase);
                TreeDeviceEntry tde = new TreeDeviceEntry(sib.deviceRaw, sib.deviceUser);
                tde.isBreakerMeasureDevice = true;
                tde.standaloneBreakerSupport = standaloneBreakerSupport;
                newDeviceList.add(tde);
                openDeviceView(tde);
            } else {
                openBreakerStandaloneWindow(sib.qisIO, sib.deviceRaw, standaloneBreakerSupport);
            }
        } else {
            // If a required source was not selected then we need to show the main window.
            Globals.primaryStage.show();
            UserMessageDialog.bringToFrontIfShowing();
        }
        // Stored even when no device was chosen, so a later restartConnection replays this same
        // block.
        lastSourceSelected = sib;
        WhatsNewWindow.showWhatsNewNotification();
    }

    /**
     * Passed as the completion callback to device recovery in initMenus, so the last chosen source
     * is reopened once recovery finishes. Does nothing before any source has been selected.
     */
    private void restartConnection() {
        if(lastSourceSelected != null) {
            sourceSelected(lastSourceSelected);
        }
    }

    /**
     * Centres the loading box in the anchor pane. For example, an 800-wide pane with a 200-wide
     * box gives layoutX = 400 - 100 = 300.
     */
    private void window_SizeChanged() {
        double centreX = mainAnchorPane.getWidth() / 2;
        double centreY = mainAnchorPane.getHeight() / 2;
        double halfTotalWidth = vbLoadingDisplay.getBoundsInParent().getWidth() / 2;
        double halfTotalHeight = vbLoadingDisplay.getBoundsInParent().getHeight() / 2;
        vbLoadingDisplay.setLayoutX(centreX - halfTotalWidth);
        vbLoadingDisplay.setLayoutY(centreY - halfTotalHeight);
    }

    // Starts the frame rate meter
    private void buildFPSTimer() {
        FrameRateMeter.startFrameRateMeter();
    }

    /**
     * Ordered so recording is stopped before configuration and cache stats are saved, and windows
     * are closed last. System.exit then ends the JVM, so nothing after this call in a caller runs
     * normally.
     */
    public void shutdown(){
        AppState.getInstance().setToComplete(AppState.AppPhase.SHUTTING_DOWN);
        LOGGER.info("QPS is shutting down");
        Globals.STREAM_CONTROL_PROPERTIES.onToggleRecording(false, false);
        saveConfiguration();
        saveCacheStatsRange();
        closeWindows();
        System.exit(0); // ensure all threads are stopped
    }

    /**
     * Stops the telnet server, saves configuration, and sends the device close command before
     * stopping QIS, because that command travels through the QIS server. Only then does it stop
     * file deletion and exit JavaFX.
     */
    public void doShutdownTasks() {
        TelnetServer.shutdown();
        ConfigManager.getInstance().save();
        closeConnection();
        shutdownQIS();
        FileDeletionManager.getInstance().shutdown();
        Platform.exit();
    }

    /**
     * Returns true when the device answers the "close" command with a non-empty response flagged
     * as a success. It also returns true when QIS is not connected, since there is then nothing to
     * close. With no device it returns false without sending anything.
     */
    public boolean closeConnection() {
        boolean disconnected = false;

        if (device != null) {
            boolean isQisConnected = QISManager.getInstance().isServerConnected();
            if (!isQisConnected) {
                return true;
            }
            final DeviceResponseObject devResObj = ExecuteCommand.executeCommand(device.getVirtualDevice(), "close");
            if (devResObj.rawDeviceResponse != null && !devResObj.rawDeviceResponse.isEmpty()) {
                if (devResObj.isSUCCESS) disconnected = true;
                // Only the first response line is logged.
                String msg = "Closing connection; Cmd: " + devResObj.command + ", Res: " + devResObj.rawDeviceResponse.getFirst();
                LOGGER.debug(msg);
            }
        }
        return disconnected;
    }

    public void shutdownQIS(){
        if(qisTerminal != null) qisTerminal.shutdown();
        QISManager.getInstance().stop();
    }

    /**
     * Each chart window's shutdown returns its persistent data, which is stored back on its entry
     * before the lists are emptied. The auxiliary windows are shut down and their fields nulled,
     * so setupDebugMenu and openBreakerStandaloneWindow build fresh ones next time.
     */
    public void closeWindows(){
        for(TreeDeviceEntry te : newDeviceList){
            if(te.win != null)
                te.chartWindowPersistentData = te.win.shutdown();
        }
        newDeviceList.clear();
        for(TreeFileEntry te : newArchiveList) {
            if(te.win != null)
                te.chartWindowPersistentData = te.win.shutdown();
        }
        newArchiveList.clear();
        if (performanceControlsWindow != null){
            performanceControlsWindow.shutdown();
            performanceControlsWindow = null;
        }
        if (devicePerformanceControlsWindow != null) {
            devicePerformanceControlsWindow.onShutdown();
            devicePerformanceControlsWindow = null;
        }
        if (deviceStreamValidationWindow != null) {
            deviceStreamValidationWindow.onShutdown();
            deviceStreamValidationWindow = null;
        }
        if (breakerOnlyMain != null) {
            breakerOnlyMain.close();
            breakerOnlyMain = null;
        }
    }

    protected void saveConfiguration() {
        ConfigManager.getInstance().save();
    }

    protected void saveCacheStatsRange() {
        // The cache stats range file is written only while cache statistics are enabled.
        // openDeviceView turns them off on each connect.
        if (CacheStats.getInstance().isEnabled()) {
            CacheStats.getInstance().saveCacheStatsRangeFile();
        }
    }

    /**
     * Attaches a handler to every menu item. Handlers that use Globals.saveClass, exportToCSVClass
     * or timelineMenuClass do nothing while that global is null, while the Device, Properties and
     * Calculate handlers dereference the current device or chart window directly and depend on
     * those items being enabled only in a matching view.
     */
    private void initMenus(){
        macApplicationMenu = new MacApplicationMenu(this);
        macApplicationMenu.initialiseMenu();

        //////////////
        // Recording
        //////////////
        mnuNew.setOnAction(event -> {
            // Marks the screen as opened for a new connection, as opposed to the MAIN launch set
            // at start-up.
            CCSData.getInstance().launchType = CCSData.LaunchType.NEW_CONNECTION;
            showCCS();
        });

        mnuSave.setOnAction(event -> {
            if(Globals.saveClass != null) {
                // saveAllData returns the saved recording's path, or null when nothing was saved.
                // Only a non-null path is added to the recent list.
                final String savedRec = Globals.saveClass.saveAllData();

                if (savedRec != null && recentRecordings != null) {
                    recentRecordings.add(savedRec);
                    recentRecordings.updateMenu();
                }
            }
        });

        mnuSaveAndOpen.setOnAction(e -> {
            if(Globals.saveClass != null) Globals.saveClass.saveAndOpen();
        });

        mnuIExportCSV_WT.setOnAction(event -> {
            if(Globals.exportToCSVClass != null) Globals.exportToCSVClass.exportAllToCSV();
        });

        mnuIExportTrace_CS.setOnAction(event -> {
            if(Globals.timelineMenuClass != null) Globals.timelineMenuClass.saveTimelineRangeAction();
        });

        mnuIExportCSV_CS.setOnAction(event -> {
            if(Globals.timelineMenuClass != null) Globals.timelineMenuClass.exportTimelineRangeAction();
        });

        mnuIImportCSV_NewRecordingSingleFile.setOnAction( event -> {
            CSVRecordingImporter csvImporter = new CSVRecordingImporter();
            csvImporter.show();
        });

        mnuIImportCSV_NewRecordingMultipleFiles.setOnAction( event -> {
            CSVsRecordingImporter csvImporter = new CSVsRecordingImporter();
            csvImporter.show();
        });

        mnuIImportCSV_CustomChs.setOnAction(event -> {
            CSVSparseDataImporter csvSparseDataImporter = new CSVSparseDataImporter();
            csvSparseDataImporter.show();
        });

        mnuIExportReport.setOnAction(event -> new ReportConfigurationDialog(Globals.primaryStage).show());

        mnuOpen.setOnAction(e -> {
            // Returns the opened recording's path, or null if the user cancelled.
            final String openedRec = Archive.selectArchive(Globals.primaryStage,true);

            if (openedRec != null && recentRecordings != null) {
                recentRecordings.add(openedRec);
                recentRecordings.updateMenu();
            }
        });
        // Created after the Save and Open handlers, which null-check it. Those handlers run only
        // on a click, by which time it exists.
        recentRecordings = new RecentRecordings(mnuRecentRecordings, true, Globals.primaryStage);
        // Recent Recording is ready now.
        mnuRecentRecordings.setVisible(true);

        ////////////
        // Configuration
        ////////////
        mnuPreferences.setOnAction(e -> {
            PreferencesWindow.showWindow();
        });

        mnuClose.setOnAction((t) -> {
            // Save stage properties to the properties file.
            ConfigManager.getInstance().getAppConfigManager().setClosingWindowProperties(Globals.primaryStage);

            Stage ourStage = Globals.primaryStage;
            shutdown();
            ourStage.close();
        });

        //////////
        // Windows
        //////////
        Globals.mnuStatsGridWin = mnuStatsGridWin;

        mnuQISTerminal.setOnAction( event -> qisTerminal.show());

        ////////
        // Display
        ////////
        Globals.mnuDisplayChart = mnuChart;
        Globals.mnuDisplayTimeline = mnuTimeline;
        // The manager is constructed and wired here and not kept in a field.
        DisplayMenuManager displayMenuManager = new DisplayMenuManager(
                mnuDisplay,
                mnuChartAddAnnotation,mnuChartAddComment,
                mnuChartScale,mnuChartZoom,mnuChartAxis,
                mnuTimelineAddAnnotation, mnuTimelineAddComment, mnuTimelineBetweenTimes, mnuTimelineSaveRegionAs, mnuTimelineExportToCSV,
                hoverHighlightMenuItem, resetTabPositions
        );

        ////////
        // Device
        ////////
        mnuDeviceDefaultState.setOnAction(e -> device.resetToDefaultState());
        mnuDeviceDefaultFactory.setOnAction(e -> device.resetToFactoryState());
        mnuDeviceResetFaults.setOnAction(event -> {
            ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
            // Needs a chart window, which exists only in a view. openDeviceView enables this item
            // and openRecordingView disables it.
            ResetFaults resetFaults = new ResetFaults(chartWindowController, chartWindowController.getStreamSource());
            resetFaults.handle();
        });
        mnuRecoverDevice.setOnAction(event->{
            DeviceRecover deviceRecover=new DeviceRecover(Globals.primaryStage);
            // Recovers the device by its raw name. Once recovery completes, restartConnection
            // reopens the last selected source.
            deviceRecover.onRecoverDevice(false, getDevice().getVirtualDevice().getDeviceConnection().getRawDeviceName(), () -> restartConnection());
        });

        ////////
        // Properties
        ////////
        mnuDeviceProperties.setOnAction(e -> device.deviceProperties());
        mnuRecordingProperties.setOnAction(e ->{
            ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;

            RecordingProperties recordingProperties = new RecordingProperties(chartWindowController);
            recordingProperties.show();
        });

        mnuStreamProperties.setOnAction(e->{
            ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
            StreamProperties streamProperties = new StreamProperties(chartWindowController);
            streamProperties.show();
        });

        ///////////
        // Tools
        //////////
        toolsRecordingsConverterMenuItem.setOnAction(e -> {
            BatchDataStorageConverterDialog batchConverter = new BatchDataStorageConverterDialog();
            batchConverter.show();
        });

        toolsImportCSVNewRecordingSingleFileMenuItem.setOnAction( e -> {
            CSVRecordingImporter csvImporter = new CSVRecordingImporter();
            csvImporter.show();
        });

        toolsImportCSVNewRecordingMultipleFilesMenuItem.setOnAction( e -> {
            CSVsRecordingImporter csvImporter = new CSVsRecordingImporter();
            csvImporter.show();
        });

        ////////////
        // Calculate
        ////////////
        //  Not show unless debugging is on.
        if (!DebugUtil.isShowDevTools()) {
            calculateMenu.setVisible(false);
            editRecordingMenu.setVisible(false);
        }

        calculateAtCursorsMenuItem.setOnAction(e -> {
            ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
            ChannelManager channelManager = chartWindowController.getChannelManager();
            DeviceChannels deviceChannels = channelManager.getDeviceChannels();
            ObservableList<ChannelInfoRecord> deviceChannelsList = deviceChannels.getObservableList();
            // The ArrayList copy hands the dialog a list that later changes to the observable
            // channel list do not alter.
            List<ChannelInfoRecord> channels = new ArrayList<>(deviceChannelsList);

            CalculateAtCursorsDialog calculateAtCursorsDialog = new CalculateAtCursorsDialog(channels);
            calculateAtCursorsDialog.show();
        });

        expressionChannelMenuItem.setOnAction(e -> {

            ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
            ChannelManager channelManager = chartWindowController.getChannelManager();
            DeviceChannels deviceChannels = channelManager.getDeviceChannels();
            ObservableList<ChannelInfoRecord> deviceChannelsList = deviceChannels.getObservableList();
            List<ChannelInfoRecord> channels = new ArrayList<>(deviceChannelsList);

            ExpressionChannelDialog expressionChannelDialog = new ExpressionChannelDialog(channels);
            expressionChannelDialog.show();
        });

        calculateDFTMenuItem.setOnAction( e -> {
            ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
            ChannelManager channelManager = chartWindowController.getChannelManager();
            DeviceChannels deviceChannels = channelManager.getDeviceChannels();
            ObservableList<ChannelInfoRecord> deviceChannelsList = deviceChannels.getObservableList();
            List<ChannelInfoRecord> channels = new ArrayList<>(deviceChannelsList);

            FFTDialog fftDialog = new FFTDialog(channels);
            fftDialog.show();
        });

        deleteChannelsMenuItem.setOnAction(e -> {
            DeleteChannelsDialog_SameProject deleteChannelsDialog = new DeleteChannelsDialog_SameProject();
            deleteChannelsDialog.show();
        });

        ////////
        // Help
        ////////
        menuHelpAbout.setOnAction((t) -> AboutDialog.showWindow());
        menuHelpWhatsNew.setOnAction(
                (event) -> WhatsNewWindow.showWindow()
        );
        // Opens the online manual in the system browser. On failure the error text is split at its
        // first colon into dialog header and body; for example, "Browser error: not found" gives
        // header "Browser error" and body "not found".
        menuHelpOpenDocQPSAutomationManual.setOnAction(event -> {
            String browserURLDocumentation = "https://vendor.example/file/user-manual";
            OSErrorPair<Boolean> response = WebUtilities.startBrowser(browserURLDocumentation);
            if (response.isError()) {
                String responseError = response.getQ();
                String header = responseError.substring(0, responseError.indexOf(":")).trim();
                String content = responseError.substring(responseError.indexOf(":") + 1).trim();
                UserMessageDialog.showInfo(header, content);
            }
        });
        menuHelpOpenDocCommandReference.setOnAction(event -> {
            try {
                // The command reference is a local HTML file in the application directory, opened
                // as a file URL.
                String htmlPath = CommonFiles.getApplicationDirectoryPath();
                htmlPath += File.separator + "qps-command-reference.html";
                String file = new File(htmlPath).toURI().toURL().toString();
                OSErrorPair<Boolean> response = WebUtilities.startBrowser(file);
                if (response.isError()) {
                    String responseError = response.getQ();
                    String header = responseError.substring(0, responseError.indexOf(":")).trim();
                    String content = responseError.substring(responseError.indexOf(":") + 1).trim();
                    UserMessageDialog.showInfo(header, content);
                }
            } catch (MalformedURLException e) {
                // A path that cannot be turned into a URL is rethrown unchecked, so the click
                // handler fails instead of silently doing nothing.
                throw new RuntimeException(e);
            }
        });
        menuHelpUpdates.setOnAction(t -> CheckForUpdatesDialog.showWindow());
        mnuRealTimeLogViewer.setOnAction(e -> LogViewerDialog.showWindow());
        mnuLogDir.setOnAction((event) -> FileUtils.openLogDirectoryInExplorer());

        // Keyboard Shortcuts
        mnuKeyboardShortcuts.setOnAction((e)-> new KeyboardShortcutsDialog().show());
    }
    /**
     * Removes every menu disable binding that either view sets up. JavaFX throws when setDisable
     * is called on a bound property, so both views call this before setting or rebinding the
     * disable states.
     */
    private void removeMenuItemBinds() {
        mnuSave.disableProperty().unbind();
        mnuSaveAndOpen.disableProperty().unbind();
        mnuStatsGridWin.disableProperty().unbind();
        mnuExportToCSV.disableProperty().unbind();
        mnuIExportCSV_WT.disableProperty().unbind();
        mnuIExportTrace_CS.disableProperty().unbind();
        mnuIExportCSV_CS.disableProperty().unbind();
        mnuIImportCSV_CustomChs.disableProperty().unbind();
        mnuNew.disableProperty().unbind();
        mnuOpen.disableProperty().unbind();
        subMenuExport.disableProperty().unbind();
        subMenuImport.disableProperty().unbind();
        calculateMenu.disableProperty().unbind();
        calculateAtCursorsMenuItem.disableProperty().unbind();
        expressionChannelMenuItem.disableProperty().unbind();
        calculateDFTMenuItem.disableProperty().unbind();
        deleteChannelsMenuItem.disableProperty().unbind();
    }

    // Returns the XML data for this device
    private String getLiveConfigurationXML(DeviceCommandInterface deviceCommandInterface, DeviceInfoBase dib) {
        String retVal = null;

        // Get the XML data using the config:supports? command.
        String rawDeviceName = dib.getRawDeviceName();
        if (rawDeviceName != null) {
            CmdStruct cmd = new CmdStruct();
            cmd.command = dib.getRawDeviceName() + " config:supports?";
            deviceCommandInterface.executeCommand(cmd);
            if (cmd.response.size() > 2) {
                StringBuilder sb = new StringBuilder();
                //If the first line doesn't already look like an xml header, add one
                if(!cmd.response.getFirst().contains("<?")){
                    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
                }
                for (int i = 0; i < cmd.response.size() - 1; i++) {
                    sb.append(cmd.response.get(i));
                }

                retVal = sb.toString();
            }

            // Logs a one-line summary even when no XML was built, in which case every field reads
            // N/A.
            String summaryString = getConfigSupportsSummaryString(cmd.command, retVal != null ? retVal : "");
            LOGGER.debug(summaryString);
        }

        return retVal;
    }

    /**
     * Builds a log line from the first Class, Part and FwVersion elements in the response, each
     * matched non-greedily and trimmed, with N/A for any missing element. For example, a reply
     * holding only a Class of X gives "Cmd: c, Res: Device: X - Part: N/A - FwVersion: N/A". The
     * trailing " ..." is added only when FwVersion is found.
     */
    private String getConfigSupportsSummaryString(String command, String response) {
        StringBuilder builder = new StringBuilder("Cmd: " + command + ", Res: ");

        Pattern classPattern = Pattern.compile("<Class>(?<value>.*?)</Class>");
        Matcher classMatcher = classPattern.matcher(response);
        if (classMatcher.find()) {
            String value = classMatcher.group("value").trim();
            builder.append("Device: ").append(value);
        } else {
            builder.append("Device: N/A");
        }

        Pattern partPattern = Pattern.compile("<Part>(?<value>.*?)</Part>");
        Matcher partMatcher = partPattern.matcher(response);
        if (partMatcher.find()) {
            String value = partMatcher.group("value").trim();
            builder.append(" - Part: ").append(value);
        } else {
            builder.append(" - Part: N/A");
        }

        Pattern fwVersionPattern = Pattern.compile("<FwVersion>(?<value>.*?)</FwVersion>");
        Matcher fwVersionMatcher = fwVersionPattern.matcher(response);
        if (fwVersionMatcher.find()) {
            String value = fwVersionMatcher.group("value").trim();
            builder.append(" - FwVersion: ").append(value).append(" ...");
        } else {
            builder.append(" - FwVersion: N/A");
        }

        return builder.toString();
    }
    public Device getDevice(){
        return device;
    }
    /**
     * Replaces the device object only. No connection is opened or closed here.
     */
    public void createDevice(VirtualDevice virtualDevice) {
        device = new Device(virtualDevice);
    }
    /**
     * Lets other code switch the Stream Properties menu item off or on.
     * isStreamPropertiesMenuEnabled reads back the same state.
     */
    public void mnuStreamProperties(boolean disable) {
        mnuStreamProperties.setDisable(disable);
    }
    public boolean isStreamPropertiesMenuEnabled() {
        return !mnuStreamProperties.isDisable();
    }

    /**
     * Gives an entry persistent data only when it has none, so a window recreated from an existing
     * entry keeps its data. New data gets its own StatsGridProperties, filled by deepCopy from the
     * user's configured properties instead of sharing that object.
     */
    private void checkPersistentData(TreeBaseEntry tbe){
        //Set up the persistent data for recreated windows
        if(tbe.chartWindowPersistentData == null){
            tbe.chartWindowPersistentData = new ChartWindowPersistentData();
            StatsGridProperties statsGridProperties = new StatsGridProperties();
            statsGridProperties.deepCopy(ConfigManager.getInstance().getUserConfigManager().getStatsGridConfigManager().getStatsGridProperties());
            tbe.chartWindowPersistentData.setStatsGridProperties(statsGridProperties);
        }
    }
    /**
     * Opens a live device view. It records the state change (an archive-related previous state
     * becomes CHANGING_ARCHIVE_TO_CONNECTION, and an existing device makes it
     * CHANGING_CONNECTION), shuts down any existing device, and, when the entry has no window yet,
     * builds the window, device and menu bindings.
     */
    private void openDeviceView(TreeDeviceEntry tde){
        AppState.getInstance().setToDeviceView();

        QPSStateChange qpsStateChange = QPSStateChange.NEW_CONNECTION;
        if(!Globals.qpsStateChange.isInitial()){
            if(Globals.qpsStateChange.isChangingArchive() || Globals.qpsStateChange.isNewArchive()
                    || Globals.qpsStateChange.isChangingFromConnectionToArchive()) {
                qpsStateChange = QPSStateChange.CHANGING_ARCHIVE_TO_CONNECTION;
                Globals.qpsStateChange = QPSStateChange.CHANGING_ARCHIVE_TO_CONNECTION;
            }
        }
        if(device!=null){
            qpsStateChange=QPSStateChange.CHANGING_CONNECTION;
            Globals.qpsStateChange = QPSStateChange.CHANGING_CONNECTION;
            VirtualDevice virtualDevice = device.getVirtualDevice();
            virtualDevice.shutdown();
            closeConnection();
        }

        if (tde.win == null) {

            // Both the controller and, through getLiveConfigurationXML, the virtual device's
            // configuration use the blocking QIS server, which waits until the server is
            // available.
            DeviceUIController deviceUIController = new DeviceUIController(QISManager.getInstance().getQISIOServerBlocking());
            VirtualDevice virtualDevice = createVirtualDevice(tde, deviceUIController);
            //Set up the persistent data for recreated windows
            checkPersistentData(tde);
            tde.win = new ChartWindow(tde, tde.chartWindowPersistentData);
            ChartWindowController chartWindowController = tde.win.getChartWindowController();

            // Order matters: the device and its configuration are built before the archive config
            // is read from it, and the virtual device is handed to the chart controller before
            // that device lays out the tabs.
            device = new Device(virtualDevice);
            device.getDeviceConfiguration().build(device.addPower());
            setArchiveConfig(device.getInitialConfig());
            chartWindowController.setVirtualDevice(virtualDevice);
            virtualDevice.layoutChartWindowTabs(chartWindowController);
            mainBorderPane.setCenter(tde.win.pane);
            mainBorderPane.layout();

            removeMenuItemBinds();

            // Save, Save and Open, Export and Calculate follow canSave, so they enable and disable
            // with the save handler's state.
            if (Globals.saveClass != null) {
                mnuSave.disableProperty().bind(Globals.saveClass.canSave());
                mnuSaveAndOpen.disableProperty().bind(Globals.saveClass.canSave());
                subMenuExport.disableProperty().bind(Globals.saveClass.canSave());
                calculateMenu.disableProperty().bind(Globals.saveClass.canSave());
            }
            mnuStatsGridWin.disableProperty().unbind();
            mnuIExportCSV_WT.disableProperty().unbind();
            mnuIExportTrace_CS.disableProperty().unbind();
            mnuIExportCSV_CS.disableProperty().unbind();
            mnuIImportCSV_NewRecordingSingleFile.setDisable(false);
            mnuIImportCSV_NewRecordingMultipleFiles.setDisable(false);
            mnuIImportCSV_CustomChs.disableProperty().unbind();

            calculateAtCursorsMenuItem.disableProperty().unbind();
            expressionChannelMenuItem.disableProperty().unbind();
            calculateDFTMenuItem.disableProperty().unbind();
            deleteChannelsMenuItem.disableProperty().unbind();

            mnuStatsGridWin.setDisable(true); //after binds in case bound false
            mnuIExportCSV_WT.setDisable(true);
            mnuIExportTrace_CS.setDisable(true);
            mnuIExportCSV_CS.setDisable(true);
            mnuIImportCSV_CustomChs.setDisable(true);
            calculateAtCursorsMenuItem.setDisable(true);
            expressionChannelMenuItem.setDisable(true);
            calculateDFTMenuItem.setDisable(true);
            deleteChannelsMenuItem.setDisable(true);
            if (Globals.exportToCSVClass != null) {
                // The global CSV-export flag follows this item's disable state, and that state
                // itself is bound on the next line to the absence of chart data. Export, import,
                // stats grid and calculate items therefore enable once data is available.
                Globals.csvExportDisabledProperty.bind(mnuIExportCSV_WT.disableProperty());
                mnuIExportCSV_WT.disableProperty().bind(Globals.streamingInterfaceClass.getIsChartDataAvailableProperty().not());
                mnuIExportTrace_CS.disableProperty().bind(Globals.streamingInterfaceClass.getIsChartDataAvailableProperty().not());
                mnuIExportCSV_CS.disableProperty().bind(Globals.streamingInterfaceClass.getIsChartDataAvailableProperty().not());
                mnuIImportCSV_CustomChs.disableProperty().bind(Globals.streamingInterfaceClass.getIsChartDataAvailableProperty().not());
                mnuStatsGridWin.disableProperty().bind(Globals.streamingInterfaceClass.getIsChartDataAvailableProperty().not());
                calculateAtCursorsMenuItem.disableProperty().bind(Globals.streamingInterfaceClass.getIsChartDataAvailableProperty().not());
                expressionChannelMenuItem.disableProperty().bind(Globals.streamingInterfaceClass.getIsChartDataAvailableProperty().not());
                calculateDFTMenuItem.disableProperty().bind(Globals.streamingInterfaceClass.getIsChartDataAvailableProperty().not());
                deleteChannelsMenuItem.disableProperty().bind(Globals.streamingInterfaceClass.getIsChartDataAvailableProperty().not());
            }
            if(Globals.streamingInterfaceClass != null) {
                // New and Open stay disabled while a stream is running.
                mnuNew.disableProperty().bind(Globals.streamingInterfaceClass.getIsStreamRunningProperty());
                mnuOpen.disableProperty().bind(Globals.streamingInterfaceClass.getIsStreamRunningProperty());
            }

            mnuDeviceDefaultState.setDisable(false);
            mnuDeviceDefaultFactory.setDisable(false);
            mnuDeviceResetFaults.setDisable(false);
            mnuRecoverDevice.setDisable(false);
            mnuDeviceProperties.setDisable(false);

            // Recording Properties belongs to archive views and Stream Properties to live views;
            // openRecordingView sets the opposite pair.
            mnuRecordingProperties.setDisable(true);
            mnuStreamProperties.setDisable(false);

            toolsImportCSVNewRecordingSingleFileMenuItem.setDisable(false);
            toolsImportCSVNewRecordingMultipleFilesMenuItem.setDisable(false);

            DataStorage.getInstance().getDataFormatVersion().initialise();

            //Default when connecting is to turn on caching if live
            CacheStats.getInstance().setEnabled(false);
            CacheStats.getInstance().setLive(true);
            boolean isLiveCaching = CacheConfig.isLiveCaching();//user property
            CacheConfig.setIsLiveCaching(isLiveCaching);

            // Loop recording and data storage are tied to the new chart controller so they follow
            // its stream state.
            LoopRecordingManager.getInstance().initialiseChartWindowController(chartWindowController);
            DataStorage.getInstance().registerStreamStateEvents(chartWindowController);

            SparseDataStorage.getInstance().initialise();
            // Set before initRHSTabs runs, so PAM devices are configured without the simple stats
            // window when the right-hand tabs are built.
            if(virtualDevice.getIdentity().isPAM()){
                tde.getDeviceInfo().setHasSimpleStatsWindow(false);
            }
            chartWindowController.initRHSTabs();
            setupDebugMenu(chartWindowController);

            // Check the validity of the connection with the digital fixture.
            ChartWindowController finalChartWindowController = chartWindowController;
            // The fixture check covers PAM devices except the PPM_PAM variant. An invalid fixture
            // connection raises an alert but does not stop the view from opening.
            if(virtualDevice.getIdentity().isPAM() && !virtualDevice.getIdentity().isPPM_PAM()) {
                Fixture fixture = virtualDevice.getFixture();
                FixtureProperties fixtureProperties = fixture.getFixtureProperties();
                if (!fixtureProperties.isValidConnection()) {
                    Fixture.noFixtureAlert(virtualDevice);
                }
            }

            // Add the breaker support for displaying annotations.
            if (virtualDevice.supportsBreaker()) {
                // Breaker events become point annotations only while streaming. Start and end are
                // both the record number at the timeline's maximum extent, so the mark lands on
                // the newest data; events arriving while idle are dropped.
                virtualDevice.getBreakerController().setAnnotationConsumer(config->{
                    boolean streaming = finalChartWindowController.getIsStreamRunningProperty().get();
                    if (streaming) {
                        WindowLocationManager locationManager = finalChartWindowController.getTimelineWindowLocationManager();
                        long recordNumber = locationManager.toRecordNumber( locationManager.getMaximumExtent() );

                        Annotation annotation = new Annotation( config.getAnnotationType(), recordNumber, recordNumber, config.getAnnotationString() );
                        annotation.setyPosition( config.getVerticalPosition() );
                        if ( config.getMarker() != null ) {
                            annotation.setUserType( config.getMarker() );
                        }
                        Globals.annotations.add(annotation);
                    }
                });
            }
            // Select the recording directory and set the recording directory field of the
            // virtual device.
            RecordingDirControl.getInstance().setRecordingDir(ConfigManager.getInstance().getUserConfigManager().getArchiveRoot(), true);
        }
    }

    /**
     * Picks how the virtual device is built: a breaker-measure device from its breaker support,
     * otherwise a VirtualDevice from the device's own live XML, falling back to the named XML file
     * in the application's device config directory when the device returns none.
     */
    private VirtualDevice createVirtualDevice(TreeDeviceEntry tde, DeviceUIController deviceUIController) {
        VirtualDevice virtualDevice;
        if (tde.isBreakerMeasureDevice) {
            virtualDevice = new BreakerMeasureDevice(tde.device, deviceUIController, ChartMode.LiveIdle, tde.standaloneBreakerSupport);
        } else {
            String liveConfigXML = getLiveConfigurationXML(QISManager.getInstance().getQISIOServerBlocking(), tde.getDeviceInfo());
            if( liveConfigXML != null) {
                virtualDevice = new VirtualDevice(tde.device, deviceUIController, liveConfigXML, ChartMode.LiveIdle);
            } else {
                String xmlFileName = tde.getDeviceInfo().getXMLFileName();
                virtualDevice = new VirtualDevice(tde.device, deviceUIController, CommonFiles.getApplicationDeviceConfigPath(), xmlFileName, ChartMode.LiveIdle);
            }
        }
        return virtualDevice;
    }

    /**
     * Restarts the application only when the state change matches the kind of source. Device
     * connections restart on CHANGING_CONNECTION or archive-to-connection and reopen with the raw
     * device string. Archives restart on CHANGING_ARCHIVE or connection-to-archive and reopen the
     * .qps file of the previous user directory. In both cases no extra VM arguments are passed.
     */
    private void restart(boolean isDeviceConnection, QPSStateChange qpsStateChange) {
        boolean restart = false;
        if(isDeviceConnection){
            if(qpsStateChange.isChangingConnection() || qpsStateChange.isChangingFromArchiveToConnection()){
                restart = true;
            }
        }else{
            if(qpsStateChange.isChangingArchive() || qpsStateChange.isChangingFromConnectionToArchive()){
                restart = true;
            }
        }
        if(restart){
            RestartQPS restartQPS;
            // this is case changing to a new connection from archive
            if(isDeviceConnection){
                final String deviceString = Globals.STREAM_CONTROL_PROPERTIES.getRawDeviceString();
                List<String> vmArgs = new ArrayList<>();
                restartQPS = new RestartQPS(this, deviceString, vmArgs);
            }else{ // This is the case changing from connection to new recording
                String recDir = ConfigManager.getInstance().getUserConfigManager().getPreviousUserDirectory();
                File recFile = QPSFile.qpsFile(recDir);
                List<String> vmArgs = new ArrayList<>();
                restartQPS = new RestartQPS(this, recFile, vmArgs);
            }
            restartQPS.restart();
        }
    }

    /**
     * Opens the breaker-only window for a device without a measurement stream. Any current device
     * is shut down first. Commands are sent through QIS with the raw device string prefixed, so a
     * command c becomes "<raw> c".
     */
    private void openBreakerStandaloneWindow(QISIOServer qisIO, String rawDeviceString, BreakerSupport breakerSupport){
        if(device!=null){
            VirtualDevice virtualDevice = device.getVirtualDevice();
            virtualDevice.shutdown();
            closeConnection();
        }

        Function<String, DeviceResponseObject> commandExecutor = command -> {
            CmdStruct cmdStruct = new CmdStruct(rawDeviceString + " " + command);
            qisIO.executeCommand(cmdStruct);
            return new DeviceResponseObject(cmdStruct);
        };

        // Each breaker error replaces any earlier breaker error dialog instead of stacking a new
        // one.
        ErrorListener breakerErrorListener = error -> {
            UserMessageDialog.showError(
                    "Breaker Error",
                    error,
                    UserMessageDialog.DuplicateBehaviour.REPLACE,
                    UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW,
                    UserMessageDialog.NotificationBehaviour.ACTIVE
            );
        };

        HardwareBreakerController breakerController = new HardwareBreakerController(commandExecutor, breakerSupport, breakerErrorListener);
        // The controller is initialised off the JavaFX thread, so the window can show while the
        // hardware responds. A failure is only logged.
        CompletableFuture.runAsync( () -> {
            try {
                breakerController.initialize();
            } catch (Exception e) {
                LOGGER.error("Failed to initialize breaker controller", e);
            }
        });

        // Stored in breakerOnlyMain so closeWindows closes it. Its callbacks reopen the connection
        // screen for a new connection, or run shutdown on the JavaFX thread with any error logged.
        breakerOnlyMain = new BreakerOnlyMain(breakerController, () -> {
            CCSData.getInstance().launchType = CCSData.LaunchType.NEW_CONNECTION;
            showCCS();
        },
            () -> JavaFXUtilities.runOnFxThread(() -> {try{shutdown();}catch(Exception e){LOGGER.error("Error during shutdown", e);}})
        );

        breakerOnlyMain.show();
    }

    /**
     * Opens an archive view. Any connection-related previous state, or an existing device, becomes
     * CHANGING_CONNECTION_TO_ARCHIVE. The device is shut down, loop recording is switched off, and
     * sparse intervals are loaded for format 2.1 or 2.2 before the window and menus are set up.
     */
    private void openRecordingView(TreeFileEntry tfe){
        AppState.getInstance().setToArchiveView();
        QPSStateChange qpsStateChange = Globals.qpsStateChange;
        if(!Globals.qpsStateChange.isInitial()){
            if(Globals.qpsStateChange.isChangingConnection() || Globals.qpsStateChange.isNewConnection()
                    || Globals.qpsStateChange.isChangingFromArchiveToConnection()) {
                qpsStateChange = QPSStateChange.CHANGING_CONNECTION_TO_ARCHIVE;
                Globals.qpsStateChange = QPSStateChange.CHANGING_CONNECTION_TO_ARCHIVE;
            }
        }
        if(device!=null){
            qpsStateChange=QPSStateChange.CHANGING_CONNECTION_TO_ARCHIVE;
            Globals.qpsStateChange = QPSStateChange.CHANGING_CONNECTION_TO_ARCHIVE;
            VirtualDevice virtualDevice = device.getVirtualDevice();
            virtualDevice.shutdown();
            closeConnection();
        }
        // A recording opened from disk holds plain files, saved loop recordings too, so its files
        // are not read as loop files.
        if (LoopRecordingManager.getInstance().isEnabled()) {
            LoopRecordingManager.getInstance().resetTimeline();
            LoopRecordingManager.getInstance().setEnabled(false);
        }

        // If DataStorage version is 2.1/2.2 at archive point we need to check sparse data and
        // Initialize SparseDataStorage.
        DataFormatVersion dfVersion = DataStorage.getInstance().getDataFormatVersion();
        double versionNumber = dfVersion.getDataStorageVersion();
        // Compares the current DataStorage format version against the exact values 2.1 and 2.2.
        if(versionNumber == 2.1 || versionNumber == 2.2) {
            SparseDataStorage.getInstance().initialise();
            File recDir = new File(tfe.alias);
            List<DataFileProperties> dataFiles = Archive.dataFiles(recDir);
            // The entry's alias serves as the recording directory here and below.
            SparseDataStorage.getInstance().populateIntervals(recDir, versionNumber, dataFiles);
        }

        if (tfe.win == null) {
            //Set up the persistent data for recreated windows
            checkPersistentData(tfe);
            tfe.win = new ChartWindow(tfe, tfe.chartWindowPersistentData);
            mainBorderPane.setCenter(tfe.win.pane);
            mainBorderPane.layout();

            removeMenuItemBinds();

            // Archive mode enables export, custom-channel import, stats grid and calculate items,
            // and disables saving, the new-recording imports, every Device item and Stream
            // Properties. The bindings were removed just above, so these setDisable calls cannot
            // throw.
            mnuStatsGridWin.setDisable(false);
            mnuIExportCSV_WT.setDisable(false);
            mnuIExportTrace_CS.setDisable(false);
            mnuIExportCSV_CS.setDisable(false);
            mnuIImportCSV_CustomChs.setDisable(false);
            mnuIImportCSV_NewRecordingSingleFile.setDisable(true);
            mnuIImportCSV_NewRecordingMultipleFiles.setDisable(true);
            subMenuImport.setDisable(false);
            subMenuExport.setDisable(false);
            mnuSave.setDisable(true);
            mnuSaveAndOpen.setDisable(true);
            mnuNew.setDisable(false);
            mnuOpen.setDisable(false);
            mnuDeviceDefaultState.setDisable(true);
            mnuDeviceDefaultFactory.setDisable(true);
            mnuDeviceResetFaults.setDisable(true);
            mnuRecoverDevice.setDisable(true);
            mnuDeviceProperties.setDisable(true);

            mnuRecordingProperties.setDisable(false);
            mnuStreamProperties.setDisable(true);

            toolsImportCSVNewRecordingSingleFileMenuItem.setDisable(true);
            toolsImportCSVNewRecordingMultipleFilesMenuItem.setDisable(true);

            calculateMenu.setDisable(false);
            calculateAtCursorsMenuItem.setDisable(false);
            expressionChannelMenuItem.setDisable(false);
            calculateDFTMenuItem.setDisable(false);
            deleteChannelsMenuItem.setDisable(false);

            ChartWindowController chartWindowController = tfe.win.getChartWindowController();
            chartWindowController.initRHSTabs();
            setupDebugMenu(chartWindowController);
            String recordingDir = tfe.alias;
            // Kept for layoutTabs, which builds the archived device from this directory later.
            recordingDirectory = recordingDir;
            Archive.readStatsFile(recordingDir);
            // Marks the trace-loading phase as reached before the recording directory is handed
            // over.
            AppState.getInstance().setToComplete(AppState.AppPhase.TRACE_LOADING_STARTING);
            RecordingDirControl.getInstance().setRecordingDir(recordingDir, false);
            LOGGER.info("Trace loading starting");

        }
    }

    /**
     * Builds the archived device for the directory of the last opened recording and hands it to
     * the current chart window to lay out its tabs. It needs an earlier openRecordingView and an
     * existing chart window.
     */
    public void layoutTabs () {
        ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
        ArchivedDevice archivedDevice = new ArchivedDevice(recordingDirectory, ChartMode.Archive);
        setArchiveConfig(archivedDevice.getArchiveConfig());
        chartWindowController.setVirtualDevice(archivedDevice);
        archivedDevice.layoutChartWindowTabs(chartWindowController);
    }

    public DeviceConfigurationArchive getArchiveConfig(){return configArcive;}
    public void setArchiveConfig(DeviceConfigurationArchive configArchive){this.configArcive=configArchive;}

    /**
     * Rebuilds the debug windows for the given chart window. The performance controls window is
     * created when performance controls are enabled. The device performance and stream validation
     * windows are created only for a live PAM device with developer tools on. The Debug menu is
     * visible when either developer tools or performance controls are enabled.
     */
    private void setupDebugMenu(ChartWindowController chartWindowController) {
        boolean showDebugMenu = DebugUtil.isShowDevTools() || DebugUtil.isShowPerformanceControls();
        if(DebugUtil.isShowPerformanceControls()){
            performanceControlsWindow = new PerformanceControlsWindow(
                    chartWindowController.updateMinDelayPeriodSecondsProperty(),
                    chartWindowController.pauseAllReadsProperty(),
                    chartWindowController.pauseMainChartReadsProperty(),
                    chartWindowController.mainChartReadMinDelayMsProperty(),
                    chartWindowController.pauseTimelineReadsProperty(),
                    chartWindowController.timelineReadMinDelayMsProperty(),
                    chartWindowController.allowSimultaneousReadsProperty(),
                    chartWindowController.statSampleCountProperty(),
                    chartWindowController.getMainChartUIStats(),
                    chartWindowController.getTimelineChartUIStats(),
                    chartWindowController.getOverallUpdateLoop(),
                    chartWindowController.getWriteStats(),
                    chartWindowController.isLiveConnection(),
                    chartWindowController.getIsStreamRunningProperty()
            );
            debugPerformanceMenuItem.setOnAction(event -> performanceControlsWindow.show());
        }

        // show or remove PAM Debug menu item as per device type.
        VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();
        // A live PAM device needs developer tools on, a virtual device present, not an
        // ArchivedDevice, and a PAM identity; archive views therefore hide both PAM items.
        boolean isLivePAM = DebugUtil.isShowDevTools() &&
            virtualDevice != null &&
            !( virtualDevice instanceof ArchivedDevice ) &&
            ( virtualDevice.getIdentity().isPAM() );
        if (isLivePAM) {

            devicePerformanceControlsWindow = new DevicePerformanceControlsWindow(chartWindowController);
            devicePerformanceMenuItem.setOnAction(event -> devicePerformanceControlsWindow.show());

            deviceStreamValidationWindow = new DeviceStreamValidationWindow(chartWindowController);
            deviceStreamValidationMenuItem.setOnAction( event -> deviceStreamValidationWindow.show());
        }
        // Otherwise the items are hidden; a later view of a live PAM device shows them again.
        devicePerformanceMenuItem.setVisible(isLivePAM);
        deviceStreamValidationMenuItem.setVisible(isLivePAM);
        debugMenu.setVisible(showDebugMenu);
    }
}
