// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils.triples;

import com.elsano.qc.utils.pairs.GrpCh;

import java.util.Objects;

/**
 * A channel identified by its group and channel names, with its units. The units describe the
 * channel but are not part of its identity: a channel selector that shows no units matches its
 * items against the channels by group and channel.
 */
public class GrpChUnit {

	private final String group;
	private final String channel;
	private final String unit;

	public GrpChUnit(String group, String channel, String unit) {
		this.group = group;
		this.channel = channel;
		this.unit = unit;
	}

	public String getGroup() {
		return group;
	}

	public String getChannel() {
		return channel;
	}

	public String getUnit() {
		return unit;
	}

	/** The group and channel without the units. */
	public GrpCh toGrpCh() {
		return new GrpCh(group, channel);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GrpChUnit other && Objects.equals(group, other.group)
				&& Objects.equals(channel, other.channel);
	}

	@Override
	public int hashCode() {
		return Objects.hash(group, channel);
	}

	@Override
	public String toString() {
		return group + ":" + channel + ":" + unit;
	}
}
