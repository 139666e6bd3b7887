/*
 * Holds the FXML-injected grid and close button, which KeyboardShortcutsDialog lays out, fills and
 * wires to hide().
 */
package application;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;

public class KeyboardShortcutsController {

    @FXML
    protected GridPane gpKeymap;

    @FXML
    protected Button btnClose;
}
