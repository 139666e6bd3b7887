/*
 * Builds an HSB color swatch grid from three spinner values and turns user-named rows and columns
 * into channel color properties. Each swatch sits at a 1-based grid row and column: row is hue
 * index plus one, column runs through every saturation step within each brightness step. The
 * assignment buttons record comma-separated names per row or column in two observable maps, and
 * each swatch shows a dot while both its row and its column are named. "Generate Properties" pairs
 * every named row with every named column, looks up the swatch color at that coordinate, and
 * writes one channel color per group/channel name pair. Regenerating the palette clears the colors
 * and both assignment maps, so earlier names are dropped.
 */
package color;

import appBase.AboutDialog;

import application.qpsMain;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import utils.javafx.ColorUtil;

public class PaletteGeneratorStandalone extends Application
{
    /**
     * Side in pixels of each swatch square and each assignment button, so the header buttons line
     * up with the grid cells.
     */
    private static final int CELL_DIMENSION = 24;

    /**
     * Swatch colors keyed by the same 1-based row and column used for GridPane placement, so an
     * assignment button's number addresses its swatches directly; row 0 and column 0 hold buttons
     * and have no entry.
     */
    private final Map<ColorCoordinate,Color> colors = new HashMap<>();

    /**
     * Raw comma-separated text per row number (hue index + 1), stored only when non-empty;
     * observable so every swatch's dot can follow it.
     */
    private final ObservableMap<Integer,String> rowAssignments = FXCollections.observableHashMap();
    /**
     * Raw comma-separated text per column number (1 to saturation × brightness divisions), with
     * the same rules as the row map.
     */
    private final ObservableMap<Integer,String> columnAssignments = FXCollections.observableHashMap();

    /**
     * Lays out the three division spinners and a button that rebuilds the palette from their
     * current values.
     */
    @Override
    public void start(Stage stage) throws Exception
    {
        // Main window
        stage.setTitle("Palette Generator");
        VBox mainPane = new VBox(10);
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);
        // Anchoring the scroll pane on all four sides makes it fill the window and resize with it.
        AnchorPane.setRightAnchor(scrollPane, 0.0);
        AnchorPane.setTopAnchor(scrollPane, 0.0);
        AnchorPane.setLeftAnchor(scrollPane, 0.0);
        AnchorPane.setBottomAnchor(scrollPane, 0.0);
        AnchorPane anchorPane = new AnchorPane(scrollPane);

        // Set up spacing
        mainPane.setPadding(new Insets(10d));

        // Generate a "color swatch" matrix: one row per hue, one column per brightness / saturation combination.
        // Allow changing the number of hue, saturation, and brightness steps.
        // More hue steps means more rows.
        // More saturation and brightness steps means more columns. Columns have every saturation level within a brightness level.
        int row = 0;
        GridPane divisionPane = new GridPane(10, 10);
        // Spinner(min, max, initial): hue steps from 2 to 60, default 24, so the hue step is at
        // least 6 and at most 180 degrees.
        Spinner<Integer> hueDivisions = new Spinner<>(2, 60, 24);
        hueDivisions.setEditable(true);
        divisionPane.addRow(row, new Label("Hue Divisions"), hueDivisions);
        row++;
        Spinner<Integer> saturationDivisions = new Spinner<>(2, 20, 10);
        saturationDivisions.setEditable(true);
        divisionPane.addRow(row, new Label("Saturation Divisions"), saturationDivisions);
        row++;
        // With the default 10 saturation and 4 brightness steps the grid has 10 × 4 = 40 swatch
        // columns.
        Spinner<Integer> brightnessDivisions = new Spinner<>(2, 20, 4);
        brightnessDivisions.setEditable(true);
        divisionPane.addRow(row, new Label("Brightness Divisions"), brightnessDivisions);

        row++;

        HBox paletteContainer = new HBox(10);

        Button generatePaletteButton = new Button("Generate Palette");
        generatePaletteButton.setOnAction(event ->
        {
            // The whole palette is replaced on each click; generatePalettes also empties the
            // shared maps, so earlier assignments are lost.
            paletteContainer.getChildren().clear();
            Node palettes = generatePalettes(hueDivisions.getValue(), saturationDivisions.getValue(), brightnessDivisions.getValue());
            paletteContainer.getChildren().add(palettes);
        });

        divisionPane.addRow(row, generatePaletteButton);

        mainPane.getChildren().addAll(divisionPane);
        mainPane.getChildren().addAll(paletteContainer);

        scrollPane.setContent(mainPane);

        Scene rootScene = new Scene(anchorPane);
        stage.setWidth(1200);
        stage.setHeight(1000);

        // Set up CSS
        rootScene.getStylesheets().add(AboutDialog.class.getResource("AppStyleSheet.css").toExternalForm());
        rootScene.getStylesheets().add(qpsMain.class.getResource("application.css").toExternalForm());
        rootScene.getStylesheets().add(qpsMain.class.getResource("ChartWindow.css").toExternalForm());

        stage.setScene(rootScene);
        stage.show();
    }

    public static void main(String[] args)
    {
        // launch creates the application instance and calls start on the JavaFX application
        // thread.
        launch(args);
    }

    /**
     * Generates the palettes and properties for the given dimensions.
     *
     * @param hueDivisions        How many hues to support before looping around 360 degrees.
     * @param saturationDivisions How many saturations to support including 100% saturation, but excluding 0% saturation.
     * @param brightnessDivisions How many brightness levels to support including 100% brightness, but excluding 0% (black) brightness.
     * @return Node
     */
    private Node generatePalettes(int hueDivisions, int saturationDivisions, int brightnessDivisions)
    {
        // Cleared first so a lookup cannot find a coordinate or name left from an earlier, larger
        // grid.
        colors.clear();
        rowAssignments.clear();
        columnAssignments.clear();

        VBox outerContainer = new VBox(10);

        // E.g. 24 divisions gives 15.0 degrees; hues run 0, 15, …, 345 because the index stops one
        // short of the division count, so 360 (same as 0) is never repeated.
        double hueWidth = 360.0 / hueDivisions;
        outerContainer.getChildren().add(new Label(hueDivisions + " hue divisions => 360 / " + hueDivisions + " = " + hueWidth + " degrees"));

        // We divide the unit interval into blocks of saturation values so that when we step we don't reach 0 saturation
        double saturationWidth = 1.0 / saturationDivisions;
        // E.g. 10 divisions gives 0.1, so saturations are 1.0, 0.9, …, 0.1.
        outerContainer.getChildren().add(new Label(saturationDivisions + " saturation divisions => 1 / " + saturationDivisions + " = " + (saturationWidth * 100d) + "% (excluding 0%)"));

        // We divide the unit interval into blocks of brightness values so that when we step we don't reach 0 (black) brightness
        double brightnessWidth = 1.0 / brightnessDivisions;
        outerContainer.getChildren().add(new Label(brightnessDivisions + " brightness divisions => 1 / " + brightnessDivisions + " = " + (brightnessWidth * 100d) + "% (excluding 0%)"));

        // The chosen mode decides whether rows name channels or groups; the dialogs and the
        // generate button read it at click time, so switching modes reinterprets names already
        // entered.
        ChoiceBox<PaletteMode> paletteModeChoiceBox = new ChoiceBox<>();
        paletteModeChoiceBox.setConverter(new StringConverter<>()
        {
            @Override
            public String toString(PaletteMode object)
            {
                return object.displayName;
            }

            @Override
            public PaletteMode fromString(String string)
            {
                // Maps a display name back to its mode; text matching no mode falls back to
                // ROWS_ARE_CHANNELS.
                return Arrays.stream(PaletteMode.values()).filter(paletteMode -> paletteMode.displayName.equals(string)).findFirst().orElse(PaletteMode.ROWS_ARE_CHANNELS);
            }
        });
        paletteModeChoiceBox.getItems().addAll(PaletteMode.values());
        paletteModeChoiceBox.getSelectionModel().select(PaletteMode.ROWS_ARE_CHANNELS);

        HBox modeContainer = new HBox(paletteModeChoiceBox);
        modeContainer.setSpacing(10d);
        outerContainer.getChildren().add(modeContainer);

        // Make a color picker grid
        GridPane colorTable = new GridPane(4, 4);
        colorTable.setPadding(new Insets(4d));
        // The black background shows through the 4-pixel gaps and acts as grid lines between
        // swatches.
        colorTable.setBackground(new Background(new BackgroundFill(Color.BLACK, CornerRadii.EMPTY, Insets.EMPTY)));
        outerContainer.getChildren().add(colorTable);

        int buttonSize = CELL_DIMENSION;
        // Add row label / assignment buttons (e.g. column 0)
        for (int i = 1; i <= hueDivisions; i++)
        {
            // Row buttons go in column 0, rows 1 to hueDivisions; cell (0, 0) stays empty.
            Button rowAssignmentButton = new Button(" ");
            // Min, pref and max are all pinned so the button stays an exact CELL_DIMENSION square
            // whatever its text.
            rowAssignmentButton.setPrefHeight(buttonSize);
            rowAssignmentButton.setMinHeight(buttonSize);
            rowAssignmentButton.setMaxHeight(buttonSize);
            rowAssignmentButton.setPrefWidth(buttonSize);
            rowAssignmentButton.setMinWidth(buttonSize);
            rowAssignmentButton.setMaxWidth(buttonSize);
            rowAssignmentButton.setStyle("-fx-font-weight : bold;");
            // Copy of the loop counter because the handler lambda needs an effectively final
            // value.
            int rowNumber = i;
            rowAssignmentButton.setOnAction(event ->
            {
                PaletteMode mode = paletteModeChoiceBox.getValue();
                // Rows name channels or groups by mode; the column handler uses the opposite word.
                String fieldName = switch (mode)
                {
                    case ROWS_ARE_CHANNELS -> "Channel";
                    case ROWS_ARE_GROUPS -> "Group";
                };

                // The dialog opens with the row's current text so it can be edited rather than
                // retyped.
                String currentAssignment = rowAssignments.getOrDefault(rowNumber, "");
                TextInputDialog inputDialog = new TextInputDialog(currentAssignment);
                inputDialog.setTitle("Set " + fieldName + " Names");
                inputDialog.setGraphic(null);
                inputDialog.setHeaderText("Set " + fieldName + " Names");
                inputDialog.setContentText("Comma separated list");
                Optional<String> result = inputDialog.showAndWait();
                // Cancel leaves the assignment unchanged; OK with empty text removes it.
                // Whitespace-only text is stored and shows the dot, but is trimmed to empty and
                // skipped when properties are generated.
                if (result.isPresent())
                {
                    String names = result.get();
                    if (!names.isEmpty())
                    {
                        rowAssignments.put(rowNumber, names);
                        // A bullet marks a named row; clearing restores a space so the button
                        // keeps the same label size.
                        rowAssignmentButton.setText("•");
                    }
                    else
                    {
                        rowAssignments.remove(rowNumber);
                        rowAssignmentButton.setText(" ");
                    }
                }
            });
            // GridPane.add takes column before row, so this places the button in column 0.
            colorTable.add(rowAssignmentButton, 0, i);
        }
        // Add column label / assignment buttons
        for (int i = 1; i <= saturationDivisions * brightnessDivisions; i++)
        {
            // Column buttons go in row 0, columns 1 to saturation × brightness divisions, e.g. 1
            // to 40 for 10 × 4.
            Button columnAssignmentButton = new Button(" ");

            columnAssignmentButton.setPrefHeight(buttonSize);
            columnAssignmentButton.setMinHeight(buttonSize);
            columnAssignmentButton.setMaxHeight(buttonSize);

            columnAssignmentButton.setPrefWidth(buttonSize);
            columnAssignmentButton.setMinWidth(buttonSize);
            columnAssignmentButton.setMaxWidth(buttonSize);

            columnAssignmentButton.setStyle("-fx-font-weight : bold;");

            int columnNumber = i;

            columnAssignmentButton.setOnAction(event ->
            {
                PaletteMode mode = paletteModeChoiceBox.getValue();
                // Column dialogs name the axis rows do not: groups when rows are channels,
                // channels when rows are groups.
                String fieldName = switch (mode)
                {
                    case ROWS_ARE_CHANNELS -> "Group";
                    case ROWS_ARE_GROUPS -> "Channel";
                };

                String currentAssignment = columnAssignments.getOrDefault(columnNumber, "");
                TextInputDialog inputDialog = new TextInputDialog(currentAssignment);
                inputDialog.setTitle("Set " + fieldName + " Names");
                inputDialog.setGraphic(null);
                inputDialog.setHeaderText("Set " + fieldName + " Names");
                inputDialog.setContentText("Comma separated list");
                Optional<String> result = inputDialog.showAndWait();
                if (result.isPresent())
                {
                    String names = result.get();
                    if (!names.isEmpty())
                    {
                        columnAssignments.put(columnNumber, names);
                        columnAssignmentButton.setText("•");
                    }
                    else
                    {
                        columnAssignments.remove(columnNumber);
                        columnAssignmentButton.setText(" ");
                    }
                }
            });
            // Placed in row 0 above the swatch column it names.
            colorTable.add(columnAssignmentButton, i, 0);
        }

        // Starts at 1 to leave row 0 for the column buttons.
        int rowIndex = 1;
        for (int hueIndex = 0; hueIndex < hueDivisions; hueIndex++)
        {
            int columnIndex = 1;
            double hue = hueWidth * hueIndex;
            // Brightness is the outer loop and saturation the inner one, so column =
            // brightnessIndex × saturationDivisions + saturationIndex + 1; e.g. with 10 × 4,
            // column 12 is brightness 0.75, saturation 0.9.
            for (int brightnessIndex = 0; brightnessIndex < brightnessDivisions; brightnessIndex++)
            {
                // E.g. 4 divisions gives 1.0, 0.75, 0.5, 0.25, never reaching 0 (black).
                double brightness = 1.0 - (brightnessIndex * brightnessWidth);
                for (int saturationIndex = 0; saturationIndex < saturationDivisions; saturationIndex++)
                {
                    double saturation = 1.0 - (saturationIndex * saturationWidth);
                    // Color.hsb takes hue in degrees and saturation and brightness in 0..1.
                    Color color = Color.hsb(hue, saturation, brightness);

                    // Generate a preview for this color
                    Node preview = createColoredSquare(color, rowIndex, columnIndex);
                    colorTable.add(preview, columnIndex, rowIndex);

                    // Stored under the grid position just used, which is the key the property
                    // generator rebuilds from the assignment map keys.
                    colors.put(new ColorCoordinate(rowIndex, columnIndex), color);
                    columnIndex++;
                }
            }
            rowIndex++;
        }

        // Read-only output showing the generated properties text.
        TextArea generatedPropertiesField = new TextArea();
        generatedPropertiesField.setWrapText(false);
        generatedPropertiesField.setMinHeight(400);
        generatedPropertiesField.setEditable(false);

        // Create the property map on demand
        HBox previewContainer = new HBox();
        Button generateButton = new Button("Generate Properties");
        generateButton.setOnAction(event ->
        {
            // Loaded with the default dark element colors and used as the new map's fallback, so
            // element lookups such as the preview's data background resolve while channel colors
            // go into the outer map.
            PropertiesFileMutableColorPropertyMap fallbackMap = new PropertiesFileMutableColorPropertyMap(new Properties(), null, null);
            ColorPropertyUtils.getDefaultDarkElementColors().forEach(fallbackMap::setElementColor);

            PropertiesFileMutableColorPropertyMap map = new PropertiesFileMutableColorPropertyMap(new Properties(), null, fallbackMap);

            // Every named column is paired with every named row; a pair produces colors only when
            // both sides have non-blank names.
            for (Map.Entry<Integer, String> columnEntry : columnAssignments.entrySet())
            {
                for (Map.Entry<Integer, String> rowEntry : rowAssignments.entrySet())
                {
                    // We need a row assignment (e.g. channels) and a column assignment (groups)
                    String groupNamesRaw = "";
                    String channelNamesRaw = "";

                    PaletteMode mode = paletteModeChoiceBox.getValue();
                    switch (mode)
                    {
                        // Which side holds groups and which holds channels follows the mode at the
                        // moment of the click.
                        case ROWS_ARE_CHANNELS ->
                        {
                            groupNamesRaw = columnEntry.getValue().trim();
                            channelNamesRaw = rowEntry.getValue().trim();
                        }
                        case ROWS_ARE_GROUPS ->
                        {
                            channelNamesRaw = columnEntry.getValue().trim();
                            groupNamesRaw = rowEntry.getValue().trim();
                        }
                    }

                    if (!groupNamesRaw.isEmpty() && !channelNamesRaw.isEmpty())
                    {
                        // Names are trimmed and lowercased, so " Foo" and "foo" are one name.
                        List<String> groupNames = Arrays.stream(groupNamesRaw.split(","))
                                .map(String::trim)
                                .map(String::toLowerCase)
                                .toList();

                        List<String> channelNames = Arrays.stream(channelNamesRaw.split(","))
                                .map(String::trim)
                                .map(String::toLowerCase)
                                .toList();

                        // The row and column map keys are the same numbers used for grid
                        // placement, so they rebuild the swatch's coordinate.
                        Color color = colors.get(new ColorCoordinate(rowEntry.getKey(), columnEntry.getKey()));

                        if (color != null)
                        {
                            // Every group/channel combination gets the swatch color, e.g. groups
                            // "a, b" with channel "x" set a/x and b/x; a pair repeated by another
                            // cell is overwritten, and since neither map orders its entries, which
                            // color ends up stored is not fixed.
                            for (String group : groupNames)
                            {
                                for (String channel : channelNames)
                                {
                                    map.setChannelColor(group, channel, color);
                                }
                            }
                        }
                    }
                }
            }

            // store writes one escaped key=value line per entry plus a date comment line; with a
            // null comment no other header is written.
            Properties props = map.toProperties();
            StringWriter st = new StringWriter();
            try
            {
                props.store(st, null);
            }
            catch (IOException e)
            {
                // Writing to a StringWriter does not fail in practice, so the checked exception is
                // just rethrown unchecked.
                throw new RuntimeException(e);
            }
            generatedPropertiesField.setText(st.toString());

            previewContainer.getChildren().clear();
            // The preview is rebuilt from the same map on each click.
            previewContainer.getChildren().add(createMapPreview(map));
        });

        outerContainer.getChildren().addAll(generateButton, generatedPropertiesField, previewContainer);

        return outerContainer;
    }

    /**
     * Builds one swatch cell: a filled square with a hidden centered dot that shows while both its
     * row and its column are named, i.e. while the cell will yield properties.
     */
    private Node createColoredSquare(Color color, int row, int column)
    {
        Pane pane = new Pane();

        Rectangle square = new Rectangle(CELL_DIMENSION, CELL_DIMENSION);
        square.setFill(color);
        square.setX(0);
        square.setY(0);
        pane.getChildren().add(square);

        Circle circle = new Circle(3, Color.BLACK);
        pane.getChildren().add(circle);
        circle.setCenterX((double) CELL_DIMENSION / 2);
        circle.setCenterY((double) CELL_DIMENSION / 2);
        circle.setVisible(false);

        // Both maps get a listener because a change to either can toggle the dot; each recomputes
        // from current map state rather than from the change itself.
        columnAssignments.addListener((MapChangeListener<? super Integer,? super String>) change ->
        {
            boolean visible = columnAssignments.containsKey(column) && rowAssignments.containsKey(row);
            circle.setVisible(visible);
        });

        rowAssignments.addListener((MapChangeListener<? super Integer,? super String>) change ->
        {
            boolean visible = columnAssignments.containsKey(column) && rowAssignments.containsKey(row);
            circle.setVisible(visible);
        });

        return pane;
    }

    /**
     * Lists the map's channels sorted by group, then channel, each shown as a line in its color
     * over the map's data background element color.
     */
    private Node createMapPreview(ColorPropertyProvider map)
    {
        GridPane gridPane = new GridPane(10, 10);
        int row = 0;

        // Get a list of the channels so we can sort them for display
        Set<ChannelKey> channelKeys = map.knownChannels(false);
        List<ChannelKey> sorted = channelKeys.stream().sorted(Comparator.comparing(ChannelKey::groupId).thenComparing(ChannelKey::channelId)).toList();

        for (ChannelKey key : sorted)
        {
            Color color = map.getChannelColor(key.groupId(), key.channelId());
            gridPane.addRow(row,
                    new Label(key.groupId()),
                    new Label(key.channelId()),
                    createLinePreview(map.getElementColor(ColoredElement.DATA_BACKGROUND), color));
            row++;
        }

        return gridPane;
    }

    /**
     * Draws a 90 × 2 line inside a 92 × 32 bordered pane: x = 1 leaves one pixel of background on
     * each side and y = (32 − 2) / 2 = 15 centers it vertically.
     */
    private Node createLinePreview(Color backgroundColor, Color foregroundColor)
    {
        double widthDimension = 90d;

        Pane indicatorPane = new Pane();

        double heightDimension = 32d;
        indicatorPane.setMinWidth(widthDimension + 2);
        indicatorPane.setPrefWidth(widthDimension + 2);
        indicatorPane.setMaxWidth(widthDimension + 2);
        indicatorPane.setMinHeight(heightDimension);
        indicatorPane.setPrefHeight(heightDimension);
        indicatorPane.setMaxHeight(heightDimension);
        indicatorPane.setStyle("-fx-background-color : " + ColorUtil.toWebColor(backgroundColor));
        indicatorPane.setBorder(new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderStroke.DEFAULT_WIDTHS)));

        int previewDimension = 2;
        Rectangle previewRectangle = new Rectangle(widthDimension, previewDimension, foregroundColor);
        previewRectangle.setX(1);
        double previewY = (heightDimension - previewDimension) / 2;
        previewRectangle.setY(previewY);

        indicatorPane.getChildren().add(previewRectangle);

        return indicatorPane;
    }

    /**
     * The two ways of reading the grid; displayName is what the choice box shows and what
     * fromString matches.
     */
    private enum PaletteMode
    {
        ROWS_ARE_CHANNELS("Rows are channels, columns are groups"),
        ROWS_ARE_GROUPS("Rows are groups, columns are channels");

        final String displayName;

        PaletteMode(String displayName)
        {
            this.displayName = displayName;
        }
    }

    /**
     * Grid position used as the colors key; record equality on row and column lets a freshly built
     * coordinate find the stored color.
     */
    private record ColorCoordinate(int row, int column)
    {
    }
}
