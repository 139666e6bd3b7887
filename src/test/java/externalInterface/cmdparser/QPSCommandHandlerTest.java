package externalInterface.cmdparser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import testsupport.QisFixture;

/**
 * Typed commands run through the handler the command port uses: arguments reach the handler under
 * the names the command definitions give them.
 */
@ExtendWith(QisFixture.class)
class QPSCommandHandlerTest {

	@Test
	void streamExportReadsEveryArgumentBeforeRefusingAnUnknownFileType() {
		// The unknown file type is refused only after every argument has been read. The reply
		// still ends with the prompt.
		assertEquals(List.of("Fail: Argument value is invalid", ">"),
				QisFixture.command("$stream export file=/tmp/out.csv fileType=txt"));
	}

	@Test
	void chartSnapshotWithoutAFilePathIsHandedToTheChart() {
		// With no filePath the request goes to the chart. A path in a missing folder is refused.
		assertEquals(List.of("OK", ">"), QisFixture.command("$chart snapshot"));
		assertEquals(List.of("Fail: File path does not exist", ">"),
				QisFixture.command("$chart snapshot filePath=/no/such/dir/snap.png"));
	}
}
