package deviceControl;

import commands.CmdStruct;

/**
 * Sends one command to the instrument server and appends the reply lines to cmd.response.
 */
public interface DeviceCommandInterface {

	/**
	 * Entries run by DeviceDataPoll call this on its single poll thread, one entry at a time.
	 */
	void executeCommand(CmdStruct cmd);

}
