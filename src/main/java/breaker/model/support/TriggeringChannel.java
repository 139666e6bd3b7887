/*
 * Binds one Name element. The name alone identifies the channel, so equality, hashing and the
 * string form all use it.
 */
package breaker.model.support;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.Objects;

/**
 * A channel that can be used as a trigger in source or trigger out action.
 */
public class TriggeringChannel {
    private String name;

    @XmlElement(name = "Name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TriggeringChannel that = (TriggeringChannel) o;
        // Two channels with null names compare equal, because Objects.equals treats two nulls as
        // equal.
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "TriggeringChannel{" +
                "name='" + name + '\'' +
                '}';
    }
}
