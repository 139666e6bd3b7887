package utils.stats;

import com.elsano.qc.utils.Interval;
import com.elsano.qc.utils.Utilities;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 *
 * A Bin which tracks values over a sorted set of record intervals.
 * Each interval stores the record numbers and values at its two ends; neighbouring
 * values which are the same within a tolerance are coalesced into one interval.
 *
 */
public class SparseStatsBin extends StatsBin {

    /**
     *  For deciding whether values are the same
     */
    private double tolerance;
    
    /**
     *  The ranges of records held by the bin, sorted by record number.
     */
    private SortedSet<SparseBinInterval> intervals; 

    public SparseStatsBin(ChannelRecord cRecord) {
        super(cRecord);
        tolerance = 0.001;
        intervals = new TreeSet<SparseBinInterval>(new SparseBinInterval(this));
    }

    public SparseStatsBin(ChannelRecord cRecord, long startRecNo, long endRecNo) {
        super(cRecord, startRecNo, endRecNo);
        tolerance = 0.001;
        intervals = new TreeSet<SparseBinInterval>(new SparseBinInterval(this));
    }

    /** 
     * Creates a shallow copy, except deep copy of the SparseBinInterval's.
     * @param sourceBin Source sparse bin to copy.
     */
    public SparseStatsBin(SparseStatsBin sourceBin) {
        super(sourceBin);
        
        // The copy's intervals are ordered by a comparator bound to this new bin rather than the
        // source bin.
        intervals = new TreeSet<SparseBinInterval>(new SparseBinInterval(this));
        Iterator<SparseBinInterval> it = sourceBin.intervals.iterator();
        while (it.hasNext()) {
            SparseBinInterval interval = it.next();
            SparseBinInterval intervalCopy = new SparseBinInterval(interval);
            intervals.add(intervalCopy);
        }
        
        // The tolerance is copied last; the interval copies do not use it while being added.
        tolerance = sourceBin.tolerance;
    }
    
    /**
     * 
     * Adds a value to the bin at a given record number.  Both the value and if it is an end marker
     * is provided.  An end marker adds no new interval; it only extends the max record number of
     * the interval it falls in (or of the last interval).
     * 
     * When the new value is the same as the values at the neighbouring interval ends, the intervals
     * are coalesced into one contiguous interval range.
     * 
     * @param recNo Record number of the new value.
     * @param value New value to add to the bin.
     * @param isEndMarker If true, treats the record as an end marker.
     * @return Always true.
     */
    @Override
    public boolean addValue(long recNo, double value, boolean isEndMarker) {
        final int numberIntervals = numberIntervals();
        final boolean isFiniteValue = !isEndMarker;
        
        if (numberIntervals == 0) {
            if (isFiniteValue) {
                // add initial interval
                final long minRecNo = recNo;
                // The first interval runs from recNo to the last record of the bin, startRecNo +
                // binSize - 1; for example, startRecNo 100 and binSize 50 give a max record of
                // 149.
                final long maxRecNo = startRecNo + binSize - 1;
                final double minValue = value;
                final double maxValue = value;
                final SparseBinInterval interval = new SparseBinInterval(this, minRecNo, maxRecNo, minValue, maxValue);
                intervals.add(interval);
                statistics.addValue(value);
            }
            // An end marker arriving before any value creates nothing and leaves the statistics
            // untouched.
            return true;
        }
        
        // The record lies before the first interval's min record number; the new value is joined
        // onto that interval's start rather than placed in a gap.
        final boolean toLeft = isToLeftOfIntervals(recNo);
        if (toLeft) {
            final SparseBinInterval firstInterval = intervals.first();
            if (isFiniteValue) {
                final double firstIntervalMinVal = firstInterval.getMinValue();
                // Values within the tolerance of the first interval's start value only move that
                // start back, so the statistics are left unchanged for this record.
                if (isSameValue(firstIntervalMinVal, value)) {
                    // coallasce values
                    firstInterval.setMinRecNo(recNo);
                    firstInterval.setMinValue(value);
                } else {
                    // start a new interval
                    SparseBinInterval interval = new SparseBinInterval(this, recNo, firstInterval.getMinRecNo(), value, firstInterval.getMinValue());
                    intervals.add(interval);
                    statistics.addValue(value);
                }
            }
            return true;
        }
        
        final boolean toRight = isToRightOfIntervals(recNo);
        if (toRight) {
            if (isFiniteValue) {
                // start a new interval
                SparseBinInterval interval = new SparseBinInterval(this, recNo, startRecNo + binSize - 1, value, value);
                intervals.add(interval);
                statistics.addValue(value);
            } else {
                // just extend the max record number
                SparseBinInterval lastInterval = intervals.last();
                // An end marker past every interval only stretches the last interval; no value is
                // counted.
                lastInterval.setMaxRecNo(recNo);
            }
            return true;
        }

        // the record number lies between the first and the last interval
        boolean retVal;
        // The first interval found in iteration order is used; since the set is sorted by record
        // number, an end record shared by two intervals resolves to the earlier one.
        SparseBinInterval intersectingInterval = intersectingInterval(recNo);
        if (intersectingInterval == null) {
            // outside the range of any interval; an end marker can be ignored
            if (isFiniteValue) {
                // in a gap between intervals
                SparseBinInterval intervalToLeft = intervalToLeft(recNo);
                SparseBinInterval intervalToRight = intervalToRight(recNo);
                if ((intervalToLeft != null) && (intervalToRight != null)) {
                    // Both neighbours match the value within tolerance, so the gap is closed by
                    // stretching the left interval to the right interval's start and dropping the
                    // right interval.
                    if (isSameValue(intervalToLeft.getMaxValue(), value) && isSameValue(intervalToRight.getMinValue(), value)) {
                        // coallasce
                        intervalToLeft.setMaxRecNo(intervalToRight.getMinRecNo());
                        intervals.remove(intervalToRight);
                        // Joining two intervals removes two interval ends from the statistics, so
                        // the count drops by two and each sum loses two copies of the value; for
                        // example, joining at value 3.0 lowers the sum by 6.0 and the sum of
                        // squares by 18.0.
                        statistics.countDecrement(2);  // removed an interval
                        // The value removed is the new value, not the stored end values, which may
                        // differ from it by up to the tolerance.
                        statistics.setSum( statistics.sum() - 2.0 * value );
                        statistics.setSumSqs( statistics.sumSqs() - 2.0 * value * value );
                    } else {
                        // intervalToLeft(recNo)  --recNo--    intervalToRight(recNo)
                        
                        // intervalLeft
                        final SparseBinInterval intervalLeft = new SparseBinInterval(this, intervalToLeft.getMaxRecNo(), recNo, intervalToLeft.getMaxValue(), value);
                        intervals.add(intervalLeft);

                        // intervalRight
                        SparseBinInterval intervalRight = new SparseBinInterval(this, recNo, intervalToRight.getMinRecNo(), value, intervalToRight.getMinValue());
                        intervals.add(intervalRight);

                        statistics.addValue(value);
                    }
                } else if (intervalToLeft != null) {
                    // new interval, to the left
                    final SparseBinInterval intervalLeft = new SparseBinInterval(this, intervalToLeft.getMaxRecNo(), recNo, intervalToLeft.getMaxValue(), value);
                    intervals.add(intervalLeft);
                    statistics.addValue(value);
                } else if (intervalToRight != null) {
                    // new interval, to the right
                    SparseBinInterval interval = new SparseBinInterval(this, recNo, intervalToRight.getMinRecNo(), value, intervalToRight.getMinValue());
                    intervals.add(interval);
                    statistics.addValue(value);
                }
            }
            
            // Every branch returns true, including an end marker that falls in a gap and is
            // ignored.
            retVal = true;
        } else {
            if (isFiniteValue) {
                // inside interval range
                boolean isOn = intersectingInterval.isOn(recNo, value);
                if (!isOn) {
                    // split overlapping interval
                    List<SparseBinInterval> subIntervals = intersectingInterval.split(recNo, value);
                    
                    // The old interval is removed before the pieces are added, so the set never
                    // holds it together with pieces that share its record range.
                    intervals.remove(intersectingInterval);
                    
                    intervals.addAll(subIntervals);
                    
                    statistics.addValue(value);
                }
            } else {
                // just extend the max record number
                intersectingInterval.setMaxRecNo(recNo);
                boolean isOn = intersectingInterval.isOn(recNo, value);
                if (!isOn) {
                    statistics.addValue(value);
                }
            }
            
            retVal = true;
        }
        
        return retVal;
    }

    @Override
    public void clear() {
        statistics.clear();
        statsProperties.clear();
        intervals.clear();
    }

    /**
     * Checks if two values are approximately equal.  Tolerance is determined by the member variable.
     * 
     * @param value1 The first value to test.
     * @param value2 The second value to test.
     * 
     * @return Returns true if the two values are equal within the tolerance; otherwise false.
     */
    private boolean isSameValue(double value1, double value2) {
        // The comparison is strict, so values that differ by exactly the tolerance count as
        // different.
        if (Math.abs(value1 - value2) < tolerance) {
            return true;
        }
        return false;
    }

    /**
     * Returns the tolerance for determining if two values are the same.
     * 
     * @return Returns the tolerance for determining if two values are the same.
     */
    public double getTolerance() {
        return tolerance;
    }

    /**
     * Sets how the tolerance for determining how close is considered the same.
     * 
     * @param tolerance The tolerance for determining how close is considered the same.
     */
    public void setTolerance(double tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * 
     * Returns the sorted set of all of the intervals associated with the bin.
     * 
     * @return The intervals of the bin.
     */
    public SortedSet<SparseBinInterval> getIntervals() {
        return intervals;
    }

    /**
     * Returns the number of intervals which store the values.
     * 
     * @return The number of intervals.
     */
    public int numberIntervals() {
        return intervals.size();
    }

    /**
     * Adds an interval to contain ranges of data.
     * 
     * @param interval Adds an interval to the set which contains ranges of data.
     */
    public void addInterval(SparseBinInterval interval) {
        intervals.add(interval);
    }

    /**
     * 
     * Returns a list of all of the intervals, in order.
     * 
     * @return The intervals as a list.
     */
    public List<SparseBinInterval> intervalsToList() {
        List<SparseBinInterval> binsList = new ArrayList<SparseBinInterval>();
        Iterator<SparseBinInterval> it = intervals.iterator();
        while (it.hasNext()) {
            SparseBinInterval interval = it.next();
            binsList.add(interval);
        }
        return binsList;
    }

    /**
     * 
     * Gets a list of interval end values within a range.
     * Note that the values depend on how the intervals overlap the requested range,
     * so there may be some extra values.  
     * 
     * 
     * @param startRecNo Starting record of interest
     * @param endRecNo Ending record of interest
     * 
     * @return Return the list of intervals limits
     */
    public List<Double> intervalsValues(long startRecNo, long endRecNo) {
        final Interval requestInterval = new Interval(startRecNo, endRecNo);
        List<Double> values = new ArrayList<Double>();

        SparseBinInterval prevInterval = null;
        SparseBinInterval currInterval = null;
        
        Iterator<SparseBinInterval> it = intervals.iterator();
        while (it.hasNext()) {
            SparseBinInterval interval = it.next();
            currInterval = interval;

            final long currMinRecNo = currInterval.getMinRecNo();
            final double currMinVal = currInterval.getMinValue();
            final long currMaxRecNo = currInterval.getMaxRecNo();
            final double currMaxVal = currInterval.getMaxValue();
            
            final Interval binInterval = new Interval(currMinRecNo, currMaxRecNo);
            
            Interval overlap = binInterval.regionOfOverlap(requestInterval);
            Interval.OverlapType overlapType = overlap.getOverlapType();

            // An interval that lies wholly inside the request, wholly encloses it or matches it
            // gives both of its end values; when it starts at the record where the previous
            // interval ended, only its max value is added so the shared end is not listed twice.
            if ((overlapType == Interval.OverlapType.ENCLOSING) || (overlapType == Interval.OverlapType.INSIDE) || (overlapType == Interval.OverlapType.EXACT_MATCH)) {
                // just return the range
                if (prevInterval == null) {
                    values.add(currMinVal);
                    values.add(currMaxVal);
                } else {
                    if (prevInterval.getMaxRecNo() == currMinRecNo) {
                        values.add(currMaxVal);
                    } else {
                        // gap between intervals, return the whole range
                        values.add(currMinVal);
                        values.add(currMaxVal);
                    }
                }
            } else if (overlapType == Interval.OverlapType.OVERLAPPING) {
                // return only the side of the interval that overlaps
                boolean toLeft = binInterval.isToLeft(requestInterval);
                boolean toRight = binInterval.isToRight(requestInterval);
                if (toLeft) {
                    values.add(currMinVal);
                }
                if (toRight) {
                    values.add(currMaxVal);
                }
            }
            
            prevInterval = currInterval;
        }
        
        return values;
    }
    
    /**
     * Is the record number to the left of all intervals?
     * 
     * @param recNo Record number to check
     * @return True if the record number is before the first interval.
     */
    public boolean isToLeftOfIntervals(long recNo) {
        if (intervals.isEmpty()) {
            return false;
        }
        
        SparseBinInterval firstInterval = intervals.first();
        if (recNo < firstInterval.getMinRecNo()) {
            return true;
        }
        
        return false;
    }

    /**
     * Is the record number to the right of all intervals?
     * 
     * @param recNo Record number to check
     * @return True if the record number is after the last interval.
     */
    public boolean isToRightOfIntervals(long recNo) {
        if (intervals.isEmpty()) {
            return false;
        }
        
        SparseBinInterval lastInterval = intervals.last();
        if (recNo > lastInterval.getMaxRecNo()) {
            return true;
        }
        
        return false;
    }

    /**
     * Returns the first interval which contains the record number.
     * 
     * @param recNo Record number to check
     * @return The containing interval, or null if there is none.
     */
    public SparseBinInterval intersectingInterval(long recNo) {
        Iterator<SparseBinInterval> it = intervals.iterator();
        while (it.hasNext()) {
            SparseBinInterval interval = it.next();
            boolean inInterval = interval.inInterval(recNo);
            if (inInterval) {
                return interval;
            }
        }

        return null;
    }

    /**
     * 
     * Retrieves the interval to the left of the record number.
     * 
     * @param recNo Record number to check
     * @return The interval to the left of the record number.
     */
    public SparseBinInterval intervalToLeft(long recNo) {
        SparseBinInterval prevInterval = null;
        SparseBinInterval currInterval = null;
        
        Iterator<SparseBinInterval> it = intervals.iterator();
        while (it.hasNext()) {
            SparseBinInterval interval = it.next();
            currInterval = interval;

            // The first interval is returned if it starts after recNo, so a record before all
            // intervals gets the first interval as its left neighbour.
            if (prevInterval == null) {
                if (currInterval.getMinRecNo() > recNo) {
                    return currInterval;
                }
            } else {
                // A match needs recNo strictly between the previous interval's max and the current
                // interval's min record numbers; a record on an interval end matches nothing.
                if (prevInterval.getMaxRecNo() < recNo) {
                    if (currInterval.getMinRecNo() > recNo) {
                        return prevInterval;
                    }
                }
            }
            prevInterval = currInterval;
        }

        // Null is returned when recNo lies within an interval, sits on an interval end, or lies
        // after the last interval.
        return null;
    }

    /**
     * 
     * Retrieves the interval to the right of the record number.
     * 
     * @param recNo Record number to check
     * @return The intervals to the right of the record number.
     */
    public SparseBinInterval intervalToRight(long recNo) {
        SparseBinInterval prevInterval = null;
        SparseBinInterval currInterval = null;

        Iterator<SparseBinInterval> it = intervals.iterator();
        while (it.hasNext()) {
            SparseBinInterval interval = it.next();
            currInterval = interval;

            if (prevInterval == null) {
                if (currInterval.getMinRecNo() > recNo) {
                    return currInterval;
                }
            } else {
                // Uses the same strict gap test as intervalToLeft but returns the interval after
                // the gap.
                if (prevInterval.getMaxRecNo() < recNo) {
                    if (currInterval.getMinRecNo() > recNo) {
                        return currInterval;
                    }
                }
            }
            prevInterval = currInterval;
        }

        return null;
    }

    @Override
    public List<String> fileStatsBinLines(String versionNumber) {
        List<String> lines;
        if (versionNumber.equals("1.0")) {
            lines = fileStatsBinLines_V1();
        } else if (versionNumber.equals("2.0")) {
            lines = fileStatsBinLines_V2();
        } else {
            // Unrecognised version strings give null rather than an empty list.
            lines = null;
        }
        return lines;
    }
    
    private List<String> fileStatsBinLines_V1() {
        List<String> lines = new ArrayList<String>();
        
        final String cirKey = channelRecord.cirKey();
        
        Iterator<SparseBinInterval> it = intervals.iterator();
        while (it.hasNext()) {
            SparseBinInterval interval = it.next();
            final long startRecNo = interval.getMinRecNo();
            final long endRecNo = interval.getMaxRecNo();
            final int bSize = binSize;
            final long count = interval.count();

            final double min = interval.min();
            final double max = interval.max();
            final double mean = interval.mean();
            final double rms = interval.rms();
            final double sum = interval.sum();
            final double sumSqs = interval.sumSqs();
            final double integral = interval.integral();

            StringBuilder sb = new StringBuilder();
            sb.append(cirKey);
            sb.append(",");
            sb.append(startRecNo);
            sb.append(",");
            sb.append(endRecNo);
            sb.append(",");
            sb.append(bSize);
            sb.append(",");
            sb.append(count);
            sb.append(",");
            
            sb.append(min);
            sb.append(",");
            sb.append(max);
            sb.append(",");
            sb.append(mean);
            sb.append(",");
            sb.append(rms);
            sb.append(",");
            sb.append(sum);
            sb.append(",");
            sb.append(sumSqs);
            sb.append(",");
            sb.append(integral);

            String s = sb.toString();
            lines.add(s);
        }
        
        return lines;
    }
    
    private List<String> fileStatsBinLines_V2() {
        List<String> lines = new ArrayList<String>();
        
        final String cirKey = channelRecord.cirKey();
        
        Iterator<SparseBinInterval> it = intervals.iterator();
        while (it.hasNext()) {
            SparseBinInterval interval = it.next();
            final long startRecNo = interval.getMinRecNo();
            final long endRecNo = interval.getMaxRecNo();
            
            final double min = interval.min();
            final double max = interval.max();
            
            StringBuilder sb = new StringBuilder();
            sb.append(cirKey);
            sb.append(",");
            sb.append(startRecNo);
            sb.append(",");
            sb.append(endRecNo);
            sb.append(",");
            sb.append(min);
            sb.append(",");
            sb.append(max);
            
            String s = sb.toString();
            lines.add(s);
        }
        
        return lines;
    }

    @Override
    public List<ByteBuffer> fileStatsBinBuffers(String versionNumber) {
        List<ByteBuffer> lines;
        if (versionNumber.equals("1.0")) {
            lines = fileStatsBinBuffers_V1();
        } else if (versionNumber.equals("2.0")) {
            lines = fileStatsBinBuffers_V2();
        } else {
            lines = null;
        }
        return lines;
    }
    
    private List<ByteBuffer> fileStatsBinBuffers_V1() {
        List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
        if (intervals.isEmpty()) {
            return buffers;
        }
        
        final String cirKey = channelRecord.cirKey();
        // The key is padded to 100 characters so every buffer starts with a fixed-width key field;
        // the unpadded length is written next so readers can trim the padding.
        final String cirKeyPadded = Utilities.padRight(cirKey, 100, ' ');
        final ByteBuffer cirKeyBuffer = ByteBuffer.wrap(cirKeyPadded.getBytes());
        final int cirKeyLength = cirKey.length();
        
        Iterator<SparseBinInterval> it = intervals.iterator();
        while (it.hasNext()) {
            final SparseBinInterval interval = it.next();
            final long startRecNo = interval.getMinRecNo();
            final long endRecNo = interval.getMaxRecNo();
            final int bSize = binSize;
            final long count = interval.count();

            final double min = interval.min();
            final double max = interval.max();
            final double mean = interval.mean();
            final double rms = interval.rms();
            final double sum = interval.sum();
            final double sumSqs = interval.sumSqs();
            final double integral = interval.integral();

            final int sizeBytes = LineProperties.linePropertiesBufferSizeBytes();
            // Every buffer is sized by LineProperties.linePropertiesBufferSizeBytes(), which must
            // be at least the bytes written here: the key field, one int, two longs, one int, one
            // long and seven doubles.
            final ByteBuffer bBuffer = ByteBuffer.allocate(sizeBytes);
            bBuffer.put(cirKeyBuffer);
            bBuffer.putInt(cirKeyLength);
            bBuffer.putLong(startRecNo);
            bBuffer.putLong(endRecNo);
            bBuffer.putInt(bSize);
            bBuffer.putLong(count);

            bBuffer.putDouble(min);
            bBuffer.putDouble(max);
            bBuffer.putDouble(mean);
            bBuffer.putDouble(rms);
            bBuffer.putDouble(sum);
            bBuffer.putDouble(sumSqs);
            bBuffer.putDouble(integral);
            
            // Rewinding puts the position back at zero so the buffer can be read from the start;
            // unwritten space up to the allocated size stays zero.
            bBuffer.rewind();
            buffers.add(bBuffer);
            // The shared key buffer is rewound after each put, since put consumes it and the next
            // interval would otherwise copy nothing.
            cirKeyBuffer.rewind();
        }
        
        return buffers;
    }
    
    private List<ByteBuffer> fileStatsBinBuffers_V2() {
        List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
        if (intervals.isEmpty()) {
            return buffers;
        }
        
        final String cirKey = channelRecord.cirKey();
        final String cirKeyPadded = Utilities.padRight(cirKey, 100, ' ');
        final ByteBuffer cirKeyBuffer = ByteBuffer.wrap(cirKeyPadded.getBytes());
        final int cirKeyLength = cirKey.length();
        
        Iterator<SparseBinInterval> it = intervals.iterator();
        while (it.hasNext()) {
            final SparseBinInterval interval = it.next();
            final long startRecNo = interval.getMinRecNo();
            final long endRecNo = interval.getMaxRecNo();

            final double min = interval.min();
            final double max = interval.max();

            // The version 2 layout writes fewer fields into a buffer of the same size, so the
            // remaining bytes stay zero.
            final int sizeBytes = LineProperties.linePropertiesBufferSizeBytes();
            final ByteBuffer bBuffer = ByteBuffer.allocate(sizeBytes);
            bBuffer.put(cirKeyBuffer);
            bBuffer.putInt(cirKeyLength);
            bBuffer.putLong(startRecNo);
            bBuffer.putLong(endRecNo);

            bBuffer.putDouble(min);
            bBuffer.putDouble(max);
            
            bBuffer.rewind();
            buffers.add(bBuffer);
            cirKeyBuffer.rewind();
        }
        
        return buffers;
    }    
}
