/*
 * Builds a three-column GridPane of glitch controls and keeps it in two-way sync with a
 * BreakerController. User edits go out through controller setters, listeners and event calls.
 * Controller state comes back through refreshFromState, which rewrites each control's value and
 * enables or disables the editors depending on whether a glitch cycle is running. The constructor
 * must create all controls in initializeControls before it registers the state listener and runs
 * the first refresh, because refreshFromState dereferences every control field. When the hardware
 * reports no glitch support, the PRBS list stays empty and the refresh disables the controls
 * instead of loading values.
 */
package breaker.view.glitching;

import breaker.controller.BreakerController;
import breaker.model.state.BreakerState;
import breaker.model.state.CyclingState;
import breaker.model.state.GlitchCycleMode;
import breaker.model.state.GlitchState;
import breaker.model.support.BreakerSupport;
import breaker.view.SimpleToggleSwitch;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.Arrays;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

import utils.javafx.DurationTextField;

/**
 * Panel to control module glitching.
 * 
 * <p>Provides UI controls for:</p>
 * <ul>
 *   <li>Configuring glitch length and cycle timing.</li>
 *   <li>Selecting cycle mode and PRBS ratios.</li>
 *   <li>Running single-shot or continuous glitch cycles.</li>
 * </ul>
 */
public class GlitchingPanel {
    /**
     * Kept so refreshFromState can re-read feature support and the cycle toggle listener can
     * compare against the current cycling state.
     */
    private final BreakerController breakerController;
    /**
     * Root layout returned by getPane. Column 0 is fixed at 40 percent of the width, column 1
     * stays compact and column 2 takes any spare width, so controls spanning columns 1 and 2
     * stretch.
     */
    private final GridPane pane;
    private DurationTextField glitchLengthField;
    private DurationTextField cycleLengthField;
    private ChoiceBox<String> prbsRatioChoiceBox;
    private ChoiceBox<String> cycleModeChoiceBox;
    private SimpleToggleSwitch cycleToggleButton;
    /**
     * Shows STOPPED or CYCLING beside the cycle toggle. It is created with no text, and only the
     * supported branch of refreshFromState writes it, so it stays blank when glitching is
     * unsupported.
     */
    private Label cycleState;
    private Button glitchOnceButton;

    /**
     * Create the glitching panel.
     * @param breakerController The breaker controller.
     */
    public GlitchingPanel(BreakerController breakerController) {
        this.breakerController = breakerController;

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

        // Must come before the listener registration and the first refresh, which both touch the
        // control fields.
        initializeControls(breakerController);

        // Update state
        breakerController.addStateListener(this::refreshFromState);
        // Initial sync so the controls show the current state without waiting for the first change
        // notification.
        refreshFromState(breakerController.getBreakerState());
    }

    /**
     * Initialize the controls.
     * @param breakerController The breaker controller.
     */
    private void initializeControls(BreakerController breakerController) {
        BreakerSupport breakerSupport = breakerController.getBreakerSupport();

        // Read once here to decide whether the PRBS list is loaded; refreshFromState checks
        // support again on every update.
        boolean supported = breakerSupport.getFeatures().supportsGlitch();
        int row = 0;

        // Glitch length
        glitchLengthField = new DurationTextField(
                breakerController::setGlitchLength,
                false,
                false);
        // Edits are pushed to the controller through the setGlitchLength method reference; the
        // field's displayed value is replaced from state in refreshFromState.
        glitchLengthField.setTooltip("Set the length of each glitch");
        Label glitchLengthTitle = new Label("Glitch Length");
        glitchLengthTitle.setWrapText(true);
        pane.add(glitchLengthTitle,0, row);
        pane.add(glitchLengthField.getNode(), 1, row, 2, 1);
        row++;

        // Cycle length
        cycleLengthField = new DurationTextField(
                breakerController::setGlitchCycleLength,
                false,
                false);
        cycleLengthField.setTooltip("Set the period between glitches when cycling in fixed mode");
        Label cycleLengthTitle = new Label("Cycle Length");
        cycleLengthTitle.setWrapText(true);
        pane.add(cycleLengthTitle,0, row);
        pane.add(cycleLengthField.getNode(), 1, row, 2, 1);
        row++;

        // PRBS Ratio
        prbsRatioChoiceBox = new ChoiceBox<>();
        // Each link of the chain is null-checked, so a device without a glitch engine, PRBS block
        // or setting list leaves the choice box empty instead of failing during construction.
        if (supported
                && breakerSupport.getGlitchEngine() != null
                && breakerSupport.getGlitchEngine().getGlitchPrbs() != null
                && breakerSupport.getGlitchEngine().getGlitchPrbs().getSettingList() != null) {
            breakerSupport.getGlitchEngine().getGlitchPrbs().getSettingList().forEach(s -> prbsRatioChoiceBox.getItems().add(s));
        }
        // With no items, no value is set and the selection stays null.
        if (!prbsRatioChoiceBox.getItems().isEmpty()) {
            // Default to the first value
            prbsRatioChoiceBox.setValue(prbsRatioChoiceBox.getItems().getFirst());
        }
        prbsRatioChoiceBox.setTooltip(new Tooltip("Sets the ratio to use when cycling in PRBS mode"));
        Label prbsRatioTitle = new Label("PRBS Ratio");
        prbsRatioTitle.setWrapText(true);
        pane.add(prbsRatioTitle,0, row);
        pane.add(prbsRatioChoiceBox, 1, row, 2, 1);
        // Attached after the default is chosen, so selecting the first item at startup is not sent
        // to setGlitchPRBSRatio. A ChangeListener fires only when the value differs, so setting
        // the same ratio again sends nothing, while a different ratio set by refreshFromState does
        // reach the controller.
        prbsRatioChoiceBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            breakerController.setGlitchPRBSRatio(newValue);
        });
        row++;

        // cycle mode (repeat fixed v repeat PRBS)
        cycleModeChoiceBox = new ChoiceBox<>();
        // Items are the display names of every GlitchCycleMode in declaration order. The listener
        // below maps the chosen string back with fromDisplayName, so each display name has to
        // identify one mode.
        cycleModeChoiceBox.getItems().addAll(
                Arrays.stream(GlitchCycleMode.values())
                .map(GlitchCycleMode::getDisplayName)
                .toList());
        // The FIXED default is set before the listener exists, so it is not sent to the
        // controller.
        cycleModeChoiceBox.setValue(GlitchCycleMode.FIXED.getDisplayName());
        cycleModeChoiceBox.setTooltip(new Tooltip("Sets whether repeated sequence will use a fixed period or PRBS for the delay between glitches"));
        Label cycleModeTitle = new Label("Cycle Mode");
        cycleModeTitle.setWrapText(true);
        pane.add(cycleModeTitle,0, row);
        pane.add(cycleModeChoiceBox, 1, row, 2, 1);
        cycleModeChoiceBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            breakerController.setGlitchCycleMode(GlitchCycleMode.fromDisplayName(newValue));
        });
        row++;

        cycleToggleButton = new SimpleToggleSwitch();
        // refreshFromState also changes this switch, which fires this listener. Comparing with the
        // controller's current cycling state stops those echoes from calling runGlitchCycleEvent
        // again. For example, when the state reports CYCLING, the refresh selects the switch,
        // desiredState becomes CYCLING, it matches, and no event is sent.
        cycleToggleButton.selectedProperty().addListener((observable, oldValue, newValue) -> {
            CyclingState desiredState = newValue ? CyclingState.CYCLING : CyclingState.STOPPED;
            if (breakerController.getBreakerState().getGlitchState().getCyclingState() != desiredState) {
                breakerController.runGlitchCycleEvent(desiredState);
            }
        });

        Node cycleToggleButtonNode = cycleToggleButton.getNode();
        Tooltip.install(cycleToggleButtonNode, new Tooltip("Starts a repeating sequence of glitches"));
        cycleState = new Label();
        cycleState.setStyle("-fx-font-weight : bold;");
        Label cycleTitle = new Label("Cycle");
        cycleTitle.setWrapText(true);
        pane.add(cycleTitle,0, row);
        pane.add(cycleToggleButtonNode, 1, row);
        pane.add(cycleState, 2, row);
        row++;

        glitchOnceButton = new Button("Glitch");
        // Triggers one glitch per click. refreshFromState disables the button while cycling or
        // when glitching is unsupported.
        glitchOnceButton.setOnAction((event) -> {
            breakerController.glitchOnce();
        });
        glitchOnceButton.setTooltip(new Tooltip("Runs a single glitch sequence"));
        Label glitchOnceTitle = new Label("Glitch Once");
        glitchOnceTitle.setWrapText(true);
        pane.add(glitchOnceTitle,0, row);
        pane.add(glitchOnceButton, 1, row, 2, 1);
        row++;

        // The loop runs once per used row, six here, because row was incremented after each one.
        // -1 is Region.USE_COMPUTED_SIZE, so each row's min, pref and max height follow its
        // content.
        for (int i = 0; i < row; i++) {
            // A row constraint seems to be required in order to get the panel to keep its child elements
            // at the top rather than vertically distributing them
            RowConstraints rowConstraints = new RowConstraints(-1);
            pane.getRowConstraints().add(rowConstraints);
        }
    }

    /**
     * Synchronize the UI from breaker state.
     * @param breakerState The breaker state.
     */
    public void refreshFromState(BreakerState breakerState) {
        // All control writes are wrapped in runOnFxThread because JavaFX controls may only be
        // modified on the FX application thread.
        JavaFXUtilities.runOnFxThread(() -> {
            // Support comes from the controller's BreakerSupport, not from the passed state.
            if (breakerController.getBreakerSupport().getFeatures().supportsGlitch()) {
                GlitchState glitchState = breakerState.getGlitchState();
                glitchLengthField.setDuration(glitchState.getGlitchLength());
                cycleLengthField.setDuration(glitchState.getGlitchCycleLength());
                // If these values differ from the current selections, the choice box listeners
                // fire and pass them back to the controller's setters.
                prbsRatioChoiceBox.setValue(glitchState.getPrbsRatio());
                cycleModeChoiceBox.setValue(glitchState.getCycleMode().getDisplayName());

                switch (glitchState.getCyclingState()) {
                    case STOPPED -> {
                        // This fires the toggle listener, which sees that the state already
                        // matches and sends no event.
                        cycleToggleButton.setSelected(false);
                        cycleState.setText("STOPPED");

                        // Enable editing when not cycling
                        glitchLengthField.setDisable(false);
                        cycleLengthField.setDisable(false);
                        prbsRatioChoiceBox.setDisable(false);
                        cycleModeChoiceBox.setDisable(false);
                        glitchOnceButton.setDisable(false);
                    }
                    case CYCLING -> {
                        cycleToggleButton.setSelected(true);
                        cycleState.setText("CYCLING");

                        // Disable editing while cycling
                        glitchLengthField.setDisable(true);
                        cycleLengthField.setDisable(true);
                        prbsRatioChoiceBox.setDisable(true);
                        cycleModeChoiceBox.setDisable(true);
                        glitchOnceButton.setDisable(true);
                    }
                }
            } else {
                // Unsupported; disable all the controls
                glitchOnceButton.setDisable(true);
                cycleToggleButton.setDisable(true);
                glitchLengthField.setDisable(true);
                cycleLengthField.setDisable(true);
                prbsRatioChoiceBox.setDisable(true);
                cycleModeChoiceBox.setDisable(true);
                glitchOnceButton.setDisable(true);
            }
        });
    }

    /**
     * Get the panel root node.
     * @return The root node.
     */
    public Node getPane() {
        return pane;
    }
}
