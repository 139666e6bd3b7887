// Replaces a class of the maker's library (standard dialogs); written from its callers in the project.
package com.elsano.qc.jfxutils;

import javafx.scene.control.Alert;

/**
 * Ready-made message dialogs.
 */
public final class Dialogs {

	private Dialogs() {
	}

	/**
	 * Shows an alert of the given type and waits until the user closes it. Called off the FX
	 * thread, the alert is shown there without waiting.
	 */
	public static void alert(Alert.AlertType alertType, String title, String header, String content) {
		JavaFXUtilities.runOnFxThread(() -> {
			Alert alert = new Alert(alertType);
			alert.setTitle(title);
			alert.setHeaderText(header);
			alert.setContentText(content);
			alert.showAndWait();
		});
	}
}
