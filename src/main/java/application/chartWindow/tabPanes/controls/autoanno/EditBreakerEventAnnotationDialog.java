/*
 * A modal JavaFX dialog for editing one breaker-event annotation's settings: its title text,
 * whether it is an annotation or a comment, an optional marker, and its vertical position. The
 * constructor builds the window once. showDialog then loads a config into the controls and blocks
 * in showAndWait until onOk or onCancel records a result and hides the stage. On OK it returns a
 * duplicate of the config filled from the controls. selectedType follows the radio toggle group
 * and is also passed to the indicator in each marker cell. The marker list is rebuilt from the
 * shared user types whenever that map changes.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import annotations.AnnotationData;
import annotations.AnnotationIndicatorLabel;
import annotations.AnnotationTypes;
import annotations.Annotations;
import annotations.EditAnnotationMarkerDialog;
import annotations.UserTypeObject;
import annotations.UserTypes;

import appBase.AboutDialog;

import application.Globals;
import application.qpsMain;

import breaker.model.annotations.BreakerAnnotationConfig;
import breaker.model.annotations.BreakerAnnotationEvent;

import color.ColorManager;
import color.ColoredElement;
import color.MutableColorPropertyProvider;

import java.util.Optional;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.MapChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import utils.javafx.InfoCircle;

public class EditBreakerEventAnnotationDialog {

    private final Stage stage;

    /**
     * Mirrors the radio selection so showDialog can read the type directly, and is shared with
     * every marker cell's indicator label.
     */
    private final ObjectProperty<AnnotationTypes> selectedType;

    private final TextField annotationTextField;

    private final RadioButton annotationRadioButton;
    private final RadioButton commentRadioButton;

    /**
     * Placeholder list entry for a null marker; showDialog converts null to this value on the way
     * in and back to null on the way out.
     */
    private static final String NO_MARKER = "No Marker";
    private final ComboBox<String> markerChoiceBox;

    private final Spinner<Double> verticalPositionSpinner;

    /**
     * Stays null until onOk or onCancel sets it, and is reset at the start of each showDialog
     * call.
     */
    private DialogResult result = null;

    public EditBreakerEventAnnotationDialog() {

        final AnchorPane pane = new AnchorPane();
        final GridPane controlContainer = new GridPane(10d, 10d);
        controlContainer.setPadding(new Insets(10));
        controlContainer.setBorder(new Border(new BorderStroke(Color.DARKGRAY,
                BorderStrokeStyle.SOLID, CornerRadii.EMPTY,
                BorderStroke.DEFAULT_WIDTHS)));

        int row = 0;

        // Text field for entering the annotation text
        final Label annotationLabel = new Label("Title");
        this.annotationTextField = new TextField("Annotation");
        this.annotationTextField.setPrefWidth(200d);
        this.annotationTextField.setMinWidth(200d);

        final Label limitLabel = new Label("0/200");
        // Captured before any length change so the label can return to its normal colour when the
        // length drops below 30.
        final Paint limitLabelDefaultTextColor = limitLabel.getTextFill(); // maybe use something less brittle
        final Color limitLabelOrangeTextColor = Color.ORANGE;
        final Color limitLabelRedTextColor = Color.RED;

        this.annotationTextField
                .textProperty()
                .addListener((observable, oldValue, newValue) -> {

                    // Calling setText inside this listener runs the listener again with the
                    // 200-character text. For example, pasting 250 characters stores the first
                    // 200, and the label then reads 200/200 in red.
                    if (newValue.length() > 200) {
                        final String trimmedValue = newValue.substring(0, 200);
                        this.annotationTextField.setText(trimmedValue);
                    }

                    final Integer currentLength = this.annotationTextField.getText().length();
                    limitLabel.setText(currentLength + "/200");

                    // Lengths of 60 or more are red, 30 to 59 orange, and shorter ones use the
                    // default fill; for example, 45 characters gives orange.
                    final Paint fill = switch (currentLength) {
                        case Integer i when i >= 60 -> limitLabelRedTextColor;
                        case Integer i when i >= 30 -> limitLabelOrangeTextColor;
                        default -> limitLabelDefaultTextColor;
                    };

                    limitLabel.setTextFill(fill);
                });

        final String helpText = "Annotation text. Limit 200 characters";
        final InfoCircle helpLabel = new InfoCircle(helpText);
        final Node helpLabelNode = helpLabel.createNode();

        controlContainer.addRow(row, annotationLabel, this.annotationTextField, limitLabel, helpLabelNode);
        row++;

        // Select Annotation or Comment
        final MutableColorPropertyProvider colorPropertyProvider = ColorManager.getInstance().getMutableFallbackColors();
        // The preview graphic always uses the fallback annotation colour and a fixed ANNOTATION
        // type, so it does not change with the current selection.
        final Label annotationIndicator = new AnnotationIndicatorLabel(
                "",
                colorPropertyProvider.getElementColorAsProperty(ColoredElement.DATA_BACKGROUND),
                colorPropertyProvider.getElementColorAsProperty(ColoredElement.ANNOTATIONS),
                new SimpleObjectProperty<>(AnnotationTypes.ANNOTATION),
                true
        ).getLabel();
        this.annotationRadioButton = new RadioButton("Annotation");
        this.annotationRadioButton.setGraphic(annotationIndicator);
        this.annotationRadioButton.setSelected(true);

        final Label commentIndicator = new AnnotationIndicatorLabel(
                "",
                colorPropertyProvider.getElementColorAsProperty(ColoredElement.DATA_BACKGROUND),
                colorPropertyProvider.getElementColorAsProperty(ColoredElement.COMMENTS),
                new SimpleObjectProperty<>(AnnotationTypes.COMMENT),
                true
        ).getLabel();
        this.commentRadioButton = new RadioButton("Comment");
        this.commentRadioButton.setGraphic(commentIndicator);

        final ToggleGroup toggleGroup = new ToggleGroup();
        this.annotationRadioButton.setToggleGroup(toggleGroup);
        this.commentRadioButton.setToggleGroup(toggleGroup);
        // Starts as ANNOTATION to match the radio button preselected above.
        this.selectedType = new SimpleObjectProperty<>(AnnotationTypes.ANNOTATION);

        toggleGroup
                .selectedToggleProperty()
                .addListener((observable, oldToggle, newToggle) -> {
                    // Any toggle other than the annotation button, including no toggle at all,
                    // maps to COMMENT.
                    if (newToggle == this.annotationRadioButton) {
                        this.selectedType.set(AnnotationTypes.ANNOTATION);
                    } else {
                        this.selectedType.set(AnnotationTypes.COMMENT);
                    }
                });

        controlContainer.addRow(row, new Label("Type"), this.annotationRadioButton);
        row++;
        // Sits in column 1 of the next row, so it lines up beneath the annotation button and
        // leaves the label column empty.
        controlContainer.add(this.commentRadioButton, 1, row);
        row++;

        // Select a marker from the available markers or 'no marker'
        this.markerChoiceBox = new ComboBox<>();
        // Cells show the marker name with an indicator in the marker's color
        final Callback<ListView<String>, ListCell<String>> markerBoxCellFactory = new Callback<>() {
            @Override
            public ListCell<String> call(ListView<String> param) {
                return new ListCell<>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        this.setText(item);
                        // Cells are reused, so an empty or null cell must drop its graphic or it
                        // would keep the indicator from an earlier item.
                        if (item == null || empty) {

                            this.setGraphic(null);

                        } else {

                            final UserTypes userTypes = AnnotationData.getInstance().userTypes;
                            // Looks the marker up by name; NO_MARKER and any name without a user
                            // type get no graphic.
                            final UserTypeObject userType = userTypes.getSpecificType(item);

                            if (userType != null) {
                                final Color lineColor = Annotations.stringToColor(userType.getTypeColor());
                                final Label indicator = new AnnotationIndicatorLabel(
                                        "",
                                        colorPropertyProvider.getElementColorAsProperty(ColoredElement.DATA_BACKGROUND),
                                        new SimpleObjectProperty<>(lineColor),
                                        selectedType,
                                        true
                                ).getLabel();

                                this.setGraphic(indicator);
                            } else {
                                this.setGraphic(null);
                            }
                        }
                    }
                };
            }
        };
        this.markerChoiceBox.setCellFactory(markerBoxCellFactory);
        // The factory ignores its ListView argument, so passing null gives the closed combo box
        // the same name-plus-indicator look as the list cells.
        this.markerChoiceBox.setButtonCell(markerBoxCellFactory.call(null));
        // Keep the options in sync with the available markers
        AnnotationData
                .getInstance()
                .userTypes
                .getUserTypeObjects()
                .addListener((MapChangeListener<String, UserTypeObject>) change -> {
                    // Rebuilds the whole option list on any add, remove or replace in the
                    // user-type map.
                    this.refreshMarkerChoiceBoxOptions();
                });

        this.markerChoiceBox.setTooltip(new Tooltip("Set a marker to change the colors of this annotation"));
        this.refreshMarkerChoiceBoxOptions();
        // Runs after the first refresh so NO_MARKER is already in the list when it is selected.
        this.markerChoiceBox.setValue(NO_MARKER);

        // Dialog for editing and adding markers
        final EditAnnotationMarkerDialog markerDialog = new EditAnnotationMarkerDialog();

        // Add button which opens a dialog to allow the user to add a new marker
        final Button createMarkerButton = new Button("New...");
        createMarkerButton.setOnAction(event -> {
            final Optional<String> addedMarker = markerDialog.showAddDialog();
            // When the add dialog returns a marker name, that name becomes the current selection;
            // cancelling leaves the selection unchanged.
            addedMarker.ifPresent(s -> this.markerChoiceBox.getSelectionModel().select(s));
        });
        createMarkerButton.setTooltip(new Tooltip("Add a new marker"));

        final HBox markerControls = new HBox(5d, this.markerChoiceBox, createMarkerButton);
        controlContainer.addRow(row, new Label("Marker"), markerControls);
        row++;

        // Range 0 to 100 percent, starting at 100, step 1. The value is a percentage, while the
        // config stores a fraction: showDialog multiplies by 100 on load and divides by 100 on OK.
        this.verticalPositionSpinner = new Spinner<>(0d, 100d, 100d, 1d);
        this.verticalPositionSpinner.setEditable(true);
        this.verticalPositionSpinner.setTooltip(new Tooltip("Sets the vertical location of the annotation as a percentage of the screen height, with 100 being the top of the screen"));
        controlContainer.addRow(row, new Label("Vertical (%)"), this.verticalPositionSpinner);

        final ButtonBar buttonBar = new ButtonBar();
        final Button okButton = new Button("OK");
        okButton.setOnAction(event -> {
            onOk();
        });
        final Button cancelButton = new Button("Cancel");
        cancelButton.setOnAction(event -> {
            onCancel();
        });
        buttonBar.getButtons().addAll(okButton, cancelButton);
        buttonBar.setPadding(new Insets(10));

        // Configure grid behaviour so that the ButtonBar always stays at the bottom of the screen,
        // no matter how big we make the controlContainer.
        final GridPane outerContainer = new GridPane();
        final ColumnConstraints outerContainerColumn = new ColumnConstraints();
        outerContainerColumn.setFillWidth(true);
        outerContainerColumn.setHgrow(Priority.ALWAYS);
        outerContainer.getColumnConstraints().add(outerContainerColumn);

        // Row 0 holds the controls and is allowed to grow, while row 1 holds the buttons and never
        // grows, so spare height goes above the buttons.
        outerContainer.addRow(0, controlContainer);
        final RowConstraints outerContainerRow1 = new RowConstraints();
        outerContainerRow1.setVgrow(Priority.ALWAYS);
        outerContainer.getRowConstraints().add(outerContainerRow1);

        outerContainer.addRow(1, buttonBar);
        final RowConstraints outerContainerRow2 = new RowConstraints();
        outerContainerRow2.setVgrow(Priority.NEVER);
        outerContainer.getRowConstraints().add(outerContainerRow2);

        // Zero anchors on all four sides make the outer grid fill the whole AnchorPane.
        AnchorPane.setTopAnchor(outerContainer, 0d);
        AnchorPane.setBottomAnchor(outerContainer, 0d);
        AnchorPane.setRightAnchor(outerContainer, 0d);
        AnchorPane.setLeftAnchor(outerContainer, 0d);

        pane.getChildren().add(outerContainer);

        final Scene scene = new Scene(pane);
        scene.getStylesheets().add(AboutDialog.class.getResource("AppStyleSheet.css").toExternalForm());
        scene.getStylesheets().add(qpsMain.class.getResource("application.css").toExternalForm());
        scene.getStylesheets().add(qpsMain.class.getResource("ChartWindow.css").toExternalForm());

        this.stage = new Stage();
        this.stage.getIcons().addAll(Globals.applicationIcons);
        this.stage.setTitle("Edit Annotation Settings");
        this.stage.setScene(scene);
        // Application modality with the primary stage as owner blocks input to the other windows
        // while showAndWait runs.
        this.stage.initOwner(Globals.primaryStage);
        this.stage.initModality(Modality.APPLICATION_MODAL);
        this.stage.setResizable(false);
        this.stage.setAlwaysOnTop(true);
        // Routes the window's close button through onCancel, so closing the window leaves result
        // set to CANCEL rather than null.
        this.stage.setOnCloseRequest(event -> {
            onCancel();
        });
    }

    /**
     * Puts NO_MARKER first, then the user-type names in natural String order, which is
     * case-sensitive. For example, the keys b, a and A become No Marker, A, a, b.
     */
    private void refreshMarkerChoiceBoxOptions() {
        this.markerChoiceBox.getItems().clear();
        this.markerChoiceBox.getItems().add(NO_MARKER);
        this.markerChoiceBox.getItems().addAll(AnnotationData.getInstance().userTypes.getUserTypeObjects().keySet().stream().sorted().toList());

    }

    /**
     * currentConfig must be non-null; event is used only to build the window title.
     */
    public Optional<BreakerAnnotationConfig> showDialog(BreakerAnnotationEvent event, BreakerAnnotationConfig currentConfig) {
        // Clears any result left from a previous showing, so an earlier OK cannot carry over.
        this.result = null;

        this.annotationTextField.setText(currentConfig.getAnnotationString());
        // Selecting a radio button fires the toggle listener, which updates selectedType to match
        // the config.
        switch (currentConfig.getAnnotationType()) {
            case ANNOTATION -> this.annotationRadioButton.setSelected(true);
            case COMMENT -> this.commentRadioButton.setSelected(true);
        }

        String currentMarker = currentConfig.getMarker();
        if (currentMarker == null) {
            currentMarker = NO_MARKER;
        }
        this.markerChoiceBox.getSelectionModel().select(currentMarker);

        // Converts the stored fraction to the spinner's percentage; for example, 0.25 becomes
        // 25.0.
        final double currentSpinnerValue = currentConfig.getVerticalPosition() * 100d;
        this.verticalPositionSpinner.getEditor().setText(Double.toString(currentSpinnerValue));
        // Setting the editor text alone does not change the spinner value, so commitValue is
        // needed to parse the text into the value that is read back on OK.
        this.verticalPositionSpinner.commitValue();

        this.stage.setTitle("Edit " + event.getDisplayValue() + " Annotation");
        this.stage.showAndWait();

        // onOk and onCancel both set result before hiding the stage, so once showAndWait returns
        // it holds OK or CANCEL.
        switch (this.result) {
            case OK -> {
                final BreakerAnnotationConfig resultConfig = currentConfig.duplicate();
                resultConfig.setAnnotationString(this.annotationTextField.getText());
                resultConfig.setAnnotationType(this.selectedType.get());

                String outputMarker = this.markerChoiceBox.getValue();
                if (outputMarker.equals(NO_MARKER)) {
                    outputMarker = null;
                }
                resultConfig.setMarker(outputMarker);

                // Converts the percentage back to a fraction; for example, 75 becomes 0.75.
                final double outputVerticalPosition = this.verticalPositionSpinner.getValue() / 100d;
                resultConfig.setVerticalPosition(outputVerticalPosition);

                return Optional.of(resultConfig);
            }
            case CANCEL -> {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    private void onOk() {
        // If validation fails, the dialog stays open and result keeps its previous value.
        if (this.validate()) {
            this.result = DialogResult.OK;
            this.stage.hide();
        }
    }

    private void onCancel() {
        this.result = DialogResult.CANCEL;
        this.stage.hide();
    }

    /**
     * Accepts non-null text of at most 200 characters, the same limit the text listener enforces
     * by trimming.
     */
    private boolean validate() {
        final String annotationText = this.annotationTextField.getText();
        return annotationText != null
                && annotationText.length() <= 200;

    }

    private enum DialogResult {
        OK, CANCEL;
    }
}
