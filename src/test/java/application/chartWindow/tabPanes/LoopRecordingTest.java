/*
 * Turns on loop recording with a 1 s window through the Recording tab and records for about 2.5 s
 * on a device connected through QisFixture.command. It then reads the written index and expects
 * 1000 kept records starting at record 1500 or later. A second recording, with loop recording off,
 * must start its timeline at zero. pressRecordOrStop toggles one button, so calls must alternate
 * start and stop. The finally block leaves loop recording off and disconnects, so later tests do
 * not inherit this state.
 */
package application.chartWindow.tabPanes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.QisFixture.onFx;
import static testsupport.QisFixture.within;

import FileIndex.RecordingMetaData;

import application.ChartWindowController;
import application.Globals;

import dataSource.LoopRecordingManager;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import testsupport.QisFixture;

/**
 * Loop recording on the Recording tab with the chart window's Record button: a recording of over
 * two seconds keeps the last second of records (1 mS each), and the next recording, with loop
 * recording off, has its timeline from zero again.
 */
@ExtendWith(QisFixture.class)
class LoopRecordingTest {

	/**
	 * The button's label switches between Record and Stop, so matching either label finds the same
	 * toggle in both stream states.
	 */
	private static void pressRecordOrStop() throws Exception {
		onFx(() -> {
			Node record = Globals.primaryStage.getScene().getRoot().lookupAll(".toggle-button").stream()
					.filter(n -> n instanceof ToggleButton b && ("Record".equals(b.getText()) || "Stop".equals(b.getText()))).findFirst().orElseThrow();
			((ToggleButton) record).fire();
			return null;
		});
	}

	@Test
	void theLastWindowIsKeptAndTheNextRecordingStartsAtZero() throws Exception {
		assertEquals(List.of("OK", ">"), QisFixture.command("$module connect device=TCP::QTL2843-01-002"));
		ChartWindowController chart = (ChartWindowController) Globals.chartWindowClass;
		RecordingTabPaneUI tab = chart.getTabManager().recordingTabPane().getController();
		try {
			onFx(() -> {
				tab.cbEnableLoopRecording.fire();
				tab.tfWindowTimeLoopRecording.setText("1");
				// Setting the text fires no key event, so the Enter release that typing would
				// produce is fired on the field by hand.
				tab.tfWindowTimeLoopRecording.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
				return null;
			});
			pressRecordOrStop();
			assertTrue(within(10_000, () -> chart.getIsStreamRunningProperty().get()));
			// At 1 ms per record, 2.5 s is about 2500 records, more than twice the 1 s window, so
			// the loop must have dropped the earliest records.
			Thread.sleep(2500);
			pressRecordOrStop();
			assertTrue(within(10_000, () -> !chart.getIsStreamRunningProperty().get()));

			RecordingMetaData index = new RecordingMetaData(Path.of(chart.getStreamSource().getRwFileSource().getFullArchivePath()).resolve("data000.dat").toFile());
			assertTrue(within(10_000, index::read), index.errorMsg);   // the index is written as the stream ends
			LoopRecordingManager manager = LoopRecordingManager.getInstance();
			assertEquals(1000, manager.numberRecords(index));
			// Of about 2500 records, the last 1000 start near record 1500, and a longer run only
			// moves the start later, so the check uses at least rather than equals.
			assertTrue(manager.datasetStartRecordNumber(index) >= 1500, "records from " + manager.datasetStartRecordNumber(index));

			onFx(() -> { tab.cbEnableLoopRecording.fire(); return null; });
			pressRecordOrStop();
			assertTrue(within(10_000, () -> chart.getIsStreamRunningProperty().get()));
			// A minimum extent of zero shows the new timeline did not carry over the earlier loop
			// recording's range.
			assertEquals(Duration.ZERO, onFx(() -> chart.getTimelineWindowLocationManager().getMinimumExtent()));
			pressRecordOrStop();
			assertTrue(within(10_000, () -> !chart.getIsStreamRunningProperty().get()));
		} finally {
			// setSelected(false) is used rather than fire, so loop recording ends up off whatever
			// state a failed assertion left it in.
			onFx(() -> { tab.cbEnableLoopRecording.setSelected(false); return null; });
			assertEquals(List.of("OK", ">"), QisFixture.command("$module disconnect"));
		}
	}
}
