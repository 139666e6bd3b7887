/*
 * FXMLLoader fills these public fields when the window's FXML is loaded, matching each to the
 * control whose fx:id has the same name; until then they are null.
 */
package statsGrid.betweenTimes;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * Controller for StatsGridBetweenTimes.fxml: the fields of the statistics range selection window
 */
public class StatsGridBetweenTimesController {
	/**
	 * Renaming any of these fields needs the same change to its fx:id in the FXML, or the field is
	 * left null.
	 */
	@FXML public ComboBox<String> cbTimeFormat;
	@FXML public TextField tfStartTime;
	@FXML public TextField tfEndTime;
	@FXML public TextField tfText;
	@FXML public Label labelMinTime;
	@FXML public Label labelMaxTime;
	@FXML public Button btnAdd;
	@FXML public Button btnClose;
}
