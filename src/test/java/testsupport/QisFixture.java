package testsupport;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import application.Globals;
import application.qpsMain;
import application.qpsMainController;

import externalInterface.cmdparser.QPSCommandHandler;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import properties.AppConfigManager;
import properties.ConfigManager;

import qis.QISIOServer;
import qis.QISManager;

/**
 * The program started for a test as qpsMainLaunch starts it, against the instrument-server
 * stand-in {@code qis/qis.jar} (run {@code mvn compile} first): the configuration lives under a
 * temporary user home, QISManager starts the server on free loopback ports set through
 * AppConfigManager, and the main window is loaded with the connection screen hidden, so that
 * {@code $module connect} opens the module's view as it does in the program.
 * <p>
 * Use: annotate the test class with {@code @ExtendWith(QisFixture.class)}, then
 * {@code QisFixture.command("$list")} runs a typed command through the program's
 * QPSCommandHandler (as the command port hands it on) and returns its reply lines, and
 * {@code QisFixture.qis()} is the program's QIS connection. The program and server are started once
 * for the whole test run (the program's singletons allow only one) and stopped after its last test,
 * so tests should leave no module connected or stream running.
 */
public final class QisFixture implements BeforeAllCallback, AutoCloseable {

	private static QISIOServer qis;
	private static QPSCommandHandler handler;
	private static Path home;
	private static String realHome;

	@Override
	public void beforeAll(ExtensionContext context) {
		// Kept in the root store, so start() runs once per test run, however many classes use the
		// extension.
		context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL)
				.getOrComputeIfAbsent(QisFixture.class, key -> start(), QisFixture.class);
	}

	/** The program's connection to the stand-in. */
	public static QISIOServer qis() {
		return qis;
	}

	/**
	 * Runs one typed command as the command port does and returns its reply lines; a command that
	 * does not answer within 30 s fails the test.
	 */
	public static List<String> command(String line) {
		// The command runs on another thread, so a hang fails after 30 s; the failure names the
		// command.
		return assertTimeoutPreemptively(Duration.ofSeconds(30), () -> handler.execute(line).response, line);
	}

	/** Runs the action on the FX thread and returns its result. */
	public static <T> T onFx(Callable<T> action) throws Exception {
		CompletableFuture<T> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				done.complete(action.call());
			} catch (Throwable e) {
				done.completeExceptionally(e);
			}
		});
		// An exception from the action arrives wrapped in an ExecutionException; after 30 s a
		// TimeoutException is thrown.
		return done.get(30, TimeUnit.SECONDS);
	}

	/** Checks the condition on the FX thread until it holds; false if it does not within the time. */
	public static boolean within(long millis, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The condition reads UI state, so it is checked on the FX thread; the last check may come
		// just after the deadline.
		while (!onFx(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	/**
	 * Sets the program's configuration up under the given user home, unless another test of the
	 * run has set it up already (the configuration is a singleton); user.home itself is left as it was.
	 */
	public static void useConfigUnder(Path home) {
		ConfigManager configManager = ConfigManager.getInstance();
		// A null user configuration means no test of this run has set it up yet.
		if (configManager.getUserConfigManager() == null) {
			String userHome = System.getProperty("user.home");
			// The configuration reads user.home while it loads; the finally puts it back even if
			// loading fails.
			System.setProperty("user.home", home.toString());
			try {
				configManager.initialiseToCommonFiles();
				configManager.initialise();
				configManager.load();
			} finally {
				System.setProperty("user.home", userHome);
			}
		}
	}

	private static QisFixture start() {
		try {
			home = Files.createTempDirectory("qps-test-home");
			realHome = System.getProperty("user.home");
			// Set before the log and the configuration below read it.
			System.setProperty("user.home", home.toString());
			// the program's log follows the home too (its configuration reads user.home), as the log viewer expects
			((LoggerContext) LogManager.getContext(false)).reconfigure();
			ConfigManager configManager = ConfigManager.getInstance();
			configManager.initialiseToCommonFiles();
			configManager.initialise();
			configManager.load();

			AppConfigManager appConfig = configManager.getAppConfigManager();
			// The ports are found free, then released before the server binds them.
			try (ServerSocket port = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
					ServerSocket restPort = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				appConfig.setQisPort(port.getLocalPort());
				appConfig.setQisRestPort(restPort.getLocalPort());
			}
			// Blocks until the server's connection is ready.
			qis = QISManager.createInstance(false).getQISIOServerBlocking();
			// a run that is ended before close() leaves no server behind either
			Runtime.getRuntime().addShutdownHook(new Thread(() -> qisProcesses().forEach(ProcessHandle::destroy)));
			handler = new QPSCommandHandler(qis);
			openMainWindow();
			return new QisFixture();
		} catch (Exception e) {
			throw new IllegalStateException("the program could not be started against qis/qis.jar", e);
		}
	}

	private static void openMainWindow() throws Exception {
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit is already running
		}
		// Without this, hiding the last window would end the FX toolkit for the tests that follow.
		Platform.setImplicitExit(false);
		CompletableFuture<Void> opened = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				// Keeps the connection screen hidden, so a connect command opens the module's view
				// directly.
				Globals.hideCCS = true;
				Globals.primaryStage = new Stage();
				FXMLLoader loader = new FXMLLoader(qpsMain.class.getResource("qpsMain.fxml"));
				Globals.primaryStage.setScene(new Scene(loader.load()));
				Globals.qpsMainController = loader.getController();
				// initialise() is not public, so it is called through reflection.
				Method initialise = qpsMainController.class.getDeclaredMethod("initialise");
				initialise.setAccessible(true);
				initialise.invoke(Globals.qpsMainController);
				opened.complete(null);
			} catch (Throwable e) {
				opened.completeExceptionally(e);
			}
		});
		opened.get(30, TimeUnit.SECONDS);
	}

	private static Stream<ProcessHandle> qisProcesses() {
		// A child whose command line cannot be read counts as no match.
		return ProcessHandle.current().children()
				.filter(child -> child.info().commandLine().orElse("").contains("qis.jar"));
	}

	/** Stops the server as the program does at shutdown and waits for its process to end. */
	@Override
	public void close() throws IOException {
		QISManager.getInstance().stop();
		// Waits up to 10 s for each server process, then destroys it.
		qisProcesses().forEach(child -> child.onExit().orTimeout(10, TimeUnit.SECONDS)
						.exceptionally(timeout -> { child.destroy(); return child; }).join());
		// user.home is restored before the temporary home is deleted.
		System.setProperty("user.home", realHome);
		try (Stream<Path> files = Files.walk(home)) {
			// Reverse order deletes files before their directories; a failed delete is ignored.
			files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}
}
