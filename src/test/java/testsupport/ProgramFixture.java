package testsupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javafx.application.Platform;

import properties.ConfigManager;

import qis.QISManager;

/**
 * What the launcher sets up before a window opens, once per test run: the FX toolkit, the
 * configuration under a home of the run's own, and the instrument server (qis/qis.jar) started
 * and connected by QISManager. The server is shut down and the home removed when the run ends.
 */
public final class ProgramFixture {

	private static Path home;

	private ProgramFixture() {
	}

	public static synchronized void start() throws Exception {
		if (home != null) {
			return;
		}
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit is already running
		}
		// as the launcher: closing the last window does not end the toolkit
		Platform.setImplicitExit(false);
		home = Files.createTempDirectory("qps-home");
		System.setProperty("user.home", home.toString());
		ConfigManager.getInstance().initialiseToCommonFiles();
		ConfigManager.getInstance().initialise();
		ConfigManager.getInstance().load();
		QISManager qisManager = QISManager.createInstance(true);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			qisManager.stop();
			try (Stream<Path> files = Files.walk(home)) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			} catch (Exception e) {
				// a temporary directory left behind
			}
		}));
		qisManager.getQISIOServerReadyFuture().get(30, TimeUnit.SECONDS);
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
		return done.get(30, TimeUnit.SECONDS);
	}

	/** Checks the condition on the FX thread until it holds; false if it does not within the time. */
	public static boolean within(long millis, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!onFx(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}
}
