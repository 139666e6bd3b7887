/*
 * Builds a detachable search popover over a live list of annotations. Typing in the text field
 * runs a case-insensitive substring search over each annotation's title and description lines. The
 * search refills an observable list of matches, and that list's change listener redraws the result
 * rows, updates the "Matched n/total" label and enables or disables every batch control. Batch
 * actions apply to either the matched set or the rest of the backing list, and then rerun the
 * search. Any change to the backing list also reruns the search with the current text, so the rows
 * follow additions and deletions.
 */
package annotations;

import application.Globals;

import color.ColorManager;
import color.ColoredElement;
import color.MutableColorPropertyProvider;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Background;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;

import org.controlsfx.control.PopOver;

import properties.ConfigManager;

/**
 * One popover is built in the constructor and kept; show only refreshes the count and displays it,
 * so the search text and results persist between openings.
 */
public class AnnotationListSearch {
	private final PopOver popOver;
	/**
	 * Search results in backing-list order. Each search empties it first, and its listener is the
	 * only place the result rows are rebuilt and the batch controls toggled.
	 */
	private final ObservableList<Annotation> matchedItems = FXCollections.observableArrayList();
	/**
	 * The list passed to the constructor, kept as is; the unmatched set and the total in the count
	 * label are computed from it whenever they are needed.
	 */
	private final List<Annotation> backingList;
	private final Label matchCountLabel;
	private final ObjectProperty<Color> backgroundColor;
	private final MutableColorPropertyProvider colorPropertyProvider;
	private final BiConsumer<Annotation, Boolean> resultClickHandler;
	/**
	 * Maps an annotation's start record number to the time shown in its row; a null result is
	 * shown as zero.
	 */
	private final Function<Long, Duration> timeProvider;
	private final Consumer<Annotation> onEditHandler;
	/**
	 * Shared by the per-row delete button and the batch delete, which calls it once per
	 * annotation.
	 */
	private final Consumer<Annotation> annotationDeleter;
	private final Image editImage, deleteImage;
	/**
	 * Shared by every result row and applied only while the mouse is over that row.
	 */
	private final Background hoverBackground;
	/**
	 * Kept as a field so redoSearch can rerun the search with whatever text is currently entered.
	 */
	private final TextField searchText;

	/**
	 * The last callback receives a set of annotations and true for expand or false for collapse.
	 * Each icon path must resolve; if getResource returns null, toExternalForm throws a
	 * NullPointerException and construction fails.
	 */
	public AnnotationListSearch(ObservableList<Annotation> annotationList,
								BiConsumer<Annotation, Boolean> resultClickHandler,
								Function<Long, Duration> timeProvider,
								Consumer<Annotation> onEditHandler,
								Consumer<Annotation> annotationDeleter,
								BiConsumer<Collection<Annotation>, Boolean> toggleAnnotationsExpanded) {
		backingList = annotationList;
		this.resultClickHandler = resultClickHandler;
		this.timeProvider = timeProvider;
		this.onEditHandler = onEditHandler;
		this.annotationDeleter = annotationDeleter;

		// Icons are scaled to 14x14 keeping their ratio. Edit and delete are fields because every
		// result row reuses them.
		editImage = new Image(getClass().getResource("/application/icons/edit_24dp_000000.png").toExternalForm(),
													  14.0, 14.0, true, true);
		deleteImage = new Image(getClass().getResource("/application/icons/delete_20dp.png").toExternalForm(),
												   14.0, 14.0, true, true);
		Image showImage = new Image(getClass().getResource("/application/icons/visibility_24dp_000000.png").toExternalForm(),
												   14.0, 14.0, true, true);
		Image hideImage = new Image(getClass().getResource("/application/icons/visibility_off_24dp_000000.png").toExternalForm(),
												   14.0, 14.0, true, true);
		Image expandImage = new Image(getClass().getResource("/application/icons/expand_more_24dp_000000.png").toExternalForm(),
												 14.0, 14.0, true, true);
		Image collapseImage = new Image(getClass().getResource("/application/icons/expand_less_24dp_000000.png").toExternalForm(),
												 14.0, 14.0, true, true);

		// deriveColor keeps hue, saturation and brightness, and halves the opacity of light gray.
		hoverBackground = Background.fill(Color.LIGHTGRAY.deriveColor(0, 1, 1, 0.5));
		// The first column grows to take spare width for the text field; the second stays at its
		// content width for the clear button.
		GridPane rootPane = new GridPane(5, 5);
		rootPane.setPadding(new Insets(5));
		rootPane.setMaxWidth(250);
		rootPane.setPrefWidth(250);
		rootPane.getStyleClass().add("tab-title-box");
		ColumnConstraints column1 = new ColumnConstraints();
		column1.setHgrow(Priority.ALWAYS);
		column1.setFillWidth(true);
		ColumnConstraints column2 = new ColumnConstraints();
		column2.setHgrow(Priority.NEVER);
		column2.setFillWidth(true);
		rootPane.getColumnConstraints().addAll(column1, column2);

		popOver = new PopOver(rootPane);
		popOver.setCloseButtonEnabled(true);
		popOver.setTitle("Search Annotations");
		popOver.setHeaderAlwaysVisible(true);
		popOver.setAnimated(false);
		popOver.setHideOnEscape(true);
		popOver.setDetachable(true);
		popOver.setArrowLocation(PopOver.ArrowLocation.TOP_CENTER);
		popOver.setAutoHide(true);

		// Next free row of the root grid; each added row advances it.
		int row = 0;
		searchText = new TextField();
		searchText.setPromptText("Search Title and Description");
		searchText.setTooltip(new Tooltip("Case insensitive search in the title and description fields of the annotations"));
		// Every text change reruns the full search over the backing list, with no delay between
		// keystrokes.
		searchText.textProperty().addListener((obs, ov, nv) -> doSearch(nv));
		Button clearButton = new Button();
		Image clearImage = new Image(getClass().getResource("/application/icons/backspace_20dp.png").toExternalForm(),
									 12.0, 12.0, true, true);
		ImageView clearImageView = new ImageView(clearImage);
		clearButton.setGraphic(clearImageView);
		// Setting the text to empty fires the text listener, which empties the results.
		clearButton.setOnAction(event -> searchText.setText(""));
		rootPane.addRow(row, searchText, clearButton);
		row++;
		GridPane resultContainer = new GridPane();
		ColumnConstraints resultColumn = new ColumnConstraints();
		resultColumn.setHgrow(Priority.ALWAYS);
		resultContainer.getColumnConstraints().add(resultColumn);
		resultContainer.setBackground(Background.fill(Color.BLACK));

		// Fitting to width lets the result labels wrap at the viewport width instead of scrolling
		// sideways.
		ScrollPane resultScrollPane = new ScrollPane(resultContainer);
		resultScrollPane.setFitToWidth(true);
		resultScrollPane.setFitToHeight(true);
		resultScrollPane.setPrefViewportHeight(100);
		rootPane.add(resultScrollPane, 0, row, 2, 1);
		row++;
		matchCountLabel = new Label();
		rootPane.add(matchCountLabel, 0, row, 2, 1);
		row++;
		//Handle the batch update buttons
		GridPane updateButtonContainer = new GridPane();
		updateButtonContainer.setHgap(5.0);
		updateButtonContainer.setVgap(5.0);
		// Three columns hold a label, a stretching middle for the icon row or combo box, and an
		// Apply button; only the middle one grows.
		for(int i = 0; i < 3; i++) {
			ColumnConstraints column = new ColumnConstraints();
			column.setHgrow((i==1)?Priority.ALWAYS:Priority.NEVER);
			column.setFillWidth(true);
			updateButtonContainer.getColumnConstraints().add(column);
		}

		int updateButtonContainerRow = 0;
		Label matchedLabel = new Label("Matched");
		matchedLabel.setStyle("-fx-font-weight : bold;");
		Button enableMatchesButton = createImageButton(showImage);
		enableMatchesButton.setOnAction(event -> matchedItems.forEach(item -> item.setVisible(true)));
		// Every batch control starts disabled because there are no results until something is
		// typed.
		enableMatchesButton.setDisable(true);
		enableMatchesButton.setTooltip(new Tooltip("Show All"));

		Button disableMatchesButton = createImageButton(hideImage);
		disableMatchesButton.setOnAction(event -> matchedItems.forEach(item -> item.setVisible(false)));
		disableMatchesButton.setDisable(true);
		disableMatchesButton.setTooltip(new Tooltip("Hide All"));

		Button expandAllMatchesButton = createImageButton(expandImage);
		expandAllMatchesButton.setOnAction(event -> toggleAnnotationsExpanded.accept(matchedItems, true));
		expandAllMatchesButton.setTooltip(new Tooltip("Expand All"));
		expandAllMatchesButton.setDisable(true);
		Button collapseAllMatchesButton = createImageButton(collapseImage);
		collapseAllMatchesButton.setOnAction(event -> toggleAnnotationsExpanded.accept(matchedItems, false));
		collapseAllMatchesButton.setTooltip(new Tooltip("Collapse All"));
		collapseAllMatchesButton.setDisable(true);

		Button deleteMatchesButton = createImageButton(deleteImage);
		deleteMatchesButton.setOnAction(event -> confirmDeleteAnnotations(List.copyOf(matchedItems), true));
		deleteMatchesButton.setTooltip(new Tooltip("Delete All"));
		deleteMatchesButton.setDisable(true);

		HBox matchButtonContainer = new HBox(5.0, enableMatchesButton, disableMatchesButton, expandAllMatchesButton,
				collapseAllMatchesButton, deleteMatchesButton);
		updateButtonContainer.add(matchedLabel, 0,updateButtonContainerRow);
		updateButtonContainer.add(matchButtonContainer, 1, updateButtonContainerRow, 2, 1);
		updateButtonContainerRow++;

		ComboBox<String> typeMatchesComboBox = new ComboBox<>();
		// The combo box holds each type's display text, and Apply maps it back with getByText.
		Arrays.stream(AnnotationTypes.values()).forEach(type -> typeMatchesComboBox.getItems().add(type.getText()));
		typeMatchesComboBox.setValue(AnnotationTypes.ANNOTATION.getText());
		typeMatchesComboBox.setDisable(true);
		typeMatchesComboBox.setMaxWidth(Double.MAX_VALUE);
		Button applyTypeMatchedButton = new Button("Apply");
		applyTypeMatchedButton.setDisable(true);
		// The search reruns even when no type is chosen. Rows compute their colour only when
		// built, so rebuilding them shows the new type.
		applyTypeMatchedButton.setOnAction(event -> {
			String rawValue = typeMatchesComboBox.getValue();
			if(rawValue != null) {
				AnnotationTypes type = AnnotationTypes.getByText(typeMatchesComboBox.getValue());
				matchedItems.forEach(annotation -> annotation.setAnnotationType(type));
			}
			redoSearch();
		});
		updateButtonContainer.addRow(updateButtonContainerRow,new Label("Set Type"), typeMatchesComboBox, applyTypeMatchedButton);
		updateButtonContainerRow++;

		ComboBox<String> markMatchesComboBox = new ComboBox<>();
		markMatchesComboBox.setDisable(true);
		markMatchesComboBox.setMaxWidth(Double.MAX_VALUE);
		// Fills the marker list on each change to enabled, which the results listener causes when
		// matches go from none to some. While matches stay non-empty the list is not refilled.
		markMatchesComboBox.disabledProperty().addListener((observable, oldValue, newValue) -> {
			//When the items are enabled, prep the content of the combo box
			if(newValue == false) {
				UserTypes userTypes = AnnotationData.getInstance().userTypes;
				ObservableMap<String, UserTypeObject> userTypeObjects = userTypes.getUserTypeObjects();
				markMatchesComboBox.getItems().clear();
				markMatchesComboBox.getItems().add("");
				// The leading empty entry is the "no marker" choice. The user type names follow,
				// sorted ignoring case.
				markMatchesComboBox.getItems().addAll(userTypeObjects.keySet().stream().sorted(String::compareToIgnoreCase).toList());
			}
		});

		Button applyMarkerMatchedButton = new Button("Apply");
		applyMarkerMatchedButton.setDisable(true);
		// A null value means nothing is chosen and nothing happens. The empty entry becomes null,
		// so Apply clears the user type of every matched annotation.
		applyMarkerMatchedButton.setOnAction(event -> {
			String marker = markMatchesComboBox.getValue();
			if(marker == null) {
				return;
			}
			if(marker.isEmpty()) {
				marker = null;
			}
			String finalMarker = marker;
			matchedItems.forEach(annotation -> annotation.setUserType(finalMarker));
			redoSearch();
		});
		updateButtonContainer.addRow(updateButtonContainerRow,new Label("Set Marker"), markMatchesComboBox, applyMarkerMatchedButton);
		updateButtonContainerRow++;
		// Adds no nodes and only moves past one row index between the matched and other groups.
		updateButtonContainer.addRow(updateButtonContainerRow);
		updateButtonContainerRow++;
		Label otherLabel = new Label("Other");
		otherLabel.setStyle("-fx-font-weight : bold;");
		Button enableOtherButton = createImageButton(showImage);
		// The unmatched set is worked out when the button is clicked, so it reflects the backing
		// list and results at that moment.
		enableOtherButton.setOnAction(event -> getUnmatched().forEach(annotation -> annotation.setVisible(true)));
		enableOtherButton.setDisable(true);
		enableOtherButton.setTooltip(new Tooltip("Show All"));

		Button disableOtherButton = createImageButton(hideImage);
		disableOtherButton.setOnAction(event -> getUnmatched().forEach(annotation -> annotation.setVisible(false)));
		disableOtherButton.setDisable(true);
		disableOtherButton.setTooltip(new Tooltip("Hide All"));

		Button expandAllOtherButton = createImageButton(expandImage);
		expandAllOtherButton.setOnAction(event -> toggleAnnotationsExpanded.accept(getUnmatched(), true));
		expandAllOtherButton.setTooltip(new Tooltip("Expand All"));
		expandAllOtherButton.setDisable(true);
		Button collapseAllOtherButton = createImageButton(collapseImage);
		collapseAllOtherButton.setOnAction(event -> toggleAnnotationsExpanded.accept(getUnmatched(), false));
		collapseAllOtherButton.setTooltip(new Tooltip("Collapse All"));
		collapseAllOtherButton.setDisable(true);

		Button deleteOtherButton = createImageButton(deleteImage);
		deleteOtherButton.setOnAction(event -> confirmDeleteAnnotations(getUnmatched(), false));
		deleteOtherButton.setTooltip(new Tooltip("Delete All"));
		deleteOtherButton.setDisable(true);

		HBox otherButtonContainer = new HBox(5.0, enableOtherButton, disableOtherButton, expandAllOtherButton,
				collapseAllOtherButton, deleteOtherButton);
		updateButtonContainer.add(otherLabel, 0,updateButtonContainerRow);
		updateButtonContainer.add(otherButtonContainer, 1, updateButtonContainerRow, 2, 1);
		updateButtonContainerRow++;
		// The grid is added to the root here, but rows are still appended to it below; they show
		// up because it is the same node.
		rootPane.add(updateButtonContainer, 0, row, 2, 1);
		row++;
		ComboBox<String> typeOtherComboBox = new ComboBox<>();
		Arrays.stream(AnnotationTypes.values()).forEach(type -> typeOtherComboBox.getItems().add(type.getText()));
		typeOtherComboBox.setValue(AnnotationTypes.ANNOTATION.getText());
		typeOtherComboBox.setDisable(true);
		typeOtherComboBox.setMaxWidth(Double.MAX_VALUE);
		Button applyTypeOtherButton = new Button("Apply");
		applyTypeOtherButton.setDisable(true);
		// Unlike the matched Apply, this reruns the search only when a type is chosen.
		applyTypeOtherButton.setOnAction(event -> {
			String rawValue = typeOtherComboBox.getValue();
			if(rawValue != null) {
				AnnotationTypes type = AnnotationTypes.getByText(typeOtherComboBox.getValue());
				getUnmatched().forEach(annotation -> annotation.setAnnotationType(type));
				redoSearch();
			}

		});
		updateButtonContainer.addRow(updateButtonContainerRow,new Label("Set Type"), typeOtherComboBox, applyTypeOtherButton);
		updateButtonContainerRow++;

		ComboBox<String> markOtherComboBox = new ComboBox<>();
		markOtherComboBox.setDisable(true);
		markOtherComboBox.setMaxWidth(Double.MAX_VALUE);
		markOtherComboBox.disabledProperty().addListener((observable, oldValue, newValue) -> {
			//When the items are enabled, prep the content of the combo box
			if(newValue == false) {
				UserTypes userTypes = AnnotationData.getInstance().userTypes;
				ObservableMap<String, UserTypeObject> userTypeObjects = userTypes.getUserTypeObjects();
				markOtherComboBox.getItems().clear();
				markOtherComboBox.getItems().add("");
				markOtherComboBox.getItems().addAll(userTypeObjects.keySet().stream().sorted(String::compareToIgnoreCase).toList());
			}
		});
		Button applyMarkerOtherButton = new Button("Apply");
		applyMarkerOtherButton.setDisable(true);
		applyMarkerOtherButton.setOnAction(event -> {
			String marker = markOtherComboBox.getValue();
			if(marker == null) {
				return;
			}
			if(marker.isEmpty()) {
				marker = null;
			}
			final String finalMarker = marker;
			getUnmatched().forEach(annotation -> annotation.setUserType(finalMarker));
			redoSearch();
		});
		updateButtonContainer.addRow(updateButtonContainerRow,new Label("Set Marker"), markOtherComboBox, applyMarkerOtherButton);
		updateButtonContainerRow++;
		// Rows share one background colour property from the fallback colours; each row makes its
		// own foreground property.
		colorPropertyProvider = ColorManager.getInstance().getMutableFallbackColors();
		backgroundColor = colorPropertyProvider.getElementColorAsProperty(ColoredElement.DATA_BACKGROUND);
		//Need to add a listener to update any display elements
		matchedItems.addListener((ListChangeListener<Annotation>)c -> {
			//Walk through the list and display components
			resultContainer.getChildren().clear();
			int resultRow = 0;
			for(Annotation name : matchedItems) {
				GridPane node = new ResultListItem(name).itemContainer;
				resultContainer.addRow(resultRow, node);
				resultRow++;
			}
			updateMatchCountLabel(matchedItems.size());
			//Set the buttons to enabled/disabled as needed
			boolean disable = matchedItems.isEmpty();
			enableMatchesButton.setDisable(disable);
			disableMatchesButton.setDisable(disable);
			expandAllMatchesButton.setDisable(disable);
			collapseAllMatchesButton.setDisable(disable);
			deleteMatchesButton.setDisable(disable);
			typeMatchesComboBox.setDisable(disable);
			applyTypeMatchedButton.setDisable(disable);
			markMatchesComboBox.setDisable(disable);
			applyMarkerMatchedButton.setDisable(disable);

			enableOtherButton.setDisable(disable);
			disableOtherButton.setDisable(disable);
			expandAllOtherButton.setDisable(disable);
			collapseAllOtherButton.setDisable(disable);
			deleteOtherButton.setDisable(disable);
			typeOtherComboBox.setDisable(disable);
			applyTypeOtherButton.setDisable(disable);
			markOtherComboBox.setDisable(disable);
			applyMarkerOtherButton.setDisable(disable);
		});
		// Shows "Matched 0/total" before the first search, since the listener has not fired yet.
		updateMatchCountLabel(0);
		//Add a listener to update the search list in response to list changes
		annotationList.addListener((ListChangeListener<Annotation>) c -> redoSearch());
	}

	/**
	 * Compares by equals through a linear contains, so the cost grows with backing size times
	 * match count. Example: backing [A, B, C] with matches [B] gives [A, C]. The list returned by
	 * toList cannot be modified.
	 */
	private List<Annotation> getUnmatched() {
		return backingList.stream().filter(annotation -> !matchedItems.contains(annotation)).toList();
	}

	/**
	 * Only an OK answer deletes. Cancelling or closing the dialog leaves everything unchanged. The
	 * matched flag changes only the wording of the message.
	 */
	private void confirmDeleteAnnotations(List<Annotation> annotations, boolean matched) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.initOwner(Globals.primaryStage);
		alert.setTitle("Confirm Delete Annotations");
		String userMessage = "Permanently delete " + (matched?"matched":"unmatched") + " annotations?";
		alert.setContentText(userMessage);
		Optional<ButtonType> request = alert.showAndWait();
		if(request.isPresent() && request.get().equals(ButtonType.OK)) {
			// The deleter presumably changes the backing list, so the list handed in here must not
			// be that same live list. getUnmatched returns a separate list, and the matched path
			// passes a copy of matchedItems, which the search listener clears and refills.
			annotations.forEach(annotationDeleter);
			redoSearch();
		}
	}
	/**
	 * Example: 3 matches in a backing list of 10 gives "Matched 3/10".
	 */
	private void updateMatchCountLabel(int matches) {
		int total = backingList.size();
		String text = "Matched " + matches + "/" + total;
		matchCountLabel.setText(text);
	}

	/**
	 * Used after batch edits and deletes so the results and rows reflect the changed annotations.
	 */
	private void redoSearch() {
		doSearch(searchText.getText());
	}
	/**
	 * Null or blank input leaves the results empty. Example: "  Foo   Bar " becomes "foo bar";
	 * title lines ["Foo", "bar baz"] join to "foo bar baz", which contains it, so that annotation
	 * matches.
	 */
	private void doSearch(String searchTerm) {
		//Always clear the results
		matchedItems.clear();
		if(searchTerm == null) {
			return;
		}
		searchTerm = searchTerm.toLowerCase().trim();
		if(searchTerm.isEmpty()) {
			return;
		}
		// Collapsing runs of whitespace lets "foo  bar" match text that has a single space or a
		// line break between the words.
		searchTerm = searchTerm.replaceAll("\\s+"," ");
		String finalSearchTerm = searchTerm;
		//Perform the actual search
		List<Annotation> results = backingList.stream().filter(annotation -> {
			// Lines are joined with a space, so a phrase can match across a line break in the
			// title or description.
			String title = String.join(" ", annotation.getText()).toLowerCase().replaceAll("\\s+"," ").trim();
			String description = String.join(" ", annotation.getAdditionText()).toLowerCase().replaceAll("\\s+"," ").trim();
			return title.contains(finalSearchTerm) || description.contains(finalSearchTerm);
		}).toList();
		matchedItems.addAll(results);
	}

	/**
	 * Refreshing the label here picks up the current backing list size even when no search has run
	 * since the list changed.
	 */
	public void show(Node owner) {
		updateMatchCountLabel(matchedItems.size());
		popOver.show(owner);
	}
	/**
	 * Fixed 18x18 size with no padding keeps the icon buttons the same size, whatever their image.
	 */
	private Button createImageButton(Image image) {
		Button result = new Button();
		ImageView imageView = new ImageView(image);
		result.setGraphic(imageView);
		result.setPrefHeight(18);
		result.setMinHeight(18);
		result.setMinWidth(18);
		result.setPrefWidth(18);
		result.setPadding(Insets.EMPTY);
		return result;
	}
	/**
	 * Builds one result row; as an inner class it uses the outer images, callbacks, colours and
	 * popover.
	 */
	private class ResultListItem {
		private final GridPane itemContainer;

		@SuppressWarnings("unchecked")
		public ResultListItem(Annotation annotation) {
			itemContainer = new GridPane(5.0, 5.0);
			itemContainer.setPadding(new Insets(5));
			CheckBox checkbox = new CheckBox();
			checkbox.setSelected(annotation.isVisible());
			// The binding links the checkbox and the annotation's visibility, so ticking a row
			// shows or hides the annotation and outside changes update the tick.
			checkbox.selectedProperty().bindBidirectional(annotation.getVisibleProperty());
			String title = "";
			List<String> annotationTextList = annotation.getText();
			//Check for some pre-existing user content. Annotations may not have it
			if(annotationTextList != null && !annotationTextList.isEmpty()) {
				// The displayed title keeps line breaks, unlike the search, which joins lines with
				// spaces.
				title = String.join("\n", annotationTextList).trim();
			}
			//Determine a time for the annotation
			Duration time = timeProvider.apply(annotation.getStartRecordNumber());
			if(time == null) {
				time = Duration.ZERO;
			}
			String timeString = AnnotationIconUtil.getTimeString(time);
			String typeAndTimeString = AnnotationIconUtil.getTypeAndTimeString(timeString, annotation);
			// An annotation with no title lines is labelled with its type and time text instead.
			if(title.isEmpty()) {
				title = typeAndTimeString;
			}
			// The colour is computed once from the annotation type and user type, so later changes
			// show only after the rows are rebuilt.
			ObjectProperty<Color> foregroundColor = new SimpleObjectProperty<>(AnnotationIconUtil.getIconColor(annotation.getAnnotationType(),
													annotation.getUserType(),
													colorPropertyProvider));
			Label label = new AnnotationIndicatorLabel(title,
													  backgroundColor,
													  foregroundColor,
													annotation.getAnnotationTypeProperty(),
													  true)
																				   .getLabel();

			label.setWrapText(true);
			label.setWrapText(true);
			label.setStyle("-fx-text-fill: -fx-elsano-color-001;");
			label.setFont(ConfigManager.getInstance().getAppConfigManager()
										 .getAppFonts().getFont("Annotations"));

			Button editButton = createImageButton(editImage);
			editButton.setOnAction(event -> onEditHandler.accept(annotation));
			editButton.setTooltip(new Tooltip("Edit"));

			Button deleteButton = createImageButton(deleteImage);
			deleteButton.setOnAction(event -> annotationDeleter.accept(annotation));
			deleteButton.setTooltip(new Tooltip("Delete"));

			HBox buttonContainer = new HBox(editButton, deleteButton);
			buttonContainer.setSpacing(5);
			buttonContainer.setAlignment(Pos.CENTER_RIGHT);
			// Checkbox in column 0 and label in column 1, which grows; column 2 stays empty until
			// hover adds the buttons.
			itemContainer.addRow(0, checkbox, label);
			// -1 is the computed-size value, so the row takes the height its content asks for.
			RowConstraints rowConstraints = new RowConstraints(-1);
			itemContainer.getRowConstraints().add(rowConstraints);
			for(int i = 0; i < 3; i++) {
			 	ColumnConstraints column = new ColumnConstraints();
			 	column.setHgrow((i==1)?Priority.ALWAYS:Priority.NEVER);
			 	itemContainer.getColumnConstraints().add(column);
			}
			// The contains check keeps the buttons from being added twice. The thicker line width
			// highlights the hovered annotation until the mouse leaves and it returns to 2.
			itemContainer.setOnMouseEntered(event -> {
				itemContainer.setBackground(hoverBackground);
				itemContainer.setCursor(Cursor.HAND);
				if(!itemContainer.getChildren().contains(buttonContainer)) {
					itemContainer.add(buttonContainer, 2, 0);
				}
				annotation.setAnnotationLineWidth(6);
			});
			itemContainer.setOnMouseExited(event -> {
				itemContainer.setBackground(Background.EMPTY);
				itemContainer.setCursor(Cursor.DEFAULT);
				itemContainer.getChildren().remove(buttonContainer);
				annotation.setAnnotationLineWidth(2);
			});
			// Only the primary button acts. A double click first sends a click with count 1, which
			// navigates and hides the popover before the count-2 click opens the editor.
			itemContainer.setOnMouseClicked(event -> {
				if(event.getButton().equals(MouseButton.PRIMARY)) {
					if(event.getClickCount() == 2) {

						//Edit the annotation
						onEditHandler.accept(annotation);
					} else {
						//Go to the annotation
						resultClickHandler.accept(annotation, true);
						popOver.hide();
					}
				}
			});
		}
	}
}
