/*
 * Holds the allowed delay ranges for a source, one TimeLimitRange per repeated LimitsRange
 * element, and compares, hashes and prints by that list alone.
 */
package breaker.model.support;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;
import java.util.Objects;

public class SourceDelayLimits {
    private List<TimeLimitRange> ranges;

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
        SourceDelayLimits that = (SourceDelayLimits) o;
        // List equality is order-sensitive, so the same ranges listed in another order make the
        // two limits unequal.
        return Objects.equals(ranges, that.ranges);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ranges);
    }

    @Override
    public String toString() {
        return "SourceDelayLimits{" +
                "ranges=" + ranges +
                '}';
    }
}
