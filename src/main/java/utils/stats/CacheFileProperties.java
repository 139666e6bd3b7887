/*
 * Describes one cache file on disk, either a stats cache or a timeline cache, and answers
 * questions about its presence, format, size and binning. Each content query first checks whether
 * the file is text or binary through Utilities.isTextFile, then opens a new LinePropertiesReader
 * with that flag and scans lines. Apart from the file and its kind, no state is kept, so every
 * query reads the file again and reflects its current content.
 */
package utils.stats;

import com.elsano.qc.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

// utility class to get the properties of a cache file
public class CacheFileProperties {

  /**
   * Fixed at construction, either given directly or built from a recording directory.
   */
  private File cacheFile;
  private boolean isTimelineCache; // if false then it is a stats cache

  /**
   * The kind comes from the path alone: "/rec/stats/stats.dat" is a stats cache, while
   * "/rec/timeline/tl.dat" or any other name counts as a timeline cache.
   */
  public CacheFileProperties(File cacheFile) {
    this.cacheFile = cacheFile;
    if (cacheFile.getAbsolutePath().endsWith("stats.dat")) {
      isTimelineCache = false;
    }
    else {
      isTimelineCache = true;
    }
  }

  /**
   * Builds the standard path under recDir, giving recDir/timeline/tl.dat or
   * recDir/stats/stats.dat; the file need not exist yet.
   */
  public CacheFileProperties(File recDir, boolean isTimelineCache) {
    this.isTimelineCache = isTimelineCache;
    if (isTimelineCache) {
      cacheFile = new File(recDir+File.separator+"timeline"+
          File.separator+"tl.dat");
    }
    else {
      cacheFile = new File(recDir+File.separator+"stats"+
          File.separator+"stats.dat");
    }
  }

  public boolean isStatsFileProperties() {
    return !isTimelineCache;
  }

  public boolean isTimelineFileProperties() {
    return isTimelineCache;
  }

  public boolean isCacheFilePresent() {
    return cacheFile.exists();
  }

  /**
   * An IOException while probing returns false, so an unreadable file is reported as binary by
   * isBinaryCacheFile.
   */
  public boolean isTextCacheFile() {
    try {
      return Utilities.isTextFile(cacheFile);
    } catch (IOException exception) {
      return false;
    }
  }

  public boolean isBinaryCacheFile() {
    return !isTextCacheFile();
  }

  /**
   * Both a missing file and a zero-length file count as empty.
   */
  public boolean isEmpty() {
    if (!isCacheFilePresent()) {
      return true;
    }

    long fileSize = cacheFile.length();
    if (fileSize == 0) {
      return true;
    }
    return false;
  }

  /**
   * True when the reader yields no line; a failure to open or read the file also gives true.
   */
  public boolean isHeaderOnly() {
    try {
      boolean isTextFile = isTextCacheFile();
      LinePropertiesReader reader = new LinePropertiesReader(cacheFile, isTextFile);
      boolean hasNextLine = reader.hasNext();
      if (!hasNextLine) {
        return true;
      }
      return false;
    }
    catch (IOException exception) {
      return true;
    }
  }

  /**
   * Counts lines per cirKey and returns the count of one channel, so it assumes every channel has
   * the same number of bins. For example, lines for keys a,a,b,b give 2. An empty file gives 0 and
   * an IOException gives -1.
   */
  public int numberBins() {
    if (isEmpty()) {
      return 0;
    }

    Map<String, AtomicInteger> chRecords = new HashMap<>();

    try {
      boolean isTextFile = isTextCacheFile();
      LinePropertiesReader reader = new LinePropertiesReader(cacheFile, isTextFile);
      while (reader.hasNext()) {
        LineProperties lineProperties = reader.next();
        AtomicInteger chRecordNumberBins = chRecords.get(lineProperties.cirKey);
        if (chRecordNumberBins == null) {
          chRecordNumberBins = new AtomicInteger(1);
          chRecords.put(lineProperties.cirKey, chRecordNumberBins);
        }
        else {
          chRecordNumberBins.incrementAndGet();
        }
      }
    }
    catch (IOException exception) {
      return -1;
    }

    int numBins = 0;
    if (!chRecords.isEmpty()) {
      // HashMap iteration order is unspecified, so the channel whose count is returned is
      // arbitrary.
      numBins = chRecords.entrySet().iterator().next().getValue().get();
    }

    return numBins;
  }

  /**
   * Uses the bin size the reader reports for the whole file first; if that is -1, it scans lines
   * until one carries a bin size. -1 means the file is empty, could not be read, or holds no bin
   * size.
   */
  public int binSize() {
    if (isEmpty()) {
      return -1;
    }

    try {
      boolean isTextFile = isTextCacheFile();
      LinePropertiesReader reader = new LinePropertiesReader(cacheFile, isTextFile);
      int binSize = reader.getBinSize();
      if (binSize != -1) {
        return binSize;
      }

      while (reader.hasNext()) {
        LineProperties lineProperties = reader.next();
        binSize = lineProperties.binSize;
        if (binSize != -1) {
          return binSize;
        }
      }
    }
    catch (IOException exception) {
      return -1;
    }

    return -1;
  }

  public long cacheFileSizeBytes() {
    return cacheFile.length();
  }

  public String cacheFileSizeReadable() {
    return Utilities.readableFileSize(cacheFileSizeBytes(), 3);
  }

}
