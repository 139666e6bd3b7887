/*
 * Shows a panel of channel values: one collapsible titled pane per visible channel group, each
 * holding a two-column grid of channel-name and current-value labels. drawGrid rebuilds the group
 * model from the channel manager's ordered visible map on the JavaFX thread. It runs when the
 * manager reports known-channel, order or enabled changes, and when the periodic timer finds that
 * the displayed channel count no longer matches. Between rebuilds the timer refreshes each value
 * label, using either the channel's most recent live value or the chart value at the mouse
 * position.
 */
package channelValues;

import Channels.ChannelInfoRecord;

import chart2d.FXChart2d;

import application.ChartWindowController;

import timeline.ChartWindowHighlightRegion;

import color.ChannelIndicatorLabel;
import color.ColoredElement;

import com.elsano.channels.ChannelManager;
import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.ScalableUnits;
import com.elsano.qc.utils.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import properties.ConfigManager;
import properties.ControlFont;

import device.virtualDevice.VirtualDevice;

import utils.javafx.QAnimationTimer;
import utils.listeners.QChangeListener;

/**
 * Also acts as a font listener, so changedSimple restyles every label in the current model when
 * application fonts change.
 */
public final class ChannelValuesUI implements QChangeListener<ControlFont> {
    private final VBox outerContainer = new VBox();
    private final ChannelManager channelManager;
    private final ReadOnlyBooleanProperty isStreamRunning;
    private QAnimationTimer displayUpdateTimer = null;
    /**
     * Group model keyed by lower-cased group name. Its insertion order follows
     * getOrderedVisibleGroupChannelMap and becomes the on-screen order. Each drawGrid replaces it
     * wholesale, so its labels are new objects after every rebuild.
     */
    private final Map<String, GroupChannels> groupMap;
    /**
     * Keys match groupMap's lower-cased keys; showGridItems empties and refills it only when the
     * list of displayed group names changes.
     */
    private final Map<String, TitledPane> groupTitledPanes; //we keep track of the groups which have already been drawn to the screen
    private final XYGraphValues xyGraphValues;
    private final ChartWindowController chartWindowController;

    public ChannelValuesUI(ChartWindowController chartWindowController) {
        this.chartWindowController = chartWindowController;
        channelManager = chartWindowController.getChannelManager();
        isStreamRunning = chartWindowController.getIsStreamRunningProperty();
        ConfigManager.getInstance().getAppConfigManager().getAppFonts().addListener(this);
        // The synchronized wrappers make single map calls atomic, and LinkedHashMap preserves the
        // group order used for display.
        groupMap = Collections.synchronizedMap(new LinkedHashMap<>());
        groupTitledPanes = Collections.synchronizedMap(new LinkedHashMap<>());
        xyGraphValues = new XYGraphValues(this.chartWindowController);

        //the outer container
        outerContainer.setStyle("-fx-background-color: -fx-elsano-color-002;");
        outerContainer.setSpacing(5);

        //the content and update timer
        initialiseTimer();

        // Each of these manager events triggers a full rebuild of the group model and the panes.
        channelManager.addKnownChannelChangeListener((list) -> drawGrid());
        channelManager.addOrderChangeListener((list) -> drawGrid());
        channelManager.addChannelEnabledChangeListener((list) -> drawGrid());
        // Initial build; it returns early if the device has no channels yet, and the timer
        // rebuilds once they appear because its count check then sees 0 displayed against a
        // non-zero visible count.
        drawGrid();
    }



    public Node getNode() {
        return outerContainer;
    }

    private void initialiseTimer() {
        // drawGrid resets this timer's interval from the user's display update setting on every
        // rebuild.
        displayUpdateTimer = new QAnimationTimer(0.5) {
            @Override
            public void handleUpdate(long nowNS) {
                if (channelManager.hasDeviceChannels()) {
                    var visibleChannels = channelManager.getOrderedVisibleGroupChannelMap();

                    // Only the totals are compared: visible groups of 4, 2 and 5 channels give 11,
                    // and if the model holds 10 the grid is rebuilt before values are refreshed.
                    int numAll = visibleChannels.values().stream().mapToInt(List::size).sum();
                    int numToDisplay = groupMap.values().stream().mapToInt(grp -> grp.channels.size()).sum();
                    if (numAll != numToDisplay) {
                        drawGrid();
                    }

                    // Refreshes every value label in the current model on each tick, whether or
                    // not a rebuild was requested.
                    updateValues();
                }
            }
        };
        displayUpdateTimer.start();

    }

    public void shutdown() {
        // Stops periodic refreshes only; the channel-manager listeners and the font listener
        // registered in the constructor stay in place.
        if (displayUpdateTimer != null) {
            displayUpdateTimer.stop();
        }
    }

    private void drawGrid() {
        // The rebuild is wrapped in runOnFxThread because it edits JavaFX nodes and is also
        // triggered from listener callbacks.
        JavaFXUtilities.runOnFxThread(() -> {
            if (!channelManager.hasDeviceChannels()) {
                return;
            }

            //always update the timer interval in case it has changed
            var updateIntervalS = ConfigManager.getInstance().getUserConfigManager().getDisplayUpdateInterval();
            if (displayUpdateTimer != null) {
                displayUpdateTimer.setTimeInterval(updateIntervalS);
            }

            // The old GroupChannels and their labels are discarded and new labels are created for
            // every channel. The grids must therefore be refilled below even when the group list
            // is unchanged.
            groupMap.clear();

            Map<String, List<ChannelInfoRecord>> visibleChannels = channelManager.getOrderedVisibleGroupChannelMap();

            visibleChannels.forEach((group,channelInfoRecords) -> {
                GroupChannels groupChannels = new GroupChannels(group);
                channelInfoRecords.forEach((groupChannels::addChannel));
                // The key is lower-cased so it can be compared with the lower-cased pane titles in
                // showGridItems.
                groupMap.put(group.toLowerCase(), groupChannels );
            });

            // Values are written into the new labels before the labels are placed in the grids.
            updateValues();
            showGridItems();
        });
    }

    private void updateValues() {
        for (Map.Entry<String, GroupChannels> stringGroupChannelsEntry : groupMap.entrySet()) {
            stringGroupChannelsEntry.getValue().updateValues();
        }
    }

    private void showGridItems() {
        // If the displayed groups differ from groupMap (content or order), rebuild all titled panes
        List<String> displayOrderList = new LinkedList<>(groupMap.keySet());
        List<String> outerContainerGroupNames = new ArrayList<>();
        // Every child of outerContainer is a TitledPane added by this class, so the cast holds;
        // lower-casing the titles makes them comparable with groupMap's keys.
        for (Node node : outerContainer.getChildren()) {
            var titledPane = (TitledPane) node;
            String titledPaneTitle = titledPane.getText();
            outerContainerGroupNames.add(titledPaneTitle.toLowerCase());
        }

        // Both the names and their order must match: displayed [power, temp] against model [temp,
        // power] forces a full rebuild of every pane.
        if (!outerContainerGroupNames.equals(displayOrderList)) {
            outerContainer.getChildren().clear();

            //get rid of replaced titledPanes
            groupTitledPanes.clear();

            //add in the new titledPanes
            for (String grpName: displayOrderList) {
                // groupTitledPanes was just cleared, so this lookup finds nothing and each group
                // gets a new pane, added in model order.
                TitledPane groupContainer = groupTitledPanes.get(grpName);
                if (groupContainer == null) {
                    groupContainer = createGroupContainer(grpName);
                    outerContainer.getChildren().add(groupContainer);
                    groupTitledPanes.put(grpName, groupContainer);
                }
            }
        }


        // Update titledPanes with any changes to the channels.
        for (String grpName: displayOrderList) {
            // Runs for every group whether or not the panes were rebuilt, moving the freshly
            // created labels into the existing grids.
            TitledPane groupContainer = groupTitledPanes.get(grpName);
            updateTitledPaneChannels(grpName, groupContainer);
        }
    }

    /**
     * Builds one collapsible pane for the group stored under key, which must already be in
     * groupMap. The pane holds a VBox containing a GridPane with names in column 0 and
     * right-aligned values in column 1, each column 50% wide, and one fixed-height row per
     * channel.
     */
    private TitledPane createGroupContainer(String key) {
        var groupChannels = groupMap.get(key);
        var titledPane = new TitledPane();
        titledPane.setText(groupChannels.groupName);
        titledPane.setAnimated(false);
        titledPane.setCollapsible(true);

        //drawing is all done with a gridpane, with each row containing channel name and value
        GridPane gridPane = new GridPane();
        gridPane.setHgap(5);
        gridPane.setVgap(2);
        gridPane.setPadding(new Insets(2, 2, 12, 0));
        gridPane.setStyle("-fx-background-color: -fx-elsano-color-002;");

        // 2 columns for channel name, value
        ObservableList<ColumnConstraints> columnConstraints = gridPane.getColumnConstraints();
        ColumnConstraints column1 = new ColumnConstraints();
        column1.setPercentWidth(50);
        columnConstraints.add(column1);
        //column 2 is right-aligned
        ColumnConstraints column2 = new ColumnConstraints();
        column2.setPercentWidth(50);
        column2.setHalignment(HPos.RIGHT);
        columnConstraints.add(column2);

        // rows
        int row = 0;
        // Min, preferred and max heights are all set to this, so each row is exactly 22 px tall
        // regardless of font size.
        int rowH = 22;
        ObservableList<RowConstraints> rowConstraints = gridPane.getRowConstraints();
        for (ChannelNameAndValue channel : groupChannels.channels) {
            gridPane.addRow(row, channel.channelNameLabel, channel.channelValueLabel);
            RowConstraints rowConstraint = new RowConstraints();
            rowConstraint.setPrefHeight(rowH);
            rowConstraint.setMinHeight(rowH);
            rowConstraint.setMaxHeight(rowH);
            rowConstraints.add(rowConstraint);
            row++;
        }

        //place the gridpane in the vbox
        VBox titledPaneVBox = new VBox();
        titledPaneVBox.setStyle("-fx-background-color: -fx-elsano-color-002;");
        titledPaneVBox.setPadding(new Insets(5, 5, 0, 5));
        titledPaneVBox.setSpacing(5);
        titledPaneVBox.getChildren().add(gridPane);

        //place the vbox in the titled pane
        titledPane.setContent(titledPaneVBox);
        return titledPane;
    }

    /**
     * Clears the group's GridPane and re-adds the group's current labels row by row in list order;
     * the row constraints set at creation are not changed here.
     */
    private void updateTitledPaneChannels(String key, TitledPane groupContainer) {
        var groupChannels = groupMap.get(key);
        int numGroupChannels = groupChannels.channels.size();

        //the gridpane is the first item in the vbox
        var titledPaneVBox = (VBox) groupContainer.getContent();
        // A pane whose VBox has no children has no grid to fill and is skipped.
        if (titledPaneVBox.getChildren().isEmpty()) {
            return;
        }

        // Relies on the grid being the VBox's first child, as createGroupContainer adds it.
        var gridPane = (GridPane) titledPaneVBox.getChildren().getFirst();

        // Clearing first removes labels from the previous model, which are no longer refreshed by
        // the timer.
        gridPane.getChildren().clear();

        for (int row=0; row < numGroupChannels; row++) {
            ChannelNameAndValue channel = groupChannels.channels.get(row);
            gridPane.addRow(row, channel.channelNameLabel, channel.channelValueLabel);
        }
    }

    /**
     * Empties only the model; panes stay on screen until the timer sees 0 displayed channels
     * against a non-zero visible count and rebuilds.
     */
    public void clear() {
        groupMap.clear();
    }

    @Override
    public void changedSimple(ControlFont controlFont) {
        // Re-reads the Summary Grid font rather than using the argument, and applies it to both
        // labels of every channel in the current model.
        var font = ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("Summary Grid");
        groupMap.values()
            .stream()
            .flatMap(g -> g.channels.stream())
            .flatMap(c -> Stream.of(c.channelNameLabel, c.channelValueLabel))
            .forEach(lbl -> lbl.setFont(font));
    }

    /**
     * One group's channels in display order, with the group name capitalised for use as the pane
     * title.
     */
    private final class GroupChannels {
        private final List<ChannelNameAndValue> channels;
        private final String groupName;

        public GroupChannels(String groupName) {
            this.groupName = Utilities.capitaliseFirstLetter(groupName);
            channels = new ArrayList<>();
        }

        public GroupChannels(ChannelInfoRecord cir) {
            this.groupName = Utilities.capitaliseFirstLetter(cir.getGroup());
            channels = new ArrayList<>();
            addChannel(cir);
        }

        public void updateValues() {
            for (ChannelNameAndValue channel : channels) {
                channel.updateValue();
            }
        }

        public void addChannel(ChannelInfoRecord cir) {
            channels.add(new ChannelNameAndValue(cir));
        }

        /**
         * Name matching here and in removeChannel ignores case; removeChannel drops only the first
         * match and does nothing if no channel matches.
         */
        public boolean isChannel(String chName) {
            for (var channel : channels) {
                if (channel.chName().equalsIgnoreCase(chName)) {
                    return true;
                }
            }
            return false;
        }

        public void removeChannel(String chName) {
            for (int i=0; i<channels.size(); i++) {
                var channel = channels.get(i);
                if (channel.chName().equalsIgnoreCase(chName)) {
                    channels.remove(i);
                    return;
                }
            }
        }

        public boolean isChannelsEmpty() {
            return channels.isEmpty();
        }
    }

    /**
     * Owns the name and value labels for one channel. It keeps the channel's group and name so the
     * record can be looked up fresh on each refresh.
     */
    private final class ChannelNameAndValue implements QChangeListener<ControlFont> {
        private final Label channelNameLabel;
        private final Label channelValueLabel;
        private final String group;
        private final String name;

        public ChannelNameAndValue(ChannelInfoRecord cir) {
            this.group = cir.getGroup();
            this.name = cir.getName();

            // Channel name indicator with colors
            var backgroundColor = chartWindowController.getColorPropertyProvider().getElementColorAsProperty(ColoredElement.DATA_BACKGROUND);
            var foregroundColor = chartWindowController.getColorPropertyProvider().getChannelColorAsProperty(cir.getGroup(), cir.getName());
            channelNameLabel = ChannelIndicatorLabel.createChannelIndicatorLabel(Utilities.capitaliseFirstLetter(name), backgroundColor, foregroundColor);
            channelNameLabel.setStyle("-fx-text-fill : -fx-elsano-color-001;");
            channelNameLabel.setFont(ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("Summary Grid"));

            // Channel value label
            channelValueLabel = new Label();
            channelValueLabel.setStyle("-fx-text-fill : -fx-elsano-color-001;");
            channelValueLabel.setFont(ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("Summary Grid"));

            // Channel name indicator & value mouse handlers
            channelNameLabel.setOnMouseEntered((event) -> chartWindowController.onHighlightChannel(group, name));
            channelNameLabel.setOnMouseExited((event) -> chartWindowController.onStopHighlightChannel());
            channelValueLabel.setOnMouseEntered((event) -> chartWindowController.onHighlightChannel(group, name));
            channelValueLabel.setOnMouseExited((event) -> chartWindowController.onStopHighlightChannel());
        }

        /**
         * Sets the value label from one of two sources and falls back to "---" whenever no usable
         * value exists.
         */
        public void updateValue() {
            // Looks the channel up each time instead of keeping the record, so a channel that has
            // gone away is caught here.
            ChannelInfoRecord cir = channelManager.getDeviceChannels().getByGroupAndName(this.group, this.name);

            if (cir == null) {
                // The channel no longer exists
                channelValueLabel.setText("---");
                return;
            }

            //unit stuff
            ScalableUnits scalableUnits = cir.getScalableUnits();

            VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();
            // Without a virtual device the connection counts as not live.
            boolean isLive = virtualDevice != null && virtualDevice.isLiveConnection();

            //if is a live connection and streaming is running use the latest value available from the device
            if (!isLive || !isStreamRunning.get()) {
                String funcGroup = cir.getGroup();
                String funcChName = cir.name;

                // With no highlight region the lookup uses x = 0.
                double mouseMovedX = 0;
                ChartWindowHighlightRegion chartWindowHighlightRegion = chartWindowController.getChartWindowHighlightRegion();
                if (chartWindowHighlightRegion != null) {
                    //where is the mouse on the chart?
                    Point2D mouseMovedPoint = chartWindowHighlightRegion.getMouseMovedPoint();
                    mouseMovedX = mouseMovedPoint.getX();
                }

                FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();
                if (mainChart != null) {

                    //ensure the chart var is set
                    if (xyGraphValues.getMainChart() == null) {
                        xyGraphValues.setMainChart(mainChart);
                    }

                    ValueResult valueAndUnit = xyGraphValues.getRawSeriesValueAndUnit(funcGroup, funcChName, mouseMovedX);
                    double value = valueAndUnit.getValue();

                    //sorts out blank strings for digital channel units
                    String unit = valueAndUnit.getUnit();
                    // Digital channels are shown without a unit.
                    if (cir.isDigital()) {
                        unit = "";
                    }
                    int valuePrecision = ConfigManager.getInstance().getUserConfigManager().getDisplayValuePrecision();

                    if (Double.isFinite(value)) {
                        String valueToDisplay = valueAsString(value, valuePrecision, unit);
                        channelValueLabel.setText(valueToDisplay);
                    } else {
                        channelValueLabel.setText("---");
                    }
                } else {
                    channelValueLabel.setText("---");
                }

            } else {
                // Live and streaming: the latest device value is divided by a power of 1000, so a
                // modifier of 1 turns 12500 into 12.5, and the unit string comes from the same
                // modifier.
                double value = cir.getMostRecentValue();
                int modifier = 1;
                // NaN skips the scaling and keeps modifier 1 for the unit string.
                if (!Double.isNaN(value)) {
                    modifier = ScalableUnits.getUnitModifier(Math.abs(value));
                    value = value / Math.pow(1000, modifier);
                }
                // The no-value sentinel is shown as N.A. followed by the unit; other non-finite
                // values fall through to "---".
                if (value == ChannelInfoRecord.NoValueAvailable) {
                    String value_units = "N.A. " + scalableUnits.getUnitsStringFor(modifier);
                    channelValueLabel.setText(value_units);
                } else if (Double.isFinite(value)) {
                    String unit = scalableUnits.getUnitsStringFor(modifier);
                    if (cir.isDigital()) {
                        unit = "";
                    }
                    int valuePrecision = ConfigManager.getInstance().getUserConfigManager().getDisplayValuePrecision();
                    String valueToDisplay = valueAsString(value, valuePrecision, unit);
                    channelValueLabel.setText(valueToDisplay);
                } else {
                    channelValueLabel.setText("---");
                }
            }
        }

        private String chName() {
            return name;
        }

        /**
         * Whole numbers print without decimals. Other values use digit grouping and the user's
         * precision, so with precision 2, 1234.567 becomes 1,234.57 in a locale that groups with
         * commas. The unit is appended with no space.
         */
        private String valueAsString(double value, int valuePrecision, String units) {
            String valueToDisplay;
            if (Utilities.isInteger(value)) {
                valueToDisplay = String.valueOf((int) value);
            } else {
                String valuePrecisionFormatStr = "%," + "." + valuePrecision + "f";
                valueToDisplay = String.format(valuePrecisionFormatStr, value);
            }
            if (!units.isEmpty()) {
                valueToDisplay += units;
            }
            return valueToDisplay;
        }

        @Override
        public void changedSimple(ControlFont controlFont) {
            // Restyles this channel's two labels with the current Summary Grid font.
            var font = ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("Summary Grid");
            channelNameLabel.setFont(font);
            channelValueLabel.setFont(font);
        }
    }
}
