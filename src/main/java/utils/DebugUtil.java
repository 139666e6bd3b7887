package utils;

import java.io.File;

/**
 * Development flags and debug output. The flags are fixed for a release build: developer tools
 * (Calculate, Edit Recording and Debug menus), performance controls and debug messages are off.
 */
public final class DebugUtil {

	private static final boolean SHOW_DEV_TOOLS = false;
	private static final boolean SHOW_PERFORMANCE_CONTROLS = false;
	private static final boolean ENABLE_DEBUG = false;
	private static final boolean ENABLE_DEV_DEBUG = false;
	private static final boolean ENABLE_SIMPLE_FILE_IO = false;

	private static volatile File mockBreakerSupportFile = null;

	private DebugUtil() {
	}

	public static boolean isShowDevTools() {
		return SHOW_DEV_TOOLS;
	}

	public static boolean isShowPerformanceControls() {
		return SHOW_PERFORMANCE_CONTROLS;
	}

	public static boolean isEnableDebug() {
		return ENABLE_DEBUG;
	}

	public static boolean isEnableDevDebug() {
		return ENABLE_DEV_DEBUG;
	}

	public static boolean isEnableSimpleFileIO() {
		return ENABLE_SIMPLE_FILE_IO;
	}

	public static File getMockBreakerSupportFile() {
		return mockBreakerSupportFile;
	}

	public static void setMockBreakerSupportFile(File file) {
		mockBreakerSupportFile = file;
	}

	public static void debugMsg(String msg) {
		if (ENABLE_DEBUG)
			System.out.print(msg);
	}

	public static void debugMsgln(String msg) {
		if (ENABLE_DEBUG)
			System.out.println(msg);
	}

	public static void devDebugMsgln(String msg) {
		if (ENABLE_DEV_DEBUG)
			System.out.println(msg);
	}
}
