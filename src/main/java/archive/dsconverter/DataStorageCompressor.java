/*
 * Converts a recording from a source directory into a destination directory, either in full or
 * limited to a record range. Each compress call builds a new DataStorageConverter and delegates
 * the work to it.
 */
package archive.dsconverter;

import application.QPSFile;

import com.elsano.qc.utils.Range;

import dataSource.DataStorage;

import java.io.File;

public class DataStorageCompressor {
    protected String srcRecDir;
    protected String dstRecDir;
    protected boolean allRecords;
    protected Range recordRange;
    protected ProgressBarTask progressTask;
    private DataStorageConverter dataStorageConverter;

    public DataStorageCompressor(String srcRecDir, String dstRecDir, ProgressBarTask progressTask) {
        // Selects all records, with no range.
        this(srcRecDir, dstRecDir, true, null, progressTask);
    }

    public DataStorageCompressor(String srcRecDir, String dstRecDir,
                                 boolean allRecords, Range recordRange,
                                 ProgressBarTask progressTask) {
        this.srcRecDir = srcRecDir;
        this.dstRecDir = dstRecDir;
        this.allRecords = allRecords;
        this.recordRange = recordRange;
        this.progressTask = progressTask;
    }

    public String getErrorMsg () {
        // Valid only after compress has run, because the converter is created there.
        return dataStorageConverter.getErrorMsg();
    }

    public boolean compress() {
        File qpsFile = QPSFile.qpsFile(this.srcRecDir);
        // The source version is parsed from the dsVersion line of the .qps file in the source
        // directory. The target version is the number of the current storage format.
        double srcDSVersionNumber = QPSFile.dsVersionNumber(QPSFile.qpsFileDSVersionLine(qpsFile));
        double dstDSVersionNumber = DataStorage.getInstance().getDataFormatVersion().getDataStorageVersion();

        this.dataStorageConverter = new DataStorageConverter(this.srcRecDir, this.dstRecDir, srcDSVersionNumber, dstDSVersionNumber,
                                                             this.allRecords, this.recordRange, this.progressTask);
        return this.dataStorageConverter.convert();
    }
}
