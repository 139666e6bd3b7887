/*
 * Holds the logical state of one source: its index, display name, type, hot-plug state, enable
 * flags, bounce and delay settings, and a repeating waveform described by length, period, duty
 * cycle and a glitch pattern. Every field has a plain getter and setter with no validation, so
 * values are stored exactly as given. Identity rests only on index, so two instances with the same
 * index are equal even when every other setting differs, which matters when they are kept in sets
 * or used as map keys.
 */
package breaker.model.state;

import breaker.controller.AbstractBreakerController;
import breaker.model.support.SourceType;

import java.time.Duration;
import java.util.Objects;

/**
 * Contains logical state for a source.
 */
public class SourceState {
    private int index;
    private String displayName;
    private SourceType sourceType;
    private HotPlugState hotPlugState;
    /**
     * enabled and enableAllowed are separate flags that both start true; setting one never changes
     * the other.
     */
    private boolean enabled = true;
    private boolean enableAllowed = true;
    private boolean bouncePresent = false;
    private Duration initialDelay = Duration.ZERO;
    private PinBounceMode pinBounceMode = PinBounceMode.NONE;
    private boolean repeat = false;
    private Duration length = Duration.ZERO;
    /**
     * Period defaults to the controller constant DEFAULT_PERIOD and duty cycle to 50.0; the duty
     * cycle setter does not limit the value to any range.
     */
    private Duration period = AbstractBreakerController.DEFAULT_PERIOD;
    private double dutyCycle = 50.0;
    /**
     * glitchPattern stays null until setGlitchPattern is called, while patternLengthLimit starts
     * at GlitchPattern.DEFAULT_NUMBER_OF_BITS.
     */
    private GlitchPattern glitchPattern;
    private int patternLengthLimit = GlitchPattern.DEFAULT_NUMBER_OF_BITS;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public HotPlugState getHotPlugState() {
        return hotPlugState;
    }

    public void setHotPlugState(HotPlugState hotPlugState) {
        this.hotPlugState = hotPlugState;
    }

    public GlitchPattern getGlitchPattern() {
        return glitchPattern;
    }

    public void setGlitchPattern(GlitchPattern glitchPattern) {
        this.glitchPattern = glitchPattern;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Duration getInitialDelay() {
        return initialDelay;
    }

    public void setInitialDelay(Duration initialDelay) {
        this.initialDelay = initialDelay;
    }

    public PinBounceMode getPinBounceMode() {
        return pinBounceMode;
    }

    public void setPinBounceMode(PinBounceMode pinBounceMode) {
        this.pinBounceMode = pinBounceMode;
    }

    public Duration getLength() {
        return length;
    }

    public void setLength(Duration length) {
        this.length = length;
    }

    public Duration getPeriod() {
        return period;
    }

    public void setPeriod(Duration period) {
        this.period = period;
    }

    public double getDutyCycle() {
        return dutyCycle;
    }

    public void setDutyCycle(double dutyCycle) {
        this.dutyCycle = dutyCycle;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public int getPatternLengthLimit() {
        return patternLengthLimit;
    }

    public void setPatternLengthLimit(int patternLengthLimit) {
        this.patternLengthLimit = patternLengthLimit;
    }

    public boolean isBouncePresent() {
        return bouncePresent;
    }

    public void setBouncePresent(boolean bouncePresent) {
        this.bouncePresent = bouncePresent;
    }

    public boolean isEnableAllowed() {
        return enableAllowed;
    }

    public void setEnableAllowed(boolean enableAllowed) {
        this.enableAllowed = enableAllowed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SourceState that = (SourceState) o;
        // Equality compares only index, and hashCode boxes the same int, so equal instances always
        // hash alike.
        return index == that.index;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(index);
    }
}
