/*
 * Manages loop recording, in which a running stream's timeline is held to a set time window and
 * each out file keeps its data in a circular buffer. It is a singleton that registers the loop
 * in/out files and their temporary buffers, and it follows stream start and stop through a
 * listener on the chart controller's running property. On start the timeline is reset and a 30 Hz
 * timer calls updateTimeline to keep the view clamped to the window. On stop the view is clamped
 * once more. The previous stream's files and buffers stay registered until the next stream
 * requests its first out buffer, so save can still run after stopping. save rewrites each matching
 * data file from its circular buffer, then corrects the index files' record ranges and the window
 * properties.
 */
package dataSource;

import Channels.ChannelDataType;

import FileIO.LoopStreamInFile;
import FileIO.LoopStreamOutFile;
import FileIO.StreamFile;
import FileIO.WindowProperties;

import FileIndex.RecordingMetaData;

import application.ChartWindowController;
import application.QPSIndexFiles;

import com.elsano.qc.files.cbuffers.FileCircularBuffer;
import com.elsano.qc.files.cbuffers.TmpBuffers;
import com.elsano.qc.utils.TimeUnit;
import com.elsano.qc.utils.pairs.LongLongPair;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import location.WindowLocationManager;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.javafx.QAnimationTimer;
import utils.stats.CacheStats;
import utils.stats.StatsTimelineCacheLive;

public class LoopRecordingManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoopRecordingManager.class);

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile LoopRecordingManager instance = null;

    /**
     * While true, stream start/stop drives the timeline and live stats caching is off; see
     * setEnabled.
     */
    private boolean isEnabled;

    /**
     * -1 means unset; windowTime_nS then returns -1 and the timeline clamping is not set up from
     * it.
     */
    private double timeWindow;
    private String timeWindowUnits;

    /**
     * Keyed by the base file name given at registration; the first file registered under a key is
     * kept and later ones are ignored.
     */
    private Map<String, LoopStreamInFile> loopStreamInFiles;
    private Map<String, LoopStreamOutFile> loopStreamOutFiles;

    private Map<String, TmpBuffers> loopStreamInTmpBuffers;
    private Map<String, TmpBuffers> loopStreamOutTmpBuffers;

    private QAnimationTimer displayUpdateTimer;

    /**
     * System.nanoTime() taken when a loop stream starts; windowStartTimeRecNum measures elapsed
     * time from it.
     */
    private long startStreamTime_nS;

    protected ChartWindowController chartWindowController;

    /**
     * Keyed by each out file's own base name rather than the caller's key, and not cleared between
     * streams, so the record-number lookups by rmd.fileName find the latest file of that name.
     */
    protected Map<String, LoopStreamOutFile> loopStreamOutFileNames;

    /**
     * Set when a stream stops (and at first), so the next stream's first file starts afresh.
     */
    private boolean isNewStream = true;

    /**
     * Double-checked locking: the unsynchronised check avoids the lock once the instance exists,
     * and the second check inside the lock stops two threads from both constructing it.
     */
    public static LoopRecordingManager getInstance() {
        if (instance == null) {
            synchronized (LoopRecordingManager.class) {
                if (instance == null) {
                    instance = new LoopRecordingManager();
                }
            }
        }

        return instance;
    }

    private LoopRecordingManager() {

        initialise();
    }

    /**
     * Resets all state to disabled and unset and builds a fresh display timer; the timer is only
     * started later by changedStreamRunning.
     */
    public void initialise() {

        isEnabled = false;

        timeWindow = -1;
        timeWindowUnits = null;

        loopStreamInFiles = new HashMap<>();
        loopStreamOutFiles = new HashMap<>();

        loopStreamInTmpBuffers = new HashMap<>();
        loopStreamOutTmpBuffers = new HashMap<>();

        loopStreamOutFileNames = new HashMap<>();

        // About 0.033 s, so the timeline is updated roughly 30 times a second while the timer
        // runs.
        double updateIntervalS = 1.0 / 30.0;
        displayUpdateTimer = new QAnimationTimer(updateIntervalS) {
            @Override
            public void handleUpdate(long nowNS) {
                updateTimeline(nowNS);
            }
        };
    }

    /**
     * The listener added here is what calls changedStreamRunning. Only the per-stream file and
     * buffer maps are cleared; loopStreamOutFileNames and isNewStream keep their values.
     */
    public void initialiseChartWindowController(ChartWindowController chartWindowController) {
        this.chartWindowController = chartWindowController;
        if (chartWindowController != null) {
            chartWindowController.getIsStreamRunningProperty().addListener((observable, oldValue, newValue) -> changedStreamRunning(newValue));
        }

        isEnabled = false;

        loopStreamInFiles.clear();
        loopStreamOutFiles.clear();

        loopStreamInTmpBuffers.clear();
        loopStreamOutTmpBuffers.clear();
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Live stats-timeline caching is switched to the opposite of loop recording, so exactly one of
     * them is on at a time.
     */
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;

        boolean enableLiveCaching = !enabled;
        StatsTimelineCacheLive statsTimelineCacheLive = CacheStats.getInstance().getStatsTimelineCacheLive();
        statsTimelineCacheLive.setEnabled(enableLiveCaching);
    }

    public void setTimeWindow(double timeWindow) {
        this.timeWindow = timeWindow;
    }

    /**
     * Accepts only "uS", "mS" or "S", in any letter case; anything else throws and leaves the
     * current unit unchanged.
     */
    public void setTimeUnit(String unit) throws IllegalArgumentException {

        if (!(unit.equalsIgnoreCase("uS") || unit.equalsIgnoreCase("mS") || unit.equalsIgnoreCase("S"))) {
            throw new IllegalArgumentException("Invalid time units");
        }

        timeWindowUnits = unit;
    }

    /**
     * Returns -1 unless both the window length and its unit have been set; otherwise the TimeUnit
     * conversion gives nanoseconds.
     */
    public long windowTime_nS() {

        if (timeWindow == -1 || timeWindowUnits == null) {
            return -1;
        }

        TimeUnit tu = new TimeUnit(timeWindow, timeWindowUnits);
        return tu.to_nS();
    }

    public Map<String, LoopStreamInFile> getLoopStreamInFiles() {
        return loopStreamInFiles;
    }

    public void addLoopStreamInFile(String baseFileName, LoopStreamInFile loopStreamInFile) {

        if (!loopStreamInFiles.containsKey(baseFileName)) {
            loopStreamInFiles.put(baseFileName, loopStreamInFile);
        }
    }

    /**
     * The caller's key only guards the first map; the name map is always updated, so a newer out
     * file with the same base name replaces the older one for the record-number lookups.
     */
    public void addLoopStreamOutFile(String baseFileName, LoopStreamOutFile loopStreamOutFile) {

        if (!loopStreamOutFiles.containsKey(baseFileName)) {
            loopStreamOutFiles.put(baseFileName, loopStreamOutFile);
        }

        String loopStreamOutFileBaseFileName = loopStreamOutFile.getBaseFileName();
        loopStreamOutFileNames.remove(loopStreamOutFileBaseFileName);
        loopStreamOutFileNames.put(loopStreamOutFileBaseFileName, loopStreamOutFile);
    }

    public boolean isLoopStreamInFile(String baseFileName) {

        return loopStreamInFiles.containsKey(baseFileName);
    }

    /**
     * Lazily creates one TmpBuffers per base file name; numberBytes only takes effect on first
     * creation, and later calls return the existing buffers whatever size they pass.
     */
    public TmpBuffers loopStreamInTmpBuffers(String baseFileName, int numberBytes) {

        TmpBuffers tmpBuffers = loopStreamInTmpBuffers.get(baseFileName);
        if (tmpBuffers == null) {
            tmpBuffers = new TmpBuffers(numberBytes);
            loopStreamInTmpBuffers.put(baseFileName, tmpBuffers);
        }

        return tmpBuffers;
    }

    /**
     * Unlike the in-buffer variant, this first calls startNewStream, so the first out buffer
     * requested after a stop discards the previous stream's files and buffers.
     */
    public TmpBuffers loopStreamOutTmpBuffers(String baseFileName, int numberBytes) {

        startNewStream();

        TmpBuffers tmpBuffers = loopStreamOutTmpBuffers.get(baseFileName);
        if (tmpBuffers == null) {
            tmpBuffers = new TmpBuffers(numberBytes);
            loopStreamOutTmpBuffers.put(baseFileName, tmpBuffers);
        }

        return tmpBuffers;
    }

    /**
     * For each registered out file, the circular buffer is read as one contiguous block and
     * written over the data file of the same name under targetDir, converted to the type the saved
     * index declares. Index and window-property failures are logged rather than thrown; I/O errors
     * from the data files propagate.
     */
    public void save(File targetDir) throws IOException {

        for (LoopStreamOutFile loopStreamOutFile : loopStreamOutFiles.values()) {

            FileCircularBuffer fileCircularBuffer = loopStreamOutFile.getFileCircularBuffer();
            // The channel is opened only for the copy and closed again before the target file is
            // written.
            fileCircularBuffer.openFileChannel();

            ByteBuffer continuousByteBuffer = fileCircularBuffer.toContinuousBlock();
            int numberBytes = continuousByteBuffer.capacity();

            fileCircularBuffer.closeFileChannel();

            // A buffer with no matching file in targetDir is skipped. The saved recording may
            // store the channel in another type, which its index gives.
            File saveFile = saveCorrespondingFile(targetDir, loopStreamOutFile);
            if (saveFile != null) {
                ChannelDataType savedDataType = savedDataType(targetDir, saveFile.getName());
                replaceData(saveFile, toDataType(continuousByteBuffer, loopStreamOutFile.getChannelDataType(), savedDataType));
            }
        }

        boolean updateOK = updateIdxFiles(targetDir);
        if (!updateOK) {
            LOGGER.error("Scope-view recording failed to update the .dat index files");
        }

        updateOK = updateWindowProperties(targetDir);
        if (!updateOK) {
            LOGGER.error("Scope-view recording failed to update the window properties file");
        }
    }

    /**
     * Searches targetDir recursively and returns the first file found whose absolute path contains
     * the loop file's name; null when none does.
     */
    private File saveCorrespondingFile(File targetDir, StreamFile streamFile) {

        String loopFileName = streamFile.fileName();

        Collection<File> files = FileUtils.listFiles(targetDir, null, true);
        for (File file : files) {
            String filePathName = file.getAbsolutePath();

            if (filePathName.contains(loopFileName)) {
                return file;
            }
        }

        return null;
    }

    /**
     * Returns the data type from the first index file that reads successfully and has a channel
     * record for the data file; null when none does, and toDataType then leaves the block as it
     * is.
     */
    private ChannelDataType savedDataType(File targetDir, String dataFileName) {

        for (File idxFile : QPSIndexFiles.fromRecDir(targetDir).recDirIndexFiles()) {
            RecordingMetaData rmd = new RecordingMetaData(idxFile);
            if (rmd.read() && rmd.dataFileNameToChannelRecord(dataFileName) != null) {
                return rmd.dataFileNameToChannelDataType(dataFileName);
            }
        }
        return null;
    }

    /**
     * The values of the block in another data type; integer types take the rounded value.
     */
    private ByteBuffer toDataType(ByteBuffer block, ChannelDataType from, ChannelDataType to) {

        if (to == null || to.equals(from)) {
            return block;
        }

        // Reads from the block's current position. Example: a 6-byte block of 2-byte shorts gives
        // 3 values; converted to 4-byte floats, the output holds 12 bytes.
        int numberValues = block.remaining() / from.dataSizeBytes();
        ByteBuffer converted = ByteBuffer.allocate(numberValues * to.dataSizeBytes());
        for (int i = 0; i < numberValues; i++) {
            double value;
            if (from.isByte()) value = block.get();
            else if (from.isShort()) value = block.getShort();
            else if (from.isInt()) value = block.getInt();
            else if (from.isLong()) value = block.getLong();
            else if (from.isFloat()) value = block.getFloat();
            else value = block.getDouble();

            // Integer targets get Math.round, so 2.6 becomes 3 and -2.5 becomes -2, then a
            // narrowing cast to the target width.
            if (to.isByte()) converted.put((byte) Math.round(value));
            else if (to.isShort()) converted.putShort((short) Math.round(value));
            else if (to.isInt()) converted.putInt((int) Math.round(value));
            else if (to.isLong()) converted.putLong(Math.round(value));
            else if (to.isFloat()) converted.putFloat((float) value);
            else converted.putDouble(value);
        }
        // Flipped so the position is 0 and the limit marks the written end; replaceData writes
        // from position to limit.
        converted.flip();
        return converted;
    }

    private void replaceData(File saveFile, ByteBuffer continuousByteBuffer) throws IOException {

        RandomAccessFile ra = new RandomAccessFile(saveFile, "rw");

        FileChannel fileChannel = ra.getChannel();
        // Truncating to zero first means a shorter new block leaves none of the old file's bytes
        // behind.
        fileChannel.truncate(0L);
        fileChannel.position(0L);

        // FileChannel.write may write only part of the buffer per call, so it loops until nothing
        // remains.
        while (continuousByteBuffer.hasRemaining()) {
            fileChannel.write(continuousByteBuffer);
        }

        fileChannel.close();
    }

    /**
     * Rewrites only index files whose first data file name equals a registered loop in file's
     * name; others are left alone. Returns false at the first failed read, delete or write,
     * leaving any later index files unprocessed.
     */
    private boolean updateIdxFiles(File targetDir) throws IOException {

        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(targetDir);
        File[] idxFiles = qpsIndexFiles.recDirIndexFiles();

        for (File idxFile : idxFiles) {

            RecordingMetaData rmd = new RecordingMetaData(idxFile);
            boolean readOK = rmd.read();
            if (!readOK) {
                return false;
            }

            LoopStreamInFile loopStreamInFile = loopStreamInFileCorrespondingFile(rmd);
            if (loopStreamInFile != null) {

                // The first record number and the record count come from the circular buffer.
                // Example: firstRecordNumber 100 with 50 records gives lastRecordNumber 149.
                long startRecordNumber = datasetStartRecordNumber(rmd);
                // -1 means no out file or no window, so the index keeps its own first record
                // number.
                if (startRecordNumber != -1) {
                    rmd.firstRecordNumber = startRecordNumber;
                }
                rmd.numberRecords = numberRecords(rmd);
                rmd.lastRecordNumber = rmd.firstRecordNumber + rmd.numberRecords - 1;

                Path filePath = idxFile.toPath();
                try {
                    // The old index file is removed before rmd.write(); if the write then fails,
                    // the file stays deleted and false is returned.
                    Files.delete(filePath);
                } catch (IOException exception) {
                    return false;
                }

                boolean writeOK = rmd.write();
                if (!writeOK) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns true without changes when the stored start/end times already lie within the timeline
     * range. Otherwise the range is taken from the data000 index. Example: records 100 to 149 at
     * 20 µs give 2000 µs to 2980 µs.
     */
    private boolean updateWindowProperties(File targetDir) {

        WindowProperties winProps = new WindowProperties(targetDir);

        if (winProps.isStartEndTimesInTimelineRange()) {
            return true;
        }

        // Extract recording acquisition details

        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(targetDir);
        File data000IndexFile = qpsIndexFiles.data000IndexFile();
        if (data000IndexFile == null) {
            return false;
        }

        RecordingMetaData rmd = new RecordingMetaData(data000IndexFile);
        boolean readOK = rmd.read();
        if (!readOK) {
            return false;
        }

        long startRecNumber = rmd.firstRecordNumber;
        long endRecNumber = rmd.lastRecordNumber;

        int dt_uS = rmd.deviceSamplePeriod_uS;
        long startRecTime_uS = startRecNumber * dt_uS;
        long endRecTime_uS = endRecNumber * dt_uS;

        return winProps.updateWindowPropertiesToMatchTimeline(startRecTime_uS, endRecTime_uS, dt_uS);
    }

    /**
     * Matching here is exact equality with the index's first file name, while
     * saveCorrespondingFile matches by substring of the path.
     */
    private LoopStreamInFile loopStreamInFileCorrespondingFile(RecordingMetaData rmd) {

        String fileName0 = rmd.fileNames.getFirst();

        for (LoopStreamInFile loopStreamInFile : loopStreamInFiles.values()) {
            String loopStreamInFileFileName = loopStreamInFile.fileName();
            if (loopStreamInFileFileName.equals(fileName0)) {
                return loopStreamInFile;
            }
        }

        return null;
    }

    private LoopStreamOutFile loopStreamOutFileCorrespondingFile(RecordingMetaData rmd) {

        String fileName0 = rmd.fileNames.getFirst();

        for (LoopStreamOutFile loopStreamOutFile : loopStreamOutFiles.values()) {
            String loopStreamOutFileFileName = loopStreamOutFile.fileName();
            if (loopStreamOutFileFileName.equals(fileName0)) {
                return loopStreamOutFile;
            }
        }

        return null;
    }

    /**
     * Returns Integer.MAX_VALUE when no loop in files are registered.
     */
    public int fastestDt_nS() {
        int fastest_nS = Integer.MAX_VALUE;

        for (LoopStreamInFile loopStreamInFile : loopStreamInFiles.values()) {
            int dt = loopStreamInFile.getDt_nS();
            if (dt < fastest_nS) {
                fastest_nS = dt;
            }
        }

        return fastest_nS;
    }

    /**
     * Example: 5 s elapsed, a 2 s window and a 1 ms dt give diff 3 s, so start record 3000,
     * returned with the elapsed 5 s. While elapsed time is within the window both values are 0.
     */
    public LongLongPair windowStartTimeRecNum(long dt_nS) {

        long windowTime_nS = windowTime_nS();

        long nowTime_nS = System.nanoTime();
        long elapsedTime_nS = nowTime_nS - startStreamTime_nS;

        long diff = elapsedTime_nS - windowTime_nS;
        if (diff <= 0) {
            return new LongLongPair(0, 0);
        }

        long startRecNumber = diff / dt_nS;

        return new LongLongPair(elapsedTime_nS, startRecNumber);
    }

    /**
     * Ignored unless loop recording is enabled. On start, the timeline is reset before the timer
     * starts. The start time is taken last. On stop, the next stream's first file discards this
     * stream's state.
     */
    private void changedStreamRunning(boolean isStreamRunning) {
        if (!isEnabled) {
            // a stream after loop recording was switched off has its timeline from zero again
            if (isStreamRunning && chartWindowController != null)
                chartWindowController.getTimelineWindowLocationManager().setMinimumExtent(Duration.ZERO);
            return;
        }

        if (isStreamRunning) {
            resetTimeline();

            displayUpdateTimer.start();

            startStreamTime_nS = System.nanoTime();

        } else {

            displayUpdateTimer.stop();

            stopStreaming();

            isNewStream = true;
        }
    }

    /**
     * Discards the files and buffers of the last stream, which stay until then for saving. It runs
     * when the first file of the next stream is made: the stream's files are made as its header
     * is read, before the stream reports running.
     */
    private void startNewStream() {
        if (!isNewStream) {
            return;
        }
        isNewStream = false;

        // Cleared here rather than on stop, so save after stopping still finds the last stream's
        // files.
        loopStreamInFiles.clear();
        loopStreamOutFiles.clear();

        for (Map.Entry<String, TmpBuffers> entry : loopStreamInTmpBuffers.entrySet()) {
            TmpBuffers tmpBuffers = entry.getValue();
            tmpBuffers.clear();
        }

        for (Map.Entry<String, TmpBuffers> entry : loopStreamOutTmpBuffers.entrySet()) {
            TmpBuffers tmpBuffers = entry.getValue();
            tmpBuffers.clear();
        }

        loopStreamInTmpBuffers.clear();
        loopStreamOutTmpBuffers.clear();
    }

    /**
     * Called by the display timer about 30 times a second. Once the timeline's maximum extent
     * passes the window, the view is fixed at the window length and its start and minimum extent
     * move to end − window. Example: 12 s elapsed with a 10 s window gives a start of 2 s.
     */
    public void updateTimeline(long now_nS) {
        if (chartWindowController == null) {
            return;
        }

        WindowLocationManager timelineWindowLocationManager = chartWindowController.getTimelineWindowLocationManager();

        Duration endTimeDuration = timelineWindowLocationManager.getMaximumExtent();
        long elapsedTime_nS = endTimeDuration.toNanos();
        long timeWindow_nS = windowTime_nS();

        if (elapsedTime_nS > timeWindow_nS) {

            Duration windowDuration = Duration.ofNanos(timeWindow_nS);
            timelineWindowLocationManager.setWindowDuration(windowDuration);

            long windowStartTime_nS = elapsedTime_nS - timeWindow_nS;
            Duration startTimeDuration = Duration.ofNanos(windowStartTime_nS);
            timelineWindowLocationManager.setWindowStartTime(startTimeDuration);
            timelineWindowLocationManager.setMinimumExtent(startTimeDuration);
        }
    }

    /**
     * Runs once on stop and applies the same clamp as updateTimeline, so the final view ends at
     * the last time reached; nothing changes if the stream never exceeded the window.
     */
    private void stopStreaming() {
        if (chartWindowController == null) {
            return;
        }

        WindowLocationManager timelineWindowLocationManager = chartWindowController.getTimelineWindowLocationManager();

        Duration endTimeDuration = timelineWindowLocationManager.getMaximumExtent();
        long elapsedTime_nS = endTimeDuration.toNanos();
        long timeWindow_nS = windowTime_nS();

        if (elapsedTime_nS <= timeWindow_nS) {
            return;
        }

        Duration windowDuration = Duration.ofNanos(timeWindow_nS);
        timelineWindowLocationManager.setWindowDuration(windowDuration);

        long windowStartTime_nS = elapsedTime_nS - timeWindow_nS;
        Duration startTimeDuration = Duration.ofNanos(windowStartTime_nS);
        timelineWindowLocationManager.setWindowStartTime(startTimeDuration);
        timelineWindowLocationManager.setMinimumExtent(startTimeDuration);
    }

    /**
     * Called on stream start before the timer runs. If the previous timeline exceeded the window,
     * the start, minimum extent and maximum extent all go to zero so the new stream begins at time
     * zero; otherwise nothing is changed.
     */
    public void resetTimeline() {
        if (chartWindowController == null) {
            return;
        }

        WindowLocationManager timelineWindowLocationManager = chartWindowController.getTimelineWindowLocationManager();

        Duration endTimeDuration = timelineWindowLocationManager.getMaximumExtent();
        long elapsedTime_nS = endTimeDuration.toNanos();
        long timeWindow_nS = windowTime_nS();

        if (elapsedTime_nS <= timeWindow_nS) {
            return;
        }

        Duration windowDuration = Duration.ofNanos(timeWindow_nS);
        timelineWindowLocationManager.setWindowDuration(windowDuration);

        Duration newStartTimeDuration = Duration.ofNanos(0);
        timelineWindowLocationManager.setWindowStartTime(newStartTimeDuration);
        timelineWindowLocationManager.setMinimumExtent(newStartTimeDuration);

        Duration newEndTimeDuration = Duration.ofNanos(0);
        timelineWindowLocationManager.setMaximumTimeExtent(newEndTimeDuration);
    }

    /**
     * Returns -1 when there is no controller or the window is unset, and 0 while the timeline is
     * still within the window. Otherwise it returns the record number at the current window start.
     */
    public long datasetStartRecordNumber() {
        if (chartWindowController == null) {
            return -1L;
        }

        long timeWindow_nS = windowTime_nS();
        if (timeWindow_nS == -1) {
            return -1L;
        }

        WindowLocationManager timelineWindowLocationManager = chartWindowController.getTimelineWindowLocationManager();

        Duration endTimeDuration = timelineWindowLocationManager.getMaximumExtent();
        long elapsedTime_nS = endTimeDuration.toNanos();

        if (elapsedTime_nS <= timeWindow_nS) {
            return 0;
        }

        Duration startTimeDuration = timelineWindowLocationManager.getWindowStartTime();

        return timelineWindowLocationManager.toRecordNumber(startTimeDuration);
    }

    /**
     * Returns -1 only when there is no controller; otherwise it returns the record number at the
     * timeline's maximum extent.
     */
    public long datasetEndRecordNumber() {
        if (chartWindowController == null) {
            return -1L;
        }

        WindowLocationManager timelineWindowLocationManager = chartWindowController.getTimelineWindowLocationManager();

        Duration endTimeDuration = timelineWindowLocationManager.getMaximumExtent();

        return timelineWindowLocationManager.toRecordNumber(endTimeDuration);
    }

    /**
     * Inclusive count. Example: start 0 and end 99 give 100. Returns 0 if either end is -1.
     */
    public long numberRecords() {

        long startRecNumber = datasetStartRecordNumber();
        long endRecNumber = datasetEndRecordNumber();

        if (startRecNumber == -1 || endRecNumber == -1) {
            return 0;
        }

        return endRecNumber - startRecNumber + 1;
    }

    /**
     * Uses the circular buffer of the out file registered under rmd.fileName. A file with no
     * out file registered under its name (one recorded before loop recording was enabled, still
     * shown while the loop stream starts) is not a loop file: -1, so its index keeps its records.
     */
    public long datasetStartRecordNumber(RecordingMetaData rmd) {

        long timeWindow_nS = windowTime_nS();
        String rmdFileName = rmd.fileName;
        LoopStreamOutFile loopStreamOutFile = loopStreamOutFileNames.get(rmdFileName);
        if (timeWindow_nS == -1 || loopStreamOutFile == null) {
            return -1L;
        }

        FileCircularBuffer fileCircularBuffer = loopStreamOutFile.getFileCircularBuffer();

        return fileCircularBuffer.startRecordNumber();
    }

    /**
     * Unlike datasetStartRecordNumber(rmd), this does not check the time window; it returns -1
     * only when no out file is registered under rmd.fileName.
     */
    public long datasetEndRecordNumber(RecordingMetaData rmd) {

        String rmdFileName = rmd.fileName;
        LoopStreamOutFile loopStreamOutFile = loopStreamOutFileNames.get(rmdFileName);
        if (loopStreamOutFile == null) {
            return -1L;
        }
        FileCircularBuffer fileCircularBuffer = loopStreamOutFile.getFileCircularBuffer();

        return fileCircularBuffer.endRecordNumber();
    }

    /**
     * Inclusive count. Example: records 10 to 19 give 10. Returns 0 when either end is unknown.
     */
    public long numberRecords(RecordingMetaData rmd) {

        long startRecNumber = datasetStartRecordNumber(rmd);
        long endRecNumber = datasetEndRecordNumber(rmd);

        if (startRecNumber == -1 || endRecNumber == -1) {
            return 0;
        }

        return endRecNumber - startRecNumber + 1;
    }

    /**
     * Looks up the out file by rmd.fileName in the same way as the other rmd-based methods and
     * returns its circular buffer's total record count.
     */
    public long totalNumberRecords(RecordingMetaData rmd) {

        String rmdFileName = rmd.fileName;
        LoopStreamOutFile loopStreamOutFile = loopStreamOutFileNames.get(rmdFileName);
        FileCircularBuffer fileCircularBuffer = loopStreamOutFile.getFileCircularBuffer();

        return fileCircularBuffer.totalNumberRecords();
    }
}
