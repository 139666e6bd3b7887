/*
 * Holds the three FXML-injected labels and the Cancel button of the save progress window; the
 * dialog class writes the progress text into them and wires the button itself.
 */
package application;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

public class SaveAsProgressDialogController {

    @FXML private Label lblCurrentFileName;
    @FXML private Label lblCurrentFilePercentCopy;
    @FXML private Label lblFileProgressCount;
    @FXML protected Button cancelButton;

    @FXML
    public void initialize() {
        lblCurrentFileName.setText("");
        lblCurrentFilePercentCopy.setText("");
        lblFileProgressCount.setText("");
    }

    public void setCurrentFileName(String s){
        lblCurrentFileName.setText(s);
    }

    public void setCurrentFilePercentage(int perc){
        // The value is shown with a percent sign and no range check, so 42 becomes "42%".
        lblCurrentFilePercentCopy.setText(perc + "%");
    }

    public void setFileProgress(int count, int total){
        lblFileProgressCount.setText("File " + count + " of " + total);
    }
}
