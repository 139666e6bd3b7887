/*
 * Binds a Name element and a nested Signals element. The member names sit in a separate wrapper
 * type so that each one can be its own Signal child.
 */
package breaker.model.support;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.Objects;

/**
 * A named group of signals; the member names sit in the Signals child element.
 */
public class SignalGroup {
    private String name;
    /**
     * Null when the Signals element is absent, which differs from a present Signals element with
     * no members, whose inner list is null instead.
     */
    private SignalGroupNames signalNames;

    @XmlElement(name = "Name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElement(name = "Signals")
    public SignalGroupNames getSignalNames() {
        return signalNames;
    }

    public void setSignalNames(SignalGroupNames signalNames) {
        this.signalNames = signalNames;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignalGroup that = (SignalGroup) o;
        // Groups are equal only when their names and their member lists match, including member
        // order.
        return Objects.equals(name, that.name) && Objects.equals(signalNames, that.signalNames);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, signalNames);
    }

    @Override
    public String toString() {
        return "SignalGroup{" +
                "name='" + name + '\'' +
                ", signalNames=" + signalNames +
                '}';
    }
}
