package application.chartWindow.tabPanes.controls;

import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

/**
 * An EditCell for voltages in whole millivolts: only digits may be typed.
 *
 * @see EditCell
 */
public class VoltageEditCell<S, T> extends EditCell<S, T> {

	public VoltageEditCell(StringConverter<T> converter) {
		super(converter);
	}

	/**
	 * Vetoes any text that holds a character other than a digit.
	 */
	@Override
	public void testVetoTextChange(String oldValue, String newValue) {
		// An empty text passes, so the field can be cleared. A minus sign or a decimal point is
		// vetoed.
		for (int i = 0; i < newValue.length(); i++) {
			if (!Character.isDigit(newValue.charAt(i))) {
				// Restores the whole previous text, not just the text minus the bad character.
				setTextFieldText(oldValue);
				notifyBadCharacter(false);
				return;
			}
		}
	}

	/**
	 * Creates a VoltageEditCell for String objects
	 */
	public static <S> VoltageEditCell<S, String> createStringEditCell() {
		return new VoltageEditCell<S, String>(new DefaultStringConverter());
	}
}
