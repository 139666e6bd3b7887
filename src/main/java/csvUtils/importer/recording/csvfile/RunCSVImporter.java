/*
 * Generates the recording on the current thread, then reports the result and error message to the
 * importer on the FX thread.
 */
package csvUtils.importer.recording.csvfile;

import com.elsano.qc.jfxutils.JavaFXUtilities;

public class RunCSVImporter implements Runnable {


        private final CSVRecordingImporter csvImporter;
        private final CSVToRecording csvToRecording;

        public RunCSVImporter(CSVRecordingImporter csvImporter, CSVToRecording csvToRecording) {
            this.csvImporter = csvImporter;
            this.csvToRecording = csvToRecording;
        }

        @Override
        public void run() {
            boolean importOK = csvToRecording.generateRecording();
            // Both values are captured before the FX callback is posted, so the callback receives
            // this run's outcome.
            String errorMsg = csvToRecording.getErrorMessage();
            JavaFXUtilities.runOnFxThread( () -> csvImporter.importComplete(importOK, errorMsg));
        }
}
