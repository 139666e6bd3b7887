/*
 * Holds the parameters of one read request: the channels to read, a record-number range, a
 * requested length and zoom level, stats buffers, a display time window, a reply queue and a
 * shared progress counter. A block can be reused, because each initialise call overwrites every
 * request field. Both overloads return false and leave the block unchanged when the device channel
 * list is empty. One overload requests every device channel. The other resolves group/name pairs
 * to channel records, and falls back to every channel when no pairs are given.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import utils.pairs.StringPair;

public class ReadRequestBlock {
    public ArrayList<ChannelInfoRecord> requestedChannels;
    public long reqStartRecordNumber;
    public long reqEndRecordNumber;
    public int requestLength;
    public double zoomLevel;
    public boolean allowStretchToFill;
    public LinkedBlockingQueue<GroupedSourceDataBufferLists> returnQueue;
    public String requester;
    public BufferDataStats[] bufferDataStats;
    public boolean statsFlag;
    public long calculatedEnd;

    /**
     * Stays -1 until an initialise call succeeds, so -1 here means the block was never filled in.
     */
    public long minDisplayTimeNanos = -1;
    public long maxDisplayTimeNanos = -1;

    /**
     * Held by reference, so getProgressPercentage hands back the same counter the caller passed
     * in, and updates made through it are visible to that caller.
     */
    private AtomicInteger progressPercentage_x100;

    public ReadRequestBlock() {}

    /**
     * The display times arrive as int and widen to long for initialise.
     */
    public ReadRequestBlock(LinkedBlockingQueue<GroupedSourceDataBufferLists> replyQ, int requestLength,
                            double zoomLevel, DeviceChannels deviceChannelsRef,
                            long startRecordNo, long endRecordNo, BufferDataStats[] bufferDataStats,
                            int minDisplayTimeNanos, int maxDisplayTimeNanos, AtomicInteger progressPercentage)
    {
        // The boolean result is dropped. With an empty device channel list, the new block keeps
        // its defaults and requestedChannels stays null.
        initialise(replyQ, requestLength, zoomLevel, deviceChannelsRef, startRecordNo, endRecordNo,
                bufferDataStats, minDisplayTimeNanos, maxDisplayTimeNanos, progressPercentage);
    }

    public boolean initialise(LinkedBlockingQueue<GroupedSourceDataBufferLists> replyQ, int requestLength, double zoomLevel,
                              DeviceChannels deviceChannelsRef, long startRecordNo, long endRecordNo,
                              BufferDataStats[] bufferDataStats, long minDisplayTimeNanos, long maxDisplayTimeNanos,
                              AtomicInteger progressPercentage)
    {
        // The existing channel list is kept when it already holds the same channels, and is
        // replaced by a fresh copy otherwise.
        if (!deviceChannelsRef.isEmpty()) {
            if (requestedChannels == null) {
                requestedChannels = new ArrayList<>(deviceChannelsRef);
            } else {
                if (requestedChannels.size() != deviceChannelsRef.size()) {
                    requestedChannels = new ArrayList<>(deviceChannelsRef);
                } else {
                    // Only membership is compared here, not order. An existing list holding the
                    // same channels in a different order is kept with its old order.
                    if (!requestedChannels.containsAll(deviceChannelsRef)) {
                        // list size is same but list content has changed
                        requestedChannels = new ArrayList<>(deviceChannelsRef);
                    }
                }
            }
            reqStartRecordNumber = startRecordNo;
            reqEndRecordNumber = endRecordNo;
            // Reset on every successful initialise, so a value from an earlier request never
            // carries over.
            calculatedEnd = -1;
            this.requestLength = requestLength;
            this.zoomLevel = zoomLevel;
            returnQueue = replyQ;
            this.bufferDataStats = bufferDataStats;
            statsFlag = false;
            this.minDisplayTimeNanos = minDisplayTimeNanos;
            this.maxDisplayTimeNanos = maxDisplayTimeNanos;
            progressPercentage_x100 = progressPercentage;

            return true;
        }

        return false;
    }

    public boolean initialise(LinkedBlockingQueue<GroupedSourceDataBufferLists> replyQ, int requestLength, double zoomLevel,
                              DeviceChannels deviceChannelsRef, List<StringPair> selectedChannels,
                              long startRecordNo, long endRecordNo, BufferDataStats[] bufferDataStats,
                              long minDisplayTimeNanos, long maxDisplayTimeNanos, AtomicInteger progressPercentage)
    {
        // Checked before the selection test so both overloads refuse an empty device list the same
        // way.
        if (deviceChannelsRef.isEmpty()) {return false;}

        // An empty selection means all device channels.
        if (selectedChannels.isEmpty()) {
            return initialise(replyQ, requestLength, zoomLevel,
                    deviceChannelsRef, startRecordNo, endRecordNo, bufferDataStats, minDisplayTimeNanos,
                    maxDisplayTimeNanos, progressPercentage);
        }

        if (requestedChannels == null) {
            requestedChannels = new ArrayList<>();
        }

        reqStartRecordNumber = startRecordNo;
        reqEndRecordNumber = endRecordNo;
        calculatedEnd = -1;

        this.requestLength = requestLength;
        this.zoomLevel = zoomLevel;
        returnQueue = replyQ;
        this.bufferDataStats = bufferDataStats;
        statsFlag = false;
        this.minDisplayTimeNanos = minDisplayTimeNanos;
        this.maxDisplayTimeNanos = maxDisplayTimeNanos;
        progressPercentage_x100 = progressPercentage;

        // The existing list object is cleared and refilled rather than replaced, so any other
        // holder of requestedChannels sees the new contents.
        requestedChannels.clear();

        // One record is added per pair, in selection order, so a pair that repeats is added twice.
        for (StringPair selectedChannel : selectedChannels) {
            String groupName = selectedChannel.getKey();
            String channelName = selectedChannel.getValue();

            ChannelInfoRecord selectedCIR = deviceChannelsRef.getByGroupAndName(groupName, channelName);

            requestedChannels.add(selectedCIR);
        }

        return true;
    }

    public AtomicInteger getProgressPercentage() {return progressPercentage_x100;}
}
