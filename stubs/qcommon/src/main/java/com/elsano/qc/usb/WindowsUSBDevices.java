// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.usb;

import java.util.ArrayList;
import java.util.List;

/**
 * The maker's USB devices connected to a Windows machine. This replacement has no access to the
 * Windows device list and answers as on a machine with no such device connected.
 */
public class WindowsUSBDevices {

	public List<WindowsUSBDevice> connectedElsanoUSBDevices() {
		return new ArrayList<>();
	}
}
