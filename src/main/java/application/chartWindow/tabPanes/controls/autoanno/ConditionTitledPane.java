/*
 * Base for the condition panes of the trigger auto annotation dialog. It keeps the dialog, the
 * control taken from the dialog's table, and a hidden red validation label that subclasses place
 * in their layout and fill when validateUserInput rejects input.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.paint.Color;

public abstract class ConditionTitledPane extends TitledPane {
    protected TriggerAutoAnnotationDialog triggerAutoAnnotationDialog;
    protected TriggerAutoAnnoControl triggerAutoAnnoControl;
    protected Types.TitledPaneType titledPaneType;
    protected Label validationLabel;

    // ctor
    public ConditionTitledPane(TriggerAutoAnnotationDialog triggerAutoAnnotationDialog) {
        this.triggerAutoAnnotationDialog = triggerAutoAnnotationDialog;
        // The dialog's table and its control must already exist when a pane is constructed.
        this.triggerAutoAnnoControl = triggerAutoAnnotationDialog.triggerAutoAnnoTable.triggerAutoAnnoControl;

        this.validationLabel = new Label("");
        this.validationLabel.setTextFill(Color.RED);
        this.validationLabel.setVisible(false);
    }

    /**
     * A passing validation does not hide an earlier message; this clears it.
     */
    public void resetValidation() {
        validationLabel.setText("");
        validationLabel.setVisible(false);
    }

    public abstract TriggerCondition getTriggerCondition();

    public abstract boolean validateUserInput();

    public abstract boolean isSelected();
}
