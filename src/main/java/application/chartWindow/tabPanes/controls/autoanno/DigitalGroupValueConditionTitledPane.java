/*
 * Builds the value condition pane for a digital channel: a Condition choice of None, On Rising or
 * On Falling, and a Count choice of Once, Count or No Limit with a count field. A listener keeps
 * the field's text and editability in step with the Count choice. validateUserInput checks the
 * field only for Count, and getTriggerCondition turns the choices into a ValueCondition, or into
 * null for None. Every method compares the item strings literally, so renaming one means changing
 * each comparison.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class DigitalGroupValueConditionTitledPane extends ConditionTitledPane {
    protected VBox anchorPaneVBox;
    protected ChoiceBox<String> risingFallingChoiceBox;
    protected ChoiceBox<String> countChoiceBox;

    protected TextField countTextField;

    // ctor
    public DigitalGroupValueConditionTitledPane(TriggerAutoAnnotationDialog triggerAutoAnnotationDialog) {
        super(triggerAutoAnnotationDialog);

        // Marks this pane as the digital value kind; the base class leaves titledPaneType unset.
        this.titledPaneType = Types.TitledPaneType.DIGITAL_VALUE;
        initialise();
    }


    private void initialise() {
        setAnimated(false);
        setText("Value Condition");
        setExpanded(true);
        // Always expanded and not collapsible, so the controls stay visible.
        setCollapsible(false);

        buildUI();
        addListeners();
    }

    private void buildUI() {
        anchorPaneVBox = new VBox();
        anchorPaneVBox.setSpacing(5);
        anchorPaneVBox.setPadding(new Insets(10, 0, 0, 10));
        VBox.setVgrow(anchorPaneVBox, Priority.ALWAYS);
        setContent(anchorPaneVBox);

        // rising/falling or none
        HBox hbox = new HBox();
        hbox.setSpacing(5);
        hbox.setPadding(new Insets(0,5,5,5));
        hbox.setAlignment(Pos.CENTER_LEFT);
        hbox.setPrefWidth(200);
        hbox.setMinWidth(200);

        Label risingFallingLabel = new Label("Condition");
        risingFallingChoiceBox = new ChoiceBox<>();
        risingFallingChoiceBox.getItems().add("None");
        risingFallingChoiceBox.getItems().add("On Rising");
        risingFallingChoiceBox.getItems().add("On Falling");
        // None is the default, so until the user picks an edge the pane reports isSelected false
        // and getTriggerCondition returns null.
        risingFallingChoiceBox.getSelectionModel().select("None");

        hbox.getChildren().add(risingFallingLabel);
        hbox.getChildren().add(risingFallingChoiceBox);

        Label countLabel = new Label("Count");
        countChoiceBox = new ChoiceBox<>();
        countChoiceBox.getItems().add("Once");
        countChoiceBox.getItems().add("Count");
        countChoiceBox.getItems().add("No Limit");
        countChoiceBox.getSelectionModel().select("Once");

        hbox.getChildren().add(countLabel);
        hbox.getChildren().add(countChoiceBox);

        // Matches the default Once selection and is read-only because Once always means a count of
        // 1.
        countTextField = new TextField("1");
        countTextField.setEditable(false);
        countTextField.setPrefWidth(60);
        countTextField.setMinWidth(60);
        hbox.getChildren().add(countTextField);

        anchorPaneVBox.getChildren().add(hbox);
        // The base class's validation label sits below the controls and stays hidden until
        // validation fails.
        anchorPaneVBox.getChildren().add(validationLabel);
    }


    private void addListeners() {

        countChoiceBox.getSelectionModel()
                .selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldSelection, String newSelection) {

                // Each switch overwrites whatever was typed: Once forces 1, Count offers 10 as an
                // editable default, and No Limit shows text instead of a number, so only Count
                // accepts user input.
                if (newSelection.equals("Once")) {
                    countTextField.setText("1");
                    countTextField.setEditable(false);
                }
                else if (newSelection.equals("Count")) {
                    countTextField.setText("10");
                    countTextField.setEditable(true);
                }
                else {
                    // no limit
                    countTextField.setText("no limit");
                    countTextField.setEditable(false);
                }
            }
        });
    }


    /**
     * Maps the Count choice to the enum; any selection other than Once or Count, including No
     * Limit, yields NO_LIMIT.
     */
    public Types.CountType countType() {
        String selected = countChoiceBox.getSelectionModel().getSelectedItem();
        if (selected.equals("Once")) {
            return Types.CountType.ONCE;
        }
        else if (selected.equals("Count")) {
            return Types.CountType.COUNT;
        }
        else {
            return Types.CountType.NO_LIMIT;
        }
    }

    @Override
    public TriggerCondition getTriggerCondition() {
        String selected = risingFallingChoiceBox.getSelectionModel().getSelectedItem();
        // Null means no value condition, which AutoAnnotation then treats as absent.
        if (selected.equals("None")) {
            return null;
        }
        else {
            ValueCondition triggerCondition = new ValueCondition();

            if (selected.equals("On Rising")) {
                // Rising stores condition value 1 and falling stores 0, each with the matching
                // condition type.
                triggerCondition.setConditionValue(1);
                triggerCondition.setConditionType(Types.ConditionType.ON_RISING);
            }
            else {
                triggerCondition.setConditionValue(0);
                triggerCondition.setConditionType(Types.ConditionType.ON_FALLING);
            }

            // Count type and count are passed as the displayed strings, so the field text,
            // including "no limit", reaches setCount unchanged. Only validateUserInput ensures
            // that a Count entry is a whole number of at least 1.
            triggerCondition.setCountType(countChoiceBox.getSelectionModel().getSelectedItem());
            triggerCondition.setCount(countTextField.getText());
            return triggerCondition;
        }
    }

    @Override
    public boolean isSelected() {
        String selected = risingFallingChoiceBox.getSelectionModel().getSelectedItem();
        if (selected.equals("None")) {
            return false;
        }
        else {
            return true;
        }
    }


    /**
     * Only the Count choice is checked, since Once and No Limit set the field themselves. An
     * empty, non-numeric or below-1 entry shows a message in the validation label and returns
     * false; for example, "0" parses but fails the at-least-1 check.
     */
    @Override
    public boolean validateUserInput() {
        // validate count
        String countSelection = countChoiceBox.getSelectionModel().getSelectedItem();
        if (countSelection.equals("Count")) {
            String countString = countTextField.getText().trim();
            if (countString.isEmpty()) {
                validationLabel.setText("No count value entered");
                validationLabel.setVisible(true);
                return false;
            }

            int count = -1;

            try {
                count = Integer.parseInt(countString);
            }
            catch (NumberFormatException exception) {
                validationLabel.setText("Invalid count entered");
                validationLabel.setVisible(true);
                return false;
            }

            if (count < 1) {
                validationLabel.setText("Invalid count entered - must be >= 1");
                validationLabel.setVisible(true);
                return false;
            }
        }

        return true;
    }
}
