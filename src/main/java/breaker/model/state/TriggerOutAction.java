package breaker.model.state;

import java.util.Objects;

/**
 * An action that causes a trigger out. OFF, GLITCH and POWER are always offered; the others are
 * built from the triggering channel names of the breaker support. The action name is the device
 * value.
 */
public class TriggerOutAction {
    public static final TriggerOutAction OFF = new TriggerOutAction("OFF");
    public static final TriggerOutAction GLITCH = new TriggerOutAction("GLITCH");
    public static final TriggerOutAction POWER = new TriggerOutAction("POWER");

    private final String actionName;

    public TriggerOutAction(String actionName) {
        this.actionName = actionName;
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * Equality and hash use only the action name, so new TriggerOutAction("GLITCH") equals the
     * GLITCH constant.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TriggerOutAction that = (TriggerOutAction) o;
        return Objects.equals(actionName, that.actionName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(actionName);
    }

    /**
     * Returns the bare action name, so where it is displayed it shows the device value.
     */
    @Override
    public String toString() {
        return actionName;
    }
}
