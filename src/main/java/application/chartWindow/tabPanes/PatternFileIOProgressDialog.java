package application.chartWindow.tabPanes;

import application.Globals;
import application.chartWindow.tabPanes.controls.PatternLoadTaskWorker;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;

import org.controlsfx.dialog.ProgressDialog;

/**
 * Shows the progress of loading the pattern tables into the device. show() starts the load task;
 * the dialog closes itself when the task ends, and its Cancel button cancels the task.
 */
public class PatternFileIOProgressDialog {

	private final PatternLoadTaskWorker task;
	private final ProgressDialog dialog;

	public PatternFileIOProgressDialog(PatternsTabPane patternsTabPane, PatternLoadTaskWorker task) {
		this.task = task;

		// ProgressDialog takes its progress and message from the task and hides itself once the
		// task succeeds, fails or is cancelled.
		dialog = new ProgressDialog(task);
		dialog.initOwner(Globals.primaryStage);
		dialog.setTitle("Load Patterns");
		dialog.setHeaderText("Loading the patterns into the device");
		dialog.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
		Button cancelButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
		// The dialog closes once the task reports itself cancelled; the task then restores the
		// patterns the device held before.
		cancelButton.addEventFilter(ActionEvent.ACTION, event -> {
			task.cancel();
			// Consuming the event stops the button from closing the dialog straight away.
			event.consume();
		});
	}

	public ProgressDialog getDialog() {
		return dialog;
	}

	public void show() {
		// The task runs off the JavaFX thread so the dialog can keep updating. As a daemon, the
		// thread does not keep the application alive.
		Thread thread = new Thread(task, "PatternLoad");
		thread.setDaemon(true);
		thread.start();
		dialog.show();
	}
}
