/*
 * JAXB fills the ranges list with one NumberLimitRange for each repeated LimitsRange element,
 * going through the annotated getter and its setter. Equality, hashing and toString all rely on
 * that list alone.
 */
package breaker.model.support;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;
import java.util.Objects;

/**
 * Model Jaxb wrapper class for the bounce duty limit ranges
 *
 */
public class BounceDutyLimits {

    private List<NumberLimitRange> ranges;


    @XmlElement (name = "LimitsRange")
    public List<NumberLimitRange> getRanges() {
        return ranges;
    }

    public void setRanges(List<NumberLimitRange> ranges) {
        this.ranges = ranges;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        BounceDutyLimits that = (BounceDutyLimits) o;
        // Two instances whose ranges are both null are equal. Otherwise List.equals compares the
        // elements in order, so the same ranges in a different order are not equal.
        return Objects.equals(ranges, that.ranges);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ranges);
    }

    @Override
    public String toString() {
        return "BounceDutyLimits{" +
                "ranges=" + ranges +
                '}';
    }
}
