/*
 * Merges the CSV files of each sample-rate group into the temporary directory and stores the
 * resulting group-to-file map in csvsConfig.mergedFiles. It then reports success to the
 * application on the JavaFX thread.
 */
package csvUtils.importer.recording.csvfiles;

import com.elsano.qc.jfxutils.JavaFXUtilities;

public class RunCSVsMerge implements Runnable {

    private final CSVsRecordingImporter csvImporter;
    private final CSVsToRecording csvsToRecording;

    public RunCSVsMerge(CSVsRecordingImporter csvImporter, CSVsToRecording csvsToRecording) {
        this.csvImporter = csvImporter;
        this.csvsToRecording = csvsToRecording;
    }

    @Override
    public void run() {

        // merge the CSV files based on sample rate groups
        MergeCSVFiles mergeCSVFiles = new MergeCSVFiles(csvImporter, csvsToRecording.csvsConfig.sampleGroupsConfigs,
                csvsToRecording.csvsConfig.tempDirectory);
        csvsToRecording.mergeComplete.set(false);
        boolean mergeOK = mergeCSVFiles.merge();
        // The map is stored even when the merge fails, and before mergeComplete is set true, so
        // anyone who sees the flag also sees this run's files.
        csvsToRecording.csvsConfig.mergedFiles = mergeCSVFiles.getMergedFiles();
        csvsToRecording.mergeComplete.set(true);

        // notify the application that the merge is complete
        JavaFXUtilities.runOnFxThread(() -> csvsToRecording.mergeComplete(mergeOK));
    }

}
