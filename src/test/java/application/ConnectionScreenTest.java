/*
 * Drives the running program through its JavaFX windows against the instrument server that
 * QisFixture provides. Each test opens a screen, menu item or dialog and finds controls by walking
 * the scene with ProgramWindow.all or lookup. It fires them on the FX thread through onFx or
 * Platform.runLater, then polls with waitFor until Globals or the server's command replies show
 * the effect. State is shared through Globals and the CCSData and ConfigManager singletons, so
 * tests put settings back in finally blocks. leaveNothingOpen closes the screen, disconnects and
 * closes windows after every test.
 */
package application;

import static application.ProgramWindow.all;
import static application.ProgramWindow.menuItem;
import static testsupport.QisFixture.onFx;
import static application.ProgramWindow.waitFor;
import static application.ProgramWindow.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import ccs.CommonConnectionTVEntry;
import ccs.CCSData;
import ccs.CCS;

import application.notification.usb.CheckUSBDevices;
import application.recordingCleanup.RecordingCleanup;
import application.userMessages.UserMessageDialog;

import com.elsano.qc.utils.LinuxUDevRules;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.controlsfx.control.CheckListView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import properties.AppConfigManager;
import properties.ConfigManager;

import testsupport.QisFixture;

/**
 * The session's jobs in the program started by QisFixture: the connection screen listing the
 * instrument server's modules, connecting, a module's properties and recovery, the clean-up of old
 * recordings and the USB permission message.
 */
@ExtendWith(QisFixture.class)
class ConnectionScreenTest {

	/**
	 * The module's serial number as the server lists it; row lookups, connect commands and window
	 * titles are all built from it.
	 */
	private static final String SERIAL = "QTL2843-01-001";

	/**
	 * JUnit makes a fresh directory for each test; the clean-up test uses it as the folder of
	 * recordings.
	 */
	@TempDir
	Path dir;

	/**
	 * Runs after every test in this order: close a connection screen still showing, disconnect the
	 * module, then close the program's windows.
	 */
	@AfterEach
	void leaveNothingOpen() throws Exception {
		// getCCS is null once the screen has gone, so only a test that left it showing enters the
		// branch.
		CCS screen = Globals.qpsMainController.getCCS();
		if (screen != null && onFx(screen.getStage()::isShowing)) {
			// cancelled with the main window shown, the screen leaves the program as it is
			onFx(() -> {
				Globals.primaryStage.show();
				// The flag is set before the stage is closed so that the close is handled as a
				// cancel.
				CCSData.getInstance().exitRequested = true;
				screen.getStage().close();
				return null;
			});
			// the next showing of the screen clears the cancel; until then it would hold back $module connect
			waitFor(() -> Globals.qpsMainController.getCCS() == null);
			// Cleared only after getCCS reads null, so the screen's closing has finished before
			// the flag goes back.
			CCSData.getInstance().exitRequested = false;
		}
		// The reply is not asserted, so teardown goes on whatever state the test left the module
		// in.
		QisFixture.command("$module disconnect");
		onFx(() -> {
			// onFx returns the lambda's value; null is returned only to fit that form.
			Globals.qpsMainController.closeWindows();
			return null;
		});
	}

	/** Shows the connection screen as a start without arguments does and waits until it lists the module. */
	private static TableView<CommonConnectionTVEntry> connectionScreen() throws Exception {
		// An empty argument array stands for the start without arguments, and it is created before
		// the screen is asked to show.
		CommandLineArgs.createInstance(new String[0]);
		// Posted rather than run through onFx, so this thread is free to poll while the screen
		// builds.
		Platform.runLater(Globals.qpsMainController::showCCS);
		// The stage is only reachable once getCCS is non-null, so both conditions are checked in
		// that order.
		waitFor(() -> Globals.qpsMainController.getCCS() != null && Globals.qpsMainController.getCCS().getStage().isShowing());
		@SuppressWarnings("unchecked")
		TableView<CommonConnectionTVEntry> devices = (TableView<CommonConnectionTVEntry>) Globals.qpsMainController.getCCS()
				.getStage().getScene().lookup("#tvDeviceView");
		// The table can be showing before the server's module is in it, so the wait is on the row
		// itself.
		waitFor(() -> row(devices) != null);
		return devices;
	}

	private static CommonConnectionTVEntry row(TableView<CommonConnectionTVEntry> devices) {
		// Copies the items before streaming so the FX thread can change the list meanwhile;
		// returns null until the module is listed.
		return List.copyOf(devices.getItems()).stream().filter(entry -> SERIAL.equals(entry.getSerialNo())).findFirst().orElse(null);
	}

	private static void click(TableView<CommonConnectionTVEntry> devices, MouseButton button) throws Exception {
		onFx(() -> {
			// Finds the rendered row whose item is the module's entry; orElseThrow fails the call
			// if no such row is laid out.
			TableRow<?> tableRow = (TableRow<?>) devices.lookupAll(".table-row-cell").stream()
					.filter(node -> node instanceof TableRow<?> r && r.getItem() == row(devices)).findFirst().orElseThrow();
			// Selected first, so whatever the click opens acts on the module's entry.
			devices.getSelectionModel().select(row(devices));
			// A single click with no modifier keys: only the down flag of the given button is set,
			// popupTrigger is false and stillSincePress true.
			Event.fireEvent(tableRow, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, button, 1,
					false, false, false, false, button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY,
					false, false, true, null));
			return null;
		});
	}

	/** Fires the button of that text under the node (later, as it may open a modal dialog). */
	private static void press(Node root, String text) throws Exception {
		// The button is found on the FX thread by exact text; the first one all returns is used,
		// and none throws.
		Button button = onFx(() -> (Button) all(root).stream()
				.filter(n -> n instanceof Button b && text.equals(b.getText())).findFirst().orElseThrow());
		Platform.runLater(button::fire);
	}

	/** Answers the confirmation alert of that title. */
	private static void answer(String title, ButtonType answer) throws Exception {
		Window alert = window(title);
		// The answer's button is found through the alert's DialogPane by its ButtonType, not by
		// its label.
		onFx(() -> {
			((Button) ((DialogPane) alert.getScene().getRoot()).lookupButton(answer)).fire();
			return null;
		});
	}

	/** The message of that header in the program's status messages. */
	private static Node message(String header) throws Exception {
		// Opens the status messages window first so its entries are in a scene that can be
		// searched.
		UserMessageDialog.showExisting();
		Window messages = window("Status Messages");
		// An entry matches when its container id is innerContainer and its header label's text
		// equals the header exactly.
		Predicate<Node> headed = n -> "innerContainer".equals(n.getId()) && header.equals(((Label) n.lookup("#headerLabel")).getText());
		// The scene is searched again after the wait to return the entry found.
		waitFor(() -> all(messages.getScene().getRoot()).stream().anyMatch(headed));
		return all(messages.getScene().getRoot()).stream().filter(headed).findFirst().orElseThrow();
	}

	@Test
	void theScreenListsTheServersModuleAndAScanErrorGivesItsInfoButton() throws Exception {
		TableView<CommonConnectionTVEntry> devices = connectionScreen();
		CommonConnectionTVEntry module = row(devices);
		// The description comes from the server's listing of the module.
		assertEquals("Stand-in Power Module", module.getDescription());

		// the server's scan errors, as its poll reports them; the next poll, without them, clears them
		// (and with them any firmware offer an earlier check of the run left on the row)
		assertTrue(onFx(() -> {
			QisFixture.qis().getScanErrors().put(SERIAL, List.of("Firmware file not found"));
			return module.getInfoButton().isVisible();
		}));
		waitFor(() -> !module.getInfoButton().isVisible());
	}

	@Test
	void connectingFromTheScreenOpensTheModulesChartWindowThatStreams() throws Exception {
		// The field changes when a chart window opens, so the old value is kept to detect the
		// change by identity.
		Object before = Globals.chartWindowClass;
		TableView<CommonConnectionTVEntry> devices = connectionScreen();
		Window screen = Globals.qpsMainController.getCCS().getStage();
		// The primary click selects the module's row so that Connect acts on it.
		click(devices, MouseButton.PRIMARY);
		press(screen.getScene().getRoot(), "Connect");

		// Waits for a different chart window whose GUI is initialised and which has a stream
		// source.
		waitFor(() -> Globals.chartWindowClass != before && Globals.STREAM_CONTROL_PROPERTIES.isGuiInitialiseComplete()
				&& Globals.STREAM_CONTROL_PROPERTIES.getStreamSource() != null);
		// Connecting closes the connection screen.
		assertFalse(onFx(screen::isShowing));
		assertEquals("TCP::" + SERIAL, Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice());

		// the window's stream button
		ToggleButton stream = onFx(() -> (ToggleButton) all(Globals.primaryStage.getScene().getRoot()).stream()
				.filter(n -> n instanceof ToggleButton t && t.getGraphic() instanceof ImageView i && i.getImage().getUrl().contains("play_arrow"))
				.findFirst().orElseThrow());
		// The play toggle starts a recording; the server is only asked about channels once the
		// state reads RECORDING.
		Platform.runLater(stream::fire);
		waitFor(() -> Globals.STREAM_CONTROL_PROPERTIES.getStreamControlState() == StreamControlState.RECORDING);
		// The server's reply lists the module's channels, then its OK and prompt lines.
		assertEquals(List.of("5V Voltage", "12V Voltage", "5V Current", "12V Current", "12V dV", "OK", ">"),
				QisFixture.command("$stream channels"));
		// Keeps recording until the server's read of the 100 mS to 102 mS window comes back with
		// that first field.
		waitFor(() -> QisFixture.command("$stream read 100mS 102mS").get(0).startsWith("100000 "));
		// A second fire of the same toggle stops the stream.
		Platform.runLater(stream::fire);
		waitFor(() -> Globals.STREAM_CONTROL_PROPERTIES.getStreamControlState() == StreamControlState.STOPPED);

		// Properties > Stream Properties shows the state the user's stop set
		Platform.runLater(menuItem("Properties", "Stream Properties...")::fire);
		Window properties = window("Stream Properties");
		List<String> labels = onFx(() -> all(properties.getScene().getRoot()).stream()
				.filter(Label.class::isInstance).map(n -> ((Label) n).getText()).toList());
		// The value label follows its caption in the list, so indexOf plus one picks the shown
		// state; were the caption missing, indexOf gives -1 and get(0) would read the first label
		// instead.
		assertEquals("STOPPED", labels.get(labels.indexOf("Stream state") + 1));
		onFx(() -> {
			// Hidden here rather than left for teardown.
			properties.hide();
			return null;
		});
	}

	@Test
	void thePropertiesOfAListedModuleShowItsIdentity() throws Exception {
		TableView<CommonConnectionTVEntry> devices = connectionScreen();
		// The secondary click opens the table's context menu, whose first item opens the module's
		// details window.
		click(devices, MouseButton.SECONDARY);
		onFx(() -> {
			devices.getContextMenu().getItems().getFirst().fire();
			return null;
		});
		Window properties = window(SERIAL + " Details");
		List<String> texts = onFx(() -> all(properties.getScene().getRoot()).stream().filter(Label.class::isInstance)
				.map(n -> ((Label) n).getText().trim()).toList());
		// as the server lists it: ... NBName:QTL2843-01-001 ... Name:Stand-in Power Module Processor:QTL2843-01, 1.04 FPGA:QTL2843-01, 1.02
		List<String> identity = List.of("Serial Number", SERIAL, "Part Number", "QTL2843-01", "Name", "Stand-in Power Module",
				"Processor", "Name", "QTL2843-01", "Version", "1.04", "FPGA", "Name", "QTL2843-01", "Version", "1.02",
				"IP Address", "127.0.0.1", "NetBIOS", SERIAL);
		// indexOfSubList needs the identity labels to appear consecutively in that order; on
		// failure all label texts are printed.
		assertTrue(Collections.indexOfSubList(texts, identity) >= 0, texts.toString());
		onFx(() -> {
			properties.hide();
			return null;
		});
	}

	@Test
	void recoverSendsTheResetAndReconnects() throws Exception {
		// Connected by server command, not through the screen, so the Device menu has a module to
		// recover.
		assertEquals(List.of("OK", ">"), QisFixture.command("$module connect device=TCP::" + SERIAL));
		Object before = Globals.chartWindowClass;
		// Posted with runLater because the item opens a confirmation alert that would hold the FX
		// thread.
		Platform.runLater(() -> menuItem("Device", "Recover Device").fire());
		answer("Recover Device " + SERIAL, ButtonType.YES);

		// the module took the reset, and the view was opened again on it
		waitFor(() -> QisFixture.command("TCP::" + SERIAL + " *rst?").equals(List.of("OK", ">")));
		// A new chart window with a stream source shows that the program reconnected after the
		// reset.
		waitFor(() -> Globals.chartWindowClass != before && Globals.STREAM_CONTROL_PROPERTIES.getStreamSource() != null);
		assertEquals("TCP::" + SERIAL, Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice());
	}

	@Test
	void oldTemporaryRecordingsAreOfferedAndCleaned() throws Exception {
		// Two folders named by serial and time: the first's recording is in state TEMP, the
		// second's PERSIST.
		Path unsaved = Files.createDirectories(dir.resolve("QTL2843-01-001_2026-01-02-03-04-05"));
		Files.writeString(unsaved.resolve("a.qps"), "State: TEMP\nSaved: 2026-01-02 03:04:30\n");
		Path saved = Files.createDirectories(dir.resolve("QTL2843-01-001_2026-01-02-03-04-06"));
		Files.writeString(saved.resolve("b.qps"), "State: PERSIST\nSaved: 2026-01-02 03:05:00\n");

		// a new user's limit on the number of recordings: none (-1)
		AppConfigManager settings = ConfigManager.getInstance().getAppConfigManager();
		// Saved so that the user's limit is put back in finally, whatever the clean-up does.
		int limit = settings.getMaxUndeletedRecordings();
		settings.setMaxUndeletedRecordings(-1);
		try {
			onFx(() -> {
				// The clean-up scans this test's folder and runs on the FX thread.
				new RecordingCleanup(dir.toString()).cleanup();
				return null;
			});
		} finally {
			settings.setMaxUndeletedRecordings(limit);
		}
		// The warning's Manage button opens the clean-up window.
		Node warning = message("QPS exited without cleaning up old recordings");
		press(warning, "Manage");
		Window cleanup = window("Clean Recording Directory");
		CheckListView<?> offered = (CheckListView<?>) all(cleanup.getScene().getRoot()).stream()
				.filter(CheckListView.class::isInstance).findFirst().orElseThrow();
		// Only the folder of the TEMP recording is offered; the PERSIST one is left out.
		assertEquals(List.of(unsaved.getFileName().toString()), List.copyOf(offered.getItems()));
		press(cleanup.getScene().getRoot(), "Clean");
		// Clean asks for confirmation, and OK lets it delete.
		answer("Confirm Cleanup", ButtonType.OK);

		// Deletion can finish after the dialog closes, so the test waits for the folder to go.
		waitFor(() -> !Files.exists(unsaved));
		// The saved recording is kept.
		assertTrue(Files.exists(saved.resolve("b.qps")));
		onFx(() -> {
			cleanup.hide();
			return null;
		});
	}

	@Test
	void theUsbPermissionMessageShowsTheRulesAndIsNotShownAgainWhenAsked() throws Exception {
		// Skipped when LinuxUDevRules finds the rule already installed, as the assumption's
		// message says.
		assumeFalse(new LinuxUDevRules().isElsanoVendorID(), "this machine has the module's udev rule");
		// The check is run as for a MAIN launch of the program.
		CCSData.getInstance().launchType = CCSData.LaunchType.MAIN;
		// The first check returns false and posts the permission message found below; after Don't
		// Show Again the same check returns true.
		assertFalse(onFx(() -> new CheckUSBDevices().check()));
		Node info = message("USB Device Permissions");
		press(info, "Manage");
		Window rules = window("USB Device Permissions for Linux");
		String rule = onFx(() -> ((TextArea) rules.getScene().getRoot().lookup("TextArea")).getText());
		// The rules window's text area must contain the vendor ID match.
		assertTrue(rule.contains("ATTRS{idVendor}==\"16d0\""), rule);

		// The button is expected to close the window and turn the check off for the user.
		press(rules.getScene().getRoot(), "Don't Show Again");
		try {
			waitFor(() -> !rules.isShowing());
			assertTrue(onFx(() -> new CheckUSBDevices().check()));
		} finally {
			// Turns the user's setting back on so later runs show the message again.
			ConfigManager.getInstance().getUserConfigManager().setShowUSBDevicesCheck(true);
		}
	}
}
