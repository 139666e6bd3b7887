/*
 * Iterates over LineProperties records stored in either a text file or a binary file, hiding the
 * format behind a private LinePropertiesReaderImpl chosen in the constructor. Each implementation
 * opens the file and reads its header as soon as it is built, so the total row count is known
 * before iteration starts. After the header is read, isV1() and isV2() choose whether rows are
 * parsed as LineProperties or LineProperties_V2. The outer class forwards every call to that
 * implementation, and progress compares rows read with rows expected.
 */
package utils.stats;

import com.elsano.qc.utils.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LinePropertiesReader extends LinePropertiesReaderWriter implements Iterator<LineProperties>{
	
	private LinePropertiesReaderImpl reader;
	
	/**
	 * The implementation's constructor has already opened the file and read the header before this
	 * method continues. getVersionNumber returns the implementation's copy, which this constructor
	 * and setVersionNumber keep equal to the outer field.
	 */
	public LinePropertiesReader(File file, boolean isTextFile) throws IOException {
		super(file, isTextFile);
		
		if (isTextFile) {
			reader = new LinePropertiesReaderText();
		} else {
			reader = new LinePropertiesReaderBinary();
		}
		
		reader.versionNumber = versionNumber;
	}
	
	/**
	 * For text files this returns at once, because construction has already opened the reader.
	 */
	public void openFile() throws IOException {
		reader.openFile();
	}

	public void closeFile() throws IOException {
		if (reader != null) {
			reader.closeFile();
		}
	}
	
	@Override
	public String getVersionNumber() {
		return reader.getVersionNumber();
	}

	@Override
	public void setVersionNumber(String versionNumber) {
		this.versionNumber = versionNumber;
		reader.versionNumber = versionNumber;
	}

	public int numberLinePropertiesRead() {
		return reader.numberLinePropertiesRead();
	}

	public int numberLinePropertiesToRead() {
		return reader.numberLinePropertiesToRead();
	}

	public int percentageRead() {
		return reader.percentageRead();
	}

	/**
	 * For text files hasNext reads the next line itself, so each call must be followed by exactly
	 * one call to next before hasNext is called again.
	 */
	@Override
	public boolean hasNext() {
		return reader.hasNext();
	}

	@Override
	public LineProperties next() {
		return reader.next();
	}
	
	private abstract class LinePropertiesReaderImpl {
		
		private String versionNumber = null;
		/**
		 * Each subclass's initialise sets this value, and percentageRead uses it as the
		 * denominator.
		 */
		protected int numberLinePropertiesToRead;
		protected Map<String, Integer> channelRecordNumberBins = new HashMap<>();  // Only filled while the number of bins is unknown
		
		public LinePropertiesReaderImpl() {
			
		}
		
		public abstract void openFile() throws IOException;

		public abstract void closeFile() throws IOException;
		
		public String getVersionNumber() {
			return versionNumber; 
		}

		public abstract int numberLinePropertiesRead();

		public abstract int numberLinePropertiesToRead();

		/**
		 * An expected count of zero reports 100 to avoid dividing by zero. Otherwise the ratio is
		 * truncated: 3 rows read of 8 gives 37.5, which is returned as 37.
		 */
		public int percentageRead() {
			if (numberLinePropertiesToRead == 0) {
				return 100;
			}
			double percentageRead = (double)numberLinePropertiesRead();
			percentageRead /= numberLinePropertiesToRead;
			percentageRead *= 100;
			return (int)percentageRead;
		}

		public abstract boolean hasNext();

		public abstract LineProperties next();
	}
	
	private final class LinePropertiesReaderText extends LinePropertiesReaderImpl implements Iterator<LineProperties> {
		
		private BufferedReader br;
		private String line = null;
		private int lineCounter = 0;

		public LinePropertiesReaderText() throws IOException {
			
			initialise();
		}
		
		/**
		 * Opens the reader only if needed, then consumes the header lines so that the next
		 * readLine returns the first data row.
		 */
		private void initialise() throws IOException {
			if (br == null) {
				openFile();
			}

			readHeader();
			
			numberLinePropertiesToRead = numberLinePropertiesToRead();
		}
		
		/**
		 * The version line comes first and is read for every version; isV1() and isV2() are
		 * checked only after extractHeaderVersion has seen it. lineCounter counts every line
		 * consumed, including header lines.
		 */
		private void readHeader() throws IOException {
			lineCounter = 0;
			
			try {
				line = br.readLine();
				if (line == null) {
					throw new IOException("The file is missing a version number");
				}
				extractHeaderVersion(line);
				lineCounter ++;
			} catch (IOException exception) {
				throw exception;
			}
			
			if (isV1()) {
				readHeader_V1();
			} else if (isV2()) {
				readHeader_V2();
			}
		}
		
		/**
		 * Version 1 has only the column labels after the version line, making two header lines in
		 * all.
		 */
		private void readHeader_V1() throws IOException {
			try {
				line = br.readLine();
				if (line == null) {
					throw new IOException("The file is missing the column labels");
				}
				extractHeaderColumnsLabels(line);
				lineCounter ++;
			} catch (IOException exception) {
				throw exception;
			}
		}
		
		/**
		 * Version 2 puts a bin-count line and a bin-size line before the labels, making four
		 * header lines in all. These are the 2 and 4 subtracted in the counting methods.
		 */
		private void readHeader_V2() throws IOException {
			try {
				line = br.readLine();
				if (line == null) {
					throw new IOException("The file is missing the number of bins");
				}
				extractHeaderNumberBins(line);
				lineCounter ++;
				
				line = br.readLine();
				if (line == null) {
					throw new IOException("The file is missing the bin size");
				}
				extractHeaderBinSize(line);
				lineCounter ++;

				line = br.readLine();
				if (line == null) {
					throw new IOException("The file is missing the column labels");
				}
				extractHeaderColumnsLabels(line);
				lineCounter ++;
			} catch (IOException exception) {
				throw exception;
			}
		}
		
		@Override
		public void openFile() throws IOException {
			if (br != null) {
				return;
			}
			
			try {
				br = new BufferedReader(new FileReader(file));
			} catch (IOException exception) {
				throw exception;
			}
		}

		@Override
		public void closeFile() throws IOException {
			try {
				br.close();
			} catch (IOException exception) {
				throw exception;
			}
			
			// When no header gave the bin count, it is taken from the row count of whichever key
			// the HashMap iterator returns first, and HashMap order is unspecified. The result
			// fits every key only when all keys have the same number of rows; for example, keys A
			// and B with 3 rows each give numberBins 3.
			if (numberBins == -1 && !channelRecordNumberBins.isEmpty()) {
				// Get the first value in the map iterator
				numberBins = channelRecordNumberBins.entrySet().iterator().next().getValue();
			}
		}
		
		@Override
		public int numberLinePropertiesRead() {
			// lineCounter includes the header lines, so subtracting them gives the rows parsed so
			// far. A version 2 file after 5 calls to next has lineCounter 9 and reports 5.
			int numberLinePropertiesRead;  // The header lines are skipped
			
			if (isV1()) {
				numberLinePropertiesRead = lineCounter - 2 + 1 - 1;
			} else if (isV2()) {
				numberLinePropertiesRead = lineCounter - 4 + 1 - 1;
			} else {
				numberLinePropertiesRead = -1;
			}
			return numberLinePropertiesRead;
		}

		@Override
		public int numberLinePropertiesToRead() {
			// Subtracts the header line count from the value Utilities.numberLinesInFile gives for
			// the file; with 12 lines, a version 1 file yields 10 rows.
			int numberLines = Utilities.numberLinesInFile(file);
			
			int numberLinePropertiesToRead;
			if (isV1()) {
				numberLinePropertiesToRead = numberLines - 2;
			} else if (isV2()) {
				numberLinePropertiesToRead = numberLines - 4;
			} else {
				numberLinePropertiesToRead = numberLines;
			}
			
			return numberLinePropertiesToRead;
		}
		
		@Override
		public boolean hasNext() {
			try {
				// The line read here is kept in the field so that next can parse it.
				line = br.readLine();
				if (line != null) {
					return true;
				}
				else {
					return false;
				}
			} catch (IOException exception) {
				exception.printStackTrace();
			}
			
			// After a read error this reports false, so iteration ends.
			return false;
		}
		
		@Override
		public LineProperties next() {
			LineProperties lineProperties;
			
			if (isV1()) {
				lineProperties = new LineProperties(line);
			} else if (isV2()) {
				lineProperties = new LineProperties_V2(line);
				// In version 2, the bin size from the header replaces any value the row carried.
				lineProperties.binSize = binSize;
			} else {
				lineProperties = null;
			}
			
			lineCounter ++;
			
			// Rows are tallied per key only while the bin count is unknown; closeFile turns this
			// tally into numberBins.
			if (numberBins == -1) {
				// Store the record number bins for each channel
				Integer channelRecordNumBins = channelRecordNumberBins.get(lineProperties.cirKey);
				if (channelRecordNumBins == null) {
					channelRecordNumberBins.put(lineProperties.cirKey, 1);
				}
				else {
					channelRecordNumberBins.put(lineProperties.cirKey, channelRecordNumBins+1);
				}
			}
			
			return lineProperties;
		}
	}
	
	private final class LinePropertiesReaderBinary extends LinePropertiesReaderImpl implements Iterator<LineProperties> {
		
		private FileChannel fc;
		/**
		 * Absolute channel offset of the next record. Positional reads leave the channel's own
		 * position untouched, so this field alone tracks progress.
		 */
		private long filePos;
		private int linePropertiesSizeBytes;
		private int totalNumLineProperties;
		private int linePropertiesCounter;
		private ByteBuffer bBuffer;

		public LinePropertiesReaderBinary() throws IOException {
			
			initialise();
		}
		
		private void initialise() throws IOException {
			if (fc == null) {
				openFile();
				if (fc == null) {
					throw new IOException("The file could not be opened");
				}
			}
			
			readHeader();
			
			numberLinePropertiesToRead = numberLinePropertiesToRead();
		}
		
		/**
		 * Reads the first 100 bytes only to learn the version. The version-specific methods then
		 * read the same bytes again, work out the record count and leave filePos past the header.
		 */
		private void readHeader() throws IOException {
			
			try {
				filePos = 0;
				int headerSizeBytes = 100;
				ByteBuffer headerBuffer = ByteBuffer.allocate(headerSizeBytes);
				
				fc.read(headerBuffer, filePos);
			
				headerBuffer.rewind();
				
				extractHeaderVersionNumber(headerBuffer);
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (isV1()) {
				readHeader_V1();
			} else if (isV2()) {
				readHeader_V2();
			}
		}
		
		private void readHeader_V1() throws IOException {
			try {
				// The file is a 100-byte header followed by fixed-size records, and integer
				// division drops any partial trailing record. A 476-byte file holds (476 - 100) /
				// 188 = 2 records.
				int fileSizeBytes = (int) fc.size();
				linePropertiesSizeBytes = LineProperties.linePropertiesBufferSizeBytes();
				
				int headerSizeBytes = 100;
				
				int dataSizeBytes = fileSizeBytes - headerSizeBytes;
				
				totalNumLineProperties = dataSizeBytes / linePropertiesSizeBytes;
				linePropertiesCounter = 0;
				
				filePos = 0;
				ByteBuffer headerBuffer = ByteBuffer.allocate(headerSizeBytes);
				fc.read(headerBuffer, filePos);
				headerBuffer.rewind();
				
				extractHeaderVersionNumber(headerBuffer);
				
				filePos += headerSizeBytes;
				
				bBuffer = ByteBuffer.allocate(linePropertiesSizeBytes);
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		
		private void readHeader_V2() throws IOException {
			try {
				int fileSizeBytes = (int) fc.size();
				linePropertiesSizeBytes = LineProperties_V2.linePropertiesBufferSizeBytes();
				
				int headerSizeBytes = 100;
				
				// Version 2 stores two 4-byte ints after the 100-byte text header, so 108 header
				// bytes come before the first record.
				int dataSizeBytes = fileSizeBytes - headerSizeBytes;
				dataSizeBytes -= Integer.SIZE/8;  // The number of bins per channel
				dataSizeBytes -= Integer.SIZE/8;  // The bin size
				
				totalNumLineProperties = dataSizeBytes / linePropertiesSizeBytes;
				linePropertiesCounter = 0;
				
				filePos = 0;
				ByteBuffer headerBuffer = ByteBuffer.allocate(headerSizeBytes);
				fc.read(headerBuffer, filePos);
				headerBuffer.rewind();
				
				extractHeaderVersionNumber(headerBuffer);
				
				filePos += headerSizeBytes;
	
				// Number of bins per channel
				ByteBuffer intBuffer = ByteBuffer.allocate(Integer.SIZE/8);
			
				// Positional read of the 4-byte bin count directly after the text header. The
				// buffer is rewound before decoding so that asIntBuffer sees all four bytes.
				fc.read(intBuffer, filePos);
				
				intBuffer.rewind();
	
				numberBins = intBuffer.asIntBuffer().get();
	
				filePos += Integer.SIZE/8;
	
				// Bin size
				intBuffer.rewind();
	
				// The same buffer is reused for the bin size, which is why it is rewound before
				// this read as well.
				fc.read(intBuffer, filePos);
				
				intBuffer.rewind();
	
				binSize = intBuffer.asIntBuffer().get();
	
				filePos += Integer.SIZE/8;

				// Allocated once here and refilled by each call to next.
				bBuffer = ByteBuffer.allocate(linePropertiesSizeBytes);
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		
		/**
		 * Takes exactly 100 bytes from the buffer's current position and trims surrounding
		 * whitespace. The same text then goes to both header parsers.
		 */
		private void extractHeaderVersionNumber(ByteBuffer headerBuffer) {
			int sizeBytes = 100;
			byte[] headerBytes = new byte[sizeBytes];
			
			headerBuffer.get(headerBytes, 0, sizeBytes);
			
			String header = new String(headerBytes, 0, sizeBytes);
			header = header.trim();  // Remove any white space characters such as "\n"
			

			extractHeaderVersion(header);
			extractHeaderColumnsLabels(header);
		}
		
		
		@Override
		public void openFile() {
			try {
				RandomAccessFile raf = new RandomAccessFile(file, "r");
				fc = raf.getChannel();
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		
		@Override
		public void closeFile() {
			try {
				fc.close();
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}

		@Override
		public int numberLinePropertiesRead() {
			int numberLinePropertiesRead;
			numberLinePropertiesRead = linePropertiesCounter + 1 - 1;
			return numberLinePropertiesRead;
		}

		@Override
		public int numberLinePropertiesToRead() {
			return totalNumLineProperties;
		}

		@Override
		public boolean hasNext() {
			// The result depends only on the counter and the total computed from the file size.
			// Unlike the text reader, it can be called repeatedly without consuming data.
			if (linePropertiesCounter < totalNumLineProperties) {
				return true;
			}
			else {
				return false;
			}
		}

		@Override
		public LineProperties next() {
			LineProperties lineProperties = null;
 
			try {
				// Rewinding before the read makes it fill the whole buffer from index 0. Rewinding
				// after lets the LineProperties constructor start at the record's first byte.
				bBuffer.rewind();
				fc.read(bBuffer, filePos);
				bBuffer.rewind();
				
				filePos += linePropertiesSizeBytes;
				
				if (isV1()) {
					lineProperties = new LineProperties(bBuffer);
				} else if (isV2()) {
					lineProperties = new LineProperties_V2(bBuffer);
					lineProperties.binSize = binSize;
				} else {
					lineProperties = null;
				}
				
				linePropertiesCounter ++;
			} catch (IOException exception) {
				// Read failures are rethrown unchecked because Iterator.next cannot throw
				// IOException.
				throw new UncheckedIOException(exception);
			}
				  
			return lineProperties;
		}
	}
}
