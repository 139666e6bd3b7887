/*
 * Builds a five-column table description for one virtual device (names, cell kinds with their poll
 * or action commands, and per-column editability) and hands it to TableViewControl. show() then
 * places that control's TableView in its own window, with buttons to add, delete and clear rows.
 * The three lists are parallel, so index i of columnNames, cellTypes and editableColumns must
 * describe the same column. The constructor has to run before show(), which reads both fields it
 * sets.
 */
package application.chartWindow.tabPanes.controls.tableview;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import device.virtualDevice.VirtualDevice;

public class TableViewControlTest {

    private TableViewControl tableViewControl;
    /**
     * Created empty in the constructor and only given its buttons in show().
     */
    private HBox hb;

    public TableViewControlTest(VirtualDevice virtualDevice) {

        // Create a list of placeholder pollers and action commands

        DoNothingPollActionCommand indexPollActionCommand = new DoNothingPollActionCommand();
        DoNothingPollActionCommand channelPollActionCommand = new DoNothingPollActionCommand();
        VoltagePollActionCommand voltagePollActionCommand = new VoltagePollActionCommand("sig:12v:volt?", "sig:12v:volt");
        DoNothingPollActionCommand unitsPollActionCommand = new DoNothingPollActionCommand();

        CheckBoxActionCommand interpolatelPollActionCommand = new CheckBoxActionCommand("", "");

        // Create a list of column names

        List<String> columnNames = new ArrayList<>();

        // TableViewControl uses each name both as the header and as the PropertyValueFactory
        // property name, so the row entry type must expose matching properties.
        columnNames.add("Index");
        columnNames.add("Channel");
        columnNames.add("Voltage");
        columnNames.add("Units");
        columnNames.add("Interpolate");

        // Create the list of cellTypes

        List<TableControlCell<TableRowEntry, ?>> cellTypes = new ArrayList<>();

        TableControlCell<TableRowEntry, String> cellType0 = new TextFieldTableControlCell<>(virtualDevice, indexPollActionCommand, false, false, null);
        TableControlCell<TableRowEntry, String> cellType1 = new TextFieldTableControlCell<>(virtualDevice, channelPollActionCommand, false, false, null);
        TableControlCell<TableRowEntry, String> cellType2 = new TextFieldTableControlCell<>(virtualDevice, voltagePollActionCommand, true, true, null);

        // TableViewControl builds this column's choice box from this cell's getChoiceList().
        TableControlCell<TableRowEntry, String> cellType3 = new ChoiceBoxTableControlCell<>(virtualDevice, unitsPollActionCommand, false, true,
                FXCollections.observableArrayList("mV", "mA", "mW"), "mA");

        TableControlCell<TableRowEntry, Boolean> cellType4 = new CheckBoxTableControlCell<>(virtualDevice, interpolatelPollActionCommand, false);

        cellTypes.add(cellType0);
        cellTypes.add(cellType1);
        cellTypes.add(cellType2);
        cellTypes.add(cellType3);
        cellTypes.add(cellType4);

        // Create the list of editable columns

        List<Boolean> editableColumns = new ArrayList<>();

        // A column is only editable when both this flag and editableTable are true, so Index stays
        // read-only while the other four can be edited.
        editableColumns.add(false);
        editableColumns.add(true);
        editableColumns.add(true);
        editableColumns.add(true);
        editableColumns.add(true);

        // Set the boolean values for the whole table

        boolean editableTable = true;
        // Passed through to TextFieldTableCellWithTextFormatter for the three text-field columns;
        // false keeps their entries to whole numbers.
        boolean includeDecimal = false;

        this.tableViewControl = new TableViewControl(virtualDevice, columnNames, cellTypes, editableColumns, editableTable, includeDecimal);

        this.hb = new HBox();

    }

    public void show(){

        final Scene scene = new Scene(new Group());
        Stage stage = new Stage();
        stage.setTitle("Table View Sample");
        stage.setWidth(450);
        stage.setHeight(550);

        final Label label = new Label("Table");
        label.setFont(new Font("Arial", 20));

        Button addButton = new Button("Add Row");
        addButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {

                // The new row's index is the current row count, so rows added in turn read 0, 1,
                // 2; with two rows present, the next is "2".
                int numRows = tableViewControl.numberRows();
                int index = numRows;
                String indexStr = Integer.toString(index);

                tableViewControl.addRow(new ChannelVoltageUnitsTableCellEntryTest(indexStr, "5v", "5000", "mV", true));
            }
        });

        Button deleteButton = new Button("Delete Row");
        deleteButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {

                // getSelectedIndex() returns -1 when no row is selected, and the guard stops
                // remove(-1) from throwing.
                int selectedIndex = tableViewControl.getSelectionModel().getSelectedIndex();
                if (selectedIndex != -1) {
                    tableViewControl.getItems().remove(selectedIndex);
                }
            }
        });

        Button clearButton = new Button("Clear Table");
        clearButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {

                // Removes every row, with the same effect as clearTable().
                tableViewControl.getItems().clear();
            }
        });

        hb.getChildren().addAll(addButton, deleteButton, clearButton);
        hb.setSpacing(3);
        final VBox vbox = new VBox();
        vbox.setSpacing(5);
        vbox.setPadding(new Insets(10, 0, 0, 10));
        // Stacks the heading, the table and the button row top to bottom.
        vbox.getChildren().addAll(label, tableViewControl.getTableView(), hb);

        ((Group) scene.getRoot()).getChildren().addAll(vbox);

        stage.setScene(scene);
        stage.show();
    }

}
