/*
 * Holds shared header and content strings for notices about old recordings that were not deleted
 * and about the recording directory exceeding its size limit.
 */
package application.userMessages;

public class DialogConstants {
    public static final String QPS_CLEAN_RECORDINGS_HEADER = "QPS exited without cleaning up old recordings";
    public static final String QPS_LIMIT_EXCEEDED_HEADER = "QPS default recording directory size limit exceeded";
    public static final String QPS_CLEAN_RECORDINGS_CONTENT = "There are old recordings that have not been deleted.";
}
