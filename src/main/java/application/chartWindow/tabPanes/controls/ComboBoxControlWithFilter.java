/*
 * Keeps an editable JavaFX ComboBox in step with one device setting, reading it with a poll
 * command and writing it with an action command. Each command passes through a reflective filter
 * method on methodObject. The poll, action and response entries are built only if the device
 * responds at construction; the poll repeats, while the response entry reuses the same poll object
 * for a one-off read. When enableListeners is true, a write can be triggered by choosing a listed
 * item, pressing Enter, or the editor losing focus. The selectedItemPropertySet flag links these
 * so a value already queued by selection or Enter is not sent again on the next blur.
 */
package application.chartWindow.tabPanes.controls;

import commands.CmdStruct;

import deviceUI.DeviceConnection;

import deviceControl.DataPollEntry;
import deviceControl.DeviceCommandInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.VirtualDevice;

import utils.DebugUtil;

public class ComboBoxControlWithFilter extends DeviceControl {

    /* get logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(ComboBoxControlWithFilter.class);

    protected final DeviceConnection deviceConnection;

    private final ComboBox<String> comboBox;
    
    /**
     * When false no UI listeners are attached, so writes to the device happen only through
     * forceUpdate.
     */
    private final boolean enableListeners;

    /**
     * Caller's list used to decide whether a selection is a known item; it is kept apart from
     * comboBox.getItems(), which the poll may add to.
     */
    private final ArrayList<String> comboBoxItems;

    private final String pollCommand;

    private final String actionCommand;

    private final boolean populateIfInitiallyEmpty;

    private final Object methodObject;

    /**
     * Invoked reflectively on methodObject with the device's reply line; its result is cast to
     * String and matched against the items ignoring case.
     */
    private final Method pollFilterMethod;

    /**
     * Invoked with the requested text; a null result cancels the write, otherwise it follows
     * actionCommand and a space in the command.
     */
    private final Method actionFilterMethod;

    private final boolean updateUI;

    /**
     * Set when a write was just queued by selection or Enter; it is read and cleared only by the
     * focus-lost listener.
     */
    private boolean selectedItemPropertySet = false;

    private ComboBoxControlAction action;

    private DataPollEntry actionHandler;

    private DataPollEntry responseHandler;

    public ComboBoxControlWithFilter(final VirtualDevice virtualDevice, final ComboBox<String> comboBox, final String initialSelection,
            final ArrayList<String> comboBoxItems, final String pollCommand, final String actionCommand,
            final boolean populateIfInitiallyEmpty, final Object methodObject, final Method pollFilterMethod, final Method actionFilterMethod,
            final boolean updateUI, final boolean enableListeners) {
        
        super(virtualDevice);

        deviceConnection = virtualDevice.getDeviceConnection();
        
        this.comboBox = comboBox;
        this.enableListeners = enableListeners;
        this.comboBox.setValue(initialSelection);

        this.comboBoxItems = comboBoxItems;
        this.pollCommand = pollCommand;
        this.actionCommand = actionCommand;
        this.populateIfInitiallyEmpty = populateIfInitiallyEmpty;
        this.methodObject = methodObject;
        this.pollFilterMethod = pollFilterMethod;
        this.actionFilterMethod = actionFilterMethod;
        this.updateUI = updateUI;
        if(virtualDevice.isDeviceResponding()) {
        	init();
        }
        
    }

    private void init() {
        ComboBoxControlPoll poll = new ComboBoxControlPoll();
        // Kept local: only the data poll holds this entry, while the class keeps just the action
        // and response entries.
        DataPollEntry pollHandler = new DataPollEntry(poll, false, deviceConnection.getDeviceDataPoll());

        action = new ComboBoxControlAction(this);
        actionHandler = new DataPollEntry(action, false, null);

        // Shares the poll object with pollHandler, so a queued response runs the same read command
        // and the same UI update.
        responseHandler = new DataPollEntry(poll, false, null);

        deviceConnection.getDeviceDataPoll().addAsDataPoll(pollHandler);

        if(enableListeners) {
	        
	        comboBox.getSelectionModel().selectedItemProperty().addListener((observableValue, oldSelection, newSelection) -> {
	
	            if (newSelection == null) {
	                return;
	            }
	            
	            // get current selected item
	            String selectedItem = comboBox.getSelectionModel().getSelectedItem();
	
	            // check if comboBox list contains selected item
	            if (comboBoxItems.contains(selectedItem)) {
	                // Values that are not in comboBoxItems are not sent from here; the Enter and
	                // focus-lost handlers send typed text instead.
	                selectedItemPropertySet = true;
	
	                action.requestedValue.set(newSelection);
	                deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
	            }
	        });
	
	        comboBox.getEditor().focusedProperty().addListener((observable, wasFocused, isNowFocused) -> {
	            // isNowFocused is false when the editor has just lost focus.
	            if (!isNowFocused) {
	                // do not update when selectedItemProperty was set earlier
	                if (selectedItemPropertySet) {
	                    // The flag is only cleared by a focus loss. The blur is skipped only when
	                    // the text is still the value already queued.
	                    selectedItemPropertySet = false;
	                    // For example, picking "Auto" queues "Auto"; when the editor then loses
	                    // focus still showing "Auto", nothing is queued a second time.
	                    if (Objects.equals(comboBox.getEditor().getText(), action.requestedValue.get())) {
	                        return;
	                    }
	                }
	
	                // Any other blur sends the editor text as typed, even when it matches no item.
	                action.requestedValue.set(comboBox.getEditor().getText());
	
	                deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
	            }
	        });
	
	        comboBox.setOnKeyReleased(event -> {
	
	            if (event.getCode() == KeyCode.ENTER) {
	
	                // Setting the flag lets the blur that often follows Enter skip a duplicate
	                // write when the text has not changed.
	                selectedItemPropertySet = true;
	                action.requestedValue.set(comboBox.getEditor().getText());
	
	                deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
	            }
	        });
        }

        initialiseSelection();
    }

    private void initialiseSelection() {
        deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(responseHandler);
    }

    public void forceUpdate() {
        if (action == null) {
            return;
        }
		// Uses the combo box value, not the editor text, so uncommitted typing is not sent.
		action.requestedValue.set(comboBox.getValue());
        deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
        deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(responseHandler);
    }

    class ComboBoxControlPoll implements DataPollEntry.DataPollEntryHandler {

        CmdStruct cmd = new CmdStruct();

        IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();

        boolean lastCmdOkay = false;

        private String currentSelection;

        @Override
        public void executePoll(final DeviceCommandInterface deviceCommandInterface) {

            cmd.command = deviceConnection.makeDeviceCmdString(pollCommand);
            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);

            // On success the first response line is kept; on failure the old value stays, but
            // lastCmdOkay is false and blocks the GUI update.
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
                        // The filter receives the raw reply line and returns the text to look for
                        // among the items.
                        retObj = pollFilterMethod.invoke(methodObject, arglist);
                    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                        e.printStackTrace();
                    }

                    String filteredCurrentSelection = (String) retObj;

                    // compare selection to available combo box values
                    String selectionLowercase = filteredCurrentSelection.toLowerCase();

                    ObservableList<String> values = comboBox.getItems();

                    // populate empty comboBox if needed
                    if (values.isEmpty() && populateIfInitiallyEmpty) {
                        // Adds the unfiltered reply, and only when the item list is empty;
                        // comboBoxItems is not updated, so the selection listener does not count
                        // this item as known.
                        comboBox.getItems().add(currentSelection);
                        comboBox.setValue(currentSelection);
                    } else {
                        String selection = null;

                        // Case-insensitive match: a filtered value "auto" selects an item "AUTO";
                        // with no match, selection stays null and the value is cleared.
                        for (String value : values) {
                            String valueLowercase = value.toLowerCase();
                            if (valueLowercase.equals(selectionLowercase)) {
                                selection = value;
                                break;
                            }
                        }
                        comboBox.setValue(selection);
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

    class ComboBoxControlAction implements DataPollEntry.DataPollEntryHandler {

        CmdStruct cmd = new CmdStruct();

        private final ComboBoxControlWithFilter comboBoxControlWithFilter;

        /**
         * Carries the latest requested value from the UI side to the poll side; a newer value set
         * before the action runs replaces the older one.
         */
        protected AtomicReference<String> requestedValue = new AtomicReference<>();

        public ComboBoxControlAction(final ComboBoxControlWithFilter comboBoxControlWithFilter) {
            this.comboBoxControlWithFilter = comboBoxControlWithFilter;
        }

        @Override
        public void executePoll(final DeviceCommandInterface deviceCommandInterface) {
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
            
            // A null filter result, including the null left when the reflective call throws, sends
            // nothing to the device.
            if (filteredValue == null) return;

            // For example, actionCommand "RATE" and a filtered value "10" give "RATE 10" before
            // makeDeviceCmdString builds the device string.
            cmd.command = deviceConnection.makeDeviceCmdString(actionCommand + " " + filteredValue);

            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);
            
            // The reply is only logged and never checked; an empty reply skips the log.
            if(cmd.response == null || cmd.response.isEmpty()) return;

            String msg = "Cmd: " + cmd.command + ", Res: " + cmd.response.get(0);
            DebugUtil.devDebugMsgln(msg);
            LOGGER.debug(msg);
        }

        @Override
        public void executeGUIUpdate() {
        }

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return null;
        }
    }

	public ComboBox<String> getComboBox() {
		return comboBox;
	}

}
