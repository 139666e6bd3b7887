package device.virtualDevice;

import commands.CmdStruct;
import commands.CmdStructUtilities;

import deviceControl.DataPollEntry;
import deviceControl.DeviceCommandInterface;
import deviceControl.DeviceDataPoll;

import fixtures.FixtureProperties;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.listeners.QChangeHandler;
import utils.listeners.QChangeListener;

public class DeviceStatePoller {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceStatePoller.class);

    private VirtualDevice virtualDevice;
    private DeviceDataPoll devDataPoll;
    private DataPollEntry deviceDataPollerHandler;
    private DeviceDataPoller deviceDataPoller;
    private QChangeHandler<DeviceProperties> deviceRegisteredListeners;
    private QChangeHandler<FixtureProperties> fixtureRegisteredListeners;

    public DeviceStatePoller(VirtualDevice virtualDevice) {
        this.virtualDevice = virtualDevice;
        this.deviceRegisteredListeners = new QChangeHandler<>();
        this.fixtureRegisteredListeners = new QChangeHandler<>();
        // The constructor registers the poll entry at once. Calling start() registers another one.
        init();
    }

    // Sets up the data poller.
    private void init() {
        devDataPoll = virtualDevice.getDeviceConnection().getDeviceDataPoll();
        deviceDataPoller = new DeviceDataPoller(virtualDevice);
        deviceDataPollerHandler = new DataPollEntry(deviceDataPoller, true, devDataPoll);
        devDataPoll.addAsDataPoll(deviceDataPollerHandler);
    }

    public void addDevicePropertiesListener(QChangeListener<DeviceProperties> cl) {
        deviceRegisteredListeners.addListener(cl);
    }

    public void addDeviceFixturePropertiesListener(QChangeListener<FixtureProperties> cl) {
        fixtureRegisteredListeners.addListener(cl);
    }

    // Starts data polling for the device. Normally happens automatically.
    public void start() {
        init();
    }

    public void stop() {
        devDataPoll.stop();
    }

    //A Device Datapoller and the class processes all of the information gathered for the device.
    class DeviceDataPoller implements DataPollEntry.DataPollEntryHandler {
        //Private properties for the private Device Data Poller class
        private VirtualDevice virtualDevice;
        private IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();
        private AtomicReference<String> interruptState = new AtomicReference<String>();
        private boolean deviceInvalidOrNoLongerValid = false;
        private long lastPollTime;
        boolean faultPresent = false;

        public DeviceDataPoller(VirtualDevice virtualDevice) {
            this.virtualDevice = virtualDevice;
            lastPollTime = System.currentTimeMillis();
        }

        @Override
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {
            // Build the *tst? command
            CmdStruct cmd_tst = new CmdStruct (virtualDevice.getDeviceConnection().makeDeviceCmdString("*tst?"));
            // If device does not support fault interrupts OR if a fault is present, run *tst?
            boolean tstExecuted = !virtualDevice.isSupportsFaultInterrupts() || faultPresent;
            if (tstExecuted) {
                deviceCommandInterface.executeCommand(cmd_tst);
                faultPresent = false;
            }
            DeviceProperties deviceProperties_tst = new DeviceProperties();
            String testState = "";
            // Takes the first line of the *tst? response. An empty response leaves testState as
            // "".
            if (!cmd_tst.response.isEmpty()) {
                testState = cmd_tst.response.get(0);
            }
            deviceProperties_tst.setTestState(testState);
            deviceProperties_tst.setTestStateResponse(cmd_tst.response);
            // Determine the validity of the device connection
            if (testState.contains("Invalid or No Longer Valid")) {
                deviceProperties_tst.setIsValidConnection(false);
            }
            // If the device is connected and valid, set the connection to true
            else {
                deviceProperties_tst.setIsValidConnection(true);
            }
            // Set the testState to OK since *tst? was not run
            if (!tstExecuted) {
                testState = "OK";
                deviceProperties_tst.setTestState(testState);
            }

            // Fire the device properties listener with updated device properties
            deviceRegisteredListeners.fire(deviceProperties_tst);

            // Short pause before the next query
            try {
                // If interrupted, the stack trace is printed, the interrupt flag is not restored,
                // and the poll carries on.
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }

            //begin standard operations
            CmdStruct cmd_int = new CmdStruct(virtualDevice.getDeviceConnection().makeDeviceCmdString("run:int?"));
            deviceCommandInterface.executeCommand(cmd_int);
            // On a failed run:int? the stored interrupt state is cleared and the rest of the poll
            // is skipped.
            boolean ok = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd_int);
            if (!ok) {
                interruptState.set("");
                return;
            }
            String res = cmd_int.response.get(0);
            long currentTime = System.currentTimeMillis();
            // Only used in the debug log below.
            long timeSinceLastPoll = currentTime - lastPollTime;
            lastPollTime = currentTime; // Update the last poll time

            // Log the response and the time since the last poll
            if(virtualDevice.isSupportsFaultInterrupts()) {
                LOGGER.debug("run int? - response: " + res + " Time Since Last Poll: " + timeSinceLastPoll + "ms");
            }

            // Check if the response contains "Invalid or No Longer Valid"
            boolean isInvalid = false;
            if (res.contains("Invalid or No Longer Valid")) {
                isInvalid = true;
            }
            else {
                isInvalid = false;
            }

            // If a fault is present, set faultPresent to true so we can run *tst? at the beginning of the next poll
            if (res.contains("FAULT")) {
                faultPresent = true;
            }

            // If the connection status has changed, update the device properties and fire off a listener
            if (isInvalid != deviceInvalidOrNoLongerValid) {
                deviceInvalidOrNoLongerValid = isInvalid;
                DeviceProperties deviceProperties = new DeviceProperties();
                // testState here is the *tst? first line, or "OK" when *tst? was skipped, matching
                // the state sent earlier in this poll.
                deviceProperties.setTestState(testState); // Add the test state here
                deviceProperties.setTestStateResponse(cmd_tst.response); // Add the test state response here
                deviceProperties.setIsValidConnection(!isInvalid);
                deviceRegisteredListeners.fire(deviceProperties);
                FixtureProperties fp = new FixtureProperties(virtualDevice);
                fp.setIsValidConnection(!isInvalid);
                fixtureRegisteredListeners.fire(fp);
                return; // Return because the connection status has changed
            }
            else {
                if (deviceInvalidOrNoLongerValid) {
                    return; // Return because the device is invalid or no longer valid
                }
            }

            interruptState.set(cmd_int.response.get(0));
            // Splitting down the result string by the commas as this is the delimiter between flags
            String[] baseLevel_interruptStates = interruptState.get().split(",");
            // Making each portion uppercase - this will give it the best chance of a match
            for (int i = 0; i < baseLevel_interruptStates.length; i++) {
                baseLevel_interruptStates[i] = baseLevel_interruptStates[i].toUpperCase();
            }


            // A NONE status is the signal to do nothing
            if (!baseLevel_interruptStates[0].equals("NONE")) {
                DeviceProperties deviceProperties = new DeviceProperties();
                deviceProperties.setTestState(testState); // Add the test state here
                deviceProperties.setTestStateResponse(cmd_tst.response); // Add the test state response here
                // Listeners get the raw, un-uppercased string. Both controllers get the uppercased
                // list.
                deviceProperties.setInterruptState(interruptState.get());
                deviceRegisteredListeners.fire(deviceProperties);

                List<String> interruptStates = Arrays.asList(baseLevel_interruptStates);
                if (interruptStates.contains("FIX_CHANGE")) {
                    // Check which device type is in use (PPM or other)
                    if (virtualDevice.getIdentity().isPPM()) {
                        // PPM: query the output mode
                        CmdStruct cmd_outMode = new CmdStruct(virtualDevice.getDeviceConnection().makeDeviceCmdString("conf:out:mode?"));
                        deviceCommandInterface.executeCommand(cmd_outMode);
                        // If the output mode query fails on a PPM, the rest of the poll is
                        // skipped, including passing interrupts to the controllers.
                        boolean fail = CmdStructUtilities.isTwoLineResponseFAIL(cmd_outMode.response);
                        if (fail) {
                            return;
                        }
                        String response = cmd_outMode.response.get(0);

                        // A disabled output is reported as an invalid fixture connection.
                        if (response.equals("DISABLED")) {
                            FixtureProperties fixtureProperties = new FixtureProperties(virtualDevice);
                            fixtureProperties.setIsValidConnection(false);
                            fixtureProperties.setInterruptStates(interruptState.get());
                            fixtureRegisteredListeners.fire(fixtureProperties);
                        } else {
                            FixtureProperties fixtureProperties = new FixtureProperties(virtualDevice, interruptState.get(), cmd_int.response);
                            fixtureRegisteredListeners.fire(fixtureProperties);
                        }
                    } else {
                        //all other elsano instruments
                        CmdStruct cmd_fixIdn = new CmdStruct(virtualDevice.getDeviceConnection().makeDeviceCmdString("fix:idn?"));
                        deviceCommandInterface.executeCommand(cmd_fixIdn);
                        boolean fail = CmdStructUtilities.isTwoLineResponseFAIL(cmd_fixIdn.response);
                        // Unlike the PPM path, an identification failure here still lets the
                        // controllers see the interrupts.
                        if (fail) {
                            // Fixture could not be identified, report it as an invalid connection
                            FixtureProperties fixtureProperties = new FixtureProperties(virtualDevice);
                            fixtureProperties.setIsValidConnection(false);
                            fixtureProperties.setInterruptStates(interruptState.get());
                            fixtureRegisteredListeners.fire(fixtureProperties);
                        } else {
                            FixtureProperties fixtureProperties = new FixtureProperties(virtualDevice, interruptState.get(), cmd_int.response);
                            fixtureRegisteredListeners.fire(fixtureProperties);
                        }
                    }
                }
                if (virtualDevice.commonController != null) {
                    virtualDevice.commonController.processInterruptStrings(interruptStates);
                }
                // Breaker interrupts go to the breaker controller only if the device supports a
                // breaker.
                if (virtualDevice.supportsBreaker()) {
                    virtualDevice.getBreakerController().processInterruptStrings(interruptStates);
                }
            }
        }

        @Override
        public void executeGUIUpdate() {
            guiUpdateComplete(guiUpdateCompleteProperty);
        }

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return guiUpdateCompleteProperty;
        }

    }

}
