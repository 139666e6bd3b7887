package application;

import Channels.ChannelInfoRecord;

import csvUtils.CSVIOif;
import csvUtils.CSVOptions;

import dataSource.GroupedSourceDataBufferLists;
import dataSource.SaveDataStruct;
import dataSource.StreamSourceView;
import dataSource.buffers.SourceDataBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataCSVAllExporter extends DataCSVExporter implements Runnable,CSVIOif
{


  public DataCSVAllExporter(StreamSourceView dataView, SaveDataStruct saveDataStruct, CSVOptions csvOptions)
  {
    super(dataView, saveDataStruct, csvOptions);
    // initialise runs after the base constructor has set its fields, and it builds the header
    // through createHeaderString.
    initialise();
  }

  @Override
  protected void initialise()
  {
    super.initialise();
  }

  // Create column headers comprised of: Name, Sensor Group, Units
  // Data columns are arranged according to: Sensor Group, Name, Units
  @Override
  protected void createHeaderString()
  {
    this.channelColumnIndices = new HashMap<>();
    int channelColumnIndex = 0;

    // A LinkedHashMap keeps groups in the order they first appear. That order fixes both the
    // header and the column indices used by getLineData.
    Map <Integer, ArrayList<ChannelInfoRecord>> groupSortedCIRs = new LinkedHashMap<>();
    for (int i = 0; i < this.saveDataStruct.deviceChannelsRef.size(); i++)
    {
      ChannelInfoRecord cir = this.saveDataStruct.deviceChannelsRef.get(i);
      final int deviceGroupId = cir.getDeviceGroupId();
      ArrayList<ChannelInfoRecord> groupList = groupSortedCIRs.get(deviceGroupId);
      if(groupList == null)
      {
        ArrayList<ChannelInfoRecord> newList = new ArrayList<>();
        newList.add(cir);
        groupSortedCIRs.put(deviceGroupId, newList);
      }
      else
      {
        groupList.add(cir);
      }
    }

    // Create the header string
    StringBuilder sb = new StringBuilder();
    String timeUnit = this.timeDivisorUnitPair.getQ().toString();
    sb.append("Time ").append(timeUnit);
    for (var entry: groupSortedCIRs.entrySet())
    {
      ArrayList<ChannelInfoRecord> groupCIRs = entry.getValue();
      // Append header for each channel in the given group
      for (ChannelInfoRecord cir : groupCIRs)
      {
        sb.append(this.csvOptions.getDelimiter());
        final String name = cir.name.trim();
        final String group = cir.getGroup().trim();
        final String units = cir.getUnits().trim();
        sb.append(cir.name);
        // Status channels leave the group name out of their header.
        if (!name.equals("Status"))
        {
          sb.append(" ").append(group);
        }
        // Units of "NA" are left out of the header.
        if(! "NA".equals(units))
        {
          sb.append(" ").append(units);
        }
        // Column indices count only channel columns, from 0 upwards. The time column and
        // annotation columns are not included.
        this.channelColumnIndices.put(cir, channelColumnIndex++);
      }
    }
    // The annotation headers appear only when annotations exist. This matches getLineAnnotations,
    // which adds columns under the same condition.
    if(this.sortedAnnotations != null)
    {
      sb.append(this.csvOptions.getDelimiter());
      sb.append("Annotation Type");
      sb.append(this.csvOptions.getDelimiter());
      sb.append("Annotation Text");
    }
    this.headerString = sb.toString();
  }

  /**
   * Builds a record string
   */
  @Override
  protected void getLineData(GroupedSourceDataBufferLists groupedSourceDataBufferLists,
                    int[] groupedDataIndex,
                    boolean[] groupedDataUsed,
                    int dataFields, StringBuilder sb, long thisRecordNo, long timeStamp_nS,
                    String delimiter, int valuePrecision, boolean showHostTime)
  {
    final int numberCIRColumns = this.channelColumnIndices.size();
    String[] cirChannels = new String[numberCIRColumns];
    int groupIdx = 0;
    int c = 0;
    String timeStamp_Str;
    if (showHostTime)
    {
      timeStamp_Str = this.getHostTime(timeStamp_nS);
    } else
    {
      final int timeDivisor = this.timeDivisorUnitPair.getP();
      // Integer division truncates. For example, 1_500 nS with a divisor of 1_000 prints as 1.
      long timeStamp = timeStamp_nS / timeDivisor;
      timeStamp_Str = String.valueOf(timeStamp);
    }
    sb.append(timeStamp_Str);

    // initialise to 0 for group 0.
    List<SourceDataBuffer> bufferList = groupedSourceDataBufferLists.get(0).bufferList;

    for (int i = 0; i < dataFields; i++) // for each channel that is required for saving.
    {
      if (bufferList == null && groupIdx >= groupedSourceDataBufferLists.size()) // no channels in this group to save at this record point.
      {
        c++;
        continue;
      }

      // When this group's buffer list is used up, the loop moves on to the next group and starts
      // again at channel 0. Once past the last group the list becomes null, so every remaining
      // field is skipped.
      while ((bufferList == null || c >= bufferList.size()) && groupIdx < groupedSourceDataBufferLists.size()) // No more channels in this buffer list.
      {
        c = 0;
        groupIdx++;

        if (groupIdx < groupedSourceDataBufferLists.size())
        {
          bufferList = groupedSourceDataBufferLists.get(groupIdx).bufferList;
        } else
        {
          bufferList = null;
        }
      }

      if (bufferList == null || c >= bufferList.size()) // no channels in this group to save at this record point.
      {
        c++;
        continue;
      }

      // Only a strictly greater index ends the list. An index equal to the element count still
      // reaches the check below and writes infinity.
      if (groupedDataIndex[groupIdx] > bufferList.get(c).getNumberElements()) // no further data in this list.
      {
        // Group 0 running out stops the whole line, so every column still unfilled stays empty in
        // the output.
        if (groupIdx == 0) { bufferList = null; break; } // compressed file smaller than data size can be only 1 group. Avoid excessive zeros.
        c++;
        continue;
      }

      String cirValue;

      // A channel only has a sample when the stream time is a whole multiple of its period. For
      // example, with a 10 nS period, 20 nS has a value but 25 nS gets the infinity placeholder.
      if (timeStamp_nS % bufferList.get(c).getTimePerCount_nS() == 0) // only add data when required
      {
        groupedDataUsed[groupIdx] = true;

        if (bufferList.get(c).getNumberElements() <= groupedDataIndex[groupIdx])
        {
          cirValue = CSVIOif.toCSVStringStatic(Double.POSITIVE_INFINITY, 0);
        }
        else
        {
          // get data item at given index.
          cirValue = CSVIOif.toCSVStringStatic(bufferList.get(c).getValueAsDouble(groupedDataIndex[groupIdx]), valuePrecision);
        }
      }
      else
      {
        cirValue = CSVIOif.toCSVStringStatic(Double.POSITIVE_INFINITY, 0);
      }

      ChannelInfoRecord cir = bufferList.get(c).getChanelDefinition();
      // The cell goes to the column recorded in the header, not to its loop position. Channels not
      // yet seen throw here when their map lookup returns null.
      int cirColumnIndex = this.channelColumnIndices.get(cir);
      cirChannels[cirColumnIndex] = cirValue;
      c++;

    }
    // This delimiter separates the time column from the first channel. After that, delimiters go
    // only between channels, so nothing trails the last one.
    sb.append(delimiter); // first group delimiter.

    for(int i = 0; i < cirChannels.length; i++) {
      // sequentially add every cir value. This process guarantees correct column placement.
      String cirChannel = cirChannels[i];
      sb.append(cirChannel == null ? "" : cirChannel);
      // Add delimiter between channels.
      if (i != cirChannels.length - 1) {
        sb.append(delimiter);
      }
    }
  }

} // class end
