package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import utils.PortChecker;

/**
 * The program started as a user starts it, application.qpsMain in a process of its own, from the
 * project root (its application directory) under a home of its own.
 */
class ProgramStartTest {

	@TempDir
	Path home;

	private Process start(String... args) throws IOException {
		// The same java binary and class path as the test. user.home points at the temporary home,
		// so the program's configuration is read and written there.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-classpath", System.getProperty("java.class.path"), "application.qpsMain"));
		command.addAll(List.of(args));
		// Output goes to a file rather than a pipe, so an unread pipe cannot fill and block the
		// child. Errors are merged into it.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
	}

	@Test
	void anUnknownArgumentGivesTheUsage() throws Exception {
		Process program = start("-bogus");
		// Fails on a hang, where exitValue() would otherwise throw IllegalThreadStateException.
		assertTrue(program.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, program.exitValue());
		String out = Files.readString(home.resolve("out.txt"));
		assertTrue(out.contains("unrecognized arguments: '-bogus'"), out);
		assertTrue(out.contains("usage: QPS") && out.contains("-open FILE") && out.contains("-connect DEVICE"), out);
	}

	/**
	 * The program takes the instrument server's and the command port's default ports, so this runs
	 * only where they are free.
	 */
	@Test
	void theStartedProgramRunsItsServerAndCommandPortAndStopsTheServerWhenEnded() throws Exception {
		// Skipped rather than failed where any of these ports is taken.
		assumeTrue(PortChecker.isServerSocketAvailable(9722) && PortChecker.isServerSocketAvailable(9780)
				&& PortChecker.isServerSocketAvailable(9822));
		Process program = start();
		// Every started process is collected, so the finally block ends them even when an
		// assertion fails.
		List<ProcessHandle> started = new ArrayList<>(List.of(program.toHandle()));
		try (Socket port = connect(9822)) {
			InputStream in = port.getInputStream();
			OutputStream out = port.getOutputStream();
			out.write("$list\r\n".getBytes(StandardCharsets.US_ASCII));
			assertTrue(reply(in).startsWith("TCP::QTL2843-01-001\r\n"));
			// The server is the descendant whose command line names qis.jar. An unavailable
			// command line counts as empty, and then none is found.
			ProcessHandle server = program.descendants()
					.filter(child -> child.info().commandLine().orElse("").contains("qis.jar")).findFirst().orElseThrow();
			started.add(server);

			// ended as by Ctrl-C, while the connection screen is still shown
			program.destroy();
			assertTrue(program.waitFor(60, TimeUnit.SECONDS));
			server.onExit().get(30, TimeUnit.SECONDS);
			assertFalse(server.isAlive());
		} finally {
			started.forEach(ProcessHandle::destroy);
		}
	}

	/** A recording folder in the user's configuration that can no longer be made gives way to the default one. */
	@Test
	void aRecordingFolderThatCannotBeMadeDoesNotStopTheStart() throws Exception {
		assumeTrue(PortChecker.isServerSocketAvailable(9722) && PortChecker.isServerSocketAvailable(9780)
				&& PortChecker.isServerSocketAvailable(9822));
		// A plain file, so no folder can be made beneath it.
		Files.writeString(home.resolve("plain-file"), "");
		Path config = Files.createDirectories(home.resolve(".elsano/QPS/Config"));
		Files.writeString(config.resolve("user.properties"), "recordingDirectory=" + home.resolve("plain-file/recordings") + "\n");
		Process program = start();
		try (Socket port = connect(9822)) {
			assertTrue(program.isAlive());
		} finally {
			// Descendants are listed while the program still runs, since they can no longer be
			// reached through it once it has ended.
			program.descendants().forEach(ProcessHandle::destroy);
			program.destroy();
			program.waitFor(60, TimeUnit.SECONDS);
		}
	}

	/**
	 * The command port once the program has opened it and greeted; 60 s at most. Before that the
	 * start only tries whether the port is free, and closes what it accepted then.
	 */
	private static Socket connect(int port) throws Exception {
		// 300 tries of 200 ms each, 60 s in all.
		for (int i = 0; i < 300; i++) {
			Socket socket = null;
			try {
				socket = new Socket("127.0.0.1", port);
				// A connection accepted while the start only probes the port closes without the
				// greeting. The read then ends with other text, and the loop tries again.
				if (reply(socket.getInputStream()).startsWith("$t v")) {
					return socket;
				}
			} catch (IOException notYetOpen) {
				// tried again
			}
			// The socket stays null when the connection itself failed.
			if (socket != null) {
				socket.close();
			}
			Thread.sleep(200);
		}
		throw new IOException("the command port did not open");
	}

	/** The text up to the next prompt (">"), or the greeting line. */
	private static String reply(InputStream in) throws IOException {
		StringBuilder text = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0) {
			text.append((char) c);
			// && binds before ||. The read stops at any '>', or at the first newline of text that
			// began with "$t".
			if (c == '>' || text.toString().startsWith("$t") && c == '\n') {
				break;
			}
		}
		return text.toString();
	}
}
