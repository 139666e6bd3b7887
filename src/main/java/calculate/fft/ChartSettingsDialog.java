/*
 * Builds a small non-resizable window whose controls edit a ChartSettings object live: each
 * control change converts the value and calls the matching setter, which restyles the chart at
 * once. The constructor builds the controls, copies the current settings into them, and then wires
 * the buttons. Set To Defaults resets the settings and copies them back into the controls. Close
 * and the window's close box only hide the stage, so the same dialog can be shown again.
 */
package calculate.fft;

import appBase.AboutDialog;

import application.Globals;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChartSettingsDialog {

    private final Logger LOGGER = LoggerFactory.getLogger(ChartSettingsDialog.class);

    private final ChartSettings chartSettings;
    private final Stage parentStage;
    private Button setToDefaultsButton;
    private Button closeButton;
    private Stage stage;

    private ColorPicker backgroundColorPicker;
    private CheckBox showGridLinesCheckBox;
    private ColorPicker lineColorPicker;
    private Spinner<Integer> lineThicknessSpinner;


    public ChartSettingsDialog(ChartSettings chartSettings, Stage parentStage) {
        this.chartSettings = chartSettings;
        this.parentStage = parentStage;

        buildUI();
        initialise();    //set to current values
        addListeners();
    }

    private void buildUI() {
        final int prefW = 340;
        final int prefH = 200;

        AnchorPane anchorPane = new AnchorPane();
        anchorPane.setPrefWidth(prefW);
        anchorPane.setPrefHeight(prefH);

        VBox vbox = new VBox();
        vbox.setPadding(new Insets(10, 10, 10, 10));
        vbox.setPrefWidth(prefW);
        vbox.setPrefHeight(prefH);

        GridPane settingsGrid = new GridPane();
        settingsGrid.setPadding(new Insets(10, 5, 10, 5));
        settingsGrid.setVgap(5);

        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(50);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(50);
        settingsGrid.getColumnConstraints().addAll(col1, col2);

        final int controlW = 101;

        backgroundColorPicker = new ColorPicker();
        backgroundColorPicker.setPrefWidth(controlW);
        // The JavaFX colour is converted to an AWT colour because the chart settings hold AWT
        // paints.
        backgroundColorPicker.setOnAction(event -> {
            Paint paint = backgroundColorPicker.getValue();
            java.awt.Color c = JavaFXUtilities.jfxColorToAWTColor((Color) paint);
            chartSettings.setBackgroundColour(c);
        });
        settingsGrid.add(new Label("Background Color"), 0, 0);
        settingsGrid.add(backgroundColorPicker, 1, 0);

        showGridLinesCheckBox = new CheckBox();
        // Fires on any change of the selected state, including when initialise sets it, and each
        // change reapplies the chart settings.
        showGridLinesCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            chartSettings.setShowGridLines(newValue);
        });
        settingsGrid.add(new Label("Show Grid Lines"), 0, 1);
        settingsGrid.add(showGridLinesCheckBox, 1, 1);

        lineColorPicker = new ColorPicker();
        lineColorPicker.setPrefWidth(controlW);
        lineColorPicker.setOnAction(event -> {
            Paint paint = lineColorPicker.getValue();
            java.awt.Color c = JavaFXUtilities.jfxColorToAWTColor((Color) paint);
            chartSettings.setPlotLineColour(c);
        });
        settingsGrid.add(new Label("Line color"), 0, 2);
        settingsGrid.add(lineColorPicker, 1, 2);

        // Limits thickness to the range 1 to 5; it starts at 1 until initialise copies in the
        // current value.
        lineThicknessSpinner = new Spinner(1, 5, 1);
        lineThicknessSpinner.setPrefWidth(controlW);
        lineThicknessSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            chartSettings.setPlotLineThickness((int) newValue);
        });
        settingsGrid.add(new Label("Line thickness"), 0, 3);
        settingsGrid.add(lineThicknessSpinner, 1, 3);

        setToDefaultsButton = new Button("Set To Defaults");
        closeButton = new Button("Close");

        ButtonBar buttonBar = new ButtonBar();
        buttonBar.setPrefWidth(prefW - 20);
        buttonBar.setPadding(new Insets(20, 10, 0, 0));
        buttonBar.getButtons().addAll(setToDefaultsButton, closeButton);

        vbox.getChildren().add(settingsGrid);
        vbox.getChildren().add(buttonBar);

        anchorPane.getChildren().add(vbox);

        Scene scene = new Scene(anchorPane);

        stage = new Stage();
        stage.setTitle("Chart Settings");
        // requireNonNull throws while the window is being built if the icon resource can't be
        // found.
        stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.getInstance().getClass().getResourceAsStream("icons/QPS_16x16.png"))));
        stage.setScene(scene);
        // The window is owned by the primary stage, while parentStage is only used to place it in
        // show.
        stage.initOwner(Globals.primaryStage);

        stage.setResizable(false);
        // close() only hides the stage, so the controls and their listeners stay in place for the
        // next show.
        stage.setOnCloseRequest(event -> {
            close();
        });
    }

    /**
     * Copies the current settings into the controls; setting these values can fire the control
     * listeners, which push the same values back into the settings.
     */
    private void initialise() {
        backgroundColorPicker.setValue(JavaFXUtilities.awtColorToJFXColor(chartSettings.getBackgroundColour()));
        showGridLinesCheckBox.setSelected(chartSettings.isShowGridLines());
        lineColorPicker.setValue(JavaFXUtilities.awtColorToJFXColor(chartSettings.getPlotLineColour()));
        lineThicknessSpinner.getValueFactory().setValue(chartSettings.getPlotLineThickness());
    }

    private void addListeners() {
        setToDefaultsButton.setOnAction(event -> {
            setToDefaults();
        });

        closeButton.setOnAction(event -> {
            close();
        });
    }

    /**
     * The settings are reset first so that initialise copies the default values into the controls.
     */
    private void setToDefaults() {
        chartSettings.setToDefaults();
        initialise();
    }

    private void close() {
        stage.hide();
    }

    public void hide() {
        stage.hide();
    }

    /**
     * The window is placed beside parentStage after it has been shown.
     */
    public void show() {
        stage.show();
        JavaFXUtilities.positionAlongsideOwner(stage, parentStage);
    }
}
