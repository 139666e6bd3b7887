// Replaces a class of the maker's library (file list chooser control); written from its callers in the project.
package com.elsano.qc.jfxutils.controls;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * A list of chosen files with Add, Remove and Clear buttons. Add opens a file chooser filtered on
 * one extension; every change of the list is passed to the registered listeners.
 */
public class FilesSelector {

	private final Stage ownerStage;
	private final String filesDescription;
	private final String extension;
	private final ObservableList<File> files = FXCollections.observableArrayList();
	private final List<FilesChangeListener> listeners = new ArrayList<>();
	private final GridPane gridPane;
	private final ListView<File> listView;
	private File lastDirectory;

	/**
	 * @param ownerStage       owner of the file chooser
	 * @param filesDescription description of the files, e.g. "CSV Files"
	 * @param extension        file extension without the dot, e.g. "CSV"
	 * @param width            preferred width of the file list
	 * @param height           preferred height of the file list
	 */
	public FilesSelector(Stage ownerStage, String filesDescription, String extension, double width, double height) {
		this.ownerStage = ownerStage;
		this.filesDescription = filesDescription;
		this.extension = extension;

		listView = new ListView<>(files);
		listView.setPrefWidth(width);
		listView.setPrefHeight(height);
		listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		listView.setCellFactory(lv -> new ListCell<>() {
			@Override
			protected void updateItem(File file, boolean empty) {
				super.updateItem(file, empty);
				setText(empty || file == null ? null : file.getName());
				setTooltip(empty || file == null ? null : new Tooltip(file.getAbsolutePath()));
			}
		});

		Button addButton = new Button("Add...");
		Button removeButton = new Button("Remove");
		Button clearButton = new Button("Clear");
		for (Button button : List.of(addButton, removeButton, clearButton)) {
			button.setMaxWidth(Double.MAX_VALUE);
			button.setMinWidth(Region.USE_PREF_SIZE);
		}
		removeButton.disableProperty().bind(listView.getSelectionModel().selectedItemProperty().isNull());
		clearButton.setDisable(true);
		files.addListener((javafx.collections.ListChangeListener<File>) c -> clearButton.setDisable(files.isEmpty()));

		addButton.setOnAction(event -> addFiles());
		removeButton.setOnAction(event -> {
			List<File> selected = new ArrayList<>(listView.getSelectionModel().getSelectedItems());
			if (files.removeAll(selected)) {
				notifyListeners();
			}
		});
		clearButton.setOnAction(event -> {
			files.clear();
			notifyListeners();
		});

		VBox buttons = new VBox(5.0, addButton, removeButton, clearButton);
		gridPane = new GridPane();
		gridPane.setHgap(5.0);
		gridPane.setPadding(new Insets(0.0));
		gridPane.add(listView, 0, 0);
		gridPane.add(buttons, 1, 0);
	}

	public GridPane getGridPaneContainer() {
		return gridPane;
	}

	/**
	 * The chosen files, in the order they were added.
	 */
	public List<File> getSelectedFiles() {
		return new ArrayList<>(files);
	}

	public void addFilesChangeListener(FilesChangeListener listener) {
		listeners.add(listener);
	}

	private void addFiles() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Select " + filesDescription);
		String ext = extension.toLowerCase(Locale.ROOT);
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(filesDescription + " (*." + ext + ")",
				"*." + ext, "*." + extension.toUpperCase(Locale.ROOT)));
		if (lastDirectory != null && lastDirectory.isDirectory()) {
			fileChooser.setInitialDirectory(lastDirectory);
		}
		List<File> chosen = fileChooser.showOpenMultipleDialog(ownerStage);
		if (chosen == null || chosen.isEmpty()) {
			return;
		}
		lastDirectory = chosen.get(0).getParentFile();
		boolean changed = false;
		for (File file : chosen) {
			if (!files.contains(file)) {
				files.add(file);
				changed = true;
			}
		}
		if (changed) {
			notifyListeners();
		}
	}

	private void notifyListeners() {
		for (FilesChangeListener listener : new ArrayList<>(listeners)) {
			listener.notifyChanged();
		}
	}
}
