package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.QisFixture.onFx;
import static testsupport.QisFixture.within;

import Channels.ChannelInfoRecord;

import FileIndex.InternalIndexRecord;
import FileIndex.StreamFileIndex;
import FileIndex.StreamFileIndexType;

import chart2d.FXChart2d;

import chartSeries.Chart2dSeries;

import dataSource.StreamHeader_V2;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import location.VerticalBounds;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import scale.Scale;
import scale.ScaleManager;

import testsupport.QisFixture;

/**
 * A recording the test writes is opened as the main window opens the one the user selects, and
 * its chart window is used as the user uses it.
 */
@ExtendWith(QisFixture.class)
class RecordingChartWindowTest {

	private static final int RECORDS = 2000;

	@TempDir
	static Path dir;

	private static ChartWindowController chart;

	@BeforeAll
	static void openRecording() throws Exception {
		open(writeRecording(dir.resolve("rec")));
	}

	private static void open(File qps) throws Exception {
		Object before = Globals.chartWindowClass;
		onFx(() -> {
			Globals.primaryStage.setWidth(1000);
			Globals.primaryStage.setHeight(700);
			Globals.primaryStage.show();
			Globals.selectedArchive.set(qps.getPath());
			return null;
		});
		assertTrue(within(30_000, () -> Globals.chartWindowClass != before && Globals.chartWindowClass instanceof ChartWindowController c
				&& c.getMainChart2dCanvas() != null && c.getMainChart2dCanvas().firstDataDrawn && drawn("12V")));
		chart = (ChartWindowController) Globals.chartWindowClass;
	}

	/** The recording's window is closed before its folder goes, as opening another source closes it. */
	@AfterAll
	static void close() throws Exception {
		onFx(() -> {
			Globals.qpsMainController.closeWindows();
			return null;
		});
	}

	/** Two voltage channels at 1 ms: 5V holds 5000 mV, 12V ramps up from 11000 mV. */
	private static File writeRecording(Path recDir) throws Exception {
		Files.createDirectories(recDir);
		StreamHeader_V2 header = new StreamHeader_V2(List.of(
				"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>", "<header>",
				"<version>V3</version><legacyVersion>5</legacyVersion><legacyAverage>0</legacyAverage><legacyFormat>0</legacyFormat>",
				"<mode>Single Rate</mode><devicePeriod>1000us</devicePeriod><mainPeriod>1000us</mainPeriod>",
				"<channels><groupId>0</groupId>", channel("5V", 0), channel("12V", 1), "</channels>", "</header>", ">"), true);
		StreamFileIndex index = new StreamFileIndex(recDir + File.separator, "data000", header, 0, StreamFileIndexType.BUFFER);
		String[] fileNames = { "data000_000_000000000", "data000_001_000000000" };
		InternalIndexRecord record = index.getNewIndexRecord(fileNames, 0);
		for (int ch = 0; ch < 2; ch++) {
			ByteBuffer buffer = ByteBuffer.allocate(RECORDS * 4);
			for (int i = 0; i < RECORDS; i++) {
				buffer.putInt(ch == 0 ? 5000 : 11000 + i);
			}
			Files.write(recDir.resolve("data000").resolve(fileNames[ch]), buffer.array());
		}
		record.fileIndexRecord.setLastRecNo(record.fileIndexRecord.getLastRecNo() + RECORDS);
		record.fileIndexRecord.setNRecords(record.fileIndexRecord.getNRecords() + RECORDS);
		index.closeIndexRecord(record);
		File qps = recDir.resolve("rec.qps").toFile();
		Files.writeString(qps.toPath(), "Started: 2026 01 02 03:04:05\nStarted_nS: 1767323045000000000\n"
				+ "Device: QTL2843-01-001\nState: SAVED\ndsVersion: 2.2\nConnection: TCP\n");
		return qps;
	}

	private static String channel(String name, int position) {
		return "<channel><name>" + name + "</name><group>Voltage</group><units>mV</units>"
				+ "<maxTValue>2147483647</maxTValue><dataPosition>" + position + "</dataPosition>"
				+ "<channelDataSpecification><maxValue>2147483647</maxValue><minValue>-2147483647</minValue>"
				+ "<requiredBits>32</requiredBits><precision>0</precision><type>int</type></channelDataSpecification></channel>";
	}

	/** The main chart drew the channel's trace in its last update. */
	private static boolean drawn(String channelName) {
		ChartWindowController c = (ChartWindowController) Globals.chartWindowClass;
		for (var axis : c.getMainChart2dCanvas().yAxisList.getyAxisList()) {
			for (Chart2dSeries series : axis.getSeriesList()) {
				if (series.getChanelInfoRecord().getName().equals(channelName)) {
					return series.getLastLineEndPixel() >= 0;
				}
			}
		}
		return false;
	}

	/** The main chart's series of the channel. */
	private static Chart2dSeries series(String channelName) {
		ChartWindowController c = (ChartWindowController) Globals.chartWindowClass;
		for (var axis : c.getMainChart2dCanvas().yAxisList.getyAxisList()) {
			for (Chart2dSeries series : axis.getSeriesList()) {
				if (series.getChanelInfoRecord().getName().equals(channelName)) {
					return series;
				}
			}
		}
		return null;
	}

	/**
	 * Zoomed in to fewer records than pixels, a trace steps one sample time per record: the 40
	 * records of a 1000 ms to 1040 ms view take 40 steps across the chart's width.
	 */
	@Test
	void aTraceZoomedInBelowOneRecordAPixelStepsOneSampleTimePerRecord() throws Exception {
		onFx(() -> {
			chart.getMainChartWindowLocationManager().setFixedLocation(Duration.ofMillis(1000), Duration.ofMillis(1040), VerticalBounds.MAXIMIZED_BOUNDS);
			return null;
		});
		try {
			assertTrue(within(10_000, () -> series("12V").getFirstLineStartRecord() >= 990 && series("12V").getLastLineEndRecord() <= 1050));
			double pixelsPerRecord = onFx(() -> {
				Chart2dSeries series = series("12V");
				return (series.getLastLineEndPixel() - series.getFirstLineStartPixel()) / (series.getLastLineEndRecord() - series.getFirstLineStartRecord());
			});
			assertEquals(onFx(() -> chart.getMainChart2dCanvas().getDataAreaWidth()) / 40, pixelsPerRecord, 0.01);
		} finally {
			onFx(() -> {
				chart.getMainChartWindowLocationManager().setMaximized();
				return null;
			});
		}
	}

	/**
	 * A channel group that reads zero only, beside positive voltages, leaves their zero line at
	 * the bottom of the chart.
	 */
	@Test
	void aZeroOnlyGroupLeavesTheZeroLineOfPositiveGroupsAtTheBottom() {
		ScaleManager scales = new ScaleManager(10);
		scales.updateLimits("chart", "voltage", "5V", 5000, 12000);
		scales.updateLimits("chart", "current", "5V", 0, 0);
		assertEquals(0.0, scales.getScale("chart", VerticalBounds.MAXIMIZED_BOUNDS).get("voltage").getScaleMinimum(), 1e-9);
	}

	/** A scale manager with other than ten ticks spans its scales by that many tick spacings. */
	@Test
	void aScaleSpansItsTickCountOfTickSpacings() {
		ScaleManager scales = new ScaleManager(5);
		scales.updateLimits("chart", "voltage", "5V", 0, 10);
		Scale scale = scales.getScale("chart", VerticalBounds.MAXIMIZED_BOUNDS).get("voltage");
		assertEquals(5 * scale.getTickSpacing(), scale.getScaleMaximum() - scale.getScaleMinimum(), 1e-9);
	}

	/**
	 * With the view at rest (the update period the input listener sets once mouse and keys are
	 * idle, the timer just restarted so its next tick is 3 s away), the Channels tab's tick box
	 * hides a channel at once, and shows one at once where its axis had gone with the last channel.
	 */
	@Test
	void aChannelHiddenOrShownChangesTheChartAtOnce() throws Exception {
		List<ChannelInfoRecord> volts = onFx(() -> chart.getChannelManager().getGroupChannels("voltage"));
		toggleAtRest(volts.get(1), false);
		assertTrue(within(1000, () -> !drawn("12V")));
		toggleAtRest(volts.get(0), false);
		toggleAtRest(volts.get(1), true);
		assertTrue(within(1000, () -> drawn("12V")));
		toggleAtRest(volts.get(0), true);
	}

	private static void toggleAtRest(ChannelInfoRecord channel, boolean enabled) throws Exception {
		onFx(() -> {
			chart.updateMinDelayPeriodSecondsProperty().set(4.0);
			chart.updateMinDelayPeriodSecondsProperty().set(5.0);
			chart.getChannelManager().toggleChannelEnabled(channel, enabled);
			return null;
		});
	}

	/** The chart of a window closed as the recording is opened again stops updating and reacting. */
	@Test
	void aChartClosedAsTheRecordingIsOpenedAgainStopsUpdatingAndReacting() throws Exception {
		FXChart2d closed = chart.getMainChart2dCanvas();
		Label label = (Label) closed.progressIndicator.getChildren().get(1);
		open(dir.resolve("rec").resolve("rec.qps").toFile());
		String shown = onFx(() -> {
			closed.progressIndicator.armProgressIndicator(true);
			closed.progressIndicator.getProgressPercentage_x100().set(1234);
			return label.getText();
		});
		Thread.sleep(500);
		assertEquals(shown, onFx(label::getText));

		// nor reacts as a stream starts
		closed.getFXChart2dOptions().recordingStartDateTime_nS = 7;
		onFx(() -> {
			StreamControlState state = Globals.STREAM_CONTROL_PROPERTIES.getStreamControlState();
			Globals.STREAM_CONTROL_PROPERTIES.setStreamControlState(StreamControlState.STARTING);
			Globals.STREAM_CONTROL_PROPERTIES.setStreamControlState(state);
			return null;
		});
		assertEquals(7, closed.getFXChart2dOptions().recordingStartDateTime_nS);
	}

	/**
	 * Right-click on the chart > Save Snapshot > Entire Screen: the chart window's snapshot takes
	 * the whole screen (the draw loop's save dialog is left out; the test names the file).
	 */
	@Test
	void theChartMenuSnapshotTakesTheChosenView() throws Exception {
		File file = dir.resolve("snapshot.png").toFile();
		onFx(() -> {
			Pane chartPane = chart.getInnerChartWinChartPane();
			Point2D at = chartPane.localToScreen(200, 200);
			chartPane.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 200, 200, at.getX(), at.getY(),
					MouseButton.SECONDARY, 1, false, false, false, false, false, false, true, false, true, false, null));
			ContextMenu menu = (ContextMenu) Window.getWindows().stream().filter(ContextMenu.class::isInstance).findFirst().orElseThrow();
			Menu save = (Menu) menu.getItems().stream().filter(item -> "Save Snapshot".equals(item.getText())).findFirst().orElseThrow();
			MenuItem entireScreen = save.getItems().stream().filter(item -> "Entire Screen".equals(item.getText())).findFirst().orElseThrow();
			entireScreen.fire();
			menu.hide();
			chart.setWantSnapshot(false);
			chart.getSnapshot().takeSnapshotFromSelection(file.getPath(), false);
			return null;
		});
		BufferedImage image = ImageIO.read(file);
		Rectangle2D screen = Screen.getPrimary().getBounds();
		assertEquals((int) screen.getWidth(), image.getWidth());
		assertEquals((int) screen.getHeight(), image.getHeight());
	}
}
