package dataSource;

import Channels.ChannelInfoRecord;

import commands.CmdStruct;

import deviceControl.DeviceInfoBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Provides access to a source of data to stream, or to command functionality.
 * The various data retrieval type commands will always need access to a source of data.
 * The base implementation returns no data; subclasses provide the actual behaviour.
 */
public class Source implements cmdPatternIf {

    // this is only available from live connections, not when accessing archived file
    protected boolean isLiveMode = false;
    protected boolean  isLiveConnection = false;

    /**
     * The base class ignores the mode switch and leaves isLiveMode unchanged; subclasses decide
     * what live mode means.
     */
    public void setLiveMode() {
    }

    public void setArchiveMode() {
    }

    public void shutdown() {}

    public StreamHeader_V2 streamHeader = null;

    // the common stream data source channels
    private DeviceChannels sourceDeviceChannels = new DeviceChannels();

    private StreamRecordModes streamRecordMode;

    protected DeviceInfoBase deviceDetails;

    /**
     * Defaults to a no-op so callers can notify file creation without a null check.
     */
    protected Consumer<Integer> fileCreatedIncrementConsumer = (integer) -> {};

    public Source(DeviceChannels deviceChannels) {

        if (deviceChannels == null) {
            // Null channels leave the default empty channel set in place rather than replacing it.
            return;
        }

        // The field is initialised at declaration, so this check is always false: the source keeps
        // its own channel set and the supplied channels are not installed.
        if (getDeviceChannels() == null)
            setDeviceChannels(deviceChannels);
    }

    /**
     * Requires streamHeader to be set first; it is null by default and this throws if called
     * before a header is loaded.
     */
    public void initFromHeader() {

        // rebuild the device channels from the header
        // firstly clear the existing list
        getDeviceChannels().clear();

        // now rebuild from the record header
        for (ChannelInfoRecord ci : streamHeader.getAllDetailsList())
            getDeviceChannels().addInfoRecord(ci);
    }

    /**
     * Starts data retrieval from a data source, such as a device or file
     * @param deviceChannels list of active channels to acquire
     * @throws IOException when errors occur connecting to the device, or creating file
     */
    public boolean startDataSource(ArrayList<ChannelInfoRecord> deviceChannels) throws IOException {
        // The base source has no data to start, so it reports failure; callers must treat false as
        // "not started".
        return false;
    }

    /**
     * Starts data retrieval from a data source, such as a device or file, when recording to file
     * @param recordingPath path where the recording is made
     * @param recordingName name of the recording
     * @param deviceChannels list of available device channels
     * @param fileCreatedIncrementConsumer Consumer to notify number of files created
     * @throws IOException when errors occur connecting to the device, or creating file
     */
    public boolean startDataSource(String recordingPath, String recordingName, ArrayList<ChannelInfoRecord> deviceChannels,
                                   Consumer<Integer> fileCreatedIncrementConsumer) throws IOException {
        return false;
    }

    /**
     * Starts data retrieval from a data source, such as a device or file, when recording to file
     * @param recordingPath path where the recording is made
     * @param recordingName name of the recording
     * @param deviceChannels list of channel groups, each containing a list of device channels
     * @param deviceDetails details of the device
     * @param fileCreatedIncrementConsumer Consumer to notify number of files created
     * @throws IOException when errors occur connecting to the device, or creating file
     */
    public boolean startDataSource(String recordingPath, String recordingName,
                                   ArrayList<StreamHeaderBaseData.ChannelGroup> deviceChannels,
                                   DeviceInfoBase deviceDetails,
                                   Consumer<Integer> fileCreatedIncrementConsumer) throws IOException {
        return false;
    }

    public boolean stopDataSource() {
        return false;
    }

    // retrieve samples from the source into the supplied data arrays
    public SourceControlBlock getMostRecent(ArrayList<double[]> dataArrays) {return null;}

    public SourceControlBlock getMostRecentSince(ArrayList<double[]> dataArrays, SourceControlBlock scb) {return null;}

    public SourceControlBlock getLeastRecent(ArrayList<double[]> dataArrays) {return null;}

    /**
     * The step argument is passed through to subclasses; the base class ignores it and returns
     * null.
     */
    public SourceControlBlock getNext(ArrayList<double[]> dataArrays, SourceControlBlock scb, long step) {return null;}


    /**
     * Returns null rather than an empty list in the base class.
     */
    public List<String> queryQisStream() {
        // queries the entire data range from a source and returns the strings that represent that range
        return null;
    }

    public List<String> getRecStream() {

        return null;
    }

    public boolean cmdStartStream() {
        return false;
    }

    public boolean cmdStopStream() {
        return false;
    }

    public boolean cmdTerminateStream() {

        return false;
    }

    public CmdStruct cmdQueryStream() {
        return null;
    }

    public CmdStruct cmdReadStreamHeader() {
        return null;
    }

    public CmdStruct cmdReadStreamData() {
        return null;
    }

    public String  cmdGetAveraging() {
        return null;
    }

    public String  cmdSetAveraging(String avg) {
        return null;
    }

    /**
     * Command methods return null here to mean "not supported by this source"; subclasses override
     * the ones their device accepts.
     */
    @Override
    public String cmdGetRecTriggerMode() {
        return null;
    }

    public String cmdSetRecTriggerMode(String mode) {
        return null;
    }

    public String cmdGetChannelRecordEnable(String channel) {
        return null;
    }

    public String cmdSetChannelRecordEnable(String channel, String option) {
        return null;
    }

    @Override
    public String cmdPatternAdd(String name, String pattern) {
        return null;
    }

    @Override
    public String cmdPatternDelete(String name, String index) {
        return null;
    }

    @Override
    public String cmdPatternClear(String name) {
        return null;
    }

    @Override
    public String[] cmdPatternDump(String name) {
        return null;
    }

    @Override
    public String cmdRunPattern(String option) {
        return null;
    }

    @Override
    public String cmdStopPattern() {
        return null;
    }

    @Override
    public String cmdGetRunPattern() {
        return null;
    }

    @Override
    public String cmdGetPatTriggerExt() {
        return null;
    }

    @Override
    public String cmdSetPatTriggerExt(boolean On) {
        return null;
    }

    @Override
    public String cmdGetPatTriggerExtType() {
        return null;
    }

    @Override
    public String cmdSetPatTriggerExtType(boolean edge) {
        return null;
    }

    @Override
    public String cmdGetPatRepeatCount() {
        return null;
    }

    @Override
    public String cmdSetPatRepeatCount(int count) {
        return null;
    }

    public String cmdSetConfRunTrigMode(String mode) {
        return null;
    }

    public String cmdGetConfRunTrigMode() {
        return null;
    }

    public String cmdSetConfOutMode(String mode) {
        return null;
    }

    public String cmdGetConfOutMode() {
        return null;
    }

    public String cmdSetRunPower(String state) {
        return null;
    }

    public String cmdGetRunPower() {
        return null;
    }

    public String cmdSetConfOutLimit(String channel, String limit) {
        return null;
    }

    public String cmdGetConfOutLimit(String channel) {
        return null;
    }

    public String cmdSetSignalVoltage(String channel, String voltage) {
        return null;
    }

    public String cmdGetSignalVoltage(String channel) {
        return null;
    }

    public StreamRecordModes getStreamRecordMode() {
        return streamRecordMode;
    }

    public void setStreamRecordMode(StreamRecordModes streamRecordMode) {
        this.streamRecordMode = streamRecordMode;
    }

    public String cmdSetStreamResample(String resample) {
        return null;
    }

    public String cmdGetStreamResample() {
        return null;
    }

    public String cmdSetConfOutPortPull(String port, String mode) {
        return null;
    }

    public String cmdGetConfPortPull(String port) {
        return null;
    }

    public String cmdSetTrigOutMode(String mode) {
        return null;
    }

    public String cmdGetTrigOutMode() {
        return null;
    }

    public String cmdSetTrigOutThresholdCurrent(String name, String value) {
        return null;
    }

    public String cmdGetTrigOutThresholdCurrent(String name) {
        return null;
    }

    public String cmdSetTrigOutThresholdPower(String name, String value) {
        return null;
    }

    public String cmdGetTrigOutThresholdPower(String name) {
        return null;
    }

    public String cmdSetStreamModePower(String param) {
        return null;
    }

    public String cmdGetStreamModePower() {
        return null;
    }

    public String cmdGetRecTriggerType() {
        return null;
    }

    public String cmdSetRecTriggerType(String type) {
        return null;
    }

    public String cmdSetBitCount() {
        return null;
    }

    public String cmdGetRunInt() {
        return null;
    }

    public String cmdSetFaultReset() {
        return null;
    }

    public String cmdGetTest() {
        return null;
    }

    public String[] cmdGetIDN() {
        return null;
    }

    /**
     * @return device details, from connected device, or a virtual device instantiated from an archive file
     */
    public DeviceInfoBase getDeviceDetails() {
        return deviceDetails;
    }

    protected void setDeviceDetails(DeviceInfoBase deviceDetails) {
        this.deviceDetails = deviceDetails;
    }


    /** Returns all of the device channels currently connected to the source object.
     *  This will either be a virtual device read from file, or a live device.
     */
    public DeviceChannels getDeviceChannels() {
        return sourceDeviceChannels;
    }

    /**
     * Clears the current channel set before replacing it, so a caller still holding the old
     * instance sees it emptied; a null argument leaves the same instance, now empty.
     */
    public void setDeviceChannels(DeviceChannels deviceChannels) {
        sourceDeviceChannels.clear();
        if (deviceChannels != null)
            sourceDeviceChannels = deviceChannels;
    }

    /**
     * Returns false in the base class, meaning the header was not saved.
     */
    public boolean saveHeaderFromCmd(List<String> header) {
        return false;
    }
}
