package application;

import breaker.model.support.BreakerSupport;

import deviceControl.DeviceInfoBase;

import devices.LiveDeviceInfo;

/**
 * This class stores the device information for a device in the live device list
 */
public class TreeDeviceEntry extends TreeBaseEntry {

	public String device;			// device string up to the first space (port:path)
	public String alias = "";       // device name alias
	public String toolTipText;		// the long device name (which may be truncated, e.g. OTG::000979300600 Port: 5101)
	public boolean isOpen;			// whether the device is open
	public boolean isText; 			// if the application is using text windows for the device
	public int devicePort;
	public boolean hasStream = false;
	
	// Breaker measure device fields
	public boolean isBreakerMeasureDevice = false;
	public BreakerSupport standaloneBreakerSupport = null;
	

	private final LiveDeviceInfo deviceInfo;

	private static final String portField   = "Port:";
	private static final String streamField = "Stream:Yes";

	/**
	 * constructor
	 * @param device the device
	 * @param deviceUser the device name
	 */
	public TreeDeviceEntry(String device, String deviceUser) {

		// The device token ends at the first space. A port and stream flag are parsed only when
		// text follows it.
		int pos = device.indexOf(" ");
		if (pos == -1) {
			this.device = device;
		} else {
			this.device = device.substring(0, pos);
			pos = device.indexOf(portField);
			if (pos != -1) {
				pos += portField.length();
				int end = device.indexOf(" ", pos);
				// The port number runs from after "Port:" to the next space or the end of the
				// string. Non-numeric text throws NumberFormatException.
				if (end == -1) devicePort = Integer.parseInt(device.substring(pos));
				else           devicePort = Integer.parseInt(device.substring(pos, end));
			}
			pos = device.indexOf(streamField);
			// The stream flag is set only by the exact text "Stream:Yes".
			if (pos != -1) hasStream = true;
		}


		alias = deviceUser;
		toolTipText = deviceUser;

		// devices in the temporary map are initially closed etc
		isOpen = false;
		isText = false;

		// Built from the full input string, not from the trimmed device token.
		deviceInfo = new LiveDeviceInfo(device);

	}

	public DeviceInfoBase getDeviceInfo() {
		return deviceInfo;
	}
}
