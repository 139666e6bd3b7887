/*
 * Stand-in for the instrument server (QIS): one supply rail of a simulated module. It holds the
 * output voltage and limit that were set and the output pattern that was added, and gives the
 * rail's voltage at any moment of a pattern run.
 */
package qis.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SupplyRail {

	/** A pattern step as added: "<time><unit> <millivolts>[ i]", e.g. "100ms 4500 i". */
	private static final Pattern STEP = Pattern.compile("(?i)(\\d+)\\s*(s|ms|us)\\s+(\\d+)\\s*(i)?");

	/** One pattern step: at timeNanos from the cycle start the rail reaches millivolts, by a step or a ramp. */
	record Step(String time, long timeNanos, int millivolts, boolean interpolate) {
	}

	final String name;
	final int nominalMillivolts;
	final int maxMillivolts;
	final int loadMicroamps;
	int millivolts;
	int limitMillivolts;
	final List<Step> pattern = new ArrayList<>();

	SupplyRail(String name, int nominalMillivolts, int maxMillivolts, int loadMicroamps) {
		this.name = name;
		this.nominalMillivolts = nominalMillivolts;
		this.maxMillivolts = maxMillivolts;
		this.loadMicroamps = loadMicroamps;
		this.millivolts = nominalMillivolts;
		this.limitMillivolts = maxMillivolts;
	}

	/** Adds a step in time order, in place of one at the same time; false when the text is not a step. */
	boolean addStep(String text) {
		Matcher matcher = STEP.matcher(text.trim());
		if (!matcher.matches()) {
			return false;
		}
		String unit = matcher.group(2).toLowerCase(Locale.ROOT);
		long nanosPerUnit = unit.equals("s") ? 1_000_000_000L : unit.equals("ms") ? 1_000_000L : 1_000L;
		long time = Long.parseLong(matcher.group(1)) * nanosPerUnit;
		pattern.removeIf(step -> step.timeNanos() == time);
		pattern.add(new Step(matcher.group(1) + matcher.group(2), time, Integer.parseInt(matcher.group(3)), matcher.group(4) != null));
		pattern.sort(Comparator.comparingLong(Step::timeNanos));
		return true;
	}

	/** The time of the last step, 0 without a pattern. */
	long cycleNanos() {
		return pattern.stream().mapToLong(Step::timeNanos).max().orElse(0);
	}

	/**
	 * The voltage at cycleTime into a pattern cycle: the set voltage up to the first step, then
	 * each step's voltage from its time on, or a ramp to it when the step interpolates.
	 */
	int patternMillivolts(long cycleTime) {
		List<Step> steps = new ArrayList<>(pattern);
		steps.sort(Comparator.comparingLong(Step::timeNanos));
		long previousTime = 0;
		int previous = millivolts;
		for (Step step : steps) {
			if (cycleTime < step.timeNanos()) {
				if (!step.interpolate()) {
					return previous;
				}
				return (int) (previous + (step.millivolts() - previous) * (cycleTime - previousTime) / (step.timeNanos() - previousTime));
			}
			previousTime = step.timeNanos();
			previous = step.millivolts();
		}
		return previous;
	}

	/** Pattern dump lines: "index,time,voltage mV,TRUE|FALSE", or NO POINTS. */
	List<String> dump() {
		List<String> lines = new ArrayList<>();
		lines.add("Index,Time,Voltage,Interpolate");
		for (int i = 0; i < pattern.size(); i++) {
			Step step = pattern.get(i);
			lines.add(i + "," + step.time() + "," + step.millivolts() + "mV," + (step.interpolate() ? "TRUE" : "FALSE"));
		}
		if (pattern.isEmpty()) {
			lines.add("NO POINTS");
		}
		return lines;
	}
}
