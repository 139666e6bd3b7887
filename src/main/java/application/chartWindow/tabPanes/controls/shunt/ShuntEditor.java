package application.chartWindow.tabPanes.controls.shunt;

import application.userMessages.UserMessageDialog;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import utils.javafx.InfoCircle;

public class ShuntEditor {
    private static final Logger LOGGER = Logger.getLogger(ShuntEditor.class.getName());
    private static final String SPINNER_ERROR_STYLE = "spinnerError";

    private final TitledPane titledPane;
    private final ShuntState shuntState;

    private AnchorPane pane = null;
    private ShuntEditorLayout layout = null;

    private int min = 1;
    private int max = 999;
    private final Set<String> permittedUnitStrings = new TreeSet<>();
    private final List<Spinner<Integer>> spinners = new ArrayList<>();
    private final List<ComboBox<String>> comboBoxes = new ArrayList<>();

    /**
     * Constructor for the ShuntEditor that initializes the UI and sets up listeners
     *
     * @param shuntController The controller managing shunt resistance operations
     */
    public ShuntEditor(ShuntController shuntController) {
        // Get the shared ShuntState from the controller
        this.shuntState = shuntController.getShuntState();

        // Load FXML layout
        final URL url = ShuntEditorLayout.class.getResource(
                "/application/chartWindow/tabPanes/controls/shunt/ShuntEditorLayout.fxml");
        final FXMLLoader fxmlLoader = new FXMLLoader();
        // FXMLLoader uses this class loader to resolve classes named in the FXML; it is only set
        // when nothing else has set one.
        if (FXMLLoader.getDefaultClassLoader() == null) {
            FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
        }
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        try {
            // If loading fails, layout stays null and the calls on layout below throw; the editor
            // cannot be built without the FXML.
            pane = fxmlLoader.load(url.openStream());
            layout = fxmlLoader.getController();
        } catch (IOException e) {
            LOGGER.severe("Failed to get layout for ShuntEditor");
        }

        // Help text for the info circle
        final String helpText = "Configure shunt resistor values - these will be used to calculate the " +
                "values for Current channels.\nChanges applied here will overwrite manual customizations of the " +
                "corresponding synthetic channels.\nValues applied here will be persisted on the fixture.";

        // Set up fixture capabilities and refresh UI
        setFixtureCapabilities();
        layout.shuntValueWarning.setVisible(false);
        refreshShuntOptions();

        // Wire up apply function
        layout.applyButton.setOnAction(event -> {
            // Validation reads the raw editor text, not the spinner value, because typed text is
            // not committed to the value factory until focus leaves or Enter is pressed.
            final boolean invalid = spinners.stream().anyMatch(spinner -> {
                final String rawValue = spinner.getEditor().textProperty().get();
                return !validateRawSpinnerTextValue(rawValue);
            });

            toggleValueWarning(invalid);

            // Applying the values will take a (short) while to communicate with the hardware.
            // During that time, we will:
            // * Set the button to disabled
            // * Change the controls to disabled
            // * Show an 'Applying...' status label to indicate the action

            // On completion, we will reverse the disabled status and update the status label.
            // (We will be using a listener on the ShuntController to handle that)

            if (!invalid) {
                // Controls stay disabled until the apply-complete listener re-enables them, so a
                // second apply cannot start while one is in flight.
                toggleControlsDisabled(true);
                toggleApplyStatus(true,true);
                shuntController.applyShuntSettings(shuntState);
            }
        });

        // Wire up error listener
        shuntController.addShuntControllerErrorStateListener((inError, error) ->
                JavaFXUtilities.runOnFxThread(() -> {
                    if(inError) showHardwareErrorAlert(error);
                    toggleHardwareError(inError);
                }));

        // Run initial check on error state
        final boolean inErrorState = shuntController.isInErrorState();
        if (inErrorState) {
            showHardwareErrorAlert(shuntController.getLastError());
        }
        toggleHardwareError(inErrorState);

        // Wire up action required listener
        shuntController.addShuntControllerActionRequiredListener(message ->
                JavaFXUtilities.runOnFxThread(() ->
                        UserMessageDialog.showInfo(
                                "Action required",
                                message,
                                UserMessageDialog.DuplicateBehaviour.REPLACE,
                                UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE,
                                UserMessageDialog.NotificationBehaviour.ACTIVE
                        ))
        );

        // Wire up apply complete listener
        shuntController.addShuntControllerApplyCompleteListener(success ->
                JavaFXUtilities.runOnFxThread(() -> {
                    toggleControlsDisabled(false);
                    toggleApplyStatus(success, false);
                })
        );

        // Must run before createTitleHeaderBox, which attaches a width listener to titledPane.
        titledPane = layout.shuntResistanceTitledPane;
        final InfoCircle infoCircle = new InfoCircle(helpText);

        // Create the info circle node
        final Node infoCircleNode = infoCircle.createNode();

        // Set up a dynamic header with info circle
        final HBox titleHeaderBox = createTitleHeaderBox(infoCircleNode);
        titledPane.setGraphic(titleHeaderBox);

        // Set up a listener on the state object to trigger a refresh
        shuntState.addShuntStateRefreshListener(() -> JavaFXUtilities.runOnFxThread(() -> {
            setFixtureCapabilities();
            refreshShuntOptions();
        }));
    }

    private static void showHardwareErrorAlert(String error) {
        UserMessageDialog.showError(
                "An error occurred while configuring the Shunt Resistance controls",
                error
        );
    }

    // To be called after any outside modification of the shuntState contents
    private synchronized void refreshShuntOptions() {
        // Clear existing shunt options
        layout.shuntListBox.getChildren().clear();
        // The lists are cleared with the rows so later enable, disable and validation only touch
        // the current controls.
        spinners.clear();
        comboBoxes.clear();

        final Map<String, String> channelIdNameMap = shuntState.getChannelIdNameMap();
        final Set<String> channelIds = channelIdNameMap.keySet();

        // Potentially must synchronize on the map to prevent ConcurrentModificationExceptions
        synchronized (channelIdNameMap) {
            int row = 0;
            for (String channelId : channelIds) {
                createChannelRow(channelId, row);
                row++;
            }
        }
    }

    private void createChannelRow(String channelId, int row) {
        // Create a label with the channel name
        final Label nameLabel = new Label(shuntState.getChannelName(channelId));
        GridPane.setConstraints(nameLabel, 0, row);
        GridPane.setMargin(nameLabel, new Insets(5, 0, 0, 0));
        layout.shuntListBox.getChildren().add(nameLabel);

        // Create the shunt value spinner with min and max values
        final Integer value = shuntState.getChannelShuntValue(channelId);
        // The spinner's value factory rejects a start value outside min..max by clamping it, so a
        // stored value out of range shows as the nearest bound rather than failing; the value is
        // then set again explicitly.
        final Spinner<Integer> shuntValueSpinner = new Spinner<>(min, max, value, 1);
        shuntValueSpinner.getValueFactory().setValue(value);
        shuntValueSpinner.setEditable(true);
        shuntValueSpinner.setPrefWidth(65);
        GridPane.setConstraints(shuntValueSpinner, 1, row);
        GridPane.setMargin(shuntValueSpinner, new Insets(5, 0, 0, 5));
        layout.shuntListBox.getChildren().add(shuntValueSpinner);

        // Not all users will seem to grasp that the Apply action is still pending, after tabbing away from
        // the spinner edit. So we do a few things to support this:

        // Attach a listener to the text property; this will be used to change the style dynamically.
        // It seems the easiest way to know if the 'factory' contents would fail to parse.
        final TextField spinnerEditor = shuntValueSpinner.getEditor();
        spinnerEditor.textProperty().addListener((observable, oldValue, newValue) -> {
            // The fact that the text has changed means the settings are not applied, regardless
            // of whether the new value is valid or not
            toggleApplyStatus(false, false);

            // Graphically color the spinner text box, if it cannot be parsed
            final ObservableList<String> styleClass = shuntValueSpinner.getStyleClass();
            final boolean valid = validateRawSpinnerTextValue(newValue);
            if (valid) {
                styleClass.remove(SPINNER_ERROR_STYLE);
            } else {
                if (!styleClass.contains(SPINNER_ERROR_STYLE)) {
                    styleClass.add(SPINNER_ERROR_STYLE);
                }
            }
            toggleValueWarning(!valid);
        });

        // Attach a listener to the focused property to manually validate the raw text data, as the
        // editor is not actually synced to the main Spinner factory class automatically
        spinnerEditor.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // When the focus changes, increment the value by 0 to commit valid editor text to the value factory
            if (validateRawSpinnerTextValue(spinnerEditor.getText())) {
                // increment(0) makes the spinner parse the editor text into the value factory
                // without changing the number, which fires the value listener below and pushes the
                // value into the shared state.
                shuntValueSpinner.increment(0);
            }
        });

        // Wrap the editor's action handler such that the user-entered data is only converted
        // to the factory-stored values IF the contents are valid; otherwise, disallow the action
        // by passing control to no handlers
        final EventHandler<ActionEvent> delegateSpinnerAction = spinnerEditor.getOnAction();
        // The default handler would commit or revert the text through the factory; skipping it on
        // invalid text leaves the red text in place so the warning stays visible until corrected.
        spinnerEditor.setOnAction(event -> {
            toggleApplyStatus(false, false);
            if (validateRawSpinnerTextValue(spinnerEditor.getText())) {
                // Pass control to default handler
                delegateSpinnerAction.handle(event);
            }
        });

        // Attach a listener for value changes to update the state when spinner value changes
        shuntValueSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            toggleApplyStatus(false, false);
            // Values outside min..max are never written to the state; only the warning is shown.
            if (validateSpinnerValue(newValue)) {
                shuntState.setChannelShuntValue(channelId, newValue);
            } else {
                toggleValueWarning(true);
            }
        });
        spinners.add(shuntValueSpinner);

        // Create the unit selection combo box
        final ComboBox<String> shuntUnitComboBox = new ComboBox<>();
        shuntUnitComboBox.setEditable(false);
        // Items come from permittedUnitStrings, so setFixtureCapabilities must run before the rows
        // are built.
        shuntUnitComboBox.getItems().addAll(permittedUnitStrings);
        shuntUnitComboBox.setValue(shuntState.getChannelUnitDisplayValue(channelId));
        shuntUnitComboBox.setPrefWidth(65);
        GridPane.setConstraints(shuntUnitComboBox, 2, row);
        GridPane.setMargin(shuntUnitComboBox, new Insets(5, 0, 0, 5));
        layout.shuntListBox.getChildren().add(shuntUnitComboBox);

        // Attach a listener for unit changes to update the state when unit changes
        shuntUnitComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            toggleApplyStatus(false, false);
            shuntState.setChannelUnit(
                            channelId,
                            newValue
            );
        });
        comboBoxes.add(shuntUnitComboBox);
    }

    /**
     * Get the root pane of this shunt editor
     *
     * @return The root AnchorPane
     */
    public AnchorPane getPane() {
        return pane;
    }

    public TitledPane getTitledPane() {
        return titledPane;
    }

    private boolean validateRawSpinnerTextValue(String rawValue) {
        try {
            final int value = Integer.parseInt(rawValue);
            return validateSpinnerValue(value);
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    private boolean validateSpinnerValue(Integer value) {
        // Both bounds are inclusive; with the defaults, 1 and 999 are accepted, 0 and 1000
        // rejected.
        return value != null && value >= min && value <= max;
    }

    private void setFixtureCapabilities() {
        min = shuntState.getMin();
        max = shuntState.getMax();
        layout.shuntValueWarning.setWrapText(true);
        layout.shuntValueWarning.setMaxWidth(200.0);
        // With the defaults this reads "Shunt values must be an integer between 1 and 999".
        layout.shuntValueWarning.setText("Shunt values must be an integer between " + min + " and " + max);
        permittedUnitStrings.clear();
        shuntState.getPermittedUnits().forEach(u -> permittedUnitStrings.add(u.getDisplayValue()));
    }

    private void toggleValueWarning(boolean visible) {
        layout.shuntValueWarning.setVisible(visible);
    }

    private void toggleHardwareError(boolean visible) {
        layout.hardwareErrorLabel.setVisible(visible);
    }

    public void toggleControlsDisabled(boolean disabled) {
        spinners.forEach(s -> s.setDisable(disabled));
        comboBoxes.forEach(c -> c.setDisable(disabled));
        layout.applyButton.setDisable(disabled);
    }

    private void toggleApplyStatus(boolean visible, boolean inProgress) {
        // Always delete the class style at the start of the action, so it doesn't mutate
        layout.applyStatus.getStyleClass().remove("applySuccess");
        layout.applyStatus.setVisible(visible);
        if (inProgress) {
            layout.applyStatus.setText("Applying...");
        } else {
            layout.applyStatus.setText("Applied");
            layout.applyStatus.getStyleClass().add("applySuccess");
        }
    }

    private HBox createTitleHeaderBox(Node infoCircleNode) {
        final HBox headerBox = new HBox();

        // Create the title label
        final Label titleLabel = new Label("Shunt Resistance");
        styleTitleLabel(titleLabel);
        headerBox.getChildren().add(titleLabel);

        // Add a spacer region that will grow to fill the space
        final Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        headerBox.getChildren().add(spacer);

        headerBox.getChildren().add(infoCircleNode);

        headerBox.setAlignment(Pos.CENTER_LEFT);
        headerBox.setSpacing(0);

        // Update the margin of the info circle when the width of the titled pane changes
        titledPane.widthProperty().addListener((obs, oldVal, newVal) -> {
            final double availableWidth = newVal.doubleValue();
            final double infoCircleWidth = 40.0; // Width of the info circle including padding
            // The negative right margin equals the pane width minus 40, e.g. width 300 gives -260,
            // pulling the info circle back to sit near the right edge of the header.
            final Insets margin = new Insets(0, -availableWidth + infoCircleWidth, 0, 0);
            HBox.setMargin(infoCircleNode, margin);
        });

        return headerBox;
    }

    private void styleTitleLabel(Label label) {
        label.setStyle(
                "-fx-font-size: 12px; " +
                        "-fx-text-fill: -fx-text-base-color; " +
                        "-fx-background-color: transparent;"
        );
    }
}
