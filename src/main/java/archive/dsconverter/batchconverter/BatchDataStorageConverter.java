/*
 * Converts each chosen source recording directory in turn into a same-named subdirectory of the
 * destination, at the data storage version the application currently uses, and records a
 * BatchConversionResult for each. Before the loop it counts the data000 and data101 files of every
 * source directory so the shared ProgressBarTask knows the totals. Each DataStorageConverter
 * receives the same task, while convert itself advances the directory count. A failed directory
 * does not stop the batch.
 */
package archive.dsconverter.batchconverter;

import application.QPSFile;
import application.QPSIndexFiles;

import archive.dsconverter.DataStorageConverter;
import archive.dsconverter.ProgressBarTask;

import com.elsano.qc.utils.Range;

import dataSource.DataStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BatchDataStorageConverter
{
    protected List<File> srcRecDirs;
    protected File dstDir;
    protected ProgressBarTask progressTask;
    /**
     * Filled by convert and never cleared, so a second call appends a second set;
     * RunBatchDataStorageConverter reads it directly after convert returns.
     */
    protected List<BatchConversionResult> batchConversionResults;

    public
    BatchDataStorageConverter (List<File> srcRecDirs, File dstDir, ProgressBarTask progressTask)
    {
        this.srcRecDirs = srcRecDirs;
        this.dstDir = dstDir;
        this.progressTask = progressTask;
        batchConversionResults = new ArrayList<>();
    }




    /**
     * Convert all the specified source recording directories
     *
     * @return true for all directories converted OK, false otherwise
     */
    public boolean convert()
    {
        int numberSrcRecDirsToProcess = srcRecDirs.size();
        // The file total given to the progress task is twice the data files found, e.g. 40 data000
        // and 10 data101 files give 100.
        int totalNumberFilesToProcess = 2 * totalNumberFilesToConvert();

        progressTask.setNumberFilesToProcess(totalNumberFilesToProcess);
        progressTask.setNumberDirsToProcess(numberSrcRecDirsToProcess);

        boolean convertAllOK = true;

        for (File srcRecDir : srcRecDirs)
        {
            String srcRecDirStr = srcRecDir.getAbsolutePath();
            String srcRecDirName = srcRecDir.getName();
            // The destination keeps the source directory's name, e.g. source /a/Rec1 with
            // destination /out gives /out/Rec1.
            String dstRecDirStr = dstDir.getAbsolutePath() + File.separator + srcRecDirName;
            File srcQPSFile = QPSFile.qpsFile(srcRecDirStr);
            double srcDSVersionNumber = QPSFile.dsVersionNumber(QPSFile.qpsFileDSVersionLine(srcQPSFile));
            // The target version is the same for every directory: the format of the running
            // DataStorage instance.
            double dstDSVersionNumber = DataStorage.getInstance().getDataFormatVersion().getDataStorageVersion();
            // allRecords true with a null range asks for the whole recording to be converted.
            boolean allRecords = true;
            Range recordRange = null;

            DataStorageConverter dataStorageConverter = new DataStorageConverter(srcRecDirStr,
                                                                                 dstRecDirStr,
                                                                                 srcDSVersionNumber,
                                                                                 dstDSVersionNumber,
                                                                                 allRecords,
                                                                                 recordRange,
                                                                                 progressTask);

            boolean convertOK = dataStorageConverter.convert();

            // A failure only clears the overall flag; the loop goes on, and this result holds the
            // converter's message instead of "OK".
            if (!convertOK) convertAllOK = false;

            String errorMsg = "OK";
            if (!convertOK) errorMsg = dataStorageConverter.getErrorMsg();

            BatchConversionResult batchConversionResult = new BatchConversionResult(srcRecDirStr,
                                                                                    dstRecDirStr,
                                                                                    convertOK,
                                                                                    errorMsg);

            batchConversionResults.add(batchConversionResult);

            // Counted after every directory, pass or fail, so the directory count reaches its
            // total when the loop ends.
            progressTask.incrementNumberProcessedDirs();
        }

        return convertAllOK;
    }




    /**
     * Gathers the data000 and data101 files of each source directory in list order; a null array
     * from QPSIndexFiles adds nothing.
     */
    private List<File>
    allFilesToConvert()
    {
        List<File> allFiles = new ArrayList<>();

        for (File srcRecDir : srcRecDirs)
        {
            QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(srcRecDir);

            File[] data000DirFiles = qpsIndexFiles.data000DataFiles();
            if (data000DirFiles != null) allFiles.addAll(Arrays.asList(data000DirFiles));

            File[] data101DirFiles = qpsIndexFiles.data101DataFiles();
            if (data101DirFiles != null) allFiles.addAll(Arrays.asList(data101DirFiles));
        }

        return allFiles;
    }




    private int totalNumberFilesToConvert()
    {
        return allFilesToConvert().size();
    }
}
