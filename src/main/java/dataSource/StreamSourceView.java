package dataSource;

import FileIO.IndexedFileSet;
import FileIO.StreamFileSet;

import FileIndex.StreamFileIndex;

import application.Globals;

import archive.SaveRecordingDialog;

import com.elsano.qc.utils.Range;

import deviceControl.DeviceInfoBase;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.stats.CacheStats;
import utils.stats.StatsTimelineCacheLive;

public class StreamSourceView
{
	private final static Logger LOGGER = LoggerFactory.getLogger(StreamSourceView.class);

	/**
	 * Members
	 */
	private boolean isDummy = false;					//true if this is a dummy source (i.e. no physical data)
	private FileSource roFileSource = null; 			// the files containing the source data
	public BufferStatus status = new BufferStatus();	// to record status (note, the buffers have their own status also)
	private GroupedSourceDataBufferLists groupedDataBufferList = null;
	private boolean deleteOnClose = false;
	private DeviceChannels deviceChannels;
	private DeviceInfoBase deviceInfoBase;
	private String viewOwner;

	// Private consumers - set up by user on reading
	private Consumer<Long> readTimeConsumer = aLong -> {};
	private Consumer<Long> diskBytesReadConsumer = aLong -> {};
	private Consumer<Double> rateConsumer = aDouble -> {};
	private Consumer<Boolean> partialReadsConsumer = aBoolean -> {};


	// Private lock
	private final AtomicBoolean useLock = new AtomicBoolean(false);
	private Lock readLock = null;

	private boolean isLiveConnection = false;

	/**
	 * @param deviceChannels	details of sensors records in data file.
	 * @param baseFileSource	set of files to read original data from
	 */
	public StreamSourceView(DeviceChannels deviceChannels, FileSource baseFileSource, int zoomLevel, boolean deleteOnClose, boolean isLiveConnection)
	{
		this.deviceChannels = deviceChannels;
		this.isLiveConnection = isLiveConnection;

		// The status stays locked while the file source and read thread are set up, and is freed
		// only once the thread is running.
		status.setLocked();
		FileSource localBaseFileSource = null;

		setDeleteOnClose(deleteOnClose);

		// A null stream index means the manager no longer has the file open, so it is reopened
		// from its archive path. If that fails, localBaseFileSource stays null and the following
		// lines throw.
		if(baseFileSource.fileSet.getStreamFileIndex() != null)
		{
			// the file is OK in the manager, so can be reused
			localBaseFileSource = baseFileSource;
		}
		else
		{
			// the file has been deleted, so needs to be opened here
			try
			{
				localBaseFileSource = new FileSource(baseFileSource.fullArchivePath, null, isLiveConnection);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		this.roFileSource  = new FileSource( localBaseFileSource );
		this.roFileSource.setIsLive(isLiveConnection);		// Pass on the live state

		// Get the sensor details for this record
		setDeviceDetails(localBaseFileSource.deviceName, localBaseFileSource.fixtureNameString);

		// This starts a non-daemon thread. shutdown or shutdownNoDelete must be called, or the
		// thread stays blocked on the queue.
		createReadRequestTask();

		status.setFree();
	}


	// Dummy constructor
	public StreamSourceView(boolean deleteOnClose)
	{
		this.isDummy = true;
	}


	public SourceDetails[] getDetails()
	{
		// Get the things that record details are of interest
		StreamFileSet fileSet = roFileSource.fileSet;

		SourceDetails[] retVal = new SourceDetails[fileSet.indexedFileSets.size()];

		for(int i = 0; i < fileSet.indexedFileSets.size(); i++)
		{
			IndexedFileSet ifs = fileSet.indexedFileSets.get(i);
			StreamFileIndex streamFileIndex = ifs.getStreamFileIndex();

			// An index with no first record yields zero record numbers, a last time of -1, and a
			// sample period of Long.MAX_VALUE, which marks that file set as empty.
			if(streamFileIndex.firstIndexRecord != null)
			{
				retVal[i] = new SourceDetails(
						streamFileIndex.getFirstRecordNumber(),		//rec 1
						streamFileIndex.getLastRecordNumber(),		//last rec
						streamFileIndex.getLastRecNoStamp()[0],		//time of last rec
						streamFileIndex.header.getSamplePeriod_nS());
			}
			else
			{
				retVal[i] = new SourceDetails(
						0L,		//rec 1
						0L,		//last rec
						-1L,	//time of last rec
						Long.MAX_VALUE);
			}
		}

		return retVal;
	}


	public long getFirstRecordNumber()
	{
		return this.roFileSource.getFirstRecordNumber();
	}


	public long getLastRecordNumber()
	{
		return this.roFileSource.getLastRecordNumber();
	}


	public long[] getLastRecNoStamp()
	{
		return this.roFileSource.getLastRecNoStamp();
	}


	public int getSamplePeriodUS()
	{
		return this.roFileSource.getStreamFileIndex().header.getSamplePeriod_uS();
	}


	public long getSamplePeriod_nS()
	{
		return this.roFileSource.getStreamFileIndex().header.getSamplePeriod_nS();
	}


	/**
	 * Creates a file source from the base file source and records its device details
	 * @return the new file source
	 */
	private FileSource createFileSource(FileSource baseFileSource)
	{
		FileSource retVal = null;

		retVal = new FileSource(deviceChannels, baseFileSource, isLiveConnection);

		retVal.deviceName = baseFileSource.fileSet.getDeviceName();
		retVal.fixtureNameString = baseFileSource.fileSet.getFixtureName();
		setDeviceDetails(retVal.deviceName, retVal.fixtureNameString);

		return retVal;
	}


	private void setDeviceDetails(String deviceName, String fixtureNameString)
	{
		deviceInfoBase = new DeviceInfoBase(deviceName, fixtureNameString);
	}


	public DeviceInfoBase getDeviceDetails()
	{
		return deviceInfoBase;
	}


	public boolean getIsLiveConnection()
	{
		return isLiveConnection;
	}


	public boolean getIsDummy()
	{
		return isDummy;
	}


	// Main read function -----------------
	public boolean requestData(ReadRequestBlock rrb)
	{
		readData(rrb);

		return true;
	}


	public void readData(ReadRequestBlock rrb)
	{
		// Queue the request for the read task
		if(!isDummy)
		{
			try
			{
				readRequestQ.put(rrb);

			}
			catch (InterruptedException exception)
			{
				LOGGER.error("Error during data read", exception);
			}
		}
		else
		{
			// dummy instance, so return an empty-filled buffer
			rrb.returnQueue.add(GroupedSourceDataBufferLists.createNoDataForRangeBuffer());
		}
	}


	/**
	 *
	 * @param readTimeConsumer subscriber for elapsed read time
	 */
	public void setReadTimeConsumer(Consumer<Long> readTimeConsumer)
	{
		this.readTimeConsumer = readTimeConsumer;
	}


	public void setDiskBytesReadConsumer(Consumer<Long> diskBytesReadConsumer)
	{
		this.diskBytesReadConsumer = diskBytesReadConsumer;
	}


	public void setRateConsumer(Consumer<Double> rateConsumer)
	{
		this.rateConsumer = rateConsumer;
	}


	public void setPartialReadsConsumer(Consumer<Boolean> partialReadsConsumer)
	{
		this.partialReadsConsumer = partialReadsConsumer;
	}


	public void setReadLock(Lock readLock)
	{
		this.readLock = readLock;
	}


	/**
	 * When simultaneous reads are not allowed, each read holds the read lock
	 */
	public void setAllowSimultaneousReads(boolean allowSimultaneousReads)
	{
		this.useLock.set(!allowSimultaneousReads);	// set the lock value
	}


	private Thread readRequestTask = null;					// The task that performs the data source read
	/**
	 * This is a shared, unsynchronised counter used only to make thread names distinct across
	 * instances.
	 */
	private static int threadNumber = 0;
	LinkedBlockingQueue<ReadRequestBlock> readRequestQ = new LinkedBlockingQueue<>();


	private void createReadRequestTask()
	{
		final String name = "SSVReadReq-" + (threadNumber++);

		readRequestTask = new Thread(() ->
		{
			boolean terminateThread = false;

			while (!terminateThread)
			{
				try
				{
					// Blocks until a request arrives. Requests are served one at a time in queue
					// order, so a slow read delays every later request on this view.
					ReadRequestBlock rrb = readRequestQ.take();

					// A null return queue is the shutdown sentinel queued by
					// shutdownReadRequestTask. Ordinary requests must always carry a return queue,
					// or they end the thread.
					if(rrb.returnQueue == null)
					{
						// ie, if this is a termination request, just terminate. There is no work to do
						terminateThread = true;
						continue;
					}

					// check that the file source is non null
					if (roFileSource != null)
					{
						// The flag and lock are read once per request so the same lock object is
						// both locked and unlocked. A change through setReadLock or
						// setAllowSimultaneousReads mid-read takes effect on the next request.
						boolean lastUseLockValue = useLock.get();
						Lock lastLockObject = readLock;

						// The lock is taken only when simultaneous reads are disallowed and a lock
						// has been supplied. With no lock set, reads run unguarded even if the
						// flag is on.
						if(lastUseLockValue && lastLockObject != null)
						{
							lastLockObject.lock();
						}

						try
						{
							rrb.requester = name;

							long startTime = System.currentTimeMillis();			// record the time the read started

							long bytesRead = roFileSource.readData(rrb, viewOwner, partialReadsConsumer);

							long endTime = System.currentTimeMillis();				// record the time the read ended

							// Call back with the bytes read and the elapsed time
							diskBytesReadConsumer.accept(bytesRead);
							long time = endTime - startTime;
							readTimeConsumer.accept(time);

							// Reads that return no bytes report no rate, though the byte count and
							// elapsed time are still sent above.
							if(bytesRead > 0)
							{
								// currentTimeMillis has millisecond resolution, so reads shorter
								// than that give zero elapsed time. NaN is reported then instead
								// of dividing by zero.
								if(time != 0)
								{
									double seconds = time / 1000.0;

									// Now calculate the read rate
									double readRate = (double)bytesRead / seconds;
									rateConsumer.accept(readRate);
								}
								else
								{
									rateConsumer.accept(Double.NaN);	// elapsed time too short to give a rate
								}
							}
						}
						finally
						{
							if(lastUseLockValue && lastLockObject != null)
							{
								lastLockObject.unlock();
							}
						}
					}
				}
				catch (InterruptedException exception)
				{
					LOGGER.error("Error during group data read", exception);
				}
				catch (RuntimeException exception)
				{
					LOGGER.error("Error during group data read", exception);
				}
			}
		}, name);
		readRequestTask.start();
	}



	/**
	 * The sentinel goes through the same FIFO queue, so every request already queued is read
	 * before the thread exits. join then waits for that to finish.
	 */
	private void shutdownReadRequestTask()
	{
		ReadRequestBlock rrb = new ReadRequestBlock();

		rrb.reqStartRecordNumber = -1;
		rrb.reqEndRecordNumber = -1;
		rrb.requestLength = -1;
		rrb.returnQueue = null;

		try
		{
			readRequestQ.put(rrb);

			readRequestTask.join();
		} catch (InterruptedException exception)
		{
			LOGGER.error("Error shutting down the data read task", exception);
		}
	}


	public void shutdownNoDelete()
	{
		if (readRequestTask != null)
		{
			shutdownReadRequestTask();
		}
	}


	/**
	 * Terminates the read task, then deletes the files on disk if set to delete on close
	 */
	public void shutdown()
	{
		shutdownNoDelete();

		if (roFileSource != null)
		{
			if (isDeleteOnClose())
			{
				roFileSource.deleteAll();
			}
		}
	}


	/**
	 * Check the time range and save this.
	 *
	 * @param saveDataStructList the interface to data
	 */
	public void saveRangeAs(SaveDataStructList saveDataStructList)
	{
		// Only the first entry of the list sets the source, destination and range. Other entries
		// are not used here.
		SaveDataStruct saveDataStruct0 = saveDataStructList.get(0);
		String srcRecDir = roFileSource.getFullArchivePath();
		String dstRecDir = saveDataStruct0.selectedDirectory.getAbsolutePath();
		boolean allRecords = saveDataStruct0.sourceDetailsItem.isEntireRecordRange();
		Range recordRange = null;

		if(!allRecords)
		{
			long startRecNumber = saveDataStruct0.getRangeStart();
			long endRecNumber = saveDataStruct0.getRangeEnd();
			recordRange = new Range(startRecNumber,  endRecNumber);
		}

		SaveRecordingDialog saveRecDialog = new SaveRecordingDialog(srcRecDir, dstRecDir, allRecords, recordRange);
		saveRecDialog.startSave();
	}


	/**
	 * Check the time range and save this.
	 *
	 * @param saveDataStructList the interface to a set of data
	 */
	@Deprecated
	public void saveRangeAs_PREV(SaveDataStructList saveDataStructList)
	{
		Thread saveAsThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				roFileSource.saveRangeAs(saveDataStructList);

				saveStatsCache(saveDataStructList);

				saveStateInformation(saveDataStructList);

				saveDataStructList.setComplete(true);
			}
		}, "SSVGSave-" + Integer.toString(threadNumber++));
		saveAsThread.start();
	}


	private void saveStateInformation(SaveDataStructList saveDataStructList)
	{
		// An empty list leaves the stored recording path unchanged.
		if (saveDataStructList.numberSaveDataStructs() == 0)
		{
			return;
		}

		SaveDataStruct saveDataStruct0 = saveDataStructList.get(0);

		String dstDir = saveDataStruct0.dstBaseDir;

		Globals.qpsMainController.getArchiveConfig().setRecordingPath(dstDir);
	}


	private void saveStatsCache(SaveDataStructList saveDataStructList)
	{
		if(saveDataStructList.numberSaveDataStructs() == 0)
		{
			return;
		}

		SaveDataStruct saveDataStruct0 = saveDataStructList.get(0);

		String dstDir = saveDataStruct0.dstBaseDir;
		File recordingDir = new File(dstDir);

		// The recording directory is set before either save, so both caches write into the
		// destination directory.
		CacheStats.getInstance().setRecordingDir(recordingDir);

		if(CacheStats.getInstance().isEnabled())
		{
			CacheStats.getInstance().saveCacheStatsRangeFile();
		}

		StatsTimelineCacheLive statsTimelineCacheLive = CacheStats.getInstance().getStatsTimelineCacheLive();

		if(statsTimelineCacheLive.isEnabled())
		{
			statsTimelineCacheLive.saveToFile(recordingDir);
		}
	}


	/**
	 * @return flag set if the files should be deleted when this instance closes
	 */
	public boolean isDeleteOnClose()
	{
		return deleteOnClose;
	}


	/**
	 * @param deleteOnClose if true the files will be deleted when this instance closes
	 */
	public void setDeleteOnClose(boolean deleteOnClose)
	{
		this.deleteOnClose = deleteOnClose;
	}


	public GroupedSourceDataBufferLists getDataBufferList()
	{
		return groupedDataBufferList;
	}


	public void setDataBufferList(GroupedSourceDataBufferLists groupedDataBufferList)
	{
		this.groupedDataBufferList = groupedDataBufferList;
	}


	/**
	 * @return the deviceName
	 */
	public String getDeviceName()
	{
		if (roFileSource == null)
		{
			return "";
		}

		return roFileSource.deviceName;
	}


	public FileSource getRoFileSource()
	{
		return roFileSource;
	}


	public void setRoFileSource(FileSource roFileSource)
	{
		this.roFileSource = roFileSource;
	}


	public boolean isHasData()
	{
		// A view with no records, or with last record number 0, counts as having no data.
		return getLastRecordNumber() > 0;
	}


	public String getViewOwner()
	{
		return viewOwner;
	}


	public void setViewOwner(String viewOwner)
	{
		this.viewOwner = viewOwner;
	}
}
