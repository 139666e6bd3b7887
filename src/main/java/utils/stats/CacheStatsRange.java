/*
 * Holds statistics per channel key and per record-number range in memory, and stores the
 * non-timeline entries in stats/stats-range.dat under a recording directory. cache stores a
 * StatsProperties under a cirKey and a start/end range and ignores ranges already held; stats
 * looks entries up by exactly the same range. setRecordingDir must be called first, because
 * without it loadFromFile only clears the cache and saveToFile returns false. The text format is a
 * version line, a column-label line, then one comma-separated line of eleven fields per range. The
 * binary branches read and write nothing.
 */
package utils.stats;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* This class manages a cache of stats ranges with associated properties;  this corresponds to what is in a stats-range.dat file and contains method to load and save to such a file */


public class CacheStatsRange {

  private static final Logger LOGGER = LoggerFactory.getLogger(CacheStatsRange.class);

  /**
   * Keyed by cirKey; each StatsRanges maps record-number ranges of that channel to their stats.
   */
  private Map<String, StatsRanges> cacheStatsRanges;

  private final String versionNumber = "1.0";
  private final String statsDir = "stats"; // same directory as stats.xxx file
  private final String statsRangeFileName = "stats-range.dat";

  /**
   * Selects the text or binary branch in both loadFromFile and saveToFile; changed through
   * setIsTextStatsFile.
   */
  private boolean isTextStatsRangeFile = true; // if false then stats-range.dat file is binary

  private File recordingDir;
  /**
   * Set by the load and save helpers; early returns in saveToFile before a helper runs leave the
   * previous value in place.
   */
  private String errorMsg; // error message when read from or write to file fails; "OK" for success

  public CacheStatsRange() {
    initialise();
  }

  private void initialise() {
    cacheStatsRanges = new ConcurrentHashMap<>();
  }

  /**
   * The channel's StatsRanges is created on first use, even before the range check. An equal range
   * already present is kept and not replaced, so caching ("ch1", 0, 999) twice keeps the first
   * StatsProperties.
   */
  public void cache(String cirKey, StatsProperties statsProperties, long startRecNo, long endRecNo) {
    StatsRanges statsRanges = cacheStatsRanges.get(cirKey);
    if (statsRanges == null) {
      statsRanges = new StatsRanges(cirKey);
      cacheStatsRanges.put(cirKey, statsRanges);
    }

    RecordNumberRange recordNumberRange = new RecordNumberRange(startRecNo, endRecNo);
    boolean containsRange = statsRanges.contains(recordNumberRange);
    if (containsRange) {
      // already contains this range so nothing to do
      return;
    }

    StatsRange statsRange = new StatsRange(cirKey, statsProperties, startRecNo, endRecNo);
    statsRanges.addStatsRange(recordNumberRange, statsRange);
  }

  /**
   * Applies the same start and end to every channel in the map.
   */
  public void cache(Map<String, StatsProperties> stats, long startRecNo, long endRecNo) {
    Iterator<Map.Entry<String, StatsProperties>> it = stats.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, StatsProperties> entry = it.next();
      String cirKey = entry.getKey();
      StatsProperties statsProperties = entry.getValue();
      cache(cirKey, statsProperties, startRecNo, endRecNo);
    }
  }

  /**
   * The lookup needs an exact match on a RecordNumberRange built from the same start and end;
   * overlapping or enclosed ranges are not matched. An unknown channel or range returns null.
   */
  public StatsProperties stats(String cirKey, long startRecNo, long endRecNo) {
    StatsRanges statsRanges = cacheStatsRanges.get(cirKey);
    if (statsRanges == null) {
      return null;
    }

    Map<RecordNumberRange, StatsRange> cirStats = statsRanges.getStatsRanges();
    RecordNumberRange recordNumberRange = new RecordNumberRange(startRecNo, endRecNo);
    StatsRange cirStatsRange = cirStats.get(recordNumberRange);
    if (cirStatsRange == null) {
      return null;
    }
    return cirStatsRange.statsProperties;
  }

  /**
   * Channels without an entry for exactly this range are left out, so the result may be empty but
   * is never null.
   */
  public Map<String, StatsProperties> stats(long startRecNo, long endRecNo) {
    Map<String, StatsProperties> channelsStats = new HashMap<>();
    Iterator<Map.Entry<String, StatsRanges>> it = cacheStatsRanges.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, StatsRanges> entry = it.next();
      String cirKey = entry.getKey();
      StatsProperties statsProperties = stats(cirKey, startRecNo, endRecNo);
      if (statsProperties != null) {
        channelsStats.put(cirKey, statsProperties);
      }
    }

    return channelsStats;
  }

  public void clear() {
    cacheStatsRanges.clear();
  }

  public void setIsTextStatsFile(boolean isTextStatsFile) {
    this.isTextStatsRangeFile = isTextStatsFile;
  }

  public File getRecordingDir() {
    return recordingDir;
  }

  public void setRecordingDir(File recordingDir) {
    this.recordingDir = recordingDir;
  }

  public void setRecordingDir(String recordingDir) {
    this.recordingDir = new File(recordingDir);
  }

  public String getErrorMsg() {
    return errorMsg;
  }

  /**
   * Both paths resolve against the absolute recording directory; a recording dir "rec" gives
   * <abs>/rec/stats/stats-range.dat.
   */
  public File statsDir() {
    if (recordingDir == null) {
      return null;
    }
    return new File(recordingDir.getAbsoluteFile()+File.separator+statsDir);
  }

  public File statsRangeFile() {
    if (recordingDir == null) {
      return null;
    }
    return new File(recordingDir.getAbsoluteFile()+File.separator+statsDir+File.separator+statsRangeFileName);
  }

  public boolean isStatsRangeFile() {
    File statsFile = statsRangeFile();
    return statsFile != null && statsFile.exists();
  }

  //
  // load and save stats to file only; note that the timeline stats files are not load and saved
  //

  public void loadFromFile() {
    // The cache is cleared before loading, so an absent recording directory leaves it empty with
    // errorMsg "OK".
    errorMsg = "OK";

    cacheStatsRanges.clear();

    File statsRangeFile = statsRangeFile();
    if (statsRangeFile == null) {
      return;
    }

    if (isTextStatsRangeFile) {
      load_text(statsRangeFile);
    }
    else {
      load_binary(statsRangeFile);
    }
  }

  // load the stats from text version of the file
  private boolean load_text(File statsRangeFile) {
    errorMsg = "OK";
    try {
      FileInputStream fstream = new FileInputStream(statsRangeFile);
      BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
      LineProperties lineProperties;
      String line;
      int lineCounter = 0; // counts lines
      // The first line is taken as the version and the second as the column labels; every later
      // line is parsed and cached at once. If an IOException happens partway through, the ranges
      // read so far stay cached.
      while ((line = br.readLine()) != null) {

        // lineCounter acts as a state: 0 for the version line, 1 for the labels line, 2 and above
        // for data lines.
        if (lineCounter == 0) {
          // version line
          extractHeaderVersion(line);
          lineCounter = 1;
          continue;
        }

        if (lineCounter == 1) {
          // column header labels line
          extractHeaderColumnsLabels(line);
          lineCounter = 2;
          continue;
        }

        // extract line properties
        lineProperties = extractLineProperties(line);

        // cache line properties
        linePropertiesToCache(lineProperties);
        lineCounter += 1;
      }

      br.close();
      fstream.close();
      return true;
    }
    catch (IOException exception) {
      errorMsg = "IOException when loading stats-range.dat; exception: "+exception.getMessage();
      LOGGER.error(errorMsg, exception);
      return false;
    }
    catch (NumberFormatException | ArrayIndexOutOfBoundsException exception) {
      // A line with too few fields or a non-numeric field discards every range loaded so far, not
      // just that line.
      cacheStatsRanges.clear();
      errorMsg = "Malformed line when loading stats-range.dat; exception: "+exception.getMessage();
      LOGGER.error(errorMsg, exception);
      return false;
    }
  }

  // binary file loading is not implemented; nothing is loaded
  private boolean load_binary(File statsRangeFile) {
    errorMsg = "OK";
    return true;
  }

  // save the cached stats to file
  public boolean saveToFile() {
    // Creates the stats directory and the file when missing, empties the file, and then hands it
    // to the writer for the chosen format.
    File statsRangeFile = statsRangeFile();
    if (statsRangeFile == null) {
      return false;
    }
    if (statsRangeFile != null && !statsRangeFile.exists()) {
      try {
        File statsDir = statsDir();
        if (!statsDir.exists()) {
          boolean created = statsDir.mkdirs();
          if (!created) {
            return false;
          }
        }

        boolean created = statsRangeFile.createNewFile();
        if (!created) {
          return false;
        }
      }
      catch (IOException exception) {
        LOGGER.error("IOException creating stats-range.dat file", exception);
        return false;
      }
    }

    // clear the content of the file
    try {
      // A failure here returns false without touching errorMsg.
      RandomAccessFile raf = new RandomAccessFile(statsRangeFile, "rw");
      raf.setLength(0);
      raf.close();
    } catch (IOException exception) {
      LOGGER.error("IOException clearing stats-range.dat file", exception);
      return false;
    }

    boolean saveOK;
    if (isTextStatsRangeFile) {
      saveOK = saveToFile_text(statsRangeFile);
    }
    else {
      saveOK = saveToFile_binary(statsRangeFile);
    }

    return saveOK;
  }

  // save the cached stats to a text file
  private boolean saveToFile_text(File statsRangeFile) {
    errorMsg = "OK";

    try {
        FileOutputStream fos = new FileOutputStream(statsRangeFile);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));

        // save file header
        String header = headerString();
        writer.write(header);
        writer.newLine();

        // iterate over stats ranges and save each to file; do not store timeline stats in file
        Iterator<Map.Entry<String, StatsRanges>> it = cacheStatsRanges.entrySet().iterator();
        while (it.hasNext()) {
        Map.Entry<String, StatsRanges> entry = it.next();
          StatsRanges chStats = entry.getValue();
          String cirKey = chStats.getCirKey();
          StatsType statsType = CacheStats.statsTypeFromKey(cirKey);
          if (statsType != StatsType.TIMELINE) {
            // Each StatsRanges renders its own lines; they must follow the eleven-column order in
            // headerString so that extractLineProperties can read them back.
            List<String> chLines = chStats.fileLines();
            for (int i = 0; i < chLines.size(); i++) {
              String chLine = chLines.get(i);
              writer.write(chLine);
              writer.newLine();
            }
          }
        }

        writer.close();
        fos.close();
        return true;
      }
    catch (FileNotFoundException exception) {
      errorMsg = "FileNotFoundException exception: "+exception.getMessage();
      LOGGER.error(errorMsg, exception);
      return false;
    }
    catch (IOException exception) {
      errorMsg = "IOException saving stats-range.dat"+exception.getMessage();
      LOGGER.error(errorMsg, exception);
      return false;
    }
  }

  // binary file saving is not implemented; nothing is written
  private boolean saveToFile_binary(File statsRangeFile) {
    errorMsg = "OK";

    return true;
  }

  // file header is a version line followed by the column labels line
  private String headerString() {
    StringBuilder sb = new StringBuilder();
    // Gives Version="1.0", a newline, then the labels. "\n" is used on every OS, while the
    // caller's newLine adds the platform separator after the labels.
    sb.append("Version=\"").append(versionNumber).append("\"");
    sb.append("\n"); // return value regardless of OS
    sb.append("cirKey,startRecNo,endRecNo,count,min,max,mean,rms,sum,sumSqs,integral");
    return sb.toString();
  }

  /**
   * Takes the text between the first two quotes after "Version="; for example Version="1.0" yields
   * 1.0. A missing marker or quote leaves versionNumber null and returns early.
   */
  private void extractHeaderVersion(String header) {
    String versionNumber = null;
    int versionNumberIndex = header.indexOf("Version=");
    if (versionNumberIndex != -1) {
      int firstQuotes = header.indexOf("\"", versionNumberIndex+"Version=".length());
      if (firstQuotes != -1) {
        int secondQuotes = header.indexOf("\"", firstQuotes+1);
        if (secondQuotes != -1) {
          versionNumber = header.substring(firstQuotes+1, secondQuotes);
        }
      }
    }

    if (versionNumber == null) {
      return;
    }
    if (versionNumber.equals("1.0")) {
      // header labels are for version 1.0
    }
  }

  private void extractHeaderColumnsLabels(String header) {
    int cirKeyIndex = header.indexOf("cirKey");
    String colHeaders = header.substring(cirKeyIndex);
    colHeaders.split(",");
    // nothing to do with this for now
  }

  /**
   * Splits on bare commas with no quoting, so a cirKey containing a comma shifts every later
   * field. For "ch1,0,999,1000,-1.5,2.0,0.1,0.8,100.0,640.0,99.9" this gives startRecNo 0,
   * endRecNo 999, count 1000, min -1.5 and so on. Fewer than eleven tokens throws
   * ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException; load_text
   * handles both. Extra tokens are ignored.
   */
  private LineProperties extractLineProperties(String line) {
    String[] tokens = line.split(",");

    LineProperties lineProperties = new LineProperties();

    lineProperties.cirKey = tokens[0];
    lineProperties.startRecNo = Long.parseLong(tokens[1]);
    lineProperties.endRecNo = Long.parseLong(tokens[2]);
    lineProperties.count = Long.parseLong(tokens[3]);
    lineProperties.min = Double.parseDouble(tokens[4]);
    lineProperties.max = Double.parseDouble(tokens[5]);
    lineProperties.mean = Double.parseDouble(tokens[6]);
    lineProperties.rms = Double.parseDouble(tokens[7]);
    lineProperties.sum = Double.parseDouble(tokens[8]);
    lineProperties.sumSqs = Double.parseDouble(tokens[9]);
    lineProperties.integral = Double.parseDouble(tokens[10]);

    return lineProperties;
  }

  /**
   * Both branches build the same StatsRange; the first also registers a new StatsRanges for a
   * cirKey seen for the first time. Unlike cache, it adds the range through the start/end overload
   * without checking whether the range is already present.
   */
  private void linePropertiesToCache(LineProperties lineProperties) {
    String cirKey = lineProperties.cirKey;
    StatsRanges chStats = cacheStatsRanges.get(cirKey);
    if (chStats == null) {
      chStats = new StatsRanges(cirKey);
      StatsProperties statsProperties = new StatsProperties(lineProperties);
      StatsRange statsRange = new StatsRange(cirKey, statsProperties, lineProperties.startRecNo, lineProperties.endRecNo);
      chStats.addStatsRange(lineProperties.startRecNo, lineProperties.endRecNo, statsRange);
      cacheStatsRanges.put(cirKey, chStats);
    }
    else {
      StatsProperties statsProperties = new StatsProperties(lineProperties);
      StatsRange statsRange = new StatsRange(cirKey, statsProperties, lineProperties.startRecNo, lineProperties.endRecNo);
      chStats.addStatsRange(lineProperties.startRecNo, lineProperties.endRecNo, statsRange);
    }

  }

}
