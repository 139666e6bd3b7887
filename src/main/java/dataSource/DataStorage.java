package dataSource;

import application.ChartWindowController;
import application.QPSIndexFiles;

import com.elsano.qc.files.sparse.SparseDataStorage;

import java.io.File;

/*
 * Singleton holding the data format version used for stored data.
 */
public class DataStorage
{
	/**
	 * volatile so the double-checked locking in getInstance publishes a fully constructed
	 * instance.
	 */
	private static volatile DataStorage instance = null;

	private DataFormatVersion dataFormatVersion;

	public static final String sparseDataDirectory = "data001";

	public static DataStorage getInstance()
	{
		if (instance == null)
		{
			synchronized (DataStorage.class)
			{
				if (instance == null)
				{
					instance = new DataStorage();
				}
			}
		}

		return instance;
	}

	private DataStorage()
	{
		initialise();
	}

	private void initialise()
	{
		dataFormatVersion = new DataFormatVersion();
	}

	public DataFormatVersion getDataFormatVersion()
	{
		return dataFormatVersion;
	}

	public void setDataFormatVersion(DataFormatVersion dataFormatVersion)
	{
		this.dataFormatVersion = dataFormatVersion;
	}

	public void registerStreamStateEvents(ChartWindowController chartWindowController)
	{
		if (chartWindowController != null)
		{
			// The listener is added on every call, so registering the same controller twice
			// initialises sparse storage twice per stream start.
			chartWindowController.getIsStreamRunningProperty().addListener((observable, oldValue, newValue) -> changedStreamRunning(newValue));
		}
	}

	/* 	Calculate the group used for sparse data.
		If 'data001' data files exist, the group is the number of existing data directories minus 1,
		otherwise it is the number of existing data directories.
	*/
	public int sparseDataGroupId(File recDir)
	{
		QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);
		int groupId;

		int numberDataDirs = qpsIndexFiles.numberRecDataDirs();

		if (qpsIndexFiles.isData001DataFiles())
		{
			// use the most recent group
			groupId = numberDataDirs - 1;
		}
		else
		{
			// use a new group
			groupId = numberDataDirs;
		}

		return groupId;
	}

	private void changedStreamRunning(boolean isStreamRunning)
	{
		// Only the transition to running resets sparse storage. Stopping leaves it untouched.
		if (isStreamRunning)
		{
			SparseDataStorage.getInstance().initialise();
		}
	}

}
