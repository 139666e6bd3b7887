/*
 * Stand-in for the instrument server (QIS): a virtual device, made by
 * '$create device NAME newDevice("description" device(TCP::SERIAL, PREFIX) ...)' from two or more
 * modules and listed as VIRT::NAME. Its channels are its members' channels named PREFIX_CHANNEL,
 * each sampled from its member's state when it streams; switching its outputs switches theirs, and
 * the external shunt of a member's dV channel is its member's. Its other settings are its own,
 * stored as set like a module's.
 */
package qis.standin;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

class VirtualModule extends SimulatedPowerModule {

	private static final Pattern SHUNT = Pattern.compile("(?i)(fix(?:ture)?:)([^:\\s]+)(:shu.*)");

	private final String description;
	private final List<SimulatedPowerModule> members;
	private final List<String> prefixes;

	VirtualModule(String name, String description, List<SimulatedPowerModule> members, List<String> prefixes) {
		SimulatedPowerModule first = members.getFirst();
		super(name, first.part, description, first.processor.substring(first.part.length() + 1), first.fpga.substring(first.part.length() + 1), true);
		this.description = description;
		this.members = List.copyOf(members);
		this.prefixes = List.copyOf(prefixes);
		for (int i = 0; i < members.size(); i++) {
			addMemberChannels(prefixes.get(i), members.get(i));
		}
	}

	@Override
	String getConnection() {
		return "VIRT::" + serial;
	}

	@Override
	String getDeviceListLine() {
		return getConnection() + " Stream:Yes Locked:No VirtualSource:No Name:" + description + " Processor:NA FPGA:NA";
	}

	/** The line of "$created devices?": the device as it was created. */
	String listing() {
		return serial + " newDevice(\"" + description + "\") " + IntStream.range(0, members.size())
				.mapToObj(i -> "device(" + members.get(i).getConnection() + ", " + prefixes.get(i) + ")").collect(Collectors.joining(" "));
	}

	boolean owns(SimulatedPowerModule module) {
		return members.contains(module);
	}

	@Override
	synchronized String[] execute(String command) {
		String lower = command.trim().toLowerCase(Locale.ROOT);
		if (lower.equals("run:pow up") || lower.equals("run:pow down")) {
			members.forEach(member -> member.execute(command));
		}
		Matcher m = SHUNT.matcher(command.trim());
		if (m.matches()) {
			for (int i = 0; i < members.size(); i++) {
				String prefix = prefixes.get(i) + "_";
				if (m.group(2).regionMatches(true, 0, prefix, 0, prefix.length())) {
					return members.get(i).execute(m.group(1) + m.group(2).substring(prefix.length()) + m.group(3));
				}
			}
		}
		return super.execute(command);
	}
}
