/*
 * Pairs a channel key and a record-number span with statistics computed over it; fields are public
 * and the statistics object is held by reference.
 */
package utils.stats;

public class StatsRange {
	public String cirKey;
	public StatsProperties statsProperties;
	public long startRecNo;
	public long endRecNo;

	public StatsRange(String cirKey, StatsProperties statsProperties, long startRecNo, long endRecNo) {
		this.cirKey = cirKey;
		this.statsProperties = statsProperties;
		this.startRecNo = startRecNo;
		this.endRecNo = endRecNo;
	}

	public String getCirKey() {
		return cirKey;
	}

	public void setCirKey(String cirKey) {
		this.cirKey = cirKey;
	}

	public long getStartRecNo() {
		return startRecNo;
	}

	public void setStartRecNo(long startRecNo) {
		this.startRecNo = startRecNo;
	}

	public long getEndRecNo() {
		return endRecNo;
	}

	public void setEndRecNo(long endRecNo) {
		this.endRecNo = endRecNo;
	}

}
