/*
 * Checks what ValueUserInputValidator accepts and the reason it reports after each call.
 */
package application.chartWindow.tabPanes.controls.synchls.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The rule for decimal and int parameters of a synthetic channel: a number, nothing else.
 */
class ValueUserInputValidatorTest {

	@Test
	void onlyNumbersAreAccepted() {
		ValueUserInputValidator validator = new ValueUserInputValidator();

		// Spaces around the number are allowed, a negative decimal passes, and a valid value
		// leaves the reason empty.
		assertTrue(validator.isValid(" -1.5 "));
		assertEquals("", validator.getReason());

		assertFalse(validator.isValid(""));
		assertEquals("Value may not be empty", validator.getReason());
		// A space inside the value gives the whitespace reason rather than the not-a-number
		// reason.
		assertFalse(validator.isValid("1 5"));
		assertEquals("Value may not contain whitespace", validator.getReason());
		assertFalse(validator.isValid("5mV"));
		assertEquals("Value must be a number", validator.getReason());
	}
}
