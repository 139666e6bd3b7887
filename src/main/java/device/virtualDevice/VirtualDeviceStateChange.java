package device.virtualDevice;

/**
 * Listener for device state published through VirtualDeviceState: key is usually the query command
 * the value answers (e.g. "sig:5v:volt?"), sender is the object that made the change.
 */
public interface VirtualDeviceStateChange {

	/**
	 * Compare sender with this to ignore changes made by the listener itself.
	 */
	void stateChange(Object sender, String key, String value);

}
