/*
 * Converts one data file of a recording into a destination recording directory, keeping its data
 * directory and file name under dstRecDir. The strategy follows the source and destination storage
 * types. A plain file copy is used only when all records are converted and the data type is
 * unchanged; dense-to-dense, dense-to-sparse and sparse-to-sparse otherwise go to their conversion
 * class, and sparse-to-dense is refused. Progress is reported through the shared
 * DataStorageConverter's progress task.
 */
package archive.dsconverter;

import Channels.ChannelDataType;

import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.StorageType;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFileConverter {
    private final static Logger LOGGER = LoggerFactory.getLogger(DataFileConverter.class);

    protected DataStorageConverter dataStorageConverter;
    protected DataFileProperties dataFileProperties;
    protected String dstRecDir;
    protected ChannelDataType srcDataType;
    protected ChannelDataType dstDataType;
    protected StorageType srcStorageType;
    protected StorageType dstStorageType;
    /**
     * Set only by the direct copy path in this class.
     */
    protected String errorMsg;
    /**
     * With allRecords false, recordRange selects the records; both are passed unchanged to the
     * conversion classes.
     */
    protected boolean allRecords;
    protected Range recordRange;

    public DataFileConverter(DataStorageConverter dataStorageConverter,
                             DataFileProperties dataFileProperties, String dstRecDir,
                             ChannelDataType srcDataType, ChannelDataType dstDataType,
                             StorageType srcStorageType, StorageType dstStorageType,
                             boolean allRecords, Range recordRange) {
        this.dataStorageConverter = dataStorageConverter;
        this.dataFileProperties = dataFileProperties;
        this.dstRecDir = dstRecDir;
        this.srcDataType = srcDataType;
        this.dstDataType = dstDataType;
        this.srcStorageType = srcStorageType;
        this.dstStorageType = dstStorageType;
        this.allRecords = allRecords;
        this.recordRange = recordRange;
    }

    public boolean convert() {
        boolean ok_;

        File srcFile = this.dataFileProperties.getFile();
        String dataDirName = this.dataFileProperties.dataDirName();
        String dataFileName = this.dataFileProperties.dataFileName();
        File dstFile = new File(this.dstRecDir + File.separator +
                             dataDirName + File.separator +
                             dataFileName);

        // Example: dense to dense with all records and the same type is copied; a record range or
        // a type change converts through DenseToDenseFileConversion.
        if (this.srcStorageType.isDense() && this.dstStorageType.isDense()) {
            if (this.allRecords && this.srcDataType.equals(this.dstDataType)) {
                ok_ = convert_direct_copy();
            }
            else {
                DenseToDenseFileConversion denseToDenseFileConversion = new DenseToDenseFileConversion(
                        this.dataStorageConverter, srcFile, dstFile, this.srcDataType, this.dstDataType,
                        this.allRecords, this.recordRange);
                ok_ = denseToDenseFileConversion.convert();
            }
        }
        else if (this.srcStorageType.isDense() && this.dstStorageType.isSparse()) {
            DenseToSparseFileConversion denseToSparseFileConversion = new DenseToSparseFileConversion(
                    this.dataStorageConverter, srcFile, dstFile, this.srcDataType, this.dstDataType,
                    this.allRecords, this.recordRange);
            ok_ = denseToSparseFileConversion.convert();
        }
        else if (this.srcStorageType.isSparse() && this.dstStorageType.isDense()) {
            LOGGER.error("Converting from sparse to dense storage is not supported");
            // Refused here with only a log entry; errorMsg is not set.
            ok_ = false;
        }
        else if (this.srcStorageType.isSparse() && this.dstStorageType.isSparse()) {
            if (this.allRecords && this.srcDataType.equals(this.dstDataType)) {
                ok_ = convert_direct_copy();
            }
            else {
                SparseToSparseFileConversion sparseToSparseFileConversion = new SparseToSparseFileConversion(
                        this.dataStorageConverter, srcFile, dstFile, this.srcDataType, this.dstDataType,
                        this.allRecords, this.recordRange);
                ok_ = sparseToSparseFileConversion.convert();
            }
        }
        else {
            // Reached when a storage type reports neither dense nor sparse.
            LOGGER.error("Unknown conversion method");
            ok_ = false;
        }

        return ok_;
    }

    private boolean convert_direct_copy() {
        // Reset so a message from an earlier failure does not linger after a successful copy.
        errorMsg = "OK";

        File srcFile = this.dataFileProperties.getFile();
        String dataDirName = this.dataFileProperties.dataDirName();
        String dataFileName = this.dataFileProperties.dataFileName();
        File dstFile = new File(this.dstRecDir + File.separator +
                                dataDirName + File.separator +
                                dataFileName);

        try {
            // FileUtils.copyFile creates the destination's missing parent directories and
            // overwrites an existing file.
            FileUtils.copyFile(srcFile, dstFile);
        }
        catch (IOException exception) {
            this.errorMsg = "Error copying data file: " + srcFile.getAbsolutePath();
            return false;
        }
        // The converter and its progress task may be null, in which case no progress is counted.
        if (dataStorageConverter != null &&
            dataStorageConverter.progressTask != null) {
            dataStorageConverter.progressTask.incrementNumberProcessedFiles();
        }

        return true;
    }
}
