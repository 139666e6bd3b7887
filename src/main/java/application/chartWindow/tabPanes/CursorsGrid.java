/*
 * Builds a collapsible table of readings at two chart cursors: a header row holding the group
 * title and both cursor captions, then one row per name with a value cell for each cursor. The
 * constructor stores its inputs and calls initialise, which builds the grid inside a titled pane.
 * setRowNames rebuilds the rows, and setCursorValue later finds a row by name and formats a number
 * into the matching cell. Hovering a cell tells the chart window controller to highlight a channel
 * or a group, with rowsAreChannels choosing which, and hovering a cursor caption or value cell
 * also runs that cursor's callback.
 */
package application.chartWindow.tabPanes;

import application.ChartWindowController;

import color.ChannelIndicatorLabel;
import color.ColoredElement;

import com.elsano.qc.jfxutils.GridPaneUtilities;
import com.elsano.qc.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import properties.ConfigManager;

public class CursorsGrid {


    private final ObjectProperty<Color> cursor1Color;
    private final ObjectProperty<Color> cursor2Color;
    private final Runnable onCursor1MouseOver;
    private final Runnable onCursor2MouseOver;
    private final Runnable onCursorMouseOff;
    /**
     * When true, each row is a channel inside the group named by title and gets a colour indicator
     * label; when false, each row name is itself treated as a group.
     */
    private final boolean rowsAreChannels;
    private final ChartWindowController chartWindowController;
    private TitledPane titledPane;
    private final String title;
    /**
     * Opaque white, used for the name and value text.
     */
    private final Color textColor = Color.color(1.0f, 1.0f, 1.0f);
    protected GridPane gridPane;
    private final Font font;
    /**
     * Holds the very list passed to setRowNames, not a copy; entry i of this list is shown on grid
     * row i + 1, because row 0 holds the header.
     */
    private List<String> rowNames;
    private final String cursor1Text;
    private final String cursor2Text;


    public CursorsGrid(String title,
                       String cursor1Text, ObjectProperty<Color> cursor1Color, Runnable onCursor1MouseOver,
                       String cursor2Text, ObjectProperty<Color> cursor2Color, Runnable onCursor2MouseOver,
                       Runnable onCursorMouseOff,
                       boolean rowsAreChannels,
                       ChartWindowController chartWindowController) {
        this.onCursor1MouseOver = onCursor1MouseOver;
        this.onCursor2MouseOver = onCursor2MouseOver;
        this.onCursorMouseOff = onCursorMouseOff;
        this.rowsAreChannels = rowsAreChannels;
        this.chartWindowController = chartWindowController;
        font = ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("Statistics Grid");
        this.title = title;
        rowNames = new ArrayList<>();
        this.cursor1Text = cursor1Text;
        this.cursor2Text = cursor2Text;
        this.cursor1Color = cursor1Color;
        this.cursor2Color = cursor2Color;
        // Must stay last: initialise reads the title, texts, colours, callbacks and the still
        // empty rowNames list, so at construction only the header row is built.
        initialise();
    }

    public Node getComponent() {
        return titledPane;
    }

    /**
     * Fills grid row 0 with the title in column 0 and the two cursor captions right-aligned in
     * columns 1 and 2. Each caption follows later changes of its colour property through a
     * listener, and hovering any header cell highlights the whole group only when rows are
     * channels.
     */
    protected void addTitleRow() {
        Font font = ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("Statistics Grid");
        //top label
        Label gridPaneLabel = new Label(Utilities.capitaliseFirstLetter(title));
        gridPaneLabel.setFont(font);
        gridPaneLabel.setTextFill(Color.color(1.0f, 1.0f, 1.0f));
        gridPaneLabel.setStyle("-fx-font-weight: bold;");
        if (rowsAreChannels) {
            gridPaneLabel.setOnMouseEntered((mouseEvent) -> chartWindowController.onHighlightGroup(title));
            gridPaneLabel.setOnMouseExited((mouseEvent) -> chartWindowController.onStopHighlightChannel());
        }
        Text cursor1Label = new Text(cursor1Text);
        cursor1Label.setFont(font);
        cursor1Label.setFill(cursor1Color.get());
        cursor1Label.setStyle("-fx-font-weight: bold;");
        cursor1Label.setOnMouseEntered((mouseEvent) -> {
            if (rowsAreChannels) {
                chartWindowController.onHighlightGroup(title);
            }
            onCursor1MouseOver.run();
        });
        cursor1Label.setOnMouseExited((mouseEvent) -> {
            if (rowsAreChannels) {
                chartWindowController.onStopHighlightChannel();
            }
            onCursorMouseOff.run();
        });
        cursor1Color.addListener((observable, oldValue, newValue) -> cursor1Label.setFill(newValue));
        Text cursor2Label = new Text(cursor2Text);
        cursor2Label.setFont(font);
        cursor2Label.setFill(cursor2Color.get());
        cursor2Label.setStyle("-fx-font-weight: bold;");
        cursor2Label.setOnMouseEntered((mouseEvent) -> {
            if (rowsAreChannels) {
                chartWindowController.onHighlightGroup(title);
            }
            onCursor2MouseOver.run();
        });
        cursor2Label.setOnMouseExited((mouseEvent) -> {
            if (rowsAreChannels) {
                chartWindowController.onStopHighlightChannel();
            }
            onCursorMouseOff.run();
        });
        cursor2Color.addListener((observable, oldValue, newValue) -> cursor2Label.setFill(newValue));
        GridPane.setHalignment(cursor1Label, HPos.RIGHT);
        GridPane.setHalignment(cursor2Label, HPos.RIGHT);

        gridPane.addRow(0, gridPaneLabel, cursor1Label, cursor2Label);
    }

    /**
     * Called once from the constructor; it creates the grid, builds its rows, and wraps it in a
     * non-animated collapsible pane whose heading is the title with its first letter capitalised.
     */
    protected void initialise() {
        gridPane = new GridPane();
        gridPane.setHgap(5);
        gridPane.setVgap(2);
        gridPane.setPadding(new Insets(2, 2, 12, 0));
        gridPane.setStyle("-fx-background-color: -fx-elsano-color-002;");
        // buildGrid adds to gridPane, so it can only run after the grid has been created above.
        buildGrid();
        VBox titledPaneVBox = new VBox();
        titledPaneVBox.setStyle("-fx-background-color: -fx-elsano-color-002;");
        titledPaneVBox.setPadding(new Insets(5, 5, 0, 5));
        titledPaneVBox.setSpacing(5);
        titledPaneVBox.getChildren().add(gridPane);

        titledPane = new TitledPane(Utilities.capitaliseFirstLetter(title), titledPaneVBox);
        titledPane.setAnimated(false);
        titledPane.setCollapsible(true);

    }

    /**
     * Rebuilds the whole grid from rowNames: clears every child, re-adds the header, then adds row
     * r, counting from 1, with the name in column 0 and placeholder values in columns 1 and 2. For
     * example, names [A, B] give rows 1 and 2 and three row constraints.
     */
    private void buildGrid() {
        gridPane.getChildren().clear();
        addTitleRow();
        int row = 1;
        for (String name : rowNames) {

            Label nameLabel;
            // Channel rows show a colour indicator bound to this channel's colour within the
            // group, drawn against the data background colour.
            if(rowsAreChannels) {
                ObjectProperty<Color> dataBackground = chartWindowController.getColorPropertyProvider().getElementColorAsProperty(ColoredElement.DATA_BACKGROUND);
                ObjectProperty<Color> channelColor = chartWindowController.getColorPropertyProvider().getChannelColorAsProperty(title, name);
                nameLabel = ChannelIndicatorLabel.createChannelIndicatorLabel(name, dataBackground, channelColor);
            } else {
                nameLabel = new Label(name);
            }
            nameLabel.setTextFill(textColor);
            // In channel mode hovering highlights this channel within the group; in group mode the
            // row name itself is passed as the group to highlight.
            nameLabel.setOnMouseEntered((mouseEvent) -> {
                if (rowsAreChannels) {
                    chartWindowController.onHighlightChannel(title, name);
                } else {
                    chartWindowController.onHighlightGroup(name);
                }
            });
            nameLabel.setOnMouseExited((mouseEvent) -> {
                chartWindowController.onStopHighlightChannel();
            });
            // The placeholder stays until setCursorValue writes this cell; initialiseAllGridValues
            // puts it back.
            Label cursor1Value = new Label("---");
            cursor1Value.setTextFill(textColor);
            cursor1Value.setOnMouseEntered((mouseEvent) -> {
                if (rowsAreChannels) {
                    chartWindowController.onHighlightChannel(title, name);
                } else {
                    chartWindowController.onHighlightGroup(name);
                }
                // Runs after the highlight, so both the row and cursor 1 are marked while the
                // pointer is here.
                onCursor1MouseOver.run();
            });
            cursor1Value.setOnMouseExited((mouseEvent) -> {
                chartWindowController.onStopHighlightChannel();
                onCursorMouseOff.run();
            });
            Label cursor2Value = new Label("---");
            cursor2Value.setTextFill(textColor);
            cursor2Value.setOnMouseEntered((mouseEvent) -> {
                if (rowsAreChannels) {
                    chartWindowController.onHighlightChannel(title, name);
                } else {
                    chartWindowController.onHighlightGroup(name);
                }
                onCursor2MouseOver.run();
            });
            cursor2Value.setOnMouseExited((mouseEvent) -> {
                chartWindowController.onStopHighlightChannel();
                onCursorMouseOff.run();
            });
            nameLabel.setFont(font);
            cursor1Value.setFont(font);
            cursor2Value.setFont(font);
            GridPane.setHalignment(cursor1Value, HPos.RIGHT);
            GridPane.setHalignment(cursor2Value, HPos.RIGHT);
            // Column numbers equal the cursor numbers, which setCursorValue relies on to find a
            // cell as (row, cursor).
            gridPane.add(nameLabel, 0, row);
            gridPane.add(cursor1Value, 1, row);
            gridPane.add(cursor2Value, 2, row);
            row++;
        }
        setRowConstraints(gridPane);
        setColConstraints(gridPane);

    }

    /**
     * Gives every row, the header included, a fixed 22-pixel height by setting min, preferred and
     * max alike; three names give four rows, 88 pixels before gaps and padding.
     */
    private void setRowConstraints(GridPane grid) {
        ObservableList<RowConstraints> rowConstraints = grid.getRowConstraints();
        rowConstraints.clear();
        int numRows = rowNames.size() + 1;
        int rowH = 22;
        for (int i = 0; i < numRows; i++) {
            RowConstraints rowConstraint = new RowConstraints();
            rowConstraint.setPrefHeight(rowH);
            rowConstraint.setMinHeight(rowH);
            rowConstraint.setMaxHeight(rowH);
            rowConstraints.add(rowConstraint);
        }
    }


    /**
     * Splits the width 34, 33 and 33 percent, totalling 100; once a percent width is set, GridPane
     * sizes the column by it and ignores hgrow.
     */
    void setColConstraints(GridPane grid) {
        ObservableList<ColumnConstraints> colConstraints = grid.getColumnConstraints();
        colConstraints.clear();
        ColumnConstraints col0 = new ColumnConstraints();
        ColumnConstraints col1 = new ColumnConstraints();
        ColumnConstraints col2 = new ColumnConstraints();
        col0.setHgrow(Priority.ALWAYS);
        col1.setHgrow(Priority.ALWAYS);
        col2.setHgrow(Priority.ALWAYS);
        col0.setPercentWidth(34);
        col1.setPercentWidth(33);
        col2.setPercentWidth(33);
        colConstraints.add(col0);
        colConstraints.add(col1);
        colConstraints.add(col2);
    }

    public String getGroup() {
        return title;
    }

    /**
     * Compares the title case-insensitively, so "digital" or "DIGITAL" also count; setCursorValue
     * then shows whole numbers.
     */
    public boolean isDigitalGroup() {
        return getGroup().equalsIgnoreCase("Digital");
    }


    public List<String> getRowNames() {
        return rowNames;
    }

    /**
     * Replaces the list and rebuilds all rows at once, so any values already shown go back to
     * placeholders; later in-place edits to the list reach the grid only when this is called
     * again.
     */
    public void setRowNames(List<String> rowNames) {
        this.rowNames = rowNames;
        buildGrid();
    }

    /**
     * Maps a name to its grid row by a case-insensitive scan, so duplicates resolve to the
     * earliest entry; for [A, B], "b" yields 2, and an unknown name yields -1.
     */
    private int rowIndex(String rowName) {
        for (int i = 0; i < rowNames.size(); i++) {
            if (rowNames.get(i).equalsIgnoreCase(rowName)) {
                return i + 1;
            }
        }
        return -1;
    }

    public void setCursor1Value(String rowName, double value, String unit) {
        setCursorValue(1, rowName, value, unit);
    }


    public void setCursor2Value(String rowName, double value, String unit) {
        setCursorValue(2, rowName, value, unit);
    }


    /**
     * The cursor number is used directly as the column, so only 1 and 2 address value cells. NaN
     * and infinite values show "---". The unit is appended with no space, must not be null, and
     * adds nothing when empty.
     */
    public void setCursorValue(int cursor, String rowName, double value, String unit) {
        int rowIndex = rowIndex(rowName);
        if (rowIndex == -1) return;
        Node node = GridPaneUtilities.nodeAtRowColumn(gridPane, rowIndex, cursor);
        if (node == null) return;
        String valueToDisplay;
        if (Double.isFinite(value)) {
            if (isDigitalGroup()) {
                // The cast drops fractions toward zero: 1.9 shows as 1 and -0.5 as 0.
                int intValue = (int) value;
                valueToDisplay = String.valueOf(intValue);
            } else {
                int valuePrecision = ConfigManager.getInstance().getUserConfigManager().getDisplayValuePrecision();
                // For precision 2 the pattern is "%,.2f", which renders 1234.567 as 1,234.57,
                // using the default locale's grouping separator.
                String valuePrecisionFormatStr = "%,." + valuePrecision + "f";
                valueToDisplay = String.format(valuePrecisionFormatStr, value);
            }
        } else {
            valueToDisplay = "---";
        }
        if(!unit.isEmpty()) {
            valueToDisplay = valueToDisplay + unit;
        }
        // The cast holds because rowIndex never returns 0, so the node is a value label made by
        // buildGrid, not a header Text.
        Label label = (Label) node;
        label.setText(valueToDisplay);
        label.setFont(font);
        label.setTextFill(textColor);
    }

    /**
     * Resets the value cells of rows 1 to rowNames.size() to "---", leaving names and the header
     * unchanged; with no names the loop does nothing.
     */
    public void initialiseAllGridValues() {
        int numberRows = rowNames.size() + 1;
        for (int row = 1; row < numberRows; row++) {
            Label cursor1Label = (Label) GridPaneUtilities.nodeAtRowColumn(gridPane, row, 1);
            if (cursor1Label != null) {
                cursor1Label.setText("---");
            }
            Label cursor2Label = (Label) GridPaneUtilities.nodeAtRowColumn(gridPane, row, 2);
            if (cursor2Label != null) {
                cursor2Label.setText("---");
            }
        }
    }
}
