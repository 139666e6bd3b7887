// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.channelFunctions.parser;

/**
 * The output channel of a synthetic channel command, from its chan(name,group) part.
 */
public class SynChannelIdentifier {

	public final String channelName;
	public final String channelGroup;

	public SynChannelIdentifier(String channelName, String channelGroup) {
		this.channelName = channelName;
		this.channelGroup = channelGroup;
	}
}
