package device.virtualDevice.utils;

import commands.CmdStruct;
import commands.DeviceResponseObject;

import deviceUI.ChartMode;

import fixtures.Fixture;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qis.QISIOServer;
import qis.QISManager;

import device.virtualDevice.VirtualDevice;

public class VirtualDeviceUtilities {


    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualDeviceUtilities.class);


    /**
     * Generate $create command for virtual devices
     *
     * @param name        name of the virtual device
     * @param description description of the virtual device
     * @param devices     devices properties (conType, serial, devicePrefix) to be added (owned) by the VD
     * @return a string representing $create command
     */
    public static String generateCommand_create(String name, String description, List<VDDeviceProperties> devices) {
        // Example: name "vd", description "d", one device usb, QTL1669, prefix QTL2082 gives
        // $create device vd newDevice("d" device(usb::QTL1669, QTL2082)).
        StringBuilder sb = new StringBuilder();
        sb.append("$create device");
        sb.append(" ").append(name).append(" ");

        sb.append("newDevice(");

        sb.append("\"").append(description).append("\"");

        for (VDDeviceProperties deviceProperties : devices) {
            String connection = deviceProperties.getConType();
            String serial = deviceProperties.getSerial();
            // The device prefix, not getDeviceType, goes into the type slot.
            String deviceType = deviceProperties.getDevicePrefix();

            sb.append(" device(");//opening device
            sb.append(connection).append("::");
            sb.append(serial);
            sb.append(", ").append(deviceType);
            sb.append(")");//closing device
        }


        // Closes the newDevice( opened above, after all device entries.
        sb.append(")");

        return sb.toString();
    }


    /**
     * @param vdName virtual device's name
     * @return a string representing the command deleting the virtual device
     */
    public static String generateCommand_delete(String vdName) {
        return "$created devices delete " + vdName;
    }


    /**
     * @return a string representing the command listing the virtual devices
     */
    public static String generateCommand_devices() {
        return "$created devices?";
    }

    /**
     * @return a string representing the command clearing all virtual devices
     */
    public static String generateCommand_clear() {
        return "$created devices clear";
    }


    /**
     * @return true if at least one virtual device is currently set, otherwise false
     */
    public static boolean isVirtualDevices() {
        //List all virtual devices currently set
        String command = generateCommand_devices();

        // Blocks until a server is available, then runs the listing query.
        CmdStruct cmd = new CmdStruct(command);
        QISIOServer qisServer = QISManager.getInstance().getQISIOServerBlocking();
        qisServer.executeCommand(cmd);

        //each line counts as an entry a virtual device
        //if there is no virtual device;
        // two lines:
        // -----------------------------------
        // RESPONSE: OK
        //a typical example of two virtual devices:
        //-----------------------------------
        //     testVD1 newDevice("Sample Description") device(usb::QTL1669, QTL2082) device(usb::QTL1671-01-01, QTL1689)
        //     testVD2 newDevice("Another description") device(usb::QTL1669, QTL2082)
        //     RESPONSE: OK
        //-----------------------------------
        if(cmd.response==null || cmd.response.isEmpty()) return false;

        // Only lines containing "newDevice" count, so the banner and status lines are passed over.
        for (int i=0;i<cmd.response.size()-1;i++) {//-1 is to ignore the last line aka response
            String vd = cmd.response.get(i);
            int newDeviceIndex = vd.indexOf("newDevice");
            if (newDeviceIndex != -1) {
                return true;

            }
        }
        return false;
    }


    /**
     * @param deviceSerial serial number of the device
     * @param vdName       name of virtual device (stored after function call)
     * @return true if a device is owned by a virtual device, the name
     * of the virtual device is stored in vdName
     */
    public static boolean isOwnedByVirtualDevice(String deviceSerial, StringBuilder vdName) {

        //List all virtual devices currently set
        String command = generateCommand_devices();

        CmdStruct cmd = new CmdStruct(command);
        QISIOServer qisServer = QISManager.getInstance().getQISIOServerBlocking();
        qisServer.executeCommand(cmd);

        //each line counts as an entry a virtual device
        //if there is no virtual device;
        // two lines:
        // -----------------------------------
        // RESPONSE: OK
        //a typical example of two virtual devices:
        //-----------------------------------
        //     testVD1 newDevice("Sample Description") device(usb::QTL1669, QTL2082) device(usb::QTL1671-01-01, QTL1689)
        //     testVD2 newDevice("Another description") device(usb::QTL1669, QTL2082)
        //     RESPONSE: OK
        //-----------------------------------
        if(cmd.response==null || cmd.response.isEmpty()) return false;

        // A virtual device with no devices is passed over, and the search goes on to later ones.
        for (int i=0;i<cmd.response.size()-1;i++) {//-1 is to ignore the last line aka response
            String vd = cmd.response.get(i);
            int newDeviceIndex = vd.indexOf("newDevice");
            if (newDeviceIndex != -1) {
                CreatedDevicesParser parser = new CreatedDevicesParser();
                // The parse result is not checked, so a line that failed part way is still
                // searched.
                parser.parse(vd);
                List<VDDeviceProperties> physicalDevices = parser.vdEntries.getDevices();
                if (physicalDevices.isEmpty()) {
                    continue;
                }
                for (VDDeviceProperties vdDeviceProperties : physicalDevices) {
                    if (vdDeviceProperties.isSerial(deviceSerial)) {
                        // vdName is cleared before the match is written, so it holds only the
                        // found name.
                        vdName.setLength(0);
                        vdName.append(parser.vdEntries.getName());
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * List devices owned by a virtual device
     *
     * @param vdName virtual device's name
     * @return list of devices owned by a virtual device
     */
    public static List<VDDeviceProperties> physicalDevicesOwnedByVirtualDevice(String vdName) {
        //List all virtual devices currently set
        String command = generateCommand_devices();

        CmdStruct cmd = new CmdStruct(command);
        QISIOServer qisServer = QISManager.getInstance().getQISIOServerBlocking();
        qisServer.executeCommand(cmd);

        //each line counts as an entry a virtual device
        //if there is no virtual device;
        // two lines:
        // -----------------------------------
        // RESPONSE: OK
        //a typical example of two virtual devices:
        //-----------------------------------
        //     testVD1 newDevice("Sample Description") device(usb::QTL1669, QTL2082) device(usb::QTL1671-01-01, QTL1689)
        //     testVD2 newDevice("Another description") device(usb::QTL1669, QTL2082)
        //     RESPONSE: OK
        //-----------------------------------
        if(cmd.response==null || cmd.response.isEmpty()) return new ArrayList<>();


        for (int i=0;i<cmd.response.size()-1;i++) {//-1 is to ignore the last line, the response
            String vd = cmd.response.get(i);
            int newDeviceIndex = vd.indexOf("newDevice");
            if (newDeviceIndex != -1) {
                CreatedDevicesParser parser = new CreatedDevicesParser();
                parser.parse(vd);
                String name = parser.vdEntries.getName();
                // The name match ignores case; the first match wins.
                if (name.equalsIgnoreCase(vdName)) {
                    return parser.vdEntries.getDevices();
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * List fixtures of physical devices owned (created) by a virtual device
     *
     * @param vdName the virtual device name
     * @return a list of fixtures of physical devices owned (created) by a virtual device
     */
    public static List<Fixture> getFixtureListOfPhysicalDevicesOwnedByVirtualDevice(String vdName) {
        List<VDDeviceProperties> physicalDevices = physicalDevicesOwnedByVirtualDevice(vdName);
        List<Fixture> fixtures = new ArrayList<>();
        for (VDDeviceProperties vdDeviceProperties : physicalDevices) {
            // Asks each physical device for its channel XML, addressed as "con::serial".
            String fixtureXML = deviceXML(vdDeviceProperties.getConType() + "::" + vdDeviceProperties.getSerial());
            //TODO handle null fixture XML instead of creating fixture
            VirtualDevice virtualDevice = new VirtualDevice(ChartMode.Archive);
            // A device that failed or timed out still gets a Fixture, with null XML.
            fixtures.add(new Fixture(virtualDevice, fixtureXML));
        }
        return fixtures;
    }


    /**
     * Returns null when the device reports a failure or a timeout.
     */
    private static String deviceXML(String device) {

        String command = device + " Fixture:Channels XML?";
        CmdStruct cmd = new CmdStruct(command);
        QISIOServer qisServer = QISManager.getInstance().getQISIOServerBlocking();
        qisServer.executeCommand(cmd);
        DeviceResponseObject devResObj = new DeviceResponseObject(cmd);
        LOGGER.debug("Cmd: Fixture:Channels XML?; Res:" + devResObj.rawDeviceResponse.toString());
        if (devResObj.isFAIL) {
            return null;
        }
        if (devResObj.isTIMEOUT) {
            return null;
        }

        return devResObj.responseXML;
    }

}
