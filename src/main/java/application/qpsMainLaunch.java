package application;

import ccs.CCSData;

import appBase.IconsFX;

import application.recordingCleanup.RecordingCleanup;
import application.userMessages.UserMessageDialog;

import com.elsano.qc.utils.OS;
import com.elsano.qc.utils.Utilities;

import externalInterface.TelnetServer;

import java.awt.Image;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Objects;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppConfigManager;
import properties.AppState;
import properties.ConfigManager;
import properties.UserConfigManager;

import qis.QISManager;

import utils.CommonFiles;
import utils.PortChecker;

public class qpsMainLaunch extends Application {

    private final static Logger LOGGER = LoggerFactory.getLogger(qpsMainLaunch.class);

    public qpsMainLaunch() {
        super();
    }

    /* Note: methods are called in this order after launch(...)
        public void init()
        public abstract void start(Stage primaryStage)
        public void stop()
     */

    public void init() throws Exception {
        URL styleSheet = Objects.requireNonNull(getClass().getResource("/appBase/AppStyleSheet.css"));
        // This is set in init() so the stylesheet is in place before any scene is built in
        // start().
        setUserAgentStylesheet(styleSheet.toString());

        initialiseMacDockIcon();
    }

    @Override
    public void start(Stage primaryStage) {
        AppState.getInstance().setToComplete(AppState.AppPhase.STARTING_QPS);

        // ensure the configuration manager is loaded
        ConfigManager configManager = ConfigManager.getInstance();
        AppConfigManager appConfigManager = configManager.getAppConfigManager();

        LOGGER.info("QPS is starting");

        preLaunchSetup();

        try {
            primaryStage.setMinHeight(200.);
            primaryStage.setMinWidth(200.);

            CommandLineArgs commandLineArgs = CommandLineArgs.getInstance();

            // This is a second check after preLaunchSetup has already parsed the arguments. An
            // open argument that parsed but is not valid also ends the app with status 0.
            if (commandLineArgs.contains_open() && !commandLineArgs.isValidOpen()) {
                System.err.println(commandLineArgs.getErrMsg());
                System.exit(0);
            }

            Globals.applicationIcons.clear();
            Globals.applicationIcons.addAll(IconsFX.getAppIcons());
            Globals.primaryStage = primaryStage;
            primaryStage.getIcons().addAll(Globals.applicationIcons);

            URL url = getClass().getResource("qpsMain.fxml");
            FXMLLoader fxmlLoader = new FXMLLoader(url);

            // The default class loader is set only if none exists yet, so FXML controllers resolve
            // through this class's loader.
            if (FXMLLoader.getDefaultClassLoader() == null)
                FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());

            fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
            AnchorPane root = fxmlLoader.load();

            final qpsMainController mainController = fxmlLoader.getController();
            Globals.qpsMainController = mainController;

            // Register a shutdown hook to catch ctrl-c and SIGTERM POSIX signals, and perform some shutdown tasks
            // (before initialise, which waits while the connection screen is shown)
            Runtime.getRuntime().addShutdownHook(new Thread(() -> Globals.qpsMainController.doShutdownTasks()));

            mainController.initialise();

            primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent we) {
                    AppState.getInstance().setToComplete(AppState.AppPhase.STAGE_CLOSING);
                    LOGGER.debug("Stage is closing");
                    setClosingWindowProperties(primaryStage);

                    // this may pause as it closes tabs, and cancels tasks etc.
                    mainController.shutdown();
                }
            });

            Scene scene = new Scene(root);
            scene.getStylesheets().add(Objects.requireNonNull(qpsMain.class.getResource("application.css")).toExternalForm());
            primaryStage.setScene(scene);
            setOpeningWindowProperties(primaryStage);

            ApplicationMouseAndKeyListener mouseListener = new ApplicationMouseAndKeyListener();
            mouseListener.setEnabled(true);

            recordingCleanup();

        } catch (Exception e) {
            LOGGER.error("Error loading the main application UI",e);
        }
    }

    public void displayStartupAlert() {
        // This is queued on the FX thread, so it runs after start() finishes. Checks are cleared
        // only after they are shown, and nothing happens when the list is empty.
        Platform.runLater(()->{
            StringBuilder alertContent = new StringBuilder();
            var startupChecks = ConfigManager.getInstance().getAppConfigManager().getStartupChecks();
            if (!startupChecks.isEmpty()) {
                for (var check : startupChecks) {
                    alertContent.append(check.getTimeStamp()).append(" ").append(check.getMessage()).append("\n");
                    LOGGER.warn(check.getMessage());
                }
                UserMessageDialog.showWarning("There were issues during startup", alertContent.toString());
                ConfigManager.getInstance().getAppConfigManager().clearStartupChecks();
            }
        });
    }

    // check the free disk space - error if below the limit, warning if within 10% of it
    private void checkFreeDiskSpace() {
        // This is deferred to the FX thread because it may open dialogs. It runs before start()
        // has built the stage.
        Platform.runLater(()-> {
            AppConfigManager appProperties = ConfigManager.getInstance().getAppConfigManager();
            UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();

            File f = new File(userProperties.getArchiveRoot());
            if (!f.exists())
                return;

            long freeBytes = f.getUsableSpace();
            // The warning band is 10% above the minimum. For example, with a 10 GB minimum, free
            // space from 10 GB up to 11 GB warns, and below 10 GB errors. Nothing is shown if the
            // archive root does not exist.
            boolean lowSpace = freeBytes < appProperties.getMinimumFreeSpace();
            String msg;

            if (lowSpace) {
                msg = "The disk space limit has been reached, and may interfere with recording.";
                UserMessageDialog.showError("Low Disk Space", msg, UserMessageDialog.DuplicateBehaviour.REPLACE, UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE, UserMessageDialog.NotificationBehaviour.ACTIVE);
            } else if (freeBytes < appProperties.getMinimumFreeSpace() * 1.1) {
                msg = "The disk space is low, and may interfere with recording.";
                UserMessageDialog.showWarning("Low Disk Space", msg, UserMessageDialog.DuplicateBehaviour.REPLACE, UserMessageDialog.DialogShowBehaviour.DO_NOT_SHOW, UserMessageDialog.NotificationBehaviour.ACTIVE);
            } else {
                return;
            }
            LOGGER.warn(msg);
        });
    }


    private void preLaunchSetup() {
        Application.Parameters params = getParameters();
        List<String> rawArgs = params.getRaw();
        String[] mainArgs = Utilities.toStringArray(rawArgs);
        String mainArgsStr = String.join(",", mainArgs);
        if (mainArgsStr.isEmpty())
            mainArgsStr = "NONE SPECIFIED";

        LOGGER.info("Command-line arguments: {}",mainArgsStr);


        /** initialise the common files, config manager, load configuration */
        initialiseConfiguration();

        AppConfigManager appConfigManager = ConfigManager.getInstance().getAppConfigManager();

        /** create a new command-line Args object, or exit if startup not possible due to invalid command-line args */
        var cmdLineArgs = CommandLineArgs.createInstance(mainArgs);
        // A failed parse always exits. Help is printed only when there is an error message, so a
        // parse that stops with an empty message exits silently.
        if (!cmdLineArgs.isParsedOk()) {
            if (!CommandLineArgs.getInstance().getErrMsg().isEmpty()) {
                System.err.println(CommandLineArgs.getInstance().getErrMsg());
                CommandLineArgs.getInstance().printHelp();
            }
            // The return is reached only if System.exit does not end the process.
            System.exit(0);
            return;
        }

        /** log level should be set before initialising telnet stream */
        initialiseLogging();

        initialiseUncaughtExceptionHandler();

        LOGGER.info("Launching QPS");

        displayStartupAlert();

        checkFreeDiskSpace();

        // recording root should always exist
        verifyArchiveRoot();

        /** Determine whether QPS can be opened with the Telnet port specified by config files or user, input, or needs to use another port */
        /** note that allowTelnetPortShift is set true if the user did not use a command-line arg to explicitly set TelnetPort */
        int telnetPort = appConfigManager.getTelnetPort();
        boolean allowTelnetPortShift = !appConfigManager.isTelnetPortOverridden();
        boolean changedTelnetPort = false;

        /** if the telnet port is currently unavailable */
        if (!PortChecker.isServerSocketAvailable(telnetPort)) {
            /** if the port may be shifted, search for the next available port */
            if (allowTelnetPortShift) {
                LOGGER.warn("Telnet port {} is not available, searching for next available port", telnetPort);

                // Without an explicit port override, this probes upward one port at a time until a
                // bind succeeds. There is no upper bound, so the number of ports tried depends
                // only on what is free.
                while (!PortChecker.isServerSocketAvailable(telnetPort)) {
                    telnetPort += 1;
                    changedTelnetPort = true;
                }
            /** else telnet port specified by user, but it is not available - exit the appl */
            } else {
                LOGGER.error("Explicit telnet port {} is not available", telnetPort);
                System.err.println("Specified QPS port " + telnetPort + " is not available");
                System.exit(0);
            }
        }

        /** kick off the launching of the QIS process and connection immediately after telnet port is now available */
        final int finalTelnetPort = telnetPort;
        // The flag tells QISManager whether the port moved from the configured value. The port
        // itself is captured in finalTelnetPort because the lambda below needs an effectively
        // final copy.
        var qisManager = QISManager.createInstance(changedTelnetPort);

        /** and define what to do once we have a QISIOServer availably, or exceptionally, do not */
        qisManager.getQISIOServerReadyFuture().whenComplete((var qisioServer, var throwable) -> {

            // A non-null throwable means the QIS server never became ready. That is logged rather
            // than treated as fatal.
            if (throwable != null)
                LOGGER.error("Starting telnet without QIS connection - no connections to devices will be possible, " +
                        "but trace opening and QPS only commands may still work", throwable);

            TelnetServer.start(qisioServer, finalTelnetPort);

        });

        /** sets whether JavaFX implicitly exits when the last window is closed. When this is set to true, then the Application.stop method is called */
        Platform.setImplicitExit(false);

        AppState.getInstance().setToComplete(AppState.AppPhase.LAUNCHING);
        appConfigManager.getAppFonts().setFontSizes(appConfigManager.getAppFontsPropertiesMap());
    }

    private void setOpeningWindowProperties(Stage primaryStage) {
        AppConfigManager appProperties = ConfigManager.getInstance().getAppConfigManager();
        boolean isFullscreen = appProperties.getWindowBehaviourOnStartup().equals("Open in Full Screen");

        // defaults if previous window dimensions cannot be read
        int[] xywh = {0,0,800,600};

        // The fallback defaults survive only if reading the saved properties throws
        // NumberFormatException.
        try {
            xywh = appProperties.getClosingWindowProperties();
        } catch (java.lang.NumberFormatException exception) {
            LOGGER.warn("Error loading previously saved window dimensions", exception);
        }

        // A negative position, a width or height of zero or less, or the full-screen preference
        // maximises the window instead of restoring the saved bounds.
        if (xywh[0] < 0 || xywh[1] < 0 || xywh[2] <= 0 || xywh[3] <= 0 || isFullscreen)
            primaryStage.setMaximized(true);
        else {
            primaryStage.setX(xywh[0]);
            primaryStage.setY(xywh[1]);
            primaryStage.setWidth(xywh[2]);
            primaryStage.setHeight(xywh[3]);
        }
    }

    private void setClosingWindowProperties(Stage primaryStage) {
        ConfigManager.getInstance().getAppConfigManager().setClosingWindowProperties(primaryStage);
    }

    private void verifyArchiveRoot() {
        UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();

        // before making the dir, check if it exists
        File f = new File(userProperties.getRecordingDirectoryPreference());
        // if not, set it to the default
        if (!f.exists()) {
            String archiveRoot = CommonFiles.getDefaultRecordingPath().toString();
            userProperties.setRecordingDirectoryPreference(archiveRoot);
        }

        userProperties.setNextRecordingRootPath(userProperties.getRecordingDirectoryPreference());

        f = new File(userProperties.getFileDirectory());
        // The file directory falls back to the recording directory preference once that preference
        // has been resolved above.
        if (!f.exists()) {
            userProperties.setFileDirectory(userProperties.getRecordingDirectoryPreference());
        }
    }


    private void recordingCleanup() {

        // skip the cleanup if an exit has been requested
        if (CCSData.getInstance().exitRequested)
            return;

        if (ConfigManager.getInstance().getAppConfigManager().getNotifications_recordingCleanup()) {
            RecordingCleanup recordingCleanup = new RecordingCleanup(ConfigManager.getInstance().getUserConfigManager().getRecordingDirectoryPreference());
            recordingCleanup.cleanup();
        }

    }

    private void initialiseConfiguration() {

        ConfigManager configManager = ConfigManager.getInstance();

        // creates a common files singleton, initialise to specified log dir, creates required directories
        configManager.initialiseToCommonFiles();

        // creates a AppConfigManager and a UserConfigManager, and their directories, and the log file
        configManager.initialise();

        // load app and user properties from their properties files
        configManager.load();
    }


    private void initialiseLogging() {
        AppConfigManager appProperties = ConfigManager.getInstance().getAppConfigManager();
        UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();

        Level logLevel = userProperties.getLogLevel();

        // A command-line log level overrides the user preference. A null level leaves the current
        // root level unchanged.
        if (CommandLineArgs.getInstance().contains_loglevel()) {
            logLevel = CommandLineArgs.getInstance().getLogLevel();
        }

        if (logLevel != null) {
            setCustomLogLevel(logLevel);
        }

        boolean commandLogging = appProperties.isCommandLogging();
        if (commandLogging) {
            enableCommandResponseLogging(true);
        }

        // Command-response output reaches the console only when both command logging and console
        // logging are on.
        if (appProperties.isConsoleLogging())
            enableConsoleLogging(commandLogging);
    }

    public static void setCustomLogLevel(Level logLevel) {
        // set the root logger level
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration logConfig = ctx.getConfiguration();
        LoggerConfig rootLogger = logConfig.getRootLogger();

        // only update the loggers if the requested level differs from the current one
        if (rootLogger.getLevel() != logLevel) {
            rootLogger.setLevel(logLevel);
            ctx.updateLoggers();
        }
    }

    private static void enableConsoleLogging(boolean commandLogging) {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration logConfig = ctx.getConfiguration();
        LoggerConfig rootLogger = logConfig.getRootLogger();

        PatternLayout layout = PatternLayout.newBuilder()
                .withPattern("%d{yyyy-MM-dd-HH:mm:ss.SSS} [%thread][%threadId] %-5level %location - %msg%n")
                .withConfiguration(logConfig)
                .build();

        // create the console logger
        ConsoleAppender consoleAppender = ConsoleAppender.newBuilder()
                .setName("Console")
                .setTarget(ConsoleAppender.Target.SYSTEM_ERR)
                .setLayout(layout)
                .build();

        // Start the console appender
        consoleAppender.start();

        // Add appender to the root logger
        logConfig.addAppender(consoleAppender);
        Level rootLevel = rootLogger.getLevel();
        // The appender takes the root's current level, so it should be added after any custom
        // level has been set.
        rootLogger.addAppender(consoleAppender, rootLevel, null);

        // if command logging is desired to the console
        if (commandLogging) {
            // get the config for the command response logger
            LoggerConfig commandLoggerConfig = logConfig.getLoggerConfig("CommandResponseLogger");
            // if command response logger was found, add the console appender at INFO level
            if (commandLoggerConfig != null) {
                // The command-response logger receives console output at INFO, whatever the root
                // level is.
                commandLoggerConfig.addAppender(consoleAppender, Level.INFO, null);
            }
        }
        ctx.updateLoggers();
    }

    public static void enableCommandResponseLogging(boolean enabled) {
        // Disabling sets the logger to OFF rather than removing its appenders.
        Level level = enabled ? Level.INFO : Level.OFF;
        Configurator.setLevel("CommandResponseLogger", level);
    }

    private void initialiseUncaughtExceptionHandler() {

        boolean isDebugMode = Utilities.isDebugMode();

        // In debug mode no custom handler is registered, so uncaught exceptions keep the JVM
        // default behaviour.
        if (isDebugMode) {
           return;
        }

        QPSUncaughtExceptionHandler.registerHandler();
    }

    /**
     * On a Mac this sets the dock icon through AWT Taskbar. The JavaFX stage icons set in start()
     * do not cover the dock.
     */
    private void initialiseMacDockIcon() {

        if (!OS.isMac())
            return;

        // Ensure dock icon gets set not just popup window - Force insertion into DOCK
        // support for setting 'DOCK' icon if JVM supports so
        if (!Taskbar.isTaskbarSupported())
            return;

        final Taskbar taskbar = Taskbar.getTaskbar();
        if (!taskbar.isSupported(Taskbar.Feature.ICON_IMAGE))
            return;

        final Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
        final Image dockIcon = defaultToolkit.getImage(getClass()
                .getResource("/appBase/icons/QPS.png"));

        taskbar.setIconImage(dockIcon);
    }

}
