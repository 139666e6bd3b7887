package deviceUI;

import application.chartWindow.tabPanes.controls.xml.recordingTab.RecordingConfiguration;
import application.chartWindow.tabPanes.controls.xml.utils.SaveRecordingConfigurationToXML;

import fixtures.Fixture;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.VirtualDevice;

/**
 * The device state kept with a recording, in its "state-information" folder: the device definition
 * (config_supports.xml), the fixture channels (fixture_information.xml), the device and fixture
 * identification (idn_info, fix_idn_info) and the recording configuration (recordingConfig.rcf).
 * Each XML file starts with a header line, &lt;StateInformationVersion&gt;1&lt;/StateInformationVersion&gt;,
 * followed by the XML. A live device writes these files when a recording starts or is saved; an
 * archived device reads them back to rebuild its tabs.
 */
public class DeviceConfigurationArchive {

	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceConfigurationArchive.class);

	private static final String STATE_INFORMATION_DIR = "state-information";
	private static final String DEVICE_XML_FILE = "config_supports.xml";
	private static final String FIXTURE_XML_FILE = "fixture_information.xml";
	private static final String IDN_FILE = "idn_info";
	private static final String FIXTURE_IDN_FILE = "fix_idn_info";
	private static final String RECORDING_CONFIG_FILE = "recordingConfig.rcf";
	private static final int STATE_INFORMATION_VERSION = 1;
	/**
	 * The whole line must match; whitespace around the tags and the number is allowed, and only
	 * digits count as a version.
	 */
	private static final Pattern HEADER_PATTERN = Pattern.compile("^\\s*<StateInformationVersion>\\s*(\\d+)\\s*</StateInformationVersion>\\s*$");

	private final VirtualDevice virtualDevice;
	private List<String[]> idnLines;
	private RecordingConfiguration recordingConfiguration;

	/** The state-information folder of the current recording. */
	public String recordingDir;
	public String deviceXML;
	public String fixtureXML;
	/** Set by each checkHeaderVersion call: false once a file has an unknown header. */
	public boolean isXmlVersionValid;

	public DeviceConfigurationArchive(VirtualDevice virtualDevice) {
		this.virtualDevice = virtualDevice;
	}

	public boolean hasDevice() {
		// An empty definition counts as no device.
		return deviceXML != null && !deviceXML.isEmpty();
	}

	public String getFixtureXML() {
		return fixtureXML;
	}

	public String getRecordingDir() {
		return recordingDir;
	}

	public void setIdnLines(List<String[]> idnLines) {
		this.idnLines = idnLines;
	}

	public RecordingConfiguration getRecordingConfiguration() {
		return recordingConfiguration;
	}

	public void setRecordingConfiguration(RecordingConfiguration recordingConfiguration) {
		this.recordingConfiguration = recordingConfiguration;
	}

	/**
	 * Splits a state-information file into its header line (element 0) and its XML (element 1, ""
	 * when the file has only one line).
	 */
	public String[] extractXmlElements(String content) {
		// Splits at the first newline; trim removes a trailing carriage return from the header.
		int pos = content.indexOf('\n');
		if (pos < 0) {
			return new String[] {content, ""};
		}
		return new String[] {content.substring(0, pos).trim(), content.substring(pos + 1).trim()};
	}

	/**
	 * Accepts only the header of the version this class writes, and records the result in
	 * isXmlVersionValid.
	 */
	public boolean checkHeaderVersion(String header, String filePath) {
		Matcher matcher = HEADER_PATTERN.matcher(header);
		// A digit run too long for an int makes parseInt throw instead of returning false.
		isXmlVersionValid = matcher.matches() && Integer.parseInt(matcher.group(1)) == STATE_INFORMATION_VERSION;
		if (!isXmlVersionValid) {
			LOGGER.warn("Unsupported state information header in {}: {}", filePath, header);
		}
		return isXmlVersionValid;
	}

	/**
	 * Points the archive at the recording folder path. A live device writes its current definition,
	 * fixture and identification there; an archived one copies the files of its previous folder.
	 */
	public void setRecordingPath(String path) {
		// The state folder is always named state-information under the given path.
		Path newDir = Paths.get(path, STATE_INFORMATION_DIR);
		try {
			Files.createDirectories(newDir);
			if (virtualDevice.isDeviceResponding()) {
				deviceXML = virtualDevice.getXMLData();
				fixtureXML = virtualDevice.getFixtureXML();
				writeXMLFile(newDir.resolve(DEVICE_XML_FILE), deviceXML);
				writeXMLFile(newDir.resolve(FIXTURE_XML_FILE), fixtureXML);
				// The IDN file is written only if setIdnLines was called before this.
				if (idnLines != null) {
					writeIdnFile(newDir.resolve(IDN_FILE), idnLines);
				}
				Fixture fixture = virtualDevice.getFixture();
				// Fixture identification is written only for a fixture with a valid connection.
				if (fixture != null && fixture.getFixtureProperties() != null && fixture.getFixtureProperties().isValidConnection()) {
					List<String[]> fixtureIdnLines = new ArrayList<>();
					for (Map.Entry<String, String> entry : fixture.getFixtureProperties().getFixtureIdn().entrySet()) {
						fixtureIdnLines.add(new String[] {entry.getKey(), entry.getValue()});
					}
					writeIdnFile(newDir.resolve(FIXTURE_IDN_FILE), fixtureIdnLines);
				}
			} else if (recordingDir != null && !Paths.get(recordingDir).equals(newDir) && Files.isDirectory(Paths.get(recordingDir))) {
				try (Stream<Path> files = Files.list(Paths.get(recordingDir))) {
					// Only top-level regular files are copied; subfolders are not.
					for (Path file : files.filter(Files::isRegularFile).toList()) {
						Files.copy(file, newDir.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		} catch (IOException e) {
			// Errors are logged, not thrown, so callers cannot tell the write failed.
			LOGGER.error("Unable to write the state information to {}", newDir, e);
		}
		// Updated even after a failure, so later saves go to the new folder.
		recordingDir = newDir.toString();
	}

	/**
	 * Writes the recording configuration to recordingConfig.rcf in the current state-information
	 * folder.
	 */
	public void saveRecordingConfiguration() {
		SaveRecordingConfigurationToXML saveRecordingConfigurationToXML = new SaveRecordingConfigurationToXML(recordingConfiguration);
		// Before setRecordingPath, recordingDir is null and the file name resolves against the
		// working directory.
		saveRecordingConfigurationToXML.setSelectedFile(new File(recordingDir, RECORDING_CONFIG_FILE));
		try {
			saveRecordingConfigurationToXML.saveXmlNoDialog();
		} catch (Exception e) {
			LOGGER.error("Unable to save the recording configuration to {}", recordingDir, e);
		}
	}

	private void writeXMLFile(Path file, String xml) throws IOException {
		if (xml == null) {
			return;
		}
		// The header and newline match what extractXmlElements and checkHeaderVersion expect on
		// reading.
		Files.writeString(file, "<StateInformationVersion>" + STATE_INFORMATION_VERSION + "</StateInformationVersion>\n" + xml);
	}

	private void writeIdnFile(Path file, List<String[]> lines) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String[] line : lines) {
			// Each line needs at least two elements. A key containing a colon would split at that
			// colon when read back by a first-colon parse.
			sb.append(line[0]).append(": ").append(line[1]).append("\n");
		}
		Files.writeString(file, sb.toString());
	}

}
