package archive.dsconverter;

import Channels.ChannelDataType;

import com.elsano.qc.files.dense.DenseFileToSparseFileConverter;
import com.elsano.qc.utils.Range;

import java.io.File;

/**
 *
 * Converts the data for a single channel for a single recording directory.
 *
 */

public class DenseToSparseFileConversion {

    protected DataStorageConverter dataStorageConverter;
    protected File srcFile;
    protected File dstFile;
    protected ChannelDataType srcDataType;
    protected ChannelDataType dstDataType;
    protected boolean allRecords;
    protected Range recordRange;
    protected String errorMsg;


    /**
     * C'tor
     *
     * @param dataStorageConverter  The main data storage converter class
     * @param srcFile    File for data
     * @param srcDataType  Type of data for source channel
     * @param dstDataType  Type of data for destination channel
     */

    public DenseToSparseFileConversion(DataStorageConverter  dataStorageConverter,
                                       File srcFile,
                                       File dstFile,
                                       ChannelDataType srcDataType,
                                       ChannelDataType dstDataType,
                                       boolean allRecords,
                                       Range recordRange) {
        this.dataStorageConverter = dataStorageConverter;
        this.srcFile = srcFile;
        this.dstFile = dstFile;
        this.srcDataType = srcDataType;
        this.dstDataType = dstDataType;
        this.allRecords = allRecords;
        this.recordRange = recordRange;
    }


    /**
     * Convert all data for a single channel for a single recording directory.
     *
     * @return OK (true ) or not OK (false)
     */

    public boolean convert() {

        errorMsg = "OK";

        // The dense-to-sparse work is handed to DenseFileToSparseFileConverter; this class passes
        // on the plain data types and records the result.
        DenseFileToSparseFileConverter converter = new DenseFileToSparseFileConverter(srcFile,
                dstFile,
                srcDataType.getDataType(),
                dstDataType.getDataType(),
                allRecords,
                recordRange);

        boolean convertOK = converter.convert();
        // On failure the converter's own message is copied so the caller sees why it failed.
        if (!convertOK) {
            errorMsg = converter.getErrorMsg();
            return false;
        }

        // let data storage converter know that we processed a file.
        if ((dataStorageConverter != null) && (dataStorageConverter.progressTask != null)) {
            dataStorageConverter.progressTask.incrementNumberProcessedFiles();
        }

        return true;
    }
}
