package application.chartWindow.tabPanes.controls.shunt;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;

/**
 * FXML controller of the shunt editor; the fields are filled by FXMLLoader by the same names.
 */
public class ShuntEditorLayout {

    /**
     * Public so FXMLLoader can inject them. Renaming a field needs the matching fx:id renamed, or
     * the field stays null.
     */
    public TitledPane shuntResistanceTitledPane;
    public GridPane shuntListBox;
    public Label shuntValueWarning;
    public Button applyButton;
    public Label applyStatus;
    public Label hardwareErrorLabel;

}
