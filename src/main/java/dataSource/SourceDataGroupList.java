package dataSource;

import Channels.ChannelInfoRecord;

import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Creates and allows manipulation of a group of mixed sample-rate source data buffers.
 *
 */
public class SourceDataGroupList {

    private final SourceDataBufferList[] outerGroupBufferList;
    private final int groupCount;
    private final ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList;
    private final Map<Integer, StreamHeaderBaseData.ChannelGroup> channelGroups;

    /**
     * Creates one buffer list for each channel group.
     *
     * @param channelGroupList the list of channel groups that will be used in conjunction.
     * @param startRecordNum the number of the first record that will be represented in this bank of buffers
     * @param groupStripes the number of elements to create for each group's buffers
     */
    public SourceDataGroupList(ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList,
                               long startRecordNum, int[] groupStripes) {
        this.channelGroupList = channelGroupList;
        groupCount = channelGroupList.size();
        outerGroupBufferList = new SourceDataBufferList[groupCount];
        // Maps the device group Id to its group, because incoming records carry the device Id
        // rather than the list position.
        channelGroups = new HashMap<>();

        for (StreamHeaderBaseData.ChannelGroup channelGroup: channelGroupList) {
            channelGroups.put(channelGroup.groupId, channelGroup);
        }

        // Arrays are indexed by list position, so groupStripes must have at least as many entries
        // as channelGroupList.
        for (int i = 0; i < outerGroupBufferList.length; i++) {
            outerGroupBufferList[i] = new SourceDataBufferList(channelGroupList.get(i).getDetailsDeviceEnabledList(),
                    startRecordNum, groupStripes[i]);
        }
    }

    /**
     * Transfers all of the values contained in a byte stream into this group buffer
     * @param bb the ByteBuffer to copy from
     * @param deviceGroupId the group Id of the group, all values in ByteBuffer are presumed to be same Id;
     * -1 means each record in the buffer carries its own group Id
     * @param groupIdLimit group Ids at or above this value are skipped
     */
    public void copyFromByteBuffer(ByteBuffer bb, int deviceGroupId, int groupIdLimit) {

        // One write position per group, because groups at different sample rates fill their
        // buffers at different speeds.
        int[] bufferListIndx = new int[groupCount];       // keep track of element position in each buffer list
        boolean getGroupFromBuffer = false;

        if (deviceGroupId == -1)
            getGroupFromBuffer = true;

        while (bb.hasRemaining()) {

            // if the Buffer has its own inbuilt device Id, use that to allocate each element of the stream to its correct record
            if (getGroupFromBuffer)
                deviceGroupId = bb.getShort();

            // the shutdown signal has a group Id of -1
            if (deviceGroupId == -1) {
                return;
            }

            // unexpected deviceGroupId as coming from data stream?
            if (deviceGroupId < -1) {
                return;
            }

            // Ids at or above the limit are not copied; their payload is stepped over so the
            // buffer stays aligned on the next record.
            if (deviceGroupId < groupIdLimit) {
                // Assumes every Id below the limit is in the map; an unknown Id gives a null group
                // and throws here.
                StreamHeaderBaseData.ChannelGroup channelGroup = channelGroups.get(deviceGroupId);
                ArrayList<ChannelInfoRecord> cirDetailsList = channelGroup.getDetailsDeviceEnabledList();

                // get the sorted position of this group
                int sortedGroupId = cirDetailsList.getFirst().getSortedGroupId();
                int noElements = cirDetailsList.size();

                for (int elementIdx = 0; elementIdx < noElements; elementIdx++) {
                    double value;

                    ChannelInfoRecord cir = cirDetailsList.get(elementIdx);
                    boolean isDigital = cir.getScalableUnits().isTypeDigital;
                    // Digital channels take one byte per sample and analogue channels take four,
                    // so the channel type decides how far the buffer advances.
                    if (isDigital) {
                        byte b = bb.get();
                        value = b;

                        // -128 marks a missing digital sample
                        if (b == Byte.MIN_VALUE) {
                            value = ChannelInfoRecord.NoValueAvailable;
                        }
                    } else {
                        // Fewer than four bytes left cannot hold an analogue sample; one stray
                        // byte is dropped and the element is skipped without being stored.
                        if ((bb.limit() - bb.position() < 4)) {
                            // catches case where there is one byte empty
                            if (bb.hasRemaining())
                                bb.get();
                            continue;
                        }

                        int i = bb.getInt();
                        value = i;
                        // Integer.MIN_VALUE marks a missing analogue sample
                        if (i == Integer.MIN_VALUE) {
                            value = ChannelInfoRecord.NoValueAvailable;
                        }
                    }
                    // The latest value is committed to the channel record before the buffer check,
                    // so it updates even when the copy then stops.
                    cir.setMostRecentNewValue(value);           // copy data into ChannelInfoRecord object
                    cir.commitMostRecentValue();
                    SourceDataBuffer sdb = outerGroupBufferList[sortedGroupId].getSourceDataBuffer(elementIdx);     // get the source buffer

                    // exit on any hardware reset
                    if (!sdb.hasData()) {
                        return;
                    }
                    sdb.setValue(bufferListIndx[sortedGroupId], value);     // copy the value into the buffer
                }
                // Advances once per complete record, after all elements of the group have been
                // written.
                bufferListIndx[sortedGroupId]++;
            } else {
                StreamHeaderBaseData.ChannelGroup skippedGroup = channelGroups.get(deviceGroupId);
                if (!getGroupFromBuffer || skippedGroup == null) {
                    return;
                }
                for (ChannelInfoRecord cir : skippedGroup.getDetailsDeviceEnabledList()) {
                    int size = cir.getScalableUnits().isTypeDigital ? 1 : 4;
                    bb.position(Math.min(bb.limit(), bb.position() + size));
                }
            }
        }
    }


    private StreamHeaderBaseData.ChannelGroup getChannelGroupByDeviceGroupId(int deviceGroupId) {
        for (StreamHeaderBaseData.ChannelGroup channelGroup: channelGroupList) {
            if (channelGroup.groupId == deviceGroupId) {
                return channelGroup;
            }
        }
        return null;
    }

    /**
     * Returns an empty source buffer which is used to shut down any remaining listeners.
     *
     * @return new shutdown buffer
     */
    public static SourceDataGroupList newShutdownBuffer(ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList) {
        // Only the size of the group list is used; the shutdown list is built from an empty list,
        // so it holds no buffers.
        int groupCountLocal = channelGroupList.size();
        int[] groupStripes = new int[groupCountLocal];
        // Record number -1 marks this as a non-data buffer.
        return new SourceDataGroupList(new ArrayList<StreamHeaderBaseData.ChannelGroup>(), -1, groupStripes);
    }

    /**
     * Identifies whether the SourceDataGroupList acts as a shutdown signaller.
     * @return true if SourceDataGroupList holds no buffer lists
     */
    public boolean isShutdownList() {
        // A list with no buffers is the shutdown marker, so a real list built from an empty group
        // list would also count as shutdown.
        return (outerGroupBufferList.length == 0);
    }

    public SourceDataBufferList[] getOuterGroupBufferList() {
        return outerGroupBufferList;
    }

    public ArrayList<StreamHeaderBaseData.ChannelGroup> getChannelGroupList() {
        return channelGroupList;
    }
}
