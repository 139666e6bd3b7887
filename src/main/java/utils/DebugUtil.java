package utils;

import java.io.File;

/**
 * Development flags and debug output. Each flag is off unless the program is started with the Java system property
 * of its name (as the command port reads {@code -Dssl}): {@code -DshowDevTools} (Calculate, Edit Recording and Debug
 * menus, Recording Time pane, Stats Grid chart, virtual devices and mock breakers on the connection screen),
 * {@code -DshowPerformanceControls}, {@code -DenableDebug}, {@code -DenableDevDebug}, {@code -DenableSimpleFileIO}.
 */
public final class DebugUtil {

	/**
	 * Read once when the class loads, so setting a property later changes nothing. Only presence
	 * counts: -DshowDevTools=false still turns the flag on.
	 */
	private static final boolean SHOW_DEV_TOOLS = System.getProperty("showDevTools") != null;
	private static final boolean SHOW_PERFORMANCE_CONTROLS = System.getProperty("showPerformanceControls") != null;
	private static final boolean ENABLE_DEBUG = System.getProperty("enableDebug") != null;
	private static final boolean ENABLE_DEV_DEBUG = System.getProperty("enableDevDebug") != null;
	private static final boolean ENABLE_SIMPLE_FILE_IO = System.getProperty("enableSimpleFileIO") != null;

	/**
	 * Stays null until it is set. It is volatile so that readers on other threads see the latest
	 * file.
	 */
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

	/**
	 * This prints without a line break, so the next message continues on the same line.
	 */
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
