/*
 * Builds identity info for an archive by reading the device and fixture lines from the ID file
 * found at the archive path.
 */
package devices;

import application.QPSFile;

import deviceControl.DeviceInfoBase;

import java.io.File;

public class ArchiveDeviceInfo extends DeviceInfoBase {
    public ArchiveDeviceInfo(String archivePath) {
        readIdInfo(archivePath);
    }

    private void readIdInfo(String archivePath) {
        File fileSetIdFile = getIdFileFromPath(archivePath);

        String fileDeviceLine = QPSFile.qpsFileDeviceLine(fileSetIdFile);
        // A missing line leaves that value unset; the label prefix is stripped before storing.
        if (fileDeviceLine != null) {
            setRawDeviceName(fileDeviceLine.replace("Device: ", "").trim());
        }
        String fixtureValue = QPSFile.qpsFileFixtureLine(fileSetIdFile);
        if (fixtureValue != null) {
            idnResponseMap.put("Fixture", fixtureValue.replace("Fixture: ", "").trim());
        }
    }
}
