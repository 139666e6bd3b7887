/*
 * Converts one CSV file into per-column binary data files for up to two sample-rate groups.
 * Callers register a DataFileChannel per column in group 0 or group 1. openChannels creates the
 * data000 and data101 directories under qpsParentDir/qpsFilename and opens the files.
 * writeChannels then reads the CSV once per group, buffering values per column and flushing them
 * whenever a buffer fills, and closeChannels finishes the job. Open and close failures leave their
 * text in errorMessage, and writeChannels_callable runs the write on a worker thread while the
 * caller waits.
 */
package csvUtils.importer.recording.csvfile;

import Channels.ChannelDataType;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javafx.scene.control.ProgressBar;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFileChannels {

    /**
     * Log output from this class appears under CSVRecordingImporter's logger name.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(CSVRecordingImporter.class);

    protected CSVRecordingImporter csvImporter;
    protected CSVConfig csvConfig;
    protected List<DataFileChannel> deviceGroup0FileChannels;
    protected List<DataFileChannel> deviceGroup1FileChannels;
    /**
     * Holds the text of the most recent open or close failure; nothing here clears it after a
     * success.
     */
    protected String errorMessage;

    /**
     * Taken from the importer. It stays null when only a config is given, and progress updates
     * then do nothing.
     */
    private ProgressBar progressBar;

    public DataFileChannels(CSVConfig csvConfig) {
        this(null, csvConfig);
    }

    public DataFileChannels(CSVRecordingImporter csvImporter, CSVConfig csvConfig) {
        this.csvImporter = csvImporter;
        this.csvConfig = csvConfig;
        deviceGroup0FileChannels = new ArrayList<>();
        deviceGroup1FileChannels = new ArrayList<>();

        if (csvImporter != null) {
            progressBar = csvImporter.progressBar;
        }

    }

    public void addDeviceGroup0Channel(DataFileChannel fileChannel) {
        deviceGroup0FileChannels.add(fileChannel);
    }

    public void addDeviceGroup1Channel(DataFileChannel fileChannel) {
        deviceGroup1FileChannels.add(fileChannel);
    }

    /**
     * With no channels this returns true without creating the directory. Files.createDirectory
     * fails if data000 already exists or its parent is missing, so importing into an existing
     * output fails. Opening stops at the first file that fails, and the files opened before it
     * stay open.
     */
    private boolean openDeviceGroup0FileChannels() {

        if (deviceGroup0FileChannels.isEmpty()) {
            return true;
        }

        try {

            // /path/filename/data000
            String dataDir = csvConfig.qpsParentDir + File.separator + csvConfig.qpsFilename + File.separator + "data000";
            Path dirPath = Paths.get(dataDir);
            Files.createDirectory(dirPath);

        } catch (IOException exception) {
            errorMessage = "Error creating a new directory";
            return false;
        }

        for (DataFileChannel dataFileChannel: deviceGroup0FileChannels) {
            boolean ok = dataFileChannel.open();
            if (!ok) {
                errorMessage = "Error opening a file channel";
                return false;
            }
        }

        return true;
    }

    /**
     * The same rules as group 0 apply, using the data101 directory.
     */
    private boolean openDeviceGroup1FileChannels() {

        if (deviceGroup1FileChannels.isEmpty()) {
            return true;
        }

        try {

            // /path/filename/data101
            String dataDir = csvConfig.qpsParentDir + File.separator + csvConfig.qpsFilename + File.separator + "data101";
            Path dirPath = Paths.get(dataDir);
            Files.createDirectory(dirPath);

        } catch (IOException exception) {
            errorMessage = "Error creating a new directory";
            return false;
        }

        for (DataFileChannel dataFileChannel: deviceGroup1FileChannels) {
            boolean ok = dataFileChannel.open();
            if (!ok) {
                errorMessage = "Error opening a file channel";
                return false;
            }
        }

        return true;
    }

    /**
     * Stops at the first close that fails, so later channels stay open. Closing a channel that was
     * never opened also fails, so a close after a partial open stops at the first unopened
     * channel.
     */
    private boolean closeDeviceGroup0FileChannels() {
        // close
        for (DataFileChannel dataFileChannel: deviceGroup0FileChannels) {
            boolean ok = dataFileChannel.close();
            if (!ok) {
                errorMessage = "Error closing a file channel";
                return false;
            }
        }

        return true;
    }

    private boolean closeDeviceGroup1FileChannels() {

        for (DataFileChannel dataFileChannel: deviceGroup1FileChannels) {
            boolean ok = dataFileChannel.close();
            if (!ok) {
                errorMessage = "Error closing a file channel";
                return false;
            }
        }

        return true;
    }

    /**
     * Group 1 is only attempted after group 0 has opened fully.
     */
    public boolean openChannels() {
        boolean ok = openDeviceGroup0FileChannels();
        if (!ok) {
            return false;
        }

        ok = openDeviceGroup1FileChannels();
        if (!ok) {
            return false;
        }

        return true;
    }

    public boolean closeChannels() {
        boolean ok = closeDeviceGroup0FileChannels();
        if (!ok) {
            return false;
        }

        ok = closeDeviceGroup1FileChannels();
        if (!ok) {
            return false;
        }

        return true;
    }

    /**
     * invokeAll blocks until the single task finishes, so the calling thread waits just as it
     * would for a direct call. The try-with-resources shuts the pool down afterwards. Any
     * exception, including interruption or a failure inside writeChannels wrapped in an
     * ExecutionException, is logged and returns false.
     */
    public boolean writeChannels_callable() {

        boolean retVal = false;

        try (ExecutorService service = Executors.newFixedThreadPool(1)) {

            CSVImportCallable csvImportCallable = new CSVImportCallable(this);

            List<CSVImportCallable> futureList = new ArrayList<>();
            futureList.add(csvImportCallable);

            List<Future<Boolean>> futures = service.invokeAll(futureList);
            retVal = futures.getFirst().get();
        }
        catch (Exception exception) {
            LOGGER.error("Exception writing the data files", exception);
        }

        return retVal;
    }

    /**
     * With no registered channels there is nothing to write, so this returns true. In multi-rate
     * mode, group 0 is written completely before group 1, each in its own pass over the CSV. In
     * single-rate mode only group 0 is written, and any group 1 channels are ignored.
     */
    public boolean writeChannels() {

        if (deviceGroup0FileChannels.isEmpty() && deviceGroup1FileChannels.isEmpty()) {
            return true;
        }

        // multi-rate ?
        boolean ok = false;

        if (csvConfig.isMultiRate) {
            ok = writeChannels(deviceGroup0FileChannels, 0, true);
            if (!ok) {
                return false;
            }
            ok = writeChannels(deviceGroup1FileChannels, 1, true);
        }
        else {
            ok = writeChannels(deviceGroup0FileChannels, 0, false);
        }

        return ok;
    }

    /**
     * numRecords for the group is used only as the denominator of the progress fraction.
     */
    private boolean writeChannels(List<DataFileChannel> dataFileChannels, int groupNumber, boolean isMultiRate) {

        int numRecords = csvConfig.numberRecords[groupNumber];

        int numLinesToSkip;

        if (isMultiRate) {
            long deviceGroup0_dt_nS = csvConfig.deviceGroup0_dt_nS;
            long deviceGroup1_dt_nS = csvConfig.deviceGroup1_dt_nS;
            // This is the integer ratio of the two intervals; for example 1,000,000 / 250,000 = 4,
            // so group 1 takes data rows 0, 4, 8 and so on. A ratio below 1 truncates to 0, and
            // the later modulo then throws ArithmeticException, which the catch below turns into
            // false.
            numLinesToSkip = (int)(deviceGroup1_dt_nS/deviceGroup0_dt_nS);
        }
        else {
            numLinesToSkip = 0;
        }

        // An empty group has nothing to write.
        if (dataFileChannels.isEmpty()) {
            return true;
        }

        // The size is used as a count of values per buffer, not bytes.
        int bufferSizeBytes = dataFileChannels.getFirst().bufferSizeBytes;

        Map<Integer, double[]> channelBufferValues = new HashMap<>();
        // Both maps are keyed by CSV column index. A second channel with the same column index
        // replaces the first, so only one file per column is written.
        Map<Integer, DataFileChannel> channels = new HashMap<>();

        // let's pre-fill the buffers
        for (DataFileChannel dataFileChannel: dataFileChannels) {

            int csvColIndex = dataFileChannel.csvColIndex;

            // create an array to buffer our points in, prior to writing out through the channel
            channelBufferValues.put(csvColIndex, new double[bufferSizeBytes]);
            channels.put(csvColIndex, dataFileChannel);
        }

        String csvFile = csvConfig.csvFile.getAbsolutePath();

        FileReader fileReader;

        try {
            // A missing CSV returns false without setting errorMessage.
            fileReader = new FileReader(csvFile);
        }
        catch (FileNotFoundException exception) {
            return false;
        }

        try(BufferedReader bufferedReader = new BufferedReader(fileReader)) {

            String line;
            int lineIndex = -1;
            int bufferIndex = 0;

            while((line = bufferedReader.readLine()) != null) {

                // skip the title row
                if (++lineIndex == 0) {
                    continue;
                }

                // is this row to be included?

                boolean readLine;

                int dataRowLineIndex = lineIndex - 1;

                if (isMultiRate) {
                    if (groupNumber == 0) {
                        readLine = true;
                    }
                    else {
                        if (dataRowLineIndex%numLinesToSkip == 0) {
                            readLine = true;
                        }
                        else {
                            readLine = false;
                        }
                    }
                }
                else {
                    // only 1 sample rate
                    readLine = true;
                }

                if (!readLine) {
                    continue;
                }

                // Empty or non-numeric fields come back as the double no-value marker.
                double[] lineValues = lineValues(line);

                for (Map.Entry<Integer, double[]> entry : channelBufferValues.entrySet()) {
                    int csvColIndex = entry.getKey();
                    double[] bufferValues = entry.getValue();

                    double lineValue;

                    // Rows shorter than the requested column get the double no-value marker rather
                    // than an index error.
                    if (csvColIndex >= lineValues.length) {
                        // we've requested a data column which does not exist in this row
                        // let's set the buffer to the no value available for the requested type
                        // for now, that is set to double
                        lineValue = ChannelDataType.doubleNoValueAvailable();
                    }
                    else {
                        lineValue = lineValues[csvColIndex];
                    }
                    bufferValues[bufferIndex] = lineValue;
                }

                // When the buffers are full, each column's whole array is written and the same
                // arrays are reused from index 0. For example, with a size of 1000, rows 1 to 1000
                // are written as one batch.
                if (++bufferIndex == bufferSizeBytes) {
                    // write these values out to the file channels (still using the buffer arrays)
                    for (Map.Entry<Integer, DataFileChannel> entry : channels.entrySet()) {
                        int csvColIndex = entry.getKey();
                        DataFileChannel dataFileChannel = entry.getValue();
                        double[] chBufferValues = channelBufferValues.get(csvColIndex);
                        dataFileChannel.write(chBufferValues);
                    }
                    bufferIndex = 0;
                }

                final double percentageComplete = (double)lineIndex/numRecords;

                if (lineIndex%10000 == 0) {
                    JavaFXUtilities.runOnFxThread(() -> {
                        if (progressBar != null) {
                            progressBar.setProgress(percentageComplete);
                        }
                    });
                }
            }

            // Flushes only the filled part of the buffers. For example, with a size of 1000 and
            // 2500 rows read, there are two full writes and then this final one of 500 values.
            if (bufferIndex != 0) {
                // write these values out to the file channels (still using the buffer arrays)
                for (Map.Entry<Integer, DataFileChannel> entry : channels.entrySet()) {
                    int csvColIndex = entry.getKey();
                    DataFileChannel dataFileChannel = entry.getValue();
                    double[] chBufferValues = channelBufferValues.get(csvColIndex);
                    int offset = 0;
                    int length = bufferIndex;
                    dataFileChannel.write(chBufferValues, offset, length);
                }
            }
        }
        catch (Exception exception) {
            return false;
        }

        return true;
    }


    /**
     * splitPreserveAllTokens keeps empty fields, so "1,,3" gives three tokens and later columns
     * keep their positions. A trailing comma adds one more empty token, which becomes a no-value.
     */
    private double[] lineValues(String line) {

        String[] tokens = StringUtils.splitPreserveAllTokens(line, ",");
        int numTokens = tokens.length;
        double[] lineValues = new double[numTokens];

        for (int i = 0; i < numTokens; i++) {
            String token = tokens[i];
            double value;
            try {
                value = Double.parseDouble(token);
            }
            catch (NumberFormatException exception) {
                value = ChannelDataType.doubleNoValueAvailable();
            }
            lineValues[i] = value;
        }

        return lineValues;
    }

    /**
     * Adapts writeChannels to the Callable interface so the executor can return its boolean
     * result.
     */
    private static class CSVImportCallable implements Callable<Boolean> {

        private final DataFileChannels dataFileChannels;

        public CSVImportCallable(DataFileChannels dataFileChannels) {
            this.dataFileChannels = dataFileChannels;
        }

        @Override
        public Boolean call() throws Exception {
            return dataFileChannels.writeChannels();
        }
    }
}
