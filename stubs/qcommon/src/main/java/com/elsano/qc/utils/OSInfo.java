// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

import java.util.Map;

/**
 * The Linux distribution the program runs on, as given in /etc/os-release.
 */
public class OSInfo {

	private final Map<String, String> fields;

	/** @param fields the KEY=value fields of os-release, values without quotes */
	public OSInfo(Map<String, String> fields) {
		this.fields = fields;
	}

	/** The distribution's display name (PRETTY_NAME, else NAME), or null. */
	public String getPlatformName() {
		String pretty = fields.get("PRETTY_NAME");
		return pretty != null ? pretty : fields.get("NAME");
	}

	public boolean isUbuntu() {
		return "ubuntu".equalsIgnoreCase(fields.get("ID"));
	}

	public boolean isMint() {
		return "linuxmint".equalsIgnoreCase(fields.get("ID"));
	}

	@Override
	public String toString() {
		return String.valueOf(getPlatformName());
	}
}
