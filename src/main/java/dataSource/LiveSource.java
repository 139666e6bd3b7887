/*
 * Sends text commands for one device through a QISIOServer connection and returns the replies to
 * callers of the Source overrides. Every command string starts with the raw device string given to
 * the constructor. Most methods go through do2LineResponseCommand, which keeps the first reply
 * line only when exactly two lines come back, and repeats the command once if that line starts
 * with "fail:". cmdStartStream chooses stream header version V3 or V2 on the device and stores the
 * choice in expectedHeaderVersion. saveHeaderFromCmd later reads that field to decide how to parse
 * the header, so it relies on cmdStartStream or setExpectedHeaderVersion having run first.
 */
package dataSource;

import commands.CmdStruct;
import commands.CmdStructUtilities;

import application.userMessages.UserMessageDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ConfigManager;

import qis.QISIOServer;

/**
 * Source subclass whose stream, pattern, trigger and configuration calls each build one command
 * string and hand it to the shared server connection.
 */
public class LiveSource extends Source
{

	private static final Logger LOGGER = LoggerFactory.getLogger(LiveSource.class);

	/**
	 * Set by the constructor from the device string; only read back through getDeviceUser.
	 */
	private String deviceUser;
	private final QISIOServer serverConnection;
	/**
	 * Kept exactly as given and used as the prefix of every command this class sends.
	 */
	private final String deviceRaw;
	/**
	 * Recording path and name are only stored and returned here; no command in this class uses
	 * them.
	 */
	private String recordingPath;
	private String recordingName;
	/**
	 * If the raw device string contains any of these entries, ignoring case, cmdStartStream
	 * refuses to stream.
	 */
	private final static String[] calPPMs = {"qtl1455", "qtl1658", "qtl1727", "qtl1730"};

	public LiveSource(DeviceChannels deviceChannels, QISIOServer serverConnection, String device)
	{
		super(deviceChannels);

		this.serverConnection = serverConnection;
		deviceRaw = device;

		// A device string that already contains "QTL" in any case is kept as it is. Otherwise
		// "QTL" is inserted after each "::", so "ABC::1234" becomes "ABC::QTL1234". A string with
		// no "::" is left unchanged.
		if(device.toUpperCase().contains("QTL"))
			setDeviceUser(device);
		else
			setDeviceUser(device.replace("::", "::QTL"));
	}

	/**
	 * Returns the first reply line, or null when the reply does not have exactly two lines.
	 */
	private String do2LineResponseCommand(CmdStruct cmd)
	{
		String retVal = null;

		serverConnection.executeCommand(cmd);
		if (cmd.response.size() == 2)
			retVal = cmd.response.get(0);

		// A first line that starts with "fail:", in any case, triggers exactly one retry.
		if(retVal != null)
			if(retVal.toLowerCase().startsWith("fail:"))
			{
				// retry
				cmd.response.clear();
				serverConnection.executeCommand(cmd);
				if (cmd.response.size() == 2)
					retVal = cmd.response.get(0);
			}

		return retVal;
	}

	/**
	 * True only when there are at least two reply lines and the first does not start with "fail:"
	 * in any case. It checks the reply already stored and sends nothing.
	 */
	private boolean cmdOk(CmdStruct cmd)
	{
		boolean retVal = false;

		if(cmd.response.size()>=2)
		{
			String resp = cmd.response.get(0);
			if(!resp.toLowerCase().startsWith("fail:"))
				retVal = true;
		}

		return retVal;
	}

	@Override
	public List<String> queryQisStream()
	{
		List<String> retVal = null;

		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " stream?";

		serverConnection.executeCommand(cmd);
		// Returns the whole reply list only when it has exactly three lines, otherwise null.
		// Unlike cmdQueryStream, the caller gets the lines rather than the command object.
		if (cmd.response.size() == 3)
			retVal = cmd.response;

		return retVal;
	}

	@Override
	public List<String> getRecStream()
	{
		List<String> retVal = null;

		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " rec stream?";

		// On success, all the reply lines are returned, not just the first line that
		// do2LineResponseCommand picks out.
		if (do2LineResponseCommand(cmd) != null)
			retVal = cmd.response;

		return retVal;
	}

	private String expectedHeaderVersion = "V2";

	public void setExpectedHeaderVersion(String expectedHeaderVersion)
	{
		this.expectedHeaderVersion = expectedHeaderVersion;
	}

	@Override
	public boolean cmdStartStream()
	{
		boolean retVal = false;
		CmdStruct cmd = new CmdStruct();
        List<String> errors = new ArrayList<>();

        // False when any calPPMs entry appears in deviceRaw, compared in lower case. For example
        // "abc::QTL1455" matches "qtl1455", so the method adds an error and sends no commands.
        boolean moduleCanStream = Arrays.stream(calPPMs)
				.noneMatch(calPPM -> deviceRaw.toLowerCase().contains(calPPM.toLowerCase()));

        if (moduleCanStream)
		{
			// The one CmdStruct is reused for three commands, so its reply is emptied before each
			// new command is set.
			cmd.response.clear();
			cmd.command = deviceRaw + " stream mode header v3";
			// V3 is tried first. V3 is recorded only when the device answers with two lines and
			// the first does not start with "fail:".
			if((do2LineResponseCommand(cmd) != null) && cmdOk(cmd))
				expectedHeaderVersion = "V3";
			else
			{
				cmd.response.clear();
				cmd.command = deviceRaw + " stream mode header v2";
				// The reply to the V2 request is not checked; V2 is recorded whatever the device
				// answers.
				do2LineResponseCommand(cmd);
				expectedHeaderVersion = "V2";
			}

			cmd.response.clear();
			cmd.command = deviceRaw + " rec stream";

			String recResponse = do2LineResponseCommand(cmd);
			if (recResponse != null)
			{
                // Only a reply starting with "ok", in any case, counts as started. Any other reply
                // becomes an error message.
                if (recResponse.toLowerCase().startsWith("ok"))
                    retVal = true;
                else
                {
	                String[] errorValDes = CmdStructUtilities.errorValueDescription(recResponse, true);
	                String userMessage = "Unable to Start Stream";
	                // A non-null error description adds a hint about connecting a fixture. The
	                // message always starts with "Unable to Start Stream".
	                if (errorValDes != null)
		                userMessage += ".\nPlease ensure a fixture is connected to enable recording.\n";
	                errors.add(userMessage);
                }
			}
			else
				errors.add("Unable to Start Stream, Device Failed to Respond");
		}
		else
			errors.add("Unable to Start Stream, CalPPM does not support Streaming");

        // All collected errors appear in one dialog, one per line. On any error path the method
        // returns false.
        if(!errors.isEmpty())
			UserMessageDialog.showError("Stream Error", String.join("\n", errors));

		return retVal;
	}

	@Override
	public boolean cmdStopStream()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " rec stop";

		String response = do2LineResponseCommand(cmd);

		// Here only an upper-case "FAIL:" prefix counts as failure, unlike the case-insensitive
		// checks used elsewhere in this class. A null reply, meaning not exactly two lines, also
		// gives false.
		return ((response != null) && !response.startsWith("FAIL:"));
	}

	@Override
	public boolean cmdTerminateStream()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " rec terminate";

		String response = do2LineResponseCommand(cmd);

		// Same result rule as cmdStopStream: null or an upper-case "FAIL:" prefix gives false.
		return ((response != null) && !response.startsWith("FAIL:"));
	}

	@Override
	public CmdStruct cmdQueryStream()
	{
		// Sends the command once and returns the whole command object, so the caller can inspect
		// every reply line. There is no retry and no size check.
		CmdStruct cmd = new CmdStruct();

		cmd.command = deviceRaw + " stream?";
		serverConnection.executeCommand(cmd);

		return cmd;
	}

	@Override
	public CmdStruct cmdReadStreamHeader()
	{
		CmdStruct cmd = new CmdStruct();

		// The reply lines are what saveHeaderFromCmd expects as its header argument.
		cmd.command = deviceRaw + " stream text header";
		serverConnection.executeCommand(cmd);

		return cmd;
	}

	@Override
	public CmdStruct cmdReadStreamData()
	{
		CmdStruct cmd = new CmdStruct();

		cmd.command = deviceRaw + " stream bin all";
		// Sent through the bulk data path instead of executeCommand, so the binary stream data
		// comes back in the returned command object.
		serverConnection.executeBulkDataCommand(cmd);

		return cmd;
	}

	@Override
	public String cmdSetStreamModePower(String param)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " stream mode power " + param;

		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdGetStreamModePower()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " stream mode power?";

		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdGetAveraging()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " rec:ave?";

		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdSetAveraging(String avg)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " rec:ave " + avg;

		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdGetRecTriggerMode()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " rec:trig:mode?";

		return do2LineResponseCommand(cmd);

	}

	@Override
	public String cmdSetRecTriggerMode(String mode)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " rec:trig:mode " + mode;

		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdGetRecTriggerType()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " rec:trig:type?";

		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdSetRecTriggerType(String type)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " rec:trig:type " + type;

		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdGetPatTriggerExt()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " pat:trig:ext?";

		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdSetPatTriggerExt(boolean On)
	{
		// true sends "ON" and false sends "OFF".
		String mode = On ? "ON" : "OFF";
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " pat:trig:ext " + mode;

		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdGetPatTriggerExtType()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " pat:trig:ext:type?";

		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdSetPatTriggerExtType(boolean edge)
	{
		// true sends "EDGE" and false sends "LEVEL".
		String mode = edge ? "EDGE" : "LEVEL";
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " pat:trig:ext:type " + mode;

		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdGetPatRepeatCount()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " pat:rep?";

		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdSetPatRepeatCount(int count)
	{
		// For example, count 3 sends deviceRaw + " pat:rep 3".
		String strCount = Integer.toString(count);
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " pat:rep " + strCount;

		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdGetChannelRecordEnable(String channel)
	{
		CmdStruct cmd = new CmdStruct();
		// Built in pieces. For example, channel "X" gives deviceRaw + " RECord:X:ENAble?".
		cmd.command = deviceRaw + " RECord:";
		cmd.command += channel;
		cmd.command += ":ENAble?";
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdSetChannelRecordEnable(String channel, String option)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " RECord:";
		cmd.command += channel;
		// Note the space before the option. Channel "X" with option "on" gives deviceRaw + "
		// RECord:X:ENAble on".
		cmd.command += ":ENAble ";
		cmd.command += option;
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdPatternAdd(String name, String pattern)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " SIGnal:";
		cmd.command += name;
		cmd.command += ":PATtern:ADD ";
		cmd.command += pattern;
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdPatternDelete(String name, String index)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " SIGnal:";
		cmd.command += name;
		cmd.command += ":PATtern:DELete ";
		cmd.command += index;
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdPatternClear(String name)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " SIGnal:";
		cmd.command += name;
		cmd.command += ":PATtern:CLEAR";
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String[] cmdPatternDump(String name)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " SIGnal:";
		cmd.command += name;
		cmd.command += ":PATtern:DUMP";
		// Runs once with no retry and copies every reply line, in order, into the array. If there
		// is no reply line, the array is empty.
		serverConnection.executeCommand(cmd);
		String[] retVal = new String[cmd.response.size()];
		int idx = 0;
		for (String s : cmd.response)
			retVal[idx++] = s;
		return retVal;
	}

	@Override
	public String cmdRunPattern(String option)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " RUN:PATtern ";
		cmd.command += option;
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdGetRunPattern()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " RUN:PATtern?";
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdStopPattern()
	{
		CmdStruct cmd = new CmdStruct();
		// Stopping a pattern is the RUN:PATtern command with the argument "end".
		cmd.command = deviceRaw + " RUN:PATtern end";
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdSetConfRunTrigMode(String mode)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " conf:run:trig:mode " + mode;
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdGetConfRunTrigMode()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " conf:run:trig:mode?";
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdSetConfOutMode(String mode)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " conf:out:mode " + mode;
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdGetConfOutMode()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " conf:out:mode?";
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdSetRunPower(String state)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " run:power " + state;
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdSetConfOutPortPull(String port, String mode)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " conf:out:" + port + ":pull " + mode;
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdGetConfPortPull(String port)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " conf:out:" + port + ":pull?";
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdGetRunPower()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " run:power?";
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdSetConfOutLimit(String channel, String limit)
	{
		CmdStruct cmd = new CmdStruct();
		// Only the voltage limit is addressed. For example, channel "X" with limit "5" gives
		// deviceRaw + " conf:out:limit X voltage 5".
		cmd.command = deviceRaw + " conf:out:limit " + channel + " voltage " + limit;
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdGetConfOutLimit(String channel)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " conf:out:limit " + channel + " voltage?";
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdSetSignalVoltage(String channel, String voltage)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " sig:" + channel + ":voltage " + voltage;
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdGetSignalVoltage(String channel)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " sig:" + channel + ":voltage?";
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdSetTrigOutMode(String mode)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " trig:out:mode " + mode;
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdGetTrigOutMode()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " trig:out:mode?";
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdSetTrigOutThresholdCurrent(String name, String value)
	{
		CmdStruct cmd = new CmdStruct();
		// The keyword "current" goes between the threshold name and the value.
		// cmdSetTrigOutThresholdPower uses "power" in the same place.
		cmd.command = deviceRaw + " trig:out:thr " + name + " current " + value;
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdGetTrigOutThresholdCurrent(String name)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " trig:out:thr " + name + " current?";
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdSetTrigOutThresholdPower(String name, String value)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " trig:out:thr " + name + " power " + value;
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdGetTrigOutThresholdPower(String name)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " trig:out:thr " + name + " power?";
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdGetRunInt()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " run:int?";
		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdGetTest()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " *tst?";
		serverConnection.executeCommand(cmd);
		// Starts empty, so no reply gives "". Each line not starting with ">" is added with "\r"
		// after it, so two kept lines "a" and "b" give "a\rb\r".
		String retVal = "";
		if (cmd.response != null)
			for (String s : cmd.response)
				if (!s.startsWith(">"))
					retVal += (s + "\r");
		return retVal;
	}

	@Override
	public String cmdSetFaultReset()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " conf:fault reset";
		String response = do2LineResponseCommand(cmd);
		// The command and its reply are logged at debug level only when do2LineResponseCommand
		// returned a line.
		if(response != null)
		{
			String msg = "Cmd: " + cmd.command + ", Res: " + response;
			LOGGER.debug(msg);
		}

		return response;
	}

	@Override
	public String cmdSetBitCount()
	{
		CmdStruct cmd = new CmdStruct();
		// The bit count is not a parameter; it is read from the application config each time the
		// command is sent.
		cmd.command = deviceRaw + " stream mode bit count " + ConfigManager.getInstance().getAppConfigManager().getMaxBitCount();
		return do2LineResponseCommand(cmd);
	}



	@Override
	public boolean saveHeaderFromCmd(List<String> header)
	{
		boolean retVal = false;

		// V2 uses the one-argument constructor. V3 uses the same class with a true flag. Any other
		// value builds no new header.
		if(expectedHeaderVersion.equals("V2"))
			streamHeader = new StreamHeader_V2(header);
		else if(expectedHeaderVersion.equals("V3"))
			streamHeader = new StreamHeader_V2(header, true);

		// initFromHeader runs only for a header that reports itself valid, and the method returns
		// that same validity.
		retVal = streamHeader.isValid;

		if(retVal)
		{
			initFromHeader();
		}

		return retVal;
	}

	@Override
	public String cmdSetStreamResample(String resample)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " stream mode resample " + resample;

		return do2LineResponseCommand(cmd);
	}

	@Override
	public String cmdGetStreamResample()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " stream mode resample?";

		return do2LineResponseCommand(cmd);
	}

	@Override
	public String[] cmdGetIDN()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " *idn?";
		// Like cmdPatternDump, this runs once and returns every reply line unfiltered, in order.
		serverConnection.executeCommand(cmd);
		String[] retVal = new String[cmd.response.size()];
		int idx = 0;
		for (String s : cmd.response)
			retVal[idx++] = s;
		return retVal;
	}

	private void cmdRst(long postRstWaitMillis)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " *RST";
		serverConnection.executeCommand(cmd);

		// A wait of zero or less returns right after sending *RST. If the thread is interrupted
		// during the sleep, the wait ends early and a warning is logged.
		if (postRstWaitMillis > 0)
		{
			try
			{
				Thread.sleep(postRstWaitMillis);
			}
			catch (InterruptedException e)
			{
				LOGGER.warn("Interrupted while waiting after *RST", e);
			}
		}
	}

	public String getDeviceUser()
	{
		return deviceUser;
	}

	/**
	 * Only the constructor sets this internally; a later call replaces the value returned by
	 * getDeviceUser.
	 */
	public void setDeviceUser(String deviceUser)
	{
		this.deviceUser = deviceUser;
	}

	public String getRecordingPath()
	{
		return recordingPath;
	}

	public void setRecordingPath(String recordingPath)
	{
		this.recordingPath = recordingPath;
	}

	public String getRecordingName()
	{
		return recordingName;
	}

	/**
	 * Stored only; nothing here sends the name to the device.
	 */
	public void setRecordingName(String recordingName)
	{
		this.recordingName = recordingName;
	}
}
