/*
 * Stand-in for the instrument server (QIS). The real server and its modules cannot be had, so this
 * small program speaks the protocol that the client (qis.QISSocketConnection and its callers)
 * expects, with its simulated modules. It is started like the real server:
 * java -jar qis/qis.jar [-loglevel=X] [-buffermaxsize=N] -port=P -restport=R -emitreadytoken
 */
package qis.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class QisStandIn {

	/** The version the client expects (app.expected.qis.version). */
	static final String VERSION = "1.0";
	static final String READY_TOKEN = "QIS Server Ready";

	/** The modules served: a power module, a breaker module and a legacy breaker that does not stream. */
	private final List<SimulatedPowerModule> modules = List.of(new SimulatedPowerModule(),
			new BreakerModule("QTL2920-01-001", "QTL2920-01", "Stand-in Breaker Module", true),
			new BreakerModule("QTL2921-01-001", "QTL2921-01", "Stand-in Legacy Breaker", false));
	private volatile boolean terminalShowing = false;

	public static void main(String[] args) throws IOException {
		int port = 9722;
		int restPort = 9780;
		boolean emitReadyToken = false;
		// Unknown arguments (-buffermaxsize, ...) are ignored.
		for (String arg : args) {
			if (arg.startsWith("-loglevel=")) {
				QisLog.setLevel(arg.substring("-loglevel=".length()));
			} else if (arg.startsWith("-port=")) {
				port = Integer.parseInt(arg.substring("-port=".length()).trim());
			} else if (arg.startsWith("-restport=")) {
				restPort = Integer.parseInt(arg.substring("-restport=".length()).trim());
			} else if (arg.equals("-emitreadytoken")) {
				emitReadyToken = true;
			}
		}

		InetAddress loopback = InetAddress.getLoopbackAddress();
		ServerSocket commandServer = new ServerSocket(port, 50, loopback);
		ServerSocket restServer = new ServerSocket(restPort, 50, loopback);

		QisStandIn qis = new QisStandIn();
		startThread("qis-accept", () -> qis.acceptCommandConnections(commandServer));
		// No REST use by the client: the port is only probed, so connections are accepted and closed.
		startThread("qis-rest", () -> acceptAndClose(restServer));

		QisLog.info("QisStandIn", "QIS stand-in " + VERSION + " listening on port " + port + " (REST port " + restPort + ")");
		// Both ports listen now. Nothing else is printed: the client stops reading stdout after the
		// token, and without the token it never reads it at all.
		if (emitReadyToken) {
			System.out.println(READY_TOKEN);
			System.out.flush();
		}
	}

	private static void startThread(String name, Runnable runnable) {
		Thread thread = new Thread(runnable, name);
		thread.start();
	}

	private void acceptCommandConnections(ServerSocket server) {
		while (true) {
			try {
				Socket socket = server.accept();
				Thread thread = new Thread(new QisConnection(this, socket), "qis-connection");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private static void acceptAndClose(ServerSocket server) {
		while (true) {
			try {
				server.accept().close(); // nothing to serve
			} catch (IOException e) {
				return;
			}
		}
	}

	/**
	 * Executes one command line and returns the bytes of its reply. Commands starting with '$' are
	 * for the server, "<DEV> cmd" goes to the module named DEV. A text reply is its lines, each
	 * ended by CRLF, then the '>' prompt; "stream bin all" gets a binary frame and no prompt.
	 */
	byte[] respond(String line) {
		String command = line.trim();
		String[] reply;
		if (command.startsWith("$")) {
			reply = serverCommand(command);
		} else {
			int space = command.indexOf(' ');
			if (space > 0 && command.substring(0, space).contains("::")) {
				String device = command.substring(0, space);
				String deviceCommand = command.substring(space + 1).trim();
				SimulatedPowerModule module = modules.stream().filter(m -> device.equalsIgnoreCase(m.getConnection())).findFirst().orElse(null);
				if (module == null) {
					reply = new String[] { "FAIL: 0x02 Device " + device + " invalid or no longer valid" };
					QisLog.error("QisStandIn", "No device " + device + " for command: " + command);
				} else if (deviceCommand.equalsIgnoreCase("stream bin all")) {
					return module.streamBinAll();
				} else {
					reply = module.execute(deviceCommand);
				}
			} else {
				reply = new String[] { "FAIL: 0x01 Unknown command" };
			}
		}
		if (reply.length > 0 && reply[0].startsWith("FAIL") && !reply[0].contains("no longer valid")) {
			QisLog.warn("QisStandIn", "Command failed: " + command + " -> " + reply[0]);
		}
		if (QisLog.isCommandLogging()) {
			QisLog.info("QisStandIn", "Sent:\n" + command + "\nReceived:\n" + String.join("\n", reply));
		}
		StringBuilder text = new StringBuilder();
		for (String replyLine : reply) {
			// an empty line or one starting with '>' would end the reply early in the client
			if (!replyLine.isEmpty() && !replyLine.startsWith(">")) {
				text.append(replyLine).append("\r\n");
			}
		}
		text.append('>');
		return text.toString().getBytes(StandardCharsets.US_ASCII);
	}

	private String[] serverCommand(String command) {
		String[] words = command.split("\\s+");
		String name = words[0].toLowerCase();
		switch (name) {
			case "$version":
				return new String[] { VERSION };
			case "$list":
				// "$list", "$list details" and "$list details extended": one device per line
				return modules.stream().map(m -> words.length > 1 ? m.getDeviceListLine() : m.getConnection()).toArray(String[]::new);
			case "$scanerrors":
				return new String[] { "{}" };
			case "$scan":
				if (words.length > 1) {
					String target = words[1];
					if (target.equalsIgnoreCase("tcp::" + SimulatedPowerModule.IP_ADDRESS)) {
						return new String[] { "OK: located device " + modules.getFirst().getConnection() };
					}
					return new String[] { "FAIL: 0x03 No device at " + target };
				}
				return new String[] { "OK" };
			case "$created":
				// "$created devices?": this server holds no virtual devices
				return new String[] { "OK" };
			case "$get":
				// "$get filters": no resampling filters are offered
				return new String[] { "FAIL: none" };
			case "$isterminalshowing":
				return new String[] { terminalShowing ? "YES" : "NO" };
			case "$showterminal":
				terminalShowing = true;
				return new String[] { "OK" };
			case "$hideterminal":
				terminalShowing = false;
				return new String[] { "OK" };
			case "$loglevel":
				if (words.length < 2 || !QisLog.setLevel(words[1])) {
					return new String[] { "FAIL: 0x04 Invalid log level" };
				}
				QisLog.info("QisStandIn", "Log level set to " + words[1]);
				return new String[] { "OK" };
			case "$specialcommandlogging":
				QisLog.setCommandLogging(words.length > 1 && words[1].equalsIgnoreCase("true"));
				return new String[] { "OK" };
			case "$shutdown":
				QisLog.info("QisStandIn", "Shutting down");
				return new String[] { "OK" };
			case "$addqpsinstance":
				return new String[] { "OK" };
			default:
				return new String[] { "FAIL: 0x01 Unknown command" };
		}
	}

	static boolean isShutdown(String command) {
		return command.trim().toLowerCase().startsWith("$shutdown");
	}
}
