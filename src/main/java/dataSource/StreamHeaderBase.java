/*
 * Holds the header details of a recorded or live stream. Scalar settings and the channel group
 * list live in the shared StreamHeaderBaseData `data`, and most accessors read or write it.
 * StreamDataGroup_V2 records are kept separately in `dataGroups`. Channel detail lists are built
 * from each group's device-enabled list, but the nanosecond sample period is read from the full
 * list. initFromDataGroups acts only on groups already added through addDataGroup: it takes the
 * device period from the first group, then passes the whole list on to `data`.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;
import java.util.List;

public class StreamHeaderBase {
    protected static final String MULTI_RATE = "Multi Rate";
    protected static final String SINGLE_RATE = "Single Rate";
    protected int sortedGroupId = 0;                                    // The group number that channels
                                                                        // are being assigned to
    public StreamHeaderBaseData data = new StreamHeaderBaseData();

    private ArrayList<StreamDataGroup_V2> dataGroups = new ArrayList<StreamDataGroup_V2>();
    public List<String> origHeader = new ArrayList<>();
    public boolean isValid = false;                                      // set to false when no data held
    public List<String> indexFileNames = new ArrayList<>();

    public void addDataGroup(StreamDataGroup_V2 dataGroup) {
        getDataGroups().add(dataGroup);
    }

    protected void setSamplePeriod_uS(int samplePeriod) {
        data.samplePeriodInt = samplePeriod;
    }

    public int getSamplePeriod_uS() {
        return (int) data.samplePeriodInt;
    }

    public long getSamplePeriod_nS() {
        // Reads only the first channel of the first group, so it throws IndexOutOfBoundsException
        // when there are no groups or that group's full list is empty.
        return data.channelGroupList.get(0).getDetailsFullList().get(0).getSampleTime_nS();
    }

    public int getSamplePeriod_mS() {
        // Integer division truncates, e.g. 1,500,000 nS gives 1 mS, and any period below 1,000,000
        // nS gives 0.
        return (int) (getSamplePeriod_nS() / 1000000);
    }

    public int getVersion() {
        return data.version;
    }

    public void setVersion(int version) {
        data.version = version;
    }

    public int getAverage() {
        return data.average;
    }

    public void setAverage(int average) {
        data.average = average;
    }

    public int getLegacyChannels() {
        return data.channels;
    }

    public void setLegacyChannels(int channels) {
        data.channels = channels;
    }

    public boolean isMultiRate() {
        return data.isMultiRate();
    }

    public ArrayList<StreamDataGroup_V2> getDataGroups() {
        return dataGroups;
    }

    private void setDataGroups(ArrayList<StreamDataGroup_V2> dataGroups) {
        this.dataGroups = dataGroups;
    }

    public int getChannelGroupCount() {
        return data.channelGroupList.size();
    }

    public ArrayList<ChannelInfoRecord> getDetailsList(int groupId) {
        // `groupId` is a position in the channel group list, not a ChannelGroup.groupId value.
        return data.channelGroupList.get(groupId).getDetailsDeviceEnabledList();
    }

    public ArrayList<ChannelInfoRecord> getDetailsList() {
        return getDetailsList(0);
    }

    public ArrayList<ChannelInfoRecord> getAllDetailsList() {
        ArrayList<ChannelInfoRecord> retVal = new ArrayList<>();

        for (int i = 0; i < data.channelGroupList.size(); i++) {
            // Channels are appended group by group, in list order.
            retVal.addAll(data.channelGroupList.get(i).getDetailsDeviceEnabledList());
        }

        return retVal;
    }

    public ArrayList<StreamHeaderBaseData.ChannelGroup> getGroupList() {
        return data.channelGroupList;
    }

    /**
     * @return the highest device group Id
     *
     */
    public int getHighestDeviceGroupId() {
        // Starting at 0 means an empty list, or one with only sparse groups, returns 0, and
        // negative Ids are never returned.
        int retVal = 0;
        ArrayList<StreamHeaderBaseData.ChannelGroup> gList = getGroupList();

        for (StreamHeaderBaseData.ChannelGroup g: gList) {
            if (!g.isSparseGroup()) {
                if (g.groupId > retVal) {
                    retVal = g.groupId;
                }
            }
        }
        return retVal;
    }

    public ArrayList<StreamHeaderBaseData.ChannelGroup> deviceGroupList() {
        // A new list is returned, so adding or removing entries leaves `data` unchanged, though
        // the group objects themselves are shared.
        ArrayList<StreamHeaderBaseData.ChannelGroup> deviceGroupList = new ArrayList<>();

        for (StreamHeaderBaseData.ChannelGroup channelGroup: data.channelGroupList) {
            if (!channelGroup.isSparseGroup()){
                deviceGroupList.add(channelGroup);
            }
        }

        return deviceGroupList;
    }

    public String getDevicePeriod() {
        return data.getDevicePeriod();
    }

    public String getMainPeriod() {
        return data.getMainPeriod();
    }

    /**
     * Creates initial content for legacy and multi-rate headers, ready to be populated from file or UI stream.
     */
    protected void initialiseHeader() {
        data.initialise();
    }

    /**
     * Builds the main data from the dataGroups
     */
    protected void initFromDataGroups() {
        // Without this guard getFirst would throw NoSuchElementException. With it, `data` is left
        // untouched when no groups have been added.
        if (getDataGroups().isEmpty())
            return;

        StreamDataGroup_V2 firstDataGroup = getDataGroups().getFirst();

        // initialise the device period
        data.setDevicePeriod((int) firstDataGroup.samplePeriod);

        data.initFromDataGroups(getDataGroups());
    }
}
