package quataLio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.elsano.qutils.chart.Chart;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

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
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit is already running
		}
	}

	@Test
	void theChartHoldsTheGridsValues() throws Exception {
		CompletableFuture<Chart> built = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				QuataLio window = new QuataLio(null);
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
		assertEquals(List.of(5002.0, 4998.0), chart.getDataSets().getDataSetFromDataSetName("Voltage:5V:Max").getDataValues().getValues());
		assertEquals(List.of(300111.0, 199929.0), chart.getDataSets().getDataSetFromDataSetName("Current:5V:Max").getDataValues().getValues());
		assertNull(chart.getDataSets().getDataSetFromDataSetName("region"));
	}

	private static CellDataBase cell(double value) {
		ValueCellData cell = new ValueCellData();
		cell.setValue(value);
		return cell;
	}
}
