/*
 * Receives from FXMLLoader the report text area and the copy, email, continue and exit buttons
 * that ViewReportDialog2 sets up and wires.
 */
package application.notification.exceptions;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;

public class ViewReportDialogController2 {

    @FXML protected TextArea reportTextArea;
    @FXML protected Button   copyButton;
    @FXML protected Button   emailButton;
    @FXML protected Button   continueButton;
    @FXML protected Button   exitAppButton;

}
