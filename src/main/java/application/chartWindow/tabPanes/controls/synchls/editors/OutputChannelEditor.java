/*
 * Builds and validates an editor for a synthetic output channel's group and name, using an FXML
 * layout whose controller supplies an editable group selector, a name text field and containers
 * for help and errors. The constructor loads the layout, fills the group choices from the keys of
 * the known group map, and wires listeners so that every value change or loss of focus reruns
 * validation. Validation checks both parts with a name validator and rejects a group/name pair
 * already in the map, unless it equals the pair last set through setCurrentValue. The getters
 * validate again and return null while the input is invalid.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelCommandUtils;
import application.chartWindow.tabPanes.controls.synchls.validators.NameUserInputValidator;

import com.elsano.qc.channelFunctions.ChannelFunctionIF;
import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import utils.javafx.InfoCircle;

public class OutputChannelEditor {

    private static final Logger LOGGER = Logger.getLogger(OutputChannelEditor.class.getName());

    /**
     * Applied to the group selector during initialise, so the default true leaves it editable
     * unless setAllowArbitraryGroupName changes it later.
     */
    private boolean allowArbitraryGroupName = true;
    /**
     * Maps each group name to the names already in use; its keys become the group choices and its
     * values drive the duplicate check.
     */
    private final Map<String,List<String>> knownGroupMap;
    private String helpText = null;
    private AnchorPane pane = null;
    private OutputChannelEditorController controller;
    /**
     * Pair recorded by setCurrentValue; validation skips the in-use check when the input equals it
     * ignoring case, so an existing channel being edited does not collide with itself.
     */
    private String previousGroup = null;
    private String previousName = null;
    /**
     * Result of the most recent doValidate; it is true before any validation has run.
     */
    private boolean valid = true;
    private Label validationErrorLabel;
    private InfoCircle helpLabel;

    public OutputChannelEditor(Map<String,List<String>> knownGroupMap) {
        this.knownGroupMap = knownGroupMap;
        initialise();
    }

    private void initialise() {
        URL url = getClass().getResource("/application/chartWindow/tabPanes/controls/synchls/editors/OutputChannelEditorController.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader();
        // Sets a fallback class loader only when none is set, so the FXML can resolve its
        // controller class through this class's loader.
        if (FXMLLoader.getDefaultClassLoader() == null) {
            FXMLLoader.setDefaultClassLoader( this.getClass().getClassLoader());
        }
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        try {
            pane = fxmlLoader.load(url.openStream());
            controller = fxmlLoader.getController();
        } catch (IOException e) {
            LOGGER.severe("Failed to load layout for SourceChannelEditor");
        }

        // Editable or not
        controller.groupSelector.setEditable(allowArbitraryGroupName);

        // help text and visibility
        HBox helpContainer = controller.helpContainer;
        // helpText is still null at this point, so the circle starts hidden until setHelpText
        // supplies text.
        helpLabel = new InfoCircle(helpText);
        helpLabel.setVisible(false);
        helpContainer.getChildren().add(helpLabel.createNode());


        // selector options
        setAllowedGroups(knownGroupMap.keySet());

        // listeners
        controller.groupSelector.valueProperty().addListener((observable, oldValue, newValue) -> doValidate());
        // Revalidates when the typed group text loses focus, in addition to the value changes
        // handled above.
        controller.groupSelector.getEditor().focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                doValidate();
            }
        });
        controller.nameSelector.textProperty().addListener((observable, oldValue, newValue) -> doValidate());
        controller.nameSelector.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                doValidate();
            }
        });

        // validation errors label
        validationErrorLabel = new Label();
        validationErrorLabel.setWrapText(true);
        validationErrorLabel.getStyleClass().add("validationErrorLabel");


    }

    /**
     * Parses a channel expression with the shared channel pattern and forwards its named
     * channelGroup and channelName captures; a non-matching string is logged and shown as an
     * error, and the selectors and validity are left unchanged.
     */
    public void setCurrentValue(String value) {
        Matcher matcher = ChannelFunctionIF.CHANNEL_PARAMETER_PATTERN.matcher(value);
        if (matcher.matches()) {
            String group = matcher.group("channelGroup");
            String name = matcher.group("channelName");
            setCurrentValue(group, name);
        } else {
            LOGGER.severe("The supplied value " + value + " could not be parsed as a channel");
            updateErrorLabel(Collections.singletonList("The supplied value " + value + " could not be parsed as a channel"));
        }
    }

    /**
     * Converts an abbreviated group to display form and, if a choice equals it ignoring case,
     * takes that choice's spelling so the selector shows an existing item. The pair is stored as
     * previous before the selectors change, so the validation their listeners trigger already
     * treats it as the current channel and not as a duplicate. The name is stored trimmed;
     * doValidate also trims, so the two compare equal.
     */
    public void setCurrentValue(String group, String name) {
        String outputGroup = SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(group);
        // Copied into an effectively final local for the lambda, because outputGroup may be
        // reassigned below.
        String searchName = outputGroup;
        Optional<String> existingGroup = controller.groupSelector.getItems().stream().filter(s -> s.equalsIgnoreCase(searchName)).findFirst();
        if (existingGroup.isPresent()) {
            outputGroup = existingGroup.get();
        }
        this.previousGroup = outputGroup;
        this.previousName = name.trim();
        controller.groupSelector.setValue(outputGroup);
        controller.nameSelector.setText(name);
        doValidate();
    }

    /**
     * Returns chan(name,group) with the group in display form, or null when invalid; each getter
     * validates again, so validation runs three times here.
     */
    public String getOutputValue() {
        doValidate();
        return valid ? "chan(" + getOutputNameValue() + "," + getOutputGroupValue() + ")" : null;
    }

    public String getOutputNameValue() {
        doValidate();
        return valid ? controller.nameSelector.getText().trim() : null;
    }

    public String getOutputGroupValue() {
        return getOutputGroupValue(false);
    }

    /**
     * When abbreviated is true the selector value is converted to the abbreviated form; otherwise
     * it is normalised to the display form.
     */
    public String getOutputGroupValue(boolean abbreviated) {
        doValidate();
        if (valid) {
            String groupValue = controller.groupSelector.getValue();
            return abbreviated ? SyntheticChannelCommandUtils.convertDisplayGroupToAbbreviatedGroup(groupValue) : SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(groupValue);
        }
        return null;
    }

    public boolean isValid() {
        return valid;
    }


    /**
     * Normalises the input before checking, converting the group to display form and trimming the
     * name; either may stay null.
     */
    public void doValidate() {
        String group = controller.groupSelector.getValue();
        if (group != null) group = SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(group);
        String name = controller.nameSelector.getText();
        if (name != null) name = name.trim();
        doValidate(group, name);
    }

    /**
     * Collects every failure instead of stopping at the first, so the label can show all reasons
     * at once; valid becomes true only when the list ends empty.
     */
    private void doValidate(String groupValue, String nameValue) {
        List<String> errors = new ArrayList<>();

        // group name is valid
        NameUserInputValidator validator = new NameUserInputValidator();
        if (!validator.isValid(groupValue)) {
            errors.add(validator.getReason());
            toggleSelectorError(controller.groupSelector, true);
        } else {
            toggleSelectorError(controller.groupSelector, false);
        }

        // name is valid
        if (!validator.isValid(nameValue)) {
            errors.add(validator.getReason());
            toggleSelectorError(controller.nameSelectorParent, true);
        } else {
            toggleSelectorError(controller.nameSelectorParent, false);
        }

        // combination is not taken
        if (!isSameAsPrevious(groupValue, nameValue)) {
            boolean combinationInUse = knownGroupMap.entrySet().stream()
                    .filter(entry -> entry.getKey().equalsIgnoreCase(groupValue))
                    .map(Map.Entry::getValue)
                    .flatMap(Collection::stream)
                    .anyMatch(knownName -> knownName.equalsIgnoreCase(nameValue));
            if (combinationInUse) {
                errors.add("This combination of group and name is already in use");
                // Marks both fields even if each passed on its own, because the clash belongs to
                // the pair.
                toggleSelectorError(controller.groupSelector, true);
                toggleSelectorError(controller.nameSelectorParent, true);
            }
        }

        valid = errors.isEmpty();
        updateErrorLabel(errors);
    }

    /**
     * Compares both parts with the stored pair ignoring case, treating two nulls as equal; before
     * setCurrentValue is called both stored values are null.
     */
    private boolean isSameAsPrevious(String groupValue, String nameValue) {
        String testName = nameValue != null ? nameValue.toLowerCase() : null;
        String testPreviousName = previousName != null ? previousName.toLowerCase() : null;
        String testGroup = groupValue != null ? groupValue.toLowerCase() : null;
        String testPreviousGroup = previousGroup != null ? previousGroup.toLowerCase() : null;
        return Objects.equals(testName, testPreviousName) && Objects.equals(testGroup, testPreviousGroup);
    }

    /**
     * Adds the error style class without duplicating it, or removes it; the change is handed to
     * runOnFxThread.
     */
    private void toggleSelectorError(Node selector, boolean error) {
        JavaFXUtilities.runOnFxThread(() -> {
            ObservableList<String> styleClass = selector.getStyleClass();
            if (error) {
                if (!styleClass.contains("validationErrorInput")) {
                    styleClass.add("validationErrorInput");
                }
            } else {
                styleClass.remove("validationErrorInput");
            }
        });
    }

    /**
     * Joins the errors one per line into the label and attaches it to the error container once; an
     * empty list blanks the label and detaches it.
     */
    private void updateErrorLabel(List<String> errors) {
        JavaFXUtilities.runOnFxThread(() -> {
            if (!errors.isEmpty()) {
                String labelText = String.join("\n", errors);
                validationErrorLabel.setText(labelText);
                if (!controller.inputErrorContainer.getChildren().contains(validationErrorLabel)) {
                    controller.inputErrorContainer.getChildren().add(validationErrorLabel);
                }
            } else {
                validationErrorLabel.setText("");
                controller.inputErrorContainer.getChildren().remove(validationErrorLabel);
            }
        });
    }

    public Node getNode() {
        return pane;
    }

    /**
     * Also affects setAllowedGroups, which keeps a selection that is no longer allowed only while
     * the selector is editable.
     */
    public void setAllowArbitraryGroupName(boolean allowArbitraryGroupName) {
        this.allowArbitraryGroupName = allowArbitraryGroupName;
        controller.groupSelector.setEditable(allowArbitraryGroupName);
    }

    /**
     * A null text hides the circle; any other value shows it.
     */
    public void setHelpText(String helpText) {
        this.helpText = helpText;
        helpLabel.setVisible(helpText != null);
        helpLabel.setTextToDisplay(helpText);
    }

    /**
     * Replaces the choices and selects the first allowed group, or the empty string when there is
     * none. It then restores the earlier selection if that is non-empty and either still allowed
     * or the selector is editable. Example: with A and B offered and B selected, new groups A and
     * C on a non-editable selector leave A selected. Each setValue fires the value listener, so
     * validation reruns.
     */
    public void setAllowedGroups(Collection<String> allowedGroups) {
        String currentGroupSelection = controller.groupSelector.getValue();
        controller.groupSelector.getItems().clear();
        controller.groupSelector.getItems().addAll(allowedGroups);
        controller.groupSelector.setValue(allowedGroups.stream().findFirst().orElse(""));
        if (      currentGroupSelection != null
               && !currentGroupSelection.isEmpty()
               && (allowedGroups.contains(currentGroupSelection) || controller.groupSelector.isEditable())) {
            controller.groupSelector.setValue(currentGroupSelection);
        }
    }
}
