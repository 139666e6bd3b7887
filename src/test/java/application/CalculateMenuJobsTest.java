package application;

import static application.ProgramWindow.all;
import static testsupport.QisFixture.onFx;
import static application.ProgramWindow.waitFor;
import static application.ProgramWindow.window;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import FileIndex.RecordingMetaData;

import com.elsano.qc.files.dense.DenseFileReader;
import com.elsano.qc.utils.Range;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.stage.Window;

import org.jfree.chart.fx.ChartViewer;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import testsupport.QisFixture;

/**
 * The Calculate menu on the known recording (record i: 5V voltage i+1 mV, 5V current 2(i+1) mA):
 * an expression of both channels at the two cursors, an expression channel written into the
 * recording, and the DFT of the channel over the view.
 */
@ExtendWith(QisFixture.class)
class CalculateMenuJobsTest {

	@TempDir
	Path temp;

	/** The dialog's channels all selected (ch0 voltage, ch1 current) and its expression typed. */
	private static void selectAllAndType(Node dialog, String expression) {
		button(dialog, "Select all channels").fire();
		all(dialog).stream().filter(TextArea.class::isInstance).map(TextArea.class::cast).findFirst().orElseThrow().setText(expression);
	}

	private static ButtonBase button(Node root, String textOrTooltip) {
		return all(root).stream().filter(n -> n instanceof ButtonBase b && (textOrTooltip.equals(b.getText())
				|| b.getTooltip() != null && textOrTooltip.equals(b.getTooltip().getText()))).map(ButtonBase.class::cast).findFirst().orElseThrow();
	}

	/** How many files the program holds open in the folder of the test recordings (Linux). */
	private static long openFiles() {
		long open = 0;
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					open += Files.readSymbolicLink(fd).startsWith(ProgramWindow.dir()) ? 1 : 0;
				} catch (IOException closedMeanwhile) {
					// not open any more
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return open;
	}

	/**
	 * Waits a moment for a file that the chart's statistics read to close again, too short a time
	 * for a garbage collection to close the files of a reader left open.
	 */
	private static void assertOpenFilesBackTo(long open) throws InterruptedException {
		for (int i = 0; i < 10 && openFiles() > open; i++) {
			Thread.sleep(100);
		}
		assertTrue(openFiles() <= open);
	}

	@Test
	void atCursorsTheExpressionIsEvaluatedAtBothCursors() throws Exception {
		ChartWindowController chart = ProgramWindow.chart();
		TabPane tabs = onFx(() -> (TabPane) Globals.primaryStage.getScene().getRoot().lookup("#rightTabPane"));
		Node cursors = onFx(() -> {
			chart.getMainChartWindowLocationManager().setFixedLocation(Duration.ofMillis(200), Duration.ofMillis(800),
					chart.getMainChartWindowLocationManager().getCurrentWindowLocation().getVerticalBounds());
			chart.getTabManager().showTab("Cursors");
			return tabs.getSelectionModel().getSelectedItem().getContent();
		});
		waitFor(() -> chart.getMainChart2dCanvas().getMinXRecNo() == 200);   // the view drawn
		for (String[] cursorAt : new String[][] { { "A", "250" }, { "B", "750" } }) {
			onFx(() -> {
				all(cursors).stream().filter(n -> n instanceof TextField t && "Reposition at time".equals(t.getPromptText()))
						.map(TextField.class::cast).findFirst().orElseThrow().setText(cursorAt[1]);
				return button(cursors, "Reposition Cursor " + cursorAt[0] + " to time");
			}).fire();
		}

		onFx(() -> { ProgramWindow.menuItem("Calculate", "At Cursors...").fire(); return null; });
		Node dialog = window("Calculate At Cursors").getScene().getRoot();
		// the records the cursors are at: times go to records through the timeline's pixels
		long[] records = onFx(() -> chart.getMainChart2dCanvas().getXYCursors().getXCursors().stream().mapToLong(c -> c.getCalculatedRecNumber()).toArray());
		assertEquals(250, records[0], 2);
		assertEquals(750, records[1], 2);
		long[] open = new long[1];
		List<String> evaluation = onFx(() -> {
			// in base units: 1000 * (r+1) mV - 2(r+1) mA at record r
			selectAllAndType(dialog, "exp=1000*ch0-ch1");
			button(dialog, "Calculate").fire();
			TitledPane pane = (TitledPane) all(dialog).stream().filter(n -> n instanceof TitledPane t && "Evaluation".equals(t.getText())).findFirst().orElseThrow();
			List<String> texts = all(pane.getContent()).stream().filter(Label.class::isInstance).map(n -> ((Label) n).getText()).toList();
			// calculating again replaces the files read for the first calculation
			open[0] = openFiles();
			button(dialog, "Edit").fire();
			button(dialog, "Calculate").fire();
			dialog.getScene().getWindow().hide();
			return texts;
		});
		assertOpenFilesBackTo(open[0]);   // the files read for the first calculation closed
		assertEquals(List.of("Cursor A", "Time", records[0] + ".000 mS", "Value", String.format("%.2f", (records[0] + 1) * 0.998),
				"Cursor B", "Time", records[1] + ".000 mS", "Value", String.format("%.2f", (records[1] + 1) * 0.998)), evaluation);
	}

	@Test
	void aKeyEditedInPlaceStaysWithItsChannelAsChannelsAreDeselectedAndSelected() throws Exception {
		ProgramWindow.chart();
		onFx(() -> { ProgramWindow.menuItem("Calculate", "At Cursors...").fire(); return null; });
		Node dialog = window("Calculate At Cursors").getScene().getRoot();
		List<String> keys = onFx(() -> {
			button(dialog, "Select all channels").fire();
			List<ListView<String>> lists = all(dialog).stream().filter(ListView.class::isInstance).map(n -> (ListView<String>) n).toList();
			ListView<String> selected = lists.get(1), keyList = lists.get(2);
			// the current's key typed over in its cell, then the voltage deselected and selected again
			keyList.fireEvent(new ListView.EditEvent<>(keyList, ListView.editCommitEvent(), "chI", 1));
			selected.getSelectionModel().select(0);
			button(dialog, "De-select one or more channels").fire();
			lists.get(0).getSelectionModel().clearAndSelect(0);
			button(dialog, "Select one or more channels").fire();
			List<String> shown = List.copyOf(keyList.getItems());
			dialog.getScene().getWindow().hide();
			return shown;
		});
		assertEquals(List.of("chI", "ch0"), keys);
	}

	@Test
	void anExpressionChannelOfTwoChannelsIsWrittenIntoTheRecording() throws Exception {
		Path copy = temp.resolve("known");
		try (Stream<Path> files = Files.walk(ProgramWindow.dir().resolve("known"))) {
			for (Path file : files.toList()) {
				Files.copy(file, copy.resolve(ProgramWindow.dir().resolve("known").relativize(file).toString()));
			}
		}
		ChartWindowController chart = ProgramWindow.show(copy.resolve("known.qps"));
		try {
			generateSumAndCheckIt(chart, copy);
		} finally {
			ProgramWindow.chart();   // the known recording on screen again, not the copy, which is deleted after the test
		}
	}

	private static void generateSumAndCheckIt(ChartWindowController chart, Path copy) throws Exception {
		onFx(() -> { ProgramWindow.menuItem("Calculate", "Expression Channel...").fire(); return null; });
		Node dialog = window("Generate Expression Channel").getScene().getRoot();
		onFx(() -> {
			selectAllAndType(dialog, "exp=ch0+ch1");
			List<TextField> fields = all(dialog).stream().filter(n -> n instanceof TextField t && t.isEditable()).map(TextField.class::cast).toList();
			fields.get(0).setText("Sum");
			fields.get(1).setText("Calc");
			fields.get(2).setText("V");
			button(dialog, "Generate").fire();
			return null;
		});
		// on completion the recording is opened again, with the new channel
		waitFor(() -> Globals.chartWindowClass != chart && Globals.chartWindowClass instanceof ChartWindowController c
				&& c.getDeviceChannelsRef() != null && c.getDeviceChannelsRef().getByGroupAndName("Calc", "Sum") != null);

		RecordingMetaData index = new RecordingMetaData(copy.resolve("data000.dat").toFile());
		assertTrue(index.read(), index.errorMsg);
		assertEquals("Sum", index.channelRecords.getLast().getChannel());
		String fileName = index.fileNames.getLast();
		DenseFileReader reader = new DenseFileReader(new File(copy.toFile(), "data000" + File.separator + fileName),
				index.dataFileNameToChannelDataType(fileName).getDataType());
		assertTrue(reader.open());
		// the stored (raw) values: (i+1) mV + 2(i+1) mA
		assertArrayEquals(IntStream.range(0, ProgramWindow.RECORDS).mapToDouble(i -> 3.0 * (i + 1)).toArray(),
				reader.valuesInRange(new Range(0, ProgramWindow.RECORDS - 1)).toDoubleArray());
		reader.close();
	}

	@Test
	void theDftOfTheViewIsThePeriodogramOfItsRecords() throws Exception {
		ChartWindowController chart = ProgramWindow.chart();
		onFx(() -> {
			chart.getMainChartWindowLocationManager().setFixedLocation(Duration.ofMillis(200), Duration.ofMillis(700),
					chart.getMainChartWindowLocationManager().getCurrentWindowLocation().getVerticalBounds());
			ProgramWindow.menuItem("Calculate", "DFT...").fire();
			return null;
		});
		Node dialog = window("Calculate Frequency vs PSD / dBV").getScene().getRoot();
		waitFor(() -> chart.getMainChart2dCanvas().getMinXRecNo() == 200);   // the view drawn
		long open = openFiles();
		onFx(() -> {
			ListView<?> channels = all(dialog).stream().filter(ListView.class::isInstance).map(ListView.class::cast).findFirst().orElseThrow();
			channels.getSelectionModel().select(0);   // (5V, Voltage, mV)
			button(dialog, "Select one or more channels").fire();
			button(dialog, "Calculate").fire();
			return null;
		});
		Node result = window("Frequency vs PSD").getScene().getRoot();
		XYDataset psd = onFx(() -> ((ChartViewer) all(result).stream().filter(ChartViewer.class::isInstance).findFirst().orElseThrow())
				.getChart().getXYPlot().getDataset());
		assertOpenFilesBackTo(open);   // the files read for the DFT closed again

		// records 200 to 700 of the voltage, values 201 to 701, at 1 kHz: N / 2 + 1 bins fs / N apart
		int n = 501;
		double re0 = 0, re1 = 0, im1 = 0;
		for (int j = 0; j < n; j++) {
			double x = 201 + j;
			re0 += x;
			re1 += x * Math.cos(2 * Math.PI * j / n);
			im1 -= x * Math.sin(2 * Math.PI * j / n);
		}
		assertEquals(n / 2 + 1, psd.getItemCount(0));
		assertEquals(1000.0 / n, psd.getXValue(0, 1), 1e-9);
		assertEquals(500.0 * (n - 1) / n, psd.getXValue(0, n / 2), 1e-9);
		// one-sided: bin 1 counts twice against the mean's bin
		assertEquals(2 * (re1 * re1 + im1 * im1) / (re0 * re0), psd.getYValue(0, 1) / psd.getYValue(0, 0), 1e-9);

		// grid lines turned off in the chart settings stay off when the settings are opened again
		onFx(() -> { button(result, "Open chart settings").fire(); return null; });
		Window settings = window("Chart Settings");
		boolean gridLines = onFx(() -> {
			all(settings.getScene().getRoot()).stream().filter(CheckBox.class::isInstance).map(CheckBox.class::cast).findFirst().orElseThrow().setSelected(false);
			settings.hide();
			button(result, "Open chart settings").fire();
			window("Chart Settings").hide();
			return ((ChartViewer) all(result).stream().filter(ChartViewer.class::isInstance).findFirst().orElseThrow()).getChart().getXYPlot().isDomainGridlinesVisible();
		});
		assertFalse(gridLines);
		onFx(() -> { result.getScene().getWindow().hide(); dialog.getScene().getWindow().hide(); return null; });
	}
}
