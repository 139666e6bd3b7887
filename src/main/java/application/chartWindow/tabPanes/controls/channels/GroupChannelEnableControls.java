/*
 * Builds a scrollable JavaFX panel that lists channel groups and their channels, each with an
 * enable checkbox, and gives every channel a colour swatch and every row a drag handle for
 * reordering. The constructor wires toolbar buttons and three channel-manager listeners.
 * Known-channel changes create or refresh one GroupComponent per group and then relay the grid.
 * Order changes only relay it, and enable changes resync every checkbox. User clicks and drops
 * never edit the grids directly: they call ChannelManager methods, and the grids are rebuilt by
 * those listener callbacks on the FX thread under a one-permit semaphore. The shared orderLocked
 * property adds or removes the drag handles in every group and channel row.
 */
package application.chartWindow.tabPanes.controls.channels;

import Channels.ChannelInfoRecord;

import application.ChartWindowController;

import color.MutableColorPropertyProvider;

import com.elsano.channels.ChannelManager;
import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.Utilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.function.Supplier;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Background;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Popup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ConfigManager;

import utils.javafx.ColorUtil;

public class GroupChannelEnableControls
{
    private final static Logger LOGGER = LoggerFactory.getLogger(GroupChannelEnableControls.class);

    /**
     * Key used to look up the label font in the application font configuration.
     */
    public static final String STATISTICS_GRID = "Statistics Grid";

    private static final Color DEFAULT_LABEL_COLOR = Color.color(1, 1, 1);

    /**
     * Resolved once, when the class is loaded, so the configuration manager must already be usable
     * by then.
     */
    private static final Font LABEL_FONT = ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont(STATISTICS_GRID);


    /**
     * Drag payload formats. A group drag carries only the group name. A channel drag also carries
     * its parent group, so drop targets can refuse moves between groups.
     */
    private static final DataFormat DRAGGABLE_GROUP_NAME = new DataFormat("draggable-group");
    private static final DataFormat DRAGGABLE_CHANNEL_NAME = new DataFormat("draggable-channel");
    private static final DataFormat DRAGGABLE_CHANNEL_PARENT = new DataFormat("draggable-channel-parent");

    /**
     * Two-pixel dotted line on the top edge, shown when a drop would insert before the hovered
     * row; DROP_BELOW_BORDER marks the bottom edge for inserting after it.
     */
    private static final Border DROP_ABOVE_BORDER = new Border(
            new BorderStroke(Color.WHITE, BorderStrokeStyle.DOTTED, CornerRadii.EMPTY, new BorderWidths(2, 0, 0, 0)));

    private static final Border DROP_BELOW_BORDER = new Border(
            new BorderStroke(Color.WHITE, BorderStrokeStyle.DOTTED, CornerRadii.EMPTY, new BorderWidths(0, 0, 2, 0)));

    /**
     * One Image shared by every drag handle; each handle wraps it in its own ImageView.
     */
    private static final Image DRAG_HANDLE_IMAGE  = getImage("/application/icons/drag_handle_16dp_FFFFFF_FILL0_wght400_GRAD0_opsz20.png",
                                                             14.0,
                                                             14.0,
                                                             true,
                                                             true);

    private final ChartWindowController chartWindowController;
    private final ChannelManager channelManager;
    private final ScrollPane scrollPane;
    private final GridPane outerContainer;
    private final GridPane allGroupsContainer;
    private final GridPane allButtonsContainer;
    /**
     * Method reference, so each get() asks the controller again rather than holding one provider
     * instance.
     */
    private final Supplier<MutableColorPropertyProvider> colorPropertyProvider;
    /**
     * Keyed by group name as the channel manager reports it, in insertion order. Entries are only
     * added, in doReviseKnownChannels, and each one is reused on later revisions.
     */
    private final Map<String, GroupComponent> groupComponents = new LinkedHashMap<>();
    private final Label usingArchiveColorsLabel = new Label("Color map from archive");
    /**
     * Single permit, held for the whole of either grid rebuild so a known-channel rebuild and an
     * order rebuild cannot interleave.
     */
    private final Semaphore modificationLock = new Semaphore(1);
    /**
     * True while reordering is locked; every group and channel row listens to it to remove or
     * restore its drag handle.
     */
    private final BooleanProperty orderLocked = new SimpleBooleanProperty(false);

    public GroupChannelEnableControls(ChartWindowController chartWindowController)
    {
        this.chartWindowController = chartWindowController;
        this.colorPropertyProvider = chartWindowController::getColorPropertyProvider;

        // Local property that drives the archive label. When hidden, the label's heights are
        // forced to zero so it takes no layout space, rather than only being made invisible.
        final BooleanProperty showArchiveLabel = new SimpleBooleanProperty(false);
        this.channelManager = chartWindowController.getChannelManager();

        this.usingArchiveColorsLabel.setTextFill(Color.color(1.0, 1.0, 1.0));
        this.usingArchiveColorsLabel.setVisible(false);
        this.usingArchiveColorsLabel.setMinHeight(0);
        this.usingArchiveColorsLabel.setPrefHeight(0);
        this.usingArchiveColorsLabel.setMaxHeight(0);

        showArchiveLabel.addListener((observable, oldValue, newValue) ->
        {
            if (newValue)
            {
                // -1 is Region.USE_COMPUTED_SIZE, giving the label back its natural height.
                usingArchiveColorsLabel.setMinHeight(-1);
                usingArchiveColorsLabel.setPrefHeight(-1);
                usingArchiveColorsLabel.setMaxHeight(-1);
            }
            else
            {
                usingArchiveColorsLabel.setMinHeight(0);
                usingArchiveColorsLabel.setPrefHeight(0);
                usingArchiveColorsLabel.setMaxHeight(0);
            }
            usingArchiveColorsLabel.setVisible(newValue);
        });
        // Evaluated once here: the label shows when the controller reports no live connection at
        // construction time.
        showArchiveLabel.set(!chartWindowController.isLiveConnection().get());

        this.outerContainer = new GridPane(5, 15);
        outerContainer.setStyle("-fx-background-color : -fx-elsano-color-002;");

        final ColumnConstraints outerColumnConstraints = new ColumnConstraints();
        outerColumnConstraints.setHgrow(Priority.ALWAYS);
        outerContainer.getColumnConstraints().add(outerColumnConstraints);

        // fitToWidth and fitToHeight stretch the outer grid to the viewport, so its growing column
        // fills the panel width.
        this.scrollPane = new ScrollPane(outerContainer);
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);
        scrollPane.setStyle("-fx-background-color : -fx-elsano-color-002;");

        // Create the top bar for the global controls.
        this.allButtonsContainer = new GridPane(5, 5);

        // Empty label in column 0. That is the only column given Hgrow ALWAYS, so it absorbs the
        // spare width and pushes the buttons to the right.
        final Label allLabel = new Label();
        allLabel.setFont(LABEL_FONT);

        final ImageView expandedImage = new ImageView(getImage("/application/icons/expand_more_24dp_000000.png", 14.0, 14.0, true, true));
        final Button expandAllButton = createToolbarButton(expandedImage, "Expand All");
        // Acts only on groups that already have a component; groups created later start expanded
        // by default.
        expandAllButton.setOnAction(event -> groupComponents.values().forEach(groupComponent -> groupComponent.setExpanded(true)));

        final ImageView collapsedImage = new ImageView(getImage("/application/icons/expand_less_24dp_000000.png", 14.0, 14.0, true, true));
        final Button collapseAllButton = createToolbarButton(collapsedImage, "Collapse All");
        collapseAllButton.setOnAction(event -> groupComponents.values().forEach(groupComponent -> groupComponent.setExpanded(false)));

        final ImageView showImage = new ImageView(getImage("/application/icons/visibility_24dp_000000.png", 14.0, 14.0, true, true));
        final Button showAllButton = createToolbarButton(showImage, "Show All");
        // Goes through the channel manager; the checkboxes follow through the enabled-change
        // listener registered at the end of the constructor.
        showAllButton.setOnAction(event -> this.channelManager.toggleAllEnabled(true));

        final ImageView hideImage = new ImageView(getImage("/application/icons/visibility_off_24dp_000000.png", 14.0, 14.0, true, true));
        final Button hideAllButton = createToolbarButton(hideImage, "Hide All");
        hideAllButton.setOnAction(event -> this.channelManager.toggleAllEnabled(false));

        final ImageView lockImage = new ImageView(getImage("/application/icons/outline_lock_black_18dp.png", 14.0, 14.0, true, true));
        final ToggleButton lockButton = new ToggleButton();
        // Bidirectional, so pressing the toggle and setting orderLocked in code stay in step.
        lockButton.selectedProperty().bindBidirectional(this.orderLocked);
        lockButton.setGraphic(lockImage);
        lockButton.setTooltip(new Tooltip("Lock Channel Order"));
        lockButton.setPrefHeight(18.0);
        lockButton.setMinHeight(18.0);
        lockButton.setMinWidth(18.0);
        lockButton.setPrefWidth(18.0);
        lockButton.setPadding(Insets.EMPTY);

        final ImageView resetImage = new ImageView(getImage("/application/icons/refresh.png", 14.0, 14.0, true, true));
        final Button resetOrderButton = createToolbarButton(resetImage, "Reset to device order");
        resetOrderButton.setOnAction(event -> this.channelManager.applyDeviceOrdering());

        // Add in a search button with the Channel Tree Search class.

        final ImageView searchImageView = new ImageView(getImage("/application/icons/search_18dp_000000.png", 14.0, 14.0, true, true));
        final Button searchButton = createToolbarButton(searchImageView, "Search Channels Tree");

        // The search popup receives the same channel manager, a colour-provider supplier and the
        // controller's highlight callbacks, so hovering a search result highlights like hovering a
        // row here.
        final ChannelTreeSearch channelTreeSearch = new ChannelTreeSearch(chartWindowController.getChannelManager(),
                                                                          () -> chartWindowController.getColorPropertyProvider(),
                                                                          chartWindowController::onHighlightChannel,
                                                                          chartWindowController::onStopHighlightChannel);

        searchButton.setOnAction(event -> channelTreeSearch.show(searchButton));


        this.allButtonsContainer.setStyle("-fx-background-color: -fx-body-color");
        this.allButtonsContainer.setPadding(new Insets(3.0, 5.0, 3.0, 5.0));
        // Argument order here is the left-to-right order of the toolbar columns.
        this.allButtonsContainer.addRow(0, allLabel, searchButton, showAllButton, hideAllButton, collapseAllButton, expandAllButton, lockButton, resetOrderButton);

        final RowConstraints allButtonsRow = new RowConstraints();
        allButtonsRow.setValignment(VPos.CENTER);
        allButtonsContainer.getRowConstraints().add(allButtonsRow);

        final ColumnConstraints buttonsColumnConstraints = new ColumnConstraints();
        buttonsColumnConstraints.setHgrow(Priority.ALWAYS);
        allButtonsContainer.getColumnConstraints().add(buttonsColumnConstraints);


        // Create the region for displaying all the groups and children channels.
        this.allGroupsContainer = new GridPane(5, 0);
        // Right padding of 10 keeps the rows' drag handles clear of the scroll bar.
        allGroupsContainer.setPadding(new Insets(0, 10, 0, 0));

        final ColumnConstraints groupsColumnConstraints = new ColumnConstraints();
        groupsColumnConstraints.setHgrow(Priority.ALWAYS);
        allGroupsContainer.getColumnConstraints().add(groupsColumnConstraints);

        // Add both the button container and the groups container to the outer container.
        this.outerContainer.addRow(0, this.allButtonsContainer);
        this.outerContainer.addRow(1, this.allGroupsContainer);

        // The order listener receives the new map, while the known-channel listener ignores its
        // argument and rereads the whole map. The enabled listener only resyncs checkboxes,
        // hopping to the FX thread first since the notifying thread is not known here.
        this.channelManager.addOrderChangeListener(this::reviseDisplayOrder);
        this.channelManager.addKnownChannelChangeListener(list -> reviseKnownChannels());
        this.channelManager.addChannelEnabledChangeListener(list -> JavaFXUtilities.runOnFxThread(() -> groupComponents.forEach((key, groupComponent) -> groupComponent.refreshCheckBoxState())));
    }

    /**
     * Gives every toolbar icon button a fixed 18 by 18 size with no padding, plus a tooltip.
     */
    private static Button createToolbarButton(ImageView expandedImage, String tooltipText)
    {
        final Button button = new Button();
        button.setGraphic(expandedImage);
        button.setPrefHeight(18.0);
        button.setMinHeight(18.0);
        button.setMinWidth(18.0);
        button.setPrefWidth(18.0);
        button.setPadding(Insets.EMPTY);
        button.setTooltip(new Tooltip(tooltipText));
        return button;
    }

    /**
     * Resolves the path on the classpath relative to this class. A missing resource throws
     * NullPointerException from requireNonNull; for DRAG_HANDLE_IMAGE that happens during class
     * initialisation.
     */
    private static Image getImage(String imageURL,
                                  double requestedWidth,
                                  double requestedHeight,
                                  boolean preserveRatio,
                                  boolean smooth)
    {
        final String resPath = Objects.requireNonNull(GroupChannelEnableControls.class.getResource(imageURL)).toExternalForm();

        return new Image(resPath, requestedWidth, requestedHeight, preserveRatio, smooth);
    }

    /**
     * The label is not added to any container in this class; callers place it themselves.
     */
    public Label getUsingArchiveColorsLabel()
    {
        return usingArchiveColorsLabel;
    }

    /**
     * Root node to embed in a tab; the outer grid is inside this scroll pane.
     */
    public Node getNode()
    {
        return scrollPane;
    }


    /**
     * Posts the rebuild to the FX thread and holds the semaphore across it. An interrupt while
     * waiting is rethrown unchecked, and the rebuild does not run.
     */
    private void reviseKnownChannels()
    {
        JavaFXUtilities.runOnFxThread(() ->
        {
            try
            {
                modificationLock.acquire();
                doReviseKnownChannels();
                modificationLock.release();
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Rereads the manager's ordered map and creates a component for any group not seen before. It
     * then gives every listed group its fresh channel list and relays the outer grid. Example:
     * components exist for {a}, and the map is {a:[x,y], b:[z]}. Then a is reused, b is created,
     * both rebuild their channel rows, and a and b land in rows 0 and 1.
     */
    private void doReviseKnownChannels()
    {
        final Map<String, List<ChannelInfoRecord>> orderedGroupChannelMap = channelManager.getOrderedGroupChannelMap();
        orderedGroupChannelMap.forEach((group, channels) ->
                groupComponents.computeIfAbsent(group, name -> new GroupComponent(name))
                               .applyKnownChannels(channels));
        // Runs directly rather than through reviseDisplayOrder because the semaphore is already
        // held; reviseDisplayOrder would try to take it again.
        doReviseDisplayOrder(orderedGroupChannelMap);
    }

    /**
     * Same FX-thread and semaphore pattern as reviseKnownChannels, but only relays the existing
     * components.
     */
    private void reviseDisplayOrder(Map<String, List<ChannelInfoRecord>> orderedGroupChannelMap)
    {

        JavaFXUtilities.runOnFxThread(() ->
        {
            try
            {
                modificationLock.acquire();
                doReviseDisplayOrder(orderedGroupChannelMap);
                modificationLock.release();
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Removes every group pane and re-adds them in the map's iteration order, applying each
     * group's channel order on the way.
     */
    private void doReviseDisplayOrder(Map<String, List<ChannelInfoRecord>> orderedGroupChannelMap)
    {
        allGroupsContainer.getChildren().clear();
        allGroupsContainer.getRowConstraints().clear();

        int row = 0;
        for (Map.Entry<String, List<ChannelInfoRecord>> entry : orderedGroupChannelMap.entrySet())
        {
            final String group = entry.getKey();
            final List<ChannelInfoRecord> channels = entry.getValue();

            if (groupComponents.containsKey(group))
            {
                final GroupComponent component = groupComponents.get(group);
                component.applyOrder(channels);
                allGroupsContainer.addRow(row, component.groupPane);
            }
            // The row index advances even for a group with no component. For a map {a, b, c} where
            // b has none, a goes to row 0 and c to row 2, leaving row 1 empty.
            row++;
        }
    }

    /**
     * Called after a colour pick; commits the provider only when it reports pending changes.
     */
    private void onColorChange()
    {
        final MutableColorPropertyProvider provider = this.colorPropertyProvider.get();
        if (provider.hasUncommittedChanges())
        {
            provider.commit();
        }
    }


    /**
     * Moves one group before or after another and resubmits the full ordering. Removing the
     * dragged name first makes the drop index count without it. Example: [A,B,C,D], drag D onto B.
     * With after false, D is removed, B is at index 1, and D goes in at 1, giving [A,D,B,C]. With
     * after true, it goes in at 2, giving [A,B,D,C].
     */
    private void onChangeGroupOrder(String draggedGroup,
                                    String dropGroup,
                                    boolean after)
    {
        final Map<String, List<ChannelInfoRecord>> currentOrder = channelManager.getOrderedGroupChannelMap();
        final List<String> resultOrder = new ArrayList<>(currentOrder.keySet());
        resultOrder.remove(draggedGroup);
        final int dropGroupIndex = resultOrder.indexOf(dropGroup);
        if (after)
        {
            resultOrder.add(dropGroupIndex + 1, draggedGroup);
        }
        else
        {
            resultOrder.add(dropGroupIndex, draggedGroup);
        }

        // Each group's channel names are copied unchanged in the new group order, because
        // applyUserDefinedOrdering takes both lists together.
        final Map<String, List<String>> channelOrders = new LinkedHashMap<>();
        resultOrder.forEach(nextGroup ->
        {
            final List<String> channelOrder = currentOrder.get(nextGroup).stream().map(ChannelInfoRecord::getName).toList();
            channelOrders.put(nextGroup, channelOrder);
        });

        channelManager.applyUserDefinedOrdering(resultOrder, channelOrders);
    }

    /**
     * Reorders one channel inside dropGroup, which the drop handler fills with the dragged
     * channel's parent group. Example: channels [x,y,z], drag z onto x with after true. Removing z
     * gives [x,y], x is at index 0, and z goes in at 1, giving [x,z,y].
     */
    private void onChangeChannelOrder(String draggedChannel,
                                      String dropChannel,
                                      String dropGroup,
                                      boolean after)
    {
        final Map<String, List<ChannelInfoRecord>> currentGroupOrder = channelManager.getOrderedGroupChannelMap();

        final List<String> currentChannelOrder = currentGroupOrder.get(dropGroup).stream().map(ChannelInfoRecord::getName).toList();
        final ArrayList<String> revisedChannelOrder = new ArrayList<>(currentChannelOrder);
        revisedChannelOrder.remove(draggedChannel);
        final int dropChannelIndex = revisedChannelOrder.indexOf(dropChannel);

        if (after)
        {
            revisedChannelOrder.add(dropChannelIndex + 1, draggedChannel);
        }
        else
        {
            revisedChannelOrder.add(dropChannelIndex, draggedChannel);
        }

        // Group order is kept as is; only the drop group's channel list changes.
        final List<String> revisedGroupOrder = new ArrayList<>(currentGroupOrder.keySet());
        final Map<String, List<String>> resultOrders = new LinkedHashMap<>();
        currentGroupOrder.forEach((group, channelInfoRecords) ->
        {
            // Case-insensitive match, like the group checks in the drag handlers.
            if (group.equalsIgnoreCase(dropGroup))
            {
                resultOrders.put(group, revisedChannelOrder);
            }
            else
            {
                final List<String> groupOrder = channelInfoRecords.stream().map(ChannelInfoRecord::getName).toList();
                resultOrders.put(group, groupOrder);
            }
        });

        channelManager.applyUserDefinedOrdering(revisedGroupOrder, resultOrders);
    }


    /**
     * Bold, wrapping label used for group titles, in the shared font and default colour.
     */
    private static Label createTitleLabel(String text)
    {
        final Label label = new Label(text);
        label.setFont(LABEL_FONT);
        label.setTextFill(DEFAULT_LABEL_COLOR);
        label.setStyle("-fx-font-weight : bold;");
        label.setWrapText(true);
        return label;
    }

    /**
     * Each handle needs its own ImageView because a JavaFX node can have only one parent, while
     * the image itself is shared.
     */
    private Label createDragHandleLabel()
    {
        final Label label = new Label();
        final ImageView imageView = new ImageView(DRAG_HANDLE_IMAGE);
        label.setGraphic(imageView);
        return label;
    }

    /**
     * Wraps a ColorPicker in an auto-hiding Popup bound to one channel's colour property; a new
     * instance is made on each swatch click.
     */
    private class ColorSelectorPopup
    {
        protected Popup popup;
        private ColorPicker colorPicker;

        private final ObjectProperty<Color> colorProperty;

        public ColorSelectorPopup(ObjectProperty<Color> colorProperty)
        {
            this.colorProperty = colorProperty;
        }


        /**
         * Builds a fresh picker seeded with the current colour. Choosing a colour writes it to the
         * property, which updates the swatch through ChannelComponent's listener. It then closes
         * the popup and commits the provider.
         */
        private void buildUI()
        {
            colorPicker = new ColorPicker(this.colorProperty.get());

            colorPicker.setOnAction(event ->
            {
                Color colourPickerColour = colorPicker.getValue();
                colorProperty.set(colourPickerColour);
                hide();
                onColorChange();
            });

            colorPicker.setOnShown(event -> { });

            // When the picker's own dropdown closes, chosen or dismissed, the surrounding popup
            // closes too.
            colorPicker.setOnHidden(event -> popup.hide());

            popup = new Popup();
            popup.setAutoHide(true);
            popup.getContent().add(colorPicker);

        }

        /**
         * Rebuilds the UI on every call, then opens the popup 18 pixels to the right of the
         * owner's screen position.
         */
        public void show(Node ownerNode)
        {
            buildUI();
            final double screenX = JavaFXUtilities.screenX(ownerNode);
            final double screenY = JavaFXUtilities.screenY(ownerNode);
            popup.show(ownerNode, screenX + 18, screenY);
        }

        public void hide()
        {
            popup.hide();
        }
    }

    /**
     * Three-way state of a group's checkbox. Only SELECTED and UNSELECTED cause an action in
     * toggleAllInGroup.
     */
    private enum CheckboxState
    {
        SELECTED,
        INDETERMINATE,
        UNSELECTED
    }

    /**
     * One group block. Column 0 holds the expand arrow, column 1 (the growing one) holds the
     * checkbox and title, and column 2 holds the drag handle. Row 1 holds the channel rows,
     * spanning columns 1 and 2.
     */
    private class GroupComponent
    {
        private final Label title;

        private final CheckBox toggleAllCheckbox;

        private final String groupName;
        /**
         * Replaced by a new property on each applyKnownChannels call.
         */
        private ObjectProperty<CheckboxState> groupCheckState;
        private final Map<String, ChannelComponent> channelComponents = new LinkedHashMap<>();
        private final GridPane groupPane = new GridPane(5, 1);
        private final GridPane innerContainer = new GridPane(5, 1);
        /**
         * Last list passed to applyOrder and used to count enabled channels; null until the first
         * call.
         */
        private List<ChannelInfoRecord> order;
        private final BooleanProperty expanded = new SimpleBooleanProperty(true);
        /**
         * Kept so the previous listener can be detached before a new one is attached.
         */
        private ChangeListener<Boolean> changedSelectedPropertyListener;

        public GroupComponent(String groupName)
        {
            this.groupName = groupName;

            title = createTitleLabel(Utilities.capitaliseFirstLetter(this.groupName));
            // Hovering the title highlights the whole group in the chart; leaving it clears the
            // highlight.
            title.setOnMouseEntered(event -> chartWindowController.onHighlightGroup(groupName));
            title.setOnMouseExited(event -> chartWindowController.onStopHighlightChannel());
            toggleAllCheckbox = new CheckBox();
            toggleAllCheckbox.setSelected(false);
            toggleAllCheckbox.setIndeterminate(false);

            groupPane.setPadding(new Insets(7, 0, 7, 0));

            // Three columns, where only the middle one grows, so the title takes the spare width
            // and the handle stays at the right edge.
            for (int i = 0; i < 3; i++)
            {
                final ColumnConstraints columnConstraints = new ColumnConstraints();
                columnConstraints.setHgrow(i == 1 ? Priority.ALWAYS : Priority.NEVER);
                groupPane.getColumnConstraints().add(columnConstraints);
            }
            for (int i = 0; i < 2; i++)
            {
                final RowConstraints rowConstraints = new RowConstraints();
                rowConstraints.setValignment(VPos.CENTER);
                groupPane.getRowConstraints().add(rowConstraints);
            }

            innerContainer.setPadding(new Insets(0, 0, 0, 10));

            final ColumnConstraints innerColumnConstraints = new ColumnConstraints();
            innerColumnConstraints.setHgrow(Priority.ALWAYS);
            innerContainer.getColumnConstraints().add(innerColumnConstraints);

            final GridPane buttonBar = new GridPane(5, 5);

            buttonBar.addRow(0, toggleAllCheckbox, title);

            final Label expandButton = createExpandButton();
            groupPane.addRow(0, expandButton, buttonBar);

            // Placed below the title, spanning columns 1 and 2, so channel rows are indented past
            // the expand arrow.
            groupPane.add(innerContainer, 1, 1, 2, 1);

            final Background highlightBackground = Background.fill(ColorUtil.toTransparentColor(Color.GRAY, 0.5));

            final Label dragHandleLabel = createDragHandleLabel();
            // The move cursor is set on the whole panel, not just the handle, and the group is
            // tinted to show what will be dragged.
            dragHandleLabel.setOnMouseEntered(event ->
            {
                outerContainer.setCursor(Cursor.MOVE);
                groupPane.setBackground(highlightBackground);
            });

            dragHandleLabel.setOnMouseExited(event ->
            {
                outerContainer.setCursor(Cursor.DEFAULT);
                groupPane.setBackground(Background.EMPTY);
            });

            dragHandleLabel.setOnDragDetected(event ->
            {
                final Dragboard dragboard = dragHandleLabel.startDragAndDrop(TransferMode.MOVE);
                final WritableImage dragImage = groupPane.snapshot(null, null);

                // Offsetting the cursor to the image's right edge at the top makes the snapshot
                // trail to the left of the pointer.
                dragboard.setDragView(dragImage, dragImage.getWidth(), 0);

                final ClipboardContent clipboardContent = new ClipboardContent();
                clipboardContent.put(DRAGGABLE_GROUP_NAME, groupName);
                dragboard.setContent(clipboardContent);
            });

            // Requests drag detection on mouse drag, which makes JavaFX fire onDragDetected for
            // the handle.
            dragHandleLabel.setOnMouseDragged(event -> event.setDragDetect(true));

            // Accepts only group payloads from another group, and picks the border from the
            // pointer's half of the pane. Example: pane height 40 gives a midpoint of 20, so y 25
            // shows the below line. Group drags over a channel row reach here because channel rows
            // consume only channel payloads.
            groupPane.setOnDragOver(event ->
            {
                Dragboard dragboard = event.getDragboard();
                if (dragboard.hasContent(DRAGGABLE_GROUP_NAME))
                {
                    if (!dragboard.getContent(DRAGGABLE_GROUP_NAME).toString().equalsIgnoreCase(groupName))
                    {
                        event.acceptTransferModes(TransferMode.MOVE);
                        final double midPoint = groupPane.getHeight() / 2;
                        final double mouseY = event.getY();
                        if (mouseY > midPoint)
                        {
                            groupPane.setBorder(DROP_BELOW_BORDER);
                        }
                        else
                        {
                            groupPane.setBorder(DROP_ABOVE_BORDER);
                        }
                    }
                    // Consumed even for the group's own name, so the drag does not bubble further.
                    event.consume();
                }
            });

            groupPane.setOnDragExited(event -> groupPane.setBorder(Border.EMPTY));

            // Uses the same midpoint rule as the drag-over handler, so the drop matches the line
            // that was shown.
            groupPane.setOnDragDropped(event ->
            {
                final Dragboard dragboard = event.getDragboard();
                if (dragboard.hasContent(DRAGGABLE_GROUP_NAME))
                {
                    final String draggedGroupName = dragboard.getContent(DRAGGABLE_GROUP_NAME).toString();
                    if (!draggedGroupName.equalsIgnoreCase(groupName))
                    {
                        event.setDropCompleted(true);
                        final double midPoint = groupPane.getHeight() / 2;
                        final double mouseY = event.getY();
                        final boolean after = (mouseY > midPoint);
                        onChangeGroupOrder(draggedGroupName, groupName, after);
                    }
                    else
                    {
                        event.setDropCompleted(false);
                    }
                    event.consume();
                }
            });

            // The handle is present at creation only if unlocked. The listener below fires only on
            // a real change, so the handle is never added twice to the cell.
            if (!orderLocked.get())
            {
                groupPane.add(dragHandleLabel, 2, 0);
            }

            orderLocked.addListener((observable, oldValue, newValue) ->
            {
                if (!newValue)
                {
                    groupPane.add(dragHandleLabel, 2, 0);
                }
                else
                {
                    groupPane.getChildren().remove(dragHandleLabel);
                }
            });
        }

        /**
         * Lowercased "group:name" key, so names differing only in case share a key. Example: group
         * "Power" and channel "Volt" give "power:volt".
         */
        private String getComponentKey(ChannelInfoRecord channelInfoRecord)
        {
            return channelInfoRecord.getGroup().toLowerCase() + ":" + channelInfoRecord.getName().toLowerCase();
        }

        /**
         * Discards the previous channel rows and builds a new ChannelComponent for every record.
         * Records with equal keys collapse to the last one, and applyOrder then skips the repeat
         * with a warning.
         */
        public void applyKnownChannels(List<ChannelInfoRecord> channels)
        {
            this.channelComponents.clear();

            // Detaches the old listener so checkbox changes stop feeding the property being
            // replaced.
            if (changedSelectedPropertyListener != null)
            {
                toggleAllCheckbox.selectedProperty().removeListener(changedSelectedPropertyListener);
                toggleAllCheckbox.indeterminateProperty().removeListener(changedSelectedPropertyListener);
            }

            channels.forEach(channelInfoRecord ->
            {
                final String key = getComponentKey(channelInfoRecord);
                channelComponents.remove(key);
                final ChannelComponent component = new ChannelComponent(channelInfoRecord);
                channelComponents.put(key, component);
            });

            // A new property is created on each call, so only the listener added below drives
            // toggleAllInGroup. It is set to match the checkbox once the order has been applied,
            // so the first real checkbox event is compared against the displayed state.
            groupCheckState = new SimpleObjectProperty<>(CheckboxState.SELECTED);
            // Lays out the rows and sets the checkbox from the enabled counts before any listener
            // is attached, so this pass cannot toggle the group.
            applyOrder(channels);
            groupCheckState.set(toggleAllCheckbox.isIndeterminate() ? CheckboxState.INDETERMINATE
                                : toggleAllCheckbox.isSelected() ? CheckboxState.SELECTED : CheckboxState.UNSELECTED);

            // Folds the checkbox's two booleans into one state. It runs on each of the two
            // property changes, but groupCheckState notifies only when the value actually changes.
            // Example: a user click on a partly enabled box sets selected true while still
            // indeterminate, giving INDETERMINATE with no action. Clearing indeterminate then
            // gives SELECTED, which enables the group.
            changedSelectedPropertyListener = (observable, oldValue, newValue) ->
            {
                final boolean selected = toggleAllCheckbox.isSelected();
                final boolean indeterminate = toggleAllCheckbox.isIndeterminate();
                CheckboxState state = CheckboxState.INDETERMINATE;
                if (!indeterminate)
                {
                    state = selected ? CheckboxState.SELECTED : CheckboxState.UNSELECTED;
                }
                groupCheckState.set(state);
            };
            toggleAllCheckbox.selectedProperty().addListener(changedSelectedPropertyListener);
            toggleAllCheckbox.indeterminateProperty().addListener(changedSelectedPropertyListener);
            // Programmatic changes from refreshCheckBoxState pass through here as well, so any
            // state they reach also calls toggleGroupEnabled.
            groupCheckState.addListener((observable, oldState, newState) ->
            {
                toggleAllInGroup(newState);
            });
        }

        /**
         * Rebuilds the channel rows in the given order. Records without a component are logged and
         * skipped, and a container already placed is not added again. The row index advances only
         * for rows actually added, so skipped records leave no gap.
         */
        public void applyOrder(List<ChannelInfoRecord> order)
        {
            this.order = order;
            innerContainer.getChildren().clear();
            innerContainer.getRowConstraints().clear();
            int row = 0;

            for (ChannelInfoRecord channelInfoRecord : order)
            {
                final String key = getComponentKey(channelInfoRecord);
                final ChannelComponent component = channelComponents.get(key);
                if (component == null)
                {
                    LOGGER.warn("No component found for key: {}", key);
                    continue;
                }
                if (!innerContainer.getChildren().contains(component.channelContainer))
                {
                    final GridPane containerNode = component.channelContainer;
                    LOGGER.debug("Row {} | Key: {} | Node: {}", row, key, containerNode);
                    innerContainer.addRow(row, containerNode);

                    row++;
                } else
                {
                    LOGGER.warn("Attempted to add a duplicate channel container for key '{}'. Skipping.", key);
                }
            }

            // Also resyncs every channel checkbox through refreshCheckBoxState.
            refreshCheckBoxState();
        }

        /**
         * INDETERMINATE has no case and does nothing, so a partial state never changes channels.
         */
        private void toggleAllInGroup(CheckboxState state)
        {
            switch (state)
            {
                case SELECTED -> channelManager.toggleGroupEnabled(groupName, true);
                case UNSELECTED -> channelManager.toggleGroupEnabled(groupName, false);
            }
        }

        /**
         * Derives the group box from the enabled count in the last applied order. Example: 3 of 5
         * enabled gives indeterminate. An empty list gives 0, so the box reads as unselected.
         */
        private void refreshCheckBoxState()
        {
            if (order != null)
            {
                final long enabledCount = order.stream().filter(ChannelInfoRecord::isEnabled).count();
                final int size = order.size();


                if (enabledCount == 0)
                {
                    // None selected
                    toggleAllCheckbox.setIndeterminate(false);
                    toggleAllCheckbox.setSelected(false);
                }
                else if (enabledCount == size)
                {
                    // All selected. Selected is set first: clearing indeterminate on an unselected
                    // box would read as UNSELECTED and hide the whole group for a moment.
                    toggleAllCheckbox.setSelected(true);
                    toggleAllCheckbox.setIndeterminate(false);
                } else
                {
                    // Some selected.
                    toggleAllCheckbox.setIndeterminate(true);
                    // Indeterminate is set before selected is cleared. Going from all enabled,
                    // clearing selected first would read as UNSELECTED and disable the whole
                    // group.
                    toggleAllCheckbox.setSelected(false);
                }
            }
            else
            {
                // Before any order has been applied, the box shows unselected.
                toggleAllCheckbox.setIndeterminate(false);
                toggleAllCheckbox.setSelected(false);
            }

            // Also copies each channel record's enabled flag onto its row checkbox.
            channelComponents.values().forEach(GroupChannelEnableControls.ChannelComponent::refreshCheckboxState);
        }

        private void setExpanded(boolean value)
        {
            expanded.set(value);
        }

        private void toggleExpanded()
        {
            setExpanded(!expanded.get());
        }

        /**
         * The arrow label starts with the expanded icon because expanded starts true. The listener
         * only fires on a real change, so innerContainer is added back only after it was removed.
         */
        private Label createExpandButton()
        {
            final Label result = new Label();

            final ImageView collapsedImage = new ImageView(getImage("/application/icons/expand_less_24dp_FFFFFF.png", 14.0, 14.0, true, true));
            final ImageView expandedImage = new ImageView(getImage("/application/icons/expand_more_24dp_FFFFFF.png", 14.0, 14.0, true, true));

            result.setGraphic(expandedImage);
            result.setPrefHeight(18.0);
            result.setMinHeight(18.0);
            result.setMinWidth(18.0);
            result.setPrefWidth(18.0);
            result.setPadding(Insets.EMPTY);
            result.setBackground(Background.EMPTY);


            expanded.addListener((observable, oldValue, newValue) ->
            {
                if (newValue)
                {
                    result.setGraphic(expandedImage);
                    groupPane.add(innerContainer, 1, 1, 2, 1);
                }
                else
                {
                    result.setGraphic(collapsedImage);
                    groupPane.getChildren().remove(innerContainer);
                }
            });

            result.setOnMouseClicked(event -> toggleExpanded());

            return result;
        }
    }

    /**
     * One channel row: a checkbox whose graphic is the colour swatch, plus a drag handle in column
     * 1.
     */
    private class ChannelComponent
    {
        private final GridPane channelContainer = new GridPane(10, 0);
        private final Button colorButton;
        private final ObjectProperty<Color> colorProperty;
        private final CheckBox checkbox;
        private final ChannelInfoRecord channelInfoRecord;

        public ChannelComponent(ChannelInfoRecord channelInfoRecord)
        {
            this.channelInfoRecord = channelInfoRecord;
            final String group = channelInfoRecord.getGroup();
            final String name = channelInfoRecord.getName();
            // Colour property obtained from the provider for this group and channel; its listener
            // below keeps the swatch's CSS background in step.
            this.colorProperty = colorPropertyProvider.get().getChannelColorAsProperty(group, name);

            channelContainer.setPadding(new Insets(3, 0, 3, 0));

            for (int i = 0; i < 2; i++)
            {
                final ColumnConstraints columnConstraints = new ColumnConstraints();
                columnConstraints.setHgrow(i == 0 ? Priority.ALWAYS : Priority.NEVER);
                channelContainer.getColumnConstraints().add(columnConstraints);
            }

            colorButton = new Button();
            final double hwSize = 16.0;

            colorButton.setMinSize(hwSize, hwSize);
            colorButton.setMaxSize(hwSize, hwSize);
            colorButton.setPrefSize(hwSize, hwSize);
            // Each click builds a new popup bound to the same colour property.
            colorButton.setOnAction(event ->
            {
                final ColorSelectorPopup colorSelectorPopup = new ColorSelectorPopup(colorProperty);
                colorSelectorPopup.show(colorButton);
            });

            checkbox = new CheckBox(name);
            checkbox.setMnemonicParsing(false);
            checkbox.setGraphic(colorButton);
            checkbox.setSelected(channelInfoRecord.isEnabled());
            // onAction fires on user clicks but not on setSelected, so refreshCheckboxState does
            // not call back into the manager.
            checkbox.setOnAction(event -> channelManager.toggleChannelEnabled(channelInfoRecord, checkbox.isSelected()));
            checkbox.setFont(LABEL_FONT);
            checkbox.setTextFill(DEFAULT_LABEL_COLOR);
            // Hover highlights this channel in the chart; leaving the row clears it.
            checkbox.setOnMouseEntered(event -> chartWindowController.onHighlightChannel(group, name));
            checkbox.setOnMouseExited(event -> chartWindowController.onStopHighlightChannel());

            colorProperty.addListener((observable, oldColor, newColor) ->
                    colorButton.setStyle("-fx-background-color: " + ColorUtil.toWebColor(newColor)));

            // Sets the initial swatch colour, since the listener only reacts to later changes.
            colorButton.setStyle("-fx-background-color: " + ColorUtil.toWebColor(colorProperty.get()));

            channelContainer.addRow(0, checkbox);

            final Background highlightBackground = Background.fill(ColorUtil.toTransparentColor(Color.GRAY, 0.5));

            final Label dragHandleLabel = createDragHandleLabel();
            dragHandleLabel.setOnMouseEntered(event ->
            {
                outerContainer.setCursor(Cursor.MOVE);
                channelContainer.setBackground(highlightBackground);
            });

            dragHandleLabel.setOnMouseExited(event ->
            {
                outerContainer.setCursor(Cursor.DEFAULT);
                channelContainer.setBackground(Background.EMPTY);
            });

            dragHandleLabel.setOnDragDetected(event ->
            {
                // Payload carries both the channel name and its group, so drop targets can confine
                // moves to one group.
                final Dragboard dragboard = dragHandleLabel.startDragAndDrop(TransferMode.MOVE);

                final WritableImage dragImage = checkbox.snapshot(null, null);
                dragboard.setDragView(dragImage, dragImage.getWidth(), 0);

                final ClipboardContent clipboardContent = new ClipboardContent();
                clipboardContent.put(DRAGGABLE_CHANNEL_NAME, channelInfoRecord.getName());
                clipboardContent.put(DRAGGABLE_CHANNEL_PARENT, channelInfoRecord.getGroup());
                dragboard.setContent(clipboardContent);
            });

            dragHandleLabel.setOnMouseDragged(event -> event.setDragDetect(true));

            // Accepts only a different channel from the same group, both compared
            // case-insensitively. Group payloads are left unconsumed and bubble up to the group
            // pane.
            channelContainer.setOnDragOver(event ->
            {
                final Dragboard dragboard = event.getDragboard();
                if (dragboard.hasContent(DRAGGABLE_CHANNEL_NAME))
                {
                    final String parentGroup = dragboard.getContent(DRAGGABLE_CHANNEL_PARENT).toString();
                    if (parentGroup.equalsIgnoreCase(channelInfoRecord.getGroup()) && !dragboard.getContent(DRAGGABLE_CHANNEL_NAME).toString().equalsIgnoreCase(channelInfoRecord.getName()))
                    {
                        event.acceptTransferModes(TransferMode.MOVE);
                        final double midPoint = channelContainer.getHeight() / 2;
                        final double mouseY = event.getY();
                        if (mouseY > midPoint)
                        {
                            channelContainer.setBorder(DROP_BELOW_BORDER);
                        }
                        else
                        {
                            channelContainer.setBorder(DROP_ABOVE_BORDER);
                        }
                    }
                    event.consume();
                }
            });

            channelContainer.setOnDragExited(event -> channelContainer.setBorder(Border.EMPTY));

            // Same tests as drag over. It passes the dragged channel's parent group as the drop
            // group, and uses the midpoint rule to pick before or after.
            channelContainer.setOnDragDropped(event ->
            {
                final Dragboard dragboard = event.getDragboard();
                if (dragboard.hasContent(DRAGGABLE_CHANNEL_NAME))
                {
                    final String parentGroup = dragboard.getContent(DRAGGABLE_CHANNEL_PARENT).toString();
                    final String channelName = dragboard.getContent(DRAGGABLE_CHANNEL_NAME).toString();
                    if (parentGroup.equalsIgnoreCase(channelInfoRecord.getGroup()) && !channelName.equalsIgnoreCase(channelInfoRecord.getName()))
                    {
                        event.setDropCompleted(true);
                        final double midPoint = channelContainer.getHeight() / 2;
                        final double mouseY = event.getY();
                        final boolean after = (mouseY > midPoint);
                        onChangeChannelOrder(channelName, channelInfoRecord.getName(), parentGroup, after);
                    }
                    else
                    {
                        event.setDropCompleted(false);
                    }
                    event.consume();
                }
            });

            // Handle shown only when unlocked, with the same change-only listener pattern as the
            // group handle.
            if (!orderLocked.get())
            {
                channelContainer.add(dragHandleLabel, 1, 0);
            }

            orderLocked.addListener((observable, oldValue, newValue) ->
            {
                if (!newValue)
                {
                    channelContainer.add(dragHandleLabel, 1, 0);
                }
                else
                {
                    channelContainer.getChildren().remove(dragHandleLabel);
                }
            });

        }

        /**
         * Called from the group refresh; setSelected here does not fire onAction.
         */
        private void refreshCheckboxState()
        {
            checkbox.setSelected(channelInfoRecord.isEnabled());
        }
    }
}
