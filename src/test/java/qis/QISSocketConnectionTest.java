package qis;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import RenlaTra.CmdStruct;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * When the instrument server goes away in the middle of a command (it was stopped, or Ctrl-C
 * reached it too), the command must end instead of waiting for a reply forever; otherwise closing
 * the device at shutdown never returns.
 */
class QISSocketConnectionTest {

	@Test
	void aCommandEndsWhenQisClosesTheConnection() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread qis = new Thread(() -> {
				try (Socket socket = server.accept()) {
					socket.getOutputStream().write("QIS test\r\n>".getBytes(StandardCharsets.US_ASCII));
					socket.getInputStream().read(new byte[64]); // the command, then the server is gone
				} catch (IOException exception) {
					// the test fails on the client side if this goes wrong
				}
			});
			qis.start();

			QISSocketConnection connection = new QISSocketConnection("127.0.0.1", server.getLocalPort());
			assertTrue(connection.connect());
			CmdStruct cmd = new CmdStruct("TCP::QTL2843-01-001 close");
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> connection.executeCommand(cmd));
			assertTrue(cmd.response.isEmpty());
		}
	}
}
