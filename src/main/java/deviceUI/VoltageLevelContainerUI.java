/*
 * FXML controller for the channel container, with a caption label and a horizontal box to which
 * addChannelUI appends each channel's outer row, in call order.
 */
package deviceUI;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class VoltageLevelContainerUI {

    @FXML
    protected HBox hboxOutputVoltage;

    @FXML
    private Label lblText;

    //////////////////////////////////////////////////////
    // Getters/Setters
    public void setText(String lblName) {
        lblText.setText(lblName);
    }

    public void addChannelUI(VoltageLevelChannel voltageLevelChannel) {
        hboxOutputVoltage.getChildren().add(voltageLevelChannel.voltageLevelChannelUI.getHbOuter());
    }
}
