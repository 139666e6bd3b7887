/*
 * Base for live caches that collect per-channel records keyed by cirKey, together with a bin size
 * (default 1000) and an enabled flag. Subclasses define how a single channel is added, and
 * addChannels passes each channel of a DeviceChannels to that method. createFile prepares the
 * on-disk stats or timeline file that the CacheStats singleton names, creating its directory and
 * the file as needed, and then truncates it to empty.
 */
package utils.stats;

import Channels.ChannelInfoRecord;

import dataSource.DeviceChannels;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// CacheLive abstract class; provides common functionality

public abstract class CacheLive {

  /**
   * getChannelStats returns this map itself, so callers read and change the live contents; the
   * concurrent map tolerates access from several threads.
   */
  protected Map<String, ChannelRecord> channelStats = new ConcurrentHashMap<>();  // key = cirKey, ChannelRecord contains channel info and stats
  protected int binSize = 1000; // default value
  protected boolean isEnabled = true; // by default is on

  public CacheLive() {
  }

  public Map<String, ChannelRecord> getChannelStats() {
    return channelStats;
  }

  public int getBinSize() {
    return binSize;
  }

  public void setBinSize(int binSize) {
    this.binSize = binSize;
  }

  public boolean isEnabled() {
    return isEnabled;
  }

  public void setEnabled(boolean isEnabled) {
    this.isEnabled = isEnabled;
  }

  public void clear() {
    channelStats.clear();
  }

  public void addChannels(DeviceChannels devChannels) {
    for (ChannelInfoRecord cir : devChannels) {
      addChannel(cir);
    }
  }

  public abstract void addChannel(ChannelInfoRecord cir);

  /**
   * Returns false when CacheStats supplies no file or when the directory or file cannot be
   * created. Once the file exists, it is truncated to zero length. A truncation failure is only
   * printed, and the method still returns true.
   */
  protected boolean createFile(boolean isTimeline) {
    File file;
    if (isTimeline) {
      file = CacheStats.getInstance().tlFile();
    }
    else {
      file = CacheStats.getInstance().statsFile();
    }
    // A null file skips creation and truncation.
    if (file != null && !file.exists()) {
      try {
        if (isTimeline) {
          File tlDir = CacheStats.getInstance().tlDir();
          if (!tlDir.exists()) {
            boolean created = tlDir.mkdirs();
            if (!created) {
              return false;
            }
          }
        }
        else {
          File statsDir = CacheStats.getInstance().statsDir();
          if (!statsDir.exists()) {
            boolean created = statsDir.mkdirs();
            if (!created) {
              return false;
            }
          }
        }

        boolean created = file.createNewFile();
        if (!created) {
          return false;
        }
      }
      catch (IOException exception) {
        return false;
      }
    }

    if (file == null) {
      return false;
    }

    // clear the content of the file
    try {
      // Truncation runs even when the file already existed, so each call discards earlier content.
      RandomAccessFile raf = new RandomAccessFile(file, "rw");
      raf.setLength(0);
      raf.close();
    } catch (IOException exception) {
      exception.printStackTrace();
    }

    return true;
  }

}
