/*
 * Builds a modal dialog once and reuses it to add or edit a chart annotation. showAdd and showEdit
 * fill the fields and block in showAndWait until OK or Cancel hides the stage. They also set
 * editedAnnotation, which onOk reads to decide between the two modes. On OK the typed hms time
 * becomes a record number through the location manager. A new annotation is then added to
 * Globals.annotations, or an edited one is changed in place.
 */
package annotations;

import appBase.AboutDialog;

import application.Globals;
import application.qpsMain;

import timeline.DurationStringFormat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import location.TimeLocationMode;
import location.WindowLocation;
import location.WindowLocationManager;

import properties.ConfigManager;

/**
 * A dialog to add an annotation or comment to the chart, or to edit one. Times are typed in hms form
 * and turned into record numbers through the main chart's location manager.
 */
public class AnnotationDialog {

	/**
	 * One format is used both to fill the time field and to parse it, so a time shown by the
	 * dialog reads back unchanged.
	 */
	private static final String TIME_FORMAT = "hms";
	/**
	 * Placeholder that is always the first marker entry; on OK it becomes a null user type.
	 */
	private static final String NO_MARKER = "(none)";

	private final WindowLocationManager windowLocationManager;
	private final DurationStringFormat durationStringFormat;

	private final Stage stage;
	private final ChoiceBox<AnnotationTypes> typeChoiceBox = new ChoiceBox<>();
	private final ChoiceBox<String> markerChoiceBox = new ChoiceBox<>();
	private final TextField timeField = new TextField();
	private final TextArea textArea = new TextArea();
	private final TextArea additionalTextArea = new TextArea();
	private final Label errorLabel = new Label();

	// the annotation being edited, or null when adding
	private Annotation editedAnnotation = null;

	/**
	 * @param windowLocationManager the main chart's location manager, for the time to record conversions
	 * @param allowTypeChange whether the user may pick between annotation and comment
	 */
	public AnnotationDialog(WindowLocationManager windowLocationManager, boolean allowTypeChange) {
		this.windowLocationManager = windowLocationManager;
		// The time precision is read once here, so a later change to the setting does not affect
		// this dialog instance.
		this.durationStringFormat = new DurationStringFormat(ConfigManager.getInstance().getUserConfigManager().getXAxisTimePrecision());
		this.stage = new Stage();

		typeChoiceBox.getItems().addAll(AnnotationTypes.values());
		// When disabled, the box still shows the type set by showAdd or showEdit, and onOk still
		// reads it.
		typeChoiceBox.setDisable(!allowTypeChange);
		textArea.setPrefRowCount(4);
		additionalTextArea.setPrefRowCount(3);
		errorLabel.setStyle("-fx-text-fill: red;");

		GridPane grid = new GridPane(10, 10);
		grid.setPadding(new Insets(10));
		int row = 0;
		grid.addRow(row++, new Label("Type"), typeChoiceBox);
		grid.addRow(row++, new Label("Marker"), markerChoiceBox);
		grid.addRow(row++, new Label("Time (hms)"), timeField);
		grid.addRow(row++, new Label("Text"), textArea);
		grid.addRow(row++, new Label("Additional Text"), additionalTextArea);
		// The error text sits in the field column, on the row below the last field.
		grid.add(errorLabel, 1, row);

		ButtonBar buttonBar = new ButtonBar();
		Button okButton = new Button("OK");
		okButton.setDefaultButton(true);
		okButton.setOnAction(event -> onOk());
		Button cancelButton = new Button("Cancel");
		cancelButton.setCancelButton(true);
		cancelButton.setOnAction(event -> stage.hide());
		buttonBar.getButtons().addAll(okButton, cancelButton);
		buttonBar.setPadding(new Insets(10));

		Scene scene = new Scene(new VBox(grid, buttonBar));
		scene.getStylesheets().add(AboutDialog.class.getResource("AppStyleSheet.css").toExternalForm());
		scene.getStylesheets().add(qpsMain.class.getResource("application.css").toExternalForm());
		scene.getStylesheets().add(qpsMain.class.getResource("ChartWindow.css").toExternalForm());
		stage.getIcons().addAll(Globals.applicationIcons);
		stage.setScene(scene);
		// Owner and modality must be set before the stage is first shown, which is why this
		// happens here and not in the show methods.
		stage.initOwner(Globals.primaryStage);
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setResizable(false);
	}

	/**
	 * Shows the dialog to add an annotation
	 * @param type the type to start with, or null for an annotation
	 * @param time the time to place it at, or null for the latest time of a rolling window (else the window's centre)
	 */
	public void showAdd(AnnotationTypes type, Duration time) {
		// Clearing the edited annotation makes onOk create a new one rather than change the
		// annotation of an earlier edit.
		editedAnnotation = null;
		stage.setTitle("Add Annotation");
		typeChoiceBox.setValue(type != null ? type : AnnotationTypes.ANNOTATION);
		fillMarkers(null);
		timeField.setText(durationStringFormat.inputStringFromDuration(time != null ? time : defaultTime(), TIME_FORMAT));
		textArea.clear();
		additionalTextArea.clear();
		errorLabel.setText("");
		stage.showAndWait();
	}

	/**
	 * Shows the dialog to edit an annotation
	 * @param annotation the annotation to edit
	 */
	public void showEdit(Annotation annotation) {
		editedAnnotation = annotation;
		stage.setTitle("Edit Annotation");
		typeChoiceBox.setValue(annotation.getAnnotationType());
		fillMarkers(annotation.getUserType());
		// The location manager may give no time for the record number; the field is then left
		// empty.
		Duration time = windowLocationManager.toDuration(annotation.getStartRecordNumber());
		timeField.setText(time != null ? durationStringFormat.inputStringFromDuration(time, TIME_FORMAT) : "");
		// Text lines are joined with newlines here and split back by lines() on OK.
		textArea.setText(annotation.getText() != null ? String.join("\n", annotation.getText()) : "");
		additionalTextArea.setText(annotation.getAdditionText() != null ? String.join("\n", annotation.getAdditionText()) : "");
		errorLabel.setText("");
		stage.showAndWait();
	}

	private Duration defaultTime() {
		WindowLocation location = windowLocationManager.getCurrentWindowLocation();
		// In rolling mode the newest time is used; otherwise the centre of the window is used,
		// e.g. start 10 s and duration 60 s give 40 s.
		if (windowLocationManager.getLocationMode() == TimeLocationMode.ROLLING_LATEST) {
			return location.getEndTime();
		}
		return location.getStartTime().plus(location.getDuration().dividedBy(2));
	}

	private void fillMarkers(String selected) {
		// setAll drops any earlier entries, so the placeholder comes first, followed by the user
		// type names in sorted order.
		markerChoiceBox.getItems().setAll(NO_MARKER);
		markerChoiceBox.getItems().addAll(AnnotationData.getInstance().userTypes.getUserTypeObjects().keySet().stream().sorted().toList());
		// A marker that no longer exists among the user types falls back to the placeholder.
		markerChoiceBox.setValue(selected != null && markerChoiceBox.getItems().contains(selected) ? selected : NO_MARKER);
	}

	private static List<String> lines(String text) {
		// Empty text gives an empty list, because splitting "" would give one empty line.
		if (text == null || text.isEmpty()) {
			return new ArrayList<>();
		}
		// \R matches any line break, including \r\n, and split drops trailing empty lines, so
		// "a\r\nb\n" gives [a, b]; the ArrayList copy makes the list resizable.
		return new ArrayList<>(Arrays.asList(text.split("\\R")));
	}

	private void onOk() {
		// Spaces are removed before parsing, so spacing typed in the field does not affect the
		// result.
		Duration time = durationStringFormat.parseDurationFromInputString(timeField.getText().replace(" ", ""), TIME_FORMAT);
		// On a bad time the dialog stays open with the error shown.
		if (time == null || time.isNegative()) {
			errorLabel.setText("Invalid time");
			return;
		}
		Annotations annotations = Globals.annotations;
		// With no annotations collection the dialog closes without storing anything.
		if (annotations == null) {
			stage.hide();
			return;
		}
		long recNo = windowLocationManager.toRecordNumber(time);
		String marker = NO_MARKER.equals(markerChoiceBox.getValue()) ? null : markerChoiceBox.getValue();

		Annotation annotation = editedAnnotation;
		if (annotation == null) {
			annotation = new Annotation(typeChoiceBox.getValue(), recNo, -1, lines(textArea.getText()));
		} else {
			annotation.setAnnotationType(typeChoiceBox.getValue());
			annotation.setStartRecordNumber(recNo);
			annotation.setText(lines(textArea.getText()));
		}
		annotation.setAdditionText(lines(additionalTextArea.getText()));
		annotation.setUserType(marker);
		// Only new annotations are added; an edited one has already been changed in place.
		if (editedAnnotation == null) {
			annotations.add(annotation);
		}
		stage.hide();
	}
}
