/*
 * Holds one recording folder's full path, last-modified time in epoch milliseconds and size in
 * bytes. RecordingCleanup creates each entry from the path alone and later reads the size and date
 * from disk.
 */
package application.recordingCleanup;

/**
 * A class to collate recordings folders QTL naming format
 * Contains the name, last modified date and size
 *
 */
public class DirectoryInfo {

    private long dirSize;
    private long dirDate;
    private String dirName;


    public DirectoryInfo(String dirName, long dirDate, long dirSize) {
        this.dirSize = dirSize;
        this.dirName = dirName;
        this.dirDate = dirDate;
    }

    /**
     * Size and date stay zero until set, as in entries rebuilt from the path alone.
     */
    public DirectoryInfo(String dirName) {
        this(dirName, 0L, 0L);
    }


    public long getDirSize() {
        return dirSize;
    }

    public void setDirSize(long dirSize) {
        this.dirSize = dirSize;
    }

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public long getDirDate() {
        return dirDate;
    }

    public void setDirDate(long dirDate) {
        this.dirDate = dirDate;
    }
}
