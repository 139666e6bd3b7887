package application.chartWindow.tabPanes.controls;

import application.chartWindow.tabPanes.PatternEntry;
import application.chartWindow.tabPanes.PatternsTabPane;

import com.elsano.qc.utils.UnitConverter;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.util.Callback;
import javafx.util.converter.DefaultStringConverter;

public class PatternTableControl extends DeviceControl {

	private static final String STR_INVALID = "INVALID";
	
	protected TitledPane titledPane = null;
	
	protected Button addButton;
	protected Button deleteButton;
	protected Button clearButton;
	protected TableView<PatternEntry> table;

	/**
	 * Field ids passed to entryUpdated. Time, time units and voltage cause a delete and resort;
	 * interpolate does not.
	 */
	private static final int indexField=0;
	private static final int timeField=1;
	private static final int timeUnitsField=2;
	private static final int voltageField=3;
	private static final int interpolateField=4;

	protected PatternTableChannelNodes nodes = null;
	protected PatternTableColumns columns = null;
	protected PatternsTabPane patternsTabPane;
	
	// channel identifier
	private String channel;
	// channel type
	private String channelType;
	// this channel is an alias
	private boolean isAlias = false;
	// if this channel is an alias, what is the other channel
	private String alternateChannel;

	// observable list for the table entries
	private final List<PatternEntry> entryList = new LinkedList<PatternEntry>();
	/**
	 * The table is bound to this observable wrapper, so rows must be added or removed through it
	 * (or through table.getItems()); changes made straight to entryList do not notify the table.
	 */
	private final ObservableList<PatternEntry> entryListObv = FXCollections.observableList(entryList);

	/**
	 * Widths in pixels for the #, Time, mV and Interp. columns, in that order.
	 */
	private final int[] columnWidths= {25,60,60,55};
	
	public PatternTableControl(PatternsTabPane patternsTabPane, 
			String channel, String channelType, 
			boolean isAlias, String alternateChannel,
			boolean initiallyExpanded) {

		super(patternsTabPane.getVirtualDevice());
		this.patternsTabPane = patternsTabPane;
		this.channel = channel;
		this.channelType = channelType;
		this.isAlias = isAlias;
		this.alternateChannel = alternateChannel;
	
		buildUI(channel, initiallyExpanded);
		buildTable(channel);
	}

	// Build user interface for this channel
	private void buildUI(String channel, boolean initiallyExpanded) {
		// A TitledPane is a button with an unfoldable pane below it
		titledPane = new TitledPane();
		titledPane.setAnimated(false);
		titledPane.setText(channel.toUpperCase()+" Pattern");
		// Put a grid pane into it to hold the controls
		int row = 0;
		GridPane gridPane = new GridPane(5, 5);

		// Three growing, centered columns, one per button. The table spans all three below them.
		for (int i = 0; i < 3; ++i) {
			ColumnConstraints columnConstraint = new ColumnConstraints();
			columnConstraint.setHgrow(Priority.ALWAYS);
			columnConstraint.setHalignment(HPos.CENTER);
			gridPane.getColumnConstraints().add(columnConstraint);
		}
		// make it live inside our pane
		titledPane.setContent(gridPane);
		
		// Create the add/delete/clear buttons
		addButton = new Button("Add");
		deleteButton = new Button("Delete");
		clearButton = new Button("Clear");
		
		int buttonWidth=64;
        addButton.setMinWidth(buttonWidth);
        addButton.setPrefWidth(buttonWidth);
        addButton.setMaxWidth(buttonWidth);
        
        deleteButton.setMinWidth(buttonWidth);
        deleteButton.setPrefWidth(buttonWidth);
        deleteButton.setMaxWidth(buttonWidth);
        
        clearButton.setMinWidth(buttonWidth);
        clearButton.setPrefWidth(buttonWidth);
        clearButton.setMaxWidth(buttonWidth);
		
		// put buttons in grid
		gridPane.addRow(row, addButton, deleteButton, clearButton);
		++row;
		
		// Build the pattern data table
		table = new TableView<PatternEntry>();
		table.setEditable(true);
		
		table.setPrefHeight(200);
		table.setMinHeight(200);
	
		// The table sits in column 0 of the second row and spans 3 columns and 1 row.
		gridPane.add(table, 0, row,3,1);
		titledPane.setExpanded(initiallyExpanded);
	}
	
	@SuppressWarnings("unused")
	private void validateBeforeExitEdit(KeyEvent e) {

		// Consumes the key event so it goes no further.
		e.consume();
		
	}
	
	// Build pattern editing columns
	private void buildTable(String channel) {
	
		// make a new set of nodes
		nodes = new PatternTableChannelNodes();

		// set the nodes in the set
		nodes.channelID = channel;
		nodes.btnAdd = addButton;
		nodes.btnDelete = deleteButton;
		nodes.btnClear = clearButton;
		nodes.tableView = table;
		
		// Build the view
		buildNodesColumns(channel);

		// Store the columns
		columns = nodes.tableColumns;
		
		// Put in cell handlers
		createCellFactories(this.table, nodes.channelID, columns);
		
		// Create the button handlers
		createChannelButtonHandlers(nodes);
		
		// Populate table
		table.setItems(entryListObv);
		
		// If device is responding
		if (this.virtualDevice.isDeviceResponding()) {
			// The table is only filled from the device when it responds. Otherwise it stays empty
			// until queryDevice is called.
			queryDevice();
		}
		
	}
	
	// Build one channel and table of nodes and columns
	private void buildNodesColumns(String channel) {

		TableColumn<PatternEntry, Integer> idxCol = new TableColumn<PatternEntry, Integer>("#");
		TableColumn<PatternEntry, String> timeCol = new TableColumn<PatternEntry, String>("Time");
		TableColumn<PatternEntry, String> voltageCol = new TableColumn<PatternEntry, String>("mV");
		TableColumn<PatternEntry, Boolean> interpolatedCol = new TableColumn<PatternEntry, Boolean>("Interp.");
		
		idxCol.setMinWidth(columnWidths[indexField]);
		idxCol.setPrefWidth(columnWidths[indexField]);	

		timeCol.setMinWidth(columnWidths[timeField]);
		timeCol.setPrefWidth(columnWidths[timeField]);	

		voltageCol.setMinWidth(columnWidths[2]);
		voltageCol.setPrefWidth(columnWidths[2]);	
		
		interpolatedCol.setMinWidth(columnWidths[3]);
		interpolatedCol.setPrefWidth(columnWidths[3]);	

		// Set up columns
		PatternTableColumns columns = new PatternTableColumns();
		
		columns.idx = idxCol;
		columns.time = timeCol;
		columns.voltage = voltageCol;
		columns.interpolate = interpolatedCol;

		// Update nodes
		nodes.tableColumns = columns;

		// add columns
		table.getColumns().addAll(Arrays.asList(idxCol,timeCol,voltageCol,interpolatedCol));

	}
	
	/**
	 * Returns the pane that holds the buttons and the table, built in the constructor.
	 */
	public TitledPane getTiledPane() {
		return titledPane;
	}

	public void clearTable() {
		table.getItems().clear();
	}
	
	public void queryDevice() {
		// Update local pattern object for chart
		patternsTabPane.cmdGetRunPattern();
		// Get the pattern and build table
		queryChannel(nodes.channelID, nodes.tableView);
	}
	
	// Add all data points in channel to table
	private void queryChannel(String channelID, TableView<PatternEntry> tableView) {
	
		// For this channel, clear table and get a data entries string
		final String[] pats = patternsTabPane.cmdPatternDump(channelID);
		tableView.getItems().clear();
		// for each entry, add row to table
		if (pats != null && pats.length > 2) {
			// Start at row [1] and go until one before last entry which should be '>' -- parse each entry and add it to the table
			for (int i = 1; i < pats.length - 1; i++) {
				// Blank rows, stray '>' rows and the "NO POINTS" marker are skipped but still use
				// up an index value.
				if (pats[i].isEmpty() || pats[i].equals(">")) continue;
				if (pats[i].equals("NO POINTS")) continue;
				PatternEntry pe = new PatternEntry(pats[i]);
				// Force the index to the right value
				pe.setIndex(i-1);
				tableView.getItems().add(pe);
			}
		}
			
	}

	// Create action handlers for Add, Delete, and Clear buttons
	private void createChannelButtonHandlers(PatternTableChannelNodes cN) {
		cN.btnAdd.setOnAction((event) -> {
			// get a valid entry for the table
			final PatternEntry pe = generateNextEntry(cN.tableView);
			// add to table
			cN.tableView.getItems().add(pe);
			// add to patterns data
			patternsTabPane.cmdPatternAdd(cN.channelID, pe.asCmdString());
			//Update display with new pattern step
			patternsTabPane.getPatternDisplay().updateDisplay();
		});
		
		cN.btnDelete.setOnAction((event) -> {
			// get currently selected item in table
			final int selected = cN.tableView.getSelectionModel().getSelectedIndex();
			if (selected != -1) {
				final PatternEntry pe = cN.tableView.getItems().get(selected);
				// delete item communications
				patternsTabPane.cmdPatternDelete(cN.channelID, Integer.toString(pe.getIndex()));
				// delete from table
				cN.tableView.getItems().remove(selected);
				// Update indices
				updateTableIndices(cN.tableView, cN.channelID);
				cN.tableView.refresh();
				//Update display after deleting pattern step
				patternsTabPane.getPatternDisplay().updateDisplay();
			}
		});
		
		cN.btnClear.setOnAction((event) -> {
			// Clears the device pattern first, then the table.
			patternsTabPane.cmdPatternClear(cN.channelID);
			cN.tableView.getItems().clear();
			// Update display
			patternsTabPane.getPatternDisplay().updateDisplay();
		});
		
	}
	
	/**
	 * Builds the entry that Add appends. On an empty table it is index 0 at 1mS, 0 mV, not
	 * interpolated. Otherwise it copies the last row with time one unit later ("5mS" becomes
	 * "6mS"), index plus one and voltage "0", keeping interpolate.
	 */
	private PatternEntry generateNextEntry(TableView<PatternEntry> tableView) {

		// Case 1: table is empty -- this is the easy case
		if (tableView.getItems().size() == 0) {
			// just add a point at 1mS, 0v
			final PatternEntry pe = new PatternEntry(0,"1mS", "mS", "0", false);
			return pe;
		}

		// Case 2: the table is not empty so make a new point
		// get last entry
		final PatternEntry lastPe = tableView.getItems().get(tableView.getItems().size() - 1);

		// Use a copy of last entry - leaves original intact
		PatternEntry pe = new PatternEntry(lastPe);
		// Increment the time value by +1 keeping time unit the same
		final String lastTime = UnitConverter.removeUnits(pe.getTime());
		final String lastTimeUnit = UnitConverter.removeNumber(pe.getTime());

		// increment the time value
		final int lastTimeInt = Integer.parseInt(lastTime);
		int nextTimeInt = lastTimeInt + 1;
		String nextTime = String.valueOf(nextTimeInt) + lastTimeUnit;

		// store value in entry
		pe.setTime(nextTime);
		// The new index is one more than that of the copied last row.
		pe.setIndex(pe.getIndex() + 1); // update index value
		pe.setVoltage("0");

		return pe;

	}
	
	// Update row index in pattern data views
	private void updateTableIndices(TableView<PatternEntry> tableView, String channelID) {
		
		tableView.getItems().clear();

		// dump pattern table and clean up entries
		String[] patternRows = patternsTabPane.cmdPatternDump(channelID);

		// try parsing
		for (int i = 0; i < patternRows.length; ++i) {

			final String patternRow = patternRows[i];
			boolean isDataRow = true;
			String[] patternRowEntries = patternRow.split(",");

			// if the first field can't be parsed as Int, this row is not a data row
			try {
				Integer.parseInt(patternRowEntries[0]);
			} catch (NumberFormatException exception) {
				isDataRow = false;
			}
			if (isDataRow) {
				final PatternEntry pe = new PatternEntry(patternRow);
				tableView.getItems().add(pe);
			}

		}

		tableView.refresh();

	}
	
	private void createCellFactories(
			TableView<PatternEntry> table,
			String chanId,
			PatternTableColumns columns) {
		
		// create cell factory and value creator to get data
		columns.idx.setCellValueFactory(new PropertyValueFactory<PatternEntry, Integer>("index"));

		columns.idx.setEditable(false);
		columns.idx.setStyle("-fx-alignment: CENTER-RIGHT;");
		
		// create cell factory and value creator to get data
		columns.time.setCellValueFactory(new PropertyValueFactory<PatternEntry, String>("time"));

		columns.time.setOnEditCommit(t -> {
			
			// don't process when no items in table
			if (t.getTableView().getItems().isEmpty()) return;
			
			// Event details
			final TablePosition<PatternEntry, ?> pos = t.getTablePosition();
			int row = pos.getRow();
			// get the time data field
			final String time = t.getNewValue();

			// An accepted time is stored together with its unit part. A rejected or null time is
			// shown as INVALID and is not sent to the device.
			if (time != null && TimeEditCell.validate(time)) {
				
				// Get an instance of entry that has changed
				PatternEntry pat = t.getTableView().getItems().get(row);
				// Copy taken before the change, so entryUpdated can delete the entry under its old
				// index.
				PatternEntry old = new PatternEntry(pat);
				// store time in pattern entry
				pat.setTime(time);
				// store the units in the pattern entry as well
				pat.setTimeUnits(UnitConverter.removeNumber(time));
				// Now link up old with new..
				entryUpdated(table, chanId, old, pat, timeField);
				
			} else {
				
				PatternEntry pat = t.getTableView().getItems().get(row);
				pat.setTime(STR_INVALID);
				t.getTableView().refresh();
				
			}
		});
		
		columns.time.setEditable(true);
		columns.time.setStyle("-fx-alignment: CENTER-RIGHT;");
		columns.time.setCellFactory(column -> TimeEditCell.createStringEditCell());

		// create cell factory and value creator to get data
		columns.voltage.setCellValueFactory(new PropertyValueFactory<PatternEntry, String>("voltage"));

		columns.voltage.setOnEditCommit(t -> {
			
			// don't process when no items in table
			if (t.getTableView().getItems().isEmpty()) return;
			
			// Event details
			final TablePosition<PatternEntry, ?> pos = t.getTablePosition();
			int row = pos.getRow();
			// get the data field
			String voltage = t.getNewValue();
			if (voltage == null) {
				PatternEntry pat = t.getTableView().getItems().get(row);
				pat.setVoltage(STR_INVALID);
				t.getTableView().refresh();
				return;
			}
			// An empty voltage is treated as 0 and sent to the device as "0".
			if (voltage.isEmpty()) {
				voltage = "0";
				t.getTableView().getItems().get(row).setVoltage("0");
				t.getTableView().refresh();
			}
			
			// Get an instance of the pattern entry that has changed
			PatternEntry pat = t.getTableView().getItems().get(row);
			// Need to keep what it was in order to link
			PatternEntry old = new PatternEntry(pat);
			// Update pattern entry with new voltage
			pat.setVoltage(voltage);
			// Now link up old with new..
			entryUpdated(table, chanId, old, pat, voltageField);
		});
		
		columns.voltage.setEditable(true);
		columns.voltage.setStyle("-fx-alignment: CENTER-RIGHT;");
		columns.voltage.setCellFactory(column -> VoltageEditCell.createStringEditCell());

		columns.interpolate.setEditable(true);
		columns.interpolate.setCellValueFactory(
				    new Callback<TableColumn.CellDataFeatures<PatternEntry, Boolean>, ObservableValue<Boolean>>() {

				        @Override public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<PatternEntry, Boolean> param) {
				            PatternEntry pat = param.getValue();

				            // A new property is built each time the cell asks for a value. Only
				            // toggles made through the checkbox reach the listener, and they write
				            // the change back into the entry and send it.
				            SimpleBooleanProperty booleanProp = new SimpleBooleanProperty(pat.isInterpolate());

				            // setOnEditCommit() does not fire for CheckBoxTableCell,
				            // so listen for changes of the property instead.
				            booleanProp.addListener(new ChangeListener<Boolean>() {

				                @Override
				                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
				                        Boolean newValue) {
				                    // Created a old version of pattern
				                    PatternEntry old = new PatternEntry(pat);
				                    // Change the pattern to reflect new value
				                    pat.setInterpolate(newValue);
				                    // send it to device
				                    patternsTabPane.cmdPatternAdd(chanId, pat.asCmdString());
				                    // Update internal linkage
				                    entryUpdated(table, chanId, old, pat, interpolateField);
				                }
				            });
				            return booleanProp;
				        }
				    });
		// display cell as CheckBoxTableCell.
		columns.interpolate.setCellFactory(
		    new Callback<TableColumn<PatternEntry, Boolean>, TableCell<PatternEntry, Boolean>>() {

		        @Override
		        public TableCell<PatternEntry, Boolean> call(TableColumn<PatternEntry, Boolean> p) {
		            // CheckBoxTableCell edits the property returned above directly, with no
		            // edit-commit event.
		            CheckBoxTableCell<PatternEntry, Boolean> cell = new CheckBoxTableCell<PatternEntry, Boolean>();
		            cell.setAlignment(Pos.CENTER);
		            return cell;
		        }
		    });
	}
	
	// Update entry
	final void entryUpdated(TableView<PatternEntry> table, String chanId, PatternEntry oldPat, PatternEntry newPat, int fieldId) {

		boolean resortNeeded = false;

		// Time field = 'INVALID' --> ignore
		// This happens when time or voltage fields held invalid entry...
		if (newPat.getTime().equalsIgnoreCase(STR_INVALID))
			return;

		// time or voltage changed?
		if (fieldId == timeField || fieldId == timeUnitsField || fieldId == voltageField) {
			resortNeeded = true;
			// delete old entry
			patternsTabPane.cmdPatternDelete(chanId,Integer.toString(oldPat.getIndex()));
		}

		// Add new entry
		patternsTabPane.cmdPatternAdd(chanId, newPat.asCmdString());

		// Need to resort table?
		if (resortNeeded) {
			// Re-reading the channel replaces every row, so row order and indices come from the
			// dump and not from the edited objects.
			queryChannel(chanId, table);
		}

		//Update pattern display
		patternsTabPane.getPatternDisplay().updateDisplay();
	}

	public class PatternTableChannelNodes {
		
		public String channelID;
		
		public Button btnAdd;
		public Button btnDelete;
		public Button btnClear;
		
		public TableView<PatternEntry> tableView;
		
		public PatternTableColumns tableColumns;
		
	}

	public class PatternTableColumns {
		
		public TableColumn<PatternEntry, Integer> idx;
		public TableColumn<PatternEntry, String> time;
		public TableColumn<PatternEntry, String> voltage;
		public TableColumn<PatternEntry, Boolean> interpolate;
		
	}
	
	// Converter for the time field
	class CustomTimeConverter extends DefaultStringConverter {
	
		private final DefaultStringConverter converter = new DefaultStringConverter();
		
		public CustomTimeConverter() {}

		@Override
		 public String toString(String value) {
		 
			try {
				return converter.toString(value);  			
			} catch (NumberFormatException exception) {
				return null;
			}
			
		}
		
		@Override
		public String fromString(String value) {
			// Validate that the string has the format NNNuu where NNN = a number and uu = a unit
			
			try {
				
				String timeStr = UnitConverter.removeUnits(value);
				String unitStr = UnitConverter.removeNumber(value);
				
				// timestr has to parse as an integer
				Integer.parseInt(timeStr);
				// unit string has to parse as a time unit
				UnitConverter.Unit unit = UnitConverter.Unit.makeUnit(unitStr);
				UnitConverter unitConverter = new UnitConverter(unit);
				boolean isTimeUnit = unitConverter.isTime(unit);
				
				if (!isTimeUnit) return null;
				
				return converter.fromString(value);
				
			} catch (NumberFormatException exception) {
				
				return null;
				
			}
			
		}
		
	}

	// Converter for the voltage field
	class CustomVoltageConverter extends DefaultStringConverter {
	
		private final DefaultStringConverter converter = new DefaultStringConverter();
		
		public CustomVoltageConverter() {}

		@Override
		 public String toString(String value) {
		 
			try {
				return converter.toString(value);  			
			} catch (NumberFormatException exception) {
				return null;
			}
			
		}
		
		/**
		 * fromString accepts only plain integers such as "1200" and returns null for "1.5" or "".
		 */
		@Override
		public String fromString(String value) {
					
			try {
				
				// parse string as integer or exit with exception
				Integer.parseInt(value);
				return converter.fromString(value);
				
			} catch (NumberFormatException exception) {
				
				return null;
				
			}
			
		}
		
	}
	
	public TableView<PatternEntry> getTable() {
		return table;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getChannelType() {
		return channelType;
	}

	public void setChannelType(String channelType) {
		this.channelType = channelType;
	}

	public boolean isAlias() {
		return isAlias;
	}

	public void setAlias(boolean isAlias) {
		this.isAlias = isAlias;
	}

	public String getAlternateChannel() {
		return alternateChannel;
	}

	public void setAlternateChannel(String alternateChannel) {
		this.alternateChannel = alternateChannel;
	}
	
	/**
	 * Changes only the title; the stored channel is left as it was.
	 */
	public void setTitledPaneChannel(String newChannel) {
		titledPane.setText(newChannel.toUpperCase()+" Pattern");
	}
	
}
