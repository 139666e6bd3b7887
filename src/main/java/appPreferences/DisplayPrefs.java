/*
 * Builds the display preferences page: window and recording-start behaviour, refresh interval,
 * digital label and RMS toggles, and per-font sizes. Every control listener writes straight to
 * ConfigManager, so each change is live as soon as it is made. onShow snapshots the current config
 * into fields and syncs the controls. onCancel writes that snapshot back. onClose has nothing to
 * save, and onDefault only resets the two behaviour choice boxes.
 */
package appPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;

import properties.ConfigManager;

import utils.javafx.QTooltip;

public class DisplayPrefs extends PreferencePane {

    /**
     * These snapshot fields are filled by onShow and read by onCancel, so onCancel needs onShow to
     * have run first; fontSizes in particular stays null until then.
     */
    private double channelSummaryUpdateInterval;
    private boolean digitalsShowLabels;
    private boolean showStandardRMS;
    private Map<String, Integer> fontSizes;
    private String startupWindowBehaviour;
    private String recordingStartTabBehaviour;

    /**
     * The first entry is the value onDefault selects for start-up behaviour.
     */
    private final List<String> STARTUP_WINDOW_BEHAVIOURS = List.of("Open in Full Screen", "Remember last window size and position");
    /**
     * These strings are stored in config exactly as shown, so onShow can only reselect a stored
     * value that matches one of them.
     */
    private final List<String> RECORDING_START_TAB_BEHAVIOURS = List.of("None", "Show Annotations Control", "Show Summary Control", "Show Channels Control", "Show Statistics Control", "Show Cursors Control");
    private final Spinner<Double> spinnerChannelSummaryUpdateInterval = new Spinner<>();
    private final CheckBox cbShowLabels = new CheckBox();
    private final CheckBox cbShowStandardRMS = new CheckBox();
    private final ChoiceBox<String> cbDefaultStartupWindowBehaviours = new ChoiceBox<>();
    private final ChoiceBox<String> cbDefaultRecordingStartTabBehaviours = new ChoiceBox<>();
    private final Map<String, Spinner<Integer>> fontSpinners = new HashMap<>();
    private final Button btnDefaultFontSizes = new Button("Reset All");


    public DisplayPrefs() {
        super("Display");
        initialize();
        addToolTips();
    }

    protected void initialize() {

        addTitleRow("Window Behaviour", false);


        cbDefaultStartupWindowBehaviours.setItems(FXCollections.observableList(STARTUP_WINDOW_BEHAVIOURS));
        // A null selection is skipped so a cleared choice box never writes null into the config.
        cbDefaultStartupWindowBehaviours.getSelectionModel().selectedItemProperty().addListener(((observable, oldValue, newValue) -> {
            if(newValue != null) {
                setDefaultStartupWindowBehaviour(newValue);
            }
        }));
        addComponentRow("On start-up", new HBox(10, cbDefaultStartupWindowBehaviours));

        cbDefaultRecordingStartTabBehaviours.setItems(FXCollections.observableList(RECORDING_START_TAB_BEHAVIOURS));
        cbDefaultRecordingStartTabBehaviours.getSelectionModel().selectedItemProperty().addListener(((observable, oldValue, newValue) -> {
            if(newValue != null) {
                setDefaultRecordingStartWindowBehaviour(newValue);
            }
        }));
        addComponentRow("On recording start", new HBox(10, cbDefaultRecordingStartTabBehaviours));



        addTitleRow("Display Values", true);

        // spinnerChannelSummaryUpdateInterval
        double dminValue = 0.1;
        double dmaxValue = 5.0;
        // The spinner opens on the stored interval, in the range 0.1 to 5.0 seconds with steps of
        // 0.1, so one click moves 1.0 to 1.1.
        double dinitValue = ConfigManager.getInstance().getUserConfigManager().getDisplayUpdateInterval();
        double dincValue = 0.1;
        SpinnerValueFactory.DoubleSpinnerValueFactory update_spinnerValueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(dminValue, dmaxValue, dinitValue);
        update_spinnerValueFactory.setAmountToStepBy(dincValue);
        spinnerChannelSummaryUpdateInterval.setValueFactory(update_spinnerValueFactory);
        spinnerChannelSummaryUpdateInterval.setEditable(true);
        // Each committed spinner value is written to config at once; onCancel's snapshot is the
        // only way back.
        spinnerChannelSummaryUpdateInterval.valueProperty().addListener((o, oldValue, newValue) -> ConfigManager.getInstance().getUserConfigManager().setDisplayUpdateInterval(newValue));
        spinnerChannelSummaryUpdateInterval.setPrefWidth(100);

        HBox summaryUpdateContainer = new HBox(5, spinnerChannelSummaryUpdateInterval, new Label(" seconds"));
        summaryUpdateContainer.setAlignment(Pos.CENTER_LEFT);
        addComponentRow("Refresh stats and summary every", summaryUpdateContainer);

        cbShowLabels.setSelected(ConfigManager.getInstance().getUserConfigManager().getDigitalsShowLabels());
        cbShowLabels.selectedProperty().addListener((a, b, c) -> ConfigManager.getInstance().getUserConfigManager().setDigitalsShowLabels(c));
        addComponentRow("Show digital channel names in chart", cbShowLabels);

        cbShowStandardRMS.setSelected(ConfigManager.getInstance().getUserConfigManager().getShowStandardRMS());
        cbShowStandardRMS.selectedProperty().addListener((a, b, c) -> ConfigManager.getInstance().getUserConfigManager().setShowStandardRMS(c));
        addComponentRow("Show standard RMS in Stats", cbShowStandardRMS);

        addTitleRow("Font Sizes", true);
        // Font ids are sorted ignoring case so rows appear alphabetically. Each id also gets an
        // entry in fontSpinners, which onShow and onCancel look up by the same id.
        ConfigManager.getInstance().getAppConfigManager().getAppFonts().getAppFonts().keySet().stream().sorted(String::compareToIgnoreCase).forEach(this::addFontSizeSpinner);
        // Resets fonts in config first, then pushes each default into its spinner. The spinner
        // listener then writes the same size again, so config and spinners agree.
        btnDefaultFontSizes.setOnAction(event -> {
            ConfigManager.getInstance().getAppConfigManager().getAppFonts().setToDefaults();
            fontSpinners.forEach((fontId, integerSpinner) -> {
                int defaultFontSize = ConfigManager.getInstance().getAppConfigManager().getAppFonts().getDefaultFontSize(fontId);
                integerSpinner.getValueFactory().setValue(defaultFontSize);
            });
        });
        addSpanningComponentRow(btnDefaultFontSizes);

    }

    /**
     * Adds one spinner row per font id, limited to sizes 8 to 14 and seeded from the current
     * config size. Every change is written back to that font at once.
     */
    private void addFontSizeSpinner(final String fontId) {
        int minValue = 8;
        int maxValue = 14;
        int initValue = ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFontSize(fontId);
        Spinner<Integer> spinnerFontSize = new Spinner<>();
        SpinnerValueFactory<Integer> fontSize_spinnerValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(minValue, maxValue, initValue);
        spinnerFontSize.setValueFactory(fontSize_spinnerValueFactory);
        spinnerFontSize.setEditable(true);
        spinnerFontSize.valueProperty().addListener((o, oldValue, newValue) -> ConfigManager.getInstance().getAppConfigManager().getAppFonts().setFontSize(fontId, newValue));
        spinnerFontSize.setPrefWidth(100);
        fontSpinners.put(fontId, spinnerFontSize);
        addComponentRow(fontId, spinnerFontSize);
    }

    private void setDefaultStartupWindowBehaviour(final String behaviour) {
        ConfigManager.getInstance().getAppConfigManager().setWindowBehaviourOnStartup(behaviour);
    }

    private void setDefaultRecordingStartWindowBehaviour(final String behaviour) {
        ConfigManager.getInstance().getAppConfigManager().setRecordingStartTabBehaviour(behaviour);
    }


    private void addToolTips() {
        spinnerChannelSummaryUpdateInterval.setTooltip(new QTooltip("Summary/Statistics Display refresh interval"));
        cbShowLabels.setTooltip(new QTooltip("Show/hide digital channel labels"));
        cbShowStandardRMS.setTooltip(new QTooltip("Show/hide standard RMS"));
        btnDefaultFontSizes.setTooltip(new QTooltip("Resets all font sizes to their default values"));
    }

    @Override
    public void onShow() {

        // Selecting the stored value fires the selection listener, which writes the same value
        // back, so the config is left unchanged.
        startupWindowBehaviour = ConfigManager.getInstance().getAppConfigManager().getWindowBehaviourOnStartup();
        cbDefaultStartupWindowBehaviours.getSelectionModel().select(startupWindowBehaviour);

        recordingStartTabBehaviour = ConfigManager.getInstance().getAppConfigManager().getRecordingStartTabBehaviour();
        cbDefaultRecordingStartTabBehaviours.getSelectionModel().select(recordingStartTabBehaviour);


        // store initial values and set UI
        channelSummaryUpdateInterval = ConfigManager.getInstance().getUserConfigManager().getDisplayUpdateInterval();
        // Setting the spinner fires its listener with the same interval, so the config is not
        // changed by this sync.
        spinnerChannelSummaryUpdateInterval.getValueFactory().setValue(channelSummaryUpdateInterval);

        digitalsShowLabels = ConfigManager.getInstance().getUserConfigManager().getDigitalsShowLabels();
        cbShowLabels.setSelected(ConfigManager.getInstance().getUserConfigManager().getDigitalsShowLabels());

        showStandardRMS = ConfigManager.getInstance().getUserConfigManager().getShowStandardRMS();
        cbShowStandardRMS.setSelected(ConfigManager.getInstance().getUserConfigManager().getShowStandardRMS());

        // The map is rebuilt on each show so the snapshot only holds sizes from this opening of
        // the page.
        fontSizes = new HashMap<>();

        for (Map.Entry<String, Font> entry : ConfigManager.getInstance().getAppConfigManager().getAppFonts().getAppFonts().entrySet()) {
            // Font sizes are doubles and are truncated to int, so a size of 12.5 is stored and
            // shown as 12.
            fontSizes.put(entry.getKey(), (int) entry.getValue().getSize());
            // Every font id present now must have had a spinner created in the constructor; an id
            // added later has no entry here, and get returns null.
            fontSpinners.get(entry.getKey()).getValueFactory().setValue((int) entry.getValue().getSize());
        }
    }

    @Override
    public void onCancel() {

        // Behaviour settings are restored in config only; the choice boxes are reselected from
        // config on the next onShow.
        ConfigManager.getInstance().getAppConfigManager().setWindowBehaviourOnStartup(startupWindowBehaviour);
        ConfigManager.getInstance().getAppConfigManager().setRecordingStartTabBehaviour(recordingStartTabBehaviour);

        // Reset controls
        ConfigManager.getInstance().getUserConfigManager().setDisplayUpdateInterval(channelSummaryUpdateInterval);
        // The config is restored before the spinner is reset, and the spinner listener then
        // rewrites the same value.
        spinnerChannelSummaryUpdateInterval.getValueFactory().setValue(channelSummaryUpdateInterval);

        ConfigManager.getInstance().getUserConfigManager().setDigitalsShowLabels(digitalsShowLabels);
        ConfigManager.getInstance().getUserConfigManager().setShowStandardRMS(showStandardRMS);

        // Each font is restored in config and in its spinner; the spinner's listener repeats the
        // same write.
        for (Map.Entry<String, Integer> entry : fontSizes.entrySet()) {
            ConfigManager.getInstance().getAppConfigManager().getAppFonts().setFontSize(entry.getKey(), entry.getValue());
            fontSpinners.get(entry.getKey()).getValueFactory().setValue(entry.getValue());
        }
    }


    /**
     * Every control already wrote its value when it changed, so closing has nothing left to save.
     */
    @Override
    public boolean onClose() {
        // Do Nothing
        return true;
    }

    @Override
    public void onDefault() {

        // Only the two behaviour choice boxes are reset, and each selection is saved to config
        // through its listener. The other controls keep their current values.
        cbDefaultStartupWindowBehaviours.getSelectionModel().select(STARTUP_WINDOW_BEHAVIOURS.get(0));
        cbDefaultRecordingStartTabBehaviours.getSelectionModel().select("Show Summary Control");

    }

}
