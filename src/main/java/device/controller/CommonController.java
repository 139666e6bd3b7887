/*
 * Lets a caller drive a device's common settings: register state and error listeners, call
 * initialize() once, then query capability flags and apply power, output mode, pre-trigger and
 * diagnostics settings. The mutators return true on success. Each get method with a Consumer
 * argument delivers its result through that consumer and returns whether it succeeded.
 */
package device.controller;

import com.google.gson.JsonElement;
import com.elsano.qc.channelFunctions.ChannelPreviewDataMap;

import java.util.List;
import java.util.function.Consumer;

import device.model.CommonDeviceState;
import device.model.PowerState;

public interface CommonController {
    CommonDeviceState getCommonDeviceState();

    void addStateListener(CommonDeviceStateListener listener);

    void removeStateListener(CommonDeviceStateListener listener);

    void addErrorListener(ErrorListener listener);

    void removeErrorListener(ErrorListener listener);

    boolean runPowerEvent(PowerState desiredState);

    boolean applyOutputMode(String desiredOutputMode);

    void initialize();

    boolean refreshFullState();

    boolean processInterruptStrings(List<String> interruptStrings);

    boolean isOutputModeCheckRequired();

    boolean isPowerControlRequired();

    boolean isRecordTriggerPreRequired();

    boolean isStreamHeaderPreviewSupported();

    boolean applyRecordTriggerPreValue(int value);

    boolean getDevicePerformanceStats(Consumer<JsonElement> responseConsumer);
    boolean setDevicePerformanceStatsEnabled(boolean enabled);

    boolean setDeviceStreamValidationEnabled(boolean enabled);
    boolean getDeviceStreamValidationResults(Consumer<JsonElement> responseConsumer);

    boolean getStreamHeaderPreview(Consumer<ChannelPreviewDataMap> responseConsumer);
}
