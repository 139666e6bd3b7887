/*
 * Builds the record/stop control: a toggle button beside a StreamStateLabel, both driven by the
 * same stream control state property. A click forwards the button's new selection to
 * onToggleRecording. The state then comes back through the property listener, which resets the
 * button's selection, caption, icon, tooltip and enabled flag from that state. The button
 * therefore mirrors the state rather than its own click.
 */
package application.chartWindow.tabPanes.controls;

import application.StreamControlProperties;
import application.StreamControlState;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import javafx.scene.Node;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class StreamToggleButton {
    
    private final HBox recordHBox;
    private final Image arrowImage;
    private final Image stopImage;
    private final ToggleButton toggleButton;
    private final StreamControlProperties streamControlProperties;

    public StreamToggleButton(StreamControlProperties streamControlProperties) {
        this.streamControlProperties = streamControlProperties;
        toggleButton = new ToggleButton();
        StreamStateLabel streamStateLabel = 
                new StreamStateLabel(
                        this.streamControlProperties.streamControlStateProperty());
        // The height is pinned at 25 to line up with the 25-pixel state label box. The width may
        // shrink to 25 but grows no wider than 95.
        toggleButton.setMinHeight(25);
        toggleButton.setMaxHeight(25);
        toggleButton.setPrefHeight(25);
        toggleButton.setMinWidth(25);
        toggleButton.setPrefWidth(95);
        toggleButton.setMaxWidth(95);
        // Both icons are loaded once from the classpath at 19 by 19, with aspect ratio kept and
        // smoothing on, and every state change reuses them.
        arrowImage = 
                new Image(
                        getClass().getResource("/application/icons/ic_play_arrow_black_18dp.png").
                        toExternalForm(), 
                        19, 19, true, true);
        stopImage = 
                new Image(
                        getClass().getResource("/application/icons/ic_stop_black_18dp.png").
                        toExternalForm(), 
                        19, 19, true, true);
        recordHBox = new HBox();
        recordHBox.setSpacing(5);
        recordHBox.getChildren().addAll(toggleButton, streamStateLabel.getNode());
        streamControlProperties
                .streamControlStateProperty()
                .addListener(
                        (observable, oldValue, newValue) -> 
                                        JavaFXUtilities.runOnFxThread(this::onStreamStateChange));
        // The click only reports the new selection; the visible state changes when the property
        // updates.
        toggleButton.setOnAction(
                event -> 
                        streamControlProperties
                                .onToggleRecording(true, toggleButton.isSelected()));
        // This first call runs on the constructing thread to set the initial look; later calls go
        // through runOnFxThread.
        onStreamStateChange();
    }
    
    public Node getNode() {
        return recordHBox;
    }

    /**
     * A value set here lasts only until the next state change, which sets disable from
     * isDisableControls.
     */
    public void setDisable(boolean disable) {
        toggleButton.setDisable(disable);
    }
    
    private void onStreamStateChange() {
        StreamControlState controlState = streamControlProperties.getStreamControlState();
        toggleButton.setSelected(controlState.isToggleButtonSelected());
        Image image;
        // STARTING and RECORDING show the stop icon; every other state shows the play arrow.
        switch (controlState) {
        case STARTING, RECORDING:
            image = stopImage;
            break;
        default:
            image = arrowImage;
            break;
        }
        ImageView iView = new ImageView(image);
        iView.setFitHeight(19);
        iView.setFitWidth(19);
        toggleButton.setText(controlState.getCaption());
        toggleButton.setGraphic(iView);
        toggleButton.setTooltip(new Tooltip(controlState.getTooltipText()));
        toggleButton.setDisable(controlState.isDisableControls());
    }

}
