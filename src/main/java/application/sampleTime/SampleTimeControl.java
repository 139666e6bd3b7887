/*
 * Builds the sample-time controls inside a caller-supplied HBox: a "Sample Time:" label, one combo
 * box per group number, and for multi-rate setups a summary control, a 25-pixel settings button
 * and a label for the group sample times. The combos map keyed by group number is the shared
 * state; each setup method replaces it, and key 0 is always the combo placed in the toolbar.
 * Callers must run exactly one setup method first, then at most the matching live or archive
 * pop-over initialiser, because the settings button, the selected-rates supplier and
 * getMultiRateComboBoxes all read the pop-over that the initialiser creates.
 */
package application.sampleTime;

import application.chartWindow.tabPanes.controls.MultirateArchivePopOver;
import application.chartWindow.tabPanes.controls.MultirateDummyComboBoxControl;
import application.chartWindow.tabPanes.controls.MultirateDummyControl;
import application.chartWindow.tabPanes.controls.MultirateDummyLabelHoverControl;
import application.chartWindow.tabPanes.controls.MultirateLivePopOver;
import application.chartWindow.tabPanes.controls.MultiratePopOver;
import application.chartWindow.tabPanes.controls.RecordingStreamSampling;
import application.chartWindow.tabPanes.controls.SampleAveragingComboBox;

import com.elsano.qc.utils.Utilities;

import dataSource.StreamSource;

import fixtures.FixtureChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import properties.ConfigManager;

import utils.javafx.QTooltip;

public class SampleTimeControl {

    private final HBox controlHBox;
    /**
     * Group number to combo box; rebuilt by each setup method, so boxes from an earlier setup are
     * dropped from it.
     */
    private Map<Integer, ComboBox<String>> combos;
    private Button settingsButton;

    private Label groupSampleTimesLabel;

    /**
     * Stays null until initialiseLivePopOver or initialiseArchivePopOver runs; until then a
     * settings-button click would dereference null.
     */
    private MultiratePopOver multiratePopOver;
    private StreamSource streamSource;
    private List<Integer> grpNumbers;

    /**
     * Only the settings button is built here; the HBox stays empty until a setup method runs.
     */
    public SampleTimeControl(HBox controlHBox) {
        this.controlHBox = controlHBox;

        // create the setting button for multi-rate override sampling

        double buttonWH = 25;
        settingsButton = new Button();
        settingsButton.setPrefWidth(buttonWH);
        settingsButton.setMaxWidth(buttonWH);
        settingsButton.setMinWidth(buttonWH);

        settingsButton.setPrefHeight(buttonWH);
        settingsButton.setMaxHeight(buttonWH);
        settingsButton.setMinHeight(buttonWH);

        settingsButton.setPadding(Insets.EMPTY);

        double imageWidth = 19;
        double imageHeight = 19;
        // The icon is loaded at 19x19 inside a 25x25 button with no padding, preserving ratio and
        // smoothing; requireNonNull fails construction at once if the resource is absent.
        Image settingsImage = new Image(Objects.requireNonNull(getClass().getResource("/application/icons/ic_settings_20px.png")).toExternalForm(),
                imageWidth, imageHeight, true, true);
        ImageView imageView = new ImageView(settingsImage);
        settingsButton.setGraphic(imageView);

        settingsButton.setTooltip(new QTooltip("Multi-Rate Sample Averaging Settings"));

    }

    private void clearLive() {
        controlHBox.getChildren().clear();
        if (combos != null) combos.clear();
        if (grpNumbers != null) grpNumbers.clear();
    }

    public void setupSingleRateControl() {

        // A fresh map holding one combo under key 0, which setupSingleRateControlArchive and
        // setupToolbarMultiRateControl both look up.
        combos = new HashMap<>();

        controlHBox.setSpacing(5);
        controlHBox.setAlignment(Pos.CENTER_LEFT);

        Label label = new Label("Sample Time:");

        ComboBox<String> combo = new ComboBox<>();
        combo.setPrefHeight(25);
        combo.setMinHeight(25);
        combo.setMaxHeight(25);

        combos.put(0, combo);

        controlHBox.getChildren().add(label);
        controlHBox.getChildren().add(combo);
    }

    /**
     * Requires setupSingleRateControl first, since it reads combo 0. It adds one formatted entry,
     * selects it and makes the box mouse-transparent, so the user sees a fixed time they cannot
     * change.
     */
    public void setupSingleRateControlArchive(long sampleTime_nS) {

        ComboBox<String> cbSampleTime = combos.get(0);

        // Formats the nanosecond value in human-readable units with 3 as the precision argument,
        // and the result is the only item in the list.
        String sampleTimeLabelStr = Utilities.timeHumanReadable(sampleTime_nS, "nS", 3);
        cbSampleTime.getItems().add(sampleTimeLabelStr);
        cbSampleTime.getSelectionModel().select(0);
        cbSampleTime.setMouseTransparent(true);
    }

    /**
     * grpNumbers must contain 0, because only the combo for group 0 is added to the HBox; the
     * others are built here but sit unplaced in the map.
     */
    public void setupMultiRateControl(List<Integer> grpNumbers, boolean isMultirate) {

        combos = new HashMap<>();

        controlHBox.setSpacing(5);
        controlHBox.setAlignment(Pos.CENTER_LEFT);

        Label label = new Label("Sample Time:"); // todo add tooltip about multi-rate sampling capabilities
        controlHBox.getChildren().add(label);

        for (Integer grpNumber : grpNumbers) {

            ComboBox<String> combo = new ComboBox<>();
            combo.setPrefHeight(25);
            combo.setMinHeight(25);
            combo.setMaxHeight(25);
            combos.put(grpNumber, combo);

            // Passes each combo's editor to the shared key-event utility so key presses typed
            // there are consumed.
            ConfigManager.getInstance().getAppConfigManager().getKeyEventUtils().consumeKeyEvents(combo.getEditor());
        }

        controlHBox.getChildren().add(combos.get(0));

        // setup the dummy combo box
        int numGroups = grpNumbers.size();

        // lambda to get currently been selected sample rates
        Supplier<Map<Integer, String>> selectedRatesSupplier = () -> {
            Map<Integer, String> selectedRates = new HashMap<>();

            // Multi-rate pairs pop-over combos with grpNumbers by position; for example grpNumbers
            // [0, 2, 5] maps the second pop-over combo to group 2. Until a pop-over exists the map
            // stays empty.
            if (isMultirate) {
                if (multiratePopOver != null) {
                    List<ComboBox<String>> multiRateComboBoxes = multiratePopOver.comboBoxes();

                    int index = 0;
                    for (ComboBox<String> combo : multiRateComboBoxes) {
                        String value = combo.getValue();
                        selectedRates.put(grpNumbers.get(index), value);
                        index++;
                    }
                }
            } else {
                // Single-rate reports the value under key 0, taken from the first box in the map's
                // iteration order.
                selectedRates.put(0, comboBoxes().getFirst().getValue());
            }
            return selectedRates;
        };

        // setup the arm pop over control
        MultirateDummyControl multirateDummyControl =
                new MultirateDummyLabelHoverControl(
                        comboBoxes(),
                        Color.BLACK, numGroups,
                        isMultirate,
                        selectedRatesSupplier
                );

        Node multirateDummyComboBox = multirateDummyControl.dummyControl();

        controlHBox.getChildren().add(multirateDummyComboBox);
        controlHBox.getChildren().add(settingsButton);

        // multirate pop over
        settingsButton.setOnAction(event -> multiratePopOver.show(settingsButton));

        // Created last, so a pop-over initialiser must run after this setup to receive this label
        // rather than null.
        groupSampleTimesLabel = new Label();
        controlHBox.getChildren().add(groupSampleTimesLabel);

    }

    /**
     * Wraps toolbar combo 0 in a SampleAveragingComboBox of preferred width 100 and selects the
     * initial averaging value on it.
     */
    public void setupToolbarMultiRateControl(String initialSampleAveraging,
                                             RecordingStreamSampling streamSampling) {

        ComboBox<String> toolbarSampleTimeComboBox = combos.get(0);

        int preferredWidth = 100;

        SampleAveragingComboBox toolbarSampleAveragingComboBox =
                new SampleAveragingComboBox(
                        toolbarSampleTimeComboBox, preferredWidth, initialSampleAveraging, streamSampling
                );

        toolbarSampleAveragingComboBox.getComboBox().setValue(initialSampleAveraging);
    }

    public void initialiseLivePopOver(Map<Integer, RecordingStreamSampling> controls,
                                      Map<Integer, List<FixtureChannel>> groupFixtureChannels, // todo see if can aleviate with grpNumbers etc..
                                      List<String> deviceGroup) {
        // Passes the settings button and the group sample-times label created by
        // setupMultiRateControl.
        multiratePopOver = new MultirateLivePopOver(settingsButton, groupSampleTimesLabel, controls,
                groupFixtureChannels, deviceGroup);
    }

    /**
     * Same layout as setupMultiRateControl, but combo 0 is fixed to a single "Multi-Rate" entry
     * and the summary control is a combo-box style built from it.
     */
    public void setupMultiRateControlArchive(List<Integer> grpNumbers, boolean isMultirate) {

        combos = new HashMap<>();

        controlHBox.setSpacing(5);
        controlHBox.setAlignment(Pos.CENTER_LEFT);

        Label label = new Label("Sample Time:"); // todo add tooltip about multi-rate sampling capabilities
        controlHBox.getChildren().add(label);

        for (Integer grpNumber : grpNumbers) {

            ComboBox<String> combo = new ComboBox<>();
            combo.setPrefHeight(25);
            combo.setMinHeight(25);
            combo.setMaxHeight(25);
            combos.put(grpNumber, combo);

            ConfigManager.getInstance().getAppConfigManager().getKeyEventUtils().consumeKeyEvents(combo.getEditor());
        }

        controlHBox.getChildren().add(combos.get(0));

        combos.get(0).getItems().add("Multi-Rate");
        combos.get(0).getSelectionModel().select(0);
        // Mouse transparency makes the fixed "Multi-Rate" entry display-only.
        combos.get(0).setMouseTransparent(true);

        // setup the arm pop over control
        MultirateDummyControl multirateDummyControl =
                new MultirateDummyComboBoxControl(isMultirate, combos.get(0));

        Node multirateComboBox = multirateDummyControl.dummyControl();

        controlHBox.getChildren().add(multirateComboBox);
        controlHBox.getChildren().add(settingsButton);

        // multirate pop over
        settingsButton.setOnAction(new EventHandler<>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                multiratePopOver.show(settingsButton);
            }
        });

        groupSampleTimesLabel = new Label();
        controlHBox.getChildren().add(groupSampleTimesLabel);

    }

    public void initialiseArchivePopOver(StreamSource streamSource) {
        multiratePopOver = new MultirateArchivePopOver(settingsButton, groupSampleTimesLabel,
                streamSource);
    }

    /**
     * Returns null for a group number that has no combo.
     */
    public ComboBox<String> getComboBox(int grpNumber) {
        return combos.get(grpNumber);
    }

    public String getSelectedTime(int grpNumber) {

        ComboBox<String> grpCombo = getComboBox(grpNumber);

        if (grpCombo == null) return null;

        // Null when no item is selected, as well as when the group has no combo.
        return grpCombo.getSelectionModel().getSelectedItem();
    }

    public String getSelectedTime() {
        return getSelectedTime(0);
    }

    /**
     * Builds a new list on each call in HashMap iteration order, so position in the list need not
     * match group number.
     */
    public List<ComboBox<String>> comboBoxes() {

        List<ComboBox<String>> list = new ArrayList<>();

        for (Map.Entry<Integer, ComboBox<String>> comboBoxEntry : combos.entrySet()) {
            list.add(comboBoxEntry.getValue());
        }

        return list;
    }

    // todo get rid of getComboBox(int grpNumber) etc

    public List<ComboBox<String>> getMultiRateComboBoxes() {
        // Copies the pop-over's list, so a caller changing the returned list does not change the
        // pop-over's; fails before a pop-over is initialised.
        return new ArrayList<>(multiratePopOver.comboBoxes());
    }

    public void setDisable(boolean disable) {

        // The pop-over is optional, but combos must already exist from a setup call.
        if (multiratePopOver != null) multiratePopOver.setDisable(disable);
        combos.values().forEach(box -> box.setDisable(disable));
    }

    /**
     * Group list views come only from a live pop-over in multi-rate mode; every other case returns
     * null.
     */
    public Map<Integer, ListView<String>> getGroupListViews(boolean isLive, boolean isMultiRate) {

        if (!isLive || !isMultiRate) return null;

        if (multiratePopOver instanceof MultirateLivePopOver) {
            return ((MultirateLivePopOver) multiratePopOver).getGroupListViews();
        } else {
            return null;
        }

    }

    public Label getGroupSampleTimesLabel() {
        return groupSampleTimesLabel;
    }
}
