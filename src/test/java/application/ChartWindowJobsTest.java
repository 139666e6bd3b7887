/*
 * Drives the chart window of the one known recording through its controls and checks what it shows
 * or writes: the voltage at record r is r+1 mV and the current 2(r+1) mA. All tests share the
 * static chart and view set once before the first test, and nothing resets the view between tests,
 * so each test that depends on it first fixes it with showMillis. The helpers post their work to
 * the FX thread through onFx. Saved recordings and the CSV file go into ProgramWindow.dir() and
 * are read back from disk. Tests that change preferences restore them in finally.
 */
package application;

import static application.ProgramWindow.all;
import static application.ProgramWindow.cell;
import static application.ProgramWindow.grid;
import static testsupport.QisFixture.onFx;
import static application.ProgramWindow.waitFor;
import static application.ProgramWindow.waitForText;
import static application.ProgramWindow.window;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import FileIndex.RecordingMetaData;

import chart2d.XYCursors;

import appPreferences.PreferencesWindow;

import channelValues.XYGraphValues;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;

import com.elsano.qc.files.dense.DenseFileReader;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.ScalableUnits;

import csvUtils.CSVDelimiters;
import csvUtils.CSVOptions;

import dataSource.SaveDataStruct;
import dataSource.SaveDataStructList;
import dataSource.SourceDetails;
import dataSource.buffers.SourceDataBuffer;

import timeline.MainChartTimelineContextMenu;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import location.WindowLocation;
import location.WindowLocationManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import properties.ChannelProperties;
import properties.ChannelPropertyRecord;
import properties.ConfigManager;
import properties.StatsGridConfigManager;
import properties.StatsGridProperties;

import testsupport.QisFixture;

/**
 * The chart window's jobs on the known recording: the view moved by keys and Between Times, the
 * Statistics tab over the view, the cursors' values, a region and a copy saved as new recordings, a channel
 * exported to CSV, a precision preference saved, reloaded and shown, and the Stats Grid opened on the recording.
 */
@ExtendWith(QisFixture.class)
class ChartWindowJobsTest {

	/**
	 * Shared by every test and set once in openKnownRecording, so a test sees whatever view the
	 * tests before it left.
	 */
	private static ChartWindowController chart;
	/**
	 * The main chart's view in time, read by assertView and moved by showMillis.
	 */
	private static WindowLocationManager view;

	@BeforeAll
	static void openKnownRecording() throws Exception {
		chart = ProgramWindow.chart();
		view = chart.getMainChartWindowLocationManager();
	}

	/**
	 * Sets the view from start to end milliseconds, converted to nanoseconds (200 ms becomes
	 * 200,000,000 ns), and keeps the current vertical bounds so only the time axis changes.
	 */
	private static void showMillis(double start, double end) throws Exception {
		onFx(() -> {
			view.setFixedLocation(Duration.ofNanos((long) (start * 1e6)), Duration.ofNanos((long) (end * 1e6)),
					view.getCurrentWindowLocation().getVerticalBounds());
			return null;
		});
	}

	/**
	 * Compares the view's start and end in milliseconds (nanoseconds / 1e6) with a tolerance of
	 * 1e-6 ms, which is one nanosecond.
	 */
	private static void assertView(double start, double end) {
		WindowLocation location = view.getCurrentWindowLocation();
		assertEquals(start, location.getStartTime().toNanos() / 1e6, 1e-6);
		assertEquals(end, location.getEndTime().toNanos() / 1e6, 1e-6);
	}

	/**
	 * Fires the key press at the canvas itself with no modifiers, so the canvas does not need the
	 * keyboard focus.
	 */
	private static void key(KeyCode code) throws Exception {
		onFx(() -> {
			Event.fireEvent(chart.getMainChart2dCanvas(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
			return null;
		});
	}

	@Test
	void zoomPanAndBetweenTimesMoveTheView() throws Exception {
		// Worked: 200 to 700 is 500 ms wide; zooming in leaves 450 ms about the middle 450, giving
		// 225 to 675, and 5 % of 450 is 22.5 ms, giving 202.5 to 652.5.
		showMillis(200, 700);
		key(KeyCode.PLUS);      // in by 10 % about the middle
		assertView(225, 675);
		key(KeyCode.LEFT);      // left by 5 % of the window
		assertView(202.5, 652.5);

		// Posted with runLater and not awaited, so the test thread goes straight on to wait for
		// the dialog while the call runs on the FX thread.
		Platform.runLater(() -> chart.getTimelineContextMenu().selectTimelineBetweenTimes());
		Window dialog = window("Time Range Selection");
		onFx(() -> {
			Node root = dialog.getScene().getRoot();
			((ComboBox<?>) root.lookup("#cbTimeFormat")).getSelectionModel().select(2);   // mS
			((TextField) root.lookup("#tfStartTime")).setText("300");
			((TextField) root.lookup("#tfEndTime")).setText("100");
			((Button) root.lookup("#btnOK")).fire();                                     // an end before the start is refused
			assertTrue(dialog.isShowing());
			((TextField) root.lookup("#tfEndTime")).setText("450.5");
			((Button) root.lookup("#btnOK")).fire();
			return null;
		});
		// The times were read in mS, the format at index 2 of the combo box.
		assertView(300, 450.5);
	}

	@Test
	void aPausedTimelineDragMovesTheViewOnTheFxThread() throws Exception {
		showMillis(200, 700);
		// compareAndSet(false, …) can only turn false into true, so a single location change seen
		// off the FX thread stays recorded whatever later calls report.
		AtomicBoolean offFx = new AtomicBoolean();
		view.addWindowLocationListener(location -> offFx.compareAndSet(false, !Platform.isFxApplicationThread()));
		Pane timeline = chart.getInnerChartWinTimelinePane();
		Point2D at = onFx(() -> {
			chart.liveRepositioningProperty().set(false);   // as for a view of 2 to 10 million records
			// The drag highlight marks the view on the timeline; its middle is turned into scene
			// coordinates because the mouse events are built with scene coordinates.
			Point2D[] corners = chart.getTimelineCanvas().getDragNavigationHighlight().getStartEndPoints();
			Point2D middle = chart.getTimelineCanvas().getMouseEventArea().localToScene(corners[0].midpoint(corners[1]));
			Event.fireEvent(timeline, mouse(MouseEvent.MOUSE_PRESSED, middle));
			// A drag of 30 pixels to the right, then no further event until the release, so the
			// drag pauses there.
			Event.fireEvent(timeline, mouse(MouseEvent.MOUSE_DRAGGED, middle.add(30, 0)));
			return middle;
		});
		waitFor(() -> view.getCurrentWindowLocation().getStartTime().toMillis() > 200);   // the drag paused, so the view follows
		onFx(() -> { Event.fireEvent(timeline, mouse(MouseEvent.MOUSE_RELEASED, at.add(30, 0))); return null; });
		// Every view change the drag caused reached the listener on the FX thread.
		assertFalse(offFx.get());
	}

	/**
	 * A primary-button event at the given scene point, screen position 0, click count 1, no
	 * modifiers, primary button down and no pick result.
	 */
	private static MouseEvent mouse(EventType<MouseEvent> type, Point2D scene) {
		return new MouseEvent(type, scene.getX(), scene.getY(), 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, false, false, false, null);
	}

	@Test
	void theStatisticsTabGivesMinMaxAndMeanOfTheView() throws Exception {
		showMillis(200, 700);   // records 200 to 700
		Node stats = chart.getTabManager().statsTabPane().getContentNode();
		// Worked: records 200 to 700 hold 201 to 701 mV, so the mean is (201 + 701) / 2 = 451 mV,
		// and the current, twice that, has mean 902 mA; only the first value is waited for and the
		// others are then read directly.
		waitForText("201.00mV", () -> cell(grid(stats, "Voltage"), "Min", 1));
		assertEquals("701.00mV", onFx(() -> cell(grid(stats, "Voltage"), "Max", 1)));
		assertEquals("451.00mV", onFx(() -> cell(grid(stats, "Voltage"), "Mean", 1)));
		assertEquals("902.00mA", onFx(() -> cell(grid(stats, "Current"), "Mean", 1)));
	}

	@Test
	void cursorsShowTheRecordedValuesAtTheirTimes() throws Exception {
		// The Cursors tab is shown in the right tab pane, and the content of the selected tab is
		// the cursors panel searched below.
		TabPane tabs = onFx(() -> (TabPane) Globals.primaryStage.getScene().getRoot().lookup("#rightTabPane"));
		Node cursors = onFx(() -> {
			chart.getTabManager().showTab("Cursors");
			return tabs.getSelectionModel().getSelectedItem().getContent();
		});
		// Worked: at record 250 the voltage is 251 mV and the current 502 mA; at 750 they are 751
		// mV and 1502 mA, shown scaled as 1.50A; grid column 1 holds cursor A and column 2 cursor
		// B.
		placeCursor(cursors, "250", "A");
		placeCursor(cursors, "750", "B");
		waitForText("251.00mV", () -> cell(grid(cursors, "Voltage"), "5V", 1));
		waitForText("751.00mV", () -> cell(grid(cursors, "Voltage"), "5V", 2));
		waitForText("502.00mA", () -> cell(grid(cursors, "Current"), "5V", 1));
		waitForText("1.50A", () -> cell(grid(cursors, "Current"), "5V", 2));
		assertTrue(onFx(() -> all(cursors).stream().anyMatch(n -> n instanceof Text t && "250.000 mS".equals(t.getText()))));
	}

	@Test
	void aHorizontalCursorReadsTheScaleInEvenStepsUpToTheTopRow() throws Exception {
		showMillis(200, 700);
		XYCursors cursors = chart.getMainChart2dCanvas().getXYCursors();
		// Rows 2, 1 and 0 are pixel rows down to the top one; the horizontal cursor is moved to
		// each and its value on the common Y axis read.
		double[] values = onFx(() -> DoubleStream.of(2, 1, 0).map(row -> {
			cursors.updateCursorAxisValues(cursors.getYCursors().getFirst(), row);
			return cursors.getYCursors().getFirst().getAxisValue(cursors.getCommonYAxisIdentifier()).orElseThrow();
		}).toArray());
		// Equal steps from row 2 to 1 and from 1 to 0 show an even scale up to the top row.
		assertEquals(values[1] - values[0], values[2] - values[1], 1e-9);
	}

	@Test
	void theValueUnderTheMouseIsThatOfTheNearestSample() throws Exception {
		showMillis(200, 700);
		waitFor(() -> chart.getMainChart2dCanvas().getMinXRecNo() == 200);   // the view drawn
		double[] sampleAndShown = onFx(() -> {
			// The first series on any Y axis whose channel group is Voltage.
			Chart2dSeries series = chart.getMainChart2dCanvas().yAxisList.getyAxisList().stream().flatMap(a -> a.getSeriesList().stream())
					.filter(s -> "Voltage".equals(s.getChanelInfoRecord().getGroup())).findFirst().orElseThrow();
			SourceDataBuffer data = ((Chart2dSeries_double) series).getYData();
			// the x of sample 3 of the view's samples
			double x = series.getFirstLineStartPixel()
					+ 3 * (series.getLastLineEndPixel() - series.getFirstLineStartPixel()) / (data.getNumberElements() - 1);
			return new double[] { data.getValueAsDouble(3), new XYGraphValues(chart).getRawSeriesValueAndUnit("Voltage", "5V", x).getValue() };
		});
		// Exact equality: the value shown is the nearest sample's raw value, not one interpolated
		// between samples.
		assertEquals(sampleAndShown[0], sampleAndShown[1]);
	}

	/**
	 * Both cursors share one time field, found by its prompt text; the button that moves the named
	 * cursor is found by its tooltip.
	 */
	private static void placeCursor(Node cursors, String time, String cursor) throws Exception {
		onFx(() -> {
			all(cursors).stream().filter(n -> n instanceof TextField t && "Reposition at time".equals(t.getPromptText()))
					.map(TextField.class::cast).findFirst().orElseThrow().setText(time);
			all(cursors).stream().filter(n -> n instanceof ButtonBase b && b.getTooltip() != null
					&& b.getTooltip().getText().equals("Reposition Cursor " + cursor + " to time"))
					.map(ButtonBase.class::cast).findFirst().orElseThrow().fire();
			return null;
		});
	}

	@Test
	void aSavedRegionIsANewRecordingOfTheRegionsRecords() throws Exception {
		showMillis(200, 700);
		// Save Region As... without its file chooser: the region's records, then the save as saveRange starts it
		MainChartTimelineContextMenu timelineMenu = chart.getTimelineContextMenu();
		// The private method is reached by reflection and invoked on the FX thread; it yields the
		// SourceDetails of the range in view, here records 200 to 700.
		Method enclosedRange = MainChartTimelineContextMenu.class.getDeclaredMethod("getSourceDetailsForEnclosedRange");
		enclosedRange.setAccessible(true);
		assertSavedRecords(save((SourceDetails[]) onFx(() -> enclosedRange.invoke(timelineMenu)), "region"), 200, 700);
	}

	@Test
	void aSavedCopyHoldsEveryRecord() throws Exception {
		// File > Save without its file chooser: the whole recording, as saveAllData hands it to saveRange
		assertSavedRecords(save(onFx(() -> chart.getTimelineCanvas().getSourceDetails()), "copy"), 0, ProgramWindow.RECORDS - 1);
	}

	/** Saves the records as saveRange does once its file chooser has given the name. */
	private static File save(SourceDetails[] records, String name) throws Exception {
		// mkdirs must create the folder, so each name can be saved only once in a run.
		File saved = ProgramWindow.dir().resolve(name).toFile();
		assertTrue(saved.mkdirs());
		onFx(() -> {
			SaveDataStructList list = new SaveDataStructList();
			// Only the first SourceDetails of the array is saved, under name + ".qps", with the
			// chart's annotations.
			list.addSaveDataStruct(new SaveDataStruct(records[0], saved, name + ".qps", chart.getAnnotations()));
			chart.getTimelineCanvas().mainView.saveRangeAs(list);
			return null;
		});
		// The save counts as finished once no "Saving Recording" stage is left.
		waitFor(() -> Window.getWindows().stream().noneMatch(w -> w instanceof Stage s && "Saving Recording".equals(s.getTitle())));
		return saved;
	}

	/** The saved recording holds the known recording's records first to last, both channels. */
	private static void assertSavedRecords(File saved, int first, int last) {
		RecordingMetaData index = new RecordingMetaData(new File(saved, "data000.dat"));
		// read() returning false makes errorMsg the failure message.
		assertTrue(index.read(), index.errorMsg);
		assertEquals(last - first + 1, index.numberRecords);
		for (int ch = 0; ch < 2; ch++) {
			String fileName = index.fileNames.get(ch);
			DenseFileReader reader = new DenseFileReader(new File(saved, "data000" + File.separator + fileName),
					index.dataFileNameToChannelDataType(fileName).getDataType());
			assertTrue(reader.open());
			// Channel 0 is compared with factor 1 and channel 1 with factor 2; worked for the
			// region: first 200 and last 700 give 501 values, 201 to 701 mV and 402 to 1402 mA,
			// read at positions 0 to 500 of the saved files.
			int factor = ch + 1;
			assertArrayEquals(LongStream.rangeClosed(first + 1, last + 1).mapToDouble(v -> factor * v).toArray(),
					reader.valuesInRange(new Range(0, last - first)).toDoubleArray());
			reader.close();
		}
	}

	@Test
	void aPrecisionSetInPreferencesIsSavedReloadedAndShown() throws Exception {
		showMillis(200, 700);
		onFx(() -> {
			PreferencesWindow.showWindow();
			Node root = PreferencesWindow.getInstance().getStage().getScene().getRoot();
			ListView<?> panes = (ListView<?>) all(root).stream().filter(ListView.class::isInstance).findFirst().orElseThrow();
			// Pane 1 is Precision; its first editable spinner is set to 3 and OK applies it.
			panes.getSelectionModel().select(1);   // Precision
			Spinner<Integer> other = all(root).stream().filter(n -> n instanceof Spinner<?> s && s.isEditable())
					.map(n -> (Spinner<Integer>) n).findFirst().orElseThrow();
			other.getValueFactory().setValue(3);
			all(root).stream().filter(n -> n instanceof Button b && "OK".equals(b.getText()))
					.map(Button.class::cast).findFirst().orElseThrow().fire();
			return null;
		});
		ConfigManager config = ConfigManager.getInstance();
		try {
			assertTrue(config.save());                              // as at shutdown
			// Overwriting the precision with 0 before loading means a 3 after load can only have
			// come from the saved file.
			config.getUserConfigManager().setDisplayValuePrecision(0);
			assertTrue(config.load());                              // as at start
			assertEquals(3, config.getUserConfigManager().getDisplayValuePrecision());
			Node stats = chart.getTabManager().statsTabPane().getContentNode();
			// The same mean as in the statistics test, 451 mV, now with three decimals.
			waitForText("451.000mV", () -> cell(grid(stats, "Voltage"), "Mean", 1));
		} finally {
			// Precision 2 is what the other tests' expected texts such as "451.00mV" use.
			config.getUserConfigManager().setDisplayValuePrecision(2);
			onFx(() -> {   // the window opens on its first pane again for later tests
				all(PreferencesWindow.getInstance().getStage().getScene().getRoot()).stream()
						.filter(ListView.class::isInstance).map(ListView.class::cast).findFirst().orElseThrow()
						.getSelectionModel().select(0);
				return null;
			});
		}
	}

	@Test
	void theStatsGridOpenedOnTheRecordingKeepsTheSavedDefaultView() throws Exception {
		StatsGridConfigManager saved = ConfigManager.getInstance().getUserConfigManager().getStatsGridConfigManager();
		// Kept so that finally can restore the default view that was in place before the test.
		StatsGridProperties appView = saved.getStatsGridProperties();
		// a default view saved with the 5V voltage's RMS column hidden
		StatsGridProperties view = new StatsGridProperties();
		ChannelProperties voltage = new ChannelProperties();
		// The RMS statistic hidden, in mV, for the channel keyed "Voltage:5V".
		voltage.addChannelProperties("RMS", new ChannelPropertyRecord(false, new ScalableUnits("mV")));
		view.addChannelProperties("Voltage:5V", voltage);
		saved.setStatsGridProperties(view);
		try {
			onFx(() -> { ProgramWindow.menuItem("Windows", "Stats Grid").fire(); return null; });
			Window grid = window("Statistics");
			onFx(() -> { grid.hide(); return null; });
			// Opening and hiding the Stats Grid must leave the saved default view's hidden RMS
			// column hidden.
			assertFalse(saved.getStatsGridProperties().getChannels().get("Voltage:5V").getStatistics().get("RMS").isVisible());
		} finally {
			saved.setStatsGridProperties(appView);
		}
	}

	@Test
	void theCsvExportWritesThePickedChannelOfTheRecording() throws Exception {
		CSVOptions options = new CSVOptions();
		options.csvFile = ProgramWindow.dir().resolve("voltage.csv").toFile();
		options.delimiter = CSVDelimiters.SEMICOLON;
		options.channelsToExport = "Voltage:5V";
		// Returns "OK" when the export succeeds.
		assertEquals("OK", chart.exportToCSV(options, true));   // as $stream export runs it
		List<String> lines = Files.readAllLines(options.csvFile.toPath());
		assertEquals("Time mS;5V Voltage mV;Annotation Type;Annotation Text", lines.getFirst());
		// Worked: each record i gives its time in ms, its voltage and two empty annotation fields,
		// so record 0 is "0;1;;" and record 999 would be "999;1000;;".
		assertEquals(IntStream.range(0, ProgramWindow.RECORDS).mapToObj(i -> i + ";" + (i + 1) + ";;").toList(),
				lines.subList(1, lines.size()));
	}
}
