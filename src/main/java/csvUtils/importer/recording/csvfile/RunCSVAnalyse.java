/*
 * Runs a scan of the CSV on a worker thread, storing the per-channel min and max values in the
 * shared config. analyseComplete is false while the scan runs, then true, and afterwards
 * csvToRecording is notified on the FX thread.
 */
package csvUtils.importer.recording.csvfile;

import com.elsano.qc.jfxutils.JavaFXUtilities;

public class RunCSVAnalyse implements Runnable {

    private final CSVRecordingImporter csvImporter;
    private final CSVToRecording csvToRecording;

    public RunCSVAnalyse(CSVRecordingImporter csvImporter, CSVToRecording csvToRecording) {
        this.csvImporter = csvImporter;
        this.csvToRecording = csvToRecording;
    }

    @Override
    public void run() {
        AnalyseCSVFile analyseCSVFile = new AnalyseCSVFile(csvImporter, csvToRecording.csvConfig.csvFile);
        csvToRecording.analyseComplete.set(false);
        csvToRecording.csvConfig.channelMinMaxValues = analyseCSVFile.channelMinMaxValues();
        // The flag is set before the FX callback is posted, so the callback always sees the
        // analysis as complete.
        csvToRecording.analyseComplete.set(true);
        JavaFXUtilities.runOnFxThread(() -> csvToRecording.analyseComplete());
    }
}
