/*
 * Computes per-channel statistics (count, min, max, sum, sum of squares and file details) for the
 * selected channels of a recording, keyed by group and channel. analyse first reads all index
 * files to find the recorded span of records and narrows the request to it. It then takes one of
 * two paths. For large requests with an enabled and initialised CacheStats, it builds results from
 * cached per-channel stats. Otherwise it scans each channel's data file in parallel through
 * StatisticsFileProperties. Each path resets errorMsg to "OK", and the scan path overwrites it
 * when a file or task fails.
 */
package utils.analyse.stats;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import FileIndex.RecordingMetaData;

import com.elsano.qc.files.DataFileProperties;
import com.elsano.qc.utils.MovingStats;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.StorageType;
import com.elsano.qc.utils.pairs.GrpCh;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.analyse.Analyse;
import utils.stats.CacheConfig;
import utils.stats.CacheStats;
import utils.stats.ChannelRecord;
import utils.stats.StatsProperties;

public class AnalyseStatistics extends Analyse {
    private static final Logger LOGGER = LoggerFactory.getLogger(AnalyseStatistics.class);

    /**
     * Status text of the latest analysis, either "OK" or a description of the failure; written by
     * worker threads as well as the calling thread.
     */
    protected String errorMsg;

    public AnalyseStatistics(File recDir, List<ChannelInfoRecord> selectedChannels) {
        super(recDir, selectedChannels);
    }

    public AnalyseStatistics(File recDir) {
        super(recDir);
    }

    /**
     * Returns null when any index file cannot be read or, on the scan path, when any file analysis
     * fails.
     */
    public Map<GrpCh, DataFileProperties> analyse(boolean allRecords, Range recordRange) {
        CacheStats cacheStats = CacheStats.getInstance();
        boolean isCacheEnabled = cacheStats.isEnabled();
        boolean isCacheInitialised = cacheStats.isInitialised();

        CacheConfig cacheConfig = new CacheConfig();
        int largeDatasetRecRange = cacheConfig.getLargeDatasetRecRange();

        long numberRecords = 0;
        long startRecordNumber = Long.MAX_VALUE;
        long endRecordNumber = 0;

        List<RecordingMetaData> recordingMetaData = recordingMetaData();
        if (recordingMetaData == null) {
            return null;
        }
        // Takes the largest record count of any single file and the widest first-to-last span
        // across all index files; for example, files spanning 100..500 and 50..400 give 50..500.
        // With no index files the start stays Long.MAX_VALUE and the end stays 0.
        for (RecordingMetaData rmd : recordingMetaData) {
            if (rmd.numberRecords > numberRecords) {
                numberRecords = rmd.numberRecords;
            }
            if (rmd.firstRecordNumber < startRecordNumber) {
                startRecordNumber = rmd.firstRecordNumber;
            }
            if (rmd.lastRecordNumber > endRecordNumber) {
                endRecordNumber = rmd.lastRecordNumber;
            }
        }

        // If allRecords then create the range => all recorded records.
        // If not, then ensure that the range is within the actual recorded range.
        Range requestedRecordRange;
        if (allRecords) {
            requestedRecordRange = new Range(startRecordNumber, endRecordNumber);
        } else {
            // Clamping works on a new Range built from the argument, and the count used for the
            // cache decision then comes from the clamped range rather than from the files.
            requestedRecordRange = new Range(recordRange);
            requestedRecordRange.clampToRange(startRecordNumber, endRecordNumber);
            numberRecords = requestedRecordRange.numberElements();
        }

        Map<GrpCh, DataFileProperties> properties;
        // The cache is used only when it is enabled and initialised and the record count exceeds
        // the configured large-dataset threshold; for allRecords that count is the largest single
        // file's count, not the length of the span.
        if (isCacheEnabled && isCacheInitialised && numberRecords > largeDatasetRecRange) {
            properties = analyse_cache(requestedRecordRange);
        } else {
            properties = analyse_non_cache(allRecords, requestedRecordRange);
        }
        return properties;
    }

    private Map<GrpCh, DataFileProperties> analyse_non_cache(boolean allRecords, Range recordRange) {
        errorMsg = "OK";
        List<StatisticsFileProperties> files = new ArrayList<>();
        // One StatisticsFileProperties per selected channel; a SPARSEDATA source means a sparse
        // file and any other source a dense one.
        for (ChannelInfoRecord cir : selectedChannels) {
            ChannelDataType fileDataType = cir.getChannelDataType();

            ChannelSourceType channelSourceType = cir.getChannelSourceType();
            StorageType fileStorageType = StorageType.DENSE;
            if (channelSourceType == ChannelSourceType.SPARSEDATA) {
                fileStorageType = StorageType.SPARSE;
            }

            File cirDataFile = cirDataFile(cir);
            StatisticsFileProperties fileProperties = new StatisticsFileProperties(cirDataFile, cir, fileDataType,
                    fileStorageType, allRecords, recordRange);
            files.add(fileProperties);
        }

        List<Callable<Boolean>> callables = new ArrayList<>();
        for (StatisticsFileProperties file : files) {
            // Each task analyses one file and returns its success flag; a failure also writes
            // errorMsg.
            callables.add(() -> {
                boolean ok = file.determineProperties();
                if (!ok) {
                    this.errorMsg = "Error determining properties of data file " + file.file.getAbsolutePath();
                }
                return ok;
            });
        }

        // All files are analysed concurrently on a work-stealing pool whose parallelism matches
        // the available processors.
        ExecutorService executor = Executors.newWorkStealingPool();
        List<Future<Boolean>> futures = new ArrayList<>();
        for (Callable<Boolean> callable : callables) {
            futures.add(executor.submit(callable));
        }

        // Results are awaited in submission order, and the first false result or exception ends
        // the wait and returns null. shutdown only stops new submissions, so tasks already running
        // carry on in the background.
        for (Future<Boolean> future : futures) {
            try {
                boolean result = future.get();
                if (!result) {
                    executor.shutdown();
                    return null;
                }
            } catch (InterruptedException exception) {
                executor.shutdown();
                this.errorMsg = "analyse() InterruptedException exception: " + exception.getMessage();
                return null;
            } catch (ExecutionException exception) {
                executor.shutdown();
                this.errorMsg = "analyse() ExecutionException exception: " + exception.getMessage();
                return null;
            }
        }

        executor.shutdown();

        if (!this.errorMsg.equals("OK")) {
            LOGGER.error("Error determining data file properties: " + errorMsg);
        }

        // Results are keyed by group and channel, so if two selected channels share a pair, only
        // the later one remains.
        Map<GrpCh, DataFileProperties> properties = new HashMap<>();
        for (StatisticsFileProperties fileProperties : files) {
            GrpCh grpCh = fileProperties.channelInfoRecord.grpCh();
            DataFileProperties dataFileProperties = fileProperties.fileProperties;
            properties.put(grpCh, dataFileProperties);
        }

        return properties;
    }

    /**
     * Builds the same result shape from cached statistics without reading the data files'
     * contents; only each file's size is read from disk.
     */
    private Map<GrpCh, DataFileProperties> analyse_cache(Range recordRange) {
        Map<GrpCh, DataFileProperties> properties = new HashMap<>();

        errorMsg = "OK";

        CacheStats cacheStats = CacheStats.getInstance();

        for (ChannelInfoRecord cir : selectedChannels) {
            String cirKey = ChannelRecord.cirKey(cir);
            ChannelRecord channelRecord = cacheStats.getChannelStats(cirKey);

            long startRecNumber = recordRange.getStart();
            long endRecNumber = recordRange.getEnd();

            // The request is narrowed to what the cache holds for this channel: a range of 0..1000
            // with cached records 200..800 queries stats(200, 800).
            if (startRecNumber < channelRecord.startRecNo()) {
                startRecNumber = channelRecord.startRecNo();
            }
            if (endRecNumber > channelRecord.endRecNo()) {
                endRecNumber = channelRecord.endRecNo();
            }

            StatsProperties statsProperties = channelRecord.stats(startRecNumber, endRecNumber);
            long count = statsProperties.count;
            double min = statsProperties.min;
            double max = statsProperties.max;
            double sum = statsProperties.sum;
            double sumSqs = statsProperties.sumSqs;

            GrpCh grpCh = cir.grpCh();

            DataFileProperties dataFileProperties = new DataFileProperties();
            File file = cirDataFile(cir);
            dataFileProperties.setFile(file);
            dataFileProperties.setValueType(cir.getChannelDataType().getDataType());
            // File.length() gives 0 for a file that does not exist.
            dataFileProperties.setFileSizeBytes(file.length());
            dataFileProperties.setStorageType(StorageType.DENSE);
            if (cir.getChannelSourceType() == ChannelSourceType.SPARSEDATA) {
                dataFileProperties.setStorageType(StorageType.SPARSE);
            }
            dataFileProperties.setDigital(cir.isDigital());
            dataFileProperties.setNumberValues(count);
            MovingStats movingStats = new MovingStats();
            movingStats.setCount(count);
            movingStats.setMin(min);
            movingStats.setMax(max);
            movingStats.setSum(sum);
            movingStats.setSumSqs(sumSqs);
            dataFileProperties.setStats(movingStats);
            // These are fixed values, not measured from the data: the cache path reports
            // non-integer values and zero sparseness for every channel.
            dataFileProperties.setContainsNonIntegerValues(true);
            dataFileProperties.setSparsenessPercentage(0.0);

            properties.put(grpCh, dataFileProperties);
        }

        return properties;
    }
}
