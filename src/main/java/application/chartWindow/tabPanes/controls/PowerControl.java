/*
 * Builds a power toggle button beside a fixed-width state badge, mirrors the device's power state
 * into both, and turns user clicks into power requests on the controller. State arrives through
 * the listener registered on the controller and is applied on the JavaFX thread by onRefreshState;
 * requests leave through onToggle. The pauseUpdates flag links the two paths: it is raised
 * whenever the code itself changes the button's selection, so the selection listener does not send
 * that change back to the device. When the controller requires an output-mode check and reports
 * OUTPUT_DISABLED, a confirmation dialog asks for a linked channel name before the power event is
 * sent.
 */
package application.chartWindow.tabPanes.controls;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import chartUtils.QFontMetrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import device.controller.CommonController;
import device.model.CommonDeviceState;
import device.model.PowerState;
import device.virtualDevice.VConfiguredSupplyChannel;

import utils.javafx.QTooltip;

public class PowerControl {

    private final CommonController commonController;
    /**
     * Read again each time the mode dialog opens, so the offered choices reflect the current
     * channel links; only lists holding more than one channel contribute names.
     */
    private final Supplier<Map<String, List<VConfiguredSupplyChannel>>> linkedChannelSupplier;
    private final ToggleButton toggleButton;
    private final Label stateLabel;
    private final VBox stateContainer;
    /**
     * True only while code is changing the button's selection itself; onToggle returns early while
     * it is set, so such changes never produce a power event.
     */
    private boolean pauseUpdates = false;
    private final HBox node;

    public PowerControl(CommonController commonController, Supplier<Map<String, List<VConfiguredSupplyChannel>>> linkedChannelSupplier){
        this.commonController = commonController;
        this.linkedChannelSupplier = linkedChannelSupplier;

        // 5px spacing between the button and the badge; this box is the only node handed out by
        // getNode.
        node = new HBox(5d);

        // create the button, apply the image
        Image powerImage = new Image(this.getClass().getResource("/application/icons/ic_power_settings_new_black_18dp.png").toExternalForm(),19, 19, true, true);

        ImageView powerImageView = new ImageView(powerImage);
        toggleButton = new ToggleButton();
        toggleButton.setGraphic(powerImageView);

        //the tool-tip
        toggleButton.setTooltip(new QTooltip());

        // Equal min, pref and max values pin the button at 25x25 so layout cannot stretch it,
        // matching the badge's fixed height of 25.
        toggleButton.setMaxHeight(25);
        toggleButton.setMinHeight(25);
        toggleButton.setPrefHeight(25);
        toggleButton.setPrefWidth(25);
        toggleButton.setMinWidth(25);
        toggleButton.setMaxWidth(25);
        toggleButton.setPadding(Insets.EMPTY);

        stateLabel = new Label();
        stateLabel.setText(PowerState.OUTPUT_DISABLED.getUIString());
        stateLabel.setStyle("-fx-background-color: " + " transparent; -fx-text-fill: #E3E3E3; -fx-font-weight : bold;");

        // The badge width comes from the OUTPUT_DISABLED text measured in the label's font plus 12
        // for padding, and min and max are pinned to it; other state strings are not measured.
        double labelWidth = QFontMetrics.computeStringWidth(stateLabel.getFont(), PowerState.OUTPUT_DISABLED.getUIString());
        labelWidth += 12;
        stateContainer = new VBox(stateLabel);
        stateContainer.setMinHeight(25);
        stateContainer.setMinWidth(labelWidth);
        stateContainer.setMaxHeight(25);
        stateContainer.setMaxWidth(labelWidth);
        stateContainer.setAlignment(Pos.CENTER);
        stateContainer.setBackground(CommonStylingConstants.DISABLE_FILL);
        stateContainer.setBorder(new Border(new BorderStroke(Color.LIGHTGRAY, BorderStrokeStyle.SOLID, new CornerRadii(3), BorderStroke.THIN)));

        //toggle listener to request the power state change
        toggleButton.selectedProperty().addListener((observable, oldValue, newValue) -> onToggle());

        node.getChildren().addAll(toggleButton, stateContainer);

        //register the state change listener if supported
        if (commonController != null) {
            // Refresh once right after registering so the control shows the device's current state
            // without waiting for the first change. With a null controller neither step runs and
            // the initial styling stays.
            commonController.addStateListener(this::onRefreshState);
            onRefreshState(commonController.getCommonDeviceState());
        }
    }

    /**
     * Unchecks the button without sending a power event. It is used when the mode dialog is
     * cancelled or the mode cannot be applied, so the button does not stay checked after no
     * request was made.
     */
    private void clearSelection() {
        pauseUpdates = true;
        toggleButton.setSelected(false);
        pauseUpdates = false;
    }

    private void onRefreshState(CommonDeviceState commonDeviceState) {
        // Runs on the FX thread whichever thread the controller notifies from. pauseUpdates stays
        // raised for the whole block, so every setSelected below is ignored by onToggle.
        JavaFXUtilities.runOnFxThread(() -> {
            pauseUpdates = true;

            // Devices that do not need power control fall to the else branch, which shows the
            // OUTPUT_DISABLED text with the button disabled.
            if (commonController != null && commonController.isPowerControlRequired()) {

                // The switch has no default branch: a state not listed leaves the selection and
                // styling as they were, while the tooltip and label text below are still updated.
                PowerState state = commonDeviceState.getPowerState();
                switch(state) {
                    // OUTPUT_ON is the only case that checks the button, uses the darker text
                    // colour and the ON fill.
                    case OUTPUT_ON -> {
                        toggleButton.setSelected(true);
                        stateLabel.setStyle("-fx-background-color: " + "transparent; -fx-text-fill: #808080; -fx-font-weight : bold;");
                        toggleButton.setDisable(false);
                        stateContainer.setBackground(CommonStylingConstants.ON_FILL);
                    }
                    // UNKNOWN disables the button, so no change can be requested until a known
                    // state arrives.
                    case UNKNOWN -> {
                        toggleButton.setSelected(false);
                        stateLabel.setStyle("-fx-background-color: " + " transparent; -fx-text-fill: #E3E3E3; -fx-font-weight : bold;");
                        toggleButton.setDisable(true);
                        stateContainer.setBackground(CommonStylingConstants.DISABLE_FILL);
                    }
                    case OUTPUT_OFF -> {
                        toggleButton.setSelected(false);
                        stateLabel.setStyle("-fx-background-color: " + " transparent; -fx-text-fill: #E3E3E3; -fx-font-weight : bold;");
                        toggleButton.setDisable(false);
                        stateContainer.setBackground(CommonStylingConstants.OFF_FILL);
                    }
                    // The button stays enabled for OUTPUT_DISABLED because a click in this state
                    // is what opens the output-mode dialog in onToggle.
                    case OUTPUT_DISABLED -> {
                        toggleButton.setSelected(false);
                        stateLabel.setStyle("-fx-background-color: " + " transparent; -fx-text-fill: #E3E3E3; -fx-font-weight : bold;");
                        toggleButton.setDisable(false);
                        stateContainer.setBackground(CommonStylingConstants.DISABLE_FILL);
                    }
                }
                toggleButton.getTooltip().setText(state.getTooltipString());

                stateLabel.setText(state.getUIString());
            }
            else {
                //disable control - device does not support
                toggleButton.setDisable(true);
                stateContainer.setBackground(CommonStylingConstants.DISABLE_FILL);
                stateLabel.setStyle("-fx-background-color: " + " transparent; -fx-text-fill: #E3E3E3; -fx-font-weight : bold;");
                stateLabel.setText(PowerState.OUTPUT_DISABLED.getUIString());
                toggleButton.getTooltip().setText(PowerState.OUTPUT_DISABLED.getTooltipString());
            }

            pauseUpdates = false;
        });
    }

    /**
     * Maps the new selection to the requested state. Example: clicking an unchecked button makes
     * isSelected true, which requests OUTPUT_ON; clicking a checked one requests OUTPUT_OFF.
     */
    private void onToggle() {
        if (pauseUpdates){
            return;
        }

        boolean on = toggleButton.isSelected();
        PowerState desiredState = on ? PowerState.OUTPUT_ON : PowerState.OUTPUT_OFF;

        // The dialog is used only when both conditions hold, judged by the state the controller
        // reports at click time; every other click sends the request directly.
        if (commonController.isOutputModeCheckRequired() && commonController.getCommonDeviceState().getPowerState() == PowerState.OUTPUT_DISABLED) {
            //special-case - prompt mode selection
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Output Mode Select");
            alert.setHeaderText("Warning: Unable to identify voltage mode");

            String userMessage = "No output device connected, or the attached device does not support intelligent features.\r\r" +
                    "Please select the desired output mode and press the ON button again to power up the device.\r";

            alert.setContentText(userMessage);

            // Collects selectable names from every linked group of two or more channels, flattened
            // in map order. Example: {A:[ch1, ch2], B:[ch3]} gives [ch1, ch2], because B's single
            // channel is dropped. With no such groups only Cancel is offered.
            List<String> linkedChannels = linkedChannelSupplier.get().values().stream()
                    .map(channelList -> {
                        if (channelList.size() > 1) {
                            return channelList.stream().map(VConfiguredSupplyChannel::getName).toList();
                        } else {
                            return Collections.<String>emptyList();
                        }
                    })
                    .flatMap(Collection::stream)
                    .toList();

            // Each name becomes a button whose text is later passed to applyOutputMode. Cancel is
            // appended last with CANCEL_CLOSE data, which is how the result handler tells it
            // apart.
            List<ButtonType> buttonTypes = new ArrayList<>();
            linkedChannels.stream().map(ButtonType::new).forEach(buttonTypes::add);
            buttonTypes.add(new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE));
            alert.getButtonTypes().setAll(buttonTypes);
            // showAndWait blocks until the dialog closes. The power event is sent only if a
            // channel button was chosen and applyOutputMode returned true. Cancel, a failed apply,
            // or closing with no result all uncheck the button.
            alert.showAndWait().ifPresentOrElse(buttonType -> {
                if (buttonType.getButtonData() != ButtonBar.ButtonData.CANCEL_CLOSE) {
                    String parameterValue = buttonType.getText();
                    boolean success = commonController.applyOutputMode(parameterValue);
                    if (success) {
                        //apply the desired state on success
                        commonController.runPowerEvent(desiredState);
                    } else {
                        clearSelection();
                    }
                } else {
                    clearSelection();
                }
            }, this::clearSelection);

        }
        else {
            //default case - send power on the state requested
            commonController.runPowerEvent(desiredState);
        }
    }

    public Node getNode() {return node;}
}
