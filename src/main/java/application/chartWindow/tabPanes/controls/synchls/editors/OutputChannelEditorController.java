/*
 * Holds public references to a group combo box, a name text field and its parent box, plus help
 * and error boxes.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

public class OutputChannelEditorController {
    public ComboBox<String> groupSelector;
    public HBox nameSelectorParent;
    public TextField nameSelector;
    public HBox helpContainer;
    public HBox inputErrorContainer;
}
