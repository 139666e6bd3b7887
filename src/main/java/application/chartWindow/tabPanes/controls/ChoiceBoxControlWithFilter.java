/*
 * Keeps a JavaFX ChoiceBox in step with one device setting, reading it with a poll command and
 * writing it with an action command. If the device responds at construction, a poll entry is
 * registered for repeated polling. A second entry wrapping the same poll object is queued once as
 * an interactive response, so the box is filled from the device straight away. Each user selection
 * stores the choice in the action's requestedValue and queues the action entry as interactive. Two
 * reflective filter methods on methodObject translate between device text and box text, one for
 * each direction.
 */
package application.chartWindow.tabPanes.controls;

import commands.CmdStruct;

import deviceUI.DeviceConnection;

import deviceControl.DataPollEntry;
import deviceControl.DeviceCommandInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.ChoiceBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.VirtualDevice;

import utils.DebugUtil;

public class ChoiceBoxControlWithFilter extends DeviceControl {

    /* get logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(ChoiceBoxControlWithFilter.class);

    protected final DeviceConnection deviceConnection;

    /**
     * Box shown to the user; its items are expected to be supplied by the caller, except when
     * populateIfInitiallyEmpty lets the first successful poll add the device value.
     */
    private ChoiceBox<String> choiceBox;

    private String pollCommand;

    private String actionCommand;

    private boolean populateIfInitiallyEmpty;

    private Object methodObject;

    /**
     * Invoked reflectively on methodObject with one String, the device's reply line, and its
     * result is cast to String and matched against the box items ignoring case.
     */
    private Method pollFilterMethod;

    /**
     * Invoked the same way with the requested selection; its String result is appended after
     * actionCommand and a space to form the write command.
     */
    private Method actionFilterMethod;

    /**
     * When false, polls still run and completion is still signalled, but the box is never changed
     * from device data.
     */
    private boolean updateUI;

    private ChoiceBoxControlPoll poll;

    private DataPollEntry pollHandler;

    private ChoiceBoxControlAction action;

    private DataPollEntry actionHandler;

    private DataPollEntry responseHandler;

    public ChoiceBoxControlWithFilter(final VirtualDevice virtualDevice, final ChoiceBox<String> choiceBox, final String initialSelection,
            final String pollCommand, final String actionCommand, final boolean populateIfInitiallyEmpty,
            final Object methodObject, final Method pollFilterMethod, final Method actionFilterMethod,
            final boolean updateUI) {
        
        super(virtualDevice);

        deviceConnection = virtualDevice.getDeviceConnection();
        
        this.choiceBox = choiceBox;
        this.choiceBox.setValue(initialSelection);

        this.pollCommand = pollCommand;
        this.actionCommand = actionCommand;
        this.populateIfInitiallyEmpty = populateIfInitiallyEmpty;
        this.methodObject = methodObject;
        this.pollFilterMethod = pollFilterMethod;
        this.actionFilterMethod = actionFilterMethod;
        this.updateUI = updateUI;
        // Nothing is registered with the device poll unless the device responds at construction,
        // so action and the handlers stay null and forceUpdate does nothing.
        if(virtualDevice.isDeviceResponding()) {
        	init();
        }
    }

    private void init() {
        poll = new ChoiceBoxControlPoll();
        // Only this entry is given the device data poll; the action and response entries are
        // created with null for that argument.
        pollHandler = new DataPollEntry(poll, false, deviceConnection.getDeviceDataPoll());

        action = new ChoiceBoxControlAction(this);
        actionHandler = new DataPollEntry(action, false, null);
        
        // Wraps the same poll object as pollHandler, so the command, last result and GUI update
        // are shared; it is queued as an interactive response rather than as a repeating poll.
        responseHandler = new DataPollEntry(poll, false, null);

        deviceConnection.getDeviceDataPoll().addAsDataPoll(pollHandler);

        choiceBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            public void changed(ObservableValue<? extends String> observableValue, final String oldSelection, final String newSelection) {
                // Null arrives when the selection is cleared, including when a poll finds no
                // matching item and sets the value to null, so nothing is sent then.
                if (newSelection == null) {
                    return;
                }

                action.requestedValue.set(newSelection);

                // The write is only queued here; the action reads requestedValue when it executes,
                // so a later selection made before then replaces the earlier one.
                deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
            }
        });

        initialiseSelection();
    }

    private void initialiseSelection() {
        deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(responseHandler);
    }

    public void forceUpdate() {
        if (action == null) {
            return;
        }
    	// Resends whatever the box now shows, then queues a fresh read so the box reflects the
    	// device's reply.
    	action.requestedValue.set(choiceBox.getValue());
        deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);        
        deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(responseHandler);
    }

    class ChoiceBoxControlPoll implements DataPollEntry.DataPollEntryHandler {

        CmdStruct cmd = new CmdStruct();
        
        IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();

        boolean lastCmdOkay = false;

        private String currentSelection;

        @Override
        public void executePoll(final DeviceCommandInterface deviceCommandInterface) {
            cmd.command = deviceConnection.makeDeviceCmdString(pollCommand);
            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);

            // On success the first response line is kept as the device's current value; on failure
            // the old value stays, but lastCmdOkay is false and blocks the GUI update.
            lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd);

            if (lastCmdOkay) {
                currentSelection = cmd.response.get(0);
            }
        }

        @Override
        public void executeGUIUpdate() {
            if (lastCmdOkay) {
                if (updateUI) {
                    Object[] arglist = new Object[1];
                    arglist[0] = currentSelection;
                    Object retObj = null;

                    try {
                        retObj = pollFilterMethod.invoke(methodObject, arglist);
                    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                        e.printStackTrace();
                    }

                    String filteredCurrentSelection = (String) retObj;

                    // compare selection to available choice box values
                    String selectionLowercase = filteredCurrentSelection.toLowerCase();

                    ObservableList<String> values = choiceBox.getItems();

                    // populate empty choiceBox if needed
                    if (values.isEmpty() && populateIfInitiallyEmpty) {
                        // This branch adds the raw reply, not the filtered one, and only when the
                        // box has no items at all.
                        choiceBox.getItems().add(currentSelection);
                        choiceBox.setValue(currentSelection);
                    } else {
                        String selection = null;

                        // Case-insensitive match: a filtered value "high" selects an item "HIGH";
                        // if no item matches, selection stays null and the box is cleared.
                        for (String value : values) {
                            String valueLowercase = value.toLowerCase();
                            if (valueLowercase.equals(selectionLowercase)) {
                                selection = value;
                                break;
                            }
                        }
                        choiceBox.setValue(selection);
                    }
                }
            }
            // Signalled on every call, whether or not the command succeeded or the UI was changed.
            guiUpdateComplete(guiUpdateCompleteProperty);
        }

		@Override
		public IntegerProperty getGUIUpdateCompleteProperty() {
			return guiUpdateCompleteProperty;
		}
        
    }

    class ChoiceBoxControlAction implements DataPollEntry.DataPollEntryHandler {

        CmdStruct cmd = new CmdStruct();

        private ChoiceBoxControlWithFilter choiceBoxControlWithFilter;

        /**
         * Carries the latest requested value from the UI side, which sets it, to the poll side,
         * which reads it when the action runs.
         */
        protected AtomicReference<String> requestedValue = new AtomicReference<>();

        public ChoiceBoxControlAction(ChoiceBoxControlWithFilter choiceBoxControlWithFilter) {
            this.choiceBoxControlWithFilter = choiceBoxControlWithFilter;
        }

        @Override
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {
            // When isActionEnabled is false the queued write is dropped without sending anything.
            if (!isActionEnabled) {
                return;
            }

            Object[] arglist = new Object[1];
            arglist[0] = requestedValue.get();
            Object retObj = null;

            try {
                retObj = actionFilterMethod.invoke(methodObject, arglist);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e1) {
                e1.printStackTrace();
            }

            String filteredValue = (String) retObj;

            // For example, actionCommand "MODE" and a filtered value "2" give "MODE 2" before
            // makeDeviceCmdString builds the device string.
            cmd.command = deviceConnection.makeDeviceCmdString(actionCommand + " " + filteredValue);

            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);

            // The reply is only logged and is never checked or shown; an empty reply skips the
            // log.
            if(cmd.response == null || cmd.response.isEmpty()) return;

            String msg = "Cmd: " + cmd.command + ", Res: " + cmd.response.get(0);
            DebugUtil.devDebugMsgln(msg);
            LOGGER.debug(msg);
        }

        /**
         * Empty because a write changes nothing on screen; the completion property below is null
         * for the same reason.
         */
        @Override
        public void executeGUIUpdate() {
        }

		@Override
		public IntegerProperty getGUIUpdateCompleteProperty() {
			return null;
		}
    }

	public ChoiceBox<String> getChoiceBox() {
		return choiceBox;
	}

}
