// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.channelFunctions;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Channel previews by channel and group, matched ignoring case.
 */
public class ChannelPreviewDataMap {

	private final Map<String, ChannelPreviewData> previews = new LinkedHashMap<>();

	public void put(ChannelPreviewData channelPreviewData) {
		previews.put(key(channelPreviewData.name(), channelPreviewData.group()), channelPreviewData);
	}

	/**
	 * Null when the device has no such channel.
	 */
	public ChannelPreviewData get(String channel, String group) {
		return previews.get(key(channel, group));
	}

	public Collection<ChannelPreviewData> values() {
		return previews.values();
	}

	private static String key(String channel, String group) {
		return (group + "\u0000" + channel).toLowerCase();
	}
}
