/*
 * Tracks file progress only. Converters call incrementNumberProcessedFiles, and call() polls
 * roughly every 123 ms, pushing processed divided by total to the bar until the ratio reaches
 * 0.99. Directory counts are accepted and ignored.
 */
package archive.dsconverter;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.control.ProgressBar;

public class SingleRecProgressBarTask extends ProgressBarTask {

    protected int numberFilesToProcess = 0;
    /**
     * An AtomicInteger, so increments made outside call() are seen by its polling loop.
     */
    protected AtomicInteger numberFilesProcessed = new AtomicInteger(0);


    public SingleRecProgressBarTask(ProgressBar progressBar) {
        super(progressBar);
    }


    @Override
    public void setNumberFilesToProcess(int numberFilesToProcess) {
        this.numberFilesToProcess = numberFilesToProcess;
    }

    @Override
    protected Void call() throws Exception {

        boolean iterate = true;
        while (iterate) {

            // A cancel through stop() interrupts this sleep, which ends call() with an exception.
            Thread.sleep(123);
            // Until a total is set, no ratio is computed, which avoids dividing by zero.
            if (numberFilesToProcess == 0) {
                continue;
            }

            double progress = ((double)numberFilesProcessed.get() / (double) numberFilesToProcess);
            // The bar is set on the FX thread, not from this task's thread.
            Platform.runLater(() -> progressBar.setProgress(progress));

            // For example, 199 of 200 files gives 0.995 and ends the loop.
            if (progress >= 0.99) {
                iterate = false;
            }

        }
        return null;
    }


    @Override
    public void setNumberDirsToProcess(int numberDirsToProcess) {
    }

    /**
     * Does the same as setNumberFilesToProcess.
     */
    public void setNumberFileToProcess(int numberFilesToProcess) {
        this.numberFilesToProcess = numberFilesToProcess;
    }

    @Override
    public void incrementNumberProcessedFiles() {
        numberFilesProcessed.incrementAndGet();
    }

    @Override
    public void incrementNumberProcessedDirs() {
    }
}
