package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.QisFixture.onFx;

import csvUtils.importer.recording.csvfile.CSVConfig;
import csvUtils.importer.recording.csvfile.CSVToRecording;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;


/**
 * The program's main window, started by QisFixture (the test classes extend with it), with a
 * recording of known values opened as File > Open does:
 * record i, at i ms, holds 5V voltage i+1 mV and 5V current 2(i+1) mA. Opened once for all tests.
 */
final class ProgramWindow {

	static final int RECORDS = 1000;

	private static Path dir;
	private static ChartWindowController chart;

	private ProgramWindow() { }

	/** The known recording's chart window, opened again if another view has been opened since. */
	static synchronized ChartWindowController chart() throws Exception {
		if (chart == null) {
			open();
		} else if (Globals.chartWindowClass != chart) {
			chart = show(dir.resolve("known").resolve("known.qps"));
		}
		return chart;
	}

	static Path dir() {
		return dir;
	}

	private static void open() throws Exception {
		dir = Files.createTempDirectory("qps-program");
		StringBuilder csv = new StringBuilder("Time mS,5V Voltage mV,5V Current mA\n");
		for (int i = 0; i < RECORDS; i++) {
			csv.append(i).append(',').append(i + 1).append(',').append(2 * (i + 1)).append('\n');
		}
		File csvFile = dir.resolve("known.csv").toFile();
		Files.writeString(csvFile.toPath(), csv);
		CSVConfig csvConfig = new CSVConfig(csvFile, dir.toFile(), "known");
		assertTrue(csvConfig.build() && new CSVToRecording(csvConfig).generateRecording());

		// the program itself is started by QisFixture, which the test classes extend with
		QPSUncaughtExceptionHandler.registerHandler();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try (Stream<Path> files = Files.walk(dir)) {
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			} catch (Exception ignored) {
				// left in the temporary folder
			}
		}));
		chart = show(dir.resolve("known").resolve("known.qps"));
	}

	/** Opens a recording of RECORDS records in the main window as File > Open does, and waits for its chart. */
	static ChartWindowController show(Path qps) throws Exception {
		Object before = Globals.chartWindowClass;
		onFx(() -> {
			Globals.primaryStage.setWidth(1280);
			Globals.primaryStage.setHeight(800);
			Globals.primaryStage.show();
			Globals.selectedArchive.set(qps.toString());
			return null;
		});
		waitFor(() -> Globals.chartWindowClass != before && Globals.chartWindowClass instanceof ChartWindowController c
				&& c.getTimelineCanvas() != null && c.getTimelineCanvas().mainView != null
				&& c.getTabManager().statsTabPane() != null
				&& c.getMainChartWindowLocationManager().getMaximumExtent().toMillis() >= RECORDS - 1
				&& c.getTimelineWindowLocationManager().toRecordNumber(Duration.ofMillis(RECORDS / 2)) == RECORDS / 2);   // the timeline laid out
		return (ChartWindowController) Globals.chartWindowClass;
	}

	/** The main window's menu item at a path such as "Help", "About...". */
	static MenuItem menuItem(String menu, String item) {
		MenuBar bar = (MenuBar) all(Globals.primaryStage.getScene().getRoot()).stream()
				.filter(MenuBar.class::isInstance).findFirst().orElseThrow();
		Menu top = bar.getMenus().stream().filter(m -> menu.equals(m.getText())).findFirst().orElseThrow();
		return top.getItems().stream().filter(i -> item.equals(i.getText())).findFirst().orElseThrow();
	}

	static Window window(String title) throws InterruptedException {
		waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage s && s.isShowing() && title.equals(s.getTitle())));
		return Window.getWindows().stream().filter(w -> w instanceof Stage s && s.isShowing() && title.equals(s.getTitle()))
				.findFirst().orElseThrow();
	}

	/** A node and everything under it, including the contents of tabs, titled and scroll panes. */
	static List<Node> all(Node node) {
		List<Node> nodes = new ArrayList<>(List.of(node));
		if (node instanceof TabPane t) t.getTabs().stream().map(Tab::getContent).forEach(c -> nodes.addAll(all(c)));
		if (node instanceof TitledPane t && t.getContent() != null) nodes.addAll(all(t.getContent()));
		if (node instanceof ScrollPane s && s.getContent() != null) nodes.addAll(all(s.getContent()));
		if (node instanceof Parent p) p.getChildrenUnmodifiable().forEach(c -> nodes.addAll(all(c)));
		return nodes;
	}

	/** The first grid in the titled pane of that title. */
	static GridPane grid(Node content, String titledPane) {
		TitledPane pane = (TitledPane) all(content).stream()
				.filter(n -> n instanceof TitledPane t && titledPane.equals(t.getText())).findFirst().orElseThrow();
		return (GridPane) all(pane.getContent()).stream().filter(GridPane.class::isInstance).findFirst().orElseThrow();
	}

	/** The text in a column of the grid row whose first label is rowName. */
	static String cell(GridPane grid, String rowName, int column) {
		Integer row = grid.getChildren().stream().filter(n -> n instanceof Labeled l && rowName.equals(l.getText()))
				.map(GridPane::getRowIndex).findFirst().orElseThrow();
		return grid.getChildren().stream()
				.filter(n -> row.equals(GridPane.getRowIndex(n)) && Integer.valueOf(column).equals(GridPane.getColumnIndex(n)))
				.map(n -> ((Labeled) n).getText()).findFirst().orElseThrow();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Waits until the text read on the FX thread is the expected one. */
	static void waitForText(String expected, Callable<String> text) throws Exception {
		for (int i = 0; i < 200 && !expected.equals(onFx(text)); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, onFx(text));
	}
}
