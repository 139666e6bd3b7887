package application.chartWindow.tabPanes.controls.recordingconfig;

import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelEntry;
import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelsControl;
import application.chartWindow.tabPanes.controls.xml.recordingTab.RecordingConfiguration;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.javafx.InfoCircle;
import utils.javafx.QTooltip;
import utils.listeners.QChangeListener;

/**
 * The {@code RecordConfigControl} class allows management of the MPS recording configuration.
 * <p>
 * It provides UI elements to save and load MPS recording configurations.
 * <p>
 * It is not directly involved in the loading of the configuration file. It just provides the content prompting for it.
 * <br>
 * The handling of validation/loading is done in {@link RecordConfigController}
 */
public class RecordConfigControl implements QChangeListener<List<SyntheticChannelEntry>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RecordConfigControl.class);

    // Defaults for UI components
    protected TitledPane titledPane;
    protected VBox anchorPaneVBox;
    // UI components
    private final RecordingConfiguration recordingConfiguration;
    /**
     * Declared here but never assigned inside this class.
     */
    private SyntheticChannelsControl syntheticChannelsControl;
    private Button loadConfigButton;
    private Button saveConfigButton;
    private Label loadedConfigLabel;
    private InfoCircle loadedConfigToolTip;

    /**
     * Initialise the {@code RecordConfigControl}.
     */
    public RecordConfigControl(RecordingConfiguration recordingConfiguration) {
        this.recordingConfiguration = recordingConfiguration;

        // The label, tooltip and info circle must all exist before construction ends, since the
        // setters dereference them without checks.
        buildUI();
    }

    // Logic

    /**
     * Build the UI for the MPS Recording Control.
     */
    private void buildUI() {
        titledPane = new TitledPane();
        titledPane.setAnimated(false);

        loadConfigButton = new Button("Load");
        saveConfigButton = new Button("Save");

        // This text is replaced straight away at the end of buildUI, so it never appears on
        // screen.
        loadedConfigLabel = new Label("None");

// Create an InfoCircle instance
        InfoCircle infoCircle = new InfoCircle("Load recording configuration, currently supports loading Synthetic/Device channel configurations.");
        Node infoCircleNode = infoCircle.createNode(); // Get the node from the InfoCircle

// Create a title header HBox with the label and info circle
        HBox titleHeaderBox = createTitleHeaderBox(infoCircleNode);

// Set the title header HBox as the graphic of the TitledPane
        titledPane.setGraphic(titleHeaderBox);

        // Initialise HBox with labels inside for collapsable hiding
        VBox contentBox = new VBox(5);

        HBox buttonBox = new HBox(5, saveConfigButton, loadConfigButton);
        buttonBox.setAlignment(Pos.BASELINE_CENTER);

        HBox profileLabelBox = createProfileLabelBox();
        HBox profileTooltipBox = createProfileTooltipBox();

        contentBox.getChildren().addAll(buttonBox, profileLabelBox, profileTooltipBox);

        // Must run after createProfileTooltipBox, which creates loadedConfigToolTip; called any
        // earlier it would throw NullPointerException.
        setTextForLoadedConfigLabel("Instrument Default", "The loaded configuration contains the default synthetic channel setup for the connected module/fixture");

        // Set the content box on the TitledPane
        titledPane.setContent(contentBox);
    }

    private HBox createTitleHeaderBox(Node infoCircleNode) {
        HBox headerBox = new HBox();

        Label titleLabel = new Label("Channel Profiles");

        styleTitleLabel(titleLabel);

        headerBox.getChildren().add(titleLabel);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        headerBox.getChildren().add(spacer);

        headerBox.getChildren().add(infoCircleNode);

        headerBox.setAlignment(Pos.CENTER_LEFT);
        headerBox.setSpacing(0);

        // The negative right margin pulls the circle 40 px short of the pane width, keeping it at
        // the right edge of the header; with a 300 px pane the margin is -260.
        titledPane.widthProperty().addListener((observable, oldWidth, newWidth) -> {
            double availableWidth = newWidth.doubleValue();
            double infoCircleWidth = 40;

            Insets margin = new Insets(0, -(availableWidth - infoCircleWidth), 0, 0);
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


    /**
     * Create an HBox containing a default label.
     */
    private HBox createProfileLabelBox() {
        Label defaultLabel = new Label("Loaded Profile: ");

        HBox profileLabelBox = new HBox(5, defaultLabel);
        profileLabelBox.setAlignment(Pos.BASELINE_CENTER);

        return profileLabelBox;
    }

    /**
     * Create an HBox for displaying loaded configuration information and tooltip.
     */
    private HBox createProfileTooltipBox() {
        // The initial text comes from the header of the current configuration, so the header must
        // be non-null at construction.
        loadedConfigToolTip = new InfoCircle(recordingConfiguration.getHeader().getFileDescription());
        Node toolTipNode = loadedConfigToolTip.createNode();

        HBox profileTooltipBox = new HBox(5, loadedConfigLabel, toolTipNode);
        profileTooltipBox.setAlignment(Pos.BASELINE_CENTER);

        return profileTooltipBox;
    }

    /**
     * Set the text for the loaded configuration label and update its tooltip.
     *
     * @param textForLoadedConfigLabel The text to set for the label.
     */
    public void setTextForLoadedConfigLabel(String textForLoadedConfigLabel) {
        loadedConfigLabel.setText(textForLoadedConfigLabel);
        // Reads the description from the shared configuration, so it should be called after that
        // configuration has been updated.
        loadedConfigToolTip.setTextToDisplay(recordingConfiguration.getHeader().getFileDescription());

        QTooltip tooltip = new QTooltip("Loaded Profile: " +textForLoadedConfigLabel);

        // A new tooltip is installed on every call and replaces the earlier one.
        QTooltip.install(loadedConfigLabel, tooltip);
    }

    /**
     * Set the text for the loaded configuration label and update its tooltip.
     *
     * @param textForLoadedConfigLabel   The text to set for the label.
     * @param textForLoadedConfigToolTip The text to display in the info circle.
     */
    public void setTextForLoadedConfigLabel(String textForLoadedConfigLabel , String textForLoadedConfigToolTip) {
        loadedConfigLabel.setText(textForLoadedConfigLabel);
        loadedConfigToolTip.setTextToDisplay(textForLoadedConfigToolTip);

        QTooltip tooltip = new QTooltip("Loaded Profile: " +textForLoadedConfigLabel);

        QTooltip.install(loadedConfigLabel, tooltip);

    }

    public Button getLoadConfigButton() {
        return loadConfigButton;
    }

    public Button getSaveConfigButton() {
        return saveConfigButton;
    }

    /**
     * Never assigned in this class, so this returns null unless a subclass sets it.
     */
    public VBox getAnchorPaneVBox() {
        return anchorPaneVBox;
    }

    public TitledPane getTitledPane() {
        return titledPane;
    }

    /**
     * Any change to the synthetic channel list marks the loaded profile as custom, replacing the
     * file name shown.
     */
    @Override
    public void changedSimple(List<SyntheticChannelEntry> objects) {
        setTextForLoadedConfigLabel("Custom Profile", "User custom channel profile");
    }
}
