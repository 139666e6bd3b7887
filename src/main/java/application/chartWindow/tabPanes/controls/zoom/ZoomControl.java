/*
 * Provides a horizontal-zoom selector: an editable combo box of preset durations placed inside a
 * pane loaded from FXML. Typed text is parsed by DurationUtils.fromText, and text that does not
 * parse gets a validation-error style and is never applied. A valid committed value is passed to
 * the consumer on a later FX pulse. refreshCurrentValue shows the duration from the supplier
 * without sending it back to the consumer.
 */
package application.chartWindow.tabPanes.controls.zoom;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

import location.WindowLocation;

import properties.ConfigManager;

import utils.DurationUtils;
import utils.javafx.QTooltip;

public class ZoomControl {

    private static final List<String> FIXED_VALUES = Arrays.asList("50mS", "100mS", "200mS", "500mS", "1S", "2S", "5S");
    private static final String VALIDATION_ERROR_INPUT_STYLE = "validationErrorInput";
    private static final Logger LOGGER = Logger.getLogger(ZoomControl.class.getName());

    private final ComboBox<String> valueChoice;
    private final AnchorPane pane;

    private final Supplier<Duration> currentDurationSupplier;
    private final Consumer<Duration> selectedDurationConsumer;

    /**
     * True only while refreshCurrentValue sets the value, so the value listener skips doApply and
     * the displayed duration is not re-applied as a new zoom.
     */
    private boolean blockValuePropagation = false;

    public ZoomControl(final Supplier<Duration> currentDurationSupplier, final Consumer<Duration> selectedDurationConsumer) {
        this.currentDurationSupplier = currentDurationSupplier;
        this.selectedDurationConsumer = selectedDurationConsumer;

        final URL url = ZoomControlLayout.class.getResource("/application/chartWindow/tabPanes/controls/zoom/ZoomControlLayout.fxml");
        final FXMLLoader fxmlLoader = new FXMLLoader();

        // Sets the loader's default class loader only when none is set, so FXML classes resolve
        // through this class's loader.
        if( FXMLLoader.getDefaultClassLoader() == null )
            FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());

        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        final ZoomControlLayout layout;

        try {
            // pane is final, so it must be assigned here or the constructor must throw; an
            // IOException is logged and rethrown as IllegalStateException.
            pane = fxmlLoader.load(url.openStream());
            layout = fxmlLoader.getController();
        } catch( final IOException exc ) {
            LOGGER.severe("Failed to get layout for ZoomControl");
            throw new IllegalStateException("Failed to get layout for ZoomControl");
        }


        valueChoice = new ComboBox<>();
        valueChoice.getItems().addAll(FIXED_VALUES);
        valueChoice.setEditable(true);

        final TextField valueChoiceEditor = valueChoice.getEditor();
        ConfigManager.getInstance().getAppConfigManager().getKeyEventUtils().consumeKeyEvents(valueChoiceEditor);

        // Runs on every keystroke but only updates the style; the value property, and so doApply,
        // changes only when the editable combo box commits the edit.
        valueChoiceEditor.textProperty().addListener((observable, oldValue, newValue) -> {
            final ObservableList<String> styleClass = valueChoice.getStyleClass();
            final Duration duration = DurationUtils.fromText(newValue);
            if( duration != null ) {
                styleClass.remove(VALIDATION_ERROR_INPUT_STYLE);
            } else if( !styleClass.contains(VALIDATION_ERROR_INPUT_STYLE) ) {
                styleClass.add(VALIDATION_ERROR_INPUT_STYLE);
            }
        });
        // Set before the value listener is attached, so the initial 200mS is not sent to the
        // consumer during construction.
        valueChoice.setValue("200mS");
        valueChoice.valueProperty().addListener((observable, oldValue, newValue) -> {
            if( !blockValuePropagation )
                doApply();
        });

        valueChoice.setPrefHeight(25);
        valueChoice.setMaxHeight(25);
        valueChoice.setMinHeight(25);
        valueChoice.setPrefWidth(100);
        valueChoice.setTooltip(new QTooltip("Sets the horizontal zoom of the chart view to the selected duration, maintaining the same center point."));

        layout.spinnerContainer.getChildren().add(valueChoice);
    }

    private void doApply() {
        final String rawValue = valueChoice.getValue();
        final Duration duration = DurationUtils.fromText(rawValue);
        // Text that does not parse is ignored here; the editor listener has already flagged it
        // with the error style.
        if( duration == null ) return;

        // Deferred with runLater so the consumer runs after the current event handling finishes.
        Platform.runLater(() -> {
            selectedDurationConsumer.accept(duration);
        });

    }

    public void refreshCurrentValue(WindowLocation location) {
        final Duration duration = currentDurationSupplier.get();
        final String value = DurationUtils.toText(duration);

        // The flag is cleared right after setValue, because the value listener runs synchronously
        // inside that call.
        blockValuePropagation = true;
        valueChoice.setValue(value);
        blockValuePropagation = false;
    }

    public AnchorPane getPane() {
        return pane;
    }
}
