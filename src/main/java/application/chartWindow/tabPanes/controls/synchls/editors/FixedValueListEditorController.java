/*
 * Holds public references to a title pane and a container for value editors.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

public class FixedValueListEditorController {
    public AnchorPane titleContainer;
    public VBox valueEditorContainer;
}
