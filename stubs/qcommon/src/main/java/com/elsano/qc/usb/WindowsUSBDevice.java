// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.usb;

/**
 * A USB device as Windows lists it, with the device manager's error code (0 means working).
 */
public class WindowsUSBDevice {

	private final int errorCode;

	public WindowsUSBDevice(int errorCode) {
		this.errorCode = errorCode;
	}

	public boolean isOKErrorCode() {
		return errorCode == 0;
	}
}
