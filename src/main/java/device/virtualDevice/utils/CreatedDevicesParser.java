/*
 * Parses one line of a created-devices listing, shaped like NAME newDevice("DESC")
 * device(CON::SERIAL, TYPE) device(...), into a VDEntries. The VDEntries holds the name, the
 * description and one VDDeviceProperties per device group, in order. Results come back through the
 * public fields, so callers read vdEntries and errMsg after parse returns.
 */
package device.virtualDevice.utils;

public class CreatedDevicesParser {


    /**
     * Both are outputs of parse: errMsg stays "OK" on success, and after a false return vdEntries
     * keeps whatever was filled before the failure.
     */
    public VDEntries vdEntries;
    public String errMsg;


    public boolean parse(String command) {

        // Fresh objects on each call, so reusing one parser never mixes two lines.
        vdEntries = new VDEntries();
        errMsg = "OK";


        int newDeviceIndex = command.indexOf("newDevice");
        if (newDeviceIndex == -1) {
            errMsg = "Error extracting name.";
            return false;
        }
        vdEntries.setName(command.substring(0, newDeviceIndex).trim());


        // The description is taken between the first two double quotes anywhere in the line.
        int openingQuotes = command.indexOf("\"");
        if (openingQuotes == -1) {
            errMsg = "Error extracting description.";
            return false;
        }
        int closingQuotes = command.indexOf("\"", openingQuotes + 1);
        if (closingQuotes == -1) {
            errMsg = "Error extracting description.";
            return false;
        }
        vdEntries.setDescription(command.substring(openingQuotes + 1, closingQuotes));


        int fromIndex = 0;
        boolean keepIterating = true;
        while (keepIterating) {
            // At least one device group is required; a line with none fails here with errMsg set.
            int deviceOpeningIndex = command.indexOf("device(", fromIndex);
            if (deviceOpeningIndex == -1) {
                errMsg = "Error extracting devices.";
                return false;
            }
            int deviceClosingIndex = command.indexOf(")", deviceOpeningIndex);
            if (deviceClosingIndex == -1) {
                errMsg = "Error extracting devices.";
                return false;
            }

            String device = command.substring(deviceOpeningIndex + "device(".length(), deviceClosingIndex);
            device = device.trim();

            // Each group must hold a comma and "::", or substring throws
            // StringIndexOutOfBoundsException; e.g. "usb::A1 , T2" gives conType "usb", serial
            // "A1" and deviceType "T2".
            String deviceSpecifier = device.substring(0, device.indexOf(","));
            deviceSpecifier = deviceSpecifier.trim();

            String conType = deviceSpecifier.substring(0, deviceSpecifier.indexOf("::"));
            String serial = deviceSpecifier.substring(deviceSpecifier.indexOf("::") + "::".length());

            String deviceType = device.substring(device.indexOf(",") + 1);
            deviceType = deviceType.trim();

            // The count before adding becomes the device's zero-based position, so the first group
            // gets 0.
            int indexPosition = vdEntries.numberDevices();
            VDDeviceProperties deviceAttributes = new VDDeviceProperties(conType, serial, deviceType, indexPosition);
            vdEntries.addDevice(deviceAttributes);


            // Searching resumes at this group's closing parenthesis; the loop ends once no further
            // "device(" follows.
            fromIndex = deviceClosingIndex;
            deviceOpeningIndex = command.indexOf("device(", fromIndex);
            if (deviceOpeningIndex == -1) {
                keepIterating = false;
            }

        }

        return true;
    }


}
