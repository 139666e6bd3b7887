// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.channelFunctions;

/**
 * The expression evaluator a caller asks for. Both are served by the EvalEx evaluator.
 */
public enum ExpEvaluatorType {
	JANINO,
	EVALEX
}
