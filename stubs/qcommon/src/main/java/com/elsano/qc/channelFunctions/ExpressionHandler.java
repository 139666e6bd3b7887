// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.channelFunctions;

import com.elsano.qc.channelFunctions.evalex.QExpressionConfiguration;
import com.ezylang.evalex.Expression;
import com.ezylang.evalex.config.ExpressionConfiguration;
import com.ezylang.evalex.parser.ParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Conversions and checks of synthetic channel expression text.
 */
public final class ExpressionHandler {

	private ExpressionHandler() {
	}

	/**
	 * The persisted expression separates its sub-expressions with semi-colons; for editing each
	 * goes on its own line, e.g. "a=ch0-ch1;exp=a*ch2" becomes "a=ch0-ch1\nexp=a*ch2".
	 */
	public static String addNewLinesToExpression(String expression) {
		if (expression == null) {
			return "";
		}
		List<String> lines = new ArrayList<>();
		for (String part : expression.split(";")) {
			if (!part.isBlank()) {
				lines.add(part.trim());
			}
		}
		return String.join("\n", lines);
	}

	/**
	 * Checks editor text as SynChExpression parses it: statements "name=expression" separated by
	 * semi-colons or new lines, the last one assigning exp. Any variable counts as a channel.
	 * Returns null when valid, else the reason.
	 */
	public static String validate(String expression, ExpEvaluatorType expEvaluatorType) {
		if (expression == null || expression.isBlank()) {
			return "No expression entered";
		}
		ExpressionConfiguration configuration = new QExpressionConfiguration().getConfiguration();
		String lastVariable = null;
		for (String statement : expression.split("[;\\n]")) {
			if (statement.isBlank()) {
				continue;
			}
			Matcher matcher = SynChExpression.ASSIGNMENT.matcher(statement);
			if (!matcher.matches()) {
				return "'" + statement.trim() + "' is not of the form name=expression";
			}
			try {
				new Expression(matcher.group(2).trim(), configuration).validate();
			} catch (ParseException exception) {
				return "'" + statement.trim() + "': " + exception.getMessage();
			}
			lastVariable = matcher.group(1);
		}
		if (!SynChExpression.RESULT_VARIABLE.equalsIgnoreCase(lastVariable)) {
			return "The last expression must be of the form exp=...";
		}
		return null;
	}
}
