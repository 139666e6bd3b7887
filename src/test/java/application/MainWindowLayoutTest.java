/*
 * Loads the main window's FXML on the JavaFX thread, then uses reflection to check that every
 * @FXML field its controller declares was injected, and that more than seventy were.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.AnchorPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainWindowLayoutTest {

	@BeforeAll
	static void startFx() {
		try {
			// Platform.startup throws IllegalStateException if the toolkit was already started in
			// this JVM, which is why that exception is swallowed.
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit is already running
		}
	}

	@Test
	void theMainWindowLayoutBindsEveryControllerField() throws Exception {
		CompletableFuture<FXMLLoader> loaded = new CompletableFuture<>();
		// The loader must run on the FX thread, so the future hands either the loader or the
		// failure back to the test thread.
		Platform.runLater(() -> {
			try {
				FXMLLoader fxmlLoader = new FXMLLoader(qpsMain.class.getResource("qpsMain.fxml"));
				AnchorPane root = fxmlLoader.load();
				assertNotNull(root);
				loaded.complete(fxmlLoader);
			} catch (Throwable e) {
				loaded.completeExceptionally(e);
			}
		});
		// get waits at most 10 s and rethrows a load failure wrapped in ExecutionException.
		qpsMainController controller = loaded.get(10, TimeUnit.SECONDS).getController();
		int bound = 0;
		for (Field field : qpsMainController.class.getDeclaredFields()) {
			if (field.isAnnotationPresent(FXML.class)) {
				// The field name is the assertion message, so a failure names the unbound field.
				field.setAccessible(true);
				assertNotNull(field.get(controller), field.getName());
				bound++;
			}
		}
		assertTrue(bound > 70);
	}
}
