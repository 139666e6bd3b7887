package Channels;

import java.io.Serializable;

/**
 * Channel entry of the short-form (legacy) stream header: a name and its units.
 */
public class ChanelDetails implements Serializable {

    /**
     * Serialized by field name, so renaming a field breaks reading stored headers.
     */
    public String channelName;

    public String channelUnits;
}
