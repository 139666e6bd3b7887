/*
 * Converts a recording directory that keeps sparse channel data in a "data001" folder but has no
 * "data001.dat" index into the newer layout. convert runs the steps in a fixed order. It checks
 * the folder and index, records each data file's max value, and writes "data001.dat" from the
 * ".hdr" files plus metadata copied from "data000.dat". It then renames the folder to
 * "data001_v1", recreates an empty "data001" and hands each old data file to DataFileConverter.
 * The min/max map is state shared between steps: extraction fills it by file name and index
 * generation reads it, so extraction has to run first, while the files still sit under their old
 * folder.
 */
package archive.dsconverter.sparseconverter;

import Channels.ChannelDataType;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import application.QPSIndexFiles;

import com.elsano.qc.files.sparse.CombinedSparseIndexValueFile;
import com.elsano.qc.files.sparse.SparseFile;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.pairs.DoubleMinMax;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveSparseConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveSparseConverter.class);

    private final File recDir;

    /**
     * Keyed by the bare data file name, e.g. "CH3_000000000", which is the name generateDatFile
     * rebuilds from the matching header name.
     */
    private final Map<String,DoubleMinMax> dataFileMinMaxValues;

    /**
     * Stays null unless generateDatFile finds no min/max for a header or a DataFileConverter
     * fails; the other failure paths return false without setting it.
     */
    private String errorMsg;

    //*********************************************************************************************

    public ArchiveSparseConverter(File recDir) {
        this.recDir = recDir;
        dataFileMinMaxValues = new HashMap<>();
    }

    public ArchiveSparseConverter(String recDir) {
        this(new File(recDir));
    }

    //*********************************************************************************************

    public boolean convert() {

        // 0. "data001" dir exists?
        boolean isSparseData = isSparseData();
        // A true result here means there was nothing to convert, not that a conversion happened.
        if(!isSparseData) return true;

        // 1. Previous archive format?
        boolean isPreviousFormat = isPreviousFormat();
        // An existing "data001.dat" marks the directory as already converted, so it is left
        // untouched.
        if(!isPreviousFormat) return true;

        // 2. Extract the min/max values from the data files (before renaming the files)
        boolean extractOK = extractDataFileProperties();
        if( ! extractOK ) return true;

        // 3. Generate the new 'data001.dat'
        boolean generateOK = generateDatFile();
        // The index is written before any folder is renamed, so a failure here leaves the original
        // "data001" folder in place.
        if(!generateOK) return false;

        // 4. Rename & convert the data file
        boolean convertOK = convertDataFiles();
        if(!convertOK) return false;

        return true;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    //*********************************************************************************************

    public boolean isSparseData() {
        return is_data001_dir();
    }

    /**
     * Only builds the path; the folder may not exist, and is_data001_dir checks that.
     */
    public File dataDir() {
        // e.g. "<recDir>//data001"
       return new File(recDir + File.separator + "data001");
    }

    public File dataFile() {
        // e.g. "<recDir>//data001.dat"
        return new File(recDir + File.separator + "data001.dat");
    }

    public List<File> dataDirFiles(File dataDir) {

        List<File> dataDirFiles = new ArrayList<>();

        // A null extension filter lists every file, and false keeps the listing to the top level
        // of the folder. Any name not ending in "hdr" (any case) counts as a data file.
        Collection<File> allFiles = FileUtils.listFiles(dataDir, null, false);
        for(File file : allFiles) {
            String ext = FilenameUtils.getExtension(file.getAbsolutePath());
            if( ! ext.equalsIgnoreCase("hdr")) {
                dataDirFiles.add(file);
            }
        }
        return dataDirFiles;
    }

    public List<File> dataDirFiles() {
        return dataDirFiles(dataDir());
    }

    public List<File> hdrFiles() {

        // pull out the '*.hdr' files'
        String[] ext = { "hdr" };
        // The order of this listing sets each channel's record index in generateDatFile.
        Collection<File> hdrFiles = FileUtils.listFiles(dataDir(), ext, false);
        return(hdrFiles.stream().toList());
    }

    //*********************************************************************************************

    public boolean is_data001_dir() {
        return dataDir().exists();
    }

    public boolean is_data001_index_file() {
        return dataFile().exists();
    }

    /**
     * True only when the folder exists and the index does not; a missing folder gives false.
     */
    public boolean isPreviousFormat() {
        boolean is_data001_dir = is_data001_dir();
        boolean is_data001_index_file = is_data001_index_file();
        if(is_data001_dir && !is_data001_index_file) { // no 'data001.dat' index file -> OLD format
            return true;
        }
        else {
            return false;
        }
    }

    //*********************************************************************************************

    private boolean extractDataFileProperties() {

        // <channel_data.idx> files within 'data001' dir
        List<File> dataDirFiles = dataDirFiles(dataDir());

        for(File dataDirFile : dataDirFiles) {
            SparseFile indexValueFile = new SparseFile(dataDirFile);
            boolean openOK = indexValueFile.open();
            // Returning here keeps whatever min/max entries earlier files already added to the
            // map.
            if(!openOK) return false;

            try {
                CombinedSparseIndexValueFile combinedSparseIndexValueFile = new CombinedSparseIndexValueFile(indexValueFile, DataType.DOUBLE, false);
                DoubleMinMax minMax = combinedSparseIndexValueFile.minMaxValues();
                // This value is -Double.MAX_VALUE. It is replaced with 0.0, so the max later
                // written as text is "0.0" rather than a huge negative number.
                if(minMax.getMax() == -1.797693134862315708e+308) {
                    minMax.setMax(0.0);
                }
                String dataFileName = dataDirFile.getName();
                dataFileMinMaxValues.put(dataFileName, minMax);
            } catch (IOException exception) {
                LOGGER.error("Error extracting the min/max values", exception);
                return false;
            }

            boolean closeOK = indexValueFile.close();
            if(!closeOK) return false;
        }

        return true;
    }

    private boolean generateDatFile() {

        List<ChannelRecord> channelRecords = new ArrayList<>();

        // pull out all the meta info from the '<channel_data.hdr>' files'
        List<File> hdrFiles = hdrFiles();

        // idx is both the loop position and the channel record index. It only advances after a
        // record is added, so records are numbered 0..n-1 in the header listing order.
        int idx = 0;
        while (idx < hdrFiles.size()) {
            File hdrFile = hdrFiles.get(idx);
            try {
                FileReader fileReader = new FileReader(hdrFile);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                // Only the first line of a header file is read; any further lines are ignored.
                String hdrLine = bufferedReader.readLine();
                bufferedReader.close();

                String dataFileName = Utilities.filenameNoExtension(hdrFile.getName());
                // A header "chan.hdr" is paired with data file "chan_000000000". If no such data
                // file was seen, the index is not generated.
                dataFileName = dataFileName + "_000000000";

                // A miss means no data file named "<header>_000000000" was listed during
                // extraction, and generation stops with errorMsg set.
                DoubleMinMax minMax = dataFileMinMaxValues.get(dataFileName);
                if(minMax == null) {
                    errorMsg = "No min/max values for data file " + dataFileName;
                    LOGGER.error(errorMsg);
                    return false;
                }
                double dataFileMaxValue = minMax.getMax();

                // A malformed header line throws from HDRData as a runtime exception, which the
                // IOException handler below does not catch.
                HDRData hdrData =  new HDRData(hdrLine);
                String group = hdrData.group;
                String channel = hdrData.name;
                String units = hdrData.units;
                String usePrefix = hdrData.usePrefixStr();
                // The max is stored as text, e.g. 12.5 becomes "12.5".
                String maxValue = String.valueOf(dataFileMaxValue);
                ChannelDataType channelDataType = new ChannelDataType(DataType.DOUBLE);
                String dataType = channelDataType.dataTypeString();
                String storageType = "SPARSE";

                ChannelRecord channelRecord = new ChannelRecord(idx, group, channel, units, usePrefix, maxValue, dataType, storageType);
                channelRecords.add(channelRecord);
                idx += 1;

            } catch (IOException exception) {
                LOGGER.error("Error generating the data001.dat file", exception);
                return false;
            }
        }

        // use the rec-dir files to get the number of datFiles
        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);

        // get the 'timeStamp' from 'data000.dat'
        File data000 = qpsIndexFiles.data000IndexFile();
        RecordingMetaData rmd_data000 = new RecordingMetaData(data000);
        // A failed read returns false without setting errorMsg.
        boolean readOK = rmd_data000.read();
        if(!readOK) return false;

        // all these files will be indexed by the new 'data001.dat' file
        File[] datFiles = qpsIndexFiles.recDirIndexFiles();
        int numberDatFiles = datFiles.length;

        // now generate the new 'data001.dat' file  ------------------------------------------------------------------------------------------------------------------------------------------
        RecordingMetaData rmd = new RecordingMetaData();
        // common 'index' properties
        rmd.idxFile = dataFile().getAbsolutePath();
        rmd.fileName = "data001";
        rmd.indexVersion = 2;
        // The count comes from recDirIndexFiles, taken before this new "data001.dat" exists, so it
        // does not include the file being written.
        rmd.groupId = numberDatFiles;
        rmd.deviceHeaderVersion = rmd_data000.deviceHeaderVersion;
        rmd.deviceAverage = rmd_data000.deviceAverage;
        rmd.deviceChannelsInfo = rmd_data000.deviceChannelsInfo;
        rmd.deviceSamplePeriod_uS = rmd_data000.deviceSamplePeriod_uS;
        rmd.numChannelDescriptors = hdrFiles.size(); // should equal the number of 'datFiles'
        rmd.channelRecords = channelRecords;
        rmd.timeStamp_mS = rmd_data000.timeStamp_mS;
        rmd.timeStamp = rmd_data000.timeStamp;
        rmd.complete = true;
        // CommonIndexFile
        rmd.recordType = 1;
        rmd.numberRecords = rmd_data000.numberRecords;
        rmd.firstRecordNumber = rmd_data000.firstRecordNumber;
        rmd.lastRecordNumber = rmd_data000.lastRecordNumber;
        // The folder has not been renamed yet, so these are the original data file names in
        // listing order. Header files are excluded.
        List<File> dataDirFiles = dataDirFiles();
        List<String> fileNames = new ArrayList<>();
        for(File dataDirFile : dataDirFiles) {
            String fileName = dataDirFile.getName();
            fileNames.add(fileName);
        }
        rmd.fileNames = fileNames;
        // generate the 'data001.dat' file
        return rmd.write();
    }

    private boolean convertDataFiles() {

        // 1. rename the dir
        boolean renameOK =  renameDataDir();
        if(!renameOK) return false;

        // 2. make a new dir with the old name
        File dataDir = new File(dataDir().getAbsolutePath());
        // mkdir returns false if the folder still exists or its parent is missing. Either case
        // stops the conversion after the rename has already happened.
        boolean makeOK = dataDir.mkdir();
        if(!makeOK) return false;

        // 3. pull out all the data_index files from the renamed '*_v1' dir
        File newDataDir = new File(dataDir().getParent() + File.separator + "data001_v1");
        List<File> dataDirFiles = dataDirFiles(newDataDir);

        // convert each of the files in the '*_v1' dir
        for(File dataDirFile : dataDirFiles) {
            // Each converter reads from the "_v1" copy and writes into the fresh "data001" folder.
            DataFileConverter dataFileConverter = new DataFileConverter(dataDir(), dataDirFile);
            boolean convertOK = dataFileConverter.convert();
            // The first failure stops the loop, and files converted before it stay in the new
            // folder.
            if(!convertOK) {
                errorMsg = dataFileConverter.getErrorMsg();
                return false;
            }
        }
        return true;
    }

    /**
     * Appends "_v1" to each data file inside "data001". It stops at the first failed move, and the
     * files moved before it keep their new names.
     */
    private boolean renameExistingFiles() {
        List<File> dataDirFiles = dataDirFiles();
        for(File dataDirFile : dataDirFiles) {
            String fileName = dataDirFile.getName();
            Path source = dataDirFile.toPath();
            try {
                Files.move(source, source.resolveSibling(fileName + "_v1"));
            } catch (IOException exception) {
                return false;
            }
        }
        return true;
    }

    private boolean renameDataDir() {
        File dataDir = dataDir();
        String dataDirName = dataDir.getName(); // e.g. 'data001'
        File newDataDir = new File(dataDir.getParent() + File.separator + dataDirName + "_v1");
        // File.renameTo reports failure by returning false rather than throwing.
        return dataDir.renameTo(newDataDir);
    }

    //**************************************************************************************************

    static class HDRData {

        protected long maxTValue;

        protected String name;

        protected String shortName;

        protected String units;

        protected String group;

        protected String channelSourceType;

        protected boolean usePrefix;

        protected int sortedGroupId;

        //***********************************************************************************************

        public HDRData(String hdrLine) {
            parseLine(hdrLine);
        }

        //***********************************************************************************************

        private void parseLine(String hdrLine) {
            // e.g. "121000000,CH3 Accel X,AccX,G,Accelerometer,2,false"

            String[] tokens = hdrLine.split(",");
            // A line needs at least seven tokens. Fewer throws ArrayIndexOutOfBoundsException, and
            // a non-numeric first token throws NumberFormatException.
            maxTValue = Long.parseLong(tokens[0]);
            name  = tokens[1];
            shortName = tokens[2];
            units = tokens[3];
            group = tokens[4];
            channelSourceType = tokens[5]; // ChannelSource enum value
            // parseBoolean gives true only for "true" in any case; any other text becomes false.
            usePrefix = Boolean.parseBoolean(tokens[6]);
            if(tokens.length > 7) { // latest hdr. e.g. 25000000,CH1 In 1,CH1,Generic Voltage Channel,Analog Input,1,false,1
                sortedGroupId = Integer.parseInt(tokens[7]);
            } else {
                // Older seven-token lines carry no group order, so it defaults to 0.
                sortedGroupId = 0;
            }
        }

        //***********************************************************************************************

        public String maxTValueStr() {
            return String.valueOf(maxTValue);
        }

        public String usePrefixStr() {
            return String.valueOf(usePrefix);
        }
    }
}
