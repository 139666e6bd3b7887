/*
 * Writes per-channel statistics as either text lines or a packed binary layout. The outer class
 * picks a text or binary inner implementation at construction, and that implementation opens the
 * file straight away. The public methods then delegate to it, while it reads the outer file,
 * version, bin values, channel map and timeline flag. The usual order is writeHeader then
 * writeData, or write for both together. Alternatively, call writeHeader and then
 * writeChannelRecord once per record. Finish with closeFile.
 */
package utils.stats;

import com.elsano.qc.utils.Utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LinePropertiesWriter extends LinePropertiesReaderWriter {

	
	private LinePropertiesWriterImpl writer;
	/**
	 * Only entries whose isTimelineStats() equals isTimeline are written by writeData and write.
	 */
	private Map<String, ChannelRecord> channelStats;
	private boolean isTimeline;

	
	/**
	 * The bin count and size come from the first entry of channelStats, so the map must not be
	 * empty. On an empty map, iterator().next() throws NoSuchElementException.
	 */
	public LinePropertiesWriter(File file, boolean isTextFile, 
			Map<String, ChannelRecord> channelStats, boolean isTimeline) 
			throws IOException {
		// super must run before the inner writer is built, because the inner constructor opens the
		// outer file field.
		super(file, isTextFile); 
		
		if (isTextFile) {
			writer = new LinePropertiesWriterText();
		} else {
			writer = new LinePropertiesWriterBinary();
		}
		// The inner writer keeps its own copy of the version, which it uses in header text and
		// record formatting. isV1 and isV2 read the outer copy. This copy starts as the outer
		// default "1.0".
		writer.versionNumber = this.versionNumber;
		
		this.channelStats = channelStats;
		this.isTimeline = isTimeline;
		
		ChannelRecord chRec0 = channelStats.entrySet().iterator().next().getValue();
		this.numberBins = chRec0.getBins().numberBins();
		this.binSize = chRec0.getBinSize();
	}
	
	public LinePropertiesWriter(File file, boolean isTextFile, 
			Map<String, ChannelRecord> channelStats, 
			int numberBins, int binSize, boolean isTimeline) 
			throws IOException {
		super(file, isTextFile); 
		
		if (isTextFile) {
			writer = new LinePropertiesWriterText();
		} else {
			writer = new LinePropertiesWriterBinary();
		}
		writer.versionNumber = this.versionNumber;
		
		this.channelStats = channelStats;
		this.isTimeline = isTimeline;
		
		this.numberBins = numberBins;
		this.binSize = binSize;
	}
	
	
	public void openFile() {
		writer.openFile();
	}
	
	public void closeFile() {
		if (writer != null) {
			writer.closeFile();
		}
	}

	@Override
	public String getVersionNumber() {
		return writer.getVersionNumber();
	}
	
	/**
	 * Updates both copies so that the version checks and the written header agree.
	 */
	@Override
	public void setVersionNumber(String versionNumber) {
		this.versionNumber = versionNumber;
		writer.versionNumber = versionNumber;
	}
	
	public int numberLinePropertiesWritten() {
		return writer.numberLinePropertiesWritten();
	}
	
	public boolean writeHeader() throws IOException {
		return writer.writeHeader();
	}
	
	public boolean writeData() throws IOException {
		return writer.writeData();
	}
	
	public boolean write() throws IOException {
		return writer.write();
	}
	
	public boolean writeChannelRecord(ChannelRecord chRecord) throws IOException {
		return writer.writeChannelRecord(chRecord);
	}
	
	
	private abstract class LinePropertiesWriterImpl {
		protected String versionNumber;
		
		public LinePropertiesWriterImpl() {
			versionNumber = null;
		}
		
		public String getVersionNumber() {
			return versionNumber;
		}
		
		public abstract void openFile();
		public abstract void closeFile();
		
		public abstract int numberLinePropertiesWritten();
		
		public abstract boolean writeHeader() throws IOException;
		public abstract boolean writeData() throws IOException;
		public abstract boolean write() throws IOException;
		public abstract boolean writeChannelRecord(ChannelRecord chRecord)
				throws IOException;
	}
	
	
	/**
	 * Appends text: a version line, optional bin lines, a label line, then one line per record
	 * from fileStatsBinsLines.
	 */
	private final class LinePropertiesWriterText extends LinePropertiesWriterImpl {

		private BufferedWriter bw;
		/**
		 * Counts only the header lines written since the last writeHeader call.
		 */
		private int lineCounter;
		
		public LinePropertiesWriterText() throws IOException {
			super();
			lineCounter = 0;
			initialise();
			if (bw == null) {
				throw new IOException("Cannot open file: " + file);
			}
		}
		
		
		/**
		 * A failed open leaves bw null, and the constructor turns that into an IOException.
		 */
		private void initialise() throws IOException {
			if (bw != null) {
				// ok
			} else {
				openFile();
			}
		}
		
		
		@Override
		public void openFile() {
			if (bw != null) {
				return;
			}
			
			try {
				// On failure bw stays null; at construction this is reported as an
				// IOException.
				bw = new BufferedWriter(new FileWriter(file, true));
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		
		@Override
		public void closeFile() {
			try {
				bw.flush();
				bw.close();
				// Clearing bw lets a later openFile create a new writer, since openFile returns
				// early while bw is set.
				bw = null;
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		
		
		
		@Override
		public int numberLinePropertiesWritten() {
			int numberLinePropertiesWritten;
			
			if (isV1()) {
				// Subtracts the header lines counted by writeHeader: 2 for V1 and 4 for V2. The +1
				// and -1 cancel.
				numberLinePropertiesWritten = lineCounter - 2 + 1 - 1;
			} else if (isV2()) {
				numberLinePropertiesWritten = lineCounter - 4 + 1 - 1;
			} else {
				numberLinePropertiesWritten = -1;
			}
			
			return numberLinePropertiesWritten;
		}
		
		
		@Override
		public boolean writeHeader() {
			if (isV1()) {
				writeHeader_V1();
			} else if (isV2()) {
				writeHeader_V2();
			}
			
			return true;
		}
		
		private void writeHeader_V1() {
			lineCounter = 0;
			
			try {
				String versionNumberStr = "Version=" + "\"" + versionNumber + "\"";
				bw.write(versionNumberStr);
				bw.newLine();
				lineCounter++;
				
				String labels = columnLabels();
				bw.write(labels);
				bw.newLine();
				lineCounter++;
				
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		
		private void writeHeader_V2() {
			lineCounter = 0;
			
			try {
				String versionNumberStr = "Version=" + "\"" + versionNumber + "\"";
				bw.write(versionNumberStr);
				bw.newLine();
				lineCounter++;
				
				// V2 headers carry the bin values as "numberBins=N" and "binSize=N" lines. These
				// are the forms extractHeaderNumberBins and extractHeaderBinSize parse back.
				String numberBinsStr = "numberBins=" + numberBins;
				bw.write(numberBinsStr);
				bw.newLine();
				lineCounter++;
				
				String binSizeStr = "binSize=" + binSize;
				bw.write(binSizeStr);
				bw.newLine();
				lineCounter++;

				String labels = columnLabels();
				bw.write(labels);
				bw.newLine();
				lineCounter++;
				
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		
		
		@Override
		public boolean writeData() throws IOException {
			for (Iterator<Map.Entry<String, ChannelRecord>> it = channelStats.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, ChannelRecord> entry = it.next();
				
				ChannelRecord chStats = entry.getValue();
				// Includes a channel only when its timeline flag equals this writer's flag, so
				// timeline and non-timeline statistics go to separate files.
				if (	(chStats.isTimelineStats() && isTimeline)
						|| (!chStats.isTimelineStats() && !isTimeline)) {
					List<String> chLines = chStats.fileStatsBinsLines(versionNumber);
					for (int i = 0; i < chLines.size(); i++) {
						String chLine = chLines.get(i);
						bw.write(chLine);
						bw.newLine();
					}
				}
			}
			
			return true;
		}
		
		
		@Override
		public boolean write() throws IOException {
			writeHeader();
			writeData();
			
			return true;
		}
		
		@Override
		public boolean writeChannelRecord(ChannelRecord chRecord) {
			// Flushes after each record so its lines reach the file without waiting for closeFile.
			// A write error returns false instead of throwing.
			try {
				List<String> chLines = chRecord.fileStatsBinsLines(versionNumber);
				for (int i = 0; i < chLines.size(); i++) {
					String chLine = chLines.get(i);
					if (bw != null) {
						bw.write(chLine);
						bw.newLine();
					}
				}
				
				if (bw != null) {
					bw.flush();
				}
				
				return true;
				
			} catch (IOException exception) {
				return false;
			}
		}

		
	}
	
	
	
	/**
	 * Writes a fixed binary layout. A 100-byte space-padded text header comes first, then two ints
	 * for V2, then each channel's record buffer back to back.
	 */
	private final class LinePropertiesWriterBinary extends LinePropertiesWriterImpl {
		
		private FileChannel fc;
		private int linePropertiesCounter;
		
		
		public LinePropertiesWriterBinary() throws IOException {
			super();
			initialise();
			if (fc == null) {
				throw new IOException("Cannot open file: " + file);
			}
		}
		
		private void initialise() {
			if (fc != null) {
				// ok
			} else {
				openFile();
			}
		}
		
		private String headerString() {
			String headerString;
			
			if (isV1()) {
				headerString = headerString_V1();
			} else if (isV2()) {
				headerString = headerString_V2();
			} else {
				headerString = null;
			}
			
			return headerString;
		}
		
		private String headerString_V1() {
			StringBuilder sb = new StringBuilder();
			sb.append("Version=").append("\"").append(versionNumber).append("\"");
			sb.append("\n");
			sb.append("cirKey,startRecNo,endRecNo,binSize,count,min,max,mean,rms,sum,sumSqs,integral");
			
			return sb.toString();
		}
		
		private String headerString_V2() {
			StringBuilder sb = new StringBuilder();
			sb.append("Version=").append("\"").append(versionNumber).append("\"");
			sb.append("\n");
			sb.append("cirKey,startRecNo,endRecNo,,min,max");
			
			return sb.toString();
		}
		
		private ByteBuffer headerBuffer() {
			String header = headerString();
			
			// fixed-size header block, padded with spaces
			int sizeBytes = 100;
			String headerPadded = Utilities.padRight(header, sizeBytes, ' ');
			ByteBuffer headerBuffer = ByteBuffer.wrap(headerPadded.getBytes());
			ByteBuffer buffer = ByteBuffer.allocate(sizeBytes);
			buffer.put(headerBuffer);
			
			// Rewinding sets the position back to 0, so the caller's put or write reads all 100
			// bytes.
			buffer.rewind();
			
			return buffer;
		}

		

		@Override
		public void openFile() {
			try {
				// Mode "rw" with setLength(0) empties any existing file, unlike the text writer,
				// which appends.
				RandomAccessFile raf = new RandomAccessFile(file, "rw");
				raf.setLength(0);
				fc = raf.getChannel();
			
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		
		@Override
		public void closeFile() {
			try {
				fc.close();
				fc = null;
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		
		
	
		
		@Override
		public int numberLinePropertiesWritten() {
			int numberLinePropertiesWritten;
			
			if (isV1()) {
				numberLinePropertiesWritten = linePropertiesCounter + 1 - 1;
			} else if (isV2()) {
				numberLinePropertiesWritten = linePropertiesCounter + 1 - 1;
			} else {
				numberLinePropertiesWritten = -1;
			}
			
			return numberLinePropertiesWritten;
		}
		
		
		@Override
		public boolean writeHeader() throws IOException {
			ByteBuffer headerBuffer = headerBuffer();
			int totalBufferSize = 0;
			
			// header
			totalBufferSize += headerBuffer.capacity();
			
			// Size for V1 is 100 bytes. V2 is 108, adding two 4-byte ints.
			if (isV1()) {
				// ok
			} else if (isV2()) {
				totalBufferSize += 4;	// numberBins
				totalBufferSize += 4;	// binSize
			}
			
			ByteBuffer totalBuffer = ByteBuffer.allocate(totalBufferSize);
			totalBuffer.put(headerBuffer);
			
			if (isV1()) {
				// ok
			} else if (isV2()) {
				// numberBins, binSize
				totalBuffer.putInt(numberBins);
				totalBuffer.putInt(binSize);
			}
			
			// rewind and write
			totalBuffer.rewind();
			fc.write(totalBuffer);
			
			return true;
		}
		
		@Override
		public boolean writeData() throws IOException {
			List<ByteBuffer> channelStatsBuffers = new ArrayList<ByteBuffer>();
			
			for (Iterator<Map.Entry<String, ChannelRecord>> it = channelStats.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, ChannelRecord> entry = it.next();
			
				ChannelRecord chStats = entry.getValue();
				if (	(chStats.isTimelineStats() && isTimeline)
						|| (!chStats.isTimelineStats() && !isTimeline)) {
					ByteBuffer chBuffer = chStats.fileStatsBinBuffer(versionNumber);
					if (chBuffer != null) {
						channelStatsBuffers.add(chBuffer);
					}
				}
			}
			
			int totalBufferSize = 0;

			for (int i = 0; i < channelStatsBuffers.size(); i++) {
				ByteBuffer bBuffer = channelStatsBuffers.get(i);
				// Each buffer is sized by its capacity. The later put copies from that buffer's
				// position to its limit, so buffers are expected to be rewound and full.
				int bBufferSize = bBuffer.capacity();
				totalBufferSize += bBufferSize;
			}
			
			ByteBuffer totalBuffer = ByteBuffer.allocate(totalBufferSize);
			
			// data of all channels
			for (int i = 0; i < channelStatsBuffers.size(); i++) {
				ByteBuffer bBuffer = channelStatsBuffers.get(i);
				totalBuffer.put(bBuffer);
			}
			
			// write
			totalBuffer.rewind();
			fc.write(totalBuffer);
			
			return true;
		}

		
		@Override
		public boolean write() {
			try {
				ByteBuffer headerBuffer = headerBuffer();
				List<ByteBuffer> channelStatsBuffers = new ArrayList<ByteBuffer>();
				for (Iterator<Map.Entry<String, ChannelRecord>> it = channelStats.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, ChannelRecord> entry = it.next();
					
					ChannelRecord chStats = entry.getValue();
					if (	(chStats.isTimelineStats() && isTimeline)
							|| (!chStats.isTimelineStats() && !isTimeline)) {
						ByteBuffer chBuffer = chStats.fileStatsBinBuffer(versionNumber);
						if (chBuffer != null) {
							channelStatsBuffers.add(chBuffer);
						}
					}
				}
				
				int totalBufferSize = 0;
				
				// header
				totalBufferSize += headerBuffer.capacity();
				
				if (isV1()) {
					// ok
				} else if (isV2()) {
					totalBufferSize += 4;
					totalBufferSize += 4;
				}

				for (int i = 0; i < channelStatsBuffers.size(); i++) {
					ByteBuffer bBuffer = channelStatsBuffers.get(i);
					int bBufferSize = bBuffer.capacity();
					totalBufferSize += bBufferSize;
				}
				
				ByteBuffer totalBuffer = ByteBuffer.allocate(totalBufferSize);
				totalBuffer.put(headerBuffer);
				
				if (isV1()) {
					// ok
				} else if (isV2()) {
					totalBuffer.putInt(numberBins);
					totalBuffer.putInt(binSize);
				}
				
				for (int i = 0; i < channelStatsBuffers.size(); i++) {
					ByteBuffer bBuffer = channelStatsBuffers.get(i);
					totalBuffer.put(bBuffer);
				}
				
				// write
				totalBuffer.rewind();
				fc.write(totalBuffer);
				
				return true;
			
			} catch (FileNotFoundException exception) {
				exception.printStackTrace();
				return false;
			
			} catch (IOException exception) {
				exception.printStackTrace();
				return false;
			}
		}
		
		@Override
		public boolean writeChannelRecord(ChannelRecord chRecord) throws IOException {
			ByteBuffer chBuffer = chRecord.fileStatsBinBuffer(versionNumber);
			
			if (chBuffer != null) {
				// Rewinds so the whole record is written even if the buffer was read before. A
				// null buffer writes nothing and still returns true.
				chBuffer.rewind();
				fc.write(chBuffer);
				
				return true;
			} else {
				return true;
			}
		}

	}	// LinePropertiesWriterBinary
	
}
