package breaker.model.support;

import jakarta.xml.bind.annotation.XmlValue;

import java.time.Duration;
import java.util.Objects;

import utils.DurationUtils;

/**
 * One permitted glitch multiplier, such as 10ns. The text is both the command parameter sent to
 * the device and the time one step of the multiplier stands for.
 */
public class GlitchMultiplier {
    /**
     * Filled from the element's own text through the XmlValue getter, not from a child element.
     */
    private String commandParameterValue;

    @XmlValue
    public String getCommandParameterValue() {
        return commandParameterValue;
    }

    public void setCommandParameterValue(String commandParameterValue) {
        this.commandParameterValue = commandParameterValue;
    }

    /**
     * The time of one step, parsed from the command parameter; null if it does not parse.
     */
    public Duration getDuration() {
        // Parsed again on every call; the result is not cached.
        return DurationUtils.fromText(commandParameterValue);
    }

    /**
     * Equality compares the raw text, not the parsed duration.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlitchMultiplier that = (GlitchMultiplier) o;
        return Objects.equals(commandParameterValue, that.commandParameterValue);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(commandParameterValue);
    }

    @Override
    public String toString() {
        return "GlitchMultiplier{" +
                "commandParameterValue='" + commandParameterValue + '\'' +
                '}';
    }
}
