/*
 * Holds the settings for converting one data file and, after determineProperties succeeds, the
 * analysed statistics of its contents. A caller sets the file, source data type and source storage
 * type first. determineProperties then picks the dense or sparse analyser by storage type and
 * stores its result in fileProperties. getMinMaxValues, isContainsNonIntegerValues and the
 * non-digital branch of dataTypeFromMinMaxValues all read that result. Digital files have their
 * minimum forced to zero and are always typed as bytes.
 */
package archive.dsconverter;

import Channels.ChannelDataType;

import com.elsano.qc.files.dense.DenseFileProperties;
import com.elsano.qc.files.sparse.SparseFileProperties;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.StorageType;
import com.elsano.qc.utils.pairs.DoubleMinMax;

import dataSource.DataFormatVersion;

import java.io.File;

public class DataFileProperties {
    protected DataStorageConverter dataStorageConverter;
    protected File file;
    protected ChannelDataType srcDataType;
    protected ChannelDataType dstDataType;
    protected StorageType srcStorageType;
    protected StorageType dstStorageType;
    protected boolean isDigital;
    /**
     * Analysis result; null until determineProperties succeeds, so the methods that read stats
     * throw NullPointerException before then.
     */
    protected com.elsano.qc.files.DataFileProperties fileProperties;
    /**
     * Both this flag and recordRange are handed unchanged to the dense or sparse analyser in
     * determineProperties.
     */
    protected boolean allRecords;
    protected Range recordRange;

    /**
     * Types start as unknown and the file as null; determineProperties reads the file and both
     * source settings, so they should be set first. The converter may be null.
     */
    public DataFileProperties(DataStorageConverter dataStorageConverter, boolean allRecords, Range recordRange) {
        this.dataStorageConverter = dataStorageConverter;
        this.file = null;
        this.srcDataType = ChannelDataType.makeUnknown();
        this.dstDataType = ChannelDataType.makeUnknown();
        this.srcStorageType = StorageType.UNKNOWN;
        this.dstStorageType = StorageType.UNKNOWN;
        this.isDigital = false;
        this.allRecords = allRecords;
        this.recordRange = recordRange;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public ChannelDataType getSrcDataType() {
        return srcDataType;
    }

    public void setSrcDataType(ChannelDataType srcDataType) {
        this.srcDataType = srcDataType;
    }

    public ChannelDataType getDstDataType() {
        return dstDataType;
    }

    public void setDstDataType(ChannelDataType dstDataType) {
        this.dstDataType = dstDataType;
    }

    public StorageType getSrcStorageType() {
        return srcStorageType;
    }

    public void setSrcStorageType(StorageType srcStorageType) {
        this.srcStorageType = srcStorageType;
    }

    public StorageType getDstStorageType() {
        return dstStorageType;
    }

    public void setDstStorageType(StorageType dstStorageType) {
        this.dstStorageType = dstStorageType;
    }

    public DoubleMinMax getMinMaxValues() {
        // Needs a successful determineProperties; for a digital file the minimum returned is 0.0
        // because determineProperties overwrote it.
        return new DoubleMinMax(this.fileProperties.getStats().min(), this.fileProperties.getStats().max());
    }

    public boolean isDigital() {
        return isDigital;
    }

    public void setDigital(boolean digital) {
        isDigital = digital;
    }

    public boolean isContainsNonIntegerValues() {
        return this.fileProperties.isContainsNonIntegerValues();
    }

    public File dataDir() {
        // getParent returns null for a bare file name, and new File with a null string then throws
        // NullPointerException.
        return new File(this.file.getParent());
    }

    public String dataDirName() {
        File dataDir = dataDir();
        return dataDir.getName();
    }

    public String dataFileName() {
        return this.file.getName();
    }

    public ChannelDataType dataTypeFromMinMaxValues() {
        // Digital data is typed as byte whatever its values; otherwise the type comes from the
        // analysed range, which needs determineProperties to have run.
        if (this.isDigital) {
            return ChannelDataType.makeByte();
        }
        else {
            return DataFormatVersion.dataTypeFromMinMaxValues(getMinMaxValues());
        }
    }

    public boolean determineProperties() {
        // Dense layout when isDense is true; every other storage type goes to the sparse analyser.
        if (this.srcStorageType.isDense()) {
            DenseFileProperties denseFileProperties = new DenseFileProperties(
                    file, this.srcDataType.getDataType(), this.allRecords, this.recordRange);
            boolean analyseOK = denseFileProperties.analyse();
            // On a failed analysis fileProperties keeps its earlier value and the progress count
            // is not incremented.
            if (!analyseOK) {
                return false;
            }
            this.fileProperties = denseFileProperties.getFileProperties();
        }
        else {
            SparseFileProperties sparseFileProperties = new SparseFileProperties(
                    file, this.srcDataType.getDataType(), this.allRecords, this.recordRange);
            boolean analyseOK = sparseFileProperties.analyse();
            if (!analyseOK) {
                return false;
            }
            this.fileProperties = sparseFileProperties.getFileProperties();
        }

        if (this.isDigital) {
            // Set after analysis, so digital files report a minimum of 0.0 even if the data never
            // reaches zero.
            this.fileProperties.getStats().setMin(0.0);
        }
        // Converter and progress task are optional; each successful analysis counts one processed
        // file.
        if (this.dataStorageConverter != null &&
            this.dataStorageConverter.progressTask != null) {
            this.dataStorageConverter.progressTask.incrementNumberProcessedFiles();
        }

        return true;
    }
}
