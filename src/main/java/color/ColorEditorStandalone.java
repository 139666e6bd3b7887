/*
 * Standalone JavaFX tool for opening one color properties file, editing its colors and writing
 * them back. The file button builds a mutable color map for the chosen file and then calls
 * resetEditor, which rebuilds two grids: one for colored elements and one for channels. Each row
 * links a color picker, a live preview swatch and a web-color label to the same observable
 * property. The picker writes into the property, and the preview and label follow it through
 * listeners. The save button commits the map.
 */
package color;

import appBase.AboutDialog;

import application.qpsMain;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javafx.application.Application;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import utils.CommonFiles;
import utils.javafx.ColorUtil;

public class ColorEditorStandalone extends Application {

    /**
     * Map for the file currently open. It stays null until a file is chosen, which is why the save
     * handler checks it.
     */
    private PropertiesFileMutableColorPropertyMap colorPropertyMap;
    /**
     * Both grids stay in mainPane for the life of the window, so resetEditor can clear and refill
     * them without touching the layout.
     */
    private GridPane elementPane;
    private GridPane channelPane;

    @Override
    public void start(Stage stage) throws Exception {

        stage.setTitle("Color Map Editor");

        VBox mainPane = new VBox(10);

        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);
        // Anchoring the scroll pane to all four edges makes it fill the anchor pane, which carries
        // the minimum window size.
        AnchorPane.setRightAnchor(scrollPane, 0.0);
        AnchorPane.setTopAnchor(scrollPane, 0.0);
        AnchorPane.setLeftAnchor(scrollPane, 0.0);
        AnchorPane.setBottomAnchor(scrollPane, 0.0);
        AnchorPane anchorPane = new AnchorPane(scrollPane);

        anchorPane.setMinWidth(1200);
        anchorPane.setMinHeight(600);

        mainPane.setPadding(new Insets(10));

        HBox fileSelectorContainer = new HBox(10);
        elementPane = new GridPane();
        channelPane = new GridPane();

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Load Pattern File");

        String fileDirectory = CommonFiles.getApplicationDefaultColorDirectoryPath();
        // The dialog opens in the application's default color directory, the same directory
        // ColorManager reads its fixed defaults from.
        fileChooser.setInitialDirectory(new File(fileDirectory));

        Label fileSelectedLabel = new Label("");
        Button fileSelectButton = new Button("Select File...");
        fileSelectButton.setOnAction(event -> {
            File selectedFile = fileChooser.showOpenDialog(stage);
            // A cancelled dialog returns null. In that case the previous file and the editor
            // contents stay as they were.
            if (selectedFile == null || !selectedFile.exists()) {
                return;
            }
            fileSelectedLabel.setText(selectedFile.getPath());
            // Both further constructor arguments are null, so the editor works on the chosen file
            // on its own, without the device or user-wide maps ColorManager would attach.
            colorPropertyMap = new PropertiesFileMutableColorPropertyMap(selectedFile, null, null);

            resetEditor();
        });

        Button fileSaveButton = new Button("Save");
        fileSaveButton.setOnAction(event -> {
            // Pressing Save before any file is loaded does nothing.
            if (colorPropertyMap != null) {
                colorPropertyMap.commit();
            }
        });

        fileSelectorContainer.getChildren().addAll(fileSelectButton, fileSaveButton, fileSelectedLabel);

        mainPane.getChildren().addAll(fileSelectorContainer, elementPane, channelPane);
        scrollPane.setContent(mainPane);

        Scene rootScene = new Scene(anchorPane);

        stage.setWidth(1200);
        stage.setHeight(600);

        // Three stylesheets are loaded as classpath resources that sit next to AboutDialog and
        // qpsMain.
        rootScene.getStylesheets().add(AboutDialog.class.getResource("AppStyleSheet.css").toExternalForm());
        rootScene.getStylesheets().add(qpsMain.class.getResource("application.css").toExternalForm());
        rootScene.getStylesheets().add(qpsMain.class.getResource("ChartWindow.css").toExternalForm());

        stage.setScene(rootScene);

        stage.show();

    }

    public static void main(String[] args) {
        launch(args);
    }

    private void resetEditor() {
        // Clearing first makes loading a new file replace the old rows rather than append to them.
        elementPane.getChildren().clear();
        channelPane.getChildren().clear();

        elementPane.setVgap(10);
        elementPane.setHgap(10);

        channelPane.setVgap(10);
        channelPane.setHgap(10);

        // These two properties only feed the previews. When the file has no entry for them, a
        // detached black property stands in, so previews still render but never change with it.
        ObjectProperty<Color> backgroundProperty = colorPropertyMap.hasElementColor(ColoredElement.BACKGROUND) ? colorPropertyMap.getElementColorAsProperty(ColoredElement.BACKGROUND) : new SimpleObjectProperty<>(Color.BLACK);
        ObjectProperty<Color> dataBackgroundProperty = colorPropertyMap.hasElementColor(ColoredElement.DATA_BACKGROUND) ? colorPropertyMap.getElementColorAsProperty(ColoredElement.DATA_BACKGROUND) : new SimpleObjectProperty<>(Color.BLACK);

        int elementRow = 0;
        Label elementTitle = new Label("Elements");
        elementTitle.setStyle("-fx-font-weight : bold;");
        // The title spans four columns, matching the row layout of name, picker, preview and web
        // color.
        elementPane.add(elementTitle, 0, elementRow, 4, 1);
        elementRow++;

        Set<ColoredElement> coloredElements = colorPropertyMap.knownColoredElements(false);
        if (!coloredElements.isEmpty()) {
            // Sorting by the file value gives the same row order every time the same file is
            // loaded.
            List<ColoredElement> sorted = coloredElements.stream().sorted(Comparator.comparing(ColoredElement::getFileValue)).toList();

            for (ColoredElement element : sorted) {
                elementPane.add(new Label(element.getFileValue()), 0 , elementRow);
                ObjectProperty<Color> elementColorAsProperty = colorPropertyMap.getElementColorAsProperty(element);
                Color startingColor = elementColorAsProperty.get();
                ColorPicker colorPicker = new ColorPicker(startingColor);
                // Changes flow one way, from the picker into the property. The preview and the hex
                // label then update through their own listeners on that property.
                colorPicker.setOnAction(event -> elementColorAsProperty.set(colorPicker.getValue()));
                elementPane.add(colorPicker, 1, elementRow);

                Node preview = createPreview(backgroundProperty, dataBackgroundProperty, elementColorAsProperty);
                elementPane.add(preview, 2, elementRow);

                Label colorIdLabel = new Label(ColorUtil.toWebColor(elementColorAsProperty.get()));
                // The label is created with the current value and then rewritten on each change,
                // so it always shows the property's web color.
                elementColorAsProperty.addListener((observable, oldValue, newValue) -> colorIdLabel.setText(ColorUtil.toWebColor(newValue)));
                elementPane.add(colorIdLabel, 3, elementRow);
                elementRow++;
            }
        } else {
            elementPane.add(new Label("No elements overridden by this file"), 0, elementRow, 3, 1);
            elementRow++;
        }

        int channelRow = 0;
        Label channelTitle = new Label("Channels");
        channelTitle.setStyle("-fx-font-weight : bold;");
        channelPane.add(channelTitle, 0, channelRow, 5, 1);
        channelRow++;

        Set<ChannelKey> knownChannels = colorPropertyMap.knownChannels(false);
        if (!knownChannels.isEmpty()) {
            // Sorting uses the joined "group/channel" string. For example, ("g1","c2") sorts
            // before ("g2","c1") because "g1/c2" < "g2/c1".
            List<ChannelKey> sorted = knownChannels.stream().sorted(Comparator.comparing(channelKey -> channelKey.groupId() + "/" + channelKey.channelId())).toList();

            for (ChannelKey channelKey : sorted) {
                channelPane.add(new Label(channelKey.groupId()), 0 , channelRow);
                channelPane.add(new Label(channelKey.channelId()), 1 , channelRow);

                // Same pattern as the element rows, but the group and the channel each take a
                // column. That is why the channel title spans five columns.
                ObjectProperty<Color> channelColorAsProperty = colorPropertyMap.getChannelColorAsProperty(channelKey.groupId(), channelKey.channelId());
                Color startingColor = channelColorAsProperty.get();
                ColorPicker colorPicker = new ColorPicker(startingColor);
                colorPicker.setOnAction(event -> channelColorAsProperty.set(colorPicker.getValue()));
                channelPane.add(colorPicker, 2, channelRow);

                Node preview = createPreview(backgroundProperty, dataBackgroundProperty, channelColorAsProperty);
                channelPane.add(preview, 3, channelRow);

                Label colorIdLabel = new Label(ColorUtil.toWebColor(channelColorAsProperty.get()));
                channelColorAsProperty.addListener((observable, oldValue, newValue) -> colorIdLabel.setText(ColorUtil.toWebColor(newValue)));
                channelPane.add(colorIdLabel, 4, channelRow);
                channelRow++;
            }
        } else {
            channelPane.add(new Label("No elements overridden by this file"), 0, channelRow, 3, 1);
            channelRow++;
        }
    }

    private Node createPreview(ObjectProperty<Color> backgroundColor, ObjectProperty<Color> dataBackgroundColor, ObjectProperty<Color> foregroundColor) {
        // The pane is 90 + 2 = 92 wide so the 90-wide bars, placed at x = 1, sit inside the
        // one-pixel border.
        double widthDimension = 90;

        Pane indicatorPane = new Pane();
        double outerDimension = 32;
        indicatorPane.setMinWidth(widthDimension + 2);
        indicatorPane.setPrefWidth(widthDimension + 2);
        indicatorPane.setMaxWidth(widthDimension + 2);
        indicatorPane.setMinHeight(outerDimension);
        indicatorPane.setPrefHeight(outerDimension);
        indicatorPane.setMaxHeight(outerDimension);
        // The outer background comes from inline CSS and follows its property. The black border
        // stays fixed, so the swatch stays visible even when the background matches the window.
        indicatorPane.setStyle("-fx-background-color : " + ColorUtil.toWebColor(backgroundColor.get()));
        indicatorPane.setBorder(new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderStroke.DEFAULT_WIDTHS)));
        backgroundColor.addListener(((observable, oldValue, newValue) -> indicatorPane.setStyle("-fx-background-color : " + ColorUtil.toWebColor(newValue))));

        int dataBackgroundDimension = 20;
        Rectangle dataBackgroundRectangle = new Rectangle(widthDimension, dataBackgroundDimension, dataBackgroundColor.getValue());
        dataBackgroundRectangle.setX(1);
        // Centers the 20-high band vertically: (32 - 20) / 2 = 6.
        double dataBackgroundY = (outerDimension - dataBackgroundDimension)/2.0;
        dataBackgroundRectangle.setY(dataBackgroundY);
        dataBackgroundColor.addListener((observable, oldValue, newValue) ->
                dataBackgroundRectangle.setFill(newValue)
        );
        indicatorPane.getChildren().add(dataBackgroundRectangle);

        int previewDimension = 2;
        Rectangle previewRectangle = new Rectangle(widthDimension, previewDimension, foregroundColor.getValue());
        previewRectangle.setX(1);

        // Centers the 2-high foreground line in the pane: (32 - 2) / 2 = 15. That places it in the
        // middle of the data-background band, which runs from 6 to 26.
        double previewY = (outerDimension - previewDimension)/2.0;
        previewRectangle.setY(previewY);
        foregroundColor.addListener((observable, oldValue, newValue) ->
                previewRectangle.setFill(newValue)
        );
        indicatorPane.getChildren().add(previewRectangle);

        return indicatorPane;
    }
}
