/*
 * Describes one signal as read from XML: its name, type, default source number, and presence flags
 * and device names for glitch, drive and monitor. The presence flags are kept as raw strings and
 * interpreted by the is...NotNull helpers, which parse them as booleans, while the host and device
 * helpers test for non-blank text. Value equality compares every field as stored, so flags that
 * read the same but differ in spelling or whitespace are unequal.
 */
package breaker.model.support;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.Objects;

public class Signal {
    /**
     * The name of the signal.
     */
    private String name;

    /**
     * The type of the signal.
     * Example: SWITCHED
     */
    private SignalType type;

    /**
     * Indicates whether a glitch signal is present.
     * Example: true, false
     */
    private String glitchPresent;

    /**
     * Starts at 0, so a signal read from XML without a DefaultSource element still reports 0
     * rather than null; an explicit setter call with null overrides it.
     */
    private Integer defaultSource = 0;

    /**
     * Bound from the DriveMonitor element, not from an element named after this field; see the
     * getter's annotation.
     */
    private String monitorPresent;

    private String drivePresent;

    private String driveHost;

    private String driveDevice;

    private String monitorDevice;

    // Getters and Setters with JAXB annotations:

    /**
     * Provides the name of the signal.
     */
    @XmlElement(name = "Name")
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the signal.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Provides the type of the signal.
     */
    @XmlElement(name = "Type")
    public SignalType getType() {
        return type;
    }

    /**
     * Sets the type of the signal.
     */
    public void setType(SignalType type) {
        this.type = type;
    }

    /**
     * Provides whether a glitch signal is present.
     */
    @XmlElement(name = "GlitchPresent")
    public String getGlitchPresent() {
        return glitchPresent;
    }

    /**
     * Sets whether a glitch signal is present.
     */
    public void setGlitchPresent(String glitchPresent) {
        this.glitchPresent = glitchPresent;
    }

    public boolean isGlitchPresentNotNull() {
        // True only for the text true in any letter case after surrounding whitespace is trimmed;
        // for example " TRUE " gives true, while "1" or "yes" give false. Null gives false without
        // reaching parseBoolean.
        return glitchPresent != null && Boolean.parseBoolean(glitchPresent.trim());
    }

    @XmlElement(name = "DefaultSource")
    public Integer getDefaultSource() {
        return defaultSource;
    }

    public void setDefaultSource(Integer defaultSource) {
        this.defaultSource = defaultSource;
    }

    /**
     * The XML element name is DriveMonitor, so a document that uses any other name for this flag
     * leaves the field null.
     */
    @XmlElement(name = "DriveMonitor")
    public String getMonitorPresent() {
        return monitorPresent;
    }

    public void setMonitorPresent(String monitorPresent) {
        this.monitorPresent = monitorPresent;
    }

    public boolean isMonitorPresentNotNull() {
        return monitorPresent != null && Boolean.parseBoolean(monitorPresent.trim());
    }

    @XmlElement(name = "DrivePresent")
    public String getDrivePresent() {
        return drivePresent;
    }

    public void setDrivePresent(String drivePresent) {
        this.drivePresent = drivePresent;
    }

    public boolean isDrivePresentNotNull() {
        return drivePresent != null &&  Boolean.parseBoolean(drivePresent.trim());
    }

    @XmlElement(name = "DriveHost")
    public String getDriveHost() {
        return driveHost;
    }

    public void setDriveHost(String driveHost) {
        this.driveHost = driveHost;
    }

    public boolean isDriveHostPresentNotNull() {
        // True when the host text has at least one non-whitespace character; null and "   " both
        // give false.
        return driveHost != null && !driveHost.trim().isEmpty();
    }

    @XmlElement(name = "DriveDevice")
    public String getDriveDevice() {
        return driveDevice;
    }

    public void setDriveDevice(String driveDevice) {
        this.driveDevice = driveDevice;
    }

    public boolean isDriveDevicePresentNotNull() {
        // Same rule as the drive host check: non-null and not blank after trimming.
        return driveDevice != null && !driveDevice.trim().isEmpty();
    }

    @XmlElement(name = "MonitorDevice")
    public String getMonitorDevice() {
        return monitorDevice;
    }

    public void setMonitorDevice(String monitorDevice) {
        this.monitorDevice = monitorDevice;
    }

    public boolean isMonitorDevicePresentNotNull() {
        return monitorDevice != null && !monitorDevice.trim().isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        // No identity shortcut is taken here; comparing an instance with itself still walks every
        // field and returns true.
        if (o == null || getClass() != o.getClass()) return false;
        Signal signal = (Signal) o;
        // The enum type is compared with ==, which works for enum constants and also treats two
        // null types as equal.
        return Objects.equals(name, signal.name) &&
                type == signal.type &&
                Objects.equals(glitchPresent, signal.glitchPresent) &&
                Objects.equals(defaultSource,signal.defaultSource) &&
                Objects.equals(monitorPresent,signal.monitorPresent) &&
                Objects.equals(drivePresent,signal.drivePresent) &&
                Objects.equals(driveHost,signal.driveHost) &&
                Objects.equals(driveDevice, signal.driveDevice) &&
                Objects.equals(monitorDevice, signal.monitorDevice);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, glitchPresent, defaultSource, monitorPresent,
                drivePresent, driveHost, driveDevice, monitorDevice);
    }

    @Override
    public String toString() {
        return "Signal{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", glitchPresent='" + glitchPresent + '\'' +
                ", defaultSource=" + defaultSource +
                ", monitorPresent='" + monitorPresent + '\'' +
                ", drivePresent='" + drivePresent + '\'' +
                ", driveHost='" + driveHost + '\'' +
                ", driveDevice='" + driveDevice + '\'' +
                ", monitorDevice='" + monitorDevice + '\'' +
                '}';
    }
}
