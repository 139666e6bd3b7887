/*
 * Holds a channel's visibility and default units text and exposes both as one comma-joined
 * settings string marked for XML binding, while the individual getters are marked transient to it.
 */
package properties;

import com.elsano.qc.utils.ScalableUnits;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

public class ChannelPropertyRecord {

    private boolean visible = true;
    private String defaultUnitsStr = "";

    // Declarations for scalable units
    private transient ScalableUnits scalableUnits;

    public ChannelPropertyRecord() {
    }

    public ChannelPropertyRecord(boolean visible, ScalableUnits scalableUnits) {
        this.visible = visible;
        if (scalableUnits != null) {
            this.defaultUnitsStr = scalableUnits.getUnits();
        }
    }

    @XmlElement(name = "settings")
    public String getSettingsStr() {
        // Visible true with units mA gives true,mA; empty units give true followed by a trailing
        // comma.
        return Boolean.toString(isVisible()) + "," + defaultUnitsStr;
    }
    public void setSettingsStr(String settings) {
        String[] parts = settings.split(",");
        // Case 2 falls through into case 1, so two parts set both fields. Splitting true, drops
        // the trailing empty string, which leaves one part and keeps the current units. Any other
        // part count changes nothing.
        switch (parts.length) {
            case 2:
                this.setDefaultUnitsStr(parts[1]);
            case 1:
                this.setVisible(Boolean.parseBoolean(parts[0]));
                break;
        }
    }


    // Getters/setters for series properties
    @XmlTransient
    public boolean isVisible() {
        return visible;
    }
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @XmlTransient
    public String getDefaultUnitsStr() {
        return defaultUnitsStr;
    }
    public void setDefaultUnitsStr(String defaultUnitsStr) {
        this.defaultUnitsStr = defaultUnitsStr;
    }

    @XmlTransient
    public ScalableUnits getScalableUnits() {
        return scalableUnits;
    }
    public void setScalableUnits(ScalableUnits scalableUnits) {
        this.scalableUnits = scalableUnits;
    }

    public void deepCopy(ChannelPropertyRecord src) {
        this.visible = src.visible;
        this.defaultUnitsStr = src.defaultUnitsStr;
        // The ScalableUnits reference is shared with the source, not duplicated.
        this.scalableUnits = src.scalableUnits;
    }
}
