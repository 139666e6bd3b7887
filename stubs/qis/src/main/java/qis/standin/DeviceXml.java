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

	/** A power analysis module sampling at baseRateHz, with no controllable supply, power switch or pattern generator. */
	static String[] deviceDefinition(String description, String part, String firmware, int baseRateHz) {
		List<String> lines = new ArrayList<>();
		lines.add(DECLARATION);
		lines.add("<Device>");
		lines.add("<Identity>");
		lines.add("<Description>" + description + "</Description>");
		lines.add("<Class>PAM</Class>");
		lines.add("<Part>" + part + "</Part>");
		lines.add("<FwVersion>" + firmware + "</FwVersion>");
		lines.add("</Identity>");
		lines.add("<Supply></Supply>");
		lines.add("<Measure>");
		lines.add(feature("FixtureSupport", param("FixtureType", "PAM")));
		lines.add(feature("SampleEngine", param("StreamType", "PAM") + param("BaseRate", Integer.toString(baseRateHz))
				+ "<ParamList><Name>HwAveraging</Name><Value>0</Value></ParamList>"));
		lines.add("</Measure>");
		lines.add("<Triggering>");
		lines.add(feature("RecordTrigger", "<ParamList><Name>TriggerOptions</Name><Value>MANUAL</Value></ParamList>"
				+ "<ParamList><Name>TriggerType</Name><Value>EDGE</Value></ParamList>"));
		lines.add("</Triggering>");
		lines.add("</Device>");
		return lines.toArray(new String[0]);
	}

	/** Per rail a voltage (group 0, V, mV) and a current channel (group 0, A, uA), all enabled. */
	static String[] fixtureChannels(String fixtureName, String[] rails) {
		List<String> lines = new ArrayList<>();
		lines.add(DECLARATION);
		lines.add("<FixtureChannels>");
		lines.add("<General>");
		lines.add(param("FixtureStatus", "OK"));
		lines.add(param("FixtureName", fixtureName));
		lines.add("</General>");
		lines.add("<Features>");
		lines.add(feature("Fixture", param("PowerControl", "0") + param("ChannelEnable", "0") + param("MultirateGroups", "0")));
		// group 0 streams at 1 * 10^3 Hz
		lines.add(feature("Group", param("Number", "0") + param("SampleBase", "1") + param("SampleExponent", "3")));
		lines.add("</Features>");
		lines.add("<Channels>");
		int number = 0;
		for (String rail : rails) {
			lines.add(channel(number++, rail, "V", "mV"));
		}
		for (String rail : rails) {
			lines.add(channel(number++, rail, "A", "uA"));
		}
		lines.add("</Channels>");
		lines.add("</FixtureChannels>");
		return lines.toArray(new String[0]);
	}

	/**
	 * The synthetic-channel functions a power analysis module lists (the program's editor offers
	 * them): one, a channel times a factor. Listed only: the stand-in computes no synthetic channel.
	 */
	static String[] functionDefinitions() {
		return new String[] { DECLARATION, "<functionDefinitions>", "<function><name>scale</name><description>A channel times a factor</description>"
				+ "<returnType>any</returnType><parameters><parameter><name>source</name><type>chan</type><description>Channel</description></parameter>"
				+ "<parameter><name>factor</name><type>decimal</type><description>Factor</description></parameter></parameters></function>", "</functionDefinitions>" };
	}

	private static String channel(int number, String name, String type, String unit) {
		return "<Channel>" + param("Number", Integer.toString(number)) + param("Name", name) + param("Group", "0")
				+ param("Type", type) + param("Unit", unit) + param("MaxVal", "2147483647")
				+ param("Enabled", "true") + param("VisibleByDefault", "true") + "</Channel>";
	}

	private static String feature(String name, String content) {
		return "<Feature><Name>" + name + "</Name>" + content + "</Feature>";
	}

	private static String param(String name, String value) {
		return "<Param><Name>" + name + "</Name><Value>" + value + "</Value></Param>";
	}
}
