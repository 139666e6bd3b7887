/*
 * FXML controller for one channel row, with the outer box that hiding toggles, the channel name
 * label and the millivolt spinner, all injected by FXMLLoader.
 */
package deviceUI;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;

public class VoltageLevelChannelUI {

    @FXML
    private HBox hbOuter;

    @FXML
    protected Label lblName;

    @FXML
    protected Spinner<Integer> spVoltage;

    //////////////////////////////////////////////////////
    // Getters/Setters
    protected HBox getHbOuter() {
        return hbOuter;
    }
}
