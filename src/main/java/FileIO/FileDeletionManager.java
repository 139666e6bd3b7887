package FileIO;

import com.elsano.qc.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * A mechanism to clean up, and then delete, a set of files
 * <br>
 * Deletion should be started by using the scheduleDeletion method.
 * A normal, scheduled deletion will not be processed until at least
 * DELETE_DELAY_MILLIS (2 seconds) have passed. At that point, a thread
 * will pick up the queue of pending deletions, clean them up (close
 * files, etc.) and then remove them from the disk.
 * <br>
 * Shutdown() is a special function, which will terminate the active
 * thread, process any pending deletions immediately (forcefully),
 * and remove the deletions from the list. Any deletions added, after
 * the shutdown process has begun, will be processed immediately from
 * the scheduleDeletion call (no waiting for a thread).
 */
public class FileDeletionManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileDeletionManager.class);
    private static final int DELETE_DELAY_MILLIS = 2000;

    /***
     * A staging class for cleaning up a set of correlated data
     */
    public static class SetToDelete {
        private final long time;
        private final HashSet<RandomAccessFile> raFilesToClose;
        private final HashSet<FileChannel> fileChannelsToClose;
        private final HashMap<File, Boolean> filesToDelete;
        private final String archivePath;

        /**
         * Package-private, so only classes in this package can build a set.
         */
        SetToDelete(HashSet<RandomAccessFile> raFilesToClose, HashSet<FileChannel> fileChannelsToClose, HashMap<File, Boolean> filesToDelete, String archivePath) {
            this.time = System.currentTimeMillis();
            this.raFilesToClose = raFilesToClose;
            this.fileChannelsToClose = fileChannelsToClose;
            this.filesToDelete = filesToDelete;
            this.archivePath = archivePath;
        }
    }

    // singleton setup
    private static volatile FileDeletionManager INSTANCE = null;
    private FileDeletionManager() {}
    /**
     * Synchronized creation, so only one instance and one executor thread are ever made.
     */
    public static synchronized FileDeletionManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FileDeletionManager();
        }
        return INSTANCE;
    }

    private final List<SetToDelete> deletionList =
            Collections.synchronizedList(new ArrayList<>());

    /**
     * A single virtual thread, created when the instance is built, runs processQueue every 2000 ms
     * after a 2000 ms delay.
     */
    private final ScheduledExecutorService executor =
            Executors.newScheduledThreadPool(1, Thread.ofVirtual().factory());
    private final ScheduledFuture<?> scheduledFuture =
            executor.scheduleAtFixedRate(this::processQueue, 2000, 2000, TimeUnit.MILLISECONDS);

    /***
     * Add a set of files to clean up and delete. Handing off a set will automatically
     * schedule them to be removed.
     * @param setToDelete - the stage object to mark for removal
     */
    public void scheduleDeletion(SetToDelete setToDelete) {
        // Once shutdown has cancelled the task nothing would drain the list, so sets are processed
        // on the caller's thread.
        if (scheduledFuture.isCancelled()) {
            LOGGER.warn("FileDeletionManager is shut down. Processing deletion immediately.");
            processSet(setToDelete);
        } else {
            synchronized (deletionList) {
                deletionList.add(setToDelete);
            }
        }
    }

    /**
     * The mechanism should be shut down prior to application closing. This will
     * close all the scheduled threads, clean up any files remaining for deletion,
     * and then destroy its set of deleted files.
     */
    public void shutdown() {
        // stop the scheduled task
        scheduledFuture.cancel(false);

        // force deletion of any remaining sets
        forceDeleteNow();

        // close the thread
        executor.shutdown();
    }

    private void forceDeleteNow() {
        List<SetToDelete> toProcess;
        synchronized (deletionList) {
            // Copied and cleared under the lock so the slow file work runs without holding the
            // list.
            toProcess = new ArrayList<>(deletionList);
            deletionList.clear();
        }

        toProcess.forEach(this::processSet);
    }

    /***
     * Process the queue of sets to delete - entries at least DELETE_DELAY_MILLIS
     * old are removed from the queue and processed
     */
    private synchronized void processQueue() {
        final long now = System.currentTimeMillis();

        List<SetToDelete> toProcess = new ArrayList<>();
        synchronized (deletionList) {
            List<SetToDelete> toDeletes = deletionList.stream()
                    .filter(set -> now - set.time >= DELETE_DELAY_MILLIS)
                    .toList();
            toProcess.addAll(toDeletes);
            deletionList.removeAll(toDeletes);
        }

        // process the ready sets
        toProcess.forEach(this::processSet);
    }

    /***
     * Clean up a set of archived files
     * @param setToDelete - the set of steps to handle
     */
    private synchronized void processSet(SetToDelete setToDelete) {
        // close the RA Files
        setToDelete.raFilesToClose.stream()
            .filter(Objects::nonNull)
            .forEach(randomAccessFile -> {
                try {
                    randomAccessFile.close();
                }
                catch (IOException e) {
                    LOGGER.error("Error closing RandomAccessFile", e);
                }
            });

        // close the file channels
        setToDelete.fileChannelsToClose.stream()
            .filter(Objects::nonNull)
            .forEach(fileChannel -> {
                try {
                    fileChannel.close();
                }
                catch (IOException e) {
                    LOGGER.error("Error closing FileChannel", e);
                }
            });

        // delete the files marked for deletion
        setToDelete.filesToDelete.entrySet().stream()
            .filter(fileBooleanEntry -> fileBooleanEntry.getKey() != null && fileBooleanEntry.getValue())
            .map(Map.Entry::getKey)
            .map(File::toPath)
            .forEach(path -> {
                try {
                    Files.delete(path);
                }
                catch (IOException e) {
                    LOGGER.error("Error deleting file: " + path, e);
                }
            });

        // The archive directory is removed last, after its files are gone.
        Utilities.deleteDir(new File(setToDelete.archivePath));
    }
}
