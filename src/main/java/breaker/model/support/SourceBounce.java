/*
 * Groups the bounce limits for a source (length, period and duty), each bound to an
 * underscore-named XML element and null when its element is absent. Equality, hashing and the text
 * form all cover the three blocks, delegating to their own equals, hashCode and toString.
 */
package breaker.model.support;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.Objects;

public class SourceBounce {
    private BounceLengthLimits bounceLengthLimits;
    private BouncePeriodLimits bouncePeriodLimits;
    private BounceDutyLimits bounceDutyLimits;

    /**
     * The XML name BounceLength_Limits, like the other two, must match the document exactly; an
     * element spelled any other way does not populate this field.
     */
    @XmlElement(name = "BounceLength_Limits")
    public BounceLengthLimits getBounceLengthLimits() {
        return bounceLengthLimits;
    }

    public void setBounceLengthLimits(BounceLengthLimits bounceLengthLimits) {
        this.bounceLengthLimits = bounceLengthLimits;
    }

    @XmlElement(name = "BouncePeriod_Limits")
    public BouncePeriodLimits getBouncePeriodLimits() {
        return bouncePeriodLimits;
    }

    public void setBouncePeriodLimits(BouncePeriodLimits bouncePeriodLimits) {
        this.bouncePeriodLimits = bouncePeriodLimits;
    }

    @XmlElement(name = "BounceDuty_Limits")
    public BounceDutyLimits getBounceDutyLimits() {
        return bounceDutyLimits;
    }

    public void setBounceDutyLimits(BounceDutyLimits bounceDutyLimits) {
        this.bounceDutyLimits = bounceDutyLimits;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SourceBounce that = (SourceBounce) o;
        // Two bounce blocks are equal only when all three limit objects are equal, with null
        // matching only null.
        return Objects.equals(bounceLengthLimits, that.bounceLengthLimits) &&
                Objects.equals(bouncePeriodLimits, that.bouncePeriodLimits) &&
                Objects.equals(bounceDutyLimits, that.bounceDutyLimits);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bounceLengthLimits, bouncePeriodLimits, bounceDutyLimits);
    }

    @Override
    public String toString() {
        return "SourceBounce{" +
                "bounceLengthLimits=" + bounceLengthLimits +
                ", bouncePeriodLimits=" + bouncePeriodLimits +
                ", bounceDutyLimits=" + bounceDutyLimits +
                '}';
    }
}
