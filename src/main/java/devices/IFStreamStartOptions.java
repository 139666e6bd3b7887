package devices;

import dataSource.StreamSource;

/**
 * Options sent to a device just before its stream starts.
 */
public interface IFStreamStartOptions {

    /**
     * Sends the options through the stream source; returns false if they could not be applied.
     */
    boolean sendOptionsTo(StreamSource streamSource);

}
