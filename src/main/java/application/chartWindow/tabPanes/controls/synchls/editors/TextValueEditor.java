/*
 * Wraps a text field loaded from an FXML layout into an editor that checks each entry against a
 * supplied validator. The constructor loads the layout and wires the listeners, so the node, name
 * label and help circle exist before a caller uses the editor. Each validation stores its result
 * in a flag on the calling thread, then posts the visible error state to the FX thread; that state
 * is a message label plus an error style class on the input. getOutputValue and isValid read the
 * flag.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import application.chartWindow.tabPanes.controls.synchls.validators.UserInputValidator;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import utils.javafx.InfoCircle;

public class TextValueEditor implements ValueEditor {

    private static final Logger LOGGER = Logger.getLogger(TextValueEditor.class.getName());

    private final String valueName;
    private final UserInputValidator validator;
    private final String helpText;

    private AnchorPane pane = null;
    private TextValueEditorController controller;

    /**
     * Starts true, so isValid reports success until the first validation runs; building the editor
     * triggers none.
     */
    private boolean valid = true;
    /**
     * Created once and reused; it is attached to the error container only while the input is
     * invalid.
     */
    private Label validationErrorLabel;

    public TextValueEditor(String valueName, UserInputValidator validator, String helpText) {
        this.valueName = valueName;
        this.validator = validator;
        this.helpText = helpText;
        initialise();
    }

    private void initialise() {
        URL location = this.getClass().getResource("/application/chartWindow/tabPanes/controls/synchls/editors/TextValueEditorController.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader();
        // Sets the loader-wide default class loader only when none is set, so classes named in the
        // FXML resolve through this class's loader.
        if (FXMLLoader.getDefaultClassLoader() == null) {
            FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
        }
        fxmlLoader.setLocation(location);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try {
            // The location set above stays the base for relative references inside the FXML, while
            // the markup is read from the opened stream; the controller exists only once load
            // returns.
            pane = fxmlLoader.load(location.openStream());
            controller = fxmlLoader.getController();

        } catch (IOException e) {
            LOGGER.severe("Failed to load layout for ValueEditor");
        }

        // Populate controller
        controller.parameterNameLabel.setText(valueName);

        // Help text
        HBox helpContainer = controller.helpContainer;
        InfoCircle helpLabel = new InfoCircle(helpText);
        helpContainer.getChildren().add(helpLabel.createNode());

        // Placeholder for validation error
        validationErrorLabel = new Label("");
        validationErrorLabel.setWrapText(true);
        validationErrorLabel.getStyleClass().add("validationErrorLabel");

        // Do validation when the text entry control loses focus or its text changes
        controller.valueInput.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // newValue is the new focus state, so validation runs when focus is lost, not when it
            // is gained.
            if (!newValue) {
                doValidate();
            }
        });
        // Fires on every text change, so the error label appears or disappears as the user types.
        controller.valueInput.textProperty().addListener((observable, oldValue, newValue) -> {
            doValidate();
        });
    }

    @Override
    public Node getNode() {
        return pane;
    }

    @Override
    public void setCurrentValue(String value) {
        // Validates straight away so that a preset value that fails shows its error as soon as the
        // editor is displayed.
        controller.valueInput.setText(value);
        doValidate();
    }

    @Override
    public String getOutputValue() {
        doValidate();
        // Validation sees the raw text but the result is trimmed, e.g. "  5 " is checked as typed
        // and returned as "5"; an invalid entry yields null instead of text.
        return valid ? controller.valueInput.getText().trim() : null;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void doValidate() {
        doValidate(controller.valueInput.getText());
    }

    private void doValidate(String value) {
        // The flag is set on the calling thread, so getOutputValue, which reads it right after
        // validating, sees the fresh result even while the UI update below is still pending.
        valid = validator.isValid(value);
        // Ensure UI update done on FX thread to avoid Not on Fx thread Illegal access exception being thrown
        JavaFXUtilities.runOnFxThread(() -> {
            if (valid) {
                // Ensure no validation error showing
                validationErrorLabel.setText("");
                // remove does nothing when the label is not attached, so repeated valid results
                // are harmless.
                controller.inputErrorContainer.getChildren().remove(validationErrorLabel);

                // Remove highlight from text entry control
                controller.valueInput.getStyleClass().remove("validationErrorInput");

            } else {
                // The message is refreshed on each failure because the validator's reason can
                // differ from one failure to the next.
                validationErrorLabel.setText(validator.getReason());

                // A node may appear only once among a parent's children; the check stops repeated
                // failures from adding the label a second time.
                if (!controller.inputErrorContainer.getChildren().contains(validationErrorLabel)) {
                    controller.inputErrorContainer.getChildren().add(validationErrorLabel);
                }

                // Highlight text entry control
                if (!controller.valueInput.getStyleClass().contains("validationErrorInput")) {
                    controller.valueInput.getStyleClass().add("validationErrorInput");
                }
            }
        });
    }


}
