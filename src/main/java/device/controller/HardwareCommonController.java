/*
 * Drives a physical device through text commands and mirrors its power, output mode, pre-trigger
 * and diagnostics settings into the inherited CommonDeviceState. Every exchange goes through
 * sendCommand, which runs the command via the injected executor and retries a busy reply a few
 * times. On failure it notifies error listeners; otherwise it hands the response to a per-command
 * function whose boolean becomes the result. Read methods parse replies into state. Apply and set
 * methods send a command only when the value differs and, once the device accepts, delegate to the
 * base class to record and broadcast it. refreshFullState recomputes the capability flags from
 * supply, identity and fixture before reading anything.
 */
package device.controller;

import commands.DeviceResponseObject;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.elsano.qc.channelFunctions.ChannelPreviewDataMap;
import com.elsano.qc.channelFunctions.ChannelPreviewJson;

import fixtures.Fixture;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.deviceXML.Feature;
import device.deviceXML.Identity;
import device.deviceXML.Supply;
import device.model.PowerState;

public class HardwareCommonController extends AbstractCommonController {

    private static final int MAX_COMMAND_ATTEMPTS = 4; // Retries allowed on a busy response.

    private static final Logger LOGGER = LoggerFactory.getLogger(HardwareCommonController.class);

    /**
     * Sent to error listeners whenever refreshFullState stops at a failed read, after any more
     * specific message that read already sent.
     */
    public static final String INITIALIZE_ERROR = "Failed to initialize common";

    /**
     * Sends one command string and returns the parsed reply; sendCommand reads its flags directly,
     * so it must always return an object.
     */
    private final Function<String, DeviceResponseObject> commandExecutor;
    private final Supply supply;
    private final Identity identity;
    private final Fixture fixture;

    /**
     * Gates both the performance-stats and the stream-validation features.
     */
    private final boolean allowDevicePerformanceStats;

    public HardwareCommonController(
            Function<String, DeviceResponseObject> commandExecutor,
            Supply supply,
            Identity identity,
            Fixture fixture,
            boolean recordPreTriggerRequired,
            boolean allowDevicePerformanceStats,
            ErrorListener... errorListeners) {
        super(recordPreTriggerRequired, errorListeners);
        this.commandExecutor = commandExecutor;
        this.supply = supply;
        this.identity = identity;
        this.fixture = fixture;
        this.allowDevicePerformanceStats = allowDevicePerformanceStats;

        // Computed here so isPowerControlRequired() answers before initialize(); refreshFullState
        // recomputes it. With a null identity or fixture, isAcPam gives false and power control
        // counts as required.
        boolean acPam = isAcPam(supply, identity, fixture);
        this.powerControlRequired = !acPam;
    }

    /**
     * True only when identity, fixture and its channels are non-null, supply lists a feature named
     * PowerControl in any case, identity is a PAM and the fixture's power-control channel is 0.
     * Example: a PAM with that feature on channel 0 gives true, so no power commands are sent; the
     * same PAM on channel 1 gives false. supply is read only after identity and fixture pass, and
     * must be non-null then.
     */
    private static boolean isAcPam(Supply supply, Identity identity, Fixture fixture) {
        boolean acPam = false;

        if (identity != null && fixture != null && fixture.getFixtureChannels() != null) {
            Optional<Feature> powerControlFeature = supply.getFeatures().stream()
                    .filter(feature -> feature.getName().equalsIgnoreCase("PowerControl"))
                    .findFirst();

            if (powerControlFeature.isPresent()) {
                boolean isPAM = identity.isPAM();
                int powerControl = fixture.getFixtureChannels().getPowerControl();

                acPam = isPAM && powerControl == 0;
            }
        }
        return acPam;
    }

    @Override
    public boolean refreshFullState() {
        boolean success = true;

        Optional<Feature> powerControlFeature = supply.getFeatures().stream()
                .filter(feature -> feature.getName().equalsIgnoreCase("PowerControl"))
                .findFirst();

        if (powerControlFeature.isPresent()) {
            this.powerControlRequired = !isAcPam(supply, identity, fixture);
            // The feature name matches ignoring case, but the OutputModeCheck parameter name must
            // match exactly.
            this.outputModeCheckRequired = powerControlFeature
                    .map(feature -> feature.getParam().stream().anyMatch(param -> param.getName().equals("OutputModeCheck")))
                    .orElse(false);
        }
        else {
            this.powerControlRequired = false;
            this.outputModeCheckRequired = false;
        }

        // Set only here, so getStreamHeaderPreview refuses every request until the first refresh;
        // identity must be non-null at this point.
        this.streamHeaderPreviewSupported = identity.isPAM() || identity.isPAM_AC();

        // Reads run in this fixed order and stop at the first failure, which adds INITIALIZE_ERROR
        // to any message the read itself sent. Power must be read before output mode, because a
        // disabled or unknown output mode then overrides the power state with OUTPUT_DISABLED.
        if (this.powerControlRequired) {
            success = readPowerState();

            if (!success) {
                notifyAllErrorListeners(INITIALIZE_ERROR);
                return success;
            }
        }

        if (this.outputModeCheckRequired) {
            success = readOutputMode();
            if (!success) {
                notifyAllErrorListeners(INITIALIZE_ERROR);
                return success;
            }
        }

        if (this.recordPreTriggerRequired) {
            success = readRecordTriggerPreValue();
            if (!success) {
                notifyAllErrorListeners(INITIALIZE_ERROR);
                return success;
            }
        }

        // Stats and stream validation share one permission flag, so both are read or neither is.
        if (this.allowDevicePerformanceStats) {
            success = readDeviceStatsEnabled();
            if (!success) {
                notifyAllErrorListeners(INITIALIZE_ERROR);
                return success;
            }

            success = readDeviceStreamValidationEnabled();
            if (!success) {
                notifyAllErrorListeners(INITIALIZE_ERROR);
                return success;
            }
        }

        // Needed because the pre-trigger, stats and validation reads write commonState without
        // notifying; the power and output-mode reads have each notified already.
        this.notifyAllStateListeners(commonState);
        return success;
    }

    private boolean readPowerState(){
        final String command = "run:pow?";

        return sendCommand(command, deviceResponseObject -> {
            // Normalised to trimmed lowercase before mapping; a reply mapped to UNKNOWN is treated
            // as unreadable and fails the read.
            String responseString = deviceResponseObject.responseString.trim().toLowerCase();
            PowerState powerState = PowerState.fromDeviceString(responseString);

            if (powerState == PowerState.UNKNOWN) {
                LOGGER.error("Invalid power state returned from device");
                String error = "Could not determine power state from device";
                notifyAllErrorListeners(error);
                return false;
            }

            setPowerState(powerState);
            return true;
        });
    }

    @Override
    public boolean runPowerEvent(PowerState desiredState) {
        // When the state already matches, nothing is sent and the call succeeds. Only OUTPUT_OFF
        // and OUTPUT_ON have commands; any other target fails with an error.
        if (commonState.getPowerState() != desiredState) {
            String command;
            switch (desiredState) {
                case OUTPUT_OFF:
                    command = "run:pow down";
                    break;
                case OUTPUT_ON:
                    command = "run:pow up";
                    break;
                default:
                    LOGGER.error("Invalid power state for run event " + desiredState);
                    String error = "Could not set the required power state on the device";
                    notifyAllErrorListeners(error);
                    return false;
            }

            // The reply content is ignored; once the device accepts, the base class records the
            // new state and notifies listeners.
            return sendCommand(command, deviceResponseObject -> super.runPowerEvent(desiredState));
        }
        else {
            return true;
        }
    }

    private boolean readOutputMode(){
        final String command = "conf:out:mode?";

        return sendCommand(command, deviceResponseObject -> {
            String responseString = deviceResponseObject.responseString;

            // Only a null or empty reply is rejected; any other text is stored as received,
            // untrimmed.
            if (responseString == null || responseString.isEmpty()) {
                LOGGER.error("Invalid output mode returned from device");
                String error = "Could not determine output mode from device";
                notifyAllErrorListeners(error);
                return false;
            }

            setOutputMode(responseString);

            // Case-insensitive, so a reply such as 'Disabled' or 'unknown' also forces power to
            // OUTPUT_DISABLED, after the mode itself has been stored and broadcast.
            if (responseString.toUpperCase().contains("UNKNOWN".toUpperCase()) || responseString.toUpperCase().contains("DISABLED")) {
                setPowerState(PowerState.OUTPUT_DISABLED);
            }

            return true;
        });
    }

    @Override
    public boolean applyOutputMode(String desiredOutputMode) {
        // Compared ignoring case, so asking for 'dc' while 'DC' is stored sends nothing; the
        // stored mode must be non-null here.
        if (!commonState.getOutputMode().equalsIgnoreCase(desiredOutputMode)) {
            String command = "conf:out:mode " + desiredOutputMode;
            return sendCommand(command, object -> super.applyOutputMode(desiredOutputMode));
        }
        else {
            return true;
        }
    }

    private boolean readRecordTriggerPreValue() {
        final String command = "record:trigger:pre?";

        return sendCommand(command, deviceResponseObject -> {
            String responseString = deviceResponseObject.responseString.trim().toLowerCase();
            // The whole reply must be one to three digits, then optional spaces and an optional
            // percent sign. Example: ' 25 %' trims to '25 %' and yields 25; '100%' yields 100;
            // '1000' and '-5' fail. Values up to 999 pass, with no 0–100 check.
            Matcher matcher = Pattern.compile("(?<number>\\d{1,3})\\s*%?").matcher(responseString);

            if (!matcher.matches()) {
                LOGGER.error("Could not parse result of record:trigger:pre? " + responseString + " as a percentage");
                notifyAllErrorListeners("Could not determine Memory Pre Trigger % from device");
                return false;
            }

            int percentage = Integer.parseInt(matcher.group("number"));

            // Stored without notifying; refreshFullState broadcasts once at its end.
            commonState.setRecordTriggerPrePercentage(percentage);
            return true;
        });
    }

    @Override
    public boolean applyRecordTriggerPreValue(int percentage) {
        // When the pre-trigger is not required, the call succeeds without sending or storing
        // anything, unlike the base version, which always stores.
        if (recordPreTriggerRequired && commonState.getRecordTriggerPrePercentage() != percentage) {
            String command = "record:trigger:pre " + percentage;

            return sendCommand(command, object -> super.applyRecordTriggerPreValue(percentage));
        }
        else {
            return true;
        }
    }

    @Override
    public boolean processInterruptStrings(List<String> interruptStrings) {
        boolean notify = false;

        // Only an exact FIX_CHANGE entry triggers a full re-read; its result is not passed on, and
        // the method returns true either way.
        if (interruptStrings.contains("FIX_CHANGE")) {
            this.refreshFullState();
        }

        if (notify) {
            this.notifyAllStateListeners(commonState);
        }

        return true;
    }

    private boolean readDeviceStatsEnabled() {
        if (!allowDevicePerformanceStats) {
            LOGGER.error("Attempted to read device performance stats enabled when not allowed");
            notifyAllErrorListeners("Device performance stats are not available for this device");
            return false;
        }

        final String command = "stream stats enabled?";
        return sendCommand(command, deviceResponseObject -> {
            String responseString = deviceResponseObject.responseString.trim();
            // Only ON, ignoring case, means enabled; any other reply reads as disabled rather than
            // failing.
            boolean enabled = responseString.equalsIgnoreCase("ON");
            commonState.setDevicePerformanceStatsEnabled(enabled);
            return true;
        });
    }

    @Override
    public boolean setDevicePerformanceStatsEnabled(boolean enabled) {
        if (!allowDevicePerformanceStats) {
            LOGGER.error("Attempted to set device performance stats enabled when not allowed");
            notifyAllErrorListeners("Device performance stats are not available for this device");
            return false;
        }

        if (commonState.isDevicePerformanceStatsEnabled() != enabled) {
            // Stats use enable/disable wording, while stream validation uses on/off.
            String command = "stream stats " + (enabled ? "enable" : "disable");

            return sendCommand(command, object -> super.setDevicePerformanceStatsEnabled(enabled));
        }
        else {
            return true;
        }
    }

    @Override
    public boolean getDevicePerformanceStats(Consumer<JsonElement> responseConsumer) {
        if (!allowDevicePerformanceStats) {
            LOGGER.error("Attempted to get device performance stats when not allowed");
            notifyAllErrorListeners("Device performance stats are not available for this device");
            return false;
        }

        return sendCommand("stream stats?", deviceResponseObject -> {
            // A non-JSON reply fails without notifying error listeners, unlike a parse failure.
            if (!deviceResponseObject.isJson) {
                return false;
            }

            // The catch also covers exceptions thrown by the caller's consumer, which are reported
            // as a retrieval failure.
            try {
                JsonElement jsonElement = JsonParser.parseString(deviceResponseObject.responseJsonRaw);
                responseConsumer.accept(jsonElement);
            } catch (Exception e) {
                LOGGER.error("Could not parse performance stats response as JSON: " + deviceResponseObject.responseString, e);
                notifyAllErrorListeners("Could not retrieve performance stats from device");
                return false;
            }
            return true;
        });
    }

    private boolean readDeviceStreamValidationEnabled() {
        if (!allowDevicePerformanceStats) {
            LOGGER.error("Attempted to read device stream validation enabled when not allowed");
            notifyAllErrorListeners("Device stream validation is not available for this device");
            return false;
        }

        final String command = "validation stream?";
        return sendCommand(command, deviceResponseObject -> {
            String responseString = deviceResponseObject.responseString.trim();
            // Same ON test as the stats read: anything else counts as off.
            boolean enabled = responseString.equalsIgnoreCase("ON");
            commonState.setDeviceStreamValidationEnabled(enabled);
            return true;
        });
    }

    @Override
    public boolean setDeviceStreamValidationEnabled(boolean enabled) {
        if (!allowDevicePerformanceStats) {
            LOGGER.error("Attempted to set device stream validation enabled when not allowed");
            notifyAllErrorListeners("Device stream validation is not available for this device");
            return false;
        }

        // Sends only on a change, so repeating the current setting succeeds without contacting the
        // device.
        if (commonState.isDeviceStreamValidationEnabled() != enabled) {
            String command = "validation stream " + (enabled ? "on" : "off");

            return sendCommand(command, object -> super.setDeviceStreamValidationEnabled(enabled));
        }
        else {
            return true;
        }
    }

    @Override
    public boolean getDeviceStreamValidationResults(Consumer<JsonElement> responseConsumer) {
        if (!allowDevicePerformanceStats) {
            LOGGER.error("Attempted to get device stream validation results when not allowed");
            notifyAllErrorListeners("Device stream validation is not available for this device");
            return false;
        }

        return sendCommand("validation stream errors?", deviceResponseObject -> {
            if (!deviceResponseObject.isJson) {
                return false;
            }

            try {
                JsonElement jsonElement = JsonParser.parseString(deviceResponseObject.responseJsonRaw);
                responseConsumer.accept(jsonElement);
            } catch (Exception e) {
                LOGGER.error("Could not parse stream validation results response as JSON: " + deviceResponseObject.responseString, e);
                notifyAllErrorListeners("Could not retrieve stream validation results from device");
                return false;
            }
            return true;
        });
    }

    @Override
    public boolean getStreamHeaderPreview(Consumer<ChannelPreviewDataMap> responseConsumer) {
        if (!this.streamHeaderPreviewSupported) {
            LOGGER.error("Attempted to get stream header preview when not supported");
            notifyAllErrorListeners("Stream header preview is not available for this device");
            return false;
        }

        return sendCommand("stream text header preview", deviceResponseObject -> {
            if (!deviceResponseObject.isJson) {
                LOGGER.error("Stream header preview response was not JSON");
                return false;
            }

            try {
                // The consumer runs only after the whole reply converts to a map; an exception
                // from the conversion or the consumer is reported as a retrieval failure.
                ChannelPreviewDataMap map = ChannelPreviewJson.getInstance().fromJsonToMap(deviceResponseObject.responseJsonRaw);
                responseConsumer.accept(map);
            } catch (Exception e) {
                LOGGER.error("Could not parse stream header preview response as JSON: " + deviceResponseObject.responseString, e);
                notifyAllErrorListeners("Could not retrieve stream header preview from device");
                return false;
            }
            return true;
        });
    }

    private boolean sendCommand(String command, Function<DeviceResponseObject, Boolean> responseConsumer) {
        // Starts the retry count at zero.
        return sendCommand(command, responseConsumer, 0);
    }

    private boolean sendCommand(String command, Function<DeviceResponseObject, Boolean> responseConsumer, int attempt) {
        DeviceResponseObject response = commandExecutor.apply(command);
        // Any one of the four success flags counts as accepted; only then does the per-command
        // function see the response.
        if (!response.isSUCCESS && !response.isXML && !response.isOK && !response.isJson) {
            if (response.isFAIL) {
                // Only error code 0x61, logged as busy, is retried. Attempts 0 to 3 retry, so a
                // device that stays busy gets five sends in all, with 2 + 1 + 1 + 1 = 5 seconds of
                // waiting before the failure is reported.
                if (response.errorCode.equals("0x61") && attempt < MAX_COMMAND_ATTEMPTS) {
                    LOGGER.error("Busy response while sending common command " + command + ", retrying: " + response.errorCode + " -> " + response.errorDescription);

                    // Retry once after 2 seconds, then every second
                    long delay = (attempt == 0) ? 2000 : 1000;
                    try {
                        // Sleeps on the calling thread, so the caller blocks for the whole retry
                        // sequence.
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        LOGGER.error("Error while waiting to resend common command " + command + " failed with error: " + e.getMessage(), e);
                        String error = "An error occurred while waiting to resend a rejected command";
                        notifyAllErrorListeners(error);
                        return false;
                    }

                    return sendCommand(command, responseConsumer, attempt + 1);
                }

                LOGGER.error("Common command " + command + " failed with error: " + response.errorCode + " -> " + response.errorDescription);
                String error = "An error occurred while sending commands to the device";
                notifyAllErrorListeners(error);
                return false;
            }
            else if (response.isTIMEOUT) {
                LOGGER.error("Common command " + command + " failed with timeout");
                String error = "A timeout occurred while sending commands to the device";
                notifyAllErrorListeners(error);
                return false;
            }
            else {
                if (response.rawDeviceResponse != null) {
                    LOGGER.error("Common command " + command + " failed with response: " + response.rawDeviceResponse);
                }
                else {
                    LOGGER.error("Common command " + command + " failed");
                }
                String error = "An error occurred while sending commands to the device";
                notifyAllErrorListeners(error);
                return false;
            }
        }
        else {
            LOGGER.debug("Common command " + command + " received response " + response.rawDeviceResponse);
            // The per-command function's result, not just the device's acceptance, decides what
            // the caller gets.
            return responseConsumer.apply(response);
        }
    }
}
