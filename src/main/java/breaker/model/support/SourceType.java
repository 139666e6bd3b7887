package breaker.model.support;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;

/**
 * The XML values are the constant names themselves. displayName is for display only and plays no
 * part in binding.
 */
@XmlEnum
public enum SourceType {

    /**
     * Changing an XmlEnumValue string stops existing XML with that value from reading into this
     * constant.
     */
    @XmlEnumValue("ALWAYS_OFF")
    ALWAYS_OFF("Always Off"),

    @XmlEnumValue("TIMED")
    TIMED("Timed"),

    @XmlEnumValue("IMMEDIATE_CHANGE")
    IMMEDIATE_CHANGE("Immediate Change"),

    @XmlEnumValue("ALWAYS_ON")
    ALWAYS_ON("Always On");

    private final String displayName;

    /**
     * Constructs a SourceType with the specified display name.
     *
     * @param displayName The user-friendly string name for UI or display purposes.
     */
    SourceType(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns the display name, suitable for end-users.
     *
     * @return The display name as a String.
     */
    public String getDisplayName() {
        return displayName;
    }
}
