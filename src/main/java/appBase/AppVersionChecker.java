package appBase;

import ccs.CCSController;
import ccs.CCS;

import application.Globals;
import application.qpsMainController;

import com.elsano.qc.jfxutils.CheckLatestVersion;
import com.elsano.qc.jfxutils.Dialogs;
import com.elsano.qc.jfxutils.ElsanoApplication;
import com.elsano.qc.jfxutils.ElsanoUpdateInfo;
import com.elsano.qc.utils.OS;
import com.elsano.qc.utils.OSInfo;
import com.elsano.qc.utils.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;

import utils.CommonFiles;

public class AppVersionChecker {
	private final qpsMainController mainController;
	private final String currentVersion;
	private final String latestVersionUrl;

	public AppVersionChecker(qpsMainController mainController) {
		this.currentVersion = AppVersion.getAppVersion();
		this.latestVersionUrl = "https://vendor.example/software_update/qps/current_version_all.xml";
		this.mainController = mainController;
	}

	public void checkLatestVersion() {
		ElsanoUpdateInfo updateInfo = ElsanoApplication.getUpdateInfo(this.latestVersionUrl);

		// An unreachable or unreadable update feed leaves the button as it is.
		if (updateInfo == null) {
			return;
		}

		// Only the exact answer "latest" hides the button; any other result is treated as an
		// available update.
		boolean isLatest = updateInfo.isLatest(currentVersion).contentEquals("latest");
		CCS ccs = this.mainController.getCCS();
		CCSController controller = ccs.getController();
		Button updateButton = controller.getUpdateButton();

		if (isLatest) {
			updateButton.setVisible(false);
		} else {
			updateButton.setVisible(true);

			// Check how the application was installed.
			boolean isPythonInstallation = this.isPythonInstallation();

			if (isPythonInstallation) {
				this.pythonInstallationUpdate();
			} else {
				this.installerUpdate();
			}
		}
	}

	public boolean isPythonInstallation() {
		// Get the current application JAR file.
		File appJarFile = CommonFiles.getApplicationJarFile();

		// Get the application directory.
		String appDir = appJarFile.getParent();
		appDir = appDir.replace("%20", " ");

		// Read all the files in the directory.
		File[] dirFiles = new File(appDir).listFiles();
		// A directory that cannot be listed counts as a non-python installation, unlike the other
		// failure paths here.
		if (dirFiles == null) return false;

		// Searching for 'InstallType.dat' file
		File installTypeFile = null;
		for (File file : dirFiles) {
			if (!file.isFile()) continue;

			String fileName = file.getName();
			if (fileName.equals("InstallType.dat")) {
				installTypeFile = file;
				break;
			}
		}

		// If not found, then we assume this is a python installation,
		// since the 'InstallType.dat' file does not exist in them.
		if (installTypeFile == null) return true;

		// Check if we have a value corresponding to the installation type.
		String installationType = null;
		try (BufferedReader reader = new BufferedReader(new FileReader(installTypeFile))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Check the line contains install type
				int installTypeIndex = line.indexOf("InstallType");
				int equalsIndex = line.indexOf("=");
				// Only the first line is examined. If it lacks "InstallType" or "=", the
				// installation is treated as python, so the following check never applies.
				if ((installTypeIndex == -1) || (equalsIndex == -1)) return true;

				// the value after '=' is the installation type
				if ((installTypeIndex == -1) || (equalsIndex == -1)) continue;
				// The value is everything after the first "="; "InstallType = Installer" yields
				// "Installer".
				installationType = line.substring(equalsIndex + 1);
				installationType = installationType.trim(); // remove leading / trailing spaces

				break;
			}

			// If we could not find corresponding install type 'Key-Value' pair,
			// to be safe let's assume this is a python installation.
			if (installationType == null) return true;
		} catch (IOException exception) {
			// An unreadable file defaults to the python update path.
			return true;
		}

		// If we found a value for 'InstallType', decide what type of installation is it.
		return !installationType.equals("Installer");
	}

	// ##############################################################################################
	// # Python installation check/update
	// ##############################################################################################

	private void pythonInstallationUpdate() {
		CCS ccs = this.mainController.getCCS();
		CCSController controller = ccs.getController();
		Button updateButton = controller.getUpdateButton();
		updateButton.setVisible(true);

		// Uses setOnMouseClicked, so the action fires on mouse clicks only, not on keyboard
		// activation.
		updateButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				PythonInstallUpdateDialog dialog = new PythonInstallUpdateDialog();
				dialog.displayDialog(Globals.primaryStage);
			}
		});
	}
	// ##############################################################################################
	// # Installer
	// ##############################################################################################

	private void installerUpdate() {
		CCS ccs = this.mainController.getCCS();
		CCSController controller = ccs.getController();
		Button updateButton = controller.getUpdateButton();
		updateButton.setVisible(true);

		updateButton.setOnMouseClicked(event -> {
			if (OS.isUnix()) {
				OSInfo linuxInfo = OS.linuxInfo();
				if (linuxInfo != null) {
					// On Ubuntu or Mint the update needs gdebi. A failed check or an interrupted
					// check is reported the same way as a missing package, and the update is not
					// started.
					if (linuxInfo.isUbuntu() || linuxInfo.isMint()) {
						try {
							boolean isGdebiInstalled = Utilities.checkDebianPackageInstalled("gdebi");
							if (!isGdebiInstalled) throw new IOException("gdebi not installed");
						} catch (IOException | InterruptedException e) {
							Dialogs.alert(Alert.AlertType.INFORMATION, "Package Error", "Gdebi not installed",
									"It is recommended that you install 'gdebi' to handle the installation of .deb packages." +
											"\n\nYou can install 'gdebi' using the following command:" +
											"\n\nsudo apt install gdebi");
							return;
						}
					}
				}
			}

			// mainController::shutdown is passed as the callback for the update routine to invoke.
			CheckLatestVersion checkLatest = new CheckLatestVersion("Elsano Power Studio", mainController::shutdown, currentVersion, latestVersionUrl);
			checkLatest.start();
		});
	}
}
