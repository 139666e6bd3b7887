package externalInterface.cmdparser;

import Channels.ChannelInfoRecord;

import statsGrid.StatsDataView;

import annotations.Annotation;
import annotations.Annotations;

import com.elsano.qc.utils.ScalableUnits;

import dataSource.BufferDataStatsFull;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.StreamSource;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.util.ArrayList;
import java.util.List;

import properties.ConfigManager;

/**
 * Class to encapsulate statistics type of information
 */
public class QPSCommandHandlerStats {

    /**
     * source reader
     */
    private final StreamSource streamSource;


    /**
     * output data view
     */
    private final StatsDataView statsDataView;


    /**
     * data record delimiter
     */
    private final String delim = ",";


    /**
     * Line Termintor for stats
     */
    private final String lineTerminator ="\r\n";


    /**
     * Ctor
     *
     * @param streamSource source to read the data from
     */
    public QPSCommandHandlerStats(StreamSource streamSource) {
        this.streamSource = streamSource;
        statsDataView = new StatsDataView(streamSource);
    }


    /**
     * Gets stats grid
     *
     * @param annotations annotations splitting the data set
     * @param startRecNo first record of the data set
     * @param endRecNo last record of the data set
     * @return stats grid as CSV text
     */
    public String getStatsGrid(Annotations annotations, long startRecNo, long endRecNo) {
        String retVal;
        // Passing false to getSortedAnnotationList picks one sort mode; the annotation loop below
        // assumes each entry's start record is no earlier than the previous one's.
        List<Annotation> myAnnotations = annotations.getSortedAnnotationList(false);
        int numAnnotations = myAnnotations.size();
        // With no annotations the grid is just the header rows plus one row spanning the whole
        // data set with empty stat fields.
        if (numAnnotations == 0) {
            retVal = getStatsGrid_no_annotations(startRecNo, endRecNo);
        } else {
            retVal = getStatsGrid_annotations(startRecNo, endRecNo, myAnnotations);
        }
        return retVal;
    }


    /**
     * Gets Stats grid - no annotations
     *
     * @param datasetStartRecNo first record of the data set
     * @param datasetEndRecNo last record of the data set
     * @return stats grid as CSV text
     */
    private String getStatsGrid_no_annotations(long datasetStartRecNo, long datasetEndRecNo) {
        StringBuilder sb = new StringBuilder();
        DeviceChannels deviceChannels = streamSource.getDeviceChannels();
        ArrayList<String> currentAnnotationStats = new ArrayList<>();
        ArrayList<String> headerRows = headerRows();
        currentAnnotationStats.addAll(headerRows);
        // headerRows() always returns exactly two rows, title then units, so indices 0 and 1 exist
        // and each gets a leading column to line up with the text column.
        currentAnnotationStats.set(0, "Text" + "," + currentAnnotationStats.get(0));      // add first field for title line
        currentAnnotationStats.set(1, "NA" + "," + currentAnnotationStats.get(1));        // add first field for unit line
        for(String s : currentAnnotationStats) {
            sb.append(s);
        }
        ChannelInfoRecord cir = deviceChannels.getFirst();
        // Integer division truncates the sample time to whole microseconds, so a 500 nS sample
        // time gives dt_uS = 0 and both times print as 0.
        long dt_uS = cir.getSampleTime_nS() / 1000;
        long startTime = datasetStartRecNo * dt_uS;
        long endTime = datasetEndRecNo * dt_uS;
        String startTimeStr = String.valueOf(startTime);
        String endTimeStr = String.valueOf(endTime);
        StringBuilder statEndRow = new StringBuilder();
        statEndRow.append("" + delim);         // for title field
        statEndRow.append(startTimeStr);
        statEndRow.append(delim);
        statEndRow.append(endTimeStr);
        statEndRow.append(delim);
        // The title row still ends in the line terminator, so its last token carries "\r\n"; only
        // the count of tokens is used here.
        String headerRow = headerRows.getFirst();
        //NOTE: This handles empty data fields - which are allowed, but would throw off the count with a StringTokenizer
        String[] tokens = headerRow.split(",");
        // Each header column gets an empty value, with commas only between them. Start and End are
        // also header columns, so the row ends up with more fields than the header has.
        for(int i=0;i<tokens.length;i++) {
            statEndRow.append("");
            if (i != tokens.length - 1) {
                statEndRow.append(delim);
            }
        }
        statEndRow.append(lineTerminator);
        sb.append(statEndRow);
        return sb.toString();
    }


    /**
     * Gets Stats grid - with annotations
     *
     * @param datasetStartRecNo first record of the data set
     * @param datasetEndRecNo last record of the data set
     * @param myAnnotations annotations sorted by time
     * @return stats grid as CSV text
     */
    private String getStatsGrid_annotations(long datasetStartRecNo, long datasetEndRecNo, List<Annotation> myAnnotations) {
        StringBuilder sb = new StringBuilder();

        // Title and unit rows are written only once, above the first annotation that has data;
        // later annotations add only their value row.
        boolean includeHeaders = true;      // only include once
        String multiAnnotationSameTimeTitle="";
        for (int i = 0, numAnnotations = myAnnotations.size(); i < numAnnotations; i++) {
            ArrayList<String> currentAnnotationStats = new ArrayList<>();
            long reqStartRecNumber = myAnnotations.get(i).getStartRecordNumber();
            long reqEndRecordNumber = myAnnotations.get(i).getEndRecordNumber();           // records are inclusive
            long recLength;
            if (i < numAnnotations - 1) {
                 // The range of an annotation ends one record before the next annotation starts,
                 // whatever end record the annotation itself holds.
                 reqEndRecordNumber = myAnnotations.get(i + 1).getStartRecordNumber() -1;      // annotation spans up until next annotation
                 // The length is end minus start, so an annotation covering exactly one record
                 // (start == end) counts as zero length and is folded into the title.
                 recLength = reqEndRecordNumber - reqStartRecNumber;
            } else {
                reqEndRecordNumber = datasetEndRecNo;
                recLength = reqEndRecordNumber - reqStartRecNumber;
            }
            // Annotations with no room, such as several sharing one start record, write no row.
            // Their text is carried forward and put in front of the next title that does get a
            // row.
            if (recLength <= 0) {
                String annotationText = myAnnotations.get(i).getText().toString();                // stats have no data to report, might be worth noting the annotation
                // Drops the first and last characters of the annotation text. Text shorter than
                // two characters makes substring throw.
                annotationText = annotationText.substring(1,annotationText.length()-1);            // should be the text our user entered
                // Commas are replaced so the title stays a single CSV field.
                annotationText = annotationText.replace(","," ");
                multiAnnotationSameTimeTitle += annotationText+"    ";     //use whitespace as a seperator
            } else {
                GroupedSourceDataBufferLists groupedSourceDataBufferLists = statsDataView.groupedSourceDataBufferLists(reqStartRecNumber, reqEndRecordNumber);
                // An error in the grouped lists gives an empty list, and that annotation is then
                // skipped without consuming the carried-over title.
                ArrayList<String> stats = getStatsForGivenTime(groupedSourceDataBufferLists, reqStartRecNumber, reqEndRecordNumber, includeHeaders);
                //NOTE: stats add a newLine, so we shouldn't need to seperate each annotation or process it further
                currentAnnotationStats.addAll(stats);
                if (!currentAnnotationStats.isEmpty()) {
                    String annotationText = myAnnotations.get(i).getText().toString();  // remove all commas so the CSV stays intact
                    annotationText = annotationText.substring(1,annotationText.length()-1);
                    annotationText = annotationText.replace(","," ");    //replace comma with whitespace
                    annotationText = multiAnnotationSameTimeTitle+ annotationText;
                    multiAnnotationSameTimeTitle="";
                    if (includeHeaders) {
                        currentAnnotationStats.set(0, "Text" + "," + currentAnnotationStats.get(0));      // add first field for title line
                        currentAnnotationStats.set(1, "NA" + "," + currentAnnotationStats.get(1));        // add first field for unit line
                        // When headers are included the list is title, units, values, so the
                        // annotation text goes in front of the values row at index 2.
                        currentAnnotationStats.set(2, annotationText + "," + currentAnnotationStats.get(2));
                    } else {
                        // Without headers the list holds only the values row.
                        currentAnnotationStats.set(0, annotationText + "," + currentAnnotationStats.get(0));        // only one value now
                    }
                    includeHeaders = false;
                    for(String s : currentAnnotationStats) {
                        sb.append(s);
                    }
                }
            }
        }
        return sb.toString();
    }


    /**
     * Fetches stats as requested by the command
     *
     * @param cmdString command string
     * @param startRecNo first record
     * @param len number of records
     * @return stats as CSV text, or a failure message
     */
    public String getCustomStatsRange(String cmdString, long startRecNo, long len) {
        // Records are inclusive, so the range covers len + 1 records; for example start 10 with
        // len 5 reads records 10 to 15.
        long endRecNo = startRecNo + len;
        GroupedSourceDataBufferLists groupedSourceDataBufferLists = statsDataView.groupedSourceDataBufferLists(startRecNo, endRecNo);

        // The error code is read from the view after the read that produced it. Any code other
        // than Ok returns a two-line failure text in place of stats.
        SourceDataBufferListErrorCode readRequestErrorCode = statsDataView.getReadRequestErrorCode();

        if (readRequestErrorCode == SourceDataBufferListErrorCode.NoDataForRange) {
            return "Fail: Command did not process correctly" + lineTerminator +
                    "Zero data received";
        } else if (readRequestErrorCode == SourceDataBufferListErrorCode.DummyData) {
            return "Fail: Command did not process correctly" + lineTerminator +
                    "Bad read";
        } else if (readRequestErrorCode != SourceDataBufferListErrorCode.Ok) {
            return "Fail: Command did not process correctly" + lineTerminator +
                    "Termination code received";
        }
        ArrayList<String> returnedStats;
        returnedStats = getStatsForGivenTime(groupedSourceDataBufferLists, startRecNo, endRecNo, true);


        StringBuilder sb = new StringBuilder();
        for (String s: returnedStats){
            sb.append(s);
        }
        return sb.toString();
    }


    /**
     * Gets header row(s)
     *
     * @return header row and unit row
     */
    private ArrayList<String> headerRows() {
        // Builds the title and unit rows with the same layout getStatsForGivenTime uses. Both must
        // change together, or the no-annotation grid stops matching the columns of real stats.
        StringBuilder headers = new StringBuilder();
        StringBuilder unitHeaders = new StringBuilder();

        DeviceChannels deviceChannels = streamSource.getDeviceChannels();

        int numDeviceGroups =  deviceChannels.numDeviceGroups();
        for (int i=0; i<numDeviceGroups; i++){
            List<ChannelInfoRecord> deviceGrpCIRs = deviceChannels.getByDeviceGroup(i);
            // Each device group gets its own Start and End pair of columns.
            headers.append("Start" + delim + "End" + delim);        // very first pair of entries are start end time
            unitHeaders.append("uS" + delim + "uS" + delim);        // units for previous
            for (int j = 0; j < deviceGrpCIRs.size(); j++) {
                ChannelInfoRecord cir = deviceGrpCIRs.get(j);

                String name = cir.name;
                String group = cir.getGroup();
                ScalableUnits units = cir.getScalableUnits();
                String modifier = units.getInitialUnitsModifier();
                String unitBase = units.getUnitsBase();

                // The RMS setting decides between three and four columns per channel. It is read
                // on every use, so a change during output can leave headers and values misaligned.
                if (ConfigManager.getInstance().getUserConfigManager().getShowStandardRMS()) {
                    headers.append(group + " " + name + " " + "Min" + delim + group + " " + name + " " + "Max" + delim + group + " " + name + " " + "Mean" + delim + group + " " + name + " " + "RMS" + delim);
                    unitHeaders.append(modifier + unitBase + delim + modifier + unitBase + delim + modifier + unitBase + delim + modifier + unitBase + delim);
                }else {
                    headers.append(group + " " + name + " " + "Min" + delim + group + " " + name + " " + "Max" + delim + group + " " + name + " " + "Mean" + delim);
                    unitHeaders.append(modifier + unitBase + delim + modifier + unitBase + delim + modifier + unitBase + delim);
                }

            }
        }

        // Removes the final delimiter. This assumes at least one device group; with none the
        // length would go negative and setLength would throw.
        headers.setLength(headers.length() - delim.length());
        unitHeaders.setLength(unitHeaders.length() - delim.length()); // Remove trailing delim
        headers.append(lineTerminator);
        unitHeaders.append(lineTerminator);
        ArrayList<String> headerRows = new ArrayList<>();
        headerRows.add(headers.toString());
        headerRows.add(unitHeaders.toString());
        return headerRows;
    }


    /**
     * return the statistical information, or an empty list if the data has an error
     *
     * @param dataBufferGroupList group buffer list to process
     * @param reqStartRecNumber requested start record number
     * @param reqEndRecordNumber requested end record number
     * @param includeHeaders true => returned ArrayList contains the headers & unit rows as ArrayList elements also
     * @return the new ArrayList containing stringbuilder for values, and optional headed fields
     */
    private ArrayList<String> getStatsForGivenTime(GroupedSourceDataBufferLists dataBufferGroupList, long reqStartRecNumber, long reqEndRecordNumber, boolean includeHeaders) {
        StringBuilder sb = new StringBuilder();
        StringBuilder headers = new StringBuilder();
        StringBuilder unitHeaders = new StringBuilder();

        // do not trust the returned data if there is an error

        SourceDataBufferListErrorCode errorCode = dataBufferGroupList.errorCode;
        // Data with an error is never used; the empty list tells callers to skip the output.
        if (errorCode != SourceDataBufferListErrorCode.Ok) {
            return new ArrayList<>();
        }

        //write out data for each stream source with individual headers
        int counter = 0;
        // iterate through each applied channel
        for (SourceDataBufferList dataBufferList : dataBufferGroupList.getGroupedList()) {
            List<SourceDataBuffer> bufferList = dataBufferList.bufferList;
            counter++;
            // Start and End columns are written only once, for the first grouped list, and use the
            // time per count of its first buffer.
            if (counter == 1) {
                SourceDataBuffer sdb0 = bufferList.getFirst();
                headers.append("Start" + delim + "End" + delim);        // very first pair of entries are start end time
                unitHeaders.append("uS" + delim + "uS" + delim);        // units for previous
                sb.append(reqStartRecNumber * sdb0.getTimePerCount_uS() + delim + reqEndRecordNumber * sdb0.getTimePerCount_uS() + delim);
            }
            for (int i = 0; i < dataBufferList.size(); i++) {

                SourceDataBuffer sdb = dataBufferList.bufferList.get(i);
                ChannelInfoRecord cir = sdb.getChanelDefinition();
                String name = cir.name;
                String group = cir.getGroup();
                ScalableUnits units = cir.getScalableUnits();
                String modifier = units.getInitialUnitsModifier();
                String unitBase = units.getUnitsBase();

                BufferDataStatsFull statsProp = ((BufferDataStatsFull) sdb.bufferDataStats);
                // A channel is left out only when both its name and its group are "status",
                // compared without regard to case.
                if (!name.equalsIgnoreCase("status") || !group.equalsIgnoreCase("status")) {
                    {
                        // write out the requested mean and rms
                        double spMin = statsProp.min;
                        double spMeasuredDataMax = statsProp.getMeasuredDataMax();
                        // An infinite min or max is taken to mean the channel collected no samples
                        // and is reported as NaN.
                        if (Double.isInfinite(spMin)) {
                            spMin = Double.NaN; // this channel did not gather data
                        }
                        if (Double.isInfinite(spMeasuredDataMax)) {
                            spMeasuredDataMax = Double.NaN;
                        }

                        // Double.MAX_VALUE is the unset starting value for min and also means no
                        // data.
                        if (spMin == Double.MAX_VALUE) { // minimum never set, report as no data
                            spMin = Double.NaN;
                        }
                        if (ConfigManager.getInstance().getUserConfigManager().getShowStandardRMS()) {
                            headers.append(group + " " + name + " " + "Min" + delim + group + " " + name + " " + "Max" + delim + group + " " + name + " " + "Mean" + delim + group + " " + name + " " + "RMS" + delim);
                            unitHeaders.append(modifier + unitBase + delim + modifier + unitBase + delim + modifier + unitBase + delim + modifier + unitBase + delim);
                        }else {
                            headers.append(group + " " + name + " " + "Min" + delim + group + " " + name + " " + "Max" + delim + group + " " + name + " " + "Mean" + delim);
                            unitHeaders.append(modifier + unitBase + delim + modifier + unitBase + delim + modifier + unitBase + delim);
                        }

                        double spMean = statsProp.getMean();
                        double spRMS = statsProp.getRMS();
                        if (ConfigManager.getInstance().getUserConfigManager().getShowStandardRMS()) {
                            sb.append(spMin + delim + spMeasuredDataMax + delim + spMean + delim + spRMS + delim);
                        }else {
                            sb.append(spMin + delim + spMeasuredDataMax+ delim + spMean+  delim);
                        }
                    }
                }
            }
        }

        // Assumes something was appended, which the Start and End columns guarantee when at least
        // one grouped list exists; an empty grouped list would make the length negative.
        sb.setLength(sb.length() - delim.length()); // remove trailing delim
        headers.setLength(headers.length() - delim.length());
        unitHeaders.setLength(unitHeaders.length() - delim.length());
        ArrayList<String> retVal = new ArrayList<>();
        if(includeHeaders) {
            headers.append(lineTerminator);
            unitHeaders.append(lineTerminator);
            retVal.add(headers.toString());
            retVal.add(unitHeaders.toString());
        }
        // The values row always ends with the line terminator, so callers can join the rows
        // directly.
        sb.append(lineTerminator);
        retVal.add(sb.toString());
        return retVal;
    }

}
