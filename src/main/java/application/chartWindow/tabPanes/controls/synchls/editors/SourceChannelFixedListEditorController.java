/*
 * Holds public references to a title label, a container for editors and an error box.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class SourceChannelFixedListEditorController {
    public Label titleLabel;
    public VBox editorContainer;
    public HBox inputErrorContainer;
}
