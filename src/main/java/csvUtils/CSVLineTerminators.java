/*
 * Maps the LF and CRLF line endings to their text; fromString does the reverse by exact match and
 * returns null for null or unknown strings.
 */
package csvUtils;

public enum CSVLineTerminators
{
	Lf("\n"),
	CrLf("\r\n");

	private final String lineTerminator;

	CSVLineTerminators(String lineTerminator)
	{
		this.lineTerminator = lineTerminator;
	}

	public String getString()
	{ return lineTerminator; }

	public static CSVLineTerminators fromString(String str)
	{
		if( str != null)
			for( CSVLineTerminators lt : CSVLineTerminators.values())
				if( lt.getString().equals(str))
					return lt;

		return null;
	}
}
