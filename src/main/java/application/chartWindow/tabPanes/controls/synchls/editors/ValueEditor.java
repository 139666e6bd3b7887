package application.chartWindow.tabPanes.controls.synchls.editors;

import javafx.scene.Node;

/**
 * Editor of one value of a synthetic channel definition, shown in the editor dialog.
 */
public interface ValueEditor {

    Node getNode();

    /**
     * Takes the value as text, the same form that getOutputValue returns.
     */
    void setCurrentValue(String value);

    /**
     * @return the value to output, or null when it is not valid
     */
    String getOutputValue();

    boolean isValid();

    void doValidate();
}
