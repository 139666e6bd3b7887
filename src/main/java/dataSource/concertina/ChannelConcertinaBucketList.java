/*
 * Keeps one channel's cache of concertina buckets, each holding four values (first, min, max,
 * last) for a sample range, and shrinks that cache when the zoom level changes. dealWithZoom
 * stores the first zoom level it sees. On a later change it calls collapseConcertinaCache, which
 * runs collapseConCacheChannel once per doubling of the stored level until it reaches the new
 * level. Each pass merges adjacent pairs of buckets.
 */
package dataSource.concertina;

import java.util.ArrayList;
import java.util.List;

public class ChannelConcertinaBucketList {

    private final List<ConcertinaBucket> channelConcertinaBuckets;

    private final List<ConcertinaBucket> tmpList;

    /**
     * -1 means no zoom level has been recorded yet, so the first dealWithZoom call only stores the
     * level.
     */
    private double lastConcertinaZoom = -1;

    /**
     * A container for concertina buckets of a single signal (Channel)
     */
    public ChannelConcertinaBucketList() {
        this.channelConcertinaBuckets = new ArrayList<>(2000);
        this.tmpList = new ArrayList<>(2000);
    }

    public int numberBuckets() {
        return channelConcertinaBuckets.size();
    }

    public ConcertinaBucket getBucket(int bucketIndex) {
        return channelConcertinaBuckets.get(bucketIndex);
    }


    public void addBucket(long rangeStart, long rangeEnd, double[] pprStripe) {
        channelConcertinaBuckets.add(new ConcertinaBucket(rangeStart, rangeEnd, pprStripe));
    }

    protected void dealWithZoom(int timelineW, double reqZoomLevel) {
        if (this.lastConcertinaZoom == -1) lastConcertinaZoom = reqZoomLevel;
        else if (this.lastConcertinaZoom != reqZoomLevel) {
            collapseConcertinaCache(this.lastConcertinaZoom, reqZoomLevel);
            this.lastConcertinaZoom = reqZoomLevel;
        }
    }

    /**
     * Combines samples in the Concertina Cache.
     * <p>
     * This only supports combining existing concertina samples two at a time, doubling the zoom level
     * per pass until the new zoom level is reached.
     */
    private void collapseConcertinaCache(double lastZoomLevel, double newZoomLevel) {

        if (lastZoomLevel >= newZoomLevel) {
            return;
        }
        // Example: going from 4 to 10 runs two passes (4→8, then 8→16), so 1000 buckets become 500
        // and then 250.
        while (lastZoomLevel < newZoomLevel) {
            collapseConCacheChannel();
            lastZoomLevel *= 2;
        }
    }

    private void collapseConCacheChannel() {
        tmpList.clear();
        // Steps through index pairs (0,1), (2,3) and so on, keeping the even bucket as the merged
        // one.
        for (int i = 0; i < channelConcertinaBuckets.size() - 1; i += 2) {
            ConcertinaBucket cb1 = channelConcertinaBuckets.get(i);
            ConcertinaBucket cb2 = channelConcertinaBuckets.get(i + 1);

            // cb1 is added before it is changed; because it is the same object, tmpList holds the
            // merged result, and its first value at index 0 stays as it was.
            tmpList.add(cb1);

            cb1.rangeEnd = cb2.rangeEnd;
            cb1.pprData[1] = Math.min(cb1.pprData[1], cb2.pprData[1]);
            cb1.pprData[2] = Math.max(cb1.pprData[2], cb2.pprData[2]);
            cb1.pprData[3] = cb2.pprData[3];
        }
        channelConcertinaBuckets.clear();
        channelConcertinaBuckets.addAll(tmpList);
    }

}
