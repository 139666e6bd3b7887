package csvUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * Interface to be used for objects saving some data to CSV file
 */
public interface CSVIOif {

	/**
	 * Formats for export of values to CSV
	 * Note: DecimalFormat is not thread safe; if used parallel a mistake is possible!
	 */
	DecimalFormat defaultFormat_0 = new DecimalFormat( "#");
	/**
	 * Shared static instances; concurrent exports can interleave formatting state and produce
	 * wrong text.
	 */
	DecimalFormat defaultFormat_1 = new DecimalFormat( "#.#");
	DecimalFormat defaultFormat_2 = new DecimalFormat( "#.##");
	DecimalFormat defaultFormat_3 = new DecimalFormat( "#.###");

	/**
	 * Get header line. In case of just one line of data (not a table) should return that one line
	 * @param delimiter Separator between values
	 * @return Line to be export to CSV file
	 */
	String csvGetHeaderLine(String delimiter);

	/**
	 * Called to retrieve subsequent lines
	 * @return Next line (or empty if no more lines)
	 */
	String csvGetNextLine();

	/**
	 * Ensures that the source is in the initial state
	 */
	void csvTidyUp();

	/**
	 * Request from some external unit to terminate ongoing CSV export
	 * @return True if the export should be terminated
	 */
	boolean csvTerminate();

	/**
	 * Method called to save object into text file
	 * @param out Destination file
	 * @param delimiter CSV separator
	 * @param lineTerminator Line separator
	 * @return True if successful, false if unexpectedly terminated
	 * @throws IOException Throw when problem with writing to file is encountered
	 */
	default boolean csvSaveToFile(BufferedWriter out, String delimiter, String lineTerminator) throws IOException
	{
		// The header line doubles as the first data line; an empty header writes nothing and
		// returns true.
		String line = csvGetHeaderLine( delimiter);
		// An empty line ends the export, so a data line that formats to an empty string stops
		// output early.
		while( !line.isEmpty())
		{
			// Termination is polled before each line, so lines already written stay in the writer
			// when false is returned.
			if( csvTerminate())
				return false;
			out.write( line);
			out.write( lineTerminator);
			line = csvGetNextLine();
		}
		return true;
	}

	/**
	 * Method called to save object into StringBuilder
	 * @param sb Destination StringBuilder
	 * @param delimiter CSV separator
	 * @param lineTerminator Line separator
	 */
	default void csvSaveToStringBuilder(StringBuilder sb, String delimiter, String lineTerminator)
	{
		// Same empty-line stop rule as csvSaveToFile, but with no termination check, so it runs
		// until an empty line.
		String line = csvGetHeaderLine( delimiter);
		while( !line.isEmpty()) {
			sb.append(line + lineTerminator);
			line = csvGetNextLine();
		}
	}

	/**
	 * Default method called to convert value to String for the CSV by using internal static method.
	 * @param value Value to be exported
	 * @param valuePrecision Export precision
	 * @return Converted string (not sanitized!)
	 */
	default String toCSVString(double value, int valuePrecision) { return toCSVStringStatic( value, valuePrecision); }


	/**
	 * Convert double value to String value with defined precision
	 * @param d Value to be converted
	 * @param valuePrecision Required export precision
	 * @return Converted String
	 */
	static String toCSVStringStatic(double d, int valuePrecision) {
		String df = "";
		// NaN and infinities become an empty string rather than a symbol.
		if( Double.isFinite(d) ) {
			// Precision outside 0 to 3 falls back to two decimals; e.g. 1.23456 at precision 7
			// gives "1.23".
			switch( valuePrecision) {
				case 0 : df = defaultFormat_0.format(d); break;
				case 1 : df = defaultFormat_1.format(d); break;
				case 2 : df = defaultFormat_2.format(d); break;
				case 3 : df = defaultFormat_3.format(d); break;
				default : df = defaultFormat_2.format(d);
			}
		}
		return df;
	}


}	// of interface CSVIOif
