package valdeTor.dsconverter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import FileIndex.RecordingMetaData;

import com.elsano.qc.files.dense.DenseFileReader;
import com.elsano.qc.utils.Range;

import csvUtils.importer.recording.csvfile.CSVConfig;
import csvUtils.importer.recording.csvfile.CSVToRecording;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valdeTor.dsconverter.batchconverter.BatchDataStorageConverter;
import valdeTor.dsconverter.batchconverter.BatchRecsProgressBarTask;

/**
 * A recording converted by the batch converter keeps every value of every channel and is renamed
 * after its new directory.
 */
class DataStorageConverterTest {

    private static final int ROWS = 20;

    @TempDir
    Path dir;

    private File srcRecDir;

    @BeforeEach
    void importRecording() throws IOException {
        StringBuilder csv = new StringBuilder("Time mS,5V Voltage mV,5V Current uA\n");
        for (int i = 0; i < ROWS; i++) {
            csv.append(i).append(',').append(100000 + i).append(',').append(3 * i).append('\n');
        }
        File csvFile = dir.resolve("in.csv").toFile();
        Files.writeString(csvFile.toPath(), csv);
        CSVConfig csvConfig = new CSVConfig(csvFile, dir.toFile(), "src");
        assertTrue(csvConfig.build());
        assertTrue(new CSVToRecording(csvConfig).generateRecording());
        srcRecDir = dir.resolve("src").toFile();
    }

    /** The values of each channel of the recording in dir, in index order. */
    private static double[][] channelValues(File recDir, long numberRecords) {
        RecordingMetaData rmd = new RecordingMetaData(new File(recDir, "data000.dat"));
        assertTrue(rmd.read(), rmd.errorMsg);
        assertEquals(numberRecords, rmd.numberRecords);
        double[][] values = new double[rmd.fileNames.size()][];
        for (int ch = 0; ch < values.length; ch++) {
            String fileName = rmd.fileNames.get(ch);
            File dataFile = new File(recDir, "data000" + File.separator + fileName);
            DenseFileReader reader = new DenseFileReader(dataFile, rmd.dataFileNameToChannelDataType(fileName).getDataType());
            assertTrue(reader.open());
            values[ch] = reader.valuesInRange(new Range(0, numberRecords - 1)).toDoubleArray();
            reader.close();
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

        File dstRecDir = new File(dstDir, "src");
        assertTrue(new File(dstRecDir, "src.qps").isFile());
        assertArrayEquals(channelValues(srcRecDir, ROWS), channelValues(dstRecDir, ROWS));
    }
}
