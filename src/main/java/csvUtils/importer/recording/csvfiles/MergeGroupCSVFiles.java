package csvUtils.importer.recording.csvfiles;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.pairs.LongLongPair;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges the CSV files of one sample group into a single file with one row per dt_nS step across
 * the group's combined time range. A group with one file is not merged; its own file is used as
 * is.
 */
public class MergeGroupCSVFiles {

    private final Logger LOGGER = LoggerFactory.getLogger(MergeGroupCSVFiles.class);
    private final SampleGroupConfig sampleGroupConfig;
    private final File dstDir;
    private final String mergedFilename;
    private final MergeProgressState mergeProgressState;
    private BufferedWriter mergedFileWriter;


    public MergeGroupCSVFiles(SampleGroupConfig sampleGroupConfig, File dstDir, MergeProgressState mergeProgressState) {
        this.sampleGroupConfig = sampleGroupConfig;
        this.dstDir = dstDir;
        // Default output name is derived from the group number, e.g. group 3 gives "merged_3.csv"
        // in dstDir.
        this.mergedFilename = "merged_" + sampleGroupConfig.groupNumber + ".csv";
        this.mergeProgressState = mergeProgressState;
    }

    public MergeGroupCSVFiles(SampleGroupConfig sampleGroupConfig, File dstDir, String mergedFilename,
                              MergeProgressState mergeProgressState) {
        this.sampleGroupConfig = sampleGroupConfig;
        this.dstDir = dstDir;
        this.mergedFilename = mergedFilename;
        this.mergeProgressState = mergeProgressState;
    }

    /**
     * With exactly one file this returns the source file itself, matching merge() which writes
     * nothing in that case; otherwise it returns the merged file path, whether or not merge() has
     * run.
     */
    public File getMergedFile() {
        File file;
        if (sampleGroupConfig.csvFiles.size() == 1) {
            file = sampleGroupConfig.csvFiles.getFirst().csvFile;
        } else {
            file = new File(mergedFilename_fullPath());
        }
        return file;
    }

    private String mergedFilename_fullPath() {
        return dstDir.getAbsolutePath() + File.separator + mergedFilename;
    }

    /**
     * Leaves mergedFileWriter open on success; merge() is responsible for closing it.
     */
    private boolean createMergedFile() {

        // Create a Path for the new file
        String mergedFilename_fullPath = mergedFilename_fullPath();
        File file = new File(mergedFilename_fullPath);
        if (!file.exists()) {

            try {
                Path filePath = Paths.get(mergedFilename_fullPath);

                // No file exists, so create it
                Files.createFile(filePath);
            } catch (IOException exception) {
                LOGGER.error("Error creating merged file", exception);
                return false;
            }
        }

        // create the writer
        try {
            // FileWriter without append truncates, so a merged file left from an earlier run is
            // overwritten rather than extended.
            mergedFileWriter = new BufferedWriter(new FileWriter(mergedFilename_fullPath));
            mergedFileWriter.flush();

            return true;
        } catch (FileNotFoundException exception) {
            LOGGER.error("Merged file not found", exception);
            return false;
        } catch (IOException exception) {
            LOGGER.error("Merged file exception", exception);
            return false;
        }

    }

    /**
     * Merging lines up rows by time step, so every file must share the first file's dt_nS; one
     * differing interval fails the whole group.
     */
    private boolean isValid() {

        List<CSVFile> csvFiles = sampleGroupConfig.csvFiles;
        int numberFiles = csvFiles.size();

        // only one file?
        if (numberFiles == 1) {
            return true;
        }

        //  all files must have the same sample interval 'dt'
        long dt_nS = csvFiles.getFirst().dt_nS;
        for (int fileIndex = 1; fileIndex < numberFiles; fileIndex++) {
            if (csvFiles.get(fileIndex).dt_nS != dt_nS) {
                return false;
            }
        }

        return true;

    }

    /**
     * Returns false on any validation, file or write failure, logging the cause; true with no
     * output when the group holds a single file.
     */
    public boolean merge() {

        List<CSVFile> csvFiles = sampleGroupConfig.csvFiles;
        int numberFiles = csvFiles.size();

        // only one file?
        if (numberFiles == 1) {
            return true;
        }

        // check everything is valid to continue
        boolean isValid = isValid();
        if (isValid == false) {
            return false;
        }

        // create the output / merged file
        boolean createOK = createMergedFile();
        if (createOK == false) {
            return false;
        }

        // get the timing info
        LongLongPair totalStartEnd_nS = sampleGroupConfig.totalTimeRange_nS();
        long startTime_nS = totalStartEnd_nS.getP();
        long endTime_nS = totalStartEnd_nS.getQ();
        long dt_nS = csvFiles.getFirst().dt_nS;

        // create and open all the file readers
        CSVLineReader fileLineReaders[] = new CSVLineReader[numberFiles];
        for (int fileIndex = 0; fileIndex < numberFiles; fileIndex++) {

            File file = csvFiles.get(fileIndex).csvFile;
            CSVLineReader csvLineReader = new CSVLineReader(file);
            boolean openOK = csvLineReader.openFile();
            if (openOK == false) {
                LOGGER.error("Error opening CSVLineReader for file: {}", file.getAbsolutePath());
                return false;
            }

            // build the line byte offsets
            boolean buildOK = csvLineReader.buildLineLookup();
            if (buildOK == false) {
                LOGGER.error("Error building CSVLineReader for file: {}", file.getAbsolutePath());
                return false;
            }

            // add to the readers
            fileLineReaders[fileIndex] = csvLineReader;
        }


        // setup the file selected channels
        List<List<SelectedChannel>> fileSelectedChannels = new ArrayList<>();
        for (int fileIndex = 0; fileIndex < numberFiles; fileIndex++) {
            CSVFile csvFile = csvFiles.get(fileIndex);
            List<SelectedChannel> csvFileSelectedChannels = sampleGroupConfig.selectedChannelsForFile(csvFile);
            fileSelectedChannels.add(csvFileSelectedChannels);
        }

        // setup the file selected channels mapping to the new file, and the header line for the combined merge file
        Map<Integer, Map<Integer, Integer>> mergedFileColumnIndices = new HashMap<>();
        Map<String, Integer> mergedFileColumnHeaderIndices = new HashMap<>();
        int mergedFileColumnIndex = 1;
        StringBuilder header = new StringBuilder("Time nS");
        for (int fileIndex = 0; fileIndex < numberFiles; fileIndex++) {

            // get the file info
            List<SelectedChannel> csvFileSelectedChannels = fileSelectedChannels.get(fileIndex);

            for (SelectedChannel csvFileSelectedChannel : csvFileSelectedChannels) {

                // get the column header and column index
                String fileColumnHeader = csvFileSelectedChannel.columnHeader;
                int fileColumnIndex = csvFileSelectedChannel.columnIndex;

                // if the header name has not been used yet for the total files
                if (mergedFileColumnHeaderIndices.containsKey(fileColumnHeader) == false) {

                    // add the header name once to the merged header line
                    header.append(",").append(fileColumnHeader);

                    // the new column index for the header
                    mergedFileColumnHeaderIndices.put(fileColumnHeader, mergedFileColumnIndex);
                    mergedFileColumnIndex++;
                }

                // get the merged file indices for this file
                Map<Integer, Integer> fileColumnIndices =
                        mergedFileColumnIndices.computeIfAbsent(fileIndex, k -> new HashMap<>());

                // use the header to find the column index to map to the file column index, create mapping for the file
                int mergedIndex = mergedFileColumnHeaderIndices.get(fileColumnHeader);
                fileColumnIndices.put(fileColumnIndex, mergedIndex);
            }
        }

        try {


            // write the header line for the combined merge file
            mergedFileWriter.write(header.toString());
            mergedFileWriter.newLine();
            // Counts commas in the header, so a channel header containing a comma would make the
            // row wider than the mapped columns.
            int numberColumns = StringUtils.countMatches(header.toString(), ",") + 1;

            // create string array for the values for a whole row
            String[] rowValues = new String[numberColumns];
            Arrays.fill(rowValues, "");

            // write the merge lines to the new file
            int timeCounter = 0;
            // Inclusive end: a range 0..1000 with dt 100 writes 11 rows. A dt_nS of zero or less
            // would never advance time.
            for (long time_nS = startTime_nS; time_nS <= endTime_nS; time_nS += dt_nS) {

                // clear the string array for this time interval
                Arrays.fill(rowValues, "");

                // write the time for the current line, use as first column
                rowValues[0] = String.valueOf(time_nS);

                // process each file, if time in range read the line, and save that to the combined file
                for (int fileIndex = 0; fileIndex < numberFiles; fileIndex++) {

                    // get the file info
                    CSVLineReader fileLineReader = fileLineReaders[fileIndex];
                    String line = fileLineReader.readLine(time_nS);

                    // check if the time is in range for the line, i.e. the file
                    // might be shorter than other files in the combined file
                    if (line != null) {

                        // get the line, split into tokens, get the file selected channels, map to the combined /
                        // merged file and write
                        String[] lineTokens = StringUtils.splitPreserveAllTokens(line, ",");
                        List<SelectedChannel> csvFileSelectedChannels = fileSelectedChannels.get(fileIndex);
                        for (SelectedChannel fileSelectedChannel : csvFileSelectedChannels) {

                            // get the mapped merged column index
                            Map<Integer, Integer> fileColumnIndices = mergedFileColumnIndices.get(fileIndex);
                            int mergedFileIndex = fileColumnIndices.get(fileSelectedChannel.columnIndex);

                            // add to the merge line string array at the corresponding index, this ensure the
                            // correct value is written into the correct column for the merged row
                            String value = lineTokens[fileSelectedChannel.columnIndex];
                            rowValues[mergedFileIndex] = value;
                        }
                    }
                }
                // write the completed merged row
                String s = String.join(",", rowValues);
                mergedFileWriter.write(s);
                mergedFileWriter.newLine();

                // update the progress
                timeCounter++;
                mergeProgressState.incrementTimeProcessed_nS();
                // The progress bar is refreshed only every 10,000 rows to limit work queued on the
                // FX thread.
                if (timeCounter % 10_000 == 0) {
                    JavaFXUtilities.runOnFxThread(mergeProgressState::update);
                }
            }

            // close the merged file
            mergedFileWriter.close();

        } catch (IOException exception) {
            LOGGER.error("Merged file exception", exception);
            return false;
        }

        // all done, close files
        for (int fileIndex = 0; fileIndex < numberFiles; fileIndex++) {
            CSVLineReader csvLineReader = fileLineReaders[fileIndex];
            csvLineReader.closeFile();
        }

        return true;
    }

}
