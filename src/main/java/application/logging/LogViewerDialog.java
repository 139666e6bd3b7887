/*
 * Builds and runs a single, non-modal "Real-Time Logger" window with one log table for QPS and one
 * for QIS, plus controls for the log level, command logging, column choice, auto-scroll and an
 * errors/warnings count. The constructor builds the controls, then attaches their handlers, then
 * creates the LogFileMonitor, which calls back into updateLogEntries with new lines for either
 * table. Showing the window resets both tables and the monitor's session state before starting the
 * monitor. Closing only stops the monitor and hides the stage, so the same instance, reached
 * through getInstance or showWindow, is reused each time.
 */
package application.logging;

import commands.CmdStruct;

import appBase.AboutDialog;

import application.Globals;
import application.qpsMainLaunch;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ConfigManager;

import qis.QISIOServer;
import qis.QISManager;

import utils.javafx.QTooltip;

public class LogViewerDialog {
    private final static Logger LOGGER = LoggerFactory.getLogger(LogViewerDialog.class);
    private static LogViewerDialog INSTANCE = null;
    protected LogFileMonitor logFileMonitor;
    private Button resetButton;
    private ChoiceBox<String> loggingLevelCB;
    private CheckBox specialCommandLoggingCheckbox;
    private Button columnSelectionButton;
    protected CheckBox autoScrollCheckBox;
    protected Label errorsWarningsCounterLabel;
    private TabPane tablesTabPane;
    private LogEntriesTable qpsTable;
    private LogEntriesTable qisTable;
    private Button btnClose;
    protected Stage stage;

    /**
     * Lazily creates the shared instance; the synchronized keyword keeps two threads from both
     * seeing null and building two windows, each with its own monitor.
     */
    public static synchronized LogViewerDialog getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LogViewerDialog();
        }
        return INSTANCE;
    }

    /**
     * buildUI must run before addListeners, because the handlers are attached to controls that
     * buildUI creates.
     */
    public LogViewerDialog() {
        buildUI();
        addListeners();
        initialise();
    }

    private void buildUI() {
        double prefW = 700;
        double prefH = 800;

        AnchorPane anchorPane = new AnchorPane();
        anchorPane.setPrefWidth(prefW);
        anchorPane.setPrefHeight(prefH);
        VBox vbox = new VBox();
        vbox.setPadding(new Insets(10, 0, 0, 10));
        vbox.setPrefWidth(prefW);
        vbox.setPrefHeight(prefH);
        // Binding the preferred size to the anchor pane makes the content follow the window when
        // it is resized; the fixed 700 by 800 values only set the starting size.
        vbox.prefWidthProperty().bind(anchorPane.widthProperty());
        vbox.prefHeightProperty().bind(anchorPane.heightProperty());

        tablesTabPane = new TabPane();
        tablesTabPane.setPrefHeight(700);

        HBox controlsHBox = controlsHBox();
        controlsHBox.setPrefWidth(prefW);
        controlsHBox.setPrefHeight(30);

        qpsTable = new LogEntriesTable(this, LogEntriesType.QPS_LOG_ENTRIES);
        qisTable = new LogEntriesTable(this, LogEntriesType.QIS_LOG_ENTRIES);

        Tab qpsTableTab = new Tab("QPS", qpsTable.getTable());
        qpsTableTab.setClosable(false);
        Tab qisTableTab = new Tab("QIS", qisTable.getTable());
        qisTableTab.setClosable(false);
        tablesTabPane.getTabs().add(qpsTableTab);
        tablesTabPane.getTabs().add(qisTableTab);

        ButtonBar buttonBar = new ButtonBar();
        buttonBar.setPrefWidth(prefW);
        buttonBar.setPrefHeight(30);
        buttonBar.setPadding(new Insets(10, 10, 10, 10));
        btnClose = new Button("Close");
        buttonBar.getButtons().addAll(btnClose);

        vbox.getChildren().add(controlsHBox);
        vbox.getChildren().add(tablesTabPane);
        vbox.getChildren().add(buttonBar);

        anchorPane.getChildren().add(vbox);

        Scene scene = new Scene(anchorPane);

        stage = new Stage();
        stage.setTitle("Real-Time Logger");
        // The icon is read from a path relative to AboutDialog's class; if that resource is
        // missing, requireNonNull throws and the window is never built.
        stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.getInstance().getClass().getResourceAsStream("icons/QPS_16x16.png"))));
        stage.setScene(scene);
        stage.initOwner(Globals.primaryStage);
        stage.initModality(Modality.NONE);
        stage.setResizable(true);
        // Closing with the window frame goes through hide as well, so the monitor is stopped
        // however the window is dismissed.
        stage.setOnCloseRequest(windowEvent -> hide());
    }

    private HBox controlsHBox() {
        HBox hbox = new HBox();
        hbox.setAlignment(Pos.CENTER_LEFT);
        hbox.setSpacing(5);

        resetButton = new Button("Reset");
        hbox.getChildren().add(resetButton);

        hbox.getChildren().add(new Separator(Orientation.VERTICAL));

        loggingLevelCB = new ChoiceBox<>();
        // Log4j levels compare by their int value, so the reverse order lists the most verbose
        // first, for example ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF, including any
        // custom levels that have been registered.
        Arrays.stream(Level.values()).sorted(Comparator.reverseOrder()).map(Level::name).forEach(s -> loggingLevelCB.getItems().add(s));
        Level level = ConfigManager.getInstance().getUserConfigManager().getLogLevel();
        // The value is set here, before addListeners attaches the change handler, so the saved
        // level is shown without being re-applied or re-saved.
        loggingLevelCB.setValue(level.name());
        hbox.getChildren().add(new Label("Log Level: "));
        hbox.getChildren().add(loggingLevelCB);

        hbox.getChildren().add(new Separator(Orientation.VERTICAL));

        specialCommandLoggingCheckbox = new CheckBox("Commands");
        // As with the log level, this starting value is set before the handler exists, so it does
        // not send a command to QIS.
        specialCommandLoggingCheckbox.setSelected(ConfigManager.getInstance().getAppConfigManager().isCommandLogging());
        specialCommandLoggingCheckbox.setTooltip(new QTooltip("Enable logging of all commands and responses between QPS and QIS, and between QIS and devices. Entries will be logged at INFO level"));
        hbox.getChildren().add(specialCommandLoggingCheckbox);

        hbox.getChildren().add(new Separator(Orientation.VERTICAL));

        // ensure QIS is using the same log level
        String command = "$loglevel " + level;
        CmdStruct cmd = new CmdStruct(command);
        // Getting the server blocks until a QIS server is available, so it runs on a background
        // thread and building the UI does not wait for it.
        Thread logLevelThread = new Thread(() -> {
            QISIOServer qisServer = QISManager.getInstance().getQISIOServerBlocking();
            qisServer.executeCommand(cmd);
        });
        logLevelThread.setDaemon(true);
        logLevelThread.start();

        columnSelectionButton = new Button("Columns");
        hbox.getChildren().add(new Label("Selected Columns: "));
        hbox.getChildren().add(columnSelectionButton);

        hbox.getChildren().add(new Separator(Orientation.VERTICAL));

        autoScrollCheckBox = new CheckBox("Auto-Scroll");
        autoScrollCheckBox.setSelected(false);
        hbox.getChildren().add(autoScrollCheckBox);

        hbox.getChildren().add(new Separator(Orientation.VERTICAL));

        errorsWarningsCounterLabel = new Label("Errors/Warnings: 0");
        hbox.getChildren().add(errorsWarningsCounterLabel);

        return hbox;
    }


    private void addListeners() {
        resetButton.setOnAction(event -> reset());

        // A new level is applied to QPS logging, saved in the user configuration and sent to QIS,
        // so all three stay in step; the names come from Level.values, so getLevel finds a match
        // for each of them.
        loggingLevelCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            Level level = Level.getLevel(newValue);
            qpsMainLaunch.setCustomLogLevel(level);
            ConfigManager.getInstance().getUserConfigManager().setLogLevel(level);
            // ensure QIS is using the same log level
            String command = "$loglevel " + level;
            CmdStruct cmd = new CmdStruct(command);
            // Unlike the startup command in controlsHBox, this blocking lookup runs on the thread
            // that delivers the selection change.
            QISIOServer qisServer = QISManager.getInstance().getQISIOServerBlocking();
            qisServer.executeCommand(cmd);
        });

        // The new checkbox state is applied locally and sent to QIS as "true" or "false" after the
        // command word.
        specialCommandLoggingCheckbox.selectedProperty().addListener((observable, oldValue, enabled) -> {
            qpsMainLaunch.enableCommandResponseLogging(enabled);
            String command = "$specialcommandlogging "+enabled;
            CmdStruct cmd = new CmdStruct(command);
            QISIOServer qisServer = QISManager.getInstance().getQISIOServerBlocking();
            qisServer.executeCommand(cmd);
        });

        btnClose.setOnAction(event -> hide());

        columnSelectionButton.setOnAction(event -> columnSelection());
    }

    private void initialise() {
        // Folders are checked for changes every 750 ms.
        long interval_mS = 750;
        logFileMonitor = new LogFileMonitor(this, interval_mS);
    }


    /**
     * Both tables are emptied and the current time becomes the session start; each LogFileHandler
     * turns that time into the line of its file where the session begins, and those values are
     * stored in the monitor for use when later changes are read.
     */
    private void reset() {
        qpsTable.clear();
        qisTable.clear();
        long showTime_mS = System.currentTimeMillis();
        File qpsLogFile = logFileMonitor.pathToQPSLogFile;
        LogFileHandler qpsLogFileHandler = new LogFileHandler(qpsLogFile);
        long qpsSessionStartLineNumber = qpsLogFileHandler.sessionStartLineNumber(showTime_mS);
        logFileMonitor.showTime_mS = showTime_mS;
        logFileMonitor.qpsSessionStartLineNumber = qpsSessionStartLineNumber;

        File qisLogFile = logFileMonitor.pathToQISLogFile;
        LogFileHandler qisLogFileHandler = new LogFileHandler(qisLogFile);
        long qisSessionStartLineNumber = qisLogFileHandler.sessionStartLineNumber(showTime_mS);
        // The same time value is written again for QIS, so both logs share one session start.
        logFileMonitor.showTime_mS = showTime_mS;
        logFileMonitor.qisSessionStartLineNumber = qisSessionStartLineNumber;
        errorsWarningsCounterLabel.setText("Errors/Warnings: 0");
    }


    /**
     * Any type other than QPS_LOG_ENTRIES goes to the QIS table.
     */
    public void updateLogEntries(List<String> sessionLines, LogEntriesType logEntriesType) {
        if (logEntriesType == LogEntriesType.QPS_LOG_ENTRIES) {
            qpsTable.updateLogEntries(sessionLines, logEntriesType);
        } else {
            qisTable.updateLogEntries(sessionLines, logEntriesType);
        }
    }

    /**
     * Failures from stopping the monitor are rethrown unchecked, and the stage then stays visible.
     */
    private void hide() {
        try {
            logFileMonitor.stop();
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
        stage.hide();
    }

    private void show() {
        // The reset runs before the monitor starts, so the session start time and line numbers are
        // in place before any change is reported.
        reset();
        try {
            logFileMonitor.start();
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
        stage.show();
        // The window is placed next to the main stage each time it is shown.
        JavaFXUtilities.positionAlongsideOwner(stage, Globals.primaryStage);
    }

    public static void showWindow() {
        getInstance().show();
    }

    /**
     * Columns are chosen for whichever table's tab is selected at the moment the button is
     * pressed.
     */
    private void columnSelection() {
        LogEntriesTable selectedTable = selectedTable();
        ColumnSelectionPopOver columnSelectionPopOver = new ColumnSelectionPopOver(selectedTable);
        columnSelectionPopOver.show(columnSelectionButton);
    }

    private LogEntriesTable selectedTable() {
        Tab selectedTab = tablesTabPane.getSelectionModel().getSelectedItem();
        String selectedTabText = selectedTab.getText();
        LogEntriesTable selectedTable;
        // The tab text is matched against the titles set in buildUI, ignoring case; any other
        // title falls through to the QIS table, so renaming a tab changes which table is returned.
        if (selectedTabText.equalsIgnoreCase("QPS")) {
            selectedTable = qpsTable;
        } else {
            selectedTable = qisTable;
        }
        return selectedTable;
    }

}
