package breaker.model.state;

import java.util.Objects;

/**
 * A trigger in source. EXTERNAL is always offered; the others are built from the triggering
 * channel names of the breaker support. The name is the device value.
 */
public class TriggerInSource {
    public static final TriggerInSource EXTERNAL = new TriggerInSource("EXTERNAL");

    private final String name;

    public TriggerInSource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Equality and hash use only the name, so a source built from the name "EXTERNAL" equals the
     * EXTERNAL constant.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TriggerInSource that = (TriggerInSource) o;
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        // Returns the bare name, the value sent to the device.
        return name;
    }
}
