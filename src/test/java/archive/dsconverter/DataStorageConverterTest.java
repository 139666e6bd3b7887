/*
 * Each test here imports a small CSV with CSVConfig and CSVToRecording to get a source recording.
 * It then converts or saves that recording, reads every channel back through RecordingMetaData and
 * a dense or sparse reader, and compares the values. importRecording runs before every test, so
 * each test starts from a fresh "src" recording in its own temporary directory.
 * savedSparseRecording imports a second recording, "steps", and saves it once into "saved"; the
 * copy and region tests save again from that. One more test checks that both progress task kinds
 * update their ProgressBar on the JavaFX thread, starting the toolkit first if needed.
 */
package archive.dsconverter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import FileIndex.RecordingMetaData;

import com.elsano.qc.files.dense.DenseFileReader;
import com.elsano.qc.files.sparse.CombinedSparseFileReader;
import com.elsano.qc.files.sparse.SparseFile;
import com.elsano.qc.utils.Range;

import csvUtils.importer.recording.csvfile.CSVConfig;
import csvUtils.importer.recording.csvfile.CSVToRecording;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.scene.control.ProgressBar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import archive.dsconverter.batchconverter.BatchDataStorageConverter;
import archive.dsconverter.batchconverter.BatchRecsProgressBarTask;

/**
 * A recording converted by the batch converter keeps every value of every channel and is renamed
 * after its new directory.
 */
class DataStorageConverterTest {

    /**
     * Number of CSV data rows, and so the record count that channelValues expects in both the
     * source and the converted recording.
     */
    private static final int ROWS = 20;

    @TempDir
    Path dir;

    private File srcRecDir;

    @BeforeEach
    void importRecording() throws IOException {
        // Row i holds time i ms, voltage 100000+i and current 3i, so with 20 rows the voltage runs
        // 100000 to 100019 and the current 0 to 57.
        StringBuilder csv = new StringBuilder("Time mS,5V Voltage mV,5V Current uA\n");
        for (int i = 0; i < ROWS; i++) {
            csv.append(i).append(',').append(100000 + i).append(',').append(3 * i).append('\n');
        }
        File csvFile = dir.resolve("in.csv").toFile();
        Files.writeString(csvFile.toPath(), csv);
        CSVConfig csvConfig = new CSVConfig(csvFile, dir.toFile(), "src");
        // Both steps are asserted true, so a failed import stops the test before any conversion
        // runs.
        assertTrue(csvConfig.build());
        assertTrue(new CSVToRecording(csvConfig).generateRecording());
        // The recording is written to dir/src, the name given to CSVConfig.
        srcRecDir = dir.resolve("src").toFile();
    }

    /** The values of each channel of the recording in dir, in index order. */
    private static double[][] channelValues(File recDir, long numberRecords) {
        RecordingMetaData rmd = new RecordingMetaData(new File(recDir, "data000.dat"));
        // errorMsg is the failure message, so a bad index says why it could not be read.
        assertTrue(rmd.read(), rmd.errorMsg);
        assertEquals(numberRecords, rmd.numberRecords);
        double[][] values = new double[rmd.fileNames.size()][];
        for (int ch = 0; ch < values.length; ch++) {
            String fileName = rmd.fileNames.get(ch);
            File dataFile = new File(recDir, "data000" + File.separator + fileName);
            // Each channel's data file sits under data000 and is decoded with the data type that
            // the index gives for that file name.
            DenseFileReader reader = new DenseFileReader(dataFile, rmd.dataFileNameToChannelDataType(fileName).getDataType());
            assertTrue(reader.open());
            // Range is inclusive at both ends, so 20 records are read as Range(0, 19).
            values[ch] = reader.valuesInRange(new Range(0, numberRecords - 1)).toDoubleArray();
            reader.close();
            // A dense file holds one fixed-size value per record, so its length must equal records
            // times value size; for example, 20 records of a 4-byte type give 80 bytes, and any
            // trailing or missing bytes fail here even when the values match.
            assertEquals(numberRecords * rmd.dataFileNameToChannelDataType(fileName).dataSizeBytes(), dataFile.length());
        }
        return values;
    }

    @Test
    void batchConvertedRecordingKeepsEveryValue() {
        File dstDir = dir.resolve("converted").toFile();
        assertTrue(dstDir.mkdir());
        BatchDataStorageConverter converter = new BatchDataStorageConverter(List.of(srcRecDir), dstDir,
                new BatchRecsProgressBarTask(null, true));

        assertTrue(converter.convert());

        // The converted recording lands in a subdirectory of dstDir named after the source
        // directory, with a .qps file of that name.
        File dstRecDir = new File(dstDir, "src");
        assertTrue(new File(dstRecDir, "src.qps").isFile());
        // The comparison is per channel in index order, so a reordered or dropped channel fails as
        // well as a changed value.
        assertArrayEquals(channelValues(srcRecDir, ROWS), channelValues(dstRecDir, ROWS));
    }

    @Test
    void theProgressTasksSetTheirBarOnTheFxThread() throws Exception {
        // Platform.startup throws IllegalStateException if the toolkit already runs, so both cases
        // end with a running FX thread.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit is already running
        }
        for (Function<ProgressBar, ProgressBarTask> newTask : List.<Function<ProgressBar, ProgressBarTask>>of(
                SingleRecProgressBarTask::new, bar -> new BatchRecsProgressBarTask(bar, true))) {
            ProgressBar bar = new ProgressBar(0);
            CompletableFuture<Boolean> setOnFx = new CompletableFuture<>();
            // The listener records whether the progress change ran on the FX thread, and the
            // future lets this thread wait for that answer.
            bar.progressProperty().addListener((value, was, now) -> setOnFx.complete(Platform.isFxApplicationThread()));
            ProgressBarTask task = newTask.apply(bar);
            task.setNumberFilesToProcess(1);
            task.incrementNumberProcessedFiles();
            task.run();   // the one file is done, so the task sets the bar once and ends
            // If the bar is never set, the 5 s wait ends in a TimeoutException; if it was set off
            // the FX thread, the value is false.
            assertTrue(setOnFx.get(5, TimeUnit.SECONDS));
        }
    }

    /**
     * A recording saved once, which stores both its channels sparse: a constant voltage and a
     * current stepping from 7 to 9 at record 120.
     */
    private File savedSparseRecording() throws IOException {
        StringBuilder csv = new StringBuilder("Time mS,5V Voltage mV,5V Current uA\n");
        for (int i = 0; i < 200; i++) {
            // Voltage is 3300 on every row, and current is 7 for rows 0 to 119 and 9 from row 120.
            csv.append(i).append(",3300,").append(i < 120 ? 7 : 9).append('\n');
        }
        File csvFile = dir.resolve("steps.csv").toFile();
        Files.writeString(csvFile.toPath(), csv);
        CSVConfig csvConfig = new CSVConfig(csvFile, dir.toFile(), "steps");
        assertTrue(csvConfig.build());
        assertTrue(new CSVToRecording(csvConfig).generateRecording());
        File saved = dir.resolve("saved").toFile();
        assertTrue(new DataStorageCompressor(dir.resolve("steps").toString(), saved.getPath(), null).compress());
        return saved;
    }

    /** The voltage and current values of a recording whose channels are both stored sparse. */
    private static double[][] sparseChannelValues(File recDir, long numberRecords) {
        RecordingMetaData rmd = new RecordingMetaData(new File(recDir, "data000.dat"));
        assertTrue(rmd.read(), rmd.errorMsg);
        assertEquals(numberRecords, rmd.numberRecords);
        double[][] values = new double[2][];
        for (int ch = 0; ch < 2; ch++) {
            String fileName = rmd.fileNames.get(ch);
            // Every channel must be stored SPARSE, so a dense file fails here before any value is
            // read.
            assertEquals("SPARSE", rmd.dataFileNameToChannelRecord(fileName).getStorageType());
            SparseFile sparseFile = new SparseFile(new File(recDir, "data000" + File.separator + fileName));
            assertTrue(sparseFile.open());
            // The combined reader expands the sparse file to one value per record over the
            // inclusive range.
            values[ch] = new CombinedSparseFileReader(sparseFile, rmd.dataFileNameToChannelDataType(fileName).getDataType())
                    .valuesInRange(new Range(0, numberRecords - 1)).toDoubleArray();
            sparseFile.close();
        }
        return values;
    }

    private static double[][] steps(int first, int last) {
        // These are the expected values for records first to last inclusive; steps(100, 149) gives
        // 50 of each, and the current turns from 7 to 9 at index 20, which is record 120.
        return new double[][] { IntStream.rangeClosed(first, last).mapToDouble(i -> 3300).toArray(),
                IntStream.rangeClosed(first, last).mapToDouble(i -> i < 120 ? 7 : 9).toArray() };
    }

    @Test
    void aCopySavedFromASavedRecordingKeepsItsSparseValues() throws IOException {
        File saved = savedSparseRecording();
        File copy = dir.resolve("copy").toFile();

        // The source is already saved, so this saves again from sparse channels, and the copy must
        // still read 200 records.
        assertTrue(new DataStorageCompressor(saved.getPath(), copy.getPath(), null).compress());

        assertArrayEquals(steps(0, 199), sparseChannelValues(copy, 200));
    }

    @Test
    void aRegionSavedFromASavedRecordingHoldsTheRegionsSparseValues() throws IOException {
        File saved = savedSparseRecording();
        File region = dir.resolve("region").toFile();

        // Saving Range(100, 149) gives 50 records numbered from 0, so reading 0 to 49 must match
        // source records 100 to 149.
        assertTrue(new DataStorageCompressor(saved.getPath(), region.getPath(), false, new Range(100, 149), null).compress());

        assertArrayEquals(steps(100, 149), sparseChannelValues(region, 50));
    }
}
