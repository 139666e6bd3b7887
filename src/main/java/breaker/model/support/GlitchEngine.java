/*
 * Groups the glitch engine's four limit and setting blocks, each bound to its own XML child
 * element and left null when that element is absent. equals, hashCode and toString cover all four,
 * so a change in any one nested block makes two engines unequal.
 */
package breaker.model.support;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.Objects;

public class GlitchEngine {
    private GlitchLengthLimits glitchLengthLimits;
    private GlitchMultipliers glitchMultipliers;
    private GlitchCycleLimits glitchCycleLimits;
    private GlitchPRBS glitchPrbs;

    /**
     * The XML name uses an underscore, GlitchLength_Limits, unlike the Java property name; only
     * the annotation must match the document, and renaming it stops existing documents from
     * filling this field.
     */
    @XmlElement(name = "GlitchLength_Limits")
    public GlitchLengthLimits getGlitchLengthLimits() {
        return glitchLengthLimits;
    }
    public void setGlitchLengthLimits(GlitchLengthLimits glitchLengthLimits) {
        this.glitchLengthLimits = glitchLengthLimits;
    }

    @XmlElement(name = "GlitchMultipliers")
    public GlitchMultipliers getGlitchMultipliers() {
        return glitchMultipliers;
    }
    public void setGlitchMultipliers(GlitchMultipliers glitchMultipliers) {
        this.glitchMultipliers = glitchMultipliers;
    }

    /**
     * The element is spelled GlitchPrbs while the type is GlitchPRBS; only the annotation name has
     * to match the XML.
     */
    @XmlElement(name = "GlitchPrbs")
    public GlitchPRBS getGlitchPrbs() {
        return glitchPrbs;
    }
    public void setGlitchPrbs(GlitchPRBS glitchPrbs) {
        this.glitchPrbs = glitchPrbs;
    }

    @XmlElement(name = "GlitchCycle_Limits")
    public GlitchCycleLimits getGlitchCycleLimits() {
        return glitchCycleLimits;
    }
    public void setGlitchCycleLimits(GlitchCycleLimits glitchCycleLimits) {
        this.glitchCycleLimits = glitchCycleLimits;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlitchEngine that = (GlitchEngine) o;
        // Equality delegates to each nested type's own equals, so it is only as deep as those
        // classes compare; a null on both sides counts as equal.
        return Objects.equals(glitchLengthLimits, that.glitchLengthLimits) &&
                Objects.equals(glitchMultipliers, that.glitchMultipliers) &&
                Objects.equals(glitchCycleLimits,that.glitchCycleLimits) &&
                Objects.equals(glitchPrbs, that.glitchPrbs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(glitchLengthLimits, glitchMultipliers, glitchCycleLimits, glitchPrbs);
    }

    @Override
    public String toString() {
        return "GlitchEngine{" +
                "glitchLengthLimits=" + glitchLengthLimits +
                ", glitchMultipliers=" + glitchMultipliers +
                ", glitchCycleLimits=" + glitchCycleLimits +
                ", glitchPrbs=" + glitchPrbs +
                '}';
    }
}
