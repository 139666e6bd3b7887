package archive.edit;

import Channels.ChannelInfoRecord;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import application.QPSIndexFiles;

import com.elsano.qc.utils.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelsDeletor
{
    private final Logger LOGGER = LoggerFactory.getLogger(ChannelsDeletor.class);

    private final File recDir;
    private final List<ChannelInfoRecord> selectedChannels;

    public ChannelsDeletor(File recDir, List<ChannelInfoRecord> selectedChannels)
    {
        this.recDir = recDir;
        this.selectedChannels = selectedChannels;
    }

    public boolean delete()
    {
        if (selectedChannels.isEmpty())
        {
            // nothing to do!
            return true;
        }
        else
        {
            // Channels are deleted one at a time, and the loop stops at the first failure.
            // Channels already deleted stay deleted, and the tidy-up and cache deletion steps are
            // skipped.
            for (ChannelInfoRecord selectedChannel : selectedChannels)
            {
                boolean deleteOK = deleteChannel(selectedChannel);
                if (!deleteOK)
                    return false;
            }
        }

        // delete empty data folders with their .dat files,
        // and make sure a data000 folder is present in the recording directory
        try
        {
            boolean tidyOK = tidyUp();
            if (!tidyOK)
                return false;
        }
        catch (IOException exception)
        {
            LOGGER.error("Error tidying up the recording directory", exception);
        }

        // delete the stats and timeline folders
        boolean deleteOK = deleteCacheFileDirs();
        if (!deleteOK)
            return false;

        return true;
    }

    private boolean deleteChannel(ChannelInfoRecord selectedChannel)
    {
        // Each of these helpers looks up the recording metadata again, so one channel causes
        // several metadata lookups.
        File dataDir = dataDir(selectedChannel);
        File datFile = datFile(selectedChannel);
        File dataFile = dataFile(selectedChannel);
        int dataFileIndex = dataFileIndex(selectedChannel);

        // A null or -1 means the channel's metadata or its channel record could not be found. In
        // that case nothing is touched on disk.
        if ( (dataDir == null) || (datFile == null) || (dataFile == null) || (dataFileIndex == -1) )
            return false;

        // delete this data file
        boolean deleteOK = deleteDataFile(dataFile);
        if (!deleteOK)
            return false;

        // adjust file names within the data file folder
        boolean updateOK = updateDataDirFollowingDeletedDataFile(dataDir, dataFileIndex, selectedChannel);
        if (!updateOK)
            return false;

        // adjust the contents of the .dat file
        updateOK = updateDatFileFollowingDeletedDataFile(dataDir,
                datFile, dataFileIndex, selectedChannel);
        if (!updateOK)
            return false;

        return true;
    }

    private boolean deleteDataFile(File dataFile)
    {
        try
        {
            // The file is opened and closed once before the delete. A missing or unreadable file
            // makes this throw, so the channel is reported as failed before anything is deleted.
            FileInputStream f = new FileInputStream(dataFile);
            f.close();
            FileUtils.forceDelete(dataFile);

            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    private boolean updateDataDirFollowingDeletedDataFile(File dataDir,
                                                          int dataFileIndex,
                                                          ChannelInfoRecord selectedChannel)
    {
        File[] dirFiles = dataDir.listFiles(File::isFile);
        if (dirFiles == null)
            return false;

        Arrays.sort(dirFiles); // being careful...

        int numberFiles = dirFiles.length;

        // need to start with the affected file, in numerical naming:
        for (int i = dataFileIndex; i < numberFiles; i++)
        {
            File dataFile = dirFiles[i];
            String dataFileName = dataFile.getName(); // eg data1_011_fvx2rt54

            // decrement the number in the file name, written as a 3 digit number
            // so we are left with eg data1_010_fvx2rt54
            int firstHyphenIndex = dataFileName.indexOf("_");
            int secondHyphenIndex = dataFileName.indexOf("_", firstHyphenIndex + 1);
            String fileNumberStr = dataFileName.substring(firstHyphenIndex + 1, secondHyphenIndex);
            int fileNumber = Integer.parseInt(fileNumberStr, 10);
            // The number after the first underscore drops by one and is padded back to three
            // digits. For example, data1_011_x becomes data1_010_x. The names are split on
            // underscores even though the variables are called hyphen indices.
            int newFileNumber = fileNumber - 1;
            String newFileNumberStr = String.format("%03d", newFileNumber);
            String preName = dataFileName.substring(0, firstHyphenIndex);
            String postName = dataFileName.substring(secondHyphenIndex + 1);
            String newDataFileName = preName + "_" + newFileNumberStr + "_" + postName;
            File newDataFile = new File(dataDir + File.separator + newDataFileName);
            boolean renameOK = dataFile.renameTo(newDataFile);
            if (!renameOK)
                return false;
        }

        return true;
    }

    private boolean updateDatFileFollowingDeletedDataFile(File dataDir,
                                                          File datFile,
                                                          int dataFileIndex,
                                                          ChannelInfoRecord selectedChannel)
    {
        // a new RecordingMetaData is built from the original one,
        // then the .dat file is re-written

        RecordingMetaData rmdOriginal = recordingMetaData(selectedChannel);
        if (rmdOriginal == null)
            return false;

        RecordingMetaData rmdNew = new RecordingMetaData(rmdOriginal);
        rmdNew.idxFile = datFile.getAbsolutePath();
        rmdNew.numChannelDescriptors = rmdOriginal.numChannelDescriptors - 1;
        List<ChannelRecord> newChannelRecords = new ArrayList<>();
        // The record whose index equals dataFileIndex belongs to the deleted file, so it is
        // dropped. Records before it keep their index, and records after it are copied with their
        // index lowered by one, matching the renamed files.
        for (int i = 0; i < rmdOriginal.channelRecords.size(); i++)
        {
            ChannelRecord oldChannelRecord = rmdOriginal.channelRecords.get(i);
            if (oldChannelRecord.index < dataFileIndex)
                // this record is before the point that we're deleting a file
                newChannelRecords.add(oldChannelRecord);
            if (oldChannelRecord.index > dataFileIndex)
            {
                // THIS RECORD IS AFTER THE POINT THAT WE ARE DELETING A FILE
                // decrement the record's index by one!
                ChannelRecord newChannelRecord = new ChannelRecord(oldChannelRecord);
                newChannelRecord.index--;
                newChannelRecords.add(newChannelRecord);
            }
        }
        rmdNew.channelRecords = newChannelRecords;

        // the file names are taken from the data directory,
        // so this needs to run AFTER updateDataDirFollowingDeletedDataFile() has renamed the files

        File[] dirFiles = dataDir.listFiles(File::isFile);
        if (dirFiles == null)
            return false;

        Arrays.sort(dirFiles); // being careful...

        List<String> newFileNames = new ArrayList<>();
        for (File dirFile : dirFiles)
        {
            String newFileName = dirFile.getName(); // eg data1_001_fvx2rt54
            newFileNames.add(newFileName);
        }

        rmdNew.fileNames = newFileNames;

        // The old .dat file is removed before the rewrite. If write() then fails, the recording is
        // left with no index file for this folder.
        boolean deleteOK = datFile.delete();
        if (!deleteOK)
            return false;

        boolean writeOK = rmdNew.write();
        if (!writeOK)
            return false;

        return true;
    }

    private RecordingMetaData recordingMetaData(ChannelInfoRecord selectedChannel)
    {
        return RecordingMetaData.channelRMD(recDir, selectedChannel);
    }

    private File dataDir(ChannelInfoRecord selectedChannel)
    {
        RecordingMetaData rmd = recordingMetaData(selectedChannel);
        if (rmd == null)
            return null;

        return new File(recDir.getAbsolutePath() + File.separator + rmd.fileName);
    }

    private File datFile(ChannelInfoRecord selectedChannel)
    {
        RecordingMetaData rmd = recordingMetaData(selectedChannel);
        if (rmd == null)
            return null;

        return new File(recDir.getAbsolutePath() + File.separator + rmd.fileName + ".dat");
    }

    private File dataFile(ChannelInfoRecord selectedChannel)
    {
        RecordingMetaData rmd = recordingMetaData(selectedChannel);
        if (rmd == null)
            return null;

        File dataDir = dataDir(selectedChannel);
        if (dataDir == null)
            return null;

        ChannelRecord channelRecord = rmd.groupChannelChannelRecord(selectedChannel.getGroup(), selectedChannel.getChannel());
        if (channelRecord == null)
            return null;

        int index = channelRecord.index;
        // The channel record's index selects that channel's data file name from the metadata's
        // list of file names.
        String dataFileName = rmd.fileNames.get(index);

        return new File(dataDir.getAbsolutePath() + File.separator + dataFileName);
    }

    private int dataFileIndex(ChannelInfoRecord selectedChannel)
    {
        RecordingMetaData rmd = recordingMetaData(selectedChannel);
        if (rmd == null)
            return -1;

        File dataDir = dataDir(selectedChannel);
        if (dataDir == null)
            return -1;

        ChannelRecord channelRecord = rmd.groupChannelChannelRecord(selectedChannel.getGroup(), selectedChannel.getChannel());
        if (channelRecord == null)
            return -1;

        return channelRecord.index;
    }


    private boolean deleteCacheFileDirs()
    {
        // delete the timeline and stats directories; a failure here is not treated as an error

        // stats directory:
        File statsDir = new File(recDir + File.separator + "stats");
        if (statsDir.exists())
        {
            Utilities.deleteDir(statsDir);
        }


        // timeline directory:
        File timelineDir = new File(recDir + File.separator + "timeline");
        if (timelineDir.exists())
        {
            Utilities.deleteDir(timelineDir);
        }

        return true;
    }

    private boolean tidyUp() throws IOException
    {
        boolean tidyOK = tidyEmptyDataDirs();
        if (!tidyOK)
            return false;

        tidyOK = tidyData000Present();
        if (!tidyOK)
            return false;

        return true;
    }

    private boolean tidyEmptyDataDirs() throws IOException
    {
        // look for empty data_NNN folders, and delete any associated dat files as well

        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);
        File[] dataDirs = qpsIndexFiles.recDirDataDirs();

        for (File dataDir : dataDirs)
        {
            // An empty folder is removed first and its .dat file second. If the folder delete
            // fails, the .dat file is left in place.
            if (FileUtils.isEmptyDirectory(dataDir)) // Apache Commons IO
            {
                // delete this first
                boolean deleteOK = dataDir.delete();
                if (!deleteOK)
                    return false;

                // then the associated .dat file
                String dataDirName = dataDir.getName();
                File datFile = new File(recDir.getAbsolutePath() + File.separator + dataDirName + ".dat");
                deleteOK = datFile.delete();
                if (!deleteOK)
                    return false;
            }
        }

        return true;
    }

    private boolean tidyData000Present() throws IOException
    {
        boolean isData000Present = false;

        // check whether any of the data_NNN directories is called data000
        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);
        File[] dataDirs = qpsIndexFiles.recDirDataDirs();

        // The directories are sorted so the first folder chosen for renaming to data000 is the
        // lowest-named one.
        Arrays.sort(dataDirs); // being careful...

        for (File dataDir : dataDirs)
        {
            String dataDirName = dataDir.getName();
            if (dataDirName.equals("data000"))
            {
                isData000Present = true;
                break;
            }
        }

        if (isData000Present)
        {
            // fine, this is all good, nothing more to do
            return true;
        }

        List<File> dataDirsToTidy = new ArrayList<>();
        for (File dataDir : dataDirs)
        {
            String dataDirName = dataDir.getName();
            // data001 is normally skipped as a rename candidate, so some other folder becomes
            // data000 when one exists.
            if (!dataDirName.equals("data001"))
                dataDirsToTidy.add(dataDir);
        }

        // When data001 is the only data folder left, it is renamed to data000.
        if (dataDirsToTidy.isEmpty() && (dataDirs.length == 1))
        {
            // the only data directory is data001
            // so, treat this as though it is named just like any other data_NNN folder
            File dataDir = dataDirs[0];
            String dataDirName = dataDir.getName();
            if (dataDirName.equals("data001"))
            {
                dataDirsToTidy.add(dataDir);
            }
        }

        // This is reached when there is no data folder at all, or when data001 is one of several
        // folders and every other one was skipped. In either case tidyUp reports failure.
        if (dataDirsToTidy.isEmpty())
        {
            // there isn't a data_NNN folder that could be called data000
            return false;
        }

        File firstDataDirToTidy = dataDirsToTidy.getFirst();

        boolean renameOK = renameDataDirToData000(firstDataDirToTidy);
        if (!renameOK)
            return false;

        // The .dat file path is built from the folder's old name, because the folder itself has
        // already been renamed at this point.
        File datFile = new File(recDir + File.separator + firstDataDirToTidy.getName() + ".dat");
        renameOK = renameDatFileToData000(datFile);
        if (!renameOK)
            return false;

        return true;
    }

    private boolean renameDataDirToData000(File dataDir)
    {

        // rename each file within the data_NNN folder,
        // replacing the folder name in the file name with data000

        String dataDirName = dataDir.getName();
        String data000Name = "data000";

        File[] dataFiles = dataDir.listFiles(File::isFile);
        if (dataFiles == null)
            return false;

        for (File dataFile : dataFiles)
        {
            String dataFileName = dataFile.getName();
            // Every occurrence of the old folder name inside a file name is replaced with data000.
            // The files are renamed in place first, and then the folder is renamed.
            String newDataFileName = dataFileName.replace(dataDirName, data000Name);
            File newDataFile = new File(dataDir + File.separator + newDataFileName);
            boolean renameOK = dataFile.renameTo(newDataFile);
            if (!renameOK)
                return false;
        }

        // the filename for the folder itself
        File newDataDir = new File(recDir + File.separator + data000Name);
        boolean renameOK = dataDir.renameTo(newDataDir);
        if (!renameOK)
            return false;

        return true;
    }

    private boolean renameDatFileToData000(File datFile)
    {
        // of course, need to alter the filenames in the index file too!

        String datFilePathOriginal = datFile.getAbsolutePath();
        String datFileNameOriginal = datFile.getName();

        String dataDirName = Utilities.filenameNoExtension(datFileNameOriginal);

        RecordingMetaData rmdOriginal = new RecordingMetaData(datFile);
        boolean readOK = rmdOriginal.read();
        if (!readOK)
            return false;

        RecordingMetaData rmdNew = new RecordingMetaData(rmdOriginal);

        // The new index path comes from replacing the old file name within the full path with
        // data000.dat.
        rmdNew.idxFile = datFilePathOriginal.replace(datFileNameOriginal, "data000.dat");
        rmdNew.fileName = "data000"; // data000
        // The group id is set to 0 to match the data000 folder name.
        rmdNew.groupId = 0; // data000

        List<String> fileNamesOriginal = rmdOriginal.fileNames;
        List<String> fileNamesNew = new ArrayList<>();

        for (String fileNameOriginal : fileNamesOriginal)
        {
            // The file names stored in the index get the same substitution as the files on disk,
            // so the two stay consistent.
            String fileNameNew = fileNameOriginal.replace(dataDirName, "data000");
            fileNamesNew.add(fileNameNew);
        }

        rmdNew.fileNames = fileNamesNew;

        boolean deleteOK = datFile.delete();
        if (!deleteOK)
            return false;

        boolean writeOK = rmdNew.write();
        if (!writeOK)
            return false;

        return true;
    }
}
