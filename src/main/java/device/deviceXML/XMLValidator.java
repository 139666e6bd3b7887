package device.deviceXML;

/**
 * Base of the validators that check user values against an XML definition. Each check records
 * its outcome in validtyResult.
 */
public class XMLValidator {

	/**
	 * There is one result per validator, and every check overwrites it, so read it before the next
	 * check.
	 */
	protected ValidityResult validtyResult = new ValidityResult();

	/**
	 * Returns the live object, so a held reference also shows later checks.
	 */
	public ValidityResult getValidtyResult() {
		return validtyResult;
	}

	/**
	 * The outcome of the last check. Of the value, unit, validity and parse-error flag that a check
	 * reports, only the value to use is kept: the value itself when valid, the violated limit when
	 * out of range, null when it could not be parsed.
	 */
	public static class ValidityResult {
		private String validValue;

		public void set(String value, String unit, boolean isValid, String validValue, boolean isParseError) {
			this.validValue = validValue;
		}

		public String getValidValue() {
			return validValue;
		}
	}

}
