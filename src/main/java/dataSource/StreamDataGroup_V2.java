package dataSource;

import Channels.ChannelInfoRecord;

import java.util.List;

/**
 * Records the sample period of a record group, and the details of each of the channels contained within the group.
 */
public class StreamDataGroup_V2 {

    /** Sample period of the group
     */
    public long samplePeriod;
    /** All of the header details associated with the group
     */
    public List<ChannelInfoRecord> detailsList;

   /** Creates a Group Header
    *
    * @param samplePeriod sample period of the group
    *
    * @param detailsList List of channels enabled into the group.
    */
    public StreamDataGroup_V2(long samplePeriod, List<ChannelInfoRecord> detailsList) {
        this.samplePeriod = samplePeriod;
        this.detailsList = detailsList;
    }

    public long getSamplePeriod() {
        return samplePeriod;
    }

    public List<ChannelInfoRecord> getDetailsList() {
        return detailsList;
    }
}
