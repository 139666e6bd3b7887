/*
 * Base for non-sparse stream files, each instance holding one RandomAccessFile and its
 * FileChannel. Subclasses open the file and register it in static collections shared by all
 * instances (files, raFiles, fileChannels) plus a debug tracker list. closeRW undoes one
 * instance's registration, while closeAndDeleteFiles closes every handle still registered, clears
 * the tracking and passes the files under one archive path to FileDeletionManager.
 */
package FileIO;

import application.ChartWindowController;
import application.Globals;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the base class for non-sparse files - typically used for
 * streaming data into the recording.
 *
 */

public abstract class StreamFile extends DataInFileBase
    {

    private final static Logger LOGGER = LoggerFactory.getLogger(StreamFile.class);

    protected File file;
    protected RandomAccessFile raFile;
    protected FileChannel fChannel;

    /**
     * A FileTracker is added on open and removed by closeRW, so the list holds one entry for each
     * file still open, with the name of the thread that opened it.
     */
    static List<FileTracker> debugOpenFiles = Collections.synchronizedList(new LinkedList<FileTracker>());


    //Files to possibly delete on close
    protected static HashMap<File, Boolean> files = new HashMap<>();
    //Resources to close
    protected static HashSet<RandomAccessFile> raFiles = new HashSet<>();
    /**
     * Each open adds its channel here; closeRW removes it, and closeAndDeleteFiles closes and
     * clears whatever remains.
     */
    protected static HashSet<FileChannel> fileChannels = new HashSet<>();

    protected FileTracker fileTracker;

    /**
     * Records what was opened and by which thread; in the subclasses the note is "IN" or "OUT".
     */
    static class FileTracker
        {
        String note;
        String name;
        String taskName;
        RandomAccessFile raFile;
        FileChannel fChannel;
        
        public File file;

        public FileTracker(String note, String name, String taskName, RandomAccessFile raFile, FileChannel fChannel, File file)
            {
            this.note = note;
            this.name = name;
            this.taskName = taskName;
            this.raFile = raFile;
            this.fChannel = fChannel;
            this.file = file;
            }

        }


    /**
     * Closes the channel before the file, then unregisters both. If either close throws, the error
     * is logged and the removals, the nulling and isOpen=false are skipped. The entry in the files
     * map is kept either way, so the file stays a candidate for closeAndDeleteFiles.
     */
    @Override
    public void closeRW() {
    	try {
			if(fChannel!=null) fChannel.close();
			if(raFile!=null) raFile.close();

			debugOpenFiles.remove(this.fileTracker);

			// The removal has to run before the field is nulled, because the set finds the entry
			// by the object itself.
			fileChannels.remove(fChannel);
			fChannel = null;
			raFiles.remove(raFile);
			raFile = null;
            this.isOpen=false;
		}
		catch (IOException e) {
            LOGGER.error("Error closing StreamFile", e);
		}
    }
    


    /**
     * Read-only and read-write instances share the same close path.
     */
    @Override
    public void closeRO() {
    	this.closeRW();
    }
    
    
    /**
     * Does nothing when no file is registered, as after an earlier call has cleared everything.
     * The copies are taken before closing and clearing so that the deletion task still has the
     * handles and files.
     */
    public static void closeAndDeleteFiles(String archivePath) {
        if (!StreamFile.files.isEmpty()) {

            HashSet<RandomAccessFile> raFilesToClose = new HashSet<>(StreamFile.raFiles);
            HashSet<FileChannel> fileChannelsToClose = new HashSet<>(StreamFile.fileChannels);
            HashMap<File, Boolean> filesToDelete = new HashMap<>(StreamFile.files);
            // Files of other recordings (one kept earlier) are closed but not deleted.
            filesToDelete.keySet().removeIf(file -> !file.toPath().startsWith(archivePath));


            // Every registered handle is closed, not only those under archivePath; a failure is
            // logged and the loop goes on.
            for (RandomAccessFile raFile : StreamFile.raFiles) {
                try {
                    raFile.close();
                } catch (IOException exception) {
                    LOGGER.error("Error closing file", exception);;
                }
            }
            for (FileChannel fileChannel : StreamFile.fileChannels) {
                try {
                    fileChannel.close();
                } catch (IOException exception) {
                    LOGGER.error("Error closing file", exception);;
                }
            }

            // Clearing means a later call starts empty; files filtered out by the path test above
            // are no longer tracked anywhere.
            StreamFile.raFiles.clear();
            StreamFile.fileChannels.clear();
            StreamFile.files.clear();

            // Asynchronously try to delete the stored files,
            // but only if the device is responding OK.
            ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
            // When the device is not responding nothing is scheduled, so the files are closed and
            // untracked but stay on disk.
            if (chartWindowController.getVirtualDevice().isDeviceResponding()) {

                FileDeletionManager.SetToDelete setToDelete = new FileDeletionManager.SetToDelete(
                        raFilesToClose,
                        fileChannelsToClose,
                        filesToDelete,
                        archivePath);

                FileDeletionManager.getInstance().scheduleDeletion(setToDelete);
            }
        }
    }
  }
