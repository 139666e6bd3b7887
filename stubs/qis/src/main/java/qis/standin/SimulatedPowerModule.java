/*
 * Stand-in for the instrument server (QIS): the one simulated power module it serves. Two supply
 * rails (5V and 12V), each with a voltage and a current channel, sampled every millisecond. The
 * samples are computed from the time elapsed since "rec stream" until "rec stop". Apart from the
 * module's identity and its power-on settings, set commands are stored and queries answer what was
 * set.
 */
package qis.standin;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SimulatedPowerModule {

	static final String IP_ADDRESS = "127.0.0.1";
	private static final String SERIAL = "QTL2843-01-001";
	private static final String PART = "QTL2843-01";
	private static final String NAME = "Stand-in Power Module";
	private static final String FIXTURE = "Stand-in Fixture";
	private static final String FIRMWARE = "1.0";

	/** Rail names, their power-on output voltage in mV and their base load current in uA. */
	private static final String[] RAILS = { "5V", "12V" };
	private static final int[] RAIL_MILLIVOLTS = { 5000, 12000 };
	private static final int[] RAIL_LOAD_MICROAMPS = { 250000, 100000 };

	private static final int SAMPLE_PERIOD_US = 1000;
	/** Records per "stream bin all" frame at most (2 + 4 * 4 bytes each), to keep a frame well under 32 KB. */
	private static final int MAX_RECORDS_PER_FRAME = 1000;
	private static final int FRAME_TYPE_MOM = 5;

	private final Map<String, String> settings = new HashMap<>();

	private boolean streaming = false;
	private long streamStartNanos;
	/** Records due at "rec stop", or -1 while the stream runs. */
	private long stopRecords = -1;
	private long recordsSent;

	SimulatedPowerModule() {
		powerOnSettings();
	}

	String getConnection() {
		return "TCP::" + SERIAL;
	}

	String getDeviceListLine() {
		return getConnection() + " IP:" + IP_ADDRESS + " Port:9760 NBName:" + SERIAL + " Stream:Yes Locked:No VirtualSource:Yes Name:" + NAME + " Processor:NA FPGA:NA";
	}

	/**
	 * The settings the module starts with, and returns to on "CONFig:DEFault STATE|FACTory".
	 */
	private void powerOnSettings() {
		settings.clear();
		setting("*tst", "OK");
		// greeting queried by the automation $connect command
		setting("hello", "Hello");
		setting("run:int", "NONE");
		setting("run:power", "ON");
		setting("conf:run:trig:mode", "MANUAL");
		setting("record:trigger:pre", "0");
		setting("record:trigger:mode", "MANUAL");
		setting("record:trigger:type", "EDGE");
		setting("trigger:out:mode", "OFF");
		// hardware averaging "0" (one sample), then its description
		setting("record:averaging", "0: No averaging");
		setting("record:averaging:group 0", "0: No averaging");
		setting("stream mode trigger", "off");
		setting("stream mode resample", "off");
		setting("stream mode header", "v3");
		setting("stream stats enabled", "OFF");
		setting("stream stats", "{}");
		setting("validation stream", "OFF");
		setting("validation stream errors", "{}");
		setting("stream created channels", "No Created Channels");
		for (int rail = 0; rail < RAILS.length; rail++) {
			setting("sig:" + RAILS[rail] + ":volt", RAIL_MILLIVOLTS[rail] + "mV");
		}
	}

	synchronized String[] execute(String command) {
		String lower = command.toLowerCase();
		switch (lower) {
			case "*idn?":
				return new String[] { "Serial#: " + SERIAL, "Part#: " + PART, "Processor: " + PART + "," + FIRMWARE, "Fixture: " + FIXTURE };
			case "fix:idn?":
				return new String[] { "Name: " + FIXTURE };
			case "config:supports?":
				return DeviceXml.deviceDefinition(NAME, PART, FIRMWARE, 1000000 / SAMPLE_PERIOD_US);
			case "fixture:channels xml?":
				return DeviceXml.fixtureChannels(FIXTURE, RAILS);
			case "stream text header":
				return streamHeader();
			case "stream created function definitions?":
				return DeviceXml.functionDefinitions();
			case "stream text header preview":
				return new String[] { streamHeaderPreview() };
			case "stream?":
				// after "rec stop" the stream reports stopped at once: QPS ends its stream thread and
				// queries stream? before the next start
				return new String[] { streaming && stopRecords < 0 ? "Running" : "Stopped: User" };
			case "rec stream?":
				return new String[] { streaming && stopRecords < 0 ? "Running" : "Stopped" };
			case "rec stream":
				streaming = true;
				streamStartNanos = System.nanoTime();
				stopRecords = -1;
				recordsSent = 0;
				return new String[] { "OK" };
			case "rec stop":
			case "rec terminate":
				if (streaming && stopRecords < 0) {
					stopRecords = recordsDue();
				}
				if (lower.equals("rec terminate")) {
					streaming = false;
				}
				return new String[] { "OK" };
			case "close":
				return new String[] { "OK" };
			default:
				break;
		}
		switch (key(command)) {
			case "con def sta":
			case "con def fac":
				// CONFig:DEFault STATE|FACTory
				powerOnSettings();
				return new String[] { "OK" };
			case "run pow up":
				setting("run:power", "ON");
				return new String[] { "OK" };
			case "run pow dow":
				setting("run:power", "OFF");
				return new String[] { "OK" };
			default:
				break;
		}
		if (lower.endsWith("?")) {
			String value = settings.get(key(command.substring(0, command.length() - 1)));
			return new String[] { value != null ? value : "FAIL: 0x01 Unknown command" };
		}
		set(command);
		return new String[] { "OK" };
	}

	/** Stores a set command: its last word is the value, the rest names the setting. */
	private void set(String command) {
		String trimmed = command.trim();
		int space = trimmed.lastIndexOf(' ');
		if (space < 0) {
			settings.put(key(trimmed), "OK");
		} else {
			setting(trimmed.substring(0, space), trimmed.substring(space + 1).trim());
		}
	}

	private void setting(String name, String value) {
		settings.put(key(name), value);
	}

	/**
	 * A setting's name in one form for long and short spellings: case is ignored, and each word or
	 * ':'-node starting with a letter counts by its first three letters (CONFig, conf and config are
	 * one; RECord and rec are one).
	 */
	private static String key(String name) {
		StringBuilder key = new StringBuilder();
		for (String node : name.trim().toLowerCase().split("[\\s:]+")) {
			if (node.isEmpty()) {
				continue;
			}
			if (Character.isLetter(node.charAt(0)) && node.length() > 3) {
				node = node.substring(0, 3);
			}
			if (key.length() > 0) {
				key.append(' ');
			}
			key.append(node);
		}
		return key.toString();
	}

	private long recordsDue() {
		return (System.nanoTime() - streamStartNanos) / (SAMPLE_PERIOD_US * 1000L);
	}

	/**
	 * One MOM frame of the records due since the last call, all big-endian:
	 * int 5, int total length, int record count of group 0, then per record a short group id and
	 * one int per channel (5V V, 12V V in mV, 5V A, 12V A in uA).
	 */
	synchronized byte[] streamBinAll() {
		long due = 0;
		if (streaming) {
			due = stopRecords >= 0 ? stopRecords : recordsDue();
		}
		int count = (int) Math.min(Math.max(due - recordsSent, 0), MAX_RECORDS_PER_FRAME);
		if (count == 0) {
			if (streaming && stopRecords >= 0) {
				// everything recorded up to "rec stop" has been sent
				streaming = false;
			}
			ByteBuffer empty = ByteBuffer.allocate(8);
			empty.putInt(FRAME_TYPE_MOM).putInt(8);
			return empty.array();
		}
		int channels = RAILS.length * 2;
		int length = 8 + 4 + count * (2 + 4 * channels);
		ByteBuffer frame = ByteBuffer.allocate(length);
		frame.putInt(FRAME_TYPE_MOM).putInt(length).putInt(count);
		for (int i = 0; i < count; i++) {
			double seconds = (recordsSent + i) * SAMPLE_PERIOD_US / 1e6;
			frame.putShort((short) 0);
			for (int rail = 0; rail < RAILS.length; rail++) {
				frame.putInt(millivolts(rail, seconds));
			}
			for (int rail = 0; rail < RAILS.length; rail++) {
				frame.putInt(microamps(rail, seconds));
			}
		}
		recordsSent += count;
		return frame.array();
	}

	/** The rail's set voltage with a 50 Hz ripple of 2 mV; 0 while the output is off. */
	private int millivolts(int rail, double seconds) {
		if (!"ON".equalsIgnoreCase(settings.get(key("run:power")))) {
			return 0;
		}
		String set = settings.get(key("sig:" + RAILS[rail] + ":volt"));
		int setMillivolts = RAIL_MILLIVOLTS[rail];
		if (set != null && set.toLowerCase().endsWith("mv")) {
			setMillivolts = Integer.parseInt(set.substring(0, set.length() - 2).trim());
		}
		return (int) Math.round(setMillivolts + 2 * Math.sin(2 * Math.PI * 50 * seconds));
	}

	/** The rail's load current, proportional to its voltage, swinging by 20% once a second. */
	private int microamps(int rail, double seconds) {
		double load = RAIL_LOAD_MICROAMPS[rail] * (1 + 0.2 * Math.sin(2 * Math.PI * seconds + rail));
		return (int) Math.round(load * millivolts(rail, seconds) / RAIL_MILLIVOLTS[rail]);
	}

	/** The V3 stream header, one element per line. */
	private String[] streamHeader() {
		List<String> lines = new ArrayList<>();
		lines.add("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		lines.add("<header>");
		lines.add("<version>V3</version><legacyVersion>5</legacyVersion><legacyAverage>0</legacyAverage><legacyFormat>0</legacyFormat>");
		lines.add("<mode>Single Rate</mode><devicePeriod>" + SAMPLE_PERIOD_US + "us</devicePeriod><mainPeriod>" + SAMPLE_PERIOD_US + "us</mainPeriod>");
		lines.add("<channels><groupId>0</groupId>");
		// data positions count from 1 (the auto-annotation manager reads buffer dataPosition - 1)
		int position = 1;
		for (String rail : RAILS) {
			lines.add(headerChannel(rail, "Voltage", "mV", position++));
		}
		for (String rail : RAILS) {
			lines.add(headerChannel(rail, "Current", "uA", position++));
		}
		lines.add("</channels>");
		lines.add("</header>");
		return lines.toArray(new String[0]);
	}

	/** The channels of the stream header as one JSON object: name, group and units of each. */
	private static String streamHeaderPreview() {
		List<String> channels = new ArrayList<>();
		for (String rail : RAILS) {
			channels.add("{\"name\":\"" + rail + "\",\"group\":\"Voltage\",\"units\":\"mV\"}");
		}
		for (String rail : RAILS) {
			channels.add("{\"name\":\"" + rail + "\",\"group\":\"Current\",\"units\":\"uA\"}");
		}
		return "{\"channels\":[" + String.join(",", channels) + "]}";
	}

	private static String headerChannel(String name, String group, String units, int position) {
		return "<channel><name>" + name + "</name><group>" + group + "</group><units>" + units + "</units>"
				+ "<maxTValue>2147483647</maxTValue><dataPosition>" + position + "</dataPosition>"
				+ "<channelDataSpecification><maxValue>2147483647</maxValue><minValue>-2147483647</minValue>"
				+ "<requiredBits>32</requiredBits><precision>0</precision><type>int</type></channelDataSpecification></channel>";
	}
}
