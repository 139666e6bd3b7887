package com.elsano.qc.utils;

import com.elsano.qc.utils.pairs.ObjectObjectPair;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Unit conversion and SI prefix scaling, which device limits, sample times and the value
 * displays rest on.
 */
class UnitsTest {

	@Test
	void valueUnitStringsConvertToTheBaseUnitAndBack() {
		UnitConverter mV = new UnitConverter("mV");
		assertEquals(5000.0, mV.convertToBaseUnits("5V").getP(), 1e-9);
		assertEquals(UnitConverter.Unit.mV, mV.convertToBaseUnits("5V").getQ());
		assertNull(mV.convertToBaseUnits("5A"), "another quantity does not convert");
		assertNull(mV.convertToBaseUnits("five volts"));

		UnitConverter nS = new UnitConverter(UnitConverter.Unit.nS);
		assertEquals(1_500_000.0, nS.convertToBaseUnits_ValueOnly("1.5ms"), 1e-6);
		double back = new UnitConverter("mS").convertToBaseUnits_ValueOnly(nS.convertToBaseUnits_ValueOnly(12.5, "S"), "nS");
		assertEquals(12500.0, back, 1e-9);

		assertEquals("150", UnitConverter.removeUnits("150mV"));
		assertEquals("mV", UnitConverter.removeNumber("150mV"));
		assertEquals("12", UnitConverter.removeUnitsAndToInteger("12.7 mA"));

		ObjectObjectPair<Integer, UnitConverter.Unit> fit = UnitConverter.time_nS_divisor_unit(1_500_000);
		assertEquals(1000, fit.getP());
		assertEquals(UnitConverter.Unit.uS, fit.getQ());
		assertEquals(UnitConverter.Unit.mS, UnitConverter.time_nS_divisor_unit(2_000_000).getQ());
		assertTrue(UnitConverter.isSame(1000, UnitConverter.Unit.uS, 1, UnitConverter.Unit.mS));
	}

	@Test
	void prefixedUnitsScaleByThousands() {
		ScalableUnits mA = new ScalableUnits("mA");
		assertEquals("m", mA.getInitialUnitsModifier());
		assertEquals("A", mA.getUnitsBase());
		assertEquals(1, ScalableUnits.getUnitModifier(1500));
		assertEquals(-1, ScalableUnits.getUnitModifier(0.002));
		assertEquals(0, ScalableUnits.getUnitModifier(0));
		assertEquals("A", mA.getUnitsStringFor(1));
		assertEquals("uA", mA.getUnitsStringFor(-1));

		mA.setUsePrefixStr(false);
		assertEquals("mA", mA.getUnitsBase(), "without the prefix string the whole units are the base");
		assertEquals("mA", mA.getUnitsStringFor(1));

		UnitsFormatRecord seconds = new ScalableUnits("nS", 1E9).getUnitsList().stream()
				.filter(ufr -> ufr.units.equals("S")).findFirst().orElseThrow();
		assertEquals("1.500", seconds.format(1.5e9));

		assertEquals(-3, Magnitude.getMagnitudeFromPrefix("m").getPower());
		assertEquals(Magnitude.UNIT, Magnitude.getMagnitudeFromChannelUnitString("A"));
		assertNull(Magnitude.getMagnitudeFromChannelUnitString(""));
		assertFalse(Magnitude.fromParameter("Auto").isPresent());
	}

	@Test
	void hmsTimesReadAndFormat() {
		TimeHMS hms = new TimeHMS("1D02:03:04.5");
		assertEquals(((26 * 60 + 3) * 60 + 4) * 1_000_000_000L + 500_000_000L, hms.to_nS());
		assertEquals("1D02:03:04.500", hms.toHMSString());
		assertEquals("00:00:08", new TimeHMS("00:00:08").toString("HMS").substring(0, 8));
		assertTrue(TimeHMS.isHMS("00:00:08"));
		assertFalse(TimeHMS.isHMS("100mS"));
		assertThrows(NumberFormatException.class, () -> new TimeHMS("7S"));

		TimeHMS started = new TimeHMS(3723, TimeUnit.TimeUnits.SECONDS);
		assertEquals("3723", started.toString("S"));
		assertEquals("3723000", started.toString("mS"));
		started.setNumDecimalPlaces(0);
		assertEquals("01:02:03", started.toHMSString());

		assertEquals(100_000_000L, new TimeUnit("100mS").to_nS());
		assertThrows(IllegalArgumentException.class, () -> new TimeUnit("100mV"));
		assertEquals("1 uS", TimeUnit.timeHumanReadable(1000, "nS", 3));
		assertEquals("4uS", Utilities.timeHumanReadable(4000, "nS", 3));
	}
}
