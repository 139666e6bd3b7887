/*
 * Builds and runs a fixed-size JavaFX window that evaluates a user expression over chosen channels
 * at the A and B cursors. The constructor lays out all controls, then creates a CursorsCalculator
 * that gets both this dialog and the channel selector, then wires the event handlers, and the
 * order matters because each step uses what the previous one made. The Edit/Calculate radio pair
 * is the main switch. Edit leaves the channel, expression, unit and load/save inputs usable;
 * Calculate locks them and asks the calculator to refresh. The four result labels change only
 * through updateCursorTimesValues, and show/hide only change the visibility of one Stage kept for
 * the dialog's lifetime.
 */
package calculate.cursors;

import Channels.ChannelInfoRecord;

import appBase.AboutDialog;

import application.Globals;

import calculate.ExpChSelectorSaver;

import com.elsano.qc.channelFunctions.ExpEvaluatorType;
import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.jfxutils.controls.ExpressionEditor;
import com.elsano.qc.jfxutils.controls.ExpressionEditorHelpDialog;

import java.util.List;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.PopOver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.javafx.InfoCircle;
import utils.javafx.controls.ChannelSelector;

public class CalculateAtCursorsDialog {

    private final Logger LOGGER = LoggerFactory.getLogger(CalculateAtCursorsDialog.class);

    protected AnchorPane anchorPane;
    protected VBox vbox;

    private MenuItem expEditorHelpMenuItem;
    private ChannelSelector channelSelector;
    protected ExpressionEditor expressionEditor;
    private Button loadFromFileButton;
    private Button saveToFileButton;
    private TextField expBaseUnitTF;
    private TitledPane expressionBaseUnitPane;
    private TitledPane loadSaveTitledPane;
    /**
     * Exactly one of Edit or Calculate is selected in this group, and its selection listener is
     * the only thing that runs editCalculate.
     */
    private ToggleGroup editCalToggleGroup;
    private RadioButton editRadioButton;
    private RadioButton calculateRadioButton;
    private Label cursorATimeLabel;
    private Label cursorAValueLabel;
    private Label cursorBTimeLabel;
    private Label cursorBValueLabel;
    private Button closeButton;
    /**
     * Filled in by buildInfoBubble and placed in the button bar beside Close.
     */
    private Node infoNode;

    private Stage stage;

    /**
     * Kept as the list the caller passed in and handed straight to the ChannelSelector.
     */
    private final List<ChannelInfoRecord> allChannels;

    /**
     * Null until initialise runs, because the calculator is built after buildUI has created the
     * channel selector it depends on.
     */
    private CursorsCalculator cursorsCalculator;

    /**
     * buildUI must come first because initialise and addListeners use the controls it creates.
     * Listeners are attached last, so the initial radio selection made during layout does not
     * trigger editCalculate.
     */
    public CalculateAtCursorsDialog(List<ChannelInfoRecord> channels) {

        this.allChannels = channels;

        buildUI();
        initialise();
        addListeners();
    }

    private void buildUI() {

        final int prefW = 500;
        final int prefH = 905;

        anchorPane = new AnchorPane();
        anchorPane.setPrefWidth(prefW);
        anchorPane.setPrefHeight(prefH);

        vbox = new VBox();
        vbox.setPadding(new Insets(10.0,10.0,10.0,10.0));
        vbox.setPrefWidth(prefW );
        vbox.setPrefHeight(prefH);

        MenuBar menuBar = new MenuBar();
        Menu helpMenu = new Menu("Help");
        expEditorHelpMenuItem = new MenuItem("Expression Editor Help");
        helpMenu.getItems().add(expEditorHelpMenuItem);
        menuBar.getMenus().add(helpMenu);

        final boolean includeKeys = true;
        final boolean includeUnit = true;
        // Content width is the window width minus the VBox's 10px left and right padding: 500 - 20
        // = 480. The expression editor and button bar use the same width.
        final int containerW = prefW - 20;
        final int containerH = 200;
        channelSelector = new ChannelSelector(allChannels, includeKeys, includeUnit, containerW, containerH);
        TitledPane channelsTitledPane = new TitledPane("Channels", channelSelector.getGridPaneContainer());
        channelsTitledPane.setCollapsible(false);
        channelsTitledPane.setExpanded(true);
        channelsTitledPane.setAnimated(false);
        channelsTitledPane.setPadding(new Insets(5.0,0.0,5.0,0.0));

        // The editor starts with the "exp=" prefix that the help text says every expression must
        // begin with.
        final String initialExpression = "exp=";
        final boolean includeValidator = true;
        final boolean includeHelp = false;
        final ExpEvaluatorType expEvaluatorType = ExpEvaluatorType.JANINO;
        expressionEditor = new ExpressionEditor(initialExpression, includeValidator, includeHelp, expEvaluatorType, prefW-20);

        Label expBaseUnitLabel = new Label("Expression Base Unit");
        expBaseUnitTF = new TextField("");
        expBaseUnitTF.setPrefWidth(50);
        HBox expBaseUnitHBox = new HBox();
        expBaseUnitHBox.setSpacing(5.0);
        expBaseUnitHBox.setAlignment(Pos.CENTER_LEFT);
        expBaseUnitHBox.getChildren().addAll(expBaseUnitLabel, expBaseUnitTF);

        expressionBaseUnitPane = new TitledPane("Expression Base Unit", expBaseUnitHBox);
        expressionBaseUnitPane.setCollapsible(false);
        expressionBaseUnitPane.setExpanded(true);
        expressionBaseUnitPane.setAnimated(false);
        expressionBaseUnitPane.setPadding(new Insets(0.0,0.0,5.0,0.0));

        loadFromFileButton = new Button("Load From File");
        saveToFileButton = new Button("Save To File");
        HBox expSaverHBox = new HBox();
        expSaverHBox.setSpacing(5.0);
        expSaverHBox.getChildren().addAll(loadFromFileButton, saveToFileButton);

        loadSaveTitledPane = new TitledPane("Expression Saver", expSaverHBox);
        loadSaveTitledPane.setCollapsible(false);
        loadSaveTitledPane.setExpanded(true);
        loadSaveTitledPane.setAnimated(false);
        loadSaveTitledPane.setPadding(new Insets(0.0,0.0,5.0,0.0));

        editCalToggleGroup = new ToggleGroup();
        editRadioButton = new RadioButton("Edit");
        editRadioButton.setToggleGroup(editCalToggleGroup);
        // Edit is selected here, before any listener exists, so the dialog opens with all inputs
        // unlocked and no calculation is attempted.
        editRadioButton.setSelected(true);
        calculateRadioButton = new RadioButton("Calculate");
        calculateRadioButton.setToggleGroup(editCalToggleGroup);
        calculateRadioButton.setSelected(false);
        HBox editCalcHBox = new HBox();
        editCalcHBox.setSpacing(10.0);
        editCalcHBox.getChildren().addAll(editRadioButton, calculateRadioButton);

        TitledPane editCalcTitledPane = new TitledPane("Edit / Calculate", editCalcHBox);
        editCalcTitledPane.setCollapsible(false);
        editCalcTitledPane.setExpanded(true);
        editCalcTitledPane.setAnimated(false);
        editCalcTitledPane.setPadding(new Insets(0.0,0.0,5.0,0.0));

        final int tfW = 100;
        final int timeValueLabelW = 40;

        cursorATimeLabel = new Label();
        cursorATimeLabel.setPrefWidth(tfW);
        cursorAValueLabel = new Label();
        cursorAValueLabel.setPrefWidth(tfW);
        cursorBTimeLabel = new Label();
        cursorBTimeLabel.setPrefWidth(tfW);
        cursorBValueLabel = new Label();
        cursorBValueLabel.setPrefWidth(tfW);

        HBox aTimeHBox = new HBox();
        aTimeHBox.setAlignment(Pos.CENTER_LEFT);
        aTimeHBox.setSpacing(5.0);
        Label aTimeLabel = new Label("Time");
        aTimeLabel.setPrefWidth(timeValueLabelW);
        aTimeHBox.getChildren().addAll(aTimeLabel, cursorATimeLabel);

        HBox aValueHBox = new HBox();
        aValueHBox.setAlignment(Pos.CENTER_LEFT);
        aValueHBox.setSpacing(5.0);
        Label aValueLabel = new Label("Value");
        aValueLabel.setPrefWidth(timeValueLabelW);
        aValueHBox.getChildren().addAll(aValueLabel, cursorAValueLabel);

        HBox bTimeHBox = new HBox();
        bTimeHBox.setAlignment(Pos.CENTER_LEFT);
        bTimeHBox.setSpacing(5.0);
        Label bTimeLabel = new Label("Time");
        bTimeLabel.setPrefWidth(timeValueLabelW);
        bTimeHBox.getChildren().addAll(bTimeLabel, cursorBTimeLabel);

        HBox bValueHBox = new HBox();
        bValueHBox.setAlignment(Pos.CENTER_LEFT);
        bValueHBox.setSpacing(5.0);
        Label bValueLabel = new Label("Value");
        bValueLabel.setPrefWidth(timeValueLabelW);
        bValueHBox.getChildren().addAll(bValueLabel, cursorBValueLabel);

        GridPane evalGridPane = new GridPane();
        evalGridPane.setHgap(10.0);
        evalGridPane.setVgap(5.0);
        evalGridPane.add(new Label("Cursor A"), 0, 0);
        evalGridPane.add(aTimeHBox, 1, 0);
        evalGridPane.add(aValueHBox, 2, 0);
        evalGridPane.add(new Label("Cursor B"), 0, 1);
        evalGridPane.add(bTimeHBox, 1, 1);
        evalGridPane.add(bValueHBox, 2, 1);

        TitledPane evalTitledPane = new TitledPane("Evaluation", evalGridPane);
        evalTitledPane.setCollapsible(false);
        evalTitledPane.setExpanded(true);
        evalTitledPane.setAnimated(false);
        evalTitledPane.setPadding(new Insets(0.0,0.0,5.0,0.0));

        // Must run before the button bar is built, because the bar adds infoNode and would
        // otherwise get null.
        buildInfoBubble();

        closeButton = new Button("Close");
        ButtonBar buttonBar = new ButtonBar();
        buttonBar.setPrefWidth(prefW-20);
        buttonBar.setPadding(new Insets(10.0,10.0,0.0,0.0));
        buttonBar.getButtons().addAll(closeButton, infoNode);

        // Children are stacked top to bottom in the order they are added, and this gives the
        // on-screen section order.
        vbox.getChildren().add(menuBar);
        vbox.getChildren().add(channelsTitledPane);
        vbox.getChildren().add(expressionEditor.getVBox());
        vbox.getChildren().add(expressionBaseUnitPane);
        vbox.getChildren().add(loadSaveTitledPane);
        vbox.getChildren().add(editCalcTitledPane);
        vbox.getChildren().add(evalTitledPane);
        vbox.getChildren().add(buttonBar);

        anchorPane.getChildren().add(vbox);

        Scene scene = new Scene(anchorPane);

        stage = new Stage();
        stage.setTitle("Calculate At Cursors");
        // The icon is loaded relative to the class of the AboutDialog singleton. requireNonNull
        // makes a missing resource fail construction with a NullPointerException instead of
        // creating an Image from null.
        stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.getInstance().getClass().getResourceAsStream("icons/QPS_16x16.png"))));
        stage.setScene(scene);
        // JavaFX only allows initOwner before the stage is first shown. Owning it by the main
        // window keeps the dialog tied to that window.
        stage.initOwner(Globals.primaryStage);
        stage.setResizable(false);
        // The window's close button goes through close(), which only hides the stage. The same
        // Stage and its entered state can then be shown again with show().
        stage.setOnCloseRequest(event -> close());
    }

    private void initialise() {
        cursorsCalculator = new CursorsCalculator(this, channelSelector);
        // Registering the calculator lets it hear channel selection changes from the selector.
        channelSelector.addChannelSelectionChangeListener(cursorsCalculator);
    }

    private void addListeners() {
        expEditorHelpMenuItem.setOnAction(event -> showExpEditorHelp());
        loadFromFileButton.setOnAction(event -> loadExpFromFile());
        saveToFileButton.setOnAction(event -> saveExpToFile());
        // The listener ignores the old and new toggles and rereads the radio state through
        // isEditMode inside editCalculate.
        editCalToggleGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> editCalculate());
        closeButton.setOnAction(event -> close());
    }

    private void showExpEditorHelp() {
        ExpressionEditorHelpDialog expressionEditorHelpDialog = expressionEditor.getHelpDialog();
        // show it alongside the expression editor vbox
        expressionEditorHelpDialog.show(expressionEditor.getVBox());
    }

    private void loadExpFromFile() {
        // A new saver is built on each click from the current stage, selector and editor. No saver
        // state is kept between loads and saves.
        ExpChSelectorSaver expChSelectorSaver = new ExpChSelectorSaver(stage, channelSelector, expressionEditor);
        expChSelectorSaver.loadExpFromFile();
    }

    private void saveExpToFile() {
        ExpChSelectorSaver expChSelectorSaver = new ExpChSelectorSaver(stage, channelSelector, expressionEditor);
        expChSelectorSaver.saveExpToFile();
    }

    private void buildInfoBubble() {
        // The help text is built by concatenation. Each section title is followed by a blank line
        // and its paragraph.
        String text = "This dialog calculates an expression at the timeline A and B cursors.\n\n";
        text += "Channels\n\n";
        text += "Use the channels selector to select the channels you want to use in your expression. By default they are assigned keys of the form \"ch0\", \"ch1\", etc to facilitate using the channels in your expression. If you prefer to use your own variable names then double-click the key to change it. The available channels are displayed as \"(channel,group,unit)\".\n\n";
        text += "Expression\n\n";
        text += "Enter your expression in this section. It must start with \"exp=\", such as \"exp=2.0*ch0\" to multiple ch0 by 2, and can also consist of sub-expressions that make up your final expression such as \"a=2.0*ch0;exp=a+ch1\", with sub-expressions either on their own line or separated by a semi-colon (;).\n\n";
        text += "Expression Validation\n\n";
        text += "Before executing your expression it is advisable to click the \"Validate\" button to test the expression's validity.\n\n";
        text += "Expression Base Unit\n\n";
        text += "The expression base unit does not have to be specified and can be left blank, but if known and specified attaches the unit to the calculated values.\n\n";
        text += "Expression Saver\n\n";
        text += "Expressions can quickly become complicated and it is convenient to load/save them. They are assigned a .qexp file extension.\n\n";
        text += "Edit / Calculate\n\n";
        text += "To edit your expression ensure the \"Edit\" button is enabled, and when you are happy with the expression and want to calculate the expression at the A/B cursors then select the \"Calculate\" button.\n\n";
        text += "Evaluation\n\n";
        text += "This section displays the expression values at cursors A and B, and the times at which they are calculated.\n\n";

        InfoCircle infoCircle = new InfoCircle(text, 8, 300, 340, "Calculate At Cursors Info", PopOver.ArrowLocation.BOTTOM_LEFT);
        infoNode = infoCircle.createNode();
    }

    private void editCalculate() {

        // Each switch of the radio pair runs one of these branches. Returning to Edit unlocks the
        // inputs and restores full opacity but does not clear the shown results.
        if (isEditMode()) {
            channelSelector.setMouseTransparent(false);
            expressionEditor.setMouseTransparent(false);
            expressionBaseUnitPane.setMouseTransparent(false);
            expressionBaseUnitPane.setOpacity(1.0);
            loadSaveTitledPane.setMouseTransparent(false);
            loadSaveTitledPane.setOpacity(1.0);
        } else {
            // Mouse transparency blocks clicks on the inputs while in Calculate. Only the
            // base-unit and load/save panes are also dimmed, to 0.75 opacity.
            channelSelector.setMouseTransparent(true);
            expressionEditor.setMouseTransparent(true);
            expressionBaseUnitPane.setMouseTransparent(true);
            expressionBaseUnitPane.setOpacity(0.75);
            loadSaveTitledPane.setMouseTransparent(true);
            loadSaveTitledPane.setOpacity(0.75);

            // If the editor reports no expression, an error alert is shown and the calculator is
            // not called. Calculate stays selected and the inputs stay locked, so the user must
            // pick Edit to type one.
            if (!expressionEditor.isExpression()) {
                Alert exceptionAlert = new Alert(Alert.AlertType.ERROR);
                exceptionAlert.initOwner(stage);
                exceptionAlert.setTitle("Calculate At Cursors Error");
                exceptionAlert.setHeaderText("Missing expression");
                exceptionAlert.setContentText("No channel expression has been specified.");
                exceptionAlert.showAndWait();
                return;
            }
            // The calculator is first told to pick up the current expression and selected
            // channels, then asked for cursor values, so the values come from what the user just
            // entered.
            cursorsCalculator.updateExpressionAndSelectedChannels();
            cursorsCalculator.updateCursorValues();
        }
    }

    /**
     * Reads the radio button directly. isCalculateMode is simply its negation, because the group
     * always has one of the two selected.
     */
    public boolean isEditMode() {
        return editRadioButton.isSelected();
    }
    public boolean isCalculateMode() {
        return !isEditMode();
    }

    /**
     * Only surrounding whitespace is removed. For example, " kPa " gives "kPa", and a blank field
     * gives the empty string.
     */
    public String expressionChannelBaseUnits() {
        return expBaseUnitTF.getText().trim();
    }

    /**
     * Behaves exactly like hide(). It is the private target of the Close button and the window
     * close request.
     */
    private void close() {
        stage.hide();
    }

    public void hide() {
        stage.hide();
    }

    public void show() {
        // Positioning is done after show, when the stage has been laid out and its size is known.
        stage.show();
        JavaFXUtilities.positionAlongsideOwner(stage, Globals.primaryStage);
    }

    /**
     * The strings are shown exactly as given, so any number formatting or unit text must already
     * be applied by the caller.
     */
    public void updateCursorTimesValues(String aCursorTime, String aCursorValueStr, String bCursorTime, String bCursorValueStr) {
        cursorATimeLabel.setText(aCursorTime);
        cursorAValueLabel.setText(aCursorValueStr);
        cursorBTimeLabel.setText(bCursorTime);
        cursorBValueLabel.setText(bCursorValueStr);
    }
}
