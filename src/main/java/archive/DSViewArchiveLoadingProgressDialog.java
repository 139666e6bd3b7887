/*
 * Shows the archive loading progress dialog for a data stream view, but only for large loads, with
 * its bar driven by the view's completion percentage. A background task polls that percentage
 * roughly every 123 ms and stops once it reaches 99.
 */
package archive;

import dataSource.DataStreamView;

import javafx.concurrent.Task;

public class DSViewArchiveLoadingProgressDialog extends ArchiveLoadingProgressDialog
{
	private final long thresholdRecNumber = 1_000_000L;
	private final DataStreamView dataStreamView;



	public DSViewArchiveLoadingProgressDialog(DataStreamView dataStreamView)
	{
		this.dataStreamView = dataStreamView;
	}





	@Override
	public void show()
	{
		long totalNumRecordstoRead = this.dataStreamView.totalNumRecordsToRead();
		// Loads under one million records return here, so no task is started and the stage is not
		// shown.
		if(totalNumRecordstoRead < thresholdRecNumber) return;


		this.progressTask = new ProgressTask();
		this.progressBar.progressProperty().bind(this.progressTask.progressProperty());
		Thread thread = new Thread(this.progressTask);
		thread.start();

		this.dialogStage.show();
	}





	@Override
	public double percentageComplete()
	{
		return this.dataStreamView.getPercentageComplete();
	}









	class ProgressTask extends Task<Void>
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
				// Progress is reported against a maximum of 100, so 45.0 fills the bar to 0.45.
				updateProgress(dataStreamView.getPercentageComplete(), 100f);

				if(dataStreamView.getPercentageComplete() >= 99.0f)
				{
					iterate = false;
				}
			}

			return null;
		}
	}


}
