package timeline;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * Controller for TimelineBetweenTimes.fxml: the fields of the time range selection window
 */
public class TimelineBetweenTimesController {
    /**
     * These public fields are filled by FXMLLoader by matching each fx:id in the FXML to the field
     * name, so renaming one breaks its injection.
     */
    @FXML public ComboBox<String> cbTimeFormat;
    @FXML public TextField tfStartTime;
    @FXML public TextField tfEndTime;
    @FXML public Label labelMinTime;
    @FXML public Label labelMaxTime;
    @FXML public Button btnOK;
    @FXML public Button btnCancel;
}
