/*
 * Because of FIELD access, JAXB binds the three private fields directly, and the getters and
 * setters play no part in reading or writing the XML.
 */
package application.chartWindow.tabPanes.controls.xml.recordingTab;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * One device channel entry: the channel's display name and group plus its enable and visible
 * flags.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceChannel {
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayGroup() {
        return displayGroup;
    }

    public void setDisplayGroup(String displayGroup) {
        this.displayGroup = displayGroup;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * The name fields start as empty text, so an element missing from the XML leaves "" rather
     * than null.
     */
    @XmlElement(name = "DisplayName")
    private String displayName = "";

    @XmlElement(name = "DisplayGroup")
    private String displayGroup = "";

    /**
     * This field starts as a new Configuration and has no setter, so callers change it through
     * getConfiguration.
     */
    @XmlElement(name = "Configuration")
    private Configuration configuration = new Configuration();
}
