package dataSource.concertina;

import Channels.ChannelInfoRecord;

import dataSource.BufferDataStats;
import dataSource.DataStreamView;
import dataSource.PixelPerfectReduction;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import utils.DebugUtil;

/**
 * Controls the cache and generation of concertina data.
 */
public class TimelineConcertina {

    private final Map<ChannelInfoRecord, ChannelConcertinaBucketList> concertinaBucketChannelsList;

    /**
     * Minus one means the first call always counts as a width change.
     */
    private int lastTimelineW = -1;

    public TimelineConcertina() {
        this.concertinaBucketChannelsList = new HashMap<>();
    }

    /**
     * builds a PPR set using provided cache.
     * <ul>
     *     <li>If a cached value is available it will be used.</li>
     *     <li>Otherwise the data will be pulled from the source provided by the stream and cached as it is processed</li>
     * </ul>
     */
    public void doConcertina(ArrayList<ChannelInfoRecord> chanIRList, int timelineW, double zoomLevel, int i, SourceDataBufferList retValSDBL,
                             int pixelStripLength, DataStreamView dataStreamView, int[] validLengths, ArrayList<BufferDataStats> bufferDataStats,
                             long[] diskReadByteCounts, Consumer<Boolean> skippedReadsConsumer) {

        int pStripeLength = pixelStripLength;

        double stripeTotaliser = 0;
        double pStripeTotaliser = 0;

        int diskReads = 0, cacheReads = 0;
        SourceDataBufferList stripe;
        int retValIdx = 0;

        long startMain = System.currentTimeMillis();

        PixelPerfectReduction pixelPerfectReduction = new PixelPerfectReduction();


        // When the width changes, collapsing is skipped for this whole call, so the zoom level
        // used by the lists is not updated.
        boolean hasTimelineWidthChanged = false;
        if (timelineW != lastTimelineW) {
            hasTimelineWidthChanged = true;
            this.lastTimelineW = timelineW;
        }

        //prepare all the cache containers
        for (ChannelInfoRecord cir : chanIRList) {
            ChannelConcertinaBucketList bucketList = this.concertinaBucketChannelsList.get(cir);
            if (bucketList == null) {
                this.concertinaBucketChannelsList.put(cir, new ChannelConcertinaBucketList());
            } else {
                if (!hasTimelineWidthChanged) bucketList.dealWithZoom(timelineW, zoomLevel);
            }
        }


        do {
            //To get the bounds of this pixel stripe we take the first concertinaBucketChannelsList
            ChannelConcertinaBucketList groupFirstBucketList = this.concertinaBucketChannelsList.get(chanIRList.getFirst());
            // If the first channel of the group has no list there is nothing to bound the stripes
            // with, so the call returns without calling skippedReadsConsumer.
            if (groupFirstBucketList == null) return;

            // The first list is also adjusted inside the loop, but it only collapses again if
            // zoomLevel differs from the last level it saw.
            if (!hasTimelineWidthChanged) groupFirstBucketList.dealWithZoom(timelineW, zoomLevel);

            long rangeStart = dataStreamView.getNextRangeStart();

            int rangeCacheIndex = dataStreamView.getRangeCacheIndex(groupFirstBucketList, rangeStart);
            // A cache index greater than the bucket count is treated as a miss, so the data is
            // read from disk.
            if (groupFirstBucketList.numberBuckets() < rangeCacheIndex)
                rangeCacheIndex = -1;//if the cache is too short for the requested sample pretend it doesn't exist

            //If we fetch the block it is important to consume it or the buffers won't return to the queue
            if (rangeCacheIndex == -1) {
                stripe = dataStreamView.getNextBlock(pStripeLength);

                int index = 0;
                // Disk byte counts are added up per buffer position, which assumes
                // diskReadByteCounts is at least as long as the buffer list.
                for (SourceDataBuffer sourceDataBufferDouble : stripe.bufferList) {
                    diskReadByteCounts[index] += sourceDataBufferDouble.getDiskReadByteCount();
                    index++;
                }

                diskReads++;
            } else {
                dataStreamView.skipBy(pStripeLength);
                cacheReads++;
                stripe = null;
            }

            //only build data if we have something to build it with
            if (rangeCacheIndex >= 0 || stripe.getSourceDataBuffer(0).getValidDataElementLen() > 0) {
                for (int channel = 0; channel < chanIRList.size(); channel++) {
                    try {
                        ChannelInfoRecord channelRef = chanIRList.get(channel);
                        if (!this.concertinaBucketChannelsList.containsKey(channelRef)) {
                            this.concertinaBucketChannelsList.put(channelRef, new ChannelConcertinaBucketList());
                        }

                        // A channel uses its cached bucket only if its own list is long enough.
                        // Otherwise it falls back to reduction, which with a null stripe can throw
                        // and end up in the catch below.
                        if (rangeCacheIndex != -1 && this.concertinaBucketChannelsList.get(channelRef).numberBuckets() > rangeCacheIndex) {
                            //use the cached bucket, stopping if the return data elements are full
                            if (retValIdx + 3 > retValSDBL.bufferList.get(channel).getNumberElements()) break;
                            double[] pprStripe = this.concertinaBucketChannelsList.get(channelRef).getBucket(rangeCacheIndex).pprData;

                            PixelPerfectReduction.stripeToBufferListData(retValSDBL.bufferList.get(channel), retValIdx, pprStripe);

                            validLengths[channel] += 4;//4 because all size 4 regardless
                        } else {
                            //build the concertina sample as we process it
                            try {
                                if (stripe != null) {//This will only be null if we are getting from cache
                                    pixelPerfectReduction.initialise(stripe.bufferList.get(channel),
                                            pStripeLength, false, bufferDataStats.get(channel));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                if (retValIdx + 3 > retValSDBL.bufferList.get(channel).getNumberElements())
                                    break;// we have filled up available return data elements
                                double[] pprStripe = pixelPerfectReduction.getNextPPStripe(channelRef.getSampleTime_nS());
                                PixelPerfectReduction.stripeToBufferListData(retValSDBL.bufferList.get(channel), retValIdx, pprStripe);

                                // Only full stripes, whose valid length equals zoomLevel, are
                                // cached. Partial stripes at the end of the data are returned but
                                // not stored.
                                if (stripe != null && stripe.getSourceDataBuffer(0).getValidDataElementLen() == zoomLevel) {
                                    //If we only have a valid full zoom level concertina sample then cache it
                                    this.concertinaBucketChannelsList.get(channelRef)
                                            .addBucket(rangeStart, dataStreamView.getNextRangeStart() - 1, pprStripe);
                                }
                            } catch (ArrayIndexOutOfBoundsException | NullPointerException o) {
                                //Finished getting all the data. Can happen if stripe lengths change.
                            }

                            validLengths[channel] += 4;//4 because all size 4 regardless
                        }
                    } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
                        //Finished getting all the data. Can happen if stripe lengths change.
                    }
                }

                // The output position moves on once for all channels, so the channels stay lined
                // up four values per stripe.
                retValIdx += 4;//4 because all size 4 regardless

                //return if our position in the ret val has caught the timeline width.
                if (retValIdx >= retValSDBL.bufferList.getFirst().getValidDataElementLen()) {
                    // we have filled up available return data elements
                    break;
                }
            }
            // This carries the fractional zoom level forward. With zoomLevel 2.5 starting at 2,
            // the lengths go 2, 3, 2, 3, so on average the stripes follow the zoom level.
            stripeTotaliser += zoomLevel;
            pStripeTotaliser += pStripeLength;
            pStripeLength += (stripeTotaliser - pStripeTotaliser);
            // Stripes are never shorter than 4 samples, which matches the 4 values each sample
            // produces.
            if (pStripeLength < 4)
                pStripeLength = 4;

            // Fetched blocks must go back to the queue, or the buffer pool runs dry.
            if (stripe != null) stripe.returnToQ();

        } while (!dataStreamView.isEndOfData());

        DebugUtil.devDebugMsgln("Disk Reads: " + diskReads + " Cache Reads: " + cacheReads + " Time (ms): " + (System.currentTimeMillis() - startMain));

        // Reports whether any stripe came from the cache rather than from disk.
        skippedReadsConsumer.accept(cacheReads > 0);
    }


}
