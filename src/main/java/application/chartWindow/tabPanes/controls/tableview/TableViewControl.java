package application.chartWindow.tabPanes.controls.tableview;

import application.chartWindow.tabPanes.controls.DeviceControl;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ChoiceBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.Callback;
import javafx.util.converter.DefaultStringConverter;

import device.virtualDevice.VirtualDevice;

/**
 *  TableView for cells of a table
 */
public class TableViewControl extends DeviceControl{

    /**
     * The table view
     */
    private TableView<TableRowEntry> tableView;

    /**
     * List of table columns
     */
    private List<TableColumn<TableRowEntry,?>> tableColumns;

    /**
     * Null until setTableControlCallback is called; this class only stores and returns it.
     */
    protected TableControlCallback tableControlCallback;

    /** List of listeners for when the table is refreshed */
    private final List<Runnable> onRefreshListeners = new ArrayList<>();



    /**
     * <p> Constructor for the class. This function will build a tableview object but is not responsible
     * for adding it to a scene so that calling class may have access to the underlying object. </p>
     *
     * @param virtualDevice  The virtual device associated with the table
     *
     * @param columnNames      The list of names for the columns
     * @param cellTypes        The list of types of cell the columns will be
     * @param editableColumns  The list of columns enabled to be edited or overwritten by the user
     * @param editableTable     Whether the table is enable to be edited or overwritten by the user
     * @param includeDecimal    Whether a decimal point the table entries can be added (incase required only ints are needed)
     *
     * @throws IllegalArgumentException     Throws if the size of columnNames and cellTypes is not the same
     */
    public TableViewControl(VirtualDevice virtualDevice, List<String> columnNames, List<TableControlCell<TableRowEntry, ?>> cellTypes,
                            List<Boolean> editableColumns, boolean editableTable, boolean includeDecimal) throws IllegalArgumentException {

        // Initialise as a device control with the virtual device
        super(virtualDevice);

        // Validation happens in initialise after super has run, so bad lists throw only once the
        // DeviceControl part is built.
        initialise(columnNames, cellTypes, editableColumns, editableTable, includeDecimal);
    }

    /**
     * <p> Constructor for the class. This function will build a tableview object but is not responsible
     * for adding it to a scene so that calling class may have access to the underlying object. </p>
     *
     * <p> (Use this constructor if the TableView will contain Checkbox table columns) </p>
     *
     * @param virtualDevice  The virtual device associated with the table
     *
     * @param columnNames      The list of names for the columns
     * @param cellTypes        The list of types of cell the columns will be
     * @param editableColumns  The list of columns enabled to be edited or overwritten by the user
     * @param checkboxValueFactoryCallbacks The list of value factory callbacks required for checkbox tablecolumns
     * @param editableTable     Whether the table is enable to be edited or overwritten by the user
     * @param includeDecimal    Whether a decimal point the table entries can be added (incase required only ints are needed)
     *
     * @throws IllegalArgumentException     Throws if the size of columnNames and cellTypes are not the same
     * or if the sizes of columnNames and checkboxValueFactoryCallbacks is not the same
     */
    public TableViewControl(VirtualDevice virtualDevice, List<String> columnNames,
                            List<TableControlCell<TableRowEntry, ?>> cellTypes,
                            List<Boolean> editableColumns,
                            List<Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>>> checkboxValueFactoryCallbacks,
                            boolean editableTable, boolean includeDecimal) throws IllegalArgumentException {

        // Initialise as a device control with the virtual device
        super(virtualDevice);

        // The checkbox-capable path; this is the only one that can build CheckBoxTableControlCell
        // columns.
        initialise(columnNames, cellTypes, editableColumns, checkboxValueFactoryCallbacks, editableTable, includeDecimal);
    }

    /**
     * Initialises the object and builds the tableView
     *
     * @param columnNames       The list of names for the columns
     * @param cellTypes         The list of types of cell the columns will be
     * @param editableColumns   The list of columns enabled to be edited or overwritten by the user
     * @param editableTable     Whether the table is enable to be edited or overwritten by the user
     * @param includeDecimal    Whether a decimal point the table entries can be added (Just in case only ints are needed)
     */
    public void initialise(List<String> columnNames, List<TableControlCell<TableRowEntry, ?>> cellTypes,
                           List<Boolean> editableColumns, boolean editableTable, boolean includeDecimal)
            throws IllegalArgumentException {

        // The empty check comes first because two empty lists would pass the size check and build
        // a table with no columns.
        if ((columnNames.isEmpty()) || (cellTypes.isEmpty())) {
            throw new IllegalArgumentException ("columnNames or cellTypes are empty");
        }

        // editableColumns is not checked. buildTable reads it by index up to columnNames.size(),
        // so a shorter list throws IndexOutOfBoundsException.
        if (columnNames.size() != cellTypes.size()) {
            throw new IllegalArgumentException("columnNames and cellTypes must be of the same size");
        }

        // Build the tableView. This will initialise the tableView object and build up all the table columns required
        buildTable(columnNames, cellTypes, editableColumns, editableTable, includeDecimal);
    }

    /**
     * Initialises the object and builds the tableView
     *
     * @param columnNames       The list of names for the columns
     * @param cellTypes         The list of types of cell the columns will be
     * @param editableColumns   The list of columns enabled to be edited or overwritten by the user
     * @param checkboxValueFactoryCallbacks The list of value factory callbacks required for checkbox tablecolumns
     * @param editableTable     Whether the table is enable to be edited or overwritten by the user
     * @param includeDecimal    Whether a decimal point the table entries can be added (Just in case only ints are needed)
     *
     * @throws IllegalArgumentException     Throws if the size of columnNames and cellTypes are not the same
     * or if the sizes of columnNames and checkboxValueFactoryCallbacks is not the same
     */
    public void initialise(List<String> columnNames, List<TableControlCell<TableRowEntry, ?>> cellTypes,
                           List<Boolean> editableColumns,
                           List<Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>>> checkboxValueFactoryCallbacks,
                           boolean editableTable, boolean includeDecimal)
            throws IllegalArgumentException {

        if ((columnNames.isEmpty()) || (cellTypes.isEmpty())) {
            throw new IllegalArgumentException ("columnNames or cellTypes are empty");
        }

        if (columnNames.size() != cellTypes.size()) {
            throw new IllegalArgumentException("columnNames and cellTypes must be of the same size");
        }

        // Every column needs an entry, even non-checkbox ones. Only the entry at a checkbox
        // column's index is read.
        if (columnNames.size() != checkboxValueFactoryCallbacks.size()) {
            throw new IllegalArgumentException("columnNames and checkboxValueFactoryCallbacks must be of the same size");
        }

        // Build the tableView. This will initialise the tableView object and build up all the table columns required
        buildTable(columnNames, cellTypes, editableColumns, checkboxValueFactoryCallbacks, editableTable, includeDecimal);
    }

    /**
     * Builds the tableView.
     *
     * @param columnNames       The list of names for the columns
     * @param cellTypes         The list of types of cell the columns will be
     * @param editableColumns   The list of columns enabled to be edited or overwritten by the user
     * @param editableTable     Whether the table is enable to be edited or overwritten by the user
     * @param includeDecimal    Whether a decimal point the table entries can be added (Just in case only ints are needed)
     *
     */
    @SuppressWarnings("unchecked")
    private void buildTable(List<String> columnNames, List<TableControlCell<TableRowEntry, ?>> cellTypes,
                            List<Boolean> editableColumns, boolean editableTable, boolean includeDecimal) {
        // Each build replaces tableView and tableColumns, so calling initialise again drops the
        // old table and its rows.
        tableView = new TableView<>();

        int numberCols = columnNames.size();

        tableColumns = new ArrayList<>();

        TableColumn<TableRowEntry, String> column;
        // Index i in columnNames, cellTypes and editableColumns all describe the same column.
        for (int i = 0; i < numberCols; i++){

            String columName = columnNames.get(i);
            TableControlCell<TableRowEntry, ?> cellType = cellTypes.get(i);

            if (cellType instanceof TextFieldTableControlCell) {
                // The generic cast is unchecked and cannot fail at runtime; only the instanceof
                // test above guards the type.
                TextFieldTableControlCell<TableRowEntry> textFieldCellType = (TextFieldTableControlCell<TableRowEntry>) cellType;

                column = new TableColumn<>(columName);
                // PropertyValueFactory looks the value up on the row by the column name. For
                // example, column "Voltage" reads voltageProperty() or getVoltage(), so column
                // names must match row members.
                column.setCellValueFactory(new PropertyValueFactory<>(columName));

                // Format the column to only allow ints or doubles
                column.setCellFactory(TextFieldTableCellWithTextFormatter.forTableColumn(new DefaultStringConverter(), includeDecimal));

                // Attach the event handlers to this column
                column.setOnEditCommit(textFieldCellType);
                // One handler object receives start, commit and cancel events, so it must tell
                // them apart by event type.
                column.setOnEditCancel(textFieldCellType);
                column.setOnEditStart(textFieldCellType);

                tableColumns.add(column);
                tableView.getColumns().add(column);

            } else if (cellType instanceof ChoiceBoxTableControlCell) {
                ChoiceBoxTableControlCell<TableRowEntry> choiceBoxCellType = (ChoiceBoxTableControlCell<TableRowEntry>) cellType;

                column = new TableColumn<>(columName);
                column.setCellValueFactory(new PropertyValueFactory<>(columName));
                // The choice list is captured once here and shared by every cell in this column.
                column.setCellFactory(ChoiceBoxTableCell.forTableColumn(choiceBoxCellType.getChoiceList()));

                // Attach the event handlers to this column
                column.setOnEditCommit(choiceBoxCellType);
                column.setOnEditCancel(choiceBoxCellType);
                column.setOnEditStart(choiceBoxCellType);

                tableColumns.add(column);
                tableView.getColumns().add(column);

            } else if (cellType instanceof ComboBoxTableControlCell) {
                ComboBoxTableControlCell<TableRowEntry> comboBoxCellType = (ComboBoxTableControlCell<TableRowEntry>) cellType;

                column = new TableColumn<>(columName);
                column.setCellValueFactory(new PropertyValueFactory<>(columName));
                column.setCellFactory(ComboBoxTableCell.forTableColumn(comboBoxCellType.getChoiceList()));

                // Attach the event handlers to this column
                column.setOnEditCommit(comboBoxCellType);
                column.setOnEditCancel(comboBoxCellType);
                column.setOnEditStart(comboBoxCellType);

                tableColumns.add(column);
                tableView.getColumns().add(column);

            } else if (cellType instanceof CheckBoxTableControlCell) {

                // Checkbox columns need a value factory callback that this overload does not have,
                // so the whole build stops here.
                throw new IllegalArgumentException ("Use the TableViewControl(...,checkboxValueFactoryCallbacks,...) constructor instead for checkbox table cells");
            }
        }

        // Set whether the table is editable; the editability of each column is set below
        tableView.setEditable(editableTable);

        // This relies on exactly one column per cell type. A cell type that matches no branch
        // leaves tableColumns shorter, and get(i) then throws.
        for (int i = 0; i < numberCols; i++){
            tableColumns.get(i).setEditable(editableColumns.get(i));
        }

    }

    /**
     * Builds the tableView.
     *
     * @param columnNames       The list of names for the columns
     * @param cellTypes         The list of types of cell the columns will be
     * @param editableColumns   The list of columns enabled to be edited or overwritten by the user
     * @param checkboxValueFactoryCallbacks The list of value factory callbacks required for checkbox tablecolumns
     * @param editableTable     Whether the table is enable to be edited or overwritten by the user
     * @param includeDecimal    Whether a decimal point the table entries can be added (Just in case only ints are needed)
     *
     */
    @SuppressWarnings("unchecked")
    private void buildTable(List<String> columnNames, List<TableControlCell<TableRowEntry, ?>> cellTypes,
                            List<Boolean> editableColumns,
                            List<Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>>> checkboxValueFactoryCallbacks,
                            boolean editableTable, boolean includeDecimal) {

        tableView = new TableView<>();

        int numberCols = columnNames.size();

        tableColumns = new ArrayList<>();

        TableColumn<TableRowEntry, String> column;
        TableColumn<TableRowEntry, Boolean> booleanColumn;
        for (int i = 0; i < numberCols; i++){

            String columName = columnNames.get(i);
            TableControlCell<TableRowEntry, ?> cellType = cellTypes.get(i);

            if (cellType instanceof TextFieldTableControlCell) {
                TextFieldTableControlCell<TableRowEntry> textFieldCellType = (TextFieldTableControlCell<TableRowEntry>) cellType;

                column = new TableColumn<>(columName);
                column.setCellValueFactory(new PropertyValueFactory<>(columName));

                // Format the column to only allow ints or doubles
                column.setCellFactory(TextFieldTableCellWithTextFormatter.forTableColumn(new DefaultStringConverter(), includeDecimal));

                // Attach the event handlers to this column
                column.setOnEditCommit(textFieldCellType);
                column.setOnEditCancel(textFieldCellType);
                column.setOnEditStart(textFieldCellType);

                tableColumns.add(column);
                tableView.getColumns().add(column);

            } else if (cellType instanceof ChoiceBoxTableControlCell) {
                ChoiceBoxTableControlCell<TableRowEntry> choiceBoxCellType = (ChoiceBoxTableControlCell<TableRowEntry>) cellType;

                column = new TableColumn<>(columName);
                column.setCellValueFactory(new PropertyValueFactory<>(columName));
                column.setCellFactory(ChoiceBoxTableCell.forTableColumn(choiceBoxCellType.getChoiceList()));

                // Attach the event handlers to this column
                column.setOnEditCommit(choiceBoxCellType);
                column.setOnEditCancel(choiceBoxCellType);
                column.setOnEditStart(choiceBoxCellType);

                tableColumns.add(column);
                tableView.getColumns().add(column);

            } else if (cellType instanceof ComboBoxTableControlCell) {
                ComboBoxTableControlCell<TableRowEntry> comboBoxCellType = (ComboBoxTableControlCell<TableRowEntry>) cellType;

                column = new TableColumn<>(columName);
                column.setCellValueFactory(new PropertyValueFactory<>(columName));
                column.setCellFactory(ComboBoxTableCell.forTableColumn(comboBoxCellType.getChoiceList()));

                // Attach the event handlers to this column
                column.setOnEditCommit(comboBoxCellType);
                column.setOnEditCancel(comboBoxCellType);
                column.setOnEditStart(comboBoxCellType);

                tableColumns.add(column);
                tableView.getColumns().add(column);

            } else if (cellType instanceof CheckBoxTableControlCell) {
                CheckBoxTableControlCell<TableRowEntry> checkBoxCellType = (CheckBoxTableControlCell<TableRowEntry>) cellType;

                booleanColumn = new TableColumn<>(columName);
                // The callback at the same index as this column supplies its Boolean value.
                booleanColumn.setCellValueFactory(checkboxValueFactoryCallbacks.get(i));
                // No edit handlers are attached to checkbox columns, so changes reach the row only
                // through the value the callback returns.
                booleanColumn.setCellFactory(CheckBoxTableCell.forTableColumn(booleanColumn));

                tableColumns.add(booleanColumn);
                tableView.getColumns().add(booleanColumn);
            }
        }

        // Set whether the table is editable; the editability of each column is set below
        tableView.setEditable(editableTable);

        for (int i = 0; i < numberCols; i++){
            tableColumns.get(i).setEditable(editableColumns.get(i));
        }

    }


    /**
     * Returns the number of rows in the table
     * @return  The number of rows
     */
    public int numberRows () {
        // Counts every item in the backing list, including rows scrolled out of view.
        return tableView.getItems().size();
    }

    /** Returns the number of columns in the table
     * @return  The number of columns
     */
    public int numberCols () {
        return tableColumns.size();
    }

    /**
     * Returns true if the tableView is empty else false
     * @return  True if tableView is empty else false
     */
    public boolean isEmpty() {
        // Equivalent to numberRows() == 0.
        if (numberRows() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Adds a new row to the table
     * @param row The new row to add
     * @return  True if row was added else false
     */
    public boolean addRow(TableRowEntry row) {
        // The items list accepts duplicates, so an equal row is still added. Call isRow first to
        // avoid that.
        boolean added = tableView.getItems().add(row);
        return added;
    }

    /**
     * Returns true if the row exists in the table
     * @return  True if row exists else false
     */
    public boolean isRow(TableRowEntry row) {
        // Rows are compared by their string values in order, not by identity. Two rows match only
        // if they have the same length and every value is equal, and two empty rows always match.
        // Values in the given row must not be null, or equals throws.
        List<String> rowValues = row.getRowValues();
        ObservableList<TableRowEntry> tableRows = this.getItems();

        for (TableRowEntry tableRow: tableRows) {
            List<String> tableRowValues = tableRow.getRowValues();

            if (tableRowValues.size() != rowValues.size()){
                continue;
            }

            boolean matches = true;
            for (int i = 0; i < rowValues.size(); i++) {
                if (!rowValues.get(i).equals(tableRowValues.get(i))) {
                    matches = false;
                    break;
                }
            }

            if (matches) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets the tableView object associated with the object
     * @return  The tableView object
     */
    public TableView<TableRowEntry> getTableView() {
        return tableView;
    }

    /**
     * Gets the items in the list
     *
     * @return The items in the list
     */
    public ObservableList<TableRowEntry> getItems() {
        // This is the live list, so changes to it show in the table.
        return tableView.getItems();
    }

    /**
     * Gets the selection model of the table
     *
     * @return  the selection model
     */
    public TableView.TableViewSelectionModel<TableRowEntry> getSelectionModel() {
        return tableView.getSelectionModel();
    }

    /**
     * Gets the list of columns of the table view
     *
     * @return The table columns
     */
    public List<TableColumn<TableRowEntry,?>> getTableColumns(){
        // Returns the internal list itself, not a copy.
        return tableColumns;
    }

    /**
     * Clears all rows from the table
     */
    public void clearTable (){
        tableView.getItems().clear();
    }

    /**
     * Refreshes the table
     */
    public void refreshTable (){
        // Redraws cells so that changes made inside row objects become visible. Listeners run
        // afterwards on the calling thread.
        tableView.refresh();
        onRefreshListeners.forEach(Runnable::run);
    }

    public TableControlCallback getTableControlCallback() {
        return tableControlCallback;
    }

    public void setTableControlCallback(TableControlCallback tableControlCallback) {
        this.tableControlCallback = tableControlCallback;
    }

    /**
     * Creates the default text field cell factory for a TableColumn
     * @return  The cell factory
     */
    private Callback<TableColumn<TableRowEntry,String>, TableCell<TableRowEntry, String>> defaultTextFieldCellFactory() {
        // A plain text field with no formatter, unlike the factory buildTable uses.
        Callback<TableColumn<TableRowEntry, String>, TableCell<TableRowEntry, String>>
                defaultCellFactory = TextFieldTableCell.forTableColumn();
        return defaultCellFactory;
    }

    /**
     * Text Field cell factory including CSS styling to change text-box-border to red
     * whenever the item of the cell changes
     * @return  the modified text field cell factory
     */
    private Callback<TableColumn<TableRowEntry,String>, TableCell<TableRowEntry, String>> textFieldCellFactory() {
        Callback<TableColumn<TableRowEntry, String>, TableCell<TableRowEntry, String>>
                defaultCellFactory = TextFieldTableCell.forTableColumn();
        Callback<TableColumn<TableRowEntry,String>, TableCell<TableRowEntry, String>>
                cellFactory = col -> {
            TableCell<TableRowEntry,String> cell = defaultCellFactory.call(col);
            // The style is applied on every item change, including when a cell is reused for
            // another row, and is never reset.
            cell.itemProperty().addListener((obs, oldValue, newValue) -> {
                cell.setStyle("-fx-text-box-border: red; -fx-focus-color: red;");
            });
            return cell ;
        };
        return cellFactory;
    }

    /**
     * Registers a Runnable to be executed whenever {@code refreshTable()} is called.
     *
     * <p>Listeners are invoked synchronously, in the order they were added.</p>
     *
     * @param listener Runnable to execute after the table refresh is complete.
     */
    public void addOnRefreshListener(Runnable listener) {
        // There is no duplicate check, so a runnable added twice runs twice. Listeners cannot be
        // removed.
        onRefreshListeners.add(listener);
    }
}
