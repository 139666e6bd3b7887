/*
 * Maps each supported CSV field separator to its text, and turns a separator string back into its
 * constant, giving null for null or unmatched input.
 */
package csvUtils;

public enum CSVDelimiters
{
	TAB("\t"),
	SEMICOLON(";"),
	COMMA(","),
	SPACE(" "),
	OTHER("");

	private final String delim;			// hmmm, this seems over-complicated...

	CSVDelimiters(String delim)
	{
		this.delim = delim;
	}

	public String getString()
	{ return delim; }

	public static CSVDelimiters fromString(String str) {
		if( str != null) {
			for( CSVDelimiters dl : CSVDelimiters.values()) {
				if (dl.getString().equals(str)) {
					return dl;
				}
			}
		}
		return null;
	}
	
}
