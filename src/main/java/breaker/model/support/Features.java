package breaker.model.support;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.Objects;

/**
 * JAXB-bound capability flags. Each flag is an Integer read from XML; a missing element leaves it
 * null, and the boolean helpers treat null, zero and negative values alike as "not supported".
 */
public class Features {
    private Integer supportsBounce;
    private Integer supportsDrive;
    private Integer supportsMonitor;
    private Integer supportsTriggering;
    private Integer supportsLaneWidth;
    /**
     * Has no boolean helper, so callers read the raw value and must handle null themselves.
     */
    private Integer maxLaneWidth;
    private Integer supportsMonitorTrigger;
    private Integer supportsGlitch;
    private Integer supportsPowerInjectionSync;

    /**
     * Default constructor required by JAXB and general frameworks.
     */
    public Features() {
    }

    /**
     * Maps to SupportsBounce XML element, indicating whether bounce is supported.
     */
    @XmlElement(name = "SupportsBounce")
    public Integer getSupportsBounce() {
        return supportsBounce;
    }
    /**
     * True for any positive value, so a level of 1 or 2 both count as bounce support.
     */
    public boolean supportsBounce(){return (supportsBounce != null && supportsBounce > 0);}
    public void setSupportsBounce(Integer supportsBounce) {
        this.supportsBounce = supportsBounce;
    }

    /**
     * Maps to SupportsDrive XML element, indicating whether drive is supported.
     */
    @XmlElement(name = "SupportsDrive")
    public Integer getSupportsDrive() {
        return supportsDrive;
    }
    public boolean supportsDrive(){return (supportsDrive != null && supportsDrive > 0);}

    public void setSupportsDrive(Integer supportsDrive) {
        this.supportsDrive = supportsDrive;
    }

    /**
     * Maps to SupportsMonitor XML element, indicating whether monitor is supported.
     */
    @XmlElement(name = "SupportsMonitor")
    public Integer getSupportsMonitor() {
        return supportsMonitor;
    }
    public boolean supportsMonitor(){return (supportsMonitor != null && supportsMonitor > 0);}

    public void setSupportsMonitor(Integer supportsMonitor) {
        this.supportsMonitor = supportsMonitor;
    }

    /**
     * Maps to SupportsTriggering XML element, indicating whether triggering is supported.
     */
    @XmlElement(name = "SupportsTriggering")
    public Integer getSupportsTriggering() {
        return supportsTriggering;
    }
    public boolean supportsTriggering(){return (supportsTriggering != null && supportsTriggering > 0);};

    public void setSupportsTriggering(Integer supportsTriggering) {
        this.supportsTriggering = supportsTriggering;
    }

    /**
     * Maps to SupportsLaneWidth XML element, indicating whether LaneWidth supported.
     */
    @XmlElement(name = "SupportsLaneWidth")
    public Integer getSupportsLaneWidth() {
        return supportsLaneWidth;
    }
    public boolean supportsLaneWidth(){return (supportsLaneWidth != null && supportsLaneWidth > 0);};
    public void setSupportsLaneWidth(Integer supportsLaneWidth) {
        this.supportsLaneWidth = supportsLaneWidth;
    }

    /**
     * Maps to MaxLaneWidth XML element, indicating the maximum supported LaneWidth.
     */
    @XmlElement(name = "MaxLaneWidth")
    public Integer getMaxLaneWidth() {
        return maxLaneWidth;
    }
    public void setMaxLaneWidth(Integer maxLaneWidth) {
        this.maxLaneWidth = maxLaneWidth;
    }

    /**
     * Maps to SupportsMonitorTrigger XML element, indicating whether Monitor Triggering is supported.
     */
    @XmlElement(name = "SupportsMonitorTrigger")
    public Integer getSupportsMonitorTrigger() {
        return supportsMonitorTrigger;
    }
    public boolean supportsMonitorTrigger(){return(supportsMonitorTrigger != null && supportsMonitorTrigger > 0);}
    public void setSupportsMonitorTrigger(Integer supportsMonitorTrigger) {
        this.supportsMonitorTrigger = supportsMonitorTrigger;
    }
    /**
     * Maps to SupportsGlitch XML element, indicating whether Glitch is supported.
     */
    @XmlElement(name = "SupportsGlitch")
    public Integer getSupportsGlitch() {
        return supportsGlitch;
    }
    public boolean supportsGlitch(){return(supportsGlitch != null && supportsGlitch > 0);}
    public void setSupportsGlitch(Integer supportsGlitch) {
        this.supportsGlitch = supportsGlitch;
    }
    /**
     * Maps to SupportsPowerInjectionSync XML element, indicating whether it is supported.
     */
    @XmlElement(name = "SupportsPowerInjectionSync")
    public Integer getSupportsPowerInjectionSync() {
        return supportsPowerInjectionSync;
    }
    public boolean supportsPowerInjectionSync(){return(supportsPowerInjectionSync!=null && supportsPowerInjectionSync>0);}
    public void setSupportsPowerInjectionSync(Integer supportsPowerInjectionSync) {
        this.supportsPowerInjectionSync = supportsPowerInjectionSync;
    }

    /**
     * Needs bounce level 2 or higher; a value of 1 makes supportsBounce() true but this false. For
     * example, 1 gives false here and 2 gives true.
     */
    public boolean supportsMultiResTiming() {
        return supportsBounce != null && supportsBounce >= 2;
    }
    /**
     * Same level-2 threshold on supportsBounce as supportsMultiResTiming; changing one check
     * without the others makes them disagree.
     */
    public boolean supportsSourceBouncePatternRepeat() {
        return supportsBounce != null && supportsBounce >= 2;
    }
    /**
     * Same level-2 threshold on supportsBounce as the two methods above.
     */
    public boolean supportsSourceBouncePatternLength() {
        return supportsBounce != null && supportsBounce >= 2;
    }

    /**
     * Compares this Features instance with another object for equality.
     * Relies on Objects.equals to safely handle null values.
     *
     * @param o The object to compare with.
     * @return true if the objects are equal, false otherwise.
     */

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Features features = (Features) o;
        // Compares the raw Integers, so null and 0 are unequal here even though both mean "not
        // supported" to the helpers.
        return Objects.equals(supportsBounce, features.supportsBounce) &&
                Objects.equals(supportsDrive, features.supportsDrive) &&
                Objects.equals(supportsMonitor, features.supportsMonitor) &&
                Objects.equals(supportsTriggering, features.supportsTriggering) &&
                Objects.equals(supportsLaneWidth, features.supportsLaneWidth) &&
                Objects.equals(maxLaneWidth, features.maxLaneWidth) &&
                Objects.equals(supportsMonitorTrigger, features.supportsMonitorTrigger) &&
                Objects.equals(supportsGlitch, features.supportsGlitch) &&
                Objects.equals(supportsPowerInjectionSync,features.supportsPowerInjectionSync);
    }

    /**
     * Generates a hash code for this Features instance.
     * Uses a consistent set of fields to ensure reproducibility.
     *
     * @return The computed hash code.
     */

    @Override
    public int hashCode() {
        // Uses the same nine fields as equals; a field added to one must be added to the other.
        return Objects.hash(supportsBounce, supportsDrive, supportsMonitor, supportsTriggering,
                supportsLaneWidth, maxLaneWidth, supportsMonitorTrigger,supportsGlitch,supportsPowerInjectionSync);
    }

    /**
     * Returns a string representation of this Features instance.
     * Includes field names and values.
     *
     * @return A formatted string summarizing the instance.
     */

    @Override
    public String toString() {
        return "Features{" +
                "supportsBounce=" + supportsBounce +
                ", supportsDrive=" + supportsDrive +
                ", supportsMonitor=" + supportsMonitor +
                ", supportsTriggering=" + supportsTriggering +
                ", supportsLaneWidth=" + supportsLaneWidth +
                ", maxLaneWidth=" + maxLaneWidth +
                ", supportsMonitorTrigger=" + supportsMonitorTrigger +
                ", supportsGlitch=" + supportsGlitch +
                ", supportsPowerInjectionSync=" + supportsPowerInjectionSync+
                '}';
    }
}
