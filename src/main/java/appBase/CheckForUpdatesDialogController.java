/*
 * Sets up the update-check dialog once its FXML layout has loaded. During initialize it wires the
 * OK button and the download link, then fetches the latest-version info, so all three labels are
 * filled before the window is first shown. The dialog reference arrives later through setDialog.
 * This works because the OK handler only reads that reference when it is clicked.
 */
package appBase;

import application.userMessages.UserMessageDialog;

import com.elsano.qc.jfxutils.ElsanoApplication;
import com.elsano.qc.jfxutils.ElsanoUpdateInfo;
import com.elsano.qc.utils.WebUtilities;
import com.elsano.qc.utils.pairs.OSErrorPair;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.Border;

public class CheckForUpdatesDialogController {
	
	private CheckForUpdatesDialog dialog;
	
	@FXML
	private Label currentVerLabel, latestVerLabel, userMsgLabel;
	
	@FXML
	private Hyperlink hlink;
	
	@FXML
	private Button btnOK;
	
	@FXML
    protected void initialize() {
		
		// The dialog field is still null while initialize runs; the lambda reads it at click time,
		// after setDialog.
		btnOK.setOnAction(e -> dialog.hide());

		hlink.setOnAction(e -> {
			// On failure the error text is split at its first colon into a title and a body for
			// the info dialog.
			OSErrorPair<Boolean> response = WebUtilities.startBrowser("http://www.vendor.example/downloads");
			if(response.isError()){
				String responseError = response.getQ();
				// For example "Browser error: not found" gives the header "Browser error" and the
				// content "not found".
				String header = responseError.substring(0, responseError.indexOf(":")).trim();
				String content = responseError.substring(responseError.indexOf(":") + 1).trim();
				UserMessageDialog.showInfo(header, content);
			}
		});

		hlink.setBorder(Border.EMPTY); // remove margin space from hyperlink

	    userInfo();
	}
	
	public void setDialog(CheckForUpdatesDialog dialog) {
		this.dialog = dialog;
	}
	
	private void userInfo() {
		
		String currentVersion = AppVersion.getAppVersion();
		String latestVersionUrl = "http://vendor.example/software_update/qps/current_version_all.xml";
		
		String latestVersion;
		String userMessage;

		// A null result means the version info could not be fetched, which the branch below
		// handles.
		ElsanoUpdateInfo updateInfo = ElsanoApplication.getUpdateInfo(latestVersionUrl);
		
		/*
		 if update cannot be reached for info we receive
		 a null object , so changing below values accordingly
		 */
		if (updateInfo == null){
			latestVersion = "Failed to connect to the Elsano website";
			userMessage = "Please visit the Elsano website and\ndownload the installer for the latest version.";
		} else {
			latestVersion = updateInfo.LatestVersion; 
			
			// Only the exact string "latest" counts as up to date; any other result from isLatest
			// shows the newer-version message.
			if(updateInfo.isLatest(currentVersion).contentEquals("latest")) {	
				userMessage = "You are using the latest version of QPS.";			
			} else {
				userMessage = "A newer version of QPS is available for\ndownload from the Elsano website.";			
			}
		}
		
		currentVerLabel.setText(currentVersion);
		latestVerLabel.setText(latestVersion);
		userMsgLabel.setText(userMessage);
		
	}

}
