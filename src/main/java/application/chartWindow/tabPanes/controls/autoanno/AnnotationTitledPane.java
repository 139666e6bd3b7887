package application.chartWindow.tabPanes.controls.autoanno;

import annotations.AnnotationData;
import annotations.AnnotationIndicatorLabel;
import annotations.AnnotationTypes;
import annotations.Annotations;
import annotations.EditAnnotationMarkerDialog;
import annotations.UserTypeObject;
import annotations.UserTypes;

import color.ColorManager;
import color.ColoredElement;
import color.MutableColorPropertyProvider;

import java.util.Optional;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.MapChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.util.Callback;

import utils.javafx.InfoCircle;

/**
 * This class represents the annotation tab (titledpane) in {@link TriggerAutoAnnotationDialog}.
 * 
 * It contains various UI elements for configuring and setting up a {@link TriggerAnnotation} object.
 * 
 */
public class AnnotationTitledPane extends ConditionTitledPane {

  /**
   * VBox for holding annotation configuration nodes.
   */
  protected VBox anchorPaneVBox;

  /**
   * TextField for annotation text input.
   */
  protected TextField annotationTextField;

  /**
   * RadioButton for selecting annotation type.
   */
  protected RadioButton annotationRadioButton;

  /**
   * RadioButton for selecting comment type.
   */
  protected RadioButton commentRadioButton;

  /**
   * Constant for "No Marker" option in the choice box.
   */
  public final static String NO_MARKER = "No Marker";

  /**
   * ComboBox for selecting annotation markers.
   */
  protected ComboBox<String> markerChoiceBox;

  /**
   * Spinner for vertical position.
   */
  protected Spinner<Double> verticalPositionSpinner;

  /**
   * Constructor for AnnotationTitledPane.
   *
   * @param triggerAutoAnnotationDialog The {@link TriggerAutoAnnotationDialog} parent that contains this pane.
   */
  public AnnotationTitledPane(TriggerAutoAnnotationDialog triggerAutoAnnotationDialog) {
    super(triggerAutoAnnotationDialog);

    this.titledPaneType = Types.TitledPaneType.ANNOTATION;

    this.initialise();
  }

  /**
   * Method for initialising the titled pane.
   */
  private void initialise() {
    // The pane is fixed open; isSelected() also always returns true for it.
    this.setAnimated(false);
    this.setText("Annotation");
    this.setExpanded(true);
    this.setCollapsible(false);

    this.buildUI();
  }

  /**
   * Method for building the UI and adding all the necessary nodes.
   */
  private void buildUI() {
    // Vbox
    this.anchorPaneVBox = new VBox();
    this.anchorPaneVBox.setSpacing(5);
    this.anchorPaneVBox.setPadding(new Insets(10, 0, 0, 10));
    VBox.setVgrow(this.anchorPaneVBox, Priority.ALWAYS);
    this.setContent(this.anchorPaneVBox);
    
    // Setup layout
    GridPane gridPane = new GridPane(10,10);
    int row = 0;

    // Annotation title
    Label annotationLabel = new Label("Title");
    this.annotationTextField = new TextField("Annotation");
    this.annotationTextField.setPrefWidth(200);
    this.annotationTextField.setMinWidth(200);

    // Annotation label limit
    Label limitLabel = new Label("0/200");
    // The default fill is captured before any colour change so short text can restore it.
    Paint limitLabelDefaultTextColor = limitLabel.getTextFill();
    Color limitLabelOrangeTextColor = Color.ORANGE;
    Color limitLabelRedTextColor = Color.RED;
    
    // Annotation Auto-Crop - crop at 200 characters
    this.annotationTextField.textProperty().addListener((observable, oldValue, newValue) -> {
      // Pasted or typed text beyond 200 characters is cut to 200. setText re-fires this listener
      // with the cropped value, so the label ends up showing the final length.
      if (newValue.length() > 200) {
        String trimmedValue = newValue.substring(0, 200);
        this.annotationTextField.setText(trimmedValue);
      } 
      
      // The length is read from the field rather than newValue because the text may have just been
      // cropped.
      Integer currentLength = this.annotationTextField.getText().length();
      limitLabel.setText(currentLength + "/200");
      
      // Guards are tested in order, so 60 or more is red, 30 to 59 is orange, and anything shorter
      // uses the default colour.
      Paint fill = switch (currentLength) {
        case Integer i when i >= 60 -> limitLabelRedTextColor;
        case Integer i when i >= 30 -> limitLabelOrangeTextColor;
        default -> limitLabelDefaultTextColor;
      };
      
      limitLabel.setTextFill(fill);
    });

    /* Annotation help text */
    String helpText = "Annotation text. " +
        "Options {COUNTER} and {VALUE} insert annotation counter and signal value. " +
        "Limit 200 characters";
    InfoCircle helpLabel = new InfoCircle(helpText);
    Node helpLabelNode = helpLabel.createNode();

    gridPane.addRow(row, annotationLabel, this.annotationTextField, limitLabel, helpLabelNode);

    row++;

    // Annotation type radio buttons for Annotation and Comment
    MutableColorPropertyProvider colorPropertyProvider = ColorManager.getInstance().getMutableFallbackColors();
    // Indicator colours come from the fallback colour provider, not the chart's own theme.
    Label annotationIndicator = new AnnotationIndicatorLabel("",
        colorPropertyProvider.getElementColorAsProperty(ColoredElement.DATA_BACKGROUND),
        colorPropertyProvider.getElementColorAsProperty(ColoredElement.ANNOTATIONS), new SimpleObjectProperty<>(AnnotationTypes.ANNOTATION), true).getLabel();
    this.annotationRadioButton = new RadioButton("Annotation");
    this.annotationRadioButton.setGraphic(annotationIndicator);
    this.annotationRadioButton.setSelected(true);
    
    Label commentIndicator = new AnnotationIndicatorLabel("",
        colorPropertyProvider.getElementColorAsProperty(ColoredElement.DATA_BACKGROUND),
        colorPropertyProvider.getElementColorAsProperty(ColoredElement.COMMENTS), new SimpleObjectProperty<>(AnnotationTypes.COMMENT), true).getLabel();
    this.commentRadioButton = new RadioButton("Comment");
    this.commentRadioButton.setGraphic(commentIndicator);

    ToggleGroup toggleGroup = new ToggleGroup();
    this.annotationRadioButton.setToggleGroup(toggleGroup);
    this.commentRadioButton.setToggleGroup(toggleGroup);

    // selectedType drives the preview colour in the marker cells, so changing the type re-tints
    // those indicators.
    ObjectProperty<AnnotationTypes> selectedType = new SimpleObjectProperty<>(AnnotationTypes.ANNOTATION);
    toggleGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
      if (newValue == this.annotationRadioButton) {
        selectedType.set(AnnotationTypes.ANNOTATION);
      }
      else {
        selectedType.set(AnnotationTypes.COMMENT);
      }
    });

    gridPane.addRow(row, new Label("Type"), this.annotationRadioButton);
    row++;
    gridPane.add(this.commentRadioButton, 1, row);

    row++;

    // Marker choice box - users can (optionally) set one of their markers to change the color of an annotation
    this.markerChoiceBox = new ComboBox<>();

    // Combo box cells include a coloured indicator showing a preview of the marker color
    Callback<ListView<String>, ListCell<String>> markerBoxCellFactory = new Callback<ListView<String>, ListCell<String>>() {
      @Override
      public ListCell<String> call(ListView<String> param) {
          return new ListCell<String>() {
              @Override
              protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                this.setText(item);

                if (item == null || empty) {
                  this.setGraphic(null);
                }
                else {
                  // A cell for "No Marker" or a removed marker finds no user type and shows no
                  // graphic.
                  UserTypes userTypes = AnnotationData.getInstance().userTypes;
                  UserTypeObject userType = userTypes.getSpecificType(item);

                  if (userType != null) {
                    Color lineColor = Annotations.stringToColor(userType.getTypeColor());
                    var indicator = new AnnotationIndicatorLabel("",
                        colorPropertyProvider.getElementColorAsProperty(ColoredElement.DATA_BACKGROUND),
                        new SimpleObjectProperty<>(lineColor), selectedType, true);
                    this.setGraphic(indicator.getLabel());
                  }
                  else {
                    this.setGraphic(null);
                  }
                }
              }
          };
      }
    };
    this.markerChoiceBox.setCellFactory(markerBoxCellFactory);
    // The button cell uses the same factory so the closed combo box also shows the colour preview.
    // The ListView argument is unused, so null is passed.
    this.markerChoiceBox.setButtonCell(markerBoxCellFactory.call(null));

    // Refresh choicebox options whenever a marker is added or removed
    AnnotationData.getInstance().userTypes.getUserTypeObjects().addListener((MapChangeListener.Change<? extends String, ? extends UserTypeObject> c) -> {
      // Refreshing clears the items, which can drop the current selection. No value is reapplied
      // here.
      this.refreshMarkerChoiceBoxOptions();
    });

    this.markerChoiceBox.setTooltip(new Tooltip("Set a marker to change the colors of this annotation"));

    // The items must be filled before NO_MARKER is set as the value.
    this.refreshMarkerChoiceBoxOptions();
    this.markerChoiceBox.setValue(NO_MARKER);

    // Button to create a new marker
    EditAnnotationMarkerDialog markerDialog = new EditAnnotationMarkerDialog();

    Button createMarkerButton = new Button("New...");
    createMarkerButton.setOnAction((ActionEvent event) -> {
      Optional<String> result = markerDialog.showAddDialog();

      result.ifPresent(s -> {
        // The new marker is selected after the dialog returns, relying on the map listener having
        // already added it to the items.
        this.markerChoiceBox.getSelectionModel().select(s);
      });
    });

    createMarkerButton.setTooltip(new Tooltip("Add a new marker"));

    HBox markerControls = new HBox(5, this.markerChoiceBox, createMarkerButton);

    gridPane.addRow(row, new Label("Marker"), markerControls);

    row++;

    // Vertical position - spinner used to specify the % value of the height of the screen
    this.verticalPositionSpinner = new Spinner<>(0d, 100d, 100d, 1);
    this.verticalPositionSpinner.setEditable(true);
    this.verticalPositionSpinner.setTooltip(new Tooltip("Sets the vertical location of the annotation as a percentage of the screen height, with 100 being the top of the screen"));
    
    gridPane.addRow(row, new Label("Vertical (%)"), this.verticalPositionSpinner);

    this.anchorPaneVBox.getChildren().add(gridPane);
    this.anchorPaneVBox.getChildren().add(this.validationLabel);
  }
  
  private void refreshMarkerChoiceBoxOptions() {
    // Re add list items, ensuring they are alphabetized
    this.markerChoiceBox.getItems().clear();
    this.markerChoiceBox.getItems().add(NO_MARKER);
    this.markerChoiceBox.getItems().addAll(AnnotationData.getInstance().userTypes.getUserTypeObjects().keySet().stream().sorted().toList());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TriggerCondition getTriggerCondition() {
    TriggerAnnotation triggerAnnotation = new TriggerAnnotation();

    // Text is trimmed both here and in validateUserInput(), so whitespace-only titles are
    // rejected.
    triggerAnnotation.setAnnotation(this.annotationTextField.getText().trim());

    AnnotationTypes annoType = AnnotationTypes.COMMENT;

    boolean isAnnotation = this.annotationRadioButton.isSelected();

    if (isAnnotation) {
      annoType = AnnotationTypes.ANNOTATION;
    }

    triggerAnnotation.setAnnotationType(annoType);
    
    // Set marker for annotation
    String marker = this.markerChoiceBox.getValue();
    
    // A null value from the combo box is treated as no marker. The value starts as NO_MARKER.
    if (marker != null && !marker.equals(NO_MARKER)) {
          triggerAnnotation.setMarker(marker);  
    }
    else {
          // A null marker means the annotation keeps its type colours.
          triggerAnnotation.setMarker(null);
    }
    
    // Convert to % of height
    double verticalPosition = this.verticalPositionSpinner.getValue() / 100;

    triggerAnnotation.setVerticalPosition(verticalPosition);

    return triggerAnnotation;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isSelected() {
    // Annotation cannot be unselected, so always true.
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean validateUserInput() {
    String annotationString = this.annotationTextField.getText().trim();

    // The error label is shown here but never hidden in this method.
    if (annotationString.isEmpty()) {
      this.validationLabel.setText("No annotation text specified");
      this.validationLabel.setVisible(true);

      return false;
    }

    return true;
  }
}
