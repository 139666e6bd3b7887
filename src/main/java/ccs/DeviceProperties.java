/*
 * Builds, on first request, a map of properties for one device named by its serial number. The map
 * holds the serial number, a part number cut from that serial, and fields parsed from each line of
 * the QIS "$list details extended" response that contains the serial. The filled map is cached and
 * returned to every later caller.
 */
package ccs;

import commands.CmdStruct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qis.QISManager;

public class DeviceProperties {
    private final String serialNumber;
    /**
     * Null until the first getDeviceProperties call; after that every call returns this same map,
     * which callers receive directly and can change.
     */
    private Map<String, String> deviceProperties;

    public DeviceProperties(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Map<String, String> getDeviceProperties() {
        // The map is created before populateDeviceProperties runs because that method writes
        // straight into this field. Only the first call queries QIS.
        if(deviceProperties == null) {
            deviceProperties = new HashMap<>();

            populateDeviceProperties();
        }

        return deviceProperties;
    }

    private void populateDeviceProperties() {
        CmdStruct listCommand = new CmdStruct("$list details extended");
        QISManager.getInstance().getQISIOServerBlocking().executeCommand(listCommand);

        // The response lines are read from listCommand after executeCommand returns, so this step
        // must follow the execute call.
        List<String> listDetailsExtended = listCommand.response;

        //First, add the serial number
        deviceProperties.put("SerialNumber", serialNumber);

        // The part number is the serial up to its second hyphen. For "AB12-CD-3456", hyphenIndex
        // is 4, the second hyphen is at 7, and partNumber is "AB12-CD". With no hyphen at all,
        // partNumber stays empty.
        int hyphenIndex = serialNumber.indexOf("-");
        String partNumber = "";
        if(hyphenIndex != -1) {
            int hyphenIndex2 = serialNumber.indexOf("-", hyphenIndex+1);
            partNumber = serialNumber.substring(0, hyphenIndex2);
        }
        //Then add the part number
        deviceProperties.put("PartNumber", partNumber);

        // Every line that contains the serial is parsed, and a key set from a later line replaces
        // the value from an earlier one.
        for(String line: listDetailsExtended) {
            if(line.contains(serialNumber)) {

                // Each field is the trimmed text between its own label and the label that follows
                // it, so a field is stored only when both labels are found. FPGA is the exception
                // and runs to the end of the line.
                int ipIndex = line.indexOf("IP:");
                int portIndex = line.indexOf("Port:");
                int nbNameIndex = line.indexOf("NBName:");
                int streamIndex = line.indexOf("Stream:");
                int virtualSourceIndex = line.indexOf("VirtualSource:");
                int nameIndex = line.indexOf("Name:");
                // "NBName:" itself contains "Name:", so the first match falls inside the NBName
                // label. When NBName is present, the search restarts past that label to find the
                // separate Name field.
                if(nbNameIndex != -1 && nameIndex != -1) {
                    nameIndex = line.indexOf("Name:", nbNameIndex + "NBName:".length());
                }
                int processorIndex = line.indexOf("Processor:");
                int fpgaIndex = line.indexOf("FPGA:");

                if(nbNameIndex != -1 && streamIndex != -1) {
                    String ip = line.substring(nbNameIndex + "NBName:".length(), streamIndex).trim();
                    deviceProperties.put("NBName", ip);
                }

                if (ipIndex != -1 && portIndex != -1) {
                    String ip = line.substring(ipIndex + "IP:".length(), portIndex).trim();
                    deviceProperties.put("IP", ip);
                }
                if (portIndex != -1 && streamIndex != -1) {
                    String port = line.substring(portIndex + "Port:".length(), streamIndex).trim();
                    deviceProperties.put("Port", port);
                }
                if (streamIndex != -1 && virtualSourceIndex != -1) {
                    String stream = line.substring(streamIndex + "Stream:".length(), virtualSourceIndex).trim();
                    deviceProperties.put("Port", stream);
                }
                if (virtualSourceIndex != -1 && nameIndex != -1) {
                    String virtualSource = line.substring(virtualSourceIndex + "VirtualSource:".length(), nameIndex).trim();
                    deviceProperties.put("VirtualSource", virtualSource);
                }
                if (nameIndex != -1 && processorIndex != -1) {
                    String name = line.substring(nameIndex + "Name:".length(), processorIndex).trim();
                    deviceProperties.put("Name", name);
                }
                if (processorIndex != -1 && fpgaIndex != -1) {
                    String processor = line.substring(processorIndex + "Processor:".length(), fpgaIndex).trim();
                    deviceProperties.put("Processor", processor);
                }
                if (fpgaIndex != -1) {
                    String fpga = line.substring(fpgaIndex + "FPGA:".length()).trim();
                    deviceProperties.put("FPGA", fpga);
                }
            }
        }
    }
}
