/*
 * Holds a device's name and capability flags, taken either from a plain device name or from the
 * "key: value" lines of an IDN reply, which are kept in a map. The capability flags are JavaFX
 * boolean properties, so the GUI can bind to them. Name-based decoding sets the flags by prefix.
 * Other methods write a file-set ID text file of "key: value" lines, append a Saved line to it, or
 * rewrite its State line, and they pick a config XML file name from the IDN part number.
 */
package deviceControl;

import appBase.AppVersion;

import application.ChartWindowController;
import application.Globals;
import application.QPSFile;

import dataSource.DataStorage;
import dataSource.StreamRecordModes;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import properties.AppConfigManager;
import properties.ConfigManager;

public class DeviceInfoBase {

	private String rawDeviceName;		// May include a connection prefix ending in "::"
	private String userDeviceName;		// The raw name without the connection prefix
	private String fixtureNameString; 

	static final String fileSeparator = AppConfigManager.fileSeparator;

	// Capabilities
	protected Map<String, String> idnResponseMap = new HashMap<String,String>();
	/**
	 * Set by decodeIDNResponse from the result of decodeDevice; false also when the reply was too
	 * short.
	 */
	protected boolean idnCommandGoodReply=false;
	private BooleanProperty isVoltageSourceProperty = new SimpleBooleanProperty();
	private BooleanProperty isVoltageSwitchProperty = new SimpleBooleanProperty();
	private BooleanProperty isVoltageConfigurableProperty = new SimpleBooleanProperty();
	private BooleanProperty isVoltageDisableAvailableProperty = new SimpleBooleanProperty();
	private BooleanProperty hasSimpleStatsWindow = new SimpleBooleanProperty();

	// Default
	public DeviceInfoBase() {
	}

	// By device only
	public DeviceInfoBase(String deviceName, String fixtureName) {
		decodeDevice( deviceName,  fixtureName);
	}

	// From the lines of an IDN response
	public DeviceInfoBase(String[] idnResponse) {
		decodeIDNResponse(idnResponse);
	}

	// Sets capabilities from the device name prefix
	private boolean decodeDevice(String deviceName, String fixtureName) {

		// Asume no capabilities
		if (deviceName==null) {
			setVoltageSource(false);
			setVoltageSwitch(false);
			setVoltageConfigurable(false);
		}


		// A false return lets decodeIDNResponse record a bad reply when neither Serial# nor Part#
		// was present.
		if (deviceName==null)
			return false;

		// These devices have no voltage source capability
		if (deviceName.toUpperCase().startsWith("QTL2098") || deviceName.toUpperCase().startsWith("QTL2312")) {
			// No Voltage
			setVoltageSource(false);
			// The prefix test ignores case, so a name such as "qtl2312x" takes this branch. Every
			// other non-null name gets all four capabilities below.
			setVoltageSwitch(true);
			setVoltageConfigurable(false);
			setHasSimpleStatsWindow(false);	
		}
		else {
			setVoltageSource(true);
			setVoltageSwitch(true);
			setVoltageConfigurable(true);
			setHasSimpleStatsWindow(true);
		}

		return true;
	}

	private void decodeIDNResponse(String[] idnResponse) {

		// A reply of two lines or fewer counts as no reply; the map keeps its old contents and the
		// flag becomes false.
		if (idnResponse.length<=2) {
			// Didn't talk back
			idnCommandGoodReply=false;
			return;
		}

		// Clearing first stops keys from an earlier reply from surviving into this one.
		idnResponseMap.clear();
		for (String s : idnResponse) {
			// The split is at the first colon only, so "Started: 12:00" gives key "Started" and
			// value "12:00". Lines with no colon, or with the colon first, are skipped, and a
			// repeated key keeps its last value.
			int pos = s.indexOf(":");
			if (pos>0) {
				String key=s.substring(0, pos).trim();
				String value=s.substring(pos+1).trim();
				idnResponseMap.put(key, value);
			}

		}

		// Prefer the serial number, fall back to the part number
		if (idnResponseMap.get("Serial#")==null)
			idnCommandGoodReply = decodeDevice( idnResponseMap.get("Part#") , idnResponseMap.get("Fixture") );
		else
			idnCommandGoodReply=decodeDevice( idnResponseMap.get("Serial#"), idnResponseMap.get("Fixture") );

	}

	public File getIdFileFromPath(String archivePath) {

		String archiveName = QPSFile.archiveName(archivePath);
		return getIdFileFromPath(archivePath, archiveName);
	}

	private File getIdFileFromPath(String archivePath, String archiveName) { 

		String fullFilePath = archivePath;
		// The separator is added only when it is missing; with "/" as separator, both "a/b" and
		// "a/b/" give "a/b/<name>".
		if (!fullFilePath.endsWith(DeviceInfoBase.fileSeparator)) {
			fullFilePath += DeviceInfoBase.fileSeparator;        		
		}
		fullFilePath += archiveName;        				

		return new File(fullFilePath);
	}

	public void writeFileSetIdInfo(File fileSetId) throws IOException {
		// This FileWriter truncates, so the ID file is started afresh; writeFileSetIdSaved later
		// appends to it.
		BufferedWriter writer = new BufferedWriter(new FileWriter(fileSetId));

		// Date
		String timeLog =  new SimpleDateFormat("yyyy MM dd HH:mm:ss").format(Calendar.getInstance().getTime());
		// Milliseconds times 1,000,000 gives nanoseconds, so 2,000 ms becomes 2,000,000,000 ns,
		// accurate only to the millisecond.
		long timeLog_nS = System.currentTimeMillis() * 1000000;
		String dateTimeStarting =  "Started: " + timeLog;
		writer.write(dateTimeStarting);
		writer.newLine();

		// nS time
		writer.write("Started_nS: " + timeLog_nS);
		writer.newLine();

		writer.write("Device: " + getUserDeviceName());
		writer.newLine();
		// The Fixture line is always written; its value is blank when the reply had no Fixture,
		// because getIDNValue gives "" for missing keys.
		writer.write("Fixture: ");

		String fixtureString = getIDNValue("Fixture");
		if (fixtureString != null) {
			writer.write(fixtureString);
		}
		writer.newLine();

		// Preview or record
		ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
		// PREVIEWSTREAM is written as TEMP, and every other mode as PERSIST.
		String recState = "State: " + (chartWindowController.getStreamSource().getStreamRecordMode() == StreamRecordModes.PREVIEWSTREAM ? "TEMP" : "PERSIST");
		writer.write(recState);
		writer.newLine();

		String version = "dsVersion: " + DataStorage.getInstance().getDataFormatVersion().getDataStorageVersionString();
		writer.write(version);
		writer.newLine();

		// The connection is the text before the first "::", so "PORT1::DEV" writes "Connection:
		// PORT1". No Connection line is written without a prefix.
		if (rawDeviceName!=null && rawDeviceName.contains("::")) {
			// Find the connection part
			String connectionString = rawDeviceName.substring(0, rawDeviceName.indexOf("::"));
			writer.write("Connection: " + connectionString);
			writer.newLine();
		}

		// Capture Version
		String qpsAppVersion="CaptureAppVersion: "+ AppVersion.getQualifiedAppVersion();
		writer.write(qpsAppVersion);
		writer.newLine();

		// Close
		writer.flush();
		writer.close();	
	}

	public void writeFileSetIdSaved(File fileSetId) throws IOException {
		// Append mode places the Saved line after the lines written by writeFileSetIdInfo.
		BufferedWriter writer = new BufferedWriter(new FileWriter(fileSetId,true));
		String timeLog =  new SimpleDateFormat("yyyy MM dd HH:mm:ss").format(Calendar.getInstance().getTime());
		String dateTimeStopped =  "Saved: " + timeLog ;
		writer.write(dateTimeStopped);
		writer.newLine();

		writer.flush();
		writer.close();	
	}

	public void updateFileSetIdState(File fileSetId, String newState) throws IOException {
		List<String> lines = new ArrayList<>();
		BufferedReader reader = new BufferedReader(new FileReader(fileSetId));
		String line;

		while ((line = reader.readLine()) != null) {
			// Any line that contains "State:" anywhere is replaced, and every such line is
			// replaced. The whole file is held in memory and then rewritten in full.
			if (line.contains("State:")) {
				// Replace the line
				lines.add("State: " + newState);
			} else {
				lines.add(line);
			}
		}
		// The reader is closed before the same file is reopened with truncation for the rewrite.
		reader.close();

        // Write updated lines back to the file
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileSetId, false))) {
            for (String updatedLine : lines) {
                writer.write(updatedLine);
                writer.newLine();
            }
        }
    }


	protected void setRawDeviceName(String rawDeviceName) {
		this.rawDeviceName = rawDeviceName;
		// Also set user device name. strip port if needed
		String connectionTerminator = "::";
		// The user name is the text after the first "::", so "PORT1::DEV" gives "DEV"; a name
		// without "::" is used whole.
		int pos = rawDeviceName.indexOf(connectionTerminator);
		if (pos>=0)
			setUserDeviceName(rawDeviceName.substring(pos+connectionTerminator.length())) ;
		else
			setUserDeviceName(rawDeviceName);

	}

	public String getRawDeviceName() {
		return rawDeviceName;
	}

	public String getUserDeviceName() {
		return userDeviceName;
	}

	protected void setUserDeviceName(String deviceName) {
		this.userDeviceName = deviceName;
	}

	public String getFixtureName() {
		return fixtureNameString;
	}

	protected void setFixtureName(String fixtureNameString) {
		this.fixtureNameString = fixtureNameString;
	}

	public boolean isVoltageSource() {
		return isVoltageSourceProperty.get();
	}

	public void setVoltageSource(boolean isVoltageSource) {
		this.isVoltageSourceProperty.set(isVoltageSource);
	}


	public boolean isVoltageSwitch() {
		return isVoltageSwitchProperty.get();
	}

	public void setVoltageSwitch(boolean isVoltageSwitch) {
		this.isVoltageSwitchProperty.set(isVoltageSwitch);
	}

	public boolean isVoltageConfigurable() {
		return isVoltageConfigurableProperty.get();
	}

	public void setVoltageConfigurable(boolean isVoltageConfigurable) {
		this.isVoltageConfigurableProperty.set(isVoltageConfigurable);
	}



	/**
	 * Only the values of these properties are changed by the public setters, so bindings made to
	 * the returned objects stay in effect.
	 */
	public BooleanProperty getIsVoltageSourceProperty() {
		return isVoltageSourceProperty;
	}

	private void setIsVoltageSourceProperty(BooleanProperty isVoltageSourceProperty) {
		this.isVoltageSourceProperty = isVoltageSourceProperty;
	}

	public BooleanProperty getIsVoltageSwitchProperty() {
		return isVoltageSwitchProperty;
	}

	private void setIsVoltageSwitchProperty(BooleanProperty isVoltageSwitchProperty) {
		this.isVoltageSwitchProperty = isVoltageSwitchProperty;
	}

	public BooleanProperty getIsVoltageConfigurableProperty() {
		return isVoltageConfigurableProperty;
	}

	private void setIsVoltageConfigurableProperty(BooleanProperty isVoltageConfigurableProperty) {
		this.isVoltageConfigurableProperty = isVoltageConfigurableProperty;
	}

	/**
	 * Never returns null, which lets getFWVersion and the file writers use the result directly.
	 */
	public String getIDNValue(String key) {
		String retVal= idnResponseMap.get(key);
		if (retVal==null)
			return "";
		return retVal;
	}

	public boolean isIdnCommandGoodReply() {
		return idnCommandGoodReply;
	}

	public void setIdnCommandGoodReply(boolean idnCommandGoodReply) {
		this.idnCommandGoodReply = idnCommandGoodReply;
	}

	public boolean getHasSimpleStatsWindow() {
		return hasSimpleStatsWindow.get();
	}

	public void setHasSimpleStatsWindow(boolean hasSimpleStatsWindow) {
		this.hasSimpleStatsWindow.set(hasSimpleStatsWindow);
	}

	public boolean getIsVoltageDisableAvailableProperty() {
		return isVoltageDisableAvailableProperty.get();
	}

	public void setIsVoltageDisableAvailableProperty(boolean isVoltageDisableAvailable) {
		this.isVoltageDisableAvailableProperty.set(isVoltageDisableAvailable);
	}

	public String getFWVersion()  {
		try {
			String processorStr = getIDNValue("Processor");
			// The FW version follows the first comma
			int pos = processorStr.indexOf(",");
			if (pos<0)
				return "";
			return processorStr.substring(pos+1);
		} catch (Exception e) {
			// No FW version. Leave blank
			return "";
		}
	}
	
	public String getPartNo() {
		return getIDNValue("Part#");
	}

	public String getXMLFileName() {
		String retVal="default.xml";
		
		String partNo = getPartNo();
		getFWVersion();
		
		// Only the array's order and length are used below; an empty array leaves "default.xml".
		String[] sortedMatchingFileNames = ConfigManager.getInstance().getAppConfigManager().getConfigFilesFor(partNo);
		
		if (sortedMatchingFileNames.length>1) {
			// From the highest index down, take the first name not above the part no
			for (int i = sortedMatchingFileNames.length-1; i >= 0; i--) {
				  String thisFileName = sortedMatchingFileNames[i];
				  if (thisFileName.compareTo(partNo) <= 0) {
				        retVal=thisFileName;
				        break;
				    }
				}       				
		}
		else if (sortedMatchingFileNames.length==1) {
			// A single match is taken without the comparison.
			retVal=sortedMatchingFileNames[0];
		}

		return retVal;
	}
	
}
