/*
 * Reads and writes the window.properties file inside one recording directory and keeps its saved
 * time window consistent with the recording. isStartEndTimesInTimelineRange compares the stored
 * window start and end, held as ISO-8601 durations, with the first and last record times from the
 * recording metadata. updateWindowPropertiesToMatchTimeline rewrites the window as a band around
 * the middle of a given timeline. load and store report failure as null or false instead of
 * throwing.
 */
package FileIO;

import FileIndex.RecordingMetaData;

import application.QPSIndexFiles;

import com.elsano.qc.utils.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Properties;

public class WindowProperties {

    private final File recDir;

    private final String comments = "Times are ISO-8601 duration format PnDTnHnMn.nS";

    public WindowProperties(String recDir){

        // get rid of the trailing directory seperator
        String recDirStr = recDir;
        // Only one trailing separator is removed, so "rec//" becomes "rec/".
        if(recDir.endsWith(File.separator)){
            recDirStr = recDir.substring(0, recDir.length() - 1);
        }
        this.recDir = new File(recDirStr);
    }

    public WindowProperties(File recDir){
        this.recDir = recDir;
    }

    public File windowPrpertiesFile(){
        String windowPropertiesPath = this.recDir + File.separator + "window.properties";
        return new File(windowPropertiesPath);
    }

    public Properties load(){
        Properties winProps = new Properties();
        try {
            // A missing or unreadable file gives null rather than an empty Properties.
            winProps.load(new FileInputStream(this.windowPrpertiesFile()));
            return winProps;
        } catch (IOException exception) {
            return null;
        }
    }

    public boolean store(Properties winProps){
        try {
            // Replaces the whole file, with the comments text as its header; other keys survive
            // only if they were loaded first, as updateWindowPropertiesToMatchTimeline does.
            winProps.store(new FileOutputStream(this.windowPrpertiesFile()), this.comments);
            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    public boolean isStartEndTimesInTimelineRange(){

        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(this.recDir);

        File data000IndexFile = qpsIndexFiles.data000IndexFile();

        // With no index file there is no record range to check against, so the window is treated
        // as out of range.
        if(data000IndexFile == null){
            return false;
        }

        RecordingMetaData rmd = new RecordingMetaData(data000IndexFile);

        boolean readOK = rmd.read();

        if(!readOK){
            return false;
        }

        long startRecNumber = rmd.firstRecordNumber;
        long endRecNumber = rmd.lastRecordNumber;

        int dt_uS = rmd.deviceSamplePeriod_uS;

        // Record time is record number times sample period; records 1000 to 5000 at 100 µs give
        // 100,000 to 500,000 µs.
        long startRecTime_uS = startRecNumber * dt_uS;
        long endRecTime_uS = endRecNumber * dt_uS;

        Properties winProps = this.load();

        if(winProps == null){
            return false;
        }

        String winStratTimeStr = winProps.getProperty(WindowPropertiesFileKeys.WINDOW_START);
        String winEndTimeStr = winProps.getProperty(WindowPropertiesFileKeys.WINDOW_END);

        // Duration.parse throws DateTimeParseException on malformed text and NullPointerException
        // when a key is missing; both propagate to the caller.
        Duration winStartTimeFromFile = Duration.parse(winStratTimeStr);
        Duration winEndTimeFromFile = Duration.parse(winEndTimeStr);

        long winStartRecTime_uS = winStartTimeFromFile.toNanos() / 1000;
        long winEndRecTime_uS = winEndTimeFromFile.toNanos() / 1000;

        // Nanoseconds are truncated to whole microseconds above, and the window must lie fully
        // inside the record range, ends included.
        return winStartRecTime_uS >= startRecTime_uS && winEndRecTime_uS <= endRecTime_uS;

    }

    /**
     * Sets the window to the middle fifth of the timeline: for 0 to 1,000,000 µs the middle is
     * 500,000 and ten percent is 100,000, giving 400,000 to 600,000 µs.
     */
    public boolean updateWindowPropertiesToMatchTimeline(long tlStartTime_uS, long tlEndTime_uS, int dt_uS){

        long timeRange_uS = tlEndTime_uS - tlStartTime_uS;

        long halfTimeRange_uS = timeRange_uS / 2;

        long tlHalfTime_uS = tlStartTime_uS + halfTimeRange_uS;

        long tenPercent_recTime_uS = timeRange_uS / 10;

        long startTime_uS = tlHalfTime_uS - tenPercent_recTime_uS;
        long endTime_uS = tlHalfTime_uS + tenPercent_recTime_uS;

        // Keeps both ends of the band inside the timeline bounds.
        startTime_uS = Utilities.clamp(startTime_uS, tlStartTime_uS, tlEndTime_uS);
        endTime_uS = Utilities.clamp(endTime_uS, tlStartTime_uS, tlEndTime_uS);

        long startTime_nS = startTime_uS * 1000;
        long endTime_nS = endTime_uS * 1000;

        // Duration.toString writes ISO-8601, for example PT0.4S for 400,000 µs, which is the
        // format isStartEndTimesInTimelineRange parses.
        Duration startTime_Duration = Duration.ofNanos(startTime_nS);
        Duration endTime_Duration = Duration.ofNanos(endTime_nS);


        // The existing file is loaded so that its other keys survive; if it cannot be read,
        // nothing is written and false is returned.
        Properties winProps = this.load();

        if(winProps == null){
            return false;
        }

        winProps.setProperty(WindowPropertiesFileKeys.WINDOW_START, startTime_Duration.toString());
        winProps.setProperty(WindowPropertiesFileKeys.WINDOW_END, endTime_Duration.toString());
        return this.store(winProps);
    }

}
