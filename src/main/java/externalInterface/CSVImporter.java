/*
 * Imports a CSV file of timed channel values into the current stream source and reports the
 * outcome as a command response for "$stream import". importFile runs locateColumns, then
 * readValues; each returns false on the first problem and leaves the reason in errorMsg.
 * locateColumns reads the header and maps the value columns it needs to their channel, group and
 * unit. readValues then reads the file again, takes each row's time in microseconds, shifts it,
 * filters it against the time window and logs each non-empty requested cell. When the stream is
 * stopped, the stream's file source is flushed at the end.
 */
package externalInterface;

import Channels.ChannelInfoRecord;

import commands.CmdStruct;

import application.Globals;

import com.elsano.qc.utils.UnitConverter;
import com.elsano.qc.utils.pairs.ObjectObjectPair;
import dataSource.StreamSource;
import dataSource.StreamStates;

import csvUtils.importer.sparse.CSVImportTask;

import externalInterface.cmdparser.QPSCommandHandler;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import utils.stats.CacheStats;

public class CSVImporter
{
    private final String filePath;
    /**
     * Used only to split data rows; the header row is always split on commas.
     */
    private final String delimiter;
    /**
     * The time window and shift are kept as text with a unit suffix; "0nS" (min and offset) and
     * "-1nS" (max) are matched exactly and skip parsing.
     */
    private final String minTimeStr;
    private final String maxTimeStr;
    private final String offsetTimeStr;
    /**
     * True means the time column holds numbers in the header's time unit; false means each time
     * cell is decoded as a "unix" time string.
     */
    private final boolean isElapsedTime;
    /**
     * Either one entry "all" (any case), which imports every value column, or entries of the form
     * group:channel.
     */
    private final String[] group_channels;
    /**
     * Optional; may be null, in which case no progress is reported.
     */
    private final CSVImportTask progressTask;

    /**
     * Starts as "OK" and is overwritten with the reason for the first failure.
     */
    private String errorMsg;

    private String timeUnit;
    /**
     * Stays -1 until the header has been accepted, after which it is always 0.
     */
    private int timeColIndex;
    /**
     * Keys are "group:channel" in lower case in "all" mode, but the request text exactly as given
     * otherwise.
     */
    private final Map<String, Integer> groupChannelColumnIndices;
    /**
     * Column index to {channel, group, unit}, all lower case; readValues imports exactly these
     * columns, so a column requested twice is stored once.
     */
    private final Map<Integer, String[]> columnIndicesChannelGroupUnit;

    public CSVImporter (final String filePath, final String delimiter,
                        final String minTime, final String maxTime,
                        final String offsetTime, final boolean isElapsedTime, final String[] group_channels)
    {
        // Builds an importer with no progress reporting.
        this (filePath, delimiter, minTime, maxTime, offsetTime, isElapsedTime, group_channels, null);
    }

    public CSVImporter (final String filePath, final String delimiter,
                        final String minTime, final String maxTime,
                        final String offsetTime, final boolean isElapsedTime, final String[] group_channels,
                        final CSVImportTask progressTask)
    {
        this.filePath = filePath;
        this.delimiter = delimiter;
        this.minTimeStr = minTime;
        this.maxTimeStr = maxTime;
        this.offsetTimeStr = offsetTime;
        this.isElapsedTime = isElapsedTime;

        this.group_channels = group_channels;
        this.progressTask = progressTask;

        this.errorMsg = "OK";
        this.timeColIndex = -1;
        this.timeUnit = "";
        groupChannelColumnIndices = new HashMap<>();
        columnIndicesChannelGroupUnit = new HashMap<>();
    }

    public String getErrorMsg () { return this.errorMsg; }
    /**
     * Returns the live map, which is filled only once locateColumns has run.
     */
    public Map<Integer, String[]> getColumnIndicesChannelGroupUnit () { return this.columnIndicesChannelGroupUnit; }

    public CmdStruct importFile()
    {
        CmdStruct response;

        final String command = "$stream import";

        // Must run first: readValues takes the time column, time unit and requested columns from
        // what this step stores.
        boolean ok = locateColumns();

        if (!ok)
        {
            // The failure response holds the error message followed by the ">" line.
            response = createCmdResponseString(command, errorMsg);
            return response;
        }

        // Values logged before a failure in this step stay logged; nothing is rolled back.
        ok = readValues();

        if (!ok)
        {
            response = createCmdResponseString(command, errorMsg);
            return response;
        }

        // Write the custom channels' index file (data001.dat); a running stream does so when it stops
        StreamSource streamSource = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource();
        // Only when the stream is STOPPED is the flush done here; in any other state nothing is
        // flushed.
        if (streamSource.getStreamStateProperty().get() == StreamStates.STOPPED)
        {
            streamSource.getRwFileSource().flush();
        }

        response = createCmdResponseString(command, "OK");
        return response;
    }

    /**
     * Checks the header and fills both column maps, failing with a message on the first bad or
     * missing column. For example, the header "Time S","Temp Grp1 degC" gives timeUnit "S", and
     * the request "grp1:temp" is searched for as "temp grp1 " and maps column 1 to {temp, grp1,
     * degc}.
     */
    private boolean locateColumns ()
    {
        try (
             BufferedReader br = new BufferedReader(new FileReader(filePath));
            )
        {
            String header = br.readLine();

            // An empty file has no header line at all.
            if (header == null)
            {
                errorMsg = "No time - group/channel column header specified";
                return false;
            }

            final String[] columns = header.split(",");

            // An empty header line splits into one empty column and is reported by the next check
            // instead; this branch catches lines made only of commas.
            if (columns.length == 0)
            {
                errorMsg = "No comma-separated columns specified";
                return false;
            }

            if (columns.length == 1)
            {
                errorMsg = "No channel/group columns specified";
                return false;
            }

            // Quotes are removed so quoted and unquoted headers are matched alike.
            for (int i=0; i< columns.length; i++)
                columns[i] = columns[i].replace ("\"", "");

            String   timeColumn = columns[0];
            // The time header must be exactly two words split on a single space, such as "Time S";
            // the second word becomes the unit.
            String[] time_unit = timeColumn.split (" ");

            if (time_unit.length != 2)
            {
                errorMsg = "No time unit column specified";
                return false;
            }

            timeColIndex = 0;
            timeUnit = time_unit[1];


            final int num_group_channels = group_channels.length;

            // In "all" mode every column after the first must be a channel, group and unit triple,
            // or the whole import fails.
            if (num_group_channels == 1 && group_channels[0].equalsIgnoreCase("all"))
            {
                for (int j = 1; j < columns.length; j++)
                {
                    final String column = columns[j].toLowerCase();

                    String[] columnTokens = column.split (" ");

                    if (columnTokens.length != 3)
                    {
                        errorMsg = "Invalid header column detected not of form [channel <space> group <space> unit]";
                        return false;
                    }

                    final String channel = columnTokens[0].toLowerCase();
                    final String group   = columnTokens[1].toLowerCase();
                    final String unit    = columnTokens[2];

                    // The key is built from the lower-case header text, so it may differ in case
                    // from the requested form used below.
                    this.groupChannelColumnIndices.put (group + ":" + channel, j);
                    this.columnIndicesChannelGroupUnit.put(j, new String[] { channel, group, unit });
                }

                return true;
            }

            for (int i=0; i<num_group_channels; i++)
            {
                final String group_channel = group_channels[i];
                // A request with no colon, or with more than one, is rejected.
                final String[] tokens = group_channel.split (":");

                if (tokens.length != 2)
                {
                    errorMsg = "Invalid group:channel detected";
                    return false;
                }

                final String group = tokens[0].toLowerCase();
                final String channel = tokens[1].toLowerCase();

                // Headers list channel before group, so "grp:ch" is searched for as "ch grp". The
                // header must start with that text followed by a space, and the first such column wins.
                final String searchString = channel + " " + group;

                int colIndex = -1;
                String unit = "";

                for (int j = 1; j < columns.length; j++)
                {
                    final String column = columns[j].toLowerCase();

                    if (!column.startsWith (searchString + " "))
                        continue;

                    String[] columnTokens = column.split (" ");

                    if (columnTokens.length != 3)
                    {
                        errorMsg = "Invalid header column detected not of form [channel <space> group <space> unit]";
                        return false;
                    }

                    unit = columnTokens[2];

                    colIndex = j;
                    break;
                }

                if (colIndex == -1)
                {
                    // The error message quotes the request exactly as given, before lower-casing.
                    errorMsg = group_channel + " not located in the CSV header";
                    return false;
                }

                groupChannelColumnIndices.put (group_channel, colIndex);
                columnIndicesChannelGroupUnit.put (colIndex, new String[] { channel, group, unit });
            }

            return true;
        }
        catch (IOException exception)
        {
            this.errorMsg = exception.getMessage();
            return false;
        }

    }

    /**
     * Reads every data row, turns its time into microseconds, applies the offset and window, and
     * logs each non-empty requested cell at that time. Stops and returns false at the first row or
     * value that fails.
     */
    private boolean readValues()
    {
        final int[] requestedColIndices = new int[this.columnIndicesChannelGroupUnit.size()];

        int arrayIndex = 0;

        // The order of requested columns comes from the HashMap, so cells in a row are logged in
        // no fixed column order.
        for (int colIndex : this.columnIndicesChannelGroupUnit.keySet())
            requestedColIndices[arrayIndex++] = colIndex;

        // The highest requested column sets the minimum number of fields each row must have; with
        // no requested columns it is 0.
        final int maxColIndex = Arrays.stream(requestedColIndices).max().orElse(0);

        final UnitConverter uc_time_us = new UnitConverter("uS");

        // nS is only the unit used when the matching sentinel text was given and the value is
        // already 0 or the maximum.
        UnitConverter.Unit minTimeUnit = UnitConverter.Unit.makeUnit ("nS");
        UnitConverter.Unit maxTimeUnit = UnitConverter.Unit.makeUnit ("nS");
        UnitConverter.Unit offsetTimeUnit = UnitConverter.Unit.makeUnit ("nS");

        double minTime_uS;
        double maxTime_uS;
        double offsetTime_uS;

        try
        {
            if (this.minTimeStr.equals ("0nS"))
                minTime_uS = 0;
            else
            {
                ObjectObjectPair<Double, UnitConverter.Unit> vu = UnitConverter.valueUnit(this.minTimeStr);

                if (vu == null)
                {
                    this.errorMsg = "Error extracting the minimum time";
                    return false;
                }

                // The value is kept as a double until unit conversion, so fractional inputs
                // such as "1.5mS" keep their fraction.
                minTime_uS = vu.getP().doubleValue();
                minTimeUnit = vu.getQ();
            }

            if (this.maxTimeStr.equals ("-1nS"))
                maxTime_uS = Long.MAX_VALUE;
            else
            {
                ObjectObjectPair<Double, UnitConverter.Unit> vu = UnitConverter.valueUnit(this.maxTimeStr);

                if (vu == null)
                {
                    this.errorMsg = "Error extracting the maximum time";
                    return false;
                }

                maxTime_uS = vu.getP().doubleValue();
                maxTimeUnit = vu.getQ();
            }

            if (this.offsetTimeStr.equals ("0nS"))
                offsetTime_uS = 0;
            else
            {
                ObjectObjectPair<Double, UnitConverter.Unit> vu = UnitConverter.valueUnit(this.offsetTimeStr);

                if (vu == null)
                {
                    this.errorMsg = "Error extracting the offset time";
                    return false;
                }

                offsetTime_uS = vu.getP().doubleValue();
                offsetTimeUnit = vu.getQ();
            }

        }
        catch (NumberFormatException exception)
        {
            this.errorMsg = "Error parsing the minimum / maximum / offset time values";
            return false;
        }

        // All three values are converted to microseconds and then cut to whole numbers, so any
        // fraction below one microsecond is dropped.
        minTime_uS = (long) uc_time_us.convertToBaseUnits_ValueOnly (minTime_uS, minTimeUnit.getUnit());
        maxTime_uS = (long) uc_time_us.convertToBaseUnits_ValueOnly (maxTime_uS, maxTimeUnit.getUnit());
        offsetTime_uS = (long) uc_time_us.convertToBaseUnits_ValueOnly (offsetTime_uS, offsetTimeUnit.getUnit());

        try (
            BufferedReader br = new BufferedReader(new FileReader(filePath));
            )
        {
            // The header was read by locateColumns; it is skipped here.
            br.readLine();
            String line;

            int lineCounter = 1;

            while ((line = br.readLine()) != null)
            {
                // The -1 limit keeps trailing empty fields, so a row ending in empty cells still
                // has its full field count.
                String[] lineValues = line.split (this.delimiter, -1);

                // The number of fields is checked against the highest requested index, so every
                // requested column is present below.
                if (lineValues.length < maxColIndex+1)
                {
                    this.errorMsg = "Invalid line detected on line number "+lineCounter;
                    return false;
                }

                double time;

                try
                {
                    // The time cell must parse as a number even when it is later decoded as a unix
                    // time string.
                    time = Double.parseDouble (lineValues[this.timeColIndex]);
                }
                catch (NumberFormatException exception)
                {
                    this.errorMsg = "Error parsing the time value on line number "+lineCounter;
                    return false;
                }

                long time_uS;

                if (this.isElapsedTime)
                    time_uS = (long) uc_time_us.convertToBaseUnits_ValueOnly (time, this.timeUnit);
                else
                    time_uS = QPSCommandHandler.decodeTimeString_uS (lineValues[this.timeColIndex], "unix", false);

                // The offset is added after conversion, so it moves both elapsed and absolute
                // times before the window check.
                if (offsetTime_uS != 0)
                {
                    time_uS += offsetTime_uS;
                }

                // Both bounds are inclusive; a row outside them is skipped without logging any of
                // its values.
                if (time_uS < minTime_uS || time_uS > maxTime_uS)
                    continue;

                for (int i = 0; i < requestedColIndices.length; i++)
                {
                    final int valueColIndex = requestedColIndices[i];

                    final String valueString = lineValues[valueColIndex];

                    boolean isMissingValue = false;
                    // Empty cells mean no sample for that channel at this time and are skipped
                    // rather than treated as errors.
                    if (valueString.isEmpty()) isMissingValue = true;

                    if (isMissingValue)
                        continue;

                    boolean isEndSeq = false;
                    // The exact, case-sensitive text "endSeq" is stored as positive infinity
                    // instead of being parsed.
                    if (valueString.equals("endSeq")) isEndSeq = true;

                    final double value;

                    if (isEndSeq)
                        value = Double.POSITIVE_INFINITY;
                    else
                    {
                        try
                        {
                            value = Double.parseDouble(lineValues[valueColIndex]);
                        } catch (NumberFormatException exception)
                        {
                            this.errorMsg = "Error parsing the value on line number " + lineCounter;
                            return false;
                        }
                    }

                    final String[] channelGroupUnit = this.columnIndicesChannelGroupUnit.get(valueColIndex);

                    final String channel = channelGroupUnit[0];
                    final String group = channelGroupUnit[1];

                    // The channel must already exist in the stream source; an unknown channel ends
                    // the import.
                    final ChannelInfoRecord cir = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().channelInfoRecord(group, channel);

                    if (cir == null)
                    {
                        this.errorMsg = "Channel [" + channel + ", " + group + "] not found";
                        return false;
                    }

                    // The stream source takes nanoseconds, so the microsecond time is multiplied
                    // by 1000.
                    final boolean ok = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().logValueAt_nS(cir, time_uS * 1000, value);

                    if (!ok)
                    {
                        this.errorMsg = "Error logging value";
                        return false;
                    }


                    if (CacheStats.getInstance().isEnabled() && CacheStats.getInstance().isInitialised())
                    {
                        long time_nS = time_uS * 1000;
                        final long dt = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().getSamplePeriod_nS();
                        // The record number is the whole number of sample periods in the time; for
                        // example 2500 uS is 2,500,000 nS, which with a 1,000,000 nS period gives
                        // record 2.
                        final long recNo = time_nS / dt;

                        // an "endSeq" value is logged as infinity and marks the end of a sequence
                        boolean endMarker = false;
                        if (Double.isInfinite(value)) endMarker = true;
                        CacheStats.getInstance().addValue(cir, recNo, value, endMarker);
                    }
                }

                lineCounter++;

                // Progress is reported after each logged row, using the running line count.
                if (this.progressTask!= null)
                    this.progressTask.setNumberLinesProcessed (lineCounter);
            }

        }
        catch (IOException exception)
        {
            this.errorMsg = exception.getMessage();
            return false;
        }

        return true;
    }

    /**
     * Builds a response for the command holding the given text followed by ">".
     */
    private CmdStruct createCmdResponseString(String cmdStr, String response)
    {
        CmdStruct retVal = new CmdStruct (cmdStr);
        return appendCmdResponseString(retVal, response);
    }

    private CmdStruct appendCmdResponseString(CmdStruct cmd, String response)
    {
        // Null or empty text adds no line, but ">" is still added in every case.
        if (response != null && !response.isEmpty())
            cmd.response.add(response);

        cmd.response.add(">");

        return cmd;
    }



}
