/*
 * Holds the state and header logic shared by the line-properties reader and writer. Two formats
 * are told apart by the version string, "1.0" or "2.0". The extractHeader methods parse header
 * lines into the version, bin count, bin size and column labels. isValidHeader then checks those
 * against the fixed label list for that version. columnLabels() gives the label line that writers
 * emit for the current version.
 */
package utils.stats;

import java.io.File;
import java.io.IOException;

public abstract class LinePropertiesReaderWriter {

	protected File file;
	protected boolean isTextFile;
	protected String versionNumber;
	
	/**
	 * Both bin fields use -1 to mean "not known". The constructor sets -1, and so does an
	 * unparsable value in extractHeaderNumberBins or extractHeaderBinSize.
	 */
	protected int numberBins;
	protected int binSize;
	
	protected String[] columnLabels;
	
	
	
	public LinePropertiesReaderWriter(File file, boolean isTextFile) 
			throws IOException {
		this.file = file;
		this.isTextFile = isTextFile;
		
		// New objects start at version "1.0". A reader replaces it through extractHeaderVersion,
		// and the writer through its setVersionNumber override.
		this.versionNumber = "1.0";
		this.numberBins = -1;
		this.binSize = -1;
		this.columnLabels = null;
	}
	
	
	
	public File getFile() {
		return file;
	}
	
	public boolean isTextFile() {
		return isTextFile;
	}
	
	public String getVersionNumber() {
		return versionNumber;
	}
	
	public void setVersionNumber(String versionNumber) {
		this.versionNumber = versionNumber;
	}

	public int getNumberBins() {
		return numberBins;
	}

	public void setNumberBins(int numberBins) {
		this.numberBins = numberBins;
	}

	public int getBinSize() {
		return binSize;
	}

	public void setBinSize(int binSize) {
		this.binSize = binSize;
	}

	public String[] getColumnLabels() {
		return columnLabels;
	}

	

	
	/**
	 * isV1 and isV2 dereference versionNumber. extractHeaderVersion can leave it null, so after
	 * parsing, check for null first, as isValidHeader does.
	 */
	public boolean isV1() {
		return this.versionNumber.equals("1.0");
	}
	
	public boolean isV2() {
		return this.versionNumber.equals("2.0");
	}
	
	
	
	
	/**
	 * versionNumber is reset to null first, so a line without a quoted value marks the header as
	 * unversioned. Example: for Version="2.0", the quotes sit at indexes 8 and 12, and
	 * substring(9, 12) gives "2.0".
	 */
	protected void extractHeaderVersion(String headerLine) {
		versionNumber = null;
		int versionNumberIndex = headerLine.indexOf("Version=");
		
		if (versionNumberIndex != -1) {
			int firstQuotes = headerLine.indexOf("\"", 
					versionNumberIndex + "Version=".length());
			
			if (firstQuotes != -1) {
				int secondQuotes = headerLine.indexOf("\"", firstQuotes + 1);
				if (secondQuotes != -1) {
					versionNumber = headerLine.substring(firstQuotes + 1, secondQuotes);
				}
			}
		}
	}
	
	/**
	 * Takes everything after the first '=' and trims it. Example: "numberBins= 10" gives 10, and
	 * "numberBins=x" gives -1. A line with no '=' leaves the field unchanged.
	 */
	protected void extractHeaderNumberBins(String headerLine) {
		int equalsIndex = headerLine.indexOf("=");
		if (equalsIndex == -1) {
			return;
		}
		
		String numberBinsStr = headerLine.substring(equalsIndex + 1);
		numberBinsStr = numberBinsStr.trim();
		
		try {
			numberBins = Integer.parseInt(numberBinsStr);
		} catch (NumberFormatException exception) {
			numberBins = -1;
		}
	}
	
	
	protected void extractHeaderBinSize(String headerLine) {
		int equalsIndex = headerLine.indexOf("=");
		if (equalsIndex == -1) {
			return;
		}
		
		String binSizeStr = headerLine.substring(equalsIndex + 1);
		binSizeStr = binSizeStr.trim();
		
		try {
			binSize = Integer.parseInt(binSizeStr);
		} catch (NumberFormatException exception) {
			binSize = -1;
		}
	}

	

	/**
	 * The line must contain "cirKey". Without it, indexOf returns -1 and substring throws
	 * StringIndexOutOfBoundsException. Any text before "cirKey" is dropped, and the rest is split
	 * on commas.
	 */
	protected void extractHeaderColumnsLabels(String headerLine) {
		int cirKeyIndex = headerLine.indexOf("cirKey");
		String colHeaders = headerLine.substring(cirKeyIndex);
		columnLabels = colHeaders.split(",");
	}

	
	/**
	 * Returns null for any version other than "1.0" or "2.0".
	 */
	protected String columnLabels() {
		String labels;
		
		if (isV1()) {
			labels = "cirKey,startRecNo,endRecNo,binSize,count,min,max,mean,rms,sum,sumSqs,integral";
		} else if (isV2()) {
			labels = "cirKey,startRecNo,endRecNo,min,max";
		} else {
			labels = null;
		}
		
		return labels;
	}
	
	
	
	protected boolean isValidHeader() {
		if (versionNumber == null) {
			return false;
		}
		
		boolean isValid;
		if (this.isV1()) {
			isValid = isValidHeader_V1();
		} else if (this.isV2()) {
			isValid = isValidHeader_V2();
		} else {
			isValid = false;
		}
		
		return isValid;
	}
	
	
	/**
	 * The labels must match exactly, in this order and count, with case-sensitive comparisons.
	 */
	private boolean isValidHeader_V1() {
		int numColumnLabels = columnLabels.length;
		if (numColumnLabels != 12) {
			return false;
		}
		
		if (!columnLabels[0].equals("cirKey")) {
			return false;
		}
		if (!columnLabels[1].equals("startRecNo")) {
			return false;
		}
		if (!columnLabels[2].equals("endRecNo")) {
			return false;
		}
		if (!columnLabels[3].equals("binSize")) {
			return false;
		}
		if (!columnLabels[4].equals("count")) {
			return false;
		}
		if (!columnLabels[5].equals("min")) {
			return false;
		}
		if (!columnLabels[6].equals("max")) {
			return false;
		}
		if (!columnLabels[7].equals("mean")) {
			return false;
		}
		if (!columnLabels[8].equals("rms")) {
			return false;
		}
		if (!columnLabels[9].equals("sum")) {
			return false;
		}
		if (!columnLabels[10].equals("sumSqs")) {
			return false;
		}
		if (!columnLabels[11].equals("integral")) {
			return false;
		}
		
		return true;
	}
	
	
	

	private boolean isValidHeader_V2() {
		int numColumnLabels = columnLabels.length;
		if (numColumnLabels != 5) {
			return false;
		}
		
		if (!columnLabels[0].equals("cirKey")) {
			return false;
		}
		if (!columnLabels[1].equals("startRecNo")) {
			return false;
		}
		if (!columnLabels[2].equals("endRecNo")) {
			return false;
		}
		if (!columnLabels[3].equals("min")) {
			return false;
		}
		if (!columnLabels[4].equals("max")) {
			return false;
		}
		
		// Only a zero bin count or bin size fails here. The -1 left by a missing or unparsable
		// header line still passes.
		if (this.numberBins == 0) {
			return false;
		}
		if (this.binSize == 0) {
			return false;
		}
		
		return true;
	}
	
}
