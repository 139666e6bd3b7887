/*
 * Holds the dialog's controls, injected by FXMLLoader from the matching FXML; they are protected
 * so FWUpdateDownloadDialog in the same package sets their text, state and handlers directly.
 */
package ccs.fw;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;

public class FWUpdateDownloadDialogController {

    /**************************************
     * FXML
     *************************************/
    @FXML protected TextArea textArea;
    @FXML protected ProgressBar progressBar;
    @FXML protected Label feedbackLabel;
    @FXML protected Button closeButton;
    @FXML protected Button cancelButton;
}
