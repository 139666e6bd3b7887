/*
 * Builds one row of an annotation list: a heading with a visibility checkbox, a type icon with
 * title, and an expand/collapse toggle, plus a detail area with a type-and-time line, edit and
 * delete buttons, and the annotation's extra text. Listeners on the annotation's properties and on
 * the local showDetail flag all call refreshContent, which rebuilds the pane's rows, background,
 * texts and icon color from the current state. Clicks, hovering and a context menu hand work to
 * the supplied jump, edit-dialog and delete callbacks. Callers place the row in their layout
 * through getNode.
 */
package annotations;

import color.ColorManager;
import color.ColoredElement;
import color.MutableColorPropertyProvider;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;

import properties.ConfigManager;

public class AnnotationListItem {

	/**
	 * Whether the detail rows are expanded; every change to it runs refreshContent and swaps the
	 * toggle label's graphic.
	 */
	private final BooleanProperty showDetail = new SimpleBooleanProperty(false);

	private final Annotation annotation;

	/**
	 * Maps a record number to a time; a null result is shown as zero.
	 */
	private final Function<Long, Duration> timeProvider;

	private final GridPane outerPane = new GridPane(10.0d, 10.0d);

	private final GridPane buttonPane = new GridPane(5.0d, 10.0d);

	private final Label descriptionLabel;

	private final Label typeIndicator;

	/**
	 * Feeds the type icon's color; it stays red until refreshContent runs at the end of the
	 * constructor.
	 */
	private final SimpleObjectProperty<Color> typeColor;

	private final MutableColorPropertyProvider colorPropertyProvider;

	private final Font font;

	private final Font italicFont;
	
	private final Label typeAndTimeLabel;

	// To reformat our headings
	private final GridPane headingPane;

	private final Background hoverBackground;

	private final Background showDetailBackground;

	/**
	 * True while the mouse is over the row, so refreshContent leaves the hover background in place
	 * instead of replacing it.
	 */
	private boolean hovering = false;
	
	/**
	 * The annotation listeners are registered first, so any later change to the annotation's type,
	 * text, record range or user type rebuilds this row.
	 */
	public AnnotationListItem(Annotation annotation, Consumer<Long> jumpToAnnotationHandler, Function<Long, Duration> timeProvider, AnnotationDialog dialog, Consumer<Annotation> annotationDeleter) {
		super();
		this.annotation = annotation;
		this.timeProvider = timeProvider;

		this.annotation.getAnnotationTypeProperty().addListener((obs, ov, nv) -> {
			refreshContent();
		});
		this.annotation.getTextChangedProperty().addListener((obs, ov, nv) -> {
			refreshContent();
		});
		this.annotation.getStartRecordNumberProperty().addListener((obs, ov, nv) -> {
			refreshContent();
		});
		this.annotation.getEndRecordNumberProperty().addListener((obs, ov, nv) -> {
			refreshContent();
		});
		this.annotation.userTypeChangeProperty().addListener((obs, ov, nv) -> {
			refreshContent();
		});
		showDetail.addListener((obs, ov, nv) -> {
			refreshContent();
		});

		// Grab our font from our annotations "fonts" config, and derive an
		// italic variant from that
		font = ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("Annotations");
		// The italic font keeps the family and size of the configured font and is used for the
		// type/time line and for the time shown when there is no title.
		italicFont = Font.font(font.getFamily(), FontPosture.ITALIC, font.getSize());

		// Set up our outer pane
		outerPane.setPadding(new Insets(5.0d, 5.0d, 5.0d, 5.0d));
		ColumnConstraints outerPaneColumn = new ColumnConstraints();
		outerPaneColumn.setHgrow(Priority.ALWAYS);
		outerPane.getColumnConstraints().add(outerPaneColumn);

		// Now set up the inner heading pane to be able to pretty-format it
		headingPane = new GridPane(5.0d, 10.0d);
		// The heading pane is placed at row 0 here; refreshContent clears the children and adds it
		// again, and it keeps that row index.
		outerPane.addRow(0, headingPane);

		// Create a checkbox to toggle the visibility of this annotation
		final CheckBox visible = new CheckBox();

		// The bidirectional binding means that ticking the box changes the annotation's
		// visibility, and a change made elsewhere updates the box.
		visible.selectedProperty().bindBidirectional(annotation.getVisibleProperty());
		visible.setTooltip(new Tooltip("Toggle the visibility of this item in the chart and timeline"));

		colorPropertyProvider = ColorManager.getInstance().getMutableFallbackColors();

		typeColor = new SimpleObjectProperty<Color>(Color.RED);

		// Create a type indicator label
		typeIndicator = new AnnotationIndicatorLabel("", colorPropertyProvider.getElementColorAsProperty(ColoredElement.DATA_BACKGROUND), typeColor, this.annotation.getAnnotationTypeProperty(), false).getLabel();

		// The icon label is built with drawBackground false, so the data background color is
		// passed in but not used for styling.
		typeIndicator.setStyle("-fx-text-fill: -fx-elsano-color-001;");
		typeIndicator.setWrapText(true);

		// Create a label to toggle our detail...
		Label toggleDetailButton = createToggleDetailLabel();

		// Only the middle column grows, so the title takes the spare width while the checkbox and
		// toggle stay at their own size.
		ColumnConstraints headingColumn1 = new ColumnConstraints();
		headingColumn1.setHgrow(Priority.NEVER);
		ColumnConstraints headingColumn2 = new ColumnConstraints();
		headingColumn2.setHgrow(Priority.ALWAYS);
		ColumnConstraints headingColumn3 = new ColumnConstraints();
		headingColumn3.setHgrow(Priority.NEVER);

		headingPane.getColumnConstraints().addAll(headingColumn1, headingColumn2, headingColumn3);
		headingPane.addRow(0, visible, typeIndicator, toggleDetailButton);

		// Set up our time / type label
		typeAndTimeLabel = new Label();

		typeAndTimeLabel.setWrapText(true);
		typeAndTimeLabel.setFont(italicFont);
		typeAndTimeLabel.setStyle("-fx-text-fill: -fx-elsano-color-001;");

        // Grab our image from resources
        Image image = new Image(getClass().getResource("/application/icons/edit_24dp_000000.png").toExternalForm(), 14,  14, true, true);

        // And create a button from our image
        Button editButton = createImageButton(image);
  
        editButton.setOnAction(event -> {
			dialog.showEdit(annotation);
        });
		
        editButton.setTooltip(new Tooltip("Edit"));

        // Grab our image from resources
        Image deleteImage = new Image(getClass().getResource("/application/icons/delete_20dp.png").toExternalForm(), 14,  14, true, true);

        // And create a button from our image
        Button deleteButton = createImageButton(deleteImage);
  
        deleteButton.setOnAction(event -> {
        	annotationDeleter.accept(annotation);
        });
        
        deleteButton.setTooltip(new Tooltip("Delete"));
    	
        // Add the edit and delete buttons into the bottom section
        ColumnConstraints buttonColumn1 = new ColumnConstraints();
        // The growing first column holds the type/time text and pushes the edit and delete buttons
        // to the right edge.
        buttonColumn1.setHgrow(Priority.ALWAYS);
        ColumnConstraints buttonColumn2 = new ColumnConstraints();
        buttonColumn2.setHgrow(Priority.NEVER);
        ColumnConstraints buttonColumn3 = new ColumnConstraints();
        buttonColumn3.setHgrow(Priority.NEVER);
        
        buttonPane.getColumnConstraints().addAll(buttonColumn1, buttonColumn2, buttonColumn3);
        
        RowConstraints buttonRow = new RowConstraints();
        buttonRow.setVgrow(Priority.ALWAYS);
        buttonPane.getRowConstraints().add(buttonRow);

		buttonPane.addRow(0, typeAndTimeLabel, editButton, deleteButton);

		// Set up our detail label (hidden by default)
		descriptionLabel = new Label();

		descriptionLabel.setWrapText(true);
		descriptionLabel.setFont(font);
		descriptionLabel.setStyle("-fx-text-fill: -fx-elsano-color-001;");

		// The expanded background is a quarter-opacity grey and the hover background a
		// half-opacity grey, so hovering over an expanded row makes it darker.
		showDetailBackground = Background.fill(Color.DARKGREY.deriveColor(0, 1.0d, 1.0d, 0.25d));
		hoverBackground = Background.fill(Color.DARKGREY.deriveColor(0, 1.0d, 1.0d, 0.5d));

		// Hover behaviour
		outerPane.setOnMouseEntered(event -> {
			hovering = true;
			outerPane.setBackground(hoverBackground);
			outerPane.setCursor(Cursor.HAND);
			// Thickens the annotation's line while the row is hovered; leaving the row resets it
			// to 2.
			annotation.setAnnotationLineWidth(6);
		});

		outerPane.setOnMouseExited(event -> {
			hovering = false;
			// On leaving the row, the background goes back to the one that matches the expanded
			// state.
			if (showDetail.get())
				outerPane.setBackground(showDetailBackground);
			else
				outerPane.setBackground(Background.EMPTY);

			outerPane.setCursor(Cursor.DEFAULT);
			annotation.setAnnotationLineWidth(2);
		});

		// Click behaviour
		outerPane.setOnMouseClicked(event -> {
			if (event.getButton().equals(MouseButton.PRIMARY)) {
				// A double click still sends a click with count 1 first, so the row jumps to the
				// annotation and toggles detail before the second click opens the edit dialog.
				if (event.getClickCount() == 2) {
					// Double-click edits our annotation...
					dialog.showEdit(annotation);
				} else {
					jumpToAnnotationHandler.accept(annotation.getStartRecordNumber());
					// Single click toggles detail view
					showDetail.set(!showDetail.get());
				}
			}
		});
		
        // Create a context menu.
    	MenuItem gotoMenuItem = new MenuItem("Go to time");
    	gotoMenuItem.setOnAction(event -> {
    		jumpToAnnotationHandler.accept(annotation.getStartRecordNumber());
    	});
    	
    	MenuItem editMenuItem = new MenuItem("Edit Annotation...");
    	editMenuItem.setOnAction(event -> {
    		dialog.showEdit(annotation);
    	});
    	
    	MenuItem deleteMenuItem = new MenuItem("Delete Annotation");
    	deleteMenuItem.setOnAction(event ->{
    		annotationDeleter.accept(annotation);
    	});
    	
        final ContextMenu rightClickMenu = new ContextMenu(gotoMenuItem, editMenuItem, deleteMenuItem);
        
        rightClickMenu.getStyleClass().add("tab-title-box");

        // Respond to right-click
        EventHandler<MouseEvent> popupHandler = event -> {           
            // Reacting to the mouse press with either the secondary button or the platform popup
            // trigger covers both ways of opening the menu, and the isShowing check stops a second
            // menu from opening.
            if (!rightClickMenu.isShowing() && (event.isPopupTrigger() || event.getButton().equals(MouseButton.SECONDARY))) {
            	rightClickMenu.show(outerPane, event.getScreenX(), event.getScreenY());
            }
        };
        
        outerPane.setOnMousePressed(popupHandler);
        
        // This calls to setBackground - we need to set that before we call it.
        refreshContent();
	} // AnnotationListItem(...)
	
	/**
	 * Rebuilds the whole row from the current state; it is safe to call repeatedly because it
	 * clears the children and row constraints before adding them again.
	 */
	public void refreshContent() {
		outerPane.getChildren().clear();
		outerPane.getChildren().add(headingPane);
		boolean detailsVisible = showDetail.get();

		// The button pane goes in row 1 only when expanded, so a collapsed row holds the heading
		// alone.
		if (detailsVisible)
			outerPane.addRow(1, buttonPane);

		// Replace the background
		if (!hovering) {
			if (detailsVisible)
				outerPane.setBackground(showDetailBackground);
			else
				outerPane.setBackground(Background.EMPTY);
		}

		// Now suck out the title text
		String title = "";
		List<String> annotationTextList = annotation.getText();

		// The text lines are joined with newlines and trimmed, so a list of blank lines gives an
		// empty title, the same as null or an empty list.
		if (annotationTextList != null && !annotationTextList.isEmpty()) {
			title = String.join("\n", annotationTextList).trim();
		}

		Duration time = timeProvider.apply(annotation.getStartRecordNumber());

		if (time == null) {
			time = Duration.ZERO;
		}

		// We use the time in multiple places, so calculate a string for it...
		String timeString = AnnotationIconUtil.getTimeString(time);
		String typeAndTimeString = AnnotationIconUtil.getTypeAndTimeString(timeString, annotation);
		
		// If we have a title, show that. Otherwise, show time.
		if (!title.isEmpty()) {
			// With a title, the heading shows it in the regular font; otherwise it shows the time
			// in italics. The type-and-time line is the same in both cases.
			typeIndicator.setFont(font);
			typeIndicator.setText(title);
			typeAndTimeLabel.setText(typeAndTimeString);
		} else {
			typeIndicator.setFont(italicFont);
			typeIndicator.setText(timeString);
			typeAndTimeLabel.setText(typeAndTimeString);
		}
		
		// Now determine the color for this item:
		typeColor.set(AnnotationIconUtil.getIconColor(annotation.getAnnotationType(), annotation.getUserType(), colorPropertyProvider));

		// Now assemble our detail pane (we'll only use it if we actually have data)
		String description = "";
		// The description row is added below only when the row is expanded and this joined,
		// trimmed text is not empty.
		List<String> additionalText = annotation.getAnnotationTextField().getAdditionText();

		if (additionalText != null && !additionalText.isEmpty()) {
			description = String.join("\n", additionalText).trim();
		}

		descriptionLabel.setText(description);
		
		if (detailsVisible && !description.isEmpty()) {
			outerPane.addRow(2, descriptionLabel);
		}
		
		// Now reset our row constraints
		outerPane.getRowConstraints().clear();

		// One growing row constraint is added for each child. For example, a collapsed row gets 1,
		// an expanded row without a description gets 2, and an expanded row with one gets 3.
		for (int i = 0; i < outerPane.getChildren().size(); i++) {
			RowConstraints rowConstraints = new RowConstraints(-1);

			rowConstraints.setVgrow(Priority.ALWAYS);
			outerPane.getRowConstraints().add(rowConstraints);
		}
	}
	
	/**
	 * A BooleanProperty fires only when its value changes, so passing the current state does not
	 * trigger a refresh.
	 */
	public void toggleDetails(boolean show) {
		showDetail.set(show);
	}
	
	/**
	 * The toggle is a label, not a button, so the row's own click handler does the toggling; this
	 * label only swaps its graphic to match showDetail.
	 */
	private Label createToggleDetailLabel() {
		Label result = new Label();
		
		ImageView showDetailsImageView = new ImageView(new Image(getClass().getResource("/application/icons/expand_less_24dp_FFFFFF.png").toExternalForm(), 14,  14, true, true));
		ImageView hideDetailsImageView = new ImageView(new Image(getClass().getResource("/application/icons/expand_more_24dp_FFFFFF.png").toExternalForm(), 14,  14, true, true));
		
		result.setGraphic(showDetailsImageView);
		result.setPrefHeight(18);
		result.setMinHeight(18);
		result.setMinWidth(18);
		result.setPrefWidth(18);
		result.setPadding(Insets.EMPTY);
		result.setBackground(Background.EMPTY);
		
		showDetail.addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				result.setGraphic(hideDetailsImageView);
			} else {
				result.setGraphic(showDetailsImageView);
			}
		});

		return result;
	} // createToggleDetailLabel
	
	
	/**
	 * Makes a borderless-padded 18-by-18 button whose only content is the given image, used for
	 * the edit and delete actions.
	 */
	private Button createImageButton (Image img) {
		Button result = new Button();
		ImageView imgView = new ImageView(img);
        result.setGraphic(imgView);
        result.setPrefHeight(18);
        result.setMinHeight(18);
        result.setMinWidth(18);
        result.setPrefWidth(18);
        result.setPadding(Insets.EMPTY);

        return result;
	} // createImageButton
	
	/**
	 * Returns the outer pane itself, so the same node is reused across refreshes and can be placed
	 * in the list once.
	 */
	public Node getNode() {
		return outerPane;
	}
} // AnnotationListItem
