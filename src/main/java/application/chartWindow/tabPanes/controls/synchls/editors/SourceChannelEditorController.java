/*
 * Holds the controls that the source channel FXML layout injects by field name, for
 * SourceChannelEditor to read and update.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

@SuppressWarnings("unused")
public class SourceChannelEditorController {
    public Label channelIndex;
    public ChoiceBox<String> groupSelector;
    public ChoiceBox<String> nameSelector;
    public Label validationError;
    public HBox inputErrorContainer;
    public Label unit;
}
