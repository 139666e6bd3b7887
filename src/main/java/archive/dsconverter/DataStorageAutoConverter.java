/*
 * Updates a recording directory in place to the current data storage format. Existing index files
 * are rewritten as metadata files, then the version entry in the .qps file is updated. convert
 * runs the two steps in that order and stops at the first failure, leaving the reason in errorMsg.
 */
package archive.dsconverter;

import FileIndex.IdxFileReader;
import FileIndex.RecordingMetaData;

import application.QPSFile;

import dataSource.DataStorage;

import java.io.File;
import java.util.Map;

public class DataStorageAutoConverter {
    protected String srcRecDir;
    protected double srcDSVersionNumber;
    protected double dstDSVersionNumber;
    protected String errorMsg;

    public DataStorageAutoConverter(String srcRecDir, double srcDSVersionNumber, double dstDSVersionNumber) {
        this.srcRecDir = srcRecDir;
        this.srcDSVersionNumber = srcDSVersionNumber;
        this.dstDSVersionNumber = dstDSVersionNumber;
    }

    public boolean convert() {
        boolean ok;

        // If the index step fails, the .qps file is left untouched, so its version still names the
        // old format.
        ok = updateIdxFiles();
        if (!ok) {
            return false;
        }
        ok = updateQPSFile();
        if (!ok) {
            return false;
        }

        return true;
    }

    private boolean updateIdxFiles() {
        boolean ok;

        String data000Idx = this.srcRecDir + File.separator + "data000.idx";
        File data000IdxFile = new File(data000Idx);
        // Each index file is optional: a missing one is skipped, and a directory holding neither
        // file still succeeds.
        if (data000IdxFile.exists()) {
            IdxFileReader data000IdxReader = new IdxFileReader(data000Idx);
            ok = data000IdxReader.read();
            if (!ok) {
                this.errorMsg = "Error reading data000.idx file";
                return false;
            }
            RecordingMetaData rmd = data000IdxReader.toRecordingMetaData();
            // The output path is set to data000.dat in the same directory before the metadata is
            // written.
            rmd.setIdxFile(this.srcRecDir + File.separator + "data000.dat");
            ok = rmd.write();
            if (!ok) {
                this.errorMsg = "Error writing data000.dat";
                return false;
            }
        }

        String data101Idx = this.srcRecDir + File.separator + "data101.idx";
        File data101IdxFile = new File(data101Idx);
        if (data101IdxFile.exists()) {
            IdxFileReader data101IdxReader = new IdxFileReader(data101Idx);
            ok = data101IdxReader.read();
            if (!ok) {
                this.errorMsg = "Error reading data101.idx file";
                return false;
            }
            RecordingMetaData rmd = data101IdxReader.toRecordingMetaData();
            // Same steps as for data000, writing to data101.dat in the same directory.
            rmd.setIdxFile(this.srcRecDir + File.separator + "data101.dat");
            ok = rmd.write();
            if (!ok) {
                this.errorMsg = "Error writing data101.dat";
                return false;
            }
        }

        return true;
    }

    private boolean updateQPSFile()
    {
        // The version string comes from the running program's storage format, not from the source
        // or target numbers passed to the constructor.
        String dsVersionStr = DataStorage.getInstance().getDataFormatVersion().getDataStorageVersionString();

        File qpsFile = QPSFile.qpsFile(this.srcRecDir);
        if (qpsFile == null) {
            this.errorMsg = "Error locating the .qps file in the destination directory";
            return false;
        }

        Map<String, String> values = QPSFile.read(qpsFile);
        // Map.replace only changes a key that already exists, so a .qps file without a dsVersion
        // entry is written back without one.
        values.replace("dsVersion", dsVersionStr);
        QPSFile.update(qpsFile, values);

        return true;
    }
}
