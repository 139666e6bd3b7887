/*
 * Reads the value of every channel at one record number from the chart window's stream source and
 * reports each value to a consumer supplied by the caller. initialize lazily creates a data view
 * on the stream source, and readOneRecord issues a one-record read request on that view. A
 * virtual-thread task then blocks until the reply arrives and converts each buffer's first element
 * into a scaled value with units. The consumer is therefore called on that task's thread, once per
 * returned channel buffer.
 */
package channelValues;

import Channels.ChannelInfoRecord;

import application.ChartWindowController;

import com.elsano.qc.utils.ScalableUnits;

import dataSource.BufferDataStats;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.StreamSource;
import dataSource.StreamSourceView;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleRecordValues {
    private static final Logger LOGGER = LoggerFactory.getLogger(SingleRecordValues.class);
    private final ChartWindowController chartWindowController;
    private final ExecutorService executorService;
    /**
     * Set only once a view has been created; a failed attempt leaves it false so the next call
     * retries.
     */
    private boolean isInitialized = false;
    private StreamSource streamSource;
    private StreamSourceView dataView;

    public SingleRecordValues(ChartWindowController chartWindowController) {
        this.chartWindowController = chartWindowController;
        executorService = Executors.newVirtualThreadPerTaskExecutor();
    }

    public boolean initialize() {
        // After a first successful call, the same stream source and view are reused.
        if (isInitialized) {
            return true;
        }

        streamSource = chartWindowController.getStreamSource();
        dataView = streamSource.createView(0);

        if (dataView != null) {
            isInitialized = true;
            return true;
        } else {
            return false;
        }
    }

    public void readOneRecord(long recordNumber, BiConsumer<ChannelInfoRecord, ValueResult> resultConsumer) {
        boolean initialized = initialize();
        if (!initialized) {
            //could cause problems with getDevice calls, so flag and exit
            LOGGER.error("SingleRecordValues not initialized before readOneRecord call");
            return;
        }

        //create a read request block, with its own reply queue so that each task takes its own reply
        LinkedBlockingQueue<GroupedSourceDataBufferLists> readReplyQueue = new LinkedBlockingQueue<>();
        DeviceChannels deviceChannels = streamSource.getDeviceChannels();
        // One stats entry per device channel, sized from the channel count.
        BufferDataStats[] bufferDataStats = BufferDataStats.makeArrayBufferDataStatsFull(deviceChannels.size());
        // Requests the records from recordNumber up to recordNumber+1, which is a single record,
        // with the reply delivered on the queue created above.
        ReadRequestBlock singleRecordRequestBlock =
            new ReadRequestBlock(readReplyQueue, 1, 1.0,
                deviceChannels, recordNumber, recordNumber+1,
                bufferDataStats, -1, -1, null);
        // Statistics are switched off for this request.
        singleRecordRequestBlock.statsFlag = false;

        // The read is issued on the calling thread; only waiting for the reply and processing it
        // move to the executor.
        dataView.readData(singleRecordRequestBlock);

        // The task blocks on take until the view replies. Each call has its own queue, so
        // concurrent reads never consume each other's replies.
        executorService.submit(() -> {
            try {
                //grab any returned buffers
                GroupedSourceDataBufferLists groupedBuffers = readReplyQueue.take();

                //go through each buffer (for each channel), for the value
                SourceDataBufferList[] groupedList = groupedBuffers.getGroupedList();
                for (SourceDataBufferList sourceDataBufferList : groupedList) {
                    for (SourceDataBuffer buffer : sourceDataBufferList.bufferList) {
                        // Each buffer carries its channel's definition, which tells the consumer
                        // which channel the result belongs to.
                        ChannelInfoRecord channelInfoRecord = buffer.getChanelDefinition();

                        //any values?
                        if (buffer.getNumberElements() <= 0) {
                            resultConsumer.accept(channelInfoRecord, ValueResult.NO_VALUE);
                            continue;
                        }

                        // Only the first element is read, since the request covers one record.
                        double rawValue = buffer.getValueAsDouble(0);

                        //drop out if no valid numeric outputs can be found
                        if (Double.isNaN(rawValue) || !Double.isFinite(rawValue)) {
                            //no value for this channel
                            resultConsumer.accept(channelInfoRecord, ValueResult.NO_VALUE);
                            // As in the empty-buffer case, a non-finite value reports NO_VALUE and
                            // the loop moves on to the remaining channels.
                            continue;
                        }

                        //got here? We have a valid result!
                        // scalable units: convert to display units

                        int modifier = ScalableUnits.getUnitModifier(Math.abs(rawValue));
                        // Same scaling as the live display: with modifier 1, 12500 becomes 12.5.
                        double value = rawValue / Math.pow(1000, modifier);
                        String units = "";

                        // Digital channels keep an empty unit string.
                        if (!channelInfoRecord.isDigital()) {
                            ScalableUnits scalableUnits = channelInfoRecord.getScalableUnits();
                            units = scalableUnits.getUnitsStringFor(modifier);
                        }

                        resultConsumer.accept(channelInfoRecord, new ValueResult(value, units));
                    }
                }
            } catch (InterruptedException ex) {
                // shutdownNow interrupts a task still waiting on take, which ends here with a
                // logged error and reports no further results.
                LOGGER.error("Interrupted while reading single record values", ex);
            }
        });
    }

    public void shutdown() {
        // Interrupts any task still waiting for a reply; after this, submitting a new task throws
        // RejectedExecutionException.
        executorService.shutdownNow();
    }
}
