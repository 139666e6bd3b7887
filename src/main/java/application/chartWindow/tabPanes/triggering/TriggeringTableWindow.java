/*
 * Builds a non-modal window that holds the threshold-trigger tables suited to the device's
 * identity, and reports the enabled triggers to a callback supplied by the caller. The constructor
 * picks one branch by identity. PPM_PAM and PAM_AC get a single PAM table. PAM adds a digitals
 * table beneath that one. PPM gets a 3v3 table and a 5v table; setOutputMode shows one of them and
 * points triggeringTable at it. Any other identity gets no table. Every created table's refresh
 * listener, and the window's close request, call onContentUpdate, which gathers enabled trigger
 * details from the tables in use and hands the list to updateCallback. The window is built hidden
 * until show is called.
 */
package application.chartWindow.tabPanes.triggering;

import commands.DeviceResponseObject;

import appBase.AboutDialog;

import application.Globals;
import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.validators.PAMTriggerLevelTextFieldValidator;
import application.chartWindow.tabPanes.validators.PPMTriggerLevelTextFieldValidator;
import application.chartWindow.tabPanes.validators.TextFieldValidator;
import application.qpsMain;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.stage.Modality;
import javafx.stage.Stage;

import device.deviceXML.Identity;
import device.virtualDevice.VirtualDevice;

public class TriggeringTableWindow {

    /**
     * Receives the list that onContentUpdate builds, each time a table refreshes and again when
     * the window closes.
     */
    private final Consumer<List<TriggeringTable.TriggerDetail>> updateCallback;
    private final VirtualDevice virtualDevice;
    private final Stage stage;

    // 2 tables for PPM devices, only one of them shown at a time
    private TriggeringTable triggeringTable_ppm_3v3;
    private TriggeringTable triggeringTable_ppm_5v;

    /**
     * Created only for PAM devices. onContentUpdate appends its triggers after those of the main
     * table.
     */
    private TriggeringTable triggeringTable_pam_digitals;

    // main table for PPM_PAM, PAM and PAM_AC devices; the shown table for PPM devices
    private TriggeringTable triggeringTable;

    // 0 table for Other devices

    public TriggeringTableWindow(Consumer<List<TriggeringTable.TriggerDetail>> updateCallback, VirtualDevice virtualDevice) {
        this.updateCallback = updateCallback;
        this.virtualDevice = virtualDevice;

        // Single-column grid with 10 px gaps. Each table takes its own row, and row counts the
        // rows.
        GridPane pane = new GridPane(10, 10);
        pane.setPadding(new Insets(10));

        ColumnConstraints columnConstraints = new ColumnConstraints();
        // The one column grows to the window's width, so the tables stretch horizontally.
        columnConstraints.setHgrow(Priority.ALWAYS);
        columnConstraints.setFillWidth(true);
        pane.getColumnConstraints().add(columnConstraints);

        RowConstraints rowConstraints = new RowConstraints();
        // The same constraint object is added for every row, so rows keep their preferred height
        // instead of taking spare vertical space.
        rowConstraints.setVgrow(Priority.NEVER);

        int row = 0;

        // The checks below are an else-if chain, so the first match wins: a PPM_PAM device never
        // reaches the PPM branch.
        Identity identity = virtualDevice.getIdentity();

        // ---------------------------------------------------------------------
        if (identity.isPPM_PAM()) {
            // add validator for trigger level
            TextFieldValidator levelTextFieldValidator = new PAMTriggerLevelTextFieldValidator(virtualDevice);
            // add table
            triggeringTable = new TriggeringTablePAM(virtualDevice, levelTextFieldValidator);
            // The refresh listener re-sends the trigger list whenever this table refreshes.
            pane.addRow(row, triggeringTable.tableViewControl.getTableView());
            pane.getRowConstraints().add(rowConstraints);
            triggeringTable.getTableViewControl().addOnRefreshListener(this::onContentUpdate);
            row++;
        }
        // ---------------------------------------------------------------------
        else if (identity.isPAM()) {
            // add validator for trigger level
            TextFieldValidator levelTextFieldValidator = new PAMTriggerLevelTextFieldValidator(virtualDevice);
            // add table
            triggeringTable = new TriggeringTablePAM(virtualDevice, levelTextFieldValidator);
            pane.addRow(row, triggeringTable.tableViewControl.getTableView());
            pane.getRowConstraints().add(rowConstraints);
            triggeringTable.getTableViewControl().addOnRefreshListener(this::onContentUpdate);
            row++;

            // add digital triggering table
            triggeringTable_pam_digitals = new TriggeringTablePAM_Digitals(virtualDevice);
            // The digitals table goes in the second row, and no level validator is passed to it.
            pane.addRow(row, triggeringTable_pam_digitals.tableViewControl.getTableView());
            pane.getRowConstraints().add(rowConstraints);
            triggeringTable_pam_digitals.getTableViewControl().addOnRefreshListener(this::onContentUpdate);
            row++;

        }
        // ---------------------------------------------------------------------
        else if (identity.isPPM()) {
            // create a single shared user text input validator
            TextFieldValidator levelTextFieldValidator = new PPMTriggerLevelTextFieldValidator(virtualDevice.getXMLDeviceDefinition());
            // 2 tables, one for 3v3 and one for 5v
            triggeringTable_ppm_3v3 = new TriggeringTablePPM(virtualDevice, levelTextFieldValidator, "3v3");
            // Both tables share one validator built from the device's XML definition. The third
            // argument names the output mode each table belongs to.
            triggeringTable_ppm_5v = new TriggeringTablePPM(virtualDevice, levelTextFieldValidator, "5v");
            pane.addRow(row, triggeringTable_ppm_3v3.tableViewControl.getTableView());
            pane.getRowConstraints().add(rowConstraints);
            row++;
            pane.addRow(row, triggeringTable_ppm_5v.tableViewControl.getTableView());
            pane.getRowConstraints().add(rowConstraints);
            row++;

            // show only one of the tables at any time
            triggeringTable_ppm_3v3.getTableViewControl().getTableView().managedProperty().bind(triggeringTable_ppm_3v3.getTableViewControl().getTableView().visibleProperty());
            // Binding managed to visible removes the hidden table from layout, so it leaves no
            // empty row in the grid.
            triggeringTable_ppm_5v.getTableViewControl().getTableView().managedProperty().bind(triggeringTable_ppm_5v.getTableViewControl().getTableView().visibleProperty());
            // Falls back to the 5v table when the device is not responding or the query fails.
            String outMode = "5v";
            if (virtualDevice.isDeviceResponding()) {
                DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, "conf:out:mode?");
                if (devResObj.isSUCCESS) {
                    // Lower-cased before setOutputMode compares it with "3v3". Any other reply
                    // selects the 5v table.
                    outMode = devResObj.responseString.toLowerCase();
                }
            }
            // Sets triggeringTable, which onContentUpdate uses to tell which PPM table is shown,
            // before the refresh listeners are attached.
            setOutputMode(outMode);
            triggeringTable_ppm_3v3.getTableViewControl().addOnRefreshListener(this::onContentUpdate);
            triggeringTable_ppm_5v.getTableViewControl().addOnRefreshListener(this::onContentUpdate);
        }
        // ---------------------------------------------------------------------
        else if (identity.isPAM_AC()) {
            // add validator for trigger level
            TextFieldValidator levelTextFieldValidator = new PAMTriggerLevelTextFieldValidator(virtualDevice);
            // add table
            triggeringTable = new TriggeringTablePAM(virtualDevice, levelTextFieldValidator);
            pane.addRow(row, triggeringTable.tableViewControl.getTableView());
            pane.getRowConstraints().add(rowConstraints);
            triggeringTable.getTableViewControl().addOnRefreshListener(this::onContentUpdate);
            row++;
        }

        // create stage and dialog
        Scene scene = new Scene(pane);
        scene.getStylesheets().add(AboutDialog.class.getResource("AppStyleSheet.css").toExternalForm());
        scene.getStylesheets().add(qpsMain.class.getResource("application.css").toExternalForm());
        scene.getStylesheets().add(qpsMain.class.getResource("ChartWindow.css").toExternalForm());

        stage = new Stage();
        stage.getIcons().addAll(Globals.applicationIcons);
        stage.setTitle("Threshold Trigger");
        stage.setScene(scene);
        // Owned by the primary stage but non-modal, so other windows stay usable while this one is
        // open.
        stage.initOwner(Globals.primaryStage);
        stage.initModality(Modality.NONE);
        stage.setResizable(true);
        stage.setWidth(500.0);
        stage.setHeight(500.0);
        // Sends the current triggers to the callback one last time before closing, even if no
        // table refresh fired.
        stage.setOnCloseRequest(event -> {
            onContentUpdate();
            stage.close();
        });
    }

    /**
     * For a PPM device, shows the table that matches the output mode and repoints triggeringTable
     * at it. For any other identity it does nothing. Only an exact, case-sensitive "3v3" picks the
     * 3v3 table; any other string, such as "5v" or "12v", picks the 5v table. It does not call
     * onContentUpdate itself.
     */
    public void setOutputMode(String outputMode) {
        boolean isPPM = virtualDevice.getIdentity().isPPM();
        boolean isPPM_Plus = virtualDevice.getIdentity().isPPM_PAM();
        if (isPPM && !isPPM_Plus) {
            if (outputMode.equals("3v3")) {
                // show 3v3 table, hide 5v table
                triggeringTable_ppm_3v3.getTableViewControl().getTableView().setVisible(true);
                triggeringTable = triggeringTable_ppm_3v3;
                triggeringTable_ppm_5v.getTableViewControl().getTableView().setVisible(false);
            } else {
                // show 5v table, hide 3v3 table
                triggeringTable_ppm_5v.getTableViewControl().getTableView().setVisible(true);
                triggeringTable = triggeringTable_ppm_5v;
                triggeringTable_ppm_3v3.getTableViewControl().getTableView().setVisible(false);
            }
        }
    }

    /**
     * Asks each existing table to rebuild its rows with addTableRows. The null checks skip tables
     * this identity never created.
     */
    public void onSetToDefaultState() {
        if (triggeringTable_ppm_3v3 != null) {
            triggeringTable_ppm_3v3.addTableRows();
        }
        if (triggeringTable_ppm_5v != null) {
            triggeringTable_ppm_5v.addTableRows();
        }
        if (triggeringTable != null) {
            triggeringTable.addTableRows();
        }
    }

    /**
     * toFront raises the window when it is already open behind others.
     */
    public void show() {
        stage.show();
        stage.toFront();
    }

    /**
     * For PPM devices triggeringTable points at one of the two PPM tables, so only the shown
     * table's triggers are added to the list.
     */
    public void onContentUpdate() {
        // Worked cases: for PPM with 3v3 shown, only the first check matches. For PAM, the third
        // check adds the main table and the fourth adds the digitals table. For other identities
        // the list stays empty and is still sent.
        List<TriggeringTable.TriggerDetail> triggerDetails = new ArrayList<>();
        if (triggeringTable_ppm_3v3 != null && triggeringTable_ppm_3v3 == triggeringTable) {
            triggerDetails.addAll(triggeringTable_ppm_3v3.getEnabledTriggerDetails());
        }
        if (triggeringTable_ppm_5v != null && triggeringTable_ppm_5v == triggeringTable) {
            triggerDetails.addAll(triggeringTable_ppm_5v.getEnabledTriggerDetails());
        }
        // A null 3v3 table means the device is not PPM, so triggeringTable is the main PAM table.
        if (triggeringTable != null && triggeringTable_ppm_3v3 == null) {
            triggerDetails.addAll(triggeringTable.getEnabledTriggerDetails());
        }
        if (triggeringTable_pam_digitals != null) {
            triggerDetails.addAll(triggeringTable_pam_digitals.getEnabledTriggerDetails());
        }
        updateCallback.accept(triggerDetails);
    }
}
