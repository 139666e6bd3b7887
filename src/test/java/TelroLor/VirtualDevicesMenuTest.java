package TelroLor;

import static testsupport.QisFixture.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import RenlaTra.CmdStruct;

import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import testsupport.QisFixture;

/**
 * The connection screen's Devices menu on the devices the instrument server lists: Add makes a
 * virtual device of the first two (its description built from their prefixes), which is then
 * listed; Edit, on its row only, changes its second device and prefix; Delete deletes it.
 */
@ExtendWith(QisFixture.class)
class VirtualDevicesMenuTest {

	private static List<String> qis(String command) {
		CmdStruct cmd = new CmdStruct(command);
		QisFixture.qis().executeCommand(cmd);
		return cmd.response;
	}

	/** The rows as the connection screen lists the server's devices, and the row at index selected. */
	private static void listDevices(TelroLorController controller, FXMLLoader loader, int selected) {
		controller.tvEntryListObv.setAll(qis("$list details extended").stream().filter(line -> !line.startsWith(">"))
				.map(CommonConnectionTVEntry::new).toList());
		((TableView<?>) loader.getNamespace().get("tvDeviceView")).getSelectionModel().select(selected);
	}

	/** Fires the Devices menu item and returns the root of the dialog it opens. */
	private static Node dialog(FXMLLoader loader, String item, String title) {
		((MenuItem) loader.getNamespace().get(item)).fire();
		return Window.getWindows().stream().filter(w -> w instanceof Stage s && s.isShowing() && title.equals(s.getTitle()))
				.findFirst().orElseThrow().getScene().getRoot();
	}

	@Test
	void aVirtualDeviceIsMadeChangedAndDeleted() throws Exception {
		FXMLLoader loader = new FXMLLoader(TelroLorController.class.getResource("TelroLor_css.fxml"));
		TelroLorController controller = onFx(() -> {
			Stage connectionScreen = new Stage();
			connectionScreen.setScene(new Scene(loader.load()));
			TelroLorController c = loader.getController();
			c.stage = connectionScreen;
			return c;
		});
		try {
			String added = onFx(() -> {
				listDevices(controller, loader, 0);
				assertTrue(((MenuItem) loader.getNamespace().get("editVirtualDeviceMenuItem")).isDisable());
				Node add = dialog(loader, "addVirtualDeviceMenuItem", "Virtual Devices - Add");
				assertEquals("QTL2843-01-002", ((ChoiceBox<?>) add.lookup("#device2ChoiceBox")).getValue());
				((TextField) add.lookup("#nameTextField")).setText("Bench");
				((Button) add.lookup("#okButton")).fire();
				return ((TextField) add.lookup("#descriptionTextField")).getText();
			});
			assertEquals("PD1[Stand-in Power Module], PD2[Stand-in Power Module]", added);
			assertEquals(List.of("Bench newDevice(\"" + added + "\") device(TCP::QTL2843-01-001, PD1) device(TCP::QTL2843-01-002, PD2)", ">"),
					qis("$created devices?"));

			onFx(() -> {
				listDevices(controller, loader, 4);
				assertEquals("VIRT", controller.tvEntryListObv.get(4).getConnection());
				assertEquals(added, controller.tvEntryListObv.get(4).getDescription());
				Node edit = dialog(loader, "editVirtualDeviceMenuItem", "Virtual Devices - Edit");
				assertEquals("PD2", ((TextField) edit.lookup("#device2TextField")).getText());
				((ChoiceBox<?>) edit.lookup("#device2ChoiceBox")).getSelectionModel().select(2);   // QTL2920-01-001
				((TextField) edit.lookup("#device2TextField")).setText("Brk");
				((Button) edit.lookup("#okButton")).fire();
				return null;
			});
			assertEquals(List.of("Bench newDevice(\"PD1[Stand-in Power Module], Brk[Stand-in Breaker Module]\") "
					+ "device(TCP::QTL2843-01-001, PD1) device(TCP::QTL2920-01-001, Brk)", ">"), qis("$created devices?"));

			onFx(() -> {
				listDevices(controller, loader, 4);
				((Button) dialog(loader, "deleteVirtualDeviceMenuItem", "Virtual Devices - Delete").lookup("#okButton")).fire();
				return null;
			});
			assertEquals(List.of("OK", ">"), qis("$created devices?"));
		} finally {
			qis("$created devices clear");
			onFx(() -> { controller.stage.close(); return null; });
		}
	}
}
