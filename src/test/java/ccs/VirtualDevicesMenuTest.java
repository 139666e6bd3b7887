package ccs;

import static testsupport.QisFixture.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import commands.CmdStruct;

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
 * listed; on a new connection screen (as File > New Connection opens one), whose connection column
 * writes the option's code into the row, Edit, on its row only, changes its second device and
 * prefix; Delete deletes it.
 */
@ExtendWith(QisFixture.class)
class VirtualDevicesMenuTest {

	/**
	 * The response keeps the server's ">" prompt as its last line.
	 */
	private static List<String> qis(String command) {
		CmdStruct cmd = new CmdStruct(command);
		QisFixture.qis().executeCommand(cmd);
		return cmd.response;
	}

	/** A connection screen, shown. */
	private static FXMLLoader connectionScreen() throws Exception {
		FXMLLoader loader = new FXMLLoader(CCSController.class.getResource("CCS_css.fxml"));
		onFx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(loader.load()));
			((CCSController) loader.getController()).stage = stage;
			stage.show();
			return null;
		});
		return loader;
	}

	/** The rows as the connection screen lists and lays out the server's devices, and the row at index selected. */
	private static CCSController listDevices(FXMLLoader loader, int selected) {
		CCSController controller = loader.getController();
		// Lines starting with ">" are the prompt, not devices; each other line becomes one row.
		controller.tvEntryListObv.setAll(qis("$list details extended").stream().filter(line -> !line.startsWith(">"))
				.map(CommonConnectionTVEntry::new).toList());
		// Layout creates the cells. The connection column writes each row's code as it renders,
		// and the later getConnection check depends on that.
		controller.stage.getScene().getRoot().layout();
		((TableView<?>) loader.getNamespace().get("tvDeviceView")).getSelectionModel().select(selected);
		return controller;
	}

	/** Fires the Devices menu item, which must be enabled, and returns the root of the dialog it opens. */
	private static Node dialog(FXMLLoader loader, String item, String title) {
		MenuItem menuItem = (MenuItem) loader.getNamespace().get(item);
		assertFalse(menuItem.isDisable(), item);
		menuItem.fire();
		// Only a showing stage with the exact title is accepted, so a dialog left over from an
		// earlier step is not picked up.
		return Window.getWindows().stream().filter(w -> w instanceof Stage s && s.isShowing() && title.equals(s.getTitle()))
				.findFirst().orElseThrow().getScene().getRoot();
	}

	@Test
	void aVirtualDeviceIsMadeChangedAndDeleted() throws Exception {
		FXMLLoader loader = connectionScreen();
		FXMLLoader back = null;
		try {
			String added = onFx(() -> {
				listDevices(loader, 0);
				// Row 0 is a physical device, so Edit stays disabled on it.
				assertTrue(((MenuItem) loader.getNamespace().get("editVirtualDeviceMenuItem")).isDisable());
				Node add = dialog(loader, "addVirtualDeviceMenuItem", "Virtual Devices - Add");
				// Without any choice being made, the second device already defaults to the next
				// one listed.
				assertEquals("QTL2843-01-002", ((ChoiceBox<?>) add.lookup("#device2ChoiceBox")).getValue());
				((TextField) add.lookup("#nameTextField")).setText("Bench");
				((Button) add.lookup("#okButton")).fire();
				return ((TextField) add.lookup("#descriptionTextField")).getText();
			});
			assertEquals("PD1[Stand-in Power Module], PD2[Stand-in Power Module]", added);
			// The server records the name, the description and both devices with their prefixes;
			// ">" is the prompt.
			assertEquals(List.of("Bench newDevice(\"" + added + "\") device(TCP::QTL2843-01-001, PD1) device(TCP::QTL2843-01-002, PD2)", ">"),
					qis("$created devices?"));

			// The second screen is also held in back, so that the finally block closes it.
			FXMLLoader screen = back = connectionScreen();
			onFx(() -> {
				// Index 4 is where the virtual device sits in the server's listing.
				CCSController controller = listDevices(screen, 4);
				assertEquals("virt", controller.tvEntryListObv.get(4).getConnection());
				assertEquals(added, controller.tvEntryListObv.get(4).getDescription());
				Node edit = dialog(screen, "editVirtualDeviceMenuItem", "Virtual Devices - Edit");
				assertEquals("PD2", ((TextField) edit.lookup("#device2TextField")).getText());
				((ChoiceBox<?>) edit.lookup("#device2ChoiceBox")).getSelectionModel().select(2);   // QTL2920-01-001
				((TextField) edit.lookup("#device2TextField")).setText("Brk");
				((Button) edit.lookup("#okButton")).fire();
				return null;
			});
			assertEquals(List.of("Bench newDevice(\"PD1[Stand-in Power Module], Brk[Stand-in Breaker Module]\") "
					+ "device(TCP::QTL2843-01-001, PD1) device(TCP::QTL2920-01-001, Brk)", ">"), qis("$created devices?"));

			onFx(() -> {
				listDevices(screen, 4);
				((Button) dialog(screen, "deleteVirtualDeviceMenuItem", "Virtual Devices - Delete").lookup("#okButton")).fire();
				return null;
			});
			// "OK" alone means no virtual devices remain.
			assertEquals(List.of("OK", ">"), qis("$created devices?"));
		} finally {
			// Clearing always runs, so a virtual device left by a failed step cannot reach other
			// tests that share the server.
			qis("$created devices clear");
			// back is null when the test fails before the second screen opens.
			for (FXMLLoader screen : new FXMLLoader[] { loader, back })
				if (screen != null)
					onFx(() -> { ((CCSController) screen.getController()).stage.close(); return null; });
		}
	}
}
