/*
 * Each test writes a small CSV into a temporary directory, builds a CSVConfig that names the
 * output "imported", runs generateRecording, and inspects the resulting folder through
 * RecordingMetaData and, for values, DenseFileReader. build is asserted before generateRecording,
 * and each one's error text serves as the assertion message. Together the tests cover values read
 * back in column order, the sample period taken from the time column's unit, a refusal to replace
 * an existing recording, and a channel with gaps moved to a second, slower index file.
 */
package csvUtils.importer.recording.csvfile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import FileIndex.RecordingMetaData;

import com.elsano.qc.files.dense.DenseFileReader;
import com.elsano.qc.utils.Range;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A single-rate CSV file imported headless (as the $convert csv command does) becomes a recording
 * whose index lists the CSV's channels, sample period and every data row, and whose data files
 * read back the CSV's values.
 */
class CSVToRecordingTest {

    /**
     * With times 0 to 19 ms, the index must report 20 records and a last record number of 19.
     */
    private static final int ROWS = 20;

    @TempDir
    Path dir;

    @Test
    void csvImportedAsNewRecordingReadsBackItsValues() throws IOException {
        StringBuilder csv = new StringBuilder("Time mS,5V Voltage mV,5V Current uA\n");
        // Row 0 of expected is the voltage column (5000+i) and row 1 the current column (3i), in
        // header order, which the index keeps as its channel order.
        double[][] expected = new double[2][ROWS];
        for (int i = 0; i < ROWS; i++) {
            expected[0][i] = 5000 + i;
            expected[1][i] = 3 * i;
            csv.append(i).append(',').append(5000 + i).append(',').append(3 * i).append('\n');
        }
        File csvFile = dir.resolve("in.csv").toFile();
        Files.writeString(csvFile.toPath(), csv);

        CSVConfig csvConfig = new CSVConfig(csvFile, dir.toFile(), "imported");
        assertTrue(csvConfig.build(), csvConfig.getErrorMsg());
        CSVToRecording csvToRecording = new CSVToRecording(csvConfig);
        assertTrue(csvToRecording.generateRecording(), csvToRecording.getErrorMessage());

        File recDir = dir.resolve("imported").toFile();
        assertTrue(new File(recDir, "imported.qps").isFile());
        RecordingMetaData rmd = new RecordingMetaData(new File(recDir, "data000.dat"));
        assertTrue(rmd.read(), rmd.errorMsg);
        // A time column in mS that steps by 1 gives a 1000 µs sample period.
        assertEquals(1000, rmd.deviceSamplePeriod_uS);
        assertEquals(ROWS, rmd.numberRecords);
        // Records are numbered from 0, so the last of 20 is 19.
        assertEquals(ROWS - 1, rmd.lastRecordNumber);
        // The header "5V Voltage mV" becomes channel 5V, group Voltage and units mV; for the
        // current only group and channel are checked.
        assertEquals("Voltage 5V mV", rmd.channelRecords.get(0).getGroup() + " " + rmd.channelRecords.get(0).getChannel()
                + " " + rmd.channelRecords.get(0).getUnits());
        assertEquals("Current 5V", rmd.channelRecords.get(1).getGroup() + " " + rmd.channelRecords.get(1).getChannel());

        for (int ch = 0; ch < 2; ch++) {
            String fileName = rmd.fileNames.get(ch);
            // There is one data file per channel under data000, decoded with the type that the
            // index records for it.
            DenseFileReader reader = new DenseFileReader(new File(recDir, "data000" + File.separator + fileName),
                    rmd.dataFileNameToChannelDataType(fileName).getDataType());
            assertTrue(reader.open());
            assertArrayEquals(expected[ch], reader.valuesInRange(new Range(0, ROWS - 1)).toDoubleArray());
            reader.close();
        }
    }

    @Test
    void aCsvSampledEveryMicrosecondKeepsItsSamplePeriod() throws IOException {
        File csvFile = dir.resolve("in.csv").toFile();
        // Times in uS that step by 1 must give a 1 µs period, not a millisecond-based one.
        Files.writeString(csvFile.toPath(), "Time uS,5V Voltage mV\n0,5000\n1,5001\n2,5002\n");
        CSVConfig csvConfig = new CSVConfig(csvFile, dir.toFile(), "imported");
        assertTrue(csvConfig.build(), csvConfig.getErrorMsg());
        assertTrue(new CSVToRecording(csvConfig).generateRecording());

        RecordingMetaData rmd = new RecordingMetaData(dir.resolve("imported").resolve("data000.dat").toFile());
        assertTrue(rmd.read(), rmd.errorMsg);
        assertEquals(1, rmd.deviceSamplePeriod_uS);
    }

    @Test
    void aRecordingAlreadyThereUnderTheNameIsKept() throws IOException {
        File csvFile = dir.resolve("in.csv").toFile();
        Files.writeString(csvFile.toPath(), "Time mS,5V Voltage mV\n0,5000\n1,5001\n");
        // A folder named imported with an imported.qps already exists; its content is arbitrary
        // text.
        File earlier = Files.createDirectory(dir.resolve("imported")).resolve("imported.qps").toFile();
        Files.writeString(earlier.toPath(), "an earlier recording");

        CSVConfig csvConfig = new CSVConfig(csvFile, dir.toFile(), "imported");
        assertTrue(csvConfig.build(), csvConfig.getErrorMsg());
        // generateRecording returns false instead of writing over the folder, and the earlier file
        // is still there.
        assertFalse(new CSVToRecording(csvConfig).generateRecording());
        assertTrue(earlier.isFile());
    }

    @Test
    void aChannelSampledEveryOtherRowGetsTheSlowerGroup() throws IOException {
        StringBuilder csv = new StringBuilder("Time mS,5V Voltage mV,5V Current uA\n");
        for (int i = 0; i < ROWS; i++) {
            // Current is written only on even rows and left blank otherwise, so it has a sample
            // every 2 ms against the voltage's 1 ms.
            csv.append(i).append(',').append(5000 + i).append(',').append(i % 2 == 0 ? String.valueOf(3 * i) : "").append('\n');
        }
        File csvFile = dir.resolve("in.csv").toFile();
        Files.writeString(csvFile.toPath(), csv);

        CSVConfig csvConfig = new CSVConfig(csvFile, dir.toFile(), "imported");
        assertTrue(csvConfig.build(), csvConfig.getErrorMsg());
        CSVToRecording csvToRecording = new CSVToRecording(csvConfig);
        assertTrue(csvToRecording.generateRecording(), csvToRecording.getErrorMessage());

        File recDir = dir.resolve("imported").toFile();
        // The full-rate index data000.dat then holds only the voltage channel.
        RecordingMetaData fast = new RecordingMetaData(new File(recDir, "data000.dat"));
        assertTrue(fast.read(), fast.errorMsg);
        assertEquals(1, fast.channelRecords.size());
        assertEquals("Voltage 5V", fast.channelRecords.get(0).getGroup() + " " + fast.channelRecords.get(0).getChannel());
        // The current goes to a separate index, data101.dat, whose period is 2000 µs, twice the
        // row step.
        RecordingMetaData slow = new RecordingMetaData(new File(recDir, "data101.dat"));
        assertTrue(slow.read(), slow.errorMsg);
        assertEquals(2000, slow.deviceSamplePeriod_uS);
        assertEquals("Current 5V", slow.channelRecords.get(0).getGroup() + " " + slow.channelRecords.get(0).getChannel());
    }
}
