/*
 * Turns a set of CSV files, described by a CSVsConfig, into a recording directory. It merges the
 * files by sample-rate group, finds each channel's min/max values, then writes a header text file,
 * annotations, empty notes and triggers files, one data file per selected channel and one index
 * file per group. generateRecording runs these steps in a fixed order, stops at the first failure,
 * keeps a message and deletes the directory if this run created it. Later steps read what earlier
 * ones left behind: the merged file per group and the min/max map per group, both in the shared
 * CSVsConfig, and the data file channels built by writeChannels, whose names the index files list.
 * With a null importer every step runs on the calling thread; with one, merging and analysing run
 * on background threads while the caller polls an AtomicBoolean and progress is shown through
 * JavaFX.
 */
package csvUtils.importer.recording.csvfiles;

import Channels.ChannelDataType;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;
import FileIndex.StreamFileIndexType;

import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;

import appBase.AppVersion;

import application.QPSIndexFiles;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.StorageType;
import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.pairs.DoubleMinMax;

import csvUtils.importer.CSVHeader;
import csvUtils.importer.recording.csvfile.DataFileChannel;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.Alert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVsToRecording
{
    private final Logger LOGGER = LoggerFactory.getLogger (CSVsToRecording.class);

    /**
     * Null selects the non-UI path: merge and analysis run on the calling thread and no progress
     * widgets are touched.
     */
    protected CSVsRecordingImporter csvImporter;
    protected CSVsConfig csvsConfig;
    protected List<SelectedChannel> selectedChannels;
    /**
     * Reset to empty at the start of generateRecording and set to a step-specific message when a
     * step fails; read through getErrorMessage.
     */
    protected String errorMessage;
    /**
     * Buffer size handed to every DataFileChannel that writeChannels creates.
     */
    protected int bufferSizeBytes = 1024;
    /**
     * Collects the per-group channel files built in writeChannels; writeDeviceGroupIndexFile later
     * reads their names, so index files depend on writeChannels having run.
     */
    protected DataFileChannels dataFileChannels;
    /**
     * Atomic so that a change made on another thread is seen by the polling loop in
     * analyseCSVFiles.
     */
    protected AtomicBoolean analyseComplete = new AtomicBoolean ();
    protected AtomicBoolean mergeComplete = new AtomicBoolean ();
    /**
     * Set only after makeDir succeeds; cleanup deletes nothing while it is false, so a failure
     * before the directory exists, or because it already existed, leaves the disk untouched.
     */
    private boolean dirCreated;

    /**
     * Builds a converter with no importer UI, so generateRecording takes the synchronous path.
     */
    public CSVsToRecording(CSVsConfig csvsConfig)
    {
        this (null, csvsConfig);
    }

    public CSVsToRecording(CSVsRecordingImporter csvImporter, CSVsConfig csvsConfig)
    {
        this.csvImporter = csvImporter;
        this.csvsConfig = csvsConfig;
        initialise ();
    }

    private void initialise()
    {
        selectedChannels = this.csvsConfig.selectedChannels;
        dataFileChannels = new DataFileChannels (csvImporter, csvsConfig);
    }

    public String getErrorMessage() { return errorMessage; }

    private Map<Integer, List<ChGrpUnit>> selectedDeviceGroupChannels()
    {
        // Rebuilds the selection on every call by reading the header of each group's merged file,
        // so it needs mergedFiles from the merge step; a group whose header yields no non-status
        // channel gets no entry in the map.
        Map<Integer, List<ChGrpUnit>> selectedDeviceGroupChannels = new HashMap<> ();
        Map<Integer, File> mergedFiles = this.csvsConfig.mergedFiles;

        for (Map.Entry<Integer, File> entry : mergedFiles.entrySet ())
        {
            int groupNumber = entry.getKey ();
            File mergedFIle = entry.getValue ();
            CSVFile csvFile = new CSVFile (mergedFIle);
            CSVHeader csvHeader = csvFile.header;
            List<String> allowedChannels = csvHeader.getAllowedChannels ();

            for (String allowedChannel : allowedChannels)
            {
                // Creating a ChGrpUnit looks up its min/max values, so this must run after
                // analysis has filled channelMinMaxValues for the group.
                ChGrpUnit chGrpUnit = new ChGrpUnit (csvHeader, allowedChannel, groupNumber);
                // Status columns are dropped, so they never get a data file or a channel record.
                if (chGrpUnit.isStatus () == false)
                {
                    // List order follows the header's allowed channel order; writeChannels and
                    // writeIndexFile both work by position, so file number i and channel record
                    // index i describe the same channel.
                    List<ChGrpUnit> chs = selectedDeviceGroupChannels.computeIfAbsent (groupNumber,
                            k-> new ArrayList<> ());
                    chs.add (chGrpUnit);
                }
            }
        }

        return selectedDeviceGroupChannels;
    }

    private List<ChGrpUnit> selectedDeviceGroupChannels(int groupNumber)
    {
        // Recomputes every group just to return one; the result is null for a group with no
        // selected channels.
        return selectedDeviceGroupChannels ().get (groupNumber);
    }

    // this is the master 'generate the qps dir from the selected .csv files' call,
    // it can be optionally run from a non-GUI thread if the UI is not passed into
    // the constructor

    public boolean generateRecording ()
    {
        // Each step depends on the ones before it: merged files feed the analysis, min/max values
        // feed channel data types and index records, the directory must exist before any file is
        // written into it, and writeChannels must precede writeIndexFiles because the index lists
        // the channel file names it registers. Any failure sets a message, runs cleanup and
        // returns false.
        errorMessage = "";

        boolean ok;

        ok = mergeCSVFiles ();
        if (!ok)
        {
            this.errorMessage = "Failed to merge the .csv files";
            cleanup ();
            return false;
        }

        ok = analyseCSVFiles ();
        if (!ok)
        {
            this.errorMessage = "Failed to extract the .csv files min/max values";
            cleanup ();
            return false;
        }

        ok = makeDir ();
        if (!ok)
        {
            this.errorMessage = "Failed to create the QPS directory";
            cleanup ();
            return false;
        }

        ok = writeQPSFile ();
        if (!ok)
        {
            this.errorMessage = "Error writing the .qps file";
            cleanup ();
            return false;
        }

        ok = writeAnnotationsFile ();
        if (!ok)
        {
            this.errorMessage = "Error writing the annotations file";
            cleanup ();
            return false;
        }

        ok = writeNotesFile ();
        if (!ok)
        {
            this.errorMessage = "Error writing the notes file";
            cleanup ();
            return false;
        }

        ok = writeTriggersFile ();
        if (!ok)
        {
            this.errorMessage = "Error writing the triggers file";
            cleanup ();
            return false;
        }

        ok = writeChannels ();
        if (!ok)
        {
            this.errorMessage = "Error writing the channel data files";
            cleanup ();
            return false;
        }

        ok = writeIndexFiles ();
        if (!ok)
        {
            this.errorMessage = "Error writing the .dat index files";
            cleanup ();
            return false;
        }

        return true;
    }

    private boolean mergeCSVFiles()
    {
        boolean ok = true;

        // A null importer means no UI, so the merge runs here on the calling thread.
        if (csvImporter == null)
        {
            ok = mergeCSVFiles_non_ui ();
        } else
        {
            ok = mergeCSVFiles_ui ();
            // Blocks the caller, checking every 250 ms until mergeComplete is true; an interrupt
            // is only logged and the wait continues.
            while (mergeComplete.get () == false)
            {
                try
                {
                    Thread.sleep (250L);
                } catch (InterruptedException exception)
                {
                    LOGGER.error ("Error merging the CSV files", exception);
                }
            }

            // mergeCSVFiles_ui only starts the merge, so the outcome is read from the merged files.
            ok = ok && mergedAllGroups ();
            if (!ok)
            {
                // Re-enables the import button so the user can retry after a failed merge.
                csvImporter.btnImport.setDisable (false);
            }
        }

        return ok;
    }

    private boolean mergeCSVFiles_non_ui()
    {
        boolean ok = true;
        Map<Integer, SampleGroupConfig> sampleGroupsConfigs = this.csvsConfig.sampleGroupsConfigs;
        File dstDir = this.csvsConfig.tempDirectory;
        MergeCSVFiles mergeCSVFiles = new MergeCSVFiles (csvImporter, sampleGroupsConfigs,
                dstDir);
        // mergedFiles is replaced only when the merge succeeds, so a failed merge leaves the
        // config's previous value in place.
        ok = mergeCSVFiles.merge ();

        if (ok)
        {
            this.csvsConfig.mergedFiles = mergeCSVFiles.getMergedFiles ();
        }

        return ok;
    }

    private boolean mergeCSVFiles_ui()
    {
        // Progress widgets are JavaFX nodes, so the reset is posted to the FX thread rather than
        // done on the calling thread.
        JavaFXUtilities.runOnFxThread (() ->
        {
            this.csvImporter.progressBar.setProgress (0.00);
            this.csvImporter.progressBarLabel.setText ("Merging ...");
        });

        new Thread (new RunCSVsMerge (this.csvImporter, this)).start ();

        return true;
    }

    /**
     * Callback for the background merge: it clears the progress label and, on failure, shows a
     * modal error alert owned by the importer's stage; showAndWait blocks until the user closes
     * it.
     */
    protected void mergeComplete(boolean mergeSuccessful)
    {
        JavaFXUtilities.runOnFxThread (() -> this.csvImporter.progressBarLabel.setText (""));

        if (!mergeSuccessful)
        {
            Alert alert = new Alert (Alert.AlertType.ERROR);
            alert.initOwner (this.csvImporter.stage);

            alert.setTitle ("CSV Merge Error");
            alert.setHeaderText ("Error merging the .csv files");
            alert.setContentText ("An error occurred merging the .csv files by sample rate groups.");

            alert.showAndWait ();
        }
    }

    // optionally analyses the .csv file in a thread
    private boolean analyseCSVFiles()
    {
        // Mirrors mergeCSVFiles: the UI path starts a thread, polls analyseComplete every 250 ms
        // and then checks analysedAllGroups, because analyseCSVFiles_ui itself always returns
        // true.
        boolean ok = true;

        // if there is no UI, then analyse this on the current thread
        if (csvImporter == null)
        {
            ok = analyseCSVFiles_non_ui ();
        }
        else
        {
            ok = analyseCSVFiles_ui ();

            while (analyseComplete.get () == false)
            {
                try
                {
                    Thread.sleep (250L);
                } catch (InterruptedException exception)
                {
                    LOGGER.error ("Error analysing the CSV files", exception);
                }
            }

            ok = ok && analysedAllGroups ();
            if (!ok)
            {
                // Lets the user start the import again after a failed analysis.
                csvImporter.btnImport.setDisable (false);
            }
        }

        return ok;
    }

    /**
     * Group numbers are taken to run from 0 to this count minus 1, and every per-group loop here
     * relies on that, e.g. three sample group configs mean groups 0, 1 and 2.
     */
    public int numberGroups()
    {
        return this.csvsConfig.sampleGroupsConfigs.size ();
    }

    /**
     * True only when mergedFiles exists and holds a file for each group number 0 to
     * numberGroups-1; extra keys are ignored.
     */
    private boolean mergedAllGroups()
    {
        Map<Integer, File> mergedFiles = this.csvsConfig.mergedFiles;
        if (mergedFiles == null) return false;
        for (int groupNumber = 0; groupNumber < numberGroups (); groupNumber++)
        {
            if (mergedFiles.get (groupNumber) == null) return false;
        }
        return true;
    }

    /**
     * A group counts as analysed only when its min/max map is present and non-empty, e.g. with two
     * groups an empty map for group 1 fails the whole analysis.
     */
    private boolean analysedAllGroups()
    {
        for (int groupNumber = 0; groupNumber < numberGroups (); groupNumber++)
        {
            Map<String, DoubleMinMax> chMinMax = this.csvsConfig.channelMinMaxValues.get (groupNumber);
            if (chMinMax == null || chMinMax.isEmpty ()) return false;
        }
        return true;
    }

    private boolean analyseCSVFiles_non_ui()
    {
        int numberGroups = numberGroups ();
        for (int groupNumber = 0; groupNumber < numberGroups; groupNumber++)
        {
            File file = this.csvsConfig.mergedFiles.get (groupNumber);

            // A null importer runs the analysis without UI; the first group whose file yields no
            // min/max values stops the loop, leaving earlier groups' results stored in the config.
            AnalyseCSVFiles analyseCSVFile = new AnalyseCSVFiles (null, file);
            Map<String, DoubleMinMax> chMinMax = analyseCSVFile.channelMinMaxValues ();
            if (chMinMax.isEmpty ()) return false;
            this.csvsConfig.channelMinMaxValues.put (groupNumber,chMinMax);
        }

        return true;
    }

    private boolean analyseCSVFiles_ui()
    {
        JavaFXUtilities.runOnFxThread (() ->
        {
            this.csvImporter.progressBar.setProgress (0.00);
            this.csvImporter.progressBarLabel.setText ("Analyzing ...");
        });

        new Thread (new RunCSVsAnalyse (this.csvImporter, this)).start ();

        return true;
    }

    /**
     * Callback for the background analysis; the alert appears only when no group at all has
     * min/max values, so a partial failure is caught afterwards by analysedAllGroups instead.
     */
    protected void analyseComplete()
    {
        JavaFXUtilities.runOnFxThread (() -> this.csvImporter.progressBarLabel.setText (""));

        if (csvsConfig.channelMinMaxValues.isEmpty ())
        {
            Alert alert = new Alert (Alert.AlertType.ERROR);
            alert.initOwner (this.csvImporter.stage);

            alert.setTitle ("CSV Analyze Error");
            alert.setHeaderText ("Error analyzing the .csv file");
            alert.setContentText ("An error occurred analyzing the .csv file.");

            alert.showAndWait ();
        }
    }

    private boolean makeDir()
    {
        try
        {
            // The recording directory is qpsParentDir/qpsFilename; Files.createDirectory creates
            // only one level, so it also fails when the parent does not exist.
            String qpsDir = this.csvsConfig.qpsParentDir + File.separator + this.csvsConfig.qpsFilename;
            Path dirPath = Paths.get (qpsDir);
            // createDirectory fails when the directory already exists, so an existing recording is
            // never overwritten or deleted by cleanup.
            Files.createDirectory (dirPath);
            dirCreated = true;
            return true;
        } catch (IOException exception)
        {
            // Any IOException, including an existing directory, reports failure without setting
            // dirCreated.
            return false;
        }
    }

    private boolean writeQPSFile()
    {
        Path newFile;

        try
        {
            // The header file is named after the directory, e.g. qpsFilename rec1 gives
            // rec1/rec1.qps; createFile fails if it already exists.
            String qpsFile = this.csvsConfig.qpsParentDir + File.separator + this.csvsConfig.qpsFilename +
                    File.separator + this.csvsConfig.qpsFilename + ".qps";
            Path filePath = Paths.get (qpsFile);
            newFile = Files.createFile (filePath);
        } catch (IOException exception)
        {
            return false;
        }

        try
        {
            BufferedWriter writer = new BufferedWriter (new FileWriter (newFile.toFile ()));

            // One timestamp serves both Started and Saved, so the two lines always match;
            // Started_nS is System.nanoTime, which has an arbitrary origin and is not a wall-clock
            // time.
            String timeLog = new SimpleDateFormat ("yyyy MM dd HH:mm:ss").format (Calendar.getInstance ().getTime ());
            // Only the first CSV file is named on the Fixture line, even when several are
            // imported; an empty list makes getFirst throw.
            String csvFileName = this.csvsConfig.csvFiles.getCsvFiles ().getFirst ().csvFile.getName ();
            String qpsVersion = AppVersion.getAppVersion ();

            writer.write ("Started: " + timeLog);
            writer.newLine ();
            writer.write ("Started_nS: " + System.nanoTime ());
            writer.newLine ();
            writer.write ("Device: CSV Import");
            writer.newLine ();
            writer.write ("Fixture: " + csvFileName);
            writer.newLine ();
            writer.write ("State: PERSIST");
            writer.newLine ();
            writer.write ("Saved: " + timeLog);
            writer.newLine ();
            writer.write ("dsVersion: " + "2.0");
            writer.newLine ();
            writer.write ("QPSVersion: " + qpsVersion);
            writer.newLine ();

            writer.close ();
        } catch (IOException exception)
        {
            return false;
        }

        return true;
    }

    private boolean writeAnnotationsFile()
    {
        // One Annotations collection gathers the annotations of every CSV file before a single
        // save to annotations.xml; the first file that cannot be read aborts before anything is
        // saved.
        Annotations annotations = new Annotations ();
        annotations.clear ();

        List<CSVFile> csvFiles = this.csvsConfig.csvFiles.getCsvFiles ();
        for (CSVFile csvFile : csvFiles)
        {
            boolean writeOK = writeAnnotationsFile (annotations, csvFile);
            if (!writeOK) return false;
        }

        String annoFile =
                this.csvsConfig.qpsParentDir + File.separator + this.csvsConfig.qpsFilename +
                        File.separator + "annotations.xml";

        return annotations.saveToFile (annoFile);
    }

    private boolean writeAnnotationsFile(Annotations annotations, CSVFile csvFile)
    {
        // Row times start at the file's start time and advance by dt_nS per data row, so the
        // record number is absolute time over the period, e.g. start 5,000,000 ns and dt 1,000,000
        // ns give record 5 for the first data row and 7 for the third.
        long startTime_nS = csvFile.startEndTimes_nS.getP ();
        long dt_nS = csvFile.dt_nS;
        long dataRowTime_nS = startTime_nS;

        try (BufferedReader br = new BufferedReader (new FileReader (csvFile.csvFile)))
        {
            try
            {
                String line;

                int lineCounter = -1;
                int annoTypeColIndex = -1;
                int annoTextColIndex = -1;
                while ((line = br.readLine ()) != null)
                {
                    // Quotes are removed and the line is split on every comma; fields are then
                    // picked by position using the header's column indexes.
                    line = line.trim ();
                    line = line.replace ("\"", "");
                    lineCounter++;

                    String[] lineTokens = line.split (",");

                    // the header line carries no data row time
                    if (lineCounter == 0)
                    {
                        // Header cells are matched by substring, so if several columns contain a
                        // phrase the last one wins.
                        for (int i = 0; i < lineTokens.length; i++)
                        {
                            String lineToken = lineTokens [i];
                            if (lineToken.contains ("Annotation Type"))
                            {
                                annoTypeColIndex = i;
                            }

                            if (lineToken.contains ("Annotation Text"))
                            {
                                annoTextColIndex = i;
                            }
                        }
                        // continue skips the time increment, so the first data row keeps
                        // startTime_nS.
                        continue;
                    }
                    else
                    {
                        // A row is used only when both annotation columns were found and the row
                        // is long enough to hold them; any other row is skipped but still advances
                        // the row time.
                        if ((annoTypeColIndex != -1) && (annoTextColIndex != -1) &&
                            (annoTypeColIndex < lineTokens.length) &&
                            (annoTextColIndex < lineTokens.length))
                        {
                            String annoType = lineTokens [annoTypeColIndex];
                            String annoText = lineTokens [annoTextColIndex];

                            // Blank type or blank text means no annotation on this row.
                            if (!annoType.isEmpty () && !annoText.isEmpty ())
                            {
                                AnnotationTypes annotationTypes = AnnotationTypes.getByText (annoType);
                                // dt_nS must be non-zero here or the division throws
                                // ArithmeticException; only rows carrying an annotation reach it.
                                long recordNumber = dataRowTime_nS / dt_nS;

                                Annotation annotation = new Annotation (annotationTypes, recordNumber, -1L,
                                        annoText);
                                annotations.add (annotation, false);
                            }
                        }
                    }

                    // Advances for every data row, annotated or not, so row position and time stay
                    // in step.
                    dataRowTime_nS += dt_nS;
                }
            } catch (IOException exception)
            {
                // Reached when reading a line fails; failures opening or closing the reader go to
                // the outer catch.
                LOGGER.error ("CSV file not found", exception);
                return false;
            }
        } catch (IOException exception)
        {
            LOGGER.error ("Exception closing the CSV file", exception);
            return false;
        }

        return true;
    }

    private boolean writeNotesFile()
    {
        try
        {
            // Creates an empty notes.txt; createFile fails if the file already exists.
            String notesFile =
                    this.csvsConfig.qpsParentDir + File.separator + this.csvsConfig.qpsFilename +
                    File.separator + "notes.txt";
            Path filePath = Paths.get (notesFile);
            Files.createFile (filePath);
        }
        catch (IOException exception)
        {
            return false;
        }

        return true;
    }

    private boolean writeTriggersFile()
    {
        try
        {
            // Creates an empty triggers.txt the same way; the local named notesFile holds the
            // triggers path.
            String notesFile =
                    this.csvsConfig.qpsParentDir + File.separator + this.csvsConfig.qpsFilename +
                    File.separator + "triggers.txt";
            Path filePath = Paths.get (notesFile);
            Files.createFile (filePath);
        }
        catch (IOException exception)
        {
            return false;
        }

        return true;
    }

    private boolean writeIndexFiles()
    {
        // Stops at the first group whose index file cannot be written.
        for (int i = 0; i < numberGroups (); i++)
        {
            boolean ok = writeDeviceGroupIndexFile (i);
            if (!ok)
            {
                this.errorMessage = "Error writing the group index files";
                return false;
            }
        }

        return true;
    }

    private boolean writeDeviceGroupIndexFile(int groupNumber)
    {
        List<ChGrpUnit> deviceGroupChannels = selectedDeviceGroupChannels (groupNumber);
        // A group without selected channels needs no index file and counts as success.
        if (deviceGroupChannels.isEmpty ()) return true;

        // The index file sits beside the group's data directory with the same name plus .dat, e.g.
        // data directory D gives D.dat.
        String dataDir = QPSIndexFiles.dataDirFromGroupNumber (groupNumber);

        String idxFile =
                this.csvsConfig.qpsParentDir + File.separator + this.csvsConfig.qpsFilename +
                File.separator + dataDir + ".dat";

        try
        {
            Path filePath = Paths.get (idxFile);
            Files.createFile (filePath);
        } catch (IOException exception)
        {
            return false;
        }

        SampleGroupConfig sampleGroupsConfig = this.csvsConfig.sampleGroupsConfigs.get (groupNumber);
        long dt_nS = sampleGroupsConfig.dt_nS;

        Map<Integer, File> mergedFiles = this.csvsConfig.mergedFiles;
        File mergedFile = mergedFiles.get (groupNumber);
        CSVFile mergedCSVFile = new CSVFile (mergedFile);

        // The record count comes from the merged file's data lines, not from the original CSV
        // files.
        long numRecords = mergedCSVFile.numberDataLinesInFile;
        // These are the channel files registered by writeChannels, so this lookup relies on
        // writeChannels having run first.
        List<DataFileChannel> deviceGroupFileChannels = this.dataFileChannels.deviceGroupFileChannels.
                get (groupNumber);

        return writeIndexFile (idxFile, deviceGroupChannels, deviceGroupFileChannels, groupNumber,
                dt_nS, numRecords);
    }

    private boolean writeIndexFile(String idxFile, List<ChGrpUnit> selected,
                                   List<DataFileChannel> fileChannels, int groupId, long dt_nS,
                                   long numRecords)
    {
        // Fills a RecordingMetaData for one group and writes it; channel records come from the
        // selected units and file names from the data file channels, both in the same order.
        RecordingMetaData rmd = new RecordingMetaData (idxFile);

        rmd.indexVersion = 2;
        rmd.groupId = groupId;
        int numberGroups = numberGroups ();
        boolean isMultiRate = false;
        if (numberGroups > 1) isMultiRate = true;
        rmd.deviceHeaderVersion = 1;

        if (isMultiRate)
        {
            // For multi-rate recordings the 64-bit period is split across two int fields, low 32
            // bits first, e.g. 5,000,000,000 ns gives deviceAverage 705032704 and
            // deviceChannelsInfo 1, and 1,000,000 ns gives 1,000,000 and 0.
            rmd.deviceAverage = (int)(dt_nS & 0xffffffffL);
            rmd.deviceChannelsInfo = (int)(dt_nS >> 32);
        }
        else
        {
            rmd.deviceAverage = 0;
            rmd.deviceChannelsInfo = 0x7;
        }

        // Integer division truncates to whole microseconds, e.g. 1,500 ns becomes 1 and anything
        // under 1,000 ns becomes 0.
        rmd.deviceSamplePeriod_uS = (int)(dt_nS / 1000L);

        rmd.numChannelDescriptors = selected.size ();

        List<ChannelRecord> channelRecords = new ArrayList<> ();
        for (int index = 0; index < selected.size (); index++)
        {
            ChGrpUnit chGrpUnit = selected.get (index);

            String group = chGrpUnit.group;
            String channel = chGrpUnit.channel;
            String units = chGrpUnit.unit;
            String usePrefix = Boolean.toString (true);

            // Same space-joined key as setChannelDataType builds, e.g. channel Temp, group Sensor,
            // unit degC give Temp Sensor degC.
            String maxValueKey = channel + " " + group + " " + units;
            Map<String, DoubleMinMax> chMinMax = this.csvsConfig.channelMinMaxValues.get (groupId);
            DoubleMinMax minMaxValues = chMinMax.get (maxValueKey);
            // Only the maximum goes into the channel record, as text.
            double max = minMaxValues.getMax ();
            String maxValue = String.valueOf (max);
            ChannelDataType channelDataType = chGrpUnit.channelDataType;
            String dataType = channelDataType.dataTypeString ();
            String storageType = StorageType.DENSE.getType ();

            ChannelRecord channelRecord = new ChannelRecord (index, group, channel, units,
                    usePrefix, maxValue, dataType, storageType);
            channelRecords.add(channelRecord);
        }

        rmd.channelRecords = channelRecords;

        Timestamp timeStamp = new Timestamp (System.currentTimeMillis ());
        long timeStamp_mS = timeStamp.getTime ();
        boolean complete = true;
        // The type is fixed to BUFFER, so the switch yields record type 1; as a switch expression
        // over the enum it must cover every constant to compile.
        StreamFileIndexType type = StreamFileIndexType.BUFFER;
        byte recordType = switch (type)
        {
            case ERROR ->
                    0;
            case BUFFER ->
                    1;
            case MAINDATA ->
                    2;
            case SECONDARYDATA ->
                    3;
            case DATAERROR ->
                    -1;
        };

        rmd.timeStamp_mS = timeStamp_mS;
        rmd.timeStamp = timeStamp;
        rmd.complete = complete;
        rmd.recordType = recordType;
        rmd.numberRecords = numRecords;
        rmd.firstRecordNumber = 0;
        // Records are numbered from 0, so 1,000 records give a last record number of 999, and an
        // empty merged file gives -1.
        rmd.lastRecordNumber = rmd.firstRecordNumber + rmd.numberRecords - 1;

        List<String> fileNames = new ArrayList<> ();
        // Names are listed in the order the channels were added, which matches the channel record
        // indexes.
        for (DataFileChannel dataFileChannel : fileChannels)
        {
            fileNames.add (dataFileChannel.getFilename ());
        }

        rmd.fileNames = fileNames;
        rmd.errorMsg = "";

        return rmd.write ();
    }

    /**
     * Deletes the whole recording directory, only when makeDir created it.
     */
    private void cleanup()
    {
        if (!dirCreated) return;
        File dir = new File (this.csvsConfig.qpsParentDir + File.separator + this.csvsConfig.qpsFilename);
        Utilities.deleteDir (dir);
    }

    private boolean writeChannels()
    {
        // Only UI runs update the progress label.
        if (this.csvImporter != null)
        {
            JavaFXUtilities.runOnFxThread (() -> csvImporter.progressBarLabel.setText ("Importing ..."));
        }

        // organise the selected channels into the
        // file-per-channel structure ready to be written

        int numberGroups = numberGroups ();
        // Each selected channel gets a file number equal to its position in the group's list,
        // which is also its index in that group's channel records.
        for (int groupNumber = 0; groupNumber < numberGroups; groupNumber++)
        {
            List<ChGrpUnit> deviceGroupChannels = selectedDeviceGroupChannels (groupNumber);
            for (int fileNumber = 0; fileNumber < deviceGroupChannels.size (); fileNumber++)
            {
                ChGrpUnit chGrpUnit = deviceGroupChannels.get (fileNumber);

                // The column is found in the merged file's header by the rebuilt channel group
                // unit text.
                int csvColIndex = chGrpUnit.csvColIndex ();
                String filename_fullPath = deviceGroupFileChannelName_FullPath (groupNumber,
                        fileNumber);
                String filename = deviceGroupFileChannelName_NameOnly (groupNumber, fileNumber);

                DataFileChannel dataFileChannel = new DataFileChannel (filename_fullPath,
                        filename, fileNumber, csvColIndex, this.bufferSizeBytes,
                        chGrpUnit.channelDataType);
                dataFileChannels.addDeviceGroupChannel (dataFileChannel, groupNumber);
            }
        }

        // Files are opened, written and closed as three separate steps; each failure copies the
        // container's own message and stops, leaving cleanup to the caller.
        boolean ok = dataFileChannels.openChannels ();
        if (!ok) {
            this.errorMessage = dataFileChannels.errorMessage;
            return false;
        }

        ok = dataFileChannels.writeChannels_callable ();
        if (!ok) {
            this.errorMessage = dataFileChannels.errorMessage;
            return false;
        }

        ok = dataFileChannels.closeChannels ();
        if (!ok) {
            this.errorMessage = dataFileChannels.errorMessage;
            return false;
        }

        return true;
    }

    /**
     * Builds parent/qpsFilename/dataDir/dataDir_NNN_000000000, where NNN is the file number padded
     * to three digits, e.g. 7 gives _007_000000000; numbers above 999 widen to four digits.
     */
    private String deviceGroupFileChannelName_FullPath(int groupNumber, int fileNumber)
    {
        StringBuilder sb = new StringBuilder ();
        String dataDir = QPSIndexFiles.dataDirFromGroupNumber (groupNumber);

        sb.append (this.csvsConfig.qpsParentDir + File.separator + this.csvsConfig.qpsFilename +
                File.separator + dataDir + File.separator);
        sb.append (dataDir).append ("_");
        sb.append (String.format ("%03d", fileNumber));
        sb.append ("_000000000");

        return sb.toString ();
    }

    /**
     * Same name without the directory part; it is passed to DataFileChannel alongside the full
     * path.
     */
    private String deviceGroupFileChannelName_NameOnly(int groupNumber, int fileNumber)
    {
        StringBuilder sb = new StringBuilder ();
        String dataDir = QPSIndexFiles.dataDirFromGroupNumber (groupNumber);
        sb.append (dataDir).append ("_");
        sb.append (String.format ("%03d", fileNumber));
        sb.append ("_000000000");

        return sb.toString ();
    }

    /**
     * One selected column split into channel, group and unit, plus a data type chosen from that
     * column's min/max values; it reads the outer config, so it can only be built after analysis.
     */
    private class ChGrpUnit
    {
        public CSVHeader csvHeader;
        public String channel;
        public String group;
        public String unit;
        public ChannelDataType channelDataType;

        public ChGrpUnit(CSVHeader csvHeader, String channel, String group, String unit,
                         int groupNumber)
        {
            this.csvHeader = csvHeader;
            this.channel = channel;
            this.group = group;
            this.unit = unit;
            setChannelDataType (groupNumber);
        }

        /**
         * Parses header text of the form channel group unit; a status column sets only channel and
         * returns before any data type is chosen, and text that does not split into exactly three
         * tokens leaves channel, group and unit null.
         */
        public ChGrpUnit(CSVHeader csvHeader, String chGrpUnit, int groupNumber)
        {
            this.csvHeader = csvHeader;
            String headerStr = chGrpUnit.trim ();
            if (headerStr.equalsIgnoreCase ("status"))
            {
                this.channel = "Status";
                return;
            }

            // Splitting uses the trimmed text, so leading or trailing spaces do not change the
            // token count.
            String[] tokens = headerStr.split (" ");
            if (tokens.length == 3)
            {
                this.channel = tokens [0];
                this.group = tokens [1];
                this.unit = tokens [2];
            }

            setChannelDataType (groupNumber);
        }

        /**
         * Looks up the group's min/max map by the space-joined key and derives the data type from
         * those values.
         */
        private void setChannelDataType(int groupNumber)
        {
            String maxValueKey = channel + " " + group + " " + unit;
            Map<String, DoubleMinMax> chMinMax = csvsConfig.channelMinMaxValues.get (groupNumber);
            DoubleMinMax minMaxValues = chMinMax.get (maxValueKey);
            channelDataType = DataFormatVersion.dataTypeFromMinMaxValues (minMaxValues);
        }

        public boolean isAnalog() { return !isDigital (); }

        /**
         * Only the group decides this, and a null group counts as analog.
         */
        public boolean isDigital()
        {
            return group != null && group.equalsIgnoreCase ("digital");
        }

        public boolean isStatus() { return channel.equalsIgnoreCase ("status"); }

        /**
         * The rebuilt text matches the header column only if the header used single spaces, as the
         * parsing constructor expects.
         */
        public int csvColIndex() { return csvHeader.colIndex (channel + " " + group + " " + unit); }

        @Override
        public boolean equals(Object o)
        {
            // Units are equal when channel and group match ignoring case; unit and header are not
            // compared.
            if (o == null || getClass () != o.getClass ()) return false;
            ChGrpUnit chGrpUnit = (ChGrpUnit) o;
            return this.channel.equalsIgnoreCase (chGrpUnit.channel) && this.group.equalsIgnoreCase
                    (chGrpUnit.group);
        }

        @Override
        public int hashCode()
        {
            // Hashes the same two fields that equals compares.
            return Objects.hash (channel, group);
        }
    }

}
