/*
 * Stand-in for the instrument server (QIS): a simulated breaker module. The host's 12V and 3V3
 * power and two sideband signals (PERST, PRSNT1) pass through its breaker; "run:pow up|down" plugs
 * or pulls them, each signal after the delay of the source it is assigned to (source 0 is always
 * on). Its glitch engine, triggers, bounce, lane width and power injection settings are stored as
 * set and answered as stored. Its measurements ("meas:volt 12V?", "meas 12V?") and, when it
 * streams, its samples are computed from its state: a rail whose signal is pulled reads 0 V and no
 * current. The module that does not stream stands for a legacy breaker that cannot describe
 * itself ("signal:xml?" is unknown to it): the program maps it by part and versions to a
 * configuration imported with Tools > Import Hardware Config (stubs/qis/legacy_breaker_module.xml).
 */
package qis.standin;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class BreakerModule extends SimulatedPowerModule {

	/** The signals, each with its default source; PERST and PRSNT1 can be glitched. */
	private static final String[] SIGNALS = { "12V_POWER", "3V3_POWER", "PERST", "PRSNT1" };
	private static final int[] DEFAULT_SOURCES = { 1, 1, 2, 2 };
	/** Sources 1 and 2 switch their signals after a delay; source 0 is always on. */
	private static final String[] DEFAULT_DELAYS = { "0mS", "0mS", "25mS" };

	private static final Pattern GLITCH_SETUP = Pattern.compile("(?i)glit(?:ch)?:(cyc(?:le)?:)?set(?:up)?\\s+(\\S+)\\s+(\\d+)");
	private static final Pattern PRBS = Pattern.compile("(?i)glit(?:ch)?:prbs\\s+(\\d+)");
	private static final Pattern RUN_GLITCH = Pattern.compile("(?i)run:glit(?:ch)?\\s+(\\w+)");
	private static final Pattern PATTERN_READ = Pattern.compile("(?i)sour(?:ce)?:(\\d+):boun(?:ce)?:pat(?:tern)?:read\\s+(\\S+)");
	private static final Pattern MEASURE = Pattern.compile("(?i)meas(:volt)?(:self)?\\s+(\\w+)\\?");
	private static final Pattern DURATION = Pattern.compile("(?i)(\\d+(?:\\.\\d+)?)\\s*(ns|us|ms|s)?");

	private final boolean describesItself;
	/** When the breaker was last plugged or pulled, and when that has finished (0 once reported). */
	private long plugNanos;
	private long completedAt;

	BreakerModule(String serial, String part, String name, boolean streams) {
		super(serial, part, name, "1.3", "1.2", streams);
		describesItself = streams;
		addRails(new SupplyRail("12V", 12000, 13000, 500000), new SupplyRail("3V3", 3300, 3600, 300000));
	}

	@Override
	void powerOnSettings() {
		super.powerOnSettings();
		setting("run:power", "PLUGGED");
		for (int i = 0; i < SIGNALS.length; i++) {
			setting("sig:" + SIGNALS[i] + ":sour", Integer.toString(DEFAULT_SOURCES[i]));
			setting("sig:" + SIGNALS[i] + ":glit:ena", "OFF");
			setting("sig:" + SIGNALS[i] + ":dri:ope", "NONE");
			setting("sig:" + SIGNALS[i] + ":dri:clo", "NONE");
		}
		for (int source = 0; source < DEFAULT_DELAYS.length; source++) {
			setting("sour:" + source + ":state", source == 0 ? "OFF" : "ON");
			setting("sour:" + source + ":delay", DEFAULT_DELAYS[source]);
			setting("sour:" + source + ":boun:mode", "SIMPLE");
			setting("sour:" + source + ":boun:len", "0mS");
			setting("sour:" + source + ":boun:per", "10uS");
			setting("sour:" + source + ":boun:duty", "50%");
			setting("sour:" + source + ":boun:pat:rep", "off");
			setting("sour:" + source + ":boun:pat:len", "16");
		}
		setting("glit:len", "10");
		setting("glit:mult", "10nS");
		setting("glit:cyc:len", "100");
		setting("glit:cyc:mult", "1uS");
		setting("glit:prbs", "1:2");
		setting("glit:mode", "ONCE");
		setting("run:glit", "NONE");
		setting("trig:in:mode", "OFF");
		setting("trig:in:type", "EDGE");
		setting("trig:in:source", "EXTERNAL");
		setting("trig:out:mode", "OFF");
		setting("conf:inj:sync", "OFF");
		setting("conf:inj:mode", "OFF");
		setting("conf:width", "4");
	}

	@Override
	String[] deviceDefinition(String description, String partNumber, String firmware, int baseRateHz) {
		return DeviceXml.deviceDefinition(description, partNumber, firmware, baseRateHz, rails, true);
	}

	@Override
	synchronized String[] execute(String command) {
		catchUp();
		long now = System.nanoTime();
		String lower = command.trim().toLowerCase(Locale.ROOT);
		Matcher m;
		if (lower.equals("signal:xml?") && describesItself) {
			String part = identity()[1].substring("Part#: ".length());
			return supportXml(part.substring(0, part.indexOf('-')) + "-xx", "Stand-in breaker module",
					"<Measurement><Name>12V</Name><NominalValue>12000</NominalValue><Type>Voltage</Type><Unit>mV</Unit></Measurement>",
					"<Measurement><Name>3V3</Name><NominalValue>3300</NominalValue><Type>Voltage</Type><Unit>mV</Unit></Measurement>",
					"<Measurement><Name>12V</Name><NominalValue>500</NominalValue><Type>Current</Type><Unit>mA</Unit></Measurement>",
					"<Measurement><Name>3V3</Name><NominalValue>300</NominalValue><Type>Current</Type><Unit>mA</Unit></Measurement>");
		}
		if (lower.equals("run:pow up") || lower.equals("run:pow down")) {
			setting("run:power", lower.endsWith("up") ? "PLUGGED" : "PULLED");
			plugNanos = now;
			completedAt = now + Math.max(1_000_000, maxDelayNanos());
			return new String[] { "OK" };
		}
		if (lower.equals("run:int?")) {
			if (completedAt != 0 && now >= completedAt) {
				completedAt = 0;
				return new String[] { "COMPLETED" };
			}
			return new String[] { "NONE" };
		}
		if ((m = GLITCH_SETUP.matcher(command.trim())).matches()) {
			String prefix = m.group(1) != null ? "glit:cyc:" : "glit:";
			setting(prefix + "mult", m.group(2));
			setting(prefix + "len", m.group(3));
			return new String[] { "OK" };
		}
		if ((m = PRBS.matcher(command.trim())).matches()) {
			setting("glit:prbs", "1:" + m.group(1));
			return new String[] { "OK" };
		}
		if ((m = RUN_GLITCH.matcher(command.trim())).matches()) {
			switch (m.group(1).toLowerCase(Locale.ROOT)) {
				case "stop" -> setting("run:glit", "NONE");
				case "cyc" -> setting("run:glit", "CYCLE");
				case "prbs" -> setting("run:glit", "PRBS");
				// one glitch on each glitch-enabled signal, over as soon as it is sent
				case "once" -> completedAt = Math.max(completedAt, now);
				default -> {
					return new String[] { "FAIL: 0x04 Invalid glitch run " + m.group(1) };
				}
			}
			return new String[] { "OK" };
		}
		if ((m = PATTERN_READ.matcher(command.trim())).matches()) {
			String written = setting("sour:" + m.group(1) + ":boun:pat:wri " + m.group(2));
			return new String[] { written != null ? written : "0x00" };
		}
		if ((m = MEASURE.matcher(command.trim())).matches()) {
			SupplyRail rail = rail(m.group(3));
			if (rail == null) {
				return new String[] { "FAIL: 0x05 No measurement " + m.group(3) };
			}
			if (m.group(2) != null) {
				return new String[] { rail.nominalMillivolts + "mV" };
			}
			return new String[] { m.group(1) != null ? railMillivolts(rail, now) + "mV" : microamps(rail, now) / 1000 + "mA" };
		}
		return super.execute(command);
	}

	/** A rail's output: 0 while its power signal is pulled, else as set. */
	@Override
	int railMillivolts(SupplyRail rail, long nanos) {
		return connected(rail.name + "_POWER", nanos) ? Math.min(railSetMillivolts(rail, nanos), rail.limitMillivolts) : 0;
	}

	/**
	 * Whether a signal is plugged at a moment: always on source 0; else, after the breaker was
	 * plugged, from its source's delay on (no delay for a disabled source), and after it was
	 * pulled, until that delay.
	 */
	private boolean connected(String signal, long nanos) {
		int source = Integer.parseInt(setting("sig:" + signal + ":sour"));
		if (source == 0) {
			return true;
		}
		boolean switched = nanos >= plugNanos + delayNanos(source);
		return "PLUGGED".equals(setting("run:power")) == switched;
	}

	private long delayNanos(int source) {
		if (!"ON".equalsIgnoreCase(setting("sour:" + source + ":state"))) {
			return 0;
		}
		String delay = setting("sour:" + source + ":delay");
		Matcher matcher = DURATION.matcher(delay == null ? "0" : delay.trim());
		if (!matcher.matches()) {
			return 0;
		}
		String unit = matcher.group(2) == null ? "ms" : matcher.group(2).toLowerCase(Locale.ROOT);
		double scale = switch (unit) {
			case "ns" -> 1;
			case "us" -> 1e3;
			case "s" -> 1e9;
			default -> 1e6;
		};
		return Math.round(Double.parseDouble(matcher.group(1)) * scale);
	}

	private long maxDelayNanos() {
		long max = 0;
		for (String signal : SIGNALS) {
			int source = Integer.parseInt(setting("sig:" + signal + ":sour"));
			max = Math.max(max, source == 0 ? 0 : delayNanos(source));
		}
		return max;
	}

	/**
	 * The breaker description ("signal:xml?"), laid out as DeviceConfig/breaker/example_breaker_module.xml:
	 * its features, glitch engine, signals, sources and triggering channels, with the given
	 * measurements. One element per line.
	 */
	static String[] supportXml(String deviceNumbers, String description, String... measurements) {
		String xml = """
				<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
				<Breaker>
				<DeviceClass>TorridonModule</DeviceClass>
				<DeviceInfo><DeviceDescription>%s</DeviceDescription><DeviceNumbers>%s</DeviceNumbers><MinFirmwareRequired>1.0</MinFirmwareRequired><MinFPGARequired>1.0</MinFPGARequired></DeviceInfo>
				<Features><MaxLaneWidth>4</MaxLaneWidth><SupportsBounce>2</SupportsBounce><SupportsGlitch>1</SupportsGlitch><SupportsLaneWidth>1</SupportsLaneWidth><SupportsPowerInjectionSync>1</SupportsPowerInjectionSync><SupportsTriggering>1</SupportsTriggering></Features>
				<Glitch_Engine>
				<GlitchCycle_Limits><LimitsRange><EndTime>1023</EndTime><StartTime>2</StartTime><StepSize>1</StepSize><Unit>nS</Unit></LimitsRange></GlitchCycle_Limits>
				<GlitchLength_Limits><LimitsRange><EndTime>1023</EndTime><StartTime>1</StartTime><StepSize>1</StepSize><Unit>nS</Unit></LimitsRange></GlitchLength_Limits>
				<GlitchMultipliers><Value>10nS</Value><Value>100nS</Value><Value>1uS</Value><Value>10uS</Value><Value>100uS</Value><Value>1mS</Value></GlitchMultipliers>
				<GlitchPrbs><Value>1:2</Value><Value>1:4</Value><Value>1:8</Value><Value>1:16</Value><Value>1:32</Value></GlitchPrbs>
				</Glitch_Engine>
				<Measurements>%s</Measurements>
				<Groups>
				<Group><Name>Power</Name><Signals><Signal>12V_POWER</Signal><Signal>3V3_POWER</Signal></Signals></Group>
				<Group><Name>Sideband</Name><Signals><Signal>PERST</Signal><Signal>PRSNT1</Signal></Signals></Group>
				</Groups>
				<Signals>
				<Signal><DefaultSource>1</DefaultSource><Name>12V_POWER</Name><Type>Switched</Type></Signal>
				<Signal><DefaultSource>1</DefaultSource><Name>3V3_POWER</Name><Type>Switched</Type></Signal>
				<Signal><DefaultSource>2</DefaultSource><GlitchPresent>true</GlitchPresent><Name>PERST</Name><Type>Switched</Type></Signal>
				<Signal><DefaultSource>2</DefaultSource><GlitchPresent>true</GlitchPresent><Name>PRSNT1</Name><Type>Switched</Type></Signal>
				</Signals>
				<Sources>
				<Source><Name>Always On</Name><Number>0</Number><SourceDelay_Limits><LimitsRange><EndTime>0</EndTime><StartTime>0</StartTime><StepSize>1</StepSize><Unit>mS</Unit></LimitsRange></SourceDelay_Limits><SourceEnable>false</SourceEnable><Type>ALWAYS_ON</Type></Source>
				<Source><DefaultDelay>0mS</DefaultDelay><Name>Source 1</Name><Number>1</Number>
				<SourceBounce><BounceDuty_Limits><LimitsRange><End>90.0</End><Start>10.0</Start><StepSize>1.0</StepSize><Unit>%%</Unit></LimitsRange></BounceDuty_Limits><BounceLength_Limits><LimitsRange><EndTime>100</EndTime><StartTime>0</StartTime><StepSize>1</StepSize><Unit>mS</Unit></LimitsRange></BounceLength_Limits><BouncePeriod_Limits><LimitsRange><EndTime>1000</EndTime><StartTime>10</StartTime><StepSize>10</StepSize><Unit>uS</Unit></LimitsRange></BouncePeriod_Limits></SourceBounce>
				<SourceDelay_Limits><LimitsRange><EndTime>999</EndTime><StartTime>0</StartTime><StepSize>1</StepSize><Unit>mS</Unit></LimitsRange><LimitsRange><EndTime>10</EndTime><StartTime>1</StartTime><StepSize>1</StepSize><Unit>S</Unit></LimitsRange></SourceDelay_Limits><SourceEnable>true</SourceEnable><Type>TIMED</Type></Source>
				<Source><DefaultDelay>25mS</DefaultDelay><Name>Source 2</Name><Number>2</Number><SourceDelay_Limits><LimitsRange><EndTime>999</EndTime><StartTime>0</StartTime><StepSize>1</StepSize><Unit>mS</Unit></LimitsRange></SourceDelay_Limits><SourceEnable>true</SourceEnable><Type>TIMED</Type></Source>
				</Sources>
				<TriggeringChannels><TriggeringChannel><Name>PERST</Name></TriggeringChannel><TriggeringChannel><Name>SMBUS</Name></TriggeringChannel></TriggeringChannels>
				</Breaker>
				""";
		return String.format(xml, description, deviceNumbers, String.join("", measurements)).split("\n");
	}
}
