/*
 * Tests CacheStats and its companion classes directly, without the program running. Recordings are
 * built from CSV files by CSVConfig and CSVToRecording, and the live cache is fed
 * SourceDataGroupList blocks. Results are read from the stats file, from statistics objects, or
 * from the screen values. CacheStats is a singleton whose bin size and timeline settings the tests
 * change, so they are captured when the test instance is built and restored after each test, with
 * the recording folder cleared.
 */
package utils.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import archive.dsconverter.DataStorageCompressor;

import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.pairs.DoubleDoublePair;
import com.elsano.qc.utils.quads.DMinMaxMeanRMS;

import csvUtils.importer.recording.csvfile.CSVConfig;
import csvUtils.importer.recording.csvfile.CSVToRecording;

import dataSource.SourceDataGroupList;
import dataSource.StreamHeaderBaseData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The statistics of a region running to the end of a recording whose stats file holds complete
 * bins only, as the live cache leaves it when the stream stops (Stats Grid, $stream stats table),
 * are those of every record of the region. The live cache writes every complete bin before the
 * stream stops, and a custom channel whose last bin runs past the recording end is drawn up to it
 * (timeline, chart). A device channel stored sparse leaves no file open once its statistics are read.
 */
class StatsToTheRecordingEndTest {

    @TempDir
    Path dir;

    /**
     * Read before any test changes the singleton, because JUnit builds a new instance for each
     * test.
     */
    private final int appBinSize = CacheStats.getInstance().getBinSize();
    private final boolean appTimelineStats = CacheStats.getInstance().isGenerateTimelineStats();
    private final int appTimelineBins = CacheStats.getInstance().getTimelineNumberBins();

    @AfterEach
    void closeCache() {
        // Closed first, then detached from the folder and given back its earlier settings.
        CacheStats.getInstance().close();
        CacheStats.getInstance().setRecordingDir((File) null);
        CacheStats.getInstance().setBinSize(appBinSize);
        CacheStats.getInstance().setGenerateTimelineStats(appTimelineStats);
        CacheStats.getInstance().setTimelineNumberBins(appTimelineBins);
    }

    /** A recording of 5V current i+1 uA at record i. */
    private File recording(String name, int records) throws Exception {
        // Record i holds i + 1, so each value is its record number counted from 1; record 150
        // holds 151.
        StringBuilder csv = new StringBuilder("Time mS,5V Current uA\n");
        for (int i = 0; i < records; i++) {
            csv.append(i).append(',').append(i + 1).append('\n');
        }
        File csvFile = dir.resolve(name + ".csv").toFile();
        Files.writeString(csvFile.toPath(), csv);
        CSVConfig csvConfig = new CSVConfig(csvFile, dir.toFile(), name);
        // && skips generateRecording when build fails; both must succeed.
        assertTrue(csvConfig.build() && new CSVToRecording(csvConfig).generateRecording());
        return dir.resolve(name).toFile();
    }

    @Test
    void aRegionToTheEndTakesTheRecordsAfterTheLastCompleteBin() throws Exception {
        CacheStats cacheStats = CacheStats.getInstance();
        // Bins of 100 records, with timeline stats off so that only per-bin stats are written.
        cacheStats.setBinSize(100);
        cacheStats.setGenerateTimelineStats(false);
        // complete bins of the first 1000 records, as the live cache wrote them for the recording
        cacheStats.setRecordingDir(recording("first1000", 1000));
        assertTrue(cacheStats.generateStatsFileFromExistingRecording_Con(true));
        File recDir = recording("rec", 1050);
        FileUtils.copyDirectory(cacheStats.statsDir(), new File(recDir, "stats"));

        cacheStats.setRecordingDir(recDir);
        cacheStats.loadFromFile_Con();
        // Records 150 to 1049 inclusive are 900 records; their values run from 151 to 1050, so the
        // max is 1050 and the mean is (151 + 1050) / 2 = 600.5.
        StatsProperties stats = cacheStats.stats(150, 1049).get("current:5v:dev");

        // records 150 to 1049 hold 151 to 1050
        assertEquals(900, stats.count);
        assertEquals(1050, stats.max, 1e-9);
        assertEquals((151 + 1050) / 2.0, stats.mean, 1e-9);
    }

    @Test
    void theLiveCacheWritesEveryCompleteBinBeforeTheStreamStops() throws Exception {
        CacheStats.getInstance().setBinSize(100);
        ChannelInfoRecord current = new ChannelInfoRecord("5V", "", "uA", "Current", true, ChannelSourceType.MAINSTREAM, true, 1_000_000L);
        current.setChannelDataType(ChannelDataType.makeDouble());
        StreamHeaderBaseData.ChannelGroup group = new StreamHeaderBaseData.ChannelGroup();
        group.setDetailsDeviceEnabledList(new ArrayList<>(List.of(current)));
        StatsTimelineCacheLive live = new StatsTimelineCacheLive();
        live.initialise(dir.resolve("live").toFile());
        live.start();
        // 20 blocks of 50000 records, streamed faster than they are summed up
        for (int block = 0; block < 20; block++) {
            // Each block starts at record block * 50000 and carries 50000 records in group 0.
            SourceDataGroupList data = new SourceDataGroupList(new ArrayList<>(List.of(group)), block * 50000L, new int[] { 50000 });
            for (int i = 0; i < 50000; i++) {
                data.getOuterGroupBufferList()[0].getSourceDataBuffer(0).setValue(i, i + 1);
            }
            live.cache(data);
        }
        // The stop must flush every complete bin still queued.
        live.stop();

        List<String> lines = Files.readAllLines(CacheStats.getInstance().statsFile().toPath());
        // 20 blocks of 50000 make 1,000,000 records, which at 100 per bin is 10000 lines for the
        // channel.
        assertEquals(10000, lines.stream().filter(line -> line.startsWith("current:5v:dev,")).count());
    }

    @Test
    void aDeviceChannelStoredSparseLeavesNoFileOpen() throws Exception {
        // a current stepping from 7 to 9 uA at record 120, which a saved copy stores sparse
        StringBuilder csv = new StringBuilder("Time mS,5V Current uA\n");
        for (int i = 0; i < 200; i++) {
            // 7 for records 0 to 119, then 9 from record 120 on.
            csv.append(i).append(',').append(i < 120 ? 7 : 9).append('\n');
        }
        Files.writeString(dir.resolve("steps.csv"), csv);
        CSVConfig csvConfig = new CSVConfig(dir.resolve("steps.csv").toFile(), dir.toFile(), "steps");
        assertTrue(csvConfig.build() && new CSVToRecording(csvConfig).generateRecording());
        File saved = dir.resolve("saved").toFile();
        assertTrue(new DataStorageCompressor(dir.resolve("steps").toString(), saved.getPath(), null).compress());
        CacheStats.getInstance().setRecordingDir(saved);
        ChannelInfoRecord current = new ChannelInfoRecord("5V", "", "uA", "Current", true, ChannelSourceType.MAINSTREAM, true, 1_000_000L);
        ChannelStats stats = new ChannelStats(current, ChannelRecord.cirKey(current), new File(saved, "data000/data000_000_000000000"), 100);

        assertTrue(stats.generateFileFromExistingRecording());
        // Records 100 to 139 are 20 values of 7 and 20 of 9, which gives a mean of 8.
        assertEquals(8, stats.statsForRange(100, 139).mean, 1e-9);
        stats.close();
        // On Linux, /proc/self/fd lists this process's open descriptors as symbolic links; none
        // may point into the saved copy once close has run.
        try (var fds = Files.list(Path.of("/proc/self/fd"))) {
            assertEquals(0, fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).startsWith(saved.toPath());
                } catch (IOException closedMeanwhile) {
                    return false;
                }
            }).count());
        }
    }

    @Test
    void anEndMarkerStartingALiveBinAddsNoValueToIt() throws Exception {
        CacheStats.getInstance().setBinSize(100);
        ChannelInfoRecord tamb = new ChannelInfoRecord("Tamb", "", "C", "temperature", true, ChannelSourceType.SPARSEDATA, false, -1L);
        tamb.setChannelDataType(ChannelDataType.makeDouble());
        StreamHeaderBaseData.ChannelGroup group = new StreamHeaderBaseData.ChannelGroup();
        group.setDetailsDeviceEnabledList(new ArrayList<>(List.of(tamb)));
        StatsTimelineCacheLive live = new StatsTimelineCacheLive();
        live.initialise(dir.resolve("live").toFile());
        live.start();
        // Tamb 21 at record 0, its end marker at record 100 and 22 at record 200
        double[][] recordValues = { { 0, 21 }, { 100, ChannelInfoRecord.NoValueAvailable }, { 200, 22 } };
        for (double[] recordValue : recordValues) {
            // Each value is sent as a block of one record starting at its own record number.
            SourceDataGroupList data = new SourceDataGroupList(new ArrayList<>(List.of(group)), (long) recordValue[0], new int[] { 1 });
            data.getOuterGroupBufferList()[0].getSourceDataBuffer(0).setValue(0, recordValue[1]);
            tamb.setMostRecentRecNo((long) recordValue[0] + 1);
            live.cache(data);
        }
        live.stop();

        // the bin of records 100 to 199 holds no value
        String key = ChannelRecord.cirKey(tamb) + ",";
        List<String> lines = Files.readAllLines(CacheStats.getInstance().statsFile().toPath());
        // Exactly one line is expected, the bin of records 0 to 99; the end marker at record 100
        // yields no line of its own.
        assertEquals(List.of(key + "0,99,100,2,21.0,21.0,21.0,21.0,42.0,882.0,0.0"),
                lines.stream().filter(line -> line.startsWith(key)).toList());
    }

    @Test
    void aCustomValueInTheLastBinIsDrawnUpToTheRecordingEnd() {
        // records 0 to 149 of a recording; Tamb logged 21 at record 120, its bin running to 199
        CacheStats.getInstance().setTimelineNumberBins(1000);
        ChannelInfoRecord tamb = new ChannelInfoRecord("Tamb", "", "C", "temperature", true, ChannelSourceType.SPARSEDATA, false, -1L);
        SparseChannelStats stats = new SparseChannelStats(tamb, ChannelRecord.cirKey(tamb), null, null, 100);
        TimelineSparseChannelsStats timeline = new TimelineSparseChannelsStats(tamb, CacheStats.getInstance().timelineCIRKey(tamb), null, null, 100, 1000);
        stats.addValue(120, 21, false);
        timeline.addValue(120, 21, false);
        // Put straight into the singleton's map, so that CacheTimelineValues and CacheChartValues
        // find them by key with no recording folder.
        CacheStats.getInstance().getChannelStats().put(ChannelRecord.cirKey(tamb), stats);
        CacheStats.getInstance().getChannelStats().put(CacheStats.getInstance().timelineCIRKey(tamb), timeline);
        // 0 to 149 inclusive ends inside the bin 100 to 199 that holds record 120.
        Range recording = new Range(0, 149);

        // Ten screen points across 150 records; point 9, the last, covers the recording end after
        // record 120 and must still show 21.
        DoubleDoublePair[] timelineValues = new CacheTimelineValues().screenTimelineValues(10, tamb, recording);
        assertEquals(21, timelineValues[9].getQ(), 1e-9);
        DMinMaxMeanRMS[] chartValues = new CacheChartValues().chartValues(recording, 10).get(CacheStats.getInstance().timelineCIRKey(tamb));
        assertEquals(21, chartValues[9].getMax(), 1e-9);
    }
}
