/*
 * Generates the recording from the configured CSV files, then passes the success flag and error
 * message to the importer on the JavaFX thread.
 */
package csvUtils.importer.recording.csvfiles;

import com.elsano.qc.jfxutils.JavaFXUtilities;

public class RunCSVsImporter implements Runnable {

    private final CSVsRecordingImporter csvImporter;
    private final CSVsToRecording csvToRecording;

    public RunCSVsImporter(CSVsRecordingImporter csvImporter, CSVsToRecording csvsToRecording) {
        this.csvImporter = csvImporter;
        this.csvToRecording = csvsToRecording;
    }

    @Override
    public void run() {

        // run the generate recording, once complete update the import dialog
        boolean importOK = csvToRecording.generateRecording();
        // The message is read after generateRecording returns, so it belongs to this run's result.
        String errorMsg = csvToRecording.getErrorMessage();

        // update the import ui
        JavaFXUtilities.runOnFxThread(() -> csvImporter.importComplete(importOK, errorMsg));

    }

}
