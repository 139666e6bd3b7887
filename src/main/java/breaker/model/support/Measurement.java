/*
 * Holds one Measurement element's four child values, filled by JAXB through the annotated getters
 * and their setters; value equality covers all four fields.
 */
package breaker.model.support;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.Objects;

/**
 * One live measurement of the breaker. The type is the measurement group (for example voltage,
 * current or selfvoltage) and the name the channel within it; unit and nominal value are optional.
 */
public class Measurement {
    private String name;
    private String type;
    private String unit;
    /**
     * Boxed so that a missing NominalValue element stays null instead of reading as 0.
     */
    private Long nominalValue;

    @XmlElement(name = "Name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElement(name = "Type")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @XmlElement(name = "Unit")
    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @XmlElement(name = "NominalValue")
    public Long getNominalValue() {
        return nominalValue;
    }

    public void setNominalValue(Long nominalValue) {
        this.nominalValue = nominalValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Measurement that = (Measurement) o;
        // All four fields take part, each compared null-safely, so two measurements with the same
        // name and type but different units are distinct.
        return Objects.equals(name, that.name) &&
                Objects.equals(type, that.type) &&
                Objects.equals(unit, that.unit) &&
                Objects.equals(nominalValue, that.nominalValue);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, keeping the two consistent for use in
        // hash sets and maps.
        return Objects.hash(name, type, unit, nominalValue);
    }

    @Override
    public String toString() {
        return "Measurement{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", unit='" + unit + '\'' +
                ", nominalValue=" + nominalValue +
                '}';
    }
}
