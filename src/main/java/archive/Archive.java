/*
 * Opens recordings, either picked in a file dialog or given as a .qps path. The chosen file's
 * parent directory is checked for data files, v1 data storage is converted, and the recording is
 * repaired and validated. openRecording then loads its startup file, conf.xml and stats grid
 * settings and publishes the directory through Globals.selectedArchive. State lives outside the
 * class: the user config holds the previous and archive root directories, the DataStorage
 * singleton holds the format version set during validation, and Globals holds the chart window,
 * state change and selected archive. The two select paths return null when a check stops the
 * opening or the dialog is cancelled.
 */
package archive;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import application.ChartWindowController;
import application.Globals;
import application.QPSFile;
import application.QPSStateChange;
import application.configuration.Configuration;
import application.userMessages.UserMessageDialog;

import archive.dsconverter.DataStorageAutoConverter;
import archive.dsconverter.DataStorageConverterDialog;
import archive.dsconverter.sparseconverter.ArchiveSparseConverter;

import com.elsano.qc.files.DataFileProperties;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.StorageType;
import com.elsano.qc.utils.Utilities;

import dataSource.DataStorage;
import dataSource.FileSource;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppConfigManager;
import properties.ConfigManager;
import properties.EndRecordingAction;
import properties.StatsGridConfigManager;
import properties.UserConfigManager;

import device.virtualDevice.VirtualDevice;

import utils.stats.CacheConfig;

public class Archive
{
    private final static Logger LOGGER = LoggerFactory.getLogger(Archive.class);

    /**
     * Opens a recording picked in a file dialog owned by the given stage and returns the chosen
     * .qps file's absolute path, or null; mainApplication is only handed on to the prompted v1
     * conversion.
     */
    public static String selectArchive(Stage stage, boolean mainApplication)
    {
        return Archive.selectRecordingDirectory(stage, mainApplication);
    }

    /**
     * Opens the recording that holds the given .qps file without a dialog and returns its parent
     * directory rather than the file path, or null.
     */
    public static String selectArchive(String recordingFile, boolean mainApplication)
    {
        return Archive.selectRecording(recordingFile, mainApplication);
    }

    /**
     * The order of steps matters: v1 conversion runs before the data file and version checks read
     * the directory, and repair runs before validation, so validation checks the repaired files.
     */
    private static String selectRecordingDirectory(Stage stage, boolean mainApplication)
    {
        //get the user config holder
        UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();

        //get the current archive
        String currentRecDir = userProperties.getPreviousUserDirectory();

        // Create a file chooser to select the desired recording
        FileChooser fileChooser = new FileChooser();

        //set the file chooser start directory
        //first check if there is a root path set for the next recording
        //the user choice for the next recording folder location wins the race
        String nextRecordingRootPath = ConfigManager.getInstance().getUserConfigManager().getNextRecordingRootPath();
        // A non-empty next-recording root takes precedence over the archive root as the fallback
        // start folder.
        String archiveRoot = (nextRecordingRootPath != null && !nextRecordingRootPath.isEmpty())
                             ? nextRecordingRootPath :
                             ConfigManager.getInstance().getUserConfigManager().getArchiveRoot();

        // The previous user directory wins if it still exists; otherwise the root chosen above is
        // used, e.g. a deleted previous folder "/data/rec7" with root "/data" starts the dialog in
        // "/data".
        if (userProperties.getPreviousUserDirectory() != null && !userProperties.getPreviousUserDirectory().isEmpty())
        {
            //fall back to the archive root if the previously used folder does not exist
            File prevUserDir = new File(userProperties.getPreviousUserDirectory());
            if (!prevUserDir.exists())
            {
                if (!archiveRoot.isEmpty())
                {
                    fileChooser.initialDirectoryProperty().set(new File(archiveRoot));
                }
            }
            else
            {
                fileChooser.initialDirectoryProperty().set(prevUserDir);
            }
        }
        else if (!archiveRoot.isEmpty())
        {
            fileChooser.initialDirectoryProperty().set(new File(archiveRoot));
        }

        //if initial directory has not been set set it to the user home
        if (fileChooser.initialDirectoryProperty().get() == null || !fileChooser.initialDirectoryProperty().get().exists())
        {
            // Fallback when no folder was set or the chosen one no longer exists, so the dialog
            // never starts in a missing directory.
            File userHome = new File(System.getProperty("user.home"));
            fileChooser.initialDirectoryProperty().set(userHome);
        }

        String[] extFilters = new String[]{"*.qps"};
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("QPS Recording", extFilters));
        // Blocks until the user picks a file; a cancelled dialog yields null.
        File selectedFile = fileChooser.showOpenDialog(stage);

        //return if no selected directory
        if (selectedFile == null) return null;

        //recordings in the unsupported v1 data storage format are converted first
        boolean isV1DataStorage = isV1DataStorage(selectedFile);
        if (isV1DataStorage)
        {
            // False means the conversion failed or was not done, and the opening stops here.
            boolean continueOpeningRec = Archive.selectRecordingDirectory_v1(selectedFile, stage, mainApplication);
            if (!continueOpeningRec)
            {
                return null;
            }
        }

        //store the selected directory as the previous user directory
        File selectedPath = selectedFile.getParentFile();
        // currentRecDir was read before this overwrite, so openRecording can still compare the old
        // and new directories.
        userProperties.setPreviousUserDirectory(selectedPath.getPath());

        // Null both for a folder without data000.dat or data000.idx and for an archive root marked
        // by qpsArchive.txt.
        String selected = Archive.parseDirectoryPath(selectedPath);
        LOGGER.debug("User selected recording to open");

        if (selected == null)
        {
            //selected directory did not contain data
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setHeaderText("Recording Not Found");
            alert.setContentText("The selected directory does not contain a valid recording.");
            LOGGER.debug("The selected directory does not contain a valid recording");
            alert.showAndWait();

            return null;
        }
        else if (!Archive.validateDataStorageVersion(selectedFile))
        {
            //incompatible recording selected
            Alert alert = new Alert(Alert.AlertType.INFORMATION);

            // These strings show the version that validateDataStorageVersion just stored in the
            // DataStorage singleton, so they are only meaningful after that call.
            String dsVersion = DataStorage.getInstance().getDataFormatVersion().getDataStorageVersionString();
            String dsVersionMax = DataStorage.getInstance().getDataFormatVersion().getMaxAcceptableDataStorageVersionString();

            String userMsgLog = "This recording is not compatible with your version of QPS";
            String userMsg = userMsgLog + "\n";
            userMsg += "The selected analysis version is inferred to be " + dsVersion + ", but this version of QPS only supports up to " + dsVersionMax + "\n\n";
            userMsg += "Please upgrade to the latest version at: www.vendor.example";

            alert.setHeaderText("Incompatible Recording");
            alert.setContentText(userMsg);

            LOGGER.debug(userMsgLog);
            alert.showAndWait();

            return null;
        }

        //convert user/custom channel data to the new format
        ArchiveSparseConverter archiveSparseConverter = new ArchiveSparseConverter(selected);
        // A failed conversion only shows an information alert; opening still continues with repair
        // and validation.
        boolean convertOK = archiveSparseConverter.convert();
        if (!convertOK)
        {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);

            alert.setHeaderText("Error Converting User Channel Data");

            String msg = "An error occurred converting user/custom channel data from the previously used format to the new format.";
            String userMsg = msg + "\n";
            userMsg += "Error message: " + archiveSparseConverter.getErrorMsg();

            alert.setContentText(userMsg);
            LOGGER.debug(msg);
            alert.showAndWait();
        }

        //repair the recording
        Archive.repairRecording(selected);

        //validate the recording
        if (!Archive.validateRecording(selected))
        {
            // validateRecording has already cleared Globals.selectedArchive when the user chose
            // not to continue.
            return null;
        }

        //open the recording
        Archive.openRecording(selected, currentRecDir);

        return selectedFile.getAbsolutePath();
    }

    private static boolean selectRecordingDirectory_v1(File selectedFile, Stage stage, boolean mainApplication)
    {
        boolean continueOpeningRec = false;

        // The flag is a local constant false, so the automatic conversion is the branch that runs.
        boolean user_prompted_conversion = false;
        if (user_prompted_conversion)
        {
            continueOpeningRec = selectRecordingDirectory_v1_user_prompted_conversion(selectedFile, stage, mainApplication);
        }
        else
        {
            continueOpeningRec = selectRecordingDirectory_v1_auto_conversion(selectedFile);
        }

        return continueOpeningRec;
    }

    /**
     * Returns false whatever the user answers, so this opening attempt stops; a Yes opens the
     * converter dialog on the recording's directory instead.
     */
    private static boolean selectRecordingDirectory_v1_user_prompted_conversion(File selectedFile, Stage stage,
                                                                                boolean mainApplication)
    {
        LOGGER.debug("The selected recording directory contains a previous data storage format that is no longer supported");

        Alert alert = new Alert(Alert.AlertType.INFORMATION);

        alert.setHeaderText("Incompatible Recording");

        String msg = "An incompatible recording was selected for this version of QPS\n\n";
        msg += "Would you like to convert the selected recording to the latest format?\n\n";
        msg += "Your original recording will remain unaltered after the conversion.";

        alert.setContentText(msg);

        alert.getButtonTypes().clear();
        alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

        Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
        yesButton.setDefaultButton(false);

        Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
        // Making No the default means Enter declines, so converting needs an explicit Yes.
        noButton.setDefaultButton(true);

        Optional<ButtonType> selection = alert.showAndWait();

        if (selection.isPresent())
        {
            if (selection.get() == ButtonType.YES)
            {
                DataStorageConverterDialog dsConverterDialog = new DataStorageConverterDialog(selectedFile.getParent(), stage,
                                                                                              mainApplication);
                dsConverterDialog.show();
            }
        }

        return false; //continueOpeningRecording
    }

    private static boolean selectRecordingDirectory_v1_auto_conversion(File selectedFile)
    {
        LOGGER.debug("The selected recording directory contains a previous data storage format that is no longer supported");

        String srcRecDir = selectedFile.getParent();
        // The version is read from the selected recording file, and the converter gets
        // both the source and the current version numbers.
        double srcDSVersionNumber = QPSFile.dsVersionNumber(QPSFile.qpsFileDSVersionLine(selectedFile));
        // Target version is read from the DataStorage singleton's current format version, the
        // source version from the selected .qps file.
        double dstDSVersionNumber = DataStorage.getInstance().getDataFormatVersion().getDataStorageVersion();

        DataStorageAutoConverter dataStorageAutoConverter = new DataStorageAutoConverter(srcRecDir, srcDSVersionNumber, dstDSVersionNumber);
        // The conversion's success is what callers use to decide whether to keep opening the
        // recording.
        return dataStorageAutoConverter.convert();
    }

    /**
     * Switches the application to recDir; currentRecDir is the directory open before, or null, and
     * only decides which state change is announced.
     */
    public static void openRecording(String recDir, String currentRecDir)
    {
        //if the chart window is open, delete the session's data when configured to do so
        ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;

        if (chartWindowController != null)
        {
            VirtualDevice virtualDev = chartWindowController.getVirtualDevice();
            // Session data is deleted only when a device is responding and the end-recording
            // action is DELETE.
            if (virtualDev != null && virtualDev.isDeviceResponding())
            {
                AppConfigManager appConfigManager = ConfigManager.getInstance().getAppConfigManager();
                EndRecordingAction endRecordingAction = appConfigManager.getEndRecordingAction();

                if (endRecordingAction.equals(EndRecordingAction.DELETE))
                {
                    //delete the recorded data from this session as we are opening a different recording
                    // (not when the session's own recording is opened, as after adding a channel to it)
                    FileSource fileSource = chartWindowController.getStreamSource().getRwFileSource();
                    // Reopening the session's own recording directory skips deleteAll; any other
                    // recDir deletes the session's files.
                    if (fileSource != null && !new File(recDir).equals(new File(fileSource.fileSet.fullBaseDir)))
                    {
                        fileSource.deleteAll();
                    }
                }
            }
        }

        //set the state change global variable
        Globals.qpsStateChange = QPSStateChange.NEW_ARCHIVE;

        // Example: null currentRecDir or "/a" reopened as "/a" stays NEW_ARCHIVE, while "/a" to
        // "/b" becomes CHANGING_ARCHIVE.
        if (currentRecDir != null && !recDir.equals(currentRecDir))
        {
            Globals.qpsStateChange = QPSStateChange.CHANGING_ARCHIVE;
        }

        StartUpFile startUpFile = new StartUpFile(recDir);
        startUpFile.load();

        Archive.readConfFile(recDir);

        Archive.readRecStatsFile(recDir);

        //store user preference
        UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();
        userProperties.setPreviousUserDirectory(recDir);

        // Published only after the startup, conf and stats grid files are loaded.
        Globals.selectedArchive.set(recDir);

        //clear all the dialog messages from the previous recording
        UserMessageDialog.getInstance().clearAll();
    }

    /**
     * Stores the previous directory before any check, then runs the data check, v1 conversion,
     * repair and validation before opening.
     */
    private static String selectRecording(String recordingFile, boolean mainApplication)
    {
        File selectedFile = new File(recordingFile);

        String selectedPath = selectedFile.getParent();

        //store user preference
        UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();
        String currentRecDir = userProperties.getPreviousUserDirectory();
        userProperties.setPreviousUserDirectory(selectedPath);

        String selected = Archive.parseDirectoryPath(new File(selectedPath));
        if (selected == null)
        {
            //selected directory did not contain data
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setHeaderText("Recording Not Found");
            alert.setContentText("The selected directory did not contain a valid recording");

            // The alert takes the primary stage as owner only once that stage has a scene.
            Scene primaryStageScene = Globals.primaryStage.getScene();
            if (primaryStageScene != null)
            {
                alert.initOwner(Globals.primaryStage);
            }

            alert.showAndWait();
            // Clears the selection so no recording stays marked as open after the failure.
            Globals.selectedArchive.set(null);
            return null;
        }

        boolean isV1DataStorage = isV1DataStorage(selectedFile);
        if (isV1DataStorage)
        {
            // A null stage is passed because this path has no dialog owner.
            boolean continueOpeningRec = Archive.selectRecordingDirectory_v1(selectedFile, null, mainApplication);
            if (!continueOpeningRec)
            {
                return null;
            }
        }

        //repair the recording
        Archive.repairRecording(selected);

        //check we have a valid recording to go ahead and open
        if (!Archive.validateRecording(selected))
        {
            return null;
        }

        //open the recording
        Archive.openRecording(selected, currentRecDir);

        return selectedPath;
    }

    /**
     * Returns the directory's path when it holds data000.dat or, failing that, data000.idx,
     * otherwise null. A directory with qpsArchive.txt is treated as an archive root: its parent is
     * stored as archive root and null is returned, e.g. "/x/archive" stores "/x". A missing
     * directory gives null.
     */
    private static String parseDirectoryPath(File selectedDirectory)
    {
        UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();
        String retVal = null;

        if (selectedDirectory.exists())
        {
            //if root directory, store its parent as the archive root
            if (new File(selectedDirectory.getPath() + AppConfigManager.fileSeparator + "qpsArchive.txt").exists())
            {
                int pos = selectedDirectory.getPath().lastIndexOf(AppConfigManager.fileSeparator);
                // Without a separator in the path, pos is -1 and no archive root is stored.
                if (pos >= 0)
                {
                    String archPathName = selectedDirectory.getPath().substring(0, pos);
                    userProperties.setArchiveRoot(archPathName);
                }
            }
            else
            {
                //determine if the selected directory points to a data directory
                String path = selectedDirectory.getPath() + AppConfigManager.fileSeparator + "data000.dat";
                if (new File(path).exists())
                {
                    retVal = selectedDirectory.getPath();
                }
                else
                {
                    path = selectedDirectory.getPath() + AppConfigManager.fileSeparator + "data000.idx";
                    if (new File(path).exists())
                    {
                        retVal = selectedDirectory.getPath();
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Parses the version line of the .qps file and stores the version in the DataStorage singleton
     * as a side effect, which later reads of that singleton depend on; false when the string is
     * rejected or isValidDataStorageVersion refuses it.
     */
    public static boolean validateDataStorageVersion(File selectedRecording)
    {
        String dsVersionLine = QPSFile.qpsFileDSVersionLine(selectedRecording);
        String dsVersion = QPSFile.dsVersion(dsVersionLine);

        boolean dsVersionStringOK = DataStorage.getInstance().getDataFormatVersion().setDataStorageVersion(dsVersion);
        if (!dsVersionStringOK)
        {
            return false;
        }

        //determine whether the version is supported
        return DataStorage.getInstance().getDataFormatVersion().isValidDataStorageVersion();
    }

    /**
     * True when the recording is valid or the user chooses to continue despite the alert; a
     * refusal clears Globals.selectedArchive.
     */
    public static boolean validateRecording(String selectedRecordingDir)
    {
        ArchiveValidation archiveValidation = new ArchiveValidation(selectedRecordingDir);
        boolean isValid = archiveValidation.validate();

        if (!isValid)
        {
            boolean userResponseToContinue = archiveValidation.showAndWaitAlert();
            if (!userResponseToContinue)
            {
                Globals.selectedArchive.set(null);
                //stop initialising the UI
                return false;
            }
        }

        return true;
    }

    /**
     * True when no repair is needed or the repair succeeded.
     */
    public static boolean repairRecording(String selectedRecordingDir)
    {
        ArchiveRepair archiveRepair = new ArchiveRepair(selectedRecordingDir);
        if (archiveRepair.inNeedOfRepair())
        {
            boolean repairOK = archiveRepair.repair();
            if (!repairOK)
            {
                return false;
            }
        }

        return true;
    }

    public static void readConfFile(String recordingDir)
    {
        File confFile = new File(recordingDir + File.separator + "conf.xml");

        if (confFile.exists())
        {
            // The directory is set first because loadConfig takes no path; a missing conf.xml is
            // created instead of loaded.
            Configuration.getInstance().setConfFileDir(recordingDir);
            Configuration.getInstance().loadConfig();
        }
        else
        {
            Configuration.getInstance().createNewFile(recordingDir);
        }
    }

    public static void readStatsFile(String recordingDir)
    {
        // Sets up the statistics cache configuration for the given recording directory.
        CacheConfig cacheConfig = new CacheConfig(recordingDir);
        cacheConfig.configure();
    }

    public static void readRecStatsFile(String recordingDir)
    {
        File statsGridConfigFile = new File(recordingDir + File.separator + "stats-grid.properties");

        if (!statsGridConfigFile.exists())
        {
            try
            {
                Files.createFile(statsGridConfigFile.toPath());
            }
            catch (IOException exception)
            {
                // A failed creation is only logged; the manager below is still pointed at the file
                // and loaded.
                LOGGER.error("Error creating the stats-grid.properties file");
            }
        }

        // The manager is shared through the user config, so each opened recording repoints it to
        // its own stats-grid.properties.
        StatsGridConfigManager statsGridConfigManager = ConfigManager.getInstance().getUserConfigManager().getStatsGridConfigManager();
        statsGridConfigManager.setPropertiesFile(statsGridConfigFile);
        statsGridConfigManager.load();
    }

    public static boolean isV1DataStorage(File selectedFile)
    {
        String dsVersionLine = QPSFile.qpsFileDSVersionLine(selectedFile);
        double dsVersion = QPSFile.dsVersionNumber(dsVersionLine);

        // Only a parsed version of exactly 1.0 counts as v1; e.g. 1.1 or 2.0 give false.
        return dsVersion == 1.0;
    }

    public static void checkAndConvertOldRecording(File recordingFile)
    {
        // A recording directory is checked through the .qps file it holds
        if (recordingFile.isDirectory())
        {
            // A directory is resolved to its .qps file; a null result skips the check below.
            recordingFile = QPSFile.qpsFile(recordingFile);
        }
        if (recordingFile != null && Archive.isV1DataStorage(recordingFile))
        {
            Archive.selectRecordingDirectory_v1_auto_conversion(recordingFile);
        }

    }

    /**
     * Builds one DataFileProperties per file in each data directory. Each "name.dat" in recDir has
     * its metadata read and a matching directory "name"; that directory's files, sorted, are
     * paired by index with the metadata's channel records, e.g. the third file takes the data
     * type, storage type and digital flag of channelRecords.get(2).
     */
    public static List<DataFileProperties> dataFiles(File recDir)
    {
        List<DataFileProperties> dataFiles = new ArrayList<>();

        File[] datFiles = recDir.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                return name.toLowerCase().endsWith(".dat");
            }
        });

        if (datFiles == null)
        {
            // listFiles gives null when recDir is not a readable directory, which yields an empty
            // list.
            return dataFiles;
        }

        for (File datFile : datFiles)
        {
            RecordingMetaData rmd = new RecordingMetaData(datFile);
            boolean readOK = rmd.read();
            if (!readOK)
            {
                LOGGER.error("Error reading {}", datFile.getAbsolutePath());
                // A metadata read failure stops the scan and returns what earlier .dat files
                // contributed.
                return dataFiles;
            }

            String fileNameExt = datFile.getName();
            String fileName = Utilities.filenameNoExtension(fileNameExt);
            File dataDir = new File(recDir.getAbsolutePath() + File.separator + fileName);

            File[] dataDirFiles = dataDir.listFiles();
            if (dataDirFiles != null)
            {
                // listFiles returns files in no set order, so sorting keeps the index pairing with
                // channel records stable.
                Arrays.sort(dataDirFiles);

                int numberDataDirFiles = dataDirFiles.length;
                for (int i = 0; i < numberDataDirFiles; i++)
                {
                    File dataDirFile = dataDirFiles[i];
                    ChannelRecord chRecord = rmd.channelRecords.get(i);

                    DataType dataType = chRecord.dataType();
                    StorageType storageType = chRecord.storageType();
                    boolean isDigital = chRecord.isDigital();

                    DataFileProperties fileProperties = new DataFileProperties();
                    fileProperties.setFile(dataDirFile);
                    fileProperties.setValueType(dataType);
                    fileProperties.setStorageType(storageType);
                    fileProperties.setDigital(isDigital);

                    dataFiles.add(fileProperties);
                }
            }
        }

        return dataFiles;
    }
}
