// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.channelFunctions.evalex;

import com.ezylang.evalex.config.ExpressionConfiguration;

import java.math.MathContext;

/**
 * The EvalEx configuration for channel expressions: the standard operators and functions,
 * computed with double-like (16 digit) precision.
 */
public class QExpressionConfiguration {

	private final ExpressionConfiguration configuration;

	public QExpressionConfiguration() {
		configuration = ExpressionConfiguration.builder().mathContext(MathContext.DECIMAL64).build();
	}

	public ExpressionConfiguration getConfiguration() {
		return configuration;
	}
}
