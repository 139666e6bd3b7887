/*
 * Wires the controls of the non-installed-update layout. OK hides the dialog's stage, and the link
 * opens a browser, showing any browser error split at its first colon into title and body. The
 * owning dialog is supplied through setDialog after loading, and getOKButton exposes the OK button
 * to callers.
 */
package appBase;

import application.userMessages.UserMessageDialog;

import com.elsano.qc.utils.WebUtilities;
import com.elsano.qc.utils.pairs.OSErrorPair;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.Border;

public class PythonInstallUpdateDialogController {
	
	private PythonInstallUpdateDialog dialog;
	
	@FXML
	private Hyperlink hlink;
	
	@FXML
	private Button bOK;
	
	@FXML
	protected void initialize() {
		
		bOK.setOnAction(new EventHandler<ActionEvent>(){ 
		    @Override
		    public void handle(ActionEvent e) { 
		    	// The dialog is read at click time, after setDialog has run; during initialize it
		    	// is still null.
		    	PythonInstallUpdateDialogController.this.dialog.getStage().hide();
		    }                               
		});  
	
		
		hlink.setOnAction(e -> {
			OSErrorPair<Boolean> response = WebUtilities.startBrowser("http://www.vendor.example/downloads");
			if(response.isError()){
				String responseError = response.getQ();
				// The text before the first colon becomes the message title, and the rest becomes
				// the body.
				String header = responseError.substring(0, responseError.indexOf(":")).trim();
				String content = responseError.substring(responseError.indexOf(":") + 1).trim();
				UserMessageDialog.showInfo(header, content);
			}
		});
		
		hlink.setBorder(Border.EMPTY); // remove margin space from hyperlink

	}
	
	public Button getOKButton() {
		return this.bOK;
	}
	
	public void setDialog(PythonInstallUpdateDialog dialog) {
		this.dialog = dialog;
	}
	
}
