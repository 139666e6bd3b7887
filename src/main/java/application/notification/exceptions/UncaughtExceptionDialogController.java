/*
 * Holds the text field and five buttons that FXMLLoader injects by matching fx:id when
 * UncaughtExceptionDialog loads its FXML; that dialog then configures and wires them.
 */
package application.notification.exceptions;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

/**
 * Dialog controller for an uncaught exception.
 */
public class UncaughtExceptionDialogController {

    @FXML
    protected TextField fileTextField;

    @FXML
    protected Button fileButton;

    @FXML
    protected Button generateReportButton;

    @FXML
    protected Button viewReportButton;

    @FXML
    protected Button continueButton;

    @FXML
    protected Button exitAppButton;
}
