/*
 * Mutable glitch settings: glitch length, cycle length, a PRBS ratio string, the cycle mode and
 * whether cycling runs. Defaults are a 1 ms glitch, a 10 µs cycle, fixed-period mode, stopped, and
 * a null ratio. equals and hashCode cover all five fields, so two states are equal only when every
 * setting matches.
 */
package breaker.model.state;

import java.time.Duration;
import java.util.Objects;

public class GlitchState {
    private Duration glitchLength = Duration.ofMillis(1);
    private Duration glitchCycleLength = Duration.ofNanos(10000L);
    private String prbsRatio;
    private GlitchCycleMode cycleMode = GlitchCycleMode.FIXED;
    private CyclingState cyclingState = CyclingState.STOPPED;

    public Duration getGlitchLength() {
        return glitchLength;
    }

    public void setGlitchLength(Duration glitchLength) {
        this.glitchLength = glitchLength;
    }

    public Duration getGlitchCycleLength() {
        return glitchCycleLength;
    }

    public void setGlitchCycleLength(Duration glitchCycleLength) {
        this.glitchCycleLength = glitchCycleLength;
    }

    public String getPrbsRatio() {
        return prbsRatio;
    }

    public void setPrbsRatio(String prbsRatio) {
        this.prbsRatio = prbsRatio;
    }

    public GlitchCycleMode getCycleMode() {
        return cycleMode;
    }

    public void setCycleMode(GlitchCycleMode cycleMode) {
        this.cycleMode = cycleMode;
    }

    public CyclingState getCyclingState() {
        return cyclingState;
    }

    public void setCyclingState(CyclingState cyclingState) {
        this.cyclingState = cyclingState;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlitchState that = (GlitchState) o;
        // Durations compare by value, and a null prbsRatio equals only another null.
        return Objects.equals(glitchLength, that.glitchLength)
            && Objects.equals(glitchCycleLength, that.glitchCycleLength)
            && Objects.equals(prbsRatio, that.prbsRatio)
            && cycleMode == that.cycleMode
            && cyclingState == that.cyclingState;
    }

    @Override
    public int hashCode() {
        return Objects.hash(glitchLength, glitchCycleLength, prbsRatio, cycleMode, cyclingState);
    }

    @Override
    public String toString() {
        return "GlitchState{" +
            "glitchLength=" + glitchLength +
            ", glitchCycleLength=" + glitchCycleLength +
            ", prbsRatio='" + prbsRatio + '\'' +
            ", cycleMode=" + cycleMode +
            ", cyclingState=" + cyclingState +
            '}';
    }
}
