/*
 * Builds the threshold trigger table for the supply outputs 3v3, 5v and 12v, with one row per
 * output and quantity (Current or Power) holding a level, a unit and an on flag. initialise reuses
 * the parent's columns and swaps in an edit cell for the level column. addTableRows picks which
 * outputs to show from the device definition and the output mode, then polls each threshold from
 * the device. The command builders turn a row label such as "5v Current" into
 * TRIGger:OUT:THReshold commands, and tableControlCallback keeps the level and on columns
 * consistent after each edit; polarity does not apply, so its builders return null.
 */
package application.chartWindow.tabPanes.triggering;

import commands.DeviceResponseObject;

import application.ChartWindowController;
import application.Globals;
import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.controls.EditCell;
import application.chartWindow.tabPanes.controls.tableview.TableControlCallback;
import application.chartWindow.tabPanes.controls.tableview.TableRowEntry;
import application.chartWindow.tabPanes.validators.TextFieldValidator;

import com.elsano.qc.utils.UnitConverter;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import device.deviceXML.Channel;
import device.deviceXML.Param;
import device.deviceXML.XMLDeviceDefinition;
import device.virtualDevice.VirtualDevice;

import utils.comparators.ChannelNameComparator;

public final class TriggeringTablePPM extends TriggeringTable implements TableControlCallback {

    public TriggeringTablePPM(
            VirtualDevice virtualDevice,
            TextFieldValidator levelTextFieldValidator,
            String outputMode) {

        // Unlike the digital table this passes a level validator, used in tableControlCallback,
        // and an output mode that may be null, in which case addTableRows reads the mode from the
        // device.
        super(virtualDevice, levelTextFieldValidator, false, outputMode);

        tableViewControl.setTableControlCallback(this);
    }

    protected void initialise(boolean includeDecimal) {

        // The parent builds the columns first; the level column at index 1 then gets a string edit
        // cell. The cast is unchecked, so column 1 must hold String values.
        super.initialise(includeDecimal);

        // Set the custom cell factory.
        //
        TableColumn<TableRowEntry, String> levelCol = (TableColumn<TableRowEntry, String>) tableViewControl.getTableColumns().get(1);
        levelCol.setCellFactory(column -> {
            return EditCell.createStringEditCell();
        });
    }

    /**
     * A given output mode is used as it is; only a null mode costs a device query.
     */
    protected void addTableRows() {

        if (outputMode == null) {

            addTableRows_default();

        } else {

            addTableRows_output_mode(outputMode);
        }
    }

    private void addTableRows_default() {

        // The reply is lower-cased so it compares with "5v" and "3v3" below, and a failed query
        // falls back to "5v". A mode passed to the constructor is not lower-cased, so it must
        // already be in that form to match.
        DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, "conf:out:mode?");
        String outMode = "5v";
        if (devResObj.isSUCCESS) {
            outMode = devResObj.responseString.toLowerCase();
        }

        addTableRows_output_mode(outMode);
    }

    /**
     * Chooses outputs from the device definition's supply channels: 12v whenever its Type param is
     * Physical, 5v only when Physical and the mode is "5v", and 3v3 when Physical, or when
     * Alternate with mode "3v3". Example: with mode "3v3", a Physical 5v channel is left out and
     * an Alternate 3v3 channel is shown. Each inner loop stops at the first Type param that
     * qualifies, so one supply channel entry adds its name at most once.
     */
    private void addTableRows_output_mode(String outMode) {

        // A list of the channels to add.
        //
        List<String> channelsToAdd = new ArrayList<>();

        // Collect the physical supply channels, plus 3v3 when it is the alternate output mode.
        //
        XMLDeviceDefinition xmlDevDef = virtualDevice.getXMLDeviceDefinition();
        List<Channel> supplyChannels = xmlDevDef.supply.getSupplyChannels();
        for (Channel supplyChannel : supplyChannels) {
            if (supplyChannel.getName().equals("12v")) {
                List<Param> params = supplyChannel.getParam();
                for (Param param : params) {
                    String paramName = param.getName();
                    if (paramName.equals("Type")) {
                        String paramValue = param.getValue();
                        if (paramValue.equals("Physical")) {
                            channelsToAdd.add("12v");
                            break;
                        }
                    }
                }
            } else if (supplyChannel.getName().equals("5v")) {
                List<Param> params = supplyChannel.getParam();
                for (Param param : params) {
                    String paramName = param.getName();
                    if (paramName.equals("Type")) {
                        String paramValue = param.getValue();
                        if (paramValue.equals("Physical") && outMode.equals("5v")) {
                            channelsToAdd.add("5v");
                            break;
                        }
                    }
                }
            } else if (supplyChannel.getName().equals("3v3")) {
                List<Param> params = supplyChannel.getParam();
                for (Param param : params) {
                    String paramName = param.getName();
                    if (paramName.equals("Type")) {
                        String paramValue = param.getValue();
                        if ((paramValue.equals("Physical")) || ((paramValue.equals("Alternate") && outMode.equals("3v3")))) {
                            channelsToAdd.add("3v3");
                            break;
                        }
                    }
                }
            }
        }

        // Sort the list of channels.
        //
        channelsToAdd.sort(new ChannelNameComparator());

        // Define the list of TableRowEntry rows.
        //
        ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
        // The responding check uses the virtual device of the chart window held in Globals, not
        // this table's virtualDevice; when that device is not responding no rows are built and the
        // table ends up empty.
        List<TableRowEntry> rowsToAdd = new ArrayList<>();
        if (chartWindowController.getVirtualDevice().isDeviceResponding()) {

            // Parse through the list of channels and populate the list of TableRowEntry items.
            //
            ExecuteCommand executeCommand = new ExecuteCommand(virtualDevice);
            // rowIndex advances only when a row is added, so skipped polls leave no gaps in the
            // indices.
            int rowIndex = 0;
            for (String channel : channelsToAdd) {

                // Process the Current thresholds.
                //
                String command = "TRIGger:OUT:THReshold:" + channel + ":CURrent?";
                String response = executeCommand.executePoll(command);
                // A null reply or one starting with "FAIL" adds no row for this quantity. "OFF"
                // gives a row with level "OFF" and the on flag cleared; any other reply except
                // "ON" has its units removed by UnitConverter and gives a row with the flag set.
                if ((response != null) && (response.startsWith("FAIL") == false)) {

                    if (response.equals("OFF")) {

                        // Row values run label, level, unit, on flag, the order that
                        // getEnabledTriggerDetails and tableControlCallback read by index 0 to 3.
                        rowsToAdd.add(new TriggeringTable.TriggeringThresholdTableRowEntry(
                                rowIndex++,
                                channel + " Current",
                                response,
                                "mA",
                                false));

                    } else if (response.equals("ON")) {

                        // No row is added for an ON response.
                        //
                    } else {

                        response = UnitConverter.removeUnitsAndToInteger(response);
                        rowsToAdd.add(new TriggeringTable.TriggeringThresholdTableRowEntry(
                                rowIndex++,
                                channel + " Current",
                                response,
                                "mA",
                                true));
                    }
                }

                // Power.
                //
                command = "TRIGger:OUT:THReshold:" + channel + ":POWer?";
                // Power is polled the same way with unit "mW", so each output gives up to two
                // rows, Current first.
                response = executeCommand.executePoll(command);
                if ((response != null) && (response.startsWith("FAIL") == false)) {

                    if (response.equals("OFF")) {

                        rowsToAdd.add(new TriggeringTable.TriggeringThresholdTableRowEntry(
                                rowIndex++,
                                channel + " Power",
                                response,
                                "mW",
                                false));

                    } else if (response.equals("ON")) {

                        // No row is added for an ON response.
                        //
                    } else {

                        response = UnitConverter.removeUnitsAndToInteger(response);
                        rowsToAdd.add(new TriggeringTable.TriggeringThresholdTableRowEntry(
                                rowIndex++,
                                channel + " Power",
                                response,
                                "mW",
                                true));
                    }
                }
            }
        }

        // The old rows are removed only after all polls finish.
        tableViewControl.clearTable();
        for (TableRowEntry rowToAdd : rowsToAdd) {
            tableViewControl.addRow(rowToAdd);
        }
    }

    /**
     * The output comes from the label prefix (3v3, 5v or 12v) and the quantity from the label
     * text, checked Voltage, Current, then Power. Example: "5v Current" gives
     * "TRIGger:OUT:THReshold:5v:CURrent?". A label with no known prefix leaves the output out;
     * level and unit are not used.
     */
    protected String level_buildPollCommand(String channel, String level, String unit) {

        boolean is3v3 = false;
        boolean is5v = false;
        boolean is12v = false;
        if (channel.startsWith("3v3")) {
            is3v3 = true;
        } else if (channel.startsWith("5v")) {
            is5v = true;
        } else if (channel.startsWith("12v")) {
            is12v = true;
        }

        boolean isVoltage = false;
        boolean isCurrent = false;
        boolean isPower = false;
        if (channel.contains("Voltage")) {
            isVoltage = true;
        } else if (channel.contains("Current")) {
            isCurrent = true;
        } else if (channel.contains("Power")) {
            isPower = true;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("TRIGger:OUT:THReshold:");
        if (is3v3) {
            sb.append("3v3");
        } else if (is5v) {
            sb.append("5v");
        } else if (is12v) {
            sb.append("12v");
        }
        if (isVoltage) {
            sb.append(":VOLTage?");
        } else if (isCurrent) {
            sb.append(":CURrent?");
        } else if (isPower) {
            sb.append(":POWer?");
        }

        return sb.toString();
    }

    /**
     * An "OFF" unit sends level 0 in place of the given level. Example: "12v Power", level "500",
     * unit "mW", addLevel true gives "TRIGger:OUT:THReshold:12v:POWer 500"; with unit "OFF" it
     * ends in " 0", and with addLevel false no value is appended.
     */
    protected String level_buildActionCommand(String channel, String level, String unit, boolean addLevel) {

        boolean is3v3 = false;
        boolean is5v = false;
        boolean is12v = false;
        if (channel.startsWith("3v3")) {
            is3v3 = true;
        } else if (channel.startsWith("5v")) {
            is5v = true;
        } else if (channel.startsWith("12v")) {
            is12v = true;
        }

        boolean isVoltage = false;
        boolean isCurrent = false;
        boolean isPower = false;
        if (channel.contains("Voltage")) {
            isVoltage = true;
        } else if (channel.contains("Current")) {
            isCurrent = true;
        } else if (channel.contains("Power")) {
            isPower = true;
        }

        String value = level;
        if (unit.equals("OFF")) {
            value = "0";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("TRIGger:OUT:THReshold:");
        if (is3v3) {
            sb.append("3v3");
        } else if (is5v) {
            sb.append("5v");
        } else if (is12v) {
            sb.append("12v");
        }
        if (isVoltage) {
            sb.append(":VOLTage");
        } else if (isCurrent) {
            sb.append(":CURrent");
        } else if (isPower) {
            sb.append(":POWer");
        }

        if (addLevel) {
            sb.append(" ");
            sb.append(value);
        }

        return sb.toString();
    }

    /**
     * Supply thresholds have no polarity, so both polarity builders return null.
     */
    protected String polarity_buildPollCommand(String channel, String polarity) {
        return null;
    }

    protected String polarity_buildActionCommand(String channel, String polarity, boolean addPolarity) {
        return null;
    }

    /**
     * Same label parsing as the level builders; unit is not used. On sends the level itself and
     * off sends OFF: "3v3 Current" with level "200" gives "TRIGger:OUT:THReshold:3v3:CURrent 200"
     * when on and "TRIGger:OUT:THReshold:3v3:CURrent OFF" when off.
     */
    protected String on_buildActionCommand(String channel, String level, String unit, boolean on) {

        boolean is3v3 = false;
        boolean is5v = false;
        boolean is12v = false;
        if (channel.startsWith("3v3")) {
            is3v3 = true;
        } else if (channel.startsWith("5v")) {
            is5v = true;
        } else if (channel.startsWith("12v")) {
            is12v = true;
        }

        boolean isVoltage = false;
        boolean isCurrent = false;
        boolean isPower = false;
        if (channel.contains("Voltage")) {
            isVoltage = true;
        } else if (channel.contains("Current")) {
            isCurrent = true;
        } else if (channel.contains("Power")) {
            isPower = true;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("TRIGger:OUT:THReshold:");
        if (is3v3) {
            sb.append("3v3");
        } else if (is5v) {
            sb.append("5v");
        } else if (is12v) {
            sb.append("12v");
        }
        if (isVoltage) {
            sb.append(":VOLTage");
        } else if (isCurrent) {
            sb.append(":CURrent");
        } else if (isPower) {
            sb.append(":POWer");
        }

        String command = sb.toString();

        if (on) {
            command = sb.toString();
            command = command + " " + level;
        } else {
            command = sb.toString();
            command = command + " OFF";
        }

        return command;
    }

    /**
     * Builds the same query as level_buildPollCommand, for example "12v Power" gives
     * "TRIGger:OUT:THReshold:12v:POWer?"; type is not used.
     */
    protected String on_buildPollCommand(String channel, String type) {
        boolean is3v3 = false;
        boolean is5v = false;
        boolean is12v = false;
        if (channel.startsWith("3v3")) {
            is3v3 = true;
        } else if (channel.startsWith("5v")) {
            is5v = true;
        } else if (channel.startsWith("12v")) {
            is12v = true;
        }

        boolean isVoltage = false;
        boolean isCurrent = false;
        boolean isPower = false;
        if (channel.contains("Voltage")) {
            isVoltage = true;
        } else if (channel.contains("Current")) {
            isCurrent = true;
        } else if (channel.contains("Power")) {
            isPower = true;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("TRIGger:OUT:THReshold:");
        if (is3v3) {
            sb.append("3v3");
        } else if (is5v) {
            sb.append("5v");
        } else if (is12v) {
            sb.append("12v");
        }
        if (isVoltage) {
            sb.append(":VOLTage");
        } else if (isCurrent) {
            sb.append(":CURrent");
        } else if (isPower) {
            sb.append(":POWer");
        }
        sb.append("?");

        return sb.toString();
    }

    /**
     * Keeps rows whose on column (index 3) is "TRUE" and joins level and unit into one level
     * string, so "200" and "mA" give "200mA"; polarity stays empty. The list comes from
     * Stream.toList and cannot be modified.
     */
    public List<TriggerDetail> getEnabledTriggerDetails() {

        ObservableList<TableRowEntry> items = getTableViewControl().getItems();

        return items.stream()
                .map(TableRowEntry::getRowValues)
                .filter(rowValues -> (rowValues.get(3).equals("TRUE")))
                .map(values -> {

                    String channel = values.get(0);
                    String polarity = "";
                    String level = values.get(1) + values.get(2);

                    return new TriggeringTable.TriggerDetail(channel, level, polarity);
                })
                .toList();
    }

    @Override
    public void tableControlCallback(TableView<?> tableView, TableRowEntry row, int rowIndex, int colIndex) {

        // After a level edit the on flag follows the validator: a null or "OFF" result clears it,
        // anything else sets it. The validator's result is only tested, not written back into the
        // level cell.
        if (colIndex == 1) {

            String levelValue = row.getRowValues().get(1);
            String levelValueValidated = levelTextFieldValidator.validateUserInput(levelValue, row.getRowValues());
            if ((levelValueValidated == null) || levelValueValidated.equals("OFF")) {

                row.setValue(3, false);

            } else {

                row.setValue(3, true);
            }

        } else if (colIndex == 3) {

            // Turning the flag on is undone unless the level parses as a plain integer, so "OFF",
            // "1.5" or "200mA" leave it off. Turning it off sets the level to "OFF", the same
            // value addTableRows shows for a disabled threshold.
            if (row.getRowValues().get(3).equals("TRUE")) {

                String levelValueStr = row.getRowValues().get(1);
                try {
                    Integer.parseInt(levelValueStr);
                } catch (NumberFormatException exception) {
                    row.setValue(3, false);
                }

            } else {

                row.setValue(1, "OFF");
            }
        }
        // Refreshes after every edit so the view shows any values changed above.
        tableViewControl.refreshTable();
    }
}
