/*
 * Holds one virtual device's name, description and ordered list of member devices, as built by
 * CreatedDevicesParser.
 */
package device.virtualDevice.utils;

import java.util.ArrayList;
import java.util.List;

public class VDEntries {

    private String name;
    private String description;
    private List<VDDeviceProperties> devices;


    public VDEntries() {
        this.name = "";
        this.description = "";
        this.devices = new ArrayList<>();
    }

    /**
     * The given list is kept, not copied, so later changes through either reference show in both.
     */
    public VDEntries(String name, String description, List<VDDeviceProperties> devices) {
        this.name = name;
        this.description = description;
        this.devices = devices;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the live list; adding to it also changes numberDevices.
     */
    public List<VDDeviceProperties> getDevices() {
        return devices;
    }

    public void setDevices(List<VDDeviceProperties> devices) {
        this.devices = devices;
    }

    public void addDevice(VDDeviceProperties deviceProperties) {
        this.devices.add(deviceProperties);
    }

    /**
     * The index is the zero-based position; out of range throws IndexOutOfBoundsException.
     */
    public VDDeviceProperties getDevice(int deviceIndex) {
        return this.devices.get(deviceIndex);
    }

    /**
     * The parser reads this before each add to number the devices.
     */
    public int numberDevices() {
        return this.devices.size();
    }


    @Override
    public String toString() {
        return "VDEntries{" +
                "name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", devices=" + devices +
                '}';
    }
}
