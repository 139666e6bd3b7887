package csvUtils.importer.recording.csvfiles;

import com.elsano.qc.utils.pairs.LongLongPair;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import javafx.scene.control.ProgressBar;

/**
 * Merges the CSV files of each sample group into one file per group and shares a single progress
 * state across all groups.
 */
public class MergeCSVFiles
{
    private final Map<Integer, SampleGroupConfig> sampleGroupsConfigs;
    private final File dstDir;
    private ProgressBar progressBar;
    private final MergeProgressState mergeProgressState;
    private final Map<Integer, File> mergedFiles;

    public MergeCSVFiles(final CSVsRecordingImporter csvImporter, final Map<Integer, SampleGroupConfig> sampleGroupsConfigs, final File dstDir)
    {

        // Merges the csv files of each sample group into one merged file per group

        this.sampleGroupsConfigs = sampleGroupsConfigs;
        this.dstDir = dstDir;

        if (csvImporter != null)
        {
            progressBar = csvImporter.progressBar;
        }

        // Work out the total time to be consumed when processing all the csv files in the sample groups
        long totalTimeToProcess_nS = 0;
        // Starts at Long.MAX_VALUE so the first group's period always replaces it; with no groups
        // it stays at MAX_VALUE.
        long dt_nS = Long.MAX_VALUE;

        for (Map.Entry<Integer, SampleGroupConfig> entry : sampleGroupsConfigs.entrySet())
        {

            SampleGroupConfig sampleGroupConfig = entry.getValue();

            // Get the time range for the csv files
            LongLongPair totalStartEnd_nS = sampleGroupConfig.totalTimeRange_nS();
            long startTime_nS = totalStartEnd_nS.getP();
            long endTime_nS = totalStartEnd_nS.getQ();
            // Progress is measured in nanoseconds of recording time, summed over all groups; for
            // example, ranges of 2 s and 3 s give a total of 5e9.
            long timeRange_nS = endTime_nS - startTime_nS;
            totalTimeToProcess_nS += timeRange_nS;

            // Smallest sample period across the groups
            if (sampleGroupConfig.dt_nS < dt_nS)
            {
                dt_nS = sampleGroupConfig.dt_nS;
            }

        }

        mergeProgressState = new MergeProgressState(progressBar, totalTimeToProcess_nS, dt_nS);

        // Store the file name for each group merged file

        mergedFiles = new TreeMap<>();

    }

    public Map<Integer, File> getMergedFiles()
    {
        return mergedFiles;
    }

    public boolean merge()
    {

        // Clearing first means a failed merge leaves only the groups merged before the failure.
        mergedFiles.clear();

        if (progressBar != null)
        {
            progressBar.setProgress(0);
        }

        for (Map.Entry<Integer, SampleGroupConfig> entry : sampleGroupsConfigs.entrySet())
        {

            int groupNumber = entry.getKey();
            SampleGroupConfig sampleGroupConfig = entry.getValue();

            // Create a MergeGroupCSVFiles to merge the files in this group
            MergeGroupCSVFiles mergeGroupCSVFiles = new MergeGroupCSVFiles(sampleGroupConfig, dstDir, mergeProgressState);
            boolean mergeOK = mergeGroupCSVFiles.merge();
            if (!mergeOK)
            {
                // Stops at the first group that fails; later groups are not merged.
                return false;
            }

            File mergedFile = mergeGroupCSVFiles.getMergedFile();
            mergedFiles.put(groupNumber, mergedFile);

        }

        return true;

    }

}
