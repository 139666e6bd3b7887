// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The operating system, from the JVM's own os.name, os.arch and os.version properties.
 */
public final class OS {

	private static final Path OS_RELEASE = Path.of("/etc/os-release");

	private OS() {
	}

	public static String osName() {
		return System.getProperty("os.name");
	}

	public static String osArch() {
		return System.getProperty("os.arch");
	}

	public static String osVersion() {
		return System.getProperty("os.version");
	}

	private static String lowerName() {
		return String.valueOf(osName()).toLowerCase(Locale.ROOT);
	}

	public static boolean isWindows() {
		return lowerName().startsWith("windows");
	}

	public static boolean isMac() {
		return lowerName().startsWith("mac") || lowerName().startsWith("darwin");
	}

	/** Linux and the other Unix systems, macOS excepted. */
	public static boolean isUnix() {
		String name = lowerName();
		return name.contains("nix") || name.contains("nux") || name.contains("aix") || name.contains("bsd")
				|| name.contains("sunos");
	}

	/** The major macOS version (e.g. 14 for "14.2.1"), or -1 when not on a Mac or unreadable. */
	public static int macMajorVersionNumber() {
		if (!isMac()) {
			return -1;
		}
		String version = osVersion();
		if (version == null) {
			return -1;
		}
		try {
			return Integer.parseInt(version.trim().split("\\.")[0]);
		} catch (NumberFormatException exception) {
			return -1;
		}
	}

	/** The distribution described by /etc/os-release, or null when it cannot be read. */
	public static OSInfo linuxInfo() {
		try {
			Map<String, String> fields = new HashMap<>();
			for (String line : Files.readAllLines(OS_RELEASE, StandardCharsets.UTF_8)) {
				int eq = line.indexOf('=');
				if (eq <= 0 || line.startsWith("#")) {
					continue;
				}
				String value = line.substring(eq + 1).trim();
				if (value.length() >= 2 && (value.startsWith("\"") || value.startsWith("'"))) {
					value = value.substring(1, value.length() - 1);
				}
				fields.put(line.substring(0, eq).trim(), value);
			}
			return new OSInfo(fields);
		} catch (IOException | RuntimeException exception) {
			return null;
		}
	}
}
