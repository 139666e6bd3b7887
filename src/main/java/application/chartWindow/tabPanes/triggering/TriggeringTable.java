/*
 * Builds an editable trigger-threshold table for a virtual device and connects each cell to a
 * command object that turns a row's values into device poll or action strings. initialise creates
 * the cells and their commands, builds the TableViewControl from them, gives that control to the
 * commands, fills rows through the subclass's addTableRows, and then gives the control to the
 * cells. Subclasses supply the rows and the actual command text through the abstract build
 * methods, which the inner command classes call with the fields of the row at the requested index.
 * Listeners on the device's state poller clear or redraw the rows as fixture and connection state
 * change. The row entry classes hold one JavaFX property per column and map column indexes onto
 * them in setValue.
 */
package application.chartWindow.tabPanes.triggering;

import application.ChartWindowController;
import application.Globals;
import application.chartWindow.tabPanes.controls.tableview.ActionCommand;
import application.chartWindow.tabPanes.controls.tableview.CheckBoxTableControlCell;
import application.chartWindow.tabPanes.controls.tableview.CheckboxTableRowEntry;
import application.chartWindow.tabPanes.controls.tableview.ChoiceBoxTableControlCell;
import application.chartWindow.tabPanes.controls.tableview.PollActionCommand;
import application.chartWindow.tabPanes.controls.tableview.TableControlCell;
import application.chartWindow.tabPanes.controls.tableview.TableRowEntry;
import application.chartWindow.tabPanes.controls.tableview.TableViewControl;
import application.chartWindow.tabPanes.controls.tableview.TextFieldTableControlCell;
import application.chartWindow.tabPanes.validators.TextFieldValidator;

import com.elsano.qc.utils.UnitConverter;

import fixtures.FixtureProperties;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import device.virtualDevice.DeviceProperties;
import device.virtualDevice.VirtualDevice;

import utils.listeners.QChangeListener;

/**
 * Subclasses implement addTableRows and the build methods. addTableRows first runs from inside
 * this constructor, so subclass instance fields are still at their default values during that
 * first call.
 */
public abstract class TriggeringTable {

	protected TriggeringTabPane triggeringTabPane;
	protected TableViewControl tableViewControl;
	protected TextFieldValidator levelTextFieldValidator;
	/**
	 * Stays null when the three-argument constructor is used.
	 */
	protected String outputMode = null;
	protected VirtualDevice virtualDevice;

	/**
	 * includeDecimal is passed through initialise to the TableViewControl constructor.
	 */
	public TriggeringTable(VirtualDevice virtualDevice, TextFieldValidator levelTextFieldValidator, boolean includeDecimal) {

		this.virtualDevice = virtualDevice;
		this.levelTextFieldValidator = levelTextFieldValidator;

		initialise(includeDecimal);

		// Add listeners if device is valid.
		ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
		// The check goes through the global chart window's device, not the virtualDevice argument.
		// When that device is not responding, the table is still built, but no fixture or
		// device-property listeners are added here.
		if (!chartWindowController.getVirtualDevice().isDeviceResponding()) {
			return;
		}

		addListeners();

	}

	/**
	 * Same sequence as the other constructor, except that outputMode is stored before initialise
	 * so that addTableRows can read it.
	 */
	public TriggeringTable(VirtualDevice virtualDevice, TextFieldValidator levelTextFieldValidator, boolean includeDecimal,
			String outputMode) {

		this.virtualDevice = virtualDevice;
		this.levelTextFieldValidator = levelTextFieldValidator;
		this.outputMode = outputMode;

		initialise(includeDecimal);

		// Add listeners if device is valid.
		ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
		if (!chartWindowController.getVirtualDevice().isDeviceResponding()) {
			return;
		}

		addListeners();

	}

	/**
	 * The column names, cell types, editable flags and checkbox callbacks are parallel lists:
	 * index n in each describes column n, so all four must keep the same length and order.
	 */
	protected void initialise(boolean includeDecimal) {

		// The Channel and Unit columns use commands that return empty strings, so editing those
		// cells produces no device command text.
		DoNothingPollActionCommand channelPollActionCommand = new DoNothingPollActionCommand();
		LevelPollActionCommand levelPollActionCommand = new LevelPollActionCommand();
		DoNothingPollActionCommand unitActionCommand = new DoNothingPollActionCommand();
		OnActionCommand onActionCommand = new OnActionCommand();

		// Create column names.
		List<String> columnNames = new ArrayList<String>();
		columnNames.add("Channel");
		columnNames.add("Level");
		columnNames.add("Unit");
		columnNames.add("On");

		// Create the table control cell types.
		List<TableControlCell<TableRowEntry, ?>> cellTypes = new ArrayList<TableControlCell<TableRowEntry, ?>>();
		TableControlCell<TableRowEntry, String> cellType0 = new TextFieldTableControlCell<TableRowEntry>(virtualDevice,
				channelPollActionCommand, false, false, null);
		// Only the Level cell gets the level validator; the Channel cell is given null in that
		// position.
		TableControlCell<TableRowEntry, String> cellType1 = new TextFieldTableControlCell<TableRowEntry>(virtualDevice,
				levelPollActionCommand, true, true, levelTextFieldValidator);
		// The Unit choice box offers mV, mA and mW and starts at mV.
		TableControlCell<TableRowEntry, String> cellType2 = new ChoiceBoxTableControlCell<TableRowEntry>(virtualDevice,
				unitActionCommand, false, false, FXCollections.observableArrayList("mV", "mA", "mW"), "mV");

		// Create a checkbox column. These require a cell type and a callback (see below).
		CheckBoxTableControlCell<TableRowEntry> checkboxCell = new CheckBoxTableControlCell<TableRowEntry>(virtualDevice, onActionCommand,
				true);
		// checkboxCell keeps its concrete type so that its value callback can be taken below.
		TableControlCell<TableRowEntry, Boolean> cellType3 = checkboxCell;

		cellTypes.add(cellType0);
		cellTypes.add(cellType1);
		cellTypes.add(cellType2);
		cellTypes.add(cellType3);

		// Set editable or not.
		List<Boolean> editableColumns = new ArrayList<Boolean>();
		// Only Level (index 1) and On (index 3) are editable.
		editableColumns.add(false);
		editableColumns.add(true);
		editableColumns.add(false);
		editableColumns.add(true);

		// Create a checkbox callback (needs to be hard coded by column).
		List<Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>>> checkboxValueFactoryCallbacks = new ArrayList<Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>>>();
		// There is one slot per column, and only column 3 (On) gets a value factory callback; the
		// other three are null because they are not checkbox columns.
		checkboxValueFactoryCallbacks.add(null);
		checkboxValueFactoryCallbacks.add(null);
		checkboxValueFactoryCallbacks.add(null);
		Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>> callback = checkboxCell.getCallback();
		checkboxValueFactoryCallbacks.add(callback);

		// Create the table.
		boolean editableTable = true;
		// editableTable is true, so editing is enabled for the table as a whole, and the
		// per-column flags above narrow it to Level and On.
		tableViewControl = new TableViewControl(virtualDevice, columnNames, cellTypes, editableColumns, checkboxValueFactoryCallbacks,
				editableTable, includeDecimal);

		// Give any PollActionCommands the tableViewControl.
		// Now we can do the level poll command.
		levelPollActionCommand.setTableViewControl(tableViewControl);
		// The commands can only be handed the control once it exists; before that their methods
		// return null. After this step addTableRows fills the table, and only then do the four
		// cells receive the control.
		onActionCommand.setTableViewControl(tableViewControl);

		// Add the table rows (triggering detail class specific in sub class).
		addTableRows();

		// Give each table cell the table control.
		cellType0.setTableViewControl(tableViewControl);
		cellType1.setTableViewControl(tableViewControl);
		cellType2.setTableViewControl(tableViewControl);
		cellType3.setTableViewControl(tableViewControl);

	}

	/**
	 * Fixture changed handler.
	 *
	 * <ul>
	 * <li>If fixture not valid, clear table.
	 * <li>Otherwise, redraw the table rows.
	 * </ul>
	 */
	private class FixtureChangeHandler implements QChangeListener<FixtureProperties> {

		/**
		 * A valid fixture connection calls addTableRows whether or not rows already exist. What
		 * happens to any current rows therefore depends on the subclass's addTableRows.
		 */
		@Override
		public void changedSimple(FixtureProperties fixProps) {

			if (!fixProps.isValidConnection()) {
				// Clear the table.
				tableViewControl.clearTable();
			} else {
				// Redraw the table.
				addTableRows();
			}

		}

	}

	/**
	 * Checks whether the table is empty before acting, so repeated valid-connection events draw
	 * the rows only once, and repeated invalid ones do not clear an already empty table.
	 */
	private class DevicePropertiesHandler implements QChangeListener<DeviceProperties> {

		/**
		 * Device properties changed handler.
		 *
		 * <ul>
		 * <li>If the connection is not valid, clear the table if it has rows.
		 * <li>If the connection is valid and the table is empty, draw the table rows.
		 * </ul>
		 */
		@Override
		public void changedSimple(DeviceProperties devProps) {

			if (!devProps.getIsValidConnection()) {
				if (!tableViewControl.isEmpty()) {
					// If there is a table, clear it.
					tableViewControl.clearTable();
				}
			} else {
				if (tableViewControl.isEmpty()) {
					// Draw the table.
					addTableRows();
				}
			}
		}

	}

	/**
	 * Both handlers are registered on the state poller of the virtualDevice passed to the
	 * constructor.
	 */
	private void addListeners() {

		FixtureChangeHandler fixtureChangeHandler = new FixtureChangeHandler();
		virtualDevice.getDeviceStatePoller().addDeviceFixturePropertiesListener(fixtureChangeHandler);
		DevicePropertiesHandler devicePropertiesHandler = new DevicePropertiesHandler();
		virtualDevice.getDeviceStatePoller().addDevicePropertiesListener(devicePropertiesHandler);

	}

	public TableViewControl getTableViewControl() {
		return tableViewControl;
	}

	/**
	 * Called once from initialise and again by both listeners. With the default initialise, the
	 * Level and On commands cast every row to TriggeringThresholdTableRowEntry, so rows added here
	 * must be that type or its PAM subclass; a Digitals row would raise a ClassCastException
	 * there.
	 */
	protected abstract void addTableRows();

	/**
	 * Receives the channel, level and unit of the row being polled by LevelPollActionCommand.
	 */
	protected abstract String level_buildPollCommand(String channel, String level, String unit);

	/**
	 * LevelPollActionCommand always passes isOn as false.
	 */
	protected abstract String level_buildActionCommand(String channel, String level, String unit, boolean isOn);

	/**
	 * Called by PolarityPollActionCommand with the channel and polarity of either a PAM-analog row
	 * or a digital row.
	 */
	protected abstract String polarity_buildPollCommand(String channel, String polarity);

	/**
	 * PolarityPollActionCommand always passes isOn as false.
	 */
	protected abstract String polarity_buildActionCommand(String channel, String polarity, boolean isOn);

	/**
	 * The On commands pass true when the checkbox is selected and false when it is cleared; the
	 * digital variant passes empty strings for level and unit.
	 */
	protected abstract String on_buildActionCommand(String channel, String level, String unit, boolean isOn);

	protected abstract String on_buildPollCommand(String channel, String level);

	public abstract List<TriggerDetail> getEnabledTriggerDetails();

	/**
	 * Do nothing poll action command.
	 */
	protected static final class DoNothingPollActionCommand implements PollActionCommand {

		/**
		 * Both are fixed to the empty string, so every row and column gets the same empty poll and
		 * action command, and both converters return their input unchanged.
		 */
		private final String pollCommand;
		private final String actionCommand;

		/**
		 * Constructor.
		 */
		public DoNothingPollActionCommand() {
			this.pollCommand = "";
			this.actionCommand = "";
		}

		@Override
		public String pollCommand(int rowIndex, int colIndex) {
			return pollCommand;
		}

		@Override
		public String actionCommand(int rowIndex, int colIndex) {
			return actionCommand;
		}

		/**
		 * Keep the same from device value.
		 */
		@Override
		public String fromDeviceConverter(String text) {
			return text;
		}

		/**
		 * Keep the same to device value.
		 */
		@Override
		public String toDeviceConverter(String text) {
			return text;
		}

	}

	/**
	 * Reads the row at rowIndex and ignores colIndex. Each call re-reads the row, so the command
	 * always reflects the current channel, level and unit.
	 */
	protected final class LevelPollActionCommand implements PollActionCommand {

		private TableViewControl tableViewControl;

		public LevelPollActionCommand() {
		}

		public void setTableViewControl(TableViewControl tableViewControl) {
			this.tableViewControl = tableViewControl;
		}

		@Override
		public String pollCommand(int rowIndex, int colIndex) {
			// Returns null until setTableViewControl has been called or while the table has no
			// rows; a rowIndex past the last row still fails at get.
			if ((tableViewControl == null) || (tableViewControl.numberRows() == 0)) {
				return null;
			}
			// The cast requires the row to be a TriggeringThresholdTableRowEntry or its PAM
			// subclass.
			TriggeringThresholdTableRowEntry row = (TriggeringThresholdTableRowEntry) tableViewControl.getItems().get(rowIndex);
			String channel = row.getChannel();
			String level = row.getLevel();
			String unit = row.getUnit();
			return level_buildPollCommand(channel, level, unit);
		}

		@Override
		public String actionCommand(int rowIndex, int colIndex) {
			if ((tableViewControl == null) || (tableViewControl.numberRows() == 0)) {
				return null;
			}
			TriggeringThresholdTableRowEntry row = (TriggeringThresholdTableRowEntry) tableViewControl.getItems().get(rowIndex);
			String channel = row.getChannel();
			String level = row.getLevel();
			String unit = row.getUnit();
			// The command is built with isOn false, regardless of the row's On checkbox.
			return level_buildActionCommand(channel, level, unit, false);
		}

		/**
		 * Unit added to the returned level value is removed. Example from "10.0000 V" to
		 * "10.0000".
		 */
		@Override
		public String fromDeviceConverter(String text) {
			String value = UnitConverter.removeUnits(text);
			return value;
		}

		@Override
		public String toDeviceConverter(String text) {
			return text;
		}

	}

	/**
	 * Dispatches on the row's runtime type, because PAM-analog rows and digital rows share no
	 * class that declares a polarity getter. Both branches pass only channel and polarity to the
	 * builder.
	 */
	protected final class PolarityPollActionCommand implements PollActionCommand {

		private TableViewControl tableViewControl;

		public PolarityPollActionCommand() {
		}

		public void setTableViewControl(TableViewControl tableViewControl) {
			this.tableViewControl = tableViewControl;
		}

		@Override
		public String pollCommand(int rowIndex, int colIndex) {

			if ((tableViewControl == null) || (tableViewControl.numberRows() == 0)) {
				return null;
			}
			String cmd;
			TableRowEntry tableRowEntry = tableViewControl.getItems().get(rowIndex);

			// Neither row class extends the other, so the order of the two instanceof tests does
			// not change the result.
			if (tableRowEntry instanceof TriggeringThresholdTableRowEntry_PAM_Analogs) {

				TriggeringThresholdTableRowEntry_PAM_Analogs row = (TriggeringThresholdTableRowEntry_PAM_Analogs) tableViewControl
						.getItems().get(rowIndex);
				String channel = row.getChannel();
				String polarity = row.getPolarity();
				cmd = polarity_buildPollCommand(channel, polarity);

			} else if (tableRowEntry instanceof TriggeringThresholdTableRowEntry_Digitals) {

				TriggeringThresholdTableRowEntry_Digitals row = (TriggeringThresholdTableRowEntry_Digitals) tableViewControl.getItems()
						.get(rowIndex);
				String channel = row.getChannel();
				String polarity = row.getPolarity();
				cmd = polarity_buildPollCommand(channel, polarity);

			} else {
				// Plain threshold rows, which have no polarity, produce null.
				return null;
			}

			return cmd;

		}

		@Override
		public String actionCommand(int rowIndex, int colIndex) {

			if ((tableViewControl == null) || (tableViewControl.numberRows() == 0)) {
				return null;
			}

			String cmd;
			TableRowEntry tableRowEntry = tableViewControl.getItems().get(rowIndex);

			if (tableRowEntry instanceof TriggeringThresholdTableRowEntry_PAM_Analogs) {

				TriggeringThresholdTableRowEntry_PAM_Analogs row = (TriggeringThresholdTableRowEntry_PAM_Analogs) tableViewControl
						.getItems().get(rowIndex);
				String channel = row.getChannel();
				String polarity = row.getPolarity();
				// Both branches build the action with isOn false.
				cmd = polarity_buildActionCommand(channel, polarity, false);

			} else if (tableRowEntry instanceof TriggeringThresholdTableRowEntry_Digitals) {

				TriggeringThresholdTableRowEntry_Digitals row = (TriggeringThresholdTableRowEntry_Digitals) tableViewControl.getItems()
						.get(rowIndex);
				String channel = row.getChannel();
				String polarity = row.getPolarity();
				cmd = polarity_buildActionCommand(channel, polarity, false);

			} else {
				return null;
			}

			return cmd;

		}

		/**
		 * Keep the same from device value.
		 */
		@Override
		public String fromDeviceConverter(String text) {
			return text;
		}

		@Override
		public String toDeviceConverter(String text) {
			return text;
		}

	}

	/**
	 * Handles the On checkbox: selecting it builds the action with isOn true, and clearing it
	 * builds the action with false, from the row's channel, level and unit in both cases. Both
	 * converters return the text unchanged.
	 */
	protected final class OnActionCommand implements ActionCommand {

		private TableViewControl tableViewControl;

		public OnActionCommand() {
		}

		public void setTableViewControl(TableViewControl tableViewControl) {
			this.tableViewControl = tableViewControl;
		}

		@Override
		public String selectedActionCommand(int rowIndex, int colIndex) {
			if ((tableViewControl == null) || (tableViewControl.numberRows() == 0)) {
				return null;
			}
			TriggeringThresholdTableRowEntry row = (TriggeringThresholdTableRowEntry) tableViewControl.getItems().get(rowIndex);
			String channel = row.getChannel();
			String level = row.getLevel();
			String unit = row.getUnit();
			return on_buildActionCommand(channel, level, unit, true);
		}

		@Override
		public String selectedToDeviceConverter(String text) {
			return text;
		}

		@Override
		public String unselectedActionCommand(int rowIndex, int colIndex) {
			if ((tableViewControl == null) || (tableViewControl.numberRows() == 0)) {
				return null;
			}
			TriggeringThresholdTableRowEntry row = (TriggeringThresholdTableRowEntry) tableViewControl.getItems().get(rowIndex);
			String channel = row.getChannel();
			String level = row.getLevel();
			String unit = row.getUnit();
			return on_buildActionCommand(channel, level, unit, false);
		}

		@Override
		public String unselectedToDeviceConverter(String text) {
			return text;
		}

	}

	/**
	 * Behaves like OnActionCommand but casts to the PAM-analog row type, so it accepts only those
	 * rows. The builder gets channel, level and unit.
	 */
	protected final class OnActionCommand_PAM_Analogs implements ActionCommand {

		private TableViewControl tableViewControl;

		public OnActionCommand_PAM_Analogs() {
		}

		public void setTableViewControl(TableViewControl tableViewControl) {
			this.tableViewControl = tableViewControl;
		}

		@Override
		public String selectedActionCommand(int rowIndex, int colIndex) {
			if ((tableViewControl == null) || (tableViewControl.numberRows() == 0)) {
				return null;
			}
			TriggeringThresholdTableRowEntry_PAM_Analogs row = (TriggeringThresholdTableRowEntry_PAM_Analogs) tableViewControl.getItems()
					.get(rowIndex);
			String channel = row.getChannel();
			String level = row.getLevel();
			String unit = row.getUnit();
			String polarity = row.getPolarity();
			return on_buildActionCommand(channel, level, unit, true);
		}

		@Override
		public String selectedToDeviceConverter(String text) {
			return text;
		}

		@Override
		public String unselectedActionCommand(int rowIndex, int colIndex) {
			if ((tableViewControl == null) || (tableViewControl.numberRows() == 0)) {
				return null;
			}
			TriggeringThresholdTableRowEntry_PAM_Analogs row = (TriggeringThresholdTableRowEntry_PAM_Analogs) tableViewControl.getItems()
					.get(rowIndex);
			String channel = row.getChannel();
			String level = row.getLevel();
			String unit = row.getUnit();
			String polarity = row.getPolarity();
			return on_buildActionCommand(channel, level, unit, false);
		}

		@Override
		public String unselectedToDeviceConverter(String text) {
			return text;
		}

	}

	/**
	 * Handles the On checkbox for digital rows. These rows have no level or unit, so both are
	 * passed to the builder as empty strings.
	 */
	protected final class OnActionCommand_Digitals implements ActionCommand {

		private TableViewControl tableViewControl;

		public OnActionCommand_Digitals() {
		}

		public void setTableViewControl(TableViewControl tableViewControl) {
			this.tableViewControl = tableViewControl;
		}

		@Override
		public String selectedActionCommand(int rowIndex, int colIndex) {

			String level;
			String unit;

			// The guard is the same as in the other commands: it returns null before the control
			// is set or while the table is empty.
			if ((tableViewControl == null) || (tableViewControl.numberRows() == 0)) {
				return null;
			}

			TriggeringThresholdTableRowEntry_Digitals row = (TriggeringThresholdTableRowEntry_Digitals) tableViewControl.getItems()
					.get(rowIndex);
			String channel = row.getChannel();

			String polarity = row.getPolarity();

			level = "";
			unit = "";

			return on_buildActionCommand(channel, level, unit, true);
		}

		@Override
		public String selectedToDeviceConverter(String text) {
			return text;
		}

		@Override
		public String unselectedActionCommand(int rowIndex, int colIndex) {

			String level;
			String unit;

			if ((tableViewControl == null) || (tableViewControl.numberRows() == 0)) {
				return null;
			}

			TriggeringThresholdTableRowEntry_Digitals row = (TriggeringThresholdTableRowEntry_Digitals) tableViewControl.getItems()
					.get(rowIndex);
			String channel = row.getChannel();
			String polarity = row.getPolarity();

			level = "";
			unit = "";

			return on_buildActionCommand(channel, level, unit, false);
		}

		@Override
		public String unselectedToDeviceConverter(String text) {
			return text;
		}

	}

	/**
	 * A triggering detail tuple.
	 *
	 * @param channel
	 * @param level
	 * @param polarity
	 */
	public record TriggerDetail(String channel, String level, String polarity) {
	}

	/**
	 * Inner class to hold the triggering threshold values. This class needs to contain
	 * JavaFX SimpleBooleanProperty, SimpleStringProperty etc.
	 */
	public static class TriggeringThresholdTableRowEntry extends CheckboxTableRowEntry {

		/**
		 * Fixed at construction, with no setter; getRowIndex returns it.
		 */
		protected int rowIndex;
		protected SimpleStringProperty channel;
		protected SimpleStringProperty level;
		protected SimpleStringProperty unit;
		/**
		 * This same property is returned by checkboxProperty, so ticking the On cell and calling
		 * setOn change the same value.
		 */
		protected SimpleBooleanProperty on;

		public TriggeringThresholdTableRowEntry(int rowIndex, String channel, String level, String unit, boolean on) {
			this.rowIndex = rowIndex;
			this.channel = new SimpleStringProperty(channel);
			this.level = new SimpleStringProperty(level);
			this.unit = new SimpleStringProperty(unit);
			this.on = new SimpleBooleanProperty(on);
		}

		public String getChannel() {
			return channel.get();
		}

		public void setChannel(String channel) {
			this.channel.set(channel);
		}

		public String getLevel() {
			return level.get();
		}

		public void setLevel(String level) {
			this.level.set(level);
		}

		public String getUnit() {
			return unit.get();
		}

		public void setUnit(String unit) {
			this.unit.set(unit);
		}

		public boolean getOn() {
			return on.get();
		}

		public void setOn(boolean on) {
			this.on.set(on);
		}

		@Override
		public int getRowIndex() {
			return rowIndex;
		}

		@Override
		public void setValue(int colIndex, Object newValue) {
			// The indexes follow the column order Channel, Level, Unit, On. Any other index is
			// ignored, and newValue must be a String for columns 0 to 2 and a Boolean for column
			// 3, or the cast fails.
			if (colIndex == 0) {
				channel.set((String) newValue);
			} else if (colIndex == 1) {
				level.set((String) newValue);
			} else if (colIndex == 2) {
				unit.set((String) newValue);
			} else if (colIndex == 3) {
				on.set((Boolean) newValue);
			}
		}

		@Override
		public List<String> getRowValues() {

			List<String> rowValues = new ArrayList<String>();
			rowValues.add(channel.get());
			rowValues.add(level.get());
			rowValues.add(unit.get());
			// The On value is written in upper case, for example true becomes "TRUE".
			rowValues.add(Boolean.toString(on.get()).toUpperCase());

			return rowValues;

		}

		public String toString() {
			// The properties are concatenated directly, so the output shows each property's own
			// toString, not just its value.
			return "TriggeringThresholdTableRowEntry [row=" + rowIndex + ", channel=" + channel + ", level=" + level + ", unit=" + unit
					+ ", on=" + on + "]";
		}

		/**
		 * Exposes the On property so the checkbox cell binds to the same state that getOn and
		 * setOn use.
		 */
		@Override
		public SimpleBooleanProperty checkboxProperty() {
			return this.on;
		}

	}

	/**
	 * Inner class to hold the triggering threshold values for PAM analogs. The PAM
	 * analogs have extra column for polarity. This class needs to contain JavaFX SimpleBooleanProperty,
	 * SimpleStringProperty etc.
	 */
	public static final class TriggeringThresholdTableRowEntry_PAM_Analogs extends TriggeringThresholdTableRowEntry {

		/**
		 * An extra column for PAM analogs; it is settable through setValue at index 3 but has no
		 * setter of its own.
		 */
		private final SimpleStringProperty polarity;

		public TriggeringThresholdTableRowEntry_PAM_Analogs(int rowIndex, String channel, String level, String unit, String polarity,
				boolean on) {
			super(rowIndex, channel, level, unit, on);
			this.polarity = new SimpleStringProperty(polarity);
		}

		public String getPolarity() {
			return polarity.get();
		}

		@Override
		public void setValue(int colIndex, Object newValue) {
			// Polarity takes index 3 and On moves to index 4, so a PAM table's columns are
			// expected in the order Channel, Level, Unit, Polarity, On.
			if (colIndex == 0) {
				channel.set((String) newValue);
			} else if (colIndex == 1) {
				level.set((String) newValue);
			} else if (colIndex == 2) {
				unit.set((String) newValue);
			} else if (colIndex == 3) {
				polarity.set((String) newValue);
			} else if (colIndex == 4) {
				on.set((Boolean) newValue);
			}
		}

		@Override
		public List<String> getRowValues() {

			List<String> rowValues = new ArrayList<String>();
			rowValues.add(channel.get());
			rowValues.add(level.get());
			rowValues.add(unit.get());
			rowValues.add(polarity.get());
			// Five values, with polarity before the upper-cased On flag, matching the setValue
			// indexes.
			rowValues.add(Boolean.toString(on.get()).toUpperCase());

			return rowValues;

		}

		public String toString() {
			return "TriggeringThresholdTableRowEntry [row=" + rowIndex + ", channel=" + channel + ", level=" + level + ", unit=" + unit
					+ ", polarity=" + polarity + ", on=" + on + "]";
		}

	}

	/**
	 * Inner class to hold the triggering threshold values for digitals.
	 */
	public static final class TriggeringThresholdTableRowEntry_Digitals extends CheckboxTableRowEntry {

		/**
		 * Extends CheckboxTableRowEntry directly rather than TriggeringThresholdTableRowEntry, so
		 * the casts in LevelPollActionCommand, OnActionCommand and OnActionCommand_PAM_Analogs do
		 * not accept it.
		 */
		private final int rowIndex;
		private final SimpleStringProperty channel;
		private final SimpleStringProperty polarity;
		private final SimpleBooleanProperty on;

		public TriggeringThresholdTableRowEntry_Digitals(int rowIndex, String channel, String polarity, boolean on) {
			this.rowIndex = rowIndex;
			this.channel = new SimpleStringProperty(channel);
			this.polarity = new SimpleStringProperty(polarity);
			this.on = new SimpleBooleanProperty(on);
		}

		public String getChannel() {
			return channel.get();
		}

		public void setChannel(String channel) {
			this.channel.set(channel);
		}

		public String getPolarity() {
			return polarity.get();
		}

		public boolean getOn() {
			return on.get();
		}

		public void setOn(boolean on) {
			this.on.set(on);
		}

		@Override
		public int getRowIndex() {
			return rowIndex;
		}

		@Override
		public void setValue(int colIndex, Object newValue) {
			// Digital rows have three columns: Channel at 0, Polarity at 1 and On at 2. Other
			// indexes are ignored.
			if (colIndex == 0) {
				channel.set((String) newValue);
			} else if (colIndex == 1) {
				polarity.set((String) newValue);
			} else if (colIndex == 2) {
				on.set((Boolean) newValue);
			}
		}

		@Override
		public List<String> getRowValues() {

			List<String> rowValues = new ArrayList<String>();
			rowValues.add(channel.get());
			rowValues.add(polarity.get());
			// For a row with on set, the third value is "TRUE".
			rowValues.add(Boolean.toString(on.get()).toUpperCase());

			return rowValues;

		}

		public String toString() {
			return "TriggeringThresholdTableRowEntry [row=" + rowIndex + ", channel=" + channel + ", polarity=" + polarity + ", on=" + on
					+ "]";
		}

		/**
		 * Returns the On property itself, so checkbox edits and setOn share state.
		 */
		@Override
		public SimpleBooleanProperty checkboxProperty() {
			return this.on;
		}

	}

}
