package ccs.fw;

/**
 * Used to hold information contained in a firmware version block downloaded
 * from the firmware located wiki. For a firmware version block just suc
 * as this (newlines used for format only):
 *
 * FW-1015, FPGA-2.02, Supports ANY sampling rates. (Originally previous FW
 * 2.03)
 * &lt;link to the firmware .zip file&gt;
 *
 * There is one field holder for each field in the string above (in order).
 *
 *
 */
public class VersionBlock {
	protected String version;
	protected String fw;
	protected String fpga;
	protected String description;
	protected String link;

	public VersionBlock () {
		this(null, null, null, null, null);
	}

	public VersionBlock (String version, String fw, String fpga,
			String description, String link) {
		this.version = version;
		this.fw = fw;
		this.fpga = fpga;
		this.description = description;
		this.link = link;
	}

	/**
	 * @return Returns the version string value. Can be null if uninitialized.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @return Returns the fw string value. Can be null if uninitialized.
	 */
	public String getFw() {
		return fw;
	}

	/**
	 * @return Returns the fpga string value. Can be null if uninitialized.
	 */
	public String getFpga() {
		return fpga;
	}

	/**
	 * @return Returns the description string value. Can be null if
	 * uninitialized.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return Returns the link string value. Can be null if
	 * uninitialized.
	 */
	public String getLink() {
		return link;
	}

	/**
	 * @return Returns the sum of the "length" of all string fields assuming
	 *  they all exist.
	 */
	public int totalStringLength() {
		// Throws a NullPointerException if any field is still null, as it is after the no-argument
		// constructor.
		return version.length() + fw.length() + fpga.length() +
				description.length() + link.length();
	}

	/**
	 * @return Returns the version field value as an int. Should look like
	 * this: FW-1015.
	 */
	public int versionNumber () {
		// Returns -1 when there is no hyphen or the text after it is not an integer; e.g.
		// "FW-1015" gives 1015.
		int hyphenIndex = version.indexOf('-');
		if (hyphenIndex == -1) {
			return -1;
		}

		String versionNumberStr = version.substring(hyphenIndex + 1);
		try {
			return Integer.parseInt(versionNumberStr);
		}
		catch (NumberFormatException exception) {
			return -1;
		}
	}

	/**
	 * @return Returns the fpga version field value as a double. Returns -1 if
	 * this field was not successfully parsed.
	 */
	public double fpgaVersionNumber() {
		return fpgaVersionNumber(fpga);
	}

	/**
	 * @return Returns the firmware version field value as a double. Returns -1
	 * if this field was not successfully parsed.
	 */
	public double fwVersionNumber() {
		return fwVersionNumber (fw);
	}

	/**
	 * @return Returns the fpgaVersionString version field value converted as a
	 * double. Should look like this: 2.02. Returns -1 if this field was not
	 * successfully parsed.
	 */
	public static double fpgaVersionNumber (String fpgaVersionString) {
		return versionNumber (fpgaVersionString);
	}

	/**
	 * @return Returns the fwVersionString version field value converted as a
	 * double. Should look like this: 2.02. Returns -1 if this field was not
	 * successfully parsed.
	 */
	public static double fwVersionNumber (String fwVersionString) {
		return versionNumber (fwVersionString);
	}

	// parses the text after the first comma, or the whole string if there is none
	private static double versionNumber (String versionString) {
		// -1 is the failure value for both branches, so it cannot be told apart from a real
		// version of -1.
		double versionNumber = -1;
		boolean containsComma = true;

		// Null input throws a NullPointerException; it is not turned into -1.
		int commaIndex = versionString.indexOf(',');
		if (commaIndex == -1) {
			containsComma = false;
		}

		if (containsComma) {
			// Only the text after the first comma is parsed, e.g. "x,2.02" gives 2.02; "2.02" with
			// no comma is parsed whole.
			String versionNumberStr = versionString.substring(commaIndex + 1);
			try {
				versionNumber = Double.parseDouble(versionNumberStr);
			}
			catch (NumberFormatException exception) {
				return -1;
			}
		}
		else {
			try {
				versionNumber = Double.parseDouble(versionString);
			}
			catch (NumberFormatException exception) {
				return -1;
			}
		}

		return versionNumber;
	}
}
