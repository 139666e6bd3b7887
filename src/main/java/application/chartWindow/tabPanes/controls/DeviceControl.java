package application.chartWindow.tabPanes.controls;

import device.virtualDevice.VirtualDevice;

/**
 * Base of the controls that keep a JavaFX node in step with a device setting. It holds the device
 * and the flags that the poll and action handlers of each control read on every run.
 */
public abstract class DeviceControl {

	/**
	 * Not final, so a subclass may point the control at another device.
	 */
	protected VirtualDevice virtualDevice;

	/** When false, values polled from the device are not applied to the control. */
	protected boolean isPollEnabled = true;

	/** When false, user changes are not sent to the device. */
	protected boolean isActionEnabled = true;

	/** True while the control is setting its first value, so command errors are not shown. */
	protected boolean isInitialisation = false;

	/**
	 * The device is held by reference, so every control built on it shares it.
	 */
	public DeviceControl(VirtualDevice virtualDevice) {
		this.virtualDevice = virtualDevice;
	}

	public VirtualDevice getVirtualDevice() {
		return virtualDevice;
	}

	public void setPollEnabled(boolean isPollEnabled) {
		this.isPollEnabled = isPollEnabled;
	}

	public void setActionEnabled(boolean isActionEnabled) {
		this.isActionEnabled = isActionEnabled;
	}

	public boolean isActionEnabled() {
		return isActionEnabled;
	}
}
