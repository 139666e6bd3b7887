package application;

import Channels.ChannelInfoRecord;

import com.elsano.qc.utils.UnitConverter;

import csvUtils.CSVIOif;
import csvUtils.CSVOptions;

import dataSource.GroupedSourceDataBufferLists;
import dataSource.SaveDataStruct;
import dataSource.StreamSourceView;
import dataSource.buffers.SourceDataBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * created when we need to export selected data columns to CSV, contains code to do so
 */
public class DataCSVSelectionExporter extends DataCSVExporter implements Runnable, CSVIOif
{
    /**
     * Keys are "group:name" in lower case, so matching a channel against the selection ignores
     * case in both parts.
     */
    private Set<String> channelsToExport;

    /**
     * Creates an exporter for the selected channels of the given data view
     *
     * @param dataView  The data view we'll be getting channels and data from
     * @param saveDataStruct  A struct used to keep a record of the last path that was used
     * @param csvOptions The CSV options that have been used to open the dialog
     */
    public DataCSVSelectionExporter(StreamSourceView dataView, SaveDataStruct saveDataStruct, CSVOptions csvOptions)
    {
        super(dataView, saveDataStruct, csvOptions);
        initialise();
    }

    /**
     * Builds the selection set before calling super.initialise(), because the parent may build the
     * header, and that header filters on channelsToExport.
     */
    @Override
    protected void initialise()
    {
        channelsToExport = new HashSet<>();

        List<String[]> channelsToExportList = csvOptions.channelsToExportList();
        for(String[] selectionGroupChannel : channelsToExportList) {
            // Each selection entry must hold at least the group at index 0 and the name at index
            // 1. For example {"Power", "5V"} becomes "power:5v".
            String group_channel = selectionGroupChannel[0].toLowerCase()
                    + ":"
                    + selectionGroupChannel[1].toLowerCase();
            channelsToExport.add(group_channel);
        }

        super.initialise();
    }

    /**
     * Uses the same "group:name" lower-case key as initialise(). If either format changes alone,
     * no channel will match.
     */
    private boolean isInSelection(ChannelInfoRecord cir)
    {
        String cirString = cir.getGroup().toLowerCase()
                + ":"
                + cir.getName().toLowerCase();
        return channelsToExport.contains(cirString);
    }

    /**
     * Header columns follow the order of deviceChannelsRef within each device group, and groups
     * appear in the order they are first met. channelColumnIndices records each channel's column
     * so that getLineData can fill values by channel, not by buffer order.
     */
    @Override
    protected void createHeaderString()
    {
        channelColumnIndices = new HashMap<>();
        int channelColumnIndex = 0;
        // First get the device group list into a hash map
        Map<Integer, ArrayList<ChannelInfoRecord>> groupSortedCIRs = new LinkedHashMap<>();

        // Only selected channels get a column. A channel that is not selected never enters
        // channelColumnIndices.
        for(int i = 0; i < saveDataStruct.deviceChannelsRef.size(); i++) {
            ChannelInfoRecord cir = saveDataStruct.deviceChannelsRef.get(i);
            if(isInSelection(cir)) {
                int deviceGroupId = cir.getDeviceGroupId();
                ArrayList<ChannelInfoRecord> groupList = groupSortedCIRs.get(deviceGroupId);
                if(groupList == null) {
                    ArrayList<ChannelInfoRecord> newList = new ArrayList<ChannelInfoRecord>();
                    newList.add(cir);
                    groupSortedCIRs.put(deviceGroupId, newList);
                } else {
                    groupList.add(cir);
                }
            }
        }

        StringBuilder sb;
        sb = new StringBuilder();
        String timeUnit = timeDivisorUnitPair.getQ().toString();
        sb.append("Time ").append(timeUnit);

        for(Map.Entry<Integer, ArrayList<ChannelInfoRecord>> entry : groupSortedCIRs.entrySet()) {
            ArrayList<ChannelInfoRecord> groupCIRs = entry.getValue();
            for(ChannelInfoRecord cir : groupCIRs) {
                sb.append(csvOptions.getDelimiter());
                String name = cir.name.trim();
                String group = cir.getGroup().trim();
                String units = cir.getUnits().trim();
                // The untrimmed name is written here, while the trimmed one is only used for the
                // "Status" check.
                sb.append(cir.name);
                // A channel named "Status" is written without its group suffix. Every other
                // channel is written as "name group".
                if (!name.equals("Status")){
                    sb.append(" ").append(group);
                }
                // Units of "NA" are left out of the header text.
                if(!"NA".equals(units)) {
                    sb.append(" ").append(units);
                }
                channelColumnIndices.put(cir, channelColumnIndex++);
            }
        }

        // add a final column for annotation description if we are using annotations
        if( this.sortedAnnotations != null ) {
            // add the annotation type
            sb.append(csvOptions.getDelimiter());
            sb.append("Annotation Type");

            sb.append(csvOptions.getDelimiter());
            sb.append("Annotation Text");
        }
        headerString = sb.toString();
    }

    /**
     * Walks the grouped buffers in step with the data fields. Selected channels are written in
     * header column order, and a channel with no sample at this timestamp gets the infinity
     * marker.
     */
    @Override
    protected void getLineData(
            GroupedSourceDataBufferLists groupedSourceDataBufferLists, int[] groupedDataIndex, boolean[] groupedDataUsed,
            int dataFields, StringBuilder sb, long thisRecordNo, long timeStamp_nS, String delimiter,
            int valuePrecision, boolean showHostTime )
    {
        // This code is very similar to the data streaming code, but this is more efficient in getting all the data for this record

        // So we can handle missing channels, we'll create a series of data elements for these columns and fill with the appropriate data where we have it.
        int numberCIRColumns = channelColumnIndices.size();
        // A slot left null, for example a selected channel that has no buffer in this record, is
        // appended as an empty cell.
        String[] cirChannels = new String [numberCIRColumns];

        String timeStamp_Str;

        if(showHostTime) {
            timeStamp_Str = getHostTime(timeStamp_nS);
        } else {
            // Turns the nanosecond timestamp into the header's time unit by integer division. For
            // example, 2,500,000 nS with a divisor of 1,000,000 gives 2.
            int timeDivisor = timeDivisorUnitPair.getP();
            long timeStamp = timeStamp_nS / timeDivisor;
            timeStamp_Str = String.valueOf(timeStamp);
        }

        sb.append(timeStamp_Str);
        int groupIdx = 0;
        int channelCount = 0;
        List<SourceDataBuffer> bufferList = groupedSourceDataBufferLists.get(0).bufferList;
        // work our way through the channels, most of which will have data, some of which will have infinity
        for(int i = 0; i < dataFields; i++)  {              // Iterate through channels
            if(bufferList == null) {                        // If there's no more data, we'll fill with VInf
                channelCount++;                             // keep track anyway, it will roll up to the next group
            } else {                                        // Stuff to fill from buffer
                // When the offset passes the end of the current group's buffers, move to the next
                // group. Once the groups run out, bufferList is set to null and the remaining
                // fields are only counted.
                if(channelCount >= bufferList.size()) {     // Check for end of channels in group
                    channelCount=0;                         // Reset channel offset
                    groupIdx++;                             // Move to next group
                    if(groupIdx < groupedSourceDataBufferLists.size()) { // Make sure we haven't hit the end of groups
                        bufferList = groupedSourceDataBufferLists.get(groupIdx).bufferList;   // Pick up the new list reference
                    } else {
                        bufferList = null;
                    }
                }

                if(bufferList != null && channelCount < bufferList.size()) { // Only if we still have groups/channels
                    SourceDataBuffer sdb = bufferList.get(channelCount);
                    ChannelInfoRecord cir = sdb.getChanelDefinition();
                    // Channels that are not selected still move channelCount on, so the offsets of
                    // the other buffers in the group stay in line.
                    if(!isInSelection(cir)) {
                        channelCount++;
                        continue;
                    }

                    // The index may equal getNumberElements() and still get in here, so the inner
                    // check below handles that case with an infinity value.
                    if(groupedDataIndex[groupIdx] <= sdb.getNumberElements()) {     // If we'll need to read from the buffer, i.e. it hasn't run out of data
                        String cirValue;
                        // The timestamp is not on this channel's sample period, so there is no
                        // sample here. For example, at 1500 nS with 1000 nS per count, the
                        // remainder is 500. groupedDataUsed is left unset so that the index does
                        // not move on.
                        if((timeStamp_nS % sdb.getTimePerCount_nS()) != 0) {
                            cirValue = CSVIOif.toCSVStringStatic(Double.POSITIVE_INFINITY, 0);
                        } else {
                            groupedDataUsed[groupIdx] = true;                   // flag that we've read from the buffer
                            if (sdb.getNumberElements() <= groupedDataIndex[groupIdx]) { // We've run off the end, no record for this...
                                cirValue = CSVIOif.toCSVStringStatic(Double.POSITIVE_INFINITY, 0);
                            } else {
                                cirValue = CSVIOif.toCSVStringStatic(sdb.getValueAsDouble(groupedDataIndex[groupIdx]), valuePrecision);
                            }
                        }
                        // Throws if cir is selected but has no column. That happens when it is
                        // missing from deviceChannelsRef.
                        int cirColumnIndex = channelColumnIndices.get(cir);
                        cirChannels[cirColumnIndex] = cirValue;
                    } else {                                             // If we've overrun the number of elements we have, we can just stop reading data.
                        // This buffer has been overrun, so this field gets no data. In the first
                        // group the loop stops at once.
                        if(groupIdx == 0) {
                            break;
                        }
                    }
                }
                channelCount++;
            }
        }

        sb.append(delimiter);

        // Values are delimiter-separated with no trailing delimiter. The leading delimiter after
        // the timestamp is written above.
        for(int i = 0; i < cirChannels.length; i++) {
            String cirChannel = cirChannels[i];
            sb.append(cirChannel == null ? "" : cirChannel);
            if(i != (cirChannels.length - 1)) {
                sb.append(delimiter);
            }
        }
    }
 }
