// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils.pairs;

import java.util.Objects;

/**
 * A channel identified by its group and channel names; usable as a map key.
 */
public class GrpCh {

	private final String group;
	private final String channel;

	public GrpCh(String group, String channel) {
		this.group = group;
		this.channel = channel;
	}

	public String getGroup() {
		return group;
	}

	public String getChannel() {
		return channel;
	}

	/** True if the other names the same group and channel, ignoring case. */
	public boolean isSame(GrpCh other) {
		return other != null && group != null && channel != null
				&& group.equalsIgnoreCase(other.group) && channel.equalsIgnoreCase(other.channel);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GrpCh other && Objects.equals(group, other.group) && Objects.equals(channel, other.channel);
	}

	@Override
	public int hashCode() {
		return Objects.hash(group, channel);
	}

	@Override
	public String toString() {
		return group + ":" + channel;
	}
}
