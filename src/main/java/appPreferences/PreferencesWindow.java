/*
 * Builds one shared, non-modal preferences window that lists a fixed set of preference panes on
 * the left and shows the selected pane's content on the right. Opening it calls onShow on every
 * pane. OK asks each pane's onClose in turn and keeps the window open when one reports an error.
 * Cancel and the window's close button call onCancel on every pane before hiding. Reset to Default
 * reaches the panes through a PropertyChangeSupport whose listeners are the panes themselves, and
 * each pane reacts to the "default" property by calling its own onDefault.
 */
package appPreferences;

import appBase.AboutDialog;

import application.Globals;
import application.qpsMain;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;

public class PreferencesWindow {

	/**
	 * Created lazily by getInstance and never reset, so the same stage and pane objects are reused
	 * on every showing.
	 */
	private static PreferencesWindow INSTANCE = null;

	private final Stage stage;
	private final ObservableList<PreferencePane> preferencePanes;
	private final PropertyChangeSupport support;
	/**
	 * Never changed after construction; onDefault only uses it to build an old value and a new
	 * value that differ.
	 */
	private Boolean setToDefault;

	/**
	 * Synchronized so that two first calls cannot each construct a window.
	 */
	public static synchronized PreferencesWindow getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new PreferencesWindow();
		}
		return INSTANCE;
	}
	
	private PreferencesWindow() {
		this.support = new PropertyChangeSupport(this);
		AnchorPane pane = new AnchorPane();
		setToDefault = false;
		
		GridPane listContainer = new GridPane(10, 10);
		listContainer.setPadding(new Insets(0d, 5d, 0d, 5d));
		ColumnConstraints listContainerLeftColumn = new ColumnConstraints();
		listContainerLeftColumn.setPercentWidth(15);
		ColumnConstraints listContainerRightColumn = new ColumnConstraints();
		listContainerRightColumn.setPercentWidth(85);
		listContainer.getColumnConstraints().addAll(listContainerLeftColumn, listContainerRightColumn);
		
		RowConstraints listContainerRow1 = new RowConstraints();
		listContainerRow1.setVgrow(Priority.NEVER);
		RowConstraints listContainerRow2 = new RowConstraints();
		listContainerRow2.setVgrow(Priority.ALWAYS);
		listContainer.getRowConstraints().addAll(listContainerRow1, listContainerRow2);

		ScrollPane contentScrollPane = new ScrollPane();
		contentScrollPane.setFitToWidth(true);
		contentScrollPane.setFitToHeight(true);

		// This order is the order shown in the list and also the order in which
		// checkPreferenceSettings calls onClose.
		preferencePanes = FXCollections.observableArrayList(
				new GeneralPrefs(), 
				new PrecisionPrefs(),
				new DisplayPrefs(), 
				new ColorPrefs(), 
				new RecordingPrefs(), 
				new LoggingPrefs(), 
				new ExportPrefs(), 
				new PerformancePrefs());
		// Must run after the panes exist, because it registers every pane as a listener so the
		// "default" event fired by onDefault reaches each of them.
		setupListeners();
		
		ListView<PreferencePane> itemListView = getPreferencePaneListView();
		Label titleLabel = new Label("Preferences");
		titleLabel.setStyle("-fx-font-weight : bold; -fx-font-size : 14");
		// Swaps the title text and the scroll pane content to the newly selected pane; it is
		// registered before selectFirst at the end of the constructor, so the first pane is shown
		// on opening.
		itemListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			titleLabel.setText(newValue.getName());
			contentScrollPane.setContent(newValue.getContent());
		});
		
		// The list fills the 15% column across both rows; the title sits above the content in the
		// 85% column, and only the content row grows.
		listContainer.add(itemListView, 0, 0, 1, 2);
		listContainer.add(titleLabel, 1, 0);
		listContainer.add(contentScrollPane, 1, 1);

		ButtonBar buttonBar = new ButtonBar();
		Button defaultButton = new Button("Reset to Default");
		defaultButton.setOnAction(event -> onDefault());

		Button okButton = new Button("OK");
		okButton.setOnAction(event -> onOk());

		Button cancelButton = new Button("Cancel");
		cancelButton.setOnAction(event -> onCancel());
		buttonBar.getButtons().addAll(defaultButton, okButton, cancelButton);
		buttonBar.setPadding(new Insets(10));

		
		GridPane outerContainer = new GridPane(); 
		ColumnConstraints outerContainerColumn = new ColumnConstraints();
		outerContainerColumn.setFillWidth(true);
		outerContainerColumn.setHgrow(Priority.ALWAYS);
		outerContainer.getColumnConstraints().add(outerContainerColumn);
		
		outerContainer.addRow(0, listContainer);
		RowConstraints outerContainerRow1 = new RowConstraints();
		outerContainerRow1.setVgrow(Priority.ALWAYS);
		outerContainer.getRowConstraints().add(outerContainerRow1);
		outerContainer.addRow(1, buttonBar);
		RowConstraints outerContainerRow2 = new RowConstraints();
		outerContainerRow2.setVgrow(Priority.NEVER);
		outerContainer.getRowConstraints().add(outerContainerRow2);
		AnchorPane.setTopAnchor(outerContainer, 0d);
		AnchorPane.setBottomAnchor(outerContainer, 0d);
		AnchorPane.setRightAnchor(outerContainer, 0d);
		AnchorPane.setLeftAnchor(outerContainer, 0d);
		pane.getChildren().add(outerContainer);
		
		Scene scene = new Scene(pane);
		scene.getStylesheets().add(AboutDialog.class.getResource("AppStyleSheet.css").toExternalForm());
		scene.getStylesheets().add(qpsMain.class.getResource("application.css").toExternalForm());
		scene.getStylesheets().add(qpsMain.class.getResource("ChartWindow.css").toExternalForm());
		
		stage = new Stage();
		stage.getIcons().addAll(Globals.applicationIcons);
		stage.setTitle("Preferences");
		stage.setScene(scene);
		stage.initOwner(Globals.primaryStage);
		stage.initModality(Modality.NONE);
		stage.setWidth(780d);
		stage.setHeight(610d);
		stage.setResizable(false);
		// Closing from the title bar takes the same path as the Cancel button.
		stage.setOnCloseRequest(event -> onCancel());
		// Fires the selection listener above, filling in the title and content for the first pane.
		itemListView.getSelectionModel().selectFirst();
	}

	private ListView<PreferencePane> getPreferencePaneListView() {
		// Create the list with cells that show each pane's name
		ListView<PreferencePane> itemListView = new ListView<>(preferencePanes);
		itemListView.setCellFactory(listView -> {
			TextFieldListCell<PreferencePane> cell = new TextFieldListCell<>();
			cell.setConverter(new StringConverter<PreferencePane>() {
				@Override
				public String toString(PreferencePane object) {
					// Empty cells receive null, so they get a placeholder text instead of a failed
					// getName call.
					return object != null ? object.getName() : "<unnamed>";
				}

				@Override
				public PreferencePane fromString(String string) {
					// The list is not made editable, so no text is expected to be converted back
					// into a pane.
					throw new UnsupportedOperationException("Can't convert a string to a prefs item");
				}
			});
			return cell;
		});
		return itemListView;
	}
	
	private void show() {
		// Lets each pane load its current values before the window becomes visible.
		preferencePanes.forEach(PreferencePane::onShow);
		
		Window owner = stage.getOwner();
		// The stage is placed at the owner's position only when the owner is showing, and it is
		// then centered on the screen.
		if (owner != null && owner.isShowing()) {
			stage.setX(owner.getX());
			stage.setY(owner.getY());
		}
		stage.centerOnScreen();
		stage.show();
		stage.toFront();
	}

	private void onOk() {
		boolean ok = checkPreferenceSettings();
		if (ok) {
			hide();
		}
	}

	private void onCancel() {
		preferencePanes.forEach(PreferencePane::onCancel);
		hide();
	}

	private void onDefault() {
		// The old and new values are always opposite booleans (false and true), so
		// PropertyChangeSupport never drops the event as unchanged, and every click reaches every
		// registered pane.
		support.firePropertyChange("default", setToDefault.booleanValue(), !setToDefault.booleanValue());
	}

	/**
	 * Returns false at the first pane whose onClose fails once its alert returns OK; if the alert
	 * returns anything else, the loop moves on to the next pane.
	 */
	private boolean checkPreferenceSettings() { 
		for(PreferencePane preferencePane : preferencePanes) {
			boolean ok = preferencePane.onClose();
			if (!ok) {
				Alert alert = new Alert(Alert.AlertType.ERROR, "", ButtonType.OK);
				alert.setTitle("Invalid Preferences Setting");
				alert.setHeaderText("An invalid value was assigned in the "+ preferencePane.getName()+" options");
				// Filled in by the failing pane, for example by validateAndSaveDirectory as "The
				// %s does not exist." with the directory's name.
				String contentMsg = preferencePane.errorMsg;
				alert.setContentText(contentMsg);
				Optional<ButtonType> result = alert.showAndWait();
				if (result.isPresent() && result.get()==ButtonType.OK){
					return false;
				}
			}
		}
		// Reached when no alert stopped the loop, so onOk hides the window.
		return true;
	}

	private void hide() {
		stage.hide();
	}
	
	/**
	 * The first call also constructs the window.
	 */
	public static void showWindow() {
		getInstance().show();
	}
	
	public Stage getStage() {
		return stage;
	}
	
	private void setupListeners() {
		preferencePanes.forEach(this::addPropertyChangeListener);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}
}
