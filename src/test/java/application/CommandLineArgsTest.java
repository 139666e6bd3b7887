/*
 * Checks how CommandLineArgs parses program options: flags it finds are reported through the
 * contains_ methods, -loglevel maps to a log4j Level, and a flag's value may follow it after "="
 * or come as the next argument. Problems are not thrown. They are reported through isParsedOk,
 * isValidOpen and getErrMsg.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineArgsTest {

	@Test
	void optionsOfTheCommandLineAreRead(@TempDir Path dir) throws IOException {
		// The file must exist because isValidOpen is asserted true; the second test gives a path
		// that is never created.
		Path qpsFile = Files.createFile(dir.resolve("rec.qps"));
		CommandLineArgs args = CommandLineArgs.createInstance(new String[] { "-open=" + qpsFile, "-loglevel=debug", "-restart=true" });
		assertTrue(args.isParsedOk(), args.getErrMsg());
		assertTrue(args.contains_open());
		assertTrue(args.isValidOpen());
		assertTrue(args.contains_loglevel());
		assertEquals(Level.DEBUG, args.getLogLevel());
		assertFalse(args.contains_connect());
		// a restart sets -open/-connect/-restart itself and hands on the rest
		assertArrayEquals(new String[] { "-loglevel=debug" }, args.getCmdLineArgs());

		// The device string is passed as a separate argument here rather than joined with "=", and
		// options left out of the array report false.
		args = CommandLineArgs.createInstance(new String[] { "-connect", "TCP::QTL2843-01-001" });
		assertTrue(args.contains_connect());
		assertEquals("TCP::QTL2843-01-001", args.getConnectDeviceString());
		assertFalse(args.contains_loglevel());
	}

	@Test
	void badCommandLinesAreReported(@TempDir Path dir) {
		CommandLineArgs args = CommandLineArgs.createInstance(new String[] { "-open=" + dir.resolve("missing.qps") });
		// A missing file still parses and only isValidOpen turns false, with a message in
		// getErrMsg, whereas an unknown level fails the parse itself.
		assertTrue(args.isParsedOk());
		assertFalse(args.isValidOpen());
		assertFalse(args.getErrMsg().isEmpty());

		args = CommandLineArgs.createInstance(new String[] { "-loglevel=noisy" });
		assertFalse(args.isParsedOk());
		assertTrue(args.getErrMsg().contains("noisy"));
	}
}
