/*
 * Sends command-port commands through QisFixture.command and compares every response line, each
 * reply ending with the ">" prompt. The commands run in order: scan, list, a refused connect, a
 * connect, a check of the connected module and a disconnect. Each step relies on the state the one
 * before it left.
 */
package externalInterface.cmdparser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import testsupport.QisFixture;

/**
 * The device commands of the command port, run through the handler against the instrument-server
 * stand-in, whose first module is TCP::QTL2843-01-001.
 */
@ExtendWith(QisFixture.class)
class DeviceCommandsTest {

	private static final String MODULE = "TCP::QTL2843-01-001";

	@Test
	void theListedModuleIsConnectedAndReportedAndAnUnknownOneIsRefused() {
		assertEquals(List.of("OK", ">"), QisFixture.command("$scan"));
		assertEquals(List.of(MODULE, "TCP::QTL2843-01-002", "TCP::QTL2920-01-001", "TCP::QTL2921-01-001", ">"), QisFixture.command("$list"));
		// An ID missing from the $list reply is refused with "Invalid device ID".
		assertEquals(List.of("Fail: Invalid device ID", ">"),
				QisFixture.command("$module connect device=TCP::QTL2843-01-009"));
		assertEquals(List.of("OK", ">"), QisFixture.command("$module connect device=" + MODULE));
		assertEquals(List.of(MODULE, ">"), QisFixture.command("$connected"));
		assertEquals(List.of("OK", ">"), QisFixture.command("$module disconnect"));
	}
}
