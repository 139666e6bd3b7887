/*
 * Holds the report text area and the copy and close buttons injected by FXMLLoader.
 */
package application.notification.exceptions;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;

public class ViewReportDialogController {

    @FXML protected TextArea reportTextArea;
    @FXML protected Button   copyButton;
    @FXML protected Button   closeButton;

}
