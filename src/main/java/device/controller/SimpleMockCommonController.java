/*
 * Test double that keeps all state in memory and never talks to a device. An injected error makes
 * refreshFullState, runPowerEvent and applyOutputMode fail with that message until it is cleared.
 * The pre-trigger and diagnostics setters keep the base behaviour and ignore the injected error.
 * The three get methods return false without calling their consumer.
 */
package device.controller;

import com.google.gson.JsonElement;
import com.elsano.qc.channelFunctions.ChannelPreviewDataMap;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import device.model.CommonDeviceState;
import device.model.PowerState;

public class SimpleMockCommonController extends AbstractCommonController {

    /**
     * Stays in force across calls rather than firing once; only passing null clears it.
     */
    private String nextError = null;

    public SimpleMockCommonController(boolean recordPreTriggerRequired, ErrorListener... errorListeners) {
        super(recordPreTriggerRequired, errorListeners);
    }

    // Allows setting the common state for testing
    public void setCommonState(CommonDeviceState commonState) {
        // Listeners hear the new state at once; a later initialize() replaces it with a fresh
        // object.
        this.commonState = commonState;
        this.notifyAllStateListeners(commonState);
    }

    // Allows injecting an error for testing (pass null to clear)
    public void setNextError(String nextError) {
        this.nextError = nextError;
    }

    private boolean doOperation(BooleanSupplier operation) {
        if (nextError != null) {
            notifyAllErrorListeners(nextError);
            return false;
        }
        else {
            return operation.getAsBoolean();
        }
    }

    @Override
    public boolean refreshFullState() {
        // Nothing is re-read here; the current state is simply rebroadcast.
        if (nextError != null) {
            notifyAllErrorListeners(nextError);
            return false;
        }
        else {
            notifyAllStateListeners(commonState);
            return true;
        }
    }

    @Override
    public boolean runPowerEvent(PowerState desiredState) {
        return doOperation(() -> super.runPowerEvent(desiredState));
    }

    @Override
    public boolean applyOutputMode(String desiredOutputMode) {
        return doOperation(() -> super.applyOutputMode(desiredOutputMode));
    }

    @Override
    public boolean getDevicePerformanceStats(Consumer<JsonElement> responseConsumer) {
        return false;
    }

    @Override
    public boolean getDeviceStreamValidationResults(Consumer<JsonElement> responseConsumer) {
        return false;
    }

    @Override
    public boolean getStreamHeaderPreview(Consumer<ChannelPreviewDataMap> responseConsumer) {
        return false;
    }
}
