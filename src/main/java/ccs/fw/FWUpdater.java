package ccs.fw;

import ccs.CCSController;

import application.Globals;

import java.io.File;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

/**
 * Controller for the firmware update selection process. Brings up a directory
 * selection box for the downloaded update file to be saved in.
 *
 *
 */
public class FWUpdater {
	/**
	 * Set by the constructor from the caller; when null, dialogs fall back to Globals.primaryStage
	 * as their owner.
	 */
	private CCSController ccsController;
	/**
	 * Stays null until getDownloadDirectory succeeds; downloadUpdate refuses to run while it is
	 * null.
	 */
	private File selectedDirectory;
	private String errorHeader;
	private String errorMsg;
	/**
	 * Error text starts as an empty header and "OK", so showErrorDialog before any failure shows
	 * no error.
	 */
	public FWUpdater (
			CCSController ccsController) {

		this.ccsController = ccsController;
		this.selectedDirectory = null;
		this.errorHeader = "";
		this.errorMsg = "OK";
	}

	/**
	 * Get/Confirm the directory to store the downloaded firmware update (.zip)
	 * file. Bring up the directory selection box but don't attempt to proceed
	 * with the actual directory processing at this point.
	 *
	 * @return Returns true unless a directory isn't selected or chosen.
	 */
	public boolean getDownloadDirectory () {
		// Reset first so a failure left over from an earlier call is not reported again.
		errorHeader = "";
		errorMsg = "OK";

		DirectoryChooser directoryChooser = new DirectoryChooser();

		// The chooser needs an owner window; the controller's stage takes precedence over the
		// primary stage when a controller was given.
		Stage stage = Globals.primaryStage;
		if (ccsController != null) {
			stage = ccsController.getStage();
		}

		selectedDirectory = directoryChooser.showDialog(stage);

		// A null result means the user cancelled or closed the chooser without picking a
		// directory.
		if (selectedDirectory == null) {
			errorHeader = "Download directory for saving the firmware update";
			errorMsg =
					"The download directory for the firmware update was not " +
							"set.\n";
			errorMsg += "Not proceeding with the download.";
			return false;
		}
		return true;
	}

	/**
	 * Check to see if the firmware update file already exists in the directory.
	 * If it does, the user is asked whether it should be replaced, in which
	 * case the existing file is deleted.
	 *
	 * @param versionBlock Holds the download link for the file.
	 *
	 * @return Returns false if the user chose not to replace the existing
	 * file, otherwise true.
	 */
	public boolean checkIfUpdateFileAlreadyExists (VersionBlock versionBlock) {
		// Defaults to true, so a missing file or a null block lets the download go ahead.
		boolean retVal = true;

		if (versionBlock == null) {
			return true;
		}

		// Only the last path segment of the link is used, e.g. a link ending in "/fw.zip" is
		// checked as "<dir>/fw.zip".
		String updateZipLink = versionBlock.link;
		File updateZipFile = new File(updateZipLink);
		String zipFilename = updateZipFile.getName ();
		// Needs getDownloadDirectory to have set selectedDirectory first, or this throws a
		// NullPointerException.
		File selectedDirectoryFile = new File(
				selectedDirectory.getAbsolutePath() + File.separator +
						zipFilename);

		if (selectedDirectoryFile.exists()) {
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			alert.setTitle("Firmware Download Directory");
			alert.setHeaderText("Download firmware .zip file");
			alert.setContentText(
					"File " + zipFilename + " already exists in the selected"
							+ " directory.\nReplace?");
			((Stage) alert.getDialogPane().getScene().getWindow())
					.setAlwaysOnTop(true);

			Optional<ButtonType> response = alert.showAndWait();
			// The existing file is deleted now, before the download starts; the result of delete()
			// is not checked.
			if (response.get() == ButtonType.OK) {
				selectedDirectoryFile.delete();
				retVal = true;
			}
			else if (response.get() == ButtonType.CANCEL) {
				retVal = false;
			}
			else  {
				retVal = false;
			}
		}
		return retVal;
	}

	/**
	 * Bring up a progress window and start a firmware update download process.
	 *
	 * @param versionBlock Holds the download link for the file.
	 *
	 * @return Returns true if the download was successful.
	 */
	public boolean downloadUpdate (VersionBlock versionBlock) {
		errorHeader = "";
		errorMsg = "OK";

		// Both checks fill errorHeader and errorMsg so the caller can show them with
		// showErrorDialog.
		if (versionBlock == null) {
			errorHeader = "Firmware update error";
			errorMsg = "An error occurred obtaining the firmware update " +
					".zip file.\n";
			errorMsg += "Not proceeding with the download.";
			return false;
		}

		if (selectedDirectory == null) {
			errorHeader = "Download directory for saving the firmware update";
			errorMsg = "The download directory for the firmware update was not " +
					"set.\n";
			errorMsg += "Not proceeding with the download.";
			return false;
		}

		String updateZipLink = versionBlock.link;
		FWUpdateDownloadDialog fwUpdateDownloadDialog =
				new FWUpdateDownloadDialog(updateZipLink, selectedDirectory);
		fwUpdateDownloadDialog.show ();

		// The return value is whatever the dialog's download reports.
		boolean downloadOK = fwUpdateDownloadDialog.startDownload();

		return downloadOK;
	}

	/**
	 * Show an error dialog with a header and message. The last invocation of
	 * this class should have populated them.
	 */
	public void showErrorDialog () {
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.setTitle("Firmware Download Directory");
		alert.setHeaderText(errorHeader);
		alert.setContentText(errorMsg);
		((Stage) alert.getDialogPane().getScene().getWindow()).setAlwaysOnTop(
				true);

		alert.showAndWait();
	}
}
