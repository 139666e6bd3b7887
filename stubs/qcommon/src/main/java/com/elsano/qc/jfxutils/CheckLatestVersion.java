// Replaces a class of the maker's library (application update download and install); written from its callers in the project.
package com.elsano.qc.jfxutils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the maker's latest-version file and, when a newer version exists and the user agrees,
 * downloads the installer for this operating system, starts it and then calls the given action
 * (which closes the application so the installer can replace it).
 */
public class CheckLatestVersion {

	private static final Logger LOGGER = LoggerFactory.getLogger(CheckLatestVersion.class);

	private final String appName;
	private final Runnable onInstallerStarted;
	private final String currentVersion;
	private final String latestVersionUrl;

	public CheckLatestVersion(String appName, Runnable onInstallerStarted, String currentVersion, String latestVersionUrl) {
		this.appName = appName;
		this.onInstallerStarted = onInstallerStarted;
		this.currentVersion = currentVersion;
		this.latestVersionUrl = latestVersionUrl;
	}

	/**
	 * Runs the check on a background thread; all dialogs are shown on the FX thread.
	 */
	public void start() {
		Thread thread = new Thread(() -> {
			ElsanoUpdateInfo info = ElsanoApplication.getUpdateInfo(latestVersionUrl);
			JavaFXUtilities.runOnFxThread(() -> checked(info));
		}, "CheckLatestVersion");
		thread.setDaemon(true);
		thread.start();
	}

	private void checked(ElsanoUpdateInfo info) {
		if (info == null) {
			Dialogs.alert(Alert.AlertType.ERROR, appName + " Update", "Update check failed",
					"The latest version could not be read from the Elsano website.");
			return;
		}
		if (info.isLatest(currentVersion).contentEquals("latest")) {
			Dialogs.alert(Alert.AlertType.INFORMATION, appName + " Update", "No update available",
					"You are using the latest version of " + appName + " (" + currentVersion + ").");
			return;
		}
		String installerUrl = info.installerUrl();
		if (installerUrl == null) {
			Dialogs.alert(Alert.AlertType.INFORMATION, appName + " Update", "Version " + info.LatestVersion + " is available",
					"No installer for this operating system is offered; please download it from the Elsano website.");
			return;
		}
		Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
		confirm.setTitle(appName + " Update");
		confirm.setHeaderText("Version " + info.LatestVersion + " is available");
		confirm.setContentText("You are using version " + currentVersion + ".\n\nDownload and install the new version now? "
				+ appName + " will close when the installer starts.");
		Optional<ButtonType> answer = confirm.showAndWait();
		if (answer.isEmpty() || answer.get() != ButtonType.OK) {
			return;
		}
		download(installerUrl);
	}

	private void download(String installerUrl) {
		File installer;
		try {
			String name = new File(URI.create(installerUrl).getPath()).getName();
			installer = new File(Files.createTempDirectory("update").toFile(), name.isEmpty() ? "installer" : name);
		} catch (IOException | IllegalArgumentException exception) {
			LOGGER.error("Cannot prepare the installer download", exception);
			Dialogs.alert(Alert.AlertType.ERROR, appName + " Update", "Download failed", exception.getMessage());
			return;
		}

		ProgressBar progressBar = new ProgressBar(0.0);
		progressBar.setPrefWidth(300.0);
		Button cancelButton = new Button("Cancel");
		cancelButton.setOnAction(event -> SingleHttpFetch.cancelDownload());
		VBox vbox = new VBox(10.0, new Label("Downloading " + installer.getName() + " ..."), progressBar, cancelButton);
		vbox.setPadding(new Insets(10.0));
		Stage stage = new Stage();
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setTitle(appName + " Update");
		stage.setScene(new Scene(vbox));
		stage.setResizable(false);
		stage.setOnCloseRequest(event -> SingleHttpFetch.cancelDownload());
		Timeline poll = new Timeline(new KeyFrame(Duration.millis(150),
				event -> progressBar.setProgress(SingleHttpFetch.getPercentageDownloaded().get() / 100.0)));
		poll.setCycleCount(Timeline.INDEFINITE);
		stage.show();
		poll.play();

		Thread thread = new Thread(() -> {
			boolean ok = SingleHttpFetch.fetchFile(installerUrl, installer);
			JavaFXUtilities.runOnFxThread(() -> {
				poll.stop();
				stage.hide();
				if (ok) {
					install(installer);
				} else {
					installer.delete();
					Dialogs.alert(Alert.AlertType.ERROR, appName + " Update", "Download failed",
							"The installer could not be downloaded from " + installerUrl);
				}
			});
		}, "DownloadInstaller");
		thread.setDaemon(true);
		thread.start();
	}

	private void install(File installer) {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		String path = installer.getAbsolutePath();
		String lower = installer.getName().toLowerCase(Locale.ROOT);
		List<String> command;
		if (os.startsWith("windows")) {
			command = lower.endsWith(".msi") ? List.of("msiexec", "/i", path) : List.of(path);
		} else if (os.startsWith("mac")) {
			command = List.of("open", path);
		} else if (lower.endsWith(".deb")) {
			command = List.of("gdebi-gtk", path);
		} else {
			command = List.of("xdg-open", path);
		}
		try {
			installer.setExecutable(true);
			new ProcessBuilder(command).start();
		} catch (IOException exception) {
			LOGGER.error("Cannot start the installer {}", path, exception);
			Dialogs.alert(Alert.AlertType.ERROR, appName + " Update", "Installer not started",
					"The installer was downloaded to " + path + " but could not be started:\n" + exception.getMessage());
			return;
		}
		onInstallerStarted.run();
	}
}
