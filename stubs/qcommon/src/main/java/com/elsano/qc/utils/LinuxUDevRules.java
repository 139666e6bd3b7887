// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Looks in the udev rules folders for a rule that names the maker's USB vendor ID (16d0), the
 * rule that gives users access to the device.
 */
public class LinuxUDevRules {

	private static final String ELSANO_VENDOR_ID = "16d0";
	private static final String[] RULES_DIRS = {"/etc/udev/rules.d", "/lib/udev/rules.d", "/usr/lib/udev/rules.d"};

	/** True if any *.rules file sets ATTRS{idVendor} (or ATTR) to the vendor ID. */
	public boolean isElsanoVendorID() {
		for (String dir : RULES_DIRS) {
			File[] rules = new File(dir).listFiles((d, name) -> name.endsWith(".rules"));
			if (rules == null) {
				continue;
			}
			for (File rule : rules) {
				try {
					for (String line : Files.readAllLines(rule.toPath(), StandardCharsets.ISO_8859_1)) {
						String l = line.trim().toLowerCase(Locale.ROOT).replace(" ", "");
						if (!l.startsWith("#") && l.contains("{idvendor}==\"" + ELSANO_VENDOR_ID + "\"")) {
							return true;
						}
					}
				} catch (IOException exception) {
					// an unreadable rules file is skipped
				}
			}
		}
		return false;
	}
}
