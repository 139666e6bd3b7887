// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.channelFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The channel parameters of synthetic channel functions, written chan(name,group).
 */
public interface ChannelFunctionIF {

	/**
	 * One channel parameter with an optional trailing comma; groups wholeParameter, channelName and
	 * channelGroup. Use matches() for a single parameter and find() to walk a list.
	 */
	Pattern CHANNEL_PARAMETER_PATTERN = Pattern.compile(
			"(?<wholeParameter>chan\\s*\\(\\s*(?<channelName>[^),:]+?)\\s*,\\s*(?<channelGroup>[^,):]+?)\\s*\\))(\\s*,\\s*)?",
			Pattern.CASE_INSENSITIVE);

	/**
	 * A whole string of one or more comma separated channel parameters.
	 */
	Pattern CHANNEL_PARAMETER_LIST_PATTERN = Pattern.compile(
			"\\s*(chan\\s*\\(\\s*[^),:]+?\\s*,\\s*[^,):]+?\\s*\\)\\s*,?\\s*)+",
			Pattern.CASE_INSENSITIVE);

	/**
	 * The channel parameters of an argument, e.g. "chan(5V,v),chan(12V,v)" gives "chan(5V,v)" and
	 * "chan(12V,v)"; null when the argument is not a list of channel parameters.
	 */
	static List<String> toSrcChannels(String argument) {
		if (argument == null || !CHANNEL_PARAMETER_LIST_PATTERN.matcher(argument).matches()) {
			return null;
		}
		List<String> channels = new ArrayList<>();
		Matcher matcher = CHANNEL_PARAMETER_PATTERN.matcher(argument);
		while (matcher.find()) {
			channels.add(matcher.group("wholeParameter"));
		}
		return channels;
	}
}
