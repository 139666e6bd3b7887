// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.channelFunctions.parser;

import java.util.List;

/**
 * The function part of a synthetic channel command: its name and argument texts.
 */
public class SynChannelFunction {

	public final String functionName;
	public final List<String> functionArguments;

	public SynChannelFunction(String functionName, List<String> functionArguments) {
		this.functionName = functionName;
		this.functionArguments = functionArguments;
	}
}
