/*
 * Holds the trigger configuration and device trigger status: input action, input type, input
 * source, output action, glitch mode and whether the device has triggered. Each field starts at a
 * default (input action OFF, type EDGE, source EXTERNAL, output OFF, glitch mode ONCE, state
 * NOT_TRIGGERED) and is read and written only through plain getters and setters.
 */
package breaker.model.state;

public class TriggeringState {
    private TriggerInAction triggerInAction = TriggerInAction.OFF;
    private TriggerInType triggerInType = TriggerInType.EDGE;
    private TriggerInSource triggerInSource = TriggerInSource.EXTERNAL;
    private TriggerOutAction triggerOut = TriggerOutAction.OFF;
    private TriggerInGlitchMode triggerGlitchMode = TriggerInGlitchMode.ONCE;
    private TriggerDeviceState triggerDeviceState = TriggerDeviceState.NOT_TRIGGERED;

    /**
     * Gets the action to be taken when the trigger is enabled.
     *
     * @return action for trigger
     */
    public TriggerInAction getTriggerInAction() {
        return triggerInAction;
    }

    /**
     * The setters accept null and store it as given. For example, TriggerInAction.fromDeviceValue
     * returns null for a blank or unmatched device string, and passing that result here replaces
     * the OFF default with null.
     */
    public void setTriggerInAction(TriggerInAction triggerInAction) {
        this.triggerInAction = triggerInAction;
    }

    public TriggerInType getTriggerInType() {
        return triggerInType;
    }

    public void setTriggerInType(TriggerInType triggerInType) {
        this.triggerInType = triggerInType;
    }

    /**
     * Gets the trigger source.
     *
     * @return source for trigger
     */
    public TriggerInSource getTriggerInSource() {
        return triggerInSource;
    }

    public void setTriggerInSource(TriggerInSource triggerInSource) {
        this.triggerInSource = triggerInSource;
    }

    public TriggerOutAction getTriggerOut() {
        return triggerOut;
    }

    public void setTriggerOut(TriggerOutAction triggerOut) {
        this.triggerOut = triggerOut;
    }

    public TriggerInGlitchMode getTriggerGlitchMode() {
        return triggerGlitchMode;
    }

    public void setTriggerGlitchMode(TriggerInGlitchMode triggerGlitchMode) {
        this.triggerGlitchMode = triggerGlitchMode;
    }

    public TriggerDeviceState getTriggerDeviceState() {
        return triggerDeviceState;
    }

    public void setTriggerDeviceState(TriggerDeviceState triggerDeviceState) {
        this.triggerDeviceState = triggerDeviceState;
    }
}
