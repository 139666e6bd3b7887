/*
 * Holds public references to two choice boxes, one for a function and one for its sub-type, plus
 * help and error boxes.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.HBox;

public class FunctionEditorController {
    public HBox helpContainer;
    public ChoiceBox<String> functionSelector;
    public ChoiceBox<String> subTypeSelector;
    public HBox inputErrorContainer;
}
