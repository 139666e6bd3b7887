/*
 * Shows a pop-over search panel over the channels of a CheckTreeView. Typing filters the tree's
 * channel items by group or channel name, lists the matches with checkboxes, and offers bulk show
 * and hide for the matches and for every channel that did not match. getChannels rescans the tree
 * for each search, count update and bulk action. Each ChannelProperties wraps a tree item's
 * isSelected and setSelected, so checkboxes and buttons write straight back to the tree. The
 * observable matchedChannelProperties is the shared state: doSearch replaces its contents, and its
 * listener rebuilds the result rows, the count label and the button enablement.
 */
package application.chartWindow.tabPanes.controls;

import com.elsano.qc.utils.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;

import org.controlsfx.control.CheckTreeView;
import org.controlsfx.control.PopOver;

import properties.ConfigManager;

import utils.javafx.TreeIterator;
import utils.javafx.TreeUtilities;

public class RecordEnableSearch {

    private final PopOver popOver;

    /**
     * Holds the current search results, sorted. Every change fires the listener set up at the end
     * of the constructor.
     */
    private final ObservableList<ChannelProperties> matchedChannelProperties = FXCollections.observableArrayList();
    private final Label matchCountLabel;
    private final TextField searchText;
    /**
     * Half-transparent light gray, shared by all result rows and applied only while the mouse is
     * over a row.
     */
    private final Background hoverBackground;
    private final CheckTreeView<String> checkTreeView;

    public RecordEnableSearch(CheckTreeView<String> checkTreeView) {
        this.checkTreeView = checkTreeView;
        // One image per icon is loaded here at 14px and reused by both show buttons and both hide
        // buttons; createImageButton wraps each use in its own ImageView.
        Image showImage = new Image(this.getClass().getResource("/application/icons/visibility_24dp_000000.png").toExternalForm(), 14, 14, true, true);
        Image hideImage = new Image(this.getClass().getResource("/application/icons/visibility_off_24dp_000000.png").toExternalForm(), 14, 14, true, true);

        hoverBackground = Background.fill(Color.LIGHTGRAY.deriveColor(0.0, 1, 1, 0.5));

        GridPane container = new GridPane(5d, 5d);
        container.setPadding(new Insets(5d));
        container.setMaxWidth(250d);
        container.setPrefWidth(250d);
        container.getStyleClass().add("tab-title-box");

        // The first column grows to take the spare width for the text field; the second keeps the
        // clear button at its natural size.
        ColumnConstraints columnConstraints1 = new ColumnConstraints();
        columnConstraints1.setHgrow(Priority.ALWAYS);
        ColumnConstraints columnConstraints2 = new ColumnConstraints();
        columnConstraints2.setHgrow(Priority.NEVER);
        container.getColumnConstraints().addAll(columnConstraints1, columnConstraints2);

        popOver = new PopOver(container);
        popOver.setCloseButtonEnabled(true);
        popOver.setTitle("Search Channels");
        popOver.setHeaderAlwaysVisible(true);
        popOver.setAnimated(false);
        popOver.setHideOnEscape(true);
        popOver.setDetachable(true);
        popOver.setArrowLocation(PopOver.ArrowLocation.TOP_CENTER);
        popOver.setAutoHide(true);

        int row = 0;

        searchText = new TextField();
        searchText.setPromptText("Search Channel Name");
        searchText.setTooltip(new Tooltip("Case insensitive search in the names of the channels"));

        // The search reruns on every text change, including the one made by the clear button.
        // After normalisation that text is blank, so doSearch ends with no matches.
        searchText.textProperty().addListener((observable, oldValue, newValue) -> doSearch(newValue));
        Button clearButton = new Button();
        Image clearImage = new Image(this.getClass().getResource("/application/icons/backspace_20dp.png").toExternalForm(), 12, 12, true, true);
        ImageView clearImageView = new ImageView(clearImage);
        clearButton.setGraphic(clearImageView);
        clearButton.setOnAction(event -> searchText.setText(""));
        container.addRow(row, searchText, clearButton);
        row++;

        GridPane resultContainer = new GridPane(0d, 0d);
        ColumnConstraints resultColumn = new ColumnConstraints();
        resultColumn.setHgrow(Priority.ALWAYS);
        resultContainer.getColumnConstraints().add(resultColumn);

        resultContainer.setBackground(Background.fill(Color.BLACK));
        // Fitting to the width lets the wrapping result labels follow the pop-over's width; the
        // viewport is about 100px tall and scrolls beyond that.
        ScrollPane resultScrollPane = new ScrollPane(resultContainer);
        resultScrollPane.setFitToWidth(true);
        resultScrollPane.setFitToHeight(true);
        resultScrollPane.setPrefViewportHeight(100);
        container.add(resultScrollPane, 0, row, 2, 1);
        row++;

        matchCountLabel = new Label();
        container.add(matchCountLabel, 0, row, 2, 1);
        row++;

        GridPane updateButtonContainer = new GridPane(5d, 5d);
        int updateButtonContainerRow = 0;

        // All four bulk buttons start disabled; the listener enables them only while the match
        // list is non-empty.
        Button enableMatchesButton = createImageButton(showImage);
        // Sets every matched channel's tree item to selected; the hide button below clears it the
        // same way.
        enableMatchesButton.setOnAction(event -> matchedChannelProperties.forEach(channelProperties -> channelProperties.stateSetter().accept(true)));
        enableMatchesButton.setDisable(true);
        enableMatchesButton.setTooltip(new Tooltip("Show All"));

        Button disableMatchesButton = createImageButton(hideImage);
        disableMatchesButton.setOnAction(event -> matchedChannelProperties.forEach(channelProperties -> channelProperties.stateSetter().accept(false)));
        disableMatchesButton.setDisable(true);
        disableMatchesButton.setTooltip(new Tooltip("Hide All"));
        updateButtonContainer.addRow(updateButtonContainerRow, new Label("Matched"), enableMatchesButton, disableMatchesButton);
        updateButtonContainerRow++;
        row++;

        Button enableOtherButton = createImageButton(showImage);
        // Applies to every channel outside the current matches. See toggleOther for how matches
        // are recognised.
        enableOtherButton.setOnAction(event -> toggleOther(true));
        enableOtherButton.setDisable(true);
        enableOtherButton.setTooltip(new Tooltip("Show All"));

        Button disableOtherButton = createImageButton(hideImage);
        disableOtherButton.setOnAction(event -> toggleOther(false));
        disableOtherButton.setDisable(true);
        disableOtherButton.setTooltip(new Tooltip("Hide All"));
        updateButtonContainer.addRow(updateButtonContainerRow, new Label("Other"), enableOtherButton, disableOtherButton);

        container.add(updateButtonContainer, 0, row, 2, 1);
        row++;

        // Rebuilds every row from scratch on any change. doSearch's clear followed by addAll
        // therefore triggers two rebuilds per search.
        matchedChannelProperties.addListener((ListChangeListener<ChannelProperties>) c -> {
            resultContainer.getChildren().clear();
            int resultRow = 0;
            for (ChannelProperties channelProperties : matchedChannelProperties) {
                HBox node = new ResultListItem(channelProperties).itemContainer;
                resultContainer.addRow(resultRow, node);
                resultRow++;
            }

            updateMatchCountLabel(matchedChannelProperties.size());

            // The "Other" buttons also depend on having matches, so a bulk action on the rest of
            // the tree is only offered once a search has matched something.
            boolean disable = matchedChannelProperties.isEmpty();
            enableMatchesButton.setDisable(disable);
            disableMatchesButton.setDisable(disable);
            enableOtherButton.setDisable(disable);
            disableOtherButton.setDisable(disable);

        });

        // Shows "Matched 0/N", where N is the number of channels in the tree at construction time.
        updateMatchCountLabel(0);
    }

    /**
     * Recomputes the count before showing, so the total reflects the tree's channels at that
     * moment.
     */
    public void show(Node owner) {
        updateMatchCountLabel(matchedChannelProperties.size());
        popOver.show(owner);
    }

    /**
     * Lowercases and trims the term, collapses runs of whitespace to one space, and normalises
     * both names the same way before a substring test. Example: "  Volt   A " becomes "volt a",
     * which matches a channel named "Volt  A1". The list is cleared first, so a null or blank term
     * leaves no matches.
     */
    private void doSearch(String searchTerm) {
        matchedChannelProperties.clear();
        if (searchTerm == null) {
            return;
        }
        searchTerm = searchTerm.toLowerCase().trim();
        if (searchTerm.isEmpty()) {
            return;
        }
        searchTerm = searchTerm.replaceAll("\\s+", " ");
        final String finalSearchTerm = searchTerm;

        List<ChannelProperties> results = getChannels().stream()
                .filter(channelProperties -> {
                    String channelName = channelProperties.channel.toLowerCase().replaceAll("\\s+", " ").trim();
                    String groupName = channelProperties.group.toLowerCase().replaceAll("\\s+", " ").trim();
                    return groupName.contains(finalSearchTerm) || channelName.contains(finalSearchTerm);
                })
                .sorted((o1, o2) -> {
                    int val = o1.group.compareToIgnoreCase(o2.group);
                    if (val == 0) {
                        val = o1.channel().compareToIgnoreCase(o2.channel());
                    }
                    return val;
                }).toList();

        matchedChannelProperties.addAll(results);
    }

    /**
     * Example: 3 matches among 10 tree channels shows "Matched 3/10". The total is recounted from
     * the tree on each call.
     */
    private void updateMatchCountLabel(int matches) {
        int total = getChannels().size();
        String text = "Matched " + matches + "/" + total ;
        matchCountLabel.setText(text);
    }

    /**
     * A channel counts as matched when its group and channel strings equal, case-sensitively,
     * those of some match. Any tree item sharing both names with a match is therefore skipped too.
     */
    private void toggleOther(boolean selected) {
        getChannels().stream()
                .filter(channelProperties ->
                        matchedChannelProperties.stream().noneMatch(test ->
                                test.group.equals(channelProperties.group) &&
                                        test.channel.equals(channelProperties.channel)))
                .forEach(channelProperties -> channelProperties.stateSetter.accept(selected));
    }

    /**
     * Walks every item with TreeIterator, skipping the root (the item with no parent). Items that
     * TreeUtilities.isGroup reports become the current group name; every other item becomes a
     * channel under the most recently visited group, or under the initial empty name if none has
     * been visited yet. A missing root gives an empty list.
     */
    private List<ChannelProperties> getChannels() {
        List<ChannelProperties> allChannels = new ArrayList<>();
        if (checkTreeView.getRoot() == null) {
            return allChannels;
        }
        TreeIterator<String> it = new TreeIterator<>(checkTreeView.getRoot());
        String nextGroupName = "";
        while (it.hasNext()) {
            // Requires every item in the tree to be a CheckBoxTreeItem; any other item type makes
            // this cast throw ClassCastException.
            CheckBoxTreeItem<String> treeItem = (CheckBoxTreeItem<String>) it.next();
            if (treeItem.getParent() == null) {
                continue;
            }
            boolean isGroup = TreeUtilities.isGroup(treeItem);
            if (isGroup) {
                nextGroupName = treeItem.getValue();
                continue;
            }

            String channelName = treeItem.getValue();
            // The method references stay bound to this tree item, so later reads and writes act on
            // the live tree rather than on a snapshot.
            Supplier<Boolean> currentStateSupplier = treeItem::isSelected;
            Consumer<Boolean> stateSetter = treeItem::setSelected;
            allChannels.add(new ChannelProperties(nextGroupName, channelName, currentStateSupplier, stateSetter));
        }
        return allChannels;
    }

    /**
     * Produces the 18px, unpadded icon buttons used by the bulk show and hide actions.
     */
    private Button createImageButton(Image image) {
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

    /**
     * One result row per match. The checkbox is filled from the tree when the row is built and is
     * not bound afterwards; it only picks up tree changes made elsewhere when the list is rebuilt.
     */
    private class ResultListItem {
        private final HBox itemContainer;

        public ResultListItem(ChannelProperties channelProperties) {
            CheckBox checkbox = new CheckBox();
            checkbox.setSelected(channelProperties.currentStateSupplier.get());
            // Writes the user's click straight to the tree item through the stored setter.
            checkbox.setOnAction(event -> channelProperties.stateSetter.accept(checkbox.isSelected()));

            // Rows read "Group / channel", with the group's first letter capitalised for display
            // only; matching still uses the raw names.
            String text = Utilities.capitaliseFirstLetter(channelProperties.group) + " / " + channelProperties.channel;
            Label nameLabel = new Label(text);
            nameLabel.setWrapText(true);
            nameLabel.setStyle("-fx-text-fill: -fx-elsano-color-001;");
            nameLabel.setFont(ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("Annotations"));
            itemContainer = new HBox(5d, checkbox, nameLabel);
            itemContainer.setAlignment(Pos.CENTER_LEFT);
            itemContainer.setPadding(new Insets(5d));

            // Hover highlighting is per row: entering a row applies the shared background and
            // leaving it resets it to empty.
            itemContainer.setOnMouseEntered(event -> itemContainer.setBackground(hoverBackground));
            itemContainer.setOnMouseExited(event -> itemContainer.setBackground(Background.EMPTY));
        }
    }

    /**
     * Holds names for matching and display together with live accessors to one tree item's checked
     * state.
     */
    private record ChannelProperties(
            String group,
            String channel,
            Supplier<Boolean> currentStateSupplier,
            Consumer<Boolean> stateSetter) {
    }

}
