/*
 * Inner wrapper of a signal group; JAXB collects each Signal child's text into the list in
 * document order.
 */
package breaker.model.support;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;
import java.util.Objects;

/**
 * The signal names of one group, one Signal element each; the list stays null when none are
 * present.
 */
public class SignalGroupNames {
    private List<String> signalNames;

    @XmlElement(name = "Signal")
    public List<String> getSignalNames() {
        return signalNames;
    }

    public void setSignalNames(List<String> signalNames) {
        this.signalNames = signalNames;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignalGroupNames that = (SignalGroupNames) o;
        // Order-sensitive list comparison: the same names in a different order make two instances
        // unequal, while two null lists compare equal.
        return Objects.equals(signalNames, that.signalNames);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(signalNames);
    }

    @Override
    public String toString() {
        return "SignalGroupNames{" +
                "signalNames=" + signalNames +
                '}';
    }
}
