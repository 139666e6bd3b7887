// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.channelFunctions;

/**
 * A source of channel values that an expression's dependent channel reads from.
 */
public interface ChannelDataSourceIF {

	int getChannelValue();

	int getResampledChannelValue();

	int calcRealtime();

	int calcResampled();

	String getChannelUnits();

	long getMaxTValue();

	String getGroupname();

	String getNameString();
}
