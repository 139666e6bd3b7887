/*
 * Converts Durations to the text a user types and back, in the units hms, mS, S and uS. The
 * constructor's 3 gives three decimals, as the outputs show, and the static validateUserInput
 * checks typed text before it is parsed, with null from parsing text it cannot read.
 */
package timeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class DurationStringFormatTest {

	private final DurationStringFormat format = new DurationStringFormat(3);

	@Test
	void timesAreTypedAndShownInEachFormat() {
		// 3,723,500 ms is 1 h 2 min 3.5 s.
		Duration time = Duration.ofMillis(3_723_500);
		assertEquals("01:02:03.500", format.inputStringFromDuration(time, "hms"));
		assertEquals(time, format.parseDurationFromInputString("01:02:03.500", "hms"));
		assertEquals("3723500.000", format.inputStringFromDuration(time, "mS"));
		assertEquals(time, format.parseDurationFromInputString("3723.5", "S"));
		// 1.5 µs is 1500 ns.
		assertEquals(Duration.ofNanos(1500), format.parseDurationFromInputString("1.5", "uS"));
	}

	@Test
	void fractionsRoundIntoTheSeconds() {
		// 1.9996 s rounds up and carries into the seconds, giving 2.000.
		assertEquals("00:00:02.000", format.inputStringFromDuration(Duration.ofNanos(1_999_600_000L), "hms"));
		assertEquals("00:00:01.235", format.inputStringFromDuration(Duration.ofNanos(1_234_567_890L), "hms"));
	}

	@Test
	void theTypedFormIsReadBackInACommaLocale() {
		Locale saved = Locale.getDefault();
		// The German locale writes a comma for the decimal point; the typed form must still use a
		// point and must still validate.
		Locale.setDefault(Locale.GERMANY);
		try {
			String text = new DurationStringFormat(3).inputStringFromDuration(Duration.ofMillis(1500), "S");
			assertEquals("1.500", text);
			assertTrue(DurationStringFormat.validateUserInput(text, "S"));
		} finally {
			// The default locale is restored so that other tests are not affected.
			Locale.setDefault(saved);
		}
	}

	@Test
	void aTimeOfDaysIsReadBackFromItsTypedForm() {
		// 25 h is more than a day, so the hours field reads back past 24.
		Duration time = Duration.ofHours(25).plusMillis(500);
		String text = format.inputStringFromDuration(time, "hms");
		assertTrue(DurationStringFormat.validateUserInput(text, "hms"));
		assertEquals(time, format.parseDurationFromInputString(text, "hms"));
	}

	@Test
	void badInputIsRefused() {
		// Minutes and seconds need two digits each; hours may have one.
		assertFalse(DurationStringFormat.validateUserInput("1:2:3", "hms"));
		assertTrue(DurationStringFormat.validateUserInput("1:02:03", "hms"));
		assertFalse(DurationStringFormat.validateUserInput("abc", "mS"));
		// 99 minutes is out of range, so the parse gives null.
		assertNull(format.parseDurationFromInputString("12:99:00", "hms"));
	}
}
