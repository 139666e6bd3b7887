/*
 * Holds the settings for one CSV export and derives values from them: the delimiter text, the line
 * terminator, numbered file names when an export is split, and the parsed channel selection.
 * Transient fields carry per-export state such as the target file and the cancel flag.
 * createFileIndexFormat must run after the file count is set and before createFileName, because
 * the format starts out null.
 */
package csvUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to store settings for CSV export
 */
public class CSVOptions {

	public CSVDelimiters delimiter = CSVDelimiters.COMMA;
	public boolean forceOneFile = false;
	public boolean displayHostTime = false;
	public int maxFileLines = 100000;
	public CSVLineTerminators lineTerminator = CSVLineTerminators.CrLf;
	public String channelsToExport = "all";
	public int valuePrecision = 2;

	/**
	 * Delimiter used when delimiter is OTHER
	 */
	public transient String otherDelimiter;
	public transient File csvFile;
	private transient String fileIndexFormat = null;
	/**
	 * Indicator for canceling ongoing file save
	 */
	public transient boolean canceled = false;

	public transient long dataSetLines;
	public transient boolean exportAll = true;
	private transient int numberOfFiles = 1;
	/**
	 * Takes maxFileLines' starting value when the object is built, since that field is declared
	 * first; later changes to maxFileLines do not reach it.
	 */
	public transient int linesPerFile = maxFileLines;

	public String getDelimiter(){
		if (delimiter.equals(CSVDelimiters.OTHER))
			return otherDelimiter;
		else
			return delimiter.getString();
	}

	public String getLineTerminator(){
		return lineTerminator.getString();
	}

	public void createFileIndexFormat() {
		if ( getNumberOfFiles() > 1){
			// The digit count comes from the file count: 12 files gives log10 of about 1.08, so 2
			// digits and format %02d, which turns index 3 into the suffix 03.
			int fieldDigits =  (int)Math.log10( getNumberOfFiles()) + 1;
			fileIndexFormat = "%0"+ fieldDigits +"d";
		} else {
			fileIndexFormat = "";
		}
	}

	public String createFileName( String fNameBase, int idx){
		if( fileIndexFormat.isEmpty())
			return fNameBase;
		else
			return fNameBase + String.format( fileIndexFormat, idx);
	}

	public int getNumberOfFiles(){
		// forceOneFile overrides any stored count, which also makes createFileIndexFormat drop the
		// index suffix.
		return forceOneFile ? 1 : numberOfFiles;
	}
	
	public void setNumberOfFiles( int numberOfFiles)
	{
		this.numberOfFiles = numberOfFiles;
	}

	public String channelsToExportString(){
		return channelsToExport;
	}

	/**
	 * Splits the string on commas into group:channel pairs; "all" yields the single pair all/all,
	 * and one token without a colon makes the whole result null. The split is at the first colon,
	 * so "A:b:c" gives group A and channel "b:c".
	 */
	public List<String[]> channelsToExportList() {
		List<String[]> channels = new ArrayList<>();
		if( channelsToExport.equals("all")) {
			channels.add( new String[] {"all", "all"});
		} else {
			String[] tokens = channelsToExport.split( ",");
			for (String token : tokens){
				int colonIndex = token.indexOf( ":");
				if( colonIndex == -1) {
					return null;
				}
				String group;
				String channel;
				try {
					group = token.substring(0, colonIndex);
					channel = token.substring(colonIndex + 1);
				} catch (IndexOutOfBoundsException exception) {
					return null;
				}
				String[] groupChannel = {group, channel};
				channels.add(groupChannel);
			}
		}
		return channels;
	}

	public boolean isExportingAllChannels() {
		return channelsToExport.equals("all");
	}

}
