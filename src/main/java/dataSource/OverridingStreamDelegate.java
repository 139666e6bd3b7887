/*
 * Declares the stream commands, returning a success flag or a command structure, that a delegate
 * can implement in place of the default handling.
 */
package dataSource;

import commands.CmdStruct;

public interface OverridingStreamDelegate {
    boolean cmdStartStream();

    boolean cmdStopStream();

    boolean cmdTerminateStream();

    CmdStruct cmdQueryStream();

    CmdStruct cmdReadStreamHeader();

    CmdStruct cmdReadStreamData();
}
