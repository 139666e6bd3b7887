/*
 * A JavaFX Task base class that holds the ProgressBar it drives. Subclasses supply the counters
 * for files and directories, and stop() cancels the task.
 */
package archive.dsconverter;

import javafx.concurrent.Task;
import javafx.scene.control.ProgressBar;

public abstract class ProgressBarTask extends Task<Void> {

    protected final ProgressBar progressBar;


    public ProgressBarTask(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void stop() {
        cancel();
    }

    public abstract void setNumberFilesToProcess(int numberFilesToProcess);

    public abstract void setNumberDirsToProcess(int numberDirsToProcess);

    public abstract void incrementNumberProcessedFiles();

    public abstract void incrementNumberProcessedDirs();
}
