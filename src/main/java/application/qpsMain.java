package application;

import com.elsano.qc.utils.OS;
import com.elsano.qc.utils.Utilities;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javafx.application.Application;

import javax.swing.JOptionPane;

public class qpsMain {

	/*
	 * Setting the performPreLaunchChecks flag to false skips the checks on the Java/MacOS versions.
	 */
	private static final boolean performPreLaunchChecks = true;
	private static final int supportedJavaMajorVersion = 25;
	private static String errorMsg = "";

	private static boolean preLaunchChecks() {
		if (!isSupportedJava()) {
			errorMsg = "You do not have the correct version of Java installed.\n";
			errorMsg += "QPS requires Java 25 and JavaFX.\n";
			errorMsg += "We recommend BellSoft Liberica Full JDK 25.\n";
			return false;
		}

		if (OS.isMac() && !isMinMacOS()) {
			errorMsg = "You do not have the minimum Mac OS version.\n";
			errorMsg += "On Mac platforms, JavaFX 25 requires macOS 11 or later.\n";
			return false;
		}

		return true;
	}

	private static boolean isSupportedJava() {
		int javaMajorVersion = Utilities.javaMajorVersion();
		// Only Java 25 exactly is accepted. Both older and newer versions fail the check.
		return javaMajorVersion == supportedJavaMajorVersion;
	}

	private static boolean isMinMacOS() {
		int macMajorVersionNumber = OS.macMajorVersionNumber();

		// if failed to read Mac version number, assume later Mac version
		if (macMajorVersionNumber == -1) {
			return true;
		}

		// check version is greater than minimum
		if (macMajorVersionNumber >= 11) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isHeadless() {
		// Outside headless mode, a Swing dialog shows the error. Headless mode prints it to
		// standard output instead.
		GraphicsEnvironment.getLocalGraphicsEnvironment();
		return GraphicsEnvironment.isHeadless();
	}

	/**
	 * Method - main
	 *
	 * Launches the JavaFX application
	 *
	 * @param args Command line arguments passed to the application
	 */
	public static void main(String args[]) {
		boolean isValid = true;

		if (performPreLaunchChecks) {
			isValid = preLaunchChecks();

			if (isValid != true) {
				// display an error message dialog
				boolean isHeadless = isHeadless();

				if (isHeadless) {
					System.out.println(errorMsg);
				} else {
					final Component parentComponent = null;
					final String title = "Pre-Launch Verification";
					final int msgType = JOptionPane.ERROR_MESSAGE;
					JOptionPane.showMessageDialog(parentComponent, errorMsg, title, msgType);
				}

				// it is not possible to launch the application
				System.exit(1);
			}
		}

		// Launch happens only after the checks pass. A failed check exits with code 1 before
		// JavaFX starts.
		Application.launch(qpsMainLaunch.class, args);
	}
}
