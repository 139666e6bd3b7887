/*
 * Builds a plain-text diagnostic report about an uncaught exception and writes it to a file. A
 * caller creates it with the failing thread and throwable, calls generate with a timestamp to
 * assemble the text, sets a report file, then calls write. write refuses to run until both the
 * text and the file exist. generate runs one private builder per section in a fixed order:
 * application, QIS, Java, OS, connection, device, stream, recording, thread, stack trace and log
 * entries. Each builder reads shared global state through Globals.chartWindowClass, the QISManager
 * singleton or system properties. Live sections send commands to the device and the QIS server and
 * parse the replies, while the recording section reads the open recording's files on disk; Group,
 * Channel and ChannelList hold values parsed from the XML stream header.
 */
package application.notification.exceptions;

import FileIO.IndexedFileSet;
import FileIO.StreamFileSet;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;
import FileIndex.StreamFileIndex;

import commands.CmdStruct;
import commands.DeviceResponseObject;

import appBase.AppVersion;

import application.ChartWindowController;
import application.Globals;
import application.QPSFile;
import application.chartWindow.tabPanes.ExecuteCommand;

import com.elsano.qc.utils.OS;
import com.elsano.qc.utils.OSInfo;
import com.elsano.qc.utils.TimeUnit;
import com.elsano.qc.utils.Utilities;

import dataSource.FileSource;
import dataSource.StreamSource;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import properties.LogFileReader;

import qis.QISIOServer;
import qis.QISManager;

import device.virtualDevice.VirtualDevice;

import utils.CommonFiles;

public class UncaughtExceptionLog {

  private final Thread thread;
  private final Throwable exception;
  /**
   * Null until generate succeeds, and reset to null at the start of every generate call, so after
   * a failed run write sees null and returns false.
   */
  private String reportText;
  /**
   * Target of write; either setter replaces it, and it stays null until one of them is called.
   */
  private File reportFile;
  /**
   * Width passed to Utilities.fixedLengthString for every label so that values start in one
   * column; the longest label used, "VM Specification Version:", is 25 characters and fits within
   * 27.
   */
  private final int valueIndent = 27;
  /**
   * Number of dashes in each of the two rule lines that sectionHeader draws around a title.
   */
  private final int dashLength = 35;

  public UncaughtExceptionLog(Thread thread, Throwable exception) {
    this.thread = thread;
    this.exception = exception;
  }

  public String getReportText() {
    return reportText;
  }

  /**
   * Only wraps the path in a File; nothing checks that it exists, and write later creates or
   * overwrites it.
   */
  public void setReportFile(String reportFileString) {
    this.reportFile = new File(reportFileString);
  }

  public void setReportFile(File reportFile) {
    this.reportFile = reportFile;
  }

  /**
   * Returns true and fills reportText when every section builds; returns false and leaves
   * reportText null otherwise.
   */
  public boolean generate(String timestamp) {

    String header;
    String qpsDetails;
    String qisDetails;
    String javaDetails;
    String osDetails;
    String connectionDetails;
    String deviceDetails;
    String streamDetails;
    String recordingDetails;
    String threadDetails;
    String exceptionString;
    String logFileEntries;

    // Cleared first so that text from an earlier successful call can never be written after this
    // call fails.
    reportText = null;

    // Every section is built before any is appended, so an exception from any builder, such as a
    // failed device query, an XML parse error or a missing colon in the connection string,
    // discards the whole report rather than producing a partial one.
    try {
      header = generate_header(timestamp);
      qpsDetails = generate_qps_details();
      qisDetails = generate_qis_details();
      javaDetails = generate_java_details();
      osDetails = generate_os_details();
      connectionDetails = generate_connection_details();
      deviceDetails = generate_device_details();
      streamDetails = generate_stream_details();
      recordingDetails = generate_recording_details();
      threadDetails = generate_thread_details();
      exceptionString = generate_exception_string();
      logFileEntries = generate_log_file_entries();
    }
    catch(Exception exception) {
      return false;
    }

    // A section is skipped when its builder returned null: recording details while a device
    // responds, and log entries when no log file exists. The header's contents list still names
    // those sections. Each kept section is preceded by a newline.
    StringBuilder sb = new StringBuilder();

    if(header != null) {
      sb.append("\n");
      sb.append(header);
    }

    if(qpsDetails != null) {
      sb.append("\n");
      sb.append(qpsDetails);
    }

    if(qisDetails != null) {
      sb.append("\n");
      sb.append(qisDetails);
    }

    if(javaDetails != null) {
      sb.append("\n");
      sb.append(javaDetails);
    }

    if(osDetails != null) {
      sb.append("\n");
      sb.append(osDetails);
    }

    if(connectionDetails != null) {
      sb.append("\n");
      sb.append(connectionDetails);
    }

    if(deviceDetails != null) {
      sb.append("\n");
      sb.append(deviceDetails);
    }

    if(streamDetails != null) {
      sb.append("\n");
      sb.append(streamDetails);
    }

    if(recordingDetails != null) {
      sb.append("\n");
      sb.append(recordingDetails);
    }

    if(threadDetails != null) {
      sb.append("\n");
      sb.append(threadDetails);
    }

    if(exceptionString != null) {
      sb.append("\n");
      sb.append(exceptionString);
    }

    if(logFileEntries != null) {
      sb.append("\n");
      sb.append(logFileEntries);
    }

    reportText = sb.toString();
    return true;

  }

  /**
   * Produces the title, the timestamp with each underscore turned into a space (for example "a_b"
   * becomes "a b"), and a contents list in the same order in which generate appends the sections.
   */
  private String generate_header(String timestamp) {

    StringBuilder sb = new StringBuilder();

    sb.append("QPS Unexpected Exception Report");
    sb.append("\n");

    sb.append("\n");
    String timestampString = timestamp.replace("_", " ");
    sb.append("Date / Time: ").append(timestampString);
    sb.append("\n");
    sb.append("\n");

    sb.append("Contents");
    sb.append("\n");
    sb.append("QPS Properties\n");
    sb.append("QIS Properties\n");
    sb.append("Java Properties\n");
    sb.append("OS Properties\n");
    sb.append("Connection Properties\n");
    sb.append("Device Properties\n");
    sb.append("Stream Properties\n");
    sb.append("Recording Properties\n");
    sb.append("Thread Details\n");
    sb.append("Exception Stack Trace\n");
    sb.append("Recent Log File Entries\n");

    return sb.toString();

  }

  private String generate_qps_details() {

    StringBuilder sb = new StringBuilder();

    sb.append(sectionHeader("QPS Properties"));
    sb.append("\n");
    sb.append("Version: ").append(AppVersion.getQualifiedAppVersion()).append("\n");
    String appLoc = CommonFiles.getApplicationJarFilePath();
    // Turns "%20" escapes back into spaces and forward slashes into the platform separator, so on
    // Windows "C:/My%20Apps/x.jar" is shown as "C:\My Apps\x.jar".
    appLoc = appLoc.replaceAll("%20", " ");
    appLoc = appLoc.replace("/", System.getProperty("file.separator"));
    sb.append(Utilities.fixedLengthString("App Dir:", valueIndent, false)).append(appLoc).append("\n");
    sb.append(Utilities.fixedLengthString("User Dir:", valueIndent, false)).append(System.getProperty("user.dir")).append("\n");
    sb.append(Utilities.fixedLengthString("User Home:", valueIndent, false)).append(System.getProperty("user.home")).append("\n");
    sb.append(Utilities.fixedLengthString("Java Home:", valueIndent, false)).append(System.getProperty("java.home")).append("\n");
    sb.append(Utilities.fixedLengthString("Java FX:", valueIndent, false)).append(System.getProperty("javafx.runtime.version")).append("\n");
    sb.append(Utilities.fixedLengthString("File Separator:", valueIndent, false)
        + System.getProperty("file.separator") + "\n");

    return sb.toString();

  }

  private String generate_qis_details() {

    StringBuilder sb = new StringBuilder();

    sb.append(sectionHeader("QIS Properties"));

    // Uses the non-blocking server getter: with no server the section holds only its header. The
    // reply is read from cmdStruct.response straight after executeCommand. Only a reply of exactly
    // two lines is used, taking the first line as the version; any other count leaves the section
    // with just its header.
    if(QISManager.getInstance().getQISIOServer() != null) {
      CmdStruct cmdStruct = new CmdStruct("$version");
      QISManager.getInstance().getQISIOServer().executeCommand(cmdStruct);
      List<String> cmdResponse = cmdStruct.response;
      if (cmdResponse.size() == 2) {
        String qisVersion = cmdResponse.get(0);
        sb.append("\n");
        sb.append(Utilities.fixedLengthString("Version:", valueIndent, false) + qisVersion + "\n");
      }
    }

    return sb.toString();

  }

  private String generate_java_details() {

    StringBuilder sb = new StringBuilder();

    sb.append(sectionHeader("Java Properties"));
    sb.append("\n");
    sb.append(Utilities.fixedLengthString("Version:", valueIndent, false)).append(System.getProperty("java.version")).append("\n");
    sb.append(Utilities.fixedLengthString("Vendor:", valueIndent, false)).append(System.getProperty("java.vendor")).append("\n");
    sb.append(Utilities.fixedLengthString("Vendor URL:", valueIndent, false)).append(System.getProperty("java.vendor.url")).append("\n");
    sb.append(Utilities.fixedLengthString("VM Name:", valueIndent, false)).append(System.getProperty("java.vm.vendor")).append("\n");
    sb.append(Utilities.fixedLengthString("VM Specification Name:", valueIndent, false)).append(System.getProperty("java.vm.specification.name")).append("\n");
    sb.append(Utilities.fixedLengthString("VM Specification Vendor:", valueIndent, false)).append(System.getProperty("java.vm.specification.vendor")).append("\n");
    sb.append(Utilities.fixedLengthString("VM Specification Version:", valueIndent, false)).append(System.getProperty("java.vm.specification.version")).append("\n");

    return sb.toString();

  }

  private String generate_os_details() {

    StringBuilder sb = new StringBuilder();

    sb.append(sectionHeader("OS Properties"));
    sb.append("\n");

    // The checks run in the order Windows, macOS, Unix, and the first match sets the label; if
    // none matches, the OS line shows an empty value.
    boolean isWin = OS.isWindows();
    boolean isMac = OS.isMac();
    boolean isLin = OS.isUnix();

    String os = "";

    if(isWin) {
      os = "Windows";
    }
    else if(isMac) {
      os = "macOS";
    }
    else if(isLin) {
      os = "Linux";
    }

    String osName = OS.osName();
    String osArch = OS.osArch();
    String osVersion = OS.osVersion();

    sb.append(Utilities.fixedLengthString("OS:", valueIndent, false)).append(os).append("\n");
    sb.append(Utilities.fixedLengthString("Name:", valueIndent, false)).append(osName).append("\n");
    sb.append(Utilities.fixedLengthString("Architecture:", valueIndent, false)).append(osArch).append("\n");
    sb.append(Utilities.fixedLengthString("Version:", valueIndent, false)).append(osVersion).append("\n");

    // The extra Environment line appears only on Unix-like systems, and only when both the info
    // object and its platform name are non-null.
    if(isLin) {
      OSInfo osInfo = OS.linuxInfo();
      if(osInfo != null) {
        String platformName = osInfo.getPlatformName();
        if(platformName != null) {
          sb.append(Utilities.fixedLengthString("Environment:", valueIndent, false)).append(platformName).append("\n");
        }
      }
    }

    return sb.toString();

  }

  private String generate_connection_details() {

    StringBuilder sb = new StringBuilder();

    sb.append(sectionHeader("Connection Properties"));

    // A null chart window means no chart window is open, so a fixed message replaces the
    // connection details.
    ChartWindowController chartWindowController = (ChartWindowController)Globals.chartWindowClass;
    if(chartWindowController == null) {
      sb.append("\n");
      sb.append("The connection details are not currently available.\n");
      return sb.toString();
    }

    boolean isLive = false;

    VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();

    // The connection counts as live only when a virtual device exists and reports that it is
    // responding.
    if(virtualDevice != null) {
      if(virtualDevice.isDeviceResponding()) {
          isLive = true;
      }
    }

    sb.append("\n");

    if(isLive) {
      // The type is the text before the first colon, so "USB:ABC" gives "USB". A string with no
      // colon makes indexOf return -1 and substring throw, which makes generate return false. When
      // not live, the type is shown as "Recording".
      String connectedDevice = Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice();
      String conType = connectedDevice.substring(0, connectedDevice.indexOf(":"));
      sb.append(Utilities.fixedLengthString("Connection Type:", valueIndent, false)).append(conType);
    }
    else {
      sb.append(Utilities.fixedLengthString("Connection Type:", valueIndent, false)).append("Recording");
    }

    sb.append("\n");

    return sb.toString();

  }

  private String generate_device_details() {

    StringBuilder sb = new StringBuilder();

    sb.append(sectionHeader("Device Properties"));

    List<String[]> deviceInfo;
    List<String[]> fixtureInfo;

    // The non-short-circuit "|" evaluates both helpers even when the first returns null, so both
    // assignments always happen and both identification commands are sent. If either list is null,
    // only the unavailable message is written.
    boolean notReporting = (deviceInfo = deviceInfoLines()) == null
            | (fixtureInfo = fixtureInfoLines()) == null;

    if(notReporting) {
      sb.append("\n");
      sb.append("The device details are not currently available.\n");
      return sb.toString();
    }

    sb.append("\n");

    sb.append("*** Device ***\n");
    sb.append("\n");

    // Each parsed pair becomes one line: the key, padded to the value column, followed by its
    // value.
    for(int i = 0; i < deviceInfo.size(); i++) {
      String[] keyvalue = deviceInfo.get(i);
      String key = keyvalue[0];
      String val = keyvalue[1];
      String keyPadded = Utilities.fixedLengthString(key, valueIndent, false);
      String line = keyPadded + val;
      sb.append(line);
      sb.append("\n");
    }

    sb.append("\n");
    sb.append("*** Fixture ***\n");
    sb.append("\n");

    for(int i = 0; i < fixtureInfo.size(); i++) {
      String[] keyvalue = fixtureInfo.get(i);
      String key = keyvalue[0];
      String val = keyvalue[1];
      String keyPadded = Utilities.fixedLengthString(key, valueIndent, false);
      String line = keyPadded + val;
      sb.append(line);
      sb.append("\n");
    }

    return sb.toString();

  }

  private String generate_stream_details() {

    StringBuilder sb = new StringBuilder();

    sb.append(sectionHeader("Stream Properties"));

    // Null when there is no chart window or device, when the device is not responding, or when the
    // server answers "Header Not Available"; in each case a message replaces the stream details.
    Document xmlDoc = streamTextHeader();

    if(xmlDoc == null) {
      sb.append("\n");
      sb.append("The stream header is not currently available.\n");
      return sb.toString();
    }

    String version = version(xmlDoc);
    String mode = mode(xmlDoc);
    String mainPeriod = mainPeriod(xmlDoc);

    // Both maps are HashMaps, so groups and channel groups appear in hash iteration order rather
    // than in the order of the header.
    Map<Integer, Group> groups = groups(xmlDoc);

    Map<String, ChannelList> channels = channels(xmlDoc);

    sb.append("\n");

    String line;

    line = Utilities.fixedLengthString("Version:", valueIndent, false) + version + "\n";
    sb.append(line);

    line = Utilities.fixedLengthString("Mode:", valueIndent, false) + mode + "\n";
    sb.append(line);

    line = Utilities.fixedLengthString("Main Period:", valueIndent, false) + mainPeriod + "\n";
    sb.append(line);

    sb.append("\n");

    Set<Map.Entry<Integer, Group>> entrySet = groups.entrySet();
    Iterator<Map.Entry<Integer, Group>> it = entrySet.iterator();

    while(it.hasNext()) {

      Map.Entry<Integer, Group> entry = it.next();
      int groupId = entry.getKey();
      Group group = entry.getValue();

      line = Utilities.fixedLengthString("Group Id:", valueIndent, false) + groupId + "\n";
      sb.append(line);

      line = Utilities.fixedLengthString("Sample Rate Base:", valueIndent, false) + group.sampleRateBase + "\n";
      sb.append(line);

      line = Utilities.fixedLengthString("Sample Rate Exponent:", valueIndent, false) + group.sampleRateExponent + "\n";
      sb.append(line);

      line = Utilities.fixedLengthString("Averaging Rate:", valueIndent, false) + group.averagingRate + "\n";
      sb.append(line);

      sb.append("\n");

    }

    Set<Map.Entry<String, ChannelList>> channelEntrySet = channels.entrySet();
    Iterator<Map.Entry<String, ChannelList>> jt = channelEntrySet.iterator();

      // Lists the channels of each group id with a blank line between channels but none after the
      // last, then one blank line closes the group.
      while (jt.hasNext()) {

        Map.Entry<String, ChannelList> entry = jt.next();
        String groupId = entry.getKey();
        ChannelList groupChannels = entry.getValue();

        line = Utilities.fixedLengthString("Channel Group Id:", valueIndent, false) + groupId + "\n";
        sb.append(line);

        for(int i=0; i<groupChannels.channels.size(); i++) {

          Channel channel = groupChannels.channels.get(i);

          line = Utilities.fixedLengthString("Name:", valueIndent, false) + channel.name + "\n";
          sb.append(line);

          line = Utilities.fixedLengthString("Group:", valueIndent, false) + channel.group + "\n";
          sb.append(line);

          line = Utilities.fixedLengthString("Units:", valueIndent, false) + channel.units + "\n";
          sb.append(line);

          line = Utilities.fixedLengthString("Flags:", valueIndent, false) + channel.flags + "\n";
          sb.append(line);

          long maxTValue_long;
          String maxTValue_formatted;

          // A numeric value gets locale grouping, so 1234567 prints as "1,234,567" where commas
          // group digits. A non-numeric or null value makes parseLong throw NumberFormatException,
          // a subclass of IllegalArgumentException, and the raw text is printed instead.
          try{
            maxTValue_long = Long.parseLong(channel.maxTValue);
            maxTValue_formatted = NumberFormat.getIntegerInstance().format(maxTValue_long);
          }
          catch(IllegalArgumentException exception) {
            maxTValue_formatted = channel.maxTValue;
          }

          line = Utilities.fixedLengthString("Max TValue:", valueIndent, false) + maxTValue_formatted + "\n";
          sb.append(line);

          line = Utilities.fixedLengthString("Data Position:", valueIndent, false) + channel.dataPosition + "\n";
          sb.append(line);

          if(i != groupChannels.channels.size()-1) {
            sb.append("\n");
          }

        }

        sb.append("\n");

      }

    return sb.toString();

  }

  private String generate_recording_details() {

    StringBuilder sb = new StringBuilder();

    sb.append(sectionHeader("Recording Properties"));

    ChartWindowController chartWindowController = (ChartWindowController)Globals.chartWindowClass;
    if(chartWindowController == null) {
      sb.append("\n");
      sb.append("The recording details are not currently available.\n");
      return sb.toString();
    }

    VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();

    // Returns null while a device responds, so generate leaves the recording section out entirely;
    // the section is filled only for a recording or a silent device.
    if(virtualDevice != null) {
      if(virtualDevice.isDeviceResponding()) {
        return null;
      }
    }

    // Each helper separately resolves the recording path through the chart window's stream source,
    // and the last four each read the QPS file again. Of these values, only device, fixture,
    // started and stopped fall back to empty strings when null.
    String recordingPath = recordingPath();
    String sizeOnDisk = sizeOnDisk();
    String device = device();
    String fixture = fixture();
    String started = started();
    String stopped = stopped();

    if(device  == null) {
      device = "";
    }

    if(fixture  == null) {
      fixture = "";
    }

    if(started  == null) {
      started = "";
    }

    if(stopped  == null) {
      stopped = "";
    }

    sb.append("\n");

    String line;

    line = Utilities.fixedLengthString("Recording Path:", valueIndent, false) + recordingPath + "\n";
    sb.append(line);

    line = Utilities.fixedLengthString("Size On Disk:", valueIndent, false) + sizeOnDisk + "\n";
    sb.append(line);

    line = Utilities.fixedLengthString("Device:", valueIndent, false) + device + "\n";
    sb.append(line);

    line = Utilities.fixedLengthString("Fixture:", valueIndent, false) + fixture + "\n";
    sb.append(line);

    line = Utilities.fixedLengthString("Started:", valueIndent, false) + started + "\n";
    sb.append(line);

    line = Utilities.fixedLengthString("Stopped:", valueIndent, false) + stopped + "\n";
    sb.append(line);

    sb.append("\n");

    // Each pair is printed as its padded label plus its value; the {"", ""} separator pairs come
    // out as blank lines between sets or channels.
    List<String[]> deviceData = deviceData();
    if(!deviceData.isEmpty()) {
      line = Utilities.fixedLengthString("Device Channels:", valueIndent, false) + "\n";
      sb.append(line);
      for(int i=0; i<deviceData.size(); i++) {
        String[] labels = deviceData.get(i);
        line = labels[0] + labels[1] + "\n";
        sb.append(line);
      }
    }

    List<String[]> sparseData = sparseData();
    if(!sparseData.isEmpty()) {
      line = Utilities.fixedLengthString("Custom Channels:", valueIndent, false) + "\n";
      sb.append(line);
      for(int i=0; i<sparseData.size(); i++) {
        String[] labels = sparseData.get(i);
        line = labels[0] + labels[1] + "\n";
        sb.append(line);
      }
    }

    return sb.toString();

  }

  /**
   * Describes the thread that was handed to the constructor, which need not be the thread building
   * the report.
   */
  private String generate_thread_details() {

    StringBuilder sb = new StringBuilder();

    sb.append(sectionHeader("Thread Details"));

    String name = thread.getName();
    long id = thread.getId();
    String state = thread.getState().toString();
    // A thread that has ended has no group; its report is built after it died.
    ThreadGroup threadGroup = thread.getThreadGroup();
    String group = (threadGroup != null) ? threadGroup.getName() : "";

    sb.append("\n");

    sb.append(Utilities.fixedLengthString("Name:", valueIndent, false) + name + "\n");
    sb.append(Utilities.fixedLengthString("ID:", valueIndent, false) + String.valueOf(id) + "\n");
    sb.append(Utilities.fixedLengthString("State:", valueIndent, false) + state + "\n");
    sb.append(Utilities.fixedLengthString("Group:", valueIndent, false) + group + "\n");

    return sb.toString();

  }

  private String generate_exception_string() {

    StringBuilder sb = new StringBuilder();

    sb.append(sectionHeader("Exception Stack Trace"));

    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    // printStackTrace into a StringWriter captures the same text the console trace would show,
    // including any "Caused by" chain.
    exception.printStackTrace(pw);
    String exceptionString = sw.toString();

    sb.append("\n");

    sb.append(exceptionString);

    return sb.toString();

  }

  /**
   * Returns null when no log file is found, which drops the section from the report.
   */
  private String generate_log_file_entries() {

    StringBuilder sb = new StringBuilder();

    sb.append(sectionHeader("Recent Log File Entries"));
    sb.append("\n");

    File logDir = CommonFiles.getLoggingDirectory();

    // Keeps only directory entries whose names end in ".log".
    File[] dirFiles = logDir.listFiles((File file) -> {
      if (file.getName().endsWith(".log")) {
        return true;
      } else return false;
    });

    List<File> logFiles = Utilities.sortByTimestamp(dirFiles, true);
    if(logFiles.isEmpty()) {
      return null;
    }

    LogFileReader logFileReader = new LogFileReader();

    /* Get the latest log file */
    File latestLogFile = logFiles.getLast();

    /* Read from it and get a list of entries recorded today only. */
    List<String> logFileEntries = logFileReader.logRecordsToday(latestLogFile);
    logFileEntries.forEach(s -> sb.append(s).append("\n"));

    return sb.toString();

  }

  /**
   * Returns null when there is no chart window or device, or when the device is not responding.
   * Otherwise it sends "*idn?" and parses the raw reply lines into key/value pairs.
   */
  private List<String[]> deviceInfoLines() {

    ChartWindowController chartWindowController = (ChartWindowController)Globals.chartWindowClass;
    if(chartWindowController == null) {
      return null;
    }

    VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();
    if(virtualDevice == null) {
      return null;
    }

    if(virtualDevice.isDeviceResponding() == false) {
      return null;
    }

    DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, "*idn?");
    List<String> response = devResObj.rawDeviceResponse;

    return infoLines(response);

  }

  /**
   * Uses the same guards as deviceInfoLines, but sends "fix:idn?" to describe the fixture.
   */
  private List<String[]> fixtureInfoLines() {

    ChartWindowController chartWindowController = (ChartWindowController)Globals.chartWindowClass;
    if(chartWindowController == null) {
      return null;
    }

    VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();
    if(virtualDevice == null) {
      return null;
    }

    if(virtualDevice.isDeviceResponding() == false) {
      return null;
    }

    DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, "fix:idn?");
    List<String> response = devResObj.rawDeviceResponse;

    return infoLines(response);

  }

  /**
   * Splits reply lines into {key, value} pairs. An empty reply gives an empty list, which the
   * device section prints as a heading with no lines.
   */
  private List<String[]> infoLines(List<String> response) {

    List<String[]> lines = new ArrayList<>();

    int numEntries = response.size();
    if(numEntries == 0) {
      return lines;
    }

    for(int i=0; i<numEntries-1; i++) {   // The last response line is not parsed.
      String line = response.get(i);
      // A line containing this text stops parsing. The list returned holds the pairs collected so
      // far plus that whole line as a key with an empty value.
      if(line.contains("Invalid or No Longer Valid")) {
        String[] linePair = new String[]{line, ""};
        lines.add(linePair);
        return lines;
      }
      // Lines with no colon are skipped, as are lines with only whitespace after the colon.
      // "Serial:   1234" becomes {"Serial:", "1234"}: the key keeps the first colon, and the value
      // starts at the first non-space character after it, so any later colons stay in the value.
      int colonIndex = line.indexOf(":");
      if(colonIndex == -1) {
          continue;
      }
      int firstNonWSChar = -1;
      for(int j=colonIndex+1; j<line.length(); j++) {
        char ch = line.charAt(j);
        if(!Character.isWhitespace(ch)) {
          firstNonWSChar = j;
          break;
        }
      }
      if(firstNonWSChar == -1) {
          continue;
      }
      String left = line.substring(0, colonIndex+1);
      String right = line.substring(firstNonWSChar);
      String[] linePair = new String[]{left, right};
      lines.add(linePair);
    }

    return lines;

  }

  private Document streamTextHeader() {

    ChartWindowController chartWindowController = (ChartWindowController)Globals.chartWindowClass;
    if(chartWindowController == null) {
      return null;
    }

    VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();
    if(virtualDevice == null) {
      return null;
    }

    boolean isDeviceResponding = virtualDevice.isDeviceResponding();
    if(isDeviceResponding == false) {
      return null;
    }

    // Uses the blocking getter, unlike the QIS section. The command text is wrapped by the device
    // connection's makeDeviceCmdString before it is sent.
    QISIOServer qisIO = QISManager.getInstance().getQISIOServerBlocking();
    CmdStruct cmd = new CmdStruct(virtualDevice.getDeviceConnection().makeDeviceCmdString("stream text header"));
    qisIO.executeCommand(cmd);
    List<String> response = cmd.response;

    // An empty reply makes get(0) throw, which generate turns into a false result.
    String response0 = response.get(0);
    if(response0.equals("Header Not Available")) {
      return null;
    }

    response.remove(response.size()-1);  // Drop the trailing response line.

    // Reply lines are joined with no separator, so XML split across lines is rebuilt exactly, with
    // no whitespace added between the pieces.
    String xmlString = String.join("", response);
    return convertStringToXml(xmlString);

  }

  private static Document convertStringToXml(String xmlString) {
    //Parser that produces DOM object tree from XML content
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    try {
      // This parser feature makes any input containing a DOCTYPE declaration fail with a
      // SAXException. Every parse or setup failure is rethrown unchecked, and generate catches it.
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      //API to obtain DOM Document instance
      DocumentBuilder builder = dbf.newDocumentBuilder();
      //Parse the content to Document object
      Document doc = builder.parse(new InputSource(new StringReader(xmlString)));
      return doc;
    } catch (ParserConfigurationException | IOException | SAXException exception) {
      throw new RuntimeException(exception);
    }
  }

  /**
   * version and mode return the raw text of the first matching element, or null, which the report
   * prints as "null".
   */
  private String version(Document document) {
    return elementContext(document, "version");
  }

  private String mode(Document document) {
    return elementContext(document, "mode");
  }

  /**
   * The text of the mainPeriod element is handed to TimeUnit, and its formatted form is what the
   * report shows.
   */
  private String mainPeriod(Document document) {
    String mainPeriod = elementContext(document, "mainPeriod");
    TimeUnit tu = new TimeUnit(mainPeriod);
    return tu.formattedTimeUnit();
  }

  /**
   * "//name" matches elements with that name anywhere in the document, and NODE evaluation returns
   * the first match in document order. The result is null when nothing matches, when the match is
   * not an element, or when the expression does not compile.
   */
  private String elementContext(Document document, String elementName) {

    XPath xPath = XPathFactory.newInstance().newXPath();

    try {
      String xPathExpression = "//" + elementName;
      XPathExpression expr = xPath.compile(xPathExpression);
      Node node = (Node) expr.evaluate(document, XPathConstants.NODE);

      if(node == null) {
        return null;
      }

      if(!(node instanceof Element)) {
        return null;
      }

      Element element = (Element) node;
      return element.getTextContent();
    }
    catch(XPathExpressionException exception) {
      return null;
    }

  }

  private Map<Integer, Group> groups(Document document) {

    Map<Integer, Group> groups = new HashMap<>();

    XPath xPath = XPathFactory.newInstance().newXPath();

    try {
      // The absolute path requires the root element to be named header; only the first groups
      // element is read.
      String xPathExpression = "/header/groups";
      XPathExpression expr = xPath.compile(xPathExpression);
      NodeList nodes = (NodeList) expr.evaluate(document, XPathConstants.NODESET);

      if(nodes.getLength() == 0) {
        return groups;
      }

      Node groupsNode = nodes.item(0);
      Element groupsElement = (Element) groupsNode;

      // Every element child of groups is treated as one group; text nodes between groups are
      // passed over by the instanceof check.
      for (Node child = groupsElement.getFirstChild(); child != null; child = child.getNextSibling()) {

        if (child instanceof Element) {

          String groupId = null;
          String sampleRateBase = null;
          String sampleRateExponent = null;
          String averagingRate = null;

          Element groupElement = (Element) child;
          NodeList groupChildren = groupElement.getChildNodes();

          // Unlike the outer loop, every child of a group is cast to Element. A text node there,
          // such as indentation whitespace, throws ClassCastException, and generate then returns
          // false.
          for(int i=0; i<groupChildren.getLength(); i ++) {
            Element element = (Element) groupChildren.item(i);
            String name = element.getNodeName();
            String context = element.getTextContent();
            if(name.equals("groupId")) groupId = context;
            if(name.equals("sampleRateBase")) sampleRateBase = context;
            if(name.equals("sampleRateExponent")) sampleRateExponent = context;
            if(name.equals("averagingRate")) averagingRate = context;
          }

          // groupId must parse as an int; if it is missing, parseInt(null) throws
          // NumberFormatException. A repeated id replaces the earlier group in the map.
          int groupIdInt = Integer.parseInt(groupId);

          Group group = new Group(groupId, sampleRateBase, sampleRateExponent, averagingRate);

          groups.put(groupIdInt, group);

        }

      }

      return groups;

    }
    catch(XPathExpressionException exception) {
      return null;
    }

  }

  private Map<String, ChannelList> channels(Document document) {   // Key is groupId.

    Map<String, ChannelList> groupChannels = new HashMap<>();

    XPath xPath = XPathFactory.newInstance().newXPath();

    try {
      String xPathExpression = "/header/channels";
      XPathExpression expr = xPath.compile(xPathExpression);
      NodeList nodes = (NodeList) expr.evaluate(document, XPathConstants.NODESET);

      int numChannelsNodes = nodes.getLength();

      if(numChannelsNodes == 0) {
        return groupChannels;
      }

      // Both variables live outside the loop. A channel therefore takes the most recent groupId
      // that precedes it in document order, even one from an earlier channels element, and gets
      // null if none has appeared yet.
      String groupId = null;
      ChannelList channels = new ChannelList();

      for(int n=0; n<numChannelsNodes; n++) {

          Node node = nodes.item(n);

          if (node instanceof Element) {

              NodeList nodeChildren = node.getChildNodes();
              for (int j = 0; j < nodeChildren.getLength(); j++) {
                  Node child = nodeChildren.item(j);
                  // As in groups, each child must be an element or the cast throws.
                  Element childElement = (Element) child;
                  String childElementName = childElement.getNodeName();
                  String childElementContext = childElement.getTextContent();
                  if (childElementName.equals("groupId")) {
                      groupId = childElementContext;
                  }
                  if (childElementName.equals("channel")) {

                      String chName = null;
                      String group = null;
                      String units = null;
                      // flags defaults to "" while the other fields default to null, so a channel
                      // without flags prints a blank value instead of "null".
                      String flags = "";
                      String maxTValue = null;
                      String dataPosition = null;

                      NodeList channelChildren = childElement.getChildNodes();

                      for(int i=0; i<channelChildren.getLength(); i ++) {
                        Element element = (Element) channelChildren.item(i);
                        String name = element.getNodeName();
                        String context = element.getTextContent();
                        if(name.equals("name")) chName = context;
                        if(name.equals("group")) group = context;
                        if(name.equals("units")) units = context;
                        if(name.equals("flags")) flags = context;
                        if(name.equals("maxTValue")) maxTValue = context;
                        if(name.equals("dataPosition")) dataPosition = context;
                      }

                      Channel channel = new Channel(groupId, chName, group, units, flags, maxTValue, dataPosition);
                      channels.channels.add(channel);

                  }
              }
          }
        }


      // Regroups the flat list by groupId. Channels keep document order within each group, and a
      // null groupId becomes its own map key.
      for(int i=0; i<channels.channels.size(); i++) {
        Channel channel = channels.channels.get(i);
        ChannelList grpChannels = groupChannels.get(channel.groupId);
        if(grpChannels == null) {
          ChannelList chs = new ChannelList();
          chs.channels.add(channel);
          groupChannels.put(channel.groupId, chs);
        }
        else {
          grpChannels.channels.add(channel);
        }
      }

      return groupChannels;

    }
    catch(XPathExpressionException exception) {
      return null;
    }

  }

  /**
   * Follows chart window, stream source, read/write file source and file set without null checks.
   * A null anywhere throws NullPointerException, which generate turns into false.
   */
  private String recordingPath() {
    ChartWindowController chartWindowController =
            (ChartWindowController)Globals.chartWindowClass;
    StreamSource streamSource = chartWindowController.getStreamSource();
    FileSource fileSource = streamSource.getRwFileSource();
    StreamFileSet streamFileSet = fileSource.fileSet;
    return streamFileSet.fullBaseDir;
  }
  
  private String sizeOnDisk() {
    String recPath = recordingPath();
    File dir = new File(recPath);
    // The byte total of the whole recording directory is formatted by Utilities.readableFileSize
    // with the argument 3.
    long recSizeBytes = Utilities.dirSizeBytes(dir);
    return Utilities.readableFileSize(recSizeBytes, 3);
  }

  /**
   * device, fixture, started and stopped each locate the QPS file in the recording directory and
   * extract a single line; stopped reads the saved line.
   */
  private String device() {
    String recPath = recordingPath();
    File qpsFile = QPSFile.qpsFile(recPath);
    return QPSFile.device(QPSFile.qpsFileDeviceLine(qpsFile));
  }

  private String fixture() {
    String recPath = recordingPath();
    File qpsFile = QPSFile.qpsFile(recPath);
    return QPSFile.fixture(QPSFile.qpsFileFixtureLine(qpsFile));
  }

  private String started() {
    String recPath = recordingPath();
    File qpsFile = QPSFile.qpsFile(recPath);
    return QPSFile.started(QPSFile.qpsFileStartedLine(qpsFile));
  }

  private String stopped() {
    String recPath = recordingPath();
    File qpsFile = QPSFile.qpsFile(recPath);
    return QPSFile.saved(QPSFile.qpsFileSavedLine(qpsFile));
  }

  private List<String[]> deviceData() {
    
    List<String[]> infoLabels = new ArrayList<>();

    ChartWindowController chartWindowController =
            (ChartWindowController)Globals.chartWindowClass;
    StreamSource streamSource = chartWindowController.getStreamSource();
    FileSource fileSource = streamSource.getRwFileSource();
    StreamFileSet fileSet = fileSource.fileSet;

    List<IndexedFileSet> indexedFileSets = fileSet.getIndexedFileSets();
    for(int i=0; i<indexedFileSets.size(); i++) {
      
      IndexedFileSet indexedFileSet = indexedFileSets.get(i);
      // Skips sparse sets; these are reported by sparseData instead.
      boolean isSparseDataSet = indexedFileSet.isSparseDataSet();
      if(isSparseDataSet) {
        continue;
      }

      String indexFileName = indexedFileSet.getIndexFileName();    
      StreamFileIndex streamFileIndex = indexedFileSet.getStreamFileIndex();
      String dirPath = streamFileIndex.directoryPath;
      // The data directory is named after the index file and sits in the index's directoryPath.
      // Its entry count is reported as the number of channels, and a missing directory makes
      // listFiles return null, so reading its length throws.
      File dir = new File(dirPath + File.separator + indexFileName);
      int deviceGroupId = streamFileIndex.getGroupId();
      File[] dataFiles = dir.listFiles();
      int numChannels = dataFiles.length;
      long dataDirSizeBytes = Utilities.dirSizeBytes(dir);
      String readableFileSize = Utilities.readableFileSize(dataDirSizeBytes, 3);
      // The boxed count goes to NumberFormat.format(Object), which accepts any Number; a null
      // value would make it throw IllegalArgumentException.
      Long numRecords = streamFileIndex.getNoRecords();
      long firstRecNo = streamFileIndex.getFirstRecordNumber();
      long lastRecNo = streamFileIndex.getLastRecordNumber();
                          
      String[] devGroupLabels = new String[]{
        Utilities.fixedLengthString("Device Group Id:", valueIndent, false),
        String.valueOf(deviceGroupId)};
      infoLabels.add(devGroupLabels);

      String[] numChsLabels = new String[]{
        Utilities.fixedLengthString("Number Of Channels:", valueIndent, false),
        String.valueOf(numChannels)};
      infoLabels.add(numChsLabels);
      
      String[] sizeLabels = new String[]{
        Utilities.fixedLengthString("Size On Disk:", valueIndent, false),
        String.valueOf(readableFileSize)};
      infoLabels.add(sizeLabels);

      String[] noRecsLabels = new String[]{
        Utilities.fixedLengthString("Number Of Records:", valueIndent, false),
        NumberFormat.getIntegerInstance().format(numRecords)};
      infoLabels.add(noRecsLabels);

      String[] firstRecNoLabels = new String[]{
        Utilities.fixedLengthString("First Record Number:", valueIndent, false),
        NumberFormat.getIntegerInstance().format(firstRecNo)};
      infoLabels.add(firstRecNoLabels);

      String[] lastRecNoLabels = new String[]{
        Utilities.fixedLengthString("Last Record Number:", valueIndent, false),
        NumberFormat.getIntegerInstance().format(lastRecNo)};
      infoLabels.add(lastRecNoLabels);

      // A blank separator follows each non-sparse set unless it is the last set overall. The index
      // compared here counts sparse sets too.
      if(i != indexedFileSets.size()-1) {
        infoLabels.add(new String[]{"", ""});
      }

    }
    
    return infoLabels;
    
  }
  
  private List<String[]> sparseData() {
    
    List<String[]> infoLabels = new ArrayList<>();
    
    ChartWindowController chartWindowController =
            (ChartWindowController)Globals.chartWindowClass;
    StreamSource streamSource = chartWindowController.getStreamSource();
    FileSource fileSource = streamSource.getRwFileSource();
    StreamFileSet fileSet = fileSource.fileSet;

    List<IndexedFileSet> indexedFileSets = fileSet.getIndexedFileSets();
    for(int i=0; i<indexedFileSets.size(); i++) {
            
      IndexedFileSet indexedFileSet = indexedFileSets.get(i);
      boolean isSparseDataSet = indexedFileSet.isSparseDataSet();
      if(!isSparseDataSet) {
        continue;
      }
      
      String indexFileName = indexedFileSet.getIndexFileName();
      StreamFileIndex streamFileIndex = indexedFileSet.getStreamFileIndex();
      String dirPath = streamFileIndex.directoryPath;
      File dir = new File(dirPath + File.separator + indexFileName);
      // A missing directory gives null and an empty one gives zero files; both cases skip the set.
      File[] dataFiles = dir.listFiles();
      int numChannels = 0;
      if(dataFiles != null) {
        numChannels = dataFiles.length;
      }
      if(numChannels == 0) {
        continue;
      }

      RecordingMetaData rmd = streamFileIndex.getRecordingMetaData();
      List<ChannelRecord> channelRecords = rmd.channelRecords;

      // The j-th file returned by listFiles is paired with the j-th channel record, so the record
      // list must be at least as long as the file array.
      for(int j=0; j<numChannels; j++) {
        File dataFile = dataFiles[j];
        long fileSizeBytes = dataFile.length();
        String readableFileSize = Utilities.readableFileSize(fileSizeBytes, 3);
        // For example, a 176-byte file gives (176 - 16) / 16 = 10 records, and a 16-byte file
        // gives 0.
        long numRecords = (fileSizeBytes - 16) / 16;   // A 16-byte lead-in, then 16 bytes per record.
        ChannelRecord channelRecord = channelRecords.get(j);
        String group = channelRecord.getGroup();
        String channel = channelRecord.getChannel();
        
        String[] cirLabels = new String[]{
          Utilities.fixedLengthString("Channel:", valueIndent, false), 
          group + " ~ " + channel};
        infoLabels.add(cirLabels);

        String[] sizeLabels = new String[]{
          Utilities.fixedLengthString("Size On Disk:", valueIndent, false), 
          readableFileSize};
        infoLabels.add(sizeLabels);

        String[] noRecsLabels = new String[]{
          Utilities.fixedLengthString("Number of Records:", valueIndent, false), 
          NumberFormat.getIntegerInstance().format(numRecords)};
        infoLabels.add(noRecsLabels);

        if(j != numChannels-1) {
          infoLabels.add(new String[]{"", ""});
        }

      }

    }
                  
    return infoLabels;
    
  }
  
  /**
   * Returns false without touching the disk unless generate has succeeded and a report file has
   * been set.
   */
  public boolean write() {
      
    if(reportText  == null) {
      return false;
    }

    if(reportFile  == null) {
      return false;
    }

    try {
      // FileWriter replaces any existing file content and uses the platform's default charset; an
      // IOException from opening, writing or closing makes the method return false.
      BufferedWriter writer = new BufferedWriter(new FileWriter(reportFile));
      writer.write(reportText);
      writer.close();
    } 
    catch (IOException exception) {
      return false;
    }

    return true;

  }


  /**
   * Produces three lines: a rule of dashLength dashes, the title, and another rule, each ending in
   * a newline.
   */
  private String sectionHeader(String title) {

    StringBuilder sb = new StringBuilder();

    sb.append(Utilities.filledString('-', dashLength));
    sb.append("\n");
    sb.append(title);
    sb.append("\n");
    sb.append(Utilities.filledString('-', dashLength));
    sb.append("\n");

    return sb.toString();

  }

  /**
   * Holds the raw text of one group from the stream header; groupId is also used as the int key in
   * the groups map.
   */
  class Group {
    public String groupId;
    public String sampleRateBase;
    public String sampleRateExponent;
    public String averagingRate;
    public Group(String groupId, String sampleRateBase, String sampleRateExponent, String averagingRate) {
      this.groupId = groupId;
      this.sampleRateBase = sampleRateBase;
      this.sampleRateExponent = sampleRateExponent;
      this.averagingRate = averagingRate;
    }
  }

  /**
   * Holds the raw text of one channel entry from the stream header, with groupId taken from the
   * nearest preceding groupId element.
   */
  class Channel {
    public String groupId;  /* This is the group id for the channel. */
    public String name;     /* This is the name of the channel. */
    public String group;    /* This is the group name of the channel. */
    public String units;
    public String flags;
    public String maxTValue;
    public String dataPosition;
    public Channel(String groupId, String name, String group, String units, String flags, String maxTValue, String dataPosition) {
      this.groupId = groupId;
      this.name = name;
      this.group = group;
      this.units = units;
      this.flags = flags;
      this.maxTValue = maxTValue;
      this.dataPosition = dataPosition;
    }
  }

  /**
   * Holds a mutable list that starts empty; channels() appends to it while parsing and regrouping.
   */
  class ChannelList {   /* For a single group id. */
    public List<Channel> channels;
    public ChannelList() {
      this.channels = new ArrayList<>();
    }
  }

}
