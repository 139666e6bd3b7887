/*
 * Connects one device voltage channel to a millivolt spinner. Without a live connection only the
 * name label is filled in. With one, a user edit passes through handleVoltageChange, which stores
 * the requested level in VoltageLevelAction and queues that action as interactive work on the
 * device data poll. The action sends the set command and then publishes the value to the virtual
 * device state, so other listeners for the same key update their spinners through stateChange.
 * VoltageLevelPoll reads the level back with a query command and applies it to the spinner in its
 * GUI update step.
 */
package deviceUI;

import commands.CmdStruct;

import deviceControl.DataPollEntry;
import deviceControl.DeviceCommandInterface;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

import device.virtualDevice.VChannel;
import device.virtualDevice.VirtualDevice;
import device.virtualDevice.VirtualDeviceStateChange;

import utils.DebugUtil;
import utils.javafx.AlphaNumericTextFormatter;

public class VoltageLevelChannel extends DeviceUIBase<VoltageLevelChannelUI> implements VirtualDeviceStateChange {

    /**
     * Same controller as uiRef, kept here so VoltageLevelContainerUI.addChannelUI can reach its
     * outer row.
     */
    protected VoltageLevelChannelUI voltageLevelChannelUI;
    protected final VChannel vChannel;
    private boolean isHidden = false;

    // DeviceDataPoll members
    private VoltageLevelPoll voltageLevelPoll;
    private DataPollEntry voltageLevelPollHandler;
    private VoltageLevelAction voltageLevelAction;
    private DataPollEntry voltageLevelActionHandler;
    private DataPollEntry voltageLevelResponseHandler;

    /**
     * Last level sent or seen at focus gain, in millivolts; handleVoltageChange sends nothing
     * while the spinner still equals it.
     */
    protected int previousValue;

    public VoltageLevelChannel(VirtualDevice virtualDevice, VChannel vChannel) {
        super(virtualDevice, VoltageLevelChannelUI.class.getSimpleName());
        this.vChannel = vChannel;

        // Runs after super has loaded the FXML, so uiRef is already set unless loading failed.
        init();
    }

    private void init() {
        this.voltageLevelChannelUI = uiRef;
        // Must come before the live check so a channel without a connection still shows its name.
        voltageLevelChannelUI.lblName.setText(vChannel.name);

        if (isLiveConnection()) {
            initLiveConnection();
        }
    }

    private void initLiveConnection() {
        initSpinner();

        voltageLevelPoll = new VoltageLevelPoll();
        voltageLevelPollHandler = new DataPollEntry(voltageLevelPoll, false, deviceConnectionRef.getDeviceDataPoll());

        voltageLevelAction = new VoltageLevelAction(this, getVirtualDevice());
        voltageLevelActionHandler = new DataPollEntry(voltageLevelAction, false, null);

        voltageLevelResponseHandler = new DataPollEntry(voltageLevelPoll, false, null);

        boolean initialPoll = false;
        if (initialPoll) {
            deviceConnectionRef.getDeviceDataPoll().addAsDataPoll(voltageLevelPollHandler);
        }

        // Subscribes this channel to state changes, so values published by other senders reach
        // stateChange.
        getVirtualDevice().getVirtualDeviceState().addListener(this);
    }

    private void initSpinner() {
        // The spinner works in integer millivolts, and the cast truncates toward zero, so a 1.5 V
        // minimum becomes 1500.
        int mVMin = (int) (vChannel.minVoltage * 1000.0);
        int mVMax = (int) (vChannel.maxVoltage * 1000.0);
        int value = (int) (vChannel.nominalVoltage * 1000.0);

        // Steps by 100 mV, and the value stays within the channel's minimum and maximum.
        final SpinnerValueFactory<Integer> valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(mVMin, mVMax, value, 100);

        voltageLevelChannelUI.spVoltage.setValueFactory(valueFactory);
        voltageLevelChannelUI.spVoltage.setEditable(true);
        voltageLevelChannelUI.spVoltage.getEditor().setTextFormatter(new AlphaNumericTextFormatter());

        // Each committed value change, whether from the arrows, the editor or setSpinnerVoltage,
        // goes through handleVoltageChange.
        valueFactory.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                handleVoltageChange(newValue);
                DebugUtil.devDebugMsgln("VoltageLevelChannel Changed " + vChannel.name + " from: " + oldValue + " to: " + newValue);
            }
        });

        voltageLevelChannelUI.spVoltage.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
                // On focus loss the current value is sent, and on focus gain it is recorded as
                // previousValue. For example, with a focus-gain value of 1800, spinning to 1900
                // sends 1900 from the value listener; the later focus loss finds 1900 equal to
                // previousValue and sends nothing.
                if (!arg2) {
                    final int newValue = valueFactory.valueProperty().get();
                    handleVoltageChange(newValue);
                    DebugUtil.devDebugMsgln("handleVoltageChange " + vChannel.name + " to: " + newValue);
                } else {
                    previousValue = valueFactory.valueProperty().get();
                }
            }
        });
    }

    private void handleVoltageChange(int newValue) {
        // Skipping equal values stops the value listener and the focus listener from both queuing
        // the same command.
        if (newValue == previousValue)
            return;
        previousValue = newValue;

        // The level is handed to the action through its AtomicInteger, and executePoll reads it
        // when the data poll runs the entry.
        voltageLevelAction.requestedVoltageLevelmV.set(newValue);
        deviceConnectionRef.getDeviceDataPoll().addAsInteractive(voltageLevelActionHandler);
    }

    public final VChannel getVChannel() {
        return vChannel;
    }

    public Spinner<Integer> getSpinner() {
        return voltageLevelChannelUI.spVoltage;
    }

    @Override
    public void setHidden(boolean hide) {
        super.setHidden(hide);
        voltageLevelChannelUI.getHbOuter().setVisible(!hide);
        voltageLevelChannelUI.getHbOuter().setManaged(!hide);
    }

    private void setSpinnerVoltage(int value) {
        int spinnerValue = voltageLevelChannelUI.spVoltage.getValueFactory().getValue();

        // Setting only a different value keeps the value listener from firing when the device
        // confirms what the spinner already shows.
        if (spinnerValue != value) {
            voltageLevelChannelUI.spVoltage.getValueFactory().setValue(value);
        }

        DebugUtil.devDebugMsgln("VoltageLevelChannel.setSpinnerVoltage(); old/new " + vChannel.name + " " + spinnerValue + " " + value);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Interactive sets class

    class VoltageLevelAction implements DataPollEntry.DataPollEntryHandler {

        private VoltageLevelChannel voltageLevelChannel;
        private VirtualDevice virtualDevice;

        final String channelName = vChannel.name;
        CmdStruct cmd = new CmdStruct();
        private boolean lastCmdOkay;

        protected AtomicInteger requestedVoltageLevelmV = new AtomicInteger();

        public VoltageLevelAction(VoltageLevelChannel voltageLevelChannel, VirtualDevice virtualDevice) {
            this.voltageLevelChannel = voltageLevelChannel;
            this.virtualDevice = virtualDevice;
        }

        @Override
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {
            // Builds the set command from the channel name and the requested millivolts.
            cmd.command = deviceConnectionRef.makeDeviceCmdString("sig:" + channelName + ":volt " + requestedVoltageLevelmV.get());
            cmd.response.clear();

            deviceCommandInterface.executeCommand(cmd);

            // This channel is passed as the sender, so its own stateChange ignores this
            // publication while other listeners update.
            virtualDevice.getVirtualDeviceState().setDeviceStateProperty(voltageLevelChannel, "sig:" + channelName + ":volt?", Integer.toString(requestedVoltageLevelmV.get()));
        }

        @Override
        public void executeGUIUpdate() {
        }

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // DataPoll class
    class VoltageLevelPoll implements DataPollEntry.DataPollEntryHandler {

        final String channelName = vChannel.name;
        IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();

        CmdStruct cmd = new CmdStruct();
        boolean lastCmdOkay = false;

        private int currentValuemV;

        @Override
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {
            cmd.command = deviceConnectionRef.makeDeviceCmdString("sig:" + channelName + ":volt?");
            cmd.response.clear();

            deviceCommandInterface.executeCommand(cmd);

            // Update current value
            if (lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd)) {
                String response = cmd.response.get(0);
                // Drops the last two characters of the first response line and parses the rest as
                // millivolts; a non-numeric remainder throws NumberFormatException.
                String vStr = response.substring(0, response.length() - 2);
                currentValuemV = Integer.parseInt(vStr);

                DebugUtil.devDebugMsgln("VoltageLevelChannel.VoltageLevelPoll.executePoll(); Read " + channelName + " response " + response);
            }
        }

        @Override
        public void executeGUIUpdate() {
            if (lastCmdOkay) {
                setSpinnerVoltage(currentValuemV);
            }
            // Signals completion even after a failed read, so anything waiting on this property
            // still sees an update.
            guiUpdateComplete(guiUpdateCompleteProperty);
        }

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return guiUpdateCompleteProperty;
        }
    }

    @Override
    public void stateChange(Object sender, String key, String value) {
        // Ignores its own publications, and matches the key without regard to case against this
        // channel's query key.
        if (this != sender) {
            if (key.toLowerCase().equals(("sig:" + this.vChannel.name).toLowerCase() + ":volt?")) {
                final int valueInt;
                try {
                    valueInt = Integer.parseInt(value);
                } catch (NumberFormatException exception) {
                    // Ignores a value that is not an integer and leaves the spinner as it is.
                    return;
                }

                setSpinnerVoltage(valueInt);
            }
        }
    }

    public void getDeviceData() {
        // Queues the read poll as interactive work, so the spinner refreshes from the device on
        // demand.
        deviceConnectionRef.getDeviceDataPoll().addAsInteractive(voltageLevelPollHandler);
    }
}
