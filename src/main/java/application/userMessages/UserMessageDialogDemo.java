/*
 * Builds a JavaFX window whose buttons each post an info, warning or error message to
 * UserMessageDialog, each with its own mix of duplicate, show and notification behaviour, beside
 * an indicator button that reflects the messages held. The "Show" button and the indicator both
 * reopen the messages already held. A worker thread wakes every five seconds and, while the
 * checkbox is ticked, posts one random message, handing the dialog call to
 * JavaFXUtilities.runOnFxThread instead of calling it from the worker. Closing the stage calls
 * System.exit, which also ends that endless worker loop.
 */
package application.userMessages;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import application.userMessages.UserMessageDialog.DialogShowBehaviour;
import application.userMessages.UserMessageDialog.DuplicateBehaviour;
import application.userMessages.UserMessageDialog.NotificationBehaviour;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javafx.application.Application;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class UserMessageDialogDemo extends Application {

	/**
	 * Shared body text for the static buttons; generateContent also appends it after a UUID line.
	 */
	private static final String LOREM_IPSUM = "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat.";
	
	@Override
	public void start(Stage stage) throws Exception {
	
		stage.setTitle("AccumulatingAlertDialogDemo");

		
		Button showButton = new Button("Show");
		showButton.setOnAction(event -> {
			// Posts nothing new; it only reopens the dialog with whatever messages it already
			// holds.
			UserMessageDialog.showExisting();
		});
		
		// Created before the layout so its node can go in row 0; its constructor registers a
		// listener with the dialog, so the indicator updates as the buttons below post messages.
		UserMessageIndicatorButton userMessageIndicatorButton = UserMessageIndicatorButton.createInstance();
		
		Button infoButton = new Button("Info");
		infoButton.setOnAction(event -> {
			String header = "An example info message";
			String content = LOREM_IPSUM;
			UserMessageDialog.showInfo(header, content
					, DuplicateBehaviour.REPLACE
					, DialogShowBehaviour.ALWAYS_SHOW
					, NotificationBehaviour.ACTIVE);
		});
		
		
		Button infoButtonNoShow = new Button("Info No Show");
		infoButtonNoShow.setOnAction(event -> {
			String header = "An example info message that doesn't auto-show";
			String content = LOREM_IPSUM;
			// Differs from the Info button only in passing DO_NOT_SHOW instead of ALWAYS_SHOW.
			UserMessageDialog.showInfo(header, content
					, DuplicateBehaviour.REPLACE
					, DialogShowBehaviour.DO_NOT_SHOW
					, NotificationBehaviour.ACTIVE);
		});
		
		
		Button warningButton = new Button("Warning");
		warningButton.setOnAction(event -> {
			String header = "An error occurred while configuring the Shunt Resistance controls";
			String content = "The device has no configured value for shunt resistance on POWER_1 - please configure before streaming";
			UserMessageDialog.showWarning(header, content
					, DuplicateBehaviour.REPLACE
					, DialogShowBehaviour.ALWAYS_SHOW
					, NotificationBehaviour.ACTIVE);
		});
		
		Button errorButton = new Button("Error");
		errorButton.setOnAction(event -> {
			String header = "Fixture Error";
			String content = "No fixture has been detected - please connect one before streaming";
			UserMessageDialog.showError(header, content
					, DuplicateBehaviour.REPLACE
					, DialogShowBehaviour.ALWAYS_SHOW
					, NotificationBehaviour.ACTIVE);
		});
		
		
		Button showNewVersionButton = new Button("New Version");
		showNewVersionButton.setOnAction(event -> {
			String header = "A new version of QPS is available";
			String content = "Version 2.0.0 can be downloaded";
			
			// Maps an extra action name to its handler; a LinkedHashMap iterates in insertion
			// order, so the entries keep the order they were put in.
			LinkedHashMap<String, EventHandler<ActionEvent>> additionalButtonActions = new LinkedHashMap<>();
			additionalButtonActions.put("Download", event1 -> System.out.println("User clicked download"));
			
			// Passes RETAIN where the plain message buttons pass REPLACE.
			UserMessageDialog.showInfo(header, content, additionalButtonActions
					, DuplicateBehaviour.RETAIN
					, DialogShowBehaviour.ALWAYS_SHOW
					, NotificationBehaviour.ACTIVE);
		});
		
		Button showTraceCleanup = new Button("Trace Cleanup");
		showTraceCleanup.setOnAction(event -> {
			String header = "QPS exited without cleaning up old recordings";
			String content = "There are old recordings that have not been deleted.";
			
			LinkedHashMap<String, EventHandler<ActionEvent>> additionalButtonActions = new LinkedHashMap<>();
			additionalButtonActions.put("Manage", event1 -> System.out.println("User clicked manage"));
			
			UserMessageDialog.showInfo(header, content, additionalButtonActions
					, DuplicateBehaviour.RETAIN
					, DialogShowBehaviour.ALWAYS_SHOW
					, NotificationBehaviour.ACTIVE);
		});
		
		Button showDeviceFault = new Button("Device Fault");
		showDeviceFault.setOnAction(event -> {
			String header = "Device Fault";
			String content = "Big long message about a device fault";
			// Captures the same header and content strings, so removeError is called with exactly
			// the pair that showError below is given.
			EventHandler<ActionEvent> handler = resetEvent -> {
				System.out.println("Reset Device Faults");
				// Note: you should remove the message from the Alert Dialog here.
				// If you don't, it can continue to be displayed.
				UserMessageDialog.removeError(header, content);
			};
			// Map.of builds an immutable single-entry map and throws on a null key or value; with
			// one entry, its lack of a defined order does not matter.
			Map<String, EventHandler<ActionEvent>> additionalButtonActions = Map.of("Reset Faults", handler);
			
			// The only button that passes SHOW_IF_NOT_DUPLICATE and PASSIVE.
			UserMessageDialog.showError(header, content
					, additionalButtonActions
					, DuplicateBehaviour.REPLACE
					, DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE
					, NotificationBehaviour.PASSIVE);
		});
		
		CheckBox randomRegular = new CheckBox("Auto-trigger random messages");
		// The worker reads this state on every cycle, so ticking it starts random messages within
		// about five seconds without restarting the thread.
		randomRegular.setSelected(false);
		
		
		AnchorPane anchorPane = new AnchorPane();
		
		Node indicatorButtonNode = userMessageIndicatorButton.getNode();
		
		// The two arguments are the horizontal and vertical gaps, 10 px each.
		GridPane gridPane = new GridPane(10.0, 10.0);
		gridPane.setPadding(new Insets(10.0));
		gridPane.addRow(0, indicatorButtonNode);
		gridPane.addRow(1, showButton, showNewVersionButton, showTraceCleanup, showDeviceFault);
		gridPane.addRow(2, infoButton, infoButtonNoShow, warningButton, errorButton);
		// Spans four columns and one row from column 0, row 3, matching the four buttons in rows 1
		// and 2.
		gridPane.add(randomRegular, 0, 3, 4, 1);
		
		anchorPane.getChildren().add(gridPane);
		
		// Anchoring only the left and right edges stretches the grid to the window width but not
		// its height.
		AnchorPane.setLeftAnchor(gridPane, 0.0);
		AnchorPane.setRightAnchor(gridPane, 0.0);
		
		Scene scene = new Scene(anchorPane, 520, 150);
		
		scene.getStylesheets().add("/appBase/AppStyleSheet.css");
		scene.getStylesheets().add("/application/application.css");
		scene.getStylesheets().add("/application/ChartWindow.css");
		
		stage.setOnCloseRequest(event -> System.exit(0));
		stage.setScene(scene);
		stage.show();
		
		//-----------------------
		// Start a new thread
		// to randomly trigger
		// messages.
		//-----------------------
		
		Thread thread = new Thread(() -> {
			
			// One Random instance is reused for every cycle of the loop.
			final Random random = new Random();
			
			for (;;) {
				
				if (randomRegular.isSelected()) {
					// nextInt(3) yields 0, 1 or 2; a 2 falls to the default branch, so each
					// message type is picked about one time in three.
					final int choice = random.nextInt(3);
					switch (choice) {
						case 0 -> {
							String header = "Example error alert header";
							// Header and content are built on the worker thread and captured by
							// the lambda, which needs them effectively final.
							String content = generateContent();
							
							JavaFXUtilities.runOnFxThread(
									() -> UserMessageDialog.showError(header, content
									, DuplicateBehaviour.RETAIN
									, DialogShowBehaviour.ALWAYS_SHOW
									, NotificationBehaviour.ACTIVE)
							);
						}
						case 1 -> {
							String header = "Example warning alert header";
							String content = generateContent();
							
							JavaFXUtilities.runOnFxThread(
									() -> UserMessageDialog.showWarning(header, content
											, DuplicateBehaviour.RETAIN
											, DialogShowBehaviour.ALWAYS_SHOW
											, NotificationBehaviour.ACTIVE));
						}
						default -> {
							String header = "Example info alert header";
							String content = generateContent();
							
							
							JavaFXUtilities.runOnFxThread(
									() -> UserMessageDialog.showInfo(header, content
											, DuplicateBehaviour.RETAIN
											, DialogShowBehaviour.ALWAYS_SHOW
											, NotificationBehaviour.ACTIVE));
						}
					}
				}
				// The sleep runs whether or not the checkbox is ticked, so the loop polls every
				// five seconds.
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					// An interrupt is rethrown as RuntimeException, which ends the worker thread.
					throw new RuntimeException(e);
				}
				
			}
			
		});
		thread.start();
		
		
	}

	
	private static String generateContent() {
		// A fresh UUID gives each generated message different content, e.g. "Random UUID: " plus
		// the UUID, a newline, and then LOREM_IPSUM.
		String uuid = UUID.randomUUID().toString();
		String content = "Random UUID: " + uuid;
		content += "\n";
		content += LOREM_IPSUM;
		return content;
	}
	
	public static void main(String[] args) {
		// launch creates the Application instance and calls start on the JavaFX application
		// thread.
		launch(args);
	}
	
	
	
}
