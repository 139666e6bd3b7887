/*
 * Holds public references to a choice-value editor's nodes: a parameter label, help and error
 * boxes, and the choice input.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class ChoiceValueEditorController {
    public Label parameterNameLabel;
    public HBox helpContainer;
    public ChoiceBox<String> valueInput;
    public HBox inputErrorContainer;
}
