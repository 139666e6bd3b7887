// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.channelFunctions.parser;

import com.elsano.qc.channelFunctions.ChannelFunctionIF;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses synthetic channel commands of the form
 * "[stream create channel] chan(name,group) function(arg1,arg2,...)", where an argument may itself
 * hold brackets and commas, e.g. "expression(W,Milli,exp=ch0+ch1,chan(5V,w),chan(12V,w))".
 */
public class SynChannelParser {

	private static final Pattern FUNCTION_START = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\s*\\(");

	/**
	 * The first chan(name,group) of the command, names and groups trimmed; null if there is none.
	 */
	public SynChannelIdentifier parseChannel(String command) {
		if (command == null) {
			return null;
		}
		Matcher matcher = ChannelFunctionIF.CHANNEL_PARAMETER_PATTERN.matcher(command);
		if (!matcher.find()) {
			return null;
		}
		return new SynChannelIdentifier(matcher.group("channelName").trim(), matcher.group("channelGroup").trim());
	}

	/**
	 * The function after the output channel, with its top-level arguments trimmed; null when there
	 * is no function or its brackets do not close.
	 */
	public SynChannelFunction parseFunction(String command) {
		if (command == null) {
			return null;
		}
		Matcher channel = ChannelFunctionIF.CHANNEL_PARAMETER_PATTERN.matcher(command);
		if (!channel.find()) {
			return null;
		}
		Matcher function = FUNCTION_START.matcher(command);
		if (!function.find(channel.end("wholeParameter"))) {
			return null;
		}

		List<String> arguments = new ArrayList<>();
		int depth = 0;
		int argumentStart = function.end();
		for (int i = function.end(); i < command.length(); i++) {
			char c = command.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')' && depth > 0) {
				depth--;
			} else if (c == ')' || (c == ',' && depth == 0)) {
				String argument = command.substring(argumentStart, i).trim();
				if (c == ',' || !argument.isEmpty() || !arguments.isEmpty()) {
					arguments.add(argument);
				}
				if (c == ')') {
					return new SynChannelFunction(function.group(1), arguments);
				}
				argumentStart = i + 1;
			}
		}
		return null;
	}
}
