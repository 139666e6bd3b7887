/*
 * Popover for finding channels by a case-insensitive substring of their group or name. Its results
 * let the user enable or disable each match, recolour it and highlight it on hover. Any edit to
 * the search field runs doSearch, which rewrites the observable matchedItems list. A listener on
 * that list then rebuilds the result rows, the match count label and the enabled state of the bulk
 * buttons. The bulk buttons act either on the matches or on every other channel. Channel lists are
 * fetched fresh from the ChannelManager on each use rather than cached.
 */
package application.chartWindow.tabPanes.controls.channels;

import Channels.ChannelInfoRecord;

import color.ColorPropertyProvider;

import com.elsano.channels.ChannelManager;
import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.Utilities;

import dataSource.DeviceChannels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.stage.Popup;

import org.controlsfx.control.PopOver;

import properties.ConfigManager;

public class ChannelTreeSearch {
    /**
     * Built once in the constructor and reused on every call to show.
     */
    private final PopOver popOver;
    /**
     * Holds the current matches in display order: the listener drives the rows from it, and the
     * bulk "Matched" and "Other" buttons act on whatever it holds when clicked.
     */
    private final ObservableList<ChannelInfoRecord> matchedItems = FXCollections.observableArrayList();

    private final Supplier<ColorPropertyProvider> colorPropertyProviderSupplier;
    /**
     * Called with the channel's group then its name when the mouse enters the row of an enabled
     * channel.
     */
    private final BiConsumer<String, String> onHighlightChannel;
    private final Runnable onStopHighlightChannel;

    private final Label matchCountLabel;
    private final TextField searchText;

    /**
     * One translucent light-gray fill shared by every result row while it is hovered.
     */
    private final Background hoverBackground;

    private final ChannelManager channelManager;

    public ChannelTreeSearch(ChannelManager channelManager,
                             Supplier<ColorPropertyProvider> colorPropertyProviderSupplier,
                             BiConsumer<String, String> onHighlightChannel,
                             Runnable onStopHighlightChannel) {
        this.channelManager = channelManager;
        this.colorPropertyProviderSupplier = colorPropertyProviderSupplier;
        this.onHighlightChannel = onHighlightChannel;
        this.onStopHighlightChannel = onStopHighlightChannel;

        // Both icons are scaled to 14x14 with ratio preserved and smooth filtering, and each is
        // reused by two buttons.
        Image showImage = new Image(getClass().getResource("/application/icons/visibility_24dp_000000.png").toExternalForm(), 14, 14, true, true);
        Image hideImage = new Image(getClass().getResource("/application/icons/visibility_off_24dp_000000.png").toExternalForm(), 14, 14, true, true);

        // Hover over a result path
        hoverBackground = Background.fill(Color.LIGHTGRAY.deriveColor(0, 1, 1, 0.5));

        // The top level of this popover
        GridPane container = new GridPane(5, 5);
        container.setPadding(new Insets(5));
        container.setMaxWidth(250);
        container.setPrefWidth(250);
        container.getStyleClass().add("tab-title-box");

        // The first column grows so the search field takes the spare width, and the second stays
        // at the clear button's size.
        var columnConstraints1 = new ColumnConstraints();
        columnConstraints1.setHgrow(Priority.ALWAYS);

        var columnConstraints2 = new ColumnConstraints();
        columnConstraints2.setHgrow(Priority.NEVER);

        container.getColumnConstraints().addAll(columnConstraints1, columnConstraints2);

        this.popOver = new PopOver(container);
        popOver.setCloseButtonEnabled(true);
        popOver.setTitle("Search Channels");
        popOver.setHeaderAlwaysVisible(true);
        popOver.setAnimated(false);
        popOver.setHideOnEscape(true);
        popOver.setDetachable(true);
        popOver.setArrowLocation(PopOver.ArrowLocation.TOP_CENTER);
        popOver.setAutoHide(true);

        // Text entry row
        int row = 0;
        searchText = new TextField();
        searchText.setPromptText("Search Channel Name");
        searchText.setTooltip(new Tooltip("Case insensitive search in the names of the channels"));

        // Searches on every text change, so setting the text to "" with the clear button also
        // empties the results.
        searchText.textProperty().addListener((observable, oldValue, newValue) -> doSearch(newValue));

        var clearButton = new Button();
        Image clearImage = new Image(getClass().getResource("/application/icons/backspace_20dp.png").toExternalForm(), 12, 12, true, true);
        ImageView clearImageView = new ImageView(clearImage);
        clearButton.setGraphic(clearImageView);
        clearButton.setOnAction((event)-> searchText.setText(""));

        container.addRow(row, searchText, clearButton);
        row++;

        // Results area
        var resultContainer = new GridPane(0, 0);
        var resultColumn = new ColumnConstraints();
        resultColumn.setHgrow(Priority.ALWAYS);
        resultContainer.getColumnConstraints().add(resultColumn);
        resultContainer.setBackground(Background.fill(Color.BLACK));

        var resultScrollPane = new ScrollPane(resultContainer);
        resultScrollPane.setFitToWidth(true);
        resultScrollPane.setFitToHeight(true);
        // Viewport height of 100 makes longer result lists scroll rather than grow the popover.
        resultScrollPane.setPrefViewportHeight(100);
        // Spans both columns so the results use the full popover width.
        container.add(resultScrollPane, 0, row, 2, 1);
        row++;

        // Results info
        matchCountLabel = new Label();
        container.add(matchCountLabel, 0, row, 2, 1);
        row++;

        // Add the helper buttons to enable/disable the results
        var updateButtonContainer = new GridPane(5, 5);

        int updateButtonContainerRow = 0;
        Button enableMatchesButton = createImageButton(showImage);
        // After the bulk change the search is run again, so every row is recreated and its
        // checkbox reads each channel's current enabled state.
        enableMatchesButton.setOnAction((event) -> {
                matchedItems.forEach(item ->
                        channelManager.toggleChannelEnabled(item, true));
                doSearch(searchText.getText());
        });
        // Starts disabled; the list listener enables the bulk buttons once there is at least one
        // match.
        enableMatchesButton.setDisable(true);
        enableMatchesButton.setTooltip(new Tooltip("Show All"));

        Button disableMatchesButton = createImageButton(hideImage);
        disableMatchesButton.setOnAction((event) -> {
                matchedItems.forEach(item ->
                        channelManager.toggleChannelEnabled(item, false));
                doSearch(searchText.getText());
        });
        disableMatchesButton.setDisable(true);
        disableMatchesButton.setTooltip(new Tooltip("Hide All"));

        updateButtonContainer.addRow(updateButtonContainerRow, new Label("Matched"), enableMatchesButton, disableMatchesButton);
        updateButtonContainerRow++;
        row++;

        Button enableOtherButton = createImageButton(showImage);
        enableOtherButton.setOnAction((event) -> toggleOther(true));
        enableOtherButton.setDisable(true);
        enableOtherButton.setTooltip(new Tooltip("Show All"));

        Button disableOtherButton = createImageButton(hideImage);
        // toggleOther targets every current channel that is not in the matches.
        disableOtherButton.setOnAction((event) -> toggleOther(false));
        disableOtherButton.setDisable(true);
        disableOtherButton.setTooltip(new Tooltip("Hide All"));

        updateButtonContainer.addRow(updateButtonContainerRow, new Label("Other"), enableOtherButton, disableOtherButton);

        container.add(updateButtonContainer, 0, row, 2, 1);
        row++;

        // Result listener - updates on any changes
        matchedItems.addListener((ListChangeListener<ChannelInfoRecord>) c -> {
            // Create the item containers
            resultContainer.getChildren().clear();
            int resultRow = 0;
            for (var item : matchedItems) {
                HBox resultItemPane = (new ResultListItem(item)).itemContainer;
                resultContainer.addRow(resultRow, resultItemPane);
                resultRow++;
            }

            updateMatchCountLabel(matchedItems.size());

            // Check to see if the helper buttons should be enabled or disabled
            var disable = matchedItems.isEmpty();
            enableMatchesButton.setDisable(disable);
            disableMatchesButton.setDisable(disable);
            enableOtherButton.setDisable(disable);
            disableOtherButton.setDisable(disable);
        });

        // Shows "Matched 0/N" before any search, where N is the current channel count.
        updateMatchCountLabel(0);
    }

    /**
     * The total channel count may have changed while the popover was hidden, so the label is
     * recomputed before showing.
     */
    public void show(Node owner) {
        // Update the channel numbers
        updateMatchCountLabel(matchedItems.size());

        popOver.show(owner);
    }

    /**
     * Example: with 10 channels and 3 matched, the other 7 are set to the given state. The filter
     * depends on ChannelInfoRecord equality through contains.
     */
    private void toggleOther(boolean selected) {
        getChannels().stream()
                .filter(channelInfoRecord -> !matchedItems.contains(channelInfoRecord))
                .forEach(channelInfoRecord -> channelManager.toggleChannelEnabled(channelInfoRecord, selected));
    }

    /**
     * Returns a copy, or an empty list when the manager has no device channels, so callers never
     * handle null.
     */
    private List<ChannelInfoRecord> getChannels() {
        // Get the current connected channels
        DeviceChannels channels = channelManager.getDeviceChannels();

        return channels != null ? new ArrayList<>(channels) : Collections.emptyList();
    }

    private void updateMatchCountLabel(int matches) {
        // Example: 3 matches out of 10 channels gives "Matched 3/10".
        final int total = getChannels().size();
        final String text = "Matched " + matches + "/" + total;
        matchCountLabel.setText(text);
    }

    private void doSearch(String searchTerm) {
        // Clearing first means a null or blank term leaves no results rather than the previous
        // ones.
        matchedItems.clear();

        if (searchTerm == null) return;

        // Case insensitive
        searchTerm = searchTerm.toLowerCase().trim();
        if (searchTerm.isEmpty()) return;

        // Replace all whitespace with a single space
        searchTerm = searchTerm.replaceAll("\\s+", " ");
        final String finalSearchTerm = searchTerm;

        List<ChannelInfoRecord> results = getChannels().stream()
                .filter(channelInfoRecord -> {
                    final String channelName = channelInfoRecord.getName().toLowerCase().replaceAll("\\s+", " ").trim();
                    final String groupName = channelInfoRecord.getGroup().toLowerCase().replaceAll("\\s+", " ").trim();
                    // A match in either the group or the name is enough.
                    return groupName.contains(finalSearchTerm) || channelName.contains(finalSearchTerm);
                })
                .sorted((o1, o2) -> {
                    // Sort on group, then on name within a group
                    int val = o1.getGroup().compareToIgnoreCase(o2.getGroup());
                    if (val == 0)
                        val = o1.getName().compareToIgnoreCase(o2.getName());
                    return val;
                })
                .toList();

        // Add to the observable list - results will display
        matchedItems.addAll(results);
    }

    /**
     * Helper function to create a formatted image button
     * @param image Image to use
     * @return Button with the image and reduced padding
     */
    private Button createImageButton(Image image) {
        // Fixed at 18x18 with no padding so the 14-pixel icon fills the button.
        Button result = new Button();
        ImageView imageView = new ImageView(image);
        result.setGraphic(imageView);
        result.setPrefHeight(18);
        result.setMinHeight(18);
        result.setMinWidth(18);
        result.setPrefWidth(18);
        result.setPadding(Insets.EMPTY);
        return result;
    }

    // This represents an item in the result pane - and has all its mouse handling interfaces built in
    private class ResultListItem {
        /**
         * Read by the list listener, which places it in the result grid.
         */
        private final HBox itemContainer;

        public ResultListItem(ChannelInfoRecord channel) {
            // Make the tree elements
            var checkbox = new CheckBox();
            // The checkbox state is taken when the row is built. Toggling it writes straight to
            // the channel manager without re-running the search.
            checkbox.setSelected(channel.isEnabled());
            checkbox.setOnAction(event -> channelManager.toggleChannelEnabled(channel, checkbox.isSelected()));

            // Shown as "Group / Name" with the group's first letter capitalised.
            final String text = Utilities.capitaliseFirstLetter(channel.getGroup()) +" / "+ channel.getName();
            var nameLabel = new Label(text);
            nameLabel.setWrapText(true);
            nameLabel.setStyle("-fx-text-fill: -fx-elsano-color-001;");
            var font = ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("Annotations");
            nameLabel.setFont(font);

            // Make the color picker
            var colorButton = new Button();
            colorButton.setMaxSize(16, 16);
            colorButton.setMinSize(16, 16);
            colorButton.setPrefSize(16, 16);

            // Each row binds to its channel's colour property from the provider. The listener
            // keeps the swatch in step whenever that property changes, including from the picker
            // below.
            var colorProperty = colorPropertyProviderSupplier.get().getChannelColorAsProperty(channel.getGroup(), channel.getName());
            var colorButtonBackground = new Background(new BackgroundFill(colorProperty.get(), CornerRadii.EMPTY, Insets.EMPTY));
            colorButton.setBackground(colorButtonBackground);

            // Update the button when the colour changes
            colorProperty.addListener((observable, oldValue, newValue) -> {
                var revisedBackground = new Background(new BackgroundFill(colorProperty.get(), CornerRadii.EMPTY, Insets.EMPTY));
                colorButton.setBackground(revisedBackground);
            });

            colorButton.setOnAction(event -> {
                // A new popup is built on each click, picking up the property's current colour.
                var colourSelectorPopup = new ColorPickerPopup(colorProperty);
                colourSelectorPopup.show(colorButton);
            });

            // Add all in to a container and add that to the pane
            itemContainer = new HBox(5, checkbox, colorButton, nameLabel);
            itemContainer.setAlignment(Pos.CENTER_LEFT);
            itemContainer.setPadding(new Insets(5));

            // Add mouse hover action - highlight background
            itemContainer.setOnMouseEntered(event -> {
                itemContainer.setBackground(hoverBackground);

                // If it is enabled - then highlight
                if (channel.isEnabled()) {
                    onHighlightChannel.accept(channel.getGroup(), channel.getName());
                }
            });
            itemContainer.setOnMouseExited(event -> {
                itemContainer.setBackground(Background.EMPTY);
                onStopHighlightChannel.run();
            });
        }
    }

    // Internal class - Popup for the colour picker
    private static class ColorPickerPopup {
        /**
         * Stays null until buildUI runs inside show, so hide must only be called after show.
         */
        protected Popup popup;
        private final ObjectProperty<Color> colorProperty;

        // UI components
        private ColorPicker colorPicker;

        public ColorPickerPopup(ObjectProperty<Color> colorProperty) {
            this.colorProperty = colorProperty;
        }

        private void buildUI() {
            // Color picker
            colorPicker = new ColorPicker(colorProperty.get());
            // Writing the chosen colour to the shared property also updates the row's swatch
            // through its listener.
            colorPicker.setOnAction(event -> {
                Color colourPickerColour = colorPicker.getValue();
                colorProperty.set(colourPickerColour);

                // Don't forget to hide the popup
                hide();
            });
            colorPicker.setOnShown(evt -> {

            });
            // Closing the picker's dropdown, with or without a choice, also closes the surrounding
            // popup.
            colorPicker.setOnHidden(evt -> popup.hide());

            // Popup
            popup = new Popup();
            popup.setAutoHide(true);
            popup.getContent().add(colorPicker);
            // Auto-hide closes the popup on an outside click, and that click is not passed on to
            // the node beneath.
            popup.setConsumeAutoHidingEvents(true);
        }

        public void show(Node ownerNode) {
            // Build the UI
            buildUI();

            final double screenX = JavaFXUtilities.screenX(ownerNode);
            final double screenY = JavaFXUtilities.screenY(ownerNode);
            // Placed 18 pixels right of the owner's screen position, just past the 16-pixel colour
            // button.
            popup.show(ownerNode, screenX +18, screenY);
        }

        public void hide() {
            popup.hide();
        }
    }
}
