package application.chartWindow.tabPanes;

import Channels.ChannelInfoRecord;

import application.ChartWindowController;

import color.ChannelIndicatorLabel;
import color.ColoredElement;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import properties.AppConfigManager;
import properties.ConfigManager;

/** Custom component to display the latest statistics data we need to display. */
public final class StatsChannelGrid {
  private final ChannelInfoRecord channelInfoRecord;
  private final ChartWindowController chartWindowController;
  private final RowConstraints titleRowConstraint;
  /**
   * Fixed height in pixels used as pref, min and max for every row, so rows never stretch or
   * shrink.
   */
  private final int rowH;

  private final GridPane gridPane;
  private final Map<StatsTabStat, Label> titleLabels = new HashMap<>();
  private final Map<StatsTabStat, Label> valueLabels = new HashMap<>();
  private final Label noStatsLabel;

  public StatsChannelGrid(
      ChannelInfoRecord channelInfoRecord, ChartWindowController chartWindowController) {
    noStatsLabel = new Label("No statistics selected");

    this.channelInfoRecord = channelInfoRecord;
    this.chartWindowController = chartWindowController;
    this.gridPane = new GridPane();
    gridPane.setHgap(5);
    gridPane.setVgap(2);
    // Extra bottom padding separates stacked channel grids.
    gridPane.setPadding(new Insets(2, 2, 12, 0)); // top, right, bottom, left
    gridPane.setStyle("-fx-background-color: -fx-elsano-color-002;");

    AppConfigManager appConfigManager = ConfigManager.getInstance().getAppConfigManager();
    Font font = appConfigManager.getAppFonts().getFont("Statistics Grid");
    Color color = Color.color(1, 1, 1);

    ObservableList<ColumnConstraints> columnConstraints = gridPane.getColumnConstraints();
    // Two equal columns: stat names on the left, values right-aligned on the right.
    ColumnConstraints column1 = new ColumnConstraints();
    column1.setPercentWidth(50);
    columnConstraints.add(column1);
    ColumnConstraints column2 = new ColumnConstraints();
    column2.setPercentWidth(50);
    column2.setHalignment(HPos.RIGHT);
    columnConstraints.add(column2);

    rowH = 22;
    ObservableList<RowConstraints> rowConstraints = gridPane.getRowConstraints();

    // Add the channel name to the top of the grid.
    ObjectProperty<Color> dataBackground =
        this.chartWindowController
            .getColorPropertyProvider()
            .getElementColorAsProperty(ColoredElement.DATA_BACKGROUND);
    ObjectProperty<Color> channelColor =
        this.chartWindowController
            .getColorPropertyProvider()
            .getChannelColorAsProperty(
                this.channelInfoRecord.getGroup(), this.channelInfoRecord.getName());
    // The header label follows the channel and background colour properties, so it updates when
    // either colour changes.
    Label gridPaneLabel =
        ChannelIndicatorLabel.createChannelIndicatorLabel(
            this.channelInfoRecord.getName(), dataBackground, channelColor);
    gridPaneLabel.setFont(font);
    gridPaneLabel.setTextFill(color);
    gridPaneLabel.setStyle("-fx-font-weight: bold;");
    // The header spans both columns in row 0; updateValues always starts stats at row 1.
    gridPane.add(gridPaneLabel, 0, 0, 2, 1);
    titleRowConstraint = new RowConstraints();
    titleRowConstraint.setPrefHeight(rowH);
    titleRowConstraint.setMinHeight(rowH);
    titleRowConstraint.setMaxHeight(rowH);
    rowConstraints.add(titleRowConstraint);

    // Setup the labels and values for all possible statistics.
    for (StatsTabStat stat : StatsTabStat.values()) {
      Label nameLabel = new Label(stat.getDisplayName());
      nameLabel.setFont(appConfigManager.getAppFonts().getFont("Statistics Grid"));
      nameLabel.setTextFill(color);
      nameLabel.setFont(font);
      titleLabels.put(stat, nameLabel);

      Label valueLabel = new Label("---");
      valueLabel.setFont(appConfigManager.getAppFonts().getFont("Statistics Grid"));
      valueLabel.setAlignment(Pos.CENTER_RIGHT);
      valueLabel.setTextFill(color);
      valueLabel.setFont(font);
      valueLabels.put(stat, valueLabel);
    }

    // Setup the "no statistics selected" label which may be displayed in the grid.
    noStatsLabel.setFont(appConfigManager.getAppFonts().getFont("Statistics Grid"));
    noStatsLabel.setAlignment(Pos.CENTER_RIGHT);
    noStatsLabel.setTextFill(color);
    noStatsLabel.setFont(font);

    // Hovering over the grid highlights this channel in the chart; leaving clears the highlight.
    gridPane.setOnMouseEntered(
        event ->
            chartWindowController.onHighlightChannel(
                channelInfoRecord.getGroup(), channelInfoRecord.getName()));
    gridPane.setOnMouseExited(event -> chartWindowController.onStopHighlightChannel());
  }

  /**
   * Reflects the record's current state on each call rather than a value cached at construction.
   */
  public boolean enabled() {
    return channelInfoRecord.isEnabled();
  }

  public ChannelInfoRecord getChannelInfoRecord() {
    return channelInfoRecord;
  }

  public GridPane getGridPane() {
    return gridPane;
  }

  /**
   * Given a new set of stats values, update the grid. For stats not in the given set (ie selected),
   * hide them. For stats in the given set, show them and update the value.
   */
  public void updateValues(Map<StatsTabStat, String> stats) {
    // Clearing every stat label, not only the ones now shown, lets a stat dropped from the map
    // disappear; GridPane rejects a node added twice, so removal must come before the re-add
    // below.
    gridPane.getChildren().removeAll(titleLabels.values());
    gridPane.getChildren().removeAll(valueLabels.values());
    gridPane.getChildren().remove(noStatsLabel);

    // Reset the row contraints.
    ObservableList<RowConstraints> rowConstraints = gridPane.getRowConstraints();
    // Row constraints are rebuilt from scratch so a smaller stat set does not leave taller empty
    // rows behind; index 0 is always the shared title constraint.
    rowConstraints.clear();
    rowConstraints.add(titleRowConstraint);

    // Next row index, row 0 holds the channel name.
    int row = 1;
    // An empty map shows one full-width "No statistics selected" row, so the grid never collapses
    // to the title alone.
    if (stats.isEmpty()) {
      // If there are no stats, add the (no stats selected) label but not in the channel header.
      RowConstraints nextRowConstraint = new RowConstraints();
      nextRowConstraint.setPrefHeight(rowH);
      nextRowConstraint.setMinHeight(rowH);
      nextRowConstraint.setMaxHeight(rowH);
      rowConstraints.add(nextRowConstraint);

      gridPane.add(noStatsLabel, 0, row, 2, 1);
    } else {
      // Iterate over all the new stats and update the values.
      for (Map.Entry<StatsTabStat, String> entry : stats.entrySet()) {
        StatsTabStat key = entry.getKey();
        // Both maps hold a label for every StatsTabStat value, so a non-null key always finds its
        // pair.
        Label titleLabel = titleLabels.get(key);
        Label valueLabel = valueLabels.get(key);

        // Set the new value.
        valueLabel.setText(entry.getValue());

        RowConstraints nextRowConstraint = new RowConstraints();
        nextRowConstraint.setPrefHeight(rowH);
        nextRowConstraint.setMinHeight(rowH);
        nextRowConstraint.setMaxHeight(rowH);
        rowConstraints.add(nextRowConstraint);

        gridPane.addRow(row, titleLabel, valueLabel);
        row++;
      }
    }
  }
}
