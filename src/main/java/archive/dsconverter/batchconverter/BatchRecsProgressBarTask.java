package archive.dsconverter.batchconverter;

import archive.dsconverter.ProgressBarTask;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.control.ProgressBar;

/**
 * Background task that drives a progress bar from either a file count or a directory count, both
 * updated by the conversion thread.
 */
public class BatchRecsProgressBarTask extends ProgressBarTask
{
    protected boolean useTotalFilesProcessed;

    protected int numberSrcRecDirsToProcess;
    protected AtomicInteger numberSrcRecDirsProcessed;

    protected int totalNumberFilesToProcess;
    protected AtomicInteger totalNumberFilesProcessed;




    public BatchRecsProgressBarTask(ProgressBar progressBar, boolean useTotalFilesProcessed)
    {
        super(progressBar);

        this.useTotalFilesProcessed = useTotalFilesProcessed;


        // Number of source recording directories to process
        // Expected to be set by calling program
        numberSrcRecDirsToProcess = 0;

        // Number of source recording directories processed
        // Expected to be updated by calling program
        numberSrcRecDirsProcessed = new AtomicInteger(0);


        // Total number of files to convert (i.e. all files in all chosen recording directories)
        // Expected to be set by calling program
        totalNumberFilesToProcess = 0;

        // Total number of files processed
        // Expected to be updated by calling program
        totalNumberFilesProcessed = new AtomicInteger(0);
    }




    @Override
    protected Void call() throws Exception
    {
        boolean iterate = true;

        while (iterate)
        {
            // Polls about every 123 ms instead of reacting to each increment.
            Thread.sleep(123);

            double progress;

            if (useTotalFilesProcessed)
            {
                // No number to process specified so defer
                if (totalNumberFilesToProcess == 0) continue;
                else progress = (double) totalNumberFilesProcessed.get() / (double) totalNumberFilesToProcess;
            }

            else
            {
                // No number to process specified so defer
                if (numberSrcRecDirsToProcess == 0) continue;
                else progress = (double) numberSrcRecDirsProcessed.get() / (double) numberSrcRecDirsToProcess;
            }

            // setProgress is called on the FX thread, not from this task's thread.
            Platform.runLater(() -> progressBar.setProgress(progress));

            // The loop ends once progress reaches 99%; if the count never gets that far, the loop
            // never ends.
            if (progress >= 0.99) iterate = false;
        }

        return null;
    }




    @Override
    public void setNumberFilesToProcess(int numberFilesToProcess)
    {
        this.totalNumberFilesToProcess = numberFilesToProcess;
    }




    @Override
    public void setNumberDirsToProcess(int numberDirsToProcess)
    {
        this.numberSrcRecDirsToProcess = numberDirsToProcess;
    }




    @Override public void
    incrementNumberProcessedFiles()
    {  totalNumberFilesProcessed.incrementAndGet();  }




    @Override public void
    incrementNumberProcessedDirs()
    {  numberSrcRecDirsProcessed.incrementAndGet();  }
}
