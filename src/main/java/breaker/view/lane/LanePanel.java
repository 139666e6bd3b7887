/*
 * Builds a two-column grid with a single "Lane Width" row whose choice box offers the lane widths
 * the breaker supports and sends the chosen width to the controller. The constructor lays out the
 * columns, fills the box, registers refreshFromState as a state listener and then calls it once
 * with the current state, so the box starts in step with the breaker. Later state changes reselect
 * the matching entry, and a changed selection is parsed back to an int and passed to setLaneWidth.
 */
package breaker.view.lane;

import breaker.controller.BreakerController;
import breaker.model.state.BreakerState;
import breaker.model.support.BreakerSupport;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

import utils.javafx.QTooltip;

/**
 * Panel holding the lane width control of the breaker.
 */
public class LanePanel {

    private final BreakerController breakerController;
    private final GridPane pane;

    private ChoiceBox<String> laneWidthChoiceBox;


    public LanePanel(BreakerController breakerController) {
        this.breakerController = breakerController;

        pane = new GridPane();
        pane.setHgap(10);
        pane.setVgap(10);

        for (int i = 0; i < 2; i++) {
            ColumnConstraints constraints = new ColumnConstraints();
            // Column 0 holds the label at a fixed 40% of the width and never grows; column 1 holds
            // the choice box and takes all remaining space.
            Priority priority = (i == 1) ? Priority.ALWAYS : Priority.NEVER;
            constraints.setHgrow(priority);

            if (i == 0) {
                constraints.setPercentWidth(40);
            }
            pane.getColumnConstraints().add(constraints);
        }

        initializeControls(breakerController);
        breakerController.addStateListener(this::refreshFromState);
        refreshFromState(breakerController.getBreakerState());
    }

    private void initializeControls(BreakerController breakerController) {

        BreakerSupport breakerSupport = breakerController.getBreakerSupport();
        boolean supported = breakerSupport.getFeatures().supportsLaneWidth();

        laneWidthChoiceBox = new ChoiceBox<>();

        if (supported) {
            // offer powers of two up to the maximum lane width
            int power = 0;
            // power is incremented in the body before the update expression runs, so next goes 1,
            // 2, 4, 8 and so on; with a maximum of 6 the items are "1", "2" and "4", and a maximum
            // below 1 leaves the box empty.
            for (int next = 1; next <= breakerSupport.getFeatures().getMaxLaneWidth(); next = (int) Math.pow(2, power)) {
                laneWidthChoiceBox.getItems().add(Integer.toString(next));
                power++;
            }
            // Only wired when lane width is supported; a selection change made by refreshFromState
            // fires this too and passes that width to setLaneWidth.
            laneWidthChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                int laneWidth = Integer.parseInt(newValue);
                breakerController.setLaneWidth(laneWidth);
            });
        }
        laneWidthChoiceBox.setTooltip(new QTooltip("Sets the number of lanes that are enabled"));
        pane.addRow(0, new Node[] {new Label("Lane Width"), laneWidthChoiceBox});

        // A height of -1 is the computed-size value, so the row takes its height from its content.
        RowConstraints rowConstraints = new RowConstraints(-1);
        pane.getRowConstraints().add(rowConstraints);
    }

    public void refreshFromState(BreakerState breakerState) {
        // Control updates go through runOnFxThread so this listener can be called from any thread;
        // a null lane width in the state leaves the current selection as it is.
        JavaFXUtilities.runOnFxThread(() -> {
            if (breakerController.getBreakerSupport().getFeatures().supportsLaneWidth()) {
                laneWidthChoiceBox.setDisable(false);
                Integer laneWidth = breakerState.getLaneWidth();
                if (laneWidth != null) {
                    laneWidthChoiceBox.getSelectionModel().select(Integer.toString(laneWidth));
                }
            } else {
                laneWidthChoiceBox.setDisable(true);
            }
        });
    }

    public Node getPane() {
        return pane;
    }
}
