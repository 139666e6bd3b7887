/*
 * Accumulates statistics over one span of record numbers for a channel, from startRecNo to
 * endRecNo inclusive, where an endRecNo of -1 marks a bin with no records yet. addValue feeds a
 * live QStatistics and moves endRecNo on until binSize records are reached. The readers such as
 * min and mean check the shared CacheStats singleton: while it reports adding values they read the
 * live statistics, otherwise the StatsProperties snapshot, which stats() refreshes in place. Bins
 * can be compared, merged by combine, and written as text lines or fixed-size binary buffers in
 * format "1.0" or "2.0".
 */
package utils.stats;

import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.Utilities;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/*
A bin of points along a waveform (actually along the record numbers indexing into the waveform).
 */

public class StatsBin implements Comparator<StatsBin> {
	
	/**
	 * Shared, not copied, by the copy constructor; its dt sets the integration step and its cirKey
	 * heads every serialised line.
	 */
	protected ChannelRecord channelRecord;
	protected long startRecNo;
	protected long endRecNo;
	/**
	 * Maximum span in records; only the copy constructor sets it, so it is 0 until setBinSize is
	 * called.
	 */
	protected int binSize;
	
	protected QStatistics statistics;
	/**
	 * Snapshot read when values are not being added; stats(), clear and combine keep it in step
	 * with statistics.
	 */
	protected StatsProperties statsProperties;

	public StatsBin(ChannelRecord channelRecord) {
		this(channelRecord, 0, -1);
	}

	public StatsBin(ChannelRecord channelRecord, long startRecNo, long endRecNo) {
		this.channelRecord = channelRecord;
		this.startRecNo = startRecNo;
		this.endRecNo = endRecNo;
		double dt_S = 0.;
		// A null channel record leaves the integration step at 0.
		if (channelRecord != null) dt_S = channelRecord.getDt_S();
		statistics = new QStatistics(dt_S, true);
		statsProperties = new StatsProperties();
	}

	public StatsBin(StatsBin object) {
		this.channelRecord = object.channelRecord;
		this.startRecNo = object.startRecNo;
		this.endRecNo = object.endRecNo;
		this.binSize = object.binSize;
		// Both statistics holders are copied, so adding to the copy leaves the source bin
		// unchanged.
		this.statistics = new QStatistics(object.statistics);
		this.statsProperties = new StatsProperties(object.statsProperties);
	}
	
	public long getStartRecNo() {
		return startRecNo;
	}

	public void setStartRecNo(long startRecNo) {
		this.startRecNo = startRecNo;
	}

	public long getEndRecNo() {
		return endRecNo;
	}

	public void setEndRecNo(long endRecNo) {
		this.endRecNo = endRecNo;
	}

	public void setStartEndRecNos(long startRecNo, long endRecNo) {
		this.startRecNo = startRecNo;
		this.endRecNo = endRecNo;
	}

	public int getBinSize() {
		return binSize;
	}

	public void setBinSize(int binSize) {
		this.binSize = binSize;
	}

	public QStatistics getStatistics() {
		return statistics;
	}

	public void clear() {
		statistics.clear();
		statsProperties.clear();
	}
	
	/**
	 * Every call counts one record, even for NaN or infinite values, which are kept out of the
	 * statistics while endRecNo still moves on. The first call sets endRecNo to startRecNo, later
	 * calls add 1, then the end is clamped to startRecNo + binSize - 1. With startRecNo 100 and
	 * binSize 4, four calls give 100, 101, 102, 103, and a fifth leaves 103. With binSize still 0
	 * the clamp sets endRecNo to startRecNo - 1, so numberRecords reports 0.
	 */
	public boolean addValue(double value) {
		if (Double.isFinite(value)) statistics.addValue(value);
		if (endRecNo == -1) endRecNo = startRecNo;
		else endRecNo += 1;
		long numRecords = numberRecords();
		if (numRecords >= binSize) endRecNo = startRecNo + binSize -  1;
		return true;
	}
	
	public boolean addValues(double[] values) {
		return addValues(values, values.length);
	}
	
	/**
	 * Reads only the first numValues entries; returns false when numValues is 0, otherwise the
	 * last addValue result.
	 */
	public boolean addValues(double[] values, int numValues) {
		boolean added = false;
		for (int i =0; i < numValues; i++) {
			added = addValue(values[i]);
		}
		return added;
	}
	
	public boolean addValue(long recNo, double value, boolean endMarker) {
		return false;
	}
	
	/**
	 * Equal bounds give 0. If either bin has no records, only starts are compared. Otherwise a bin
	 * lying wholly inside the other also gives 0, e.g. 10..20 against 0..99, while 10..20 against
	 * 15..30 gives -1 by start. Remaining pairs order by start, then by end.
	 */
	@Override
	public int compare(StatsBin bin1, StatsBin bin2) {
		if ((bin1.startRecNo == bin2.startRecNo) && (bin1.endRecNo == bin2.endRecNo)) return 0;
		if ((bin1.endRecNo == -1) || (bin2.endRecNo == -1)) {
			if (bin1.startRecNo < bin2.startRecNo) return -1;
			else if (bin1.startRecNo > bin2.startRecNo) return 1;
			return 0;
		}
		if ((bin1.startRecNo >= bin2.startRecNo) && (bin1.endRecNo <= bin2.endRecNo)) return 0;
		if ((bin2.startRecNo >= bin1.startRecNo) && (bin2.endRecNo <= bin1.endRecNo)) return 0;
		if (bin1.startRecNo < bin2.startRecNo) return -1;
		else if (bin1.startRecNo > bin2.startRecNo) return 1;
		if (bin1.endRecNo < bin2.endRecNo) return -1;
		else if (bin1.endRecNo > bin2.endRecNo) return 1;
		return 0;
	}
	
	/**
	 * Both ends count: 100..103 is 4 records, and the -1 marker gives 0.
	 */
	public long numberRecords() {
		long numRecords;
		if (endRecNo == -1) numRecords = 0;
		else numRecords = endRecNo - startRecNo + 1;
		return numRecords;
	}
	
	/**
	 * The long count is cast to int first; a bin widened by combine past binSize gives a negative
	 * result.
	 */
	public int remainingRecords() {
		return binSize - (int) numberRecords();
	}
	
	public long endRecNoMax() {
		return startRecNo + binSize - 1;
	}
	
	public boolean isEmpty() {
		long numRecords = numberRecords();
		if (numRecords == 0) return true;
		else return false;
	}
	
	/**
	 * A binSize of 0 makes every bin, even an empty one, full.
	 */
	public boolean isFull() {
		if (numberRecords() >= binSize) return true;
		else return false;
	}
	
	/**
	 * Each reader picks its source from CacheStats at call time, so once adding stops it returns
	 * whatever the snapshot last held.
	 */
	public long count() {
		if (CacheStats.getInstance().isAddingValues()) return statistics.count();
		else return statsProperties.count;
	}
	
	public double min() { 
		if (CacheStats.getInstance().isAddingValues()) return statistics.min();
		else return statsProperties.min;
	}
	
	public double max() { 
		if (CacheStats.getInstance().isAddingValues()) return statistics.max();
		else return statsProperties.max;
	}
	
	public double mean() {
		if (CacheStats.getInstance().isAddingValues()) return statistics.mean();
		else return statsProperties.mean;
	}
	
	public double rms() { 
		if (CacheStats.getInstance().isAddingValues()) return statistics.rms();
		else return statsProperties.rms;
	}
	
	public double sum() {
		if (CacheStats.getInstance().isAddingValues()) return statistics.sum();
		else return statsProperties.sum;
	}
	
	public double sumSqs() {
		if (CacheStats.getInstance().isAddingValues()) return statistics.sumSqs();
		else return statsProperties.sumSqs;
	}


	public double integral() { 
		if (CacheStats.getInstance().isAddingValues()) return statistics.integral();
		else return statsProperties.integral;
	}

	/**
	 * Returns the bin's own snapshot, not a copy, so callers holding it see later refreshes.
	 */
	public StatsProperties stats() { 
		StatsProperties statsProps = statsProperties;
		if (CacheStats.getInstance().isAddingValues()) {
			statsProps.count = count();
			statsProps.min = min();
			statsProps.max = max();
			statsProps.mean = mean();
			statsProps.rms = rms();
			statsProps.sum = sum();
			statsProps.sumSqs = sumSqs();
			statsProps.integral = integral();
		}
		return statsProps;
	}

	public StatsProperties getStatsProperties() {
		return statsProperties; 
	}
	
	public boolean isSame(StatsBin bin) {
		return this.equals(bin);
	}
	
	/**
	 * Both ends inclusive; with the -1 marker and a non-negative start, no record number is in the
	 * bin.
	 */
	public boolean isInBin(long recNo) {
		if ((recNo >= startRecNo) && (recNo <= endRecNo)) return true;
		else return false;
	}
	
	/**
	 * True when bin and range share at least one record number, ends inclusive: bin 10..20
	 * overlaps range 20..30 at 20, but not range 21..30.
	 */
	public boolean isInRange(Range range) {
		// this bin and the requested range don't overlap at all
		long rangeStartNo = range.getStart();
		long rangeEndNo = range.getEnd();
		if ((startRecNo < rangeStartNo) && (endRecNo < rangeStartNo)) return false;
		if ((startRecNo > rangeEndNo) && (endRecNo > rangeEndNo)) return false;

		//this bin contains requested range
		if ((startRecNo <= rangeStartNo) && (endRecNo >= rangeEndNo)) return true;
		//else the requested range contains this bin
		if ((startRecNo >= rangeStartNo) && (endRecNo <= rangeEndNo)) return true;
		
		//else there is some sort of overlap
		if ((startRecNo <= rangeStartNo) && (endRecNo >= rangeStartNo)) return true;
		if ((startRecNo >= rangeStartNo) && (startRecNo <= rangeEndNo) && (endRecNo >= rangeEndNo)) return true;
		
		return false;
	}
	
	/**
	 * Hash and equality use only the bounds, so a bin in a hash collection keeps its identity only
	 * while setters, addValue and combine leave its bounds alone.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(endRecNo, startRecNo);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		StatsBin other = (StatsBin) obj;
		return ((endRecNo == other.endRecNo) && (startRecNo == other.startRecNo));
	}

	/**
	 * Returns null for any version other than "1.0" or "2.0".
	 */
	private String fileStatsBinLine(String versionNumber) {
		String s = null;
		if (versionNumber.equals("1.0")) s = fileStatsBinLine_V1();
		else if (versionNumber.equals("2.0")) s = fileStatsBinLine_V2();
		return s;
	}
	
	/**
	 * Comma-separated cirKey, startRecNo, endRecNo, binSize, count, min, max, mean, rms, sum,
	 * sumSqs, integral, with statistics read through the same source switch as min().
	 */
	private String fileStatsBinLine_V1() {
		StringBuilder sb = new StringBuilder();
		
		String cirKey = channelRecord.cirKey();
		sb.append(cirKey);
		sb.append(",");
		sb.append(startRecNo);
		sb.append(",");
		sb.append(endRecNo);
		
		sb.append(",");
		sb.append(binSize);
		
		sb.append(",");
		sb.append(count());
		sb.append(",");

		sb.append(min());
		sb.append(",");
		sb.append(max());
		sb.append(",");

		sb.append(mean());
		sb.append(",");
		sb.append(rms());
		sb.append(",");

		sb.append(sum());
		sb.append(",");

		sb.append(sumSqs());
		sb.append(",");

		sb.append(integral());
		
		return sb.toString();
	}

	
	/**
	 * Version 2.0 keeps only cirKey, the bounds, min and max.
	 */
	private String fileStatsBinLine_V2() {
		StringBuilder sb = new StringBuilder();
		String cirKey = channelRecord.cirKey();
		sb.append(cirKey);
		sb.append(",");
		sb.append(startRecNo);
		sb.append(",");
		sb.append(endRecNo);
		
		sb.append(",");
		sb.append(min());
		sb.append(",");
		sb.append(max());
		
		return sb.toString();
	}

	private ByteBuffer fileStatsBinBuffer(String versionNumber) {
		ByteBuffer bBuffer = null;
		if (versionNumber.equals("1.0")) bBuffer = fileStatsBinBuffer_V1();
		else if (versionNumber.equals("2.0")) bBuffer = fileStatsBinBuffer_V2();
		return bBuffer;
	}

	private ByteBuffer fileStatsBinBuffer_V1() {
		String cirKey = channelRecord.cirKey();

		// The key fills a 100-character field and its unpadded length follows as an int so a
		// reader can trim the padding; getBytes uses the platform default charset.
		String cirKeyPadded = Utilities.padRight(cirKey, 100, ' ');
		ByteBuffer cirKeyBuffer = ByteBuffer.wrap(cirKeyPadded.getBytes());
		int cirKeyLength = cirKey.length();
		
		StatsProperties statsProperties = stats();
		
		// The size comes from LineProperties, which must leave room for every field written here
		// or put throws BufferOverflowException.
		int sizeBytes = LineProperties.linePropertiesBufferSizeBytes();
		ByteBuffer bBuffer = ByteBuffer.allocate(sizeBytes);

		bBuffer.put(cirKeyBuffer);
		bBuffer.putInt(cirKeyLength);
		bBuffer.putLong(startRecNo);
		bBuffer.putLong(endRecNo);
		bBuffer.putInt(binSize);
		
		bBuffer.putLong(statsProperties.count);
		bBuffer.putDouble(statsProperties.min);
		bBuffer.putDouble(statsProperties.max);
		bBuffer.putDouble(statsProperties.mean);
		bBuffer.putDouble(statsProperties.rms);
		bBuffer.putDouble(statsProperties.sum);
		bBuffer.putDouble(statsProperties.sumSqs);
		bBuffer.putDouble(statsProperties.integral);
		
		// Rewound to position 0 with the limit at capacity, so any unused tail is included.
		bBuffer.rewind();
		return bBuffer;
	}

	/**
	 * Padded key, key length, bounds, min and max, sized by LineProperties_V2.
	 */
	private ByteBuffer fileStatsBinBuffer_V2() {
		String cirKey = channelRecord.cirKey();
		
		String cirKeyPadded = Utilities.padRight(cirKey, 100, ' ');
		ByteBuffer cirKeyBuffer = ByteBuffer.wrap(cirKeyPadded.getBytes());
		int cirKeyLength = cirKey.length();
		
		StatsProperties statsProperties = stats();
		
		int sizeBytes = LineProperties_V2.linePropertiesBufferSizeBytes();
		ByteBuffer bBuffer = ByteBuffer.allocate(sizeBytes);

		bBuffer.put(cirKeyBuffer);
		bBuffer.putInt(cirKeyLength);
		bBuffer.putLong(startRecNo);
		bBuffer.putLong(endRecNo);
				
		bBuffer.putDouble(statsProperties.min);
		bBuffer.putDouble(statsProperties.max);
		
		bBuffer.rewind();
		return bBuffer;
	}
	
	public List<String> fileStatsBinLines(String versionNumber) {
		List<String> lines = new ArrayList<>();
		lines.add(fileStatsBinLine(versionNumber));
		return lines;
	}
	
	public List<ByteBuffer> fileStatsBinBuffers(String versionNumber) {
		List<ByteBuffer> lines = new ArrayList<>();
		lines.add(fileStatsBinBuffer(versionNumber));
		return lines;
	}

	/**
	 * The bounds widen to cover both bins, absorbing any gap between them; binSize is left
	 * unchanged.
	 */
	public void combine(StatsBin statsBin) {
		/* statsBin MUST be next in line to the currentStatsBin, so that the startRec Nos, 
		 * and endRecNo are appropriate, but don't assume so
		 */
		startRecNo = Math.min(startRecNo, statsBin.startRecNo);
		endRecNo = Math.max(endRecNo, statsBin.endRecNo);
		statistics.combine(statsBin.statistics);
		statsProperties.combine(statsBin.statsProperties);
	}

}
