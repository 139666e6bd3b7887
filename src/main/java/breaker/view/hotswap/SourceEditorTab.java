/*
 * Shows and edits the hot-swap settings of one source inside a single tab. refresh copies the
 * SourceState into the controls while listeners are paused, then enables or disables each control
 * by enabled flag, pin bounce mode and breaker features. Every user edit calls doApply, which runs
 * validate and, only if all checked fields are valid, sends the whole configuration to the
 * controller in one setHotSwapConfig call. validate marks bad controls with an error style class
 * and writes hints to infoLabel about how the pattern fits the set length. The notify methods,
 * called by the chart through the owning UI, fill the read-only proposed and power-down labels.
 */
package breaker.view.hotswap;

import breaker.controller.BreakerController;
import breaker.model.state.GlitchPattern;
import breaker.model.state.PinBounceMode;
import breaker.model.state.SourceState;

import java.text.NumberFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.StringConverter;

import utils.DurationUtils;
import utils.javafx.ColorUtil;
import utils.javafx.DurationTextField;

class SourceEditorTab
{

    /**
     * Style class added to any invalid control by toggleControlValidationError, not only to the
     * spinner.
     */
    private static final String SPINNER_ERROR_STYLE = "spinnerError";

    private final Tab tab;

    private final SourceState source;

    private final BreakerController breakerController;

    private final CheckBox enabledCheckBox;

    private final DurationTextField initialDelayField;

    private final ChoiceBox<String> bounceModeChoiceBox;

    private final CheckBox repeatCheckBox;

    private final DurationTextField lengthField;

    private final DurationTextField periodField;

    private final TextField dutyCycleField;

    private final ComboBox<GlitchPattern> glitchPatternChoiceBox;

    private final Spinner<Integer> patternLengthSpinner;

    /**
     * Locale.ROOT keeps '.' as the decimal separator, so the duty cycle text that refresh writes
     * can be read back by Double.parseDouble in validate and doApply.
     */
    private final NumberFormat decimalFormatter;

    private final Label proposedDelay;

    private final Label proposedLength;

    private final Label infoLabel;

    private final Label powerDownDelay;

    private final Label proposedPowerDownDelay;

    private final Label otherSourceProposedChangeLabel;

    /**
     * Set while refresh writes model values into the controls, so the listeners those writes fire
     * do not run doApply and push half-updated values back to the controller.
     */
    private final AtomicBoolean pauseListeners;

    /**
     * Read once from the breaker features; refresh re-applies it to the bounce mode choice each
     * time the source is enabled.
     */
    private final boolean supportsBounce;

    public SourceEditorTab(SourceState source, BreakerController breakerController)
    {
        this.pauseListeners = new AtomicBoolean(false);
        this.source = source;
        this.breakerController = breakerController;
        this.decimalFormatter = NumberFormat.getNumberInstance(Locale.ROOT);

        final GridPane editorPane = new GridPane();
        editorPane.setHgap(10);
        editorPane.setVgap(10);
        editorPane.setPadding(new Insets(10));

        editorPane.setBorder(
                new Border(new BorderStroke(Color.WHITE, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderStroke.THIN)));

        // Counts grid rows as they are filled; its final value also sets how many RowConstraints
        // the loop near the end adds.
        int row = 0;

        // Same colour the chart uses for this source, so the title, rule and proposed labels match
        // the chart line.
        final Color lineColor = SourcePatternChart.getLineColor(source);

        final Label titleLabel = new Label(source.getDisplayName());
        titleLabel.setStyle("-fx-font-weight : bold; -fx-text-fill: " + ColorUtil.toWebColor(lineColor) + ";");
        titleLabel.setTextFill(lineColor);
        editorPane.add(titleLabel, 0, row);

        final Rectangle colorIndicator = new Rectangle(150, 2, lineColor);
        editorPane.add(colorIndicator, 1, row, 3, 1);

        row++;

        enabledCheckBox = new CheckBox();
        enabledCheckBox.setSelected(true);
        enabledCheckBox.setTooltip(new Tooltip("Set whether this source is enabled"));

        // Each DurationTextField calls doApply on change, so edits are applied as soon as they
        // validate.
        initialDelayField = new DurationTextField(duration -> doApply(), true, false);
        initialDelayField.setDuration(Duration.ZERO);
        initialDelayField.setTooltip("Sets the amount of time after the start of a power up that this source should " +
                "wait before changing or starting the bounce pattern.");

        proposedDelay = new Label();
        proposedDelay.setStyle("-fx-font-weight : bold; -fx-text-fill: " + ColorUtil.toWebColor(lineColor) + ";");
        proposedDelay.setTextFill(lineColor);

        editorPane.addRow(row++,
                new Label("Enabled"),
                enabledCheckBox,
                new Label("Power Up Delay"),
                initialDelayField.getNode(),
                proposedDelay
        );

        powerDownDelay = new Label();
        powerDownDelay.setTooltip(new Tooltip("Indicates the amount of time after the start of a power down that " +
                "this source will wait before changing or starting the bounce pattern"));

        proposedPowerDownDelay = new Label();
        proposedPowerDownDelay.setStyle("-fx-font-weight : bold; -fx-text-fill: " + ColorUtil.toWebColor(lineColor) + ";");
        proposedPowerDownDelay.setTextFill(lineColor);

        // Read-only row in columns 2 to 4; its values come only from notifyActualPowerDownDelay
        // and notifyProposedPowerDownDelay.
        editorPane.add(new Label("Power Down Delay"), 2, row);
        editorPane.add(powerDownDelay, 3, row);
        editorPane.add(proposedPowerDownDelay, 4, row);

        row++;

        final Label pinBounceLabel = new Label("Pin Bounce");
        pinBounceLabel.setStyle("-fx-font-weight : bold;");
        otherSourceProposedChangeLabel = new Label();
        editorPane.add(pinBounceLabel, 0, row, 4, 1);
        // Shows the delta text from notifyProposedOtherSourceDelayChange beside the section
        // heading.
        editorPane.add(otherSourceProposedChangeLabel, 4, row);
        row++;

        bounceModeChoiceBox = new ChoiceBox<>(
                FXCollections.observableArrayList(
                        Arrays.stream(PinBounceMode.values()).map(PinBounceMode::getDisplayName).collect(Collectors.toList())
                ));
        bounceModeChoiceBox.getSelectionModel().selectFirst();
        bounceModeChoiceBox.setTooltip(new Tooltip("Sets the type of pattern that will be applied to this source"));

        lengthField = new DurationTextField(duration -> doApply(), true, false);
        lengthField.setTooltip("Sets the length of time that the pattern should apply for");
        lengthField.setDuration(Duration.ZERO);

        proposedLength = new Label();
        proposedLength.setStyle("-fx-font-weight : bold; -fx-text-fill: " + ColorUtil.toWebColor(lineColor) + ";");
        proposedLength.setTextFill(lineColor);

        editorPane.addRow(row++,
                new Label("Mode"),
                bounceModeChoiceBox,
                new Label("Length"),
                lengthField.getNode(),
                proposedLength);

        periodField = new DurationTextField(duration -> doApply(), true, false);
        periodField.setDuration(Duration.ZERO);
        periodField.setTooltip("Sets the length of time for a cycle of the pattern");

        dutyCycleField = new TextField();
        dutyCycleField.setText("50");
        dutyCycleField.setTooltip(new Tooltip("Sets the percentage of time during a cycle that the source should be in " +
                "the high state"));

        editorPane.addRow(row++,
                new Label("Period"),
                periodField.getNode(),
                new Label("Duty Cycle"),
                dutyCycleField
        );

        // Backed by the controller's shared pattern list, so patterns added or removed there
        // appear in this box too.
        glitchPatternChoiceBox = new ComboBox<>(breakerController.getSharedUserPatternList());
        glitchPatternChoiceBox.setConverter(new StringConverter<GlitchPattern>()
        {
            @Override
            public String toString(GlitchPattern object)
            {
                return object != null ? object.getName() : "<unnamed>";
            }

            @Override
            public GlitchPattern fromString(String string)
            {
                // The combo box is not made editable, so the converter is only used to render
                // pattern names.
                throw new UnsupportedOperationException();
            }
        });
        glitchPatternChoiceBox.setTooltip(new Tooltip("Sets the custom pattern from the Pattern Editor tab to use for " +
                "this source"));

        // Range 2 to DEFAULT_NUMBER_OF_BITS, starting at the maximum, with step 2 so the arrows
        // stay on even values; typed text can bypass the step, which is why validate checks
        // evenness itself.
        patternLengthSpinner = new Spinner<>(2, GlitchPattern.DEFAULT_NUMBER_OF_BITS, GlitchPattern.DEFAULT_NUMBER_OF_BITS, 2);
        patternLengthSpinner.setEditable(true);
        patternLengthSpinner.setTooltip(new Tooltip("Sets the number of points from the pattern to use. Must be an even" +
                " number"));

        editorPane.addRow(row++,
                new Label("User Pattern"),
                glitchPatternChoiceBox,
                new Label("Pattern Length"),
                patternLengthSpinner
        );

        repeatCheckBox = new CheckBox();
        repeatCheckBox.setTooltip(new Tooltip("Sets whether to repeat the pattern if it completes before the amount of " +
                "time set in the length field has elapsed"));

        editorPane.addRow(row++,
                new Label("Repeat"),
                repeatCheckBox);

        infoLabel = new Label();
        infoLabel.setWrapText(true);
        editorPane.add(infoLabel, 0, row, 5, 1);

        row++;

        // One NEVER-grow constraint per used row keeps every row at its preferred height.
        for (int i = 0; i < row; i++)
        {
            final RowConstraints rowConstraints = new RowConstraints();
            rowConstraints.setVgrow(Priority.NEVER);
            editorPane.getRowConstraints().add(rowConstraints);
        }

        tab = new Tab(source.getDisplayName(), editorPane);
        tab.setClosable(false);

        supportsBounce = breakerController.getBreakerSupport().getFeatures().supportsBounce();
        bounceModeChoiceBox.setDisable(!supportsBounce);

        // Runs before any listener below is registered, so loading the initial state does not call
        // doApply.
        refresh();

        enabledCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> doApply());
        bounceModeChoiceBox.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldValue, newValue) ->
                {
                    // Switching to USER resets the pattern length text to the default; skipped
                    // while paused, so refresh showing a source already in USER keeps its stored
                    // length limit.
                    if (!pauseListeners.get() && PinBounceMode.fromDisplayName(newValue) == PinBounceMode.USER)
                    {
                        patternLengthSpinner.getEditor().setText(Integer.toString(GlitchPattern.DEFAULT_NUMBER_OF_BITS));
                    }
                    doApply();
                });
        repeatCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> doApply());
        dutyCycleField.textProperty().addListener((observable, oldValue, newValue) -> doApply());

        glitchPatternChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
        {
            doApply();
        });
        patternLengthSpinner.valueProperty().addListener((observable, oldValue, newValue) ->
        {
            doApply();
        });
        // Applies on each keystroke, before the spinner commits the typed value, which is why
        // validate reads the editor text rather than the value.
        patternLengthSpinner.getEditor().textProperty().addListener((observable, oldValue, newValue) ->
        {
            doApply();
        });
    }

    public Tab getTab()
    {
        return tab;
    }

    /**
     * Pauses listeners for the whole copy, then resumes and calls validate, so error styles and
     * info text follow the model without sending anything back to the controller.
     */
    public void refresh()
    {
        pauseListeners.set(true);

        enabledCheckBox.setSelected(source.isEnabled());
        initialDelayField.setDuration(source.getInitialDelay());
        lengthField.setDuration(source.getLength());
        periodField.setDuration(source.getPeriod());
        final String formattedDutyCycle = decimalFormatter.format(source.getDutyCycle());
        dutyCycleField.setText(formattedDutyCycle);
        glitchPatternChoiceBox.setValue(source.getGlitchPattern());
        patternLengthSpinner.getEditor().setText(Integer.toString(source.getPatternLengthLimit()));
        repeatCheckBox.setSelected(source.isRepeat());
        bounceModeChoiceBox.setValue(source.getPinBounceMode().getDisplayName());

        // A disabled source greys out every field except the enabled check box, so the user can
        // still turn the source back on.
        if (source.isEnabled())
        {
            initialDelayField.setDisable(false);
            bounceModeChoiceBox.setDisable(!supportsBounce);

            // Features are read on each refresh and only matter in USER mode below.
            final boolean supportsSourceBouncePatternRepeat =
                    breakerController.getBreakerSupport().getFeatures().supportsSourceBouncePatternRepeat();
            final boolean supportsSourceBouncePatternLength =
                    breakerController.getBreakerSupport().getFeatures().supportsSourceBouncePatternLength();

            // NONE disables all pattern fields; SIMPLE enables length, period and duty cycle; USER
            // also enables the pattern choice and enables pattern length and repeat only when the
            // breaker supports them.
            switch (source.getPinBounceMode())
            {
                case NONE:
                    lengthField.setDisable(true);
                    periodField.setDisable(true);
                    dutyCycleField.setDisable(true);
                    glitchPatternChoiceBox.setDisable(true);
                    patternLengthSpinner.setDisable(true);
                    repeatCheckBox.setDisable(true);
                    break;
                case SIMPLE:
                    lengthField.setDisable(false);
                    periodField.setDisable(false);
                    dutyCycleField.setDisable(false);
                    glitchPatternChoiceBox.setDisable(true);
                    patternLengthSpinner.setDisable(true);
                    repeatCheckBox.setDisable(true);
                    break;
                case USER:
                    lengthField.setDisable(false);
                    periodField.setDisable(false);
                    dutyCycleField.setDisable(false);
                    glitchPatternChoiceBox.setDisable(false);
                    patternLengthSpinner.setDisable(!supportsSourceBouncePatternLength);
                    repeatCheckBox.setDisable(!supportsSourceBouncePatternRepeat);
                    break;
            }
        }
        else
        {
            initialDelayField.setDisable(true);
            bounceModeChoiceBox.setDisable(true);
            lengthField.setDisable(true);
            periodField.setDisable(true);
            dutyCycleField.setDisable(true);
            glitchPatternChoiceBox.setDisable(true);
            patternLengthSpinner.setDisable(true);
            repeatCheckBox.setDisable(true);
        }

        pauseListeners.set(false);

        validate();
    }

    /**
     * A null duration clears the label; otherwise the text is prefixed with an arrow by
     * toProposedDurationString.
     */
    public void notifyProposedDelay(Duration proposedDuration)
    {
        proposedDelay.setText(toProposedDurationString(proposedDuration));
    }

    public void notifyProposedLength(Duration proposedDuration)
    {
        proposedLength.setText(toProposedDurationString(proposedDuration));
    }

    /**
     * Actual value, shown without the arrow used for proposed values; null clears it.
     */
    public void notifyActualPowerDownDelay(Duration powerDownDelay)
    {
        final String text = powerDownDelay != null ? DurationUtils.toText(powerDownDelay) : "";
        this.powerDownDelay.setText(text);
    }

    public void notifyProposedPowerDownDelay(Duration proposedDuration)
    {
        proposedPowerDownDelay.setText(toProposedDurationString(proposedDuration));
    }

    /**
     * The sign is inverted for display: a delta of minus 5 ms shows "+" followed by the text for 5
     * ms, and a positive or zero delta shows "-"; null clears the label.
     */
    public void notifyProposedOtherSourceDelayChange(Duration proposedDelta)
    {
        String proposedDurationString = "";

        if (proposedDelta != null)
        {
            proposedDurationString += "Other power ups " + (proposedDelta.isNegative() ? "+" : "-") +
                    DurationUtils.toText(proposedDelta.isNegative() ? proposedDelta.negated() : proposedDelta);
        }

        otherSourceProposedChangeLabel.setText(proposedDurationString);
    }

    private static String toProposedDurationString(Duration proposedDuration)
    {
        return proposedDuration != null ? "← " + DurationUtils.toText(proposedDuration) : "";
    }

    /**
     * Adds the error class at most once, so a single remove on the valid path is enough to clear
     * it.
     */
    private void toggleControlValidationError(Node control, boolean valid)
    {
        final ObservableList<String> styleClass = control.getStyleClass();

        if (valid)
        {
            styleClass.remove(SPINNER_ERROR_STYLE);
        }
        else
        {
            if (!styleClass.contains(SPINNER_ERROR_STYLE))
            {
                styleClass.add(SPINNER_ERROR_STYLE);
            }
        }
    }

    /**
     * Checks every field in turn, styles each control, and ANDs the results into the return value;
     * infoLabel is cleared first so stale hints never survive a new check.
     */
    private boolean validate()
    {
        infoLabel.setText("");

        boolean valid = true;

        final boolean validInitialDelay = initialDelayField.getDuration(true,
                false) != null;
        toggleControlValidationError(initialDelayField.getNode(), validInitialDelay);
        valid &= validInitialDelay;

        final Duration length = lengthField.getDuration();
        final boolean validLength = length != null;
        toggleControlValidationError(lengthField.getNode(), validLength);
        valid &= validLength;

        // First getDuration argument for the period; true only in NONE mode, the one mode in which
        // the period is not used as a divisor further down.
        final boolean allowZeroPeriod =
                PinBounceMode.fromDisplayName(bounceModeChoiceBox.getValue()) == PinBounceMode.NONE;
        final Duration period = periodField.getDuration(allowZeroPeriod, false);
        final boolean validPeriod = (period != null);
        toggleControlValidationError(periodField.getNode(), validPeriod);
        valid &= validPeriod;

        try
        {
            // Any number above zero is accepted; empty or non-numeric text lands in the catch and
            // marks the field invalid.
            double dutyCycle = Double.parseDouble(dutyCycleField.getText());
            final boolean validDutyCycle = dutyCycle > 0;
            toggleControlValidationError(dutyCycleField, validDutyCycle);
            valid &= validDutyCycle;

        }
        catch (NumberFormatException e)
        {
            toggleControlValidationError(dutyCycleField, false);
            valid = false;
        }

        // Pattern controls are checked only in USER mode; in other modes their error styles are
        // cleared so a stale mark does not linger.
        if (PinBounceMode.fromDisplayName(bounceModeChoiceBox.getValue()) == PinBounceMode.USER)
        {
            final boolean validPattern = glitchPatternChoiceBox.getValue() != null;
            toggleControlValidationError(glitchPatternChoiceBox, validPattern);

            try
            {
                final int patternLength = Integer.parseInt(patternLengthSpinner.getEditor().getText());
                // Accepts positive even values only, matching the spinner's step; 7 would be
                // rejected here even though it can be typed.
                final boolean validPatternLength = patternLength > 0 && patternLength % 2 == 0; // must be even
                toggleControlValidationError(patternLengthSpinner, validPatternLength);
                valid &= validPatternLength;

                // Hints are computed only when all inputs parsed, so period and length are
                // non-null here.
                if (validLength && validPeriod && validPattern && validPatternLength)
                {
                    // The pattern spans period times half the point count; for a 1 ms period and 8
                    // points that is 4 ms, and with length 10 ms and repeat set, 10 mod 4 leaves 2
                    // ms and the first hint is shown.
                    final long patternNanos = period.toNanos() * (patternLength / 2);
                    final long lengthNanos = length.toNanos();
                    final boolean repeat = repeatCheckBox.isSelected();

                    final long mod = lengthNanos % patternNanos;

                    if (repeat && mod != 0)
                    {
                        infoLabel.setText("Pattern will not repeat a whole number of times with the set Length, Period " +
                                "and Pattern Length");
                    }
                    else if (patternNanos < lengthNanos)
                    {
                        infoLabel.setText("Pattern will end before the set Length with the set Period and Pattern Length");
                    }
                    else if (patternNanos > lengthNanos)
                    {
                        infoLabel.setText("Pattern will exceed the set Length with the set Period and Pattern Length");
                    }
                    else
                    {
                        infoLabel.setText("");
                    }
                }

            }
            catch (NumberFormatException e)
            {
                toggleControlValidationError(patternLengthSpinner, false);
                valid = false;
            }
        }
        else
        {
            toggleControlValidationError(glitchPatternChoiceBox, true);
            toggleControlValidationError(patternLengthSpinner, true);
        }

        // In SIMPLE mode one cycle lasts one period, so the length should be a whole multiple: a 3
        // ms period with a 10 ms length leaves 1 ms and shows the hint.
        if (PinBounceMode.fromDisplayName(bounceModeChoiceBox.getValue()) == PinBounceMode.SIMPLE && validLength && validPeriod)
        {
            final long patternNanos = period.toNanos();
            final long lengthNanos = length.toNanos();

            final long mod = lengthNanos % patternNanos;

            if (mod != 0)
            {
                infoLabel.setText("Set Length and Period will not result in a whole number of cycles");
            }
            else
            {
                infoLabel.setText("");
            }

        }

        return valid;
    }

    /**
     * Applies the settings to the controller
     */
    private void doApply()
    {
        // Ignores the change events that refresh itself causes while it copies model values into
        // the controls.
        if (pauseListeners.get())
        {
            return;
        }

        // Nothing reaches the controller while any checked field is invalid; the error styles set
        // by validate show which one.
        if (validate())
        {
            final boolean enabled = enabledCheckBox.isSelected();
            final Duration initialDelay = initialDelayField.getDuration();
            final PinBounceMode pinBounceMode = PinBounceMode.fromDisplayName(bounceModeChoiceBox.getValue());
            final boolean allowZeroPeriod = pinBounceMode == PinBounceMode.NONE;
            final boolean repeat = repeatCheckBox.isSelected();
            final Duration length = lengthField.getDuration();
            // Uses the same arguments as validate, so the period accepted there is the one sent.
            final Duration period = periodField.getDuration(allowZeroPeriod, false);
            // Cannot throw here, since validate has just parsed the same text successfully.
            final double dutyCycle = Double.parseDouble(dutyCycleField.getText());
            final GlitchPattern glitchPattern = glitchPatternChoiceBox.getValue();
            // In USER mode uses the typed text that validate checked, since the spinner's committed
            // value can lag behind it.
            final int patternLength = pinBounceMode == PinBounceMode.USER
                    ? Integer.parseInt(patternLengthSpinner.getEditor().getText())
                    : patternLengthSpinner.getValue();

            // All values go out together, including those of fields disabled in the current mode,
            // so the controller receives a complete configuration each time.
            breakerController.setHotSwapConfig(source, enabled, initialDelay, pinBounceMode, length, period,
                    glitchPattern, dutyCycle, repeat, patternLength);

        }
    }

}
