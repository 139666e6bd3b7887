package externalInterface.cmdparser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Typed commands run through the handler the command port uses: arguments reach the handler under
 * the names the command definitions give them.
 */
class QPSCommandHandlerTest {

	private final QPSCommandHandler handler = new QPSCommandHandler(null);

	@BeforeAll
	static void startFx() {
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit is already running
		}
	}

	@Test
	void streamExportReadsEveryArgumentBeforeRefusingAnUnknownFileType() {
		assertEquals(List.of("Fail: Argument value is invalid", ">"),
				handler.execute("$stream export file=/tmp/out.csv fileType=txt").response);
	}

	@Test
	void chartSnapshotWithoutAFilePathIsHandedToTheChart() {
		assertEquals(List.of("OK", ">"), handler.execute("$chart snapshot").response);
		assertEquals(List.of("Fail: File path does not exist", ">"),
				handler.execute("$chart snapshot filePath=/no/such/dir/snap.png").response);
	}
}
