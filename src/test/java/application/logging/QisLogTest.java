package application.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import commands.CmdStruct;

import java.util.List;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.Test;

import qis.QisJar;

/**
 * The log of qis/qis.jar read as the log viewer's QIS tab reads it: from the session start on,
 * each line a log entry; failed commands are warned of, commands and replies appear while command
 * logging is on, and "$loglevel" leaves out what is below it.
 */
class QisLogTest {

	private static final String DEV = "TCP::QTL2843-01-001";

	@Test
	void failedCommandsAndCommandLoggingReachTheLogAtTheLevelSet() throws Exception {
		// The time is taken before the server starts, so the log is read from this session's start
		// and not from earlier runs.
		long start = System.currentTimeMillis();
		try (QisJar qis = new QisJar()) {
			server(qis, "$loglevel INFO");
			assertTrue(qis.cmd(DEV, "bogus?").isFAIL);
			// With command logging off, this query must not reach the log, as the last check below
			// confirms.
			assertEquals("FAIL: none", server(qis, "$get filters"), "no filters: the answer the program takes at each start");
			server(qis, "$specialcommandlogging true");
			qis.cmd(DEV, "sig:5v:volt?");
			server(qis, "$specialcommandlogging false");
			// At ERROR the warning for bogus2 falls below the level and is left out of the log.
			server(qis, "$loglevel ERROR");
			qis.cmd(DEV, "bogus2?");
			// An unknown level is rejected with a FAIL reply, and the level stays ERROR.
			assertEquals("FAIL: 0x04 Invalid log level", server(qis, "$loglevel LOUD"));
			// INFO is restored for whatever uses the server's log next.
			server(qis, "$loglevel INFO");
		}

		LogFileHandler log = new LogFileHandler(QisJar.logFile().toFile());
		List<LogEntry> entries = log.readLinesFromGivenLine(log.sessionStartLineNumber(start) + 1).stream().map(LogEntry::new).toList();
		assertTrue(entries.stream().anyMatch(e -> e.message.startsWith("Client connected from 127.0.0.1")));
		assertTrue(entries.stream().anyMatch(e -> e.logLevel() == Level.WARN && e.message.contains(DEV + " bogus? -> FAIL")));
		// While command logging is on, a command and its reply appear at INFO as a single entry.
		assertTrue(entries.stream().anyMatch(e -> e.logLevel() == Level.INFO && e.message.equals("Sent:\n" + DEV + " sig:5v:volt?\nReceived:\n5000mV")));
		assertTrue(entries.stream().noneMatch(e -> e.message.contains("bogus2") || e.message.contains("LOUD") || e.message.contains("$get filters")));
	}

	private static String server(QisJar qis, String command) {
		CmdStruct cmd = new CmdStruct(command);
		qis.connection.executeCommand(cmd);
		return cmd.response.getFirst();
	}
}
