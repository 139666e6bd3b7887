/*
 * Computes the minimum and maximum of each channel for every merged group file. It stores each
 * result in csvsConfig.channelMinMaxValues under the file's group number, then notifies the
 * application on the JavaFX thread once all groups are done.
 */
package csvUtils.importer.recording.csvfiles;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.pairs.DoubleMinMax;

import java.io.File;
import java.util.Map;

public class RunCSVsAnalyse implements Runnable {

    private final CSVsRecordingImporter csvImporter;
    private final CSVsToRecording csvsToRecording;

    public RunCSVsAnalyse(CSVsRecordingImporter csvImporter, CSVsToRecording csvsToRecording) {
        this.csvImporter = csvImporter;
        this.csvsToRecording = csvsToRecording;
    }

    @Override
    public void run() {

        // for each file minimum and maximum values
        for (Map.Entry<Integer, File> mergedFiles : csvsToRecording.csvsConfig.mergedFiles.entrySet()) {

            int groupNumber = mergedFiles.getKey();
            File file = mergedFiles.getValue();

            // analyse the file
            AnalyseCSVFiles analyseCSVFile = new AnalyseCSVFiles(csvImporter, file);

            // The flag is false while a file is being analysed and true once its result is stored,
            // so it reads true between files and after the last one.
            csvsToRecording.analyseComplete.set(false);
            Map<String, DoubleMinMax> minMax = analyseCSVFile.channelMinMaxValues();
            // A later result for the same group number replaces an earlier one.
            csvsToRecording.csvsConfig.channelMinMaxValues.put(groupNumber, minMax);
            csvsToRecording.analyseComplete.set(true);
        }

        // notify the application that the analyse is complete
        JavaFXUtilities.runOnFxThread(csvsToRecording::analyseComplete);
    }

}
