/*
 * Builds a detachable pop-over that searches the rows of a ChannelFunctionsTable by group and
 * channel name. It lets the user show, hide, edit or delete either the matching rows or all the
 * other rows. Each change to the search text runs doSearch, which clears and refills one
 * observable list of matches. A listener on that list rebuilds the result rows, refreshes the
 * "Matched n/total" label and enables or disables the six bulk buttons. Each search makes a fresh
 * set of ChannelProperties records whose lambdas call back into the live table entries. Deletions
 * and the matched show/hide buttons run doSearch again, so the results follow the table's current
 * contents.
 */
package application.chartWindow.tabPanes.controls.synchls;

import com.elsano.qc.utils.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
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

import org.controlsfx.control.PopOver;

import properties.ConfigManager;

public class SyntheticChannelTableSearch {

    /**
     * Source of every search, through its table items, and target of the edit and delete calls
     * made from this pop-over.
     */
    private final ChannelFunctionsTable channelFunctionsTable;
    /**
     * Holds the whole search UI; autoHide and hide-on-escape close it without any action from this
     * class.
     */
    private final PopOver popOver;

    //This list is used as the backing list for the search results as well as the matcher count (using a permanent list
    // for binding rather than a temp list that is overwritten each search).
    private final ObservableList<ChannelProperties> matchedChannelProperties = FXCollections.observableArrayList();
    private final Label matchCountLabel;
    private final TextField searchText;

    /**
     * Shared by every result row; deriveColor(0, 1, 1, 0.5) keeps light gray's hue, saturation and
     * brightness and halves its opacity.
     */
    private final Background hoverBackground;

    /**
     * Lays out the container top to bottom: search field with clear button, scrolling results,
     * count label, then the Matched/Other button grid.
     */
    public SyntheticChannelTableSearch(ChannelFunctionsTable channelFunctionsTable) {
        this.channelFunctionsTable = channelFunctionsTable;

        Image showImage = new Image(getClass().getResource(
                "/application/icons/visibility_24dp_000000.png").toExternalForm(), 14, 14, true, true);
        Image hideImage = new Image(getClass().getResource(
                "/application/icons/visibility_off_24dp_000000.png").toExternalForm(), 14, 14, true, true);

        // Created once so hover handlers on every row reuse the same Background instead of
        // building one per mouse event.
        hoverBackground = Background.fill(Color.LIGHTGRAY.deriveColor(0, 1, 1, 0.5));

        GridPane container = new GridPane(5, 5);
        container.setPadding(new Insets(5));
        container.setMaxWidth(250);
        container.setPrefWidth(250);
        container.getStyleClass().add("tab-title-box");

        // The first column grows so the text field takes the spare width, while the clear button
        // keeps its own size.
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
        // Fires on every keystroke, so each edit rescans the whole table rather than narrowing the
        // previous results.
        searchText.textProperty().addListener((observable, oldValue, newValue) ->
                doSearch(newValue)
        );

        Button clearButton = new Button();
        Image clearImage = new Image(getClass().getResource(
                "/application/icons/backspace_20dp.png").toExternalForm(), 12, 12, true, true);
        ImageView clearImageView = new ImageView(clearImage);
        clearButton.setGraphic(clearImageView);
        clearButton.setOnAction(event -> {
            // Setting empty text fires the text listener, whose doSearch clears the matches and
            // returns early, emptying the result list.
            searchText.setText("");
        });

        container.addRow(row, searchText, clearButton);
        row++;

        GridPane resultContainer = new GridPane(0, 0);
        ColumnConstraints resultColumn = new ColumnConstraints();
        resultColumn.setHgrow(Priority.ALWAYS);
        resultContainer.getColumnConstraints().add(resultColumn);
        resultContainer.setBackground(Background.fill(Color.BLACK));

        ScrollPane resultScrollPane = new ScrollPane(resultContainer);
        resultScrollPane.setFitToWidth(true);
        // fitToHeight stretches the result grid to the viewport, so the black background fills it
        // even with few rows.
        resultScrollPane.setFitToHeight(true);
        resultScrollPane.setPrefViewportHeight(100);
        container.add(resultScrollPane, 0, row, 2, 1);
        row++;

        matchCountLabel = new Label();
        container.add(matchCountLabel, 0, row, 2, 1);
        row++;

        GridPane updateButtonContainer = new GridPane(5, 5);
        int updateButtonContainerRow = 0;

        // The show and hide images are shared between the Matched and Other rows; only the
        // ImageView wrappers are new.
        Button enableMatchesButton = createImageButton(showImage);
        enableMatchesButton.setOnAction(event -> {
                // ResultListItem reads a row's state only when it is built, so doSearch is re-run
                // to rebuild the check boxes with the new values.
                matchedChannelProperties.forEach(channelProperties -> channelProperties.stateSetter.accept(true));
                doSearch();
        });
        // Stays disabled until a search has matches; the list listener below switches all six bulk
        // buttons together.
        enableMatchesButton.setDisable(true);
        enableMatchesButton.setTooltip(new Tooltip("Show All"));

        Button disableMatchesButton = createImageButton(hideImage);
        disableMatchesButton.setOnAction(event -> {
                matchedChannelProperties.forEach(channelProperties -> channelProperties.stateSetter.accept(false));
                doSearch();
        });
        disableMatchesButton.setDisable(true);
        disableMatchesButton.setTooltip(new Tooltip("Hide All"));

        Button deleteMatchesButton = createImageButton(
                new Image(getClass().getResource("/application/icons/delete_20dp.png").toExternalForm(),
                12, 12, true, true));
        deleteMatchesButton.setOnAction(event -> {
                    // All matched entries go to the table in one deleteRows call; the following
                    // doSearch rebuilds the matches from the remaining rows.
                    channelFunctionsTable.deleteRows(
                            matchedChannelProperties.stream().map(ChannelProperties::entry).toList()
                    );
                    doSearch();
                }
        );
        deleteMatchesButton.setDisable(true);
        deleteMatchesButton.setTooltip(new Tooltip("Delete All"));

        updateButtonContainer.addRow(updateButtonContainerRow, new Label("Matched"), enableMatchesButton,
                disableMatchesButton, deleteMatchesButton);
        updateButtonContainerRow++;
        row++;

        Button enableOtherButton = createImageButton(showImage);
        // No search follows here, because only non-matched rows change and no visible check box
        // shows their state.
        enableOtherButton.setOnAction(event -> toggleOther(true));
        enableOtherButton.setDisable(true);
        enableOtherButton.setTooltip(new Tooltip("Show All"));

        Button disableOtherButton = createImageButton(hideImage);
        disableOtherButton.setOnAction(event -> toggleOther(false));
        disableOtherButton.setDisable(true);
        disableOtherButton.setTooltip(new Tooltip("Hide All"));

        Button deleteOtherButton = createImageButton(
                new Image(getClass().getResource("/application/icons/delete_20dp.png").toExternalForm(),
                        12, 12, true, true));
        deleteOtherButton.setOnAction(event -> deleteOther());
        deleteOtherButton.setDisable(true);
        deleteOtherButton.setTooltip(new Tooltip("Delete All"));

        updateButtonContainer.addRow(updateButtonContainerRow, new Label("Other"), enableOtherButton,
                disableOtherButton, deleteOtherButton);

        container.add(updateButtonContainer, 0, row, 2, 1);
        row++;

        // Runs on every change to the matches, including the clear at the start of each search. It
        // ignores the change details and rebuilds rows, label and button states from the whole
        // list.
        matchedChannelProperties.addListener((ListChangeListener<? super ChannelProperties>) change -> {
            //Update the result items based on the current search result.
            //Just delete all the items and re-add them (this will be quick as each item is simple).
            resultContainer.getChildren().clear();

            int resultRow = 0;
            for (ChannelProperties channelProperties : matchedChannelProperties) {
                GridPane node = new ResultListItem(channelProperties).itemContainer;
                resultContainer.addRow(resultRow, node);
                resultRow++;
            }

            updateMatchCountLabel(matchedChannelProperties.size());

            // The Other buttons share this flag, so a blank or empty search cannot hide or delete
            // every row through them.
            boolean disable = matchedChannelProperties.isEmpty();

            enableMatchesButton.setDisable(disable);
            disableMatchesButton.setDisable(disable);
            deleteMatchesButton.setDisable(disable);
            enableOtherButton.setDisable(disable);
            disableOtherButton.setDisable(disable);
            deleteOtherButton.setDisable(disable);
        });

        // Shows "Matched 0/total", using the table size at construction time.
        updateMatchCountLabel(0);
    }

    public void show(Node owner) {
        // Refreshes only the label's total, in case the table changed while hidden; the match list
        // itself stays as the last search left it.
        updateMatchCountLabel(matchedChannelProperties.size());
        popOver.show(owner);
    }

    private void doSearch() {
        doSearch(searchText.getText());
    }

    private void doSearch(String searchTerm) {
        // Clearing first means a null or blank term ends with no matches, not with every row
        // listed.
        matchedChannelProperties.clear();

        if (searchTerm == null) {
            return;
        }
        // Matching is case-insensitive: the term is lowercased and trimmed, and names are
        // lowercased below.
        searchTerm = searchTerm.toLowerCase().trim();
        if (searchTerm.isEmpty()) {
            return;
        }

        // Whitespace runs shrink to one space on both sides. For example, "  PRESS   temp "
        // becomes "press temp" and matches a channel named "Press  Temp".
        searchTerm = searchTerm.replaceAll("\\s+", " ");

        //Do the search
        String finalSearchTerm = searchTerm;
        List<ChannelProperties> results = getChannels().stream()
                .filter(channelProperties -> {
                    String channelName = channelProperties.channel.toLowerCase().replaceAll("\\s+", " ").trim();
                    String groupName = channelProperties.group.toLowerCase().replaceAll("\\s+", " ").trim();
                    // The term must appear inside the group or inside the channel alone. "press /
                    // temp" matches neither part, even though the row shows that text.
                    return groupName.contains(finalSearchTerm) || channelName.contains(finalSearchTerm);
                })
                .sorted((o1, o2) ->
                        {
                            // Ordered by group, then channel, both ignoring case; Stream.sorted
                            // keeps the table order for rows that tie on both.
                            int val = o1.group.compareToIgnoreCase(o2.group);
                            if (val == 0) {
                                val = o1.channel().compareToIgnoreCase(o2.channel());
                            }
                            return val;
                        })
                .toList();

        //Add the results to the observablelist, the list change listener will do the rest of the UI updates.
        matchedChannelProperties.addAll(results);
    }

    private void updateMatchCountLabel(int matches) {
        // The total comes from a fresh pass over the table items, so it counts rows present now.
        int total = getChannels().size();
        String text = "Matched " + matches + "/" + total;
        matchCountLabel.setText(text);
    }

    /**
     * A row counts as "other" only when no match has exactly the same group and channel, compared
     * with case. Each check scans the whole match list, so the cost is rows times matches.
     */
    private void toggleOther(boolean selected) {
        getChannels().stream()
                .filter(channelProperties -> matchedChannelProperties.stream().noneMatch(
                        test -> test.group.equals(channelProperties.group) && test.channel.equals(channelProperties.channel)
                ))
                .forEach(channelProperties -> channelProperties.stateSetter.accept(selected));
    }

    /**
     * Uses the same exact-name test as toggleOther, then searches again so the match list drops
     * any entries the table has removed.
     */
    private void deleteOther() {
        List<ChannelFunctionsTableRowEntry> itemsToDelete = getChannels().stream()
                .filter(channelProperties -> matchedChannelProperties.stream().noneMatch(
                        test -> test.group.equals(channelProperties.group) && test.channel.equals(channelProperties.channel)
                ))
                .map(ChannelProperties::entry)
                .toList();
        channelFunctionsTable.deleteRows(itemsToDelete);
        doSearch();
    }

    /**
     * Builds new records on each call. The state supplier, setter and runnables bind to the entry
     * itself, so they read and change the live row, not a copy.
     */
    private List<ChannelProperties> getChannels() {
        List<ChannelProperties> allChannels = new ArrayList<>();

        channelFunctionsTable.getTable().getItems().forEach(
                entry -> {
                    String groupName = entry.getGroupName();
                    String channelName = entry.getChannelName();

                    Supplier<Boolean> currentStateSupplier = entry::isEnable;
                    Consumer<Boolean> stateSetter = entry::setEnable;
                    Runnable onEdit = () -> channelFunctionsTable.editRow(entry);
                    // Deleting a single row searches again so that row's result line and the
                    // counts update straight away.
                    Runnable onDelete = () -> {
                        channelFunctionsTable.deleteRow(entry);
                        doSearch();
                    };
                    allChannels.add(new ChannelProperties(groupName, channelName, currentStateSupplier, stateSetter,
                            onEdit, onDelete, entry));
                }
        );

        return allChannels;
    }

    /**
     * Bundles a row's names with callbacks, so the search and result UI never touch the row
     * entry's methods directly.
     */
    private record ChannelProperties(
            String group, String channel, Supplier<Boolean> currentStateSupplier, Consumer<Boolean> stateSetter,
            Runnable onEdit, Runnable onDelete, ChannelFunctionsTableRowEntry entry
    ) {
    }

    /**
     * Fixes the button at 18x18 with no padding, so the icon rows line up at the same size.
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

    private class ResultListItem {

        private final GridPane itemContainer;

        public ResultListItem(ChannelProperties channelProperties) {
            CheckBox checkbox = new CheckBox();
            // The box shows the state at build time only. setOnAction responds to user clicks, so
            // it writes only what the user chose back to the entry.
            checkbox.setSelected(channelProperties.currentStateSupplier.get());
            checkbox.setOnAction(
                    event -> channelProperties.stateSetter.accept(checkbox.isSelected())
            );

            // Only the group gets its first letter capitalised; the channel name is shown as
            // stored.
            String text = Utilities.capitaliseFirstLetter(channelProperties.group) + " / " + channelProperties.channel;
            Label nameLabel = new Label(text);
            nameLabel.setWrapText(true);
            nameLabel.setStyle("-fx-text-fill: -fx-elsano-color-001;");
            nameLabel.setFont(ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("Annotations"));

            Button editButton = createImageButton(new Image(
                    getClass().getResource(
                            "/application/icons/edit_24dp_000000.png").toExternalForm(), 12, 12, true, true));
            editButton.setOnAction(event -> channelProperties.onEdit.run());

            Button deleteButton = createImageButton(new Image(
                    getClass().getResource(
                            "/application/icons/delete_20dp.png").toExternalForm(), 12, 12, true, true));
            deleteButton.setOnAction(event -> channelProperties.onDelete.run());

            HBox buttonHbox = new HBox(5);
            buttonHbox.getChildren().addAll(editButton, deleteButton);

            itemContainer = new GridPane(5, 5);
            itemContainer.setPadding(new Insets(5));
            // Three columns hold the check box, the name and the buttons; only the middle name
            // column grows, so long names wrap and the buttons stay at the right.
            for (int i = 0; i < 3; i++) {
                ColumnConstraints columnConstraints = new ColumnConstraints();
                columnConstraints.setHgrow(i == 1 ? Priority.ALWAYS : Priority.NEVER);
                itemContainer.getColumnConstraints().add(columnConstraints);
            }

            itemContainer.addRow(0, checkbox, nameLabel, buttonHbox);

            // Each row lights up on its own under the pointer and goes back to an empty background
            // on exit, so the black result grid shows through again.
            itemContainer.setOnMouseEntered(
                    event -> itemContainer.setBackground(hoverBackground));
            itemContainer.setOnMouseExited(
                    event -> itemContainer.setBackground(Background.EMPTY));
        }
    }
}
