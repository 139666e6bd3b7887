/*
 * Holds the controls that FXMLLoader injects for a form with name and description fields, two rows
 * that each pair a choice box with a text field, an add-row button, and OK and Cancel buttons; it
 * declares no handlers or logic of its own.
 */
package ccs;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class CCSVirtualDevicesController {

    @FXML
    protected AnchorPane anchorPane;

    @FXML
    protected VBox vBox;

    @FXML
    protected TextField nameTextField;

    @FXML
    protected TextField descriptionTextField;

    @FXML
    protected ScrollPane scrollPane;

    @FXML
    protected FlowPane flowPane;

    /**
     * The form declares exactly two device rows, and addRowHBox holds the add-row button.
     */
    @FXML
    protected HBox device1HBox;

    @FXML
    protected HBox device2HBox;

    @FXML
    protected ChoiceBox<String> device1ChoiceBox;

    @FXML
    protected ChoiceBox<String> device2ChoiceBox;

    @FXML
    protected TextField device1TextField;

    @FXML
    protected TextField device2TextField;

    @FXML
    protected HBox addRowHBox;

    @FXML
    protected Button addRowButton;

    @FXML
    protected Button okButton;

    @FXML
    protected Button cancelButton;

}
