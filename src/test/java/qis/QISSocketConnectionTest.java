package qis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import commands.CmdStruct;

import application.userMessages.UserMessageDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

import testsupport.QisFixture;

/**
 * When the instrument server goes away in the middle of a command (it was stopped, or Ctrl-C
 * reached it too), the command must end instead of waiting for a reply forever; otherwise closing
 * the device at shutdown never returns.
 */
class QISSocketConnectionTest {

	@Test
	void aCommandEndsWhenQisClosesTheConnection() throws Exception {
		// Port 0 picks a free port; backlog 1 and loopback only, since one client connects.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread qis = new Thread(() -> {
				try (Socket socket = server.accept()) {
					socket.getOutputStream().write("QIS test\r\n>".getBytes(StandardCharsets.US_ASCII));
					// Leaving the try closes the socket without any reply to the command.
					socket.getInputStream().read(new byte[64]); // the command, then the server is gone
				} catch (IOException exception) {
					// the test fails on the client side if this goes wrong
				}
			});
			qis.start();

			QISSocketConnection connection = new QISSocketConnection("127.0.0.1", server.getLocalPort());
			assertTrue(connection.connect());
			CmdStruct cmd = new CmdStruct("TCP::QTL2843-01-001 close");
			// Run preemptively, so a command that waits forever fails the test after 10 s instead
			// of hanging it.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> connection.executeCommand(cmd));
			// With the server gone, no reply lines are recorded.
			assertTrue(cmd.response.isEmpty());
		}
	}

	/** A stream frame that reaches the program in many small pieces is read whole. */
	@Test
	void aBulkFrameInManyPiecesIsReadWhole() throws Exception {
		// An 8-byte head and 100 records of 12 bytes: 1208 bytes in all.
		byte[] frame = new byte[8 + 12 * 100];
		// The second int is the whole frame's length, 1208, which tells the reader when the frame
		// is complete.
		ByteBuffer.wrap(frame).putInt(5).putInt(frame.length);
		Arrays.fill(frame, 8, frame.length, (byte) 7);
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread qis = new Thread(() -> {
				try (Socket socket = server.accept()) {
					// No Nagle delay, so each small write leaves as its own segment instead of
					// being merged.
					socket.setTcpNoDelay(true);
					socket.getOutputStream().write("QIS test\r\n>".getBytes(StandardCharsets.US_ASCII));
					socket.getInputStream().read(new byte[64]);
					// The first piece is the 8-byte head, then 100-byte pieces: 1200 / 100 gives
					// 12 more, ending exactly at 1208.
					for (int offset = 0; offset < frame.length; offset += offset == 0 ? 8 : 100) {
						socket.getOutputStream().write(frame, offset, offset == 0 ? 8 : 100);
						Thread.sleep(20);
					}
					// The socket stays open until the client writes again or closes.
					socket.getInputStream().read(new byte[64]);
				} catch (IOException | InterruptedException exception) {
					// the test fails on the client side if this goes wrong
				}
			});
			qis.start();

			QISSocketConnection connection = new QISSocketConnection("127.0.0.1", server.getLocalPort());
			assertTrue(connection.connect());
			CmdStruct cmd = new CmdStruct("TCP::QTL2843-01-001 stream bin all");
			connection.executeBulkDataCommand(cmd);
			// Only the bytes up to the limit count; the backing array may be longer.
			assertArrayEquals(frame, Arrays.copyOf(cmd.bBuffer.array(), cmd.bBuffer.limit()));
		}
	}

	/** A reply that comes later than the read timeout is not taken as the next command's reply. */
	@Test
	void aLateReplyIsNotTakenAsTheNextCommandsReply() throws Exception {
		try {
			// Platform.startup throws IllegalStateException when the toolkit already runs in this
			// JVM.
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit is already running
		}
		QisFixture.onFx(UserMessageDialog::getInstance);   // a reconnection is told in it
		// Backlog 2: the client connects a second time after the timeout.
		try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			Thread qis = new Thread(() -> {
				try (Socket first = server.accept()) {
					first.getOutputStream().write("QIS test\r\n>".getBytes(StandardCharsets.US_ASCII));
					first.getInputStream().read(new byte[64]);
					// 2.5 s is longer than the connection's read timeout, so the first command
					// gives up before this reply comes.
					Thread.sleep(2500);
					first.getOutputStream().write("late\r\n>".getBytes(StandardCharsets.US_ASCII));
					// Reading "second" proves that the late reply left on the first socket was
					// dropped with it.
					try (Socket second = server.accept()) {
						second.getOutputStream().write("QIS test\r\n>".getBytes(StandardCharsets.US_ASCII));
						second.getInputStream().read(new byte[64]);
						second.getOutputStream().write("second\r\n>".getBytes(StandardCharsets.US_ASCII));
					}
				} catch (IOException | InterruptedException exception) {
					// the test fails on the client side if this goes wrong
				}
			});
			qis.start();

			QISSocketConnection connection = new QISSocketConnection("127.0.0.1", server.getLocalPort());
			assertTrue(connection.connect());
			// This command times out; its result is not checked.
			connection.executeCommand(new CmdStruct("TCP::QTL2843-01-001 *idn?"));
			CmdStruct cmd = new CmdStruct("TCP::QTL2843-01-001 run:int?");
			connection.executeCommand(cmd);
			assertEquals(List.of("second", ">"), cmd.response);
		}
	}
}
