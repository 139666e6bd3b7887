/*
 * Describes one source as read from XML: its name, type, number, enable flag, default delay, and
 * nested delay and bounce limit blocks. The enable flag and the delay are kept as text;
 * isSourceEnableNotNull and getDefaultDelayAsDuration interpret them on each call rather than
 * storing a parsed value.
 */
package breaker.model.support;

import jakarta.xml.bind.annotation.XmlElement;

import java.time.Duration;
import java.util.Objects;

import utils.DurationUtils;

public class Source {
    private String name;
    private SourceType type;
    private Integer number;
    /**
     * Defaults to the text false, so a source read from XML without a SourceEnable element counts
     * as disabled.
     */
    private String sourceEnable = "false";
    private String defaultDelay;
    private SourceDelayLimits sourceDelayLimits;
    private SourceBounce sourceBounce;

    @XmlElement(name = "Name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElement(name = "Type")
    public SourceType getType() {
        return type;
    }

    public void setType(SourceType type) {
        this.type = type;
    }

    @XmlElement(name = "Number")
    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    @XmlElement(name = "SourceEnable")
    public String getSourceEnable() {
        return sourceEnable;
    }

    public boolean isSourceEnableNotNull() {
        // Parses the trimmed text as a boolean: " true " gives true, while "1", "on" or null give
        // false.
        return sourceEnable != null && Boolean.parseBoolean(sourceEnable.trim());
    }

    public void setSourceEnable(String sourceEnable) {
        this.sourceEnable = sourceEnable;
    }

    @XmlElement(name = "DefaultDelay")
    public String getDefaultDelay() {
        return defaultDelay;
    }

    public void setDefaultDelay(String defaultDelay) {
        this.defaultDelay = defaultDelay;
    }

    /**
     * Returns null when no default delay is set; otherwise it delegates to DurationUtils.fromText
     * and parses anew on each call, so how malformed text is handled depends on that utility.
     */
    public Duration getDefaultDelayAsDuration() {
        if(defaultDelay != null) {
            return DurationUtils.fromText(defaultDelay);
        }
        return null;
    }

    @XmlElement(name = "SourceDelay_Limits")
    public SourceDelayLimits getSourceDelayLimits() {
        return sourceDelayLimits;
    }

    public void setSourceDelayLimits(SourceDelayLimits sourceDelayLimits) {
        this.sourceDelayLimits = sourceDelayLimits;
    }

    @XmlElement(name = "SourceBounce")
    public SourceBounce getSourceBounce() {
        return sourceBounce;
    }

    public void setSourceBounce(SourceBounce sourceBounce) {
        this.sourceBounce = sourceBounce;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Source source = (Source) o;
        // The enable flag and the delay are compared as raw text, so values that parse alike but
        // are spelled differently make two sources unequal; nested blocks compare through their
        // own equals.
        return Objects.equals(name, source.name) &&
                type == source.type &&
                Objects.equals(number, source.number) &&
                Objects.equals(sourceEnable, source.sourceEnable) &&
                Objects.equals(defaultDelay, source.defaultDelay) &&
                Objects.equals(sourceDelayLimits, source.sourceDelayLimits) &&
                Objects.equals(sourceBounce, source.sourceBounce);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, number, sourceEnable, defaultDelay, sourceDelayLimits, sourceBounce);
    }

    @Override
    public String toString() {
        // The enable flag is printed under the label sourceEnablePresent, which differs from both
        // the field name and the XML name.
        return "Source{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", number=" + number +
                ", sourceEnablePresent=" + sourceEnable +
                ", defaultDelay='" + defaultDelay + '\'' +
                ", sourceDelayLimits=" + sourceDelayLimits +
                ", sourceBounce=" + sourceBounce +
                '}';
    }
}
