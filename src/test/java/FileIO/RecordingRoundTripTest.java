/*
 * Writes a two-channel recording into a fresh temporary folder before each test, in the layout the
 * stream writer leaves. Each test then opens it through StreamFileSet, builds and reloads
 * statistics through the CacheStats singleton, reads or copies ranges through the index, moves it,
 * or cuts its index short. DataStorage's format version and CacheStats are program-wide
 * singletons, so set-up saves the version and clean-up restores it and closes the cache, leaving
 * later tests unaffected. At record r, channel 0 holds r + 1 and channel 1 holds 2(r + 1); every
 * expected value below follows from this.
 */
package FileIO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Channels.ChannelInfoRecord;

import FileIndex.InternalIndexRecord;
import FileIndex.StreamFileIndex;
import FileIndex.StreamFileIndexType;

import dataSource.DataFormatVersion;
import dataSource.DataStorage;
import dataSource.ReadSolution;
import dataSource.SaveDataStruct;
import dataSource.SourceDetails;
import dataSource.StreamHeader_V2;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import utils.stats.CacheStats;
import utils.stats.StatsProperties;

/**
 * A recording as the stream writer leaves it (a header from the device, an index closed at the
 * end of the stream, one big-endian data file per channel) opens again as a file set, its
 * statistics are those of the written values, both computed and read back from the cache files,
 * and a damaged index stops the open.
 */
class RecordingRoundTripTest {

    /**
     * Records written per channel; the expected last record number (RECORDS - 1) and the
     * statistics counts follow from it.
     */
    private static final int RECORDS = 1000;

    @TempDir
    Path recDir;

    /**
     * The format version found at set-up, put back after each test.
     */
    private DataFormatVersion appDataFormatVersion;

    @BeforeEach
    void writeRecording() throws IOException {
        // format 2.0 stores every channel dense, as the header types give them
        appDataFormatVersion = DataStorage.getInstance().getDataFormatVersion();
        DataStorage.getInstance().setDataFormatVersion(new DataFormatVersion(2.0, 2.2));
        // Both channels are 32-bit ints in group 0 at data positions 0 and 1, sampled every
        // 1000us; that period is the 1,000,000 nS sample time the open test expects.
        List<String> headerLines = List.of(
                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>",
                "<header>",
                "<version>V3</version><legacyVersion>5</legacyVersion><legacyAverage>0</legacyAverage><legacyFormat>0</legacyFormat>",
                "<mode>Single Rate</mode><devicePeriod>1000us</devicePeriod><mainPeriod>1000us</mainPeriod>",
                "<channels><groupId>0</groupId>",
                channel("5V", "Voltage", "mV", 0),
                channel("5V", "Current", "uA", 1),
                "</channels>",
                "</header>",
                ">");
        StreamHeader_V2 header = new StreamHeader_V2(headerLines, true);

        String dir = recDir + File.separator;
        // The index file ends up at recDir/data000.dat and its data files in recDir/data000; the
        // move and damage tests rely on this layout.
        StreamFileIndex index = new StreamFileIndex(dir, "data000", header, 0, StreamFileIndexType.BUFFER);
        // One data file per channel, in data position order; fileNames[ch] receives the values of
        // channel ch below.
        String[] fileNames = { "data000_000_000000000", "data000_001_000000000" };
        InternalIndexRecord record = index.getNewIndexRecord(fileNames, 0);

        // channel 0 holds 1..1000, channel 1 holds 2..2000 in steps of 2
        List<ChannelInfoRecord> channels = header.getDetailsList(0);
        for (int ch = 0; ch < channels.size(); ch++) {
            int size = channels.get(ch).getChannelDataType().dataSizeBytes();
            // ByteBuffer writes big-endian by default; for example, channel 1 at i = 499 puts 2 *
            // 500 = 1000.
            ByteBuffer buffer = ByteBuffer.allocate(RECORDS * size);
            for (int i = 0; i < RECORDS; i++) {
                if (size == 4) buffer.putInt((ch + 1) * (i + 1));
                else buffer.putDouble((ch + 1) * (i + 1));
            }
            // Files.write does not create folders, so recDir/data000 must already exist at this
            // point.
            Files.write(recDir.resolve("data000").resolve(fileNames[ch]), buffer.array());
        }
        // The record's last record number and count are raised by the records just written before
        // it is closed; the open test then reads first record 0 and last record RECORDS - 1 from
        // the closed index.
        record.fileIndexRecord.setLastRecNo(record.fileIndexRecord.getLastRecNo() + RECORDS);
        record.fileIndexRecord.setNRecords(record.fileIndexRecord.getNRecords() + RECORDS);
        index.closeIndexRecord(record);
    }

    @AfterEach
    void closeCache() {
        DataStorage.getInstance().setDataFormatVersion(appDataFormatVersion);
        CacheStats.getInstance().close();
        // The cast selects the File overload of setRecordingDir for the null argument.
        CacheStats.getInstance().setRecordingDir((File) null);
    }

    private static String channel(String name, String group, String units, int position) {
        return "<channel><name>" + name + "</name><group>" + group + "</group><units>" + units + "</units>"
                + "<maxTValue>2147483647</maxTValue><dataPosition>" + position + "</dataPosition>"
                + "<channelDataSpecification><maxValue>2147483647</maxValue><minValue>-2147483647</minValue>"
                + "<requiredBits>32</requiredBits><precision>0</precision><type>int</type></channelDataSpecification></channel>";
    }

    @Test
    void writtenRecordingOpensWithItsChannelsAndRecords() throws IOException {
        StreamFileSet fileSet = new StreamFileSet(recDir.toString());

        StreamFileIndex index = fileSet.getStreamFileIndex();
        assertTrue(index.isValid());
        assertEquals(0, index.getFirstRecordNumber());
        assertEquals(RECORDS - 1, index.getLastRecordNumber());
        List<ChannelInfoRecord> channels = index.getHeader().getDetailsList();
        // A channel's toString gives its group, then its name, joined by a colon.
        assertEquals(List.of("Voltage:5V", "Current:5V"), channels.stream().map(ChannelInfoRecord::toString).toList());
        // The 1000us period in nanoseconds: 1000 * 1000 = 1,000,000.
        assertEquals(1_000_000L, channels.get(0).getSampleTime_nS());
    }

    @Test
    void statisticsOfTheWrittenValuesAreComputedAndReadBackFromTheCacheFiles() {
        CacheStats cacheStats = CacheStats.getInstance();
        cacheStats.setRecordingDir(recDir.toFile());
        // With bins of 100 records, the 1000 records fill exactly 10 bins.
        cacheStats.setBinSize(100);
        cacheStats.setGenerateTimelineStats(true);
        cacheStats.setTimelineNumberBins(cacheStats.numberTimelineBins());

        assertTrue(cacheStats.generateStatsFileFromExistingRecording_Con(true));
        assertTrue(cacheStats.isStatsFile() && cacheStats.isTimelineFile());
        assertTrue(cacheStats.statsPropertiesFile().getGenerateSuccess());

        // whole bins and a range cutting bins at both ends, which is read from the data file
        assertStats(cacheStats.stats(0, RECORDS - 1).get("voltage:5v:dev"), RECORDS, 1, 1000, 500.5);
        // Statistics keys are the lower-case group:name with a :dev suffix. Records 150 to 649
        // hold voltages 151 to 650, so the count is 500 and the mean is (151 + 650) / 2 = 400.5;
        // the range starts inside bin 100..199 and ends inside bin 600..699.
        assertStats(cacheStats.stats(150, 649).get("voltage:5v:dev"), 500, 151, 650, 400.5);
        // The current at record r is 2(r + 1), so the same range runs from 302 to 1300 with mean
        // (302 + 1300) / 2 = 801.
        assertStats(cacheStats.stats(150, 649).get("current:5v:dev"), 500, 302, 1300, 801);

        // Closing and loading again makes the second round of checks read the cache files written
        // above, not the values held from generation.
        cacheStats.close();
        cacheStats.loadFromFile_Con();
        assertTrue(cacheStats.isInitialised());
        assertFalse(cacheStats.isAddingValues());
        assertStats(cacheStats.stats(0, RECORDS - 1).get("voltage:5v:dev"), RECORDS, 1, 1000, 500.5);
        assertStats(cacheStats.stats(150, 649).get("current:5v:dev"), 500, 302, 1300, 801);
        Map<String, ?> timeline = cacheStats.getChannelStats();
        assertTrue(timeline.containsKey("voltage:5v:tl"));
    }

    @Test
    void aReadSolutionCountsEveryRecordAsked() throws IOException {
        StreamFileIndex index = new StreamFileSet(recDir.toString()).getStreamFileIndex();

        // the last three records (as $read l3 asks) and the whole recording (as the CSV export does)
        ReadSolution lastThree = new ReadSolution(index.getIndexListForRange(1, RECORDS - 3, -1, 3), null);
        assertEquals(3, lastThree.totalToRead);
        assertEquals(3, lastThree.len);
        assertEquals(RECORDS, new ReadSolution(index.getIndexListForRange(1, 0, -1, RECORDS), null).totalToRead);
    }

    @Test
    void savingARangeLeavesTheSourceIndexWhole() throws IOException {
        StreamFileIndex index = new StreamFileSet(recDir.toString()).getStreamFileIndex();
        File dst = Files.createDirectory(recDir.resolve("part")).toFile();
        SaveDataStruct save = new SaveDataStruct(new SourceDetails[0], 499, dst, "part.qps", null);
        save.rangeList = index.getIndexListForRange(1, 0, 499, 499);

        assertTrue(index.constrainedCopy(save));
        // Reopening the source from disk still gives last record 999, so copying records into the
        // part folder did not shorten the source's index.
        assertEquals(RECORDS - 1, new StreamFileSet(recDir.toString()).getStreamFileIndex().getLastRecordNumber());
    }

    @Test
    void aMovedRecordingKeepsItsIndexWhereItNowIs() throws IOException {
        // createDirectories makes moved/data000 in one call; getParent gives the moved recording
        // folder, which holds the index next to its data folder.
        Path moved = Files.createDirectories(recDir.resolve("moved").resolve("data000")).getParent();
        Files.copy(recDir.resolve("data000.dat"), moved.resolve("data000.dat"));
        for (String name : new String[] { "data000_000_000000000", "data000_001_000000000" }) {
            Files.copy(recDir.resolve("data000").resolve(name), moved.resolve("data000").resolve(name));
        }

        StreamFileIndex index = new StreamFileSet(moved.toString()).getStreamFileIndex();
        // The metadata reports the folder the index was opened from, not recDir, where it was
        // written.
        assertEquals(moved.toFile(), index.getRecordingMetaData().recordingDir());
    }

    private static void assertStats(StatsProperties stats, long count, double min, double max, double mean) {
        assertEquals(count, stats.count);
        assertEquals(min, stats.min, 1e-9);
        assertEquals(max, stats.max, 1e-9);
        assertEquals(mean, stats.mean, 1e-9);
    }

    @Test
    void damagedIndexStopsTheOpen() throws IOException {
        Path idx = recDir.resolve("data000.dat");
        String json = Files.readString(idx);
        // Keeping only the first half of the index text leaves it incomplete, and the open must
        // reject it with an IOException.
        Files.writeString(idx, json.substring(0, json.length() / 2));

        assertThrows(IOException.class, () -> new StreamFileSet(recDir.toString()));
    }
}
