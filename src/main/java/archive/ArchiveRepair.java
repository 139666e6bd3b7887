package archive;

import application.QPSIndexFiles;

import com.elsano.qc.utils.Utilities;

import java.io.File;
import java.io.IOException;

/**
 * Repairs recordings that contain empty data directories.
 */
public class ArchiveRepair
{
    private final String recordingDir;

    public ArchiveRepair(String recordingDir)
    {
        this.recordingDir = recordingDir;
    }

    public boolean inNeedOfRepair()
    {
        return inNeedOfRepair_empty_data_dirs();
    }

    /**
     * Checks for empty data directories.
     *
     * @return true is a repair is required.
     */
    private boolean inNeedOfRepair_empty_data_dirs()
    {
        // Any one existing empty data directory is enough to require a repair.
        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(new File(recordingDir));
        File[] dataDirs = qpsIndexFiles.dataDirs();

        for (File dataDir : dataDirs)
        {
            boolean inNeedOfRepair = inNeedOfRepair_empty_data_dirs(dataDir);
            if (inNeedOfRepair)
            {
                return true;
            }
        }

        return false;
    }

    private boolean inNeedOfRepair_empty_data_dirs(File dataDir)
    {
        if (dataDir.exists())
        {
            //need to repair if empty
            boolean isEmpty;
            try
            {
                isEmpty = Utilities.isEmptyDir(dataDir);
                if (!isEmpty)
                {
                    //not empty => no need to repair
                    return false;
                }
                else
                {
                    //empty => need to repair
                    return true;
                }
            }
            catch (IOException e)
            {
                //not worried about this one
                return false;
            }
        }
        else
        {
            //doesn't exist => no need to repair
            return false;
        }
    }

    public boolean repair()
    {
        return repair_empty_data_dirs();
    }

    /**
     * Repairs recordings with empty data directories.
     *
     * @return true is repair has not encountered any issues, false otherwise.
     */
    private boolean repair_empty_data_dirs()
    {
        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(new File(recordingDir));

        File[] dataDirs = qpsIndexFiles.dataDirs();
        File[] dataIndexFiles = qpsIndexFiles.dataIndexFiles();

        // The two arrays are indexed in parallel; dataIndexFiles is assumed to be at least as long
        // as dataDirs.
        for (int i = 0; i < dataDirs.length; i++)
        {
            File dataDir = dataDirs[i];
            File dataIndexFile = dataIndexFiles[i];

            // The loop stops at the first failure, so earlier directories may already be deleted.
            boolean ok = repair_empty_data_dir(dataDir, dataIndexFile);
            if (!ok)
                return false;
        }

        return true;
    }

    private boolean repair_empty_data_dir(File dataDir, File dataIndexFile)
    {
        if (dataDir.exists())
        {
            boolean isEmpty;
            try
            {
                isEmpty = Utilities.isEmptyDir(dataDir);
                if (!isEmpty)
                {
                    //not empty => no need to repair
                    return true;
                }
                else
                {
                    //empty => need to repair
                    boolean deleteOK = dataDir.delete();
                    if (!deleteOK)
                    {
                        return false;
                    }
                }
            }
            catch (IOException e)
            {
                //could not check the directory => report failure
                return false;
            }
        }
        else
        {
            // doesn't exist => no need to repair
            return true;
        }

        boolean deleteOK;

        if (dataIndexFile != null)
        {
            deleteOK = dataIndexFile.delete();
            if (!deleteOK)
            {
                return false;
            }
        }
        else
        {
            //no index file => nothing more to delete
            return true;
        }

        // For example, data000.dat becomes data000.idx. Every occurrence of ".dat" in the absolute
        // path is replaced.
        String idxFileStr = dataIndexFile.getAbsolutePath();
        idxFileStr = idxFileStr.replace(".dat", ".idx");

        File idxFile = new File(idxFileStr);
        // A missing .idx file counts as success.
        if (!idxFile.exists())
            return true;

        deleteOK = idxFile.delete();
        if (deleteOK)
            return true;
        else
            return false;
    }

}
