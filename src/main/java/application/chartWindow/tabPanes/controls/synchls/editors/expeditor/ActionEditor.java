package application.chartWindow.tabPanes.controls.synchls.editors.expeditor;

import application.chartWindow.tabPanes.controls.synchls.editors.SyntheticChannelEditorDialog;
import application.chartWindow.tabPanes.controls.synchls.editors.ValueEditor;

import java.util.logging.Logger;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;

/**
 * The action is a one-shot operation that does not return a value. It is used to open the Expression Editor.
 */
public class ActionEditor implements ValueEditor {

    private static final Logger LOGGER = Logger.getLogger(ActionEditor.class.getName());

    // Capture the dialog in order to read back the fixed values and dependent channels
    private final SyntheticChannelEditorDialog syntheticChannelEditorDialog;
    private final String valueName;
    private final String helpText;
    private Button actionButton;

    /**
     * Holds no value of its own; its button opens the expression editor for the owning dialog.
     */
    public ActionEditor(SyntheticChannelEditorDialog syntheticChannelEditorDialog, String valueName, String helpText) {
        this.syntheticChannelEditorDialog = syntheticChannelEditorDialog;
        this.valueName = valueName;
        this.helpText = helpText;
        initialise();
    }

    private void initialise() {
        actionButton = new Button(valueName);
        actionButton.setOnAction(event -> doAction());

    }

    private void doAction() {
        // The tooltip is attached on the first click, so it only appears from then on.
        actionButton.setTooltip(new Tooltip("Open the expression editor"));

        // Link to the expression dialog
        ExpressionEditorDialog expressionEditorDialog = new ExpressionEditorDialog(syntheticChannelEditorDialog);
        expressionEditorDialog.show();
    }

    @Override
    public Node getNode() {
        return actionButton;
    }

    @Override
    public void setCurrentValue(String value) {
        // No action
    }

    /**
     * Always returns an empty string and always reports valid, so this editor never blocks the
     * parent dialog.
     */
    @Override
    public String getOutputValue() {
        // Dummy implementation
        return "";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void doValidate() {

    }

}
