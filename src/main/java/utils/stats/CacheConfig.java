package utils.stats;

import java.io.File;
import java.io.IOException;
import java.util.List;

import properties.ConfigManager;

/**
 * Configuration settings for stats and timeline caching
 */
public class CacheConfig {
	private String recordingDir;
	/**
	 * Defaults are used until the setters are called; no setter checks its value.
	 */
	private int largeDatasetRecRange = 10000000;
	private int[] binSizeThresholds = { 10000, 50000, 100000 };
	private int maxNumBins = 100000;

	public CacheConfig() {
		this.recordingDir = null;
	}

	public CacheConfig(String recordingDir) {
		this.recordingDir = recordingDir;
	}

	// recording directory
	public String getRecordingDir() {
		return recordingDir;
	}

	public void setRecordingDir(String recordingDir) {
		this.recordingDir = recordingDir;
	}

	// large data set size for samples
	public int getLargeDatasetRecRange() {
		return largeDatasetRecRange;
	}

	public void setLargeDatasetRecRange(int largeDatasetRecRange) {
		this.largeDatasetRecRange = largeDatasetRecRange;
	}

	// bin size thresholds
	public int[] getBinSizeThresholds() {
		// The live array is returned, so changes made by a caller also change this configuration.
		return binSizeThresholds;
	}

	public void setBinSizeThresholds(int[] binSizeThresholds) {
		this.binSizeThresholds = binSizeThresholds;
	}

	public int getMaxNumBins() {
		return maxNumBins;
	}

	public void setMaxNumBins(int maxNumBins) {
		this.maxNumBins = maxNumBins;
	}

	// configure the stats and timeline caches
	public void configure() {
		boolean isStatsCaching = isStatsCaching();
		boolean isDisplayCaching = isDisplayCaching();
		
		// using only text files
		boolean isTextFile = true;
		// The cache is closed before enabled, directory and bin settings are applied, so these
		// apply to a freshly reset cache.
		CacheStats.getInstance().close();
		CacheStats.getInstance().setEnabled(isStatsCaching);
		CacheStats.getInstance().setRecordingDir(this.recordingDir);
		
		// update the stats properties
		List<Long> dts_nS = CacheStats.getInstance().dtsFromIdxFiles_nS(false);
		// With no index files there is no sample time, so nothing further is configured or loaded.
		if (dts_nS.isEmpty()) {
			return;
		}
		
		// Only the first sample time sets the bin size; for example, 1,000,000 nS gives 1000 uS.
		long dt_nS = dts_nS.get(0);
		long dt_uS = dt_nS / 1000;
		int binSize = CacheStats.getInstance().binSizeFromSampleRate(dt_uS);
		int numberTimelineBins = CacheStats.getInstance().numberTimelineBins();
		CacheStats.getInstance().setBinSize(binSize);
		CacheStats.getInstance().setIsTextFile(isTextFile);
		
		// generate the timeline stats only when display caching is enabled
		CacheStats.getInstance().setGenerateTimelineStats(isDisplayCaching);
		CacheStats.getInstance().setTimelineNumberBins(numberTimelineBins);
		
		// With both caching modes off, the settings above are applied but no cache file is
		// checked, loaded or built.
		if (! isStatsCaching && ! isDisplayCaching) {
			return;
		}
		
		// check if stats and timeline caches exist and are valid for the configuration
		// settings
		File statsFile = CacheStats.getInstance().statsFile();
		File tlFile = CacheStats.getInstance().tlFile();
		boolean isStatsFile = CacheStats.getInstance().isStatsFile();
		boolean isTimelineFile = CacheStats.getInstance().isTimelineFile();
		boolean isStatsFileText = CacheStats.getInstance().isStatsFileText();
		boolean isTimelineFileText = CacheStats.getInstance().isTimelineFileText();
		boolean isStatsPropertiesFile = CacheStats.getInstance().statsPropertiesFile().exists();
		boolean isTimelinePropertiesFile = CacheStats.getInstance().tlPropertiesFile().exists();
		// stats file
		CacheFileProperties cacheFileProperties = new CacheFileProperties(statsFile);
		// A missing file is treated as empty and header-only, so it can never pass the content
		// check.
		boolean isStatsFileEmpty = true;
		boolean isStatsFileHeaderOnly = true;
		if (isStatsFile) {
			isStatsFileEmpty = cacheFileProperties.isEmpty();
			isStatsFileHeaderOnly = cacheFileProperties.isHeaderOnly();
		}
		// timeline file
		cacheFileProperties = new CacheFileProperties(tlFile);
		boolean isTimelineFileEmpty = true;
		boolean isTimelineFileHeaderOnly = true;
		if (isTimelineFile) {
			isTimelineFileEmpty = cacheFileProperties.isEmpty();
			isTimelineFileHeaderOnly = cacheFileProperties.isHeaderOnly();
		}

		boolean regenerate = false;
		// The checks run in sequence and each runs only while regenerate is still false: format
		// first, then existence, then content, then properties, then cross-file validation.
		if (isStatsFileText != isTimelineFileText) {
			// one of the two files must be different format
			regenerate = true;
		} else if (isStatsFileText && ! isTextFile) {
			// saved in text but want binary files
			regenerate = true;
		} else if (! isStatsFileText && isTextFile) {
			// saved in binary but want text files
			regenerate = true;
		} else if (isTimelineFileText && ! isTextFile) {
			// saved in text but want binary files
			regenerate = true;
		} else if (! isTimelineFileText && isTextFile) {
			// saved in binary but want text files
			regenerate = true;
		}
		
		if (regenerate == false) {
			if (isStatsFile && isTimelineFile) {
				// have both stats and timeline files
				regenerate = false;
			} else if (isStatsFile && ! isTimelineFile) {
				// only have stats file
				regenerate = true;
			} else if (! isStatsFile && isTimelineFile) {
				// only have timeline file
				regenerate = true;
				// A lone timeline file with no stats file turns off timeline generation, so the
				// timeline files are not deleted below.
				CacheStats.getInstance().setGenerateTimelineStats(false);
			} else {
				regenerate = true;
			}
		}
		
		if (regenerate == false) {
			if (isStatsFileEmpty || isStatsFileHeaderOnly) {
				regenerate = true;
			}
			if (isTimelineFileEmpty || isTimelineFileHeaderOnly) {
				regenerate = true;
			}
		}
		
		if (regenerate == false) {
			// Properties files record whether the last generation succeeded; a missing file or a
			// failed run forces a rebuild.
			if (isStatsPropertiesFile && isTimelinePropertiesFile) {
				// both properties files exist but do they reflect the caching mode as files
				// were saved
				if (CacheStats.getInstance().statsPropertiesFile().getGenerateSuccess() == false) {
					regenerate = true;
				}
				if (CacheStats.getInstance().tlPropertiesFile().getGenerateSuccess() == false) {
					regenerate = true;
				}
			} else {
				// there is a properties file missing
				regenerate = true;
			}
		}
		
		if (regenerate == false) {
			// check the stats and timeline cache files are consistent
			boolean isValid;
			ValidateCacheFiles validator = new ValidateCacheFiles();
			try {
				isValid = validator.isValidStatAndTimelinesCacheFiles(statsFile, tlFile);
			} catch (IOException exception) {
				isValid = false;
			}
			if (! isValid) {
				// invalid cache files
				regenerate = true;
			}
		}

		// The stats files are always deleted on a rebuild, and the timeline files only when
		// timeline generation is still enabled.
		if (regenerate) {
			// cache options differ to an available cache file
			CacheStats.getInstance().deleteStatsDirAndFiles();
			if (CacheStats.getInstance().isGenerateTimelineStats()) {
				CacheStats.getInstance().deleteTimelineDirAndFiles();
			}
			CacheStats.getInstance().generateStatsFileFromExistingRecording_Con(true);
		} else {
			// cache options OK
			CacheStats.getInstance().loadFromFile_Con();
			CacheStats.getInstance().loadCacheStatsRangeFile();
		}
	}

	/**
	 * Retrieve setting for live or file/memory caching
	 * @return
	 */
	public static boolean isLiveCaching()
	{
	   return ConfigManager.getInstance().getUserConfigManager().getIsLiveCaching();
	}
	
	/**
	 * Retrieve setting for statistics caching
	 * @return
	 */
	public static boolean isStatsCaching()
	{
	   return ConfigManager.getInstance().getUserConfigManager().getIsStatsCaching();
	}
		
	/**
	 * Retrieve setting for display caching
	 * @return
	 */
	public static boolean isDisplayCaching()
	{
	   return ConfigManager.getInstance().getUserConfigManager().getIsDisplayCaching();
	}
	
	/**
	 * Set the state of live caching
	 * @param isLiveCaching
	 */
	public static void setIsLiveCaching(boolean isLiveCaching)
	{
		ConfigManager.getInstance().getUserConfigManager().setIsLiveCaching(isLiveCaching);
		// enable or disable the live stats timeline cache
		StatsTimelineCacheLive statsTimelineCacheLive = CacheStats.getInstance().getStatsTimelineCacheLive();
		statsTimelineCacheLive.setEnabled(isLiveCaching);
	}
	
	/**
	 * Set the state of Stats caching
	 * @param isStatsCaching
	 */
	public static void setIsStatsCaching(boolean isStatsCaching)
	{
		ConfigManager.getInstance().getUserConfigManager().setIsStatsCaching(isStatsCaching);
		//enable the StatsCaching
		CacheStats.getInstance().setEnabled(isStatsCaching);
	}
	
	/**
	 * Set the state of graphical display caching
	 * @param isDisplayCaching
	 */
	public static void setIsDisplayCaching(boolean isDisplayCaching)
	{
		ConfigManager.getInstance().getUserConfigManager().setIsDisplayCaching(isDisplayCaching);
	}

}
