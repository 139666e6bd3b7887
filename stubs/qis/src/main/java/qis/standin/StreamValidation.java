/*
 * Stand-in for the instrument server (QIS): the check of a validation stream ("validation stream
 * on" when the stream starts). The module then streams a count on each of its channels, one up per
 * record; each value sent is checked against the one before it on its channel, a step other than
 * one being an error (the first 100 error records are kept). Answered as JSON for "validation
 * stream errors?".
 */
package qis.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

final class StreamValidation {

	private static final int MAX_INDICES = 100;

	private static final class Check {
		final String group;
		final String channel;
		long processed;
		long errors;
		double last = Double.NaN;
		final List<Long> failed = new ArrayList<>();

		Check(String group, String channel) {
			this.group = group;
			this.channel = channel;
		}
	}

	/** The checks, by position in the stream's records; null where a channel is not checked. */
	private final Check[] checks;
	private long record;

	/** groupsAndNames: per position in the stream's records, {group, name}, or null for a channel not checked. */
	StreamValidation(List<String[]> groupsAndNames) {
		checks = groupsAndNames.stream().map(c -> c == null ? null : new Check(c[0], c[1])).toArray(Check[]::new);
	}

	/** One record as sent. */
	void sent(int[] values) {
		for (int i = 0; i < checks.length; i++) {
			Check check = checks[i];
			if (check == null) {
				continue;
			}
			check.processed++;
			if (!Double.isNaN(check.last) && Math.abs(values[i] - check.last) != 1) {
				check.errors++;
				if (check.failed.size() < MAX_INDICES) {
					check.failed.add(record);
				}
			}
			check.last = values[i];
		}
		record++;
	}

	static String json(StreamValidation validation) {
		List<String> results = new ArrayList<>();
		for (Check check : validation == null ? new Check[0] : validation.checks) {
			if (check != null) {
				results.add("{\"group\":\"" + check.group + "\",\"channel\":\"" + check.channel + "\",\"valuesProcessedCount\":" + check.processed
						+ ",\"errorCount\":" + check.errors + ",\"tooManyErrors\":" + (check.errors > MAX_INDICES)
						+ ",\"validationFailedIndices\":[" + check.failed.stream().map(String::valueOf).collect(Collectors.joining(",")) + "]}");
			}
		}
		return "{\"validationResults\":[" + String.join(",", results) + "]}";
	}
}
