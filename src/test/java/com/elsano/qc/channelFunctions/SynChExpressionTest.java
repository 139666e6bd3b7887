package com.elsano.qc.channelFunctions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Expressions over dependent channels, as the expression channel and the cursor calculator build
 * and evaluate them.
 */
class SynChExpressionTest {

	private static DependentChannel channel(int value, String units) {
		DependentChannel dependentChannel = new DependentChannel();
		dependentChannel.setNameKey("grp:" + units);
		dependentChannel.setChannelRef(new ChannelDataSourceIF() {
			public int getChannelValue() { return value; }
			public int getResampledChannelValue() { return 0; }
			public int calcRealtime() { return 0; }
			public int calcResampled() { return 0; }
			public String getChannelUnits() { return units; }
			public long getMaxTValue() { return 0; }
			public String getGroupname() { return ""; }
			public String getNameString() { return ""; }
		});
		return dependentChannel;
	}

	@Test
	void subExpressionsEvaluateWithRawOrScaledValues() {
		DependentChannel[] channels = { channel(5000, "mV"), channel(1000, "mV"), channel(250, "mA") };
		String text = "a=ch0-ch1;\nexp=a*ch2";

		SynChExpression raw = new SynChExpression(ExpEvaluatorType.JANINO, text, channels);
		raw.setApplyUnitMultipliers(false);
		assertTrue(raw.build());
		assertEquals(1_000_000.0, raw.evaluate(), 1e-9);

		SynChExpression scaled = new SynChExpression(ExpEvaluatorType.JANINO, text, channels);
		scaled.setApplyUnitMultipliers(true);
		assertTrue(scaled.build());
		assertEquals(1.0, scaled.evaluate(), 1e-9);

		SynChExpression divideByZero = new SynChExpression(ExpEvaluatorType.JANINO, "exp=ch0/(ch1-ch1)", channels);
		assertTrue(divideByZero.build());
		assertTrue(Double.isNaN(divideByZero.evaluate()));
	}

	@Test
	void unknownVariablesAndMissingResultAreRejected() {
		DependentChannel[] channels = { channel(1, "V") };
		assertFalse(new SynChExpression(ExpEvaluatorType.JANINO, "exp=ch0+ch1", channels).build());

		assertNull(ExpressionHandler.validate("a=x*2\nexp=a+y", ExpEvaluatorType.JANINO));
		assertNotNull(ExpressionHandler.validate("a=ch0*2", ExpEvaluatorType.JANINO));
		assertNotNull(ExpressionHandler.validate("exp=ch0*(2", ExpEvaluatorType.JANINO));
	}
}
