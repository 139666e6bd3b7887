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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QisStandIn {

	/** The version the client expects (app.expected.qis.version). */
	static final String VERSION = "1.0";
	static final String READY_TOKEN = "QIS Server Ready";

	private static final Pattern CREATE_DEVICE = Pattern.compile("(?i)\\$create\\s+device\\s+(.*?)\\s*newDevice\\(\\s*\"([^\"]*)\"(.*)\\)");
	private static final Pattern MEMBER = Pattern.compile("(?i)device\\(\\s*([^,\\s]+)\\s*,\\s*([^)]*?)\\s*\\)");

	/**
	 * The modules served: two power modules, a breaker module and a legacy breaker that does not
	 * stream; then the virtual devices made of them.
	 */
	private final List<SimulatedPowerModule> modules = new CopyOnWriteArrayList<>(List.of(new SimulatedPowerModule("QTL2843-01-001"),
			new SimulatedPowerModule("QTL2843-01-002"),
			new BreakerModule("QTL2920-01-001", "QTL2920-01", "Stand-in Breaker Module", true),
			new BreakerModule("QTL2921-01-001", "QTL2921-01", "Stand-in Legacy Breaker", false)));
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
				SimulatedPowerModule module = device(device);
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
		if (reply.length > 0 && reply[0].startsWith("FAIL") && !reply[0].contains("no longer valid") && !command.startsWith("$")) {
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
			case "$create":
				return createDevice(command);
			case "$created":
				return createdDevices(words);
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

	/** '$create device NAME newDevice("description" device(CON::SERIAL, PREFIX) ...)': a virtual device of two or more modules. */
	private String[] createDevice(String command) {
		Matcher create = CREATE_DEVICE.matcher(command);
		if (!create.matches()) {
			return new String[] { "FAIL: 0x04 Invalid create command" };
		}
		String name = create.group(1);
		if (!name.matches("[A-Za-z0-9]+") || device("VIRT::" + name) != null) {
			return new String[] { "FAIL: 0x04 Invalid or existing device name " + name };
		}
		List<SimulatedPowerModule> members = new ArrayList<>();
		List<String> prefixes = new ArrayList<>();
		Matcher member = MEMBER.matcher(create.group(3));
		while (member.find()) {
			SimulatedPowerModule module = device(member.group(1));
			if (module == null || module instanceof VirtualModule || !module.getDeviceListLine().contains("VirtualSource:Yes")
					|| modules.stream().anyMatch(m -> m instanceof VirtualModule v && v.owns(module))) {
				return new String[] { "FAIL: 0x05 Device " + member.group(1) + " cannot be part of a virtual device" };
			}
			members.add(module);
			prefixes.add(member.group(2));
		}
		if (members.size() < 2 || new HashSet<>(members).size() < members.size() || new HashSet<>(prefixes).size() < prefixes.size()
				|| prefixes.stream().anyMatch(prefix -> !prefix.matches("\\w+"))) {
			return new String[] { "FAIL: 0x04 A virtual device needs two or more distinct devices with distinct prefixes" };
		}
		modules.add(new VirtualModule(name, create.group(2), members, prefixes));
		QisLog.info("QisStandIn", "Virtual device " + name + " created");
		return new String[] { "OK" };
	}

	/** "$created devices?" lists the virtual devices as created; "delete NAME" deletes one, "clear" all. */
	private String[] createdDevices(String[] words) {
		List<VirtualModule> created = modules.stream().filter(VirtualModule.class::isInstance).map(VirtualModule.class::cast).toList();
		if (words.length == 2 && words[1].equalsIgnoreCase("devices?")) {
			return created.isEmpty() ? new String[] { "OK" } : created.stream().map(VirtualModule::listing).toArray(String[]::new);
		}
		if (words.length == 3 && words[1].equalsIgnoreCase("devices") && words[2].equalsIgnoreCase("clear")) {
			modules.removeAll(created);
			return new String[] { "OK" };
		}
		if (words.length == 4 && words[1].equalsIgnoreCase("devices") && words[2].equalsIgnoreCase("delete")) {
			SimulatedPowerModule device = device("VIRT::" + words[3]);
			if (device == null) {
				return new String[] { "FAIL: 0x02 No virtual device " + words[3] };
			}
			modules.remove(device);
			return new String[] { "OK" };
		}
		return new String[] { "FAIL: 0x01 Unknown command" };
	}

	private SimulatedPowerModule device(String connection) {
		return modules.stream().filter(m -> connection.equalsIgnoreCase(m.getConnection())).findFirst().orElse(null);
	}

	static boolean isShutdown(String command) {
		return command.trim().toLowerCase().startsWith("$shutdown");
	}
}
