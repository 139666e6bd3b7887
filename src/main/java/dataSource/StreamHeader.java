package dataSource;

import Channels.ChanelDetails;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Short-form stream record holding a minimal set of details about the channels.
 * @see StreamHeader_V2
 */
public class StreamHeader implements Serializable {

    /** File header version
     */
    protected int version;

    /** Number of average samples taken, for each time slice
     */
    protected int average;

    /** The number of channels sampled
     */
    protected int channels;

    /** A list of headers detailing each of the device channels associated.
     */
    protected ArrayList<ChanelDetails> detailsList = new ArrayList<ChanelDetails>();
}
