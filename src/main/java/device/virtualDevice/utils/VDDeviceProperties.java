/*
 * Value holder for one physical device inside a virtual device: connection type, serial, device
 * type, a device prefix and its position. CreatedDevicesParser fills the first four fields through
 * the four-argument constructor, leaving the prefix empty. The is* methods match fields without
 * regard to case.
 */
package device.virtualDevice.utils;

public class VDDeviceProperties {


    private String conType;
    private String serial;
    private String deviceType;
    private String devicePrefix;
    //position within the virtual device
    private int indexPosition;

    /**
     * An empty entry: strings are blank and indexPosition is -1, a value no parsed device gets
     * since the parser numbers from 0.
     */
    public VDDeviceProperties() {
        this.conType = "";
        this.serial = "";
        this.deviceType = "";
        this.devicePrefix = "";
        this.indexPosition = -1;
    }

    /**
     * The prefix starts empty here; the five-argument form below sets it.
     */
    public VDDeviceProperties(String conType, String serial, String deviceType, int indexPosition) {
        this.conType = conType;
        this.serial = serial;
        this.deviceType = deviceType;
        this.devicePrefix = "";
        this.indexPosition = indexPosition;
    }

    public VDDeviceProperties(String conType, String serial, String deviceType, String devicePrefix, int indexPosition) {
        this.conType = conType;
        this.serial = serial;
        this.deviceType = deviceType;
        this.devicePrefix = devicePrefix;
        this.indexPosition = indexPosition;
    }

    public String getConType() {
        return conType;
    }

    public void setConType(String conType) {
        this.conType = conType;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public int getIndexPosition() {
        return indexPosition;
    }

    public void setIndexPosition(int indexPosition) {
        this.indexPosition = indexPosition;
    }

    public String getDevicePrefix() {
        return devicePrefix;
    }

    public void setDevicePrefix(String devicePrefix) {
        this.devicePrefix = devicePrefix;
    }

    /**
     * Case-insensitive, so isConType("USB") matches a stored "usb"; a null argument returns false.
     */
    public boolean isConType(String conType) {
        return this.conType.equalsIgnoreCase(conType);
    }

    public boolean isSerial(String serial) {
        return this.serial.equalsIgnoreCase(serial);
    }

    public boolean isDeviceType(String deviceType) {
        return this.deviceType.equalsIgnoreCase(deviceType);
    }

    /**
     * devicePrefix is left out of this text.
     */
    @Override
    public String toString() {
        return "VDDeviceProperties{" +
                "conType='" + conType + '\'' +
                ", serial='" + serial + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", indexPosition=" + indexPosition +
                '}';
    }


}
