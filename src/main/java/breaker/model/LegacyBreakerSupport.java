package breaker.model;

import breaker.model.support.BreakerSupport;
import breaker.util.QFGToXMLConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ConfigManager;

import utils.CommonFiles;

/**
 * Singleton designed to handle legacy support for *.qfg and *.xml files as breaker configurations
 */
public class LegacyBreakerSupport {

	private static final Logger LOGGER = LoggerFactory.getLogger(LegacyBreakerSupport.class);
	/**
	 * Lazily created without synchronisation, so the first call to getInstance should happen on a
	 * single thread.
	 */
	private static LegacyBreakerSupport INSTANCE = null;

	private final List<File> knownFiles = new ArrayList<>();
	private final File importFilesSubDirectory;
	/**
	 * Keyed by device, firmware and FPGA. Results are cleared whenever a file is imported, so a
	 * file imported later is taken into account.
	 */
	private final Map<String, Boolean> knownBreakerCache = new HashMap<>();

	public static LegacyBreakerSupport getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new LegacyBreakerSupport();
		}
		return INSTANCE;
	}

	private LegacyBreakerSupport() {
		// The user import directory is scanned before the application directory, so user files
		// come first in knownFiles.
		importFilesSubDirectory = new File(ConfigManager.getInstance().getUserConfigManager().getImportedBreakerConfigsDirectoryPath());

		// ensure directory exists
		if (!importFilesSubDirectory.exists()) {
			// mkdir creates only the last path segment, so it fails when a parent directory is
			// missing. The failure is logged and loading goes on; listFiles then returns null and
			// nothing is added.
			boolean created = importFilesSubDirectory.mkdir();
			if (!created) {
				String logMessage = "Failed to create imported config directory " + importFilesSubDirectory.getAbsolutePath();
				LOGGER.error(logMessage);
			}
		}

		// load user config files
		enumerateXmlFilesInDirectory(importFilesSubDirectory);

		// load internal config files
		File directory = new File(CommonFiles.getApplicationBreakerConfigPath());
		enumerateXmlFilesInDirectory(directory);
	}

	private void enumerateXmlFilesInDirectory(File directory) {
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					enumerateXmlFilesInDirectory(file); // Recursive call for subdirectories
				} else if (file.getName().toLowerCase().endsWith(".xml")) {
					knownFiles.add(file);
				}
			}
		}
	}

	public BreakerSupport getBreakerSupport(String deviceId, double firmwareVersion, double fpgaVersion) {

		// Every known file is parsed again on each call; nothing is cached between lookups.
		final BreakerSupportFile result = knownFiles.stream()
				.map(file -> new BreakerSupportFile(file, BreakerSupport.fromFile(file)))
				.filter(breakerSupportFile -> breakerSupportFile.breakerSupport.supportsDevice(deviceId))
				.filter(breakerSupportFile -> breakerSupportFile.breakerSupport.supportsFirmwareAndFPGA(firmwareVersion, fpgaVersion))
				.max((o1, o2) -> {
					// get the newest in case there are multiple
					int compareFirmware = Double.compare(o1.breakerSupport.getDeviceInfo().getMinFirmwareAsDouble(), o2.breakerSupport.getDeviceInfo().getMinFirmwareAsDouble());
					if (compareFirmware == 0) {
						// tie breaker
						return Double.compare(o1.breakerSupport.getDeviceInfo().getMinFpgaRequiredAsDouble(), o2.breakerSupport.getDeviceInfo().getMinFpgaRequiredAsDouble());
					} else {
						return compareFirmware;
					}
				})
				.orElse(null);
		// log it
		if (result != null) {

			String logLine = "Found mapping for device:" + deviceId + ", firmware:" + firmwareVersion + ", FPGA:" + fpgaVersion + " -> " + result.file.getAbsolutePath();
			LOGGER.info(logLine);

			// return the config
			return result.breakerSupport;
		}

		return null;
	}

	public boolean hasBreakerSupport(String deviceId, double firmwareVersion, double fpgaVersion) {

		return knownBreakerCache.computeIfAbsent(deviceId + ":" + firmwareVersion + ":" + fpgaVersion,
				s -> knownFiles.stream()
						.map(file -> new BreakerSupportFile(file, BreakerSupport.fromFile(file)))
						.anyMatch(breakerSupportFile -> breakerSupportFile.breakerSupport.supportsDevice(deviceId)
								&& breakerSupportFile.breakerSupport.supportsFirmwareAndFPGA(firmwareVersion, fpgaVersion)));
	}

	public boolean importBreakerSupportFile(File importFile) {
		// Import accepts the extension in any case. An existing destination file with the same
		// name aborts the import rather than overwriting it.
		if (importFile.getName().toLowerCase().endsWith(".xml")) {
			try {
				// pre-load to make sure this is a valid breaker config
				BreakerSupport.fromFile(importFile);

				File destinationFile = new File(importFilesSubDirectory, importFile.getName());
				if (destinationFile.exists()) {
					// not going to try to get clever, just abort the import
					return false;
				}
				FileUtils.copyFile(importFile, destinationFile);
				// Added at the front so it is scanned first, although getBreakerSupport picks by
				// version rather than by position.
				knownFiles.addFirst(destinationFile);
				knownBreakerCache.clear();

				return true;
			} catch (Throwable t) {
				String logMessage = "Failed to import file " + importFile.getAbsolutePath() + " as breaker config";
				LOGGER.error(logMessage, t);

				return false;
			}
		} else if (importFile.getName().toLowerCase().endsWith(".qfg")) {
			// convert from old format
			BreakerSupport breakerSupport = QFGToXMLConverter.fromSourceQFGFile(importFile, LOGGER::info, t -> {
				String logMessage = "Failed to import file " + importFile.getAbsolutePath() + " as breaker config";
				LOGGER.error(logMessage, t);
			});
			if (breakerSupport != null) {

				try {
					String sourceName = importFile.getName();
					// swap the extension regardless of its case
					String fileName = sourceName.substring(0, sourceName.length() - ".qfg".length()) + ".xml";
					File destinationFile = new File(importFilesSubDirectory, fileName);
					if (destinationFile.exists()) {
						// not going to try to get clever, just abort the import
						return false;
					}

					// output
					BreakerSupport.outputToFile(breakerSupport, destinationFile, true);

					knownFiles.addFirst(destinationFile);
					knownBreakerCache.clear();

					return true;
				} catch (Throwable t) {
					String logMessage = "Failed to import file " + importFile.getAbsolutePath() + " as breaker config";
					LOGGER.error(logMessage, t);

					return false;
				}
			}
		}

		// default to false
		return false;
	}

	private record BreakerSupportFile(File file, BreakerSupport breakerSupport) {
	}
}
