/*
 * Builds and fills a three-column trigger table (channel label, RISING/FALLING polarity, on
 * checkbox) for the fixture's digital channels only, and turns row labels into device command
 * strings. initialise creates the columns and the TableViewControl, hands that control to the
 * action commands and cells, then calls addTableRows. addTableRows reads each digital channel's
 * polarity and enable state from the device when it responds. The polarity and enable action
 * builders parse the row label ("name Digital"), while on_buildPollCommand takes the raw name and
 * type letter. getEnabledTriggerDetails reads the checked rows back out, and the level builders
 * return null because digital channels carry no level.
 */
package application.chartWindow.tabPanes.triggering;

import commands.DeviceResponseObject;

import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.controls.tableview.CheckBoxTableControlCell;
import application.chartWindow.tabPanes.controls.tableview.ChoiceBoxTableControlCell;
import application.chartWindow.tabPanes.controls.tableview.TableControlCallback;
import application.chartWindow.tabPanes.controls.tableview.TableControlCell;
import application.chartWindow.tabPanes.controls.tableview.TableRowEntry;
import application.chartWindow.tabPanes.controls.tableview.TableViewControl;
import application.chartWindow.tabPanes.controls.tableview.TextFieldTableControlCell;

import fixtures.FixtureChannel;
import fixtures.FixtureChannels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.VirtualDevice;

public final class TriggeringTablePAM_Digitals extends TriggeringTable implements TableControlCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(TriggeringTablePAM_Digitals.class);

    public TriggeringTablePAM_Digitals(VirtualDevice virtualDevice) {

        // No level validator is passed, since this table has no level column; the callback line
        // below needs tableViewControl to be non-null once the superclass constructor returns, and
        // this class assigns it in initialise.
        super(virtualDevice, null, false);

        // Registers this table so each cell edit ends in tableControlCallback, which here only
        // refreshes the view.
        tableViewControl.setTableControlCallback(this);
    }

    protected void initialise(boolean includeDecimal) {

        // The channel column is read-only, so its poll command does nothing; the polarity and on
        // commands get the table control later, once it exists.
        TriggeringTable.DoNothingPollActionCommand channelPollActionCommand = new TriggeringTable.DoNothingPollActionCommand();
        TriggeringTable.PolarityPollActionCommand polarityPollActionCommand = new TriggeringTable.PolarityPollActionCommand();
        TriggeringTable.OnActionCommand_Digitals onActionCommand = new TriggeringTable.OnActionCommand_Digitals();

        List<String> columnNames = new ArrayList<>();
        columnNames.add("Channel");
        columnNames.add("Polarity");
        columnNames.add("On");

        List<TableControlCell<TableRowEntry, ?>> cellTypes = new ArrayList<>();

        TableControlCell<TableRowEntry, String> cellType0 = new TextFieldTableControlCell<TableRowEntry>(
                virtualDevice,
                channelPollActionCommand,
                false,
                false,
                null);

        // Polarity column: a choice of RISING or FALLING with RISING as the initial choice.
        TableControlCell<TableRowEntry, String> cellType1 = new ChoiceBoxTableControlCell<TableRowEntry>(
                virtualDevice,
                polarityPollActionCommand,
                true,
                true,
                FXCollections.observableArrayList("RISING", "FALLING"),
                "RISING");

        CheckBoxTableControlCell<TableRowEntry> checkboxCell = new CheckBoxTableControlCell<>(
                virtualDevice,
                onActionCommand,
                true);
        TableControlCell<TableRowEntry, Boolean> cellType2 = checkboxCell;

        cellTypes.add(cellType0);
        cellTypes.add(cellType1);
        cellTypes.add(cellType2);

        // One flag per column, in the same order as columnNames: the channel label is fixed,
        // polarity and on can be edited.
        List<Boolean> editableColumns = new ArrayList<>();
        editableColumns.add(false);
        editableColumns.add(true);
        editableColumns.add(true);

        // Value factories are matched to columns by position, so the two non-checkbox columns get
        // null and only index 2 gets the checkbox callback.
        List<Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>>> checkboxValueFactoryCallbacks = new ArrayList<>();
        checkboxValueFactoryCallbacks.add(null);
        checkboxValueFactoryCallbacks.add(null);
        Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>> callback = checkboxCell.getCallback();
        checkboxValueFactoryCallbacks.add(callback);

        boolean editableTable = true;
        tableViewControl = new TableViewControl(
                virtualDevice,
                columnNames,
                cellTypes,
                editableColumns,
                checkboxValueFactoryCallbacks,
                editableTable,
                includeDecimal);

        // The commands were built before the control existed, so they can only be given it now.
        polarityPollActionCommand.setTableViewControl(tableViewControl);
        onActionCommand.setTableViewControl(tableViewControl);

        addTableRows();

        // Each cell is linked to the same control that now holds the rows.
        cellType0.setTableViewControl(tableViewControl);
        cellType1.setTableViewControl(tableViewControl);
        cellType2.setTableViewControl(tableViewControl);
    }

    /**
     * Rebuilds the rows from the fixture's channel list, keeping only type "D" channels. Each row
     * starts from polarity "" and the fixture's enabled flag; when the device responds, a
     * successful polarity poll replaces the polarity and a successful enable poll replaces the
     * flag. A failed poll keeps the default and is only logged.
     */
    protected void addTableRows() {

        FixtureChannels fixtureChannels = virtualDevice.getFixture().getFixtureChannels();

        List<TableRowEntry> rowsToAdd = new ArrayList<>();

        // Maps a type letter to the label suffix; only "D" is reached because other types are
        // skipped, so channel "D1" of type "D" becomes the label "D1 Digital".
        Map<String, String> vad = new HashMap<>();
        vad.put("V", "Voltage");
        vad.put("A", "Current");
        vad.put("D", "Digital");

        int rowIndex = 0;
        List<FixtureChannel> fChannels = fixtureChannels.getFixtureChannels();
        for (FixtureChannel fChannel : fChannels) {

            // Trimming lets padded fixture values still match "D" and keeps spaces out of the
            // commands and labels.
            String name = fChannel.name.trim();
            String type = fChannel.type.trim();

            if (type.equals("D")) {
                String polarity = "";
                boolean on = fChannel.enabled;

                if (virtualDevice.isDeviceResponding()) {

                    // For name "D1" this sends "trigger:D:D1:polarity?"; the raw reply becomes the
                    // polarity cell value.
                    String cmdPolarity = "trigger:" + type + ":" + name + ":polarity?";
                    DeviceResponseObject devResObj = ExecuteCommand.executeCommand(
                            virtualDevice,
                            cmdPolarity);
                    String msg = "Triggering; Cmd: " + cmdPolarity;
                    if (devResObj.isSUCCESS) {
                        polarity = devResObj.responseString;
                        msg += "; Res: " + polarity;
                    }
                    LOGGER.debug(msg);

                    String cmdEnable = on_buildPollCommand(name, type);
                    devResObj = ExecuteCommand.executeCommand(
                            virtualDevice,
                            cmdEnable);
                    msg = "Triggering; Cmd: " + cmdEnable;
                    if (devResObj.isSUCCESS) {
                        String on_off = devResObj.responseString;
                        msg += "; Res: " + on_off;
                        // Only an exact "ON" reply enables the row; any other successful reply,
                        // such as "OFF" or "on", disables it.
                        if (on_off.equals("ON")) {
                            on = true;
                        } else {
                            on = false;
                        }
                    }
                    LOGGER.debug(msg);
                }

                // rowIndex counts only digital rows, so indices run from 0 without gaps even when
                // other channel types sit between them.
                rowsToAdd.add(new TriggeringTable.TriggeringThresholdTableRowEntry_Digitals(rowIndex++, name + " " + vad.get(type), polarity, on));
            }
        }

        // The table is cleared only after all device polls finish, so the old rows stay in the
        // list until the new ones are ready.
        tableViewControl.clearTable();
        for (TableRowEntry rowToAdd : rowsToAdd) {
            tableViewControl.addRow(rowToAdd);
        }
    }

    /**
     * Digital channels have no threshold level, so both level builders return null.
     */
    protected String level_buildPollCommand(String channel, String level, String unit) {
        return null;
    }

    protected String level_buildActionCommand(String channel, String level, String unit, boolean addLevel) {
        return null;
    }

    /**
     * Expects a row label such as "D1 Digital": the name is the text before the first space, and a
     * label with no space makes substring throw StringIndexOutOfBoundsException. The type letter
     * comes from the first matching word, checked Voltage, Current, then Digital; with none, the
     * letter is left out, giving "trigger::D1:polarity?". Example: "D1 Digital" gives
     * "trigger:D:D1:polarity?"; polarity is not used.
     */
    protected String polarity_buildPollCommand(String channel, String polarity) {

        int wsIndex = channel.indexOf(" ");
        String channelName = channel.substring(0, wsIndex);
        boolean isVoltage = false;
        boolean isCurrent = false;
        boolean isDigital = false;

        if (channel.contains("Voltage")) {
            isVoltage = true;
        } else if (channel.contains("Current")) {
            isCurrent = true;
        } else if (channel.contains("Digital")) {
            isDigital = true;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("trigger:");
        if (isVoltage) {
            sb.append("V");
        } else if (isCurrent) {
            sb.append("A");
        } else if (isDigital) {
            sb.append("D");
        }
        sb.append(":");
        sb.append(channelName);
        sb.append(":");
        sb.append("polarity?");

        return sb.toString();
    }

    /**
     * Same label parsing as the poll builder. With addPolarity true, "D1 Digital" and "FALLING"
     * give "trigger:D:D1:polarity FALLING"; with false the value is left off.
     */
    protected String polarity_buildActionCommand(String channel, String polarity, boolean addPolarity) {

        int wsIndex = channel.indexOf(" ");
        String channelName = channel.substring(0, wsIndex);
        boolean isVoltage = false;
        boolean isCurrent = false;
        boolean isDigital = false;

        if (channel.contains("Voltage")) {
            isVoltage = true;
        } else if (channel.contains("Current")) {
            isCurrent = true;
        } else if (channel.contains("Digital")) {
            isDigital = true;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("trigger:");
        if (isVoltage) {
            sb.append("V");
        } else if (isCurrent) {
            sb.append("A");
        } else if (isDigital) {
            sb.append("D");
        }
        sb.append(":");
        sb.append(channelName);
        sb.append(":");
        sb.append("polarity");
        if (addPolarity) {
            sb.append(" ");
            sb.append(polarity);
        }

        return sb.toString();
    }

    /**
     * level and unit are not used. "D1 Digital" gives "trigger:D:D1:ENAble ON" when on is true and
     * "trigger:D:D1:ENAble OFF" when false.
     */
    protected String on_buildActionCommand(String channel, String level, String unit, boolean on) {

        int wsIndex = channel.indexOf(" ");
        String channelName = channel.substring(0, wsIndex);
        boolean isVoltage = false;
        boolean isCurrent = false;
        boolean isDigital = false;

        if (channel.contains("Voltage")) {
            isVoltage = true;
        } else if (channel.contains("Current")) {
            isCurrent = true;
        } else if (channel.contains("Digital")) {
            isDigital = true;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("trigger:");
        if (isVoltage) {
            sb.append("V");
        } else if (isCurrent) {
            sb.append("A");
        } else if (isDigital) {
            sb.append("D");
        }
        sb.append(":");
        sb.append(channelName);
        sb.append(":ENAble");
        if (on) {
            sb.append(" ON");
        } else {
            sb.append(" OFF");
        }

        return sb.toString();
    }

    /**
     * Unlike the other builders this takes the bare channel name and type letter, as addTableRows
     * has them, not a row label: "D1" and "D" give "trigger:D:D1:ENAble?".
     */
    protected String on_buildPollCommand(String channel, String type) {
        StringBuilder sb = new StringBuilder();
        sb.append("trigger:");
        sb.append(type);
        sb.append(":");
        sb.append(channel);
        sb.append(":ENAble?");

        return sb.toString();
    }

    /**
     * Keeps rows whose on column (index 2) holds the string "TRUE" and maps each to its label and
     * polarity with an empty level. The list comes from Stream.toList, so it cannot be modified.
     */
    public List<TriggerDetail> getEnabledTriggerDetails() {

        ObservableList<TableRowEntry> items = getTableViewControl().getItems();

        return items.stream()
                .map(TableRowEntry::getRowValues)
                .filter(rowValues -> (rowValues.get(2).equals("TRUE")))
                .map(values -> {

                    String channel = values.get(0);
                    String polarity = values.get(1);
                    String level = "";

                    return new TriggeringTable.TriggerDetail(channel, level, polarity);
                })
                .toList();
    }

    /**
     * Each edit only refreshes the view; no column values are adjusted here.
     */
    @Override
    public void tableControlCallback(TableView<?> tableView, TableRowEntry row, int rowIndex, int colIndex) {

        tableViewControl.refreshTable();
    }
}
