/*
 * Stand-in for the instrument server (QIS): a simulated power module. Two supply rails (5V and
 * 12V) with an output switch, voltage, limit and pattern generator; per rail a voltage and a
 * current channel, plus a shunt-voltage (dV) channel on 12V across an external shunt; channels that
 * can be left out of the recording, and channels created on the module from the others. Sampled
 * every millisecond; the samples are computed from the module's state at each sample time (or,
 * for a validation stream, count the records). A stream keeps its statistics while they are
 * enabled (StreamStats) and a validation stream its check (StreamValidation). Apart from the
 * module's identity and its power-on settings, set commands are stored and queries answer what was
 * set.
 */
package qis.standin;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SimulatedPowerModule {

	static final String IP_ADDRESS = "127.0.0.1";
	private static final String FIXTURE = "Stand-in Fixture";

	private static final int SAMPLE_PERIOD_US = 1000;
	/** Records per "stream bin all" frame at most, to keep a frame well under 32 KB. */
	private static final int MAX_RECORDS_PER_FRAME = 400;
	private static final int FRAME_TYPE_MOM = 5;

	private static final Pattern VOLTAGE = Pattern.compile("(?i)sig(?:nal)?[:\\s]+(\\w+)[:\\s]+volt(?:age)?\\s*(\\?|\\S+)");
	private static final Pattern LIMIT = Pattern.compile("(?i)conf(?:ig)?:out(?:put)?:lim(?:it)?:(\\w+):volt(?:age)?\\s*(\\?|\\S+)");
	private static final Pattern PATTERN = Pattern.compile("(?i)sig(?:nal)?:(\\w+):pat(?:tern)?:(add|del(?:ete)?|clear|dump)\\s*(.*)");
	private static final Pattern RUN_PATTERN = Pattern.compile("(?i)run:pat(?:tern)?\\s*(\\?|\\S+)");
	private static final Pattern RECORD_ENABLE = Pattern.compile("(?i)rec(?:ord)?:([^:\\s]+):([^:\\s]+):ena(?:ble)?\\s*(\\?|on|off)");
	private static final Pattern SHUNT = Pattern.compile("(?i)fix(?:ture)?:([^:\\s]+):shu(?:nt)?(?:\\?|:(\\d+)\\s+(\\S+).*)");
	private static final Pattern CREATE = Pattern.compile("(?i)stream create channel (chan\\((.+?),(.+?)\\))\\s+(\\w+)\\((.*)\\)");
	private static final Pattern CREATED = Pattern.compile("(?i)stream created channel (delete |enable )?chan\\((.+?),(.+?)\\)\\s*(\\?|on|off)?");
	private static final Pattern SOURCE = Pattern.compile("(?i)chan\\((.+?),(.+?)\\)");
	private static final Pattern TIME = Pattern.compile("(?i)(.+?)\\s+(\\d+(?:\\.\\d+)?)\\s+([nmu]?s)");
	private static final Pattern TRIGGER = Pattern.compile("(?i)trigger:(\\w+):(.+):(threshold|polarity|enable)\\?");

	/** A channel of the fixture; type V, A or dV; on a virtual device, a member's channel sampled from that member. */
	private static final class Channel {
		final String name;
		final String type;
		final SupplyRail rail;
		final SimulatedPowerModule member;
		final Channel memberChannel;
		boolean enabled = true;

		Channel(String name, String type, SupplyRail rail) {
			this(name, type, rail, null, null);
		}

		Channel(String name, String type, SupplyRail rail, SimulatedPowerModule member, Channel memberChannel) {
			this.name = name;
			this.type = type;
			this.rail = rail;
			this.member = member;
			this.memberChannel = memberChannel;
		}

		String group() {
			return switch (type) {
				case "V" -> "Voltage";
				case "A" -> "Current";
				default -> type;
			};
		}

		String unit() {
			return switch (type) {
				case "V" -> "mV";
				case "A" -> "uA";
				default -> "uV";
			};
		}
	}

	/** A channel created on the module by "stream create channel": a source channel times a factor. */
	private record CreatedChannel(String name, String group, String definition, Channel source, double factor, boolean enabled) {
		CreatedChannel enabled(boolean on) {
			return new CreatedChannel(name, group, definition, source, factor, on);
		}
	}

	final String serial;
	final String part;
	private final String name;
	final String processor;
	final String fpga;
	private final boolean streams;
	final List<SupplyRail> rails = new ArrayList<>();
	private final List<Channel> channels = new ArrayList<>();
	private final List<CreatedChannel> createdChannels = new ArrayList<>();
	private final Map<String, String> settings = new HashMap<>();

	/** External shunt of the dV channels, value and unit as set. */
	private int shuntValue = 100;
	private String shuntUnit = "mOhm";

	/** The pattern run: started at patternStart, ends at patternEnd; patternStart -1 before any run. */
	private long patternStart = -1;
	private long patternEnd;

	private boolean streaming = false;
	private long streamStartNanos;
	/** Records due at "rec stop", or -1 while the stream runs. */
	private long stopRecords = -1;
	/** Records computed so far, and those not yet sent. */
	private long recordsComputed;
	private final ArrayDeque<int[]> pending = new ArrayDeque<>();
	/** The channels of the stream header sent, fixed from "rec stream" on. */
	private List<Object> streamChannels = List.of();
	/** The statistics and the validation check of the last stream started, null where it kept none. */
	private StreamStats stats;
	private StreamValidation validation;

	SimulatedPowerModule(String serial) {
		this(serial, "QTL2843-01", "Stand-in Power Module", "1.04", "1.02", true);
		addRails(new SupplyRail("5V", 5000, 5500, 250000), new SupplyRail("12V", 12000, 13000, 100000));
		channels.add(new Channel("12V", "dV", rails.get(1)));
	}

	/** A module with no rails yet; one that streams is listed with Stream:Yes and can be part of a virtual device. */
	SimulatedPowerModule(String serial, String part, String name, String processor, String fpga, boolean streams) {
		this.serial = serial;
		this.part = part;
		this.name = name;
		this.processor = part + "," + processor;
		this.fpga = part + "," + fpga;
		this.streams = streams;
		powerOnSettings();
	}

	/** Adds a member module's channels, named PREFIX_CHANNEL and sampled from the member's state (a virtual device's channels). */
	final void addMemberChannels(String prefix, SimulatedPowerModule member) {
		for (Channel channel : member.channels) {
			channels.add(new Channel(prefix + "_" + channel.name, channel.type, channel.rail, member, channel));
		}
	}

	/** Adds the rails, with a voltage and a current channel each. */
	final void addRails(SupplyRail... added) {
		rails.addAll(List.of(added));
		for (SupplyRail rail : added) {
			channels.add(new Channel(rail.name, "V", rail));
		}
		for (SupplyRail rail : added) {
			channels.add(new Channel(rail.name, "A", rail));
		}
	}

	String getConnection() {
		return "TCP::" + serial;
	}

	String getDeviceListLine() {
		return getConnection() + " IP:" + IP_ADDRESS + " Port:9760 NBName:" + serial + " Stream:" + (streams ? "Yes" : "No") + " Locked:No VirtualSource:" + (streams ? "Yes" : "No") + " Name:" + name
				+ " Processor:" + processor + " FPGA:" + fpga;
	}

	String[] identity() {
		return new String[] { "Serial#: " + serial, "Part#: " + part, "Processor: " + processor, "FPGA: " + fpga, "Fixture: " + FIXTURE };
	}

	/**
	 * The settings the module starts with, and returns to on "CONFig:DEFault STATE|FACTory".
	 */
	void powerOnSettings() {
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
		setting("validation stream", "OFF");
		setting("pattern:repeat", "1");
		setting("pat:trig:ext", "OFF");
		setting("pat:trig:ext:type", "RISING");
		for (SupplyRail rail : rails) {
			rail.millivolts = rail.nominalMillivolts;
			rail.limitMillivolts = rail.maxMillivolts;
			rail.pattern.clear();
		}
		patternStart = -1;
	}

	synchronized String[] execute(String command) {
		// the records due so far are taken with the state they were sampled in, before it changes
		catchUp();
		String lower = command.toLowerCase(Locale.ROOT);
		switch (lower) {
			case "*idn?":
				return identity();
			case "fix:idn?":
				return new String[] { "Name: " + FIXTURE };
			case "config:supports?":
				return deviceDefinition(name, part, processor.substring(part.length() + 1), 1000000 / SAMPLE_PERIOD_US);
			case "fixture:channels xml?":
				return fixtureChannels();
			case "stream text header":
				return streamHeader(streaming ? streamChannels : headerChannels());
			case "stream created function definitions?":
				return DeviceXml.functionDefinitions();
			case "stream created channels?":
				return createdChannels.isEmpty() ? new String[] { "No Created Channels" }
						: createdChannels.stream().map(CreatedChannel::definition).toArray(String[]::new);
			case "stream created channels clear":
				createdChannels.clear();
				return new String[] { "OK" };
			case "stream text header preview":
				return new String[] { streamHeaderPreview() };
			case "stream stats enable":
			case "stream stats disable":
				setting("stream stats enabled", lower.endsWith("enable") ? "ON" : "OFF");
				return new String[] { "OK" };
			case "stream stats?":
				return new String[] { StreamStats.json(stats, System.nanoTime()) };
			case "validation stream errors?":
				return new String[] { StreamValidation.json(validation) };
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
				recordsComputed = 0;
				pending.clear();
				streamChannels = headerChannels();
				stats = "ON".equalsIgnoreCase(setting("stream stats enabled")) ? new StreamStats(streamStartNanos) : null;
				validation = "ON".equalsIgnoreCase(setting("validation stream"))
						? new StreamValidation(streamChannels.stream().map(c -> c instanceof Channel base ? new String[] { base.group(), base.name } : null).toList())
						: null;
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
		String[] reply = featureCommand(command);
		if (reply != null) {
			return reply;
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
			String value = trigger(command, settings.get(key(command.substring(0, command.length() - 1))));
			return new String[] { value != null ? value : "FAIL: 0x01 Unknown command" };
		}
		set(command);
		return new String[] { "OK" };
	}

	/**
	 * A channel's trigger threshold, polarity or enable: the value set or, until one is set, as the
	 * module powers on (threshold 0, off; RISING; OFF), the threshold with the unit its fixture
	 * declares for the channel ("150mV"); the value set for other queries and for channels the module lacks.
	 */
	private String trigger(String query, String value) {
		Matcher m = TRIGGER.matcher(query.trim());
		Channel channel = !m.matches() ? null
				: channels.stream().filter(c -> c.type.equalsIgnoreCase(m.group(1)) && c.name.equalsIgnoreCase(m.group(2))).findFirst().orElse(null);
		if (channel == null) {
			return value;
		}
		return switch (m.group(3).toLowerCase(Locale.ROOT)) {
			case "threshold" -> (value != null ? value : "0") + channel.unit();
			case "polarity" -> value != null ? value : "RISING";
			default -> value != null ? value : "OFF";
		};
	}

	/** The commands of the outputs, patterns, record enables, shunts and created channels; null for others. */
	private String[] featureCommand(String command) {
		Matcher m;
		if ((m = VOLTAGE.matcher(command)).matches() && rail(m.group(1)) != null) {
			SupplyRail rail = rail(m.group(1));
			if (m.group(2).equals("?")) {
				return new String[] { railMillivolts(rail, System.nanoTime()) + "mV" };
			}
			Integer millivolts = millivolts(m.group(2));
			if (millivolts == null || millivolts < 0 || millivolts > rail.maxMillivolts) {
				return new String[] { "FAIL: 0x04 Invalid voltage " + m.group(2) };
			}
			endPatternRun();
			rail.millivolts = millivolts;
			return new String[] { "OK" };
		}
		if ((m = LIMIT.matcher(command)).matches() && rail(m.group(1)) != null) {
			SupplyRail rail = rail(m.group(1));
			if (m.group(2).equals("?")) {
				return new String[] { rail.limitMillivolts + "mV" };
			}
			Integer millivolts = millivolts(m.group(2));
			if (millivolts == null || millivolts < 0 || millivolts > rail.maxMillivolts) {
				return new String[] { "FAIL: 0x04 Invalid limit " + m.group(2) };
			}
			rail.limitMillivolts = millivolts;
			return new String[] { "OK" };
		}
		if ((m = PATTERN.matcher(command)).matches() && rail(m.group(1)) != null) {
			return patternCommand(rail(m.group(1)), m.group(2).toLowerCase(Locale.ROOT), m.group(3).trim());
		}
		if ((m = RUN_PATTERN.matcher(command)).matches()) {
			return runPattern(m.group(1).toLowerCase(Locale.ROOT));
		}
		if ((m = RECORD_ENABLE.matcher(command)).matches()) {
			String group = m.group(1);
			String channel = m.group(2);
			List<Channel> matching = channels.stream().filter(c -> c.name.equalsIgnoreCase(channel)
					&& (group.equals("0") || c.group().equalsIgnoreCase(group))).toList();
			if (matching.isEmpty()) {
				return new String[] { "FAIL: 0x05 No channel " + group + ":" + channel };
			}
			if (m.group(3).equals("?")) {
				return new String[] { matching.stream().allMatch(c -> c.enabled) ? "ON" : "OFF" };
			}
			boolean on = m.group(3).equalsIgnoreCase("on");
			matching.forEach(c -> c.enabled = on);
			return new String[] { "OK" };
		}
		if ((m = SHUNT.matcher(command)).matches()) {
			String channel = m.group(1);
			if (channels.stream().noneMatch(c -> c.type.equals("dV") && c.name.equalsIgnoreCase(channel))) {
				return new String[] { "FAIL: 0x05 No shunt channel " + m.group(1) };
			}
			if (m.group(2) == null) {
				return new String[] { shuntValue + shuntUnit };
			}
			if (!m.group(3).matches("(?i)m?ohm")) {
				return new String[] { "FAIL: 0x04 Invalid shunt unit " + m.group(3) };
			}
			shuntValue = Integer.parseInt(m.group(2));
			shuntUnit = m.group(3).equalsIgnoreCase("ohm") ? "Ohm" : "mOhm";
			return new String[] { "OK" };
		}
		if ((m = CREATE.matcher(command)).matches()) {
			return createChannel(m.group(2).trim(), m.group(3).trim(), m.group(4), m.group(5), command.substring("stream create channel ".length()));
		}
		if ((m = CREATED.matcher(command)).matches()) {
			int index = createdChannelIndex(m.group(2).trim(), m.group(3).trim());
			String action = m.group(1) == null ? "" : m.group(1).trim().toLowerCase(Locale.ROOT);
			if (action.isEmpty() && "?".equals(m.group(4))) {
				return new String[] { index >= 0 ? "yes" : "no" };
			}
			if (index < 0) {
				return new String[] { "FAIL: 0x05 No created channel " + m.group(2) + "," + m.group(3) };
			}
			if (action.equals("delete")) {
				createdChannels.remove(index);
			} else if (action.equals("enable") && m.group(4) != null && !m.group(4).equals("?")) {
				createdChannels.set(index, createdChannels.get(index).enabled(m.group(4).equalsIgnoreCase("on")));
			} else {
				return new String[] { "FAIL: 0x01 Unknown command" };
			}
			return new String[] { "OK" };
		}
		return null;
	}

	/** The device definition for "config:supports?". */
	String[] deviceDefinition(String description, String partNumber, String firmware, int baseRateHz) {
		return DeviceXml.deviceDefinition(description, partNumber, firmware, baseRateHz, rails, false);
	}

	SupplyRail rail(String name) {
		return rails.stream().filter(rail -> rail.name.equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	/** A voltage as sent: a bare number of millivolts, or a number with mV or V. */
	private static Integer millivolts(String text) {
		Matcher matcher = Pattern.compile("(?i)(\\d+(?:\\.\\d+)?)\\s*(mv|v)?").matcher(text);
		if (!matcher.matches()) {
			return null;
		}
		double value = Double.parseDouble(matcher.group(1));
		return (int) Math.round("v".equalsIgnoreCase(matcher.group(2)) ? value * 1000 : value);
	}

	private String[] patternCommand(SupplyRail rail, String action, String argument) {
		switch (action.substring(0, 3)) {
			case "add":
				return new String[] { rail.addStep(argument) ? "OK" : "FAIL: 0x04 Invalid pattern step " + argument };
			case "del":
				try {
					rail.pattern.remove(Integer.parseInt(argument));
					return new String[] { "OK" };
				} catch (NumberFormatException | IndexOutOfBoundsException e) {
					return new String[] { "FAIL: 0x04 Invalid pattern index " + argument };
				}
			case "cle":
				rail.pattern.clear();
				return new String[] { "OK" };
			default:
				return rail.dump().toArray(new String[0]);
		}
	}

	/** RUN:PATtern with a repeat count, "cycle", "stop" (at once), "end" (at the end of this cycle) or "?". */
	private String[] runPattern(String argument) {
		long now = System.nanoTime();
		long cycle = rails.stream().mapToLong(SupplyRail::cycleNanos).max().orElse(0);
		boolean running = patternStart >= 0 && now < patternEnd;
		switch (argument) {
			case "?":
				return new String[] { running ? "RUNNING" : "STOPPED" };
			case "stop":
				if (running) {
					patternEnd = now;
				}
				return new String[] { "OK" };
			case "end":
				if (running && cycle > 0) {
					patternEnd = Math.min(patternEnd, patternStart + ((now - patternStart) / cycle + 1) * cycle);
				}
				return new String[] { "OK" };
			default:
				long repeats;
				if (argument.equals("cycle")) {
					repeats = Long.MAX_VALUE / Math.max(cycle, 1) / 2;
				} else {
					try {
						repeats = Long.parseLong(argument);
					} catch (NumberFormatException e) {
						return new String[] { "FAIL: 0x04 Invalid repeat " + argument };
					}
				}
				if (cycle == 0) {
					return new String[] { "FAIL: 0x06 No pattern points" };
				}
				endPatternRun();
				patternStart = now;
				patternEnd = now + repeats * cycle;
				return new String[] { "OK" };
		}
	}

	/** Ends the pattern run: each rail keeps the voltage its pattern has reached. */
	private void endPatternRun() {
		if (patternStart >= 0) {
			long now = System.nanoTime();
			int[] reached = rails.stream().mapToInt(rail -> railSetMillivolts(rail, now)).toArray();
			for (int i = 0; i < reached.length; i++) {
				rails.get(i).millivolts = reached[i];
			}
			patternStart = -1;
		}
	}

	/** The voltage the rail is driven to at a moment: its pattern while one runs (and its last value after), else as set. */
	int railSetMillivolts(SupplyRail rail, long nanos) {
		if (patternStart < 0 || nanos < patternStart || rail.pattern.isEmpty()) {
			return rail.millivolts;
		}
		long cycle = Math.max(1, rails.stream().mapToLong(SupplyRail::cycleNanos).max().orElse(1));
		long elapsed = Math.min(nanos, patternEnd) - patternStart;
		long cycleTime = nanos >= patternEnd && elapsed > 0 && elapsed % cycle == 0 ? cycle : elapsed % cycle;
		return rail.patternMillivolts(cycleTime);
	}

	/** The rail's output at a moment: 0 while the outputs are off, else its voltage within its limit. */
	int railMillivolts(SupplyRail rail, long nanos) {
		if (!"ON".equalsIgnoreCase(settings.get(key("run:power")))) {
			return 0;
		}
		return Math.min(railSetMillivolts(rail, nanos), rail.limitMillivolts);
	}

	private String[] createChannel(String channelName, String group, String function, String arguments, String definition) {
		if (!function.equalsIgnoreCase("scale")) {
			return new String[] { "FAIL: 0x07 Unknown function " + function };
		}
		Channel source = null;
		Double factor = null;
		Matcher sourceMatcher = SOURCE.matcher(arguments);
		if (sourceMatcher.find()) {
			String sourceGroup = displayGroup(sourceMatcher.group(2).trim());
			source = channels.stream().filter(c -> c.name.equalsIgnoreCase(sourceMatcher.group(1).trim()) && c.group().equalsIgnoreCase(sourceGroup)).findFirst().orElse(null);
			try {
				factor = Double.parseDouble(sourceMatcher.replaceFirst("").replace(",", " ").trim());
			} catch (NumberFormatException e) {
				factor = null;
			}
		}
		if (source == null || factor == null) {
			return new String[] { "FAIL: 0x04 Invalid arguments " + arguments };
		}
		int index = createdChannelIndex(channelName, group);
		CreatedChannel channel = new CreatedChannel(channelName, displayGroup(group), definition, source, factor, true);
		if (index >= 0) {
			createdChannels.set(index, channel);
		} else {
			createdChannels.add(channel);
		}
		return new String[] { "OK" };
	}

	private int createdChannelIndex(String channelName, String group) {
		for (int i = 0; i < createdChannels.size(); i++) {
			CreatedChannel channel = createdChannels.get(i);
			if (channel.name().equalsIgnoreCase(channelName) && channel.group().equalsIgnoreCase(displayGroup(group))) {
				return i;
			}
		}
		return -1;
	}

	/** A group as the program shows it: v, a, w, d stand for Voltage, Current, Power, Digital. */
	private static String displayGroup(String group) {
		return switch (group.toLowerCase(Locale.ROOT)) {
			case "v" -> "Voltage";
			case "a" -> "Current";
			case "w" -> "Power";
			case "d" -> "Digital";
			default -> group;
		};
	}

	/**
	 * Stores a set command: its last word is the value, the rest names the setting; a time sent as
	 * number and unit ("sour:1:delay 300 mS") is one value, stored as the module answers it ("300mS").
	 */
	private void set(String command) {
		String trimmed = command.trim();
		Matcher time = TIME.matcher(trimmed);
		int space = trimmed.lastIndexOf(' ');
		if (time.matches()) {
			setting(time.group(1), time.group(2) + time.group(3));
		} else if (space < 0) {
			settings.put(key(trimmed), "OK");
		} else {
			setting(trimmed.substring(0, space), trimmed.substring(space + 1).trim());
		}
	}

	final void setting(String name, String value) {
		settings.put(key(name), value);
	}

	/** The value a setting was set to, null if none. */
	final String setting(String name) {
		return settings.get(key(name));
	}

	/**
	 * A setting's name in one form for long and short spellings: case is ignored, and each word or
	 * ':'-node starting with a letter counts by its first three letters (CONFig, conf and config are
	 * one; RECord and rec are one).
	 */
	static String key(String name) {
		StringBuilder key = new StringBuilder();
		for (String node : name.trim().toLowerCase(Locale.ROOT).split("[\\s:]+")) {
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

	/** Computes the records due since the last call from the module's state now. */
	final void catchUp() {
		long due = !streaming ? 0 : stopRecords >= 0 ? stopRecords : recordsDue();
		for (; recordsComputed < due; recordsComputed++) {
			long nanos = streamStartNanos + recordsComputed * SAMPLE_PERIOD_US * 1000L;
			pending.add(streamChannels.stream().mapToInt(channel ->
					(int) Math.max(Integer.MIN_VALUE + 1, Math.min(Integer.MAX_VALUE, Math.round(value(channel, nanos, validation != null ? recordsComputed : -1))))).toArray());
		}
	}

	/**
	 * One MOM frame of the records due and not yet sent, all big-endian:
	 * int 5, int total length, int record count of group 0, then per record a short group id and
	 * one int per channel of the stream header.
	 */
	synchronized byte[] streamBinAll() {
		catchUp();
		int count = Math.min(pending.size(), MAX_RECORDS_PER_FRAME);
		if (count == 0) {
			if (streaming && stopRecords >= 0) {
				// everything recorded up to "rec stop" has been sent
				streaming = false;
			} else if (streaming && stats != null) {
				stats.blank();
			}
			ByteBuffer empty = ByteBuffer.allocate(8);
			empty.putInt(FRAME_TYPE_MOM).putInt(8);
			return empty.array();
		}
		int length = 8 + 4 + count * (2 + 4 * streamChannels.size());
		ByteBuffer frame = ByteBuffer.allocate(length);
		frame.putInt(FRAME_TYPE_MOM).putInt(length).putInt(count);
		for (int i = 0; i < count; i++) {
			frame.putShort((short) 0);
			int[] record = pending.poll();
			for (int value : record) {
				frame.putInt(value);
			}
			if (validation != null) {
				validation.sent(record);
			}
		}
		if (stats != null) {
			stats.frame(count, length, 4L * count * streamChannels.size(), System.nanoTime());
		}
		return frame.array();
	}

	/** A channel's sample at a moment; while a validation stream runs (record not -1), the record's count. */
	private double value(Object channel, long nanos, long record) {
		if (channel instanceof CreatedChannel created) {
			return created.factor() * value(created.source(), nanos, record);
		}
		Channel base = (Channel) channel;
		if (record >= 0) {
			return record;
		}
		if (base.member != null) {
			return base.member.value(base.memberChannel, nanos, -1);
		}
		return switch (base.type) {
			case "V" -> millivolts(base.rail, nanos);
			case "A" -> microamps(base.rail, nanos);
			// the shunt voltage in uV: current times the shunt resistance
			default -> microamps(base.rail, nanos) * shuntValue / (shuntUnit.equals("Ohm") ? 1.0 : 1000.0);
		};
	}

	/** The rail's output with a 50 Hz ripple of 2 mV; 0 while the output is off. */
	private int millivolts(SupplyRail rail, long nanos) {
		int output = railMillivolts(rail, nanos);
		if (output == 0) {
			return 0;
		}
		double seconds = (nanos - streamStartNanos) / 1e9;
		return (int) Math.round(output + 2 * Math.sin(2 * Math.PI * 50 * seconds));
	}

	/** The rail's load current, proportional to its voltage, swinging by 20% once a second. */
	int microamps(SupplyRail rail, long nanos) {
		double seconds = (nanos - streamStartNanos) / 1e9;
		double load = rail.loadMicroamps * (1 + 0.2 * Math.sin(2 * Math.PI * seconds + rails.indexOf(rail)));
		return (int) Math.round(load * millivolts(rail, nanos) / rail.nominalMillivolts);
	}

	/** The channels a stream started now would carry: the enabled fixture channels, then the enabled created ones. */
	private List<Object> headerChannels() {
		List<Object> header = new ArrayList<>(channels.stream().filter(c -> c.enabled).toList());
		header.addAll(createdChannels.stream().filter(CreatedChannel::enabled).toList());
		return header;
	}

	private static String[] nameGroupUnits(Object channel) {
		if (channel instanceof CreatedChannel created) {
			return new String[] { created.name(), created.group(), created.source().unit() };
		}
		Channel base = (Channel) channel;
		return new String[] { base.name, base.group(), base.unit() };
	}

	/** The V3 stream header, one element per line. */
	private static String[] streamHeader(List<Object> header) {
		List<String> lines = new ArrayList<>();
		lines.add("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		lines.add("<header>");
		lines.add("<version>V3</version><legacyVersion>5</legacyVersion><legacyAverage>0</legacyAverage><legacyFormat>0</legacyFormat>");
		lines.add("<mode>Single Rate</mode><devicePeriod>" + SAMPLE_PERIOD_US + "us</devicePeriod><mainPeriod>" + SAMPLE_PERIOD_US + "us</mainPeriod>");
		lines.add("<channels><groupId>0</groupId>");
		// data positions count from 1 (the auto-annotation manager reads buffer dataPosition - 1)
		int position = 1;
		for (Object channel : header) {
			String[] nameGroupUnits = nameGroupUnits(channel);
			lines.add(headerChannel(nameGroupUnits[0], nameGroupUnits[1], nameGroupUnits[2], position++));
		}
		lines.add("</channels>");
		lines.add("</header>");
		return lines.toArray(new String[0]);
	}

	/** The channels of the stream header as one JSON object: name, group, units and value range of each. */
	private String streamHeaderPreview() {
		List<String> preview = new ArrayList<>();
		for (Object channel : headerChannels()) {
			String[] nameGroupUnits = nameGroupUnits(channel);
			preview.add("{\"name\":\"" + nameGroupUnits[0] + "\",\"group\":\"" + nameGroupUnits[1] + "\",\"units\":\"" + nameGroupUnits[2]
					+ "\",\"minValue\":\"-2147483647\",\"maxValue\":\"2147483647\"}");
		}
		return "{\"channels\":[" + String.join(",", preview) + "]}";
	}

	private String[] fixtureChannels() {
		List<String[]> fixture = new ArrayList<>();
		for (Channel channel : channels) {
			fixture.add(new String[] { channel.name, channel.type, channel.unit(), Boolean.toString(channel.enabled) });
		}
		return DeviceXml.fixtureChannels(FIXTURE, fixture);
	}

	private static String headerChannel(String name, String group, String units, int position) {
		return "<channel><name>" + name + "</name><group>" + group + "</group><units>" + units + "</units>"
				+ "<maxTValue>2147483647</maxTValue><dataPosition>" + position + "</dataPosition>"
				+ "<channelDataSpecification><maxValue>2147483647</maxValue><minValue>-2147483647</minValue>"
				+ "<requiredBits>32</requiredBits><precision>0</precision><type>int</type></channelDataSpecification></channel>";
	}
}
