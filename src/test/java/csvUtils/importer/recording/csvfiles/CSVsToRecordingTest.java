/*
 * Writes small two-column CSV files into a per-test temporary directory, gathers them in a
 * CSVFiles set and builds a CSVsConfig that names an output recording. CSVsToRecording then turns
 * the set into a recording on disk. readBack opens the index of one device group and reads every
 * data file it lists. It reduces each channel to "group channel first..last", so a single list
 * comparison checks grouping, naming, order and row counts together. The JavaFX toolkit is started
 * once before any test, because the importer posts its progress to it.
 */
package csvUtils.importer.recording.csvfiles;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import FileIndex.RecordingMetaData;

import com.elsano.qc.files.dense.DenseFileReader;
import com.elsano.qc.utils.Range;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Several CSV files imported headless as one recording (as the $convert csv command does with a
 * list of files): files with the same sample period are merged into one device group, a slower
 * file gets its own, and every data file holds exactly the rows of its CSV files.
 */
class CSVsToRecordingTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() {
        // Platform.startup throws IllegalStateException when the toolkit is already up, for
        // example after another test class in the same JVM has started it, so catching it makes
        // this setup safe to repeat.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit is already running; the importer posts its progress there
        }
    }

    /**
     * Each row is "i*step,base+i". For example, rows 5, step 2 and base 3300 give times 0, 2, 4,
     * 6, 8 with values 3300..3304. The step is the sample period, and the sample period decides
     * which device group a file joins.
     */
    private File csv(String name, String header, int rows, int step, int base) throws IOException {
        StringBuilder sb = new StringBuilder(header).append('\n');
        for (int i = 0; i < rows; i++) {
            sb.append(i * step).append(',').append(base + i).append('\n');
        }
        File file = dir.resolve(name).toFile();
        Files.writeString(file.toPath(), sb);
        return file;
    }

    /** Channel "group channel" to its values, for the index file of one device group. */
    private static List<String> readBack(File recDir, String dataDir, long numberRecords) {
        // A group's index sits beside its data directory, with the same name plus ".dat".
        RecordingMetaData rmd = new RecordingMetaData(new File(recDir, dataDir + ".dat"));
        assertTrue(rmd.read(), rmd.errorMsg);
        assertEquals(numberRecords, rmd.numberRecords);
        List<String> channels = new ArrayList<>();
        // fileNames and channelRecords are read as parallel lists: entry i of each describes the
        // same channel.
        for (int i = 0; i < rmd.fileNames.size(); i++) {
            String fileName = rmd.fileNames.get(i);
            File dataFile = new File(recDir, dataDir + File.separator + fileName);
            // The data type comes from the index entry for this file, so the bytes are decoded in
            // the type the importer chose.
            DenseFileReader reader = new DenseFileReader(dataFile, rmd.dataFileNameToChannelDataType(fileName).getDataType());
            assertTrue(reader.open());
            double[] values = reader.valuesInRange(new Range(0, numberRecords - 1)).toDoubleArray();
            reader.close();
            // The file length must be records times bytes per sample, so a file holding extra or
            // missing rows fails here even when its first and last values are right.
            assertEquals(numberRecords * rmd.dataFileNameToChannelDataType(fileName).dataSizeBytes(), dataFile.length());
            // Only the first and last values go into the string, which is enough to show where
            // each channel starts and how many rows it kept.
            channels.add(rmd.channelRecords.get(i).getGroup() + " " + rmd.channelRecords.get(i).getChannel()
                    + " " + (long) values[0] + ".." + (long) values[values.length - 1]);
        }
        return channels;
    }

    @Test
    void csvFilesMergedIntoOneRecording() throws IOException {
        CSVFiles csvFiles = new CSVFiles();
        csvFiles.addFile(new CSVFile(csv("a.csv", "Time mS,5V Voltage mV", 10, 1, 5000)));
        csvFiles.addFile(new CSVFile(csv("b.csv", "Time mS,12V Voltage mV", 10, 1, 12000)));
        csvFiles.addFile(new CSVFile(csv("c.csv", "Time mS,3V3 Voltage mV", 5, 2, 3300)));
        // assertTrue takes the boolean from getP and shows the string from getQ as the failure
        // message.
        assertTrue(csvFiles.validate().getP(), csvFiles.validate().getQ());
        csvFiles.arrangeFiles();
        CSVsConfig csvsConfig = new CSVsConfig(csvFiles, dir.toFile(), "merged");
        // Files.createDirectory fails if the directory already exists; each test gets a fresh
        // @TempDir, so it is always new here.
        csvsConfig.setTempDirectory(Files.createDirectory(dir.resolve("tmp")).toFile());
        assertTrue(csvsConfig.build(), csvsConfig.getErrorMsg());
        // a.csv and b.csv both step 1 and c.csv steps 2, which gives two sample-rate groups.
        assertEquals(2, csvsConfig.numberSampleRateGroups());

        CSVsToRecording csvsToRecording = new CSVsToRecording(csvsConfig);
        assertTrue(csvsToRecording.generateRecording(), csvsToRecording.getErrorMessage());

        File recDir = dir.resolve("merged").toFile();
        assertTrue(new File(recDir, "merged.qps").isFile());
        // The two 1-step files share data000, in the order they were added. The 2-step file gets
        // data101 with its own 5 rows.
        assertEquals(List.of("Voltage 5V 5000..5009", "Voltage 12V 12000..12009"), readBack(recDir, "data000", 10));
        assertEquals(List.of("Voltage 3V3 3300..3304"), readBack(recDir, "data101", 5));
    }

    @Test
    void headerFieldsWithASpaceAfterTheCommaAreImported() throws IOException {
        CSVFiles csvFiles = new CSVFiles();
        // The space after the comma must not become part of the channel name, so the expected
        // result is the same as for an unspaced header.
        csvFiles.addFile(new CSVFile(csv("a.csv", "Time mS, 5V Voltage mV", 10, 1, 5000)));
        CSVsConfig csvsConfig = new CSVsConfig(csvFiles, dir.toFile(), "spaced");
        csvsConfig.setTempDirectory(Files.createDirectory(dir.resolve("tmp")).toFile());
        assertTrue(csvsConfig.build(), csvsConfig.getErrorMsg());

        CSVsToRecording csvsToRecording = new CSVsToRecording(csvsConfig);
        assertTrue(csvsToRecording.generateRecording(), csvsToRecording.getErrorMessage());
        assertEquals(List.of("Voltage 5V 5000..5009"), readBack(dir.resolve("spaced").toFile(), "data000", 10));
    }
}
