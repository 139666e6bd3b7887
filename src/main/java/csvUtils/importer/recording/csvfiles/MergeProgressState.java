/*
 * Tracks merge progress as nanoseconds of sample time processed, adding dt_nS per merged row, and
 * shows that as a fraction of totalTimeToProcess_nS on a JavaFX ProgressBar when one is set.
 */
package csvUtils.importer.recording.csvfiles;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.concurrent.atomic.AtomicLong;

import javafx.scene.control.ProgressBar;

public class MergeProgressState {

    protected ProgressBar progressBar;
    protected long totalTimeToProcess_nS;
    protected long dt_nS;
    protected AtomicLong timeProcessed_nS;

    public MergeProgressState(){
        this(null, 0L, 0L);
    }

    public MergeProgressState(ProgressBar progressBar, long totalTimeToProcess_nS, long dt_nS){
        this.progressBar = progressBar;
        this.totalTimeToProcess_nS = totalTimeToProcess_nS;
        this.dt_nS = dt_nS;
        this.timeProcessed_nS = new AtomicLong(0L);
    }

    public void incrementTimeProcessed_nS(){
        // Adds one sample interval per call, and MergeGroupCSVFiles calls it once for each row it
        // writes.
        timeProcessed_nS.set(timeProcessed_nS.get() + dt_nS);
    }

    public void update(){

        // With the no-argument constructor the bar is null, so update does nothing.
        if(progressBar != null) {
            JavaFXUtilities.runOnFxThread(() -> {
                double percentageProcessed = (double)timeProcessed_nS.get() / (double)totalTimeToProcess_nS;
                // treat nearly complete as complete
                if (percentageProcessed > 0.99) {
                    // For example, 4,950,000 of 5,000,000 nS gives 0.99, which is kept, while
                    // anything above 0.99 shows as full.
                    percentageProcessed = 1.0;
                }
                progressBar.setProgress(percentageProcessed);
            });
        }
    }

}
