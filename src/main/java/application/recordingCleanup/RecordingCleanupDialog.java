/*
 * Shows a window that lists the leftover recording folders held in a RecordingCleanup, all checked
 * by default, and deletes the checked ones once the user confirms with OK. The constructor loads
 * the FXML and builds the stage, then fills the list and wires the buttons. Deleted folders are
 * removed from the shared map, and the list is then rebuilt from that map.
 */
package application.recordingCleanup;

import appBase.AboutDialog;

import application.Globals;
import application.userMessages.UserMessageDialog;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import properties.ConfigManager;

public class RecordingCleanupDialog {

	/**
	 * Shared with the cleanup: its map is keyed by folder name, holds the full path, and is both
	 * the list's source and what clean() removes entries from.
	 */
	protected RecordingCleanup recordingCleanup;
	protected RecordingCleanupDialogController controller;
	protected Stage stage;

	public RecordingCleanupDialog(RecordingCleanup recordingCleanup){
		this.recordingCleanup = recordingCleanup;
		FXMLLoader fxmlLoader = new FXMLLoader();
		// Only set when no default loader exists, so classes named in the FXML resolve through
		// this class's loader.
		if (FXMLLoader.getDefaultClassLoader() == null) {
			FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
		}

		URL url = getClass().getResource("RecordingCleanupDialog.fxml");
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

		try {
			// Reads from the opened stream; the location set above is what relative paths inside
			// the FXML resolve against.
			Pane root = fxmlLoader.load(url.openStream());
			Scene scene = new Scene(root);
			stage = new Stage();
			stage.setTitle("Clean Recording Directory");
			// Set the window icon
			stage.getIcons().add(new Image(AboutDialog.class.getResourceAsStream("icons/QPS_16x16.png")));
			stage.setScene(scene);
			stage.setAlwaysOnTop(true);
			stage.setResizable(false);
			stage.initOwner(Globals.primaryStage);
		} catch (IOException e) {
			e.printStackTrace();
			// Returns early, leaving the controller unset and skipping the list setup and the
			// listeners below.
			return;
		}

		// The controller exists only after load, and both calls below use it.
		controller = fxmlLoader.getController();
		initialiseCheckListView();
		addListeners();
	}


	private void initialiseCheckListView() {

		// load a list of found QTL dirs and display it in a listView.
		String userRecDir = ConfigManager.getInstance().getUserConfigManager().getRecordingDirectoryPreference();
		controller.labelRecordingsDirectory.setText(userRecDir);

		// Clearing first lets clean() call this again without listing names twice.
		controller.checkListView.getItems().clear();

		Iterator<Map.Entry<String, DirectoryInfo>> it = recordingCleanup.qtlDirs.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, DirectoryInfo> entry = it.next();
			String qtlDirName = entry.getKey();
			controller.checkListView.getItems().add(qtlDirName);
		}
		// Default to all checked - they are all considered for deletion.
		checkAll();
		// A non-empty list was just fully checked by checkAll, so Clean can start enabled.
		if (recordingCleanup.qtlDirs.isEmpty()) {
			controller.btnClean.setDisable(true);
		} else {
			controller.btnClean.setDisable(false);
		}
	}

	/**
	 * Close and Cancel both only hide the window and delete nothing.
	 */
	private void addListeners() {

		controller.btnCheckAll.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				checkAll();
			}
		});

		controller.btnUncheckAll.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				uncheckAll();
			}
		});

		controller.btnClean.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				clean();
			}
		});

		controller.btnClose.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				hide();
			}
		});

		controller.btnCancel.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				hide();
			}
		});


		/**
		 * Disable the clean button when the list changes and nothing is checked.
		 */
		controller.checkListView.getItems().addListener(new ListChangeListener<String>() {
			@Override
			public void onChanged(ListChangeListener.Change<? extends String> c) {
				// Runs on each clear and add made while the list is rebuilt, so Clean follows the
				// checked set during the rebuild.
				ObservableList<String> checkedDirs = controller.checkListView.getCheckModel().getCheckedItems();
				if (checkedDirs.isEmpty()) {
					controller.btnClean.setDisable(true);
				} else {
					controller.btnClean.setDisable(false);
				}
			}
		});


		/**
		 * Disable the clean button if nothing is checked.
		 */
		controller.checkListView.getCheckModel().getCheckedItems().addListener(new ListChangeListener<String>() {
			@Override
			public void onChanged(ListChangeListener.Change<? extends String> c) {
				// Fires on every check or uncheck; for example, uncheckAll empties the set and
				// disables Clean.
				ObservableList<String> checkedDirs = controller.checkListView.getCheckModel().getCheckedItems();

				if (checkedDirs.isEmpty()) {
					controller.btnClean.setDisable(true);
				} else {
					controller.btnClean.setDisable(false);
				}
			}
		});
	}


	private void checkAll() {
		controller.checkListView.getCheckModel().checkAll();
	}

	private void uncheckAll() {
		controller.checkListView.getCheckModel().clearChecks();
	}


	private void clean() {
		// Closing the alert or choosing Cancel leaves everything in place.
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.initOwner(stage);
		alert.setTitle("Confirm Cleanup");
		String userMessage = "Permanently delete the selected recordings?";
		alert.setContentText(userMessage);

		Optional<ButtonType> request = alert.showAndWait();
		if (request.isPresent() && request.get().equals(ButtonType.OK)) {
			ObservableList<String> checkedDirs = controller.checkListView.getCheckModel().getCheckedItems();

			for (String checkedDir : checkedDirs) {
				// Names not in the map are skipped.
				DirectoryInfo checkedDirFullPath = recordingCleanup.qtlDirs.get(checkedDir);
				if (checkedDirFullPath != null) {
					File fileToDelete = new File(checkedDirFullPath.getDirName());
					// deleteDir removes a folder's contents depth first, then the folder itself.
					recordingCleanup.deleteDir(fileToDelete);
					// Only the map changes inside the loop, so the checked list being iterated
					// stays stable until initialiseCheckListView rebuilds the items afterwards.
					recordingCleanup.qtlDirs.remove(checkedDir);
				}
			}
			// Set up the list of data again
			initialiseCheckListView();
			// update the main controller message boxes.
			UserMessageDialog.removeWarning("QPS exited without cleaning up old recordings",
					"There are old recordings that have not been deleted.");
		}
	}


	/**
	 * Returns at once without waiting for the window to close.
	 */
	public void show() {
		stage.show();
	}

	/**
	 * The stage is kept, so show() can display it again with its current list.
	 */
	public void hide() {
		stage.hide();
	}


}
