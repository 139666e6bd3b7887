package application;

import dataSource.StreamSource;
import dataSource.StreamSourceView;

import java.util.concurrent.CountDownLatch;
import java.util.function.BiConsumer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import properties.ConfigManager;
import properties.UserConfigManager;

/**
 * Non UI properties related to stream control
 */
public class StreamControlProperties {

	// Stream source (if available) - can be a real or virtual device
	private final ObjectProperty<StreamSource> streamSourceProperty = new SimpleObjectProperty<>();

	// Stream control state
	private final ObjectProperty<StreamControlState> streamControlState = new SimpleObjectProperty<>(StreamControlState.STOPPED);

	// Current device string - empty string if no device selected
	private StringProperty connectedDeviceProperty = new SimpleStringProperty();

	// Next recording path (for script-initiated stream capture)
	private String scriptRecordingPath = "";
	private String lastScriptedRecordingPath = "";

	// Next test name (for script-initiated stream capture)
	private String scriptRecordingName = "";
	private String lastScriptedRecordingName = "";

	// Pre-script recording path (for script-initiated stream capture)
	private String preScriptRWPath = null;

	private boolean externalStreamStart = false;

	private String userDeviceString; // device string without the mnemnonic prefix
	private String rawDeviceString;  // device string with the mnemnonic prefix
	private boolean nullDevice = true;
	private boolean validDevice = false;
	
	// The CountDownLatch that is used to indicate GUI intialisation is complete
	private CountDownLatch guiInitialiseCompleteLatch = new CountDownLatch(1);

	// Lambda to call when recording is commanded (via button etc)
	private BiConsumer<Boolean, Boolean> onToggleStream = (userInteraction, start) -> {};

	/**
	 * Get the stream source property
	 * @return The streamSourceProperty
	 */
	public ObjectProperty<StreamSource> getStreamSourceProperty() {
		return streamSourceProperty;
	}

	/**
	 * Try to create a data view source from the stream source property
	 * @return The data view source or null if none available
	 */
	public StreamSourceView createDataView() {

		StreamSourceView retVal = null;

		int timeout = 20;
		boolean proceed = false;

		// Polls every 100 ms for at most 20 tries, about 2 seconds, until a stream source is
		// present and valid. An interrupt is printed and the wait simply continues.
		while (!proceed && timeout-- > 0) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (getStreamSource() != null) {
				proceed = getStreamSource().isValid();
			}
		}

		// Checked again after the loop because the wait can end on timeout. With no valid source
		// in time the result stays null.
		if (getStreamSource() != null && getStreamSource().isValid()) {
			retVal = getStreamSource().createView(0);
		}

		return retVal;
	}
	
	/**
	 * Get the stream source
	 * @return The stream source or null if none available
	 */
	public StreamSource getStreamSource() {
		return streamSourceProperty.get();
	}

	/**
	 * Set the stream source
	 * @param streamSource The steam source
	 */
	public void setStreamSource(StreamSource streamSource) {
		streamSourceProperty.set(streamSource);
	}
	
	/**
	 * @return The connected device as a string
	 */
	public String getConnectedDevice() {
		return getConnectedDeviceProperty().get();
	}

	/**
	 * Set the connected device
	 * @param connectedDevice The connected device
	 */
	public void setConnectedDevice(String connectedDevice) {
		// Throws if connectedDevice is null. An empty string marks "no device" and leaves the
		// decoded raw and user strings as they were.
		if (!connectedDevice.isEmpty()) {
			decodeDeviceString(connectedDevice);
			setNullDevice(false);
		} else {
			setNullDevice(true);
		}
		// The property is set last, so listeners see the decoded fields and the null-device flag
		// already updated.
		getConnectedDeviceProperty().set(connectedDevice);
	}

	public boolean isConnectedDeviceVirtualDevice() {
		if (rawDeviceString == null){
			return false;
		}
		// The connection type is the text before the first "::", compared ignoring case. For
		// example "virt::abc" is virtual. A null or prefix-less string counts as physical.
		int colonsIndex = rawDeviceString.indexOf("::");
		if (colonsIndex == -1){ //Wrong format
			return false;
		}
		String connectionType = rawDeviceString.substring(0, colonsIndex);
		return connectionType.equalsIgnoreCase("VIRT");
	}
	public boolean isConnectedDevicePhysicalDevice() {
		return !isConnectedDeviceVirtualDevice();
	}

	public String deviceSerialNumber(){
		return getUserDeviceString();
	}

	private void decodeDeviceString(String connectedDevice) {
		// extract user/simulator device string from the raw device string
		setRawDeviceString(connectedDevice);
		// Exactly one "::" separator is required. "A::B" gives user string "B", while "A::B::C" or
		// "A" is marked invalid. The raw string is stored either way.
		String[] sa = connectedDevice.split("::");
		if (sa.length == 2) {
			setUserDeviceString(sa[1]);
			setValidDevice(true);
		} else {
			setUserDeviceString("Bad Device String Format");
			setValidDevice(false);
		}
	}
	
	public boolean isValidDeviceString(String deviceString) {
		// Uses the same two-part rule as decodeDeviceString but changes no state.
		String[] sa = deviceString.split("::");
		if (sa.length == 2) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Get the connectedDeviceProperty
	 * @return The connectedDeviceProperty
	 */
	public StringProperty getConnectedDeviceProperty() {
		return connectedDeviceProperty;
	}
	
	/**
	 * Set the connectedDeviceProperty
	 * @param connectedDeviceProperty The connectedDeviceProperty
	 */
	public void setConnectedDeviceProperty(StringProperty connectedDeviceProperty) {
		// Replacing the property object drops any bindings or listeners attached to the old one,
		// so callers must rebind.
		this.connectedDeviceProperty = connectedDeviceProperty;
	}

	/**
	 * 
	 * @return User portion of device string (e.g. a port URL or serial number)
	 */
	public String getUserDeviceString() {
		return userDeviceString;
	}

	/**
	 * 
	 * @param userDeviceString User portion of device string (e.g. a port URL or serial number)
	 */
	public void setUserDeviceString(String userDeviceString) {
		this.userDeviceString = userDeviceString;
	}

	/**
	 * 
	 * @return Raw user device string (includes type mnemnonic prefix)
	 */
	public String getRawDeviceString() {
		return rawDeviceString;
	}

	/**
	 * 
	 * @param rawDeviceString Raw user device string (includes type mnemnonic prefix)
	 */
	public void setRawDeviceString(String rawDeviceString) {
		this.rawDeviceString = rawDeviceString;
	}

	/**
	 * 
	 * @return Returns true if connected to a null device (i.e. no device connected)
	 */
	public boolean isNullDevice() {
		return nullDevice;
	}

	/**
	 * 
	 * @param nullDevice True if connected to a null device
	 */
	private void setNullDevice(boolean nullDevice) {
		this.nullDevice = nullDevice;
	}

	/**
	 * 
	 * @return Returns true if the connected device string is a valid device string
	 */
	public boolean isValidDevice() {
		return validDevice;
	}

	/**
	 * 
	 * @param validDevice True if connected device string is a valid device string
	 */
	private void setValidDevice(boolean validDevice) {
		this.validDevice = validDevice;
	}

	/**
	 * Get the next recording path, used for script stream capture - see getScriptRecordingName
	 * @return The next recording path for next script stream capture
	 */
	public String getScriptRecordingPath() {
		return scriptRecordingPath;
	}

	/**
	 * Get the next recording name, used for script stream capture - see getScriptRecordingPath
	 * @return The next recording name for next script stream capture
	 */
	public String getScriptRecordingName() {
		return scriptRecordingName;
	}

	public boolean hasNextScriptRecordingPath(){
		// True only if both a path and a name are pending. clearScriptedRecordingPath empties
		// both.
		return !scriptRecordingPath.isEmpty() && !scriptRecordingName.isEmpty();
	}
	/**
	 * Set the next recording path/name for script-initiated stream capture
	 * @param recordingPath The recording path name
	 * @param recordingName The recording name
 	 */
	public void setNextScriptRecordingPath(String recordingPath, String recordingName) {
		scriptRecordingPath = recordingPath;
		// The "last" copies survive clearScriptedRecordingPath, so the most recent scripted target
		// stays readable after the clear.
		lastScriptedRecordingPath = recordingPath;

		scriptRecordingName = recordingName;
		lastScriptedRecordingName = recordingName;
		// Save current stream capture root directory
		UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();
		// Saves the user's root path before overriding it. If this is called twice without a
		// clear, the saved value becomes the script path, and the first clear restores that
		// instead of the user's path.
		preScriptRWPath = userProperties.getNextRecordingRootPath();

		// Override stream capture root directory
		userProperties.setNextRecordingRootPath(recordingPath);
	}

	/**
	 * Clear the next recording path/name for script-initiate stream capture
	 */
	public void clearScriptedRecordingPath() {
		scriptRecordingPath = "";
		scriptRecordingName = "";
		// Only restores a saved path that is non-empty. preScriptRWPath itself is never reset
		// here.
		if (preScriptRWPath != null && !preScriptRWPath.isEmpty()) {
			// Restore stream capture root directory
			ConfigManager.getInstance().getUserConfigManager().setNextRecordingRootPath(preScriptRWPath);
		}
	}

	// Track last scripted recording path/name
	public String getLastScriptedRecordingPath() {
		return lastScriptedRecordingPath;
	}

	public String getLastScriptedRecordingName() {
		return lastScriptedRecordingName;
	}

	public boolean isExternalStreamStart() {
		return externalStreamStart;
	}

	public void setExternalStreamStart(boolean externalStreamStart) {
		this.externalStreamStart = externalStreamStart;
	}

	public boolean isGuiInitialiseComplete() {
		// Complete once the single count has been released. Further countDown calls have no
		// effect.
		return guiInitialiseCompleteLatch.getCount() == 0;
	}

	public void setGuiInitialiseComplete() {
		this.guiInitialiseCompleteLatch.countDown();
	}

	public CountDownLatch getGuiInitialiseCompleteLatch() {
		return guiInitialiseCompleteLatch;
	}


	public void resetGuiInitialiseComplete() {
		if (isGuiInitialiseComplete()) {
			// A new latch is made only after completion. Threads still waiting on an old latch are
			// not affected, and callers must fetch the latch again after a reset.
			guiInitialiseCompleteLatch = new CountDownLatch(1);
		}
	}

	/**
	 * Called when stream recording is toggled by the user
	 * @param userInteractionExpected True if called from user interaction (i.e. button), false otherwise
	 */
	public void onToggleRecording(boolean userInteractionExpected) {
		StreamControlState tempState = streamControlState.get();
		
		boolean startRecording;

		// Pressing the toggle while in a transitional state moves toward the opposite end.
		// STARTING requests a stop and STOPPING requests a start.
		switch (tempState) {
		case RECORDING:
			startRecording = false;
			break;
		case STARTING:
			startRecording = false;
			break;
		case STOPPED:
			startRecording = true;
			break;
		case STOPPING:
			startRecording = true;
			break;
		default:
			startRecording = false;
			break;
		
		}

		onToggleRecording(userInteractionExpected, startRecording);
	}
	
	/**
	 * Called when stream recording is toggled by the user or an external process
	 * @param userInteractionExpected True if called from user interaction (i.e. button), false otherwise
	 * @param start True if stream recording is to be started
	 */
	public void onToggleRecording(boolean userInteractionExpected, boolean start) {
		// The default handler does nothing, so the toggle has no effect until setOnToggleStream is
		// called.
		onToggleStream.accept(userInteractionExpected, start);
	}
	
	/**
	 * Set the lambda called when stream recording is started/stopped
	 * @param onToggleStream The lambda
	 */
	public void setOnToggleStream(BiConsumer<Boolean, Boolean> onToggleStream) {
		this.onToggleStream = onToggleStream;
	}
	
	/**
	 * Get the current stream control state
	 * @return The current stream control state
	 */
	public StreamControlState getStreamControlState() {
		return streamControlState.get();
	}

	/**
	 * Return the observable control state property
	 * @return The stream control state property
	 */
	public ObjectProperty<StreamControlState> streamControlStateProperty() {
		return streamControlState;
	}
	
	/**
	 * Set the current stream control state
	 * @param state The new stream control state
	 */
	public void setStreamControlState(StreamControlState state) {
		streamControlState.set(state);
	}
}
