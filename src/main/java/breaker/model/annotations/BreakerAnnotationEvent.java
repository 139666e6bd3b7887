/*
 * Fixed set of breaker events that can carry an annotation, such as plug, pull and the start or
 * stop of hot-swap and glitch cycles, each with a readable label.
 */
package breaker.model.annotations;

public enum BreakerAnnotationEvent {
    ANNOTATE_ON_PLUG("Plug"),
    ANNOTATE_ON_PULL("Pull"),
    AUTO_CYCLE_START("Hot-Swap Cycle Start"),
    AUTO_CYCLE_STOP("Hot-Swap Cycle Stop"),
    GLITCH_ONCE("Glitch Once"),
    GLITCH_CYCLE_START("Glitch Cycle Start"),
    GLITCH_CYCLE_STOP("Glitch Cycle Stop");

    private final String displayValue;

    BreakerAnnotationEvent(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
