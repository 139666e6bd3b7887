/*
 * Streams measurement data either from a live device connection or from a previously recorded
 * archive, and offers both through one device-command interface. For a live source, initiateStream
 * sends the start command and starts a state-machine thread. That thread polls until a stream
 * header arrives, creates the recording FileSource and a group queue, then decodes each device
 * buffer into SourceDataGroupList objects and puts them on the queue. A writer thread takes lists
 * off that queue, writes them to the FileSource and updates the byte count and rate callbacks;
 * shutdown puts a marker list on the queue and joins the thread. Views made by createView read
 * from the same FileSource. An archive source opens the FileSource in its constructor, and its
 * device commands do nothing and return null, false or a new CmdStruct.
 */
package dataSource;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import FileIO.IndexedFileSet;

import commands.CmdStruct;

import application.QPSFile;
import application.chartWindow.tabPanes.controls.performance.DeviceStreamValidationRecords;
import application.userMessages.UserMessageDialog;

import dataSource.buffers.SourceDataBufferList;

import deviceControl.DeviceInfoBase;

import devices.IFStreamStartOptions;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qis.QISIOServer;
import qis.QISManager;

import utils.javafx.QAnimationTimer;
import utils.stats.CacheStats;
import utils.stats.StatsTimelineCacheLive;

/*****************************************************************************
 * A StreamSource handles streaming of data from a live device connection or
 * from a previously recorded archive.
 * When live, a state machine thread reads the stream header and data from the
 * device and a writer thread stores the data to file storage. Views of that
 * data can be created to access it.
 * Reading from a previously recorded archive works the same as a recording
 * except that no data is written.
 ****************************************************************************/
public class StreamSource extends Source {

    /**************************************************************************
     * Static Members
     *************************************************************************/
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamSource.class);

    /**************************************************************************
     * Instance Members
     *************************************************************************/
    public LiveSource liveSource = null;
    /**
     * The FileSource that recording writes into and that views read from; null in live mode until
     * the header step calls startDataSource, set by the archive constructors, and cleared by
     * shutdown.
     */
    private FileSource rwFileSource = null;
    /**
     * The group writer always stores 1 here, the single-group writer stores the valid element
     * length of its first buffer, and clearStreamData resets it to 0.
     */
    public AtomicInteger lastWriteRecordSize  = new AtomicInteger(0); // valid data size of last sample recorded
    /**
     * Running total of bytes written by the writer threads, or the archive size when opened from
     * file; the FX sync timer copies it into streamSizeFXSynced.
     */
    private final AtomicLong streamSize = new AtomicLong(0);
    /**
     * Copy of streamSize for JavaFX bindings, refreshed by the timer started in initFXSync; it
     * stays -1 until that timer first runs.
     */
    public LongProperty streamSizeFXSynced = new SimpleLongProperty(-1);
    /**
     * Volatile because the state-machine thread sets it while other threads read it through
     * isValid().
     */
    private volatile boolean isValid = false;
    /**
     * Nothing in this class assigns this queue; if it is non-null when the header is read, a
     * single-group writer thread is started to drain it.
     */
    public LinkedBlockingQueue<SourceDataBufferList> dataToFileQ = null;
    /**
     * Created afresh when the header is accepted; momStreamBufferToFile and ppmStreamBufferToFile
     * add to it and the group writer thread takes from it.
     */
    public LinkedBlockingQueue<SourceDataGroupList> groupDataToFileQ = null;
    /**
     * True until the first RUNNING pass logs the first sample; the state-machine thread sets it
     * back to true when it ends, so the next stream logs again.
     */
    private boolean streamSampleReceived = true;

    /**
     * Every view from either createView overload is kept here so shutdown and setDeleteOnClose can
     * reach it; shutdownAllViews empties it.
     */
    private final List<StreamSourceView> viewList = new LinkedList<>();

    /**
     * No-op defaults let the writer threads call these consumers without null checks until real
     * ones are set.
     */
    private Consumer<Long> writeNanoTimeConsumer = (nanos) -> {};
    private Consumer<Long> diskBytesWrittenConsumer = (bytes) -> {};
    private Consumer<Double> rateConsumer = (rate) -> {};

    /**
     * When set, the start, stop, terminate, query, header and data commands go to this delegate
     * instead of liveSource.
     */
    private OverridingStreamDelegate overridingStreamDelegate = null;
    /**
     * Given to every channel record on the first MOM buffer after it is set; see
     * momStreamBufferToFile.
     */
    private DeviceStreamValidationRecords deviceStreamValidationRecords;
    /**
     * Makes the validation setup run only once per source; volatile because it is written on the
     * state-machine thread.
     */
    private volatile boolean isValidationSetup = false;
    /**
     * Only one timer is kept; initFXSync stops the old one before replacing it.
     */
    private QAnimationTimer fxSyncTimer;

    /**************************************************************************
     * Constructors
     *************************************************************************/
    public StreamSource (DeviceInfoBase deviceDetails, DeviceChannels devChannels, 
        QISIOServer serverConnection, String device, StreamRecordModes streamMode) {

        // Live constructor: the LiveSource is given the base class channel set, which it fills in
        // as the trailing comment notes.
        super(devChannels);
        
        // Setup live connection
        liveSource = new LiveSource(getDeviceChannels(), serverConnection, device); // will set deviceChannels
        // Both flags true make every cmd method forward to liveSource and make views treat the
        // data as a live connection.
        isLiveMode = true;
        isLiveConnection = true;
        setStreamRecordMode(streamMode);
        // This header is replaced by liveSource's current header each time saveHeaderFromCmd
        // succeeds.
        streamHeader = liveSource.streamHeader;
        setDeviceDetails(deviceDetails);
        // A live source starts valid only when deviceDetails.isIdnCommandGoodReply() is true; the
        // state machine later sets it true on HEADERREAD and false when it ends.
        setValid(deviceDetails.isIdnCommandGoodReply());
    }

    /**************************************************************************
     * Overloads the constructor for sources that are not created for a live 
     * connection. Both are needed as this constructor will set the class to read
     * mode.
     ****************************************************************************/
    public StreamSource (DeviceChannels devChannels, String archiveName) throws IOException {
        // Archive constructor by path: no LiveSource is made, so liveSource stays null and every
        // device command falls through to its non-live return.
        super(devChannels);

        // createFileSource(String, DeviceChannels) also sets streamHeader and rebuilds the channel
        // list from the file's header before the FileSource is stored.
        setRwFileSource(createFileSource(archiveName, getDeviceChannels()));
        isLiveMode = false;
        isLiveConnection = false;
        setStreamRecordMode(StreamRecordModes.NONE);
        streamHeader = getRwFileSource().streamHeader;
        // Starting from the archive size lets streamSizeFXSynced report the recording size as soon
        // as initFXSync runs.
        streamSize.set(getRwFileSource().getSourceSize());
        // An archive needs no header handshake, so it is valid at once.
        setValid(true);
    }

    /**
     * Opens a previously recorded archive from the given file.
     */
    public StreamSource (DeviceChannels devChannels, String device, File archive) throws IOException {
        // Same steps as the path constructor, with the path taken from archive.getPath().
        super(devChannels);

        setRwFileSource(createFileSource(archive.getPath(), getDeviceChannels()));
        isLiveMode = false;
        isLiveConnection = false;
        setStreamRecordMode(StreamRecordModes.NONE);
        streamHeader = getRwFileSource().streamHeader;
        streamSize.set(getRwFileSource().getSourceSize());
        setValid(true);
    }

    /**
     * Must be called only on a live source: liveSource is null for archives, so the second line
     * would throw NullPointerException.
     */
    public void setOverridingStreamDelegate(OverridingStreamDelegate overridingStreamDelegate) {
        this.overridingStreamDelegate = overridingStreamDelegate;
        liveSource.setExpectedHeaderVersion("V3");
    }

    /**************************************************************************
     Binding
     *************************************************************************/
    public void setWriteNanoTimeConsumer(Consumer<Long> writeNanoTimeConsumer) {
        // Called on the writer thread with the elapsed nanoseconds of each writeDataList call.
        this.writeNanoTimeConsumer = writeNanoTimeConsumer;
    }

    /**
     * Called on the writer thread with the byte count returned by each writeDataList call,
     * including zero.
     */
    public void setDiskBytesWrittenConsumer(Consumer<Long> diskBytesWrittenConsumer) {
        this.diskBytesWrittenConsumer = diskBytesWrittenConsumer;
    }

    /**
     * Called on the writer thread with bytes per second, and only for writes that wrote more than
     * zero bytes.
     */
    public void setRateConsumer(Consumer<Double> rateConsumer) {
        this.rateConsumer = rateConsumer;
    }

    /**
     * Stored in the inherited field and handed to the FileSource when the header step calls
     * startDataSource, so it must be set before streaming starts to take effect.
     */
    public void setFileCreatedIncrementConsumer(Consumer<Integer> fileCreatedIncrementConsumer) {
        this.fileCreatedIncrementConsumer = fileCreatedIncrementConsumer;
    }

    /**
     * Called on the state-machine thread once for each MOM buffer, with the same list object that
     * was queued for writing.
     */
    public interface OnDataAvailableEventListener {
        void onDataAvailableEventListener(SourceDataGroupList sourceDataGroupList);
    }

    /**
     * Held in an AtomicReference so another thread can swap or clear the listener while the
     * state-machine thread reads it.
     */
    private final AtomicReference<OnDataAvailableEventListener> dataAvailableEvent = new AtomicReference<>(null);

    public OnDataAvailableEventListener getDataAvailableEvent() {
        return dataAvailableEvent.get();
    }

    public void setDataAvailableEvent(OnDataAvailableEventListener dataAvailableEvent) {
        this.dataAvailableEvent.set(dataAvailableEvent);
    }

    /**
     * Stopping any earlier timer first means repeated calls never leave two timers updating the
     * property.
     */
    public void initFXSync() {
        if (fxSyncTimer != null) {
            fxSyncTimer.stop();
        }
        fxSyncTimer = new QAnimationTimer(0.1) {
            @Override
            public void handleUpdate(long nowNS) {
                // Runs on each timer update and only copies the value; it does no other work.
                streamSizeFXSynced.set(streamSize.get());
            }
        };
        fxSyncTimer.start();
    }

    /**
     * Needs rwFileSource: in live mode it is null until the header has been read, and after
     * shutdown it is null again.
     */
    public long getFirstRecordNumber() {
        return getRwFileSource().getFirstRecordNumber();
    }

    public long getLastRecordNumber() {
        return getRwFileSource().getLastRecordNumber();
    }

    /**************************************************************************
     * Creates a StreamView for accessing the waveform data of this source.
     *
     * @param zoomLevel required zoom level (pixels/record)
     * @return
     *************************************************************************/
    public StreamSourceView createView(int zoomLevel) {
        // deleteOnClose is true only for a live connection in PREVIEWSTREAM mode; every other case
        // builds the view with false.
        boolean deleteOnClose = false;
        try {
            if (isLiveConnection && getStreamRecordMode() == StreamRecordModes.PREVIEWSTREAM) {
                deleteOnClose = true;
            }
            // The view shares this source's channels and FileSource; if construction throws, the
            // view is not added to viewList.
            StreamSourceView streamSourceView = new StreamSourceView(getDeviceChannels(), getRwFileSource(), zoomLevel, deleteOnClose, isLiveConnection);
            viewList.add(streamSourceView);
            return streamSourceView;

        } catch (Exception e) {
            LOGGER.error("Failed to create StreamView", e);
            // Callers must handle a null view when construction failed.
            return null;
        }
    }

    /**
     * Builds a view with no FileSource or zoom level, using the same deleteOnClose rule, and does
     * not catch construction errors.
     */
    public StreamSourceView createView() {

        boolean deleteOnClose = false;
        if (isLiveConnection && getStreamRecordMode() == StreamRecordModes.PREVIEWSTREAM) {
            deleteOnClose = true;
        }

        StreamSourceView streamSourceView = new StreamSourceView(deleteOnClose);
        viewList.add(streamSourceView);
        return streamSourceView;
    }

    /**************************************************************************
     * Tells all the views using this source to shutdown, releasing any resources.
     *************************************************************************/
    public void shutdownAllViews () {
        // Stopping the timer here also freezes streamSizeFXSynced until initFXSync is called
        // again.
        if (fxSyncTimer != null) {
            fxSyncTimer.stop();
        }

        // Every view is shut down before the list is cleared, so views made later are not
        // affected.
        viewList.forEach(StreamSourceView::shutdown);
        viewList.clear();
    }

    /**
     * Only views that already exist are changed; views created later follow the mode rule in
     * createView.
     */
    public void setDeleteOnClose(boolean deleteOnClose) {
        for (StreamSourceView ssv : viewList) {
            ssv.setDeleteOnClose(deleteOnClose);
        }
    }

    /**************************************************************************
     * File data write task Members/Methods
     *************************************************************************/
    private Thread fileDataWriteTaskSingleGroup = null;
    /**
     * Static so thread names stay distinct across all sources, e.g. FDataWriteG-0, then SSMTask-1.
     */
    private Thread fileDataWriteTaskGroup = null;
    private static int threadNumber = 0;

    /**
     * Starts one writer per queue that exists; the state machine creates groupDataToFileQ just
     * before calling this, so the group writer always starts from there.
     */
    private void createFileDataWriteTask() {
        if (dataToFileQ != null) {
            createSingleGroupFileDataWriteTask();
        }

        if (groupDataToFileQ != null) {
            createGroupFileDataWriteTask();
        }
    }

    /**************************************************************************
     * Starts a thread to manage the writing of data from a streaming source.
     * This thread blocks while waiting for data that is written
     * to a corresponding Queue from the streaming sources.
     *************************************************************************/
    public void createGroupFileDataWriteTask() {
        // The loop ends only on a shutdown list; an interrupt is printed and the loop goes on
        // waiting.
        fileDataWriteTaskGroup = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean terminateThread = false;

                while (!terminateThread) {
                    try {
                        SourceDataGroupList dataBufferGroupList = groupDataToFileQ.take(); // get a full data buffer (blocks here)
                        // The marker from terminate_FileDataInTask sets the flag, and continue
                        // skips the write so the loop test then ends the thread.
                        if (dataBufferGroupList.isShutdownList()) {
                            terminateThread = true;
                            continue;
                        }

                        // Write data to file
                        if (rwFileSource != null) {
                            long startTimeNanos = System.nanoTime();
                            // Writes synchronously; the timing around it measures only this call.
                            long bytesWritten = rwFileSource.writeDataList(dataBufferGroupList);
                            long endTimeNanos = System.nanoTime();
                            diskBytesWrittenConsumer.accept(bytesWritten);

                            // Example: 1,000,000 bytes in 2,000,000 ns gives 0.002 s and a rate of
                            // 500,000,000 bytes per second.
                            long timeNanos = (endTimeNanos - startTimeNanos);
                            writeNanoTimeConsumer.accept(timeNanos);

                            if (bytesWritten > 0) {
                                if (timeNanos != 0) {
                                    double seconds = (double) timeNanos / 1E9;
                                    double readRate = (double) bytesWritten / seconds;
                                    
                                    rateConsumer.accept(readRate);
                                } else {
                                    // An elapsed time of zero is reported as NaN instead of
                                    // dividing by zero, which would give Infinity.
                                    rateConsumer.accept(Double.NaN);
                                }
                            }

                            // Adds this write to the running total that the FX timer publishes.
                            streamSize.set(streamSize.get() + bytesWritten);
                            // The group writer stores 1 here instead of a buffer length.
                            lastWriteRecordSize.set(1);
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "FDataWriteG-" + Integer.toString(threadNumber++));

        fileDataWriteTaskGroup.start();
    }

    public void createSingleGroupFileDataWriteTask() {
        // Same loop as the group writer, but its end marker is an empty buffer list and every list
        // taken is handed back with returnToQ.
        fileDataWriteTaskSingleGroup = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean terminateThread = false;

                while (!terminateThread) {
                    try {
                        SourceDataBufferList dataBufferList = dataToFileQ.take( ); // get a full data buffer (blocks here)
                        // terminate_FileDataInTask queues SourceDataBufferList.newShutdownBuffer()
                        // to reach this branch.
                        if (dataBufferList.bufferList.isEmpty()) {
                            terminateThread = true;

                        } else {
                            // Write data to file
                            if (getRwFileSource() != null) {
                                long startTimeNanos = System.nanoTime();
                                long bytesWritten = getRwFileSource().writeDataList(dataBufferList);
                                long endTimeNanos = System.nanoTime();
                                diskBytesWrittenConsumer.accept(bytesWritten);

                                long timeNanos = (endTimeNanos - startTimeNanos);
                                writeNanoTimeConsumer.accept(timeNanos);

                                if (bytesWritten > 0) {
                                    if (timeNanos != 0) {
                                        double seconds = (double) timeNanos / 1E9;
                                        double readRate = (double) bytesWritten / seconds;
                                        rateConsumer.accept(readRate);
                                    } else {
                                        rateConsumer.accept(Double.NaN);
                                    }
                                }

                                streamSize.set(streamSize.get() + bytesWritten);
                                // Safe to read element 0 because empty lists never reach this
                                // branch.
                                lastWriteRecordSize.set(dataBufferList.getSourceDataBuffer(0).getValidDataElementLen());
                            }
                        }
                        // Runs for every list taken, including the end marker, so no list is left
                        // out of its pool.
                        dataBufferList.returnToQ(); // be sure to return the list to the Q when done with it.

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "FDataWriteS-"+Integer.toString(threadNumber++));

        fileDataWriteTaskSingleGroup.start();
    }

    /**
     * Puts an end marker on each existing queue and joins its writer, so all queued data is
     * written before this returns; a queue must have its writer thread started, or join on the
     * null thread throws NullPointerException.
     */
    private void terminate_FileDataInTask() {
        if (groupDataToFileQ != null) {
            // The group marker is built from the current header's group list, so streamHeader must
            // be set when a group queue exists.
            SourceDataGroupList closeIt = SourceDataGroupList.newShutdownBuffer(streamHeader.getGroupList());
            groupDataToFileQ.add(closeIt); // add a closing buffer to the Q
            try {
                // On a writer that has already ended, join returns at once.
                fileDataWriteTaskGroup.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (dataToFileQ != null) {
            SourceDataBufferList closeIt = SourceDataBufferList.newShutdownBuffer();
            dataToFileQ.add(closeIt); // add a closing buffer to the Q
            try {
                fileDataWriteTaskSingleGroup.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the recording FileSource for a live stream, then takes over the channel set that
     * FileSource holds.
     */
    private FileSource createFileSource(boolean isArchive, StreamHeader_V2 streamHeader, String recordingPath, String recordingName, String deviceUser, ArrayList<StreamHeaderBaseData.ChannelGroup> groupList, DeviceInfoBase deviceInfoBase, Consumer<Integer> fileCreatedIncrementConsumer) throws IOException {
        FileSource retVal = new FileSource(getDeviceChannels(), isArchive, streamHeader, recordingPath, recordingName, deviceUser, deviceInfoBase, fileCreatedIncrementConsumer);
        setDeviceChannels(retVal.getDeviceChannels());
        return retVal;
    }

    /**
     * Same as the overload above but passes null device info to the FileSource.
     */
    private FileSource createFileSource(boolean isArchive, StreamHeader_V2 streamHeader, String recordingPath, String recordingName, String deviceUser, ArrayList<ChannelInfoRecord> deviceChannelsList, Consumer<Integer> fileCreatedIncrementConsumer) throws IOException {
        FileSource retVal = new FileSource(getDeviceChannels(), isArchive, streamHeader, recordingPath, recordingName, deviceUser, null, fileCreatedIncrementConsumer);
        setDeviceChannels(retVal.getDeviceChannels());
        return retVal;
    }

    /**
     * Opens an existing archive; the order matters because initFromFileSource clears and refills
     * the shared channel set, which is then given back to the FileSource.
     */
    private FileSource createFileSource(String fullArchivePath, DeviceChannels deviceChannels) throws IOException {
        FileSource retVal = new FileSource(fullArchivePath, deviceChannels, isLiveConnection);
        // streamHeader is set before initFromFileSource so the rest of the class sees the file's
        // header at once.
        streamHeader = retVal.streamHeader;
        initFromFileSource(retVal);
        // Shared as on a live source, so custom channels the file source creates are listed here.
        retVal.setDeviceChannels(getDeviceChannels());
        return retVal;
    }

    /**************************************************************************
     * Initialize deviceChannels from a file
     *************************************************************************/
    private void initFromFileSource(FileSource fileSource) {
        // Clearing first stops channels from an earlier source from mixing with the file's
        // channels.
        getDeviceChannels().clear();
        IndexedFileSet ifs;
        // Only the first indexed file set's header is used; an archive with no file sets throws
        // here.
        ifs = fileSource.fileSet.indexedFileSets.get(0);

        // Channels are added group by group in the header's data group order.
        for (StreamDataGroup_V2 dg : ifs.getStreamHeader().getDataGroups()) {
            for (ChannelInfoRecord ci : dg.detailsList) {
                getDeviceChannels().addInfoRecord(ci);
            }
        }
    }

    /**************************************************************************
     * streamState Machine Members/Methods
     *************************************************************************/
    private StringProperty streamStateStr =  new SimpleStringProperty();

    public StringProperty getStreamStateStrProperty() {
        return streamStateStr;
    }

    /**
     * Starts as STOPPED; listeners fire on the thread that calls set, which is usually the
     * state-machine thread and not the JavaFX thread.
     */
    private ObjectProperty<StreamStates> streamState = new SimpleObjectProperty<>(StreamStates.STOPPED);
    public  ObjectProperty<StreamStates> getStreamStateProperty() { return streamState; }
    /**
     * Runs one step per call: STOPPED moves to WAITHEADER, WAITHEADER polls for the header,
     * HEADERREAD marks the source valid, and RUNNING reads one data buffer; after the step, a
     * status query is sent if queryStream was set.
     */
    private void streamStateMachine() {
        CmdStruct cmd = null;
        boolean queryStream = false;
        switch (streamState.get()) {
            case STOPPED: {
                // Sends no command on this step; the next call starts asking for the header.
                queryStream = false;
                // Request the stream header next
                streamStateStr.set("Await Header");
                streamState.set(StreamStates.WAITHEADER);
                break;
            } 
            case WAITHEADER: {
                // Until the header is accepted, every pass also queries the status so a device
                // that stops early is seen.
                queryStream = true; // query the stream status until the header is available
                cmd = cmdReadStreamHeader();
                // The header is accepted when at least two lines came back, the first is not
                // "Header Not Available", and saveHeaderFromCmd succeeds; short-circuit evaluation
                // means the save is tried only after the first two tests pass.
                if ((cmd.response.size() >= 2) && 
                    !(cmd.response.get(0).contains("Header Not Available")) && 
                     saveHeaderFromCmd(cmd.response)) {

                    queryStream = false;
                    streamStateStr.set("Running");
                    // Start data source
                    try {
                        // The queue must exist before the writer is created and before RUNNING
                        // adds buffers to it.
                        groupDataToFileQ = new LinkedBlockingQueue<>();
                        // Builds the FileSource from the newly saved header's groups, then starts
                        // the live data source.
                        startDataSource(getRecordingPath(), getRecordingName(), streamHeader.getGroupList(), getDeviceDetails(), fileCreatedIncrementConsumer);
                        createFileDataWriteTask();

                    } catch (IOException e) {
                        // The failure is only logged; the state still moves on to HEADERREAD.
                        LOGGER.error("Failed to start data source", e);
                    }

                    // The next call marks the source valid and moves to RUNNING.
                    streamState.set(StreamStates.HEADERREAD);
                } 
                // Logged on every WAITHEADER pass, including the one that accepts the header.
                LOGGER.info("Waiting for streaming header");
                break;
            }
            case HEADERREAD: {
                // Validity is set on the step after the header, once the FileSource and writer
                // exist.
                setValid(true);
                streamState.set(StreamStates.RUNNING);
                LOGGER.info("Streaming header read");
                break;
            }
            case RUNNING: {
                cmd = cmdReadStreamData();
                if (cmd.bBuffer != null) {
                    ByteBuffer bBuf = cmd.bBuffer;
                    // Read in the buffer's current order; a value of 5 marks the MOM tagged
                    // format.
                    int headerLength = bBuf.getInt();

                    // Example: if the buffer is big-endian and its first bytes are 04 00 00 00,
                    // the first read gives 67108864, so the rewind and little-endian read give 4
                    // and the PPM path runs.
                    if (headerLength != 5) {
                        // The header contained the size of the buffer (little endian format) which included the bytes used to store the size.
                        // If this is not a known header version it is assumed to be a buffer size and the order reversed.
                        bBuf.rewind();
                        bBuf.order(ByteOrder.LITTLE_ENDIAN);
                        // After this branch the buffer stays little-endian for the PPM parser that
                        // follows.
                        headerLength = bBuf.getInt();
                    }

                    queryStream = false;
                    // A converter result of 0 means nothing was queued, so the status is queried;
                    // any unknown header value also triggers a status query.
                    switch (headerLength) {
                        case 4:
                            queryStream = (ppmStreamBufferToFile(bBuf, headerLength) == 0);
                            break;
                        case 5:
                            queryStream = (momStreamBufferToFile(bBuf) == 0);
                            break;
                        default:
                            queryStream = true;
                    }
                } else {
                    queryStream = true; // get the next buffer
                }

                // Logged once per stream, on the first RUNNING pass, whether or not that pass
                // carried data.
                if(streamSampleReceived){
                    LOGGER.debug("First streaming sample received");
                    streamSampleReceived = false;
                }

                break;
            }
            case STOPPING: {
                 // No transition happens here; the loop keeps calling this until something outside
                 // sets the terminate flag.
                 LOGGER.info("Streaming is stopping");
                break;
            }
            default:
                break;
        }

        // Query the stream status
        if (queryStream) {
            // Checks whether the device has stopped or its connection is gone.
            cmd = cmdQueryStream();

            // A reply with fewer than two lines is ignored, and the stream is simply queried again
            // on a later pass.
            if (cmd.response.size() >= 2) {
                String str = cmd.response.get(0);
                // Any reply whose first line contains "stopped:" in any case ends the loop after
                // this step.
                if ( str.toLowerCase().contains("stopped:")) {
                    streamStateStr.set(str);
                    streamState.set(StreamStates.STOPPED);
                    terminate_StreamStateMachineTask = true;

                    // A user stop is not shown; any other reason is shown with the following lines
                    // joined. Example: ["Stopped: X", "detail", ">"] gives "Stopped: X\ndetail".
                    if (!str.equalsIgnoreCase("stopped: user")) {
                        String msg = str;
                        for ( int i=1; i<cmd.response.size(); i++) {
                            String cmdResponse = cmd.response.get(i);
                            if (!cmdResponse.equals(">")) { // filter '>' from the response
                                msg += '\n';
                                msg += cmdResponse;
                            }
                        }

                        UserMessageDialog.showError("Stream Status", msg);
                    }
                } else if (str.toLowerCase().endsWith("no longer valid")) {
                    String headerText = "Stopped: Device Connection Fail";// force header to be distinguishable
                    UserMessageDialog.showError(headerText, str);
                    streamStateStr.set(headerText);
                    
                    str = headerText;// force msg to be the header
                    streamState.set(StreamStates.STOPPED);
                    terminate_StreamStateMachineTask = true;
                }
            } // if response is bad try to request the stream again.
        }
    }

    /**************************************************************************
     * Converts a MOM "tagged" buffer into N groups of channel data.  Each group
     * contains its own offsets and size.
     *
     * @param bBuf
     * @return
     *************************************************************************/
    private int momStreamBufferToFile(ByteBuffer bBuf) {
        // Example: group ids 0 and 2 give a highest id of 2, so three count slots are read.
        int deviceGroupCount = streamHeader.getHighestDeviceGroupId()+1;
        int[] groupStripes = new int[deviceGroupCount];
        // Placeholder record number passed to the group list instead of a value read from the
        // buffer.
        long startRecordNum = -999; // this value will be updated when the buffer is copied into the data streaming buffer
        SourceDataGroupList sourceDataGroupList;

        // An empty buffer returns 0, so the state machine queries the status.
        if (!bBuf.hasRemaining()) return 0;

        // First the size of the buffer which is the sum of all groups and their buffered samples
        int bufferSizeBytes = bBuf.getInt();
        // A buffer size of 8 is treated as carrying no samples and also returns 0.
        if (bufferSizeBytes == 8) return 0;

        // Get the number of samples read from each group - starting with the lowest group ID
        for (int i=0; i<groupStripes.length; i++) {
            // One count is read for each device group id from 0 up, whether or not the header
            // lists that id.
            int groupStripeCount = bBuf.getInt(); // starts with group id=0
            // Maps the device group id to the group's sorted index; an id not in the group list
            // leaves -1, and its count is read and dropped. Example: id 2 with sorted id 1 stores
            // its count in groupStripes[1].
            int groupStripesIdx = -1;
            for (StreamHeaderBaseData.ChannelGroup cg : streamHeader.getGroupList()) {
                if (cg.groupId == i ) {
                    groupStripesIdx = cg.getSortedGroupId();
                    break;
                }
            }
            if (groupStripesIdx >= 0) {
                // A sorted index must be below deviceGroupCount, or this store throws
                // ArrayIndexOutOfBoundsException.
                groupStripes[groupStripesIdx] = groupStripeCount;
            }
        }

        ArrayList<StreamHeaderBaseData.ChannelGroup> deviceGroupList = streamHeader.deviceGroupList();
        sourceDataGroupList = new SourceDataGroupList(deviceGroupList, startRecordNum, groupStripes);

        // the stream header does not have access to channel sources
        if (deviceStreamValidationRecords != null && !isValidationSetup) {
            // The digital channel count is worked out once and passed to every channel record
            // along with the records.
            int digitalChannelsCount = (int)getDeviceChannels().stream().filter(ChannelInfoRecord::isDigital)
                .count();
            getDeviceChannels().forEach(channelInfoRecord -> channelInfoRecord.setDeviceStreamValidationRecords(deviceStreamValidationRecords, digitalChannelsCount));
            isValidationSetup = true;
        }

        // Fills the group list from the rest of the buffer, after the size and count fields have
        // been read.
        sourceDataGroupList.copyFromByteBuffer(bBuf, -1, deviceGroupCount);
        // The same list object then goes to the listener and the stats cache, so they share it
        // with the writer thread.
        groupDataToFileQ.add(sourceDataGroupList);

        // Allows other interested parties around the app to do stuff with the newly created data.
        // Keep in mind this is still on the worker thread, and not on the main fx thread
        // so JavaFX UI updates will have to be wrapped in runLater blocks
        OnDataAvailableEventListener safeReference = getDataAvailableEvent();
        if (safeReference != null) {
            safeReference.onDataAvailableEventListener(sourceDataGroupList);
        }

        cacheStatsTimeline(sourceDataGroupList);
        // Returning 1 tells the state machine to read data again without a status query.
        return 1;
    }

    /**************************************************************************
     * Converts a PPM "tagged" buffer into a single group of channels.
     *
     * @param bBuf
     * @return
     *************************************************************************/
    public int ppmStreamBufferToFile(ByteBuffer bBuf, int headerLength) {
        int retVal;
        // Read only to move past this field; its value is not used.
        int reserved = bBuf.getInt();
        int numStripes = bBuf.getInt();
        // Unlike the MOM path, the PPM header carries its own starting record number, which is
        // passed on to the group list.
        int startRecordNum = bBuf.getInt();
        // Process the sample and increment the record numbers
        retVal = numStripes;
        // The stripe count is returned as is; zero or a negative count queues nothing and makes
        // the state machine query the status. Example: numStripes 0 returns 0, so queryStream
        // becomes true.
        if (retVal > 0) {
            int[] groupStripes = new int[1];
            groupStripes[0] = numStripes;
            // PPM data always forms a single group, so one stripe count covers every channel in
            // the header's group list.
            SourceDataGroupList sourceDataGroupList = new SourceDataGroupList(streamHeader.getGroupList(), startRecordNum, groupStripes);
            // Copies the stripes into the group list from the buffer's current position, just
            // after the header fields.
            sourceDataGroupList.copyFromByteBuffer(bBuf, 0, 1);
            groupDataToFileQ.add(sourceDataGroupList);
        }

        return retVal;
    }

    /**************************************************************************
     * streamState Machine Members/Methods
     *************************************************************************/
    private Thread streamStateMachineTask = null;
    /**
     * Set by this thread on a reported stop, a lost server connection or an interrupt, and by
     * terminateStream; the thread resets it when its loop ends.
     */
    public boolean terminate_StreamStateMachineTask = false;
    /**
     * Holds the channel set passed to initiateStream.
     */
    private DeviceChannels debugDeviceChannels;

    /**
     * The thread loops over streamStateMachine until the terminate flag is set, then cleans up: it
     * flushes the file and stops the writer.
     */
    private void createStreamStateMachineTask() {
        streamStateMachineTask = new Thread(new Runnable() {
            @Override
            public void run() {
                // Forcing STOPPED means the first step always moves to WAITHEADER, even after an
                // earlier stream.
                streamState.set(StreamStates.STOPPED);

                while (!terminate_StreamStateMachineTask) {
                    streamStateMachine();
                    // The 20 ms pause applies only once a header exists with a sample period of at
                    // least 1 ms; before the header, or for faster sampling, the loop runs with no
                    // pause.
                    if ( ( streamHeader != null ) && 
                         ( streamHeader.getSamplePeriod_mS() >= 1 ) ) {
                        try {
                            Thread.sleep(20); // This will minimize the "spamming" of stream query commands.
                        } catch (InterruptedException e) {
                            // thrown if the thread is interrupted
                            terminate_StreamStateMachineTask = true;
                        }
                    }

                    // Checked on every pass, so losing the server ends the stream even while
                    // RUNNING.
                    if (!QISManager.getInstance().isServerConnected()) {
                        LOGGER.info("QIS connection lost - terminating");
                        terminate_StreamStateMachineTask = true;
                    }
                }

                // When complete
                streamState.set(StreamStates.STOPPED);
                // Reset here so the next initiateStream does not exit at once; terminateStream
                // also resets it after its join.
                terminate_StreamStateMachineTask = false;
                if (getRwFileSource() != null) {
                    // Runs before flush and before the writer is stopped.
                    recordSaveDateTime();
                    getRwFileSource().flush();
                    // Blocks until every buffer already queued has been written.
                    terminate_FileDataInTask(); // this has a join command
                }
                // Views and callers see the source as invalid only after the writer has finished.
                setValid(false);

                streamSampleReceived = true;
                LOGGER.info("Streaming complete");
            }
        }, "SSMTask-"+threadNumber++);

        streamStateMachineTask.start();
    }

    /**************************************************************************
     * Add data to the stats class if caching is enabled
     *
     * @param sourceDataGroupList
     *************************************************************************/
    private void cacheStatsTimeline(SourceDataGroupList sourceDataGroupList) {
        // Nothing is cached unless the live stats timeline cache is enabled.
        StatsTimelineCacheLive statsTimelineCacheLive = CacheStats.getInstance().getStatsTimelineCacheLive();
        if (!statsTimelineCacheLive.isEnabled()) {
            return;
        }
        statsTimelineCacheLive.cache(sourceDataGroupList);
    }

    /**
     * Finds the QPS file in the recording's base folder and passes it to the device details; with
     * no match or more than one, nothing is written.
     */
    private void recordSaveDateTime() {
        DeviceInfoBase deviceInfoBase = getRwFileSource().fileSet.getDeviceDetails();
        String fullBaseDir = getRwFileSource().fileSet.fullBaseDir;

        // Use an extension filter to allow only QPS files to be read
        File fullBaseDirFile = new File(fullBaseDir);

        File[] dirFiles = fullBaseDirFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return QPSFile.endsWithExt(file);
            }
        });

        // listFiles returns null when the folder is missing or unreadable, so that case returns
        // too.
        if (dirFiles == null || dirFiles.length != 1) {
            return;
        }

        File fileSetId = new File(dirFiles[0].getAbsolutePath());
        try {
            // A write failure is ignored, so stream shutdown goes on.
            deviceInfoBase.writeFileSetIdSaved(fileSetId);
        } catch (IOException e1) {
            // ignored
        }
    }

    /**************************************************************************
     * inits the file source and starts the stream state machine. The file source
     * will not actually start its writing thread until after a header is read from
     * the data source (typically a device).
     *
     * @param recordingPath
     * @param recordingName
     * @param deviceChannelsRef
     * @param streamMode
     * @param ssOptions
     * @return
     *************************************************************************/
    public boolean initiateStream(String recordingPath, String recordingName, DeviceChannels deviceChannelsRef, StreamRecordModes streamMode, IFStreamStartOptions ssOptions) {
        // Returns true only when the start command succeeds, and only then is the state-machine
        // thread started.
        boolean retVal = false;

        // Path and name are stored here and read later by the header step when it creates the
        // FileSource.
        setRecordingPath(recordingPath);
        setRecordingName(recordingName);
        setStreamRecordMode(streamMode);

        if (ssOptions != null) {
            // Options are applied to this source before the bit count and the start command are
            // sent.
            ssOptions.sendOptionsTo(this);
        }
        // Set the bit count on the device
        cmdSetBitCount();

        debugDeviceChannels = deviceChannelsRef;
        // A failed start leaves no thread running, and the method returns false.
        if (cmdStartStream()) {
            createStreamStateMachineTask();
            retVal = true;
        }

        return retVal;
    }

    /**
     * Written by initiateStream and read on the state-machine thread in WAITHEADER.
     */
    private String recordingName;
    private String getRecordingName() { return recordingName; }
    private void setRecordingName(String recordingName) { this.recordingName = recordingName; }

    private String recordingPath;
    private String getRecordingPath() { return recordingPath; }
    private void setRecordingPath(String recordingPath) { this.recordingPath = recordingPath; }

    /**
     * If the terminate command fails, only a stop is sent and the state-machine thread is not
     * joined here; its loop ends when a status query reports a stop or the server disconnects.
     */
    public void terminateStream() {
        if (!cmdTerminateStream()) {
            // Terminate not supported, stop the stream instead
            cmdStopStream();
            return;
        }

        if (streamStateMachineTask != null) {
            // Joining waits for the thread's whole cleanup, including the file flush and the
            // writer join.
            terminate_StreamStateMachineTask = true;
            try {
                streamStateMachineTask.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Cleared again after the join so a new stream can start.
            terminate_StreamStateMachineTask = false;
        }
        streamStateMachineTask = null;
    }

    /**************************************************************************
     * Build a full (absolute) path for live data.
     * @param fileName
     */
    public String buildFilePath(String fileName) {
        // Plain string concatenation with no separator added, so fileName must fit directly after
        // the archive path.
        return getLiveFileBasePath() + fileName;
    }

    /**************************************************************************
     * Return the full path to the base folder for the live file being streamed.
     * @return
     */
    public String getLiveFileBasePath() {
        // Needs rwFileSource, so it fails before the header is read or after shutdown.
        return getRwFileSource().fullArchivePath;
    }

    /**************************************************************************
     * Return the full path to the base folder for this streaming source.
     * @return
     */
    public String getArchiveFileBasePath() {
        // Reads the directory from the FileSource's stream file index instead of fullArchivePath.
        return getRwFileSource().getStreamFileIndex().directoryPath;
    }

    public long getSamplePeriod_nS() {
        // The sample period comes from the header of the file set's stream index; logValueAt_nS
        // divides by it.
        return getRwFileSource().fileSet.getStreamFileIndex().header.getSamplePeriod_nS();
    }

    /**************************************************************************
     * Sets the class to live/archive mode.  These methods should not be used
     * in this class (they are for child classes).
     *************************************************************************/
    @Override
    public void setLiveMode() {
        // unused
    }

    /**
     * Left empty; the mode is fixed by the constructor that was used.
     */
    @Override
    public void setArchiveMode() {
        // unused
    }

    /**************************************************************************
     * Shutdown the class.  This will halt any streaming, close network connections and shutdown
     * any threads that were created.  It should be called before exiting a program or before
     * closing a file and creating a stream source from it.
     **************************************************************************/
    @Override
    public void shutdown() {
        // Order: stop any running stream (which joins the state-machine thread), shut the live
        // connection, stop the writers, then close the FileSource and the views.
        if (isLiveMode) {
            if (streamState.get() != StreamStates.STOPPED) {
                terminateStream();
            }
            liveSource.shutdown();
            // If the state-machine cleanup already ended the writers, each join returns at once.
            terminate_FileDataInTask();  // for live data only
        }

        if ( getRwFileSource() != null) {
            getRwFileSource().shutdown();
            // Cleared so a later shutdown call skips the FileSource.
            setRwFileSource(null);
        }

        // Unlike shutdownAllViews, the list is not cleared and the FX timer is left running.
        if (viewList != null) {
            for (StreamSourceView ssv : viewList) {
                ssv.shutdown();
            }
        }
    }

    /**************************************************************************
     * Methods to communicate with waveform server. Remember - some devices and
     * DAS do not support all these commands so it will have to be managed by the
     * application using the source class.
     *************************************************************************/
    @Override
    public String cmdSetStreamModePower(String param) {
        // Every forwarding command follows this pattern: live sources call liveSource, archives
        // get null.
        if (isLiveMode) return liveSource.cmdSetStreamModePower(param);
        return null;
    }

    @Override
    public String cmdGetStreamModePower() {
        if (isLiveMode) return liveSource.cmdGetStreamModePower();
        return null;
    }

    @Override
    public boolean cmdStartStream() {
        if (isLiveMode) {
           // A delegate, when set, takes precedence over liveSource for this command.
           if (overridingStreamDelegate != null) {
               return overridingStreamDelegate.cmdStartStream();
           }

           return liveSource.cmdStartStream();
        }
        // An archive never starts a stream, so initiateStream returns false for it.
        return false;
    }

    @Override
    public boolean cmdStopStream() {
        if (isLiveMode) {
            if (overridingStreamDelegate != null) {
                return overridingStreamDelegate.cmdStopStream();
            }

            return liveSource.cmdStopStream();
        }
        return false;
    }

    @Override
    public boolean cmdTerminateStream() {
        if (isLiveMode) {
            if (overridingStreamDelegate != null) {
                return overridingStreamDelegate.cmdTerminateStream();
            }
            return liveSource.cmdTerminateStream();
        }
        return false;
    }

    @Override
    public CmdStruct cmdQueryStream() {
        // An archive gets this freshly constructed CmdStruct instead of null.
        CmdStruct cmd = new CmdStruct();
        if (isLiveMode) {
            if (overridingStreamDelegate != null) {
                return overridingStreamDelegate.cmdQueryStream();
            }
            cmd = liveSource.cmdQueryStream();
        }
        return cmd;
    }

    @Override
    public CmdStruct cmdReadStreamHeader() {
        // The state machine reads cmd.response from this result, so archives return an object here
        // rather than null.
        CmdStruct cmd = new CmdStruct();
        if (isLiveMode) {
            if (overridingStreamDelegate != null) {
                return overridingStreamDelegate.cmdReadStreamHeader();
            }
            cmd = liveSource.cmdReadStreamHeader();
        }
        return cmd;
    }

    @Override
    public CmdStruct cmdReadStreamData() {
        // The RUNNING step checks bBuffer on this result for null before parsing.
        CmdStruct cmd = new CmdStruct();
        if (isLiveMode) {
            if (overridingStreamDelegate != null) {
                return overridingStreamDelegate.cmdReadStreamData();
            }
            cmd = liveSource.cmdReadStreamData();
        }
        return cmd;
    }

    @Override
    public String cmdGetAveraging() {
        if (isLiveMode) return liveSource.cmdGetAveraging();
        return null;
    }

    @Override
    public String cmdSetAveraging(String avgState) {
        String retVal = null;
        if (isLiveMode) {
            // A running stream is terminated before the averaging change is sent.
            if (streamState.get() != StreamStates.STOPPED) {
                terminateStream();
            }
            retVal = liveSource.cmdSetAveraging(avgState);
        }
        return retVal;
    }

    @Override
    public String cmdGetRecTriggerMode() {
        if (isLiveMode) return liveSource.cmdGetRecTriggerMode();
        return null;
    }

    @Override
    public String cmdSetRecTriggerMode(String triggerMode) {
        if (isLiveMode) return liveSource.cmdSetRecTriggerMode(triggerMode);
        return null;
    }

    @Override
    public String cmdGetRecTriggerType() {
        if (isLiveMode) return liveSource.cmdGetRecTriggerType();
        return null;
    }

    @Override
    public String cmdSetRecTriggerType(String triggerType) {
        if (isLiveMode) return liveSource.cmdSetRecTriggerType(triggerType);
        return null;
    }

    @Override
    public String cmdGetPatTriggerExt() {
        if (isLiveMode) return liveSource.cmdGetPatTriggerExt();
        return null;
    }

    @Override
    public String cmdSetPatTriggerExt(boolean On) {
        if (isLiveMode) return liveSource.cmdSetPatTriggerExt(On);
        return null;
    }

    @Override
    public String cmdGetPatTriggerExtType() {
        if (isLiveMode) return liveSource.cmdGetPatTriggerExtType();
        return null;
    }

    @Override
    public String cmdSetPatTriggerExtType(boolean edge) {
        if (isLiveMode) return liveSource.cmdSetPatTriggerExtType(edge);
        return null;
    }

    @Override
    public String cmdGetPatRepeatCount() {
        if (isLiveMode) return liveSource.cmdGetPatRepeatCount();
        return null;
    }

    @Override
    public String cmdSetPatRepeatCount(int repeatCount) {
        if (isLiveMode) return liveSource.cmdSetPatRepeatCount(repeatCount);
        return null;
    }

    @Override
    public String cmdGetChannelRecordEnable(String channel) {
        if (isLiveMode) return liveSource.cmdGetChannelRecordEnable(channel);
        return null;
    }

    @Override
    public String cmdSetChannelRecordEnable(String channel, String option) {
        String retVal = null;
        if (isLiveMode) {
            // A running stream is terminated before the channel enable change is sent.
            if (streamState.get() != StreamStates.STOPPED) {
                terminateStream();
            }
            retVal = liveSource.cmdSetChannelRecordEnable(channel, option);
        }
        return retVal;
    }

    @Override
    public String cmdPatternAdd(String channel, String parameters) {
        if (isLiveMode) return liveSource.cmdPatternAdd(channel, parameters);
        return null;
    }

    @Override
    public String cmdPatternDelete(String channel, String index) {
        if (isLiveMode) return liveSource.cmdPatternDelete(channel, index);
        return null;
    }

    @Override
    public String cmdPatternClear(String channel) {
        if (isLiveMode) return liveSource.cmdPatternClear(channel);
        return null;
    }

    @Override
    public String[] cmdPatternDump(String channel) {
        if (isLiveMode) return liveSource.cmdPatternDump(channel);
        return null;
    }

    @Override
    public String cmdRunPattern(String state) {
        if (isLiveMode) return liveSource.cmdRunPattern(state);
        return null;
    }

    @Override
    public String cmdGetRunPattern() {
        if (isLiveMode) return liveSource.cmdGetRunPattern();
        return null;
    }

    @Override
    public String cmdSetConfRunTrigMode(String state) {
        if (isLiveMode) return liveSource.cmdSetConfRunTrigMode(state);
        return null;
    }

    @Override
    public String cmdGetConfRunTrigMode() {
        if (isLiveMode) return liveSource.cmdGetConfRunTrigMode();
        return null;
    }

    @Override
    public String cmdSetConfOutMode(String state) {
        if (isLiveMode) return liveSource.cmdSetConfOutMode(state);
        return null;
    }

    @Override
    public String cmdGetConfOutMode() {
        if (isLiveMode) return liveSource.cmdGetConfOutMode();
        return null;
    }

    @Override
    public String cmdSetConfOutPortPull(String port, String mode) {
        if (isLiveMode) return liveSource.cmdSetConfOutPortPull(port, mode);
        return null;
    }

    @Override
    public String cmdGetConfPortPull(String port) {
        if (isLiveMode) return liveSource.cmdGetConfPortPull(port);
        return null;
    }

    @Override
    public String cmdSetRunPower(String state) {
        if (isLiveMode) return liveSource.cmdSetRunPower(state);
        return null;
    }

    @Override
    public String cmdGetRunPower() {
        if (isLiveMode) return liveSource.cmdGetRunPower();
        return null;
    }

    @Override
    public String cmdSetConfOutLimit(String channel, String limit) {
        if (isLiveMode) return liveSource.cmdSetConfOutLimit(channel, limit);
        return null;
    }

    @Override
    public String cmdGetConfOutLimit(String channel) {
        if (isLiveMode) return liveSource.cmdGetConfOutLimit(channel);
        return null;
    }

    @Override
    public String cmdSetSignalVoltage(String channel, String voltage) {
        if (isLiveMode) return liveSource.cmdSetSignalVoltage(channel, voltage);
        return null;
    }

    @Override
    public String cmdGetSignalVoltage(String channel) {
        if (isLiveMode) return liveSource.cmdGetSignalVoltage(channel);
        return null;
    }

    @Override
    public String cmdSetStreamResample(String state) {
        if (isLiveMode) return liveSource.cmdSetStreamResample(state);
        return null;
    }

    @Override
    public String cmdGetStreamResample() {
        if (isLiveMode) return liveSource.cmdGetStreamResample();
        return null;
    }

    @Override
    public String cmdSetTrigOutMode(String mode) {
        if (isLiveMode) return liveSource.cmdSetTrigOutMode(mode);
        return null;
    }

    @Override
    public String cmdGetTrigOutMode() {
        if (isLiveMode) return liveSource.cmdGetTrigOutMode();
        return null;
    }

    @Override
    public String cmdSetTrigOutThresholdCurrent(String chName, String threshold) {
        if (isLiveMode) return liveSource.cmdSetTrigOutThresholdCurrent(chName, threshold);
        return null;
    }

    @Override
    public String cmdGetTrigOutThresholdCurrent(String chName) {
        if (isLiveMode) return liveSource.cmdGetTrigOutThresholdCurrent(chName);
        return null;
    }

    @Override
    public String cmdSetTrigOutThresholdPower(String chName, String threshold) {
        if (isLiveMode) return liveSource.cmdSetTrigOutThresholdPower(chName, threshold);
        return null;
    }

    @Override
    public String cmdGetTrigOutThresholdPower(String chName) {
        if (isLiveMode) return liveSource.cmdGetTrigOutThresholdPower(chName);
        return null;
    }

    @Override
    public String cmdGetRunInt() {
        if (isLiveMode) return liveSource.cmdGetRunInt();
        return null;
    }

    @Override
    public String cmdGetTest() {
        if (isLiveMode) return liveSource.cmdGetTest();
        return null;
    }

    @Override
    public String cmdSetFaultReset() {
        if (isLiveMode) return liveSource.cmdSetFaultReset();
        return null;
    }

    @Override
    public String cmdSetBitCount() {
        // Sent by initiateStream before every stream start.
        if (isLiveMode) return liveSource.cmdSetBitCount();
        return null;
    }

    @Override
    public boolean saveHeaderFromCmd(List<String> header) {
        boolean retVal = false;
        if (isLiveMode) {
            // The header is adopted only when the live source accepts it; on failure streamHeader
            // keeps its old value.
            retVal = liveSource.saveHeaderFromCmd(header);
            if (retVal) streamHeader = liveSource.streamHeader;
            return retVal;
        }

        return false;
    }

    @Override
    public boolean startDataSource(String recordingPath, String recordingName, ArrayList<StreamHeaderBaseData.ChannelGroup> deviceChannels, DeviceInfoBase deviceInfoBase, Consumer<Integer> fileCreatedIncrementConsumer) throws IOException {
        // The header must be read first before the file source can be created.
        if (isLiveMode) {
            // Needs the header already saved, because the FileSource is built from streamHeader's
            // group list.
            setRwFileSource(createFileSource(false, streamHeader, recordingPath, recordingName, liveSource.getDeviceUser(), streamHeader.getGroupList(), deviceInfoBase, fileCreatedIncrementConsumer));
            // The FileSource exists before the live source starts sending data.
            return liveSource.startDataSource(streamHeader.getDetailsList());
        }
        return false;
    }

    @Override
    public boolean stopDataSource() {
        // Does nothing and always returns false.
        return false;
    }

    public void clearStreamData() {
        // Resets both counters; streamSizeFXSynced follows on the timer's next update.
        lastWriteRecordSize.set(0);
        streamSize.set(0L);
    }

    /**************************************************************************
     * Returns whether the source is valid.
     **************************************************************************/
    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    /**
     * Creates a timeline of values for a sparse data channel
     */
    public boolean createSparseChannel(String channelNameStr, String channelGroupStr, String baseUnitsStr, String usePrefixStr) {
        final boolean usePrefix;
        // Only "yes" or "no", in any case, are accepted; any other text returns false without
        // creating a channel.
        if (usePrefixStr.equalsIgnoreCase("yes")) {
            usePrefix = true;
        } else if (usePrefixStr.equalsIgnoreCase("no")) {
            usePrefix = false;
        } else {
            return false;
        }

        ChannelInfoRecord cir = new ChannelInfoRecord(channelNameStr, "", baseUnitsStr, channelGroupStr, true, ChannelSourceType.SPARSEDATA, usePrefix, -1L);
        // Fixed lower limit of 1.0 set on every sparse channel.
        cir.setMaxLowerLimit(1.0);
        String recPath = rwFileSource.getFullArchivePath();
        File recDir = new File(recPath);
        // The group id comes from DataStorage for this recording folder and is stored as the
        // channel's sorted group id.
        int groupId = DataStorage.getInstance().sparseDataGroupId(recDir);
        cir.setSortedGroupId(groupId);

        // Sparse values are stored as doubles.
        cir.setChannelDataType(ChannelDataType.makeDouble());
        cir.setChannelSourceType(ChannelSourceType.SPARSEDATA);
        if (usePrefix) {
            // The base units are forced only when a prefix is used.
            cir.forceBaseUnits(baseUnitsStr);
        }
        // Needs rwFileSource, which exists only after the header is read or an archive is opened.
        rwFileSource.createSparseDataFileSource(cir);
        return true;
    }

    /**
     * Log a value for sparse data at specified time offset.
     * @param cir
     * @param time_nS
     * @param value
     */
    public boolean logValueAt_nS(ChannelInfoRecord cir, long time_nS, double value) {
        // Integer division turns the time into a sample index, truncating any remainder. Example:
        // 2,500,000 ns at a 1,000,000 ns period logs at index 2.
        return rwFileSource.logValue(cir, time_nS/getSamplePeriod_nS(), value);
    }

    public FileSource getRwFileSource() {
        return rwFileSource;
    }

    public void setRwFileSource(FileSource rwFileSource) {
        this.rwFileSource = rwFileSource;
    }

    /**
     * Finds the channel info record matching the given group and channel names.
     *
     * @param group
     * @param channel
     * @return
     */
    public ChannelInfoRecord channelInfoRecord(final String group, final String channel) {
        // Matching is case-insensitive on both channel and group; the first match is returned, and
        // null if none matches.
        DeviceChannels sourceDeviceChannels = getDeviceChannels();
        if (sourceDeviceChannels != null) {
            // Iterates over a copy, so channels added to the set during the search do not disturb
            // the loop.
            for (ChannelInfoRecord cir : new ArrayList<>(sourceDeviceChannels)) {
                if (cir.name.equalsIgnoreCase(channel) && cir.getGroup().equalsIgnoreCase(group)) {
                    return cir;
                }
            }
        }
        return null;
    }

    public void setDeviceStreamValidationRecords(DeviceStreamValidationRecords deviceStreamValidationRecords) {
        // Must be set before the first MOM buffer to take effect, since channels are set up only
        // once per source.
        this.deviceStreamValidationRecords = deviceStreamValidationRecords;
    }
}
