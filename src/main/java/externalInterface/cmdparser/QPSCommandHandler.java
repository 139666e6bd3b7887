/*
 * Turns text requests from an external interface into actions on the application and its attached
 * device, and returns each result as a CmdStruct whose response lines normally end with a '>'
 * line. execute() sends requests that start with '$' through CommandParser and runs the QPSCommand
 * lambda it yields with the parsed argument map; any other non-empty request is forwarded
 * unchanged to the server held in qisServer. Each public factory below builds one such lambda,
 * commandMap() gathers them under their command names, and commandInfoMap() holds the help
 * descriptions. The handlers share static state: the server, the data view used for reads and time
 * conversion, and the queue on which read replies arrive, plus application state reached through
 * Globals. Work that touches the user interface is handed to the JavaFX thread, and several
 * commands block the calling thread on a CountDownLatch until that work finishes, so they must be
 * called from another thread.
 */
package externalInterface.cmdparser;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import ccs.CCSData;

import commands.CmdStruct;

import chart2d.ChartProgressIndicator;

import annotations.Annotation;
import annotations.AnnotationTextField;
import annotations.AnnotationTypes;
import annotations.Annotations;

import appBase.AppVersion;

import application.ChartWindowController;
import application.Globals;
import application.QPSFile;
import application.StreamControlState;
import application.chartWindow.tabPanes.RecordingDuration;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.controls.autoanno.AutoAnnotation;
import application.chartWindow.tabPanes.controls.autoanno.AutoAnnotationManager;
import application.chartWindow.tabPanes.controls.autoanno.GroupChannelAnnotations;
import application.chartWindow.tabPanes.controls.autoanno.TriggerAnnotation;
import application.chartWindow.tabPanes.controls.autoanno.TriggerCondition;
import application.chartWindow.tabPanes.controls.autoanno.Types;
import application.chartWindow.tabPanes.controls.autoanno.ValueCondition;
import application.chartWindow.tabPanes.controls.synchls.ChannelFunctionsTable;
import application.chartWindow.tabPanes.controls.synchls.ChannelFunctionsTableRowEntry;
import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelsControl;
import application.chartWindow.tabPanes.controls.synchls.parser.SyntheticChannelParser;
import application.userMessages.UserMessageDialog;

import archive.ArchiveLoadingProgressDialog;

import com.elsano.channels.ChannelManager;
import com.elsano.qc.channelFunctions.parser.SynChannelIdentifier;
import com.elsano.qc.error.StdErrMsgs;
import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.TimeHMS;
import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.pairs.GrpCh;

import csvUtils.CSVDelimiters;
import csvUtils.CSVLineTerminators;
import csvUtils.CSVOptions;
import csvUtils.importer.recording.csvfile.CSVConfig;
import csvUtils.importer.recording.csvfile.CSVToRecording;
import csvUtils.importer.recording.csvfiles.CSVFile;
import csvUtils.importer.recording.csvfiles.CSVFiles;
import csvUtils.importer.recording.csvfiles.CSVsConfig;
import csvUtils.importer.recording.csvfiles.CSVsToRecording;

import dataSource.BufferDataStats;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.StreamSource;
import dataSource.StreamSourceView;

import externalInterface.CSVImporter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import location.VerticalBounds;
import location.WindowLocationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ConfigManager;
import properties.StatsGridConfigManager;

import qis.QISIOServer;

import device.virtualDevice.VirtualDevice;

import utils.DebugUtil;
import utils.pairs.StringPair;
import utils.stats.CacheStats;

public final class QPSCommandHandler
{
    /**
     * Used only to log errors while starting a stream and while reading the stream state.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(QPSCommandHandler.class);
    /**
     * Set by the constructor and shared by every handler instance. When it is null,
     * executeQISCommand answers with 'Fail: No QIS connection found' instead of forwarding, and
     * qis_status reports 'Not Connected'.
     */
    private static QISIOServer               qisServer = null;
    /**
     * Data view shared by all commands. The annotation, stats, reposition, table and Unix-time
     * conversion paths create it on demand. read replaces it on every call, start_stream closes
     * it, and open_recording sets it to null so that the next user makes a view of the newly
     * opened source. qps_hide and qps_show refuse to run while it is null.
     */
    private static StreamSourceView          dataView = null;
    /**
     * Reply queue handed to every ReadRequestBlock. read() takes exactly one reply from it after
     * posting each request.
     */
    private static LinkedBlockingQueue<GroupedSourceDataBufferLists> readReplyQ;

    /**
     * Per-instance parser. execute() asks it to parse each '$' request and then reads either the
     * parsed command or the error message from it, so it holds the result of the latest parse
     * between those calls.
     */
    private final CommandParser              commandParser;

    /**
     * The fields written here are static. Constructing a handler therefore clears the data view
     * reference and replaces the reply queue and the server for every instance and every command
     * lambda.
     */
    public QPSCommandHandler(QISIOServer pQisServer)
    {
        dataView = null;
        readReplyQ = new LinkedBlockingQueue<>();
        commandParser = new CommandParser();
        qisServer = pQisServer;
    }

    /**
     * Returns the response for one request. An empty request, or a command lambda that returns
     * null, ends in 'Fail: Command not recognised' with an empty command name. Any other result is
     * returned after handleSpecialCases has examined the raw request.
     */
    public CmdStruct execute(String request)
    {
        CmdStruct cmdStruct = null;

        // Only a leading '$' selects the local command set. A request with spaces before the '$'
        // goes to the server instead.
        if (request.startsWith("$")) {

            // QPS command ...
            boolean parseOK = commandParser.parse(request);
            if (parseOK){

                // The parser has already resolved the command and its arguments. The lambda
                // receives only the name-to-value map, so the argument names read below must match
                // the names the parser produces.
                Command parsedCommand = commandParser.getParsedCommand();
                Map<String, String> argValMap = parsedCommand.argumentValueMap();
                cmdStruct = parsedCommand.getQPSCommand().execute(argValMap);

            } else {

                // Parser error ...
                String errorMsg  = commandParser.getParseErrorMsg();
                // A parse failure is answered under the full request text as the command name,
                // with the parser's message as the single response line.
                cmdStruct = createCmdResponseString(request, errorMsg);
            }

        } else if ( !request.equals("")) {

            // Pass all other commands to QIS ...
            cmdStruct = new CmdStruct(request);
            // The server adds its reply lines to this same CmdStruct. When qisServer is null, the
            // failure response goes to a new CmdStruct and this one keeps no response lines.
            executeQISCommand(cmdStruct);
        }

        // cmdStruct stays null only for an empty request or when a lambda returns null.
        // stream_channel_list does this for an unrecognised channel type, and
        // convert_multiple_files does it when applying prefixes fails.
        if (cmdStruct == null) {

            cmdStruct = createCmdResponseString("", "Fail: Command not recognised");

        } else {

            // Apply any subsystem specific actions for the request ...
            handleSpecialCases(request);
        }

        return cmdStruct;
    }


    /******************************************************************************************************************
     * $annotate
     *
     * Adds an annotation
     *
     *****************************************************************************************************************/
    public static QPSCommand annotate_and_comment (String cmdString, AnnotationTypes annotationType){

        // The lambda trims time and text without a null check, so the parser must supply both. The
        // call below passes version 1, which ignores every styling argument and decodes the time
        // without a time format.
        return argValMap -> {

            String time = argValMap.get("time");
            String text = argValMap.get("text");
            time = time.trim();
            text = text.trim();

            // With a null timeFormat, add_annotate_and_comment uses the decoder that reads either
            // Unix milliseconds or an 'e'-prefixed elapsed time. The yPosition of 100 and the null
            // styling values are not used on the version 1 path.
            CmdStruct qpsCommand = add_annotate_and_comment(cmdString, annotationType, time, text,
                                                            null, 100, null,null,null,null,1);
            return qpsCommand;
        };
    }


    /*****************************************************************************************************************
     * $stream annotation add
     *
     * Adds an annotation
     *
     ****************************************************************************************************************/
    public static QPSCommand annotate_and_comment_2 (String cmdString, AnnotationTypes annotationType){

        // Version 2 of the annotation command. It validates yPosition and both colours before any
        // value is trimmed, and passes the caller's timeFormat so that the time is decoded by the
        // format-aware decoder.
        return argValMap -> {

            String time          = argValMap.get("time");
            String text          = argValMap.get("text");
            String extraText     = argValMap.get("extraText");
            String yPositionStr  = argValMap.get("yPosition");
            int    yPosition;
            // A missing or non-numeric yPosition falls back to 100 instead of failing; e.g. 'top'
            // gives 100. A number outside 0 to 100, such as 150, parses and is then rejected by
            // the range check.
            try {
                yPosition = Integer.parseInt(yPositionStr);
            } catch (NumberFormatException exception){
                yPosition = 100;
            }
            String  type         = argValMap.get("type");
            String  colour       = argValMap.get("colour");
            String  textColour   = argValMap.get("textColour");
            String  timeFormat   = argValMap.get("timeFormat");

            // Both ends of the range are allowed: 0 and 100 pass, while -1 and 101 fail.
            if  ((yPosition < 0) || (yPosition > 100)){
                return createCmdResponseString(cmdString,
                        "Fail: Argument value is invalid" + "\r\n" + "yPosition is out of range [0:100]");
            }
            // isValidHexCode sees the untrimmed strings. Trimming happens only after both colours
            // have passed.
            if (!Utilities.isValidHexCode(colour))
            {
                return createCmdResponseString(cmdString,
                        "Fail: Argument value is invalid" + "\r\n" + "Invalid hex colour string specified for colour");
            }
            if (!Utilities.isValidHexCode(textColour))
            {
                return createCmdResponseString(cmdString,
                        "Fail: Argument value is invalid" + "\r\n" + "Invalid hex colour string specified for textColour");
            }

            // Every argument is trimmed here, so the parser must provide a value, possibly empty,
            // for each of them.
            time        = time.trim();
            text        = text.trim();
            extraText   = extraText.trim();
            yPositionStr= yPositionStr.trim();
            type        = type.trim();
            colour      = colour.trim();
            textColour  = textColour.trim();
            timeFormat  = timeFormat.trim();

            // Version number 2 selects the addAtTimeUS overload that also stores the extra text
            // lines, the vertical position, the type and the colours.
            CmdStruct qpsCommand = add_annotate_and_comment(cmdString, annotationType, time, text,
                                                            extraText, yPosition,type,
                                                            colour,textColour,timeFormat,2);
            return qpsCommand;
        };
    }

    /**
     * Shared worker for both annotation command versions. It checks that a data source, the
     * annotations store and a data view exist, then decodes the time to microseconds without
     * clamping. It then stores either an XML annotation or plain text split into lines;
     * commandVersionNumber 1 stores text only and 2 adds the extra fields.
     */
    private static CmdStruct add_annotate_and_comment (String cmdString, AnnotationTypes annotationType, String time,
                                                       String text,          String extraText, int yPosition,
                                                       String type,
                                                       String colour,        String textColour, String timeFormat,
                                                       int commandVersionNumber
                                                      ){
        CmdStruct errorRet = validateDataSource( cmdString );
        if (errorRet != null) {
            return errorRet;
        }

        // Here the view only serves as a sign that data is available. Creating it on demand also
        // keeps it for later commands.
        if (dataView == null) {

            dataView = Globals.STREAM_CONTROL_PROPERTIES.createDataView();
        }

        if (Globals.annotations == null || dataView == null) {

            return createCmdResponseString(cmdString,
                    "Fail: Command did not process correctly" + "\r\n" + "No data available for item");
        }

        // Placeholder value; every path that reaches the store either replaces it or returns
        // early.
        long time_uS = Long.MIN_VALUE;
        try {

            if (timeFormat == null){

                time_uS = decodeTimeString_uS(time, false);

            } else {

                // Passing false makes a time before the recording start raise
                // RetroactiveTimeException. That exception is answered below instead of the time
                // being moved to zero.
                time_uS = decodeTimeString_uS(time, timeFormat, false);
            }

        } catch (NumberFormatException e) {

            return createCmdResponseString(cmdString,
                    "Fail: Argument value is invalid" + "\r\n" + "Bad time format, UNIX time or " +
                            "xxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");

        } catch (RetroactiveTimeException e) {

            return createCmdResponseString(cmdString,
                    "Fail: Argument value is invalid" + "\r\n" +
                            "Time cannot be earlier than the most recent stream data");
        }

        // Text beginning with '<' is handed whole to addAtXml as a single list entry, which skips
        // line splitting and every version 2 field. A non-null string from addAtXml is returned as
        // the response in place of 'OK'.
        if (text.startsWith("<")) {

            List<String> passList = new ArrayList<>();
            passList.add(text);

            try {

                String xmlReturn = Globals.annotations.addAtXml(annotationType, time_uS, passList);
                if (xmlReturn != null) {

                    return createCmdResponseString(cmdString, xmlReturn);

                } else {

                    return createCmdResponseString(cmdString, "OK");
                }

            } catch (Exception ex) {

                ex.printStackTrace();

                return createCmdResponseString(cmdString,
                        "Fail: Command did not process correctly" + "\r\n" + "Internal error setting item");
            }
        }

        // The Java literal is the regular expression for a backslash followed by 'n'. The two
        // typed characters '\n' therefore separate lines, not a real newline; e.g. 'first\nsecond'
        // becomes the lines 'first' and 'second'.
        String[] lines = text.split("\\\\n");
        List<String> anoText = new ArrayList<>();

        if (lines != null) {

            for (String s : lines) {
                anoText.add(s);

            }
        }

        try {
            if (commandVersionNumber == 1){

                Globals.annotations.addAtTimeUS(annotationType, time_uS, anoText);

            } else if (commandVersionNumber == 2){

                // extraText is split by the same backslash-n rule, so a version 2 caller writes
                // multi-line extra text the same way as the main text.
                String[] extraTextLines = extraText.split("\\\\n");
                List<String> anoExtraText = new ArrayList<>();

                if (lines != null) {

                    for (String s : extraTextLines) {
                        anoExtraText.add(s);
                    }
                }
                Globals.annotations.addAtTimeUS(annotationType, time_uS,anoText,anoExtraText,yPosition,
                        type,colour,textColour);
            }

        } catch (Exception exception) {

            // Any failure inside the annotations store is reported with one generic message, and
            // the exception itself is discarded.
            return createCmdResponseString(cmdString,
                    "Fail: Command did not process correctly" + "\r\n" + "Internal error setting item");
        }

        return createCmdResponseString(cmdString, "OK");
    }


    /******************************************************************************************************************
     * $stream auto annotation
     *
     * Automatically add an annotation
     *
     ******************************************************************************************************************/
    public static QPSCommand auto_annotate(){
        // Registers an automatic annotation that fires on a value condition for one group and
        // channel. The arguments are mapped to enum values, and every missing or unparseable part
        // produces its own 'Fail' message. Only after all checks pass is the chart window's
        // AutoAnnotationManager touched, so nothing is registered when any check fails.
        return (argValMap) -> {
            String cmd = "$stream auto annotation";

            String group                 = argValMap.get("group");
            String channel               = argValMap.get("channel");
            String digitalCondition      = argValMap.get("digitalCondition");
            String analogCondition       = argValMap.get("analogCondition");
            String analogConditionValue  = argValMap.get("analogConditionValue");
            String cType                 = argValMap.get("countType");
            String countValue            = argValMap.get("countValue");
            String annotation            = argValMap.get("annotation");

            // Only value triggers are built here; the time condition stays null.
            Types.TriggerConditionType            triggerConditionType = Types.TriggerConditionType.VALUE;

            Types.ConditionType   conditionType;
            // analogCondition is tested first and must not be null. digitalCondition is consulted
            // only when analogCondition is neither '>=' nor '<=', so a request that names both
            // uses the analog one.
            if (analogCondition.equalsIgnoreCase(">=")){

                conditionType = Types.ConditionType.GREATER_THAN_EQUAL_TO;

            } else if (analogCondition.equalsIgnoreCase("<=")){

                conditionType = Types.ConditionType.LESS_THAN_EQUAL_TO;

            } else if (digitalCondition.equalsIgnoreCase("On Rising")){

                conditionType = Types.ConditionType.ON_RISING;

            } else if (digitalCondition.equalsIgnoreCase("On Falling")){

                conditionType = Types.ConditionType.ON_FALLING;

            } else {

                conditionType =  Types.ConditionType.NOT_SPECIFIED;
            }

            double conditionValue;
            try {
                // An empty or non-numeric value becomes NaN, which is accepted later only for the
                // digital conditions. E.g. '>=' with '2.5' keeps 2.5, while '>=' with 'high' is
                // rejected.
                conditionValue = Double.parseDouble(analogConditionValue);

            } catch (NumberFormatException exception){
                conditionValue = Double.NaN;

            }

            Types.CountType countType;
            // Matching ignores case. Any other text leaves countType null, which the checks below
            // reject.
            if (cType.equalsIgnoreCase("Once")){

                countType = Types.CountType.ONCE;

            } else if (cType.equalsIgnoreCase("Count")){

                countType = Types.CountType.COUNT;

            } else if (cType.equalsIgnoreCase("No Limit")) {
                countType = Types.CountType.NO_LIMIT;
            } else {
                countType = null;
            }

            int count;
            try {
                // Integer.MAX_VALUE marks a missing or unparseable count, so an explicit count of
                // 2147483647 is rejected along with missing ones.
                count = Integer.parseInt(countValue);

            } catch (NumberFormatException exception){
                count = Integer.MAX_VALUE;
            }

            if (group == null || group.isEmpty()){

                return createCmdResponseString(cmd,
                        "Fail: Argument value is invalid" + "\r\n" + "Group has not been specified");
            }

            if (channel == null || channel.isEmpty()){

                return createCmdResponseString(cmd,
                        "Fail: Argument value is invalid" + "\r\n" + "Channel has not been specified");
            }

            // This check relies on NOT_SPECIFIED.getType() returning the text 'Not Specified'.
            if (conditionType.getType().equals("Not Specified")){

                return createCmdResponseString(cmd,
                        "Fail: Argument value is invalid" + "\r\n" + "Condition type has not been specified");
            }

            // The empty branch is the accepted case: a digital condition needs no value, and an
            // analog one needs a number. E.g. 'On Rising' with no value passes, while '<=' with no
            // value fails.
            if (conditionType.isDigitalConditionType() || !Double.isNaN(conditionValue)) {

            } else {

                return createCmdResponseString(cmd,
                        "Fail: Argument value is invalid" + "\r\n" + "Condition value has not been specified or invalid");

            }

            if (countType == null){

               return createCmdResponseString(cmd,
                        "Fail: Argument value is invalid" + "\r\n" + "Count type has not been specified or invalid");
            }

            // Valid counts run from 1 to Integer.MAX_VALUE - 1. Zero and negative counts are
            // rejected even when countType is ONCE or NO_LIMIT.
            if ((count == Integer.MAX_VALUE) || (count <=0) ){

                return createCmdResponseString(cmd,
                        "Fail: Argument value is invalid" + "\r\n" + "Count value has not been specified or invalid");
            }

            if (annotation == null || annotation.isEmpty()){

                return createCmdResponseString(cmd,
                        "Fail: Argument value is invalid" + "\r\n" + "No annotation text has been specified");
            }

            // The cast assumes the global chart window object is a ChartWindowController. A null
            // value means no chart window is open, so nothing can be registered.
            ChartWindowController  chartWindowController = (ChartWindowController)Globals.chartWindowClass;

            if (chartWindowController == null){

                return createCmdResponseString(cmd,
                        "Chart window not open");
            }

            AutoAnnotationManager autoAnnotationManager = chartWindowController.getAutoAnnotationManager();

            Map<String, GroupChannelAnnotations> groupChannelAnnotationsMap = autoAnnotationManager.getGroupChannelAnnotations();

            // Auto annotations are grouped under a 'group:channel' key. The first request for a
            // pair creates its GroupChannelAnnotations entry in the manager's map, and later
            // requests add to that entry.
            String key = group + ":" + channel;
            GroupChannelAnnotations groupChannelAnnotations = groupChannelAnnotationsMap.computeIfAbsent(key,k -> new GroupChannelAnnotations(group,channel));

            ValueCondition valueCondition = new ValueCondition();

            valueCondition.setTriggerConditionType(triggerConditionType);
            valueCondition.setConditionType(conditionType);
            valueCondition.setConditionValue(conditionValue);
            valueCondition.setCountType(countType);
            valueCondition.setCount(count);

            TriggerCondition timeCondition = null;

            // A fired annotation is a plain annotation with the request's text, no marker, and a
            // vertical position of 1.0.
            TriggerAnnotation triggerAnnotation = new TriggerAnnotation();
            triggerAnnotation.setAnnotation(annotation);
            triggerAnnotation.setAnnotationType(AnnotationTypes.ANNOTATION);
            triggerAnnotation.setMarker(null);
            triggerAnnotation.setVerticalPosition(1.0d);

            // The id is the number of auto annotations already held across all pairs, counted
            // before this one is added. E.g. with pairs holding 2 and 3 entries, the new one gets
            // id 5.
            int annotationsCount = 0;
            for (GroupChannelAnnotations grpChAnnotations : groupChannelAnnotationsMap.values()){

                annotationsCount += grpChAnnotations.size();

            }
            int id = annotationsCount;

            AutoAnnotation autoAnnotation = new AutoAnnotation(valueCondition,timeCondition,triggerAnnotation,id);

            groupChannelAnnotations.addAutoAnnotation(autoAnnotation);

            return createCmdResponseString(cmd, "OK");
        };
    }


    /*****************************************************************************************************************
     * $channels
     *
     * Returns channel information from the device
     *
     ****************************************************************************************************************/
    public static QPSCommand channels( ) 
    {
        // Lists every channel of the current stream source as 'name:group:units', one per response
        // line, followed by 'OK' and '>'.
        return (argValMap) -> {
            String  cmd$CHANNELS = "$channels";

            CmdStruct errorRet = validateDataSource( cmd$CHANNELS );
            if (errorRet != null) {
                return errorRet;
            }

            errorRet = validateChannels( cmd$CHANNELS );
            if (errorRet != null) {
                return errorRet;
            }

            CmdStruct retVal = new CmdStruct(cmd$CHANNELS);

            DeviceChannels deviceChannels = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().getDeviceChannels();
            // The loop walks a copy made by new ArrayList, so it sees a fixed list even if the
            // source's channel collection changes meanwhile.
            for (ChannelInfoRecord cir : new ArrayList<>(deviceChannels)) {
                String line = cir.name + ":" + cir.getGroup() + ":" + cir.getUnits();
                retVal.response.add(line);
            }

            return appendCmdResponseString(retVal, "OK");
        };
    }


    /*****************************************************************************************************************
     * $stream channels
     *
     * Returns channel information from the device
     *
     ****************************************************************************************************************/
    public static QPSCommand stream_channels( )
    {
        // Same checks as channels(), but each line is 'name group', separated by a space and
        // without units.
        return (argValMap) -> {
            String  cmd$STREAM_CHANNELS = "$stream channels";

            CmdStruct errorRet = validateDataSource( cmd$STREAM_CHANNELS );
            if (errorRet != null) {
                return errorRet;
            }

            errorRet = validateChannels( cmd$STREAM_CHANNELS );
            if (errorRet != null) {
                return errorRet;
            }

            CmdStruct retVal = new CmdStruct(cmd$STREAM_CHANNELS);

            DeviceChannels deviceChannels = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().getDeviceChannels();
            for (ChannelInfoRecord cir : new ArrayList<>(deviceChannels)) {
                String line = cir.name + " " + cir.getGroup();
                retVal.response.add(line);
            }

            return appendCmdResponseString(retVal, "OK");
        };
    }



    /*****************************************************************************************************************
     * $connect
     *
     * Connects QIS to a device
     *
     ****************************************************************************************************************/
    public static QPSCommand connect(String cmdString)
    {
        // Resolves the device string before connecting. For a 'tcp::' string whose remainder is an
        // IP address, the address is swapped for the device name the server lists for it. Any
        // other string is passed on unchanged.
        return (argValMap) -> {
            String deviceString = argValMap.get("device");

            String interfaceName = interfaceName(deviceString);
            boolean isIPAddress = isIPAddress(deviceString);

            // interfaceName() returns the text before '::' and is null when there is none. The
            // 'tcp' match ignores case, so 'TCP::' also takes this path.
            if (interfaceName != null && interfaceName.equalsIgnoreCase("tcp") && isIPAddress) {

                // Special handling for tcp:: interface and IP address specified ...
                String devString = ipAddressToDeviceName(deviceString);

                // If no listed device carries that address, the connection uses the original
                // address form.
                if (devString != null) {

                    // Use the Elsano device name instead of the IP address to connect ...
                    deviceString = devString;
                }
            }

            return connect(cmdString, deviceString);
        };
    }

    /**
     * Connects to a validated device string. It refuses while a stream runs, then asks the device
     * to answer 'hello?' through the server. On an accepted reply it records the device as
     * connected and has the main controller recheck its connection data on the JavaFX thread
     * before returning.
     */
    private static CmdStruct connect(String cmdString, String deviceString)
    {
        if (Globals.STREAM_CONTROL_PROPERTIES.isValidDeviceString(deviceString)){

            // Check whether QPS is already streaming ...
            boolean alreadyStreaming = Globals.streamingInterfaceClass != null &&
                                       Globals.streamingInterfaceClass.getIsStreamRunningProperty() != null &&
                                       Globals.streamingInterfaceClass.getIsStreamRunningProperty().get();
            // Each link in the check is tested for null, so a missing streaming interface or
            // property counts as not streaming.
            if (alreadyStreaming) {

              // QPS cannot process this request while streaming ...

                return createCmdResponseString(cmdString,
                        "Fail: Command did not process correctly" + "\r\n" + "QPS cannot perform this action while streaming");
            }

            // The probe sent is '<device> hello?'; its reply lines show whether the server can
            // reach the device.
            CmdStruct cmd = new CmdStruct(deviceString + " hello?");
            executeQISCommand(cmd);
            // Fewer than two reply lines ends in 'Device not found'. This includes no reply at
            // all, which happens when qisServer is null.
            if (cmd.response.size() > 1) {

                // The first reply line is lowercased before matching, so 'FAIL:', 'invalid' and
                // 'No Longer Valid' are caught in any case.
                String response0 = cmd.response.get(0).toLowerCase();
                if (response0.startsWith("fail:") || response0.contains("Invalid".toLowerCase()) ||
                        response0.contains("No Longer Valid".toLowerCase())){

                    return createCmdResponseString(cmdString, "Fail: Invalid device ID");

                } else {

                    // Update the connected device ...
                    Globals.STREAM_CONTROL_PROPERTIES.setConnectedDevice("");
                    // Clearing the value first makes this call a change of value even when the
                    // same device string is connected again.
                    Globals.STREAM_CONTROL_PROPERTIES.setConnectedDevice(deviceString);

                    // The first latch waits for checkCCSData to finish on the JavaFX thread. The
                    // second wait then allows up to 10 seconds for the GUI initialise latch, and
                    // the boolean telling whether it expired is not examined, so a slow start
                    // still ends in 'OK'.
                    CountDownLatch latch = new CountDownLatch(1);

                    // Start the GUI and bring up the CCS again ...
                    Platform.runLater(new Runnable() {

                        @Override
                        public void run(){

                            Globals.qpsMainController.checkCCSData();
                            latch.countDown();
                        }
                    });

                    try {
                        // Sync and timeout if the GUI fails to start ...
                        latch.await();
                        Globals.STREAM_CONTROL_PROPERTIES.getGuiInitialiseCompleteLatch().await(10, TimeUnit.SECONDS);

                    } catch (InterruptedException e) {

                        // A non-zero latch count means the interruption came before checkCCSData
                        // finished. Otherwise it came during the 10 second wait.
                        if (latch.getCount() != 0){

                            return createCmdResponseString(cmdString,
                                    "Fail: Command did not process correctly" + "\r\n" + "InterruptedException (Start GUI)");
                        }

                        return createCmdResponseString(cmdString,
                                "Fail: Command did not process correctly" + "\r\n" + "InterruptedException (GUI Start Timeout)");
                    }

                    return createCmdResponseString(cmdString, "OK");
                }
            }

            return createCmdResponseString(cmdString,
                "Fail: Command did not process correctly" + "\r\n" + "Device not found");
        }

        // Reached when isValidDeviceString rejects the string, before anything is sent to the
        // server.
        return createCmdResponseString(cmdString, "Fail: Invalid device ID");
    }


    /*****************************************************************************************************************
     * $connected
     *
     * Returns the connected device ID if it is connected
     *
     ****************************************************************************************************************/
    public static QPSCommand connected(String cmdString)
    {
        // Answers with the connected device string itself, or with a failure when it is null or
        // empty. Nothing is sent to the device.
        return (argValMap) ->
        {
            String connectedDevice = Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice();
            if (connectedDevice != null && connectedDevice.isEmpty() == false) {

                return createCmdResponseString(cmdString, connectedDevice);

            } else {

                return createCmdResponseString(cmdString,
                        "Fail: Command did not process correctly" + "\r\n" + "Device not found");
            }
        };
    }


    /*****************************************************************************************************************
     * $create channel
     *
     * Creates a new sparse channel
     *
     ****************************************************************************************************************/
    public static QPSCommand create_channel(String cmdString)
    {
        // Adds a sparse channel to the current stream source. The group may not be a device group
        // unless it already holds sparse channels, and an existing sparse channel with the same
        // group and name is refused. After creation, the cached statistics are given the new
        // channel list.
        return (argValMap) -> {

            CmdStruct errorRet = validateDataSource(cmdString);
            if (errorRet != null) {
                return errorRet;
            }

            errorRet = validateChannels(cmdString);
            if (errorRet != null) {
                return errorRet;
            }

            String channelName = argValMap.get("channelName");
            String channelGroup = argValMap.get("channelGroup");
            String baseUnits = argValMap.get("baseUnits");
            String usePrefix = argValMap.get("usePrefix");

            StreamSource streamSource   = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource();
            DeviceChannels deviceChannels = streamSource.getDeviceChannels();

            // Check channel group is not device channel group ...
            boolean isSparseGroup = streamSource.getRwFileSource().isSparseGroup(channelGroup);
            // A group that is both a device group and already sparse is allowed. A group that is
            // only a device group is refused, so sparse channels are not added to device-only
            // groups.
            boolean isDeviceGroup = deviceChannels.isDeviceGroup(channelGroup);
            if (!isSparseGroup && isDeviceGroup){
                return createCmdResponseString(cmdString,
                        "Fail: Command did not process correctly" + "\r\n" + "A custom channel group name must be distinct from device group names");
            }

            // Check sparse channel does not already exist ...
            boolean isAlreadySparseChannel = streamSource.getRwFileSource().isSparseChannel(channelGroup, channelName);
            if (isAlreadySparseChannel){
                return createCmdResponseString(cmdString,
                        "Fail: Command did not process correctly" + "\r\n" + "Custom channel (" + channelGroup + ", " + channelName + ") already exists");
            }

            // Create channel ...
            boolean createdSparseChannel = streamSource.createSparseChannel(channelName, channelGroup, baseUnits, usePrefix);
            // baseUnits and usePrefix reach createSparseChannel as raw strings. A false result
            // gives a generic creation error and leaves the cache untouched.
            if (!createdSparseChannel){
                return createCmdResponseString(cmdString,
                        "Fail: Command did not process correctly" + "\r\n" + "Error creating channel");
            }

            // Update the cache statistics object ...
            updateCacheStats();

            return createCmdResponseString(cmdString, "OK");
        };
    }


    /*****************************************************************************************************************
     * $debug list commands
     *
     * Returns a list of all commands
     *
     ****************************************************************************************************************/
    public static QPSCommand debug_list_commands( )
    {
        // Builds the whole command map on every call, sorts the names, and joins them with CRLF
        // into one string. The list therefore arrives as a single response entry before '>'.
        return (argValMap) -> {

            Map<String, QPSCommand> commands    = commandMap();
            Set<String> commandSet              =  commands.keySet();
            List<String> commandList            = new ArrayList<>(commandSet);
            Collections.sort(commandList);
            commandSet                          = new LinkedHashSet<>(commandList);
            String returnString                 = String.join("\r\n",commandSet);

            return createCmdResponseString("$debug list commands", returnString);
        };
    }

    /*****************************************************************************************************************
     * $echo
     *
     * Echo command
     *
     ****************************************************************************************************************/
    public static QPSCommand echo(){
        return (argValMap) -> {

            // String concatenation turns a missing argument into '[null]'.
            String argVal = argValMap.get("string");

            String returnString = "[" + argVal + "]";

            return createCmdResponseString("$echo", returnString);
        };
    }


    /*****************************************************************************************************************
     * $get custom stats range
     *
     * Returns stats for the specified time range
     *
     ****************************************************************************************************************/
    public static QPSCommand get_custom_stats_range(){

        // Serves both '$get custom stats range' and '$stream stats table'; a timeFormat argument
        // selects the second form, which takes start and end times in that format. The first form
        // takes an HMS start time and either an HMS end time or 'l' followed by a record count.
        // Both forms end by computing a start record and a length and handing them to
        // custom_stats.
        return (argValMap) -> {

            String timeFormat = argValMap.get("timeFormat");

            String cmdString;
            if (timeFormat == null){
                cmdString = "$get custom stats range";

            } else {
                cmdString = "$stream stats table";
            }

            // A view is created if none exists, because the sample period below comes from it.
            if (dataView == null) {

                dataView = Globals.STREAM_CONTROL_PROPERTIES.createDataView();
            }

            if (dataView == null) {

                return createCmdResponseString(cmdString, "Fail: No connected device");
            }

            // The sample period is converted from nS to whole µs; e.g. 200,000 nS gives 200. The
            // record divisions below need a period of at least 1,000 nS, because a shorter one
            // truncates to 0.
            int  sampleTime = (int)(dataView.getSamplePeriod_nS()/1000);
            // The defaults of record 0 and length 1 hold only until one of the branches below sets
            // them.
            long startRecNo = 0L;
            long len        = 1L;
            long startTimeUs = 0L;

            if (timeFormat != null) {

                String startTime = argValMap.get("startTime");
                String endTime   = argValMap.get("endTime");

                // Check whether *both* start and end times are blank ...
                if (startTime.isEmpty() && endTime.isEmpty()){

                    // Since the endTime is blank, just return the stats for the whole file ...
                    return all_stats("$stream stats table");
                }

                // Exactly one blank time is an error. When both are blank, the earlier return has
                // already sent statistics for the chart window's whole dataset through all_stats.
                try {

                    if (!startTime.isEmpty() && endTime.isEmpty()) {

                        String errMsg = "A start time has been specified but not an end time";
                        return createCmdResponseString(cmdString, StdErrMsgs.errorMessagesEachOnNewLine(
                                "Fail: Too few arguments specified",
                                new String[]{errMsg}));
                    }

                    if (startTime.isEmpty() && !endTime.isEmpty()) {

                        String errMsg = "An end time has been specified but not a start time";
                        return createCmdResponseString(cmdString, StdErrMsgs.errorMessagesEachOnNewLine(
                                "Fail: Too few arguments specified",
                                new String[]{errMsg}));
                    }

                    // Passing true clamps a time before the recording start to 0 instead of
                    // failing. E.g. with a 200 µs period, a start of 1,000,000 µs gives record
                    // 5,000, and an end of 2,000,000 µs gives a length of 1,000,000 / 200 = 5,000
                    // records.
                    startTimeUs = decodeTimeString_uS(startTime, timeFormat, true);
                    startRecNo  = startTimeUs / sampleTime;

                    long endTimeUs = decodeTimeString_uS(endTime, timeFormat, true);
                    len            = endTimeUs - startTimeUs;
                    len            /= sampleTime;

                } catch (NumberFormatException exception) {

                    String errMsg =
                            "Bad time format.\n" +
                            "HMS time format: xxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx\n" +
                            "Non-HMS time format: (time,unit) pair; eg 100mS";

                    return createCmdResponseString(cmdString,StdErrMsgs.errorMessagesEachOnNewLine("Fail: Argument value is invalid",
                                                                                                   new String[]{errMsg}));
                }

            } else {

                // Form without timeFormat: the start is an HMS string, and the second argument is
                // either 'l<count>' or an HMS end time.
                String startTime = argValMap.get("startTime");
                String endTime_numRecords   = argValMap.get("endTime_numRecords");

                try {

                    TimeHMS timeHMS  = new TimeHMS( startTime);
                    startTimeUs   = timeHMS.to_uS();
                    startRecNo = startTimeUs / sampleTime;
                    // A leading 'l' means the rest is a record count; e.g. 'l100' reads 100
                    // records from startRecNo. Otherwise the length is the time span divided by
                    // the period, as in the other branch.
                    if (endTime_numRecords.startsWith("l")) {

                        len = Long.valueOf(endTime_numRecords.substring(1));

                    } else {

                        timeHMS         = new TimeHMS( endTime_numRecords);
                        long endTimeUs  = timeHMS.to_uS();
                        len             = endTimeUs - startTimeUs;
                        len             /= sampleTime;
                        DebugUtil.devDebugMsgln("endTimeUs: " + endTimeUs);
                    }

                    DebugUtil.devDebugMsgln("startTimeUs : " + startTimeUs +
                            "  startRecNo : " + startRecNo +
                            "  p1 : " + endTime_numRecords +
                            "  len : " + len +
                            "  Sample Time uS: " + sampleTime +
                            " calculated end sample:" + (startRecNo + len) +
                            " calculated end time:" + (startRecNo + len) * sampleTime);

                } catch (NumberFormatException exception) {

                    return createCmdResponseString(cmdString,
                            "Fail: Argument value is invalid" + "\r\n" +
                                    "Bad time format, xxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");
                }
            }

            // Both forms meet here. cmdString is passed on to getCustomStatsRange as well as being
            // used for the response.
            return custom_stats(cmdString, startTimeUs, startRecNo, len);
        };
    }

    /**
     * Computes the statistics for startRecNo and len on the JavaFX thread and blocks the caller
     * until that finishes. The finally block counts the latch down even when the stats code
     * throws, so the caller is released and answers with only '>' because retString is still null.
     * Must not be called on the JavaFX thread, because the queued runnable could never run while
     * that thread waits.
     */
    private static CmdStruct custom_stats(String cmdString, long startTimeUs, long startRecNo, long len)
    {
        CountDownLatch latch = new CountDownLatch(1);
        StringProperty retString = new SimpleStringProperty();

        Platform.runLater( new Runnable()  {

            @Override
            public void run() {

                try {
                    StreamSource streamSource = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource();

                    QPSCommandHandlerStats statsHandler = new QPSCommandHandlerStats(streamSource);
                    String customStats = statsHandler.getCustomStatsRange(cmdString,startRecNo,len);

                    retString.set(customStats);
                } finally {
                    latch.countDown();
                }
            }
        });

        try {

            // An interruption only prints the trace. The response then carries whatever retString
            // holds, which may be nothing.
            latch.await();

        } catch (InterruptedException e) {

            e.printStackTrace();
        }

        return createCmdResponseString(cmdString, retString.get());
    }


    /*****************************************************************************************************************
     * $get stats
     *
     * Returns stats for the whole file
     *
     ****************************************************************************************************************/
    public static QPSCommand get_stats (){

        // Statistics for the whole dataset, reported under the command name '$get stats'.
        return (argValMap) -> {

            return all_stats("$get stats");
        };
    }

    /**
     * Same thread hand-off as custom_stats, but the record range is the chart window's dataset
     * start and end, and the annotations store is included. Without a chart window the runnable
     * fails before setting retString. The finally block still releases the caller, which then
     * answers with only '>'.
     */
    private static CmdStruct all_stats(String cmdString)
    {
        CountDownLatch latch = new CountDownLatch(1);
        StringProperty retString = new SimpleStringProperty();

        Platform.runLater( new Runnable()  {

            @Override
            public void run() {

                try {
                    StreamSource      streamSource      = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource();
                    Annotations       annotations       = Globals.annotations;
                    long              datasetStartRecNo = Globals.chartWindowClass.getDatasetStartRecNo().get();
                    long              datasetEndRecNo   = Globals.chartWindowClass.getDatasetEndRecNo().get();

                    QPSCommandHandlerStats statsHandler = new QPSCommandHandlerStats(streamSource);
                    String statsGrid = statsHandler.getStatsGrid(annotations, datasetStartRecNo, datasetEndRecNo);
                    retString.set(statsGrid);
                } finally {
                    latch.countDown();
                }
            }
        });

        try {
            latch.await();

        } catch (InterruptedException e) {

            e.printStackTrace();
        }

        return createCmdResponseString(cmdString, retString.get());
    }


    /*****************************************************************************************************************
     * $help
     *
     * Returns help
     *
     ****************************************************************************************************************/
    public static QPSCommand help() {
        // Accepts three forms of the type argument. 'commandArg=...response=<command>' returns the
        // detailed summary of that command, 'all' lists every described command, and 'internal'
        // lists only those marked internal; anything else is an error.
        return (argValMap) ->
        {
            CmdStruct cmdStruct = new CmdStruct("$help");

            String argVal = argValMap.get("type");
            if (argVal.startsWith("commandArg=")) {
                // Everything after 'response=' is taken as the command to describe; e.g.
                // 'commandArg=x response=$read' gives '$read'. Without 'response=', the usage
                // message is returned.
                int responseIndex = argVal.indexOf("response=");
                if (responseIndex == -1) {
                    return createCmdResponseString("$help", "Fail: Try $help | $help all | $help internal | $help $anotherCommand");
                }
                String response = argVal.substring(responseIndex + "response=".length());
                List<String> responseList = Command.fullCommandSummaryAsList(response, true);

                cmdStruct.response.addAll(responseList);

                // The summary lines form the whole response; no '>' line is appended on this path.
                return cmdStruct;
            } else if (argVal.equalsIgnoreCase("all") || argVal.equalsIgnoreCase("internal")) {
                boolean internalCommands = false;
                if (argVal.equalsIgnoreCase("internal")) {
                    internalCommands = true;
                }

                Map<String, QPSCommand> commands = commandMap();
                Map<String, CommandInfo> commandsInfo = commandInfoMap();

                // Names are copied into a TreeSet so the listing comes out in natural String
                // order.
                SortedSet<String> sortedCommandsSet = new TreeSet<>();

                Iterator<Map.Entry<String, QPSCommand>> it = commands.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, QPSCommand> entry = it.next();
                    String command = entry.getKey();
                    sortedCommandsSet.add(command);
                }

                cmdStruct.response.add("Available Commands:");

                Iterator<String> jt = sortedCommandsSet.iterator();
                while (jt.hasNext()) {
                    String command = jt.next();
                    // Only commands present in both maps are listed; a name with no CommandInfo is
                    // skipped. Description-only names such as '$qis launch' never appear, because
                    // the loop runs over the command map.
                    CommandInfo commandInfo = commandsInfo.get(command);
                    if (commandInfo != null) {

                        if (internalCommands){
                            if (commandInfo.isInternal) {
                                String helpCommand = "Command: " + command + " Description: " + commandInfo.description;
                                cmdStruct.response.add(helpCommand);
                            }
                        } else {
                            String helpCommand = "Command: " + command + " Description: " + commandInfo.description;
                            cmdStruct.response.add(helpCommand);
                        }
                    }
                }
                // The terminator is added by hand, because this path builds the response directly
                // instead of through createCmdResponseString.
                cmdStruct.response.add(">");

                return cmdStruct;
            }

            // Reached for an unknown type value. The two lines are joined with a bare LF rather
            // than CRLF.
            return createCmdResponseString("$help", "Fail: Argument value is invalid" + "\n"
                    + "Fail: Try $help | $help all | $help internal | $help $anotherCommand");
        };
    }


    /*****************************************************************************************************************
     * $hide channel
     *
     * Hides a streaming channel
     *
     ****************************************************************************************************************/
    public static QPSCommand hide_channel( )
    {
        return (argValMap) -> {
            String channelInfoArg = argValMap.get("channelInfo");

            // The single argument has the form 'channel:group'. After trimming it is split on ':',
            // extra fields are ignored, and both names are trimmed and lowercased; e.g. ' VDD :
            // Power ' gives channel 'vdd' and group 'power'.
            String paramStrings = channelInfoArg.trim();
            String[] channelInfo = paramStrings.split(":");

            String cmd$HIDE_CHANNEL = "$hide channel";
            int numTokens = channelInfo.length;
            if (numTokens < 2) {
                return createCmdResponseString(cmd$HIDE_CHANNEL,
                        "Fail: Argument value is invalid" + "\r\n" + "Invalid channel / group name");
            }

            String chName = channelInfo[0].trim().toLowerCase();
            String grpName = channelInfo[1].trim().toLowerCase();

            if (chName.isEmpty()) {
                return createCmdResponseString(cmd$HIDE_CHANNEL,
                        "Fail: Argument value is invalid" + "\r\n" + "Empty channel name");
            }

            if (grpName.isEmpty()) {
                return createCmdResponseString(cmd$HIDE_CHANNEL,
                        "Fail: Argument value is invalid" + "\r\n" + "Empty group name");
            }

            // Matching against the stream's channels is done by GrpCh.isSame inside hideChannel.
            return hideChannel(chName, grpName);
        };
    }


    /*****************************************************************************************************************
     * $chart channel hide
     *
     * Hides a chart channel
     *
     ****************************************************************************************************************/
    public static QPSCommand chart_channel_hide()
    {
        // Unlike hide_channel, this passes the channel and group exactly as given, with no
        // trimming, lowercasing or empty check.
        return (argValMap) -> {
            String channel = argValMap.get("channel");
            String group = argValMap.get("group");

            return hideChannel(channel, group);
        };
    }

    /**
     * Finds the first stream channel whose group and channel match, and disables it through the
     * chart window's ChannelManager. A match that is already disabled fails at once, and no match
     * gives an invalid name error. Both hide entry points report under '$hide channel'.
     */
    private static CmdStruct hideChannel(String channel, String group)
    {
        String cmd$HIDE_CHANNEL = "$hide channel";

        CmdStruct errorRet = validateDataSource( cmd$HIDE_CHANNEL );
        if (errorRet != null) {
            return errorRet;
        }

        errorRet = validateChannels( cmd$HIDE_CHANNEL );
        if (errorRet != null) {
            return errorRet;
        }

        // Hide the specified channel ...
        ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
        GrpCh grpCh = new GrpCh(group, channel);
        boolean hideChannel = false;
        for (ChannelInfoRecord cir : new ArrayList<>(Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().getDeviceChannels())) {
            if (cir.grpCh().isSame(grpCh)) {
                if (!cir.isEnabled()) {

                    return createCmdResponseString(cmd$HIDE_CHANNEL,
                            "Fail: Command did not process correctly" + "\r\n" + "Channel already hidden");

                } else {
                    // Without an open chart window no channel is toggled, yet the flag below is
                    // still set and 'OK' is returned.
                    if (chartWindowController != null) {
                        ChannelManager channelManager = chartWindowController.getChannelManager();
                        channelManager.toggleChannelEnabled(cir, false);
                    }

                    hideChannel = true;
                    break;
                }
            }
        }

        if (hideChannel == false) {
            return createCmdResponseString(cmd$HIDE_CHANNEL,
                    "Fail: Argument value is invalid" + "\r\n" + "Invalid channel / group name");
        }

        return createCmdResponseString(cmd$HIDE_CHANNEL, "OK");
    }


    /*****************************************************************************************************************
     * $list
     *
     * Lists available devices on an interface
     *
     ****************************************************************************************************************/
    public static QPSCommand list( )
    {
        // Forwarded verbatim, and the server's reply is the response. A null qisServer gives the
        // standard no-connection failure.
        return (argValMap) -> executeQISCommand(new CmdStruct("$list"));
    }


    /*****************************************************************************************************************
     * $list -details
     *
     * Lists detailed information about available devices on an interface
     *
     ****************************************************************************************************************/
    public static QPSCommand list_details( )
    {
        return (argValMap) -> executeQISCommand(new CmdStruct("$list -details"));
    }


    /*****************************************************************************************************************
     * $log
     *
     * Logs a value at the specified time
     *
     ****************************************************************************************************************/
    public static QPSCommand log(){
        // Writes one value into a channel at a given time. Failures of the data-source and channel
        // checks are reported under '$channels', and every later result under '$log'. A successful
        // write is also mirrored into the cache statistics when those are enabled and initialised.
        return (argValMap) -> {

            String  cmd$CHANNELS = "$channels";
            String  cmd$LOG      = "$log";

            CmdStruct errorRet = validateDataSource( cmd$CHANNELS );
            if (errorRet != null) {
                return errorRet;
            }

            errorRet = validateChannels( cmd$CHANNELS );
            if (errorRet != null) {
                return errorRet;
            }

            String channel      = argValMap.get("channel");
            String group        = argValMap.get("group");
            String time         = argValMap.get("time");
            String valueStr     = argValMap.get("value");
            String timeFormat   = argValMap.get("timeFormat");

            long time_uS;

            // Times are not clamped here. A time before the recording start is answered with the
            // retroactive-time failure.
            try {

                if (timeFormat == null){
                    time_uS = decodeTimeString_uS(time, false);

                } else {
                    time_uS = decodeTimeString_uS(time, timeFormat, false);
                }

            } catch (NumberFormatException exception) {

                return createCmdResponseString(cmd$LOG,
                        "Fail: Argument value is invalid" + "\r\n" + "Bad time format, UNIX time or " +
                                "xxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");

            } catch (RetroactiveTimeException exception) {

                return createCmdResponseString(cmd$LOG,
                        "Fail: Argument value is invalid" + "\r\n" +
                                "Time cannot be earlier than the most recent stream data");
            }

            double value;

            try {

                // 'endSeq', in any case, logs ChannelInfoRecord.NoValueAvailable instead of a
                // number.
                if (valueStr.equalsIgnoreCase("endSeq")){

                    value = ChannelInfoRecord.NoValueAvailable;

                } else {

                    value = Double.parseDouble(valueStr);
                }

            } catch (NumberFormatException exception) {

                return createCmdResponseString(cmd$LOG, "Fail: Argument value is invalid" + "\r\n" + "Bad numeric value");
            }

            StreamSource streamSource   = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource();
            // A null record means no channel with this group and name exists in the stream source.
            ChannelInfoRecord cir       = streamSource.channelInfoRecord(group,channel);

            if (cir == null) {

                return createCmdResponseString(cmd$LOG, "Fail: Argument value is invalid" + "\r\n" +
                                "Channel [" + channel + ", " + group + "] not found");
            }

            // The stored time is in nS, so the decoded µs value is multiplied by 1,000.
            if (streamSource.logValueAt_nS(cir, time_uS * 1000L, value))
            {
                // Update the cache statistics object ...
                if (CacheStats.getInstance().isEnabled() == true && CacheStats.getInstance().isInitialised() == true) {
                    long time_nS = time_uS * 1000;
                    long dt = streamSource.getSamplePeriod_nS();
                    // Record number = time in nS divided by the sample period. E.g. 1,500 µs is
                    // 1,500,000 nS, which with a 500,000 nS period gives record 3.
                    long recNo = time_nS / dt;
                    // The end marker flag is true exactly when the logged value is infinite.
                    boolean endMarker = Double.isInfinite(value);
                    CacheStats.getInstance().addValue(cir, recNo, value, endMarker);
                }

                return createCmdResponseString(cmd$LOG, "OK");

            } else {

                return createCmdResponseString(cmd$LOG,
                        "Fail: Command did not process correctly" + "\r\n" + "Error logging value");
            }
        };
    }

    /*****************************************************************************************************************
     * $module disconnect
     *
     * Disconnects the connected device or archive
     *
     ****************************************************************************************************************/
    public static QPSCommand module_disconnect() {
        // The result of closeConnection alone decides between 'OK' and the failure text; no
        // 'Fail:' prefix is used.
        return (argValMap) -> {

            String cmdString = "$module disconnect";

            boolean disconnected = Globals.qpsMainController.closeConnection();

            String responseMsg = "OK";

            if (disconnected == false) {
                responseMsg = "Failed to disconnect. Are you currently connected to a device?";
            }

            return createCmdResponseString(cmdString, responseMsg);
        };
    }

    /*****************************************************************************************************************
     * $qis status
     *
     * Returns the status of QIS connection
     *
     *****************************************************************************************************************/
    public static QPSCommand qis_status() {
        // Any argument makes the command fail. Otherwise it reports whether qisServer exists and
        // says it is connected.
        return argValMap -> {
            String cmd$QIS_STATUS = "$qis status";

            if (argValMap.isEmpty() == false) {
                return createCmdResponseString(cmd$QIS_STATUS,
                        "Fail: Too many arguments specified");
            }

            if ((qisServer != null) && (qisServer.isConnected())) {
                return createCmdResponseString(cmd$QIS_STATUS,
                        "Connected");
            } else {
                return createCmdResponseString(cmd$QIS_STATUS,
                        "Not Connected");
            }
        };
    }


    /*****************************************************************************************************************
     * $read | $stream read
     *
     * Reads data between a given start time and number of records
     *
     ****************************************************************************************************************/
    public static QPSCommand read(String cmdString)
    {
        // Reads a block of records for all channels and returns one response line per record: the
        // timestamp in µs, followed by each channel value truncated to a whole number. The start
        // and end are parsed into a start record and a length, and the request is posted to a
        // fresh data view. The caller then blocks on readReplyQ until the reply arrives.
        return (argValMap) -> {

            // End the read thread of the view this one replaces; its files stay with the source.
            if (dataView != null) {
                dataView.shutdownNoDelete();
            }
            // A new view is made for every read; a null view means there is no source to read
            // from.
            dataView = Globals.STREAM_CONTROL_PROPERTIES.createDataView();
            if (dataView == null) {

                return createCmdResponseString(cmdString, "Fail: No connected device");
            }

            // The record arithmetic below works in whole µs per record, truncated from the nS
            // period.
            int sampleTime_uS = (int) (dataView.getSamplePeriod_nS() / 1000);

            String startTime;
            String endTime_numRecords;
            String timeFormat = null;

            // '$read' accepts either 'l<count>' or an end time. '$stream read' takes only an end
            // time and rejects the 'l' form before any parsing.
            if (cmdString.equals("$read")) {

                startTime           = argValMap.get("startTime");
                endTime_numRecords  = argValMap.get("endTime_numRecords");
                timeFormat          = argValMap.get("timeFormat");

            } else if (cmdString.equals("$stream read")) {

                startTime           = argValMap.get("startTime");
                endTime_numRecords  = argValMap.get("endTime");
                timeFormat          = argValMap.get("timeFormat");

                // endTime and numRecords opts are mutually exclusive
                if (endTime_numRecords.startsWith("l")){
                    String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                            "Fail: Argument value is invalid",
                            new String[]{"$stream read supports only startTime and endTime argument values"});

                    return createCmdResponseString(cmdString,errMsg);
                }

            } else {

                startTime           = null;
                endTime_numRecords  = null;
                timeFormat          = null;
            }

            long startTimeUs;
            long startRecNo = 0l;
            long len        = 1l;

            try {

                // Without a timeFormat the start is parsed as HMS. With one, the format-aware
                // decoder clamps times before the recording start to 0.
                if (timeFormat == null) {

                    TimeHMS timeHMS = new TimeHMS(startTime);
                    startTimeUs = timeHMS.to_uS();

                } else {

                    startTimeUs = decodeTimeString_uS(startTime, timeFormat, true);
                }

                // Start record = start µs / µs per record; e.g. 10,000 µs at 100 µs per record
                // gives record 100.
                startRecNo = startTimeUs / sampleTime_uS;
                if (endTime_numRecords.startsWith("l")) {

                    len = Long.valueOf(endTime_numRecords.substring(1));

                } else {

                    long endTimeUs;

                    if (timeFormat == null) {
                        TimeHMS timeHMS = new TimeHMS(endTime_numRecords);
                        endTimeUs = timeHMS.to_uS();

                    } else {

                        endTimeUs = decodeTimeString_uS(endTime_numRecords, timeFormat, true);
                    }

                    // E.g. an end of 20,000 µs with the start above gives (20,000 - 10,000) / 100
                    // = 100 records.
                    len = endTimeUs - startTimeUs;
                    len /= sampleTime_uS;
                }

            } catch (NumberFormatException e) {

                return createCmdResponseString(cmdString,
                        "Fail: Argument value is invalid" + "\r\n" + "Bad time format, xxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");
            }

            int maxRecords = 4096;

            // Lengths up to 4,095 records are read. A length of 4,096 or more is refused before
            // any request is posted.
            if (len >= maxRecords) {

                return createCmdResponseString(cmdString,
                        "Fail: Command did not process correctly" + "\r\n" +
                                "Attempt to read too many records (>=" + maxRecords + ")");
            }

            // Install read request ...
            DeviceChannels deviceChannels = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().getDeviceChannels();
            BufferDataStats[] bufferDataStats = BufferDataStats.makeArrayBufferDataStatsFull(deviceChannels.size());
            // readReplyQ is passed in so that the view posts its reply there. The record count,
            // start record and channel list come from the parsed arguments and the current source.
            ReadRequestBlock rrb = new ReadRequestBlock(readReplyQ, (int) len, 1.0, deviceChannels, startRecNo, -1, bufferDataStats, -1, -1, null);

            dataView.readData(rrb);

            try {

                // take() waits with no time limit until the view replies. The reply is a list of
                // groups, each with its own list of buffers.
                GroupedSourceDataBufferLists dataBufferGroupList = readReplyQ.take();
                int nGroups = dataBufferGroupList.size();
                int groupIndex = 0;

                // An empty first group means no data came back. The error code then picks the
                // message: no data for the range, a dummy-data reply, or any other termination.
                if (dataBufferGroupList.get(groupIndex).bufferList.size() == 0) {

                    if (dataBufferGroupList.errorCode == SourceDataBufferListErrorCode.NoDataForRange){

                        return createCmdResponseString(cmdString,
                                "Fail: Command did not process correctly" + "\r\n" + "Zero data received");

                    } else if (dataBufferGroupList.errorCode == SourceDataBufferListErrorCode.DummyData) {

                        return createCmdResponseString(cmdString,
                                "Fail: Command did not process correctly" + "\r\n" + "Bad read");

                    } else {

                        return createCmdResponseString(cmdString,
                                "Fail: Command did not process correctly" + "\r\n" + "Termination code received");
                    }
                }

                CmdStruct retVal = new CmdStruct(cmdString);

                if (dataBufferGroupList.get(groupIndex).bufferList.size() > 0) {

                    StringBuilder sb;
                    // The row count comes from the first buffer of group 0. groupIndex is 0 here,
                    // so both get calls index the first element.
                    long nRecords = dataBufferGroupList.get(groupIndex).bufferList.get(groupIndex).getValidDataElementLen();
                    long nRecords2 = 0;
                    double padding = 0;
                    int row2 = 0;

                    // When a second group runs at a slower rate, padding is the rounded ratio of
                    // the two sample periods. E.g. 1,000 nS for group 0 and 4,000 nS for group 1
                    // give padding 4, so one group 1 value lines up with every fourth row.
                    if (nGroups > 1){
                        // Handle multi-sample rate device ...
                        double group0SampleTime = dataBufferGroupList.get(0).bufferList.get(0).getTimePerCount_nS();
                        double group1SampleTime = dataBufferGroupList.get(1).bufferList.get(0).getTimePerCount_nS();
                        padding = Math.round(group1SampleTime / group0SampleTime);
                        nRecords2 = dataBufferGroupList.get(1).bufferList.get(0).getValidDataElementLen();
                    }

                    for (int row = 0; row < nRecords; row++) {

                        // Start each new row with the timestamp ...
                        sb = new StringBuilder();
                        // Timestamp = start µs + row × µs per record, computed in long arithmetic.
                        sb.append(startTimeUs + (long)row * sampleTime_uS);
                        sb.append(" ");

                        // Second column is always from group 0 ...
                        sb.append((long) dataBufferGroupList.get(groupIndex).bufferList.get(0).getValueAsDouble(row));

                        while (groupIndex < nGroups) {

                            // Column 0 of group 0 has already been written, so group 0 starts from
                            // column 1 and later groups start from column 0.
                            int startCol = 1;           // column 0 of group 0 has already been appended
                            if (groupIndex > 0) {
                                startCol = 0;           // all columns in groups > 0
                            }

                            // Handle one or more groups ...
                            for (int col = startCol; col < dataBufferGroupList.get(groupIndex).bufferList.size(); col++) {

                                sb.append(" ");
                                if (groupIndex == 0) {

                                    sb.append((long) dataBufferGroupList.get(groupIndex).bufferList.get(col).getValueAsDouble(row));
                                } else {

                                    // Slower groups print a value only on rows that are multiples
                                    // of padding, while row2 is still inside their data. With
                                    // padding 4, rows 0, 4 and 8 print group 1 samples 0, 1 and 2,
                                    // and the other rows get a blank.
                                    if (((row % padding) == 0) && (row2 < nRecords2)) {

                                        sb.append((long) dataBufferGroupList.get(groupIndex).bufferList.get(col).getValueAsDouble(row2));

                                    } else {

                                        sb.append(" ");
                                    }
                                }
                            }

                            // Increment
                            groupIndex++;
                        }

                        // With a single group, padding stays 0.0 and the double remainder is NaN.
                        // The test is then false and row2 never moves, which does not matter
                        // because row2 is not read in that case.
                        if ((row % padding) == 0){

                            // Increment only when group1 row has fully been copied ...
                            row2++;
                        }

                        // groupIndex is reset so the next row starts again from group 0.
                        groupIndex = 0;
                        retVal.response.add(sb.toString());
                    }
                }

                // A null response adds only the '>' terminator after the data rows.
                return appendCmdResponseString(retVal, null);

            } catch (InterruptedException e) {

                // An interruption while waiting for the reply is answered as a read error.
                return createCmdResponseString(cmdString,
                        "Fail: Command did not process correctly" + "\r\n" + "Error reading data");
            }
        };
    }


    /*****************************************************************************************************************
     * $scan | $module scan
     *
     * Scans for discoverable devices
     *
     ****************************************************************************************************************/
    public static QPSCommand scan(){
        // An empty deviceSpecifier forwards plain '$scan'. Otherwise the specifier is appended
        // after one space; e.g. 'usb' gives '$scan usb'.
        return (argValMap) -> {
            CmdStruct qpsCommand = null;
            String deviceSpecifier = argValMap.get("deviceSpecifier");
            if (deviceSpecifier.isEmpty()) {
                qpsCommand = executeQISCommand(new CmdStruct("$scan"));
            } else {
                qpsCommand = executeQISCommand(new CmdStruct("$scan" + " " + deviceSpecifier));
            }

            return qpsCommand;
        };
    }


    /*****************************************************************************************************************
     * $module scan
     *
     * Scans for discoverable devices
     *
     ****************************************************************************************************************/
    public static QPSCommand module_scan(){
        // Same forwarding as scan(); this one is registered under '$module scan'.
        return (argValMap) -> {
            CmdStruct qpsCommand = null;
            String deviceSpecifier = argValMap.get("deviceSpecifier");
            if (deviceSpecifier.isEmpty()) {
                qpsCommand = executeQISCommand(new CmdStruct("$scan"));
            } else {
                qpsCommand = executeQISCommand(new CmdStruct("$scan" + " " + deviceSpecifier));
            }

            return qpsCommand;
        };
    }


    /*****************************************************************************************************************
     * $open recording
     *
     * Opens a recording
     *
     ****************************************************************************************************************/
    public static QPSCommand open_recording() {
        // Opens a recording file for viewing. The path must be non-empty, end in '.qps' in any
        // case, be a valid path, exist and be readable. Then the stats grid settings are loaded
        // from the file's directory, the shared data view is dropped, and the selected archive is
        // set on the JavaFX thread. 'OK' is returned without waiting for that thread.
        return (argValMap) ->
        {
            String cmdString = "$open recording";

            String qpsFile = argValMap.get("qpsFile");

            if (qpsFile == null || qpsFile.isEmpty()) {

                // The user must specify the .qps file ...
                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                        "Fail: Too few arguments specified",
                        new String[]{"A .qps file is not specified"});

                return createCmdResponseString(cmdString, errMsg);
            }

            // We expect a .qps file extension ...
            Optional<String> ext = Utilities.extension(qpsFile);

            // A missing extension and a wrong one give different messages. 'QPS' in upper case is
            // accepted.
            if (ext.isPresent() == false){

                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                        "Fail: Argument value is invalid",
                        new String[]{"The specified file does not contain a .qps extension"});

                return createCmdResponseString(cmdString, errMsg);
            }

            String fileExt = ext.get();

            if (fileExt.equalsIgnoreCase("qps") == false){

                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                        "Fail: Argument value is invalid",
                        new String[]{"The specified file extension is not a .qps extension"});

                return createCmdResponseString(cmdString, errMsg);
            }

            // Check whether the file is a valid file path ...
            boolean isValid = Utilities.isValidFilePath(qpsFile);
            if (!isValid){

                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                        "Fail: Argument value is invalid",
                        new String[]{"The specified .qps file is invalid"});

                return createCmdResponseString(cmdString, errMsg);
            }

            // Existence is checked on the File returned by fileWithSpaces, while isValidFilePath
            // saw the raw string.
            File file = Utilities.fileWithSpaces(qpsFile);
            if (file.exists() == false) {

                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                        "Fail: Argument value is invalid",
                        new String[]{"The specified .qps file does not exist"});

                return createCmdResponseString(cmdString, errMsg);
            }

            // Readability is tested on the absolute path of that File.
            Path path = Paths.get(file.getAbsolutePath());
            boolean isReadable = Files.isReadable(path);

            if (isReadable == false){

                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                        "Fail: Argument value is invalid",
                        new String[]{"The specified .qps file is not readable"});

                return createCmdResponseString(cmdString, errMsg);
            }

            // Load the statsGrid.cfg file ...
            String recordingDir = file.getParent();
            // The stats grid configuration is pointed at the recording's directory and loaded
            // before the switch is requested.
            StatsGridConfigManager statsGridConfigManager = ConfigManager.getInstance().getUserConfigManager().getStatsGridConfigManager();
            statsGridConfigManager.setPropertiesFile(recordingDir);
            statsGridConfigManager.load();

            // Forget the data view of the previous source, so that the next command makes one of this recording.
            dataView = null;

            JavaFXUtilities.runOnFxThread(new Runnable() {

                @Override
                public void run() {

                    // Update the global selected file property ...
                    Globals.selectedArchive.set(qpsFile);

                    // The connection type is set to ARCHIVE and the stage hidden only while
                    // ccsStage is showing. Otherwise only the selected archive changes.
                    if (Globals.ccsStage.isShowing()) {

                        // Indicate the CCS Open button was clicked ...
                        CCSData.getInstance().setConnectionType(CCSData.ConnectionType.ARCHIVE);

                        // Close the CCS ...
                        Globals.ccsStage.hide();
                    }
                }
            });

            return createCmdResponseString(cmdString, "OK");
        };
    }


    /*****************************************************************************************************************
     * $progress check
     *
     * Check progress of QPS specific task(s)
     *
     ****************************************************************************************************************/
    public static QPSCommand progress_check() {
        // Reports the chart window's loading progress as a percentage. The task argument must be
        // present. The figure combines the main chart's progress indicator with the archive
        // loading dialog when one exists.
        return (argValMap) ->
        {
            String cmdString = "$progress check";

            String task = argValMap.get("task");

            if (task == null || task.isEmpty()) {

                // A specific task must be stated ...
                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                        "Fail: Too few arguments specified",
                        new String[]{"A specific task must be stated to check the progress of it."});

                return createCmdResponseString(cmdString, errMsg);
            }

            String returnMessage = "";

            ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
            if (chartWindowController == null) {
                returnMessage = "Chart window not open.";
                return createCmdResponseString(cmdString, returnMessage);
            }
            double mainChartProgress = 0.0;
            try {
                // The value from getProgressPercentage_x100 is divided by 100 before use. Any
                // exception here, such as a chart that is not yet built, is answered with
                // 'Initialising main chart'.
                mainChartProgress = chartWindowController.getMainChart2dCanvas().progressIndicator.getProgressPercentage_x100().doubleValue() / 100.0;
            } catch (Exception e) {
                returnMessage = "Initialising main chart";
                return createCmdResponseString(cmdString, returnMessage);
            }

            ArchiveLoadingProgressDialog alpd = chartWindowController.getArchiveLoadingProgressDialog();
            if (alpd == null) {
                returnMessage = "Chart window is open but no loading is in progress.";
                // With no loading dialog, a number is shown only while the main chart is strictly
                // between 0.1 and 99.9 percent. At either end the fixed message stays.
                if ((mainChartProgress > 0.1) && (mainChartProgress < 99.9)) {
                    returnMessage = "OK Percentage Complete = " + String.valueOf(mainChartProgress) + "%";
                }
                return createCmdResponseString(cmdString, returnMessage);
            }

            double timelineProgress = alpd.percentageComplete();

            // The smaller of the two figures is reported, except when the main chart is still
            // below 0.1 and the timeline is above 99.99; then the timeline figure is reported.
            // E.g. 50 and 80 give 50, while a timeline at 100 with the main chart at 0.05 gives
            // 100.
            double returnPercentage = Double.min(timelineProgress, mainChartProgress);
            if ((mainChartProgress < 0.1) && (timelineProgress > 99.99)) {
                returnPercentage = timelineProgress;
            }

            returnMessage = "OK Percentage Complete = " + String.valueOf(returnPercentage) + "%";

            return createCmdResponseString(cmdString, returnMessage);
        };
    }


    /*****************************************************************************************************************
     * $save csv
     *
     * Save the file to CSV format
     *
     ****************************************************************************************************************/
    public static QPSCommand save_csv(){
        // Legacy CSV export. Each of the three options must be given as a flag string: '-l' for
        // lines per file, '-c' for CRLF or LF line ends, and '-s' for the delimiter. An empty file
        // argument selects a timestamped file in the next recording directory. Export is refused
        // while csvExportDisabledProperty is set.
        return (argValMap) -> {
            String cmd$SAVE_CSV = "$save csv";
            String notAvailable = " CSV Save is Not Available at This Time.";

            // CSV Exporting is Actually Disabled During Recording ...
            if (Globals.csvExportDisabledProperty.get()){
                return createCmdResponseString(cmd$SAVE_CSV, "Fail: Command did not process correctly" + "\r\n"
                        + notAvailable + " Recording in Progress.");
            }

            String fileArg    = argValMap.get("file");
            String maxLinesArg= argValMap.get("maxLines");
            String lineTerminatorArg = argValMap.get("lineTerminator");
            String delimiterArg      = argValMap.get("delimiter");

            // Gather the arguments into a String[]
            String[] paramArray = new String[]{fileArg,
                                               maxLinesArg,
                                               lineTerminatorArg,
                                               delimiterArg};

            CSVOptions cSVOptions = new CSVOptions();

            // Usage text appended to the error responses
            String validParameters = " Valid Parameters: \"file path/file name\" " +
                    "-l[ALL|Max lines per file] " +
                    "-c[yes/no] " +
                    "-s[\",\", \"\\t\", \";\", \" \"]";

            // Default location: next recording root / last scripted recording name / 'csvExport'
            // plus a 14-digit yyyyMMddHHmmss timestamp and '.csv'.
            if (fileArg.isEmpty())
            {
                String userRecDir = ConfigManager.getInstance().getUserConfigManager().getNextRecordingRootPath();
                String recName = Globals.STREAM_CONTROL_PROPERTIES.getLastScriptedRecordingName();

                String date = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());
                String fileName = "csvExport" + date  + ".csv";

                // file is in data directory with recname/csvExport
                fileArg = userRecDir + File.separator + recName + File.separator + fileName;
            }

            // Require .csv extension regardless
            boolean hasExtension = false;

            // The extension is tested before quotes are removed, and '.csv' is appended when it is
            // missing; e.g. 'out.txt' becomes 'out.txt.csv'.
            Optional<String> extension = Utilities.extension(fileArg);
            if (extension.isPresent() && extension.get().equalsIgnoreCase("csv")){
                hasExtension = true;
            }

            // Ensure that an acceptable path is used for consistency and compatibility
            fileArg = fileArg.replace("\"", "");

            if (!hasExtension) { fileArg = fileArg + ".csv"; }

            File f = new File(fileArg);

            String path = f.getParent();
            if(path != null){
                File dirCheck = new File(path);
                // The mkdirs result is not used, and the existence check below decides instead, so
                // a directory that already exists also passes.
                dirCheck.mkdirs();

                if (!dirCheck.exists()) {
                    return createCmdResponseString(cmd$SAVE_CSV, "Fail: Could not create directory");
                }

            }
            cSVOptions.csvFile = f;

            String seperator;
            int i;

            // The export goes to one file unless a numeric '-l' option says otherwise.
            cSVOptions.forceOneFile = true;

            // Index 0 is the file path, so only the three option strings are parsed. They may come
            // in any order, and a later flag of the same kind overrides an earlier one.
            for (i = 1; i < paramArray.length; i++){

                boolean invalidOption = true;

                // An option shorter than three characters, including an empty one, fails the whole
                // command; e.g. '-l' alone is rejected.
                if (paramArray[i].length() < 3)
                    // Each option must be at least three characters long

                {return createCmdResponseString(cmd$SAVE_CSV,
                        "Fail: Too few arguments specified " + validParameters);
                }

                // Each of the options can be presented in any order

                // Number of lines in the file
                // "-l[ALL|Max lines per file]"
                if (paramArray[i].startsWith ("-l")){

                    try {

                        // '-lall' in any case gives one file. Otherwise the text after '-l' must
                        // be an integer; e.g. '-l150' gives 150 lines per file, and a parse
                        // failure returns the exception text.
                        invalidOption = false;

                        // i.e. -lall or -l150
                        if (paramArray[i].equalsIgnoreCase("-lall")){

                            cSVOptions.forceOneFile = true;

                        } else {

                            cSVOptions.forceOneFile  = false;
                            cSVOptions.linesPerFile = Integer.parseInt (paramArray[i].substring(2).trim());
                            // parseInt + substring to isolate numeric value
                            // String of substring is e.g. "-l50" <substring 2 to end>
                        }

                    } catch (Exception e) {

                        // Catch and display exception
                        return createCmdResponseString(cmd$SAVE_CSV,
                                "Fail: Command did not process correctly" + "Exception occurred: " + e);
                    }
                }
                // Carriage return
                // "-c[yes/no]"
                if (paramArray[i].startsWith("-c")){

                    invalidOption = false;

                    // 'yes' selects CRLF line ends and 'no' selects LF, ignoring case and
                    // surrounding spaces; anything else fails.
                    if (paramArray[i].substring(2).trim().equalsIgnoreCase("yes")){

                        cSVOptions.lineTerminator = CSVLineTerminators.CrLf;

                    } else if (paramArray[i].substring(2).trim().equalsIgnoreCase("no")){

                        cSVOptions.lineTerminator = CSVLineTerminators.Lf;

                    } else {

                        return createCmdResponseString(cmd$SAVE_CSV,
                                "Fail: Invalid argument, type '$help' for command list." + " -c must be yes/no "
                                        + validParameters);
                    }

                }

                // File separator
                // "-s[\",\", \"\\t\", \";\", \" \"]"
                if (paramArray[i].startsWith("-s")) {

                    invalidOption = false;
                    seperator = ",";

                    // Quotes are stripped, so '-s";"' and '-s;' both give ';'. An unknown text, or
                    // one mapped to OTHER, is refused.
                    seperator = paramArray[i].substring(2).trim().replace("\"","");

                    CSVDelimiters dl = CSVDelimiters.fromString( seperator );
                    if (dl == null || dl == CSVDelimiters.OTHER) {

                        return createCmdResponseString(cmd$SAVE_CSV,
                                "Fail: Invalid argument, type '$help' for command list." + " -s value not valid "
                                        + validParameters);
                    }

                    cSVOptions.delimiter = dl;

                }

                // An option that starts with none of '-l', '-c' or '-s' fails the command.
                if (invalidOption){

                    return createCmdResponseString(cmd$SAVE_CSV,
                            "Fail: Invalid argument, type '$help' for command list " + validParameters);
                }
            }
            return save_to_csv(cSVOptions);
        };
    }


    /*****************************************************************************************************************
     * $stream export
     *
     * Exports data to a given format
     *
     ****************************************************************************************************************/
    public static QPSCommand stream_export(){
        // Newer export command with named arguments. Given paths are checked for forbidden file
        // name characters, an empty path picks a default under the next recording root, and only
        // fileType 'csv' is exported. The options, including the channel selection, are translated
        // into CSVOptions and passed to save_to_csv.
        return (argValMap) -> {

            String filePath         = argValMap.get("file");
            String maxLines         = argValMap.get("maxLines");
            String lineTerminator   = argValMap.get("lineTerminator");
            String delimiter        = argValMap.get("delimiter");
            String fileType         = argValMap.get("fileType");
            String channels         = argValMap.get("channels");
            String defaultCSVDir    = argValMap.get("defaultDirectory");

            String errMsg;

            // checkFilePath returns either 'OK' or an explanation, which is sent after the failure
            // line.
            if (!filePath.isEmpty()) {

                errMsg = checkFilePath(filePath);
                if (!errMsg.equals("OK")){

                    return createCmdResponseString("$stream export", "Fail: Invalid file path" + "\r\n" + errMsg);
                }
            }

            if (!defaultCSVDir.isEmpty()) {

                errMsg = checkFilePath(defaultCSVDir);
                if (!errMsg.equals("OK")){

                    return createCmdResponseString("$stream export", "Fail: Invalid file path" + "\r\n" + errMsg);
                }
            }

            // For a non-csv fileType the default path ends at the recording directory, but such a
            // request is refused further down in any case.
            if (filePath.isEmpty()) {

                String userRecDir = ConfigManager.getInstance().getUserConfigManager().getNextRecordingRootPath();
                String recName = Globals.STREAM_CONTROL_PROPERTIES.getLastScriptedRecordingName();
                String date = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());

                String fileName;

                if (fileType.equalsIgnoreCase("csv")) {

                    fileName = "csvExport" + date + ".csv";

                } else {

                    fileName = null;
                }

                // file is in data directory with recname/csvExport
                filePath = userRecDir + File.separator + recName;

                if (fileName != null) {

                    filePath += File.separator + fileName;
                }
            }

            CSVLineTerminators csvLineTerminator;

            // Only 'yes' gives CRLF; every other value, including an empty one, gives LF.
            if (lineTerminator.equalsIgnoreCase("yes")){

                csvLineTerminator = CSVLineTerminators.CrLf;

            } else {

                csvLineTerminator = CSVLineTerminators.Lf;
            }

            CmdStruct qpsCommand;

            if (fileType.equalsIgnoreCase("csv")){

                // Require .csv extension regardless
                boolean hasExtension = false;

                Optional<String> extension = Utilities.extension(filePath);
                if (extension.isPresent() && extension.get().equalsIgnoreCase("csv")){
                    hasExtension = true;
                }

                // Ensure that an acceptable path is used for consistency and compatibility
                filePath = filePath.replace("\"", "");

                if (!hasExtension) { filePath = filePath + ".csv"; }

                CSVOptions csvOptions = new CSVOptions();

                csvOptions.csvFile = Utilities.fileWithSpaces(filePath);

                // 'all' gives one file. Anything else must parse as an integer number of lines per
                // file.
                if (maxLines.equalsIgnoreCase("all")){

                    csvOptions.forceOneFile = true;

                } else {

                    csvOptions.forceOneFile = false;
                    csvOptions.linesPerFile = Integer.parseInt(maxLines);
                }

                csvOptions.lineTerminator = csvLineTerminator;
                csvOptions.delimiter      = CSVDelimiters.fromString(delimiter);
                csvOptions.channelsToExport = channels;

                // A null list from CSVOptions means the channels text could not be interpreted.
                List<String[]> channelsToExportList = csvOptions.channelsToExportList();

                if (channelsToExportList == null) {

                    errMsg = "Invalid \"channels\" argument";
                    return createCmdResponseString("$stream export", "Fail: Argument value is invalid" + "\r\n" + errMsg);
                }

                // Update the default CSV directory in the app config manager ...
                if (!defaultCSVDir.isEmpty()) {

                    // The default CSV directory is stored only after all arguments have passed.
                    ConfigManager.getInstance().getAppConfigManager().setDefaultCSVDirectory(defaultCSVDir);
                }

                qpsCommand = save_to_csv(csvOptions);

            } else {

                qpsCommand = createCmdResponseString("$stream export", "Fail: Argument value is invalid");
            }

            return qpsCommand;
        };
    }


    /*****************************************************************************************************************
     * $stream export status
     *
     * Returns the status of the export
     *
     ****************************************************************************************************************/
    public static QPSCommand stream_export_status(){
        // Reports 'IN PROGRESS' while the chart window's csvSaveInProgress2 flag is set. Otherwise
        // it reports 'COMPLETE', including when no chart window is open.
        return (argValMap) -> {

            CmdStruct qpsCommand = createCmdResponseString("stream export status","COMPLETE");

            ChartWindowController chartWindowController = (ChartWindowController)Globals.chartWindowClass;

            if (chartWindowController != null && chartWindowController.csvSaveInProgress2.get()) {

                qpsCommand = createCmdResponseString("stream export status","IN PROGRESS");
            }
            return qpsCommand;
        };
    }


    /*****************************************************************************************************************
     * Invokes the export to CSV
     *
     ****************************************************************************************************************/
    private static CmdStruct save_to_csv(CSVOptions csvOptions){

        String cmd$SAVE_CSV = "$save csv" ;
        String notAvailable = " CSV Save is Not Available at This Time." ;

        if ( Globals.exportToCSVClass != null) {
            String retStatus = Globals.exportToCSVClass.exportToCSV(csvOptions, true);
            if (retStatus.equalsIgnoreCase("OK")) {
                return createCmdResponseString(cmd$SAVE_CSV, "OK");
            } else {

                return createCmdResponseString(cmd$SAVE_CSV, "Fail: Command did not process correctly" + "\r\n" + retStatus );
            }
        }

        else
        {
            return createCmdResponseString(cmd$SAVE_CSV, "Fail: Command did not process correctly" + "\r\n" + notAvailable + " Error Accessing Statistics.");
        }

    }

    /*****************************************************************************************************************
     * $stream import
     *
     * Read a file in a specified format and import data to QPS
     *
     ****************************************************************************************************************/
    public static QPSCommand stream_import(){

        // Imports channel data from a CSV file into the current recording. The file must exist,
        // its extension must equal fileType and be CSV, and channels is either 'all' or a
        // delimiter-separated list. The import runs on the calling thread while the main chart
        // shows a progress indicator; afterwards the statistics files are rebuilt and the chart
        // rereads its data.
        return (argValMap) -> {

            String command = "$stream import";

            String filePath   = argValMap.get("file");
            String fileType   = argValMap.get("fileType");
            String delimiter  = argValMap.get("delimiter");
            String minTime    = argValMap.get("minTime");
            String maxTime    = argValMap.get("maxTime");
            String offsetTime = argValMap.get("offsetTime");
            String channels   = argValMap.get("channels");
            String timeFormat = argValMap.get("timeFormat");

            String errMsg;

            if (filePath.isEmpty()){
                errMsg = "No file path specified";
                return createCmdResponseString(command, "Fail: Invalid file path" + "\r\n" + errMsg);
            }

            // checkFilePath returns either 'OK' or a reason.
            errMsg = checkFilePath(filePath);
            if (!errMsg.equals("OK")){
                return createCmdResponseString(command, "Fail: Invalid file path" + "\r\n" + errMsg);
            }

            File f = new File(filePath);
            if (f.exists() == false){
                errMsg = "File doesn't exist";
                return createCmdResponseString(command, "Fail: Invalid file path" + "\r\n" + errMsg);
            }

            Optional<String> fileExt = Utilities.extension(filePath);
            if (fileExt.isEmpty()){

                errMsg = "No file extension specified";
                return createCmdResponseString(command, "Fail: Invalid file path" + "\r\n" + errMsg);
            }

            String ext = fileExt.get();

            if (ext.equalsIgnoreCase(fileType) == false){

                errMsg = "The file extension differs from fileType";
                return createCmdResponseString(command, "Fail: Invalid file path" + "\r\n" + errMsg);
            }

            if (ext.equalsIgnoreCase("CSV") == false){

                errMsg = "The file extension is not supported";
                return createCmdResponseString(command, "Fail: Invalid file path" + "\r\n" + errMsg);
            }

            String[] group_channels;

            // String.split treats delimiter as a regular expression, so characters such as '.' or
            // '|' keep their regex meaning.
            if (channels.equalsIgnoreCase("all")){
                group_channels = new String[]{"all"};

            } else {
                group_channels = channels.split(delimiter);

                // split drops trailing empty strings, so the array is empty only when channels
                // consists of delimiters alone; e.g. ',,' split on ','.
                if (group_channels.length == 0){

                    errMsg = "No (group : channel) data specified";
                    return createCmdResponseString(command, "Fail: Invalid file path" + "\r\n" + errMsg);
                }
            }

            CmdStruct qpsCommand;

            if (fileType.equalsIgnoreCase("CSV")) {

                // Show and promote the progress indicator on the main chart ...
                ChartWindowController chartWindowController = (ChartWindowController)Globals.chartWindowClass;
                // The chart window is required on this path. The indicator is switched on here and
                // raised above the chart on the JavaFX thread.
                ChartProgressIndicator progressIndicator = chartWindowController.getMainChart2dCanvas().progressIndicator;
                progressIndicator.setShowProgressIndicator(true);
                JavaFXUtilities.runOnFxThread(() -> chartWindowController.getMainChart2dCanvas().promoteIndicators());

                boolean isElapsedTime = true;
                // 'unix' times are absolute; every other timeFormat is read as elapsed time.
                if (timeFormat.equalsIgnoreCase("unix")) {

                    isElapsedTime = false;
                }

                // importFile runs synchronously, and its CmdStruct becomes the command's response.
                CSVImporter csvImporter = new CSVImporter(filePath, delimiter, minTime, maxTime, offsetTime, isElapsedTime, group_channels);
                qpsCommand = csvImporter.importFile();

                Map<Integer,String[]> columnIndicesChannelGroupUnit = csvImporter.getColumnIndicesChannelGroupUnit();
                List<StringPair> channelGroups = new ArrayList<>();
                for (String[] ch_grp_unit : columnIndicesChannelGroupUnit.values()){

                    channelGroups.add(new StringPair(ch_grp_unit[0],ch_grp_unit[1]));

                }

                // Calling this function will clear the stats directory ...
                CacheStats.getInstance().deleteStatsDirAndFiles();
                // After the import, the statistics files are deleted, along with the timeline
                // files when timeline statistics are enabled. The .stats file is then regenerated
                // to disk, the chart rereads its data, and the indicator is disarmed.
                if(CacheStats.getInstance().isGenerateTimelineStats()) {
                    CacheStats.getInstance().deleteTimelineDirAndFiles();
                }

                // Regenerate the .stats file, freshly to disk and not in-memory ...
                CacheStats.getInstance().generateStatsFileFromExistingRecording_Con(true);
                chartWindowController.forceReread();

                // Disarm the progress indicator ...
                progressIndicator.disarmProgressIndicator();

            } else {

                errMsg = "Unsupported file type";
                qpsCommand = createCmdResponseString("$stream import", "Fail: Argument value is invalid" + "\r\n" + errMsg);
            }

            return qpsCommand;
        };
    }


    /*****************************************************************************************************************
     * $show channel
     *
     * Shows a streaming channel
     *
     ****************************************************************************************************************/
    public static QPSCommand show_channel( )
    {
        // Mirror of hide_channel: it parses 'channel:group', trims and lowercases both names,
        // rejects empty ones, and enables the channel.
        return (argValMap) -> {
            String channelInfoArg = argValMap.get("channelInfo");

            String paramStrings = channelInfoArg.trim();
            String[] channelInfo = paramStrings.split(":");

            String cmd$SHOW_CHANNEL = "$show channel";
            int numTokens = channelInfo.length;
            if (numTokens < 2) {
                return createCmdResponseString(cmd$SHOW_CHANNEL,
                        "Fail: Argument value is invalid" + "\r\n" + "Invalid channel / group name");
            }

            String chName = channelInfo[0].trim().toLowerCase();
            String grpName = channelInfo[1].trim().toLowerCase();

            if (chName.isEmpty()) {
                return createCmdResponseString(cmd$SHOW_CHANNEL,
                        "Fail: Argument value is invalid" + "\r\n" + "Empty channel name");
            }

            if (grpName.isEmpty()) {
                return createCmdResponseString(cmd$SHOW_CHANNEL,
                        "Fail: Argument value is invalid" + "\r\n" + "Empty group name");
            }

            return showChannel(chName, grpName);
        };
    }


    /*****************************************************************************************************************
     * $chart channel show
     *
     * Shows a chart channel
     *
     ****************************************************************************************************************/
    public static QPSCommand chart_channel_show()
    {
        // Names are passed exactly as given.
        return (argValMap) -> {
            String channel = argValMap.get("channel");
            String group = argValMap.get("group");

            return showChannel(channel, group);
        };
    }

    /**
     * Finds the first stream channel matching group and channel, and enables it through the chart
     * window's ChannelManager. A match that is already enabled fails, and no match gives an
     * invalid name error. Without a chart window nothing is toggled, but 'OK' is still returned.
     */
    private static CmdStruct showChannel(String channel, String group)
    {
        String cmd$SHOW_CHANNEL = "$show channel";

        CmdStruct errorRet = validateDataSource( cmd$SHOW_CHANNEL );
        if (errorRet != null) {
            return errorRet;
        }

        errorRet = validateChannels( cmd$SHOW_CHANNEL );
        if (errorRet != null) {
            return errorRet;
        }

        // Show the specified channel ...
        ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
        GrpCh grpCh = new GrpCh(group, channel);
        boolean showChannel = false;
        for (ChannelInfoRecord cir : new ArrayList<>(Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().getDeviceChannels())) {
            if (cir.grpCh().isSame(grpCh)) {
                if (cir.isEnabled()) {

                    return createCmdResponseString(cmd$SHOW_CHANNEL,
                            "Fail: Command did not process correctly" + "\r\n" + "Channel already showing");

                } else {
                    if (chartWindowController != null) {
                        ChannelManager channelManager = chartWindowController.getChannelManager();
                        channelManager.toggleChannelEnabled(cir, true);
                    }

                    showChannel = true;
                    break;
                }
            }
        }

        if (showChannel == false) {
            return createCmdResponseString(cmd$SHOW_CHANNEL,
                    "Fail: Argument value is invalid" + "\r\n" + "Invalid channel / group name");
        }

        return createCmdResponseString(cmd$SHOW_CHANNEL, "OK");
    }


    /*****************************************************************************************************************
     * $shutdown
     *
     * Shutdown QPS
     *
     ****************************************************************************************************************/
    public static QPSCommand shutdown( )
    {
        // Refuses any arguments. Otherwise it queues the exit on the JavaFX thread and answers at
        // once with 'OK', marking the response with setKill(true).
        return (argValMap) -> {

            if (argValMap.isEmpty() == false) {
                return createCmdResponseString("$shutdown", "Fail: Too many arguments specified");
            }

            Platform.runLater(() -> {
                Globals.exitRequested = true;
                // exitRequested is set first. If ccsStage is showing, closing it is the exit path;
                // otherwise the main controller's shutdown runs.
                if (Globals.ccsStage.isShowing()){
                    Globals.ccsStage.close();
                }  else {
                    Globals.qpsMainController.shutdown();
                }
            });

            CmdStruct cmdStruct = createCmdResponseString("$shutdown", "OK");
            cmdStruct.setKill(true);

            return cmdStruct;
        };
    }


    /*****************************************************************************************************************
     * $start stream | $stream record
     *
     * Starts a stream to file
     *
     ****************************************************************************************************************/
    public static QPSCommand start_stream( )
    {
        // Starts recording from the connected device, optionally into a named recording directory
        // and for a limited duration. It checks the device and stream state, validates and
        // reserves the directory name, and asks stream control on the JavaFX thread to start
        // recording. It then polls the stream state until recording begins or the attempt fails,
        // and creates a new data view for the running stream.
        return (argValMap) -> {

            // Read params ...
            String filePath = argValMap.get("file");
            String duration = argValMap.get("duration");

            String cmd$START_STREAM = "$start stream";

            if ((Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice() == null) || (Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice().isEmpty())){
                return createCmdResponseString(cmd$START_STREAM, "Fail: No connected device");
            }

            // Any state other than STOPPED is refused here with 'Stream already running'.
            if (isStreamStopped() == false){
                return createCmdResponseString(cmd$START_STREAM,
                        "Fail: Command did not process correctly" + "\r\n" + "Stream already running");
            }

            String error = "";

            // Close the current data view ...
            if (dataView != null){
                // This uses shutdown(), unlike the shutdownNoDelete() in read. The reference is
                // then cleared so no other command uses the closed view.
                dataView.shutdown();
                dataView = null;
            }

            // Quotes are removed and backslashes turned into slashes. The reply later shows
            // destOriginal: the trimmed text before those changes, or the next recording root when
            // no path was given.
            String dest         = filePath.trim();
            String destOriginal = dest;
            dest                = dest.replace("\"", "");
            dest                = dest.replace("\\", "/");
            int pos             = 0;

            if (dest.isEmpty()){

                destOriginal = ConfigManager.getInstance().getUserConfigManager().getNextRecordingRootPath();

            } else {

                // A specific recording directory has been given ...
                pos = dest.lastIndexOf("/");
                // The path needs a '/' after its first character. E.g. '/user/data/recording001'
                // has its last '/' at index 10, so pos becomes 11, recName is 'recording001' and
                // recDir is '/user/data/'. 'rec' or '/rec' give a pos of 0 or less and fail.
                if (pos <= 0) {

                    error = "Fail: Invalid file path (eg /user/data/recording001)";

                } else {

                    pos++;

                    try {

                        File f = Utilities.fileWithSpaces(dest);

                        if (f.exists() == true) {

                            error = "Fail: Directory already exists" + "\r\n" + "Rec Dir must not already exist, please use a new name for the rec dir you would like to use";
                        } else {

                            // mkdirs followed by delete tests that the leaf directory can be made
                            // and removed. delete removes only the leaf, so any parent directories
                            // created by mkdirs stay.
                            if (!f.mkdirs()) {

                                error = "Fail: Could not create directory";

                            } else {

                                if (f.delete()) {

                                    // The scripted recording path is set for the next recording
                                    // only when the test succeeds.
                                    String recName = dest.substring(pos);
                                    String recDir  = dest.substring(0, pos);

                                    // Set the name of the new scripted recording in streamControlProperties ...
                                    Globals.STREAM_CONTROL_PROPERTIES.setNextScriptRecordingPath(recDir, recName);

                                } else {

                                    error = "Fail: Insufficient access rights (delete)";
                                }
                            }
                        }

                    } catch (Exception e) {

                        error = "Fail: Bad address provided";
                    }
                }
            }

            if (error.isEmpty() == false) {

                return createCmdResponseString(cmd$START_STREAM, error);
            }

            // By default recording time has no limit
            boolean isRecordingDurationSet = !duration.isEmpty();
            // An empty duration leaves the recording unlimited. Otherwise it is read as seconds;
            // e.g. '30' sets a 30 second maximum through the recording tab.
            if (isRecordingDurationSet){

                // Configure device for recording
                VirtualDevice virtualDevice = Globals.qpsMainController.getDevice().getVirtualDevice();

                RecordingTabPane recordingTabPane = Globals.chartWindowClass.getTabManager().recordingTabPane();
                recordingTabPane.getRecordingDuration().setMaximumRecordingTimeSet(isRecordingDurationSet);
                recordingTabPane.getRecordingDuration().setMaximumRecordingTimeAndUnits(Double.parseDouble(duration), RecordingDuration.TimeUnits.SECONDS.toString());

            }

            // Marks the coming start as requested from outside, before the toggle is queued.
            Globals.STREAM_CONTROL_PROPERTIES.setExternalStreamStart(true);

            // The chart window's controls are changed on the FX thread only.
            JavaFXUtilities.runOnFxThread(() -> Globals.STREAM_CONTROL_PROPERTIES.onToggleRecording(false, true));

            // Max duration for waiting for a stream to start
            int timeoutMilliSec = 10000;
            // Polls every 500 ms until the state leaves STOPPED. The 10 second limit is checked
            // before each sleep, and an interruption is only logged, so polling continues.
            long startTime = System.currentTimeMillis();

            // The stream is running on the background thread, hence we need to fetch its state
            // until the timeout period has elapsed.
            StreamControlState streamState;

            do {
                streamState = Globals.STREAM_CONTROL_PROPERTIES.getStreamControlState();

                if (System.currentTimeMillis() - startTime > timeoutMilliSec) {
                    return createCmdResponseString(cmd$START_STREAM,
                            "Fail: Command did not process correctly" + "\r\n" +
                                    "Stream did not start within " + (timeoutMilliSec/1000) + " seconds. " +
                                    "Check device supports streaming with QPS.");
                }
                // Sleep for 500 ms before continuing to loop.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    LOGGER.error("Interrupted while starting stream", e);
                }

            } while (streamState == StreamControlState.STOPPED);

            // Wait until the stream has either started recording or stopped
            do {
                // This second loop has no sleep and no time limit; it spins until the state is
                // RECORDING or back to STOPPED.
                streamState = Globals.STREAM_CONTROL_PROPERTIES.getStreamControlState();
            } while ((streamState != StreamControlState.STOPPED) && (streamState != StreamControlState.RECORDING));

            // Only a stream that reached RECORDING gets a data view. A fall back to STOPPED leaves
            // dataView null and is reported as 'Stream did not start'.
            if (streamState == StreamControlState.RECORDING) {
                dataView = Globals.STREAM_CONTROL_PROPERTIES.createDataView();
            } else {
                dataView = null;
            }

            if (dataView == null) {
                return createCmdResponseString(cmd$START_STREAM,
                        "Fail: Command did not process correctly" + "\r\n" + "Stream did not start");
            }

            return createCmdResponseString(cmd$START_STREAM, "OK. Streaming to [" + destOriginal + "]");
        };

    }


    /*****************************************************************************************************************
     * $stats to csv
     *
     * Save the statistics to CSV
     *
     ****************************************************************************************************************/
    public static QPSCommand stats_to_csv(){
        // Both stats export commands share stats_csv_export; this one always writes CSV.
        return (argValMap) -> {

            String file = argValMap.get("file");

            return stats_csv_export(file);
        };
    }


    /*****************************************************************************************************************
     * $stream stats export
     *
     * Save the statistics to a given format
     *
     ****************************************************************************************************************/
    public static QPSCommand stream_stats_export(){
        return (argValMap) -> {

            String file = argValMap.get("file");
            String fileType = argValMap.get("fileType");

            CmdStruct qpsCommand;

            // Only 'csv', in any case, is supported. The failure carries the command name without
            // its '$'.
            if (fileType.equalsIgnoreCase("csv")){

                qpsCommand = stats_csv_export(file);

            } else {

                qpsCommand = createCmdResponseString("stream stats export", "Fail: Argument value is invalid");
            }

            return qpsCommand;
        };
    }


    /*****************************************************************************************************************
     * $stream stats export status
     *
     * Get stats export status
     *
     ****************************************************************************************************************/
    public static QPSCommand stream_stats_export_status(){
        // Reports 'IN PROGRESS' while the stats grid's csvSaveInProgress flag is set, and
        // 'COMPLETE' otherwise. The Optional chain treats a missing chart window, options object
        // or controller as not in progress.
        return (argValMap) -> {

            CmdStruct qpsCommand = createCmdResponseString("stream stats export status","COMPLETE");

            ChartWindowController chartWindowController = (ChartWindowController)Globals.chartWindowClass;

            if (chartWindowController != null && chartWindowController.mainfxChart2dOptions.statsGridController.csvSaveInProgress.get()) {

                qpsCommand = createCmdResponseString("stream stats export status","IN PROGRESS");
            }

            boolean isCsvSaveInProgress = Optional.ofNullable(chartWindowController)
                                                  .map(c -> c.mainfxChart2dOptions)
                                                  .map(o -> o.statsGridController)
                                                  .map(s -> s.csvSaveInProgress)
                                                  .map(AtomicBoolean::get)
                                                  .orElse(false);

            if (isCsvSaveInProgress) {

                qpsCommand = createCmdResponseString("stream stats export status","IN PROGRESS");
            }

            return qpsCommand;
        };
    }


    /*****************************************************************************************************************
     * Export the stats to a CSV file
     *
     *****************************************************************************************************************/
    private static CmdStruct stats_csv_export(String file){

        String cmd$STATS_TO_CSV = "$stats to csv";

        String filePath          = file.trim();

        // Command $stats / $stats to csv
        if (filePath.isEmpty() || filePath.contains("\"\""))
        {
            String recDir = ConfigManager.getInstance().getUserConfigManager().getArchiveRoot();
            String recName = Globals.STREAM_CONTROL_PROPERTIES.getLastScriptedRecordingName();

            String date = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());
            String fileName = "statsGrid" + date  + ".csv";

            filePath = recDir + File.separator + recName + File.separator + fileName;
        }

        // Require .csv extension regardless
        boolean hasExtension = false;
        Optional<String> extension = Utilities.extension( filePath );

        if (extension.isPresent() && extension.get().equalsIgnoreCase("csv")){
            hasExtension = true;
        }

        // Ensure that an acceptable path is used for consistency and compatibility
        filePath = filePath.replace("\"", "");

        if (!hasExtension) { filePath = filePath + ".csv"; }

        File f = new File(filePath);
        final File final_f = f;

        String path = f.getParent();
        if(path != null){
            File dirCheck = new File(path);
            boolean dirExists = dirCheck.exists();

            // The parent directory is created when missing. The check after mkdirs decides whether
            // the export can go ahead.
            if (!dirExists){
                dirCheck.mkdirs();
            }

            if (!dirCheck.exists()) {
                return createCmdResponseString(cmd$STATS_TO_CSV, "Fail: Could not create directory");
            }
        }

        Platform.runLater(new Runnable() {
            @Override
            public void run() {

                Globals.exportToCSVClass.exportStatsGridToCSV(final_f.getAbsolutePath());
            }
        });

        return createCmdResponseString(cmd$STATS_TO_CSV, "OK. Saving stats to: " + final_f.getAbsolutePath());
    }


    /*****************************************************************************************************************
     * $stop stream | $stream stop
     *
     * Stops a stream process
     *
     ****************************************************************************************************************/
    public static QPSCommand stop_stream( )
    {
        // Only a stream in the RECORDING state can be stopped. Recording is toggled off from the
        // calling thread, and the scripted recording path is cleared.
        return (argValMap) -> {

            if (isStreamRunning() == false) {

                return createCmdResponseString("$stop stream",
                        "Fail: Command did not process correctly" + "\r\n" + "Stream not running");
            }

            Globals.STREAM_CONTROL_PROPERTIES.onToggleRecording(false, false);
            Globals.STREAM_CONTROL_PROPERTIES.clearScriptedRecordingPath();

            return createCmdResponseString("$stop stream", "OK");
        };
    }


    /*****************************************************************************************************************
     * $stream state
     *
     * The current state of streaming
     *
     ****************************************************************************************************************/
    public static QPSCommand stream_state( )
    {
        // Any exception while reading the state is logged and answered as 'Stopped'.
        return (argValMap) ->
        {
            String cmd$STREAM_STATE = "$stream state";

            String state = "Stopped";

            try {

                state = Globals.STREAM_CONTROL_PROPERTIES.getStreamControlState().getDescription();
            }
            catch(Exception exception){

                LOGGER.error("Failed to get stream state", exception);
            }

            return createCmdResponseString(cmd$STREAM_STATE, state);
        };
    }


    /*****************************************************************************************************************
     * $take snapshot
     *
     * Takes a snapshot of the chart, timeline and channels windows
     *
     ****************************************************************************************************************/
    public static QPSCommand take_snapshot( )
    {
        // A null file path is passed, leaving the destination to commandTakeSnapshot.
        return (argValMap) -> {

            String type = argValMap.get("type");
            String file = null;

            return snapshot("$take snapshot", type, file);
        };
    }


    /**************************************************************************************************************
     * $chart snapshot
     *
     * Takes a snapshot of the chart, timeline and channels windows
     *
     **************************************************************************************************************/
    public static QPSCommand chart_snapshot( )
    {
        // Validates an optional snapshot path. A path with an extension is taken as a file whose
        // parent directory must exist, and one without an extension as a directory that must exist
        // itself. An empty path is passed on as null.
        return (argValMap) -> {

            String type = argValMap.get("type");
            String filePath = argValMap.get("filePath");

            boolean validFilePath = Utilities.isValidFilePath(filePath);
            if (!validFilePath) {
                return createCmdResponseString("$chart snapshot", "Fail: Invalid file path");
            }

            if (!filePath.isEmpty()) {

                validFilePath = false;
                Optional<String> ext = Utilities.extension(filePath);
                if (ext.isPresent()) {
                    File f = new File(filePath);
                    String parent = f.getParent();
                    if (parent != null) {
                        File fParent = new File(parent);
                        if (fParent.exists()) { validFilePath = true; }
                    }
                } else {
                    File fParent = new File(filePath);
                    if (fParent.exists()) { validFilePath = true; }
                }

                if (!validFilePath) {
                    return createCmdResponseString("$chart snapshot", "Fail: File path does not exist");
                }
            }

            // If no file path supplied pass it as null to the command handler ...
            if (filePath.isEmpty()) filePath = null;

            return snapshot("$chart snapshot", type, filePath);
        };
    }


    /**
     * type is a comma-separated list of snapshot kinds, split after trimming. The snapshot is
     * taken on the JavaFX thread while the caller waits on the latch, and the text it returns
     * becomes the response line.
     */
    private static CmdStruct snapshot(String command, String type, String filePath)
    {
        String[] typeArray = type.trim().split(",");

        CountDownLatch latch = new CountDownLatch(1);
        StringProperty retString = new SimpleStringProperty();

        Platform.runLater( new Runnable()  {

            @Override
            public void run() {

                retString.set(ChartWindowController.commandTakeSnapshot(typeArray, filePath));
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException exception){
            exception.printStackTrace();
        }

        return createCmdResponseString(command, retString.get().toString());
    }


    /*****************************************************************************************************************
     * $version
     *
     * Version number
     *
     ****************************************************************************************************************/
    public static QPSCommand version( )
    {
        // Answers with the qualified application version string.
        return (argValMap) -> createCmdResponseString("$version", AppVersion.getQualifiedAppVersion());
    }


    /*****************************************************************************************************************
     * $chart reposition
     * <p>
     * Sets the chart main view to the specified start and end times
     *
     ****************************************************************************************************************/
    public static QPSCommand chart_reposition() {
        // Moves the main chart to show a window from the start time to the end time. Each time is
        // read as HMS when TimeHMS.isHMS accepts it, and otherwise as a value-unit pair such as
        // '100mS'. Both are converted to nS, must be non-negative with start before end, and are
        // handed to the main chart's location manager with maximised vertical bounds.
        return (argValMap) ->
        {
            String cmdString = "$chart reposition";

            CmdStruct errorRet = validateDataSource(cmdString);
            if (errorRet != null) {
                return errorRet;
            }

            errorRet = validateChannels(cmdString);
            if (errorRet != null) {
                return errorRet;
            }

            // The view only confirms that data is available; a null view means there is no
            // connected source.
            if (dataView == null) {

                dataView = Globals.STREAM_CONTROL_PROPERTIES.createDataView();
            }

            if (dataView == null) {

                return createCmdResponseString(cmdString, "Fail: No connected device");
            }

            String startTime = argValMap.get("startTime");
            String endTime = argValMap.get("endTime");

            long startTime_nS;
            boolean startTime_isHMS = TimeHMS.isHMS(startTime);

            if (startTime_isHMS) {

                TimeHMS timeHMS = new TimeHMS(startTime);
                startTime_nS = timeHMS.to_nS();

            } else {

                try {
                    com.elsano.qc.utils.TimeUnit timeUnit = new com.elsano.qc.utils.TimeUnit(startTime);
                    startTime_nS = timeUnit.to_nS();

                } catch (IllegalArgumentException exception) {

                    String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                            "Fail: Argument value is invalid",
                            new String[]{"Invalid start time specified. The start time is specified as a time-unit pair; eg 100mS"});

                    return createCmdResponseString(cmdString, errMsg);
                }
            }

            Duration start = Duration.ofNanos(startTime_nS);
            long endTime_nS;
            boolean endTime_isHMS = TimeHMS.isHMS(endTime);

            if (endTime_isHMS) {

                TimeHMS timeHMS = new TimeHMS(endTime);
                endTime_nS = timeHMS.to_nS();

            } else {

                try {

                    com.elsano.qc.utils.TimeUnit timeUnit = new com.elsano.qc.utils.TimeUnit(endTime);
                    endTime_nS = timeUnit.to_nS();

                } catch (IllegalArgumentException exception) {

                    String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                            "Fail: Argument value is invalid",
                            new String[]{"Invalid end time specified. The end time is specified as a time-unit pair; eg 100mS"});

                    return createCmdResponseString(cmdString, errMsg);
                }
            }

            Duration end = Duration.ofNanos(endTime_nS);

            // Equal times are rejected, as well as reversed or negative ones.
            if (start.compareTo(end) >= 0 || start.isNegative() || end.isNegative()) {

                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                        "Fail: Argument value is invalid",
                        new String[]{"Invalid start/end time specified. Times must both be > 0 and startTime < endTime"});

                return createCmdResponseString(cmdString, errMsg);
            }

            // Sets the chart main view to the specified start and end times
            WindowLocationManager mainChartLocationManager = Globals.chartWindowClass.getMainChartWindowLocationManager();
            mainChartLocationManager.setFixedLocation(start, end, VerticalBounds.MAXIMIZED_BOUNDS);

            return createCmdResponseString(cmdString, "OK");
        };
    }


    /*****************************************************************************************************************
     * $convert csv
     * <p>
     * Converts a CSV file [.csv] to a QPS recording [.qps]
     *
     ****************************************************************************************************************/
    public static QPSCommand convert() {
        // A comma anywhere in 'from' selects the multi-file conversion, where commas separate file
        // paths; otherwise a single CSV file is converted. prefix is used only by the multi-file
        // path.
        return (argValMap) ->
        {
            String from = argValMap.get("from");
            String to = argValMap.get("to");
            String prefix = argValMap.get("prefix");

            if (from == null || from.isEmpty()) {

                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                        "Fail: Argument value is invalid",
                        new String[]{"No \"from\" argument specified"});

                return createCmdResponseString("$convert csv", errMsg);
            }

            // Determine whether we are performing a single CVS file conversion or multiple
            boolean isSingleFile = true;
            if (from.contains(",")) {
                isSingleFile = false;
            }
            CmdStruct qpsCommand;
            if (isSingleFile) {

                qpsCommand = convert_single_file(from, to);

            } else {

                qpsCommand = convert_multiple_files(from, to, prefix);
            }

            return qpsCommand;
        };
    }


    /**
     * Converts one CSV file into a recording, synchronously. 'to' names the .qps file inside a
     * recording directory that must not exist yet but whose parent must exist. The .rec and .chl
     * files are generated under that parent, named after the .qps file without its extension; e.g.
     * '/data/rec1/rec1.qps' needs '/data' to exist and '/data/rec1' to be absent, and uses '/data'
     * with name 'rec1'.
     */
    private static CmdStruct convert_single_file(String from, String to) {

        String cmdString = "$convert csv";

        if (from == null || from.isEmpty()) {

            String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                    "Fail: Argument value is invalid",
                    new String[]{"No \"from\" file specified"});

            return createCmdResponseString(cmdString, errMsg);
        }

        if (to == null || to.isEmpty()) {

            String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                    "Fail: Argument value is invalid",
                    new String[]{"No \"to\" file specified"});

            return createCmdResponseString(cmdString, errMsg);
        }

        File fromFile = new File(from);
        if (fromFile.exists() == false) {

            String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                    "Fail: Argument value is invalid",
                    new String[]{"The \"from\" file does not exist"});

            return createCmdResponseString(cmdString, errMsg);
        }

        File toFile = new File(to);
        // The absolute form is used, so a relative 'to' path still has a parent and grandparent.
        String toFileParentStr = toFile.getAbsoluteFile().getParent();
        File toFileParent = new File(toFileParentStr);

        String toFileGrandParentStr = toFileParent.getParent();
        File toFileGrandParent = toFileParent.getParentFile();

        if (toFileGrandParent == null || toFileGrandParent.exists() == false) {

            String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                    "Fail: Argument value is invalid",
                    new String[]{"The \"to\" file base directory does not exist: " + toFileGrandParentStr});

            return createCmdResponseString(cmdString, errMsg);
        }

        // Verify that the parent (dir) of the "qps" directory does not already exist ...
        if (toFileParent.exists()) {

            String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                    "Fail: Argument value is invalid",
                    new String[]{"The \"to\" file parent directory already exists: " + toFileParentStr});

            return createCmdResponseString(cmdString, errMsg);
        }

        // We expect a .csv and .qps file extension ...
        Optional<String> fromExt = Utilities.extension(from);

        // Extensions are checked after the directory rules, and a missing extension gets the same
        // message as a wrong one.
        if (fromExt.isEmpty()) {

            String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                    "Fail: Argument value is invalid",
                    new String[]{"The \"from\" file does not contain a .csv extension"});

            return createCmdResponseString(cmdString, errMsg);
        }

        Optional<String> toExt = Utilities.extension(to);

        if (toExt.isEmpty()) {

            String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                    "Fail: Argument value is invalid",
                    new String[]{"The \"to\" file does not contain a .qps extension"});

            return createCmdResponseString(cmdString, errMsg);
        }

        String fromExtStr = fromExt.get();

        if (fromExtStr.equalsIgnoreCase("csv") == false) {

            String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                    "Fail: Argument value is invalid",
                    new String[]{"The \"from\" file does not contain a .csv extension"});

            return createCmdResponseString(cmdString, errMsg);
        }

        String toExtStr = toExt.get();

        if (toExtStr.equalsIgnoreCase("qps") == false) {

            String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                    "Fail: Argument value is invalid",
                    new String[]{"The \"to\" file does not contain a .qps extension"});

            return createCmdResponseString(cmdString, errMsg);
        }

        // Use the root of the destination directory "qps" to create the QPS .rec and .chl files ...
        File csvFile = fromFile;
        File qpsParentDir = toFileGrandParent;
        String qpsNameExt = toFile.getName();
        String qpsFilename = Utilities.filenameNoExtension(qpsNameExt);
        CSVConfig csvConfig = new CSVConfig(csvFile, qpsParentDir, qpsFilename);

        // Build the CSV file configuration ...
        boolean buildOK = csvConfig.build();
        // A failed build returns its own error message, and nothing is generated.
        if (buildOK == false) {

            String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                    "Fail: Command did not process correctly",
                    new String[]{"Conversion failed: " + csvConfig.getErrorMsg()});

            return createCmdResponseString(cmdString, errMsg);
        }

        // Create a CSVRecording to write the data to the Rec/Chl files ...
        CSVToRecording csvRecording = new CSVToRecording(csvConfig);

        // Create the .rec and .chl files for QPS, synchronously ...
        boolean generateOK = csvRecording.generateRecording();
        // generateRecording writes the recording before returning. On failure, the converter's
        // message is added after the failure line.
        String userMsg = "OK";

        if (generateOK == false) {
            userMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                    "Fail: Command did not process correctly",
                    new String[]{"Conversion failed: " + csvRecording.getErrorMessage()});
        }

        return createCmdResponseString(cmdString, userMsg);
    }


    /**
     * Converts several comma-separated CSV files into one recording. It applies the same 'to'
     * rules as the single-file case, requires every source to exist and end in '.csv', and stages
     * the work in a temporary directory. It then optionally applies a group-name prefix, arranges
     * the files into groups and generates the recording synchronously.
     */
    private static CmdStruct convert_multiple_files(String from, String to, String prefix) {

        final String cmdString = "$convert csv";

        if (from == null || from.isEmpty()) {

            String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                    "Fail: Argument value is invalid",
                    new String[]{"No \"from\" files specified"});

            return createCmdResponseString(cmdString, errMsg);
        }

        if (to == null || to.isEmpty()) {

            String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                    "Fail: Argument value is invalid",
                    new String[]{"No \"to\" file specified"});

            return createCmdResponseString(cmdString, errMsg);
        }

        // Each path is trimmed, so 'a.csv, b.csv' names two files.
        String[] fromTokens = from.split(",");
        List<File> fromList = new ArrayList<>();

        for (String fromToken : fromTokens) {

            File fromFile = new File(fromToken.trim());
            fromList.add(fromFile);
        }

        // The list is empty only when 'from' contains nothing but commas, e.g. ','; split then
        // returns no elements.
        if (fromList.isEmpty()) {

            String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                    "Fail: Argument value is invalid",
                    new String[]{"No \"from\" files have been specified"});

            return createCmdResponseString(cmdString, errMsg);
        }

        // Verify that the specified from files exist ...
        for (File fromFile : fromList){

            // The first missing file stops the command, with its absolute path in the message.
            if (fromFile.exists() == false) {

                String msg = "The \"from\" file " + fromFile.getAbsolutePath() + " does not exist";

                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                        "Fail: Argument value is invalid",
                        new String[]{msg});

                return createCmdResponseString(cmdString, errMsg);
            }
        }

        // Verify that the "to" file is OK ...
        File toFile = new File(to);
        String toFileParentStr = toFile.getAbsoluteFile().getParent();
        File toFileParent = new File(toFileParentStr);

        String toFileGrandParentStr = toFileParent.getParent();
        File toFileGrandParent = toFileParent.getParentFile();

        if (toFileGrandParent == null || toFileGrandParent.exists() == false) {

            String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                    "Fail: Argument value is invalid",
                    new String[]{"The \"to\" file base directory does not exist: " + toFileGrandParentStr});

            return createCmdResponseString(cmdString, errMsg);
        }

        // Verify that the parent (dir) of the "qps" directory does not already exist ...
        if (toFileParent.exists()) {

            String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                    "Fail: Argument value is invalid",
                    new String[]{"The \"to\" file parent directory already exists: " + toFileParentStr});

            return createCmdResponseString(cmdString, errMsg);
        }

        // Verify that all the specified from files have a .csv extension ...
        for (File fromFile : fromList) {

            String fromFilePath = fromFile.getAbsolutePath();
            Optional<String> fromExt = Utilities.extension(fromFilePath);
            if (fromExt.isEmpty()) {

                String msg = "The \"from\" file " + fromFilePath + " does not contain a .csv extension";

                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                        "Fail: Argument value is invalid",
                        new String[]{msg});

                return createCmdResponseString(cmdString, errMsg);
            }

            String fromExtStr = fromExt.get();

            if (fromExtStr.equalsIgnoreCase("csv") == false) {

                String msg = "The \"from\" file " + fromFilePath + " does not contain a .csv extension";

                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                        "Fail: Argument value is invalid",
                        new String[]{msg});

                return createCmdResponseString(cmdString, errMsg);
            }
        }

        Optional<String> toExt = Utilities.extension(to);
        if (toExt.isEmpty()) {

            String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                    "Fail: Argument value is invalid",
                    new String[]{"The \"to\" file does not contain a .qps extension"});

            return createCmdResponseString(cmdString, errMsg);
        }

        String toExtStr = toExt.get();

        if (toExtStr.equalsIgnoreCase("qps") == false) {

            String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                    "Fail: Argument value is invalid",
                    new String[]{"The \"to\" file does not contain a .qps extension"});

            return createCmdResponseString(cmdString, errMsg);
        }

        // Create a temporary directory ...
        File tempDir = CSVsConfig.createTempDir();

        // A null temporary directory means it could not be created.
        if (tempDir == null){

            String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                    "Fail: Command did not process correctly",
                    new String[]{"Error creating a temporary directory"});

            return createCmdResponseString(cmdString, errMsg);
        }

        // At this stage we know that the input CSV files are probably valid ...
        CSVFiles csvFiles = new CSVFiles();

        for (File fromFIle : fromList){

            CSVFile csvFile = new CSVFile(fromFIle);
            csvFiles.addFile(csvFile);
        }

        // Apply the optional prefixes to the device group names ...
        if ((prefix != null) && (prefix.isEmpty() == false) && (prefix.equalsIgnoreCase("None") == false)) {

            // A prefix is applied unless it is empty or 'None' in any case. A failed application
            // returns null, which execute() turns into 'Fail: Command not recognised'.
            boolean applyOK = csvFiles.applyPrefixes(prefix, tempDir);

            if (applyOK == false) {
                return null;
            }
        }

        // Arrange the CSV files into groups ...
        csvFiles.arrangeFiles();

        // Use the root of the destination directory "qps" to create the QPS .rec and .chl files ...
        File qpsParentDir = toFileGrandParent;
        String qpsNameExt = toFile.getName();
        String qpsFilename = Utilities.filenameNoExtension(qpsNameExt);

        // Create the CSV configuration ...
        CSVsConfig csvsConfig = new CSVsConfig(csvFiles, qpsParentDir, qpsFilename);
        // The temporary directory is handed to the configuration that will build the recording.
        csvsConfig.setTempDirectory(tempDir);

        // Build the CSV configuration ...
        boolean buildOK = csvsConfig.build();
        if (buildOK == false) {

            String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                    "Fail: Command did not process correctly",
                    new String[]{"Conversion failed: " + csvsConfig.getErrorMsg()});

            return createCmdResponseString(cmdString, errMsg);
        }

        // Create a CSVRecording to write the data to the Rec/Chl files ...
        CSVsToRecording csvRecording = new CSVsToRecording(csvsConfig);

        // Create the .rec and .chl files for QPS, synchronously ...
        boolean generateOK = csvRecording.generateRecording();
        String userMsg = "OK";

        if (generateOK == false) {
            userMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                    "Fail: Command did not process correctly",
                    new String[]{"Conversion failed: " + csvRecording.getErrorMessage()});
        }

        return createCmdResponseString(cmdString, userMsg);
    }


    /*****************************************************************************************************************
     * $qps hide
     * <p>
     * Hides the QPS application
     *
     ****************************************************************************************************************/
    public static QPSCommand qps_hide() {
        // Hides the main stage on the JavaFX thread and answers 'OK' without waiting. It refuses
        // while no data view exists.
        return (argValMap) -> {
            String cmdString = "$qps hide";

            if (dataView == null) {

                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                        "Fail: Command did not process correctly",
                        new String[]{"No data available for item"});

                return createCmdResponseString(cmdString, errMsg);
            }


            JavaFXUtilities.runOnFxThread(new Runnable() {

                @Override
                public void run() {

                    Globals.primaryStage.hide();
                }
            });

            return createCmdResponseString(cmdString, "OK");
        };
    }


    /*****************************************************************************************************************
     * $qps show
     * <p>
     * Shows the QPS application
     *
     ****************************************************************************************************************/
    public static QPSCommand qps_show() {
        // Shows the main stage and brings any user message dialog to the front, on the JavaFX
        // thread. It has the same data view requirement as qps_hide.
        return (argValMap) -> {
            String cmdString = "$qps show";

            if (dataView == null) {

                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                        "Fail: Command did not process correctly",
                        new String[]{"No data available for item"});

                return createCmdResponseString(cmdString, errMsg);
            }

            JavaFXUtilities.runOnFxThread(() -> {
                Globals.primaryStage.show();
                UserMessageDialog.bringToFrontIfShowing();
            });

            return createCmdResponseString(cmdString, "OK");
        };
    }


    /*****************************************************************************************************************
     * $stream annotations list
     * <p>
     * Returns a list of annotations/comments
     *
     ****************************************************************************************************************/
    public static QPSCommand stream_annotations_list() {
        // Lists annotations, comments or both, one line each, ordered by start record. Each line
        // is the first text line of the entry, or 'Annotation ?' or 'Comment ?' when that line is
        // missing or empty.
        return (argValMap) ->
        {
            String cmdString = "$stream annotations list";

            CmdStruct errorRet = validateDataSource( cmdString );
            if (errorRet != null) {
                return errorRet;
            }

            if (Globals.annotations == null) {

                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                        "Fail: Command did not process correctly",
                        new String[]{"No data available for item"});

                return createCmdResponseString(cmdString, errMsg);
            }

            String type = argValMap.get("type");
            ObservableList<Annotation> list;

            if (type.equalsIgnoreCase("all")) {

                list = Globals.annotations.getAnnotationList(true);

            } else if (type.equalsIgnoreCase("annotations")) {

                list = Globals.annotations.getAnnotationList(false);

            } else if (type.equalsIgnoreCase("comments")) {

                list = Globals.annotations.getCommentList();

            } else {

                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                        "Fail: Argument value is invalid",
                        new String[]{"Acceptable options: [all, annotations, comments]"});

                return createCmdResponseString(cmdString, errMsg);
            }

            // The map is keyed by start record number, so of two entries at the same record only
            // the later one in list order is kept.
            Map<Long, Annotation> map = new HashMap<>();

            for (Annotation annotation : list) {

                map.put(annotation.getStartRecordNumber(), annotation);

            }

            // The TreeSet orders the records in ascending order.
            SortedSet<Long> mapKeys = new TreeSet<>(map.keySet());
            CmdStruct retVal = new CmdStruct(cmdString);

            for (long recNo : mapKeys) {

                Annotation annotation = map.get(recNo);
                List<String> annotationText = annotation.getText();

                String annotationStr;
                // Entries of any type other than ANNOTATION are labelled as comments.
                if (annotation.getAnnotationType() == AnnotationTypes.ANNOTATION) {

                    annotationStr = "Annotation ?";

                } else {

                    annotationStr = "Comment ?";
                }

                if (annotationText.isEmpty() == false) {

                    if (annotationText.get(0).isEmpty() == false) {

                        annotationStr = annotationText.get(0);
                    }
                }

                retVal.response.add(annotationStr);
            }
            return appendCmdResponseString(retVal, null);
        };
    }


    /*****************************************************************************************************************
     * $stream annotations table
     * <p>
     * Returns a table of annotations/comments
     *
     ****************************************************************************************************************/
    public static QPSCommand stream_annotations_table() {
        // Builds a CSV table of annotations and comments and returns the whole table as one
        // response string. A header row is followed by one row per start record. The time column
        // is the start record times the sample period, formatted by timeFormat; fields are joined
        // with commas and rows end in CRLF.
        return (argValMap) -> {
            String cmdString = "$stream annotations table";

            CmdStruct errorRet = validateDataSource(cmdString);
            if (errorRet != null) {
                return errorRet;
            }

            if (dataView == null) {

                dataView = Globals.STREAM_CONTROL_PROPERTIES.createDataView();
            }

            // Both the annotations store and a data view are needed, because the view supplies the
            // sample period.
            if (Globals.annotations == null || dataView == null) {

                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                        "Fail: Command did not process correctly",
                        new String[]{"No data available for item"});

                return createCmdResponseString(cmdString, errMsg);
            }

            long sampleTime_nS = dataView.getSamplePeriod_nS();

            String type = argValMap.get("type");
            String timeFormat = argValMap.get("timeFormat");

            ObservableList<Annotation> list;

            if (type.equalsIgnoreCase("all")) {

                list = Globals.annotations.getAnnotationList(true);

            } else if (type.equalsIgnoreCase("annotations")) {

                list = Globals.annotations.getAnnotationList(false);

            } else if (type.equalsIgnoreCase("comments")) {

                list = Globals.annotations.getCommentList();

            } else {

                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                        "Fail: Argument value is invalid",
                        new String[]{"Acceptable options: [all, annotations, comments]"});

                return createCmdResponseString(cmdString, errMsg);
            }

            Map<Long, Annotation> map = new HashMap<>();

            for (Annotation annotation : list) {

                map.put(annotation.getStartRecordNumber(), annotation);

            }

            SortedSet<Long> mapKeys = new TreeSet<>(map.keySet());

            String delim = ",";
            String lineTerminator = "\r\n";
            StringBuilder sb = new StringBuilder();

            StringBuilder header = new StringBuilder();
            header.append("Text")
                    .append(delim)
                    .append("Time (" + timeFormat + ")")
                    .append(delim)
                    .append("Type")
                    .append(delim)
                    .append("Additional Text")
                    .append(delim)
                    .append("Y Position")
                    .append(lineTerminator);

            sb.append(header);

            for (long recNo : mapKeys) {

                Annotation annotation = map.get(recNo);

                StringBuilder row = new StringBuilder();

                List<String> text = annotation.getText();
                if (text.isEmpty() == false && text.get(0).isEmpty() == false) {

                    row.append(text.get(0));

                } else {

                    row.append("?");
                }
                row.append(delim);

                // Time in nS = record number × sample period. E.g. record 2,000 with a 500,000 nS
                // period is 1,000,000,000 nS, which is then formatted as requested.
                long annotationTime_nS = recNo * sampleTime_nS;
                TimeHMS timeHMS = new TimeHMS(annotationTime_nS, "nS");
                String annotationTime_nS_Str = timeHMS.toString(timeFormat);
                row.append(annotationTime_nS_Str);
                row.append(delim);

                AnnotationTypes annotationType = annotation.getAnnotationType();
                row.append(annotationType.getText());
                row.append(delim);

                AnnotationTextField atf = annotation.getAnnotationTextField();
                List<String> additionalText = atf.getAdditionText();

                // Only the first line of the additional text is written, and an empty string
                // stands for missing text.
                if (additionalText != null && additionalText.isEmpty() == false && additionalText.get(0).isEmpty() == false) {

                    row.append(additionalText.get(0));

                } else {

                    row.append("");
                }
                row.append(delim);

                // A missing y position is written as 1.0.
                double yPos = 1.0;

                if (atf.getyPosition() != null)
                    yPos = atf.getyPosition();

                row.append(yPos);
                row.append(lineTerminator);

                sb.append(row);
            }

            String s = sb.toString();
            CmdStruct retVal = new CmdStruct(cmdString);

            retVal.response.add(s);

            return appendCmdResponseString(retVal, null);
        };
    }


    /*****************************************************************************************************************
     * $stream start time
     * <p>
     * Returns the time at which streaming started
     *
     ****************************************************************************************************************/
    public static QPSCommand stream_start_time() {
        // Reports when the last scripted recording started, formatted by timeFormat. The .qps file
        // is looked up under the last scripted recording path and name, and a missing file or
        // unreadable start line gives '-1'. The stored local date and time is taken in the system
        // default zone and converted to seconds since the Unix epoch before formatting.
        return (argValMap) ->
        {
            String cmdString = "$stream start time";

            if (Globals.STREAM_CONTROL_PROPERTIES == null ||
                    Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice() == null ||
                    Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice().isEmpty()) {

                return createCmdResponseString(cmdString, "Fail: No connected device");
            }

            String timeFormat = argValMap.get("timeFormat");

            String recDir = Globals.STREAM_CONTROL_PROPERTIES.getLastScriptedRecordingPath() +
                    File.separator + Globals.STREAM_CONTROL_PROPERTIES.getLastScriptedRecordingName();

            File recDirFile = QPSFile.qpsFile(recDir);
            if (recDirFile == null) {

                CmdStruct retVal = new CmdStruct(cmdString);
                retVal.response.add("-1");

                return appendCmdResponseString(retVal, null);
            }

            // Determine the start date and time ...
            String started = QPSFile.qpsFileStartedLine(recDirFile);
            LocalDateTime startedLocalDateTime;

            if (started == null) {

                startedLocalDateTime = null;

            } else {

                startedLocalDateTime = QPSFile.startedSavedTime(started);
            }

            String responseTime;

            if (startedLocalDateTime == null) {

                responseTime = "-1";

            } else {

                long started_S = startedLocalDateTime.atZone(ZoneId.systemDefault()).toEpochSecond();

                TimeHMS timeHMS = new TimeHMS(started_S, com.elsano.qc.utils.TimeUnit.TimeUnits.SECONDS);

                responseTime = timeHMS.toString(timeFormat);
            }

            CmdStruct retVal = new CmdStruct(cmdString);
            retVal.response.add(responseTime);

            return appendCmdResponseString(retVal, null);
        };
    }


    /*****************************************************************************************************************
     * $stream stop time
     * <p>
     * Returns the time at which streaming stopped
     *
     ****************************************************************************************************************/
    public static QPSCommand stream_stop_time() {
        // Same lookup as stream_start_time, but it reads the saved line of the .qps file to get
        // the stop time.
        return (argValMap) ->
        {
            String cmdString = "$stream stop time";

            if (Globals.STREAM_CONTROL_PROPERTIES == null ||
                    Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice() == null ||
                    Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice().isEmpty()) {

                return createCmdResponseString(cmdString, "Fail: No connected device");
            }

            String timeFormat = argValMap.get("timeFormat");

            String recDir = Globals.STREAM_CONTROL_PROPERTIES.getLastScriptedRecordingPath() +
                    File.separator + Globals.STREAM_CONTROL_PROPERTIES.getLastScriptedRecordingName();

            File recDirFile = QPSFile.qpsFile(recDir);
            if (recDirFile == null) {

                CmdStruct retVal = new CmdStruct(cmdString);
                retVal.response.add("-1");

                return appendCmdResponseString(retVal, null);
            }

            // Determine the stop date and time ...
            String stopped = QPSFile.qpsFileSavedLine(recDirFile);
            LocalDateTime stoppedLocalDateTime;

            if (stopped == null) {

                stoppedLocalDateTime = null;

            } else {

                stoppedLocalDateTime = QPSFile.startedSavedTime(stopped);
            }

            String responseTime;

            if (stoppedLocalDateTime == null) {

                responseTime = "-1";

            } else {

                long stopped_S = stoppedLocalDateTime.atZone(ZoneId.systemDefault()).toEpochSecond();

                TimeHMS timeHMS = new TimeHMS(stopped_S, com.elsano.qc.utils.TimeUnit.TimeUnits.SECONDS);

                responseTime = timeHMS.toString(timeFormat);
            }

            CmdStruct retVal = new CmdStruct(cmdString);
            retVal.response.add(responseTime);

            return appendCmdResponseString(retVal, null);
        };
    }

    /*****************************************************************************************************************
     * $stream record duration
     * <p>
     * Returns the total recording time
     *
     ****************************************************************************************************************/
    public static QPSCommand stream_record_duration() {
        // Recording duration = saved time − started time, in whole seconds; e.g. epoch seconds
        // 1,000 and 4,600 give 3,600. If either line is missing the answer is '-1'.
        return (argValMap) ->
        {
            String cmdString = "$stream record duration";

            if (Globals.STREAM_CONTROL_PROPERTIES == null ||
                    Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice() == null ||
                    Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice().isEmpty()) {

                return createCmdResponseString(cmdString, "Fail: No connected device");
            }

            String timeFormat = argValMap.get("timeFormat");

            String recDir = Globals.STREAM_CONTROL_PROPERTIES.getLastScriptedRecordingPath() +
                            File.separator + Globals.STREAM_CONTROL_PROPERTIES.getLastScriptedRecordingName();

            File recDirFile = QPSFile.qpsFile(recDir);
            if (recDirFile == null) {

                CmdStruct retVal = new CmdStruct(cmdString);
                retVal.response.add("-1");

                return appendCmdResponseString(retVal, null);
            }

            // Determine the start date and time ...
            String started = QPSFile.qpsFileStartedLine(recDirFile);
            LocalDateTime startedLocalDateTime;

            if (started == null){

                startedLocalDateTime = null;

            } else {

                startedLocalDateTime = QPSFile.startedSavedTime(started);
            }

            // Determine the stop date and time ...
            String stopped = QPSFile.qpsFileSavedLine(recDirFile);
            LocalDateTime stoppedLocalDateTime;

            if (stopped == null){

                stoppedLocalDateTime = null;

            } else {

                stoppedLocalDateTime = QPSFile.startedSavedTime(stopped);
            }

            String responseTime;

            if ((startedLocalDateTime == null) || (stoppedLocalDateTime == null)){

                responseTime = "-1";

            } else {

                long started_S = startedLocalDateTime.atZone(ZoneId.systemDefault()).toEpochSecond();
                long stopped_S = stoppedLocalDateTime.atZone(ZoneId.systemDefault()).toEpochSecond();
                long recDuration_S = stopped_S - started_S;

                TimeHMS timeHMS = new TimeHMS(recDuration_S, com.elsano.qc.utils.TimeUnit.TimeUnits.SECONDS);

                responseTime = timeHMS.toString(timeFormat);
            }

            CmdStruct retVal = new CmdStruct(cmdString);
            retVal.response.add(responseTime);

            return appendCmdResponseString(retVal, null);
        };
    }


    /*****************************************************************************************************************
     * $stream channel list
     * <p>
     * Returns a list of created channels created on a PAM device
     *
     ****************************************************************************************************************/
    public static QPSCommand stream_channel_list() {
        // Lists channels by channelType: 'all', 'user' for sparse channels, or 'synthetic', which
        // asks the device itself. An unrecognised type returns null, which execute() answers with
        // 'Fail: Command not recognised'.
        return (argValMap) ->
        {
            String cmdString = "$stream channel list";

            VirtualDevice virtualDevice = Globals.qpsMainController.getDevice().getVirtualDevice();
            if (virtualDevice == null) {

                return createCmdResponseString(cmdString, "Fail: No connected device");
            }

            // Args
            CmdStruct cmdResponse = null;

            // List type: e.g. user channels
            String channelType = argValMap.get("channelType");

            if (channelType.equalsIgnoreCase("all")) {

                cmdResponse = stream_channel_list_all();
            }
            else if (channelType.equalsIgnoreCase("user")) {

                cmdResponse = stream_channel_list_user();
            }
            else if (channelType.equalsIgnoreCase("synthetic")) {

                cmdResponse = stream_channel_list_synthetic();
            }

            return cmdResponse;
        };
    }


    /**
     * Every stream channel as 'name:group:units', the same format as $channels.
     */
    private static CmdStruct stream_channel_list_all() {

        String cmdString = "$stream channel list";

        CmdStruct errorRet = validateDataSource( cmdString );
        if (errorRet != null) {
            return errorRet;
        }

        errorRet = validateChannels( cmdString );
        if (errorRet != null) {
            return errorRet;
        }

        CmdStruct retVal = new CmdStruct(cmdString);

        DeviceChannels deviceChannels = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().getDeviceChannels();

        for (ChannelInfoRecord cir : new ArrayList<>(deviceChannels)) {

            String line = cir.name + ":" + cir.getGroup() + ":" + cir.getUnits();
            retVal.response.add(line);
        }

        return appendCmdResponseString(retVal, "OK");
    }


    /**
     * Only channels whose source type is SPARSEDATA, in the same line format.
     */
    private static CmdStruct stream_channel_list_user() {

        String cmdString = "$stream channel list";

        CmdStruct errorRet = validateDataSource( cmdString );
        if (errorRet != null) {
            return errorRet;
        }

        errorRet = validateChannels( cmdString );
        if (errorRet != null) {
            return errorRet;
        }

        CmdStruct retVal = new CmdStruct(cmdString);

        DeviceChannels deviceChannels = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().getDeviceChannels();
        for (ChannelInfoRecord cir : new ArrayList<>(deviceChannels)) {

            ChannelSourceType cirSourceType = cir.getChannelSourceType();
            if (cirSourceType == ChannelSourceType.SPARSEDATA) {

                String line = cir.name + ":" + cir.getGroup() + ":" + cir.getUnits();
                retVal.response.add(line);
            }
        }

        return appendCmdResponseString(retVal, "OK");
    }


    /**
     * Supported only for devices whose identity reports isPAM(). The device query 'stream created
     * channels?' is wrapped by makeDeviceCmdString, and the device's reply is returned as it
     * comes.
     */
    private static CmdStruct stream_channel_list_synthetic() {

        String cmdString = "$stream channel list";

        VirtualDevice virtualDevice = Globals.qpsMainController.getDevice().getVirtualDevice();

        // virtualDevice is not checked for null here, because the only caller has already rejected
        // a null device.
        boolean isPAM = virtualDevice.getIdentity().isPAM();
        if (!isPAM) {

            return createCmdResponseString(cmdString, "Fail: Command not implemented for this device");
        }

        String qisCmd = "stream created channels?";
        CmdStruct cmd = new CmdStruct(virtualDevice.getDeviceConnection().makeDeviceCmdString(qisCmd));

        return executeQISCommand(cmd);
    }


    /*****************************************************************************************************************
     * $stream channel table
     * <p>
     * Returns a more comprehensive summary of created channels created on a PAM device
     *
     ****************************************************************************************************************/
    public static QPSCommand stream_channel_table() {
        // Table form of the channel list, with the same three channel types. An unrecognised type
        // returns null, as in stream_channel_list.
        return (argValMap) ->
        {
            String cmdString = "$stream channel table";

            VirtualDevice virtualDevice = Globals.qpsMainController.getDevice().getVirtualDevice();
            if (virtualDevice == null) {

                return createCmdResponseString(cmdString, "Fail: No connected device");
            }

            // Args
            CmdStruct cmdResponse = null;

            // Table type: e.g. user channels
            String channelType = argValMap.get("channelType");

            if (channelType.equalsIgnoreCase("all")) {

                cmdResponse = stream_channel_table_all();
            }
            else if (channelType.equalsIgnoreCase("user")) {

                cmdResponse = stream_channel_table_user();
            }
            else if (channelType.equalsIgnoreCase("synthetic")) {

                cmdResponse = stream_channel_table_synthetic();
            }

            return cmdResponse;
        };
    }

    /**
     * CSV rows under a header. MAINSTREAM channels are labelled 'device' and every other source
     * type 'user/synthetic', followed by the sample time in nS.
     */
    private static CmdStruct stream_channel_table_all() {

        final String cmdString = "$stream channel table";

        CmdStruct errorRet = validateDataSource( cmdString );
        if (errorRet != null) {
            return errorRet;
        }

        errorRet = validateChannels( cmdString );
        if (errorRet != null) {
            return errorRet;
        }

        CmdStruct retVal = new CmdStruct(cmdString);

        String header = "Name,Group,Units,Type,dt(nS)";
        retVal.response.add(header);

        DeviceChannels deviceChannels = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().getDeviceChannels();
        for (ChannelInfoRecord cir : new ArrayList<>(deviceChannels)) {

            ChannelSourceType cirSourceType = cir.getChannelSourceType();

            String type = "user/synthetic";

            if (cirSourceType == ChannelSourceType.MAINSTREAM){

                type = "device";
            }

            long dt_nS = cir.getSampleTime_nS();
            String line = cir.name + "," + cir.getGroup() + "," + cir.getUnits() + "," + type + "," + dt_nS;
            retVal.response.add(line);
        }

        return appendCmdResponseString(retVal,"OK");
    }


    /**
     * Same table restricted to SPARSEDATA channels, without the type column.
     */
    private static CmdStruct stream_channel_table_user() {

        final String cmdString = "$stream channel table";

        CmdStruct errorRet = validateDataSource( cmdString );
        if (errorRet != null) {
            return errorRet;
        }

        errorRet = validateChannels( cmdString );
        if (errorRet != null) {
            return errorRet;
        }

        CmdStruct retVal = new CmdStruct(cmdString);

        String header = "Name,Group,Units,dt(nS)";
        retVal.response.add(header);

        DeviceChannels deviceChannels = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().getDeviceChannels();
        for (ChannelInfoRecord cir : new ArrayList<>(deviceChannels)) {

            ChannelSourceType cirSourceType = cir.getChannelSourceType();
            if (cirSourceType == ChannelSourceType.SPARSEDATA) {

                long dt_nS = cir.getSampleTime_nS();
                String line = cir.name + "," + cir.getGroup() + "," + cir.getUnits() + "," + dt_nS;
                retVal.response.add(line);
            }
        }

        return appendCmdResponseString(retVal,"OK");
    }


    /**
     * For isPAM() devices, returns the device's own list of function definitions.
     */
    private static CmdStruct stream_channel_table_synthetic(){

        String cmdString = "$stream channel table";

        VirtualDevice virtualDevice = Globals.qpsMainController.getDevice().getVirtualDevice();

        boolean isPAM = virtualDevice.getIdentity().isPAM();

        if (!isPAM) {
            return createCmdResponseString(cmdString, "Fail: Command not implemented for this device");
        }

        String qisCmd = "stream created function definitions?";
        CmdStruct cmd = new CmdStruct(virtualDevice.getDeviceConnection().makeDeviceCmdString(qisCmd));

        return executeQISCommand(cmd);
    }


    /*****************************************************************************************************************
     * $stream channel clear synthetic
     * <p>
     * Clears all pre-defined synthetic channels created on a PAM device
     *
     ****************************************************************************************************************/
    public static QPSCommand stream_channel_clear_synthetic() {
        // Removes every synthetic channel from the device and empties the synthetic channel table.
        // This is allowed only for isPAM() devices while not recording. The table is cleared on
        // the JavaFX thread whatever the device replied, and the device's reply is returned.
        return (argValMap) ->
        {
            String cmdString = "$stream channel clear synthetic";

            VirtualDevice virtualDevice = Globals.qpsMainController.getDevice().getVirtualDevice();
            if (virtualDevice == null) {

                return createCmdResponseString(cmdString, "Fail: No connected device");
            }

            boolean isPAM = virtualDevice.getIdentity().isPAM();
            if (!isPAM) {

                return createCmdResponseString(cmdString, "Fail: Command not implemented for this device");
            }

            // Check whether QPS is already streaming ...
            boolean alreadyStreaming = isStreamRunning();
            if (alreadyStreaming) {

                return createCmdResponseString(cmdString, "Fail: Command not permitted while streaming");
            }

            String qisCmd = "stream created channels clear";
            CmdStruct cmd = new CmdStruct(virtualDevice.getDeviceConnection().makeDeviceCmdString(qisCmd));

            CmdStruct cmdResponse = executeQISCommand(cmd);

            // The table update goes through the chart window's recording tab, so a chart window
            // must exist on this path.
            RecordingTabPane recordingTabPane = Globals.chartWindowClass.getTabManager().recordingTabPane();
            SyntheticChannelsControl syntheticChannelsControl = recordingTabPane.getSyntheticChannelsControl();
            ChannelFunctionsTable channelFunctionsTable = syntheticChannelsControl.getChannelFunctionsTable();

            JavaFXUtilities.runOnFxThread(new Runnable() {

                @Override
                public void run(){

                    // Clear the table ...
                    channelFunctionsTable.clearTable();
                }
            });

            // Update the cache statistics object ...
            updateCacheStats();

            return cmdResponse;
        };
    }


    /*****************************************************************************************************************
     * $stream channel add synthetic
     * <p>
     * Defines a new channel function
     *
     ****************************************************************************************************************/
    public static QPSCommand stream_channel_add_synthetic() {
        // Defines one synthetic channel. The request is rebuilt as 'stream create channel
        // <channel> <function>' and parsed locally first, so a definition the parser rejects never
        // reaches the device. A device reply whose first line starts with 'fail' stops the command
        // before the table is changed.
        return (argValMap) ->
        {
            String cmdString = "$stream channel add synthetic";

            VirtualDevice virtualDevice = Globals.qpsMainController.getDevice().getVirtualDevice();
            if (virtualDevice == null) {

                return createCmdResponseString(cmdString, "Fail: No connected device");
            }

            boolean isPAM = virtualDevice.getIdentity().isPAM();
            if (!isPAM) {

                return createCmdResponseString(cmdString, "Fail: Command not implemented for this device");
            }

            // Check whether QPS is already streaming ...
            boolean alreadyStreaming = isStreamRunning();
            if (alreadyStreaming) {

                return createCmdResponseString(cmdString, "Fail: Command not permitted while streaming");
            }

            String channel = argValMap.get("channel");
            String function = argValMap.get("function");

            String qisCmd = "stream create channel " + channel + " " + function;

            RecordingTabPane recordingTabPane = Globals.chartWindowClass.getTabManager().recordingTabPane();
            SyntheticChannelsControl syntheticChannelsControl = recordingTabPane.getSyntheticChannelsControl();
            SyntheticChannelParser syntheticChannelParser = new SyntheticChannelParser();

            ChannelFunctionsTableRowEntry row = syntheticChannelParser.parse(qisCmd);

            if (row == null) {
                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                        "Fail: Bad command, type '$help' for command list",
                        new String[]{"Synthetic channel function parser error or unrecognised function name for command"});

                return createCmdResponseString(cmdString, errMsg);
            }

            // Forward the channel definition to the device ...
            CmdStruct cmd = new CmdStruct(virtualDevice.getDeviceConnection().makeDeviceCmdString(qisCmd));

            CmdStruct cmdResponse = executeQISCommand(cmd);
            // An empty device reply counts as success here.
            if (!cmdResponse.response.isEmpty() && cmdResponse.response.get(0).toLowerCase().startsWith("fail")) {
                return cmdResponse;
            }

            // Communicate, asynchronously on the FX thread ...
            ChannelFunctionsTable channelFunctionsTable = syntheticChannelsControl.getChannelFunctionsTable();

            // The new row gets the index after the existing rows, read on the calling thread
            // before the add is queued.
            int numRows = channelFunctionsTable.numberTablesRows();
            int rowIndex = numRows;
            row.setIndex(rowIndex);

            JavaFXUtilities.runOnFxThread(new Runnable() {

                @Override
                public void run(){

                    // Add the new row to the channel functions table ...
                    channelFunctionsTable.addRow(row);
                }
            });

            // Update the cache statistics object ...
            updateCacheStats();

            return cmdResponse;
        };
    }


    /*****************************************************************************************************************
     * $stream channel remove synthetic
     * <p>
     * Deletes a previously created channel function
     *
     ****************************************************************************************************************/
    public static QPSCommand stream_channel_remove_synthetic() {
        // Deletes a synthetic channel on the device, then removes its row from the table. The
        // device command is sent before the row lookup, so a lookup failure is reported after the
        // device has already received the delete.
        return (argValMap) ->
        {
            String cmdString = "$stream channel remove synthetic";

            VirtualDevice virtualDevice = Globals.qpsMainController.getDevice().getVirtualDevice();
            if (virtualDevice == null) {

                return createCmdResponseString(cmdString, "Fail: No connected device");
            }

            boolean isPAM = virtualDevice.getIdentity().isPAM();
            if (!isPAM) {

                return createCmdResponseString(cmdString, "Fail: Command not implemented for this device");
            }

            // Check whether QPS is already streaming ...
            boolean alreadyStreaming = isStreamRunning();
            if (alreadyStreaming) {

                return createCmdResponseString(cmdString, "Fail: Command not permitted while streaming");
            }

            String channel = argValMap.get("channel");
            String qisCmd = "stream created channel delete " + channel;
            CmdStruct cmd = new CmdStruct(virtualDevice.getDeviceConnection().makeDeviceCmdString(qisCmd));

            CmdStruct cmdResponse = executeQISCommand(cmd);

            RecordingTabPane recordingTabPane = Globals.chartWindowClass.getTabManager().recordingTabPane();
            SyntheticChannelsControl syntheticChannelsControl = recordingTabPane.getSyntheticChannelsControl();
            SyntheticChannelParser syntheticChannelParser = new SyntheticChannelParser();

            // Parse the channel display group and name ...
            SynChannelIdentifier syntheticChannelIdentifier = syntheticChannelParser.parseChannel(channel);
            // The channel argument is parsed into a display group and name, which locate the table
            // row.
            String displayGroup = syntheticChannelIdentifier.channelGroup;
            String channelName = syntheticChannelIdentifier.channelName;

            // Communicate, asynchronously on the FX thread ...
            ChannelFunctionsTable channelFunctionsTable = syntheticChannelsControl.getChannelFunctionsTable();

            int rowIndex = channelFunctionsTable.getRowIndex(channelName, displayGroup);

            // -1 means the table has no row for that name and display group.
            if (rowIndex == -1) {
                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine(
                        "Fail: Bad command, type '$help' for command list",
                        new String[]{"Error locating display group and channel name"});

                return createCmdResponseString(cmdString, errMsg);
            }

            JavaFXUtilities.runOnFxThread(new Runnable() {

                @Override
                public void run() {
                    channelFunctionsTable.deleteRow(rowIndex);
                }
            });

            // Update the cache statistics object ...
            updateCacheStats();

            return cmdResponse;
        };
    }


    /*****************************************************************************************************************
     * Command Map
     *
     ****************************************************************************************************************/
    public static Map<String, QPSCommand> commandMap() {

        // Built fresh on every call. V2 entries are added after V1, so a name present in both maps
        // would take its V2 lambda.
        Map<String, QPSCommand> cmdMap = new HashMap<>();

        Map<String, QPSCommand> v1Commands = commandMap_V1();
        Map<String, QPSCommand> v2Commands = commandMap_V2();

        cmdMap.putAll(v1Commands);
        cmdMap.putAll(v2Commands);

        return cmdMap;
    }


    /**
     * Original command names. Some factories take the name they report under, e.g. read('$read').
     */
    public static Map<String, QPSCommand> commandMap_V1() {
        Map<String, QPSCommand> cmdMap = new HashMap<>();
        cmdMap.put("$annotate",                         annotate_and_comment("$annotate", AnnotationTypes.ANNOTATION));
        cmdMap.put("$channels",                         channels());
        cmdMap.put("$comment",                          annotate_and_comment("$comment", AnnotationTypes.COMMENT));
        cmdMap.put("$connect",                          connect("$connect"));
        cmdMap.put("$connected",                        connected("$connected"));
        cmdMap.put("$create channel",                   create_channel("$create channel"));
        cmdMap.put("$echo",                             echo());
        cmdMap.put("$get stats",                        get_stats());
        cmdMap.put("$get custom stats range",           get_custom_stats_range());
        cmdMap.put("$help",                             help());
        cmdMap.put("$hide channel",                     hide_channel());
        cmdMap.put("$list",                             list());
        cmdMap.put("$list -details",                    list_details());
        cmdMap.put("$log",                              log());
        cmdMap.put("$qis status",                       qis_status());
        cmdMap.put("$read",                             read("$read"));
        cmdMap.put("$save csv",                         save_csv());
        cmdMap.put("$scan",                             scan());
        cmdMap.put("$show channel",                     show_channel());
        cmdMap.put("$shutdown",                         shutdown());
        cmdMap.put("$start stream",                     start_stream());
        cmdMap.put("$stats to csv",                     stats_to_csv());
        cmdMap.put("$stop stream",                      stop_stream());
        cmdMap.put("$stream state",                     stream_state());
        cmdMap.put("$take snapshot",                    take_snapshot());
        cmdMap.put("$version",                          version());
        return cmdMap;
    }


    /**
     * Newer names. Several of them reuse V1 factories as aliases; e.g. '$stream record' and
     * '$start stream' both use start_stream, and '$stream data add' uses log.
     */
    public static Map<String, QPSCommand> commandMap_V2()
    {
        Map<String, QPSCommand> cmdMap = new HashMap<>();

        // New Commands ...
        cmdMap.put("$chart channel hide",               chart_channel_hide());
        cmdMap.put("$chart channel show",               chart_channel_show());
        cmdMap.put("$chart snapshot",                   take_snapshot());
        cmdMap.put("$debug list commands",              debug_list_commands());
        cmdMap.put("$module connect",                   connect("$module connect"));
        cmdMap.put("$module list",                      list());
        cmdMap.put("$module list details",              list());
        cmdMap.put("$module name",                      connected("$module name"));
        cmdMap.put("$module scan",                      module_scan());
        cmdMap.put("$stream annotation add",            annotate_and_comment_2("$stream annotation add", AnnotationTypes.ANNOTATION));
        cmdMap.put("$stream auto annotation",           auto_annotate());
        cmdMap.put("$stream channel add",               create_channel("$stream channel add"));
        cmdMap.put("$stream channel clear synthetic",   stream_channel_clear_synthetic());
        cmdMap.put("$stream channel add synthetic",     stream_channel_add_synthetic());
        cmdMap.put("$stream channel list",              stream_channel_list());
        cmdMap.put("$stream channel remove synthetic",  stream_channel_remove_synthetic());
        cmdMap.put("$stream channel table",             stream_channel_table());
        cmdMap.put("$stream channels",                  channels());
        cmdMap.put("$stream comment add",               annotate_and_comment_2("$stream comment add", AnnotationTypes.COMMENT));
        cmdMap.put("$stream data add",                  log());
        cmdMap.put("$stream export",                    stream_export());
        cmdMap.put("$stream export status",             stream_export_status());
        cmdMap.put("$stream import",                    stream_import());
        cmdMap.put("$stream read",                      read("$stream read"));
        cmdMap.put("$stream record",                    start_stream());
        cmdMap.put("$stream stats export",              stream_stats_export());
        cmdMap.put("$stream stats export status",       stream_stats_export_status());
        cmdMap.put("$stream stats table",               get_custom_stats_range());
        cmdMap.put("$stream stop",                      stop_stream());
        cmdMap.put("$chart reposition",                 chart_reposition());
        cmdMap.put("$convert csv",                      convert());
        cmdMap.put("$module disconnect",                module_disconnect());
        cmdMap.put("$open recording",                   open_recording());
        cmdMap.put("$progress check",                   progress_check());
        cmdMap.put("$qps hide",                         qps_hide());
        cmdMap.put("$qps show",                         qps_show());
        cmdMap.put("$stream annotations list",          stream_annotations_list());
        cmdMap.put("$stream annotations table",         stream_annotations_table());
        cmdMap.put("$stream start time",                stream_start_time());
        cmdMap.put("$stream stop time",                 stream_stop_time());
        cmdMap.put("$stream record duration",           stream_record_duration());
        return cmdMap;
    }


    /*****************************************************************************************************************
     * Command Description Map
     *
     ****************************************************************************************************************/
    public static Map<String, CommandInfo> commandInfoMap() {

        Map<String, CommandInfo> infoMap = new HashMap<>();

        Map<String, CommandInfo> v1InfoMap = commandInfoMap_V1();
        Map<String, CommandInfo> v2InfoMap = commandInfoMap_V2();

        infoMap.putAll(v1InfoMap);
        infoMap.putAll(v2InfoMap);

        return infoMap;
    }


    public static Map<String, CommandInfo> commandInfoMap_V1() {

        Map<String, CommandInfo> infoMap = new HashMap<>();

        infoMap.put("$annotate",            new CommandInfo("$annotate", "Adds an annotation", false));
        infoMap.put("$channels",            new CommandInfo("$channels", "Returns details of the current channels", false));
        infoMap.put("$comment",             new CommandInfo("$comment", "Adds a comment", false));
        infoMap.put("$connect",             new CommandInfo("$connect", "Connects to a specified device", false));
        infoMap.put("$connected",           new CommandInfo("$connected", "Returns the connected device ID", false));
        infoMap.put("$create channel",      new CommandInfo("$create channel", "Creates a new channel", false));
        infoMap.put("$echo",                new CommandInfo("$help", "Echo command", false));
        infoMap.put("$get stats",           new CommandInfo("$get stats", "Returns statistics", false));
        infoMap.put("$get custom stats range", new CommandInfo("$get custom stats range", "Returns statistics for a specified range", false));
        infoMap.put("$help",                new CommandInfo("$help", "Help command", false));
        infoMap.put("$hide channel",        new CommandInfo("$hide channel", "Hides a channel", false));
        infoMap.put("$log",                 new CommandInfo("$log", "Logs failed commands", false));
        infoMap.put("$list",                new CommandInfo("$list", "Lists available devices", false));
        infoMap.put("$list -details",       new CommandInfo("$list -details", "Lists available device details", false));
        infoMap.put("$qis status",          new CommandInfo("$qis status", "Reports the connection status of QIS", false));
        infoMap.put("$read",                new CommandInfo("$read", "Reads data between from a given start time and number of records", false));
        infoMap.put("$save csv",            new CommandInfo("$save csv", "Saves to CSV format", false));
        infoMap.put("$scan",                new CommandInfo("$scan", "Scans for available devices", false));
        infoMap.put("$show channel",        new CommandInfo("$show channel", "Shows a channel", false));
        infoMap.put("$shutdown",            new CommandInfo("$shutdown", "Shuts down QPS", false));
        infoMap.put("$start stream",        new CommandInfo("$start stream", "Starts streaming", false));
        infoMap.put("$stats to csv",        new CommandInfo("$stats to csv", "Saves the statistics to CSV format", false));
        infoMap.put("$stop stream",         new CommandInfo("$stop stream", "Stop streaming", false));
        infoMap.put("$stream state",        new CommandInfo("$stream state", "The current state of streaming", false));
        infoMap.put("$take snapshot",       new CommandInfo("$take snapshot", "Takes a snapshot of the chart, timeline and channels windows", false));
        infoMap.put("$version",             new CommandInfo("$version", "Version number", false));
        return infoMap;
    }


    public static Map<String, CommandInfo> commandInfoMap_V2() {

        Map<String, CommandInfo> infoMap = new HashMap<>();

        infoMap.put("$chart channel hide",              new CommandInfo("$chart channel hide", "Hides a channel", false));
        infoMap.put("$chart channel show",              new CommandInfo("$chart channel show", "Shows a channel", false));
        infoMap.put("$chart snapshot",                  new CommandInfo("$chart snapshot", "Takes a snapshot of the chart, timeline and channels windows", false));
        infoMap.put("$debug list commands",             new CommandInfo("$debug list commands", "Returns a list of all commands", false));
        infoMap.put("$module connect",                  new CommandInfo("$module connect", "Connects to a specified device", false));
        infoMap.put("$module list",                     new CommandInfo("$module list", "Lists available devices", false));
        infoMap.put("$module list details",             new CommandInfo("$module list", "Lists available device details", false));
        infoMap.put("$module name",                     new CommandInfo("$module name", "Returns the connected device ID", false));
        infoMap.put("$module scan",                     new CommandInfo("$module scan", "Scans for available devices", false));
        infoMap.put("$stream annotation add",           new CommandInfo("$stream annotation add", "Adds an annotation", false));
        infoMap.put("$stream auto annotation",          new CommandInfo("$stream auto annotation", "Automatically adds an annotation", false));
        infoMap.put("$stream channel add",              new CommandInfo("$stream channel add", "Creates a new channel", false));
        infoMap.put("$stream channels",                 new CommandInfo("$stream channels", "Returns details of the current channels", false));
        infoMap.put("$stream comment add",              new CommandInfo("$stream comment add", "Adds a comment", false));
        infoMap.put("$stream data add",                 new CommandInfo("$stream data add", "Logs failed commands", false));
        infoMap.put("$stream export",                   new CommandInfo("$stream export", "Saves to a given format", false));
        infoMap.put("$stream import",                   new CommandInfo("$stream import", "Imports from a given format", false));
        infoMap.put("$stream read",                     new CommandInfo("$stream read", "Reads data between from a given start time and either end time or number of records", false));
        infoMap.put("$stream record",                   new CommandInfo("$stream record", "Starts streaming", false));
        infoMap.put("$stream stats export",             new CommandInfo("$stream stats export", "Saves the statistics to a given format", false));
        infoMap.put("$stream stats table",              new CommandInfo("$stream stats table", "Returns statistics", false));
        infoMap.put("$stream stop",                     new CommandInfo("$stream stop", "Stop streaming", false));
        infoMap.put("$chart reposition",                new CommandInfo("$chart reposition", "Sets the chart main view to the specified start and end times", false));
        infoMap.put("$convert csv",                     new CommandInfo("$convert csv", "Converts a CSV file [.csv] to a QPS recording [.qps]", false));
        infoMap.put("$module disconnect",               new CommandInfo("$module disconnect", "Disconnects the current connection", false));
        infoMap.put("$open recording",                  new CommandInfo("$open recording", "Opens a recording", false));
        infoMap.put("$progress check",                  new CommandInfo("$progress check", "Check the progress of a QPS task", false));
        infoMap.put("$qis shutdown",                    new CommandInfo("$qis shutdown", "Shutsdown current QIS instance", false));
        infoMap.put("$qis launch",                      new CommandInfo("$qis launch", "Launches new QIS instance", false));
        infoMap.put("$qps hide",                        new CommandInfo("$qps hide", "Hides the QPS application", false));
        infoMap.put("$qps show",                        new CommandInfo("$qps show", "Shows the QPS application", false));
        infoMap.put("$stream annotations list",         new CommandInfo("$stream annotations list", "Returns a list of annotations/comments", false));
        infoMap.put("$stream annotations table",        new CommandInfo("$stream annotations table", "Returns a table of annotations/comments", false));
        infoMap.put("$stream start time",               new CommandInfo("$stream start time", "Returns the time that streaming started", false));
        infoMap.put("$stream stop time",                new CommandInfo("$stream stop time", "Returns the time that streaming stopped", false));
        infoMap.put("$stream record duration",          new CommandInfo("$stream record duration", "Returns the total recording time", false));
        infoMap.put("$stream channel list",             new CommandInfo("$stream channel list","Returns a list of created channels", false));
        infoMap.put("$stream channel table",            new CommandInfo("$stream channel table","Returns a more detailed summary of created channels", false));
        infoMap.put("$stream channel clear synthetic",  new CommandInfo("$stream channel clear synthetic","Clears all created functions", false));
        infoMap.put("$stream channel add synthetic",    new CommandInfo("$stream channel add synthetic","Defines a new channel function", false));
        infoMap.put("$stream channel remove synthetic", new CommandInfo("$stream channel remove synthetic","Deletes a previously created channel function", false));

        return infoMap;
    }


    /*****************************************************************************************************************
     * Miscellaneous Operations
     *
     ****************************************************************************************************************/
    public static CmdStruct shutdownInProgressResponse(String cmdStr){

        // Ready-made failure for callers that receive a request while the application is shutting
        // down.
        return createCmdResponseString(cmdStr, "Fail: QPS is shutting down");
    }

    private static CmdStruct createCmdResponseString(String cmdStr, String response) {

        // Every response built here has the optional text line followed by the '>' terminator.
        CmdStruct retVal = new CmdStruct(cmdStr);
        return appendCmdResponseString(retVal, response);
    }

    private static CmdStruct appendCmdResponseString(CmdStruct cmd, String response) {

        // A null or empty response adds no text line, so the result ends with just '>'. E.g.
        // appending 'OK' to an empty struct gives ['OK', '>'].
        if ((response != null) && (response.isEmpty() == false)) {

            cmd.response.add(response);
        }

        cmd.response.add(">");
        return cmd;
    }


    private static CmdStruct executeQISCommand(CmdStruct cmd) {

        // With a server present, its reply lines are added to cmd and cmd itself is returned.
        // Without one, a new struct carries the failure and cmd is left unchanged.
        if (qisServer == null) {
            return createCmdResponseString(cmd.command, "Fail: No QIS connection found");
        }

        qisServer.executeCommand(cmd);
        return cmd;
    }


    /**
     * Returns null when a stream source is attached. Callers return any non-null result as their
     * response.
     */
    private static CmdStruct validateDataSource(String cmd$) {
        // Check there is an attached data source ...

        if (Globals.STREAM_CONTROL_PROPERTIES.getStreamSource() == null) {
            return createCmdResponseString(cmd$, "Fail: Command did not process correctly" + "\r\n" + "No attached data source");
        }
        return null;
    }


    /**
     * Must be called after validateDataSource, because it dereferences the stream source without a
     * null check.
     */
    private static CmdStruct validateChannels(String cmd$){
        // Check there is at least one channel available

        if (Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().getDeviceChannels().isEmpty()) {

            return createCmdResponseString(cmd$, "Fail: Command did not process correctly" + "\r\n" + "No channel information available");
        }

        return null;
    }


    /**
     * Decodes the version 1 time argument to µs. A leading 'e' or 'E' marks an elapsed HMS time
     * after that letter. Otherwise the text up to the first space is Unix time in ms, rounded to a
     * whole ms and converted through the recording's stored start time, or from the data view's
     * last record when that is unavailable. A negative result is clamped to 0 or raises
     * RetroactiveTimeException, depending on convertPastTimesToZero.
     */
    private static long decodeTimeString_uS(String str, boolean convertPastTimesToZero)
            throws NumberFormatException, RetroactiveTimeException
    {
        long time_uS = Long.MIN_VALUE;
        int spacePos = str.indexOf(" ");
        int skipElapsed = isElapsedTime(str);

        if (skipElapsed == 0) {

            //Unix Time Format
            String sa;
            if (spacePos >= 0){

                sa = str.substring(0, spacePos);

            } else {

                sa = str;
            }

            // Parsing as a double allows fractional ms, which are rounded. A non-numeric text
            // raises NumberFormatException.
            long requestedTime_mS = Math.round(Double.parseDouble(sa));

            long elapsed_nS = unixTimeToElapsedTime_ref_nS(requestedTime_mS);
            // -1 from the reference conversion means the start time could not be read, so the
            // estimate from the last record is used instead.
            if (elapsed_nS == -1) {

                elapsed_nS = unixTimeToElapsedTime_adj_nS(requestedTime_mS);
            }

            time_uS = elapsed_nS / 1000;

        } else {

            // No space, or a space at index 0, means the HMS text runs to the end of the string.
            if (spacePos <= 0) {
                spacePos = str.length();
            }

            TimeHMS timeHMS = new TimeHMS(str.substring(skipElapsed, spacePos).trim());
            time_uS = timeHMS.to_uS();
        }

        if (time_uS < 0){

            if (convertPastTimesToZero){
                time_uS = 0;

            } else {

                throw new RetroactiveTimeException();
            }
        }


        return time_uS;
    }


    /**
     * Decodes a time argument for a given timeFormat. 'unix', in any case, means ms since the
     * epoch, converted as in the other decoder; any other format accepts HMS text or a value-unit
     * pair such as '100mS'. An invalid value-unit pair is rethrown as NumberFormatException, so
     * callers handle a single exception type.
     */
    public static long decodeTimeString_uS(String time, String timeFormat, boolean convertPastTimesToZero)
            throws NumberFormatException, RetroactiveTimeException
    {
        long time_uS = Long.MIN_VALUE;

        if (timeFormat.equalsIgnoreCase("unix")){

            //Unix Time Format
            long requestedTime_mS = Math.round(Double.parseDouble(time));

            long elapsed_nS = unixTimeToElapsedTime_ref_nS(requestedTime_mS);
            if (elapsed_nS == -1) {

                elapsed_nS = unixTimeToElapsedTime_adj_nS(requestedTime_mS);
            }

            time_uS = elapsed_nS / 1000;

        } else {

            boolean isHMS = TimeHMS.isHMS(time);
            if (isHMS){

                TimeHMS timeHMS = new TimeHMS(time);
                time_uS = timeHMS.to_uS();
            } else {
                try {
                    com.elsano.qc.utils.TimeUnit timeUnit = new com.elsano.qc.utils.TimeUnit(time);
                    time_uS = timeUnit.to_uS();

                } catch (IllegalArgumentException exception){

                    throw new NumberFormatException("Invalid time specified");
                }
            }
        }

        if (time_uS < 0){

            if (convertPastTimesToZero){
                time_uS = 0;

            } else {
                throw new RetroactiveTimeException();
            }
        }

        return time_uS;
    }


    /**
     * Returns how many characters to skip before the HMS text: 1 for a leading 'e' in any case,
     * otherwise 0.
     */
    private static int isElapsedTime(String str){

        if (str.toLowerCase().startsWith("e")){

            return 1;

        } else {

            return 0;

        }
    }


    /**
     * Convert Unix time (in mSeconds) to an elapsed time (nS) from the start of a file
     *
     * This method returns an approximate elapsed time from the start of a file, in nS, to be used to reference
     * the .rec file and read data. Where there is no start recording time present in the .qps file, -1 is returned.
     *
     * Note that the specified Unix time is only accurate to mS resolution and the returned elapsed time
     * should therefore be considered an estimate to the nearest uS.
     *
     * @param unixTime_mS The Unix time in mSeconds
     * @return The approximate elapsed time (nS) from the start of the file to the time of *unixTime*
     */
    private static long unixTimeToElapsedTime_ref_nS(long unixTime_mS)
    {
        // Note: In $read/$stream read commands, the startTime and endTime units can be specified as "unix" or "elapsed" (the default) ...
        //      $read times      = yyyyyyyyyyyyyyyyyyyyyyyyyy mS since 01 Jan 1970 (Unix time)
        //      File start time  = yyyyyyyyyyyyyyyyyyyyyyyyyy nS since 01 Jan 1970 (Unix time)
        //      Elapsed time     = 0.........................  nS since start of recording

        long elapsed_nS;

        // -1 is returned whenever the last scripted recording path, its .qps file or the started
        // line cannot be resolved.
        String recPath = Globals.STREAM_CONTROL_PROPERTIES.getLastScriptedRecordingPath();
        String recName = Globals.STREAM_CONTROL_PROPERTIES.getLastScriptedRecordingName();

        if ((recPath == null) || (recName == null)){

            return -1;

        } else {

            // Determine the start time ...
            String recDir = recPath + File.separator + recName;

            File qpsFile = QPSFile.qpsFile(recDir);
            if (qpsFile == null){

                return -1;
            }

            String startedLine = QPSFile.qpsFileStartedLine_nS(qpsFile);
            if (startedLine == null){

                return -1;
            }

            long started_nS = QPSFile.startedTime_nS(startedLine);
            if (started_nS == -1){

                return -1;

            } else {

                // Elapsed nS = requested ms × 1,000,000 − start stamp in nS. E.g. a start stamp of
                // 5,000,000 nS and a request of 8 ms give 3,000,000 nS.
                elapsed_nS = (1_000_000L * unixTime_mS) - started_nS;
                return elapsed_nS;
            }
        }
    }


    /**
     * Convert Unix time (in mSeconds) to an elapsed time (nS) from the start of a file
     *
     * This method returns an approximate elapsed time from the start of a file, in nS, to be used to reference
     * the .rec file and read data. The record number is extrapolated back from the last record number and its
     * time stamp using the sample period.
     *
     * @param unixTime_mS The Unix time in mSeconds
     * @return The approximate elapsed time (nS) from the start of the file to the time of *unixTime*
     */
    private static long unixTimeToElapsedTime_adj_nS(long unixTime_mS)
    {
        // This may create the shared data view. With no view at all, 0 is returned, which places
        // the time at the start of the recording.
        if (dataView == null) {

            dataView = Globals.STREAM_CONTROL_PROPERTIES.createDataView();
        }

        if (dataView == null) {

            return 0;
        }

        // Last record time stamp (mS since the Unix epoch) and last record number
        long lastRecordStamp[] = dataView.getLastRecNoStamp();
        // Element 1 holds the last record number and element 0 its time stamp.
        long lastRecordNo  = lastRecordStamp[1];
        long lastTime_mS   = lastRecordStamp[0];

        // Note: In $read/$stream read commands, the startTime and endTime units can be specified as "unix" or "elapsed" (the default) ...
        //      $read times      = yyyyyyyyyyyyyyyyyyyyyyyyyy mS since 01 Jan 1970 (Unix time)
        //      File start time  = yyyyyyyyyyyyyyyyyyyyyyyyyy nS since 01 Jan 1970 (Unix time)
        //      Elapsed time     = 0.........................  nS since start of recording

        long sampleTime_nS = dataView.getSamplePeriod_nS();

        // Determine the record number corresponding to the desired start time ...
        long timeDifference_mS = lastTime_mS - unixTime_mS;
        // The ms difference is converted to nS and divided by the period to count records back
        // from the last one. E.g. last record 10,000 at time T, a request for T − 5 ms and a
        // period of 1,000,000 nS give 5 records back, so the result is 9,995 × 1,000,000 =
        // 9,995,000,000 nS.
        long lastRecordNoAdjust = (long) ((double) (timeDifference_mS * 1_000_000L) / sampleTime_nS);

        return (lastRecordNo - lastRecordNoAdjust) * sampleTime_nS;
    }


    /*****************************************************************************************************************
     * Special Cases
     *
     ****************************************************************************************************************/
    private void handleSpecialCases(String str){

        // Only one special case exists: a request that changes record averaging is passed on to
        // the chart window after the server has handled it.
        if (isRecordAveragingCommand(str)) handleRecordAveragingCommand(str);
    }

    private boolean isRecordAveragingCommand(String str){

        // '$' requests are never matched. The remaining text is searched case-sensitively for the
        // four averaging forms; e.g. a request containing 'rec:ave' matches.
        if (str.startsWith("$")) return false;
        if (        str.contains("record:averaging")
                ||  str.contains("rec:ave")
                ||  str.contains("record averaging")
                ||  str.contains("rec ave"))
        {
            return true;

        } else {

            return false;
        }
    }

    private void handleRecordAveragingCommand(String str){

        // The whole request string goes to setSampleAveragingTime. Nothing happens while no chart
        // window exists.
        if (Globals.chartWindowClass != null) Globals.chartWindowClass.setSampleAveragingTime(str);
    }

    /**
     * Return the full command summary
     *
     * @return The full command summary
     */
    public String fullCommandSummary(){

        // A new CommandUserInformation is made from this handler's parser on each call.
        CommandUserInformation userInfo = new CommandUserInformation(commandParser);

        return userInfo.fullCommandSummary();
    }

    /**
     * Output the full command summary to file
     *
     * @param file The output file
     * @param header The optional header free text string
     * @param commandSummary True to output the command summary
     * @param commandIndex True to output the command index
     * @return True if the full command summary is successfully written to the specified output file
     */
    public boolean toFile(String file, String header, boolean commandSummary, boolean commandIndex){

        CommandUserInformation userInfo = new CommandUserInformation(commandParser);

        return userInfo.toFile(file, header, commandSummary, commandIndex);
    }

    /**
     * Determine whether the given string is a command
     *
     * The command map is constructed on every call, so this method should not be called excessively.
     *
     * @param command The command string
     * @return True if the string is a valid command
     */
    public static boolean isCommand(String command){

        Map<String, QPSCommand> commands = QPSCommandHandler.commandMap();

        // An exact, case-sensitive key match against the freshly built map.
        if (commands.containsKey(command)){

            return true;

        } else {

            return false;
        }
    }

    public static boolean isStreamRunning() {

        // Only RECORDING counts as running. Any state other than RECORDING and STOPPED is neither
        // running nor stopped, so start_stream and stop_stream both refuse in it.
        return Globals.STREAM_CONTROL_PROPERTIES.getStreamControlState() == StreamControlState.RECORDING;
    }

    public static boolean isStreamStopped() {

        return Globals.STREAM_CONTROL_PROPERTIES.getStreamControlState() == StreamControlState.STOPPED;
    }

    private static void updateCacheStats() {

        // Runs only when cache statistics are both enabled and initialised, and then expects a
        // stream source to be attached.
        if (CacheStats.getInstance().isEnabled() == true && CacheStats.getInstance().isInitialised() == true) {

            DeviceChannels deviceChannels = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().getDeviceChannels();
            CacheStats.getInstance().updateDeviceChannels(deviceChannels);
        }
    }

    /**
     * Returns 'OK' or a reason. A path naming an existing directory is refused. For anything else
     * only the final name component is checked for the characters \ / : * ? " < > |, so those
     * characters in the directory part are not examined.
     */
    private static String checkFilePath(String filePath) {

        if (filePath == null || filePath.isEmpty()){

            return "Empty file path specified";
        }

        File file = new File(filePath);

        if (file.isDirectory()){

            return "The file path denotes a directory and not a valid file path and name";
        }

        String fileName = file.getName();

        if (        !fileName.contains("\\") &&
                    !fileName.contains("/") &&
                    !fileName.contains(":") &&
                    !fileName.contains("*") &&
                    !fileName.contains("?") &&
                    !fileName.contains("\"") &&
                    !fileName.contains("<") &&
                    !fileName.contains(">") &&
                    !fileName.contains("|") )
        {
            return "OK";

        } else {

            return "The file name contains an invalid character: \\ / : * ? \" < > |";
        }
    }

    private static boolean isDeviceName(String deviceString) {

        String devString = deviceString;
        int deviceNameSeparatorIndex = devString.indexOf("::");
        if (deviceNameSeparatorIndex != -1) {

            devString = devString.substring(deviceNameSeparatorIndex + 1);
        }

        if (devString.toLowerCase().startsWith("qtl")) {

            return true;
        }

        return false;
    }

    /**
     * Strips an 'interface::' prefix and asks Utilities.isValidIPAddress about the rest; e.g. for
     * 'tcp::' plus an address, only the address is tested.
     */
    private static boolean isIPAddress(String deviceString) {

        String devString = deviceString;
        int deviceNameSeparatorIndex = devString.indexOf("::");
        if (deviceNameSeparatorIndex != -1) {
            devString = devString.substring(deviceNameSeparatorIndex + "::".length());
        }

        if (Utilities.isValidIPAddress(devString)) {
            return true;
        }

        return false;
    }

    /**
     * Same prefix stripping as isIPAddress, but returns the address text, or null when it is not a
     * valid address.
     */
    private static String ipAddress(String deviceString) {

        String devString = deviceString;
        int deviceNameSeparatorIndex = devString.indexOf("::");
        if (deviceNameSeparatorIndex != -1) {

            // Remove the separator string ...
            devString = devString.substring(deviceNameSeparatorIndex + "::".length());
        }

        if (Utilities.isValidIPAddress(devString)) {

            return devString;
        }

        return null;
    }

    /**
     * Returns the text before the first '::', e.g. 'tcp::dev1' gives 'tcp', or null when there is
     * no separator.
     */
    private static String interfaceName(String deviceString) {

        int deviceNameSeparatorIndex = deviceString.indexOf("::");
        if (deviceNameSeparatorIndex == -1) {

            return null;
        }

        // Extract the interface name ...
        String interfaceName = deviceString.substring(0, deviceNameSeparatorIndex);

        return interfaceName;
    }

    /**
     * Looks up the device name for 'interface::address' by sending '$list details' to the server
     * and scanning the reply. Null means the string is not an address, the reply is too short or
     * reports a failure, or no line matches.
     */
    private static String ipAddressToDeviceName(String deviceString) {

        if (isIPAddress(deviceString) == false) {

            return null;
        }

        CmdStruct cmdStruct = new CmdStruct("$list details");
        executeQISCommand(cmdStruct);

        int responseSize = cmdStruct.response.size();
        if (responseSize <= 1) {

            return null;
        }

        String response0 = cmdStruct.response.get(0).toLowerCase();
        if (response0.startsWith("fail:") || response0.contains("Invalid".toLowerCase()) ||
                response0.contains("No Longer Valid".toLowerCase())){

            return null;
        }

        String ipAddress = ipAddress(deviceString);
        if (ipAddress == null) {

            return null;
        }

        String interfaceName = interfaceName(deviceString);
        if (interfaceName == null) {

            return null;
        }

        String name = null;
        String searchString = "ip:" + ipAddress;

        // Reply lines are lowercased, so the 'ip:' search ignores case. The first line containing
        // both 'ip:<address>' and '<interface>::' supplies the name.
        for (int i=0; i<responseSize; i++) {

            String responseLine = cmdStruct.response.get(i).toLowerCase();
            if (responseLine.contains(searchString)) {

                int nameIndex = responseLine.toLowerCase().indexOf(interfaceName + "::");
                if (nameIndex != -1) {

                    int wsIndex = responseLine.toLowerCase().indexOf(" ", nameIndex);
                    // The name runs from the interface prefix to the next space; e.g. a line
                    // 'tcp::dev1 ip:<address>' gives 'tcp::dev1'. It is returned lowercased.
                    name = responseLine.substring(nameIndex, wsIndex);
                    name = name.trim();
                    return name;
                }
            }
        }

        return name;
    }
}
