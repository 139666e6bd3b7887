package qis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import commands.CmdStruct;
import commands.DeviceResponseObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;

/**
 * The instrument-server stand-in qis/qis.jar started on free ports with its home under target/,
 * and the program's connection to it.
 */
public final class QisJar implements AutoCloseable {

	private final Process process;
	public final QISSocketConnection connection;

	public QisJar() throws Exception {
		int port = freePort();
		process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.home=target/qis-test-home",
				"-jar", "qis/qis.jar", "-port=" + port, "-restport=" + freePort(), "-emitreadytoken").redirectErrorStream(true).start();
		// -emitreadytoken makes the server print this line once ready. Errors are merged into the
		// same stream, so a startup error fails this check instead of being missed.
		assertEquals("QIS Server Ready", new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
		connection = new QISSocketConnection("127.0.0.1", port);
		assertTrue(connection.connect());
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Sends "DEV command" as the program's device classes do and reads the reply. */
	public DeviceResponseObject cmd(String device, String command) {
		CmdStruct cmd = new CmdStruct(device + " " + command);
		connection.executeCommand(cmd);
		return new DeviceResponseObject(cmd);
	}

	/** The stand-in's log, in the home it was started with. */
	public static Path logFile() {
		// Follows from the -Duser.home given at start.
		return Path.of("target/qis-test-home/.elsano/QIS/Logs/QIS.log");
	}

	@Override
	public void close() {
		// The process is asked to end; close() does not wait for it.
		process.destroy();
	}
}
