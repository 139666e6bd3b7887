package application.chartWindow.tabPanes.controls.autoanno;

import Channels.ChannelInfoRecord;

import com.elsano.channels.ChannelManager;
import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Pane for choosing the group and channel an auto annotation applies to. It supplies no trigger
 * condition of its own.
 */
public class GroupChannelTitledPane extends ConditionTitledPane {

    private final ChannelManager channelManager;

    protected VBox anchorPaneVBox;
    protected ChoiceBox<String> groupChoiceBox;
    protected ChoiceBox<String> channelChoiceBox;

    public GroupChannelTitledPane(TriggerAutoAnnotationDialog triggerAutoAnnotationDialog, ChannelManager channelManager) {
        super(triggerAutoAnnotationDialog);
        this.channelManager = channelManager;
        this.titledPaneType = Types.TitledPaneType.GROUP_CHANNEL;
        this.initialise();
    }

    private void initialise() {
        // The pane is always expanded and cannot be collapsed, so the choice boxes stay visible.
        this.setAnimated(false);
        this.setText("Group / Channel");
        this.setExpanded(true);
        this.setCollapsible(false);
        this.buildUI();
        this.addListeners();
    }

    /**
     * Method is used to setup the contents of the title pane. Group and channel
     * drop down lists are being set.
     */
    private void buildUI() {
        this.anchorPaneVBox = new VBox();
        this.anchorPaneVBox.setSpacing(5);
        this.anchorPaneVBox.setPadding(new Insets(10, 0, 0, 10));

        VBox.setVgrow(this.anchorPaneVBox, Priority.ALWAYS);

        setContent(this.anchorPaneVBox);

        final double choiceBoxW = 107.5;

        HBox groupChannelLabelsHBox = new HBox();
        groupChannelLabelsHBox.setAlignment(Pos.CENTER_LEFT);
        groupChannelLabelsHBox.setMinWidth(300);
        groupChannelLabelsHBox.setPrefWidth(300);
        groupChannelLabelsHBox.setSpacing(5);

        Label groupLabel = new Label("Group");
        Label channelLabel = new Label("Channel");
        groupLabel.setPrefWidth(choiceBoxW);
        groupLabel.setMinWidth(choiceBoxW);
        channelLabel.setPrefWidth(choiceBoxW);
        channelLabel.setMinWidth(choiceBoxW);

        groupChannelLabelsHBox.getChildren().addAll(groupLabel, channelLabel);

        // place the choiceboxes on an hbox
        HBox groupChannelHBox = new HBox();
        groupChannelHBox.setAlignment(Pos.CENTER_LEFT);
        groupChannelHBox.setPrefWidth(300);
        groupChannelHBox.setMinWidth(300);
        groupChannelHBox.setSpacing(5);

        this.groupChoiceBox = new ChoiceBox<>();
        this.channelChoiceBox = new ChoiceBox<>();
        this.groupChoiceBox.setPrefWidth(choiceBoxW);
        this.groupChoiceBox.setMinWidth(choiceBoxW);
        this.channelChoiceBox.setPrefWidth(choiceBoxW);
        this.channelChoiceBox.setMinWidth(choiceBoxW);

        groupChannelHBox.getChildren().addAll(this.groupChoiceBox, this.channelChoiceBox);

        // add elements to anchor pane
        this.anchorPaneVBox.getChildren().add(groupChannelLabelsHBox);
        this.anchorPaneVBox.getChildren().add(groupChannelHBox);
        // validationLabel comes from the parent class and shows the messages set in
        // validateUserInput.
        this.anchorPaneVBox.getChildren().add(this.validationLabel);

        // This must run after both choice boxes exist, because it fills both of them.
        populateGroupChannelChoiceBoxes();
    }

    /**
     * Method adds listeners to the title pane group/channel drop down boxes
     */
    private void addListeners() {
        this.groupChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, group) -> {
            // Clearing the group list sets the selection to null, so that change is ignored here.
            if (group == null) {
                return;
            }

            // When a group is chosen, the channel list is narrowed to that group's channels, with
            // "None" first and selected. An earlier channel choice is not kept.
            List<String> groupChannels = this.triggerAutoAnnoControl.groupChannels(group);
            this.channelChoiceBox.getItems().clear();
            this.channelChoiceBox.getItems().add("None");

            for (String groupChannel : groupChannels) {
                this.channelChoiceBox.getItems().add(groupChannel);
            }
            this.channelChoiceBox.getSelectionModel().select("None");
        });

        // Channel-change callbacks may arrive off the FX thread, so the rebuild is passed to the
        // FX thread.
        this.channelManager.addKnownChannelChangeListener(list -> {
            // A rebuild resets both boxes to "None", which drops the user's current selection.
            JavaFXUtilities.runOnFxThread(this::populateGroupChannelChoiceBoxes);
        });
    }

    /**
     * Method is used to populate a group & channel choice box based on
     * channels(pod) defined in channel manager.
     */
    private void populateGroupChannelChoiceBoxes() {
        // Both lists start with a "None" entry, which validateUserInput treats as no selection.
        this.groupChoiceBox.getItems().clear();
        this.channelChoiceBox.getItems().clear();

        this.groupChoiceBox.getItems().add("None");
        this.channelChoiceBox.getItems().add("None");

        final Map<String, List<ChannelInfoRecord>> orderedGroupChannelMap = this.channelManager.getOrderedGroupChannelMap();

        orderedGroupChannelMap
                .keySet()
                .forEach(s -> this.groupChoiceBox.getItems().add(s));

        // Before any group is chosen, the channel list holds every channel name across all groups.
        // A name shared by several groups appears only once.
        orderedGroupChannelMap
                .values()
                .stream()
                .flatMap(Collection::stream)
                .map(ChannelInfoRecord::getName)
                .forEach(s -> {
                    if (!this.channelChoiceBox.getItems().contains(s)) {
                        this.channelChoiceBox.getItems().add(s);
                    }
                });

        this.groupChoiceBox.getSelectionModel().select("None");
        this.channelChoiceBox.getSelectionModel().select("None");
    }

    /**
     * Method returns the group defined in the title pane
     *
     * @return string with selected group
     */
    public String selectedGroup() {
        return this.groupChoiceBox.getSelectionModel().getSelectedItem();
    }

    /**
     * Getter for the channel defined in the title pane.
     *
     * @return string with channel as selected in the title pane.
     */
    public String selectedChannel() {
        return this.channelChoiceBox.getSelectionModel().getSelectedItem();
    }

    /**
     * Method is used to set group within the title pane
     *
     * @param group string with channel group to set
     */
    public void selectedGroup(String group) {
        this.groupChoiceBox.getSelectionModel().select(group);
    }

    /**
     * Method is used to set channel within the title pane
     *
     * @param channel Channel string name to be set in the title pane
     */
    public void selectedChannel(String channel) {
        this.channelChoiceBox.getSelectionModel().select(channel);
    }

    /**
     * Checks whether a group named "digital" is available in the group list.
     * Assumption is that there is a group dedicated to storing digital states
     * of different pins.
     * @return true if a digital group is available, false otherwise.
     */
    public boolean isDigitalGroup() {
        // The name match ignores case, so "Digital" and "DIGITAL" both count.
        for (String item : this.groupChoiceBox.getItems()) {
            if (item.equalsIgnoreCase("digital")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The group/channel pane provides no trigger condition.
     * @return always null
     */
    @Override
    public TriggerCondition getTriggerCondition() {
        return null;
    }

    @Override
    public boolean isSelected() {
        // This pane is never reported as selected, whatever the user has chosen.
        return false;
    }

    @Override
    public boolean validateUserInput() {
        // Both boxes always contain "None" and select it on rebuild, so a selection is normally
        // present here.
        String group = this.groupChoiceBox.getSelectionModel().getSelectedItem();
        String channel = this.channelChoiceBox.getSelectionModel().getSelectedItem();
        // The group is checked first, so a missing group is the only error shown even when the
        // channel is also "None".
        if (group.equals("None")) {
            validationLabel.setText("No group selected");
            validationLabel.setVisible(true);
            return false;
        } else if (channel.equals("None")) {
            validationLabel.setText("No channel selected");
            validationLabel.setVisible(true);
            return false;
        }
        return true;
    }
}
