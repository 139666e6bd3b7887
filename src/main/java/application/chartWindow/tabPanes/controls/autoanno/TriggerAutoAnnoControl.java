/*
 * Builds and runs the auto-annotation section of a triggering tab. It has a "By Channel Value"
 * grid with group and channel filter boxes, Add/Edit/Delete/Clear buttons and a table, and, when
 * the device supports a breaker, a "By Event" grid of breaker event checkboxes. Group and channel
 * lists come from the controller's stream header preview when that is supported, otherwise from
 * the channel manager. Per-channel annotations live in the map held by AutoAnnotationManager,
 * keyed "group:channel"; the public methods read, write, search and reset that shared map. A
 * stream-running listener disables the pane while streaming and resets the manager on every start
 * and stop.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import Channels.ChannelInfoRecord;

import annotations.AnnotationTypes;

import application.Globals;
import application.chartWindow.tabPanes.triggering.TriggeringTabPane;
import application.chartWindow.tabPanes.triggering.TriggeringTabPaneUI;

import breaker.controller.BreakerController;
import breaker.model.annotations.BreakerAnnotationConfig;
import breaker.model.annotations.BreakerAnnotationEvent;

import com.elsano.channels.ChannelManager;
import com.elsano.qc.channelFunctions.ChannelPreviewData;
import com.elsano.qc.jfxutils.JavaFXUtilities;

import dataSource.DeviceChannels;

import fixtures.FixtureChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import device.controller.CommonController;
import device.virtualDevice.VirtualDevice;

import utils.pairs.StringPair;

public class TriggerAutoAnnoControl
{
    /**
     * Source of the tab's UI nodes and of the virtual device used for breaker support and fixture
     * unit lookups.
     */
    protected TriggeringTabPane triggeringTabPane;
    private final ChannelManager channelManager;
    private final CommonController commonController;
    private final AutoAnnotationManager autoAnnotationManager;

    /**
     * These three nodes come from the tab's UI object; this class fills them but does not create
     * them.
     */
    protected TitledPane titledPane;
    protected AnchorPane anchorPane;
    protected VBox anchorPaneVBox;

    protected HBox groupChannelHBox;
    /**
     * The choice boxes, buttons and table stay null unless the constructor was given
     * allowChannelValueControls.
     */
    protected ChoiceBox<String> groupChoiceBox;
    protected ChoiceBox<String> channelChoiceBox;

    protected HBox buttonHBox;
    protected Button addButton;
    protected Button editButton;
    protected Button deleteButton;
    protected Button clearButton;

    protected TriggerAutoAnnoTable groupChannelTable;
    /**
     * Starts false whatever the stream's current state is, and changes only when streamRunning
     * changes.
     */
    private boolean isStreaming;


    public TriggerAutoAnnoControl(TriggeringTabPane triggeringTabPane, boolean initiallyExpanded, boolean allowChannelValueControls, boolean allowEventControls,
                                  ChannelManager channelManager, AutoAnnotationManager autoAnnotationManager, ReadOnlyBooleanProperty streamRunning,
                                  CommonController commonController)
    {
        this.triggeringTabPane = triggeringTabPane;
        this.channelManager = channelManager;
        this.autoAnnotationManager = autoAnnotationManager;
        this.commonController = commonController;

        TriggeringTabPaneUI triggeringTabPaneUI = triggeringTabPane.getTriggeringTabPaneUI();
        this.titledPane = triggeringTabPaneUI.getAutoAnnoTitledPane();
        this.anchorPane = triggeringTabPaneUI.getAutoAnnoAnchorPane();
        this.anchorPaneVBox = triggeringTabPaneUI.getAutoAnnoVBox();

        // The fields above must be set first: buildUI uses the UI nodes, and the table it creates
        // is given this instance.
        buildUI(initiallyExpanded, allowChannelValueControls, allowEventControls);

        //filter listeners are only attached for live connections
        if( allowChannelValueControls && Globals.streamingInterfaceClass.isLiveConnection().get() )
        {
            // This runs after buildUI because the listeners attach to choice boxes that buildUI
            // creates; without the listeners, filter selections never reach the table.
            addListeners();
        }

        // A change listener fires only on later changes, so a stream already running at
        // construction does not disable the pane.
        streamRunning.addListener((observable, oldRunning, running) -> onStreamRunningChange(running));

        this.isStreaming = false;
    }

    private void buildUI(boolean initiallyExpanded, boolean allowChannelValueControls, boolean allowEventControls)
    {
        this.titledPane.setAnimated(false);
        this.anchorPaneVBox.setSpacing(5.0);

        if(allowChannelValueControls)
        {
            // The table must exist before the grid is built, because
            // createChannelValueAnnotationControls adds its table node to the grid; in the other
            // order that add would hit a null table.
            this.groupChannelTable = new TriggerAutoAnnoTable(this, this.channelManager, this.autoAnnotationManager);

            createChannelValueAnnotationControls();

            // Called only after the four buttons exist.
            this.groupChannelTable.createButtonHandlers();

            // Fills both boxes and selects "All" before any filter listener is attached, so this
            // first selection does not update the table.
            updateGroupChannelChoiceBoxes();
            buttonsSetDisable();

            // Each change to the known channels rebuilds both boxes through runOnFxThread, since
            // the refill edits JavaFX control items.
            this.channelManager.addKnownChannelChangeListener(list -> JavaFXUtilities.runOnFxThread(this::updateGroupChannelChoiceBoxes));
        }

        if(allowEventControls)
        {
            this.createEventAnnotationControls();
        }

        AnchorPane.setTopAnchor(this.anchorPaneVBox, 1.0);
        AnchorPane.setLeftAnchor(this.anchorPaneVBox, 1.0);
        this.titledPane.setExpanded(initiallyExpanded);
    }

    private void createChannelValueAnnotationControls()
    {
        // Four 25% columns: each button gets one quarter of the width, and each choice box spans
        // two columns, which is half.
        GridPane gridPane = new GridPane(5. , 5.);

        for(int i = 0; i < 4; i++)
        {
            ColumnConstraints columnConstraints = new ColumnConstraints();
            columnConstraints.setPercentWidth(25);
            columnConstraints.setFillWidth(true);
            gridPane.getColumnConstraints().add(columnConstraints);
        }

        int row = 0;

        Label channelAnnotationLabel = new Label("By Channel Value");
        channelAnnotationLabel.setStyle("-fx-font-weight : bold;");
        // Title and section labels span all four columns (column 0, span 4).
        gridPane.add(channelAnnotationLabel, 0, row, 4, 1);
        row++;

        Label filterLabel = new Label("Filter By");
        gridPane.add(filterLabel, 0, row, 4, 1);
        row++;

        Label groupLabel = new Label("Group");
        gridPane.add(groupLabel, 0, row, 2, 1);
        Label channelLabel = new Label("Channel");
        gridPane.add(channelLabel, 2, row, 2, 1);
        row++;

        this.groupChoiceBox = new ChoiceBox<>();
        this.groupChoiceBox.setMaxWidth(Double.MAX_VALUE);
        gridPane.add(this.groupChoiceBox, 0, row, 2, 1);

        this.channelChoiceBox = new ChoiceBox<>();
        this.channelChoiceBox.setMaxWidth(Double.MAX_VALUE);
        gridPane.add(this.channelChoiceBox, 2, row, 2, 1);
        row++;

        this.addButton = new Button("Add");
        this.addButton.setMaxWidth(Double.MAX_VALUE);
        this.editButton = new Button("Edit");
        this.editButton.setMaxWidth(Double.MAX_VALUE);
        this.deleteButton = new Button("Delete");
        this.deleteButton.setMaxWidth(Double.MAX_VALUE);
        this.clearButton = new Button("Clear");
        this.clearButton.setMaxWidth(Double.MAX_VALUE);

        // addRow puts the four buttons in columns 0 to 3 of one row.
        gridPane.addRow(row, addButton, editButton, deleteButton, clearButton);
        row++;

        // The table takes the last row and spans all four columns.
        gridPane.add(this.groupChannelTable.table, 0, row, 4, 1);

        anchorPaneVBox.getChildren().add(gridPane);
    }

    private void createEventAnnotationControls()
    {
        VirtualDevice virtualDevice = this.triggeringTabPane.getChartWindowController().getVirtualDevice();
        // Devices without a breaker get no event section; nothing is added to the VBox.
        if (virtualDevice.supportsBreaker())
        {
            GridPane eventAnnotationContainer = new GridPane(10., 5.);
            eventAnnotationContainer.setPadding(new Insets(15, 0, 0, 0));

            int row = 0;

            Label eventAnnotationLabel = new Label("By Event");
            eventAnnotationLabel.setStyle("-fx-font-weight : bold;");
            eventAnnotationContainer.add(eventAnnotationLabel, 0, row, 2, 1);
            row++;

            eventAnnotationContainer.add(new Label("Breaker Events"), 0, row, 2, 1);
            row++;

            BreakerController breakerController = virtualDevice.getBreakerController();
            // One dialog instance is shared by the edit buttons of every event.
            EditBreakerEventAnnotationDialog editBreakerEventAnnotationDialog = new EditBreakerEventAnnotationDialog();

            // The icon is loaded once at 14x14, keeping its ratio with smooth scaling; each button
            // gets its own ImageView over this shared Image, since a node can have only one
            // parent.
            Image editImage = new Image(getClass().getResource("/application/icons/edit_24dp_000000.png").toExternalForm(), 14, 14, true, true);

            for (BreakerAnnotationEvent event : BreakerAnnotationEvent.values())
            {
                CheckBox checkbox = new CheckBox(event.getDisplayValue());
                // Starts unchecked whatever the breaker controller currently has enabled.
                checkbox.setSelected(false);
                // Checking enables the event with its stored config, or a default one; unchecking
                // disables the event and keeps no config here.
                checkbox.setOnAction((ActionEvent actionEvent) -> {
                    boolean add = checkbox.isSelected();
                    if (add)
                    {
                        BreakerAnnotationConfig breakerAnnotationConfig = getBreakerAnnotationConfig(event, breakerController);
                        breakerController.enableAnnotationEvent(event, breakerAnnotationConfig);
                    }
                    else
                    {
                        breakerController.disableAnnotationEvent(event);
                    }
                });

                Button editButton = new Button();
                editButton.setGraphic(new ImageView(editImage));
                editButton.setPrefHeight(18.0);
                editButton.setPrefWidth(18.0);
                editButton.setPadding(Insets.EMPTY);

                // The dialog starts from the stored or default config. When the dialog returns a
                // config, the event is enabled with it and the box is ticked. setSelected does not
                // fire the checkbox's action, so the enable is not repeated. An empty result
                // leaves everything as it was.
                editButton.setOnAction((ActionEvent actionEvent) -> {
                    BreakerAnnotationConfig existingConfig = getBreakerAnnotationConfig(event, breakerController);
                    Optional<BreakerAnnotationConfig> revisedConfig = editBreakerEventAnnotationDialog.showDialog(event, existingConfig);
                    if (revisedConfig.isPresent())
                    {
                        breakerController.enableAnnotationEvent(event, revisedConfig.get());
                        checkbox.setSelected(true);
                    }
                });

                // Checkbox in column 0 and its edit button in column 1.
                eventAnnotationContainer.addRow(row, checkbox, editButton);
                row++;
            }

            anchorPaneVBox.getChildren().add(eventAnnotationContainer);
        }
    }

    /**
     * Returns the controller's stored config for the event. If there is none, it builds a COMMENT
     * config with default text, e.g. AUTO_CYCLE_STOP gives "End Plug/Pull Cycle". The default is
     * not stored in the controller until enableAnnotationEvent is called with it. The enum switch
     * has no default branch, so a new BreakerAnnotationEvent constant will not compile until a
     * case is added.
     */
    private BreakerAnnotationConfig getBreakerAnnotationConfig(BreakerAnnotationEvent event, BreakerController breakerController)
    {
        BreakerAnnotationConfig breakerAnnotationConfig = breakerController.getAnnotationConfig(event);
        if(breakerAnnotationConfig == null)
        {
            String text = switch( event )
                    {
                        case GLITCH_ONCE -> "Glitch Once";
                        case GLITCH_CYCLE_START -> "Start Glitch Cycle";
                        case GLITCH_CYCLE_STOP -> "End Glitch Cycle";
                        case AUTO_CYCLE_START -> "Start Plug/Pull Cycle";
                        case AUTO_CYCLE_STOP -> "End Plug/Pull Cycle";
                        case ANNOTATE_ON_PLUG -> "Plugged";
                        case ANNOTATE_ON_PULL -> "Pulled";
                    };

            breakerAnnotationConfig = new BreakerAnnotationConfig();
            breakerAnnotationConfig.setAnnotationString(text);
            breakerAnnotationConfig.setAnnotationType(AnnotationTypes.COMMENT);
        }

        return breakerAnnotationConfig;
    }

    private void addListeners()
    {
        // Each change of group replaces the channel list with "All" plus that group's channels and
        // selects "All", which in turn fires the channel listener. A null selection happens while
        // the items are being cleared and is ignored.
        this.groupChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldGroup, selectedGroup) -> {
            if (selectedGroup == null)
            {
                return;
            }

            List<String> groupChannels = groupChannels(selectedGroup);

            this.channelChoiceBox.getItems().clear();
            this.channelChoiceBox.getItems().add("All");

            for (String groupChannel : groupChannels)
            {
                this.channelChoiceBox.getItems().add(groupChannel);
            }

            this.channelChoiceBox.getSelectionModel().select("All");
        });

        // Both selections must be present, since the table is updated for a group and channel
        // pair; a group change reaches here through the select("All") above.
        this.channelChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldChannel, selectedChannel) -> {
            String group = this.groupChoiceBox.getSelectionModel().getSelectedItem();
            if (group == null || selectedChannel == null)
            {
                return;
            }

            this.groupChannelTable.update(group, selectedChannel);
        });
    }

    /**
     * With preview support, names are collected from preview entries whose group matches
     * case-insensitively, each name once, in the map's value order. The list is returned as soon
     * as getStreamHeaderPreview returns, so it holds only what the callback added by then.
     * Otherwise names come from the channel manager, and a "Digital" group (any case) without
     * "Trigger" gets it appended; e.g. [D0, D1] becomes [D0, D1, Trigger].
     */
    protected List<String> groupChannels(String group)
    {
        if (this.commonController != null && this.commonController.isStreamHeaderPreviewSupported())
        {
            List<String> groupChannels = new ArrayList<>();
            this.commonController.getStreamHeaderPreview(channelPreviewDataMap -> channelPreviewDataMap.values().stream()
                    .filter(channelPreviewData -> channelPreviewData.group().equalsIgnoreCase(group))
                    .forEach(channelPreviewData -> {
                        if(!groupChannels.contains(channelPreviewData.name()))
                        {
                            groupChannels.add(channelPreviewData.name());
                        }
            }));

            return groupChannels;
        }

        List<String> baseList = this.channelManager.getGroupChannels(group).stream()
                .map(ChannelInfoRecord::getName)
                .toList();

        if (group.equalsIgnoreCase("Digital") && !baseList.contains("Trigger"))
        {
            // toList() gives an unmodifiable list, so a mutable copy is needed before appending.
            ArrayList<String> result = new ArrayList<>(baseList);
            result.add("Trigger");
            return result;
        }

        return baseList;
    }

    /**
     * Units are tried in this order: the stream header preview, then the channel record's units,
     * then "%" for groups ending in '%', then a matching fixture channel; "" if nothing matches.
     * For example, group "Voltage", channel "V1", a record without units and sorted group id 0
     * finds a fixture channel with group 0, name "v1" and type "V", and returns its unit.
     */
    protected String getChannelUnits(String group, String channel)
    {
        if (this.commonController != null && this.commonController.isStreamHeaderPreviewSupported())
        {
            StringBuilder output = new StringBuilder();
            boolean success = this.commonController.getStreamHeaderPreview(channelPreviewDataMap -> {
                // The preview map's lookup takes the channel first and the group second.
                ChannelPreviewData previewData = channelPreviewDataMap.get(channel, group);
                if(previewData != null)
                {
                    output.append(previewData.units());
                }
            });

            // A failed preview call, or a channel found with empty units, falls through to the
            // channel manager instead of returning "".
            if (success && !output.isEmpty())
            {
                return output.toString();
            }
        }

        DeviceChannels deviceChannels = this.channelManager.getDeviceChannels();
        ChannelInfoRecord cir = deviceChannels.getByGroupAndName(group, channel);
        if (cir == null)
        {
            // Unknown group and channel pairs have no units.
            return "";
        }

        //if the channel manager provides a unit, use it
        String cirUnits = cir.getUnits();
        if (cirUnits != null && !cirUnits.isEmpty())
        {
            return cirUnits;
        }

        //If the group name ends with '%', the unit is always '%'
        if (group.endsWith("%"))
        {
            return "%";
        }

        //Otherwise look the unit up in the fixture channels. This falls through to "" if no fixture unit is found.
        int cirSortedGroupId = cir.getSortedGroupId();
        // Fixture channels are matched on the record's sorted group id, not on the group name.
        List<FixtureChannel> fixtureChannels = this.triggeringTabPane.getVirtualDevice().getFixture().getFixtureChannels().getFixtureChannels();

        //Fixture channel type expected for the group
        String expectedType = switch( group.toLowerCase() )
        {
            case "voltage" -> "V";
            case "current" -> "A";
            case "digital" -> "D";
            case "power" -> "W";
            // Any other group gives "", which matches only fixture channels whose type is empty.
            default -> "";
        };

        return fixtureChannels.stream()
                .filter(fixtureChannel -> fixtureChannel.group == cirSortedGroupId &&
                                          fixtureChannel.name.equalsIgnoreCase(channel) &&
                                          expectedType.equalsIgnoreCase(fixtureChannel.type) &&
                                          fixtureChannel.unit != null
                )
                .map(fixtureChannel -> fixtureChannel.unit)
                .findFirst()
                .orElse("");
    }

    /**
     * Rebuilds both boxes from scratch with "All" first, and ends by selecting "All" in each. The
     * channel box lists each name once even when several groups share it. With preview support,
     * groups and names come from the preview in value order. Otherwise groups are the ordered
     * map's keys, and "Trigger" is added when an exact "Digital" key exists.
     */
    private void updateGroupChannelChoiceBoxes()
    {
        this.groupChoiceBox.getItems().clear();
        this.channelChoiceBox.getItems().clear();

        this.groupChoiceBox.getItems().add("All");
        this.channelChoiceBox.getItems().add("All");

        if (this.commonController != null && this.commonController.isStreamHeaderPreviewSupported())
        {
            this.commonController.getStreamHeaderPreview(channelPreviewDataMap ->
                    channelPreviewDataMap.values().forEach(channelPreviewData -> {
                        if (!this.groupChoiceBox.getItems().contains(channelPreviewData.group()))
                        {
                            this.groupChoiceBox.getItems().add(channelPreviewData.group());
                        }

                        if (!this.channelChoiceBox.getItems().contains(channelPreviewData.name()))
                        {
                            this.channelChoiceBox.getItems().add(channelPreviewData.name());
                        }
                    })
            );

        }
        else
        {
            Map<String, List<ChannelInfoRecord>> orderedGroupChannelMap = this.channelManager.getOrderedGroupChannelMap();
            orderedGroupChannelMap.keySet().forEach(s -> this.groupChoiceBox.getItems().add(s));

            orderedGroupChannelMap.values().stream()
                    .flatMap(Collection::stream)
                    .map(ChannelInfoRecord::getName)
                    .forEach(s -> {
                        if (!this.channelChoiceBox.getItems().contains(s))
                        {
                            this.channelChoiceBox.getItems().add(s);
                        }
                    });


            if (orderedGroupChannelMap.containsKey("Digital") && !this.channelChoiceBox.getItems().contains("Trigger"))
            {
                this.channelChoiceBox.getItems().add("Trigger");
            }
        }


        this.groupChoiceBox.getSelectionModel().select("All");
        this.channelChoiceBox.getSelectionModel().select("All");

    }

    /**
     * Despite its name, this enables all four buttons.
     */
    private void buttonsSetDisable()
    {
        this.addButton.setDisable(false);
        this.editButton.setDisable(false);
        this.deleteButton.setDisable(false);
        this.clearButton.setDisable(false);
    }

    /**
     * Disables the whole titled pane, the event checkboxes included, not only the channel-value
     * controls.
     */
    public void setDisable(boolean disabled)
    {
        this.titledPane.setDisable(disabled);
    }

    public GroupChannelAnnotations getGroupChannelAnnotations(String group, String channel)
    {
        // Same key format as the shared map, e.g. group "Voltage", channel "V1" gives
        // "Voltage:V1".
        String key = group + ":" + channel;
        return this.autoAnnotationManager.getGroupChannelAnnotations().get(key);
    }

    public void addGroupChannelAnnotations(String group, String channel, GroupChannelAnnotations grpChAnnotations)
    {
        String key = group + ":" + channel;
        // Replaces any entry already held under the same group and channel key.
        this.autoAnnotationManager.getGroupChannelAnnotations().put(key, grpChAnnotations);
    }

    /**
     * The caller must pass an already-built "group:channel" key.
     */
    public GroupChannelAnnotations getGroupChannelAnnotations(String key)
    {
        return this.autoAnnotationManager.getGroupChannelAnnotations().get(key);
    }

    /**
     * Searches every group's annotations and returns the first match in the map's iteration order,
     * or null if no group holds the id.
     */
    public AutoAnnotation autoAnnotationFromID(int id)
    {
        for( Map.Entry<String, GroupChannelAnnotations> entry : this.autoAnnotationManager.getGroupChannelAnnotations().entrySet() )
        {
            GroupChannelAnnotations groupChannelAnnotations = entry.getValue();
            AutoAnnotation autoAnnotation = groupChannelAnnotations.getAutoAnnotation(id);
            if (autoAnnotation != null)
            {
                return autoAnnotation;
            }
        }

        return null;
    }

    /**
     * Same search as autoAnnotationFromID, but returns the owning entry's group and channel fields
     * rather than parsing the key.
     */
    public StringPair groupChannelFromID(int id)
    {
        for( Map.Entry<String, GroupChannelAnnotations> entry : this.autoAnnotationManager.getGroupChannelAnnotations().entrySet() )
        {
            GroupChannelAnnotations groupChannelAnnotations = entry.getValue();
            AutoAnnotation autoAnnotation = groupChannelAnnotations.getAutoAnnotation(id);
            if (autoAnnotation != null)
            {
                return new StringPair(groupChannelAnnotations.group, groupChannelAnnotations.channel);
            }
        }

        return null;
    }

    public void clearGroupChannelAnnotations()
    {
        // Clears the manager's map itself, so every user of that map sees it empty.
        this.autoAnnotationManager.getGroupChannelAnnotations().clear();
    }

    public boolean hasAutoTriggerAnnotations()
    {
        // True when any group entry exists, even if that entry holds no annotations.
        return !this.autoAnnotationManager.getGroupChannelAnnotations().isEmpty();
    }

    public boolean hasIncompleteAutoTriggerAnnotations()
    {
        // Stops at the first group that reports incomplete annotations.
        for( Map.Entry<String, GroupChannelAnnotations> entry : this.autoAnnotationManager.getGroupChannelAnnotations().entrySet() )
        {
            GroupChannelAnnotations groupChannelAnnotations = entry.getValue();
            boolean incomplete = groupChannelAnnotations.hasIncompleteAutoTriggerAnnotations();
            if( incomplete )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Calls reset on every annotation in every group; used when a stream stops.
     */
    public void resetAnnotationCompletes()
    {
        for( Map.Entry<String, GroupChannelAnnotations> entry : this.autoAnnotationManager.getGroupChannelAnnotations().entrySet() )
        {
            GroupChannelAnnotations groupChannelAnnotations = entry.getValue();
            for( AutoAnnotation autoAnnotation : groupChannelAnnotations.autoAnnotations )
            {
                autoAnnotation.reset();
            }
        }
    }

    public boolean getIsStreaming()
    {
        return this.isStreaming;
    }

    /**
     * On start, the pane is locked and the manager reset. On stop, the pane is unlocked and each
     * annotation is reset before the manager, so both are cleared for the next run.
     */
    private void onStreamRunningChange(boolean running)
    {
        if (running)
        {
            this.isStreaming = true;
            this.setDisable(true);
            this.autoAnnotationManager.reset();
        }
        else
        {
            this.isStreaming = false;
            this.setDisable(false);
            this.resetAnnotationCompletes();
            this.autoAnnotationManager.reset();
        }
    }
}
