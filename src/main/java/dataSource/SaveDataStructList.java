/*
 * Combines the progress of several SaveDataStruct jobs into one set of totals. When a struct is
 * added, the same four listener instances are attached to its properties. Copy percent and
 * destination file name follow whichever struct changed last. Number of files and file count are
 * recomputed as sums over every struct on each change. clear detaches those listeners from every
 * struct, empties the list and zeroes the totals.
 */
package dataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class SaveDataStructList {

    private List<SaveDataStruct> saveDataStructList = new ArrayList<>();

    public final AtomicInteger fileCopyPercent = new AtomicInteger(0);
    public final AtomicInteger numberOfFiles = new AtomicInteger(0);
    public final AtomicInteger fileCount = new AtomicInteger(0);
    private StringProperty currentDestFileNameProperty = new SimpleStringProperty();

    /**
     * Each tracker is a single instance shared by every struct, so clear can remove it from each
     * struct by identity.
     */
    private final ChangeListener<Number> percentageTracker;
    private final ChangeListener<Number> numberOfFilesTracker;
    private final ChangeListener<Number> fileCountTracker;
    private final ChangeListener<String> currentDestFileNameTracker;

    private BooleanProperty completeProperty = new SimpleBooleanProperty();

    public SaveDataStructList() {
        // Field initialisers have already created the atomics and the name property, so resetting
        // them before the trackers exist is valid.
        initialise();

        percentageTracker = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable,
                                Number oldValue, Number newValue) {
                // Not an average: this is the percent of whichever struct reported last.
                fileCopyPercent.set(newValue.intValue());
            }
        };

        numberOfFilesTracker = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable,
                                Number oldValue, Number newValue) {
                // newValue is ignored in favour of a full re-sum, e.g. structs reporting 3 and 2
                // files give 5.
                numberOfFiles.set(calcNumberOfFiles());
            }
        };

        fileCountTracker = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable,
                                Number oldValue, Number newValue) {
                fileCount.set(calcFileCount());
            }
        };

        currentDestFileNameTracker = new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue,
                                String newValue) {
                // Goes through the getter, so a property installed by
                // setCurrentDestFileNameProperty receives later updates.
                getCurrentDestFileNameProperty().set(newValue);
            }
        };

    }

    private int calcNumberOfFiles() {
        int retVal = 0;

        for (SaveDataStruct sds : saveDataStructList) {
            retVal += sds.getNumberOfFiles();
        }

        return retVal;
    }

    private int calcFileCount() {
        int retVal = 0;

        for (SaveDataStruct sds : saveDataStructList) {
            retVal += sds.getFileCount();
        }

        return retVal;
    }

    public SaveDataStruct get(int idx) {
        return saveDataStructList.get(idx);
    }

    public int numberSaveDataStructs() {
        return saveDataStructList.size();
    }

    /**
     * Values already set on sds before it is added are not counted in the totals until one of its
     * properties next changes.
     */
    public void addSaveDataStruct(SaveDataStruct sds) {

        sds.fileCopyPercent.addListener(percentageTracker);
        sds.numberOfFiles.addListener(numberOfFilesTracker);
        sds.fileCount.addListener(fileCountTracker);
        sds.currentDestFileName.addListener(currentDestFileNameTracker);

        saveDataStructList.add(sds);
    }

    public void clear() {
        for (SaveDataStruct sds : saveDataStructList) {
            sds.fileCopyPercent.removeListener(percentageTracker);
            sds.numberOfFiles.removeListener(numberOfFilesTracker);
            sds.fileCount.removeListener(fileCountTracker);
            sds.currentDestFileName.removeListener(currentDestFileNameTracker);
        }
        saveDataStructList.clear();

        // Runs after the listeners are detached, so the reset totals are not overwritten by later
        // changes on the removed structs.
        initialise();
    }

    private void initialise() {
        fileCopyPercent.set(0);
        numberOfFiles.set(0);
        fileCount.set(0);
        getCurrentDestFileNameProperty().set("");
    }

    public int getFileCopyPercent() {
        return fileCopyPercent.get();
    }

    public int getFileCount() {
        return fileCount.get();
    }

    public int getNumberOfFiles() {
        return numberOfFiles.get();
    }

    public boolean getComplete() {
        return getCompleteProperty().get();
    }

    public void setComplete(boolean complete) {
        getCompleteProperty().set(complete);
    }

    public BooleanProperty getCompleteProperty() {
        return completeProperty;
    }

    /**
     * Replacing the property does not carry the old value or its listeners over. Anything still
     * bound to the old property stops seeing changes.
     */
    public void setCompleteProperty(BooleanProperty completeProperty) {
        this.completeProperty = completeProperty;
    }

    public StringProperty getCurrentDestFileNameProperty() {
        return currentDestFileNameProperty;
    }

    public void setCurrentDestFileNameProperty(StringProperty currentDestFileNameProperty) {
        this.currentDestFileNameProperty = currentDestFileNameProperty;
    }
}
