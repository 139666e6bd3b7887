/*
 * Holds the controls that FXMLLoader injects from the breaker window's FXML, matching each @FXML
 * field name to an fx:id. BreakerOnlyMain reads these public fields directly to add its content,
 * status items and menu actions, so each field is null until the loader has run.
 */
package breaker.view.standalone;

import javafx.fxml.FXML;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;

public class BreakerOnlyMainLayout {
    // Menu Bar
    @FXML
    public MenuBar mainMenuBar;

    // Menu items
    @FXML
    public MenuItem mnuNewConnection;
    @FXML
    public MenuItem mnuPreferences;
    @FXML
    public MenuItem mnuExit;
    @FXML
    public MenuItem mnuDeviceProperties;
    @FXML
    public MenuItem menuHelpAbout;
    @FXML
    public MenuItem menuHelpUpdates;

    // Open documentation menu items
    @FXML
    public MenuItem menuHelpOpenDocQPSAutomationManual;
    @FXML
    public MenuItem menuHelpOpenDocCommandReference;

    // Main content area
    @FXML
    public ScrollPane mainContentScroll;

    // Bottom Bar area
    @FXML
    public HBox bottomBar;
    @FXML
    public ToolBar bottomButtonBar;

    @FXML
    public MenuItem menuHelpWhatsNew;

    @FXML
    public MenuItem mnuResetDeviceDefault;

    @FXML
    public MenuItem mnuResetDeviceFactory;

    @FXML
    public MenuItem mnuLogDir;
}
