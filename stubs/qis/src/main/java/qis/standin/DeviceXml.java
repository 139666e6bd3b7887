/*
 * Stand-in for the instrument server (QIS): the XML the simulated module returns for
 * "config:supports?" (its device definition), "Fixture:Channels XML?" (its fixture channels) and
 * "stream created function definitions?", in the shape that the client's classes read. One element per line.
 */
package qis.standin;

import java.util.ArrayList;
import java.util.List;

final class DeviceXml {

	private static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";

	private DeviceXml() {
	}

	/**
	 * A power analysis module sampling at baseRateHz, whose supply rails can be switched on and
	 * off, set within a limit and driven by output patterns; or, for a breaker, whose rails pass
	 * through its signal breaker and are plugged and pulled with it.
	 */
	static String[] deviceDefinition(String description, String part, String firmware, int baseRateHz, List<SupplyRail> rails, boolean breaker) {
		List<String> lines = new ArrayList<>();
		lines.add(DECLARATION);
		lines.add("<Device>");
		lines.add("<Identity>");
		lines.add("<Description>" + description + "</Description>");
		lines.add("<Class>PAM</Class>");
		lines.add("<Part>" + part + "</Part>");
		lines.add("<FwVersion>" + firmware + "</FwVersion>");
		lines.add("</Identity>");
		lines.add("<Supply>");
		lines.add("<Features>");
		lines.add(feature("PowerControl", ""));
		if (breaker) {
			lines.add(feature("Breaker", ""));
		} else {
			lines.add(feature("OutputVoltageLimit", ""));
			lines.add(feature("PatternGenerator", param("Points", "1024") + param("TimeResolution", "1us") + param("MaxTime", "60S") + param("CycleMax", "65535")));
		}
		lines.add("</Features>");
		lines.add("<Channels>");
		for (SupplyRail rail : breaker ? List.<SupplyRail>of() : rails) {
			lines.add("<Channel><Name>" + rail.name.toLowerCase() + "</Name>" + param("Type", "Physical") + param("PhysicalChannel", rail.name.toLowerCase())
					+ param("NominalVoltage", rail.nominalMillivolts + "mV") + param("MinVoltage", "0mV") + param("MaxVoltage", rail.maxMillivolts + "mV")
					+ param("MaxCurrent", "3000mA") + "</Channel>");
		}
		lines.add("</Channels>");
		lines.add("</Supply>");
		lines.add("<Measure>");
		lines.add(feature("FixtureSupport", param("FixtureType", "PAM")));
		lines.add(feature("SampleEngine", param("StreamType", "PAM") + param("BaseRate", Integer.toString(baseRateHz))
				+ "<ParamList><Name>HwAveraging</Name><Value>0</Value></ParamList>"));
		lines.add("</Measure>");
		lines.add("<Triggering>");
		lines.add(feature("RecordTrigger", "<ParamList><Name>TriggerOptions</Name><Value>MANUAL</Value></ParamList>"
				+ "<ParamList><Name>TriggerType</Name><Value>EDGE</Value></ParamList>"));
		lines.add(feature("PatternTrigger", "<ParamList><Name>TriggerOptions</Name><Value>MANUAL</Value><Value>EXTERNAL</Value></ParamList>"
				+ "<ParamList><Name>TriggerType</Name><Value>RISING</Value><Value>FALLING</Value></ParamList>"));
		lines.add("</Triggering>");
		lines.add("</Device>");
		return lines.toArray(new String[0]);
	}

	/**
	 * The fixture's channels, each {name, type (V, A or dV), unit, enabled}, all in group 0; the
	 * outputs can be switched, channels left out of the recording and the dV channels' external
	 * shunt set from 1 to 1000 mOhm or Ohm.
	 */
	static String[] fixtureChannels(String fixtureName, List<String[]> channels) {
		List<String> lines = new ArrayList<>();
		lines.add(DECLARATION);
		lines.add("<FixtureChannels>");
		lines.add("<General>");
		lines.add(param("FixtureStatus", "OK"));
		lines.add(param("FixtureName", fixtureName));
		lines.add("</General>");
		lines.add("<Features>");
		lines.add(feature("Fixture", param("PowerControl", "1") + param("ChannelEnable", "1") + param("MultirateGroups", "0")));
		if (channels.stream().anyMatch(channel -> channel[1].equals("dV"))) {
			lines.add(feature("Shunt", param("ExternalShunt", "1") + param("ShuntMin", "1") + param("ShuntMax", "1000") + param("ShuntUnits", "mOhm,Ohm")));
		}
		// group 0 streams at 1 * 10^3 Hz
		lines.add(feature("Group", param("Number", "0") + param("SampleBase", "1") + param("SampleExponent", "3")));
		lines.add("</Features>");
		lines.add("<Channels>");
		int number = 0;
		for (String[] channel : channels) {
			lines.add(channel(number++, channel[0], channel[1], channel[2], channel[3]));
		}
		lines.add("</Channels>");
		lines.add("</FixtureChannels>");
		return lines.toArray(new String[0]);
	}

	/**
	 * The synthetic-channel functions a power analysis module lists (the program's editor offers
	 * them): one, a channel times a factor, which the module computes for each sample of a channel made with it.
	 */
	static String[] functionDefinitions() {
		return new String[] { DECLARATION, "<functionDefinitions>", "<function><name>scale</name><description>A channel times a factor</description>"
				+ "<returnType>any</returnType><parameters><parameter><name>source</name><type>chan</type><description>Channel</description></parameter>"
				+ "<parameter><name>factor</name><type>decimal</type><description>Factor</description></parameter></parameters></function>", "</functionDefinitions>" };
	}

	private static String channel(int number, String name, String type, String unit, String enabled) {
		return "<Channel>" + param("Number", Integer.toString(number)) + param("Name", name) + param("Group", "0")
				+ param("Type", type) + param("Unit", unit) + param("MaxVal", "2147483647")
				+ param("Enabled", enabled) + param("VisibleByDefault", "true") + "</Channel>";
	}

	private static String feature(String name, String content) {
		return "<Feature><Name>" + name + "</Name>" + content + "</Feature>";
	}

	private static String param(String name, String value) {
		return "<Param><Name>" + name + "</Name><Value>" + value + "</Value></Param>";
	}
}
