/*
 * Builds comma-separated statistics text (min, max, mean and RMS per channel) from a stream
 * source. It sends a stats-flagged ReadRequestBlock to a view and blocks on a reply queue for the
 * GroupedSourceDataBufferLists result. getStatsGrid cuts the dataset into segments at sorted
 * annotation start records and emits one row per segment, with the annotation text in a leading
 * column. getCustomStatsRange does one read over a given range. getStatsForGivenTime lays out the
 * columns for both, and headerRows supplies the header and unit rows when there are no
 * annotations; every row ends with CRLF.
 */
package externalInterface;

import Channels.ChannelInfoRecord;

import annotations.Annotation;
import annotations.Annotations;

import com.elsano.qc.utils.ScalableUnits;

import dataSource.BufferDataStats;
import dataSource.BufferDataStatsFull;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.StreamSource;
import dataSource.StreamSourceView;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import utils.DebugUtil;

public class EIStats {

  public EIStats() {
  }

  /**
   * Returns the grid as one string: header row, units row, then data rows. The annotation list is
   * fetched sorted, and the segment bounds below rely on that order.
   */
  public String getStatsGrid(StreamSource streamSource, Annotations annotations, long datasetStartRecNo, long datasetEndRecNo) {
    String retVal = new String();
    String delim = ",";
    String lineTerminator = "\r\n";

    // One queue serves every read in this call; each readData is followed by a blocking take
    // before the next request is sent, so one reply is consumed per request.
    LinkedBlockingQueue<GroupedSourceDataBufferLists> readReplyQ = new LinkedBlockingQueue<GroupedSourceDataBufferLists>();
    StreamSourceView dataView = streamSource.createView(0);

    DeviceChannels deviceChannels = streamSource.getDeviceChannels();

    List<Annotation> myAnnotations = annotations.getSortedAnnotationList(false);
    int numberOfAnnotations = myAnnotations.size();

    // With no annotations the whole dataset is one segment. If this read's error code is not Ok,
    // control falls through to the loop, which runs zero times, and an empty string is returned.
    if (numberOfAnnotations == 0) {
      //There are no markers so just get the stats for the whole capture
      long recLength = datasetEndRecNo - datasetStartRecNo;
      int buffSize = 1024;
      // zoom is the record count divided by the 1024-point buffer size, so buffSize times zoom
      // spans the range; e.g. 10240 records give zoom 10.0.
      double zoom = (double) recLength / (double) buffSize;
      BufferDataStats[] bufferDataStats = BufferDataStats.makeArrayBufferDataStatsFull(deviceChannels.size());
      ReadRequestBlock rrb = new ReadRequestBlock(readReplyQ, buffSize, zoom, deviceChannels, datasetStartRecNo, -1, bufferDataStats, -1, -1, null);
      rrb.statsFlag = true;

      dataView.readData(rrb);

      GroupedSourceDataBufferLists dataBufferGroupList = null;

      try {
        dataBufferGroupList = readReplyQ.take();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      if (dataBufferGroupList.errorCode == SourceDataBufferListErrorCode.Ok) {
        ArrayList<String> currentAnnotaionStats = new ArrayList<String>();

        ArrayList<String> headerRows = headerRows(dataBufferGroupList);

        currentAnnotaionStats.addAll(headerRows);
        // The extra leading column is labelled Text in the header row and NA in the units row,
        // matching the title column of the annotated layout.
        currentAnnotaionStats.set(0, "Text" + delim + currentAnnotaionStats.get(0));
        currentAnnotaionStats.set(1, "NA" + delim + currentAnnotaionStats.get(1));

        for (String s : currentAnnotaionStats) {
          retVal += s;
        }

        SourceDataBufferList dataBufferList = dataBufferGroupList.getGroupedList()[0];
        // Times use the first buffer of the first group; e.g. record 2000 at 10 uS per count gives
        // 20000 uS.
        long dt_uS = dataBufferList.bufferList.get(0).getTimePerCount_uS();

        long startTime = datasetStartRecNo * dt_uS;
        long endTime = datasetEndRecNo * dt_uS;
        String startTimeStr = String.valueOf(startTime);
        String endTimeStr = String.valueOf(endTime);

        // The closing row has an empty text cell, the dataset start and end times, then one empty
        // cell per column of the unprefixed header row, since tokens is split from headerRows and
        // not from the prefixed copy.
        StringBuilder statEndRow = new StringBuilder("");
        statEndRow.append("").append(delim);
        statEndRow.append(startTimeStr).append(delim);
        statEndRow.append(endTimeStr).append(delim);
        String headerRow = headerRows.get(0);
        String[] tokens = headerRow.split(delim);

        for (int i = 0; i < tokens.length; i++) {
          statEndRow.append("");

          if (i != tokens.length - 1) {
            statEndRow.append(delim);
          }
        }
        statEndRow.append(lineTerminator);
        retVal += statEndRow;
        return retVal;
      }
    }

    // includeHeaders stays true until the first segment whose read succeeds, so only that segment
    // carries the header and units rows.
    boolean includeHeaders = true;
    // Collects the texts of annotations whose segment is empty, so they can be prefixed to the
    // title of the next row that is written.
    String multiAnnotationSameTimeTitle = "";

    for (int i = 0; i < numberOfAnnotations; i++) {
      ArrayList<String> currentAnnotaionStats = new ArrayList<String>();
      long reqStartRecNumber = myAnnotations.get(i).getStartRecordNumber();
      long reqEndRecordNumber;
      long recLength;

      // A segment runs from this annotation's start to one record before the next annotation's
      // start, or to the dataset end for the last one; e.g. starts 100 and 500 give 100..499 and
      // recLength 399.
      if (i < numberOfAnnotations - 1) {
        reqEndRecordNumber = myAnnotations.get(i + 1).getStartRecordNumber() - 1;
        recLength = reqEndRecordNumber - reqStartRecNumber;
      } else {
        reqEndRecordNumber = datasetEndRecNo;
        recLength = reqEndRecordNumber - reqStartRecNumber;
      }

      // recLength is zero or negative when the next annotation starts at this record or the one
      // after. Such a segment is not read, and its text is carried forward, followed by four
      // spaces.
      if (recLength <= 0) {
        String annotationText = myAnnotations.get(i).getText().toString();

        // Drops the first and last characters of the text's string form and turns commas into
        // spaces so the title stays in one CSV cell.
        annotationText = annotationText.substring(1, annotationText.length() - 1);
        annotationText = annotationText.replace(",", " ");
        multiAnnotationSameTimeTitle += annotationText + "    ";
        continue;
      }

      int buffSize = 1024;
      double zoom = (double) recLength / (double) buffSize;
      BufferDataStats[] bufferDataStats = BufferDataStats.makeArrayBufferDataStatsFull(deviceChannels.size());
      ReadRequestBlock rrb = new ReadRequestBlock(readReplyQ, buffSize, zoom, deviceChannels, reqStartRecNumber, -1, bufferDataStats, -1, -1, null);
      rrb.statsFlag = true;

      dataView.readData(rrb);
      GroupedSourceDataBufferLists dataBufferList = null;

      try {
        dataBufferList = readReplyQ.take();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      // A reply that is not Ok writes no row for this segment and leaves includeHeaders and any
      // pending titles unchanged.
      if (dataBufferList.errorCode == SourceDataBufferListErrorCode.Ok) {
        currentAnnotaionStats.addAll(getStatsForGivenTime(reqStartRecNumber, reqEndRecordNumber, dataBufferList, includeHeaders));

        String annotationText = myAnnotations.get(i).getText().toString();
        annotationText = annotationText.substring(1, annotationText.length() - 1);
        annotationText = annotationText.replace(",", " ");
        annotationText = multiAnnotationSameTimeTitle + annotationText;
        multiAnnotationSameTimeTitle = "";

        // With headers the list is header, units, data, so the title goes on index 2; without
        // headers the data row is index 0.
        if (includeHeaders) {
          currentAnnotaionStats.set(0, "Text" + delim + currentAnnotaionStats.get(0));
          currentAnnotaionStats.set(1, "NA" + delim + currentAnnotaionStats.get(1));
          currentAnnotaionStats.set(2, annotationText + delim + currentAnnotaionStats.get(2));
        } else {
          currentAnnotaionStats.set(0, annotationText + delim + currentAnnotaionStats.get(0));
        }
        includeHeaders = false;

        for (String s : currentAnnotaionStats) {
          retVal += s;
        }
      }
    }
    return retVal;
  }

  //this is the external interface for getting the custom stats range
  public String getCustomStatsRange(StreamSource streamSource, String cmdString, long startTimeUs, long startRecNo, long len) {
    String retVal = new String();
    LinkedBlockingQueue<GroupedSourceDataBufferLists> readReplyQ = new LinkedBlockingQueue<GroupedSourceDataBufferLists>();
    StreamSourceView dataView = streamSource.createView(0);

    DebugUtil.devDebugMsgln("Start :" + startTimeUs + "  End len : " + len);

    DeviceChannels deviceChannels = streamSource.getDeviceChannels();
    BufferDataStats[] bufferDataStats = BufferDataStats.makeArrayBufferDataStatsFull(deviceChannels.size());
    int buffSize = 1024;
    // Same scaling as in getStatsGrid: e.g. len 2048 over 1024 points gives zoomLevel 2.0.
    double zoomLevel = (double) len / (double) buffSize;

    DebugUtil.devDebugMsgln("len = " + len + "buffSize = " + buffSize + "zoomLevel = " + zoomLevel + "   buff*Zoom = " + (buffSize * zoomLevel));

    ReadRequestBlock rrb = new ReadRequestBlock(readReplyQ, buffSize, zoomLevel, deviceChannels, startRecNo, -1, bufferDataStats, -1, -1, null);
    rrb.statsFlag = true;

    dataView.readData(rrb);

    GroupedSourceDataBufferLists dataBufferGroupList = null;

    try {
      dataBufferGroupList = readReplyQ.take();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    int groupIndex = 0;
    long startTime_nS = System.nanoTime();
    DebugUtil.devDebugMsgln("readReplyQ.take() took : " + ((startTime_nS - System.nanoTime()) / 1e9));

    // An empty first buffer list leaves nothing to format; the error code tells no data, dummy
    // data and any other code apart.
    if (dataBufferGroupList.get(groupIndex).bufferList.size() == 0) {
      if (dataBufferGroupList.errorCode == SourceDataBufferListErrorCode.NoDataForRange) {
        return "Fail: Command did not process correctly\r\nZero data recieved";
      } else if (dataBufferGroupList.errorCode == SourceDataBufferListErrorCode.DummyData) {
        return "Fail: Command did not process correctly\r\nBad read";
      } else {
        return "Fail: Command did not process correctly\r\nTermination code received";
      }
    }

    // The Start and End columns come from the first returned buffer's record range, not from
    // startRecNo and len.
    SourceDataBuffer bufferList = dataBufferGroupList.get(0).bufferList.get(0);
    ArrayList<String> returnedStats = getStatsForGivenTime(bufferList.getStartRecNumber(), bufferList.getEndRecNumber(), dataBufferGroupList, true);

    for (String s : returnedStats) {
      retVal += s;
    }
    return retVal;
  }

  /**
   * Formats an already-read reply with headers. Its first group must hold at least one buffer,
   * since both the record range and the times come from that buffer.
   */
  public String getCustomStatsRange(GroupedSourceDataBufferLists dataBufferGroupList) {
    SourceDataBuffer bufferList = dataBufferGroupList.get(0).bufferList.get(0);
    ArrayList<String> returnedStats = getStatsForGivenTime(bufferList.getStartRecNumber(), bufferList.getEndRecNumber(), dataBufferGroupList, true);
    String retVal = new String();
    for (String s : returnedStats) {
      retVal += s;
    }
    return retVal;
  }

  /**
   * Builds up to three rows: headers and units only when includeHeaders is set, then the data row.
   * Each group adds Start and End columns, then Min, Max, Mean and RMS for each channel except one
   * whose name and group are both status.
   */
  private ArrayList<String> getStatsForGivenTime(long reqStartRecNumber, long reqEndRecordNumber, GroupedSourceDataBufferLists dataBufferGroupList, boolean includeHeaders) {
    String delim = ",";
    String lineTerminator = "\r\n";

    StringBuffer sb = new StringBuffer();
    StringBuffer headers = new StringBuffer();
    StringBuffer unitHeaders = new StringBuffer();
    for (SourceDataBufferList dataBufferList : dataBufferGroupList.getGroupedList()) {
      headers.append("Start" + delim + "End" + delim);
      unitHeaders.append("uS" + delim + "uS" + delim);

      int i = 0;
      // Start and End are the record numbers times this group's first buffer time per count, so
      // every group needs a non-empty buffer list.
      sb.append((reqStartRecNumber * dataBufferList.bufferList.get(i).getTimePerCount_uS()) + delim
          + (reqEndRecordNumber * dataBufferList.bufferList.get(i).getTimePerCount_uS()) + delim);

      for (; i < dataBufferList.size(); i++) {
        SourceDataBuffer sdb = dataBufferList.bufferList.get(i);
        ChannelInfoRecord cir = sdb.getChanelDefinition();

        String name = cir.name;
        String group = cir.getGroup();
        ScalableUnits units = cir.getScalableUnits();
        String modifier = units.getInitialUnitsModifier();
        String unitBase = units.getUnitsBase();

        BufferDataStatsFull statsProp = (BufferDataStatsFull) sdb.bufferDataStats;

        if (name.equalsIgnoreCase("status") && group.equalsIgnoreCase("status")) {
          continue;
        }
        double spMin = statsProp.min;
        double spMeasuredDataMax = statsProp.getMeasuredDataMax();

        // Infinite min or max values print as NaN, and a min equal to Double.MAX_VALUE prints as
        // 0.0.
        spMin = Double.isInfinite(spMin) ? Double.NaN : spMin;
        spMeasuredDataMax = Double.isInfinite(spMeasuredDataMax) ? Double.NaN : spMeasuredDataMax;
        spMin = spMin == Double.MAX_VALUE ? 0.0 : spMin;

        headers.append(group + " " + name + " " + "Min" + delim + group + " " + name + " " + "Max" + delim + group + " " + name + " " + "Mean" + delim + group + " " + name + " " + "RMS" + delim);
        // Each unit cell is the units modifier followed by the unit base, repeated for the four
        // stat columns.
        unitHeaders.append(modifier + unitBase + delim + modifier + unitBase + delim + modifier + unitBase + delim + modifier + unitBase + delim);

        double spMean = statsProp.getMean();
        double spRMS = statsProp.getRMS();

        sb.append(spMin + delim + spMeasuredDataMax + delim + spMean + delim + spRMS + delim);
      }
    }

    // Every piece appended above ends with the delimiter, so one trailing delimiter is cut from
    // each row; this needs at least one group so no builder is empty.
    sb.setLength(sb.length() - delim.length());
    headers.setLength(headers.length() - delim.length());
    unitHeaders.setLength(unitHeaders.length() - delim.length());
    ArrayList<String> retVal = new ArrayList<String>();

    if (includeHeaders) {
      retVal.add(headers.toString() + lineTerminator);
      retVal.add(unitHeaders.toString() + lineTerminator);
    }
    retVal.add(sb.toString() + lineTerminator);

    return retVal;
  }

  /**
   * Produces the same header and units rows as getStatsForGivenTime, but for every channel,
   * including a status channel, because there is no name filter here.
   */
  private ArrayList<String> headerRows(GroupedSourceDataBufferLists dataBufferGroupList) {
    StringBuilder headers = new StringBuilder();
    StringBuilder unitHeaders = new StringBuilder();
    String delim = ",";
    String lineTerminator = "\r\n";

    for (int i = 0; i < dataBufferGroupList.getGroupedList().length; i++) {
      SourceDataBufferList dataBufferList = dataBufferGroupList.get(i);
      headers.append("Start" + delim + "End" + delim);
      unitHeaders.append("uS" + delim + "uS" + delim);

      for (int j = 0; j < dataBufferList.size(); j++) {

        SourceDataBuffer sdb = dataBufferList.bufferList.get(j);
        ChannelInfoRecord cir = sdb.getChanelDefinition();
        String name = cir.name;
        String group = cir.getGroup();
        ScalableUnits units = cir.getScalableUnits();
        String modifier = units.getInitialUnitsModifier();
        String unitBase = units.getUnitsBase();

        headers.append(group + " " + name + " " + "Min" + delim +
            group + " " + name + " " + "Max" + delim +
            group + " " + name + " " + "Mean" + delim +
            group + " " + name + " " + "RMS" + delim);
        unitHeaders.append(modifier + unitBase + delim + modifier + unitBase + delim +
            modifier + unitBase + delim + modifier + unitBase + delim);
      }
    }
    headers.setLength(headers.length() - delim.length());
    unitHeaders.setLength(unitHeaders.length() - delim.length());
    ArrayList<String> headerRows = new ArrayList<String>();
    headerRows.add(headers.toString() + lineTerminator);
    headerRows.add(unitHeaders.toString() + lineTerminator);

    return headerRows;
  }
}
