/*
 * Turns the merged CSV file of each device group into per-channel data files. Callers register
 * DataFileChannel objects per group with addDeviceGroupChannel, then call openChannels, which
 * creates each group's data directory under the QPS output folder and opens its channels. Then
 * writeChannels or writeChannels_callable streams the values, and closeChannels follows. Writing
 * reads a group's merged CSV line by line, parses each line into doubles and copies each channel's
 * column into its own buffer. All buffers are flushed to their channels whenever they fill, with a
 * final partial flush at end of file. Each step reports failure by returning false, and the open
 * and close steps also set errorMessage.
 */
package csvUtils.importer.recording.csvfiles;

import Channels.ChannelDataType;

import application.QPSIndexFiles;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import csvUtils.importer.recording.csvfile.CSVRecordingImporter;
import csvUtils.importer.recording.csvfile.DataFileChannel;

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

public class DataFileChannels
{
    private final Logger LOGGER = LoggerFactory.getLogger(CSVRecordingImporter.class);
    protected CSVsRecordingImporter csvImporter;
    protected CSVsConfig csvsConfig;
    /**
     * Channels to write, grouped by device group number; a list is only created when a channel is
     * added to it, so no list is ever empty.
     */
    protected Map<Integer, List<DataFileChannel>> deviceGroupFileChannels; // key=deviceGroup
    protected String errorMessage;
    /**
     * Taken from the importer when one is given; stays null with the single-argument constructor,
     * and writing then skips progress updates.
     */
    private ProgressBar progressBar;

    public DataFileChannels(final CSVsConfig csvsConfig)
    {
        this(null, csvsConfig);
    }

    public DataFileChannels(final CSVsRecordingImporter csvImporter, final CSVsConfig csvsConfig)
    {

        this.csvImporter = csvImporter;

        this.csvsConfig = csvsConfig;

        deviceGroupFileChannels = new HashMap<>();

        if (csvImporter != null)
        {
            progressBar = csvImporter.progressBar;
        }

    }

    public void addDeviceGroupChannel(final DataFileChannel fileChannel, final int groupNumber)
    {

        // Load to a list of file channels for the device group

        deviceGroupFileChannels.computeIfAbsent(groupNumber, k -> new ArrayList<>());
        // Within a group, channels keep insertion order, which is the order they are opened and
        // closed.
        deviceGroupFileChannels.get(groupNumber).add(fileChannel);

    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean openDeviceGroupFileChannels()
    {

        if (deviceGroupFileChannels.isEmpty())
        {
            return true;
        }

        // Open each channel in the channel group together

        for (Map.Entry<Integer, List<DataFileChannel>> mergedFiles : deviceGroupFileChannels.entrySet())
        {

            int groupNumber = mergedFiles.getKey();

            List<DataFileChannel> deviceGroupFileChannels = mergedFiles.getValue();

            // Create a new data dir
            try
            {

                String dataDirName = QPSIndexFiles.dataDirFromGroupNumber(groupNumber);
                String dataDir = csvsConfig.qpsParentDir + File.separator + csvsConfig.qpsFilename + File.separator + dataDirName;
                Path dirPath = Paths.get(dataDir);
                // createDirectory fails if the directory already exists or its parent is missing,
                // so opening twice stops with an error before that group's channels are opened.
                Files.createDirectory(dirPath);

            }

            catch (IOException exception)
            {

                errorMessage = "Error creating a new directory";
                return false;
            }

            for (DataFileChannel dataFileChannel : deviceGroupFileChannels)
            {
                // Each channel's open result is checked in turn; the first false ends the pass
                // with errorMessage set.
                boolean ok = dataFileChannel.open();
                if (!ok)
                {
                    errorMessage = "Error opening a file channel";
                    return false;
                }
            }

        }

        return true;

    }


    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean closeDeviceGroupFileChannels()
    {

        if (deviceGroupFileChannels.isEmpty())
        {
            return true;
        }

        // Close each channel in the channel group together

        for (Map.Entry<Integer, List<DataFileChannel>> mergedFiles : deviceGroupFileChannels.entrySet())
        {

            List<DataFileChannel> deviceGroupFileChannels = mergedFiles.getValue();

            for (DataFileChannel dataFileChannel : deviceGroupFileChannels)
            {
                // The first false from close ends the pass and sets errorMessage.
                boolean ok = dataFileChannel.close();
                if (!ok)
                {
                    errorMessage = "Error closing a file channel";
                    return false;
                }
            }

        }

        return true;

    }


    /////////////////////////////////////////////////////


    public boolean openChannels()
    {
        return openDeviceGroupFileChannels();
    }


    public boolean closeChannels()
    {
        return closeDeviceGroupFileChannels();
    }


    /////////////////////////////////////////////////////


    public boolean writeChannels_callable()
    {

        boolean retVal = false;

        // The pool has one thread, and closing it at the end of the try block waits for submitted
        // work before the method returns.
        try (ExecutorService service = Executors.newFixedThreadPool(1))
        {

            // Run the writer process on a single background thread
            CSVImportCallable csvImportCallable = new CSVImportCallable(this);

            List<CSVImportCallable> futureList = new ArrayList<>();
            futureList.add(csvImportCallable);

            // Wait for the writer to finish and take its result
            List<Future<Boolean>> futures = service.invokeAll(futureList);
            // invokeAll has already waited for the task, so get returns at once; if writeChannels
            // threw, get throws ExecutionException, which is logged and leaves the result false.
            retVal = futures.get(0).get();

        }

        catch (Exception exception)
        {
            LOGGER.error("Exception writing the data files", exception);
        }

        return retVal;

    }


    /**
     * Groups are written one after another in HashMap order, stopping at the first group that
     * fails.
     */
    public boolean writeChannels()
    {

        if (deviceGroupFileChannels.isEmpty())
        {
            return true;
        }

        for (Map.Entry<Integer, List<DataFileChannel>> mergedFiles : deviceGroupFileChannels.entrySet())
        {

            int groupNumber = mergedFiles.getKey();

            List<DataFileChannel> deviceGroupFileChannels = mergedFiles.getValue();

            boolean ok = writeChannels(deviceGroupFileChannels, groupNumber);
            if (!ok)
            {
                return false;
            }

        }

        return true;

    }


    private boolean writeChannels(final List<DataFileChannel> dataFileChannels, int groupNumber)
    {

        // The merged CSV for this group, looked up with the same group number the channels were
        // registered under.
        File mergedFile = csvsConfig.mergedFiles.get(groupNumber);
        CSVFile csvFile = new CSVFile(mergedFile);
        long numRecords = csvFile.numberDataLinesInFile;

        // For each DataFileChannel in the device group

        int bufferSizeBytes = dataFileChannels.get(0).getBufferSizeBytes();

        // For each buffer and table
        Map<Integer, double[]> channelBufferValues = new HashMap<>();
        Map<Integer, DataFileChannel> channels = new HashMap<>();

        // Buffers and channels are both keyed by CSV column index, so two channels reading the
        // same column leave only the last one in each map.
        for (DataFileChannel dataFileChannel : dataFileChannels)
        {
            int csvColIndex = dataFileChannel.getCsvColIndex();
            // Every buffer has the length returned by the first channel's getBufferSizeBytes,
            // counted in doubles; the group list is never empty, so get(0) always finds a channel.
            channelBufferValues.put(csvColIndex, new double[bufferSizeBytes]);
            channels.put(csvColIndex, dataFileChannel);
        }

        // Store the values into double[] buffers

        FileReader fileReader;

        try
        {
            fileReader = new FileReader(mergedFile);
        }

        catch (FileNotFoundException exception)
        {
            // A missing merged file returns false without setting errorMessage.
            return false;
        }

        try (BufferedReader bufferedReader = new BufferedReader(fileReader))
        {

            String line;

            int lineIndex = -1;
            int bufferIndex = 0;
            while ((line = bufferedReader.readLine()) != null)
            {

                lineIndex++;

                // lineIndex 0 is the header, so data line n has lineIndex n and buffers fill from
                // the second line on.
                if (lineIndex == 0)
                {
                    // Header line, skipped
                }

                else
                {

                    double[] lineValues = lineValues(line);

                    for (Map.Entry<Integer, double[]> entry : channelBufferValues.entrySet())
                    {
                        int csvColIndex = entry.getKey();
                        double[] bufferValues = entry.getValue();
                        double lineValue;
                        // Short lines give the no-value marker for any channel column past their
                        // last token, so every buffer slot is still filled.
                        if (csvColIndex >= lineValues.length)
                        {
                            lineValue = ChannelDataType.doubleNoValueAvailable();
                        }
                        else
                        {
                            lineValue = lineValues[csvColIndex];
                        }
                        bufferValues[bufferIndex] = lineValue;
                    }

                    bufferIndex++;

                    // Buffer full - write it out to each channel
                    if (bufferIndex == bufferSizeBytes)
                    {
                        for (Map.Entry<Integer, DataFileChannel> entry : channels.entrySet())
                        {
                            int csvColIndex = entry.getKey();
                            DataFileChannel dataFileChannel = entry.getValue();
                            double[] chBufferValues = channelBufferValues.get(csvColIndex);
                            dataFileChannel.write(chBufferValues);
                        }
                        // Filling restarts at slot 0, overwriting the values just written.
                        bufferIndex = 0;
                    }

                    // Progress is a fraction from 0 to 1; for example lineIndex 10000 of 50000
                    // records gives 0.2.
                    double percentageComplete = (double) lineIndex / (double) numRecords;

                    // Update the progress bar
                    if ((lineIndex % 10000) == 0)
                    {
                        // Only every 10000th line posts an update. It is posted to the FX thread
                        // because this loop may run on the background thread of
                        // writeChannels_callable.
                        JavaFXUtilities.runOnFxThread(() ->
                        {
                            if (progressBar != null)
                            {
                                progressBar.setProgress(percentageComplete);
                            }
                        });
                    }

                }

            }

            // Add the remaining lines
            if (bufferIndex != 0)
            {
                for (Map.Entry<Integer, DataFileChannel> entry : channels.entrySet())
                {
                    int csvColIndex = entry.getKey();
                    DataFileChannel dataFileChannel = entry.getValue();
                    double[] chBufferValues = channelBufferValues.get(csvColIndex);
                    // Only the first bufferIndex slots are passed, so values left from the
                    // previous full buffer are not written.
                    dataFileChannel.write(chBufferValues, 0, bufferIndex);
                }
            }

        }

        catch (Exception exception)
        {
            // Any exception while reading or writing returns false after whatever buffers were
            // already flushed.
            return false;
        }

        return true;

    }


    /////////////////////////////////////////////////////////


    private double[] lineValues(String line)
    {

        // splitPreserveAllTokens keeps empty fields, so "1,,3" gives three tokens and the empty
        // middle one becomes the no-value marker, keeping positions aligned with CSV column
        // indices.
        String[] tokens = StringUtils.splitPreserveAllTokens(line, ",");
        int numTokens = tokens.length;

        double[] lineValues = new double[numTokens];

        for (int i = 0; i < numTokens; i++)
        {

            String token = tokens[i];

            double value;

            try
            {
                value = Double.parseDouble(token);
            }

            catch (NumberFormatException exception)
            {
                // Any non-numeric token, including an empty field, becomes the no-value marker
                // instead of failing the line.
                value = ChannelDataType.doubleNoValueAvailable();
            }

            lineValues[i] = value;

        }

        return lineValues;

    }


    /////////////////////////////////////////////////


    // Used in callable approach
    private static class CSVImportCallable implements Callable<Boolean>
    {
        private final DataFileChannels dataFileChannels;

        public CSVImportCallable(final DataFileChannels dataFileChannels)
        {
            this.dataFileChannels = dataFileChannels;
        }

        @Override
        public Boolean call() throws Exception
        {
            // Runs the whole write of all groups, so the callable's result is writeChannels'
            // success flag.
            return dataFileChannels.writeChannels();
        }

    }

}
