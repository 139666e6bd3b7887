/*
 * Holds the list of time-limit ranges read from repeated LimitsRange XML elements. Equality and
 * hashing use that list alone, so two instances with equal ranges in the same order compare and
 * hash alike.
 */
package breaker.model.support;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;
import java.util.Objects;

public class GlitchCycleLimits {
    private List<TimeLimitRange> ranges;

    /**
     * Each LimitsRange element becomes one list entry, in document order.
     */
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
        GlitchCycleLimits that = (GlitchCycleLimits) o;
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
