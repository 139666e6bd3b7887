package application;

import appBase.AppVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;

import properties.ConfigManager;

import utils.CommonFiles;

/**
 * A class to read application's desired maximum working memory from internal file 
 * and to set it.
 * If memory is set from GUI then a change to the VM option -Xmx
 * occurs. This will take place
 * at next startup.
 */
public class AppMemory {
	/**
	 * True only when the file returned by pathToAppPropertiesFile lies in the user configuration
	 * directory.
	 */
	private boolean isUserPrefDir;
	private String appVersion = null;

	public AppMemory() {
		appVersionCheck();
	}

	public int minMemory_MB() {
		return 256;
	}

	public int defaultMemory_MB() {
		return 4096;
	}

	/**
	 * Picks the app.properties file to use and sets isUserPrefDir as a side effect. Writers use
	 * that flag to decide whether to save, so this call must come before any check of the flag.
	 */
	private File pathToAppPropertiesFile() {
		// Is there an app.properties file in the application configuration files directory?
		// If not then copy the pre-existing file from default files directory
		String applicationConfigRootPath = ConfigManager.getInstance().getUserConfigManager().getApplicationConfigRootPath();
		File dir = new File(applicationConfigRootPath);

		File file;

		// If the application config directory exists look inside it for the app properties file
		if (dir.exists()) {
			File appPropFile = new File(dir.getAbsolutePath() + File.separator + "app.properties");

			// If app property file exists in application configuration directory then use it
			if (appPropFile.exists()) {
				file = appPropFile;
				isUserPrefDir = true;
			}
			else {
				/*
				 * If app property file does not exist in application configuration directory then
				 * copy the pre-existing version from application 'home' directory.
				 * If the copy fails then arrange to read the one held there instead.
				 */
				String currentDir = CommonFiles.getApplicationDirectoryPath();
				String srcFile = currentDir + File.separator + "app.properties";
				String dstFile = applicationConfigRootPath + File.separator + "app.properties";
				Path srcPath = Paths.get(srcFile, "");
				Path dstPath = Paths.get(dstFile, "");
				try {
					// Files.copy without options fails if the destination already exists, and also
					// if the source is missing. Both cases fall back to reading the source in the
					// application directory.
					Files.copy(srcPath, dstPath);
					file = new File(dstFile);
					isUserPrefDir = true;
				} catch (IOException exception) {
					// Copy failed
					file = new File(srcFile);
					isUserPrefDir = false;
				}
			}
		}
		else {
			// Application config directory does not exist
			file = new File(CommonFiles.getApplicationDirectoryFile(), "app.properties");
			isUserPrefDir = false;
		}

		return file;
	}

	/**
	 * Runs on every construction. If the stored version is missing or differs from the running
	 * build, the running version is written back. Reading it may first copy app.properties into
	 * the user configuration directory.
	 */
	private void appVersionCheck() {
		if (appVersion == null) {
			appVersion = getAppVersion();
		}
		String appBaseVersion = AppVersion.getAppVersion();
		// A null running version also leads to setAppVersion(null), and Properties.setProperty
		// throws on a null value.
		if (appVersion == null || appBaseVersion == null || ! appVersion.equals(appBaseVersion)) {
			setAppVersion(appBaseVersion);
		}
	}

	/**
	 * Create a VM option string of the form -Xmx&lt;VM memory&gt;m
	 * @param memory_MB Required working memory in MB.
	 * @return String of the form  -Xmx&lt;VM memory&gt;m
	 */
	public String memoryVmOption(int memory_MB) {
		return "-Xmx" + memory_MB + "m";
	}

	/**
	 * Get the maximum working memory required by the application.
	 * This value is stored in the app.properties file.
	 * In the app.properties file the required memory is stored as a VM option expressed as -Xmx&lt;VM memory&gt;m
	 * @return Required working memory in MB. Return -1 if property not accessible.
	 */
	public int getAppMemory_MB() {
		int memory_MB = -1;
		// Remove property "-Xmx" header and "m" tail to get memory
		File appPropertiesPath = pathToAppPropertiesFile();
		// Every failure path (missing file, unreadable file, missing key, non-numeric value)
		// returns -1 rather than throwing.
		try (FileInputStream inStream = new FileInputStream(appPropertiesPath)) {
			Properties appProps = new Properties();
			appProps.load(inStream);
			String memoryProp = appProps.getProperty("vmoption.memory");
			if (memoryProp == null) {
				return -1;
			}
			String valueStr = memoryProp.trim();
			// Both markers are stripped wherever they occur, so "-Xmx4096m" becomes "4096". A
			// value with another unit such as "-Xmx4g" leaves "4g", fails to parse and gives -1.
			valueStr = valueStr.replace("-Xmx", "");
			valueStr = valueStr.replace("m", "");
			try {
				memory_MB = Integer.parseInt(valueStr);
			} catch (NumberFormatException exception) {
				return -1;
			}
		} catch (IOException exception) {
			return -1;
		}

		return memory_MB;		
	}

	/**
	 * Set the maximum working memory for the application.
	 * This value is stored in the app.properties file.
	 * In the app.properties file the required memory is stored as a VM option expressed as -Xmx&lt;VM memory&gt;m
	 * Reject any memory setting less than the minimum memory setting.
	 * @param memory_MB Required working memory in MB.
	 * @return True if successful, else false.
	 */
	public boolean setAppMemory_MB(int memory_MB) {
		// Values below the minimum, including zero and negatives, are rejected before the file is
		// touched. There is no upper bound.
		if (memory_MB < this.minMemory_MB()) {
			return false;
		}

		String valueStr = "-Xmx" + memory_MB + "m";
		File appPropertiesPath = pathToAppPropertiesFile();
		try (FileInputStream inStream = new FileInputStream(appPropertiesPath)) {
			Properties appProps = new Properties();
			appProps.load(inStream);
			appProps.setProperty("vmoption.memory", valueStr);
			// When the file in use is the one in the application directory, the change is loaded
			// and set in memory but never stored, and true is still returned.
			if (isUserPrefDir) {
				try (FileOutputStream out = new FileOutputStream(appPropertiesPath)) {
					appProps.store(out, null);
				}
			}
		} catch (IOException exception) {
			return false;
		}

		return true;
	}

	/**
	 * Set an option to prevent hardware video rendering and so use the computer's CPU instead.
	 * Sets a JavaFX property rather than a VM option
	 * that will take place at next startup.
	 * 
	 * @param enabled True if software should be used as the video renderer, else false.
	 * @return True if successful, else false.
	 */
	public boolean setSoftwareRenderer(boolean enabled) {
		File appPropertiesPath = pathToAppPropertiesFile();
		try (FileInputStream inStream = new FileInputStream(appPropertiesPath)) {
			Properties appProps = new Properties();
			appProps.load(inStream);
			if (enabled) {
				appProps.setProperty("vmoption.swrenderer", "-Dprism.order=sw");
			}
			else {
				appProps.remove("vmoption.swrenderer");
			}
			if (isUserPrefDir) {
				try (FileOutputStream out = new FileOutputStream(appPropertiesPath)) {
					appProps.store(out, null);
				}
			}
		} catch (IOException exception) {
			return false;
		}

		return true;
	}

	/**
	 * Does JavaFX property prevent hardware video rendering and so use the computer's CPU instead?
	 * Checks a JavaFX property rather than a VM option.
	 * 
	 * @return True if software is set as the video renderer, else false.
	 */
	public boolean isSoftwareRendererEnabled() {
		return getSoftwareRendererVmOption().isPresent();
	}

	/**
	 * If the JavaFX property to prevent hardware video rendering and so use the computer's CPU instead 
	 * has been set then
	 * retrieve the current VM option.
	 * Get a JavaFX property rather than a VM option.
	 * 
	 * @return Optional String containing enclosed parameter if present.
	 */
	public Optional<String> getSoftwareRendererVmOption() {
		File appPropertiesPath = pathToAppPropertiesFile();
		try (FileInputStream inStream = new FileInputStream(appPropertiesPath)) {
			Properties appProps = new Properties();
			appProps.load(inStream);
			if (appProps.containsKey("vmoption.swrenderer")) {
				return Optional.of(appProps.getProperty("vmoption.swrenderer"));
			}
			else {
				return Optional.empty();
			}
		} catch (IOException exception) {
			return Optional.empty();
		}
	}

	/**
	 * If the application is able to access its own app.properties file then check
	 * if the appVersion property exists.
	 * 
	 * @return The app version read from the properties file, else null.
	 */
	public String getAppVersion() {
		File appPropertiesPath = pathToAppPropertiesFile();
		try (FileInputStream inStream = new FileInputStream(appPropertiesPath)) {
			Properties appProps = new Properties();
			appProps.load(inStream);
			String appVersion = appProps.getProperty("appVersion");
			if (appVersion == null) {
				return null;
			}
			return appVersion;
		} catch (IOException exception) {
			return null;
		}
	}

	/**
	 * If the application is able to access its own app.properties file then set
	 * its application version property.
	 * 
	 * @param appVersion Application version String
	 * @return True if successful, else false.
	 */
	public boolean setAppVersion(String appVersion) {
		File appPropertiesPath = pathToAppPropertiesFile();
		try (FileInputStream inStream = new FileInputStream(appPropertiesPath)) {
			Properties appProps = new Properties();
			appProps.load(inStream);
			appProps.setProperty("appVersion", appVersion);
			if (isUserPrefDir) {
				try (FileOutputStream out = new FileOutputStream(appPropertiesPath)) {
					appProps.store(out, null);
				}
			}
			// The cached version is updated even when nothing was written, so later checks compare
			// against it instead of the file.
			this.appVersion = appVersion;
		} catch (IOException exception) {
			return false;
		}

		return true;
	}

	/**
	 * Return free memory as MB
	 * @return Free memory in MB.
	 */
	public double freeMemory_MB() {
		// Free here means headroom up to the -Xmx ceiling: max minus (committed minus free within
		// committed). It is not the JVM's own freeMemory.
		double maxMemory_B = Runtime.getRuntime().maxMemory();
		double usedMemory_B = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		double freeMemory_B = maxMemory_B - usedMemory_B;
		// Uses decimal megabytes (1e6 bytes), not 2^20, so 4096 MiB reported by maxMemory shows as
		// about 4295 MB.
		return freeMemory_B/1e6;
	}
	
	/**
	 * Return total memory as MB
	 * @return Total memory in MB.
	 */
	public double totalMemory_MB() {
		// Reports the maximum heap the JVM may grow to, not the currently committed total.
		double tm = Runtime.getRuntime().maxMemory();
		return tm/1e6;
	}
	
	/**
	 * Return used memory as MB
	 * @return Used memory in MB.
	 */
	public double usedMemory_MB() {
		double usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		return usedMemory/1e6;
	}
	
	/**
	 * Return free memory as MB in a String so that the number of MB is returned as an integer.
	 * @return Free memory as String in MB.
	 */
	public String freeMemory_MB_string() {
		// The cast truncates toward zero, so 1023.9 becomes "1023MB".
		int fm = (int)(freeMemory_MB());
		return fm + "MB";
	}
	
	/**
	 * Return total memory as MB in a String so that the number of MB is returned as an integer.
	 * @return Total memory as String in MB.
	 */
	public String totalMemory_MB_string() {
		int tm = (int)(totalMemory_MB());
		return tm + "MB";
	}
	
	/**
	 * Return used memory as MB in a String so that the number of MB is returned as an integer.
	 * @return Used memory as String in MB.
	 */
	public String usedMemory_MB_string() {
		int um = (int)usedMemory_MB();
		return um + "MB";
	}
	
	/**
	 * Is memory running low?
	 * @return True if used memory is at least ninety percent of total memory, else false.
	 */
	public boolean isLowMemory() {
		double um = usedMemory_MB();
		double tm = totalMemory_MB();
		// Compares used memory against the maximum heap. For example, with a 4295 MB ceiling, used
		// memory of 3865.5 MB or more counts as low.
		if (um >= 0.9 * tm) {
			return true;
		}
		else {
			return false;
		}
	}
	
}
