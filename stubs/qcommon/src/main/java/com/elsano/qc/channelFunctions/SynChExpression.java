// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.channelFunctions;

import com.elsano.qc.channelFunctions.evalex.QExpressionConfiguration;
import com.ezylang.evalex.BaseException;
import com.ezylang.evalex.Expression;
import com.ezylang.evalex.config.ExpressionConfiguration;
import com.ezylang.evalex.data.EvaluationValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An expression over dependent channels, which it names ch0, ch1, ... in array order.
 *
 * The text is one expression ("ch0*ch1", or "exp=ch0*ch1") or a series of sub-expressions
 * separated by semi-colons or new lines, e.g. "a=ch0-ch1; exp=a*ch2". Each "name=..." statement
 * assigns a variable for the statements after it; the result is the value of "exp" when it is
 * assigned, else that of the last statement. Evaluation uses EvalEx.
 */
public class SynChExpression {

	private static final Logger LOGGER = LoggerFactory.getLogger(SynChExpression.class);

	static final Pattern ASSIGNMENT = Pattern.compile("^\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*=(?!=)(.*)$", Pattern.DOTALL);
	static final String RESULT_VARIABLE = "exp";

	private final ExpEvaluatorType expEvaluatorType;
	private final String expression;
	private final DependentChannel[] dependentChannels;
	private boolean applyUnitMultipliers;

	private final List<String> resultVariables = new ArrayList<>();
	private final List<Expression> statements = new ArrayList<>();
	private double[] unitMultipliers;

	public SynChExpression(ExpEvaluatorType expEvaluatorType, String expression, DependentChannel[] dependentChannels) {
		this.expEvaluatorType = expEvaluatorType;
		this.expression = expression;
		this.dependentChannels = dependentChannels;
	}

	/**
	 * With multipliers applied, a value in a prefixed unit (mA, uV, kW ...) is scaled to the base
	 * unit before the expression sees it.
	 */
	public void setApplyUnitMultipliers(boolean applyUnitMultipliers) {
		this.applyUnitMultipliers = applyUnitMultipliers;
	}

	/**
	 * Parses every statement; false when one fails to parse or uses a variable that is neither a
	 * channel nor assigned before it.
	 */
	public boolean build() {
		resultVariables.clear();
		statements.clear();
		if (expression == null || expression.isBlank()) {
			return false;
		}

		ExpressionConfiguration configuration = new QExpressionConfiguration().getConfiguration();
		Set<String> known = new HashSet<>();
		for (int i = 0; i < dependentChannels.length; i++) {
			known.add("ch" + i);
		}

		try {
			for (String statement : expression.split("[;\\n]")) {
				if (statement.isBlank()) {
					continue;
				}
				String resultVariable = null;
				String expressionText = statement;
				Matcher matcher = ASSIGNMENT.matcher(statement);
				if (matcher.matches()) {
					resultVariable = matcher.group(1).toLowerCase();
					expressionText = matcher.group(2);
				}
				Expression parsed = new Expression(expressionText.trim(), configuration);
				parsed.validate();
				for (String variable : parsed.getUsedVariables()) {
					if (!known.contains(variable.toLowerCase())) {
						LOGGER.error("Unknown variable '{}' in expression: {}", variable, expression);
						return false;
					}
				}
				if (resultVariable != null) {
					known.add(resultVariable);
				}
				resultVariables.add(resultVariable);
				statements.add(parsed);
			}
		} catch (BaseException exception) {
			LOGGER.error("Error parsing expression: {}", expression, exception);
			statements.clear();
			return false;
		}

		unitMultipliers = new double[dependentChannels.length];
		for (int i = 0; i < dependentChannels.length; i++) {
			ChannelDataSourceIF channelRef = dependentChannels[i].getChannelRef();
			unitMultipliers[i] = unitMultiplier(channelRef == null ? null : channelRef.getChannelUnits());
		}
		return !statements.isEmpty();
	}

	/**
	 * The value for the channels' current values; NaN when the expression is not built or cannot
	 * be evaluated (e.g. a division by zero).
	 */
	public double evaluate() {
		if (statements.isEmpty()) {
			return Double.NaN;
		}

		Map<String, Object> values = new HashMap<>();
		for (int i = 0; i < dependentChannels.length; i++) {
			int value = dependentChannels[i].getChannelRef().getChannelValue();
			if (applyUnitMultipliers) {
				values.put("ch" + i, value * unitMultipliers[i]);
			} else {
				values.put("ch" + i, value);
			}
		}

		try {
			BigDecimal result = null;
			BigDecimal expResult = null;
			for (int i = 0; i < statements.size(); i++) {
				EvaluationValue evaluated = statements.get(i).withValues(values).evaluate();
				result = evaluated.getNumberValue();
				String resultVariable = resultVariables.get(i);
				if (resultVariable != null) {
					values.put(resultVariable, result);
					if (resultVariable.equals(RESULT_VARIABLE)) {
						expResult = result;
					}
				}
			}
			BigDecimal value = expResult != null ? expResult : result;
			return value == null ? Double.NaN : value.doubleValue();
		} catch (BaseException | ArithmeticException exception) {
			return Double.NaN;
		}
	}

	/**
	 * The SI prefix factor of a unit such as "mA" (0.001); 1 for a unit without a prefix.
	 */
	private static double unitMultiplier(String units) {
		if (units == null || units.trim().length() < 2) {
			return 1.0;
		}
		return switch (units.trim().charAt(0)) {
			case 'p' -> 1e-12;
			case 'n' -> 1e-9;
			case 'u', '\u00b5' -> 1e-6;
			case 'm' -> 1e-3;
			case 'k', 'K' -> 1e3;
			case 'M' -> 1e6;
			case 'G' -> 1e9;
			default -> 1.0;
		};
	}
}
