package utils.stats;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import FileIndex.RecordingMetaData;

import application.QPSIndexFiles;

import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.StorageType;

import dataSource.DeviceChannels;
import dataSource.StreamHeader_V2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The statistics and timeline cache of the open recording, and the live caches used while
 * streaming.
 * <p>
 * A recording directory holds stats/stats.dat (version 1.0 lines: full statistics per bin of
 * binSize records), timeline/tl.dat (version 2.0 lines: min and max per timeline bin), a
 * .properties file beside each telling whether its generation succeeded, and
 * stats/stats-range.dat (statistics of ranges already asked for). Channel records are keyed by
 * "group:channel:type" in lower case, where type is "dev" for device data, "user" for sparse
 * (user-logged) data and "tl" for timeline records.
 * <p>
 * While values are added (live caching or generation from the data files) the bins are read from
 * their running statistics; once the cache of a recording is generated or loaded from file they
 * are read from their stored properties.
 */
public final class CacheStats {

	private static final Logger LOGGER = LoggerFactory.getLogger(CacheStats.class);

	/**
	 * Created eagerly when the class loads, so the constructor runs exactly once.
	 */
	private static final CacheStats INSTANCE = new CacheStats();

	private static final String STATS_VERSION = "1.0";
	private static final String TIMELINE_VERSION = "2.0";

	/**
	 * A concurrent map, so stats can iterate it while addValue or updateDeviceChannels add or drop
	 * records without a ConcurrentModificationException.
	 */
	private final Map<String, ChannelRecord> channelStats = new ConcurrentHashMap<>();
	private final CacheStatsRange cacheStatsRange = new CacheStatsRange();
	private final StatsCacheLive statsCacheLive = new StatsCacheLive();
	private final TimelineCacheLive timelineCacheLive = new TimelineCacheLive();
	/**
	 * Not final because it stays null if its creation fails; getStatsTimelineCacheLive can then
	 * return null.
	 */
	private StatsTimelineCacheLive statsTimelineCacheLive;

	private volatile boolean isEnabled = false;
	private volatile boolean isLive = false;
	private volatile boolean isInitialised = false;
	/**
	 * Starts true: bins are read from running statistics until a recording is generated or loaded.
	 */
	private volatile boolean isAddingValues = true;
	private volatile boolean isTextFile = true;
	private volatile boolean generateTimelineStats = true;
	private volatile int binSize = 1000;
	private volatile int timelineNumberBins = 1000;
	private volatile double loadPercentageComplete = 0.0;
	private File recordingDir = null;

	/**
	 * The IOException is logged and not thrown, so the singleton is always created.
	 */
	private CacheStats() {
		try {
			statsTimelineCacheLive = new StatsTimelineCacheLive();
		} catch (IOException exception) {
			LOGGER.error("Failed to create the live stats timeline cache", exception);
		}
	}

	public static CacheStats getInstance() {
		return INSTANCE;
	}

	//*** Keys ***********************************************************************************

	/**
	 * The type is the text after the last colon, e.g. "acc:x:dev" gives "dev".
	 */
	public static String typeFromKey(String cirKey) {
		// A key with no colon is returned whole, as lastIndexOf gives -1.
		return cirKey.substring(cirKey.lastIndexOf(':') + 1);
	}

	/**
	 * Any type other than dev, user or tl gives null.
	 */
	public static StatsType statsTypeFromKey(String cirKey) {
		String type = typeFromKey(cirKey);
		if (type.equals("dev")) return StatsType.MAINSTREAM;
		if (type.equals("user")) return StatsType.SPARSEDATA;
		if (type.equals("tl")) return StatsType.TIMELINE;
		return null;
	}

	public String groupFromKey(String cirKey) {
		// The group ends at the first colon, so it cannot hold one. A key with no colon throws.
		return cirKey.substring(0, cirKey.indexOf(':'));
	}

	public String channelFromKey(String cirKey) {
		// The channel lies between the first and last colons, so it may hold colons: "acc:a:b:dev"
		// gives "a:b". A key with one colon, such as "acc:dev", throws.
		return cirKey.substring(cirKey.indexOf(':') + 1, cirKey.lastIndexOf(':'));
	}

	public String timelineCIRKey(ChannelInfoRecord cir) {
		// Both parts are lower-cased, e.g. group "Acc" and channel "X" give "acc:x:tl".
		return cir.getGroup().toLowerCase() + ":" + cir.getName().toLowerCase() + ":tl";
	}

	//*** State **********************************************************************************

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public boolean isLive() {
		return isLive;
	}

	/**
	 * A live source adds values as they stream, so its bins are read from their running statistics.
	 */
	public void setLive(boolean isLive) {
		this.isLive = isLive;
		// Turning live off leaves isAddingValues unchanged.
		if (isLive) {
			isAddingValues = true;
		}
	}

	/**
	 * @return true once the cache of the recording directory has been generated or loaded
	 */
	public boolean isInitialised() {
		return isInitialised;
	}

	public boolean isAddingValues() {
		return isAddingValues;
	}

	public StatsCacheLive getStatsCacheLive() {
		return statsCacheLive;
	}

	public TimelineCacheLive getTimelineCacheLive() {
		return timelineCacheLive;
	}

	public StatsTimelineCacheLive getStatsTimelineCacheLive() {
		return statsTimelineCacheLive;
	}

	public int getBinSize() {
		return binSize;
	}

	public void setBinSize(int binSize) {
		this.binSize = binSize;
	}

	/**
	 * One bin holds one second of samples; a sample period under 1 uS keeps the default size.
	 */
	public int binSizeFromSampleRate(long dt_uS) {
		if (dt_uS <= 0) {
			return 1000;
		}
		// For example, 250 uS gives 4000 records per bin. A period over one second rounds to 0 and
		// is raised to 1.
		return (int) Math.max(1, 1000000L / dt_uS);
	}

	/**
	 * The number of timeline bins for the recording: the first bin-count threshold of the cache
	 * configuration, or one bin per record for shorter recordings.
	 */
	public int numberTimelineBins() {
		// Each call builds a new CacheConfig and reads every index file. With a threshold of 1000,
		// 400 records give 400 bins and 0 records give 1.
		int maxBins = new CacheConfig().getBinSizeThresholds()[0];
		return (int) Math.max(1, Math.min(maxBins, numberRecords()));
	}

	public int getTimelineNumberBins() {
		return timelineNumberBins;
	}

	public void setTimelineNumberBins(int timelineNumberBins) {
		this.timelineNumberBins = timelineNumberBins;
	}

	public void setIsTextFile(boolean isTextFile) {
		this.isTextFile = isTextFile;
		cacheStatsRange.setIsTextStatsFile(isTextFile);
	}

	public boolean isGenerateTimelineStats() {
		return generateTimelineStats;
	}

	public void setGenerateTimelineStats(boolean generateTimelineStats) {
		this.generateTimelineStats = generateTimelineStats;
	}

	public double getLoadPercentageComplete() {
		return loadPercentageComplete;
	}

	//*** Recording directory and cache files ****************************************************

	public synchronized File getRecordingDir() {
		return recordingDir;
	}

	public synchronized void setRecordingDir(File recordingDir) {
		this.recordingDir = recordingDir;
		cacheStatsRange.setRecordingDir(recordingDir);
	}

	public void setRecordingDir(String recordingDir) {
		// A null path clears the directory, and every cache path then becomes null.
		setRecordingDir(recordingDir == null ? null : new File(recordingDir));
	}

	public File statsDir() {
		File recDir = getRecordingDir();
		return recDir == null ? null : new File(recDir, "stats");
	}

	public File tlDir() {
		File recDir = getRecordingDir();
		return recDir == null ? null : new File(recDir, "timeline");
	}

	public File statsFile() {
		File dir = statsDir();
		return dir == null ? null : new File(dir, "stats.dat");
	}

	public File tlFile() {
		File dir = tlDir();
		return dir == null ? null : new File(dir, "tl.dat");
	}

	public PropertiesFile statsPropertiesFile() {
		return new PropertiesFile(getRecordingDir(), false);
	}

	public PropertiesFile tlPropertiesFile() {
		return new PropertiesFile(getRecordingDir(), true);
	}

	public boolean isStatsFile() {
		File file = statsFile();
		return file != null && file.exists();
	}

	public boolean isTimelineFile() {
		File file = tlFile();
		return file != null && file.exists();
	}

	public boolean isStatsFileText() {
		return isStatsFile() && new CacheFileProperties(statsFile()).isTextCacheFile();
	}

	public boolean isTimelineFileText() {
		return isTimelineFile() && new CacheFileProperties(tlFile()).isTextCacheFile();
	}

	public void deleteStatsDirAndFiles() {
		// The range cache is cleared as well, since its ranges were taken from the deleted stats.
		cacheStatsRange.clear();
		deleteDir(statsDir());
	}

	public void deleteTimelineDirAndFiles() {
		deleteDir(tlDir());
	}

	private void deleteDir(File dir) {
		if (dir == null || !dir.exists()) {
			return;
		}
		try {
			// A failure is only logged; the caller is not told.
			FileUtils.deleteDirectory(dir);
		} catch (IOException exception) {
			LOGGER.error("Failed to delete cache directory {}", dir, exception);
		}
	}

	//*** Index files of the recording ***********************************************************

	public File[] recordingDirIdxFiles() {
		File recDir = getRecordingDir();
		if (recDir == null) {
			return new File[0];
		}
		File[] idxFiles = QPSIndexFiles.fromRecDir(recDir).recDirIndexFiles();
		// A null listing becomes an empty array so callers can loop without a check.
		return idxFiles == null ? new File[0] : idxFiles;
	}

	/**
	 * @return the read metadata of every index file, the user data file last
	 */
	private List<RecordingMetaData> recordingMetaData() {
		List<RecordingMetaData> list = new ArrayList<>();
		for (File idxFile : recordingDirIdxFiles()) {
			RecordingMetaData rmd = new RecordingMetaData(idxFile);
			// An unreadable index file is logged and left out; the other files are still used.
			if (rmd.read()) {
				list.add(rmd);
			} else {
				LOGGER.error("Failed to read index file {}: {}", idxFile, rmd.errorMsg);
			}
		}
		return list;
	}

	private static boolean isUserDataIdx(RecordingMetaData rmd) {
		// The user data index file is recognised by its name alone, case ignored.
		return "data001".equalsIgnoreCase(rmd.fileName);
	}

	/**
	 * @param includeUserData also list the sample time of the user data (sparse) index file
	 * @return the sample times of the index files, fastest first
	 */
	public List<Long> dtsFromIdxFiles_nS(boolean includeUserData) {
		List<Long> dts_nS = new ArrayList<>();
		for (RecordingMetaData rmd : recordingMetaData()) {
			if (!includeUserData && isUserDataIdx(rmd)) {
				continue;
			}
			// Microseconds become nanoseconds, e.g. 250 uS gives 250000 nS.
			dts_nS.add(rmd.deviceSamplePeriod_uS * 1000L);
		}
		Collections.sort(dts_nS);
		return dts_nS;
	}

	/**
	 * @param cirKey a channel key, or "" for the whole recording
	 * @return the first and last record numbers of the channel's index file, or the span of all
	 *         device index files for ""
	 */
	public Range startEndRecNumbersFromIdxFiles(String cirKey) {
		long start = Long.MAX_VALUE;
		long end = 0;
		for (RecordingMetaData rmd : recordingMetaData()) {
			// For "" every device index file counts; for a key, only files that hold the channel.
			if (cirKey.isEmpty() ? isUserDataIdx(rmd) : channelRecord(rmd, cirKey) == null) {
				continue;
			}
			start = Math.min(start, rmd.firstRecordNumber);
			end = Math.max(end, rmd.lastRecordNumber);
		}
		// When no file matches, the range is 0 to 0.
		if (start == Long.MAX_VALUE) {
			start = 0;
		}
		return new Range(start, end);
	}

	/**
	 * @return the number of records of the longest device index file
	 */
	public long numberRecords() {
		long numberRecords = 0;
		for (RecordingMetaData rmd : recordingMetaData()) {
			if (!isUserDataIdx(rmd)) {
				numberRecords = Math.max(numberRecords, rmd.numberRecords);
			}
		}
		return numberRecords;
	}

	private FileIndex.ChannelRecord channelRecord(RecordingMetaData rmd, String cirKey) {
		return rmd.groupChannelChannelRecord(groupFromKey(cirKey), channelFromKey(cirKey));
	}

	private FileIndex.ChannelRecord channelRecordFromIdxFiles(String cirKey) {
		for (RecordingMetaData rmd : recordingMetaData()) {
			FileIndex.ChannelRecord chRecord = channelRecord(rmd, cirKey);
			if (chRecord != null) {
				return chRecord;
			}
		}
		return null;
	}

	public StorageType channelStorageTypeFromIdxFiles(String cirKey) {
		FileIndex.ChannelRecord chRecord = channelRecordFromIdxFiles(cirKey);
		return chRecord == null ? null : chRecord.storageType();
	}

	public ChannelDataType channelDataTypeFromIdxFiles(String cirKey) {
		FileIndex.ChannelRecord chRecord = channelRecordFromIdxFiles(cirKey);
		return chRecord == null ? null : chRecord.channelDataType();
	}

	public String dataFileNameFromIdxFiles(String cirKey) {
		for (RecordingMetaData rmd : recordingMetaData()) {
			String fileName = rmd.groupChannelToDataFileName(groupFromKey(cirKey), channelFromKey(cirKey));
			if (fileName != null) {
				return fileName;
			}
		}
		return null;
	}

	/**
	 * The data file of a channel sits in the folder named by the part of its name before the first
	 * underscore.
	 */
	private File dataFile(String cirKey) {
		String fileName = dataFileNameFromIdxFiles(cirKey);
		// A name with no underscore gives null. Otherwise "abc_1.dat" is looked for in folder
		// "abc".
		if (fileName == null || fileName.indexOf('_') < 0) {
			return null;
		}
		File file = new File(new File(getRecordingDir(), fileName.substring(0, fileName.indexOf('_'))), fileName);
		// A missing file gives null; generation then counts that record as done without reading
		// data.
		return file.exists() ? file : null;
	}

	/**
	 * @return the user data (sparse) files of the recording
	 */
	public List<StatsSparseFile> sparseFiles() {
		List<StatsSparseFile> sparseFiles = new ArrayList<>();
		File recDir = getRecordingDir();
		if (recDir == null) {
			return sparseFiles;
		}
		QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);
		if (!qpsIndexFiles.isData001IndexFile() || !qpsIndexFiles.isData001DataFiles()) {
			return sparseFiles;
		}
		for (File file : qpsIndexFiles.data001DataFiles()) {
			sparseFiles.add(new StatsSparseFile(file));
		}
		return sparseFiles;
	}

	/**
	 * @return the channels of every index file of the recording
	 */
	private List<ChannelInfoRecord> recordingChannels() {
		List<ChannelInfoRecord> cirs = new ArrayList<>();
		for (RecordingMetaData rmd : recordingMetaData()) {
			cirs.addAll(new StreamHeader_V2(rmd, rmd.groupId).getDetailsList());
		}
		return cirs;
	}

	//*** Channel records ************************************************************************

	public Map<String, ChannelRecord> getChannelStats() {
		return channelStats;
	}

	public ChannelRecord getChannelStats(String cirKey) {
		return channelStats.get(cirKey);
	}

	/**
	 * Creates the stats and timeline records of a channel of the recording.
	 */
	private void addChannelRecords(ChannelInfoRecord cir, int tlBinSize) {
		String statsKey = ChannelRecord.cirKey(cir);
		String tlKey = timelineCIRKey(cir);
		File dataFile = dataFile(statsKey);
		if (cir.isSparseChannel()) {
			StatsSparseFile sparseFile = new StatsSparseFile(dataFile);
			channelStats.put(statsKey, new SparseChannelStats(cir, statsKey, dataFile, sparseFile, binSize));
			if (generateTimelineStats) {
				channelStats.put(tlKey, new TimelineSparseChannelsStats(cir, tlKey, dataFile, sparseFile, tlBinSize, timelineNumberBins));
			}
		} else {
			channelStats.put(statsKey, new ChannelStats(cir, statsKey, dataFile, binSize));
			if (generateTimelineStats) {
				channelStats.put(tlKey, new TimelineDevChannelsStats(cir, tlKey, dataFile, tlBinSize, timelineNumberBins));
			}
		}
	}

	private int timelineBinSize() {
		long numberRecords = numberRecords();
		// Rounds up: 2500 records over 1000 bins give 3 per bin. No records give 1.
		return (int) Math.max(1, (numberRecords + timelineNumberBins - 1) / timelineNumberBins);
	}

	/**
	 * Brings the records in line with the channels of the source: records of new channels are
	 * created empty, records of channels no longer present are dropped.
	 */
	public void updateDeviceChannels(DeviceChannels deviceChannels) {
		Set<String> keys = new HashSet<>();
		// Worked out once before the loop, because numberRecords reads every index file.
		int tlBinSize = timelineBinSize();
		// Iterates a copy, so a change to deviceChannels during the loop cannot break the
		// iteration.
		for (ChannelInfoRecord cir : new ArrayList<>(deviceChannels)) {
			String statsKey = ChannelRecord.cirKey(cir);
			keys.add(statsKey);
			// The timeline key is kept even when no timeline record exists, so removeIf never
			// drops a pair half-way.
			keys.add(timelineCIRKey(cir));
			// Existing records keep their bins; only channels without a stats record are created.
			if (!channelStats.containsKey(statsKey)) {
				addChannelRecords(cir, tlBinSize);
			}
		}
		// Any record whose key is not from the current channels is dropped, timeline records
		// included.
		channelStats.keySet().removeIf(key -> !keys.contains(key));
	}

	/**
	 * Adds a logged (sparse) value to the channel's stats and timeline records.
	 */
	public synchronized boolean addValue(ChannelInfoRecord cir, long recNo, double value, boolean endMarker) {
		String statsKey = ChannelRecord.cirKey(cir);
		if (!channelStats.containsKey(statsKey)) {
			addChannelRecords(cir, timelineBinSize());
		}
		boolean addOK = true;
		for (String key : new String[] { statsKey, timelineCIRKey(cir) }) {
			ChannelRecord channelRecord = channelStats.get(key);
			// The timeline record is absent when timeline stats are off.
			if (channelRecord == null) {
				continue;
			}
			// Both records always get the value; one failure makes the result false.
			addOK &= channelRecord.addValue(recNo, value, endMarker);
			StatsBin bin = channelRecord.getBins().getBin(recNo, false);
			if (bin != null) {
				// Stored properties are updated after every add, so reads see the value at once.
				storeStatistics(bin);
			}
		}
		// Every add clears the range cache, as a cached range may cover the new record.
		cacheStatsRange.clear();
		return addOK;
	}

	/**
	 * Copies the running statistics of a bin into its stored properties.
	 */
	private static void storeStatistics(StatsBin bin) {
		QStatistics statistics = bin.getStatistics();
		StatsProperties properties = bin.getStatsProperties();
		properties.count = statistics.count();
		properties.min = statistics.min();
		properties.max = statistics.max();
		properties.mean = statistics.mean();
		properties.rms = statistics.rms();
		properties.sum = statistics.sum();
		properties.sumSqs = statistics.sumSqs();
		properties.integral = statistics.integral();
	}

	/**
	 * @return the statistics of every device and user channel over the record range, keyed by
	 *         channel key; ranges asked for before are taken from the range cache
	 */
	public Map<String, StatsProperties> stats(long startRecNo, long endRecNo) {
		Map<String, StatsProperties> stats = new HashMap<>();
		for (Map.Entry<String, ChannelRecord> entry : channelStats.entrySet()) {
			String cirKey = entry.getKey();
			if (statsTypeFromKey(cirKey) == StatsType.TIMELINE) {
				continue;
			}
			// The range cache is tried first; computed results are then cached for the next call.
			StatsProperties statsProperties = cacheStatsRange.stats(cirKey, startRecNo, endRecNo);
			if (statsProperties == null) {
				statsProperties = entry.getValue().stats(startRecNo, endRecNo);
				// A channel with no stats for the range is left out of the map.
				if (statsProperties == null) {
					continue;
				}
				cacheStatsRange.cache(cirKey, statsProperties, startRecNo, endRecNo);
			}
			stats.put(cirKey, statsProperties);
		}
		return stats;
	}

	//*** Generate, load and save ****************************************************************

	/**
	 * Builds the stats (and, when enabled, timeline) records of the recording from its data files,
	 * one channel per task, and writes them to the cache files.
	 *
	 * @param saveToFile write stats.dat, tl.dat and their properties files
	 */
	public boolean generateStatsFileFromExistingRecording_Con(boolean saveToFile) {
		// Earlier records are closed and dropped before the rebuild.
		closeRecords();
		isAddingValues = true;
		isInitialised = false;
		loadPercentageComplete = 0.0;

		int tlBinSize = timelineBinSize();
		for (ChannelInfoRecord cir : recordingChannels()) {
			// The "status" group is skipped, case ignored.
			if (!cir.getGroup().equalsIgnoreCase("status")) {
				addChannelRecords(cir, tlBinSize);
			}
		}

		boolean generateOK = true;
		List<ChannelRecord> records = new ArrayList<>(channelStats.values());
		AtomicInteger done = new AtomicInteger();
		ExecutorService executor = Executors.newWorkStealingPool();
		try {
			List<Future<Boolean>> futures = new ArrayList<>();
			for (ChannelRecord record : records) {
				futures.add(executor.submit(() -> {
					// A record with no data file counts as a success.
					boolean ok = record.getCirDataFile() == null || record.generateFileFromExistingRecording();
					// For example, with 4 records, finishing the third gives 75.0.
					loadPercentageComplete = 100.0 * done.incrementAndGet() / records.size();
					return ok;
				}));
			}
			for (Future<Boolean> future : futures) {
				// A failed task throws here, and the remaining futures are then not awaited.
				generateOK &= future.get();
			}
		} catch (InterruptedException exception) {
			// Restores the interrupt flag so callers can still see it.
			Thread.currentThread().interrupt();
			generateOK = false;
		} catch (ExecutionException exception) {
			LOGGER.error("Failed to generate the stats cache", exception);
			generateOK = false;
		} finally {
			executor.shutdown();
		}

		// Once all tasks are done, running statistics are copied to stored properties. Clearing
		// isAddingValues then switches reads to the stored values.
		for (ChannelRecord record : records) {
			record.getBins().getBins().forEach(CacheStats::storeStatistics);
		}
		isAddingValues = false;

		// An empty recording writes no files and leaves both properties files as they were.
		if (saveToFile && !records.isEmpty()) {
			generateOK &= writeCacheFile(statsFile(), channelStats, STATS_VERSION, -1, binSize, false);
			// Success or failure is recorded either way, so a later load can tell whether the file
			// is complete.
			statsPropertiesFile().setGenerateSuccess(generateOK);
			if (generateTimelineStats) {
				// The timeline uses the combined flag, so a failed stats file also marks the
				// timeline as failed.
				generateOK &= writeCacheFile(tlFile(), channelStats, TIMELINE_VERSION, timelineNumberBins, tlBinSize, true);
				tlPropertiesFile().setGenerateSuccess(generateOK);
			}
		}

		loadPercentageComplete = 100.0;
		isInitialised = true;
		return generateOK;
	}

	/**
	 * Writes the records of one kind to a fresh cache file, creating its directory.
	 */
	private boolean writeCacheFile(File file, Map<String, ChannelRecord> records, String version,
			int numberBins, int fileBinSize, boolean isTimeline) {
		if (file == null) {
			return false;
		}
		try {
			FileUtils.forceMkdir(file.getParentFile());
			// The old file is deleted first so no stale lines remain.
			FileUtils.deleteQuietly(file);
			LinePropertiesWriter writer = new LinePropertiesWriter(file, isTextFile, records, numberBins, fileBinSize, isTimeline);
			writer.setVersionNumber(version);
			writer.write();
			writer.closeFile();
			return true;
		} catch (IOException exception) {
			LOGGER.error("Failed to write cache file {}", file, exception);
			return false;
		}
	}

	/**
	 * Reads the records of the recording from its stats and timeline files. User (sparse) channels
	 * are rebuilt from their data files, as their files keep interval values only.
	 */
	public boolean loadFromFile_Con() {
		closeRecords();
		isInitialised = false;
		loadPercentageComplete = 0.0;

		Map<String, ChannelInfoRecord> keyChannels = new HashMap<>();
		for (ChannelInfoRecord cir : recordingChannels()) {
			keyChannels.put(ChannelRecord.cirKey(cir), cir);
			keyChannels.put(timelineCIRKey(cir), cir);
		}

		// Each file covers half of the progress: stats 0 to 50, timeline 50 to 100.
		boolean loadOK = loadCacheFile(statsFile(), keyChannels, 0.0);
		// A missing timeline file is not counted as a failure.
		if (generateTimelineStats && isTimelineFile()) {
			loadOK &= loadCacheFile(tlFile(), keyChannels, 50.0);
		}

		// rebuild the user channels from their data
		isAddingValues = true;
		int tlBinSize = timelineBinSize();
		// A set, because each channel is mapped twice, under its stats and its timeline key.
		for (ChannelInfoRecord cir : new HashSet<>(keyChannels.values())) {
			if (!cir.isSparseChannel()) {
				continue;
			}
			addChannelRecords(cir, tlBinSize);
			for (String key : new String[] { ChannelRecord.cirKey(cir), timelineCIRKey(cir) }) {
				ChannelRecord record = channelStats.get(key);
				if (record != null && record.getCirDataFile() != null) {
					record.generateFileFromExistingRecording();
					record.getBins().getBins().forEach(CacheStats::storeStatistics);
				}
			}
		}
		isAddingValues = false;

		loadPercentageComplete = 100.0;
		isInitialised = true;
		return loadOK;
	}

	/**
	 * Reads the bins of device channels from a cache file into their records.
	 */
	private boolean loadCacheFile(File file, Map<String, ChannelInfoRecord> keyChannels, double percentageOffset) {
		Map<String, List<StatsBin>> keyBins = new HashMap<>();
		int fileBinSize;
		try {
			LinePropertiesReader reader = new LinePropertiesReader(file, new CacheFileProperties(file).isTextCacheFile());
			fileBinSize = reader.getBinSize();
			while (reader.hasNext()) {
				LineProperties lineProperties = reader.next();
				ChannelInfoRecord cir = keyChannels.get(lineProperties.cirKey);
				// Unknown channels are skipped. Sparse channels are skipped too, as they are
				// rebuilt from their data below.
				if (cir == null || cir.isSparseChannel()) {
					continue;
				}
				// A header bin size of -1 means each line carries its own; the first device line's
				// size is used.
				if (fileBinSize == -1) {
					fileBinSize = lineProperties.binSize;
				}
				// The record is attached once it is created below.
				StatsBin bin = new StatsBin(null, lineProperties.startRecNo, lineProperties.endRecNo);
				bin.statsProperties = new StatsProperties(lineProperties);
				keyBins.computeIfAbsent(lineProperties.cirKey, key -> new ArrayList<>()).add(bin);
				// For example, the timeline file half read gives 50 + 25 = 75.
				loadPercentageComplete = percentageOffset + reader.percentageRead() / 2.0;
			}
			reader.closeFile();
		} catch (IOException exception) {
			LOGGER.error("Failed to load cache file {}", file, exception);
			return false;
		}

		for (Map.Entry<String, List<StatsBin>> entry : keyBins.entrySet()) {
			String cirKey = entry.getKey();
			ChannelInfoRecord cir = keyChannels.get(cirKey);
			// The data file is found by the stats key, even for a timeline record.
			File dataFile = dataFile(ChannelRecord.cirKey(cir));
			ChannelRecord record = statsTypeFromKey(cirKey) == StatsType.TIMELINE
					? new TimelineDevChannelsStats(cir, cirKey, dataFile, fileBinSize, timelineNumberBins)
					: new ChannelStats(cir, cirKey, dataFile, fileBinSize);
			List<StatsBin> bins = entry.getValue();
			for (StatsBin bin : bins) {
				bin.channelRecord = record;
				bin.setBinSize(fileBinSize);
			}
			// The live cache writes complete bins only: the records after the last one are read
			// from the data file as the final bin.
			long lastRecNo = startEndRecNumbersFromIdxFiles(cirKey).getEnd();
			// Every list holds at least one bin, since it is only created when a bin is added.
			long lastBinEndRecNo = bins.getLast().getEndRecNo();
			// Timeline records are not extended.
			if (!record.isTimelineStats() && lastBinEndRecNo < lastRecNo) {
				StatsBin finalBin = new StatsBin(record, lastBinEndRecNo + 1, lastRecNo);
				finalBin.setBinSize(fileBinSize);
				// For example, if the last bin ends at 9999 and the channel at 10499, bin 10000 to
				// 10499 is read from the data file.
				finalBin.statsProperties = record.statsForRange(lastBinEndRecNo + 1, lastRecNo);
				bins.add(finalBin);
			}
			record.setBins(new StatsBins(record, bins));
			record.getBins().setBinSize(fileBinSize);
			channelStats.put(cirKey, record);
		}
		return true;
	}

	public boolean saveStatsCacheLiveToFile() {
		return saveLiveCache(statsCacheLive, statsFile(), STATS_VERSION, false);
	}

	public boolean saveTimelineCacheLiveToFile() {
		return saveLiveCache(timelineCacheLive, tlFile(), TIMELINE_VERSION, true);
	}

	private boolean saveLiveCache(CacheLive cacheLive, File file, String version, boolean isTimeline) {
		Map<String, ChannelRecord> records = cacheLive.getChannelStats();
		// With nothing to save, the result is false and the properties file is left untouched.
		if (records.isEmpty()) {
			return false;
		}
		boolean saveOK = writeCacheFile(file, records, version, -1, cacheLive.getBinSize(), isTimeline);
		(isTimeline ? tlPropertiesFile() : statsPropertiesFile()).setGenerateSuccess(saveOK);
		return saveOK;
	}

	public boolean saveCacheStatsRangeFile() {
		if (getRecordingDir() == null) {
			return false;
		}
		return cacheStatsRange.saveToFile();
	}

	public void loadCacheStatsRangeFile() {
		cacheStatsRange.loadFromFile();
	}

	/**
	 * Releases the records of the recording and returns to the state before any recording was
	 * cached; the enabled setting is kept.
	 */
	public synchronized void close() {
		// Besides the enabled setting, the recording directory, bin sizes and file type are also
		// kept.
		closeRecords();
		cacheStatsRange.clear();
		isInitialised = false;
		isAddingValues = true;
		isLive = false;
		loadPercentageComplete = 0.0;
	}

	private void closeRecords() {
		for (ChannelRecord record : channelStats.values()) {
			record.close();
		}
		channelStats.clear();
	}
}
