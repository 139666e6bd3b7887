/*
 * Connects a module by server command, opens the device performance and stream validation windows
 * and ticks their check boxes. It then records briefly and compares the counts the windows show.
 * Every scene access runs on the FX thread through onFx, and waitFor polls for each change the
 * program makes asynchronously. The finally block unticks and hides both windows and disconnects
 * even when an assertion fails.
 */
package application;

import static application.ProgramWindow.all;
import static application.ProgramWindow.cell;
import static testsupport.QisFixture.onFx;
import static application.ProgramWindow.waitFor;
import static application.ProgramWindow.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.chartWindow.tabPanes.controls.performance.DevicePerformanceControlsWindow;
import application.chartWindow.tabPanes.controls.performance.DeviceStreamValidationWindow;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import testsupport.QisFixture;

import device.model.CommonDeviceState;

/**
 * Debug > Device Performance and Debug > Device Stream Validation on a connected module: with
 * stats and validation enabled in them, a recording is made; the module's statistics count a packet
 * for each record the program received, and its validation and the program's agree on every
 * value, without an error.
 */
@ExtendWith(QisFixture.class)
class DeviceDebugWindowsTest {

	/**
	 * Sets the window's first check box to the wanted state; fire toggles, so it is only called
	 * when the state differs.
	 */
	private static void tick(Node window, boolean on) {
		CheckBox box = all(window).stream().filter(CheckBox.class::isInstance).map(CheckBox.class::cast).findFirst().orElseThrow();
		if (box.isSelected() != on) {
			box.fire();
		}
	}

	/**
	 * Fires the first button whose text matches exactly; it runs on the caller's thread, so
	 * callers wrap it in onFx.
	 */
	private static void press(Node window, String text) {
		all(window).stream().filter(n -> n instanceof Button b && text.equals(b.getText())).map(Button.class::cast).findFirst().orElseThrow().fire();
	}

	@Test
	void statsAndValidationOfAStreamCountTheRecordsTheProgramReceived() throws Exception {
		assertEquals(List.of("OK", ">"), QisFixture.command("$module connect device=TCP::QTL2843-01-002"));
		Node stats = null;
		Node validation = null;
		try {
			// Waits until the connect has produced a chart window with a device, its common
			// controller and a stream source, all read below.
			waitFor(() -> Globals.chartWindowClass instanceof ChartWindowController c && c.getVirtualDevice() != null
					&& c.getVirtualDevice().getCommonController() != null && c.getStreamSource() != null);
			ChartWindowController chart = (ChartWindowController) Globals.chartWindowClass;
			CommonDeviceState state = chart.getVirtualDevice().getCommonController().getCommonDeviceState();
			// opened as the Debug menu's items open them
			onFx(() -> { new DevicePerformanceControlsWindow(chart).show(); new DeviceStreamValidationWindow(chart).show(); return null; });
			stats = window("Device Byte Rates").getScene().getRoot();
			validation = window("Device Stream Validation").getScene().getRoot();
			// Effectively final copies for the lambdas; stats and validation stay assignable so
			// finally can see what was opened.
			Node statsWindow = stats;
			Node validationWindow = validation;
			onFx(() -> { tick(statsWindow, true); tick(validationWindow, true); return null; });
			// The ticks reach the device state asynchronously, so both flags must be on before
			// recording starts.
			waitFor(() -> state.isDevicePerformanceStatsEnabled() && state.isDeviceStreamValidationEnabled());

			assertTrue(QisFixture.command("$stream record").getFirst().startsWith("OK"));
			// Records for about half a second before stopping.
			Thread.sleep(500);
			assertEquals(List.of("OK", ">"), QisFixture.command("$stream stop"));
			// The stop reply can come before the chart sees the stream end, so the running flag is
			// polled.
			waitFor(() -> !chart.getIsStreamRunningProperty().get());

			onFx(() -> { press(statsWindow, "Refresh"); press(validationWindow, "Refresh QIS"); press(validationWindow, "Refresh QPS"); return null; });
			GridPane statsGrid = (GridPane) ((ScrollPane) stats).getContent();
			// The Absolute column reads N/A until refreshed statistics arrive.
			waitFor(() -> !"N/A".equals(text(() -> cell(statsGrid, "Absolute", 1))));
			GridPane results = (GridPane) ((ScrollPane) validation).getContent();
			// Only the grids among the pane's children are kept, in child order; index 0 and index
			// 1 are compared below.
			List<GridPane> qisAndQps = results.getChildren().stream().filter(GridPane.class::isInstance).map(GridPane.class::cast).toList();
			waitFor(() -> text(() -> cell(qisAndQps.get(0), "Values Processed:", 1)) != null);

			String received = text(() -> cell(qisAndQps.get(1), "Values Processed:", 1));
			// Needs a nonzero count with no leading zero, optionally with thousands separators,
			// such as 1,204.
			assertTrue(received != null && received.matches("[1-9][\\d,]*"), received);
			// The same count must appear in both validation grids and in the statistics.
			assertEquals(received, text(() -> cell(qisAndQps.get(0), "Values Processed:", 1)));
			assertEquals(received, text(() -> cell(statsGrid, "Absolute", 1)));
			assertEquals("0", text(() -> cell(qisAndQps.get(0), "Validation Errors:", 1)));
			assertEquals("0", text(() -> cell(qisAndQps.get(1), "Validation Errors:", 1)));
		} finally {
			// Copied again because finally cannot see the try block's locals; each is null if its
			// window never opened.
			Node statsWindow = stats;
			Node validationWindow = validation;
			onFx(() -> {
				for (Node window : new Node[] { statsWindow, validationWindow }) {
					if (window != null) {
						// Unticked before hiding, so stats and validation are switched off on the
						// module.
						tick(window, false);
						window.getScene().getWindow().hide();
					}
				}
				return null;
			});
			// Asserted so the next test starts with no module connected.
			assertEquals(List.of("OK", ">"), QisFixture.command("$module disconnect"));
		}
	}

	/**
	 * Returns null when the read throws, for instance while a cell is not yet present, so waitFor
	 * keeps polling instead of failing.
	 */
	private static String text(java.util.concurrent.Callable<String> read) {
		try {
			return onFx(read);
		} catch (Exception notYet) {
			return null;
		}
	}
}
