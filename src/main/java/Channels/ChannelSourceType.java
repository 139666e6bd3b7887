package Channels;

/**
 * Where the values of a channel come from: the device stream (dense data) or values logged by the
 * user (sparse data). The name is stored in text channel records, so it must not change.
 */
public enum ChannelSourceType {
    /**
     * The constant name is what text records store; rename neither value.
     */
    MAINSTREAM,
    SPARSEDATA
}
