/*
 * Reads and writes per-channel shunt resistance settings on a device fixture by sending text
 * commands through ExecuteCommand, and keeps the results in a ShuntState that callers read.
 * doRefresh clears the state and records the fixture's allowed range and units. It then queries
 * each "dV" channel on a background thread, stores each value, and reports action-required and
 * error messages through the ShuntController listeners. applyShuntSettings writes each channel of
 * a given ShuntState back to the device, also asynchronously, and ends by telling apply listeners
 * whether it succeeded. Both paths stop early when the fixture has no valid connection.
 */
package application.chartWindow.tabPanes.controls.shunt;

import commands.DeviceResponseObject;

import application.chartWindow.tabPanes.ExecuteCommand;

import fixtures.Fixture;
import fixtures.FixtureChannel;
import fixtures.FixtureChannels;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import device.virtualDevice.VirtualDevice;

public class FixtureShuntController extends ShuntController {

    private static final Logger LOGGER = Logger.getLogger(FixtureShuntController.class.getName());

    /**
     * Replaced on every doRefresh; applyShuntSettings always talks to the device from the latest
     * refresh.
     */
    private VirtualDevice virtualDevice;

    /**
     * One state object for the controller's whole life, cleared and refilled in place, so a
     * reference taken from getShuntState stays current.
     */
    private final ShuntState shuntState = new ShuntState();

    public FixtureShuntController(VirtualDevice virtualDevice){
        doRefresh(virtualDevice);
        // Fires a refresh as soon as setup is done, before the background queries finish; the
        // async task fires another when it completes.
        shuntState.triggerRefresh();
    }

    /**
     * The lock covers only the clearing and setup, because the per-channel queries run in a task
     * that starts after this method returns.
     */
    private synchronized void doRefresh(VirtualDevice virtualDevice){
        shuntState.clear();
        // Resets the error state and notifies listeners first, so an error from an earlier refresh
        // does not survive this one.
        notifyErrorStateUpdated(false, "");
        this.virtualDevice = virtualDevice;
        final Fixture fixture = this.virtualDevice.getFixture();
        // Without a valid connection the state stays cleared, with no capabilities and no
        // channels, and no error is reported.
        if(!fixture.getFixtureProperties().isValidConnection()){
            return;
        }
        FixtureChannels channels = fixture.getFixtureChannels();
        int shuntMax = channels.getShuntMax();
        int shuntMin = channels.getShuntMin();
        Set<String> shuntUnitStrings = channels.getShuntUnitStrings();
        // Unit strings go through fromXmlId into a set, so strings that map to the same unit
        // collapse to one entry.
        Set<ShuntUnit> shuntUnits = shuntUnitStrings.stream().map(ShuntUnit::fromXmlId).collect(Collectors.toSet());
        shuntState.setFixtureCapabilities(shuntMin, shuntMax, shuntUnits);
        List<FixtureChannel> fixtureChannels = channels.getFixtureChannels();
        // runAsync with no executor runs on the common ForkJoin pool; errors are gathered in local
        // lists and reported once at the end.
        CompletableFuture.runAsync(() -> {
            List<String> unsetChannels = new ArrayList<>();
            List<String> accumulatedErrors = new ArrayList<>();
            for(FixtureChannel fixtureChannel : fixtureChannels){
                // Only channels of type "dV" are queried; all others get no entry in the state.
                if(!fixtureChannel.type.equals("dV")){
                    continue;
                }
                String name = fixtureChannel.name;
                String channelId = fixtureChannel.name;
                // For a channel named CH1 this sends "FIXture:CH1:SHUnt?".
                final String command = "FIXture:" + channelId + ":SHUnt?";
                DeviceResponseObject response = ExecuteCommand.executeCommand(virtualDevice, command);
                if(response.isSUCCESS) {
                    int shuntValue = response.responseValueInt;
                    // Both bounds are inclusive: with min 1 and max 100, 100 is valid and 101 is
                    // not.
                    boolean validValue = (shuntValue >= shuntMin) && (shuntValue <= shuntMax);
                    String unitId = response.valueUnit.trim();
                    ShuntUnit unit = ShuntUnit.fromXmlId(unitId);
                    // Zero means not configured, so the channel is listed for the action-required
                    // message, not treated as an error. Because this is checked before the range
                    // test, a zero is never an error even when shuntMin is above zero.
                    if(shuntValue == 0){
                        unsetChannels.add(channelId);
                        shuntValue = shuntMin;
                        unitId = ShuntUnit.OHM.getXmlId();
                    }else if(unit == ShuntUnit.ERROR || !validValue){
                        accumulatedErrors.add("The device returned invalid shunt values for channel " + channelId + " : " + response.responseString);
                        shuntValue = shuntMin;
                        unitId = ShuntUnit.OHM.getXmlId();
                    }
                    // Success paths store a unit id string; the failure branches below store value
                    // 0 with ShuntUnit.ERROR.
                    shuntState.setChannelValues(channelId, name, shuntValue, unitId);
                }else if(response.isFAIL){
                    LOGGER.log(Level.SEVERE,"Failed to get fixture shunt value for " + channelId + " - " + response.responseString);
                    String error = "There was a problem getting the shunt settings for " + channelId;
                    // Uses code and description when both are non-empty, else the raw response
                    // string, else the bare message.
                    if(response.errorDescription != null && !response.errorDescription.isEmpty() && response.errorCode != null && !response.errorCode.isEmpty()) {
                        error += ": " + response.errorCode + " - " + response.errorDescription;
                    }else if(response.responseString != null && !response.responseString.isEmpty()) {
                        error += ": " + response.responseString;
                    }
                    accumulatedErrors.add(error);
                    shuntState.setChannelValues(channelId, name, 0, ShuntUnit.ERROR);
                }else if(response.isTIMEOUT){
                    LOGGER.log(Level.SEVERE,"Timeout while getting fixture shunt value for " + channelId + " - " + response.responseString);
                    String error = "A timeout occurred while getting the shunt settings for " + channelId;
                    if(response.responseString != null && !response.responseString.isEmpty()) {
                        error += ": " + response.responseString;
                    }
                    accumulatedErrors.add(error);
                    shuntState.setChannelValues(channelId, name, 0, ShuntUnit.ERROR);
                }else{
                    LOGGER.log(Level.SEVERE,"Failed to get fixture shunt value for " + channelId + " - " + response.responseString);
                    String error = "There was a problem getting the shunt settings for " + channelId;
                    if(response.responseString != null && !response.responseString.isEmpty()) {
                        error += ": " + response.responseString;
                    }
                    accumulatedErrors.add(error);
                    shuntState.setChannelValues(channelId, name, 0, ShuntUnit.ERROR);
                }
            }
            // One message covers all zero-valued channels, joined as "CH1, CH2".
            if(!unsetChannels.isEmpty()){
                String message = "The device has no configured value for shunt resistance on "+String.join(", ", unsetChannels)+" - please configure before streaming";
                notifyActionRequired(message);
            }
            // All errors become one newline-joined notification that sets the error state; with no
            // errors, the reset done at the start stays.
            if(!accumulatedErrors.isEmpty()){
                String errorMessage = String.join("\n", accumulatedErrors);
                notifyErrorStateUpdated(true, errorMessage);
            }
            // Fires even when every channel failed, so the state always ends with a refresh
            // signal.
            shuntState.triggerRefresh();
        });
    }

    /**
     * Passing a different device also changes which device later applies write to.
     */
    public void refreshState(VirtualDevice virtualDevice){
        doRefresh(virtualDevice);
    }

    @Override
    public ShuntState getShuntState() {
        return shuntState;
    }

    @Override
    public void applyShuntSettings(ShuntState shuntState){
        notifyErrorStateUpdated(false, "");
        // Checked against the device from the most recent refresh.
        if(!virtualDevice.getFixture().getFixtureProperties().isValidConnection()){
            notifyErrorStateUpdated(true, "Unable to apply shunt settings because there is no valid connection");
            notifyApplyCompleted(false);
            return;
        }
        CompletableFuture.runAsync(() -> {
            // Used as a mutable flag from inside the lambda; only this task writes it.
            AtomicBoolean success = new AtomicBoolean(true);
            List<String> accumulatedErrors = new ArrayList<>();
            Map<String, String> channelIdNameMap = shuntState.getChannelIdNameMap();
            Set<String> channelIds = channelIdNameMap.keySet();
            // Holds the map's monitor while iterating its key set; this only excludes code that
            // also synchronizes on that map.
            synchronized (channelIdNameMap) {
                for(String channelId : channelIds){
                    Integer shuntValue = shuntState.getChannelShuntValue(channelId);
                    String xmlUnit = shuntState.getChannelUnitXmlUnit(channelId);
                    // With value 50 on CH1 this gives "FIXture:CH1:SHUnt:50 <unit> DEFault", where
                    // <unit> is the channel's unit XML id.
                    final String command = "FIXture:" + channelId + ":SHUnt:" + shuntValue + " " + xmlUnit + " DEFault";
                    DeviceResponseObject response = ExecuteCommand.executeCommand(virtualDevice, command);
                    // A failure does not stop the loop, so every channel is attempted and each
                    // error is collected.
                    if (response.isFAIL) {
                        LOGGER.log(Level.SEVERE, "Failed to set fixture shunt value for  " + channelId + " - " + response.responseString);
                        String error = "There was a problem applying the shunt settings for " + channelId;
                        if(response.errorDescription != null && !response.errorDescription.isEmpty() && response.errorCode != null && !response.errorCode.isEmpty()) {
                            error += ": " + response.errorCode + " - " + response.errorDescription;
                        }else if(response.responseString != null && !response.responseString.isEmpty()) {
                            error += ": " + response.responseString;
                        }
                        accumulatedErrors.add(error);
                        success.set(false);
                    } else if (response.isTIMEOUT) {
                        LOGGER.log(Level.SEVERE, "Timeout while setting fixture shunt value for " + channelId + " - " + response.responseString);
                        String error = "A timeout occurred while setting the shunt settings for " + channelId;
                        if(response.responseString != null && !response.responseString.isEmpty()) {
                            error += ": " + response.responseString;
                        }
                        accumulatedErrors.add(error);
                        success.set(false);
                    }else if(!response.isSUCCESS){
                        LOGGER.log(Level.SEVERE,"Failed to set fixture shunt value for " + channelId + " - " + response.responseString);
                        String error = "There was a problem applying the shunt settings for " + channelId;
                        if(response.responseString != null && !response.responseString.isEmpty()) {
                            error += ": " + response.responseString;
                        }
                        accumulatedErrors.add(error);
                        success.set(false);
                    }
                }
            }
            // The error notification comes before apply completion, so apply listeners can already
            // read getLastError.
            boolean successValue = success.get();
            if(!successValue){
                notifyErrorStateUpdated(true, String.join("\n", accumulatedErrors));
            }
            notifyApplyCompleted(successValue);
        });
    }
}
