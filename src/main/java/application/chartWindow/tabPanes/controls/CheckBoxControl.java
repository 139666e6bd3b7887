package application.chartWindow.tabPanes.controls;

import commands.CmdStruct;

import deviceUI.DeviceConnection;

import deviceControl.DataPollEntry;
import deviceControl.DeviceCommandInterface;

import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.IntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.VirtualDevice;

import utils.DebugUtil;

/**
 * Class used to more easily handle changes to check boxes
 * The initialisation is done in the constructor, and following that the class listens for changes to add an action
 * It checks the command structs performs the relevant actions, and reports as needed
 *
 */
public class CheckBoxControl extends DeviceControl {

    /**
     * Sends a checked or unchecked command to the device each time the box changes selection.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CheckBoxControl.class);

    protected final DeviceConnection deviceConnection;
    protected CheckBox checkbox;

    private String actionCommandChecked;
    private String actionCommandUnchecked;
    private CheckBoxControlAction action;
    private DataPollEntry actionHandler;

    /**
     * Constructor which links the checkbox and the commands required for action
     * @param virtualDevice
     * @param checkbox
     * @param initialSelected
     * @param actionCommandChecked
     * @param actionCommandUnchecked
     */
    public CheckBoxControl(VirtualDevice virtualDevice,
                           CheckBox checkbox,
                           boolean initialSelected,
                           String actionCommandChecked,
                           String actionCommandUnchecked)
    {
        super(virtualDevice);

        this.deviceConnection = virtualDevice.getDeviceConnection();
        this.checkbox = checkbox;
        // The initial state is set before any listener is added, so it is never sent to the
        // device.
        this.checkbox.setSelected(initialSelected);
        this.actionCommandChecked = actionCommandChecked;
        this.actionCommandUnchecked = actionCommandUnchecked;

        // With no responding device the listener is never added, so later clicks change only the
        // box.
        if (virtualDevice.isDeviceResponding())
        {
           init();
        }
    }

    public CheckBox getCheckBox() { return checkbox; }

    /**
     * Initialise action handler and the selection listener
     */
    private void init()
    {
        action = new CheckBoxControlAction(this);
        actionHandler = new DataPollEntry(action, false, null);

        checkbox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                boolean isSelected = checkbox.isSelected();
                if (isSelected) {
                    // The command is chosen from the current selection when the listener runs, and
                    // the latest request replaces any value not yet sent.
                    action.requestedValue.set(actionCommandChecked);
                } else {
                    action.requestedValue.set(actionCommandUnchecked);
                }
                // Data poll for action
                deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
            }
        });
    }

    /**
     * Class and interface to send changed selections to the device
     */
    class CheckBoxControlAction implements DataPollEntry.DataPollEntryHandler {

        CmdStruct cmd = new CmdStruct();
        private CheckBoxControl checkBoxControl;
        protected AtomicReference<String> requestedValue = new AtomicReference<>();

        public CheckBoxControlAction(CheckBoxControl checkBoxControl) {
            this.checkBoxControl = checkBoxControl;
        }

        @Override
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {
            // The command is built from the value read at send time, so if several changes are
            // queued the newest value is the one sent.
            cmd.command = deviceConnection.makeDeviceCmdString(requestedValue.get());
            cmd.response.clear();

            deviceCommandInterface.executeCommand(cmd);

            // Assumes the device gave at least one response line; an empty response would fail on
            // get(0).
            String msg = "Cmd: " + cmd.command + ", Res: " + cmd.response.get(0);
            String methodName = "CheckBoxControlAction.executePoll()";
            DebugUtil.devDebugMsgln("CheckBoxControlAction.executePoll(); Cmd: " + cmd.command + ", Res: " + cmd.response.get(0));
            LOGGER.debug(msg);
        }

        @Override
        public void executeGUIUpdate() {
            // NO OP as no post action.
        }

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            // NO OP as no complete property captured,
            return null;
        }
    }


}
