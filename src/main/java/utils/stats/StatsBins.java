package utils.stats;

import com.elsano.qc.utils.Interval;
import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.pairs.IntIntPair;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsBins {

    private static final Logger LOGGER = LoggerFactory.getLogger(StatsBins.class);

    /**
     *  This is the ChannelRecord to which this StatsBins object belongs.
     */
    private final ChannelRecord channelRecord;

    /**
     * bins contains the StatsBin objects that store the statistics
     * for sequential subsets of the samples in the channelRecord.
     */
    private final SortedSet<StatsBin> bins;

    /**
     * The current StatsBin that is being added to.
     */
    private StatsBin currentBin;

    /**
     * The number of samples in each StatsBin.
     */
    protected int binSize;

    /**
     * we keep track of the bins by their start recNos in an auxiliary collection
     * so that a bin can be looked up directly from its start recNo.
     */
    private ConcurrentHashMap<Long,StatsBin> startRecNos;

    /**
     *  lookupStartRecNoBin is a pre-allocated StatsBin, purely for searching for bins
     *  in the bins set
     */
    private final StatsBin lookupStartRecNoBin, lookupEndRecNoBin;

    /**
     * StatsBins constructor.
     * @param channelRecord the ChannelRecord to which this StatsBins object belongs
     */
    public StatsBins(ChannelRecord channelRecord) {
        this.channelRecord = channelRecord;
        // The bins are ordered by a StatsBin used as the Comparator, so every lookup below depends
        // on the StatsBin ordering, not on insertion order.
        this.bins = new ConcurrentSkipListSet<>(new StatsBin(channelRecord));
        this.currentBin = new StatsBin(channelRecord);
        // The collection is never empty after construction; it starts with one open bin that
        // addValue fills and replaces once it is full.
        this.bins.add(currentBin);
        this.startRecNos = new ConcurrentHashMap<>();
        // startRecNos mirrors bins so that findBinFromStartRecNo is a direct map lookup; every
        // path that adds to bins must also add here, or the two collections drift apart.
        this.startRecNos.put(currentBin.getStartRecNo(), currentBin);
        this.lookupStartRecNoBin = new StatsBin(channelRecord);
        this.lookupEndRecNoBin = new StatsBin(channelRecord);
    }

    /**
     * constructor for creating a StatsBins based on a provided list of bins
     * @param channelRecord the record the created object is based on
     * @param statsBins a provided list of bins
     */
    public StatsBins(ChannelRecord channelRecord, List<StatsBin> statsBins) {
        this.channelRecord = channelRecord;
        this.bins = new ConcurrentSkipListSet<>(new StatsBin(channelRecord));
        this.startRecNos = new ConcurrentHashMap<>();
        if (statsBins.isEmpty()) {
            this.currentBin = new StatsBin(channelRecord);
            // binSize is still the field default here (0 for an int), because nothing assigns it
            // earlier in this constructor.
            this.currentBin.setBinSize(binSize);
            this.bins.add(currentBin);
            this.startRecNos.put(currentBin.getStartRecNo(), currentBin);
        } else {
            for (StatsBin statsBin: statsBins) {
                this.bins.add(statsBin);
                this.startRecNos.put(statsBin.getStartRecNo(), statsBin);
            }
            // The last element of the supplied list becomes currentBin, so the caller must pass
            // the bins in recNo order for later additions to extend the newest bin.
            StatsBin lastStatsBin = statsBins.getLast();
            this.currentBin = lastStatsBin;
            // This put repeats the one made in the loop for the same bin and leaves the map
            // unchanged.
            this.startRecNos.put(currentBin.getStartRecNo(), currentBin);
        }
        this.lookupStartRecNoBin = new StatsBin(channelRecord);
        this.lookupEndRecNoBin = new StatsBin(channelRecord);
    }

    /**
     * Copy Constructor.
     * @param object the StatsBins to make a copy of
     */
    public StatsBins(StatsBins object) {
        this.channelRecord = object.channelRecord;
        this.bins = new ConcurrentSkipListSet<>(new StatsBin(this.channelRecord));
        this.startRecNos = new ConcurrentHashMap<>();
        for (StatsBin statsBin: object.bins) {
            // Each bin is copied, so the bins of the copy can be modified without touching the
            // source object.
            StatsBin statsBinCopy = new StatsBin(statsBin);
            this.bins.add(statsBinCopy);
            this.startRecNos.put(statsBinCopy.getStartRecNo(), statsBinCopy);
        }
        // currentBin is the copy of object.currentBin already placed in bins, so values added to it
        // reach the aggregate statistics. A separate copy is made only if that bin was not copied.
        StatsBin copiedCurrentBin = this.startRecNos.get(object.currentBin.getStartRecNo());
        this.currentBin = (copiedCurrentBin != null) ? copiedCurrentBin : new StatsBin(object.currentBin);
        this.currentBin.setBinSize(object.binSize);
        this.startRecNos.put(currentBin.getStartRecNo(), currentBin);
        this.lookupStartRecNoBin = new StatsBin(channelRecord);
        this.lookupEndRecNoBin = new StatsBin(channelRecord);
    }

    /**
     * Clears all bins in this StatsBins
     */
    public void clear() {
        for (StatsBin bin: this.bins) {
            // The bins themselves stay in the set; only their contents are cleared, so the set
            // size and the startRecNos map are unchanged.
            bin.clear();
        }
    }

    /**
     * adds a bin to the collection
     * @param bin the StatsBin to be added
     * @return true if the bin was not an existing bin
     *
     * Note: the currentBin is managed internally and should not be added here
     */
    public boolean addBin(StatsBin bin) {
        // Membership is decided by the set's comparator, so a different bin object that compares
        // equal to an existing one counts as already present and is not added.
        if (!this.isBin(bin)) {
            this.bins.add(bin);
            this.startRecNos.put(bin.getStartRecNo(), bin);
            return true;
        }
        return false;
    }

    /**
     * Is the bin in the collection?
     * @return true if bins contains the given bin
     */
    public boolean isBin(StatsBin bin) {
        return this.bins.contains(bin);
    }

    /**
     * returns the the StatsBin that contains the specified recNo
     * @param recNo the recNo for which we are looking for the bin
     * @return the bin that contains the recNo
     */
    public StatsBin getBin(long recNo, boolean clampRecNo) {

        // getBin returns null in several cases: the collection is empty, the recNo lies outside
        // every bin, or a single bin is still open.
        if (isEmpty()) {
            return null;
        }

        StatsBin firstBin = this.firstBin();
        StatsBin lastBin = this.lastBin();

        // With clamping, a recNo before the first bin maps to the first bin and a recNo after the
        // end maps to the last bin. For example, with bins covering 0..99, a request for 150 is
        // looked up as 99.
        if (clampRecNo) {
            long firstRecNo = firstBin.startRecNo;
            long lastRecNo = lastBin.endRecNo;
            if (recNo < firstRecNo) {
                recNo = firstRecNo;
            }
            if (recNo > lastRecNo) {
                recNo = lastRecNo;
            }
        }

        int numBins = this.numberBins();

        if (numBins == 1){
            // A lone bin whose endRecNo is -1 has not been closed yet, so no range can be matched
            // against it.
            if (firstBin.endRecNo == -1){
                return null;
            } else {
                if (firstBin.isInBin(recNo)) {
                    return firstBin;
                }
                return null;
            }
        } else {
            if (recNo < firstBin.startRecNo || recNo > lastBin.endRecNo) {
                return null;
            } else {
                @SuppressWarnings("unchecked")
                ConcurrentSkipListSet<StatsBin> bins = (ConcurrentSkipListSet<StatsBin>) this.bins;
                // A shared probe bin with start and end both equal to recNo lets floor() find the
                // last bin whose start is at or before recNo. Because the probe is a reused field,
                // concurrent calls to the lookup methods interfere with each other.
                this.lookupStartRecNoBin.setStartEndRecNos(recNo, recNo);
                StatsBin bin = bins.floor(this.lookupStartRecNoBin);
                // The floor bin may end before recNo when there is a gap between bins, so
                // containment is checked again before the bin is returned.
                if (bin.isInBin(recNo)) {
                    return bin;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * @return the first (oldest) bin in bins
     */
    public StatsBin firstBin() {
        return this.bins.first();
    }

    /**
     * @return the last (most recent) bin in bins
     */
    public StatsBin lastBin() {
        return this.bins.last();
    }


    /**
     * getter for bins
     * @return bins, of course :-)
     */
    public SortedSet<StatsBin> getBins() {
        // This returns the live backing set rather than a copy, so callers that change it also
        // change this object. Any change made through it skips the startRecNos map.
        return this.bins;
    }

    /**
     * counts the number of bins in the bins collection
     * @return the number of bins in the bins collection
     */
    public int numberBins() {
        return this.bins.size();
    }

    /**
     * getter for binSize
     * @return the current samples per StatsBin setting
     */
    public int getBinSize() {
        return this.binSize;
    }

    /**
     * setter for binSize
     * @param binSize The desired samples per StatsBin setting. This is also set for all extant bins.
     */
    public void setBinSize(int binSize) {
        this.binSize = binSize;
        // currentBin is normally also an element of bins, so the null check only matters if
        // setCurrentBin was given null.
        if (this.currentBin != null) {
            this.currentBin.setBinSize(binSize);
        }
        for (StatsBin bin: this.bins) {
            bin.setBinSize(binSize);
        }
    }

    /**
     * getter for currentBin
     * @return the StatsBin that is currently being filled
     */
    public StatsBin getCurrentBin() {
        return currentBin;
    }

    /**
     * setter for currentBin
     * @param currentBin the StatsBin that should now be being filled
     */
    public void setCurrentBin(StatsBin currentBin) {
        this.currentBin = currentBin;
    }

    /**
     * Every bin receives the same start recNo. After this call, bins that differed only in start
     * recNo may compare equal in the set.
     */
    public void setStartRecNo(long startRecNo) {
        for (StatsBin bin: this.bins) {
            bin.setStartRecNo(startRecNo);
        }
    }

    // uses linear search of bins
    private Set<StatsBin> getBins_linear_search(long startRecNo, long endRecNo) {

        // An empty result uses the same comparator as bins, so callers get a consistently ordered
        // set.
        if (this.isEmpty()) {
            return new TreeSet<>(new StatsBin(channelRecord));
        }

        long firstRecNo = this.firstBin().getStartRecNo();
        long lastRecNo = this.lastBin().getEndRecNo();

        // The range is clamped to the span of the bins, so the bins that hold the endpoints can be
        // found by isInBin.
        if (startRecNo < firstRecNo) {
            startRecNo = firstRecNo;
        }
        if (endRecNo > lastRecNo) {
            endRecNo = lastRecNo;
        }

        Set<StatsBin> retBins = new ConcurrentSkipListSet<>(new StatsBin(channelRecord));
        for (StatsBin bin: bins) {
            long binStartRecNo = bin.getStartRecNo();
            long binEndRecNo = bin.getEndRecNo();
            // A bin is included if it holds either endpoint or lies wholly inside the range. This
            // makes the result include the partly covered edge bins.
            if (bin.isInBin(startRecNo) && !retBins.contains(bin)) {
                retBins.add(bin);
            }
            if (bin.isInBin(endRecNo) && !retBins.contains(bin)) {
                retBins.add(bin);
            }
            if (binStartRecNo >= startRecNo && binEndRecNo <= endRecNo && !retBins.contains(bin)) {
                retBins.add(bin);
            }
        }
        return retBins;
    }

    /**
     * provides the StatsBins in this StatsBins object that contain recNos in the provided range
     * @param startRecNo the required start recNo
     * @param endRecNo the required end recNo
     * @return the Set of StatsBins that contain recNos in the range
     */
    public Set<StatsBin> getBins(long startRecNo, long endRecNo) {

        if (this.isEmpty()) {
            return new TreeSet<>(new StatsBin(channelRecord));
        }

        long firstRecNo = this.firstBin().getStartRecNo();
        long lastRecNo = this.lastBin().getEndRecNo();

        if (startRecNo < firstRecNo) {
            startRecNo = firstRecNo;
        }
        if (endRecNo > lastRecNo) {
            endRecNo = lastRecNo;
        }

        @SuppressWarnings("unchecked")
        // we are confident that this.bins is always a ConcurrentSkipListSet
        ConcurrentSkipListSet<StatsBin> binsSkipList = (ConcurrentSkipListSet<StatsBin>) this.bins;
        // Two separate probes are used because floor and higher are both evaluated before the set
        // is read.
        this.lookupStartRecNoBin.setStartEndRecNos(startRecNo, startRecNo);
        this.lookupEndRecNoBin.setStartEndRecNos(endRecNo, endRecNo);
        StatsBin leftBin = binsSkipList.floor(this.lookupStartRecNoBin);
        // The subSet upper bound is exclusive, so higher() is used for the end probe. This way the
        // bin holding endRecNo stays in the result.
        StatsBin rightBin = binsSkipList.higher(this.lookupEndRecNoBin);

        Set<StatsBin> retBins;
        if (leftBin != null && rightBin != null) {
            // The subSet is a live view of bins, not a snapshot; it reflects later additions that
            // fall within the bounds.
            retBins = this.bins.subSet(leftBin, rightBin);
        } else {
            // When either bound is missing, such as an endRecNo in the last bin with nothing
            // higher, the method falls back to a full scan.
            retBins = this.getBins_linear_search(startRecNo, endRecNo);
        }

        return retBins;
    }


    // uses linear search of bins; includes only bins lying wholly inside the range,
    // excluding the bins that contain startRecNo and endRecNo
    private Set<StatsBin> getIntermediateBins_linear_search(long startRecNo, long endRecNo) {

        if (this.isEmpty()) {
            return new ConcurrentSkipListSet<>(new StatsBin(channelRecord));
        }

        long firstRecNo = this.firstBin().getStartRecNo();
        long lastRecNo = this.lastBin().getEndRecNo();

        if (startRecNo < firstRecNo) {
            startRecNo = firstRecNo;
        }
        if (endRecNo > lastRecNo) {
            endRecNo = lastRecNo;
        }

        Set<StatsBin> retBins = new ConcurrentSkipListSet<>(new StatsBin(channelRecord));

        // The two endpoint bins are looked up so they can be excluded below even when they lie
        // wholly inside the clamped range.
        StatsBin startBin = this.getBin(startRecNo,true);
        StatsBin endBin = this.getBin(endRecNo,true);

        for (StatsBin bin: bins) {
            long binStartRecNo = bin.getStartRecNo();
            long binEndRecNo = bin.getEndRecNo();
            boolean isStartBin = bin.isSame(startBin);
            boolean isEndBin = bin.isSame(endBin);
            if (binStartRecNo >= startRecNo && binEndRecNo <= endRecNo &&
                                               !isStartBin && !isEndBin && ! retBins.contains(bin)) {
                retBins.add(bin);
            }
        }

        return retBins;
    }

    public Set<StatsBin> getIntermediateBins(long startRecNo, long endRecNo) {

        if (this.isEmpty()) {
            return new ConcurrentSkipListSet<>(new StatsBin(channelRecord));
        }

        long firstRecNo = this.firstBin().getStartRecNo();
        long lastRecNo = this.lastBin().getEndRecNo();

        if (startRecNo < firstRecNo) {
            startRecNo = firstRecNo;
        }
        if (endRecNo > lastRecNo) {
            endRecNo = lastRecNo;
        }

        @SuppressWarnings("unchecked")
        // we are confident that this.bins is always a ConcurrentSkipListSet
        ConcurrentSkipListSet<StatsBin> binsSkipList = (ConcurrentSkipListSet<StatsBin>) this.bins;
        this.lookupStartRecNoBin.setStartEndRecNos(startRecNo, startRecNo);
        this.lookupEndRecNoBin.setStartEndRecNos(endRecNo, endRecNo);
        // higher() skips the bin holding startRecNo, and ceiling() combined with the exclusive
        // upper bound of subSet drops the bin at or after endRecNo. Only whole bins strictly
        // between the two edges remain.
        StatsBin leftBin = binsSkipList.higher(this.lookupStartRecNoBin);
        StatsBin rightBin = binsSkipList.ceiling(this.lookupEndRecNoBin);

        Set<StatsBin> retBins;
        if (leftBin != null && rightBin != null) {
            retBins = this.bins.subSet(leftBin, rightBin);
        } else {
            retBins = this.getIntermediateBins_linear_search(startRecNo, endRecNo);
        }

        return retBins;
    }

    /**
     * are there any bins in this StatsBins object?
     * @return true if the bins set is empty
     */
    public boolean isEmpty() {
        return this.bins.isEmpty();
    }

    /**
     * @return the start recNo of the oldest bin in bins
     */
    public long firstBinStartRecNo() {
        return this.firstBin().getStartRecNo();
    }

    /**
     * @return the end recNo of the newest bin in bins
     */
    public long lastBinEndRecNo() {
        return this.lastBin().getEndRecNo();
    }

    /**
     * for a given start recNo, finds the StatsBin that starts at that point
     * @param startRecNo the starting recNo we are searching for
     * @return the bin whose startRecNo is startRecNo
     */
    public StatsBin findBinFromStartRecNo(long startRecNo) {
        // A recNo that is not an exact bin start returns null; there is no nearest-bin matching.
        return this.startRecNos.get(startRecNo);
    }

    /**
     * adds the value to this StatsBins object
     * @param value the sample value to be added
     * @return true if the value is added, false if it is was rejected
     */
    public boolean addValue(double value) {

        boolean addOK = true;

        // A full bin is never appended to: the value opens a new bin that starts right after the
        // full bin's end. That new bin is created open, with endRecNo -1.
        if (this.currentBin.isFull()) {
            long startRecNo = this.currentBin.getEndRecNo() + 1;
            long endRecNo = -1;
            StatsBin nextBin = new StatsBin(channelRecord, startRecNo, endRecNo);
            nextBin.setBinSize(this.binSize);
            // The return value from the new bin is ignored, so this path always reports success
            // even if the new bin rejects the value.
            nextBin.addValue(value);
            this.currentBin = nextBin;
            this.bins.add(nextBin);
            this.startRecNos.put(nextBin.getStartRecNo(),nextBin);
        } else {
            addOK = this.currentBin.addValue(value);
        }

        return addOK;
    }

    /**
     * adds values to this StatsBins object
     * @param values the array of values
     * @return true if the last value is added, false if it is rejected
     */
    public boolean addValues(double[] values) {
        // A null array throws NullPointerException here; an empty array adds nothing and returns
        // false.
        return this.addValues(values, values.length);
    }

    /**
     * adds values to this StatsBins object
     * @param values the array of values from which numValues samples will be added
     * @param numValues the number of values to add
     * @return the addition status of the last value added
     */
    public boolean addValues(double[] values, int numValues) {
        boolean added = false;
        // numValues larger than values.length throws ArrayIndexOutOfBoundsException after the
        // earlier values have already been added.
        for (int i = 0; i < numValues; i++) {
            added = this.addValue(values[i]);
        }
        return added;
    }

    /**
     * the total count of samples that make up this StatsBins object
     * @return the count
     */
    public long count() {
        long count = 0;

        if (this.bins.isEmpty()) {
            return count;
        }

        // The global CacheStats mode decides which representation is combined. While values are
        // being added, the live QStatistics are used; otherwise the finished StatsProperties are
        // combined.
        if (CacheStats.getInstance().isAddingValues()) {
            // This uses a HashSet, so QStatistics objects that are equal under their own equals
            // are combined only once.
            Set<QStatistics> stats = new HashSet<>();
            for (StatsBin bin: this.bins) {
                QStatistics binStats = bin.getStatistics();
                stats.add(binStats);
            }
            count = QStatistics.count(stats);
        } else {
            List<StatsProperties> statsPropertiesList = new ArrayList<>();
            for (StatsBin bin: this.bins) {
                StatsProperties binStats = bin.stats();
                statsPropertiesList.add(binStats);
            }
            StatsProperties statsProperties = StatsProperties.combine(statsPropertiesList);
            count = statsProperties.count;
        }

        return count;
    }

    /**
     * the minimum value of the samples that make up this StatsBins object
     * @return the min
     */
    public double min() {
        // min and max of an empty collection are NaN, while the sums, mean and rms of an empty
        // collection are 0.0.
        double min = Double.NaN;

        if (this.bins.isEmpty()) {
            return min;
        }

        if (CacheStats.getInstance().isAddingValues()) {
            Set<QStatistics> stats = new HashSet<>();
            for (StatsBin bin: this.bins) {
                QStatistics binStats = bin.getStatistics();
                stats.add(binStats);
            }
            min = QStatistics.min(stats);
        } else {
            List<StatsProperties> statsPropertiesList = new ArrayList<>();
            for (StatsBin bin : this.bins) {
                StatsProperties binStats = bin.stats();
                statsPropertiesList.add(binStats);
            }
            StatsProperties statsProperties = StatsProperties.combine(statsPropertiesList);
            min = statsProperties.min;
        }

        return min;
    }

    /**
     * the maximum value of the samples that make up this StatsBins object
     * @return the max
     */
    public double max() {
        double max = Double.NaN;

        if (this.bins.isEmpty()) {
            return max;
        }

        if (CacheStats.getInstance().isAddingValues()) {
            Set<QStatistics> stats = new HashSet<>();
            for (StatsBin bin: this.bins) {
                QStatistics binStats = bin.getStatistics();
                stats.add(binStats);
            }
            max = QStatistics.max(stats);
        } else {
            List<StatsProperties> statsPropertiesList = new ArrayList<>();
            for (StatsBin bin : this.bins) {
                StatsProperties binStats = bin.stats();
                statsPropertiesList.add(binStats);
            }
            StatsProperties statsProperties = StatsProperties.combine(statsPropertiesList);
            max = statsProperties.max;
        }

        return max;
    }

    /**
     * the mean value of the samples that make up this StatsBins object
     * @return the mean
     */
    public double mean() {
        double mean = 0.0;

        if (this.bins.isEmpty()) {
            return mean;
        }

        if (CacheStats.getInstance().isAddingValues()) {
            Set<QStatistics> stats = new HashSet<>();
            for (StatsBin bin : this.bins) {
                QStatistics binStats = bin.getStatistics();
                stats.add(binStats);
            }
            mean = QStatistics.mean(stats);
        } else {
            List<StatsProperties> statsPropertiesList = new ArrayList<>();
            for (StatsBin bin : this.bins) {
                StatsProperties binStats = bin.stats();
                statsPropertiesList.add(binStats);
            }
            StatsProperties statsProperties = StatsProperties.combine(statsPropertiesList);
            mean = statsProperties.mean;
        }

        return mean;
    }

    /**
     * the RMS value of the samples that make up this StatsBins object
     * @return the RMS
     */
    public double rms() {
        double rms = 0.0;

        if (this.bins.isEmpty()) {
            return rms;
        }

        if (CacheStats.getInstance().isAddingValues()) {
            Set<QStatistics> stats = new HashSet<>();
            for (StatsBin bin : this.bins) {
                QStatistics binStats = bin.getStatistics();
                stats.add(binStats);
            }
            rms = QStatistics.rms(stats);
        } else {
            List<StatsProperties> statsPropertiesList = new ArrayList<>();
            for (StatsBin bin : this.bins) {
                StatsProperties binStats = bin.stats();
                statsPropertiesList.add(binStats);
            }
            StatsProperties statsProperties = StatsProperties.combine(statsPropertiesList);
            rms = statsProperties.rms;
        }

        return rms;
    }

    /**
     * the sum of the samples that make up this StatsBins object
     * @return the sum
     */
    public double sum() {
        double sum = 0.0;

        if (this.bins.isEmpty()) {
            return sum;
        }

        if (CacheStats.getInstance().isAddingValues()) {
            Set<QStatistics> stats = new HashSet<>();
            for (StatsBin bin : this.bins) {
                QStatistics binStats = bin.getStatistics();
                stats.add(binStats);
            }
            sum = QStatistics.sum(stats);
        } else {
            List<StatsProperties> statsPropertiesList = new ArrayList<>();
            for (StatsBin bin : this.bins) {
                StatsProperties binStats = bin.stats();
                statsPropertiesList.add(binStats);
            }
            StatsProperties statsProperties = StatsProperties.combine(statsPropertiesList);
            sum = statsProperties.sum;
        }

        return sum;
    }

    /**
     * the sum of the squares of the samples that make up this StatsBins object
     * @return the sum of the squares
     */
    public double sumSqs() {
        double sumSqs = 0.0;

        if (this.bins.isEmpty()) {
            return sumSqs;
        }

        if (CacheStats.getInstance().isAddingValues()) {
            Set<QStatistics> stats = new HashSet<>();
            for (StatsBin bin : this.bins) {
                QStatistics binStats = bin.getStatistics();
                stats.add(binStats);
            }
            sumSqs = QStatistics.sumSqs(stats);
        } else {
            List<StatsProperties> statsPropertiesList = new ArrayList<>();
            for (StatsBin bin : this.bins) {
                StatsProperties binStats = bin.stats();
                statsPropertiesList.add(binStats);
            }
            StatsProperties statsProperties = StatsProperties.combine(statsPropertiesList);
            sumSqs = statsProperties.sumSqs;
        }

        return sumSqs;
    }

    /**
     * the integral of the samples assuming data is over uniform recNo axis.
     * @return the integral
     */
    public double integral() {
        double integral = 0.0;

        if (this.bins.isEmpty()) {
            return integral;
        }

        if (CacheStats.getInstance().isAddingValues()) {
            Set<QStatistics> stats = new HashSet<>();
            for (StatsBin bin : this.bins) {
                QStatistics binStats = bin.getStatistics();
                stats.add(binStats);
            }
            integral = QStatistics.integral(stats);
        } else {
            List<StatsProperties> statsPropertiesList = new ArrayList<>();
            for (StatsBin bin : this.bins) {
                StatsProperties binStats = bin.stats();
                statsPropertiesList.add(binStats);
            }
            StatsProperties statsProperties = StatsProperties.combine(statsPropertiesList);
            integral = statsProperties.integral;
        }

        return integral;
    }

    /**
     * gets the StatsProperties for a recNo range, using the bins' statistics where whole bins
     * are covered and the channelRecord for partially covered ranges
     * @return the statsProperties
     */
    public StatsProperties stats(long startRecNo, long endRecNo) {

        if (this.isEmpty()) {
            return new StatsProperties();
        }

        // Both endpoints are clamped onto the bins, so a range that runs past either end still
        // resolves to edge bins.
        StatsBin startBin = this.getBin(startRecNo,true);
        StatsBin endBin = this.getBin(endRecNo,true);

        if (startBin == null && endBin == null) {
            return new StatsProperties();
        }

        StatsProperties statsProperties;
        if (startBin != null && endBin == null) {
            statsProperties = this.channelRecord.statsForRange(startRecNo, endRecNo);
        } else if (endBin != null && startBin == null) {
            statsProperties = this.channelRecord.statsForRange(startRecNo, endRecNo);
        } else if (startBin.isSame(endBin)) {
            statsProperties = this.channelRecord.statsForRange(startRecNo, endRecNo);
        } else {
            List<StatsProperties> allStatsProperties = new ArrayList<>();

            Interval startEndInterval = new Interval(startRecNo, endRecNo);
            Interval startBinInterval = new Interval(startBin.getStartRecNo(), startBin.getEndRecNo());
            Interval startBinOverlap = startBinInterval.regionOfOverlap(startEndInterval);
            if (startBinOverlap.isValid()) {
                // The cached stats of an edge bin are used only when the range covers that bin
                // completely; a partly covered edge bin is recomputed over just the overlapping
                // recNos. For example, with bin 100..199 and a range from 150, recNos 150..199 are
                // recomputed.
                if (startBinInterval.isSame(startBinOverlap)) {
                    StatsProperties startProperties = startBin.stats();
                    allStatsProperties.add(startProperties);
                } else {
                    StatsProperties startProperties = this.channelRecord.statsForRange(startRecNo, startBin.getEndRecNo());
                    allStatsProperties.add(startProperties);
                }
            }

            // Intermediate bins exclude the two edge bins, so each edge is counted only once in
            // the combined result.
            Set<StatsBin> intermediateBins = this.getIntermediateBins(startRecNo, endRecNo);
            for (StatsBin intermediateBin: intermediateBins) {
                StatsProperties intermediateProperties = intermediateBin.stats();
                allStatsProperties.add(intermediateProperties);
            }

            Interval endBinInterval = new Interval(endBin.getStartRecNo(), endBin.getEndRecNo());
            Interval endBinOverlap = endBinInterval.regionOfOverlap(startEndInterval);
            if (endBinOverlap.isValid()) {
                if (endBinInterval.isSame(endBinOverlap)) {
                    StatsProperties endProperties = endBin.stats();
                    allStatsProperties.add(endProperties);
                } else {
                    StatsProperties endProperties = this.channelRecord.statsForRange(endBin.getStartRecNo(), endRecNo);
                    allStatsProperties.add(endProperties);
                }
            }

            statsProperties = StatsProperties.combine(allStatsProperties);
        }

        return statsProperties;
    }

    /**
     * gathers all the data from all the StatsBins objects that make up this StatsBins object
     * into a list of strings, for writing to a file
     * @return the list of strings
     */
    public List<String> fileStatsBinsLines(String versionNumber){
        List<String> lines = new ArrayList<>();
        Iterator<StatsBin> it = this.bins.iterator();
        while(it.hasNext()){
            StatsBin bin = it.next();
            List<String> binLines = bin.fileStatsBinLines(versionNumber);
            lines.addAll(binLines);
        }
        return lines;
    }

    /**
     * gathers all the data from all the StatsBins objects that make up this StatsBins object
     * into a ByteBuffer, for writing to a file.
     * @return the byte buffer, or null if there is no data
     */
    public ByteBuffer fileStatsBinBuffer(String versionNumber) {

        int totalBinsSizeBytes = 0;
        for (StatsBin bin: this.bins) {
            List<ByteBuffer> binBuffers = bin.fileStatsBinBuffers(versionNumber);
            for (ByteBuffer bBuffer: binBuffers) {
                // The first pass only sizes the buffer. The per-bin buffers are generated again in
                // the second pass, so both passes must produce the same capacities.
                totalBinsSizeBytes += bBuffer.capacity();
            }
        }
        if (totalBinsSizeBytes == 0) {
            return null;
        }

        ByteBuffer binsBuffer = ByteBuffer.allocate(totalBinsSizeBytes);
        for (StatsBin bin : this.bins) {
            List<ByteBuffer> binBuffers = bin.fileStatsBinBuffers(versionNumber);
            for (ByteBuffer bBuffer : binBuffers) {
                try {
                    // put() copies from each source buffer's current position to its limit, while
                    // the size was summed from capacity. An overflow is logged and that chunk is
                    // skipped rather than ending the write.
                    binsBuffer.put(bBuffer);
                } catch (BufferOverflowException exception) {
                    LOGGER.error("Buffer overflow when writing stats bins to file buffer",exception);
                }
            }
        }
        // rewind sets position to 0 so a reader sees the data from the start. The limit stays at
        // the full allocated size.
        binsBuffer.rewind();
        return binsBuffer;
    }

    public List<StatsBin> binsSetToList() {
        return new ArrayList<>(bins);
    }

    public List<StatsBin> binsListRange(int startListIndex, int endListIndex) {
        List<StatsBin> binsInRange = new ArrayList<>();
        List<StatsBin> binsList = this.binsSetToList();
        // endListIndex is inclusive. Indices outside the list throw IndexOutOfBoundsException.
        for (int i=startListIndex; i<=endListIndex; i++) {
            binsInRange.add(binsList.get(i));
        }
        return binsInRange;
    }


    /**
     * combines all the bins together into a super combined bin
     * @return the super combined bin if there are any bins, null otherwise
     */
    public StatsBin combine() {
        List<StatsBin> binsList = this.binsSetToList();
        if (binsList.isEmpty()) {
            return null;
        } else if (binsList.size() == 1) {
            // The single bin is returned itself, not a copy, so changing the result changes this
            // collection.
            return binsList.getFirst();
        }
        StatsBin statsBin0 = binsList.get(0);
        // Combining starts from a copy, so none of the bins in the collection are altered.
        StatsBin combined = new StatsBin(statsBin0);
        for (int i=1; i<binsList.size(); i++) {
            StatsBin statsBin = binsList.get(i);
            combined.combine(statsBin);
        }
        return combined;
    }

    /**
     * reduces the number of bins to numBins by combining adjacent bins
     * @param numBins the number bins in the returned StatsBins
     * @return the StatsBins with a reduced number of bins.
     */
    public StatsBins reduceToNBins(int numBins){

        int currentNumBins = this.numberBins();
        // When no reduction is needed, the method returns this, not a copy.
        if (currentNumBins <= numBins) {
            return this;
        }

        List<StatsBin> statsBinsList = new ArrayList<>();
        IntIntPair[] newIndices = Utilities.array2IndexRanges(numBins,currentNumBins);

        List<StatsBin> binsList = this.binsSetToList();

        StatsBin currentFirstBin = binsList.get(0);
        StatsBin currentLastBin = binsList.get(currentNumBins-1);

        long startRecNo = currentFirstBin.getStartRecNo();
        long endRecNo = currentLastBin.getEndRecNo();
        long recNoRange = endRecNo - startRecNo + 1;
        // The new bins get equal recNo spans of range/numBins, with a minimum of 1. For example,
        // 1000 recNos into 3 bins gives a step of 333, so the spans are 0..332, 333..665 and
        // 666..998. The last span is then stretched to the true end, 999.
        long recNoStep = recNoRange/numBins;

        if (recNoStep == 0) {
            recNoStep = 1;
        }

        for (int i=0; i<numBins; i++) {
            IntIntPair indexRange = newIndices[i];
            int startBinIndex = indexRange.getP();
            // The index range runs from getP() to getQ(), so each group holds all of its source
            // bins.
            int endBinIndex = indexRange.getQ();
            List<StatsBin> binsInRange = this.binsListRange(startBinIndex,endBinIndex);
            int numBinsInRange = binsInRange.size();
            if (numBinsInRange == 0) {
                // do nothing
            } else if (numBinsInRange == 1) {
                StatsBin statsBin0 = binsInRange.get(0);
                StatsBin copy = new StatsBin(statsBin0);
                statsBinsList.add(copy);
            } else {
                StatsBin statsBin0 = binsInRange.get(0);
                StatsBin copy = new StatsBin(statsBin0);
                for (int j=1; j<numBinsInRange; j++) {
                    copy.combine(binsInRange.get(j));
                }
                statsBinsList.add(copy);
            }
        }

        // now assign start and end recNos to the bins
        long recNo = startRecNo;
        for (int i=0; i<numBins; i++) {
            // This assumes every one of the numBins index ranges added a bin; otherwise get(i)
            // goes past the end of the list.
            StatsBin copy = statsBinsList.get(i);
            long copyStartRecNo = recNo;
            long copyEndRecNo = copyStartRecNo + recNoStep - 1;
            copy.setStartRecNo(copyStartRecNo);
            copy.setEndRecNo(copyEndRecNo);
            recNo = recNo + recNoStep;
        }
        // need to correct start and end recNos at ends
        statsBinsList.get(0).setStartRecNo(startRecNo);
        // Using endRecNo keeps the last bin ending exactly where the original bins ended, whatever
        // the rounding of recNoStep.
        statsBinsList.get(numBins-1).setEndRecNo(endRecNo);

        return new StatsBins(this.channelRecord,statsBinsList);
    }

    /**
     * expands the number of bins to numBins by duplicating existing bins
     * @param numBins the number of bins in the returned StatsBins
     * @return the StatsBins with an increased number of bins.
     *
     * Note that the resulting bins are copies of existing bins whose recNo ranges are then adjusted.
     */
    public StatsBins expandToNBins(int numBins){

        int currentNumBins = this.numberBins();
        if (currentNumBins >= numBins) {
            return this;
        }

        List<StatsBin> statsBinsList = new ArrayList<>();
        IntIntPair[] newIndices = Utilities.array2IndexRanges(numBins,currentNumBins);
        List<StatsBin> binsList = this.binsSetToList();

        StatsBin currentFirstBin = binsList.get(0);
        StatsBin currentLastBin = binsList.get(currentNumBins-1);

        long startRecNo = currentFirstBin.getStartRecNo();
        long endRecNo = currentLastBin.getEndRecNo();
        long recNoRange = endRecNo - startRecNo + 1;
        // Here the step can be smaller than a source bin, so several new bins are copies of the
        // same source bin with its full statistics.
        long recNoStep = recNoRange/numBins;

        if (recNoStep == 0) {
            recNoStep = 1;
        }

        long recNo = startRecNo;
        for (int i=0; i<numBins; i++) {
            IntIntPair indexRange = newIndices[i];
            int binIndex = indexRange.getP();
            StatsBin statsBin = binsList.get(binIndex);
            StatsBin copy = new StatsBin(statsBin);
            long copyStartRecNo = recNo;
            long copyEndRecNo = copyStartRecNo + recNoStep - 1;
            copy.setStartRecNo(copyStartRecNo);
            copy.setEndRecNo(copyEndRecNo);
            statsBinsList.add(copy);
            recNo = recNo + recNoStep;
        }

        // need to correct start and end recNos at ends
        statsBinsList.get(0).setStartRecNo(startRecNo);
        // As in reduceToNBins, the end is set to the original endRecNo, so any remainder left by
        // the integer division of the range falls in the last bin.
        statsBinsList.get(numBins-1).setEndRecNo(endRecNo);

        return new StatsBins(this.channelRecord,statsBinsList);
    }

    public Iterator<StatsBin> iterator() {
        return this.bins.iterator();
    }

    /**
     * @return an iterator over the bins in descending order
     */
    public Iterator<StatsBin> reverseIterator() {
        @SuppressWarnings("unchecked")
        ConcurrentSkipListSet<StatsBin> binsSet = (ConcurrentSkipListSet<StatsBin>) this.bins;
        // The cast depends on every constructor creating bins as a ConcurrentSkipListSet.
        return binsSet.descendingIterator();
    }

}
