package application;

import devices.ArchiveDeviceInfo;

import deviceControl.DeviceInfoBase;

import java.io.File;

/**
 * This class stores the details of a recording opened from file
 */
public class TreeFileEntry extends TreeBaseEntry {

	public String alias;					// the recording (archive) path
	public File archiveListEntry = null;	// a single archive file of the device's list, or null to open the whole recording

	private final ArchiveDeviceInfo deviceInfo;

	/**
	 * constructor
	 * @param archiveName the recording path
	 */
	public TreeFileEntry(String archiveName) {
		alias = archiveName;
		// Built from the path once; changing alias later does not update the device info.
		deviceInfo = new ArchiveDeviceInfo(archiveName);
	}

	public String getArchiveName() {
		return alias;
	}

	public String getDevice() {
		return deviceInfo.getRawDeviceName();
	}

	public File getFile() {
		// Null unless a single archive file was chosen.
		return archiveListEntry;
	}

	public DeviceInfoBase getDeviceInfo() {
		return deviceInfo;
	}
}
