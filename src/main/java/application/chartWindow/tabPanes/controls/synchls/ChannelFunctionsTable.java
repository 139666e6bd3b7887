/*
 * Keeps a JavaFX table of synthetic channel definitions in step with a device by sending it text
 * commands. The constructor builds the table and, if the device responds, fills it by parsing the
 * lines of the "stream created channels?" reply, then validates filter arguments. The add, edit,
 * delete and clear handlers are wired to the owning SyntheticChannelsControl's buttons by
 * createButtonHandlers. Each handler reads the selection or opens an editor dialog, then sends
 * create or delete commands. After a device change it updates the rows, the device configuration's
 * enable and visible property managers and cache statistics, and fires an entry event on the
 * control. After removals the row indices are renumbered from zero.
 */
package application.chartWindow.tabPanes.controls.synchls;

import commands.CmdStructUtilities;
import commands.DeviceResponseObject;

import application.Globals;
import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.controls.synchls.editors.SyntheticChannelEditorDialog;
import application.chartWindow.tabPanes.controls.synchls.parser.SyntheticChannelParser;
import application.chartWindow.tabPanes.controls.synchls.validators.FilterChannelArgValidator;
import application.chartWindow.tabPanes.controls.synchls.xml.Function;
import application.chartWindow.tabPanes.controls.xml.recordingTab.SyntheticChannel;
import application.chartWindow.tabPanes.controls.xml.recordingTab.SyntheticChannels;
import application.userMessages.UserMessageDialog;

import com.elsano.qc.channelFunctions.ChannelPreviewData;
import com.elsano.qc.utils.pairs.GrpCh;

import dataSource.DeviceChannels;

import deviceUI.DeviceConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.BooleanPropertyManager;
import properties.ConfigManager;

import device.virtualDevice.ArchivedDevice;

import utils.stats.CacheStats;

/**
 * Table model and device-command logic for synthetic channels, owned by one
 * SyntheticChannelsControl whose buttons, virtual device and function definitions it reads.
 */
public final class ChannelFunctionsTable
{
	private final static Logger LOGGER = LoggerFactory.getLogger(ChannelFunctionsTable.class);
	/**
	 * Called with a row whenever its function is a filter ("filtered" or "firFilter") and for
	 * every named row in validateChannels; its boolean result is not read in this class.
	 */
	public FilterChannelArgValidator filterInputValidator = new FilterChannelArgValidator();

	private final SyntheticChannelsControl syntheticChannelsControl;
	private TableView<ChannelFunctionsTableRowEntry> table;
	private TableColumn<ChannelFunctionsTableRowEntry, Integer> idxColumn;
	private TableColumn<ChannelFunctionsTableRowEntry, Boolean> enableColumn;
	private TableColumn<ChannelFunctionsTableRowEntry, String> expColumn;
	/**
	 * Built with a reference back to this table and supplies the cell factory for the Channel
	 * column.
	 */
	private final PopupTextFieldTableCell<ChannelFunctionsTableRowEntry, String> popupTextFieldTableCell;
	
	/**
	 * Set to true once the constructor has loaded filter names and validated the rows.
	 */
	private boolean coefficientsChecked = false; // Flag to track if the coefficient has been checked on opening the table

	/**
	 * buildUI must run before buildTable because buildColumns attaches columns to the TableView
	 * that buildUI creates; rows are loaded only when the device answers.
	 */
	public ChannelFunctionsTable(SyntheticChannelsControl syntheticChannelsControl)
	{
		this.syntheticChannelsControl = syntheticChannelsControl;
		popupTextFieldTableCell = new PopupTextFieldTableCell<>(this);
		buildUI();
		buildTable();
		if(syntheticChannelsControl.virtualDevice.isDeviceResponding())
		{
			initialiseTable();
			if (!coefficientsChecked) {
				// Filter names are loaded before validateChannels, so the validator sees them when
				// it checks the parsed rows.
				ConfigManager.getInstance().getAppConfigManager().populateFilterNames(); //Populate the list of filter names for the FIR filter
				validateChannels();
				coefficientsChecked = true;
			}
		}
	}

	/**
	 * Creates the table with a fixed 250 pixel minimum and preferred height; the table must be
	 * editable for the enable check boxes to toggle.
	 */
	private void buildUI()
	{
		table = new TableView<>();
		final int tableHeight = 250;
		table.setMinHeight(tableHeight);
		table.setPrefHeight(tableHeight);		
		table.setEditable(true);
	}

	/**
	 * Rows whose function name is still null are skipped.
	 */
	public void validateChannels() {
		// Validate the FIR filter name for all rows in the table
		for (ChannelFunctionsTableRowEntry item : table.getItems()) {
			if (item.getFunctionName() != null)
				filterInputValidator.isValid(item);
		}
	}

	private void buildTable()
	{
		buildColumns();
		createCellFactories();
	}

	/**
	 * Columns appear in the order index, enable, channel; the channel column has no preferred
	 * width and keeps the JavaFX default.
	 */
	private void buildColumns()
	{
		idxColumn = new TableColumn<>("#");
		enableColumn = new TableColumn<>("Enable");
		expColumn = new TableColumn<>("Channel");
		
		idxColumn.setPrefWidth(25);
		enableColumn.setPrefWidth(50);
	
		table.getColumns().addAll(Arrays.asList(idxColumn, enableColumn, expColumn));
	}

	private void createCellFactories()
	{
		// PropertyValueFactory finds the row's "index" property or getter by reflection.
		idxColumn.setCellValueFactory(new PropertyValueFactory<>("index"));
		idxColumn.setEditable(false);
		idxColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
		
		enableColumn.setCellValueFactory(new PropertyValueFactory<>("enable"));
		enableColumn.setEditable(true);
		enableColumn.setStyle("-fx-alignment: CENTER;");
		
		// This lambda replaces the PropertyValueFactory set above and returns the row's own
		// enableProperty, so ticking a check box writes straight into the row and fires the
		// listener from addListeners.
		enableColumn.setCellValueFactory(cellData -> cellData.getValue().enableProperty());
		enableColumn.setCellFactory	(CheckBoxTableCell.forTableColumn(enableColumn));
		
		expColumn.setCellValueFactory(new PropertyValueFactory<>("summaryValue"));
		expColumn.setEditable(false);
		expColumn.setStyle("-fx-alignment: CENTER-LEFT;");
		// The Channel column is not editable itself; its cells come from the popup cell factory
		// instead.
		expColumn.setCellFactory(popupTextFieldTableCell.forTableColumnWithPopup());
		expColumn.setOnEditCommit(this::setOnEditCommit);
	}
	
	/**
	 * Each reply line is parsed into a row whose index is its position in the reply, so skipped
	 * lines leave gaps: with three lines where the second fails to parse, the rows get indices 0
	 * and 2.
	 */
	private void initialiseTable()
	{
		SyntheticChannelParser syntheticChannelParser = new SyntheticChannelParser();

		List<String> deviceStreamCreatedChannels = deviceStreamCreatedChannelStrings();
		for(int i = 0; i < deviceStreamCreatedChannels.size(); ++i)
		{
			String deviceCommand = deviceStreamCreatedChannels.get(i);
			ChannelFunctionsTableRowEntry row = syntheticChannelParser.parse(deviceCommand);
			if (row == null)
			{
				LOGGER.warn("Synthetic channel function parser error or unrecognised function name for command: " + deviceCommand);
			}
			else
			{
				row.setIndex(i);
				// Goes through addRow(entry), which ignores name and group duplicates and
				// registers property bindings when the device responds.
				addRow(row);	
			}

		}
	}

	private void setOnEditCommit(TableColumn.CellEditEvent<ChannelFunctionsTableRowEntry, String> event)
	{
	}
	
	/**
	 * The constructor does not call this; the owning control must call it to connect its add,
	 * edit, delete and clear buttons.
	 */
	void createButtonHandlers()
	{
		syntheticChannelsControl.addButton.setOnAction(event -> addRow());
		syntheticChannelsControl.editButton.setOnAction(event -> editRow());
		syntheticChannelsControl.deleteButton.setOnAction(event -> deleteRow());
		syntheticChannelsControl.clearButton.setOnAction(event -> clearTable());
	}

	private void addRow()
	{
		// A placeholder row is added before the dialog opens so it shows in the table; if the
		// dialog is cancelled it is the last row and deleteLastRow removes it without sending
		// anything to the device.
		ChannelFunctionsTableRowEntry rowEntry = generateNextEntry();

		ObservableList<ChannelFunctionsTableRowEntry> tableItems;
		tableItems  = table.getItems();
		tableItems.add(rowEntry);

		Map<String, Function> nameFunctionMap = syntheticChannelsControl.xmlFunctionDefinitions.toNameFunctionMap();
		Map<String, List<String>> allKnownChannels = syntheticChannelsControl.getAllKnownChannels();
		Map<GrpCh, ChannelPreviewData> groupChannelHeaderData = syntheticChannelsControl.getDeviceGroupChannelHeaderPreviewMap();

		SyntheticChannelEditorDialog dialog = new SyntheticChannelEditorDialog(nameFunctionMap, allKnownChannels, groupChannelHeaderData);
		SyntheticChannelEditorDialog.DialogResult dialogResult = dialog.showAndWait();

		// Cancellation is detected by identity with the dialog's CANCEL_RESULT constant.
		if(dialogResult == SyntheticChannelEditorDialog.CANCEL_RESULT)
		{
			deleteLastRow();
			return;
		}

		String outputChannelName = dialogResult.getOutputChannelName();
		String outputChannelGroup = dialogResult.getOutputChannelGroup();
		String functionName = dialogResult.getFunctionName();
		List<String> parameterValues = dialogResult.getParameterValues();

		rowEntry.setChannelName(outputChannelName);
		rowEntry.setGroupName(outputChannelGroup);
		rowEntry.setFunctionName(functionName);
		rowEntry.getFunctionArguments().addAll(parameterValues);

		// The create command is built from the dialog's channel name, group, function name and
		// parameter values, and is stored on the row for later edits and rollback.
		rowEntry.setCommandExpression
				(
						SyntheticChannelCommandUtils.generateCreateCommandString
								(
										outputChannelName
										, outputChannelGroup
										, functionName
										, parameterValues
								)
				);

		String rowCmdExpression = rowEntry.getCommandExpression();

		// Only the first line of the device reply is logged.
		DeviceResponseObject deviceResponse = ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), rowCmdExpression);
		if(deviceResponse.rawDeviceResponse != null && !deviceResponse.rawDeviceResponse.isEmpty())
		{
			String logMsg = "SyntheticChannelsControl; Cmd: " + rowCmdExpression + "; Res: " + deviceResponse.rawDeviceResponse.getFirst();
			LOGGER.debug(logMsg);
		}
		// On failure the method returns before bindings, the entry event and the cache update; the
		// row stays in the table with the values already set on it.
		if(deviceResponse.isFAIL)
		{
			LOGGER.error("Failed to execute device setup command");
			UserMessageDialog.showError("Synthetic Channel Setup Error", "An error occurred while applying the synthetic channel definition");
			return;
		}

		// The binding key uses the group after conversion from its abbreviated form, so a channel
		// matches the same key whichever form of the group was entered.
		if (syntheticChannelsControl.getVirtualDevice().isDeviceResponding()) {
			// Get property bindings
			DeviceConfiguration deviceConfiguration = Globals.qpsMainController.getDevice().getDeviceConfiguration();

			//This part registers the visible and enable bindings
			String key = BooleanPropertyManager.generateMapKey(
					SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(outputChannelGroup), outputChannelName);
			// The manager entry is created here, before the get(key) lookups below read it.
			deviceConfiguration.addNewChannelPropertyManagersEntry(key);

			// The central enable and visible properties start from the row's current enable and
			// visible values.
			deviceConfiguration.getChannelStateManagers().get(key).getEnabledManager().getCentralProperty().set(rowEntry.isEnable());
			deviceConfiguration.getChannelStateManagers().get(key).getVisibleManager().getCentralProperty().set(rowEntry.isVisible());
			String internalMapKey = BooleanPropertyManager.generateInternalMapKey(
					SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(outputChannelGroup), outputChannelName, "ChannelFunctionTable");
			// The row's enable property is registered with the enable manager under an internal
			// key tagged "ChannelFunctionTable".
			deviceConfiguration.getChannelStateManagers().get(key).getEnabledManager().registerProperty(internalMapKey, rowEntry.enableProperty(), true);
			addListeners(rowEntry);
		}

		syntheticChannelsControl.setUserFeedbackLabel("", true, false);
		syntheticChannelsControl.fireSyntheticChannelEntryEvent();
		updateCacheStats();
		// Filter functions are validated only after the row holds its name, function and
		// arguments.
		if (functionName.equals("filtered") || functionName.equals("firFilter")) {
			filterInputValidator.isValid(rowEntry);
		}
	}

	private void editRow() {
		// A selected index of -1 means no row is selected, and nothing happens.
		int selectedTableRowIndex = table.getSelectionModel().getSelectedIndex();
		if(selectedTableRowIndex == -1)
			return;
		
		ObservableList<ChannelFunctionsTableRowEntry> tableItems = table.getItems();
		ChannelFunctionsTableRowEntry rowEntry = tableItems.get(selectedTableRowIndex);

		editRow(rowEntry);
	}

	public void editRow(ChannelFunctionsTableRowEntry rowEntry)
	{
		// The original name, group and function are saved first because the row is overwritten
		// later, and the old values are still needed to query, delete and unregister the old
		// channel.
		String originalChannelName = rowEntry.getChannelName();
		String originalGroupName = rowEntry.getGroupName();
		String originalFunctionName = rowEntry.getFunctionName();


		Map<String, Function> nameFunctionMap = syntheticChannelsControl.xmlFunctionDefinitions.toNameFunctionMap();
		Map<String, List<String>> allKnownChannels = syntheticChannelsControl.getAllKnownChannels();
		Map<GrpCh, ChannelPreviewData> groupchannelHeaderData = syntheticChannelsControl.getDeviceGroupChannelHeaderPreviewMap();

		SyntheticChannelEditorDialog dialog = new SyntheticChannelEditorDialog(nameFunctionMap, allKnownChannels, groupchannelHeaderData);
		// The dialog opens with the row's current values filled in.
		dialog.setCurrentValues
				(
						rowEntry.getGroupName()
						, rowEntry.getChannelName()
						, rowEntry.getFunctionName()
						, rowEntry.getFunctionArguments()
				);

		SyntheticChannelEditorDialog.DialogResult dialogResult = dialog.showAndWait();

		if(dialogResult == SyntheticChannelEditorDialog.CANCEL_RESULT)
		{
			// On cancel only "firFilter" rows are revalidated, and no device commands are sent.
			if(dialogResult.getFunctionName() != null && dialogResult.getFunctionName().equals("firFilter"))
				filterInputValidator.isValid(rowEntry);
			return;
		}

		String outputChannelName = dialogResult.getOutputChannelName();
		String outputChannelGroup = dialogResult.getOutputChannelGroup();
		String functionName = dialogResult.getFunctionName();
		List<String> parameterValues = dialogResult.getParameterValues();

		// The device is changed only when the channel name differs or the new command string
		// differs from the stored one, ignoring case. For example, the same name with one changed
		// argument yields a different command and is applied; an unchanged definition sends
		// nothing and only reaches the filter check at the end.
		String commandString = SyntheticChannelCommandUtils.generateCreateCommandString(outputChannelName, outputChannelGroup, functionName, parameterValues);

		//only if a change was made to the channel, update the rowEntry AND on device
		if(!originalChannelName.equals(outputChannelName) || !commandString.equalsIgnoreCase(rowEntry.getCommandExpression()))
		{
			//need to delete the old channel (if it is a syn ch) before re adding the updated channel
			boolean isSynCh = false;
			// The device is first asked whether the channel exists under the stored group; if it
			// does not answer "yes", it is asked again with the display form of the group.
			String chQueryCommand = SyntheticChannelCommandUtils.generateExistsQueryCommandString(originalChannelName, originalGroupName);

			DeviceResponseObject deviceResponse = ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), chQueryCommand);
			String response = deviceResponse.rawDeviceResponse.getFirst();
			if (response.equalsIgnoreCase("yes")) {
				isSynCh = true;
			}
			else {
				String synChGroup = SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(originalGroupName);
				chQueryCommand = SyntheticChannelCommandUtils.generateExistsQueryCommandString(originalChannelName, synChGroup);

				deviceResponse = ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), chQueryCommand);
				response = deviceResponse.rawDeviceResponse.getFirst();
				if (response.equalsIgnoreCase("yes")) {
					isSynCh = true;
				}
			}
			// The old channel is deleted only if the device reported it; if the delete fails the
			// method returns and the row keeps its old values.
			if (isSynCh) {
				//old data should be deleted before re applying new changes
				String deleteCommand = SyntheticChannelCommandUtils.generateDeleteCommandString(originalChannelName, originalGroupName);
				deviceResponse = ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), deleteCommand);
				if (deviceResponse.rawDeviceResponse != null && !deviceResponse.rawDeviceResponse.isEmpty()) {
					String logMsg = "SyntheticChannelsControl; Cmd: " + deleteCommand + "; Res: " + deviceResponse.rawDeviceResponse.getFirst();
					LOGGER.debug(logMsg);
				}
				if (deviceResponse.isFAIL) {
					LOGGER.error("Failed to execute channel delete command");
					UserMessageDialog.showError("Synthetic Channel Setup Error", "An error occurred while applying the synthetic channel definition");
					return;
				}
			}
			// The new definition is created before the row is updated; if that fails the old
			// channel is created again and the row keeps its old values.
			String rowCmdExpression = commandString;
			deviceResponse = ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), rowCmdExpression);

			if(deviceResponse.rawDeviceResponse != null && !deviceResponse.rawDeviceResponse.isEmpty())
			{
				String logMsg = "SyntheticChannelsControl; Cmd: " + rowCmdExpression + "; Res: " + deviceResponse.rawDeviceResponse.getFirst();
				LOGGER.debug(logMsg);
			}
			if(deviceResponse.isFAIL)
			{
				// The row still holds its old command here, so re-sending it re-creates the old
				// channel when that channel was deleted above.
				if (isSynCh)
					ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), rowEntry.getCommandExpression());
				LOGGER.error("Failed to execute device setup command");
				UserMessageDialog.showError("Synthetic Channel Setup Error", "An error occurred while applying the synthetic channel definition");
				return;
			}
			rowEntry.setChannelName(outputChannelName);
			rowEntry.setGroupName(outputChannelGroup);
			rowEntry.setFunctionName(functionName);
			// The argument list is cleared before the new values are added, so they replace the
			// old arguments instead of being appended to them.
			rowEntry.clearFunctionArguments();
			rowEntry.getFunctionArguments().addAll(parameterValues);
			rowEntry.setCommandExpression(commandString);


			if (syntheticChannelsControl.getVirtualDevice().isDeviceResponding()) {
				// Get property bindings
				DeviceConfiguration deviceConfiguration = Globals.qpsMainController.getDevice().getDeviceConfiguration();

				// The old channel is removed from the recording configuration by a
				// SyntheticChannel that carries only its original function name, group and display
				// name.
				ArrayList<SyntheticChannel> syntheticChannels = new ArrayList<>();
				SyntheticChannel syntheticChannel = new SyntheticChannel();
				syntheticChannel.getSyntheticChannelFunction().getFunctionDetails().setFunctionName(originalFunctionName);
				syntheticChannel.getSyntheticChannelFunction().getFunctionDetails().setDisplayGroup(originalGroupName);
				syntheticChannel.getSyntheticChannelFunction().getFunctionDetails().setDisplayName(originalChannelName);
				syntheticChannels.add(syntheticChannel);
				deviceConfiguration.getRecordingConfiguration().deleteSyntheticChannels(syntheticChannels);


				//This part registers the visible and enable bindings
				String key = BooleanPropertyManager.generateMapKey(
						SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(outputChannelGroup), outputChannelName);
				// Bindings are registered under the key of the new name and group, as in the add
				// path.
				deviceConfiguration.addNewChannelPropertyManagersEntry(key);

				deviceConfiguration.getChannelStateManagers().get(key).getEnabledManager().getCentralProperty().set(rowEntry.isEnable());
				deviceConfiguration.getChannelStateManagers().get(key).getVisibleManager().getCentralProperty().set(rowEntry.isVisible());
				String internalMapKey = BooleanPropertyManager.generateInternalMapKey(
						SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(outputChannelGroup), outputChannelName, "ChannelFunctionTable");
				deviceConfiguration.getChannelStateManagers().get(key).getEnabledManager().registerProperty(internalMapKey, rowEntry.enableProperty(), true);
				addListeners(rowEntry);
			}

			syntheticChannelsControl.setUserFeedbackLabel("", true, false);
			syntheticChannelsControl.fireSyntheticChannelEntryEvent();
			updateCacheStats();
		}
		// This check also runs when nothing changed and no device command was sent.
		if(functionName.equals("filtered") || functionName.equals("firFilter")) {
			filterInputValidator.isValid(rowEntry);
		}
	}

	private void deleteRow()
	{
		// A selected index of -1 means no row is selected, and nothing happens.
		int selectedTableRowIndex  = table.getSelectionModel().getSelectedIndex();
		if(selectedTableRowIndex == -1)
			return;

		deleteRow(selectedTableRowIndex);
	}

	public void deleteRow(ChannelFunctionsTableRowEntry rowEntry)
	{
		ObservableList<ChannelFunctionsTableRowEntry> tableItems = table.getItems();

		// Lookup uses indexOf, so an entry not in the table is ignored.
		int rowIndex = tableItems.indexOf(rowEntry);
		if(rowIndex != -1)
			deleteRow(rowIndex);
	}

	public void deleteRow(int rowIndex)
	{
		ObservableList<ChannelFunctionsTableRowEntry> tableItems = table.getItems();

		// Name, group and function are read before the row is removed, because the delete command
		// and the recording-configuration entry below need them.
		ChannelFunctionsTableRowEntry selectedRow = tableItems.get(rowIndex);
		String chName = selectedRow.getChannelName();
		String displayGrp = selectedRow.getGroupName();
		String functionName = selectedRow.getFunctionName();

		String command = SyntheticChannelCommandUtils.generateDeleteCommandString(chName, displayGrp);
		DeviceResponseObject devResObj = ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), command);

		if(devResObj.rawDeviceResponse != null && !devResObj.rawDeviceResponse.isEmpty())
		{
			String logMsg = "SyntheticChannelsControl; Cmd: " + command + "; Res: " + devResObj.rawDeviceResponse.getFirst();
			LOGGER.debug(logMsg);
		}

		if(devResObj.isFAIL)
		{

		}

		// After the row is removed, indices are renumbered and refresh redraws the cells so the #
		// column shows the new numbers.
		tableItems.remove(rowIndex);
		updateTableIndices();
		table.refresh();

		// The recording configuration entry is matched by function name, display name and group,
		// and it is removed only when the device responds.
		SyntheticChannels syntheticChannels = new SyntheticChannels();
		SyntheticChannel syntheticChannel = new SyntheticChannel();
		syntheticChannel.getSyntheticChannelFunction().getFunctionDetails().setFunctionName(functionName);
		syntheticChannel.getSyntheticChannelFunction().getFunctionDetails().setDisplayName(chName);
		syntheticChannel.getSyntheticChannelFunction().getFunctionDetails().setDisplayGroup(displayGrp);
		syntheticChannels.getSyntheticChannels().add(syntheticChannel);


		if (syntheticChannelsControl.getVirtualDevice().isDeviceResponding())
		{
			// Get property bindings
			DeviceConfiguration deviceConfiguration = Globals.qpsMainController.getDevice().getDeviceConfiguration();
			deviceConfiguration.getRecordingConfiguration().deleteSyntheticChannels(syntheticChannels.getSyntheticChannels());
		}

		syntheticChannelsControl.setUserFeedbackLabel("", true, false);
		syntheticChannelsControl.fireSyntheticChannelEntryEvent();
		updateCacheStats();
	}

	//Delete all the rows that belong to a given list
	public void deleteRows(List<ChannelFunctionsTableRowEntry> rowEntries)
	{
		// Each entry goes through deleteRow(entry), so entries not in the table are skipped and
		// each deleted row fires its own entry event.
		for (ChannelFunctionsTableRowEntry rowEntry: rowEntries)
		{
			deleteRow(rowEntry);
		}
	}

	public void clearTable()
	{
		int numberRows = table.getItems().size();
		// Rows are deleted from last to first so that each removal does not shift rows not yet
		// visited; with three rows the order is 2, 1, 0.
		for(int rowIndex = numberRows - 1; rowIndex >= 0; rowIndex--)
			deleteRow(rowIndex);
		
		// After the table is empty, any channels the device still lists, such as reply lines the
		// parser rejected, get their own delete commands.
		List<String[]> deviceStreamCreatedChannels = deviceStreamCreatedChannels();
		for (String[] deviceStreamCreatedChannel : deviceStreamCreatedChannels) {
			String displayName = deviceStreamCreatedChannel[0];
			String displayGrp = deviceStreamCreatedChannel[1];
			String command = SyntheticChannelCommandUtils.generateDeleteCommandString(displayName, displayGrp);
			DeviceResponseObject devResObj = ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), command);
			if (devResObj.isFAIL) {}
		}
		
		syntheticChannelsControl.setUserFeedbackLabel("", true, false);
		syntheticChannelsControl.fireSyntheticChannelEntryEvent();
		updateCacheStats();
	}

	/**
	 * Removes only the last table row, without any device command; addRow uses it to drop its
	 * placeholder after a cancelled dialog.
	 */
	public void deleteLastRow()
	{
		int numberRows = table.getItems().size();
		if(numberRows > 0)
		{
			table.getItems().remove(numberRows - 1);
			updateTableIndices();
			table.refresh();
		}

		syntheticChannelsControl.setUserFeedbackLabel("", true, false);
	}
	
	/**
	 * Device channels are pushed to the cache statistics only when they are both enabled and
	 * initialised.
	 */
	private void updateCacheStats()
	{
		if(CacheStats.getInstance().isEnabled() == true)
		{
			if(CacheStats.getInstance().isInitialised() == true)
			{
				DeviceChannels deviceChannels = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().getDeviceChannels();
				CacheStats.getInstance().updateDeviceChannels(deviceChannels);
			}
		}
	}

	public void refreshTable() {
		table.refresh();
	}
	
	public void setDisable(boolean disabled) {
		table.setDisable(disabled);
	}
	
	/**Adds a new entry to the Synthetic Channel Function Table.**/
	public void addRow(ChannelFunctionsTableRowEntry newEntry)
	{
		//if synthetic channel of same Display Group and Display Name is already present in the table!
		if(isAlreadyTableDisplayNameGroup(newEntry)) {
			// A row whose name and group already exist in the table is ignored, without an event
			// or device command; the comparison ignores case and normalises the group.
			return;
		}
		
		//if the device is responding add the new created synthetic channel visible and enable changeable
		//property to according maps-entry
		if (syntheticChannelsControl.getVirtualDevice().isDeviceResponding()) {
			// Get property bindings
			DeviceConfiguration deviceConfiguration = Globals.qpsMainController.getDevice().getDeviceConfiguration();

			//This part registers the visible and enable bindings
			String key = BooleanPropertyManager.generateMapKey(
					SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(newEntry.getGroupName()), newEntry.getChannelName());
			// The enable listener is attached before the central properties are set and the row's
			// property is registered.
			deviceConfiguration.addNewChannelPropertyManagersEntry(key);
			addListeners(newEntry);

			deviceConfiguration.getChannelStateManagers().get(key).getEnabledManager().getCentralProperty().set(newEntry.isEnable());
			deviceConfiguration.getChannelStateManagers().get(key).getVisibleManager().getCentralProperty().set(newEntry.isVisible());
			String internalMapKey = BooleanPropertyManager.generateInternalMapKey(
					SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(newEntry.getGroupName()), newEntry.getChannelName(), "ChannelFunctionTable");
			deviceConfiguration.getChannelStateManagers().get(key).getEnabledManager().registerProperty(internalMapKey, newEntry.enableProperty(), true);
		}
		
		ObservableList<ChannelFunctionsTableRowEntry> tableItems = table.getItems();
		tableItems.add(newEntry);
		// The entry just appended is the last item, so this index reads it back.
		int selectedTableRowIndex = tableItems.size() - 1;

		ChannelFunctionsTableRowEntry channelFunctionsTableRowEntry = tableItems.get(selectedTableRowIndex);

		String rowCmdExpression = channelFunctionsTableRowEntry.getCommandExpression();
		// The stored command is sent only when it is non-empty and the device responds; an empty
		// or null command is logged at debug level with whatever name and function the row has.
		if(rowCmdExpression != null && !rowCmdExpression.isEmpty())
		{
			if(syntheticChannelsControl.virtualDevice.isDeviceResponding())
			{
				DeviceResponseObject devResObj = ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), rowCmdExpression);
				if(devResObj.isFAIL)
				{
				}
				if(devResObj.rawDeviceResponse != null && !devResObj.rawDeviceResponse.isEmpty())
				{
					String logMsg = "SyntheticChannelsControl; Cmd: " + rowCmdExpression + "; Res: " + devResObj.rawDeviceResponse.getFirst();
					LOGGER.debug(logMsg);
				}
			}
		}
		else
		{
			String logMsg = "SyntheticChannelsControl; Invalid Cmd";
			if(channelFunctionsTableRowEntry.getChannelName() != null)
				logMsg += "; display channel name: " + channelFunctionsTableRowEntry.getChannelName();
			if(channelFunctionsTableRowEntry.getFunctionName() != null)
				logMsg += "; function: " + channelFunctionsTableRowEntry.getFunctionName();

			LOGGER.debug(logMsg);
		}
		syntheticChannelsControl.fireSyntheticChannelEntryEvent();
	}

	public void externalEditRow(ChannelFunctionsTableRowEntry updatedRow)
	{  
		// Archived devices get no commands; for live devices the channel is deleted by the row's
		// name and group, which already hold the updated values, and then re-created from the
		// row's command.
		if (!(syntheticChannelsControl.getVirtualDevice() instanceof ArchivedDevice)) {
			//remove old entry from the device
			String chName = updatedRow.getChannelName();
			String displayGrp = updatedRow.getGroupName();
			String deleteCommand = SyntheticChannelCommandUtils.generateDeleteCommandString(chName, displayGrp);
			DeviceResponseObject devResObj = ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), deleteCommand);
			if (devResObj.rawDeviceResponse != null && !devResObj.rawDeviceResponse.isEmpty()) {
				String logMsg = "SyntheticChannelsControl; Cmd: " + deleteCommand + "; Res: " + devResObj.rawDeviceResponse.getFirst();
				LOGGER.debug(logMsg);
			}

			//add the updated synthetic channel to the device
			String rowCmdExpression = updatedRow.getCommandExpression();
			devResObj = ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), rowCmdExpression);
			if (devResObj.rawDeviceResponse != null && !devResObj.rawDeviceResponse.isEmpty()) {
				String logMsg = "SyntheticChannelsControl; Cmd: " + rowCmdExpression + "; Res: " + devResObj.rawDeviceResponse.getFirst();
				LOGGER.debug(logMsg);
			}
			// The error dialog appears unless the reply is marked either SUCCESS or OK.
			if (!devResObj.isSUCCESS && !devResObj.isOK) {
				UserMessageDialog.showError("Synthetic Channel Setup Error", "An error occurred while refreshing synthetic channel definitions");
			}
		}
		syntheticChannelsControl.fireSyntheticChannelEntryEvent();
		updateCacheStats();
	}
	
	public ChannelFunctionsTableRowEntry generateNextEntry()
	{
		// The new index is one above the largest existing index, and -1 as the start gives 0 for
		// an empty table; indices 0, 1 and 4 give 5.
		int maxIndex = -1;
		ObservableList<ChannelFunctionsTableRowEntry> tableItems = table.getItems();
		for(ChannelFunctionsTableRowEntry entry : tableItems)
		{
			int rowIndex = entry.getIndex();
			if(rowIndex > maxIndex)
				maxIndex = rowIndex;
		}

		int newEntryIndex = maxIndex + 1;
		String newEntryExp = "";

		return new ChannelFunctionsTableRowEntry(newEntryIndex);
	}
	
	private void updateTableIndices()
	{
		// Indices are rewritten as 0 to n-1 in list order; deleting the middle of rows 0, 1 and 2
		// leaves rows 0 and 1.
		ObservableList<ChannelFunctionsTableRowEntry> tableItems = table.getItems();
		int numItems = tableItems.size();
		if (numItems == 0)
			return;
		
		for(int i = 0; i < numItems; ++i)
		{
			ChannelFunctionsTableRowEntry entry = tableItems.get(i);
			entry.setIndex(i);
		}
	}

	public Optional<ChannelFunctionsTableRowEntry> getRowFromNameAndGroup(String channelName, String groupName)
	{
		// Both the query group and each row group are converted to display form and compared
		// ignoring case, as are the names; rows with a null name or group never match, and the
		// first match wins.
		String testGroup = SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(groupName);

		return table.getItems().stream()
				.filter(entry -> {
					String rowChannelName = entry.getChannelName();
					String rowGroupName = entry.getGroupName();

					String testEntryGroup = (rowGroupName != null) ? SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(rowGroupName) : null;
					return rowChannelName != null && rowGroupName != null && rowChannelName.equalsIgnoreCase(channelName) && testEntryGroup.equalsIgnoreCase(testGroup);
				})
				.findFirst();
	}

	/**
	 * This method checks if the Synthetic Channel has already been created on the device (created earlier or in the previous session)
	 * @return List: all channels from the device: 0 element is the display name, 1 element is group name
	 */
	public List<String[]> deviceStreamCreatedChannels()
	{
		// Returns an empty list when the device does not respond.
		List<String[]> existingFunctionChannels = new ArrayList<>();

		if (syntheticChannelsControl.virtualDevice.isDeviceResponding())
		{
			String command = "stream created channels?";
			DeviceResponseObject devResObj = ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), command);
			
			if(devResObj.isSUCCESS || devResObj.isMultilineResponse)
			{
				//Prevent ArrayIndexOutOfBounds when no created channels exist
				if(devResObj.rawDeviceResponse != null && devResObj.rawDeviceResponse.size() == 2)
				{
					// A two-line reply whose first line is "No Created Channels" means there are
					// no channels.
					String response = devResObj.rawDeviceResponse.getFirst();
					if(response.equals("No Created Channels"))
					{
						return existingFunctionChannels;
					}
				}
				if(devResObj.rawDeviceResponse != null && (devResObj.rawDeviceResponse.size() >= 2)) 
				{
					// The last reply line is left out of the loop, so a reply of n lines yields at
					// most n-1 channels.
					for (int i = 0; i < devResObj.rawDeviceResponse.size() - 1; i++) {

						String chFunc = devResObj.rawDeviceResponse.get(i);

						// Name and group are read from the text between "chan(", the next comma
						// and the next ")". A line holding "chan( Ch1 , G1 )" gives {"Ch1", "G1"}
						// after trimming, and lines without that pattern are skipped.
						int chanIndex = chFunc.indexOf("chan(");
						int commaIndex = chFunc.indexOf(",", chanIndex + 5);
						int closingBracketIndex = chFunc.indexOf(")", commaIndex + 1);

						if(chanIndex != -1 && commaIndex != -1 && closingBracketIndex != -1)
						{
							String displayName = chFunc.substring(chanIndex + 5, commaIndex);

							String displayGroup = chFunc.substring(commaIndex + 1, closingBracketIndex);

							//make sure no whitespaces around
							displayName = displayName.trim();
							displayGroup = displayGroup.trim();

							String[] pair = new String[]{displayName, displayGroup};
							existingFunctionChannels.add(pair);
						}
					}
				}

			}
		}
		return existingFunctionChannels;
	}

	/**
	 * This method checks if the Synthetic Channel has already been created on the device (created earlier or in the previous session)
	 * @return List: the command strings of all created channels from the device
	 */
	public List<String> deviceStreamCreatedChannelStrings()
	{
		// Unlike deviceStreamCreatedChannels, this queries without first checking that the device
		// responds, and it detects failure with CmdStructUtilities.isTwoLineResponseFAIL.
		List<String> existingFunctionChannels = new ArrayList<>();


			String command = "stream created channels?";
			DeviceResponseObject devResObj = ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), command);
			boolean isFail = CmdStructUtilities.isTwoLineResponseFAIL(devResObj.rawDeviceResponse);

			if (!isFail)
			{
				//Prevent ArrayIndexOutOfBounds when no created channels exist
				if (devResObj.rawDeviceResponse.size() == 2)
				{
					// A two-line reply whose first line is "No Created Channels" yields an empty
					// list.
					String response = devResObj.rawDeviceResponse.getFirst();
					if (response.equals("No Created Channels"))
					{
						return existingFunctionChannels;
					}
				}
				if (devResObj.rawDeviceResponse.size() >= 2)
				{
					// Every reply line except the last is returned unparsed, so a three-line reply
					// gives two command strings for the parser.
					for (int i = 0; i < devResObj.rawDeviceResponse.size() - 1; i++)
					{
						String chFunc = devResObj.rawDeviceResponse.get(i);
						existingFunctionChannels.add(chFunc);
					}
				}

			}

		return existingFunctionChannels;
	}



	public boolean isAlreadyTableDisplayNameGroup(ChannelFunctionsTableRowEntry tableRow)
	{
		return isAlreadyTableDisplayNameGroup(tableRow.getChannelName(), tableRow.getGroupName());
	}

	/**
	 * Duplicates are checked through getRowFromNameAndGroup, which ignores case and normalises the
	 * group.
	 */
	public boolean isAlreadyTableDisplayNameGroup(String channelName, String groupName)
	{
		// If a row entry exists, then the channel name and group are not unique
		return getRowFromNameAndGroup(channelName, groupName).isPresent();
	}

	public static boolean isExistingChannel(List<String[]> existingChannels, String channelName, String channelGroup)
	{
		String testGroup = SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(channelGroup);

		// Each array holds the name at 0 and the group at 1. Both groups are converted to display
		// form and all comparisons ignore case, so an abbreviated group matches its display form.
		return existingChannels.stream()
				.anyMatch(existingChannel -> {
					String existingTestGroup = SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(existingChannel[1]); // group is in position 1 of the array

					return existingChannel[0].equalsIgnoreCase(channelName) && existingTestGroup.equalsIgnoreCase(testGroup);
				});
	}

	/**
	 * Get a list of all channel names and groups in the table rows (0 element is channelName, 1 element is groupName)
	 */
	public List<String[]> tableChannelNamesAndGroups()
	{
		// Rows missing a name or group are left out, and groups are returned as stored, not
		// converted.
		return table.getItems().stream()
				.filter(entry -> entry.getChannelName() != null && entry.getGroupName() != null)
				.map(entry -> new String[] {entry.getChannelName(), entry.getGroupName()} )
				.collect(Collectors.toList());
	}

	public int getRowIndex(String channelName, String channelGroup)
	{
		// Returns the row's stored index, or -1 when no row has that name and group.
		return getRowFromNameAndGroup(channelName, channelGroup).map(ChannelFunctionsTableRowEntry::getIndex).orElse(-1);
	}
	
	public TableView<ChannelFunctionsTableRowEntry> getTable()
	{
		return table;
	}
	
	public int numberTablesRows()
	{
		return table.getItems().size();
	}

	private void addListeners(ChannelFunctionsTableRowEntry rowEntry)
	{
		// The name and group are read when the enable value changes, not when the listener is
		// added, so an edited row sends its current name in the "stream created channel enable
		// chan(name,group) on|off" command.
		rowEntry.addEnableListener((observableValue, oldValue, newValue) ->
		{
			boolean isEnabled = newValue;
			String isOn = isEnabled ? "on" : "off";

			String cmd = "stream created channel enable chan(" + rowEntry.getChannelName() + ","
					+ SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(rowEntry.getGroupName()) + ") " + isOn;
			ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), cmd);
		});

	}
}
