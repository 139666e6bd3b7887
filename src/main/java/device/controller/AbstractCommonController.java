/*
 * Keeps the in-memory side of a device controller: a CommonDeviceState snapshot, capability flags
 * and two listener lists. Each mutator writes into commonState, then synchronously notifies every
 * state listener, in registration order, with the same state object, and returns true. Subclasses
 * override these mutators to talk to a device first and call back into them once it accepts.
 * commonState is null until initialize() runs, so initialize() must come before any state-changing
 * call. Re-reading state and the three consumer-fed get methods are left to subclasses.
 */
package device.controller;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.model.CommonDeviceState;
import device.model.PowerState;

public abstract class AbstractCommonController implements CommonController {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCommonController.class.getName());

    /**
     * Fixed at construction; the other capability flags stay mutable so subclasses can recompute
     * them each time state is refreshed.
     */
    protected final boolean recordPreTriggerRequired;

    protected boolean streamHeaderPreviewSupported = false;

    protected boolean outputModeCheckRequired = false;
    protected boolean powerControlRequired = false;

    protected CommonDeviceState commonState;

    /**
     * Plain lists: a listener added twice is notified twice, and remove drops only the first
     * matching entry.
     */
    private final List<CommonDeviceStateListener> stateListeners = new ArrayList<>();
    private final List<ErrorListener> errorListeners = new ArrayList<>();

    /**
     * Error listeners passed here are registered before anything else, so they already hear errors
     * raised by the first initialize().
     */
    public AbstractCommonController(boolean recordPreTriggerRequired, ErrorListener... errorListeners) {
        for (ErrorListener errorListener : errorListeners) {
            this.addErrorListener(errorListener);
        }
        this.recordPreTriggerRequired = recordPreTriggerRequired;
    }

    @Override
    public CommonDeviceState getCommonDeviceState() {
        return this.commonState;
    }

    @Override
    public void addStateListener(CommonDeviceStateListener listener) {
        this.stateListeners.add(listener);
    }

    @Override
    public void removeStateListener(CommonDeviceStateListener listener) {
        this.stateListeners.remove(listener);
    }

    protected void notifyAllStateListeners(CommonDeviceState state) {
        this.stateListeners.forEach(listener -> listener.notifyStateUpdated(state));
    }

    @Override
    public void addErrorListener(ErrorListener listener) {
        this.errorListeners.add(listener);
    }

    @Override
    public void removeErrorListener(ErrorListener listener) {
        this.errorListeners.remove(listener);
    }

    protected void notifyAllErrorListeners(String error) {
        this.errorListeners.forEach(listener -> listener.notifyError(error));
    }

    @Override
    public void initialize() {
        // A fresh state object replaces any earlier one, including one a subclass set directly,
        // before refreshFullState fills it in.
        commonState = new CommonDeviceState();
        refreshFullState();
    }

    @Override
    public boolean runPowerEvent(PowerState desiredState) {
        // The base version never fails; subclasses call it only after the device has accepted the
        // change.
        setPowerState(desiredState);
        return true;
    }

    protected void setPowerState(PowerState desiredState){
        commonState.setPowerState(desiredState);
        this.notifyAllStateListeners(commonState);
    }

    protected void setOutputMode(String desiredOutputMode){
        commonState.setOutputMode(desiredOutputMode);
        this.notifyAllStateListeners(commonState);
    }

    @Override
    public boolean applyOutputMode(String desiredOutputMode) {
        setOutputMode(desiredOutputMode);
        return true;
    }

    /**
     * No interrupt handling here: every list, including an empty one, is reported as handled.
     */
    @Override
    public boolean processInterruptStrings(List<String> interruptStrings) {
        return true;
    }

    @Override
    public boolean isOutputModeCheckRequired() {
        return this.outputModeCheckRequired;
    }

    @Override
    public boolean isPowerControlRequired() {
        return this.powerControlRequired;
    }

    @Override
    public boolean isRecordTriggerPreRequired() {
        return this.recordPreTriggerRequired;
    }

    @Override
    public boolean isStreamHeaderPreviewSupported() {
        return this.streamHeaderPreviewSupported;
    }

    @Override
    public boolean applyRecordTriggerPreValue(int percentage) {
        // No range check is made here, so any int is stored and broadcast.
        commonState.setRecordTriggerPrePercentage(percentage);
        this.notifyAllStateListeners(commonState);
        return true;
    }

    @Override
    public boolean setDevicePerformanceStatsEnabled(boolean enabled) {
        commonState.setDevicePerformanceStatsEnabled(enabled);
        this.notifyAllStateListeners(commonState);
        return true;
    }

    @Override
    public boolean setDeviceStreamValidationEnabled(boolean enabled) {
        commonState.setDeviceStreamValidationEnabled(enabled);
        this.notifyAllStateListeners(commonState);
        return true;
    }
}
