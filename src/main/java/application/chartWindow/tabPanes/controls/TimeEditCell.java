package application.chartWindow.tabPanes.controls;

import java.util.Arrays;
import java.util.List;

import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

/**
 * An EditCell for time specifier. Extends EditCell.<br>
 * Since the times are saved as internal String objects, each time should
 * be followed by a corresponding time specifier.
 * 
 * @see EditCell
 * 
 * @param <S> String value
 * @param <T> Ignored type as used by the EditCell class
 */
public class TimeEditCell<S, T> extends EditCell<S, T> {

	/**
	 * Order matters: validate() picks "us", "ms" and "s" by index 0, 1 and 2.
	 */
	private static final List<String> validTimeSpecifiers = Arrays.asList("us", "ms", "s");
	private static final List<Character> validTimeAlphaChars = Arrays.asList('u', 'm', 's');
	private final int defaultTimeSpecifierIndex = 1;

	/**
	 * Instantiates an EditCell for time values.
	 * Uses the specified string converter for parsing and formatting 
	 * @param converter 
	 */
	public TimeEditCell(StringConverter<T> converter) {
		super(converter);
		// Character filtering happens while typing; the full number-plus-specifier check waits
		// until commit.
		validateOnCommit = true;
	}
	
	/**
	 * An overridden test for bad characters, making it specific to time inputs.
	 * Tests to make sure each character is a number, or one of the time specifier letters.<br>
	 * This is not "full" testing, just making sure no unwanted characters are present.
	 * @param oldValue String representing the old content of the text field
	 * @param newValue String representing the new content
	 */
	@Override
	public void testVetoTextChange(String oldValue, String newValue) {
		// Empty text passes, since there are no characters to reject.
		for(int i = 0; i < newValue.length(); i++) {
			if(!Character.isDigit(newValue.charAt(i))) {
				//letters					
				boolean charOkay = false;
				for(Character ch : validTimeAlphaChars) {
					// Case-insensitive, so "MS" or "Us" are accepted while typing.
					if(Character.toLowerCase(ch) == Character.toLowerCase(newValue.charAt(i))) {
						charOkay = true;
						break;
					}
				}
								
				if(!charOkay) {
					//vetoed
					setTextFieldText(oldValue);
					notifyBadCharacter(false);
					return;	
				}
			}
		}
		setTextFieldText(newValue);
	}
	
	/**
	 * Returns true if the text field holds a number followed by a valid time specifier
	 * @return true if the text is in a valid state (not all blank)
	 */
	@Override
	public boolean isFullyValid() {
		return fullValidateTimeSpecifier();		
	}
	
	/**
	 * Full validation of the time specifier
	 * @return true if fully valid with no special characters and valid structure
	 */
	private boolean fullValidateTimeSpecifier() {		
		String value = getTextField().getText().toLowerCase();
		int valueLen = value.length();
		//find first none-digit
		int firstNoneDigit = 0;
		// If the text is all digits, firstNoneDigit stays 0, and no specifier will match at the
		// end anyway.
		for(int i = 0; i < value.length(); i++) {
			if(!Character.isDigit(value.charAt(i))) {
				firstNoneDigit = i;
				break;
			}
		}
		
		for(String timeS : validTimeSpecifiers) {
			// indexOf finds the first occurrence, so "s" in "ms" is found at the 's' position. For
			// "10ms" with "s", pos 3 plus length 1 equals 4, but firstNoneDigit is 2, so the list
			// order makes "ms" decide first.
			int pos = value.indexOf(timeS.toLowerCase());
			if(pos != -1 && pos + timeS.length() == valueLen) {
				//match
				//and each space where we don't have a number
				if(pos == firstNoneDigit) {
					return true;
				}else {
					return false;
				}							
			}
		}
		return false;
	}
	
	/**
	 * Creates an TimeEditCell for String objects 
	 */
	public static <S> TimeEditCell<S, String> createStringEditCell() {		
		return new TimeEditCell<S, String>(new DefaultStringConverter());
	}
	
	
	/**
	 * Validates a given time, to see if it is in a valid format.<br>
	 * This must be a number followed by a valid time specifier
	 * 
	 * @param time time to test
	 * @return true if valid
	 */
	public static boolean validate(String time) {
		// count is the number of specifier letters seen. It tells "s" (1) from "us" and "ms" (2).
		int count = 0;
		boolean haveAlpha = false;
		for(int i=0;i<time.length();i++) {
			if(Character.isDigit(time.charAt(i))) {
				if(haveAlpha) {
					// Example: "10s5" is rejected because a digit follows a letter.
					return false; // must not have number after alpha					
				}
			} else {
				haveAlpha = true;
				for(int j=0;j<validTimeAlphaChars.size();j++) {
					//See if this char is in the valid set
					Character ch = validTimeAlphaChars.get(j);
					if (Character.toLowerCase(ch) == Character.toLowerCase(time.charAt(i))){
						count ++;
					}
				}
			}			
		}
		// "s" needs exactly one letter, so "5ss" has count 2 and ends with "s" but fails every
		// branch. "5sms" has count 3 and also fails.
		if(count == 1 && time.toLowerCase().endsWith(validTimeSpecifiers.get(2).toLowerCase())) {
			// >= 1 second (s)
			return true;
		}else if (count == 2 && time.toLowerCase().endsWith(validTimeSpecifiers.get(0).toLowerCase())){
			// microseconds (us)
			return true;					
		}else if (count == 2 && time.toLowerCase().endsWith(validTimeSpecifiers.get(1).toLowerCase())){
			// milliseconds (ms)
			return true;					
		} else {				
			// A digit-free string such as "ms" still passes. An empty string fails with count 0.
			return false;
		}				
	}

}
