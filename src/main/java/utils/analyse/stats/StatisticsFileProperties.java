/*
 * Holds one channel's data file with its data type, storage type and record range, and analyses it
 * with the dense or sparse analyser chosen by storage type. The resulting DataFileProperties stays
 * on the object for AnalyseStatistics to collect once the parallel run finishes.
 */
package utils.analyse.stats;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import com.elsano.qc.files.DataFileProperties;
import com.elsano.qc.files.dense.DenseFileProperties;
import com.elsano.qc.files.sparse.SparseFileProperties;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.StorageType;

import java.io.File;

public class StatisticsFileProperties {
    protected File file;
    protected ChannelInfoRecord channelInfoRecord;

    protected ChannelDataType fileDataType;
    protected StorageType fileStorageType;
    /**
     * Null until determineProperties succeeds; a failed analysis leaves it unchanged.
     */
    protected DataFileProperties fileProperties;
    protected boolean allRecords;
    protected Range recordRange;

    public StatisticsFileProperties(File file, ChannelInfoRecord channelInfoRecord, ChannelDataType fileDataType, StorageType fileStorageType,
                                    boolean allRecords, Range recordRange) {
        this.file = file;
        this.channelInfoRecord = channelInfoRecord;
        this.fileDataType = fileDataType;
        this.fileStorageType = fileStorageType;
        this.allRecords = allRecords;
        this.recordRange = recordRange;
    }

    public boolean determineProperties() {
        // Any storage type that is not dense is analysed as sparse.
        if (fileStorageType.isDense()) {
            DenseFileProperties denseFileProperties = new DenseFileProperties(file, fileDataType.getDataType(), allRecords, recordRange);
            boolean analyseOK = denseFileProperties.analyse();
            // On failure the analyser's results are not kept, and false goes back to the calling
            // task.
            if (!analyseOK) {
                return false;
            }

            fileProperties = denseFileProperties.getFileProperties();
        } else {
            SparseFileProperties sparseFileProperties = new SparseFileProperties(file, fileDataType.getDataType(), allRecords, recordRange);
            boolean analyseOK = sparseFileProperties.analyse();
            if (!analyseOK) {
                return false;
            }

            fileProperties = sparseFileProperties.getFileProperties();
        }
        return true;
    }
}
