package application.chartWindow.tabPanes.triggering;

import commands.DeviceResponseObject;

import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.controls.EditCell;
import application.chartWindow.tabPanes.controls.tableview.CheckBoxTableControlCell;
import application.chartWindow.tabPanes.controls.tableview.ChoiceBoxTableControlCell;
import application.chartWindow.tabPanes.controls.tableview.TableControlCallback;
import application.chartWindow.tabPanes.controls.tableview.TableControlCell;
import application.chartWindow.tabPanes.controls.tableview.TableRowEntry;
import application.chartWindow.tabPanes.controls.tableview.TableViewControl;
import application.chartWindow.tabPanes.controls.tableview.TextFieldTableControlCell;
import application.chartWindow.tabPanes.validators.TextFieldValidator;

import com.elsano.qc.utils.UnitConverter;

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

/***
 * Triggering control table, with settings matched to the PAM controller (can control voltage, current or dV triggering).
 * This control has its own constructor as it uses slightly different commands.
 */
public final class TriggeringTablePAM extends TriggeringTable implements TableControlCallback {
  private static final Logger LOGGER = LoggerFactory.getLogger(TriggeringTablePAM.class);

  /***
   * Pam-specific constructor.
   * @param virtualDevice: the QPS device interface
   * @param levelTextFieldValidator: the validator to verify all level values are valid
   */
  public TriggeringTablePAM(VirtualDevice virtualDevice, TextFieldValidator levelTextFieldValidator) {
    super(virtualDevice, levelTextFieldValidator, false);
    // This must follow super(), which builds tableViewControl through initialise; before that the
    // field is not set.
    tableViewControl.setTableControlCallback(this);  //in case of changes to the "Level" column.
  }

  /***
   * Initialise the class.  Called from constructor.
   */
  @Override
  protected void initialise(boolean includeDecimal) {
    //create the poll commands
    DoNothingPollActionCommand channelPollActionCommand = new DoNothingPollActionCommand();
    LevelPollActionCommand levelPollActionCommand = new LevelPollActionCommand();
    DoNothingPollActionCommand unitActionCommand = new DoNothingPollActionCommand();
    PolarityPollActionCommand polarityPollActionCommand = new PolarityPollActionCommand();
    OnActionCommand_PAM_Analogs onActionCommand = new OnActionCommand_PAM_Analogs();

    //create the column names
    List<String> columnNames = new ArrayList<>();
    columnNames.add("Channel");
    columnNames.add("Level");
    columnNames.add("Unit");
    columnNames.add("Polarity");
    columnNames.add("On");

    //create the table columns
    List<TableControlCell<TableRowEntry, ?>> cellTypes = new ArrayList<>();
    TableControlCell<TableRowEntry, String> cellType0 = new TextFieldTableControlCell<>(virtualDevice, channelPollActionCommand, false, false, null);
    TableControlCell<TableRowEntry, String> cellType1 = new TextFieldTableControlCell<>(virtualDevice, levelPollActionCommand, true, true, levelTextFieldValidator);
    TableControlCell<TableRowEntry, String> cellType2 = new ChoiceBoxTableControlCell<>(virtualDevice, unitActionCommand, false, false, FXCollections.observableArrayList("mV", "mA", "mW"), "mV");
    TableControlCell<TableRowEntry, String> cellType3 = new ChoiceBoxTableControlCell<>(virtualDevice, polarityPollActionCommand, true, true, FXCollections.observableArrayList("RISING", "FALLING"), "RISING");
    CheckBoxTableControlCell<TableRowEntry> checkboxCell = new CheckBoxTableControlCell<>(virtualDevice, onActionCommand, true);
    // The same checkbox cell is used both as a column type and as the source of the column-4 value
    // factory below.
    TableControlCell<TableRowEntry, Boolean> cellType4 = checkboxCell;
    cellTypes.add(cellType0);
    cellTypes.add(cellType1);
    cellTypes.add(cellType2);
    cellTypes.add(cellType3);
    cellTypes.add(cellType4);

    //set editable columns
    List<Boolean> editableColumns = new ArrayList<>();
    // The three lists below are indexed by column, so each must keep five entries in the order
    // Channel, Level, Unit, Polarity, On.
    editableColumns.add(false);
    editableColumns.add(true);
    editableColumns.add(false);
    editableColumns.add(true);
    editableColumns.add(true);

    //set checkbox callbacks
    List<Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>>> checkboxValueFactoryCallbacks = new ArrayList<>();
    // Only the On column takes a checkbox value factory; the other four stay null.
    checkboxValueFactoryCallbacks.add(null);
    checkboxValueFactoryCallbacks.add(null);
    checkboxValueFactoryCallbacks.add(null);
    checkboxValueFactoryCallbacks.add(null);
    Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>> callback = checkboxCell.getCallback();
    checkboxValueFactoryCallbacks.add(callback);

    //now we can create the table view
    final boolean editableTable = true;
    tableViewControl = new TableViewControl(
            virtualDevice,
            columnNames,
            cellTypes,
            editableColumns,
            checkboxValueFactoryCallbacks,
            editableTable,
            includeDecimal);

    //some cell types need links back to the table
    levelPollActionCommand.setTableViewControl(tableViewControl);
    polarityPollActionCommand.setTableViewControl(tableViewControl);
    onActionCommand.setTableViewControl(tableViewControl);

    //add the table rows
    addTableRows();

    //now add the TableViewControl to each of the cell types
    cellType0.setTableViewControl(tableViewControl);
    cellType1.setTableViewControl(tableViewControl);
    cellType2.setTableViewControl(tableViewControl);
    cellType3.setTableViewControl(tableViewControl);
    cellType4.setTableViewControl(tableViewControl);

    //The Level column is now of a different type. Requires a cellFactory to alter
    //the type of cell that will be displayed.
    TableColumn<TableRowEntry, String> levelCol = (TableColumn<TableRowEntry, String>) tableViewControl.getTableColumns().get(1);
    levelCol.setCellFactory(column -> {
      return EditCell.createStringEditCell();
    });
  }


  /***
   * Occasionally, we need to rebuild the entire table from the DUT.
   * This takes all non-digital channels of the fixture, queries the DUT for their
   * trigger settings and then refreshes the contents of the current table with this.
   */
  @Override
  protected void addTableRows() {
    FixtureChannels fixtureChannels = virtualDevice.getFixture().getFixtureChannels();
    List<TableRowEntry> rowsToAdd = new ArrayList<>();

    //we have to convert from the channel type (VAD) to the more user friendly version
    Map<String, String> vad = new HashMap<>();
    vad.put("V", "Voltage");
    vad.put("A", "Current");
    vad.put("D", "Digital");

    int rowIndex = 0;

    List<FixtureChannel> fChannels = fixtureChannels.getFixtureChannels();

    for (FixtureChannel fChannel : fChannels) {
      String name = fChannel.name.trim();
      String type = fChannel.type.trim();

      // Digital channels are skipped, so row indexes count only analogue channels; e.g. channels
      // V, D, A give rows 0 and 1.
      if (!type.equals("D")) {
        String value = "";
        String polarity = "";
        boolean on = fChannel.enabled;

        //fetch the current level, polarity and on state from the DUT
        if (virtualDevice.isDeviceResponding()) {
          // Fetch levels
          String cmdThreshold = "trigger:" + type + ":" + name + ":threshold?";
          DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, cmdThreshold);
          String msg = "Triggering; Cmd: " + cmdThreshold;
          if (devResObj.isSUCCESS) {
            value = devResObj.responseString;
            value = UnitConverter.removeUnits(value);
            msg += ("; Res: " + devResObj.responseString);
            // A device threshold of exactly "0" is shown as "OFF", the same value
            // level_buildActionCommand turns back into 0; a response such as "0.0" is not caught.
            if (value.equals("0")) {
              value = "OFF";
            }
          }
          LOGGER.debug(msg);

          // Fetch polarity
          String cmdPolarity = "trigger:" + type + ":" + name + ":polarity?";
          devResObj = ExecuteCommand.executeCommand(virtualDevice, cmdPolarity);
          msg = "Triggering; Cmd: " + cmdPolarity;
          if (devResObj.isSUCCESS) {
            polarity = devResObj.responseString;
            msg += ("; Res: " + polarity);
          }
          LOGGER.debug(msg);

          // Fetch on/off
          String cmdEnable = on_buildPollCommand(name, type);
          devResObj = ExecuteCommand.executeCommand(virtualDevice, cmdEnable);
          msg = "Triggering; Cmd: " + cmdEnable;
          if (devResObj.isSUCCESS) {
            String onoff = devResObj.responseString;
            msg += ("; Res: " + onoff);
            // Any response other than exactly "ON" counts as off; if this poll fails, the
            // fixture's enabled flag is kept.
            on = onoff.equals("ON");
          }
          LOGGER.debug(msg);
        }

        //add to the row
        String channelText;
        // Types outside V, A and D keep their raw letter in the label, which the command builders
        // above do not recognise.
        if (vad.get(type) == null) {
          channelText = name + " " + type;
        } else {
          channelText = name + " " + vad.get(type);
        }
        String unit = fChannel.unit;
        rowsToAdd.add(new TriggeringThresholdTableRowEntry_PAM_Analogs(rowIndex++, channelText, value, unit, polarity, on));
      }
    }

    // Rows are collected first and the table is cleared only afterwards, so the table is not left
    // empty while the device is being polled.
    tableViewControl.clearTable();
    for (TableRowEntry rowToAdd : rowsToAdd) {
      tableViewControl.addRow(rowToAdd);
    }
  }

  /***
   * Build a poll command for the Level column (PAM specific):
   *    "trigger:(A/V/D):<channelname>:threshold?" where (A/V/D) represents type
   * @param channel the channel name, with Units, i.e. (J3-1 Voltage, J4-3 Current, D2 Digital)
   * @param level ignored
   * @param unit ignored
   * @return the built-up command
   */
  @Override
  protected String level_buildPollCommand(String channel, String level, String unit)
  {
    //cannot divide up as 4-1 will affect 4-12
    int wsIndex = channel.indexOf(" ");
    // The channel name is everything before the first space, e.g. "J4-12 Voltage" gives "J4-12"; a
    // label with no space makes indexOf return -1 and substring throw.
    String channelName = channel.substring(0, wsIndex);
    boolean isVoltage = false;
    boolean isCurrent = false;
    boolean isDigital = false;

    // Type is read back from the label text that addTableRows built, so the words "Voltage",
    // "Current" and "Digital" here must match the vad map there; a label matching none gives
    // "trigger::name:threshold?".
    if (channel.contains("Voltage")) {
      isVoltage = true;
    } else if (channel.contains("Current")) {
      isCurrent = true;
    } else if (channel.contains("Digital")) {
      isDigital = true;
    }

    StringBuilder sb = new StringBuilder("trigger:");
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
    sb.append("threshold?");

    return sb.toString();
  }

  /***
   * Build an action command for the Level column (PAM specific):
   *    "trigger:(A/V/D):<channelname>:threshold <value>" where (A/V/D) represents type
   * @param channel the channel name, with Units, i.e. (J3-1 Voltage, J4-3 Current, D2 Digital)
   * @param level the level value
   * @param unit the unit of measurement (i.e. mV); "OFF" sends a value of 0
   * @param addLevel set to false to remove the value from command
   * @return the built-up command
   */
  @Override
  protected String level_buildActionCommand(String channel, String level, String unit, boolean addLevel)
  {
    //get the channel and unit.  As we can have J1-1 and J1-11, we cannot use trims etc. This might change later...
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

    String value = level;
    // The unit, not the level, decides the OFF case: a unit of "OFF" always sends 0, whatever
    // level holds.
    if (unit.equals("OFF")) {
      value = "0";
    }

    StringBuilder sb = new StringBuilder("trigger:");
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
    sb.append("threshold");

    if (addLevel) {
      sb.append(" ");
      sb.append(value);
    }

    return sb.toString();
  }

  /***
   * Build a poll command for the Polarity column (PAM specific):
   *    "trigger:(A/V/D):<channelname>:polarity?" where (A/V/D) represents type
   * @param channel the channel name, with Units, i.e. (J3-1 Voltage, J4-3 Current, D2 Digital)
   * @param polarity ignored
   * @return the built-up command
   */
  @Override
  protected String polarity_buildPollCommand(String channel, String polarity) {
    //cannot divide up as 4-1 will affect 4-12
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

    StringBuilder sb = new StringBuilder("trigger:");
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

  /***
   * Build an action command for the Polarity column (PAM specific):
   *    "trigger:(A/V/D):<channelname>:polarity <polarity>" where (A/V/D) represents type
   * @param channel the channel name, with Units, i.e. (J3-1 Voltage, J4-3 Current, D2 Digital)
   * @param polarity the polarity, (i.e. RISING/FALLING)
   * @param addPolarity set to false to remove polarity from command
   * @return the built-up command
   */
  @Override
  protected String polarity_buildActionCommand(String channel, String polarity, boolean addPolarity)
  {
    //cannot divide up as 4-1 will affect 4-12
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

    StringBuilder sb = new StringBuilder("trigger:");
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

  /***
   * Build an action command for the On column (PAM specific):
   *    "trigger:(A/V/D/dV):<channelname>:ENAble (ON/OFF)" where (A/V/D/dV) represents (current/voltage/digital/delta-voltage) depending on channel
   * @param channel the channel name, with Units, i.e. (J3-1 Voltage, J4-3 Current, D2 Digital)
   * @param level ignored
   * @param unit the unit, checked for delta-voltage (dV)
   * @param on the on/off state
   * @return the built-up command
   */
  @Override
  protected String on_buildActionCommand(String channel, String level, String unit, boolean on) {
    //cannot divide up as 4-1 will affect 4-12
    int wsIndex = channel.indexOf(" ");
    String channelName = channel.substring(0, wsIndex);
    boolean isVoltage = false;
    boolean isCurrent = false;
    boolean isDigital = false;
    boolean isDeltaVoltage = false;

    if (channel.contains("Voltage")) {
      isVoltage = true;
    } else if (channel.contains("Current")) {
      isCurrent = true;
    } else if (channel.contains("Digital")) {
      isDigital = true;
    } else if (channel.contains("dV") || unit.contains("dV")) {
      isDeltaVoltage = true;
    }

    StringBuilder sb = new StringBuilder("trigger:");
    if (isVoltage) {
      sb.append("V");
    } else if (isCurrent) {
      sb.append("A");
    } else if (isDigital) {
      sb.append("D");
    } else if (isDeltaVoltage) {
      sb.append("dV");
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

  /***
   * Build a poll command for the On column (PAM specific):
   *    "trigger:<type>:<channelname>:ENAble?"
   * @param channel the channel name, without units (i.e. J3-1)
   * @param type the channel type (A/V/D/dV)
   * @return the built-up command
   */
  @Override
  protected String on_buildPollCommand(String channel, String type) {
    StringBuilder sb = new StringBuilder("trigger:");
    sb.append(type);
    sb.append(":");
    sb.append(channel);
    sb.append(":ENAble?");

    return sb.toString();
  }

  /***
   * This function creates a list of enabled channels (i.e. channel 1 rising, channel 2 falling,
   * etc).
   *
   * @return the enabled triggers and their parameters
   */
  @Override
  public List<TriggerDetail> getEnabledTriggerDetails() {
    ObservableList<TableRowEntry> items = getTableViewControl().getItems();

    //convert to a trigger detail
    return items.stream()
            .map(TableRowEntry::getRowValues)
            .filter(rowValues -> rowValues.get(4).equals("TRUE"))
            .map(values -> {
              String channel = values.get(0);
              String polarity = values.get(3);
              String level = values.get(1) + values.get(2);
              return new TriggerDetail(channel, level, polarity);
            })
            .toList();
  }

  /***
   * Callback from table when an interactive action has occurred (i.e. clicking checkbox).
   * Populate row information (i.e. channel units etc), and enforce validation of Level column.
   *
   * @param tableView the table that has been interacted with
   * @param row the row that has been interacted with
   * @param rowIndex the row index
   * @param colIndex the column that has been interacted with
   */
  @Override
  public void tableControlCallback(TableView<?> tableView, TableRowEntry row, int rowIndex, int colIndex) {
    //get the tableViewControl and the current row, to see what action we need to take.
    if (colIndex == 1) {
      //have adjusted, set to ON
      String levelValue = row.getRowValues().get(1);
      // A null result means the level failed validation; both that and "OFF" clear the On box,
      // while any other valid level ticks it.
      String levelValueValidated = levelTextFieldValidator.validateUserInput(levelValue, row.getRowValues());

      if ("OFF".equals(levelValueValidated)) {
        row.setValue(4, false);
      } else if (levelValueValidated != null) {
        row.setValue(4, true);
      } else {
        row.setValue(4, false);
      }
    } else if (colIndex == 3) {
      //polarity, do nothing
    } else if (colIndex == 4) {
      //on column entry
      String onValue = row.getRowValues().get(4);
      // Unticking writes "OFF" into Level so the row shows the trigger as disabled; ticking polls
      // the device for the real level instead.
      if (onValue.equals("FALSE")) {
        row.setValue(1, "OFF");
      } else {
        //force a poll of DUT settings
        TriggeringThresholdTableRowEntry_PAM_Analogs trigRow = (TriggeringThresholdTableRowEntry_PAM_Analogs)row;
        String channel = trigRow.getChannel();
        String level = "";
        String unit = "";

        //now poll the DUT for this entry
        String levelCmd = level_buildPollCommand(channel, level, unit);
        DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, levelCmd);

        if (devResObj.isSUCCESS) {
          String deviceLevel = devResObj.responseString;

          // The device response is split into number and unit, e.g. "150mV" gives Level "150" and
          // Unit "mV".
          String levelValue = UnitConverter.removeUnits(deviceLevel);
          String levelUnit = UnitConverter.removeNumber(deviceLevel);

          row.setValue(1, levelValue);
          row.setValue(2, levelUnit);
        } else {
          // A failed level poll blanks Level but leaves Unit and Polarity as they were.
          row.setValue(1, "");
        }

        String polarity = trigRow.getPolarity();
        String polarityCmd = polarity_buildPollCommand(channel, polarity);

        devResObj = ExecuteCommand.executeCommand(virtualDevice, polarityCmd);

        if (devResObj.isSUCCESS) {
          String polarityResponse = devResObj.responseString;
          row.setValue(3, polarityResponse);
        }
      }
    }

    // Every path refreshes the table, so changes made by setValue above are shown even when
    // nothing else changed.
    tableViewControl.refreshTable();
  }
}
