/*
 * Builds a three-column GridPane for manual plug/pull control and automatic hot-swap cycling, and
 * keeps it in sync with a BreakerController. User actions go out through the controller's event
 * and setter methods. The controller's state listener calls onRefreshState, which copies hot-plug
 * and auto-cycle state back into the controls and labels. It then calls updateEnablement, which
 * locks the timing, count and plug editors while a cycle runs. The plug/pull row is optional; when
 * it is hidden, its two fields are null and every use checks for that. The Manage button opens the
 * hot-swap patterns tab of the BreakerControlsWindow.
 */
package breaker.view.hotswap;

import breaker.controller.BreakerController;
import breaker.model.state.BreakerState;
import breaker.model.state.CyclingState;
import breaker.model.state.HotPlugState;
import breaker.model.state.HotSwapAutoState;
import breaker.model.support.BreakerSupport;
import breaker.view.BreakerControlsWindow;
import breaker.view.SimpleToggleSwitch;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.time.Duration;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

import utils.javafx.DurationTextField;

/**
 * Panel to control module hot-swap behaviour.
 * 
 * <p>Exposes UI elements to:</p>
 * <ul>
 *   <li>Plug and pull the module on demand.</li>
 *   <li>Manage hot-swap patterns and view completed cycles.</li>
 *   <li>Configure auto-cycle timing and run auto-cycle sequences.</li>
 * </ul>
 */
public class HotSwapPanel {
    private final GridPane pane;
    /**
     * Null when the constructor's showPlugToggle is false; plugState follows the same rule.
     */
    private final SimpleToggleSwitch plugToggleButton;
    private final Button managePatternsButton;
    private final DurationTextField onTimeField;
    private final DurationTextField offTimeField;
    /**
     * Allows 1 to 999 and starts at 999; changes to its value are sent to the controller through
     * setHotSwapCyclesToRun.
     */
    private final Spinner<Integer> maxCyclesSpinner;
    private final SimpleToggleSwitch cycleToggleButton;
    private final Label plugState;

    /**
     * Create the hot-swap panel.
     * @param breakerController The breaker controller.
     * @param breakerControlsWindow The breaker controls window.
     * @param showPlugToggle Show the plug and pull toggle button
     */
    public HotSwapPanel(BreakerController breakerController, BreakerControlsWindow breakerControlsWindow, boolean showPlugToggle) {
        this.pane = new GridPane();
        pane.setHgap(10);
        pane.setVgap(10);

        // Control column should hog the available width in the outermost UI; the rest should be compact
        for (int i = 0; i < 3; i++) {
            ColumnConstraints constraints = new ColumnConstraints();

            Priority priority = i == 2 ? Priority.ALWAYS : Priority.NEVER;
            constraints.setHgrow(priority);
            if (i == 0)
                constraints.setPercentWidth(40);
            pane.getColumnConstraints().add(constraints);
        }

        // Direct hot-plug/hot-pull control
        int row = 0;
        // Both final fields must be assigned on every path, which is why the else branch sets them
        // to null explicitly.
        if (showPlugToggle) {
            plugToggleButton = new SimpleToggleSwitch();
            plugState = new Label("PULLED");
            plugState.setStyle("-fx-font-weight : bold;");
            // Maps a selected switch to CONNECTED and an unselected one to DISCONNECTED, and sends
            // runHotPlugEvent on every selection change.
            plugToggleButton.selectedProperty().addListener((observable, oldValue, newValue) -> {
                HotPlugState desiredState = newValue ? HotPlugState.CONNECTED : HotPlugState.DISCONNECTED;
                breakerController.runHotPlugEvent(desiredState);
            });
            Label plugPullTitle = new Label("Plug/Pull");
            plugPullTitle.setWrapText(true);
            pane.add(plugPullTitle,0, row);
            Node plugPullToggleNode = plugToggleButton.getNode();
            Tooltip.install(plugPullToggleNode, new Tooltip("Toggle the module between plugged and pulled, using the current hot-swap pattern setup"));
            pane.add(plugPullToggleNode, 1, row);
            pane.add(plugState, 2, row);
        } else {
            plugToggleButton = null;
            plugState = null;
        }
        // Incremented outside the if, so row 0 stays reserved and Patterns is always row 1 whether
        // or not the plug toggle is shown.
        row++;

        managePatternsButton = new Button("Manage");
        managePatternsButton.setOnAction(event -> {
            // Pattern editing happens in the BreakerControlsWindow; this only asks it to show the
            // tab keyed hotSwapPatternsTab.
            breakerControlsWindow.show("hotSwapPatternsTab");
        });
        managePatternsButton.setTooltip(new Tooltip("Set up hot-swap patterns"));
        Label patternTitle = new Label("Patterns");
        patternTitle.setWrapText(true);
        pane.add(patternTitle,0, row);
        pane.add(managePatternsButton, 1, row, 2, 1);
        row++;

        // Leave an empty row before the auto-cycle section
        row++;
        Label autoCycleLabel = new Label("Auto Cycle");
        autoCycleLabel.setWrapText(true);
        autoCycleLabel.setStyle("-fx-font-weight : bold;");
        // The header spans all three columns.
        pane.add(autoCycleLabel, 0, row, 3, 1);
        row++;

        onTimeField = new DurationTextField(breakerController::setHotSwapAutoCycleOnTime, false, false);
        // The 30 seconds is only the initial display; onRefreshState replaces it with the state's
        // on time, and the off time below works the same way.
        onTimeField.setDuration(Duration.ofSeconds(30));
        onTimeField.setTooltip("Sets the length of time per cycle that the module should spend in the plugged state");
        Label onTimeTitle = new Label("On Time");
        onTimeTitle.setWrapText(true);
        pane.add(onTimeTitle, 0, row);
        pane.add(onTimeField.getNode(), 1, row, 2, 1);
        row++;

        offTimeField = new DurationTextField(breakerController::setHotSwapAutoCycleOffTime, false, false);
        offTimeField.setDuration(Duration.ofSeconds(30));
        offTimeField.setTooltip("Sets the length of time per cycle that the module should spend in the pulled state");
        Label offTimeTitle = new Label("Off Time");
        offTimeTitle.setWrapText(true);
        pane.add(offTimeTitle, 0, row);
        pane.add(offTimeField.getNode(), 1, row, 2, 1);
        row++;

        // The arguments are minimum 1, maximum 999 and initial value 999.
        maxCyclesSpinner = new Spinner<>(1, 999, 999);
        maxCyclesSpinner.setEditable(true);
        // TextFormatter only accepts set calls that satisfy its value filter, so to implement soft
        // validation (i.e. validate on keyup but expect the user to still be mid-type) we just directly
        // listen to the text property and commit the value once it parses as an integer
        maxCyclesSpinner.getEditor().textProperty().addListener((observableValue, previousVersion, newVersion) -> {
            try {
                // The parsed number is discarded; parsing only decides whether the text is a whole
                // integer yet. Text such as "12" continues to the commit, while "", "-" or "12a"
                // throw and are ignored, so partial input never replaces the current value.
                int ignored = Integer.parseInt(newVersion);
                maxCyclesSpinner.increment(0);
            } catch (NumberFormatException ex) {
                // Not a number yet; leave the current value unchanged
            }
        });
        // Fires only when the value actually changes, including when onRefreshState sets it from
        // state.
        maxCyclesSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            breakerController.setHotSwapCyclesToRun(newValue);
        });
        maxCyclesSpinner.setTooltip(new Tooltip("Sets the number of cycles to run before stopping"));
        Label cyclesToRunTitle = new Label("Cycles to Run");
        cyclesToRunTitle.setWrapText(true);
        pane.add(cyclesToRunTitle, 0, row);
        pane.add(maxCyclesSpinner, 1, row, 2, 1);
        row++;

        cycleToggleButton = new SimpleToggleSwitch();
        cycleToggleButton.selectedProperty().addListener((observable, oldValue, newValue) -> {
            CyclingState desiredState = newValue ? CyclingState.CYCLING : CyclingState.STOPPED;
            breakerController.runAutoHotSwapEvent(desiredState);
        });
        // A local rather than a field; it and cycleCount are captured by the state listener and
        // passed into onRefreshState.
        Label cycleStateLabel = new Label("STOPPED");
        cycleStateLabel.setStyle("-fx-font-weight : bold;");
        Label cycleTitle = new Label("Cycle");
        cycleTitle.setWrapText(true);
        pane.add(cycleTitle, 0, row);
        Node cycleToggleButtonNode = cycleToggleButton.getNode();
        Tooltip.install(cycleToggleButtonNode, new Tooltip("Toggle the module between plugged and pulled, using the current hot-swap pattern setup, repeating the cycle up to the set number of times"));
        pane.add(cycleToggleButtonNode, 1, row);
        pane.add(cycleStateLabel, 2, row);
        row++;

        // Shows "0 Cycles" until the first refresh writes the state's completed count.
        Label cycleCount = new Label("0 Cycles");
        cycleCount.setTooltip(new Tooltip("Count of the number of hot-swap cycles that have been completed since the last time that cycling was toggled on"));
        Label completedTitle = new Label("Completed");
        completedTitle.setWrapText(true);
        pane.add(completedTitle, 0, row);
        pane.add(cycleCount, 1, row, 2, 1);
        row++;

        // Adds one constraint for each value of the row counter, including the blank row and the
        // reserved plug row.
        for (int i = 0; i < row; i++) {
            // A row constraint seems to be required in order to get the panel to keep its child elements
            // at the top rather than vertically distributing them
            RowConstraints rowConstraints = new RowConstraints(-1);
            pane.getRowConstraints().add(rowConstraints);
        }

        // Update on breaker state changes
        breakerController.addStateListener((state) -> {
            onRefreshState(breakerController, state, cycleStateLabel, cycleCount);
        });
        // Called directly so enablement is set during construction; onRefreshState repeats it
        // inside runOnFxThread on every later state change.
        updateEnablement(breakerController.getBreakerState(), breakerController.getBreakerSupport());
        onRefreshState(breakerController, breakerController.getBreakerState(), cycleStateLabel, cycleCount);
    }

    /**
     * Copies one BreakerState into the controls on the FX thread. Setting the switches and the
     * spinner fires their listeners whenever a value changes, so values read from state can be
     * passed back to the controller.
     */
    private void onRefreshState(BreakerController breakerController, BreakerState state, Label cycleStateLabel, Label cycleCount) {
        JavaFXUtilities.runOnFxThread(() -> {
            // Update plug state
            if (plugState != null && plugToggleButton != null) {
                HotPlugState hotPlugState = state.getHotPlugState();
                switch (hotPlugState) {
                    case DISCONNECTED -> {
                        plugState.setText("PULLED");
                        plugToggleButton.setSelected(false);
                    }
                    case CONNECTED -> {
                        plugState.setText("PLUGGED");
                        plugToggleButton.setSelected(true);
                    }
                }
            }

            HotSwapAutoState hotSwapAutoState = state.getHotSwapAutoState();
            onTimeField.setDuration(hotSwapAutoState.getOnTime());
            offTimeField.setDuration(hotSwapAutoState.getOffTime());
            // Goes through the value factory, which fires the spinner's value listener when the
            // count differs.
            maxCyclesSpinner.getValueFactory().setValue(hotSwapAutoState.getCyclesToRun());

            CyclingState cyclingState = hotSwapAutoState.getCyclingState();
            switch (cyclingState) {
                case STOPPED -> {
                    cycleStateLabel.setText("STOPPED");
                    cycleToggleButton.setSelected(false);
                }
                case CYCLING -> {
                    cycleStateLabel.setText("CYCLING");
                    cycleToggleButton.setSelected(true);
                }
            }

            // Plain concatenation, so 1 shows as "1 Cycles" and 12 as "12 Cycles".
            cycleCount.setText(hotSwapAutoState.getCyclesComplete() + " Cycles");

            // Runs last so that enablement matches the cycling state just displayed.
            updateEnablement(state, breakerController.getBreakerSupport());
        });
    }

    /**
     * Re-enables the cycle toggle and the Manage button on every call. Only the editors follow the
     * cycling flag: with CYCLING, the on time, off time, cycle count and plug switch are disabled,
     * and with STOPPED they are enabled.
     */
    private void updateEnablement(BreakerState state, BreakerSupport breakerSupport) {
        // Active/inactive elements
        cycleToggleButton.setDisable(false);
        managePatternsButton.setDisable(false);

        HotSwapAutoState hotSwapAutoState = state.getHotSwapAutoState();
        CyclingState cyclingState = hotSwapAutoState.getCyclingState();
        boolean cycling = cyclingState == CyclingState.CYCLING;

        // Disable all editing elements if cycling is active
        if (plugToggleButton != null)
            plugToggleButton.setDisable(cycling);
        onTimeField.setDisable(cycling);
        offTimeField.setDisable(cycling);
        maxCyclesSpinner.setDisable(cycling);
    }

    /**
     * Returns the same GridPane on every call.
     */
    public Node getPane() {
        return pane;
    }
}
