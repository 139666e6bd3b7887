/*
 * Wraps a JavaFX TextField for entering durations as text and parses it with DurationUtils. The
 * zero and negative flags are fixed at construction. On every text change the field is restyled as
 * valid or invalid. A valid value reaches the optional callback only when the user presses Enter
 * or the field loses focus.
 */
package utils.javafx;

import java.time.Duration;
import java.util.function.Consumer;

import javafx.collections.ObservableList;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

import utils.DurationUtils;

public class DurationTextField {

    /**
     * Style class added while the text fails to parse and removed once it parses again.
     */
    private static final String SPINNER_ERROR_STYLE = "spinnerError";

    private final TextField textField;

    /**
     * Both flags are final, so getDuration() and the listeners always use the limits chosen at
     * construction.
     */
    private final boolean allowZero;
    private final boolean allowNegative;

    public final static String DEFAULT_UNIT = "ms";

    /**
     * The unit applied when the typed text carries none, for example "250" read with "ms".
     */
    private String defaultUnit = DEFAULT_UNIT;


    public DurationTextField() {
        this(null, false, false);
    }

    public DurationTextField(boolean allowZero, boolean allowNegative) {
        this(null, allowZero, allowNegative);
    }

    public DurationTextField(Consumer<Duration> onChangedDuration, boolean allowZero, boolean allowNegative) {
        this.allowZero = allowZero;
        this.allowNegative = allowNegative;

        // create textfield and add an action/listener for when the field content has changed
        this.textField = new TextField();
        // Enter commits the text; unparseable text gives null and the callback is skipped.
        this.textField.setOnAction(event -> {
            String newValue = textField.getText();
            Duration updateValue = DurationUtils.fromText(newValue, allowZero, allowNegative, defaultUnit);
            if (updateValue != null && onChangedDuration != null)
                onChangedDuration.accept(updateValue);
        });
        // Fires only on the change from focused to unfocused, so leaving the field commits the
        // text the same way Enter does.
        this.textField.focusedProperty().addListener((observable, oldFocus, newFocus) -> {
            if (oldFocus && !newFocus) {
                String newValue = textField.getText();
                Duration updateValue = DurationUtils.fromText(newValue, allowZero, allowNegative, defaultUnit);
                if (updateValue != null && onChangedDuration != null)
                    onChangedDuration.accept(updateValue);
            }
        });
        // Styling uses the fromText overload that takes no default unit, unlike the commit
        // handlers and getDuration.
        this.textField.textProperty().addListener((observable, oldValue, newValue) -> {
            ObservableList<String> styleClass = textField.getStyleClass();
            Duration duration = DurationUtils.fromText(newValue, allowZero, allowNegative);
            if (duration != null) { // no error
                styleClass.remove(SPINNER_ERROR_STYLE);
            } else // error
                if (!styleClass.contains(SPINNER_ERROR_STYLE)) {
                    styleClass.add(SPINNER_ERROR_STYLE);
                }
        });
    }

    public String getDefaultUnit() {
        return defaultUnit;
    }

    /**
     * Affects only later parses; the current text is not re-parsed or restyled.
     */
    public void setDefaultUnit(String defaultUnit) {
        this.defaultUnit = defaultUnit;
    }

    /**
     * Disable or enable the text field.
     *
     * @param disable true to disable the text field
     */
    public void setDisable(boolean disable) {
        textField.setDisable(disable);
    }

    public void setTooltip(String text) {
        textField.setTooltip(new Tooltip(text));
    }

    /**
     * setText triggers the restyling listener but not the Enter or focus handlers, so
     * onChangedDuration is not called.
     */
    public void setDuration(Duration duration) {
        String text = DurationUtils.toText(duration);
        textField.setText(text);
    }

    public Duration getDuration() {
        return getDuration(allowZero, allowNegative);
    }

    /**
     * Get the duration entered in the text field.
     *
     * @return the duration if correctly entered, null if not.
     */
    public Duration getDuration(boolean localAllowZero, boolean localAllowNegative) {
        // Returns null when the text does not parse within the given limits.
        String text = textField.getText();
        return DurationUtils.fromText(text, localAllowZero, localAllowNegative, defaultUnit);
    }

    public TextField getNode() {
        return textField;
    }
}
