/*
 * Converts one CSV file into a recording folder on disk: a header file, an annotations file, empty
 * notes and triggers files, one data file per selected channel, and one index file per device
 * group. generateRecording runs these steps in a fixed order and stops at the first failure. On
 * failure it stores a message in errorMessage and deletes the folder, but only if this run created
 * it. The analysis step stores per-column min/max values on the shared CSVConfig. ChGrpUnit later
 * reads them to choose each channel's data type, and writeIndexFile reads them to record each
 * channel's maximum. When an importer is given, analysis runs on background threads while the
 * caller polls analyseComplete.
 */
package csvUtils.importer.recording.csvfile;

import Channels.ChannelDataType;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;
import FileIndex.StreamFileIndexType;

import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;

import appBase.AppVersion;

import archive.dsconverter.ProgressBarTask;
import archive.dsconverter.SingleRecProgressBarTask;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.StorageType;
import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.pairs.DoubleMinMax;

import dataSource.DataFormatVersion;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.Alert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVToRecording {

    private final Logger LOGGER = LoggerFactory.getLogger(CSVToRecording.class);

    /**
     * Null means headless mode. This field decides which analysis path runs and whether progress
     * label and bar updates are made.
     */
    protected CSVRecordingImporter csvImporter;
    protected CSVConfig csvConfig;

    /**
     * Header strings of the form "channel group unit", taken by reference from csvConfig when the
     * object is built. They are parsed into ChGrpUnit objects each time a group list is built.
     */
    protected List<String> selectedChannels;
    /**
     * Cleared at the start of generateRecording. Nested steps may set a specific message, but
     * generateRecording then replaces it with its own text for that step.
     */
    protected String errorMessage;

    /**
     * Passed unchanged to every DataFileChannel created in writeChannels.
     */
    protected int bufferSizeBytes = 1024;
    /**
     * Filled by writeChannels. The index writers read its per-group lists for file names, so
     * writeChannels must run before writeIndexFiles.
     */
    protected DataFileChannels dataFileChannels;

    /**
     * Polled by analyseCSVFile in UI mode. Nothing in this class sets it, so the analysis task
     * given this instance must set it to true, or the wait loop never ends.
     */
    protected AtomicBoolean analyseComplete = new AtomicBoolean();

    /**
     * Stays false when makeDir fails, for example because the folder already exists. cleanup then
     * leaves a folder this run did not make untouched.
     */
    private boolean dirCreated;


    /**
     * Headless form: with no importer, analysis runs synchronously and no UI controls are touched.
     */
    public CSVToRecording(CSVConfig csvConfig) {
        this(null, csvConfig);
    }


    public CSVToRecording(CSVRecordingImporter csvImporter, CSVConfig csvConfig) {
        this.csvImporter = csvImporter;
        this.csvConfig = csvConfig;
        initialise();
    }


    private void initialise() {
        selectedChannels = csvConfig.selectedChannels;
        // Built with the importer even when it is null, so DataFileChannels must accept a headless
        // caller.
        dataFileChannels = new DataFileChannels(csvImporter, csvConfig);
    }


    public String getErrorMessage() {
        return errorMessage;
    }




    /**
     * Rebuilt on every call in selection order, skipping status columns. writeChannels takes file
     * numbers from list positions and writeIndexFile takes channel record indices from them, so
     * both must see the same order. Each ChGrpUnit reads the min/max map, so call this only after
     * analysis.
     */
    private List<ChGrpUnit> selectedDeviceGroup0Channels() {
        List<ChGrpUnit> deviceGroup0 = new ArrayList<>();
        for (String selectedChannel : selectedChannels) {
            if (csvConfig.deviceGroup0Channels.contains(selectedChannel)) {
                ChGrpUnit cGrpUnit = new ChGrpUnit(selectedChannel);
                if (!cGrpUnit.isStatus()) {
                    deviceGroup0.add(cGrpUnit);
                }
            }
        }
        return deviceGroup0;
    }


    /**
     * Same filter for group 1. A header listed in both group lists is placed in both groups.
     */
    private List<ChGrpUnit> selectedDeviceGroup1Channels() {
        List<ChGrpUnit> deviceGroup1 = new ArrayList<>();
        for (String selectedChannel : selectedChannels) {
            if (csvConfig.deviceGroup1Channels.contains(selectedChannel)) {
                ChGrpUnit cGrpUnit = new ChGrpUnit(selectedChannel);
                if (!cGrpUnit.isStatus()) {
                    deviceGroup1.add(cGrpUnit);
                }
            }
        }
        return deviceGroup1;
    }




    /**
     * Returns true only if every step succeeds. The folder must exist before any file is written,
     * and index files come last because they list the data file names registered by writeChannels.
     */
    public boolean generateRecording() {

        errorMessage = "";
        // Reset so that cleanup in this run cannot act on a folder created by an earlier call.
        dirCreated = false;

        // extract the .csv files min / max values
        boolean ok = analyseCSVFile();
        if (!ok) {
            // In UI mode the outcome is taken from the min/max map once the background analysis
            // finishes.
            errorMessage = "Failed to extract the .csv files min/max values";

            // cleanup all created files/folders
            cleanup();

            return false;
        }

        // make the top level log folder
        ok = makeDir();
        if (!ok) {
            errorMessage = "Failed to create QPS directory";

            // cleanup all created files/folders
            cleanup();

            return false;
        }

        ok = writeQPSFile();
        if (!ok) {
            errorMessage = "Error writing the .qps file";

            // cleanup all created files/folders
            cleanup();

            return false;
        }

        ok = writeAnnotationsFile();
        if (!ok) {
            errorMessage = "Error writing the annotations file";

            // cleanup all created files/folders
            cleanup();

            return false;
        }

        ok = writeNotesFile();
        if (!ok) {
            errorMessage = "Error writing the notes file";

            // cleanup all created files/folders
            cleanup();

            return false;
        }

        ok = writeTriggersFile();
        if (!ok) {
            errorMessage = "Error writing the triggers file";

            // cleanup all created files/folders
            cleanup();

            return false;
        }

        ok = writeChannels();
        if (!ok) {
            errorMessage = "Error writing the channel data files";

            // cleanup all created files/folders
            cleanup();

            return false;
        }

        ok = writeIndexFiles();
        if (!ok) {
            errorMessage = "Error writing the .dat index files";

            // cleanup all created files/folders
            cleanup();

            return false;
        }

        return true;
    }











    /**
     * Both paths report success only if the min/max map ends up non-empty, meaning at least one
     * column was analysed.
     */
    private boolean analyseCSVFile() {

        boolean ok;

        if (csvImporter == null) {
            ok = analyseCSVFile_non_ui();
        }

        else {
            // Starts the progress and analysis threads and returns true at once, so this value is
            // replaced after the wait below.
            ok = analyseCSVFile_ui();

            // wait until analyse finished

            while (!analyseComplete.get()) {
                try {
                    Thread.sleep(250);
                }
                catch (InterruptedException exception) {
                    LOGGER.error("Error analyzing the CSV file", exception);
                }
            }
            ok = !csvConfig.channelMinMaxValues.isEmpty();

            // for UI need to reset the progress label and progress bar
            csvImporter.progressBar.setProgress(0);
            csvImporter.progressBarLabel.setText("");
            if (!ok) {
                // Re-enabled only on failure, so the user can try the import again.
                csvImporter.btnImport.setDisable(false);
            }

        }

        return ok;

    }


    private boolean analyseCSVFile_non_ui() {
        // Runs the analysis on the calling thread with no importer. The result replaces any map
        // already held in csvConfig.
        AnalyseCSVFile analyseCSVFile = new AnalyseCSVFile(null, csvConfig.csvFile);

        csvConfig.channelMinMaxValues = analyseCSVFile.channelMinMaxValues();

        return !csvConfig.channelMinMaxValues.isEmpty();
    }


    private boolean analyseCSVFile_ui() {
        // create progress bar array
        ProgressBarTask progressTask = new SingleRecProgressBarTask(csvImporter.progressBar);
        // The progress task gets its own thread, so the bar animates while the analysis thread
        // runs.
        Thread progressThread = new Thread(progressTask);
        progressThread.start();


        JavaFXUtilities.runOnFxThread(() -> csvImporter.progressBarLabel.setText("Analyzing ..."));


        // The analysis runnable receives this instance, which gives it access to analyseComplete
        // and csvConfig.
        Thread importThread = new Thread(new RunCSVAnalyse(csvImporter, this));
        importThread.start();
        return true;
    }


    /**
     * Touches a label and shows a modal Alert, so it must run on the JavaFX application thread.
     * showAndWait blocks that thread until the dialog is closed. It does not set the
     * analyseComplete flag.
     */
    protected void analyseComplete() {

        csvImporter.progressBarLabel.setText("");

        if (csvConfig.channelMinMaxValues.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(csvImporter.stage);
            alert.setTitle("CSV Analyze Error");
            alert.setHeaderText("Error analyzing the .csv file");
            alert.setContentText("An error occurred analyzing the .csv file.");
            alert.showAndWait();
        }
    }







    /**
     * Creates only the final level <parent>/<name>. The parent directory must already exist.
     */
    private boolean makeDir() {
        try {
            String qpsDir = csvConfig.qpsParentDir + File.separator + csvConfig.qpsFilename;
            Path dirPath = Paths.get(qpsDir);
            Files.createDirectory(dirPath);
            dirCreated = true;
        }
        catch (IOException exception) {
            return false;
        }

        return true;
    }




    private boolean writeQPSFile() {

        // make the .qps file

        Path newFile;

        try {
            String qpsFile = csvConfig.qpsParentDir + File.separator +
                             csvConfig.qpsFilename + File.separator +
                             csvConfig.qpsFilename + ".qps";
            Path filePath = Paths.get(qpsFile);
            newFile = Files.createFile(filePath);
        }
        catch (IOException exception) {
            return false;
        }


        // write to the .qps file

        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(newFile.toFile()));

            // Started and Saved both use this one formatted time. Started_nS is System.nanoTime,
            // whose origin is arbitrary, so it is not a wall-clock time.
            String timeLog = new SimpleDateFormat("yyyy MM dd HH:mm:ss").format(Calendar.getInstance().getTime());
            String csvFileName = csvConfig.csvFile.getName();
            String qpsVersion = AppVersion.getAppVersion();

            writer.write("Started: " + timeLog); writer.newLine();
            writer.write("Started_nS: " + System.nanoTime()); writer.newLine();
            writer.write("Device: CSV Import"); writer.newLine();
            writer.write("Fixture: " + csvFileName); writer.newLine();
            writer.write("State: PERSIST"); writer.newLine();
            writer.write("Saved: " + timeLog); writer.newLine();
            writer.write("dsVersion: 2.0"); writer.newLine();
            writer.write("QPSVersion: " + qpsVersion); writer.newLine();

            writer.close();

            return true;
        }
        catch (IOException exception) {
            return false;
        }
    }




    /**
     * The first line is read as the header to find the annotation columns. Every later line with a
     * non-empty type and text becomes an annotation positioned at its line count after the header.
     * Example: header "Time,Annotation Type,Annotation Text" and third line "0.2,Note,hello" give
     * lineCounter 2, so the annotation is placed at 2 with type text "Note" and text "hello". Read
     * errors are only logged, so the result depends solely on saveToFile.
     */
    private boolean writeAnnotationsFile() {

        Annotations annotations = new Annotations();
        annotations.clear();

        int annoTypeColIndex = -1;
        int annoTextColIndex = -1;


        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(csvConfig.csvFile));

            String line ;
            int lineCounter = -1;

            while ((line = br.readLine()) != null ) {

                line = line.trim();

                // All double quotes are removed before splitting, so a quoted field containing a
                // comma is split at that comma.
                line = line.replace("\"", "");

                lineCounter++;

                // String.split drops trailing empty strings, so a row whose last annotation cells
                // are empty may have fewer tokens. The length checks below skip such rows.
                String[] lineTokens = line.split(",");

                if (lineCounter == 0) {

                    for (int i = 0; i < lineTokens.length; i++) {
                        String lineToken = lineTokens[i];

                        // Substring match: if several headers contain the phrase, the right-most
                        // one wins.
                        if (lineToken.contains("Annotation Type")) {
                            annoTypeColIndex = i;
                        }

                        if (lineToken.contains("Annotation Text")) {
                            annoTextColIndex = i;
                        }
                    }
                }

                else {
                    // If the header has no annotation columns, no annotations are added, but an
                    // empty annotations file is still saved.
                    if ((annoTypeColIndex != -1) && (annoTextColIndex != -1) &&
                        (annoTypeColIndex < lineTokens.length) && (annoTextColIndex < lineTokens.length)) {
                        String annoType = lineTokens[annoTypeColIndex];
                        String annoText = lineTokens[annoTextColIndex];

                        if (!annoType.isEmpty() && !annoText.isEmpty()) {

                            AnnotationTypes annotationTypes = AnnotationTypes.getByText(annoType);

                            Annotation annotation = new Annotation(annotationTypes, lineCounter, -1, annoText);
                            annotations.add(annotation, false);
                        }
                    }
                }
            }
        }

        catch (IOException exception) {
            LOGGER.error("CSV file not found", exception);
        }

        finally {
            try {
                if (br != null) br.close();
            }
            catch (IOException exception) {
                LOGGER.error("Exception closing the CSV file", exception);
            }
        }


        // write the annotations file

        String annoFile = csvConfig.qpsParentDir + File.separator +
                          csvConfig.qpsFilename + File.separator + "annotations.xml";

        return annotations.saveToFile(annoFile);

    }




    /**
     * Creates an empty notes file. It fails if one already exists.
     */
    private boolean writeNotesFile() {
        try {
            String notesFile = csvConfig.qpsParentDir + File.separator + csvConfig.qpsFilename + File.separator + "notes.txt";
            Path filePath = Paths.get(notesFile);
            Files.createFile(filePath);
        }
        catch (IOException exception) {
            return false;
        }

        return true;
    }



    /**
     * Creates an empty triggers file in the same way as the notes file.
     */
    private boolean writeTriggersFile() {
        try {
            String notesFile = csvConfig.qpsParentDir + File.separator + csvConfig.qpsFilename + File.separator + "triggers.txt";
            Path filePath = Paths.get(notesFile);
            Files.createFile(filePath);
        }
        catch (IOException exception) {
            return false;
        }

        return true;
    }




    /**
     * Group 1 is not attempted if group 0 fails.
     */
    private boolean writeIndexFiles() {

        boolean ok = writeDeviceGroup0IndexFile();
        if (!ok) {
            errorMessage = "Error writing the data000.dat index file";
            return false;
        }

        ok = writeDeviceGroup1IndexFile();
        if (!ok) {
            errorMessage = "Error writing the data101.dat index file";
            return false;
        }

        return true;
    }




    /**
     * When no group 0 channel is selected, no index file is written and the step counts as
     * success. Group 0 reads element 0 of the sample-time and record-count arrays.
     */
    private boolean writeDeviceGroup0IndexFile() {

        List<ChGrpUnit> deviceGroup0Channels = selectedDeviceGroup0Channels();
        if (deviceGroup0Channels.isEmpty()) {
            // device group 0 channels not selected for conversion
            return true;
        }

        int groupId = 0;

        String idxFile = csvConfig.qpsParentDir + File.separator +
                         csvConfig.qpsFilename +  File.separator +
                         "data000.dat";

        // make the .dat file

        try {
            Path filePath = Paths.get(idxFile);
            Files.createFile(filePath);
        }
        catch (IOException exception) {
            return false;
        }


        long sTime_nS = csvConfig.sampleTimes_nS[0];
        long numRecords = csvConfig.numberRecords[0];
        List<DataFileChannel> deviceGroup0FileChannels = dataFileChannels.deviceGroup0FileChannels;

        return writeIndexFile(idxFile, deviceGroup0Channels, deviceGroup0FileChannels, groupId, sTime_nS, numRecords);
    }



    /**
     * Group 1 follows the same rule, using element 1 of the arrays and the file name data101.dat.
     */
    private boolean writeDeviceGroup1IndexFile() {

        List<ChGrpUnit> deviceGroup1Channels = selectedDeviceGroup1Channels();
        if (deviceGroup1Channels.isEmpty()) {
            // device group 1 channels not selected for conversion
            return true;
        }

        int groupId = 1;

        String idxFile = csvConfig.qpsParentDir + File.separator +
                         csvConfig.qpsFilename +  File.separator +
                         "data101.dat";

        // make the .dat file

        try {
            Path filePath = Paths.get(idxFile);
            Files.createFile(filePath);
        }
        catch (IOException exception) {
            return false;
        }


        long sTime_nS = csvConfig.sampleTimes_nS[1];
        long numRecords = csvConfig.numberRecords[1];
        List<DataFileChannel> deviceGroup1FileChannels = dataFileChannels.deviceGroup1FileChannels;

        return writeIndexFile(idxFile, deviceGroup1Channels, deviceGroup1FileChannels, groupId, sTime_nS, numRecords);
    }




    /**
     * The header fields come from the group id and sample time. Each selected channel becomes a
     * ChannelRecord whose index is its list position, matching the file number writeChannels gave
     * it. Every selected channel must have a min/max entry under its "channel group unit" key, or
     * reading its maximum fails.
     */
    private boolean writeIndexFile(String idxFile, List<ChGrpUnit> selected,
                                   List<DataFileChannel> fileChannels, int groupId, long sTime_nS, long numRecords) {

        RecordingMetaData rmd = new RecordingMetaData(idxFile);

        rmd.indexVersion = 2;
        rmd.groupId = groupId;
        rmd.deviceHeaderVersion = 1;

        if (csvConfig.isMultiRate) {
            // The int cast keeps the low 32 bits of the sample time, and the 32-bit shift gives
            // the high bits. Example: 1_000_000 ns gives deviceAverage 1000000 and
            // deviceChannelsInfo 0.
            rmd.deviceAverage = (int) (sTime_nS & 0x00000000FFFFFFFF);
            rmd.deviceChannelsInfo = (int) (sTime_nS >> 32L);
        }
        else {
            // set as a minimum sample rate
            rmd.deviceAverage = 0;
            rmd.deviceChannelsInfo = 0x00000007;    // <-- might need to adjust this for non-multi-rate recordings
        }




        // Integer division truncates: 1_500 ns gives 1 µs and 999 ns gives 0.
        rmd.deviceSamplePeriod_uS = (int) (sTime_nS / 1000L);
        rmd.numChannelDescriptors = selected.size();


        List<ChannelRecord> channelRecords = new ArrayList<>();

        for (int index = 0; index < selected.size(); index++) {
            ChGrpUnit chGrpUnit = selected.get(index);

            String group = chGrpUnit.group;
            String channel = chGrpUnit.channel;
            String units = chGrpUnit.unit;
            // Every channel record gets the prefix flag "true".
            String usePrefix = Boolean.toString(true);

            // The key joins the parts with single spaces, so it matches only keys built the same
            // way by the analysis.
            String maxValueKey = channel + " " + group + " " + units;
            DoubleMinMax minMaxValues = csvConfig.channelMinMaxValues.get(maxValueKey);
            double max = minMaxValues.getMax();

            String maxValue = String.valueOf(max);
            ChannelDataType channelDataType = chGrpUnit.channelDataType;
            String dataType = channelDataType.dataTypeString();
            String storageType = StorageType.DENSE.getType();

            ChannelRecord channelRecord = new ChannelRecord(index, group, channel, units, usePrefix, maxValue, dataType, storageType);
            channelRecords.add(channelRecord);
        }

        rmd.channelRecords = channelRecords;

        Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
        long timeStamp_mS = timeStamp.getTime();
        boolean complete = true;

        // The type is fixed, so recordType is always 1. The switch expression has no default, so
        // it must name every constant.
        StreamFileIndexType type = StreamFileIndexType.BUFFER;
        byte recordType = switch (type) {
            case ERROR -> (byte) 0;
            case BUFFER -> (byte) 1;
            case MAINDATA -> (byte) 2;
            case SECONDARYDATA -> (byte) 3;
            case DATAERROR -> (byte) -1;
        };

        rmd.timeStamp_mS = timeStamp_mS;
        rmd.timeStamp = timeStamp;
        rmd.complete = complete;
        rmd.recordType = recordType;
        rmd.numberRecords = numRecords;
        rmd.firstRecordNumber = 0;
        // Record numbers run from 0 to numRecords - 1. For example, 500 records give 0..499, and 0
        // records give a last number of -1.
        rmd.lastRecordNumber = rmd.firstRecordNumber + rmd.numberRecords - 1;

        List<String> fileNames = new ArrayList<>();
        // Names are listed in the order the channels were added, which lines them up with the
        // channel record indices above.
        for (DataFileChannel dataFileChannel : fileChannels) {
            fileNames.add(dataFileChannel.filename);
        }

        rmd.fileNames = fileNames;

        rmd.errorMsg = "";

        return rmd.write();
    }




    /**
     * Removes the whole recording folder created by this run, including files from earlier steps,
     * so a failed import leaves nothing partial behind.
     */
    private void cleanup() {
        if (!dirCreated) return;
        File dir = new File(csvConfig.qpsParentDir + File.separator + csvConfig.qpsFilename);
        Utilities.deleteDir(dir);
    }






    /**
     * For each group, builds one DataFileChannel per selected channel, numbering the files from 0
     * in list order and binding each to its CSV column. The channels are then opened, written and
     * closed in that order. The first failure copies the message from dataFileChannels.
     */
    private boolean writeChannels() {

        if (csvImporter != null) {
            // updating the UI interface
            JavaFXUtilities.runOnFxThread(() -> csvImporter.progressBarLabel.setText("Importing ..."));
        }



        // init and open the device group 0 channels

        List<ChGrpUnit> deviceGroup0Channels = selectedDeviceGroup0Channels();

        // for all device group 0 channels (data processing according to data type)

        for (int fileNumber = 0; fileNumber < deviceGroup0Channels.size(); fileNumber++) {
            ChGrpUnit chGrpUnit = deviceGroup0Channels.get(fileNumber);

            // The lookup uses the single-spaced "channel group unit" text, so header spacing must
            // normalise to that form.
            int csvColIndex = chGrpUnit.csvColIndex();

            // Example: fileNumber 7 gives .../data000/data000_007_000000000, and the bare name
            // data000_007_000000000 is recorded for the index file.
            String filename_fullPath = deviceGroup0FileChannelName_FullPath(fileNumber);
            String filename = deviceGroup0FileChannelName_NameOnly(fileNumber);

            DataFileChannel dataFileChannel = new DataFileChannel(filename_fullPath,
                                                                  filename,
                                                                  fileNumber,
                                                                  csvColIndex,
                                                                  bufferSizeBytes,
                                                                  chGrpUnit.channelDataType);

            dataFileChannels.addDeviceGroup0Channel(dataFileChannel);
        }



        // init and open the device group 1 channels

        List<ChGrpUnit> deviceGroup1Channels = selectedDeviceGroup1Channels();

        // for all device group 1 channels (data processing according to data type)

        for (int fileNumber = 0; fileNumber < deviceGroup1Channels.size(); fileNumber++) {
            ChGrpUnit chGrpUnit = deviceGroup1Channels.get(fileNumber);

            int csvColIndex = chGrpUnit.csvColIndex();

            String filename_fullPath = deviceGroup1FileChannelName_FullPath(fileNumber);
            String filename = deviceGroup1FileChannelName_NameOnly(fileNumber);

            DataFileChannel dataFileChannel = new DataFileChannel(filename_fullPath,
                                                                  filename,
                                                                  fileNumber,
                                                                  csvColIndex,
                                                                  bufferSizeBytes,
                                                                  chGrpUnit.channelDataType);

            dataFileChannels.addDeviceGroup1Channel(dataFileChannel);
        }

        boolean ok;

        ok = dataFileChannels.openChannels();
        if (!ok) {
            errorMessage = dataFileChannels.errorMessage;
            return false;
        }

        ok = dataFileChannels.writeChannels_callable();
        if (!ok) {
            errorMessage = dataFileChannels.errorMessage;
            return false;
        }

        ok = dataFileChannels.closeChannels();
        if (!ok) {
            errorMessage = dataFileChannels.errorMessage;
            return false;
        }

        return true;
    }








    /**
     * %03d pads to three digits: 0 gives 000 and 42 gives 042. Numbers from 1000 print with four
     * digits.
     */
    private String deviceGroup0FileChannelName_FullPath(int fileNumber) {
        StringBuilder sb = new StringBuilder();
        sb.append(csvConfig.qpsParentDir + File.separator + csvConfig.qpsFilename + File.separator + "data000" + File.separator);
        sb.append("data000_");
        sb.append(String.format("%03d", fileNumber));
        sb.append("_000000000");
        return sb.toString();
    }


    /**
     * Matches the last path segment built above. This is the name written into the index file.
     */
    private String deviceGroup0FileChannelName_NameOnly(int fileNumber) {
        StringBuilder sb = new StringBuilder();
        sb.append("data000_");
        sb.append(String.format("%03d", fileNumber));
        sb.append("_000000000");
        return sb.toString();
    }



    /**
     * Same layout as group 0, but under the data101 subfolder with the data101_ prefix.
     */
    private String deviceGroup1FileChannelName_FullPath(int fileNumber) {
        StringBuilder sb = new StringBuilder();
        sb.append(csvConfig.qpsParentDir + File.separator + csvConfig.qpsFilename + File.separator + "data101" + File.separator);
        sb.append("data101_");
        sb.append(String.format("%03d", fileNumber));
        sb.append("_000000000");
        return sb.toString();
    }


    /**
     * Must stay identical to the last segment of deviceGroup1FileChannelName_FullPath.
     */
    private String deviceGroup1FileChannelName_NameOnly(int fileNumber) {
        return "data101_" + String.format("%03d", fileNumber) + "_000000000";
    }






    /**
     * Holds one selected column split into channel, group and unit. Its data type is chosen from
     * the analysed min/max values when the object is built, so analysis must finish first.
     */
    class ChGrpUnit {
        public String channel;
        public String group;
        public String unit;
        public ChannelDataType channelDataType;

        public ChGrpUnit(String channel, String group, String unit) {
            this.channel = channel;
            this.group = group;
            this.unit = unit;

            setChannelDataType();
        }


        /**
         * After trimming, a header equal to "status" in any case sets only channel, leaving group,
         * unit and data type null. Otherwise runs of spaces are collapsed, so "  Volts   Analog
         * V " gives Volts, Analog and V. A header that does not split into exactly three words
         * leaves all three fields null.
         */
        public ChGrpUnit(String chGrpUnit) {

            String headerStr = chGrpUnit.trim();
            if (headerStr.equalsIgnoreCase("status")) {
                this.channel = "Status";
                return;
            }

            String s = chGrpUnit.trim().replaceAll(" +", " "); // replace multi-occurrence spaces with single occurrence spaces
            String[] tokens = s.split(" ");

            if (tokens.length == 3) {
                this.channel = tokens[0];
                this.group = tokens[1];
                this.unit = tokens[2];
            }

            setChannelDataType();
        }


        private void setChannelDataType() {
            String maxValueKey = channel + " " + group + " " + unit;
            // Returns null when the key is absent, and that null is passed to
            // dataTypeFromMinMaxValues unchanged.
            DoubleMinMax minMaxValues = csvConfig.channelMinMaxValues.get(maxValueKey);
            channelDataType = DataFormatVersion.dataTypeFromMinMaxValues(minMaxValues);
        }


        /**
         * Any group other than "digital", including a null group, counts as analog.
         */
        public boolean isAnalog() {
            return !isDigital();
        }


        public boolean isDigital() {
            return (group != null) && group.equalsIgnoreCase("digital");
        }


        public boolean isStatus() {
            return channel.equalsIgnoreCase("status");
        }


        /**
         * Column position in the CSV header for the rebuilt "channel group unit" text.
         * DataFileChannel reads its values from this column.
         */
        public int csvColIndex() {
            return csvConfig.csvReader.getHeader().colIndex(channel + " " + group + " " + unit);
        }
    }


}
