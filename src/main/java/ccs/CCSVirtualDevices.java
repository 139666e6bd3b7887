/*
 * Runs a non-modal JavaFX dialog that adds, edits or deletes a virtual device built from two or
 * more physical devices. The physical devices are the entries of the CCS table (tvEntryListObv)
 * whose virtual-source column is "Yes". Either show method builds the stage from FXML and attaches
 * listeners; show(String) also loads the existing device from the QIS "$created devices?" reply.
 * deviceRows is the one list of rows, read by validation, by the description text and by command
 * building, and its first two rows are the FXML controls. OK validates the input, sends create or
 * delete commands to QIS, and reports the reply text through errMsg.
 */
package ccs;

import commands.CmdStruct;

import application.Globals;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qis.QISIOServer;
import qis.QISManager;

import device.virtualDevice.utils.CreatedDevicesParser;
import device.virtualDevice.utils.VDDeviceProperties;
import device.virtualDevice.utils.VDEntries;
import device.virtualDevice.utils.VirtualDeviceUtilities;

import utils.javafx.QTooltip;

public class CCSVirtualDevices
{
	final  private static Logger LOGGER = LoggerFactory.getLogger(CCSVirtualDevices.class);

	private final CCSController ccsController;
	/**
	 * Assigned from the FXML loader in initialise, so it stays null until show or show(String)
	 * runs.
	 */
	private      CCSVirtualDevicesController       ccsVirtualDevicesController;
	private      Stage                         stage;

	private final Mode mode;

	/**
	 * Written by executeCommand, editVD and prePopulate. ok() and show(String) read it as the text
	 * of their error alerts.
	 */
	private String errMsg;
	/**
	 * Row order matches the on-screen order. Index 0 and 1 are the fixed FXML rows, and index 2
	 * onward are rows added with addRow.
	 */
	private List<DeviceRow> deviceRows;
	/**
	 * ok() in DELETE mode reads its name, so a dialog opened with show() and no name has nothing
	 * to delete.
	 */
	private VDEntries initialVDEntries; // For Edit VD - Populated using prePopulate method
	/**
	 * addVD and editVD unbox the looked-up value into an int. Every serial chosen in a row must
	 * therefore have been put here when the choice boxes were filled.
	 */
	private HashMap<String, Integer> deviceIndexBySerial; // SerialNo -> CCSController Index

	/**
	 * Selects the window title, the OK button label and which command ok() sends.
	 */
	enum Mode
	{
		ADD, EDIT, DELETE
	}

	/**
	 * Holds the controls of one device line: its label, the serial choice box, the prefix field
	 * and an optional remove button.
	 */
	private class DeviceRow
	{
		public int rowIndex;
		public Label deviceLabel;
		public ChoiceBox<String> deviceChoiceBox;
		public Button deleteRowButton;
		public TextField prefixTextField;
		public String previousSelection;

		/**
		 * Used only as the object on which newDeviceRow is called. The row that is actually kept
		 * is the new instance that newDeviceRow returns.
		 */
		public DeviceRow()
		{
			rowIndex = -1;
			deviceLabel = null;
			deviceChoiceBox = null;
			deleteRowButton = null;
			previousSelection = null;
			prefixTextField = null;
		}

		/**
		 * previousSelection starts empty, so updateRows has nothing to restore until a serial has
		 * been selected.
		 */
		public DeviceRow(int rowIndex, Label deviceLabel, ChoiceBox<String> deviceChoiceBox, Button deleteRowButton, TextField prefixTextField)
		{
			this.rowIndex = rowIndex;
			this.deviceLabel = deviceLabel;
			this.deviceChoiceBox = deviceChoiceBox;
			this.deleteRowButton = deleteRowButton;
			this.prefixTextField = prefixTextField;
			this.previousSelection = "";
		}

		/**
		 * Builds the controls for the next row. With 2 rows present, numRows is 2, so the label is
		 * "Device 3", the prefix is "PD3", and the returned row has rowIndex 2 and button user
		 * data 2, which is its position in deviceRows.
		 */
		public DeviceRow newDeviceRow()
		{
			int numRows = deviceRows.size();
			int rowIndex = numRows + 1;
			deviceLabel = new Label("Device " + (rowIndex));
			prefixTextField = new TextField("PD" + (rowIndex));

			deviceLabel.setPrefWidth(75);
			deviceLabel.setMaxWidth(75);
			deviceLabel.setMinWidth(75);

			prefixTextField.setPrefWidth(45);
			prefixTextField.setMaxWidth(45);
			prefixTextField.setMinWidth(45);

			deviceChoiceBox = new ChoiceBox<>();
			deviceChoiceBox.setPrefWidth(145);
			deviceChoiceBox.setMinWidth(145);
			deviceChoiceBox.setMaxWidth(145);

			deleteRowButton = new Button("-");
			// The button's user data holds the row's index in deviceRows. deleteRow rewrites it
			// when earlier rows are removed.
			deleteRowButton.setUserData(numRows);
			deleteRowButton.setPrefWidth(25);
			deleteRowButton.setPrefHeight(25);
			deleteRowButton.setTooltip(new QTooltip("Remove device row"));

			// Add serial numbers
			for (int i = 0; i < ccsController.tvEntryListObv.size(); i++)
			{
				// The loop index i is the entry's position in tvEntryListObv, and that position is
				// what deviceIndexBySerial stores.
				CommonConnectionTVEntry ccsRow = ccsController.tvEntryListObv.get(i);

				String serial = ccsRow.getSerialNo();
				String vSource = ccsRow.getVirtualSource();

				if (vSource.equalsIgnoreCase("Yes"))
				{
					deviceChoiceBox.getItems().add(serial);
					deviceIndexBySerial.put(serial, i);
				}
			}

			// The test checks the whole CCS table, not the filtered choice list. If the table has
			// entries but none is a virtual source, select(0) runs on an empty choice list.
			if (!ccsController.tvEntryListObv.isEmpty())
			{
				deviceChoiceBox.getSelectionModel().select(0);
			}

			// The index is read from user data when the button is clicked, not when the row is
			// built, so renumbering done by deleteRow is picked up.
			deleteRowButton.setOnAction(event ->
			{
				int buttonRowIndex = (int) deleteRowButton.getUserData();
				deleteRow(buttonRowIndex);
			});

			return new DeviceRow(numRows, deviceLabel, deviceChoiceBox, deleteRowButton, prefixTextField);
		}

		public String getPreviousSelection()
		{
			return previousSelection;
		}

		public void setPreviousSelection(String previousSelection)
		{
			this.previousSelection = previousSelection;
		}
	}

	/**
	 * Only stores its arguments. The stage and controls are built later, by initialise from inside
	 * show.
	 */
	public CCSVirtualDevices(CCSController ccsController, Mode mode)
	{
		this.ccsController = ccsController;
		this.mode = mode;
	}

	/**
	 * Loads the FXML, builds an owned, non-resizable stage with a title suffix for the mode, and
	 * creates the two fixed rows. It must run before addListeners, which uses the controller it
	 * sets.
	 */
	private void initialise()
	{
		URL url = getClass().getResource("CCSVirtualDevices.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader(url);
		// A class loader is set only when no default exists yet, so one already installed stays in
		// place.
		if (FXMLLoader.getDefaultClassLoader() == null)
		{
			FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
		}
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
		try
		{
			fxmlLoader.load();
		}
		catch (IOException exception)
		{
			LOGGER.error("Error loading the Virtual Devices dialog", exception);
			// On a load failure the controller and stage stay unset.
			return;
		}

		ccsVirtualDevicesController = fxmlLoader.getController();

		AnchorPane root = ccsVirtualDevicesController.anchorPane;
		Scene scene = new Scene(root);

		stage = new Stage();
		stage.getIcons().addAll(Globals.applicationIcons);

		String title = "Virtual Devices";
		if (mode == Mode.ADD)
		{
			title += " - Add";
		}
		else if (mode == Mode.EDIT)
		{
			title += " - Edit";
		}
		else if (mode == Mode.DELETE)
		{
			title += " - Delete";
		}
		stage.setTitle(title);

		stage.setScene(scene);
		stage.initOwner(ccsController.stage);
		stage.setResizable(false);

		stage.initModality(Modality.NONE);
		// Closing the window only hides the stage, the same as Cancel.
		stage.setOnCloseRequest(new EventHandler<WindowEvent>()
		{
			@Override
			public void handle(WindowEvent event)
			{
				hide();
			}
		});

		// Created before initialiseDeviceRows because that method fills this map as it adds
		// serials.
		deviceIndexBySerial = new HashMap<>();

		deviceRows = new ArrayList<>();
		initialiseDeviceRows();

		String okButtonText;
		if (mode == Mode.ADD)
		{
			okButtonText = "Add";
		}
		else if (mode == Mode.EDIT)
		{
			okButtonText = "Update";
		}
		else
		{
			okButtonText = "OK";
		}
		ccsVirtualDevicesController.okButton.setText(okButtonText);

		ccsVirtualDevicesController.addRowButton.setTooltip(new QTooltip("Add device row"));

		// Sets the default name. The description field is filled by updateDescription from the
		// selected rows.
		ccsVirtualDevicesController.nameTextField.setText("VirtualDevice");
	}

	/**
	 * Fills both fixed choice boxes with the virtual-source serials and preselects the first two.
	 * It then wraps the FXML controls as rows 0 and 1 and builds the first description.
	 */
	private void initialiseDeviceRows()
	{
		// Make sure choice box lists are empty
		ccsVirtualDevicesController.device1ChoiceBox.getItems().clear();
		ccsVirtualDevicesController.device2ChoiceBox.getItems().clear();

		// Add serial numbers in CCS to device' choice boxes
		for (int i = 0; i < ccsController.tvEntryListObv.size(); i++)
		{
			CommonConnectionTVEntry ccsRow = ccsController.tvEntryListObv.get(i);

			String serial = ccsRow.getSerialNo();
			String vSource = ccsRow.getVirtualSource();

			if (vSource.equalsIgnoreCase("Yes"))
			{
				deviceIndexBySerial.put(serial, i);

				ccsVirtualDevicesController.device1ChoiceBox.getItems().add(serial);
				ccsVirtualDevicesController.device2ChoiceBox.getItems().add(serial);
			}
		}

		// Set initial selection
		if (!ccsController.tvEntryListObv.isEmpty())
		{

			ccsVirtualDevicesController.device1ChoiceBox.getSelectionModel().select(0);
			// Starts device 2 on the second serial so the two default rows differ. For example,
			// with serials A and B, row 1 shows A and row 2 shows B.
			ccsVirtualDevicesController.device2ChoiceBox.getSelectionModel().select(1);
		}

		// Create rows list views
		DeviceRow deviceRow1 = new DeviceRow(0, new Label("Device 1"), ccsVirtualDevicesController.device1ChoiceBox, null,
		                                     ccsVirtualDevicesController.device1TextField);
		// The fixed rows have no remove button. deleteRow renumbers only from index 2, so it never
		// touches these null buttons.
		deviceRows.add(deviceRow1);
		DeviceRow deviceRow2 = new DeviceRow(1, new Label("Device 2"), ccsVirtualDevicesController.device2ChoiceBox, null,
		                                     ccsVirtualDevicesController.device2TextField);
		deviceRows.add(deviceRow2);

		// Set initial listeners for description update
		deviceRow1.deviceChoiceBox.getSelectionModel().selectedItemProperty()
		          .addListener((observable, oldValue, newValue) -> updateDescription());
		deviceRow2.deviceChoiceBox.getSelectionModel().selectedItemProperty()
		          .addListener((observable, oldValue, newValue) -> updateDescription());

		// Runs before addListeners attaches the text listeners, so this first fill does not change
		// the OK button state.
		updateDescription();
	}

	/**
	 * Called on every change to the CCS table. It remembers each row's selection, refills every
	 * choice box from the table, and reselects a remembered serial only if it is still listed.
	 */
	private void updateRows()
	{
		// Get each deviceRow selection
		for (DeviceRow deviceRow : deviceRows)
		{
			String currentSelection = deviceRow.deviceChoiceBox.getSelectionModel().getSelectedItem();
			if (currentSelection != null && !currentSelection.isEmpty())
			{
				deviceRow.setPreviousSelection(currentSelection);
			}
			deviceRow.deviceChoiceBox.getItems().clear();
		}

		// Update each deviceRow choice box list
		int count = 0;
		// count is the table position of every entry, virtual source or not, so the stored index
		// matches tvEntryListObv.get(index) in deviceIndicesToProperties.
		for (CommonConnectionTVEntry ccsRow : ccsController.tvEntryListObv)
		{
			String serial = ccsRow.getSerialNo();
			String vSource = ccsRow.getVirtualSource();
			if (vSource.equalsIgnoreCase("Yes"))
			{
				for (DeviceRow deviceRow : deviceRows)
				{
					deviceRow.deviceChoiceBox.getItems().add(serial);
				}
				deviceIndexBySerial.put(serial, count);
			}
			count++;
		}

		// Restore the selected item for each deviceRow
		for (DeviceRow deviceRow : deviceRows)
		{
			// A row whose remembered serial is no longer in the table is not reselected.
			if (deviceRow.deviceChoiceBox.getItems().contains(deviceRow.previousSelection))
			{
				deviceRow.deviceChoiceBox.getSelectionModel().select(deviceRow.previousSelection);
			}
		}

		updateDescription();
	}

	/**
	 * Wires text validation for the name, description and two fixed prefix fields, the three
	 * buttons, and a rebuild of the rows whenever the CCS table changes.
	 */
	private void addListeners()
	{
		ccsVirtualDevicesController.nameTextField.textProperty()
		                                         .addListener((observable, oldValue, newValue) -> name_description_text_listener());
		ccsVirtualDevicesController.descriptionTextField.textProperty()
		                                                .addListener((observable, oldValue, newValue) -> name_description_text_listener());
		ccsVirtualDevicesController.device1TextField.textProperty()
		                                            .addListener((observable, oldValue, newValue) -> prefix_text_listener(
				                                            ccsVirtualDevicesController.device1TextField));
		ccsVirtualDevicesController.device2TextField.textProperty()
		                                            .addListener((observable, oldValue, newValue) -> prefix_text_listener(
				                                            ccsVirtualDevicesController.device2TextField));

		ccsVirtualDevicesController.addRowButton.setOnAction(event -> addRow());
		ccsVirtualDevicesController.okButton.setOnAction(event -> ok());
		ccsVirtualDevicesController.cancelButton.setOnAction(event -> cancel());

		// Uses a raw ListChangeListener. The change details are ignored, because every change
		// triggers a full rebuild.
		ccsController.tvEntryListObv.addListener((ListChangeListener) change -> updateRows());
	}

	/**
	 * Disables OK while either the name or the description is empty, checked without trimming.
	 */
	private void name_description_text_listener()
	{
		boolean disable = false;

		if (ccsVirtualDevicesController.nameTextField.getText().isEmpty() ||
				ccsVirtualDevicesController.descriptionTextField.getText().isEmpty())
		{
			disable = true;
		}

		ccsVirtualDevicesController.okButton.setDisable(disable);
	}

	/**
	 * Outlines the field in red when its prefix is empty or used by another row, and sets OK's
	 * disabled state from this one field's result. It then rebuilds the description, which shows
	 * the prefixes.
	 */
	private void prefix_text_listener(TextField prefixTextField)
	{
		String prefix = prefixTextField.getText();

		boolean disable = false;
		if (prefix.isEmpty() || checkDuplicatePrefix(prefix))
		{
			disable = true;
			prefixTextField.setStyle("-fx-border-color: red; -fx-border-width: 2;");
		}
		else
		{
			prefixTextField.setStyle(null);
		}

		ccsVirtualDevicesController.okButton.setDisable(disable);

		updateDescription();
	}

	/**
	 * Counts every row whose prefix equals the given text, including the row being checked, so a
	 * count of 2 means some other row shares it. The match is exact and case-sensitive, with no
	 * trimming.
	 */
	private boolean checkDuplicatePrefix(String prefix)
	{
		int count = 0;
		for (DeviceRow deviceRow : deviceRows)
		{
			if (deviceRow.prefixTextField.getText().equals(prefix))
			{
				count++;
				if (count > 1)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Appends a row built by newDeviceRow to both the flow pane and deviceRows. It also adds
	 * listeners so choice and prefix edits refresh the description and prefix checks.
	 */
	private void addRow()
	{
		DeviceRow deviceRow = new DeviceRow();
		DeviceRow newDeviceRow = deviceRow.newDeviceRow();

		Label label = newDeviceRow.deviceLabel;
		ChoiceBox<String> choiceBox = newDeviceRow.deviceChoiceBox;
		Button button = newDeviceRow.deleteRowButton;
		TextField textField = newDeviceRow.prefixTextField;

		HBox rowHBox = new HBox();

		rowHBox.setAlignment(Pos.CENTER_LEFT);
		rowHBox.setPadding(new Insets(0, 0, 5, 10));
		HBox.setMargin(textField, new Insets(0, 0, 0, -5));
		rowHBox.setSpacing(5);
		rowHBox.setPrefHeight(30);

		Pane space1 = new Pane();
		space1.setPrefWidth(0);
		Region space2 = new Region();
		space2.setPadding(new Insets(0, 0, 0, 2));

		rowHBox.getChildren().addAll(label, space1, choiceBox, space2, textField, button);

		ccsVirtualDevicesController.flowPane.getChildren().add(rowHBox);
		deviceRows.add(newDeviceRow);

		// Grows the pane's minimum height by 30, the same as the row's preferred height. deleteRow
		// takes the same 30 off.
		ccsVirtualDevicesController.flowPane.setMinHeight(ccsVirtualDevicesController.flowPane.getHeight() + 30);

		newDeviceRow.deviceChoiceBox.getSelectionModel().selectedItemProperty()
		            .addListener((observable, oldValue, newValue) -> updateDescription());
		textField.textProperty().addListener((observable, oldValue, newValue) -> prefix_text_listener(textField));

		updateDescription();
	}

	/**
	 * Takes out the flow pane child and the deviceRows entry at the same index. It then renumbers
	 * the rows that follow so labels, prefixes and button indices stay in step with their
	 * positions.
	 */
	private void deleteRow(int rowIndex)
	{
		ccsVirtualDevicesController.flowPane.getChildren().remove(rowIndex);
		deviceRows.remove(rowIndex);

		// Reset indexes if necessary
		if (deviceRows.size() > 2)
		{
			// For example, deleting the third of five rows moves the old fourth row to index 2. It
			// becomes "Device 3", its button data becomes 2, and its prefix becomes "PD3" if it
			// contains "PD". Setting the prefix fires the prefix listener.
			for (int i = 2; i < deviceRows.size(); i++)
			{
				DeviceRow deviceRow = deviceRows.get(i);
				deviceRow.deviceLabel.setText("Device " + (i + 1));
				deviceRow.deleteRowButton.setUserData(i);
				deviceRow.rowIndex = i;
				if (deviceRow.prefixTextField.getText().contains("PD"))
				{
					deviceRow.prefixTextField.setText("PD" + (i + 1));
				}
			}
		}

		ccsVirtualDevicesController.flowPane.setMinHeight(ccsVirtualDevicesController.flowPane.getHeight() - 30);
		updateDescription();
	}

	/**
	 * Validates first and stops on failure, since validateUserInput shows its own alert. It then
	 * sends the mode's command, shows errMsg if that fails, and hides the dialog only on success.
	 */
	private void ok()
	{
		boolean ok = validateUserInput();
		if (!ok)
		{
			return;
		}

		ok = false;
		if (mode == Mode.ADD)
		{
			ok = addVD();
		}
		else if (mode == Mode.EDIT)
		{
			ok = editVD();
		}
		else if (mode == Mode.DELETE)
		{
			ok = deleteVD(initialVDEntries.getName());
		}

		if (!ok)
		{
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Virtual Devices");
			alert.setHeaderText("Invalid Input");
			alert.setContentText(errMsg);
			alert.initOwner(ccsController.stage);
			alert.showAndWait();
			return;
		}

		hide();
	}

	private void cancel()
	{
		hide();
	}

	/**
	 * Checks that the name and description are non-blank, every prefix is non-blank, every row has
	 * a selected device, and both the selected devices and the prefixes are distinct. Distinctness
	 * is tested by comparing set sizes with the row count. For example, 3 rows that use only 2
	 * different serials give a set of 2, not 3.
	 */
	private boolean validateUserInput()
	{
		if (ccsVirtualDevicesController.nameTextField.getText().trim().isEmpty())
		{
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Virtual Devices");
			alert.setHeaderText("Invalid Input");
			alert.setContentText("The name has not been specified.");
			alert.initOwner(ccsController.stage);
			alert.showAndWait();
			return false;
		}

		if (ccsVirtualDevicesController.descriptionTextField.getText().trim().isEmpty())
		{
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Virtual Devices");
			alert.setHeaderText("Invalid Input");
			alert.setContentText("The description has not been specified.");
			alert.initOwner(ccsController.stage);
			alert.showAndWait();
			return false;
		}

		Set<String> deviceNames = new HashSet<>();
		Set<String> prefixes = new HashSet<>();
		for (DeviceRow deviceRow : deviceRows)
		{
			String deviceName = deviceRow.deviceChoiceBox.getSelectionModel().getSelectedItem();
			String prefix = deviceRow.prefixTextField.getText().trim();
			if (prefix.isEmpty())
			{
				showAndWaitForAlert("An empty physical device prefix has been specified.");
				return false;
			}
			if (deviceName == null)
			{
				showAndWaitForAlert("A physical device has not been selected.");
				return false;
			}
			deviceNames.add(deviceName);
			prefixes.add(prefix);
		}

		int numDeviceRows = deviceRows.size();
		if (deviceNames.size() != numDeviceRows)
		{
			showAndWaitForAlert("The selected physical devices must be distinct.");
			return false;
		}
		if (prefixes.size() != numDeviceRows)
		{
			showAndWaitForAlert("The chosen prefixes must be distinct.");
			return false;
		}
		return true;
	}

	private void showAndWaitForAlert(String errorMessage)
	{
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle("Virtual Devices");
		alert.setHeaderText("Invalid Input");
		alert.setContentText(errorMessage);
		alert.initOwner(ccsController.stage);
		alert.showAndWait();
	}

	/**
	 * Builds and sends a create command. The two fixed rows come first, then any extra rows in
	 * their on-screen order, and each row's serial is turned into a CCS table index through
	 * deviceIndexBySerial.
	 */
	private boolean addVD()
	{
		String name = ccsVirtualDevicesController.nameTextField.getText().trim();
		String description = ccsVirtualDevicesController.descriptionTextField.getText().trim();

		int device1Index = deviceIndexBySerial.get(ccsVirtualDevicesController.device1ChoiceBox.getSelectionModel().getSelectedItem());

		int device2Index = deviceIndexBySerial.get(ccsVirtualDevicesController.device2ChoiceBox.getSelectionModel().getSelectedItem());

		List<Integer> deviceIndices = new ArrayList<>();
		HashMap<Integer, String> prefixList = new HashMap<>();

		// Add both physical devices provided
		deviceIndices.add(device1Index);
		deviceIndices.add(device2Index);

		// Prefixes are keyed by table index, which works because validation has already required
		// the selected devices to be distinct.
		prefixList.put(device1Index, ccsVirtualDevicesController.device1TextField.getText());
		prefixList.put(device2Index, ccsVirtualDevicesController.device2TextField.getText());

		// Add optional extra devices
		if (deviceRows.size() > 2)
		{
			// Retrieving device indices from each deviceRow
			for (int i = 2; i < deviceRows.size(); i++)
			{
				DeviceRow deviceRow = deviceRows.get(i);

				int deviceIndex = deviceIndexBySerial.get(deviceRow.deviceChoiceBox.getSelectionModel().getSelectedItem());

				deviceIndices.add(deviceIndex);

				// Add device prefix where index match
				prefixList.put(deviceIndex, deviceRow.prefixTextField.getText());
			}
		}

		// Contents for creating VD
		List<VDDeviceProperties> devicePropertiesList = deviceIndicesToProperties(deviceIndices, prefixList);

		// Generating create command
		String command = VirtualDeviceUtilities.generateCommand_create(name, description, devicePropertiesList);

		// Sending command to QIS
		return executeCommand(command);
	}

	public boolean editVD()
	{
		boolean ok = true;

		// Initial VD values
		String initialName = initialVDEntries.getName();
		// initialVDEntries comes from prePopulate, which requires at least two devices, so get(0)
		// and get(1) below exist.
		String initialDescription = initialVDEntries.getDescription();
		List<String> initialDeviceSerials = new ArrayList<>();

		for (int i = 0; i < initialVDEntries.numberDevices(); i++)
		{
			initialDeviceSerials.add(initialVDEntries.getDevice(i).getSerial());
		}

		// New VD values
		String name = ccsVirtualDevicesController.nameTextField.getText().trim();
		String description = ccsVirtualDevicesController.descriptionTextField.getText().trim();
		String device1Serial = ccsVirtualDevicesController.device1ChoiceBox.getSelectionModel().getSelectedItem();
		String device2Serial = ccsVirtualDevicesController.device2ChoiceBox.getSelectionModel().getSelectedItem();

		boolean isChanged = false;

		if (!name.equals(initialName))
		{
			isChanged = true;
		}
		if (!description.equals(initialDescription))
		{
			isChanged = true;
		}
		if (!initialDeviceSerials.get(0).equals(device1Serial))
		{
			isChanged = true;
		}
		if (!initialDeviceSerials.get(1).equals(device2Serial))
		{
			isChanged = true;
		}
		// When the row count is the same, each row's serial is compared with the stored device at
		// the same position. A different count counts as a change without comparing. Prefix
		// changes are not part of this test.
		if (deviceRows.size() == initialVDEntries.numberDevices())
		{
			for (int i = 0; i < deviceRows.size(); i++)
			{
				DeviceRow deviceRow = deviceRows.get(i);

				ChoiceBox<String> deviceRowChoiceBox = deviceRow.deviceChoiceBox;
				String deviceRowChoiceBoxSelection = deviceRowChoiceBox.getSelectionModel().getSelectedItem();

				String previousSerial = initialVDEntries.getDevice(i).getSerial();
				if (!deviceRowChoiceBoxSelection.equals(previousSerial))
				{
					isChanged = true;
					break;
				}
			}
		}
		else // Change in the number of devices in VD
		{
			isChanged = true;
		}

		if (isChanged)
		{
			// An edit is sent as a delete of the old name followed by a create with the new
			// values. When nothing changed, no command is sent and ok stays true.
			ok = deleteVD(initialName);
			if (!ok)
			{
				errMsg = "Error editing virtual device";
				return false;
			}

			int device1Index = deviceIndexBySerial.get(ccsVirtualDevicesController.device1ChoiceBox.getSelectionModel().getSelectedItem());

			int device2Index = deviceIndexBySerial.get(ccsVirtualDevicesController.device2ChoiceBox.getSelectionModel().getSelectedItem());

			List<Integer> deviceIndices = new ArrayList<>();
			HashMap<Integer, String> prefixList = new HashMap<>();

			// Add both physical devices provided
			deviceIndices.add(device1Index);
			deviceIndices.add(device2Index);

			prefixList.put(device1Index, ccsVirtualDevicesController.device1TextField.getText());
			prefixList.put(device2Index, ccsVirtualDevicesController.device2TextField.getText());

			// Add indexes for optional extra devices
			if (deviceRows.size() > 2)
			{
				for (int i = 2; i < deviceRows.size(); i++)
				{
					DeviceRow deviceRow = deviceRows.get(i);

					int devicenIndex = deviceIndexBySerial.get(deviceRow.deviceChoiceBox.getSelectionModel().getSelectedItem());

					deviceIndices.add(devicenIndex);

					// Add device prefix where index match
					prefixList.put(devicenIndex, deviceRow.prefixTextField.getText());
				}
			}

			// Contents for creating VD
			List<VDDeviceProperties> devicePropertiesList = deviceIndicesToProperties(deviceIndices, prefixList);

			// Generating create command
			String command = VirtualDeviceUtilities.generateCommand_create(name, description, devicePropertiesList);

			// Sending command to QIS
			ok = executeCommand(command);
		}

		return ok;
	}

	/**
	 * Sends the delete command for the given name. Any failure text is left in errMsg by
	 * executeCommand.
	 */
	public boolean deleteVD(String vdName)
	{
		String command = VirtualDeviceUtilities.generateCommand_delete(vdName);

		return executeCommand(command);
	}

	/**
	 * Rebuilds the description from the selected rows as prefix[table description] items joined by
	 * ", ". Items follow the CCS table order, not the row order. For example, row PD1 on serial B
	 * and row PD2 on serial A, with A listed first, give "PD2[descA], PD1[descB]". This overwrites
	 * whatever the user typed.
	 */
	private void updateDescription()
	{
		StringBuilder sb = new StringBuilder();
		for (CommonConnectionTVEntry ccsRow : ccsController.tvEntryListObv)
		{
			String serial = ccsRow.getSerialNo();
			String vSource = ccsRow.getVirtualSource();
			String description = ccsRow.getDescription();

			if (vSource.equalsIgnoreCase("Yes"))
			{
				for (DeviceRow deviceRow : deviceRows)
				{
					if ((deviceRow.deviceChoiceBox.getSelectionModel().getSelectedItem() != null) && (deviceRow.deviceChoiceBox.getSelectionModel().getSelectedItem().equals(serial)))
					{
						sb.append(deviceRow.prefixTextField.getText());
						sb.append("[");
						sb.append(description);
						sb.append("]");
						sb.append(", ");
					}
				}
			}
		}
		String s = sb.toString();

		// Removing extra ", "
		if (s.endsWith(", "))
		{
			// Trims the separator after the last item. With no selected rows the text stays empty.
			s = s.substring(0, s.length() - 2);
		}

		ccsVirtualDevicesController.descriptionTextField.setText(s);
	}

	/**
	 * Maps the entry's original device string to a type code by substring: each Power Module text
	 * gives "PPM", each PAM text gives "PAM", and anything else gives an empty string.
	 */
	private String deviceType(int deviceIndex)
	{
		String deviceType="";
		CommonConnectionTVEntry row = ccsController.tvEntryListObv.get(deviceIndex);

		String origDeviceString = row.getOrigDeviceString();

		if(origDeviceString.contains("HD Programmable Power Module"))
		{
			deviceType = "PPM";
		}
		else if(origDeviceString.contains("HD Plus Programmable Power Module"))
		{
			deviceType = "PPM";
		}

		else if(origDeviceString.contains("Power Analysis Module"))
		{
			deviceType = "PAM";
		}

		else if(origDeviceString.contains("3-Phase AC PAM"))
		{
			deviceType = "PAM";
		}

		// Unrecognised device
		else
		{
			deviceType = "";
		}

		return deviceType;
	}

	/**
	 * Turns table indices into device properties with connection, serial, type code and prefix.
	 * The list position i is passed along, so the order set by addVD or editVD is kept.
	 */
	private List<VDDeviceProperties> deviceIndicesToProperties(List<Integer> deviceIndices, HashMap<Integer, String> prefixList)
	{
		List<VDDeviceProperties> devicePropertiesList = new ArrayList<>();

		for (int i = 0; i < deviceIndices.size(); i++)
		{
			int deviceIndex = deviceIndices.get(i);

			CommonConnectionTVEntry row = ccsController.tvEntryListObv.get(deviceIndex);

			String conType = row.getConnection();
			String serial = row.getSerialNo();
			String deviceType = deviceType(deviceIndex);
			String prefix = prefixList.get(deviceIndex);

			VDDeviceProperties deviceProperties = new VDDeviceProperties(conType, serial, deviceType, prefix, i);

			devicePropertiesList.add(deviceProperties);
		}

		return devicePropertiesList;
	}

	/**
	 * Sends one command and reads the first reply line. "OK" means success. Any other line is
	 * failure, and the text after its first colon, trimmed, becomes errMsg. For example, "ERR:
	 * name in use" gives "name in use". A line with no colon is used whole.
	 */
	private boolean executeCommand(String command)
	{
		errMsg = "OK";

		// Sending command to QIS
		CmdStruct         cmd       = new CmdStruct(command);
		QISIOServer       qisServer = QISManager.getInstance().getQISIOServerBlocking();
		qisServer.executeCommand(cmd);
		// A null or empty reply falls through and is treated as success.
		if ((cmd.response != null) && (!cmd.response.isEmpty()))
		{
			String response = cmd.response.getFirst();
			if (!response.equals("OK"))
			{
				errMsg = response.substring(response.indexOf(":") + 1);
				errMsg = errMsg.trim();

				String msg = "CCSVirtualDevices; Cmd: " + cmd.command + ", Res: " + cmd.response.getFirst();
				LOGGER.debug(msg);
					return false;
				}
			}

			String msg = "CCSVirtualDevices; Cmd: " + cmd.command + ", Res: OK";
			LOGGER.debug(msg);
			return true;
	}

	public void hide()
	{
		stage.hide();
	}

	/**
	 * Builds the dialog, attaches listeners, shows it and then positions it. Positioning comes
	 * after showing so the stage already has a width.
	 */
	public void show()
	{
		initialise();
		addListeners();

		stage.show();

		positionRelativeToCCS();
	}

	// Edit/Delete
	public void show(String vdName)
	{
		// For edit and delete. If prePopulate fails, the stage is never shown and only the error
		// alert appears.
		initialise();
		addListeners();

		boolean ok = prePopulate(vdName);
		if (!ok)
		{
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Virtual Devices");
			alert.setHeaderText("Invalid Virtual Device");
			alert.setContentText(errMsg);
			alert.initOwner(ccsController.stage);
			alert.showAndWait();
		}
		else
		{
			stage.show();
			positionRelativeToCCS();
		}
	}

	/**
	 * Treats screens as placed side by side in index order. The right edge of the CCS screen is
	 * its own width plus the widths of all lower-index screens. The dialog is placed to the right
	 * of CCS if both fit, otherwise centred over CCS and 54 lower.
	 */
	private void positionRelativeToCCS()
	{
		Screen      ccsScreen     = JavaFXUtilities.stageScreen(ccsController.stage);
		double      ccsScreenW    = ccsScreen.getBounds().getWidth();
		int         ccsScreenIndex = JavaFXUtilities.screenIndex(ccsScreen);
		double      ccsX          = ccsController.stage.getX();
		double      ccsY          = ccsController.stage.getY();
		double      ccsW          = ccsController.stage.getWidth();

		ObservableList<Screen> screens = Screen.getScreens();
		for (int i = 0; i < ccsScreenIndex; i++)
		{
			Screen screen = screens.get(i);
			ccsScreenW += screen.getBounds().getWidth();
		}

		double rhsW = ccsScreenW - ccsX;
		double thisW = stage.getWidth();
		double sumW = ccsW + thisW;

		double thisX, thisY;
		if (sumW < rhsW)
		{
			// Position adjacent to CCS
			thisX = ccsX + ccsW;
			thisY = ccsY;
		}
		else
		{
			// Position in the middle
			double gapW_2 = (ccsW - thisW) / 2.0;
			// For example, two 1920-wide screens with CCS on screen 1 at x 2500, CCS 800 wide and
			// the dialog 600 wide: the right edge is 3840, 1340 is left, and 1400 does not fit.
			// The gap is 100, so the dialog goes to x 2600.
			thisX = ccsX + gapW_2;
			thisY = ccsY + 54;
		}

		stage.setX(thisX);
		stage.setY(thisY);
	}

	/**
	 * Finds the named device in the QIS created-devices list, parses that line, and fills the
	 * name, description and rows from it. It stores the parsed entries only once every device
	 * serial has been found among the current choices.
	 */
	private boolean prePopulate(String vdName)
	{
		boolean foundMatch  	= false;
		String vdNameCommand    = "";

		// Get a list of virtual devices from qis
		CmdStruct         cmd       = new CmdStruct("$created devices?");
		QISIOServer       qisServer = QISManager.getInstance().getQISIOServerBlocking();
		qisServer.executeCommand(cmd);

		if ((cmd.response != null) && (!cmd.response.isEmpty()))
		{
			// Stops one line before the end, so the final reply line is never compared.
			for (int i = 0; i < cmd.response.size() - 1; i++) // The last response line is skipped
			{

				String vd = cmd.response.get(i);
				int newDeviceIndex = vd.indexOf("newDevice");

				if (newDeviceIndex != -1)
				{
					// The device name is the trimmed text before "newDevice". For example, "MyVD
					// newDevice ..." gives "MyVD", and only an exact, case-sensitive match is
					// accepted.
					String vdCreatedName = vd.substring(0, newDeviceIndex);
					vdCreatedName = vdCreatedName.trim();

					if (vdCreatedName.equals(vdName))
					{
						foundMatch = true;
						vdNameCommand = vd;
						break;
					}
				}
			}
		}

		if(!foundMatch)
		{
			errMsg = "No match found for the requested virtual device name.";
			return false;
		}

		// Fill in VDEntries
		CreatedDevicesParser commandParser = new CreatedDevicesParser();
		boolean ok = commandParser.parse(vdNameCommand);

		if(!ok)
		{
			errMsg = commandParser.errMsg;
			return false;
		}

		// These fields fire the listeners added in addListeners. Later selection and prefix
		// changes run updateDescription, which can rewrite the description set here.
		ccsVirtualDevicesController.nameTextField.setText(commandParser.vdEntries.getName());
		ccsVirtualDevicesController.descriptionTextField.setText(commandParser.vdEntries.getDescription());

		List<VDDeviceProperties> devices = commandParser.vdEntries.getDevices();

		if(devices.size() < 2)
		{
			errMsg = "There needs to be at least 2 devices for a valid virtual device.";
			return false;
		}

		// Compare serials from the devices to pre-populate ChoiceBox device1 and device2
		boolean choiceBoxSelected = false;
		// Selects the first stored device's serial in the device 1 box and loads its stored device
		// type into the prefix field. A serial missing from the current choices is an error.
		for(int i = 0; i < ccsVirtualDevicesController.device1ChoiceBox.getItems().size(); i++)
		{
			String device1ChoiceBoxItem = ccsVirtualDevicesController.device1ChoiceBox.getItems().get(i);
			if(device1ChoiceBoxItem.equals(devices.getFirst().getSerial()))
			{
				ccsVirtualDevicesController.device1ChoiceBox.getSelectionModel().select(i);
				ccsVirtualDevicesController.device1TextField.setText(devices.getFirst().getDeviceType());
				choiceBoxSelected = true;
				break;
			}
		}

		if(!choiceBoxSelected)
		{
			errMsg = "Error extracting the first physical device details for " + devices.getFirst().getSerial() + ".";
			return false;
		}

		choiceBoxSelected = false;
		for(int i = 0; i < ccsVirtualDevicesController.device2ChoiceBox.getItems().size(); i++)
		{
			String device1ChoiceBoxItem = ccsVirtualDevicesController.device2ChoiceBox.getItems().get(i);
			if(device1ChoiceBoxItem.equals(devices.get(1).getSerial()))
			{
				ccsVirtualDevicesController.device2ChoiceBox.getSelectionModel().select(i);
				ccsVirtualDevicesController.device2TextField.setText(devices.get(1).getDeviceType());
				choiceBoxSelected = true;
				break;
			}
		}

		if(!choiceBoxSelected)
		{
			errMsg = "Error extracting the second physical device details for " + devices.get(1).getSerial() + ".";
			return false;
		}

		// Add extra device rows
		if(devices.size() > 2)
		{
			for(int i = 2; i < devices.size(); i++)
			{
				String deviceSerial = devices.get(i).getSerial();

				// addRow appends, so the new row sits at index i while i runs from 2. That makes
				// deviceRows.get(i) and getLast the same row.
				addRow();

				boolean isSerialConnected = false;
				for(int j = 0; j < deviceRows.get(i).deviceChoiceBox.getItems().size(); j++)
				{
					String device1ChoiceBoxItem = deviceRows.get(i).deviceChoiceBox.getItems().get(j);
					if(device1ChoiceBoxItem.equals(devices.get(i).getSerial()))
					{
						isSerialConnected = true;
						deviceRows.get(i).prefixTextField.setText(devices.get(i).getDeviceType());
						break;
					}
				}

				if(!isSerialConnected)
				{
					errMsg = "Error extracting the physical device details for " + devices.get(i).getSerial() + ".";
					return false;
				}

				// Selecting previous device
				DeviceRow deviceRow = deviceRows.getLast();
				deviceRow.deviceChoiceBox.getSelectionModel().select(deviceSerial);
			}
		}

		// Stored only on full success, so editVD and the delete path always see at least two
		// devices.
		initialVDEntries = commandParser.vdEntries;
		return true;
	}
}
