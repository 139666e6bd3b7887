/*
 * Builds a two-column grid with a checkbox that passes its selection to the controller's power
 * injection sync setting, and a label showing the jumper position. Both controls are then kept in
 * step with the breaker state through a state listener that applies each update on the JavaFX
 * thread. The checkbox and the listener work in a loop: a state update sets the checkbox, which
 * can call the controller again.
 */
package breaker.view.powerinject;

import breaker.controller.BreakerController;
import breaker.model.state.PowerInjectionJumperState;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

import utils.javafx.QTooltip;

/**
 * Owns a single GridPane, and callers place it in their layout through getPane.
 */
public class PowerInjectionSyncPanel {
    private final GridPane pane;

    public PowerInjectionSyncPanel(BreakerController breakerController) {
        pane = new GridPane();
        pane.setHgap(10);
        pane.setVgap(10);

        /* Title column keeps a fixed share of the width, the value column takes the rest */
        for (int i = 0; i < 2; i++) {
            ColumnConstraints constraints = new ColumnConstraints();

            final Priority priority;
            // Column 0 holds the titles and never grows, while column 1 holds the values and takes
            // all extra width.
            if (i != 1) {
                priority = Priority.NEVER;
            } else {
                priority = Priority.ALWAYS;
            }

            constraints.setHgrow(priority);
            if (i == 0) {
                // Only the title column gets a percentage. The value column has none, so its
                // ALWAYS grow priority lets it fill the remaining 60%.
                constraints.setPercentWidth(40);
            }
            pane.getColumnConstraints().add(constraints);
        }

        int row = 0;
        // First row is "Power injection sync"
        {
            CheckBox syncPowerInjectionCheckBox = new CheckBox();
            syncPowerInjectionCheckBox.setAllowIndeterminate(false);
            syncPowerInjectionCheckBox.selectedProperty()
                                      .addListener((observable, oldValue, newValue) -> breakerController.setPowerInjectionSync(
                                              newValue));

            // When the device lacks the feature, the box is only disabled. The state listener
            // below still sets its selection.
            if (!breakerController.getBreakerSupport().getFeatures().supportsPowerInjectionSync()) {
                syncPowerInjectionCheckBox.setDisable(true);
            }

            syncPowerInjectionCheckBox.setTooltip(new QTooltip("Enables power injection sync mode"));
            Label enableSyncLabel = new Label("Enable Sync");
            enableSyncLabel.setWrapText(true);
            pane.addRow(row++, enableSyncLabel, syncPowerInjectionCheckBox);

            String initialJumperString;
            // Without feature support the label starts as NOT_APPLICABLE, but the first state
            // update replaces it with the state's own jumper display name.
            if (breakerController.getBreakerSupport().getFeatures().supportsPowerInjectionSync()) {
                initialJumperString =
                        breakerController.getBreakerState().getPowerInjectionJumperState().getDisplayName();
            } else {
                initialJumperString = PowerInjectionJumperState.NOT_APPLICABLE.getDisplayName();
            }
            Label jumperStateLabel = new Label(initialJumperString);
            jumperStateLabel.setTooltip(new QTooltip(
                    "Indicates the position of the power injection sync jumper on the device"));
            Label jumperLabel = new Label("Jumper");
            jumperLabel.setWrapText(true);

            pane.addRow(row++, jumperLabel, jumperStateLabel);

            // JavaFX controls may only be changed on the application thread, so each state update
            // is handed to runOnFxThread. Setting the checkbox fires the selection listener above
            // only when the value actually changes, and that sends the same value back to
            // setPowerInjectionSync.
            breakerController.addStateListener(updatedBreakerState -> JavaFXUtilities.runOnFxThread(() -> {
                syncPowerInjectionCheckBox.setSelected(updatedBreakerState.isPowerInjectionSync());
                jumperStateLabel.setText(
                        updatedBreakerState.getPowerInjectionJumperState().getDisplayName());
            }));
        }

        // row is 2 here, one for each added row. RowConstraints(-1) sets min, pref and max height
        // to USE_COMPUTED_SIZE, so each row sizes to its content.
        for (int i = 0; i < row; i++) {
            final RowConstraints rowConstraints = new RowConstraints(-1);

            pane.getRowConstraints().add(rowConstraints);
        }
    }

    public Node getPane() {
        return pane;
    }
}
