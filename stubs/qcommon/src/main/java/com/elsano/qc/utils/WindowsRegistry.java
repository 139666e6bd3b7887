// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

/**
 * The Windows registry as far as the program reads it. This replacement has no registry access
 * and answers as on a machine where the maker's USB driver key is absent.
 */
public class WindowsRegistry {

	/** Whether the USB vendor/product key of the maker's driver is present; always false here. */
	public boolean containsElsanoUSBVendorProductKey() {
		return false;
	}
}
