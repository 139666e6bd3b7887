/*
 * Builds a JavaFX grid that shows and edits a breaker device's trigger settings through a
 * BreakerController. The constructor creates five choice boxes and a trigger-state indicator and
 * gives them default values. It then wires each choice box so that a new value is sent to the
 * controller. It also registers a controller state listener that copies the device's triggering
 * state back into the controls on the FX thread. updateEnablement greys out controls depending on
 * whether the device supports triggering and whether the trigger-in action is OFF, and getPane
 * hands the finished grid to the caller.
 */
package breaker.view.triggering;

import breaker.controller.BreakerController;
import breaker.model.state.TriggerDeviceState;
import breaker.model.state.TriggerInAction;
import breaker.model.state.TriggerInGlitchMode;
import breaker.model.state.TriggerInSource;
import breaker.model.state.TriggerInType;
import breaker.model.state.TriggerOutAction;
import breaker.model.state.TriggeringState;
import breaker.view.ColorAndTextStateIndicator;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;

import utils.javafx.QTooltip;

public class TriggeringPanel
{

	private final GridPane pane;
	private final ChoiceBox<TriggerInAction> inActionChoiceBox;
	private final ChoiceBox<TriggerInType> inTypeChoiceBox;
	private final ChoiceBox<TriggerInSource> inSourceChoiceBox;
	private final ChoiceBox<TriggerInGlitchMode> glitchModeChoiceBox;
	private final ChoiceBox<TriggerOutAction> outChoiceBox;
	private final BreakerController breakerController;
	private final ColorAndTextStateIndicator triggerDeviceStateIndicator;

	public TriggeringPanel(BreakerController breakerController)
	{

		this.breakerController = breakerController;

		// Read once here only to pick the indicator's first state; the state listener and
		// updateEnablement query support again each time they run.
		boolean supportsTriggering = breakerController.getBreakerSupport().getFeatures().supportsTriggering();

		pane = new GridPane();
		pane.setHgap(10);
		pane.setVgap(10);

		// The two columns split the width 40/60 between the label column and the control column.
		ColumnConstraints column1 = new ColumnConstraints();
		column1.setPercentWidth(40);
		pane.getColumnConstraints().add(column1);

		ColumnConstraints column2 = new ColumnConstraints();
		column2.setPercentWidth(60);
		pane.getColumnConstraints().add(column2);

		// Incremented by every addRow below, so after the last row it equals the number of rows
		// (6) and drives the row-constraint loop.
		int row = 0;

		inActionChoiceBox = new ChoiceBox<>();
		inActionChoiceBox.getItems().addAll(TriggerInAction.values());
		// These defaults are set before the value listeners exist, so they are not sent to the
		// controller.
		inActionChoiceBox.setValue(TriggerInAction.OFF);
		inActionChoiceBox.setTooltip(new QTooltip("Selects the action to occur on trigger IN"));

		Label triggerInActionTitle = new Label("Trigger In Action");
		triggerInActionTitle.setWrapText(true);
		pane.addRow(row++,triggerInActionTitle, inActionChoiceBox);

		inTypeChoiceBox = new ChoiceBox<>();
		inTypeChoiceBox.getItems().addAll(TriggerInType.values());
		inTypeChoiceBox.setValue(TriggerInType.EDGE);
		inTypeChoiceBox.setTooltip(new QTooltip("Selects the signal type used for trigger IN"));

		Label triggerInTypeTitle = new Label("Trigger In Type");
		triggerInTypeTitle.setWrapText(true);
		pane.addRow(row++,triggerInTypeTitle, inTypeChoiceBox);

		inSourceChoiceBox = new ChoiceBox<>();
		// The trigger-in sources offered come from the breaker support object rather than from
		// every enum value, so the list can differ per device.
		inSourceChoiceBox.getItems().addAll(breakerController.getBreakerSupport().getTriggerInSources());
		inSourceChoiceBox.setValue(TriggerInSource.EXTERNAL);
		inSourceChoiceBox.setTooltip(new QTooltip("Selects the signal source used for trigger IN"));

		Label triggerInSourceTitle = new Label("Trigger In Source");
		triggerInSourceTitle.setWrapText(true);
		pane.addRow(row++,triggerInSourceTitle, inSourceChoiceBox);

		glitchModeChoiceBox = new ChoiceBox<>();
		glitchModeChoiceBox.getItems().addAll(TriggerInGlitchMode.values());
		glitchModeChoiceBox.setValue(TriggerInGlitchMode.ONCE);
		glitchModeChoiceBox.setTooltip(new QTooltip("Selects the glitch type to run on trigger IN"));

		Label glitchModeTitle = new Label("Glitch Mode");
		glitchModeTitle.setWrapText(true);
		pane.addRow(row++,glitchModeTitle, glitchModeChoiceBox);

		outChoiceBox = new ChoiceBox<>();
		// Trigger-out actions are also taken from the breaker support object, not from the full
		// enum.
		outChoiceBox.getItems().addAll(breakerController.getBreakerSupport().getTriggerOutActions());
		outChoiceBox.setValue(TriggerOutAction.OFF);
		outChoiceBox.setTooltip(new QTooltip("Selects the action that will cause a trigger OUT"));

		Label triggerOutTitle = new Label("Trigger Out");
		triggerOutTitle.setWrapText(true);
		pane.addRow(row++,triggerOutTitle, outChoiceBox);

		// When the device does not support triggering, the controller's triggering state is not
		// read and the indicator starts at NOT_TRIGGERED.
		TriggerDeviceState initialDeviceState =
				supportsTriggering ?
						breakerController.getBreakerState().getTriggeringState().getTriggerDeviceState()
						: TriggerDeviceState.NOT_TRIGGERED;
		triggerDeviceStateIndicator = new ColorAndTextStateIndicator(initialDeviceState);

		Label stateTitle = new Label("State");
		stateTitle.setWrapText(true);

		Node indicatorPane = triggerDeviceStateIndicator.getPane();
		QTooltip.install(indicatorPane, new QTooltip("Indicates whether trigger in has occurred"));

		pane.addRow(row++,stateTitle, indicatorPane);

		// With six rows, this adds six constraints; a height of -1 is Region.USE_COMPUTED_SIZE, so
		// each row is sized by its content.
		for ( int i = 0 ; i < row ; i++ ) {
			RowConstraints rowConstraints = new RowConstraints(-1);
			pane.getRowConstraints().add(rowConstraints);
		}

		// Listeners are attached only after all defaults are set, so only later changes, from the
		// user or the state listener, reach the controller.
		inActionChoiceBox.valueProperty().addListener((observable, oldValue, newValue) -> breakerController.setTriggerInAction(newValue));
		inTypeChoiceBox.valueProperty().addListener((observable, oldValue, newValue) -> breakerController.setTriggerInType(newValue));
		inSourceChoiceBox.valueProperty().addListener((observable, oldValue, newValue) -> breakerController.setTriggerInSource(newValue));
		outChoiceBox.valueProperty().addListener((observable, oldValue, newValue) -> breakerController.setTriggerOut(newValue));
		glitchModeChoiceBox.valueProperty().addListener((observable, oldValue, newValue) -> breakerController.setTriggerGlitchMode(newValue));

		// JavaFX controls must only be changed on the FX application thread, so every update is
		// deferred through runOnFxThread. Setting a choice box to a value different from its
		// current one fires the listeners above, so such changes are also sent back to the
		// controller.
		breakerController.addStateListener(state ->{
			JavaFXUtilities.runOnFxThread(() -> {
				// When triggering is unsupported, incoming states are ignored and the controls
				// keep the disabled state set at construction.
				if ( breakerController.getBreakerSupport().getFeatures().supportsTriggering() ) {
					TriggeringState triggeringState = state.getTriggeringState();
					inActionChoiceBox.setValue(triggeringState.getTriggerInAction());
					inTypeChoiceBox.setValue(triggeringState.getTriggerInType());
					inSourceChoiceBox.setValue(triggeringState.getTriggerInSource());
					outChoiceBox.setValue(triggeringState.getTriggerOut());
					glitchModeChoiceBox.setValue(triggeringState.getTriggerGlitchMode());
					triggerDeviceStateIndicator.notifyUpdate(triggeringState.getTriggerDeviceState());
					// Re-evaluated on every state update because the trigger-in action may have
					// changed to or from OFF.
					updateEnablement(triggeringState);
				}
			});
		});

		// Sets the initial enablement. When triggering is unsupported, the triggering state passed
		// in is not examined.
		updateEnablement(breakerController.getBreakerState().getTriggeringState());
	}

	/**
	 * Disables the trigger-in type and glitch mode boxes while the trigger-in action is OFF, and
	 * enables them otherwise; source and trigger-out stay enabled. If the device lacks triggering
	 * support, all five choice boxes are disabled, and nothing in this class enables them again.
	 */
	private void updateEnablement(TriggeringState triggeringState)
	{
		if ( breakerController.getBreakerSupport().getFeatures().supportsTriggering() ) {
			if ( triggeringState.getTriggerInAction().equals(TriggerInAction.OFF) ) {
				inTypeChoiceBox.setDisable(true);
				glitchModeChoiceBox.setDisable(true);
			} else {
				inTypeChoiceBox.setDisable(false);
				glitchModeChoiceBox.setDisable(false);
			}
		} else {
			inActionChoiceBox.setDisable(true);
			inTypeChoiceBox.setDisable(true);
			inSourceChoiceBox.setDisable(true);
			glitchModeChoiceBox.setDisable(true);
			outChoiceBox.setDisable(true);
		}
	}

	public Node getPane()
	{
		return pane;
	}
}
