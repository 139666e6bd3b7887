package application;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ConfigManager;

import utils.CommonFiles;

public class RestartQPS {

	private static final Logger LOGGER = LoggerFactory.getLogger(RestartQPS.class);
	private final qpsMainController mainController;
	private final String deviceString;
	private final File recordingFile;
	private final List<String> vmArgs;
	private final boolean debug = false;

	public RestartQPS() {
		this.mainController = Globals.qpsMainController;
		this.deviceString = null;
		this.recordingFile = null;
		this.vmArgs = null;
	}

	public RestartQPS(qpsMainController mainController, List<String> vmArgs) {
		this.mainController = mainController;
		this.deviceString = null;
		this.recordingFile = null;
		this.vmArgs = vmArgs;
	}

	public RestartQPS(qpsMainController mainController, String deviceString, List<String> vmArgs) {
		this.mainController = mainController;
		this.deviceString = deviceString;
		this.recordingFile = null;
		this.vmArgs = vmArgs;
	}

	public RestartQPS(qpsMainController mainController, File recordingFile, List<String> vmArgs) {
		this.mainController = mainController;
		this.deviceString = null;
		this.recordingFile = recordingFile;
		this.vmArgs = vmArgs;
	}

	private String pathToJava() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}

	private File pathToApplicationJar() {
		// Derives the launcher jar by replacing "app.jar" with "qps.jar" in the running jar's
		// absolute path; any other jar name is left as it is.
		return new File(CommonFiles.getApplicationJarFile().getAbsolutePath().replace("app.jar", "qps.jar"));
	}

	/// starts a new application instance
	private void restartApplication() {
		try {
			ArrayList<String> command = new ArrayList<String>();
			String javaPath = pathToJava();
			boolean isIDE = CommonFiles.isIDE();

			// When running from an IDE, the child process is started with the current class path,
			// module path and main module/class instead of the jar.
			if (isIDE) {
				//get classpath from current java execution
				String cp = System.getProperty("java.class.path");
				//get module path
				String modulePath = System.getProperty("jdk.module.path");
				//get module main
				String mainModule = System.getProperty("jdk.module.main");
				//get module main class
				String mainClass = System.getProperty("jdk.module.main.class");
				
				command.add(javaPath);
				if (vmArgs != null && !vmArgs.isEmpty())
					command.addAll(vmArgs);
				command.add("-classpath");
				command.add(cp);
				// Started from the class path (no module path), the main class is given by name.
				if (modulePath == null) {
					command.add(qpsMain.class.getName());
				} else {
					command.add("-p");
					command.add(modulePath);
					command.add("-m");
					command.add(mainModule + "/" + mainClass);
				}
			} else {
				File pathToApplicationJar = pathToApplicationJar();
				String qpsJar = pathToApplicationJar.getPath();
				command.add(javaPath);
				if (vmArgs != null && !vmArgs.isEmpty())
					command.addAll(vmArgs);
				command.add("-jar");
				command.add(qpsJar);
			}
			//adding arguments if they are set
			if (deviceString != null) {
				command.add("-connect=" + deviceString);
				command.add("-restart=true");
			}
			if (recordingFile != null)
				command.add("-open=" + recordingFile);
			// The original command-line arguments are appended last, after the restart-specific
			// arguments.
			String[] cmdlineArgs = CommandLineArgs.getInstance().getCmdLineArgs();
			Collections.addAll(command, cmdlineArgs);

			//starting the process
			ProcessBuilder processBuilder = new ProcessBuilder(command);
			// The child process is started and not waited for; any failure is only logged and
			// restart() still goes on to exit.
			processBuilder.start();


		} catch (Exception exception) {
			LOGGER.error("An error occurred attempting to restart QPS", exception);
		}
	}

	/***
	 * Saves settings, shuts down and starts a new application instance
	 */
	public void restart() {
		LOGGER.info("QPS is restarting");
		//stores last size and position (primary stage)
		ConfigManager.getInstance().getAppConfigManager().setClosingWindowProperties(Globals.primaryStage);
		//saves all changed properties
		ConfigManager.getInstance().save();


		//shutdown completely
		mainController.closeWindows();
		mainController.closeConnection();
		mainController.saveCacheStatsRange();
		//shutdown QIS
		mainController.shutdownQIS();
		

		// debug is always false here, so the new instance is always launched and this JVM then
		// exits.
		if(!debug) {
			restartApplication();
			// The new instance is launched before the exit calls, since nothing after System.exit
			// runs.
			Platform.exit();
			System.exit(0);
		}

	}

	/***
	 * Exit the whole application, no restart
	 * */
	public void exit() {
		//shutdown completely
		mainController.shutdown();

	}

	/***
	 * Shows dialog box with restart/continue options
	 */
	public void showRestartDialog(Alert.AlertType alertType, String title, String header, String content) {

		// Create the custom dialog
		ButtonType buttonTypeRestart = new ButtonType("Restart", ButtonBar.ButtonData.OK_DONE);
		ButtonType buttonTypeCancel = new ButtonType("Continue", ButtonBar.ButtonData.CANCEL_CLOSE);

		Alert dialog = new Alert(alertType, content, buttonTypeRestart, buttonTypeCancel);
		dialog.setTitle(title);
		dialog.setHeaderText(header);

		// we have to put it always by top
		Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
		stage.setAlwaysOnTop(true);
		stage.toFront();

		Optional<ButtonType> result = dialog.showAndWait();

		if ((result.isPresent()) && (result.get() == buttonTypeRestart))
			restart();
	}

	/***
	 * Shows dialog box with an exit option
	 */
	public void showExitDialog(Alert.AlertType alertType, String title, String header, String content) {

		// Create the custom dialog
		ButtonType buttonTypeExit = new ButtonType("Exit", ButtonBar.ButtonData.CANCEL_CLOSE);

		Alert dialog = new Alert(alertType, content, buttonTypeExit);
		dialog.setTitle(title);
		dialog.setHeaderText(header);

		// we have to put it always by top
		Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
		stage.setAlwaysOnTop(true);
		stage.toFront();

		Optional<ButtonType> result = dialog.showAndWait();

		if ((result.isPresent()) && (result.get() == buttonTypeExit))
			exit();
	}

	/***
	 * Shows dialog box with restart/exit options
	 */
	public void showRestartExitDialog(Alert.AlertType alertType, String title, String header, String content) {

		// Create the custom dialog
		ButtonType buttonTypeRestart = new ButtonType("Restart", ButtonBar.ButtonData.OK_DONE);
		ButtonType buttonTypeExit = new ButtonType("Exit", ButtonBar.ButtonData.CANCEL_CLOSE);

		Alert dialog = new Alert(alertType, content, buttonTypeRestart, buttonTypeExit);
		dialog.setTitle(title);
		dialog.setHeaderText(header);

		// we have to put it always by top
		Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
		stage.setAlwaysOnTop(true);
		stage.toFront();

		// Get alert response and do specific functions depending on response
		Optional<ButtonType> result = dialog.showAndWait();

		// Closing the dialog any other way leaves an empty result and does nothing.
		if ((result.isPresent()) && (result.get() == buttonTypeRestart))
			restart();
		if ((result.isPresent()) && (result.get() == buttonTypeExit))
			exit();
	}
}
