package application.chartWindow.tabPanes.controls;

import commands.CmdStruct;

import application.chartWindow.tabPanes.validators.TextFieldValidator;

import com.elsano.qc.utils.ScalableUnits;
import com.elsano.qc.utils.Utilities;

import deviceUI.DeviceConnection;

import deviceControl.DataPollEntry;
import deviceControl.DeviceCommandInterface;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.Spinner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.VirtualDevice;
import device.virtualDevice.VirtualDeviceStateChange;

import utils.DebugUtil;
import utils.javafx.AlphaNumericTextFormatter;

/**
 * The {@link SpinnerControl} class implementation
 */
public class SpinnerControl extends DeviceControl implements VirtualDeviceStateChange
{
	private static final Logger LOGGER = LoggerFactory.getLogger(SpinnerControl.class);
	protected final DeviceConnection deviceConnection;
	protected Spinner<Integer> spinner;
	protected int minValue;
	protected int maxValue;
	protected int initialValue;
	protected boolean isEditable;
	protected TextFieldValidator textfieldValidator;
	protected String pollCommand;
	protected String actionCommand;
	private SpinnerControlAction action;
	private DataPollEntry actionHandler;

	/**
	 * Create the Spinner
	 *
	 * @param virtualDevice       The virtualDevice instance being used
	 * @param spinner             The instance of the spinner to use, must not be null
	 * @param minValue            The minimum value for the spinner
	 * @param maxValue            The maximum value for the spinner
	 * @param initialValue        The initial value for the spinner
	 * @param isEditable          Set to true if it's editable
	 * @param textfieldValidator  The Text field validator implementation
	 * @param pollCommand         The poll command string
	 * @param actionCommand       The action command string
	 * @param isPollEnabled       If set, the device will be polled for changes
	 * @param isActionEnabled     If set, when the user changes the value, the associated change command will be sent to
	 *                            the device
	 */
	public SpinnerControl(final VirtualDevice virtualDevice, Spinner<Integer> spinner, int minValue, int maxValue,
	                      int initialValue, boolean isEditable, final TextFieldValidator textfieldValidator,
	                        final String pollCommand, final String actionCommand, boolean isPollEnabled,
	                        boolean isActionEnabled)
	{
		// virtualDevice must not be null; its connection is read at once.
		super(virtualDevice);
		this.deviceConnection = virtualDevice.getDeviceConnection();
		this.spinner = spinner;
		// Set before the listeners exist in init(), so the initial value sends no device command.
		this.spinner.getValueFactory().setValue(initialValue);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.initialValue = initialValue;
		this.isEditable = isEditable;
		this.textfieldValidator = textfieldValidator;
		this.pollCommand = pollCommand;
		this.actionCommand = actionCommand;
		this.isPollEnabled = isPollEnabled;
		this.isActionEnabled = isActionEnabled;

		// Add Poll handler
		if(virtualDevice.isDeviceResponding())
			init();
	}

	/**
	 * Initializes the action and registers the property change handlers
	 */
	protected void init()
	{
		// Create and register the poll handler
		final SpinnerControlPoll poll = new SpinnerControlPoll();
		// Only the poll handler is linked to the device data poll; the action and GUI handlers get
		// no poll.
		final DataPollEntry pollHandler = new DataPollEntry(poll, false, deviceConnection.getDeviceDataPoll());

		// Create the action handler
		action = new SpinnerControlAction(this);
		actionHandler = new DataPollEntry(action, false, null);

		// Create the GUI handler
		final DataPollEntry guiUpdateHandler = new DataPollEntry(poll, false, null);

		// Register the poll handler with the associated DeviceDataPoll instance
		deviceConnection.getDeviceDataPoll().addAsDataPoll(pollHandler);

		// Add the change handler
		spinner.valueProperty().addListener((observable, oldValue, newValue) ->
		{
			// Checked at change time, so setValueNoAction can suppress the command while updating
			// the display.
			if(!isActionEnabled)
				return;
			int value = newValue;
			// The value is stored before queueing, so several quick changes leave only the latest
			// value to be sent.
			action.requestedValue.set(value);
			deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
		});

		if(isEditable)
		{
			if(!spinner.isEditable())
				spinner.setEditable(true);

			// Handle focus loss
			spinner.focusedProperty().addListener((observable, oldValue, newValue) ->
			{
				if(!newValue)
					spinner.increment(0); // Commit changes when focus is lost
			});
		}

		// Add the alphanumeric text formatter
		spinner.getEditor().setTextFormatter(new AlphaNumericTextFormatter());

		// Register this class to be notified of property changes
		virtualDevice.getVirtualDeviceState().addListener(this);
	}

	/**
	 * Sets the new value while triggering the value change handler
	 *
	 * @param newValue - The new value
	 */
	public void setValue(int newValue)
	{
		int currentValue = spinner.getValueFactory().getValue();
		// Equal values are skipped, so no change event fires and no command is resent.
		if(newValue != currentValue)
		{
			spinner.getValueFactory().setValue(newValue);
		}
	}

	/**
	 * Sets the new value without triggering the change handler
	 *
	 * @param newValue - The new value
	 */
	public void setValueNoAction(int newValue)
	{
		// isActionEnabled is restored afterwards to the value it had before the call.
		boolean wasActionEnabled = isActionEnabled;
		isActionEnabled = false;
		setValue(newValue);
		isActionEnabled = wasActionEnabled;
	}

	/**
	 * Handles changes to the DeviceState
	 *
	 * @param sender - The sender
	 * @param key    - The key corresponding to the DeviceState that has changed
	 * @param value  - The new value
	 */
	@Override
	public void stateChange(Object sender, String key, String value)
	{
		// Skips the control's own state updates, which the action handler issues after sending a
		// command.
		if(this == sender) // Only handle events not from ourselves
			return;
		// Only state keyed by this control's poll command is applied, compared ignoring case.
		if(!key.equalsIgnoreCase(pollCommand))
			return;
		// Non-integer state values are ignored.
		Integer i = Utilities.toInteger(value);
		if(i == null)
			return;
		setValueNoAction(i);
	}

	/**
	 * Process for polling the selected data value
	 */
	class SpinnerControlPoll implements DataPollEntry.DataPollEntryHandler
	{
		private final CmdStruct cmd = new CmdStruct();
		private final IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();
		boolean lastCmdOkay = false;
		private int currentValue;

		/**
		 * Executes the poll command
		 *
		 * @param deviceCommandInterface The instance of the command interface to use for communication
		 */
		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface)
		{
			if(isPollEnabled == false)
				return;

			// Runs with the device command interface passed in by the poller; the result is
			// applied later in executeGUIUpdate.
			cmd.command = deviceConnection.makeDeviceCmdString(pollCommand);
			cmd.response.clear();

			deviceCommandInterface.executeCommand(cmd);
			// Stays false on a failed response, so the GUI update keeps the previous display
			// value.
			lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd);
			if(lastCmdOkay)
			{
				String response = cmd.response.getFirst();
				response = ScalableUnits.removeUnits(response);
				try
				{
					currentValue = Integer.parseInt(response);
				}
				catch(NumberFormatException exception)
				{
					// A successful response with a non-numeric value shows 0.
					currentValue = 0;
				}
			}
		}

		/**
		 * Handles GUI update if enabled and required
		 */
		@Override
		public void executeGUIUpdate()
		{
			if(lastCmdOkay)
				setValueNoAction(currentValue);

			// Completion is signalled even when nothing was updated.
			guiUpdateComplete(guiUpdateCompleteProperty);
		}

		@Override
		public IntegerProperty getGUIUpdateCompleteProperty()
		{
			return guiUpdateCompleteProperty;
		}
	}

	/**
	 * Class to action the user requested value by sending it on the selected command
	 */
	class SpinnerControlAction implements DataPollEntry.DataPollEntryHandler
	{
		private final CmdStruct cmd = new CmdStruct();
		protected AtomicInteger requestedValue = new AtomicInteger();
		private final SpinnerControl spinnerControl;

		public SpinnerControlAction(final SpinnerControl spinnerControl)
		{
			this.spinnerControl = spinnerControl;
		}

		/**
		 * Action the requested command
		 *
		 * @param deviceCommandInterface The instance of the command interface to use for communication
		 */
		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface)
		{
			if(!isActionEnabled)
				return;

			// Sends the latest requested value, for example "<actionCommand> 12".
			cmd.command = deviceConnection.makeDeviceCmdString(actionCommand + " " + requestedValue.get());
			cmd.response.clear();
			deviceCommandInterface.executeCommand(cmd);
			if(cmd.response.isEmpty() == false)
			{
				String msg = "Cmd: " + cmd.command + ", Res: " + cmd.response.getFirst();
				DebugUtil.devDebugMsgln(msg);
				LOGGER.debug(msg);
			}
			// Records the sent value as the poll command's state with this control as sender, so
			// stateChange here ignores it while other listeners update.
			virtualDevice.getVirtualDeviceState().setDeviceStateProperty(spinnerControl, pollCommand,
					Integer.toString(requestedValue.get()));
		}

		@Override
		public void executeGUIUpdate()
		{
			// Nothing to do
		}

		@Override
		public IntegerProperty getGUIUpdateCompleteProperty()
		{
			// Returns null since the action has no GUI update to signal.
			return null; // No guiUpdateCompleteProperty
		}
	}
}
