/*
 * Wrapper that JAXB fills with each Measurement child in document order; equality and hashing
 * delegate to the list.
 */
package breaker.model.support;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;
import java.util.Objects;

/**
 * Holds the repeated Measurement elements; the list stays null when none are present.
 */
public class Measurements {
    private List<Measurement> measurementList;

    @XmlElement(name = "Measurement")
    public List<Measurement> getMeasurementList() {
        return measurementList;
    }

    public void setMeasurementList(List<Measurement> measurementList) {
        this.measurementList = measurementList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Measurements that = (Measurements) o;
        // List equality is order-sensitive, so the same measurements in a different order make the
        // wrappers unequal; two absent lists are equal.
        return Objects.equals(measurementList, that.measurementList);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(measurementList);
    }

    @Override
    public String toString() {
        return "Measurements{" +
                "measurementList=" + measurementList +
                '}';
    }
}
