/*
 * Builds a horizontal bar holding a "Full" button and an "Auto Scroll" toggle, and forwards their
 * events to callbacks registered afterwards. The constructor wires both controls to callback
 * fields that are read when each event fires, so the setters can be called in any order.
 * setLiveSource shows and enables the toggle only for a live source. setAutoScrollEnabled changes
 * the toggle through the same property the listener watches, so it can also invoke the toggle
 * callback.
 */
package timeline;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.text.TextAlignment;

public class TimelineControls {
    private static final int DEFAULT_BUTTON_HEIGHT = 24;

    private final HBox content;

    private final ToggleButton toggleLiveScroll;

    /**
     * Both start null; the handlers check for null, so clicks or toggles before registration do
     * nothing.
     */
    private Consumer<Boolean> onAutoScrollToggle = null;
    private Runnable onFullButtonClicked = null;

    public TimelineControls() {
        content = new HBox(5);
        content.setAlignment(Pos.CENTER_LEFT);
        content.setFillHeight(true);

        // Full button
        final Button fullScaleButton = new Button("Full");
        fullScaleButton.setTooltip(new Tooltip("Revert the main chart to full height and last selected width"));
        fullScaleButton.setMinWidth(Control.USE_COMPUTED_SIZE);
        fullScaleButton.setPrefWidth(Control.USE_COMPUTED_SIZE);
        fullScaleButton.setTextAlignment(TextAlignment.CENTER);
        fullScaleButton.setMaxHeight(DEFAULT_BUTTON_HEIGHT);
        fullScaleButton.setMinHeight(DEFAULT_BUTTON_HEIGHT);
        fullScaleButton.setPrefHeight(DEFAULT_BUTTON_HEIGHT);
        fullScaleButton.setPadding(new Insets(0, 5, 0, 5));
        content.getChildren().add(fullScaleButton);

        toggleLiveScroll = new ToggleButton("Auto Scroll");
        toggleLiveScroll.setTooltip(new Tooltip("Toggle automatic scroll of the main chart to show the latest data"));
        toggleLiveScroll.setMaxHeight(DEFAULT_BUTTON_HEIGHT);
        toggleLiveScroll.setMinHeight(DEFAULT_BUTTON_HEIGHT);
        toggleLiveScroll.setPrefHeight(DEFAULT_BUTTON_HEIGHT);
        toggleLiveScroll.setMinWidth(Control.USE_COMPUTED_SIZE);
        toggleLiveScroll.setPrefWidth(Control.USE_COMPUTED_SIZE);
        toggleLiveScroll.setTextAlignment(TextAlignment.CENTER);
        toggleLiveScroll.setPadding(new Insets(0, 5, 0, 5));
        // The toggle starts unselected and disabled, and stays disabled until setLiveSource(true)
        // is called.
        toggleLiveScroll.setSelected(false);
        toggleLiveScroll.setDisable(true);
        content.getChildren().add(toggleLiveScroll);

        fullScaleButton.setOnAction(event -> {
            if (onFullButtonClicked != null) {
                onFullButtonClicked.run();
            }
        });

        // Listens to the selected property rather than the button action, so programmatic changes
        // reach the callback too; JavaFX runs the listener only when the value actually changes.
        toggleLiveScroll.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (onAutoScrollToggle != null) {
                onAutoScrollToggle.accept(newValue);
            }
        });
    }

    /**
     * This gets called after toggleLiveScroll is selected or deselected.
     */
    public void setOnAutoScrollToggle(final Consumer<Boolean> onAutoScrollToggle) {
        this.onAutoScrollToggle = onAutoScrollToggle;
    }

    /**
     * This gets called after full button is clicked.
     */
    public void setOnFullButtonClicked(final Runnable newZoomModeCallback) {
        onFullButtonClicked = newZoomModeCallback;
    }

    public void setLiveSource(final boolean liveSource) {
        toggleLiveScroll.setDisable(!liveSource);
        if (liveSource) {
            // The contains check stops repeated setLiveSource(true) calls from adding the toggle
            // twice, which JavaFX rejects as a duplicate child; a re-added toggle goes after the
            // Full button.
            if (!content.getChildren().contains(toggleLiveScroll)) {
                content.getChildren().add(toggleLiveScroll);
            }
        } else {
            // Removing an absent node does nothing; the removed toggle keeps its selection state.
            content.getChildren().remove(toggleLiveScroll);
        }
    }

    /**
     * Sets the selection state of the live scroll button.
     */
    public void setAutoScrollEnabled(final boolean autoScrollEnabled) {
        // Passing a different value than the current one also calls the auto-scroll callback
        // through the listener.
        toggleLiveScroll.setSelected(autoScrollEnabled);
    }

    public HBox getContent() {
        return content;
    }
}
