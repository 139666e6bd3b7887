/*
 * Holds the dialog's controls, which FXMLLoader injects from the markup. The fields are protected
 * so that USBDriverDownloadDialog, in the same package, can read them directly and do all the
 * wiring.
 */
package application.notification.usb;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class USBDriverDownloadDialogController
{
	/**
	 * One checkbox per archive; download() reads them in this order.
	 */
	@FXML protected CheckBox win81011CB;
	@FXML protected CheckBox winxp7CB;
	@FXML protected CheckBox chineseLangCB;
	@FXML protected CheckBox legacyCB;
	
	@FXML protected TextField localDirTextfield;
	@FXML protected Button localDirButton;
	
	@FXML protected TextArea textArea;
	
	@FXML protected ProgressBar progressBar;
	@FXML protected Label feedbackLabel;
	
	@FXML protected Button dontShowButton;
	@FXML protected Button downloadButton;
	@FXML protected Button closeButton;
	@FXML protected Button cancelButton;
}
