/*
 * Two-valued run state of a cycle, used by GlitchState: stopped or cycling.
 */
package breaker.model.state;

public enum CyclingState {
    STOPPED,
    CYCLING
}
