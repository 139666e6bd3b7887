/*
 * Owns the link between this process and a QIS server. A background task decides whether to use a
 * QIS that is already running or to start a QISProcess, waits for it to start, opens a
 * QISSocketConnection and wraps it in a QISIOServer. It then registers this process's PID with QIS
 * and checks the QIS version. The outcome is held in serverReadyFuture, so callers can block,
 * chain on the future, or use the non-blocking getters, which return null until it succeeds.
 * createInstance and getInstance keep one shared instance, and stop shuts down a QIS this manager
 * started before closing the connection.
 */
package qis;

import commands.CmdStruct;

import appBase.AppVersion;

import application.QISProcess;
import application.QPSProcess;
import application.userMessages.UserMessageDialog;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppConfigManager;
import properties.AppState;
import properties.ConfigManager;

import utils.PortChecker;

/**
 * Manages the QIS server process and socket connection
 */
public class QISManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger(QISManager.class);

    /**
     * Set once by createInstance; getInstance throws until then.
     */
    private static QISManager INSTANCE = null;
    /**
     * Completes with the connected server, or completes exceptionally if startup times out or the
     * socket cannot connect.
     */
    private final CompletableFuture<QISIOServer> serverReadyFuture;

    /**
     * Non-null only when this manager started QIS itself. That decides the yes or no sent with
     * $addQPSInstance and whether stop shuts QIS down.
     */
    private QISProcess qisProcess = null;

    /**
     * A second call throws instead of replacing the existing instance.
     */
    public static synchronized QISManager createInstance(boolean forceNewProcessIfNoOverrides)
    {
        if (INSTANCE != null)
        {
            throw new IllegalStateException("QISManager instance already created");
        }
        INSTANCE = new QISManager(forceNewProcessIfNoOverrides);
        return INSTANCE;
    }

    public QISManager(boolean forceNewProcessIfNoOverrides)
    {
        // Start a new thread to initialise the server connection
        this.serverReadyFuture = CompletableFuture.supplyAsync(() ->
        {
            AppConfigManager appProperties = ConfigManager.getInstance().getAppConfigManager();

            String qisHost = appProperties.getQisHost();
            int qisPort = appProperties.getQisPort();
            int qisRestPort = appProperties.getQisRestPort();
            // Already completed, so the ten-second wait below returns at once when no process was
            // started.
            CompletableFuture<Void> waitForQisStartup = CompletableFuture.completedFuture(null);
            boolean showAlreadyRunningMessage = false;
            // Only changes the wording of the port log message below.
            boolean startQisAtSpecifiedPorts = appProperties.isQisPortOverridden() || appProperties.isQisRestPortOverridden();

            // Check if an explicit QIS host is specified
            if (appProperties.isQisHostOverridden() || appProperties.isQisPortOverridden() || appProperties.isQisRestPortOverridden())
            {
                LOGGER.info("Connecting to explicitly specified QIS host/ports: {}:{}/{}", qisHost, qisPort, qisRestPort);
                qisHost = appProperties.getQisHost();
                boolean qisFound = PortChecker.isServicePresent(qisHost, qisPort, 2000) &&
                                   PortChecker.isServicePresent(qisHost, qisRestPort, 2000);
                if (!qisFound)
                {
                    LOGGER.error("Could not connect to specified QIS host {}:{}", qisHost, qisPort);
                    System.err.println("Could not connect to specified QIS host " + qisHost + ":" + qisPort);
                    // If the user explicitly specified the host, exit immediately
                    if (appProperties.isQisHostOverridden())
                    {
                        System.exit(1);
                    }
                }
                else
                {
                    LOGGER.info("Found existing QIS instance on {}:{}", qisHost, qisPort);
                    showAlreadyRunningMessage = true;
                }
            }
            // A forced start happens only when nothing is overridden. Each port is moved up until
            // a free one is found: if the configured port P and P+1 are in use, P+2 is used. The
            // two ports are searched independently.
            if (forceNewProcessIfNoOverrides && !appProperties.isQisHostOverridden() && !appProperties.isQisPortOverridden() && !appProperties.isQisRestPortOverridden())
            {
                LOGGER.info("Forcing start of new QIS process");
                // Find available ports to the right of those specified
                while (!PortChecker.isServerSocketAvailable(qisPort))
                {
                    qisPort++;
                }
                while (!PortChecker.isServerSocketAvailable(qisRestPort))
                {
                    qisRestPort++;
                }

                LOGGER.info("Starting QIS on ports {} and {}", qisPort, qisRestPort);
                qisProcess = new QISProcess(qisPort, qisRestPort, true);
                qisProcess.run();
                waitForQisStartup = qisProcess.getReadyFuture();
            }
            else
            {
                // Only the main port is probed here. A QIS answering on it is used as is, and no
                // process is started.
                boolean qisFound = PortChecker.isServicePresent(qisHost, qisPort, 2000);
                if (!qisFound)
                {
                    // Check if the ports to be used are available before starting QIS
                    String portLogMsg = startQisAtSpecifiedPorts ?
                            "Specified QIS port {} is not available to start QIS on" :
                            "Default QIS port {} is not available to start QIS on";
                    // Exits if either port is taken, because a new QIS could not bind to it.
                    if (!PortChecker.isServerSocketAvailable(qisPort))
                    {
                        LOGGER.error(portLogMsg, qisPort);
                        System.err.println("Port " + qisPort + " is not available to start QIS on");
                        System.exit(1);
                    }
                    if (!PortChecker.isServerSocketAvailable(qisRestPort))
                    {
                        LOGGER.error(portLogMsg, qisRestPort);
                        System.err.println("Port " + qisRestPort + " is not available to start QIS on");
                        System.exit(1);
                    }
                    LOGGER.info("Starting QIS on ports {} and {}", qisPort, qisRestPort);
                    qisProcess = new QISProcess(qisPort, qisRestPort, true);
                    qisProcess.run();
                    waitForQisStartup = qisProcess.getReadyFuture();
                }
                else
                {
                    LOGGER.info("Found existing QIS instance on {}:{}", qisHost, qisPort);
                    showAlreadyRunningMessage = true;
                }
            }
            // Wait for QIS to start if we spawned it, with a timeout
            try
            {
                // On timeout or failure the supplier throws, so serverReadyFuture completes
                // exceptionally and isServerReady stays false.
                waitForQisStartup.get(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException | ExecutionException | TimeoutException e)
            {
                LOGGER.error("QIS took too long to start", e);
                throw new RuntimeException(e);
            }

            // Now connect
            QISSocketConnection qisConnection = new QISSocketConnection(qisHost, qisPort);
            boolean connected = qisConnection.connect();
            if (!connected)
            {
                String errMsg = "Could not connect to QIS on " + qisHost + ":" + qisPort;
                LOGGER.error(errMsg);
                throw new RuntimeException(errMsg);
            }
            LOGGER.info("Connected to QIS on {}:{}", qisHost, qisPort);

            QISIOServer server = new QISIOServer(qisConnection);
            // The PID is registered before the version check, and neither step stops startup when
            // QIS replies unexpectedly.
            doNotifyQisOfQPSProcess(server);
            doQisVersionCheck(server, showAlreadyRunningMessage);
            LOGGER.info("QISIOServer is ready");
            return server;
        });
    }

    private void doNotifyQisOfQPSProcess(QISIOServer server)
    {
        // Send our process ID to QIS
        QPSProcess qpsProcess = new QPSProcess();
        String command;
        if (qisProcess != null)
        {
            // The trailing yes or no tells QIS whether this QPS started the process itself.
            command = "$addQPSInstance " + qpsProcess.pid() + " yes";
        }
        else
        {
            command = "$addQPSInstance " + qpsProcess.pid() + " no";
        }
        CmdStruct addCommand = new CmdStruct(command);
        server.executeCommand(addCommand);
        // Success means exactly two reply lines with the first equal to OK, ignoring case. Any
        // other reply only logs a warning, using the first line as the reason when there is one.
        if (addCommand.response.size() == 2)
        {
            if (!addCommand.response.getFirst().equalsIgnoreCase("OK"))
            {
                String logMsg = "Unable to inform the QIS instance of this QPS instance.";
                logMsg += " Reason: " + addCommand.response.getFirst();
                LOGGER.warn(logMsg);
            }
        }
        else
        {
            String logMsg = "Unable to inform the QIS instance of this QPS instance.";
            if (!addCommand.response.isEmpty())
            {
                logMsg += " Reason: " + addCommand.response.getFirst();
            }
            LOGGER.warn(logMsg);
        }
    }

    private void doQisVersionCheck(QISIOServer server, boolean showAlreadyRunningMessage)
    {
        // Check version compatibility
        CmdStruct versionCommand = new CmdStruct("$version");
        server.executeCommand(versionCommand);
        List<String> response = versionCommand.response;
        // Uses the first reply line trimmed, or an empty string when there is none. A value that
        // does not match the pattern ends the method without marking CONNECTED_TO_QIS or showing
        // any message.
        String actualQisVersion = response.isEmpty() ? "" : response.getFirst().trim();
        if (!AppVersion.QIS_VERSION_NUMBER_PATTERN.matcher(actualQisVersion).matches())
        {
            // The QIS version does not contain a valid version number
            return;
        }
        // A leading "v" is removed so the number can be compared with getExpectedQisVersion.
        if (actualQisVersion.startsWith("v"))
        {
            actualQisVersion = actualQisVersion.substring(1);
        }
        String expectedQisVersion = AppVersion.getExpectedQisVersion();

        AppState.getInstance().setToComplete(AppState.AppPhase.CONNECTED_TO_QIS);
        LOGGER.info("Connected to QIS v:" + actualQisVersion);

        // A mismatch gives a different error depending on whether QIS was already running. A match
        // shows an info message only when QIS was already running, and a match with a self-started
        // QIS shows nothing.
        if (!expectedQisVersion.equalsIgnoreCase(actualQisVersion) && showAlreadyRunningMessage)
        {
            String content = "This version of QPS requires QIS " + expectedQisVersion +
                    ". QIS " + actualQisVersion + " was already running and may not be compatible." +
                    " We recommend you close this and relaunch QPS.";
            // This code runs on the background startup thread, so the dialog is handed to the FX
            // thread.
            JavaFXUtilities.runOnFxThread(() -> UserMessageDialog.showError("QIS Version Error", content, UserMessageDialog.DuplicateBehaviour.REPLACE, UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE, UserMessageDialog.NotificationBehaviour.ACTIVE));
        }
        else if (!expectedQisVersion.equalsIgnoreCase(actualQisVersion))
        {
            String content = "This version of QPS requires QIS " + expectedQisVersion +
                    ". QIS " + actualQisVersion + " was found and may not be compatible." +
                    " We recommend you close this and relaunch QPS.";
            JavaFXUtilities.runOnFxThread(() -> UserMessageDialog.showError("QIS Version Error", content, UserMessageDialog.DuplicateBehaviour.REPLACE, UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE, UserMessageDialog.NotificationBehaviour.ACTIVE));
        }
        else if (showAlreadyRunningMessage)
        {
            // Only inform the user that QIS was already running if we did not start the instance we connected to and the
            // version matches the expected version.
            String content = "QPS connected to an existing running instance of QIS.\n" +
                    "Please check that the recording settings are correct before streaming.";
            JavaFXUtilities.runOnFxThread(() -> UserMessageDialog.showInfo("QIS Status", content, UserMessageDialog.DuplicateBehaviour.REPLACE, UserMessageDialog.DialogShowBehaviour.DO_NOT_SHOW, UserMessageDialog.NotificationBehaviour.ACTIVE));
        }
    }

    /**
     * A QIS this manager started is asked to shut down by command when it is ready and connected;
     * otherwise its process is stopped directly. That command needs the socket, so it is sent
     * before the connection is closed below. A QIS that was already running is left running, and
     * only the connection is closed.
     */
    public void stop()
    {
        if (qisProcess != null && qisProcess.isRunning())
        {
            if (qisProcess.isReady() && isServerReady() && isServerConnected())
            {
                // Ask QIS to shut down gracefully
                getQISIOServer().shutdownQIS();
            }
            else
            {
                // Force QIS to stop abruptly
                qisProcess.stop();
            }
        }
        if (isServerReady())
        {
            // Close the socket connection to QIS
            getQISIOServer().shutdown();
        }
    }

    /**
     * join throws a CompletionException if startup failed, and blocks the caller until startup
     * finishes.
     */
    public QISIOServer getQISIOServerBlocking()
    {
        return serverReadyFuture.join();
    }

    public CompletableFuture<QISIOServer> getQISIOServerReadyFuture()
    {
        return serverReadyFuture;
    }

    /**
     * Returns null, rather than blocking, while startup is pending or after it failed.
     */
    public QISIOServer getQISIOServer()
    {
        if (isServerReady())
        {
            return serverReadyFuture.join();
        }
        return null;
    }

    public boolean isServerReady()
    {
        // isDone is also true for a failed startup, so the second check keeps failures out.
        return serverReadyFuture.isDone() && !serverReadyFuture.isCompletedExceptionally();
    }

    public boolean isServerConnected()
    {
        QISIOServer server = getQISIOServer();
        return server != null && server.isConnected();
    }

    public static synchronized QISManager getInstance()
    {
        if (INSTANCE == null)
        {
            throw new IllegalStateException("QISManager instance not yet created");
        }
        return INSTANCE;
    }
}
