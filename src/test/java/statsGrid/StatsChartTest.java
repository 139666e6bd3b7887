/*
 * Checks the statistics grid's chart and table against rows put straight into the grid's items,
 * each row a map from column key to a ValueCellData. The first test builds a StatsGrid off screen
 * on the FX thread, builds a StatsChart from its controller and compares each data set with the
 * rows' values. The second test shows the window, polls the texts its cells draw, removes a row
 * and checks that only the remaining row's value is still drawn. Both tests share one
 * configuration and one FX toolkit, both set up once before them.
 */
package statsGrid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.elsano.qc.utils.ScalableUnits;
import com.elsano.qutils.chart.Chart;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.TableCell;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import properties.ChannelPropertyRecord;

import testsupport.QisFixture;

/**
 * Stats Grid > Chart: one data set per statistic of the grid, holding the grid's value of each row.
 */
class StatsChartTest {

	@BeforeAll
	static void startFx() {
		// the grid's column settings come from the user configuration under user.home, here one
		// that stays for the other tests of the run
		QisFixture.useConfigUnder(Path.of("target", "test-home").toAbsolutePath());
		// Platform.startup throws IllegalStateException when another test class in the same JVM
		// has already started the toolkit, so that case is caught and the running toolkit is
		// reused.
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit is already running
		}
	}

	@Test
	void theChartHoldsTheGridsValues() throws Exception {
		CompletableFuture<Chart> built = new CompletableFuture<>();
		// The grid and its table are JavaFX objects and are built on the FX thread; the future
		// carries the chart or the failure back to this thread, which waits at most 10 s.
		Platform.runLater(() -> {
			try {
				StatsGrid window = new StatsGrid(null);
				StatsGridController controller = window.getController();
				controller.statsGridWindow = window;
				for (double[] row : new double[][] { { 5002, 300111 }, { 4998, 199929 } }) {
					controller.getTableViewMainGrid().getItems().add(Map.of("Voltage:5V:Max", cell(row[0]), "Current:5V:Max", cell(row[1]), "region", cell(0)));
				}
				Chart chart = new StatsChart(controller).buildChart();
				controller.hide();
				built.complete(chart);
			} catch (Throwable e) {
				built.completeExceptionally(e);
			}
		});
		Chart chart = built.get(10, TimeUnit.SECONDS);
		// Data values follow row order: the first row gives 5002, the second 4998.
		assertEquals(List.of(5002.0, 4998.0), chart.getDataSets().getDataSetFromDataSetName("Voltage:5V:Max").getDataValues().getValues());
		assertEquals(List.of(300111.0, 199929.0), chart.getDataSets().getDataSetFromDataSetName("Current:5V:Max").getDataValues().getValues());
		// The row's "region" entry gets no data set, unlike the two statistic keys.
		assertNull(chart.getDataSets().getDataSetFromDataSetName("region"));
	}

	@Test
	void aRowTakenOffTheGridLeavesNoValuesOnScreen() throws Exception {
		StatsGrid window = QisFixture.onFx(() -> {
			StatsGrid w = new StatsGrid(null);
			StatsGridController controller = w.getController();
			controller.statsGridWindow = w;
			// A column keyed "Voltage:5V:Max" is created here so the rows' values have a column to
			// be drawn in.
			controller.createColumn("Voltage\n5V\nMax", "Voltage:5V:Max", new ChannelPropertyRecord(true, new ScalableUnits("V", 1.0)), ValueCellData.textStyle);
			for (double value : new double[] { 5002, 4998 }) {
				controller.getTableViewMainGrid().getItems().add(Map.of("Voltage:5V:Max", cell(value)));
			}
			w.stage.show();
			return w;
		});
		// The expected texts come from formatting cells with the same values, so the test does not
		// depend on the number format.
		List<String> drawn = List.of(cell(5002).getFormattedValueString(), cell(4998).getFormattedValueString());
		awaitShown(window, drawn);
		// Index 1 is the 4998 row; the items list is changed on the FX thread.
		QisFixture.onFx(() -> window.getController().getTableViewMainGrid().getItems().remove(1));
		// If the removed row's text stayed drawn, shown would keep both texts and the assertion
		// below would fail after the 5 s wait.
		List<String> shown = awaitShown(window, drawn.subList(0, 1));
		QisFixture.onFx(() -> { window.getController().hide(); return null; });
		assertEquals(drawn.subList(0, 1), shown);
	}

	/** The texts the grid's cells show, once they are the expected ones or after 5 s. */
	private static List<String> awaitShown(StatsGrid window, List<String> expected) throws Exception {
		List<String> shown = List.of();
		// 50 tries 100 ms apart give the 5 s limit; the loop ends as soon as the drawn texts equal
		// the expected ones.
		for (int i = 0; i < 50 && !shown.equals(expected); i++) {
			Thread.sleep(100);
			// Cells of rows with no item have null or blank text and are dropped, so only drawn
			// values count.
			shown = QisFixture.onFx(() -> window.getController().getTableViewMainGrid().lookupAll(".table-cell").stream()
					.map(n -> ((TableCell<?, ?>) n).getText()).filter(t -> t != null && !t.isBlank()).toList());
		}
		return shown;
	}

	private static CellDataBase cell(double value) {
		ValueCellData cell = new ValueCellData();
		cell.setValue(value);
		return cell;
	}
}
