/*
 * Holds public references to a parameter label, help and error boxes, and a text field for the
 * value.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

public class TextValueEditorController {
    public Label parameterNameLabel;
    public HBox helpContainer;
    public TextField valueInput;
    public HBox inputErrorContainer;
}
