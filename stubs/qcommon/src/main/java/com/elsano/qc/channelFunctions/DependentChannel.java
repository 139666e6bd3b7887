// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.channelFunctions;

/**
 * A channel an expression depends on: a name key and the source its values come from.
 */
public class DependentChannel {

	private String nameKey;
	private ChannelDataSourceIF channelRef;

	public String getNameKey() {
		return nameKey;
	}

	public void setNameKey(String nameKey) {
		this.nameKey = nameKey;
	}

	public ChannelDataSourceIF getChannelRef() {
		return channelRef;
	}

	public void setChannelRef(ChannelDataSourceIF channelRef) {
		this.channelRef = channelRef;
	}
}
