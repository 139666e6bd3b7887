/*
 * Provides one row of a source channel picker: a group choice, a name choice limited to that
 * group's channels, a row label and the units of the chosen channel. Group choices are the map
 * keys that have at least one channel. Selecting a group refills the name choices, and selecting a
 * name looks up the units in the preview data keyed by lower-cased group and channel.
 * setCurrentValue parses a channel expression and selects the matching entries, showing a parse
 * error when they are unknown. doValidate only checks that both choices are non-empty, and isValid
 * reflects the selection only as of its last call.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelCommandUtils;

import com.elsano.qc.channelFunctions.ChannelFunctionIF;
import com.elsano.qc.channelFunctions.ChannelPreviewData;
import com.elsano.qc.utils.pairs.GrpCh;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

public class SourceChannelEditor {

    private static final Logger LOGGER = Logger.getLogger(SourceChannelEditor.class.getName());

    /**
     * Shown in the row label as ch followed by this number; setRowIndex keeps the label in step.
     */
    private int rowIndex;
    private final Map<String, List<String>> groupChannelMap;
    /**
     * Units lookup keyed by a GrpCh built from the lower-cased group and channel, so entries are
     * found only under lower-case keys.
     */
    private final Map<GrpCh, ChannelPreviewData> groupChannelHeaderData;
    private AnchorPane pane = null;
    private SourceChannelEditorController controller;
    private Label parseErrorLabel;
    /**
     * Set only by doValidate; it is true until doValidate first runs.
     */
    private boolean valid = true;

    public SourceChannelEditor(int rowIndex, Map<String,List<String>> groupChannelMap, Map<GrpCh,ChannelPreviewData> groupChannelHeaderData) {
        this.rowIndex = rowIndex;
        this.groupChannelMap = groupChannelMap;
        this.groupChannelHeaderData = groupChannelHeaderData;
        initialise();
    }

    private void initialise() {
        URL url = getClass().getResource("/application/chartWindow/tabPanes/controls/synchls/editors/SourceChannelEditorController.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader();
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

        controller.channelIndex.setText("ch" + rowIndex);

        // groups - add only those with at least one channel
        List<String> groups = new ArrayList<>();
        Set<String> groupKeys = groupChannelMap.keySet();
        // Groups with an empty channel list are left out, so every offered group has at least one
        // name to choose.
        for (String groupKey : groupKeys) {
            List<String> groupChannels = groupChannelMap.get(groupKey);
            if (!groupChannels.isEmpty()) {
                groups.add(groupKey);
            }
        }
        controller.groupSelector.getItems().addAll(groups);
        // The listener is registered before the first value is set, so the initial selection below
        // fills the name choices.
        controller.groupSelector.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> refreshNameOptions(newValue));
        // Selects the first kept group in the map's key order, or the empty string when no group
        // qualifies.
        controller.groupSelector.setValue(groups.stream().findFirst().orElse(""));
        String debug =  groups.stream().findFirst().orElse("");

        // Channel name
        controller.nameSelector.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> refreshUnit());

        // Parse error
        parseErrorLabel = new Label("The previous value for this source channel could not be matched to a known group and name");
        parseErrorLabel.setWrapText(true);
        parseErrorLabel.getStyleClass().add("validationErrorLabel");

        // Refreshes the units for the initial selection; the units stay empty while no name is
        // selected.
        refreshUnit();

    }

    /**
     * Refills the name choices for the group and keeps the previous name if the new group also has
     * it. Otherwise the name becomes the empty string when the group has channels, and is not set
     * here when it has none. A group missing from the map gives no choices.
     */
    private void refreshNameOptions(String group) {
        String currentName = controller.nameSelector.getValue();
        controller.nameSelector.getItems().clear();
        List<String> replacementValues = groupChannelMap.getOrDefault(group, Collections.emptyList());
        controller.nameSelector.getItems().addAll(replacementValues);
        if (replacementValues.contains(currentName)) {
            controller.nameSelector.setValue(currentName);
        } else if (!replacementValues.isEmpty()) {
            controller.nameSelector.setValue("");
        }
        refreshUnit();
    }

    /**
     * Clears the units first, so a failed lookup leaves them empty; returns early while either
     * choice is null.
     */
    private void refreshUnit() {
        controller.unit.setText("");
        if (controller.groupSelector.getValue() == null) return;
        if (controller.nameSelector.getValue() == null) return;

        // Lower-cased so the lookup ignores the casing of the displayed choices.
        String group = controller.groupSelector.getValue().toLowerCase();
        String channel = controller.nameSelector.getValue().toLowerCase();
        GrpCh grpCh = new GrpCh(group,channel);
        ChannelPreviewData previewData = groupChannelHeaderData.get(grpCh);
        if (previewData != null) {
            controller.unit.setText(previewData.units());
        }
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
        controller.channelIndex.setText("ch" + rowIndex);
    }

    public Node getNode() {
        return pane;
    }

    public String getOutputValue() {
        return getOutputValue(false);
    }

    /**
     * Builds chan(name,group) from the current choices without validating, so either part may be
     * null or empty; abbreviate converts the group to its abbreviated form.
     */
    public String getOutputValue(boolean abbreviate) {
        String rawGroup = controller.groupSelector.getValue();
        String group = abbreviate ? SyntheticChannelCommandUtils.convertDisplayGroupToAbbreviatedGroup(rawGroup) : rawGroup;
        String name = controller.nameSelector.getValue();
        return "chan(" + name + "," + group + ")";
    }

    /**
     * Parses a channel expression and resolves its group (abbreviated or display form) and its
     * name against the map ignoring case, then selects the map's own spellings. Example: a group
     * equal to key Calc apart from case and a name speed matching Speed select Calc and Speed. If
     * either part is unknown, the parse error is shown and the group is set to empty. A string
     * that does not match the pattern only shows the error and leaves the choices as they are.
     */
    public void setCurrentValue(String value) {
        Matcher matcher = ChannelFunctionIF.CHANNEL_PARAMETER_PATTERN.matcher(value);
        if (matcher.matches()) {
            String testGroupName = matcher.group("channelGroup").trim();
            String testChannelName = matcher.group("channelName").trim();

            // see if the group exists
            Optional<String> translatedGroupName = getTranslatedGroupName(testGroupName);
            // Returns empty whenever the group lookup failed, so the single check below covers
            // both failures.
            Optional<String> translatedChannelName = getTranslatedChannelName(translatedGroupName, testChannelName);

            // group or name not matched
            if (translatedGroupName.isEmpty() || translatedChannelName.isEmpty()) {
                LOGGER.severe("The supplied channel string " + value + " could not be matched to a known group and channel");
                if (!controller.inputErrorContainer.getChildren().contains(parseErrorLabel)) {
                    controller.inputErrorContainer.getChildren().add(parseErrorLabel);
                }
                // Clear the group selection so that validation flags it as invalid
                controller.groupSelector.setValue("");
                return;
            }

            // group and name matched
            String group = translatedGroupName.get();
            String name = translatedChannelName.get();
            controller.inputErrorContainer.getChildren().remove(parseErrorLabel);
            // Order matters: refreshNameOptions replaces the name choices, so the name is set only
            // after they hold the new group's channels.
            controller.groupSelector.setValue(group);
            refreshNameOptions(group); // this will be triggered anyway but OK to redundantly trigger here
            controller.nameSelector.setValue(name);

        } else {
            LOGGER.severe("The supplied channel string " + value + " could not be matched to a known group and channel");
            if (!controller.inputErrorContainer.getChildren().contains(parseErrorLabel)) {
                controller.inputErrorContainer.getChildren().add(parseErrorLabel);
            }
        }
    }

    /**
     * Requires both choices to be non-null and non-empty and toggles the error style on each
     * separately; the empty group set after a failed parse fails this check.
     */
    public void doValidate() {
        valid = true;
        String currentName = controller.nameSelector.getValue();
        boolean validName = (currentName != null) && (!currentName.isEmpty());
        valid &= validName;
        if (validName) {
            controller.nameSelector.getStyleClass().remove("validationErrorInput");
        } else if (!controller.nameSelector.getStyleClass().contains("validationErrorInput")) {
            controller.nameSelector.getStyleClass().add("validationErrorInput");
        }
        String currentGroup = controller.groupSelector.getValue();
        boolean validGroup = (currentGroup != null) && (!currentGroup.isEmpty());
        valid &= validGroup;
        if (validGroup) {
            controller.groupSelector.getStyleClass().remove("validationErrorInput");
        } else if (!controller.groupSelector.getStyleClass().contains("validationErrorInput")) {
            controller.groupSelector.getStyleClass().add("validationErrorInput");
        }
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Expands an abbreviated group to display form, then returns the first map key equal to it
     * ignoring case; null or empty input gives an empty result.
     */
    private Optional<String> getTranslatedGroupName(String testName) {
        if (testName == null) return Optional.empty();
        if (testName.isEmpty()) return Optional.empty();
        String searchName = SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(testName);
        return groupChannelMap.keySet().stream()
                .filter(key -> key.equalsIgnoreCase(searchName))
                .findFirst();
    }

    /**
     * Searches only the resolved group's channel list for a name equal to the input ignoring case,
     * and returns the list's spelling.
     */
    private Optional<String> getTranslatedChannelName(Optional<String> translatedGroupName, String testChannelName) {
        if (testChannelName == null) return Optional.empty();
        if (testChannelName.isEmpty()) return Optional.empty();
        if (!translatedGroupName.isPresent()) return Optional.empty();
        String groupKey = translatedGroupName.get();
        List<String> channelNames = groupChannelMap.get(groupKey);
        return channelNames.stream()
                .filter(translatedName -> translatedName.equalsIgnoreCase(testChannelName))
                .findFirst();
    }
}
