/*
 * Carries the list of glitch multiplier values, each read from a repeated Value XML element, and
 * compares, hashes and prints by that list alone.
 */
package breaker.model.support;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;
import java.util.Objects;

public class GlitchMultipliers {
    private List<GlitchMultiplier> multiplierList;

    public GlitchMultipliers() {}

    /**
     * The list keeps document order and stays null if the setter is never called, so callers
     * iterating it must check for null first.
     */
    @XmlElement(name = "Value")
    public List<GlitchMultiplier> getMultiplierList() {
        return multiplierList;
    }

    public void setMultiplierList(List<GlitchMultiplier> multiplierList) {
        this.multiplierList = multiplierList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlitchMultipliers that = (GlitchMultipliers) o;
        return Objects.equals(multiplierList, that.multiplierList);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(multiplierList);
    }

    @Override
    public String toString() {
        return "GlitchMultiplierSettings{" +
                "multiplierList=" + multiplierList +
                '}';
    }
}
