/*
 * Loads one channel's sparse data file into a set of records ordered by record number, after
 * looking up the channel's name, group and units in the recording's metadata. The constructor does
 * the lookup: the recording directory is the data file's grandparent, and its data001 index file
 * maps the data file's name to a channel record. loadData must be called separately. It refills
 * the shared set, which callers read through getDataRecordList, and turns infinite values into
 * end-marker flags.
 */
package utils.stats;

import FileIndex.RecordingMetaData;

import application.QPSIndexFiles;

import com.elsano.qc.files.sparse.CombinedSparseFileReader;
import com.elsano.qc.files.sparse.SparseArray;
import com.elsano.qc.files.sparse.SparseDataRecord;
import com.elsano.qc.files.sparse.SparseFile;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.pairs.IndexValuePair;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsSparseFile {

    private final static Logger LOGGER = LoggerFactory.getLogger(StatsSparseFile.class);

    public File dataFile;
    /**
     * Set true only when the file exists, yet the metadata lookup below still runs when it does
     * not.
     */
    public boolean hasDataFile;
    public String channelName;  //e.g. SP-A6
    public String channelGroup; //e.g. 1
    public String units;
    /**
     * Concurrent set, so records can be removed while it is being iterated in filterOutEndMarkers.
     */
    private final NavigableSet<SparseDataRecord> dataRecordList;

    public StatsSparseFile(File dataFile) {
        this.dataFile = dataFile;
        dataRecordList = new ConcurrentSkipListSet<>(new SparseDataRecordComparator());
        initialise();
    }

    private void initialise() {

        hasDataFile = false;
        if (dataFile == null) {
            return;
        }

        if (dataFile.exists()) {
            hasDataFile = true;
        }

        //get the recording dir
        String parentDir = dataFile.getParent();
        // Two levels up from the file: for /data/rec1/sparse/a.dat, parentDir is /data/rec1/sparse
        // and recDir is /data/rec1.
        File parentDirFile = new File(parentDir);
        String recDir = parentDirFile.getParent();
        File recDirFile = new File(recDir);

        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDirFile);
        // On this or the next early return, channelName, units and channelGroup stay null.
        if (qpsIndexFiles.isData001IndexFile() != true) {
            LOGGER.error("SparseFile: the sparse data file's .dat file is missing " + dataFile.getName());
            return;
        }
        //load the .dat file
        File data001_dat = qpsIndexFiles.data001IndexFile();
        RecordingMetaData rmd = new RecordingMetaData(data001_dat);
        boolean readOK = rmd.read();
        if (readOK != true) {
            LOGGER.error("SparseFile: failed to read the sparse data file's .dat file " + dataFile.getName());
            return;
        }
        String dataDirFileName = dataFile.getName();
        FileIndex.ChannelRecord chRecord = rmd.dataFileNameToChannelRecord(dataDirFileName);
        channelName = chRecord.getChannel();
        units = chRecord.getUnits();
        channelGroup = chRecord.getGroup();
    }

    /*
     * Read in the SparseDataArrays from the File which have SparseDataRecords.
     */
    public void loadData() {

        // Clearing first makes a repeat call replace the records rather than add to them.
        dataRecordList.clear();

        SparseFile sparseFile = new SparseFile(dataFile);
        boolean openOK = sparseFile.open();
        if (openOK != true) {
            LOGGER.error("SparseFile.loadData(): failed to open sparse data file " + dataFile.getName());
            return;
        }
        // Every stored value is read back as a double, whatever type the file holds.
        CombinedSparseFileReader reader = new CombinedSparseFileReader(sparseFile, DataType.DOUBLE);
        while (reader.hasNext()) {
            SparseArray sparseArray = reader.next();
            List<IndexValuePair> pairs = sparseArray.getIndexValuePairs();
            for (IndexValuePair pair : pairs) {
                long recNumber = pair.getIndex();
                double value = pair.getValueAsDouble();
                SparseDataRecord sparseDataRecord = new SparseDataRecord(recNumber, value);
                // A pair whose record number is already present is not added, because the
                // comparator treats it as equal, so the first value read wins.
                dataRecordList.add(sparseDataRecord);
            }
        }
        // A failed close returns before filterOutEndMarkers, so infinite values then stay in the
        // set.
        boolean closeOK = sparseFile.close();
        if (closeOK != true) {
            LOGGER.error("SparseFile.loadData(): failed to close sparse data file " + dataFile.getName());
            return;
        }
        //mark end markers
        filterOutEndMarkers();
    }

    /*
     * Scan for items with infinite values.  When found, set the end marker flag on the preceding
     * record and remove the infinite item from the dataRecordList.
     */
    private void filterOutEndMarkers() {

        // Walks in ascending record order. Example: records 5=1.0 and 6=+Infinity leave record 5
        // flagged as an end marker and record 6 removed.
        for (SparseDataRecord sparseDataRecord : dataRecordList) {
            double value = sparseDataRecord.getValueAsDouble();
            if ((Double.isInfinite(value))) {
                //get the preceding SparseDataRecord (lower doesn't do equals, floor does)
                SparseDataRecord closestMatch = dataRecordList.lower(sparseDataRecord);
                // An infinite value at the lowest record number has no predecessor, so it is left
                // in the set unflagged.
                if (closestMatch != null) {
                    closestMatch.setEndMarker(true);
                    dataRecordList.remove(sparseDataRecord); //remove the infinite value
                }
            }
        }
    }

    /*
     * Getter
     */
    public NavigableSet<SparseDataRecord> getDataRecordList() {
        return dataRecordList;
    }

    /*
     * Comparator to compare SparseDataRecords.  Wraps the comparison of the long
     * recNo values.
     */
    private static class SparseDataRecordComparator implements Comparator<SparseDataRecord> {

        /*
         * Compares two nodes based on recordNumbers.
         */
        @Override
        public int compare(SparseDataRecord o1, SparseDataRecord o2) {

            // Only the record number decides order and equality, so the value plays no part in
            // either.
            return Long.compare(o1.getRecordNumber(), o2.getRecordNumber());
        }
    }
}
