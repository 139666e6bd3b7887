package dataSource;

import Channels.ChannelInfoRecord;

import FileIO.IndexListRangeRecord;
import FileIO.StreamFileSet;

import FileIndex.InternalIndexRecord;
import FileIndex.StreamFileIndex;

import com.elsano.qc.utils.Utilities;

import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.DebugUtil;
import utils.stats.CacheChartValues;
import utils.stats.CacheConfig;
import utils.stats.CacheStats;
import utils.stats.CacheTimelineValues;

public class ReadGroupData {



    private static final Logger LOGGER = LoggerFactory.getLogger(ReadGroupData.class);

    private FileSource fileSource;			//pointer to the storage for the live and file range vars

    private StreamFileSet[] inList;
    private boolean isInitialTimelineRead;

    /**
     * The first timeline read is flagged so the cache-load check can run once; any failing check
     * clears the flag for good.
     */
    public ReadGroupData(FileSource fileSource)
    {
        this.fileSource = fileSource;
        isInitialTimelineRead = true;
    }

    //start of timeline caching logic
    public boolean isTimelineCacheInitialLoad(String viewOwner, long startRecNo, long endRecNo) {

        // cache initial loading logic
        if (!isInitialTimelineRead) {
            return false;
        }

        // check cache initial loading configuration
        boolean isStatsCaching = CacheConfig.isStatsCaching();
        if (!isStatsCaching) {
            isInitialTimelineRead = false;
            return false;
        }

        // check cache display configuration
        boolean isDisplayCaching = CacheConfig.isDisplayCaching();
        if (!isDisplayCaching) {
            isInitialTimelineRead = false;
            return false;
        }

        // check cache enabled
        if (!(CacheStats.getInstance().isEnabled())) {
            isInitialTimelineRead = false;
            return false;
        }

        // check show timeline file
        if (!(CacheStats.getInstance().isTimelineFile())) {
            isInitialTimelineRead = false;
            return false;
        }


        // check on large dataset range
        CacheConfig cacheConfig = new CacheConfig(); // load configuration
        // The record range is inclusive, so 0..99 counts as 100 records.
        if (endRecNo - startRecNo + 1 < cacheConfig.getLargeDatasetRecRange()) {
            isInitialTimelineRead = false;
            return false;
        }

        // check cache initialised
        if (CacheStats.getInstance().isInitialised()) {
            isInitialTimelineRead = false;
            return false;
        }

        return true;
    }

    /**
     * Stateless form of the same check, given a record count directly; it never changes the
     * instance flag.
     */
    public static boolean isTimelineCacheInitialLoad(long numberRecords) {

        // cache initial loading logic
        // check cache initial loading configuration
        boolean isStatsCaching = CacheConfig.isStatsCaching();
        if (!isStatsCaching) {
            return false;
        }

        // check cache display configuration
        boolean isDisplayCaching = CacheConfig.isDisplayCaching();
        if (!isDisplayCaching) {
            return false;
        }

        // check cache enabled
        if (!(CacheStats.getInstance().isEnabled())) {
            return false;
        }

        // check show timeline file
        if (!(CacheStats.getInstance().isTimelineFile())) {
            return false;
        }


        // check on large dataset range
        CacheConfig cacheConfig = new CacheConfig(); // load configuration
        if (numberRecords < cacheConfig.getLargeDatasetRecRange()) {
            return false;
        }

        // check cache initialised
        if (CacheStats.getInstance().isInitialised()) {
            return false;
        }

        return true;
    }

    /**
     * A null owner counts as the timeline. Unlike the initial-load check, this one requires the
     * cache to be built already.
     */
    public boolean isTimelineCache(String viewOwner, long startRecNo, long endRecNo) {

        if (!(viewOwner == null || viewOwner.equals("Timeline"))) {
            return false;
        }

        // check cache initial loading configuration
        boolean isStatsCaching = CacheConfig.isStatsCaching();
        if (!isStatsCaching) {
            return false;
        }

        // check cache display configuration
        boolean isDisplayCaching = CacheConfig.isDisplayCaching();
        if (!isDisplayCaching) {
            return false;
        }

        // check cache enabled
        if (!(CacheStats.getInstance().isEnabled())) {
            return false;
        }

        // check cache initialised
        if (!(CacheStats.getInstance().isInitialised())) {
            return false;
        }

        // check on large dataset range
        CacheConfig cacheConfig = new CacheConfig(); // load configuration
        if (endRecNo - startRecNo + 1 < cacheConfig.getLargeDatasetRecRange()) {
            return false;
        }

        return true;
    }

    public boolean isChartCache(String viewOwner, long startRecNo, long endRecNo,
        FileSource.ChannelGroupData channelGroupData, int groupId, int requestLength) {

        // A null owner counts as the main chart.
        if (!(viewOwner == null || viewOwner.equals("MainChart"))) {
            return false;
        }

        // check cache initial loading configuration
        boolean isStatsCaching = CacheConfig.isStatsCaching();
        if (!isStatsCaching) {
            return false;
        }

        // check cache display configuration
        boolean isDisplayCaching = CacheConfig.isDisplayCaching();
        if (!isDisplayCaching) {
            return false;
        }

        // check cache enabled
        if (!(CacheStats.getInstance().isEnabled())) {
            return false;
        }

        // check cache initialised
        if (!(CacheStats.getInstance().isInitialised())) {
            return false;
        }


        // check large dataset
        StreamFileIndex streamFileIndexLocal = fileSource.streamFileIndexLocal(channelGroupData,groupId);
        long totalNumRecords = streamFileIndexLocal.getNoRecords();
        int timelineNumBins = CacheStats.getInstance().numberTimelineBins();
        CacheConfig cacheConfig = new CacheConfig(); // load configuration
        int transitionRecNoRange = cacheConfig.getLargeDatasetRecRange();
        int screenWidth = requestLength;
        long chartRecNoRange = endRecNo - startRecNo + 1;
        // single routine used to implement decision on using Display Level (Chart) Cache
        boolean useTimelineCache = useTimelineCache(totalNumRecords, timelineNumBins,
        transitionRecNoRange, screenWidth, chartRecNoRange);

        return useTimelineCache;
    }

    // single routine implements decision on using Display Level (Chart) Cache
    private boolean useTimelineCache(long totalNumRecords, int timelineNumBins,
                                    int transitionRecNoRange, int screenWidth, long chartRecNoRange) {


        if (chartRecNoRange < transitionRecNoRange) {
            return false;
        }

        // Records per timeline bin, truncated. It becomes zero when there are more bins than
        // records, and the division on the next line would then throw ArithmeticException.
        int binToNumRecords = (int)(totalNumRecords/timelineNumBins);
        int requestedNumBins = (int)(chartRecNoRange/binToNumRecords);
        // The cache is used only when the chart range spans at least one cached bin per screen
        // column, e.g. 1,000,000 records over 1000 bins is 1000 per bin, so a 500,000-record chart
        // gives 500 bins and passes only for a screen up to 500 wide.
        if (requestedNumBins < screenWidth) {
            return false;
        }

        return true;
    }

    public SourceDataBufferList readGroupData(String viewOwner, ReadRequestBlock rrb, String requester, FileSource.ChannelGroupData channelGroupData, int groupId) {

        StreamFileIndex streamFileIndexLocal = fileSource.streamFileIndexLocal(channelGroupData,groupId);
        int reqLen = rrb.requestLength;
        long reqStart = rrb.reqStartRecordNumber;
        long reqEnd = rrb.reqEndRecordNumber;
        double reqZoomLevel = rrb.zoomLevel;
        long minDisplayTimeNanos = rrb.minDisplayTimeNanos;
        long maxDisplayTimeNanos = rrb.maxDisplayTimeNanos;

        SourceDataBufferList retValSDBL = null;

        try{

            //first deal with fully zoomed-out content (ie whole file)
            if(reqZoomLevel == -1){

                //calc the appropriate zoom level based on the total records and number of screen-dots.
                double nRecords = streamFileIndexLocal.getNoRecords();
                // For a whole-file view the zoom is the next power of two at or above records per
                // pixel plus one, e.g. 10,000 records over 1000 pixels gives log2(11) -> 4, so
                // zoom 16.
                reqZoomLevel = Math.pow(2, Math.ceil(Utilities.log2((nRecords / reqLen) + 1)));
                reqStart = 0;
                if(reqEnd == -1) {
                    reqEnd = streamFileIndexLocal.getLastIndexRecord().fileIndexRecord.getLastRecNo();
                }
            }

            //correct end-rec for zoom level

            long recordsToRead = (long)((reqLen * reqZoomLevel) + 0.5);

            int pixelStripLength = 1;
            if(reqZoomLevel > 4) {
                pixelStripLength = (int)reqZoomLevel;		//any stripelength returned will be aggregated
            }

            //correct from-rec for zoom level - round down
            long start = reqStart;
            if(start >= 0){
                if(reqZoomLevel > 1){
                    // Aligns the start down to a zoom boundary so each pixel stripe covers the
                    // same records on every redraw, e.g. start 1003 at zoom 16 becomes 992.
                    long remainder = start % (int)reqZoomLevel;		//get remainder after area divided by zoom - ie distance past crop boundary
                    start -= remainder;
                    if(start < 0) start = 0;
                    //pad-up the req len to a zoom level basis
                    remainder = recordsToRead % (int)reqZoomLevel;
                    // Adds the remainder to the read length, which does not round it up to a whole
                    // multiple of the zoom.
                    recordsToRead += (int)remainder;
                }
            }

            IndexListRangeRecord rangeList = fileSource.rangeList(channelGroupData,groupId, start, reqEnd, recordsToRead, pixelStripLength);

            //get the range (known to be less than the requested range)
            long datasetFinalRecNo = rangeList.getDatasetFinalRecNo();
            long datasetStartRecNo = rangeList.getDatasetStartRecNo();

            if(rangeList.size() > 0){

                ReadSolution solution = null;
                try{
                    solution = new ReadSolution(rangeList, rrb.getProgressPercentage());
                }catch(IndexOutOfBoundsException e){
                    DebugUtil.debugMsgln("Solution Failed");
                    solution = null;
                }

                initialise_inList(solution, streamFileIndexLocal);

                if(solution != null){

                    boolean dataValid = false;

                    try {

                        int nChannels = channelGroupData.channels.size();
                        // Four values per pixel, matching the stripe length.
                        retValSDBL = new SourceDataBufferList(channelGroupData.channels, solution.foundStart, reqLen * PixelPerfectReduction.stripeLength);		//note that the buffer is passed the start and NOT the corrected start
                        retValSDBL.datasetStartRecNo = datasetStartRecNo;		//NB this should state the start of the dataset, not the range requested
                        retValSDBL.datasetFinalRecNo = datasetFinalRecNo;		//NB this should state the end of the dataset, not the range requested

                        int[] validLengths = new int[nChannels];		//record how much of the buffer has data in it

                        // Stats objects are shared with channelGroupData and reset in place, so
                        // replacing the list would detach them from the group.
                        ArrayList<BufferDataStats> bufferDataStats = channelGroupData.stats;		//careful, this is a ptr to stats, so subsequent 'new' will trash contents...!

                        for(int i=0; i < nChannels; i++){
                            bufferDataStats.get(i).initialise(Double.MAX_VALUE, channelGroupData.channels.get(i).getMaxLowerLimit());
                            bufferDataStats.get(i).isPreSet = true;
                        }

                        // Ceiling of the zoom, so a fractional zoom such as 2.5 reports 3 records
                        // per stripe.
                        pixelStripLength = (int) Math.ceil(reqZoomLevel);		//nb - dont use the previous logic from above, as it forces stripundersampling too readily!!!

                        //go read the data...
                        if ("Timeline".equals(viewOwner)) {
                            dataValid = readData_timeline_cache(channelGroupData, solution,
                                solution.foundStart, reqLen*PixelPerfectReduction.stripeLength, retValSDBL);
                        }

                        // For the timeline the cache read runs again here, so a timeline request
                        // reads twice; other owners read from the chart cache.
                        if ("Timeline".equals(viewOwner)) {
                            dataValid = readData_timeline_cache(channelGroupData, solution,
                                solution.foundStart, reqLen*PixelPerfectReduction.stripeLength, retValSDBL);
                        } else {
                            // The chart read starts from the unaligned requested start, unlike the
                            // timeline read, which uses solution.foundStart.
                            dataValid = readData_chart_cache(channelGroupData, solution,
                                reqStart, reqLen*PixelPerfectReduction.stripeLength, retValSDBL);
                        }

                        // Every channel is marked as fully valid for the whole request length,
                        // whatever the cache actually filled.
                        Arrays.fill(validLengths, reqLen*PixelPerfectReduction.stripeLength);

                        if(dataValid){
                            for(int i=0; i < nChannels; i++){
                                bufferDataStats.get(i).setCalcComplete(true);
                            }
                        }

                        int idx = 0;
                        for(SourceDataBuffer sdb : retValSDBL.bufferList){
                            sdb.setZoomLevel(reqZoomLevel);
                            sdb.setMinDisplayTimeNanos(minDisplayTimeNanos);
                            sdb.setMaxDisplayTimeNanos(maxDisplayTimeNanos);
                            sdb.setAllowStretchToFill(rrb.allowStretchToFill);
                            sdb.pixelStripeLength = 4;		//signals that the returned data should be 4 pts per stripe
                            sdb.dataPerPixelStripe = pixelStripLength;
                            sdb.setValidDataElementLen(validLengths[idx]);
                            sdb.setStartRecNumber(solution.startCorrected);
                            // A negative start is clamped to zero for display.
                            if(sdb.getStartRecNumber() < 0) sdb.setStartRecNumber(0);
                            sdb.setEndRecNumber(solution.foundEnd) ;
                            sdb.setCalculatedEnd(rrb.calculatedEnd);
                            sdb.bufferDataStats = bufferDataStats.get(idx);

                            ChannelInfoRecord cd = channelGroupData.channels.get(idx);
                            sdb.setChanelDefinition(cd);

                            // Multi-rate files take their sample time from the first channel,
                            // given in nanoseconds; others use the file-wide period, given in
                            // microseconds.
                            if(fileSource.getStreamFileIndex().header.isMultiRate()){
                                sdb.setTimePerCount_nS(channelGroupData.channels.get(0).getSampleTime_nS());
                            }else {
                                sdb.setTimePerCount_uS(fileSource.getStreamFileIndex().header.getSamplePeriod_uS());
                            }

                            idx ++;
                        }
                        dataValid = true;

                    } catch (StringIndexOutOfBoundsException e) {
                        LOGGER.error("Error during group data read", e);
                    } finally {

                        // Any failure before this point leaves dataValid false, so the partly
                        // built list is dropped.
                        if(!dataValid){
                            retValSDBL = null;
                        }
                    }
                }//solution != null
            }//rangeList.size() > 0

        }catch(Exception e){
            LOGGER.error("Error during group data read", e);
            retValSDBL = null;
        }finally{
            // Never returns null: failures and empty ranges produce a no-data buffer list.
            if(retValSDBL == null){
                retValSDBL = SourceDataBufferList.newNoDataForRangeBuffer();
            }
        }

        return retValSDBL;
    }

    private void initialise_inList(ReadSolution solution, StreamFileIndex streamFileIndexLocal){

        long start = solution.datasetStartRecNo;
        long reqEnd =  solution.datasetEndRecNo;
        long recordsToRead = reqEnd - start + 1;

        // Rebuilds the file set list to cover the whole dataset range of the solution, not just
        // the requested window.
        IndexListRangeRecord rangeList = streamFileIndexLocal.getIndexListForRange(PixelPerfectReduction.stripeLength, start, reqEnd, recordsToRead);

        //setup the list of all files and max/min they represent
        inList = new StreamFileSet[rangeList.size()];

        for(int i=0; i < rangeList.size(); i++){
            InternalIndexRecord iir = rangeList.get(i);
            inList[i] = new StreamFileSet(fileSource.isLive(), streamFileIndexLocal, iir.getFileNameStrs());
            inList[i].fileSetIndexRecord = iir;
        }
    }

    private boolean readData_timeline_cache(FileSource.ChannelGroupData channelGroupData, ReadSolution solution,
                                            long startRecNo, int reqLen, SourceDataBufferList sourceDataBufferList) {
        long endRecNo = startRecNo + solution.len -1;
        CacheTimelineValues timelineValues = new CacheTimelineValues();
        timelineValues.readData(channelGroupData, startRecNo, endRecNo, reqLen,
            sourceDataBufferList);

        for (SourceDataBuffer sdb : sourceDataBufferList.bufferList) {
            long recordNumber = solution.startCorrected;
            sdb.setStartRecNumber(recordNumber);
        }

        return true;
    }

    private boolean readData_chart_cache(FileSource.ChannelGroupData channelGroupData, ReadSolution solution,
                                        long startRecNo, int reqLen, SourceDataBufferList sourceDataBufferList) {
        long endRecNo = startRecNo + solution.len -1;
        CacheChartValues chartValues = new CacheChartValues();
        chartValues.readData(channelGroupData, startRecNo, endRecNo, reqLen,
            sourceDataBufferList);

        for (SourceDataBuffer sdb : sourceDataBufferList.bufferList) {
            long recordNumber = solution.startCorrected;
            sdb.setStartRecNumber(recordNumber);
        }

        return true;
    }

}
