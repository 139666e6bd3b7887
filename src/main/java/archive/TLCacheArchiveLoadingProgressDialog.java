/*
 * Shows the archive loading progress dialog for a cache load, every time, with its bar driven by
 * the load percentage from the shared CacheStats singleton. A background task polls that
 * percentage roughly every 123 ms and stops once it reaches 99.
 */
package archive;

import javafx.concurrent.Task;

import utils.stats.CacheStats;

public class TLCacheArchiveLoadingProgressDialog extends ArchiveLoadingProgressDialog
{
	public TLCacheArchiveLoadingProgressDialog()
	{

	}





	@Override
	public void show()
	{
		this.progressTask = new ProgressTask();
		this.progressBar.progressProperty().bind(this.progressTask.progressProperty());
		Thread thread = new Thread(this.progressTask);
		thread.start();

		this.dialogStage.show();
	}





	@Override
	public double percentageComplete()
	{
		return CacheStats.getInstance().getLoadPercentageComplete();
	}







	static class ProgressTask extends Task<Void>
	{
		public ProgressTask()
		{
		}


		@Override
		protected Void call() throws Exception {

			boolean iterate = true;

			while(iterate)
			{
				Thread.sleep(123);

				double loadPercentageComplete = CacheStats.getInstance().getLoadPercentageComplete();

				// The percentage is reported against a maximum of 100, so 50 sets progress to 0.5.
				updateProgress(loadPercentageComplete, 100f);

				if(loadPercentageComplete >= 99.0f)
				{
					iterate = false;
				}
			}

			return null;
		}
	}


}
