/*
 * Collects the statistics ranges for one channel key in a concurrent map keyed by record-number
 * range, and writes them out as comma-separated text lines ordered by range.
 */
package utils.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatsRanges {
	private String cirKey;
	/**
	 * Keys decide lookup and replacement: adding a range equal to one already present replaces its
	 * entry.
	 */
	private Map<RecordNumberRange, StatsRange> statsRanges;

	public StatsRanges(String cirKey) {
		this.cirKey = cirKey;
		this.statsRanges = new ConcurrentHashMap<>();
	}

	public String getCirKey() {
		return this.cirKey;
	}

	public Map<RecordNumberRange, StatsRange> getStatsRanges() { return this.statsRanges; }

	public boolean contains(RecordNumberRange recordNumberRange) {
		return this.statsRanges.containsKey(recordNumberRange);
	}

	public boolean contains(long startRecNo, long endRecNo) {
		return this.statsRanges.containsKey(new RecordNumberRange(startRecNo, endRecNo));
	}

	public void addStatsRange(RecordNumberRange recordNumberRange, StatsRange statsRange) {
		this.statsRanges.put(recordNumberRange, statsRange);
	}

	public void addStatsRange(long startRecNo, long endRecNo, StatsRange statsRange) {
		this.statsRanges.put(new RecordNumberRange(startRecNo, endRecNo), statsRange);
	}

	/**
	 * Sorts a copy of the key set with a RecordNumberRange instance as comparator, so the map
	 * itself stays unordered and may change while lines are built.
	 */
	public List<String> fileLines() {
		List<String> lines = new ArrayList<>();
		List<RecordNumberRange> sortedKeys = new ArrayList<>(this.statsRanges.keySet());
		Collections.sort(sortedKeys, new RecordNumberRange());
		for (RecordNumberRange recordNumberRange : sortedKeys) {
			StatsRange statsRange = this.statsRanges.get(recordNumberRange);
			String line = fileLine(recordNumberRange, statsRange);
			lines.add(line);
		}
		return lines;
	}

	/**
	 * Fields are cirKey, start, end, count, min, max, mean, rms, sum, sumSqs, integral; key and
	 * bounds come from this collection and the map key, not from the StatsRange's own fields.
	 */
	private String fileLine(RecordNumberRange recordNumberRange, StatsRange statsRange) {
		StatsProperties statsProperties = statsRange.statsProperties;
		StringBuilder sb = new StringBuilder();
		sb.append(this.cirKey);
		sb.append(",");
		sb.append(recordNumberRange.startRecNo);
		sb.append(",");
		sb.append(recordNumberRange.endRecNo);
		sb.append(",");
		sb.append(statsProperties.count);
		sb.append(",");
		sb.append(statsProperties.min);
		sb.append(",");
		sb.append(statsProperties.max);
		sb.append(",");
		sb.append(statsProperties.mean);
		sb.append(",");
		sb.append(statsProperties.rms);
		sb.append(",");
		sb.append(statsProperties.sum);
		sb.append(",");
		sb.append(statsProperties.sumSqs);
		sb.append(",");
		sb.append(statsProperties.integral);
		return sb.toString();
	}
	
}
