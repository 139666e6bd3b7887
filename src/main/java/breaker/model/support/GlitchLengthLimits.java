/*
 * Wraps the list of allowed glitch length ranges, one TimeLimitRange per LimitsRange element.
 * Equality is list-based, so order and every element count.
 */
package breaker.model.support;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;
import java.util.Objects;

public class GlitchLengthLimits {
    private List<TimeLimitRange> ranges;

    /**
     * No-argument constructor for JAXB, which builds the object first and then fills it through
     * the setter; ranges stays null until that happens.
     */
    public GlitchLengthLimits() {
    }

    @XmlElement(name = "LimitsRange")
    public List<TimeLimitRange> getRanges() {
        return ranges;
    }

    public void setRanges(List<TimeLimitRange> ranges) {
        this.ranges = ranges;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlitchLengthLimits that = (GlitchLengthLimits) o;
        return Objects.equals(ranges, that.ranges);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ranges);
    }

    @Override
    public String toString() {
        return "GlitchLengthLimits{" +
                "ranges=" + ranges +
                '}';
    }
}
