package deviceUI;

import deviceControl.DeviceDataPoll;

/**
 * The link to one device through the instrument server: the device's raw name (e.g.
 * "TCP::QTL2843-01-001"), which prefixes every device command, and the poll thread that sends them.
 */
public class DeviceConnection {

	/**
	 * Set once at construction; every string from makeDeviceCmdString starts with it.
	 */
	private final String rawDeviceName;
	private final DeviceDataPoll deviceDataPoll;

	public DeviceConnection(String rawDeviceName, DeviceDataPoll deviceDataPoll) {
		this.rawDeviceName = rawDeviceName;
		this.deviceDataPoll = deviceDataPoll;
	}

	public String getRawDeviceName() {
		return rawDeviceName;
	}

	public DeviceDataPoll getDeviceDataPoll() {
		return deviceDataPoll;
	}

	/**
	 * Addresses a command to this device, e.g. "*idn?" becomes "TCP::QTL2843-01-001 *idn?".
	 */
	public String makeDeviceCmdString(String command) {
		// A single space joins the name and the command, so an empty command still leaves a
		// trailing space.
		return rawDeviceName + " " + command;
	}

}
