package device.virtualDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lets the controls of one device tell each other about device settings they have changed, so that
 * every control showing the same setting follows it.
 */
public class VirtualDeviceState {

	/**
	 * Copy-on-write, so listeners can be added during a notification or from other threads. The
	 * loop sees a snapshot, and a listener added mid-loop misses that change.
	 */
	private final List<VirtualDeviceStateChange> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Duplicates are kept, so a listener added twice is told twice.
	 */
	public void addListener(VirtualDeviceStateChange listener) {
		listeners.add(listener);
	}

	/**
	 * Tells every listener, on the calling thread, that the setting key now has the given value.
	 * Listeners skip changes they sent themselves.
	 */
	public void setDeviceStateProperty(Object sender, String key, String value) {
		// An exception from one listener stops the loop and reaches the caller, so later listeners
		// are not told.
		for (VirtualDeviceStateChange listener : listeners) {
			listener.stateChange(sender, key, value);
		}
	}

}
