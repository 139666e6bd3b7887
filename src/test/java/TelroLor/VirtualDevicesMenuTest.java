package TelroLor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The connection screen's Devices menu: Add opens the virtual device dialog on the listed devices
 * that can be virtual sources, its description built from their prefixes; Edit and Delete act on a
 * listed virtual device only.
 */
class VirtualDevicesMenuTest {

	@BeforeAll
	static void startFx() {
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit is already running
		}
	}

	@Test
	void addOpensTheDialogOnTheListedDevices() throws Exception {
		CompletableFuture<Stage> dialog = new CompletableFuture<>();
		CompletableFuture<Boolean> editDisabled = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				FXMLLoader loader = new FXMLLoader(TelroLorController.class.getResource("TelroLor_css.fxml"));
				Stage connectionScreen = new Stage();
				connectionScreen.setScene(new javafx.scene.Scene(loader.load()));
				TelroLorController controller = loader.getController();
				controller.stage = connectionScreen;
				controller.tvEntryListObv.addAll(
						new CommonConnectionTVEntry("TCP::QTL2843-01-001 IP:127.0.0.1 Port:9760 NBName:QTL2843-01-001 Stream:Yes Locked:No VirtualSource:Yes Name:Module A Processor:NA FPGA:NA"),
						new CommonConnectionTVEntry("TCP::QTL2843-01-002 IP:127.0.0.2 Port:9760 NBName:QTL2843-01-002 Stream:Yes Locked:No VirtualSource:Yes Name:Module B Processor:NA FPGA:NA"));
				((javafx.scene.control.TableView<?>) loader.getNamespace().get("tvDeviceView")).getSelectionModel().select(0);
				editDisabled.complete(((MenuItem) loader.getNamespace().get("editVirtualDeviceMenuItem")).isDisable()
						&& ((MenuItem) loader.getNamespace().get("deleteVirtualDeviceMenuItem")).isDisable());

				((MenuItem) loader.getNamespace().get("addVirtualDeviceMenuItem")).fire();
				dialog.complete((Stage) Window.getWindows().stream()
						.filter(window -> window instanceof Stage stage && "Virtual Devices - Add".equals(stage.getTitle()))
						.findFirst().orElseThrow());
			} catch (Throwable e) {
				dialog.completeExceptionally(e);
			}
		});
		Stage stage = dialog.get(10, TimeUnit.SECONDS);
		assertTrue(editDisabled.get());
		ChoiceBox<?> device1 = (ChoiceBox<?>) stage.getScene().lookup("#device1ChoiceBox");
		ChoiceBox<?> device2 = (ChoiceBox<?>) stage.getScene().lookup("#device2ChoiceBox");
		assertEquals(List.of("QTL2843-01-001", "QTL2843-01-002"), device1.getItems());
		assertEquals("QTL2843-01-002", device2.getValue());
		assertEquals("PD1[Module A], PD2[Module B]", ((TextField) stage.getScene().lookup("#descriptionTextField")).getText());
		Platform.runLater(stage::close);
	}
}
