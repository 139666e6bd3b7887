/*
 * Top-level wrapper for Signal elements, each bound to a Signal object; equality and hash delegate
 * to the list and so to Signal's own equals.
 */
package breaker.model.support;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;
import java.util.Objects;

/**
 * Holds the repeated Signal elements; the list stays null when no Signal element is present.
 */
public class Signals {
    private List<Signal> signals;

    @XmlElement(name = "Signal")
    public List<Signal> getSignals() {
        return signals;
    }

    public void setSignals(List<Signal> signals) {
        this.signals = signals;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Signals that = (Signals) o;
        // Two null lists are equal, while a null list and an empty one are not.
        return Objects.equals(signals, that.signals);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(signals);
    }

    @Override
    public String toString() {
        return "Signals{" +
                "signals=" + signals +
                '}';
    }
}
