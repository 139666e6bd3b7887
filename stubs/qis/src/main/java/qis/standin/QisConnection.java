/*
 * Stand-in for the instrument server (QIS): one client connection. It greets the client with one
 * short text in a single write, then reads CRLF-ended commands and answers each in a single write.
 * The connection and its end are logged.
 */
package qis.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class QisConnection implements Runnable {

	private static final String GREETING = "QIS stand-in " + QisStandIn.VERSION + "\r\n>";

	private final QisStandIn qis;
	private final Socket socket;

	QisConnection(QisStandIn qis, Socket socket) {
		this.qis = qis;
		this.socket = socket;
	}

	@Override
	public void run() {
		String client = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
		Thread.currentThread().setName("qis-connection-" + socket.getPort());
		QisLog.info("QisConnection", "Client connected from " + client);
		try (Socket s = socket) {
			s.setTcpNoDelay(true);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			out.write(GREETING.getBytes(StandardCharsets.US_ASCII));
			out.flush();

			ByteArrayOutputStream line = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) > 0) {
				for (int i = 0; i < count; i++) {
					byte b = buffer[i];
					if (b == '\n') {
						String command = line.toString(StandardCharsets.US_ASCII).trim();
						line.reset();
						if (!command.isEmpty()) {
							out.write(qis.respond(command));
							out.flush();
							if (QisStandIn.isShutdown(command)) {
								System.exit(0);
							}
						}
					} else if (b != '\r') {
						line.write(b);
					}
				}
			}
		} catch (IOException e) {
			// the client went away (port probes connect and close at once)
		}
		QisLog.info("QisConnection", "Client disconnected from " + client);
	}
}
