/*
 * Holds the header block of a recording configuration file: the format version, the supported
 * device part numbers, two tool version strings and a description, each mapped to its own XML
 * element.
 */
package application.chartWindow.tabPanes.controls.xml.recordingTab;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.FIELD)
public class Header {
    /**
     * Stamped into FileVersion as its toString form, 2.0, and on load the parsed FileVersion must
     * be at least this value.
     */
    @XmlTransient
    public static final Double VERSION = 2.0;

    public String getFileVersion() {
        return fileVersion;
    }

    public void setFileVersion(String fileVersion) {
        this.fileVersion = fileVersion;
    }

    public String getDeviceTarget() {
        return deviceTarget;
    }

    public void setDeviceTarget(String deviceTarget) {
        this.deviceTarget = deviceTarget;
    }

    public String getQISVersion() {
        return qisVersion;
    }

    public void setQISVersion(String qisVersion) {
        this.qisVersion = qisVersion;
    }

    public String getQPSVersion() {
        return qpsVersion;
    }

    public void setQPSVersion(String qpsVersion) {
        this.qpsVersion = qpsVersion;
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    @XmlElement(name = "FileVersion")
    private String fileVersion = "";

    @XmlElement(name = "DeviceTarget")
    private String deviceTarget = "";

    /**
     * Unlike the other strings this starts as null, so JAXB writes no QISVersion element until it
     * is set; QPSVersion behaves the same way.
     */
    @XmlElement(name = "QISVersion")
    private String qisVersion;

    @XmlElement(name = "QPSVersion")
    private String qpsVersion;

    @XmlElement(name = "FileDescription")
    private String fileDescription = "";

}
