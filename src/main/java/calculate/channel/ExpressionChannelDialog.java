/*
 * Builds a non-resizable JavaFX window where the user picks input channels, names an output
 * channel and writes an expression, then starts generating that channel. The constructor builds
 * the controls first, then creates one ExpressionChannel and a DataFilesReader over the same
 * channel list, and attaches handlers last; the later steps dereference controls that buildUI
 * creates. Generate copies the trimmed output details into the ExpressionChannel and starts two
 * background threads, one for the progress bar and one running RunExpChannelGenerator. That
 * generator hands its result to postGenerate through JavaFXUtilities.runOnFxThread. The generating
 * flag is set in generate and cleared in postGenerate, and it keeps Generate disabled for the
 * whole run.
 */
package calculate.channel;

import Channels.ChannelInfoRecord;

import appBase.AboutDialog;

import application.Globals;
import application.QPSFile;

import archive.Archive;
import archive.dsconverter.ProgressBarTask;
import archive.dsconverter.SingleRecProgressBarTask;

import calculate.DataFilesReader;
import calculate.ExpChSelectorSaver;

import com.elsano.qc.channelFunctions.ExpEvaluatorType;
import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.jfxutils.controls.ExpressionEditor;
import com.elsano.qc.jfxutils.controls.ExpressionEditorHelpDialog;

import java.io.File;
import java.util.List;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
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

public class ExpressionChannelDialog
{
    private final Logger LOGGER = LoggerFactory.getLogger(ExpressionChannelDialog.class);

    protected AnchorPane anchorPane;
    protected VBox vbox;
    private MenuItem expEditorHelpMenuItem;
    private ChannelSelector channelSelector;
    protected ExpressionEditor expressionEditor;
    private Button loadFromFileButton;
    private Button saveToFileButton;
    private TitledPane loadSaveTitledPane;
    private TextField channelNameTF;
    private TextField channelGroupTF;
    private TextField baseUnitTF;
    private ChoiceBox<String> unitMagnitudeCB;
    private TitledPane expChPropertiesTitledPane;
    private ProgressBar progressBar;
    private CheckBox openOnCompletionCB;
    private Button generateButton;
    private Button cancelButton;
    private Node infoNode;
    private Stage stage;
    
    /**
     * The constructor's list is passed to both ChannelSelector and DataFilesReader.
     */
    private final List<ChannelInfoRecord> allChannels;
    /**
     * Created once in initialise and reused for every run; generate overwrites its name, group,
     * unit and magnitude each time, and openNewRecording later reads its
     * recordingProperties.recDir.
     */
    private ExpressionChannel expressionChannel;
    protected DataFilesReader dataFilesReader;
    /**
     * True from the moment generate starts its threads until postGenerate runs;
     * generateButtonState folds it in, so editing a text field during a run cannot re-enable
     * Generate.
     */
    private boolean generating;
    
    public ExpressionChannelDialog(List<ChannelInfoRecord> channels)
    {
        allChannels = channels;
        buildUI();
        initialise();
        addListeners();
    }

    private void buildUI() 
    {
        // Inner widths are derived from this width: for example, 500 - 20 = 480 for the selector,
        // editor and button bar, which leaves room for the 10-pixel padding on each side of vbox.
        int prefW = 500;
        int prefH = 905;

        anchorPane = new AnchorPane();
        anchorPane.setPrefWidth(prefW);
        anchorPane.setPrefHeight(prefH);

        vbox = new VBox();
        vbox.setPadding(new Insets(10, 10, 10, 10));
        vbox.setPrefWidth(prefW);
        vbox.setPrefHeight(prefH);

        MenuBar menuBar = new MenuBar();
        Menu helpMenu = new Menu("Help");
        expEditorHelpMenuItem = new MenuItem("Expression Editor Help");
        helpMenu.getItems().add(expEditorHelpMenuItem);
        menuBar.getMenus().add(helpMenu);

        // These locals name the positional boolean arguments of the ChannelSelector constructor.
        boolean includeKeys = true;
        boolean includeUnit = true;
        int containerW = prefW - 20;
        int containerH = 200;
        channelSelector = new ChannelSelector(allChannels,includeKeys,includeUnit,containerW,containerH);
        TitledPane channelsTitledPane = new TitledPane("Input Channels", channelSelector.getGridPaneContainer());
        channelsTitledPane.setCollapsible(false);
        channelsTitledPane.setExpanded(true);
        channelsTitledPane.setAnimated(false);
        channelsTitledPane.setPadding(new Insets(5, 0, 5, 0));

        // The editor starts with the exp= prefix, which the info text says every expression must
        // begin with.
        String initialExpression = "exp=";
        boolean includeValidator = true;
        boolean includeHelp = false;
        ExpEvaluatorType expEvaluatorType = ExpEvaluatorType.JANINO;
        int controlW = prefW - 20;
        expressionEditor = new ExpressionEditor(initialExpression,includeValidator,includeHelp,expEvaluatorType,controlW);
        
        loadFromFileButton = new Button("Load From File");
        saveToFileButton = new Button("Save To File");
        HBox expSaverHBox = new HBox();
        expSaverHBox.setSpacing(5);
        expSaverHBox.getChildren().addAll(loadFromFileButton, saveToFileButton);
        loadSaveTitledPane = new TitledPane("Expression Saver",expSaverHBox);
        loadSaveTitledPane.setCollapsible(false);
        loadSaveTitledPane.setExpanded(true);
        loadSaveTitledPane.setAnimated(false);
        loadSaveTitledPane.setPadding(new Insets(0, 0, 5, 0));

        channelNameTF = new TextField();
        channelNameTF.setPrefWidth(100);
        channelGroupTF = new TextField();
        channelGroupTF.setPrefWidth(100);
        baseUnitTF = new TextField();
        baseUnitTF.setPrefWidth(100);
        unitMagnitudeCB = new ChoiceBox<>();
        unitMagnitudeCB.setPrefWidth(100);
        // Choices run from largest to smallest, and Unit is the default; generate passes the
        // chosen string unchanged to ExpressionChannel.setUnitMagnitude.
        unitMagnitudeCB.getItems().addAll("Mega","Kilo","Unit","Milli","Micro","Nano");
        unitMagnitudeCB.setValue("Unit");
        
        // GridPane.add takes column then row, so name and group share row 0, and base unit and
        // magnitude share row 1, each label sitting left of its field.
        GridPane chPropertiesGridPane = new GridPane();
        chPropertiesGridPane.setHgap(10);
        chPropertiesGridPane.setVgap(5);
        chPropertiesGridPane.add(new Label("Channel Name"), 0, 0);
        chPropertiesGridPane.add(channelNameTF, 1, 0);
        chPropertiesGridPane.add(new Label("Channel Group"), 2, 0);
        chPropertiesGridPane.add(channelGroupTF, 3, 0);
        chPropertiesGridPane.add(new Label("Base Unit"), 0, 1);
        chPropertiesGridPane.add(baseUnitTF, 1, 1);
        chPropertiesGridPane.add(new Label("Unit Magnitude"), 2, 1);
        chPropertiesGridPane.add(unitMagnitudeCB, 3, 1);
        
        expChPropertiesTitledPane = new TitledPane("Output Channel Details", chPropertiesGridPane);
        expChPropertiesTitledPane.setCollapsible(false);
        expChPropertiesTitledPane.setExpanded(true);
        expChPropertiesTitledPane.setAnimated(false);
        expChPropertiesTitledPane.setPadding(new Insets(0, 0, 5, 0));
        
        progressBar = new ProgressBar();
        progressBar.setProgress(0);
        progressBar.setPrefWidth(140);
        // Selected by default; openNewRecording checks it to decide whether a successful run opens
        // the new recording.
        openOnCompletionCB = new CheckBox("Open On Completion");
        openOnCompletionCB.setSelected(true);
        VBox completionVBox = new VBox();
        completionVBox.setSpacing(5);
        completionVBox.getChildren().add(progressBar);
        
        // Must run before the button bar is built, because it assigns infoNode, which is added to
        // that bar below.
        buildInfoBubble();

        generateButton = new Button("Generate");
        cancelButton = new Button("Cancel");
        ButtonBar buttonBar = new ButtonBar();
        buttonBar.setPrefWidth(prefW - 20);
        buttonBar.setPadding(new Insets(5, 10, 0, 0));
        buttonBar.getButtons().addAll(generateButton, cancelButton, infoNode);

        vbox.getChildren().add(menuBar);
        vbox.getChildren().add(channelsTitledPane);
        vbox.getChildren().add(expChPropertiesTitledPane);
        vbox.getChildren().add(expressionEditor.getVBox());
        vbox.getChildren().add(loadSaveTitledPane);
        vbox.getChildren().add(completionVBox);
        vbox.getChildren().add(buttonBar);

        anchorPane.getChildren().add(vbox);

        Scene scene = new Scene(anchorPane);
        stage = new Stage();
        stage.setTitle("Generate Expression Channel");
        // The icon is loaded as a resource relative to the AboutDialog instance's class;
        // requireNonNull turns a missing resource into an immediate NullPointerException instead
        // of passing null to Image.
        stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.getInstance().getClass().getResourceAsStream("icons/QPS_16x16.png"))));
        stage.setScene(scene);
        // The main window owns this stage, and show() positions the dialog beside that owner.
        stage.initOwner(Globals.primaryStage);
        stage.setResizable(false);
        // Closing the window goes through the same path as the Cancel button, so both hide the
        // stage and close the dialog's data files reader, which nothing reads; it can be shown again.
        stage.setOnCloseRequest(event -> {
            cancel();
        });
    }

    private void initialise() 
    {
        // The channel is given the dialog, selector and progress bar, then registered with the
        // selector so that selection changes are reported to it.
        expressionChannel = new ExpressionChannel(this,channelSelector,progressBar);
        channelSelector.addChannelSelectionChangeListener(expressionChannel);
        // This reader is closed by both cancel and hide.
        dataFilesReader = new DataFilesReader(allChannels);
        // Called once here so that Generate starts disabled, since all three text fields begin
        // empty.
        generateButtonState();
    }

    private void addListeners() 
    {
        expEditorHelpMenuItem.setOnAction(event -> {
            showExpEditorHelp();
        });

        loadFromFileButton.setOnAction(event -> {
            loadExpFromFile();
        });

        saveToFileButton.setOnAction(event -> {
            saveExpToFile();
        });

        // Each required text field re-evaluates Generate's state on every edit; the magnitude
        // choice box needs no listener because it starts with a value and offers no empty item.
        channelNameTF.textProperty().addListener((observable, oldValue, newValue) -> {
            generateButtonState();
        });
        channelGroupTF.textProperty().addListener((observable, oldValue, newValue) -> {
            generateButtonState();
        });
        baseUnitTF.textProperty().addListener((observable, oldValue, newValue) -> {
            generateButtonState();
        });

        generateButton.setOnAction(event -> {
            generate();
        });
        
        cancelButton.setOnAction(event -> {
            cancel();
        });
    }

    private void showExpEditorHelp() 
    {
        ExpressionEditorHelpDialog expressionEditorHelpDialog = expressionEditor.getHelpDialog();
        expressionEditorHelpDialog.show(expressionEditor.getVBox());
    }

    private void loadExpFromFile() 
    {
        // A new saver is built on each click with this stage, the selector and the editor, so it
        // works on their current contents.
        ExpChSelectorSaver expChSelectorSaver = new ExpChSelectorSaver(stage,channelSelector,expressionEditor);
        expChSelectorSaver.loadExpFromFile();
    }

    private void saveExpToFile() 
    {
        ExpChSelectorSaver expChSelectorSaver = new ExpChSelectorSaver(stage,channelSelector,expressionEditor);
        expChSelectorSaver.saveExpToFile();
    }

    private void buildInfoBubble() 
    {
        String text;

        text = "This dialog generates a new synthetic channel from an expression.\n\n";

        text = text + "Input Channels\n\n";
        text = text + "Select the channels to use as inputs to your new channel. By default they are assigned keys of the form " +
                "\"ch0\", \"ch1\", etc to facilitate using the channels in your expression. If you prefer to use your own variable names then " +
                "double-click the key to change it. The available channels are displayed as \"(channel,group,unit)\".\n\n";

        text = text + "Output Channel Details\n\n";
        text = text + "Specify the new channel's name, group, base unit and unit magnitude in this section. For example, for a " +
                "channel named \"MyPower\" and group \"Power\", the base unit would be \"W\" for Watts. The unit magnitude will " +
                "depend on the magnitude of the input channels! You must consider the input channel magnitude and your " +
                "expression to select the correct option.\n\n";

        text = text + "Expression\n\n";
        text = text + "Enter your expression in this section. It must start with \"exp=\", such as \"exp=2.0*ch0\" to " +
                "multiple ch0 by 2, and can also consist of sub-expressions that make up your final expression such as " +
                "\"a=2.0*ch0;exp=a+ch1\", with sub-expressions either on their own line or separated by a semi-colon (;). " +
                "See the help menu for more examples.\n\n";

        text = text + "Channel Validation\n\n";
        text = text + "Before executing your expression it is advisable to click the \"Validate\" button to test the expression's " +
                "validity.\n\n";
        
        text = text + "Expression Saver\n\n";
        text = text + "Expressions can quickly become complicated and it is convenient to load/save them. They are assigned a " +
                ".qexp file extension.\n\n";

        text = text + "Generate\n\n";
        text = text + "To generate the new channel click the \"Generate\" button. On completion the analysis will be reloaded to " +
                "show the new data. This will switch you into archive mode.\n\n";

        text = text + "Tip\n\n";
        text = text + "If you made a mistake generating the new expression channel, it can be deleted using the " +
                "\"Delete Channels\" dialog located under Tools | Edit Recording.\n\n";

        InfoCircle infoCircle = new InfoCircle(text,8,300,340,"Generate Expression Channel Info",
                PopOver.ArrowLocation.BOTTOM_LEFT);
        // The created node sits in the button bar next to Generate and Cancel.
        infoNode = infoCircle.createNode();
    }

    /**
     * Generate is enabled only when no generation is running and name, group and base unit each
     * hold non-whitespace text; a field of just spaces counts as empty.
     */
    private void generateButtonState() 
    {
        boolean disabled = false;
        
        if(channelNameTF.getText().trim().isEmpty()) disabled = true;
        if(channelGroupTF.getText().trim().isEmpty()) disabled = true;
        if(baseUnitTF.getText().trim().isEmpty()) disabled = true;
        if(generating) disabled = true;

        generateButton.setDisable(disabled);
    }

    private void generate() 
    {
        // Values are trimmed the same way generateButtonState checks them; for example, "  MyPower
        // " is stored as "MyPower".
        expressionChannel.setChannelName(channelNameTF.getText().trim());
        expressionChannel.setChannelGroup(channelGroupTF.getText().trim());
        expressionChannel.setBaseUnit(baseUnitTF.getText().trim());
        expressionChannel.setUnitMagnitude(unitMagnitudeCB.getValue());

        // Set before any thread starts, so a field edit made mid-run leaves Generate disabled.
        generating = true;
        generateButton.setDisable(true);
        
        // The progress task runs on its own thread alongside the generator; postGenerate resets
        // the bar to 0 when the run ends.
        ProgressBarTask progressTask = new SingleRecProgressBarTask(progressBar);
        new Thread(progressTask).start();
        
        // Generation runs off the FX thread so the window stays responsive while it works.
        new Thread(new RunExpChannelGenerator(this,expressionChannel)).start();
    }

    /**
     * Updates controls and may show an Alert, so it must run on the FX thread. It clears the busy
     * state and resets the progress bar whether or not the run succeeded, then either opens the
     * result or reports the failure.
     */
    public void postGenerate(boolean generateOK) {

        generating = false;
        generateButton.setDisable(false);
        progressBar.setProgress(0);

        if(generateOK)
        {
            openNewRecording();
        }
        else
        {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(stage);
            alert.setTitle("Expression Channel Generate Error");
            alert.setHeaderText("Error Generating Expression Channel");
            String message = "An error occurred generating the new expression channel";
            alert.setContentText(message);

            // showAndWait blocks until the error is dismissed, and the dialog stays open so the
            // user can adjust the expression and try again.
            alert.showAndWait();
        }
    }

    private void openNewRecording() {
        // With Open On Completion unchecked, a successful run leaves the dialog open and opens
        // nothing.
        if(!openOnCompletionCB.isSelected()) return;

        // The recording file is looked up in the directory stored on the expression channel; if it
        // is absent, an error is shown and the dialog stays open.
        File qpsFile = QPSFile.qpsFile(expressionChannel.recordingProperties.recDir);
        if(!qpsFile.exists()) {
            Alert exceptionAlert = new Alert(Alert.AlertType.ERROR);
            exceptionAlert.initOwner(stage);
            exceptionAlert.setTitle("Expression Channel Generate Error");
            exceptionAlert.setHeaderText("Error Opening Imported Recording");
            exceptionAlert.setContentText("An error occurred opening the newly generated recording.");
            exceptionAlert.showAndWait();
            return;
        }
        // The dialog is hidden, which also closes its reader, before the recording is opened from
        // the file's parent directory.
        hide();
        String recDir = qpsFile.getParent();
        Archive.openRecording(recDir, null);
    }

    private void cancel() {
        stage.hide();
        dataFilesReader.close();
    }

    /**
     * Performs the same two steps as cancel; openNewRecording calls it before opening the new
     * recording.
     */
    public void hide(){
        stage.hide();
        dataFilesReader.close();
    }

    public void show() {
        stage.show();
        // Positioned after the stage is shown, beside the main window that owns it.
        JavaFXUtilities.positionAlongsideOwner(stage, Globals.primaryStage);
    }
}
