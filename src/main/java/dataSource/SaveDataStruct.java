/*
 * Describes one save job: the inclusive record range to save, the source and destination paths,
 * file-splitting options, and annotations. It also carries observable progress (current file
 * count, total number of files, copy percent, destination file name, complete flag) and a
 * terminate flag for stopping. Each constructor derives the range in its own way: the smallest
 * first and largest last record across source details, 0..endRecNo, or one item's own range.
 * linkAtomics mirrors the three integer progress properties into AtomicIntegers that can be read
 * without the JavaFX properties.
 */
package dataSource;

import FileIO.IndexListRangeRecord;

import annotations.Annotations;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class SaveDataStruct  {

    /**
     * Inclusive bounds, fixed at construction. getNumberOfRecords relies on both being inclusive.
     */
    private final long rangeStart;
    private final long rangeEnd;

    public final File selectedDirectory;
    public final String recordingName;

    public IndexListRangeRecord rangeList;
    public String srcBaseDir;
    public String srcDataPath;

    public String dstBaseDir;
    public String dstDataPath;

    public int fileSetIndex;
    public int linesPerFile;
    public boolean useOneFile;

    public BooleanProperty complete = new SimpleBooleanProperty(false);

    public StringProperty currentDestFileName = new SimpleStringProperty();

    public final IntegerProperty fileCopyPercent = new SimpleIntegerProperty(0);

    public final IntegerProperty numberOfFiles = new SimpleIntegerProperty(0);

    public final IntegerProperty fileCount = new SimpleIntegerProperty(0);

    public Annotations annotations;

    /**
     * Polled through isTerminate. Nothing in this class sets it.
     */
    public final AtomicBoolean terminate = new AtomicBoolean(false);

    public DeviceChannels deviceChannelsRef = null;

    /**
     * The array constructors fill sourceDetailsArray and leave sourceDetailsItem null, while the
     * single-item constructor does the reverse.
     */
    public final SourceDetails[] sourceDetailsArray;
    public final SourceDetails sourceDetailsItem;

    public final AtomicInteger linkedFileCopyPercent = new AtomicInteger(0);
    public final AtomicInteger linkedNumberOfFiles = new AtomicInteger(0);
    public final AtomicInteger linkedFileCount = new AtomicInteger(0);

    /**
     * Leaves deviceChannelsRef null.
     */
    @Deprecated
    public SaveDataStruct(SourceDetails[] sourceDetails, File selectedDirectory, String recordingName,
                          Annotations annotations) {
        sourceDetailsItem = null;

        this.sourceDetailsArray = sourceDetails;
        this.rangeStart = getMinRangeStart(sourceDetails);
        this.rangeEnd = getMaxRangeEnd(sourceDetails);

        this.selectedDirectory = selectedDirectory;
        this.recordingName = recordingName;
        this.annotations = annotations;
    }

    public SaveDataStruct(SourceDetails[] sourceDetails, File selectedDirectory, String recordingName,
                          DeviceChannels deviceChannelsRef, Annotations annotations) {
        sourceDetailsItem = null;

        this.sourceDetailsArray = sourceDetails;
        this.rangeStart = getMinRangeStart(sourceDetails);
        this.rangeEnd = getMaxRangeEnd(sourceDetails);

        this.selectedDirectory = selectedDirectory;
        this.recordingName = recordingName;
        this.deviceChannelsRef = deviceChannelsRef;

        this.annotations = annotations;
    }

    /**
     * The range always starts at record 0 here, whatever the sources' own first record numbers
     * are.
     */
    public SaveDataStruct(SourceDetails[] sourceDetails, long endRecNo, File selectedDirectory, String recordingName,
                          Annotations annotations) {

        sourceDetailsItem = null;

        this.sourceDetailsArray = sourceDetails;
        this.rangeStart = 0l;
        this.rangeEnd = endRecNo;

        this.selectedDirectory = selectedDirectory;
        this.recordingName = recordingName;
        this.annotations = annotations;
    }

    public SaveDataStruct(SourceDetails sourceDetailsItem, File selectedDirectory, String recordingName,
                          Annotations annotations) {

        this.sourceDetailsItem = sourceDetailsItem;
        sourceDetailsArray = null;

        this.rangeStart = sourceDetailsItem.firstRecordNumber;
        this.rangeEnd = sourceDetailsItem.lastRecordNumber;

        this.selectedDirectory = selectedDirectory;
        this.recordingName = recordingName;
        this.annotations = annotations;
    }

    /**
     * Negative first record numbers are skipped, e.g. 5, -1 and 3 give 3. An empty array, or one
     * where every value is negative, returns Long.MAX_VALUE.
     */
    private long getMinRangeStart(SourceDetails[] sourceDetails) {
        long retVal = Long.MAX_VALUE;

        for (SourceDetails sd : sourceDetails) {
            if (sd.firstRecordNumber >= 0) {
                retVal = Math.min(retVal, sd.firstRecordNumber);
            }
        }

        return retVal;
    }

    /**
     * Skips negative last record numbers, and returns Long.MIN_VALUE when none remain.
     */
    private long getMaxRangeEnd(SourceDetails[] sourceDetails) {
        long retVal = Long.MIN_VALUE;

        for (SourceDetails sd : sourceDetails) {
            if (sd.lastRecordNumber >= 0) {
                retVal = Math.max(retVal, sd.lastRecordNumber);
            }
        }

        return retVal;
    }

    /**
     * Each mirror is seeded with the property's current value before the listener is added, so it
     * is correct even if the property never changes again. Each call adds another set of
     * listeners.
     */
    public void linkAtomics() {
        linkedFileCopyPercent.set(fileCopyPercent.get());
        // JavaFX calls the listener synchronously on whichever thread sets the property.
        fileCopyPercent.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue,
                                Number newValue) {
                linkedFileCopyPercent.set(newValue.intValue());
            }
        });

        linkedFileCount.set(fileCount.get());
        fileCount.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue,
                                Number newValue) {
                linkedFileCount.set(newValue.intValue());
            }
        });

        linkedNumberOfFiles.set(numberOfFiles.get());
        numberOfFiles.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue,
                                Number newValue) {
                linkedNumberOfFiles.set(newValue.intValue());
            }
        });

    }

    /**
     * The no-argument form can only set true; setComplete(boolean) can also clear the flag.
     */
    public void setComplete() {
        complete.set(true);
    }

    public int getFileCount() {
        return fileCount.get();
    }

    public void setFileCount(int n) { fileCount.set(n);}

    public int getNumberOfFiles() {return numberOfFiles.get();}

    public void setNumberOfFiles(int n) {numberOfFiles.set(n);}

    public void incrementFileCount() { fileCount.set(fileCount.get() + 1);}

    public void setFileCopyPercent(int pc) { fileCopyPercent.set(pc);}

    public void setCurrentDestFileName(String name) {currentDestFileName.set(name);}

    public void setComplete(boolean b) { complete.set(b);}

    public boolean isTerminate() { return terminate.get();}

    /**
     * Inclusive count, e.g. a range of 100..149 gives 50.
     */
    public long getNumberOfRecords() {
        return getRangeEnd() - getRangeStart() + 1;
    }

    public long getRangeStart() {
        return rangeStart;
    }

    public long getRangeEnd() {
        return rangeEnd;
    }

}
