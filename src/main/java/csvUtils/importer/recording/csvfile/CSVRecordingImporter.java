/*
 * Presents a dialog that turns a CSV file into a QPS recording: the user picks a CSV file,
 * previews its first rows in a spreadsheet grid, chooses which channels to keep, and picks a
 * parent directory and recording name. Choosing a file makes the shared CSVReader read the file,
 * fills the channel CheckComboBox and the preview, and builds a CSVConfig that feeds the
 * sample-rate pop-over and later the conversion. Changing the checked channels rebuilds the
 * preview from the rows already read, and text-field and check changes decide whether Import and
 * the sample-rate button are enabled. Import runs checks(), copies the target directory and name
 * into the CSVConfig, then starts a progress-bar task and a RunCSVImporter thread; importComplete
 * is the completion callback. The constructors build the UI before initialise and addListeners,
 * since both use the controls that buildUI creates.
 */
package csvUtils.importer.recording.csvfile;

import appBase.AboutDialog;

import application.Globals;

import archive.Archive;
import archive.dsconverter.ProgressBarTask;
import archive.dsconverter.SingleRecProgressBarTask;

import com.elsano.qc.utils.Utilities;

import csvUtils.importer.CSVDataRow;
import csvUtils.importer.CSVDataRows;
import csvUtils.importer.CSVHeader;
import csvUtils.importer.CSVReader;
import csvUtils.importer.spreadsheet.CSVSpreadSheet;
import csvUtils.importer.spreadsheet.CSVSpreadSheetDataRow;
import csvUtils.importer.spreadsheet.CSVSpreadSheetHeader;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.PopOver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ConfigManager;

import utils.javafx.InfoCircle;

/**
 * An importer class for importing a CSV file and converting to a QPS recording.
 */
public class CSVRecordingImporter {

    private final Logger LOGGER = LoggerFactory.getLogger(CSVRecordingImporter.class);

    //================================================================================================================
    protected Stage ccsStage = null;

    protected AnchorPane anchorPane;
    protected VBox vbox;

    protected CSVSpreadSheet spreadsheetView;
    /**
     * Passed to the CSVReader constructor as its row count; the preview draws from the rows the
     * reader holds.
     */
    protected int numberTopDataRowsToRead;
    /**
     * Upper bound on preview rows; a file with fewer data rows shows all of them.
     */
    protected int numberTopDataRowsToShow;

    protected GridPane gridPane;

    protected TextField tfCSVFile;
    protected Button btnCSVFile;

    protected CheckComboBox<String> cbChannels;
    protected Button btnSelectAll;
    protected Button btnDeSelectAll;
    protected Button btnSampleRateGroups;

    protected Label recParentDirLabel;
    protected TextField tfRecParentDir;
    protected Button btnRecParentDir;
    protected TextField tfRecFile;
    protected CheckBox openOnCompletionCheckBox;

    protected HBox hBoxProgressBar;
    protected Label progressBarLabel;
    protected ProgressBar progressBar;

    protected Button btnImport;
    protected Button btnCancel;

    protected Node infoNode;

    //----------------------------------------------------------------------------------------------------------------
    protected Stage stage = null;

    /**
     * Last directory used by either chooser; it takes precedence over the user-config directories
     * when choosing each chooser's starting directory.
     */
    protected String previousDir = null;

    /**
     * Set only by the CSV file chooser, together with the read-only text field, so the two stay in
     * step.
     */
    protected File csvFile = null;
    /**
     * Set only by the directory chooser; the Import button needs the matching text field
     * non-blank, so checks() can rely on this being non-null.
     */
    protected File qpsParentDir = null;
    /**
     * Filled by checks() with any .qps extension removed, because the same name is used for both
     * the recording directory and the .qps file inside it.
     */
    protected String qpsFilename = null;

    protected CSVReader csvReader;
    /**
     * Turned off while a file is loading, because readFirst100LDataRows calls checkAll, which
     * fires the checked-items listener once for each change before the header and data are ready.
     */
    protected boolean cbChannelsListenerEnabled = true;

    /**
     * Sample-rate state filled by extractRecordingProperties; -1 means no value, and group 1's
     * step stays -1 for a single-rate file.
     */
    protected boolean isMultiRate = false;
    protected Set<String> deviceGroup0Channels = new HashSet<>();
    protected Set<String> deviceGroup1Channels = new HashSet<>();
    protected long deviceGroup0_dt_nS = -1L;
    protected long deviceGroup1_dt_nS = -1L;

    /**
     * Null until a CSV file has loaded and its config has built; it then carries the file, the
     * selected channels and, once known, the destination.
     */
    protected CSVConfig csvConfig;

    /**
     * ctor
     */
    public CSVRecordingImporter() {
        ccsStage = null;
        numberTopDataRowsToRead = 100;
        numberTopDataRowsToShow = 10;
        // One reader is shared by the file chooser, the channel listener and property extraction,
        // and each new file is read through it.
        csvReader = new CSVReader(numberTopDataRowsToRead);
        buildUI();
        initialise();
        addListeners();
    }

    /**
     * ctor
     */
    public CSVRecordingImporter(Stage ccsStage) {
        this.ccsStage = ccsStage;
        numberTopDataRowsToRead = 100;
        numberTopDataRowsToShow = 10;
        csvReader = new CSVReader(numberTopDataRowsToRead);
        buildUI();
        initialise();
        addListeners();
    }

    /**
     * Build the UI.
     */
    private void buildUI() {
        // Shared preferred size for the anchor pane, VBox and grid; the stage is not resizable,
        // and show() later fixes its height.
        double prefW = 970.0;
        double prefH = 520.0;

        //--------------------------------------------------------------------------------------------------------------
        anchorPane = new AnchorPane();
        anchorPane.setPrefWidth(prefW);
        anchorPane.setPrefHeight(prefH);

        //--------------------------------------------------------------------------------------------------------------
        vbox = new VBox();
        vbox.setPadding(new Insets(10, 0, 0, 10));
        vbox.setPrefWidth(prefW);
        vbox.setPrefHeight(prefH);

        //--------------------------------------------------------------------------------------------------------------
        spreadsheetView = new CSVSpreadSheet(5, 5, 980, 240, true);
        spreadsheetView.setPrefWidth(prefW);
        spreadsheetView.setPrefHeight(240);
        spreadsheetView.setShowGridLines(false);

        //--------------------------------------------------------------------------------------------------------------
        ScrollPane spreadsheetScrollPane = new ScrollPane();
        spreadsheetScrollPane.setPadding(new Insets(10, 10, 0, 0));
        spreadsheetScrollPane.setContent(spreadsheetView.getGridPane());

        //--------------------------------------------------------------------------------------------------------------
        cbChannels = new CheckComboBox<>();
        cbChannels.setPrefWidth(200);

        // Used as both preferred and minimum width so the two selection buttons keep the same
        // width.
        int buttonW = 90;

        btnSelectAll = new Button("Select All");
        btnSelectAll.setPrefWidth(buttonW);
        btnSelectAll.setMinWidth(buttonW);

        btnDeSelectAll = new Button("De-select All");
        btnDeSelectAll.setPrefWidth(buttonW);
        btnDeSelectAll.setMinWidth(buttonW);

        HBox channelsHBox = new HBox();
        channelsHBox.setAlignment(Pos.CENTER_LEFT);
        channelsHBox.setSpacing(5);
        channelsHBox.getChildren().addAll(cbChannels, btnSelectAll, btnDeSelectAll);

        //--------------------------------------------------------------------------------------------------------------
        tfCSVFile = new TextField();
        tfCSVFile.setPrefWidth(400);

        btnCSVFile = new Button("...");

        btnSampleRateGroups = new Button("Sample Rate Groups...");

        //--------------------------------------------------------------------------------------------------------------
        tfRecParentDir = new TextField();
        tfRecParentDir.setPrefWidth(400);

        btnRecParentDir = new Button("...");

        tfRecFile = new TextField();
        tfRecFile.setPrefWidth(300);

        openOnCompletionCheckBox = new CheckBox("Open On Completion");
        openOnCompletionCheckBox.setPadding(new Insets(5, 0, 0, 0));
        openOnCompletionCheckBox.setSelected(true);

        //--------------------------------------------------------------------------------------------------------------
        hBoxProgressBar = new HBox();
        hBoxProgressBar.setPadding(new Insets(20, 0, 0, 0));
        hBoxProgressBar.setAlignment(Pos.CENTER_LEFT);

        progressBar = new ProgressBar();
        progressBarLabel = new Label("");
        progressBarLabel.setPadding(new Insets(0, 0, 0, 10));

        //--------------------------------------------------------------------------------------------------------------
        btnImport = new Button("Import");
        btnCancel = new Button("Cancel");

        // Must run before the button bar is filled, because it assigns infoNode, which the button
        // bar adds next to Import and Cancel.
        buildInfoBubble();

        //--------------------------------------------------------------------------------------------------------------
        gridPane = new GridPane();
        gridPane.setPrefWidth(prefW);
        gridPane.setPadding(new Insets(10, 0, 0, 0));
        gridPane.setHgap(10);
        gridPane.setVgap(10);

        // Column 0 holds labels, column 1 inputs and column 2 the chooser buttons; row 3 also
        // places the filename label and field in columns 3 and 4.
        Label csvLabel = new Label("CSV File");
        csvLabel.setPrefWidth(180);
        gridPane.add(csvLabel, 0, 0);
        gridPane.add(tfCSVFile, 1, 0);
        gridPane.add(btnCSVFile, 2, 0);

        Label channelsLabel = new Label("Channels");
        channelsLabel.setPrefWidth(180);
        gridPane.add(channelsLabel, 0, 1);
        gridPane.add(channelsHBox, 1, 1);

        Label sampleRateGroupsLabel = new Label("Channel Sample Rates");
        sampleRateGroupsLabel.setPrefWidth(180);
        gridPane.add(sampleRateGroupsLabel, 0, 2);
        gridPane.add(btnSampleRateGroups, 1, 2);

        recParentDirLabel = new Label("Recording Parent Directory");
        recParentDirLabel.setPrefWidth(190);
        gridPane.add(recParentDirLabel, 0, 3);
        gridPane.add(tfRecParentDir, 1, 3);
        gridPane.add(btnRecParentDir, 2, 3);

        Label recFileNameLabel = new Label("Recording Filename");
        recFileNameLabel.setPrefWidth(160);
        gridPane.add(recFileNameLabel, 3, 3);
        gridPane.add(tfRecFile, 4, 3);

        gridPane.add(openOnCompletionCheckBox, 0, 4);

        //--------------------------------------------------------------------------------------------------------------
        hBoxProgressBar.getChildren().addAll(progressBar, progressBarLabel);

        //--------------------------------------------------------------------------------------------------------------
        ButtonBar buttonBar = new ButtonBar();
        buttonBar.setPrefWidth(980);
        buttonBar.setPadding(new Insets(10, 10, 0, 0));
        buttonBar.getButtons().addAll(btnImport, btnCancel, infoNode);

        //--------------------------------------------------------------------------------------------------------------
        vbox.getChildren().add(spreadsheetScrollPane);
        vbox.getChildren().add(gridPane);
        vbox.getChildren().add(hBoxProgressBar);
        vbox.getChildren().add(buttonBar);

        //--------------------------------------------------------------------------------------------------------------
        anchorPane.getChildren().add(vbox);

        //--------------------------------------------------------------------------------------------------------------
        Scene scene = new Scene(anchorPane);
        // The stage is owned by the application's primary stage, so it stays above that window and
        // closes with it.
        stage = new Stage();
        stage.setTitle("CSV Importer");
        // requireNonNull makes construction fail with a NullPointerException if the icon resource
        // cannot be found.
        stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.getInstance().getClass().getResourceAsStream("icons/QPS_16x16.png"))));
        stage.setScene(scene);
        stage.initOwner(Globals.primaryStage);
        stage.setResizable(false);
        // Closing with the window's close control goes through hide(), the same path used
        // elsewhere to dismiss the dialog.
        stage.setOnCloseRequest(event -> hide());
    }

    /**
     * builds the info bubble content as a String. Allows the info bubble code to be separated out from the main UI code.
     */
    private void buildInfoBubble() {
        // The help text is built in pieces: the header format, an example file with two data rows,
        // the accepted time units, then how to use each control.
        String text = "This dialog converts a CSV file to a QPS recording. " +
                "The CSV file must contain a header of the form:\n\n";

        text += "Time nS, ChannelName GroupName Units, ...\n\n";

        text += "For example:\n\n";
        text += "Time nS,A current mA,A voltage mV,B current mA,B voltage mV,C current mA, ..., Annotation Type,Annotation Text\n";
        text += "0,62,-98,37,56,53,121,23,-6,2,6,2,1,57,55,54,7,,\n";
        text += "125000,37,48,2,44,-59,-69,10,1,0,4,5,1,57,55,54,7,,\n";
        text += "...\n\n";

        text += "The supported time units are nS, uS, mS and S.\n\n";

        text += "If you are unsure about the required format then first export a QPS recording to CSV format and copy the required format.\n\n";

        text += "Select a CSV [.csv] file using the \"CSV File\" text-field and selection button. " +
                "Select the parent directory using the \"Recording Parent Directory\" text-field and selection button. " +
                "Enter a name for the newly generated recording using the \"Recording Filename\" text-field.\n\n";

        text += "The \"Channels\" choice box allows you to filter the channels imported. By default, all channels specified in the CSV header are included.\n\n";

        text += "The \"Sample Rate Groups...\" button/pop-over provides details of each channel's sample rate, and serves as a way of confirming that channel sample rates have been correctly determined from the CSV file.\n\n";

        text += "To open the newly generated recording on completion, then ensure the \"Open On Completion\" checkbox is ticked.";

        // The finished text goes to an InfoCircle, whose node is kept in infoNode for the button
        // bar.
        InfoCircle infoCircle = new InfoCircle(text, 8, 300, 340, "Import A Single CSV File Info", PopOver.ArrowLocation.BOTTOM_LEFT);
        infoNode = infoCircle.createNode();
    }

    /**
     * Sets initial UI states.
     */
    private void initialise() {
        // Read-only so these paths change only through the choosers, which also set csvFile and
        // qpsParentDir.
        tfCSVFile.setEditable(false);
        tfRecParentDir.setEditable(false);

        // Both action buttons start disabled; the state methods enable them once a file is loaded
        // and channels are checked.
        btnSampleRateGroups.setDisable(true);

        btnImport.setDisable(true);

        progressBar.setProgress(0.0);
        progressBarLabel.setText("");
    }

    //----------------------------------------------------------------------------------------------------------------

    /**
     * Add listeners to listen for changes to text-fields to update the "Import" button depending on field states.
     */
    private void addListeners() {
        // Fires on every change to the checked set, including the Select All and De-select All
        // buttons and the checkAll done while a file loads.
        cbChannels.getCheckModel().getCheckedItems().addListener(new ListChangeListener<String>() {
            @Override
            public void onChanged(Change<? extends String> changed) {
                // Skipped while csvFileChooser is loading a file, so the preview is not rebuilt
                // from partly read data.
                if (!cbChannelsListenerEnabled) {
                    return;
                }

                ObservableList<String> checkedItems = cbChannels.getCheckModel().getCheckedItems();
                CSVHeader csvHeader = csvReader.getHeader();
                List<String> headerData = new ArrayList<>();
                // The first preview column is always time, headed by the file's time units,
                // followed by the checked channels in their checked order.
                headerData.add(csvHeader.getTimeUnits());
                headerData.addAll(checkedItems);
                CSVSpreadSheetHeader header = new CSVSpreadSheetHeader(headerData);

                List<CSVSpreadSheetDataRow> dataRows = new ArrayList<>();
                // Preview rows are re-read from the reader so their columns follow the checked
                // channels' header, up to numberTopDataRowsToShow (10) of the rows there are.
                for (int row = 0; row < numberTopDataRowsToShow && row < csvReader.getDataRows().size(); row++) {
                    List<Double> allValues = csvReader.getDataRows().get(row).getValues();
                    List<Double> cellData = new ArrayList<>();
                    cellData.add(allValues.get(0));
                    for (String channel : checkedItems) {
                        // The row's value index is the channel's position among the combo items
                        // plus one, since value 0 is time; e.g. items [A, B, C] with only C
                        // checked read allValues.get(3).
                        int index = cbChannels.getItems().indexOf(channel) + 1;
                        // A channel whose index falls past the end of a shorter row is left out of
                        // that preview row, and the row keeps its remaining cells.
                        if (index > 0 && index < allValues.size()) {
                            cellData.add(allValues.get(index));
                        }
                    }
                    CSVSpreadSheetDataRow dataRow = new CSVSpreadSheetDataRow(cellData);
                    dataRows.add(dataRow);
                }

                spreadsheetView.setShowGridLines(true);
                spreadsheetView.setHeaderAndDataRows(header, dataRows);
                spreadsheetView.addAdditionalDataRow();

                // Both button states are recomputed because an empty checked set disables Import
                // and the sample-rate button.
                importButtonState();
                channelSampleRatesButtonState();
            }
        });

        btnSelectAll.setOnAction(event -> channelsSelectAll());
        btnDeSelectAll.setOnAction(event -> channelsDeSelectAll());

        btnSampleRateGroups.setOnAction(event -> sampleRateGroups());

        // Each field change re-evaluates Import; only the filename field can be typed into, the
        // others change through the choosers.
        tfCSVFile.textProperty().addListener((observable, oldValue, newValue) -> importButtonState());
        tfRecParentDir.textProperty().addListener((observable, oldValue, newValue) -> importButtonState());
        tfRecFile.textProperty().addListener((observable, oldValue, newValue) -> importButtonState());

        btnCSVFile.setOnAction(event -> csvFileChooser());
        btnRecParentDir.setOnAction(event -> recordingParentDirChooser());

        btnImport.setOnAction(event -> csvImport());
        btnCancel.setOnAction(event -> cancel());
    }

    //----------------------------------------------------------------------------------------------------------------

    /**
     * Shows the CSV file chooser.
     */
    private void csvFileChooser() {
        FileChooser fileChooser = new FileChooser();
        // Starting directory falls back from previousDir to the user's previous directory and then
        // to the configured file directory.
        String fileDirectory = previousDir;
        if (fileDirectory == null) {
            fileDirectory = ConfigManager.getInstance().getUserConfigManager().getPreviousUserDirectory();
            if (fileDirectory == null) {
                fileDirectory = ConfigManager.getInstance().getUserConfigManager().getFileDirectory();
            }
        }

        File initialDir = new File(fileDirectory);
        // A remembered directory that no longer exists is replaced by null, leaving the chooser's
        // default starting directory.
        if (!initialDir.exists()) {
            initialDir = null;
        }

        fileChooser.setInitialDirectory(initialDir);

        FileChooser.ExtensionFilter csvExtFilter = new FileChooser.ExtensionFilter("CSV Files (.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(csvExtFilter);
        fileChooser.setTitle("CSV File Selection");
        File selectedFile = fileChooser.showOpenDialog(stage);
        if (selectedFile == null) {
            return;
        }

        csvFile = selectedFile;
        tfCSVFile.setText(selectedFile.getAbsolutePath());
        // Remembers the CSV file's folder so the next chooser of either kind opens there.
        previousDir = selectedFile.getParent();

        // Switched off before reading because the read checks every channel, which would otherwise
        // trigger one preview rebuild per channel.
        cbChannelsListenerEnabled = false;

        boolean ok = readFirst100LDataRows();
        if (!ok) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(stage);
            alert.setTitle("CSV Import Error");
            alert.setHeaderText("CSV reader error");
            String message = "An error occurred reading the .csv file";
            alert.setContentText(message);
            alert.showAndWait();
            return;
        }

        CSVHeader csvHeader = csvReader.getHeader();
        // Checked after the read, so the channel list and preview have already been refreshed with
        // this file when the header alert appears.
        if (!csvHeader.isValid()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(stage);
            alert.setTitle("CSV Import Error");
            alert.setHeaderText("CSV header error");
            String message = "The header must contain [Channel Group Units] for each channel";
            alert.setContentText(message);
            alert.showAndWait();
            return;
        }

        // At this point every allowed channel is checked, because the read just called checkAll.
        List<String> selectedChannels = selectedChannels();
        // The destination directory and name may still be null here; the directory chooser and
        // csvImport fill them in later.
        csvConfig = new CSVConfig(csvFile, selectedChannels, qpsParentDir, qpsFilename);
        boolean buildOK = csvConfig.build();
        if (!buildOK) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(stage);
            alert.setTitle("CSV Import Error");
            alert.setHeaderText("CSV reader error");
            // The config's own error message is shown to the user unchanged.
            String message = csvConfig.errorMsg;
            alert.setContentText(message);
            alert.showAndWait();
            return;
        }

        importButtonState();
        channelSampleRatesButtonState();

        // Re-enabled once the file, its header and its config have all been accepted.
        cbChannelsListenerEnabled = true;
    }

    /**
     * Shows the QPS recording parent directory chooser.
     */
    private void recordingParentDirChooser() {
        DirectoryChooser dirChooser = new DirectoryChooser();
        String fileDirectory = previousDir;
        if (fileDirectory == null) {
            fileDirectory = ConfigManager.getInstance().getUserConfigManager().getPreviousUserDirectory();
            if (fileDirectory == null) {
                fileDirectory = ConfigManager.getInstance().getUserConfigManager().getFileDirectory();
            }
        }

        File initialDir = new File(fileDirectory);
        // Unlike the CSV chooser, a remembered directory that no longer exists simply leaves the
        // starting directory unset.
        if (initialDir.exists()) {
            dirChooser.setInitialDirectory(new File(fileDirectory));
        }

        dirChooser.setTitle("QPS Recording Parent Directory");
        File selectedDir = dirChooser.showDialog(stage);
        if (selectedDir == null) {
            return;
        }

        qpsParentDir = selectedDir;
        tfRecParentDir.setText(selectedDir.getAbsolutePath());
        // Shared with the CSV chooser, so whichever chooser ran last decides where the next one
        // opens.
        previousDir = selectedDir.getAbsolutePath();

        // the config only exists once a CSV file has been loaded
        if (csvConfig != null) {
            csvConfig.qpsParentDir = qpsParentDir;
        }

        importButtonState();
    }

    /**
     * Select all the available channels.
     */
    private void channelsSelectAll() {
        cbChannels.getCheckModel().checkAll();
    }

    /**
     * De-select all the available channels.
     */
    private void channelsDeSelectAll() {
        cbChannels.getCheckModel().clearChecks();
    }

    //----------------------------------------------------------------------------------------------------------------

    /**
     * Displays the pop-over containing the sample rate groups.
     */
    private void sampleRateGroups() {
        // Uses the config built when the file was loaded; each button press creates and shows a
        // new pop-over.
        ChannelSampleRatesPopOver popOver = new ChannelSampleRatesPopOver(csvConfig);
        popOver.show(btnSampleRateGroups);
    }

    //----------------------------------------------------------------------------------------------------------------

    /**
     * Enable or Disable the "import" button depending on whether a valid CSV file is chosen, a recording parent
     * directory is specified and a recording file name is specified.
     */
    private void importButtonState() {
        // Any one of the four conditions disables Import; e.g. a file and directory chosen with a
        // blank filename leaves it disabled. Only emptiness is checked here; checks() validates
        // the name and target when Import is pressed.
        boolean disable = false;
        if (tfCSVFile.getText().trim().isEmpty()) {
            disable = true;
        }

        if (tfRecParentDir.getText().trim().isEmpty()) {
            disable = true;
        }

        if (tfRecFile.getText().trim().isEmpty()) {
            disable = true;
        }

        if (cbChannels.getCheckModel().getCheckedItems().isEmpty()) {
            disable = true;
        }

        btnImport.setDisable(disable);
    }

    /**
     * Enable or Disable the "Channel Sample Rates" button depending on whether a valid CSV has been loaded in
     * the "CSV File" text-field.
     */
    private void channelSampleRatesButtonState() {
        // Needs at least one channel in the list and at least one checked; both are empty before
        // any file has loaded.
        boolean disable = false;
        if (cbChannels.getItems().isEmpty()) {
            disable = true;
        }

        if (cbChannels.getCheckModel().getCheckedItems().isEmpty()) {
            disable = true;
        }

        btnSampleRateGroups.setDisable(disable);
    }

    //----------------------------------------------------------------------------------------------------------------

    /**
     * Launch a CSV importer thread and a task element to update the progress bar.
     */
    private void csvImport() {
        // Disabled at once so a second press cannot start another conversion while the checks'
        // modal alerts are open; a failed check turns it back on.
        btnImport.setDisable(true);

        boolean isValid = checks();
        if (!isValid) {
            btnImport.setDisable(false);
            return;
        }

        // qpsFilename was just set by checks() with the extension removed, so the config receives
        // the bare recording name.
        csvConfig.qpsParentDir = qpsParentDir;
        csvConfig.qpsFilename = qpsFilename;

        // The progress task and the conversion each run on their own thread, and neither is
        // joined, so this method returns immediately.
        ProgressBarTask progressTask = new SingleRecProgressBarTask(progressBar);
        Thread progressThread = new Thread(progressTask);
        progressThread.start();

        CSVToRecording csvToRecording = new CSVToRecording(this, csvConfig);
        Thread csvThread = new Thread(new RunCSVImporter(this, csvToRecording));
        csvThread.start();
    }

    /**
     * Called when the CSV file -> QPS import thread/task has completed.
     *
     * @param convertOK true if the CSV import/conversion completed OK, else false.
     * @param errorMsg  the error message.
     */
    protected void importComplete(boolean convertOK, String errorMsg) {
        // Clears the progress text and re-enables Import so another conversion can be started
        // after success or failure.
        progressBarLabel.setText("");

        btnImport.setDisable(false);

        if (convertOK) {
            // The stage given to the constructor is closed only when it exists and Open On
            // Completion is ticked.
            if ((ccsStage != null) && openOnCompletionCheckBox.isSelected()) {
                ccsStage.close();
            }
            // openNewRecording returns early when the checkbox is unticked, so on success the
            // dialog is hidden whether or not the recording opens.
            openNewRecording();
            stage.hide();
        } else {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(stage);
            alert.setTitle("CSV Import Error");
            alert.setHeaderText("Error converting the .csv file to a .qps recording");
            alert.setContentText(errorMsg);
            alert.showAndWait();
        }
    }

    /**
     * Opens a QPS recording.
     */
    private void openNewRecording() {
        if (!openOnCompletionCheckBox.isSelected()) {
            return;
        }

        // The recording lives in a directory named after the recording, e.g. parent /data and name
        // run1 give /data/run1/run1.qps.
        String qpsFile = qpsParentDir + File.separator + qpsFilename + File.separator + qpsFilename + ".qps";

        File f = new File(qpsFile);
        if (!f.exists()) {
            Alert exceptionAlert = new Alert(Alert.AlertType.ERROR);
            exceptionAlert.initOwner(stage);
            exceptionAlert.setTitle("CSV Import Error");
            exceptionAlert.setHeaderText("Error Opening Imported Recording");
            exceptionAlert.setContentText("An error occurred opening the newly imported recording.");
            exceptionAlert.showAndWait();
            return;
        }

        hide();

        String recDir = qpsParentDir + File.separator + qpsFilename;
        // Archive.openRecording receives the recording directory, not the path of the .qps file
        // that was just checked.
        Archive.openRecording(recDir, null);
    }

    /**
     * Cancel the import and hide the importer dialog.
     */
    private void cancel() {
        stage.hide();
    }

    /**
     * Carry out some checks on the recording filename and parent.
     *
     * @return true if ok, else false.
     */
    private boolean checks() {
        // Surrounding spaces are trimmed before the name is validated or used.
        String qpsFile = tfRecFile.getText().trim();

        if (qpsFile.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(stage);
            alert.setTitle("CSV Import Error");
            alert.setHeaderText("Recording file name");
            String message = "No recording filename and extension have been specified";
            alert.setContentText(message);
            alert.showAndWait();
            return false;
        }

        // An extension is optional, but if present it must equal "qps" exactly, since the
        // comparison uses equals and is case-sensitive.
        Optional<String> ext = Utilities.extension(qpsFile);
        boolean isExtPresent = false;
        if (ext.isPresent()) {
            isExtPresent = true;
            if (!ext.get().equals("qps")) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.initOwner(stage);
                alert.setTitle("CSV Import Error");
                alert.setHeaderText("File extension error");
                String message = "The recording extension must be .qps";
                alert.setContentText(message);
                alert.showAndWait();
                return false;
            }
        }

        // Both "run1.qps" and "run1" end up as qpsFilename "run1".
        if (isExtPresent) {
            qpsFilename = Utilities.filenameNoExtension(qpsFile);
        } else {
            qpsFilename = qpsFile;
        }

        // Stops the import from targeting the directory stored as the user's previous directory;
        // Path.equals compares the two paths without resolving links or relative parts.
        String prevDir = ConfigManager.getInstance().getUserConfigManager().getPreviousUserDirectory();
        if (prevDir != null) {
            String selectedDir = qpsParentDir.getAbsolutePath() + File.separator + qpsFilename;

            Path prevDirPath = Paths.get(prevDir);
            Path selectedDirPath = Paths.get(selectedDir);
            boolean samePaths = prevDirPath.equals(selectedDirPath);
            if (samePaths) {
                String title = "CSV Import Error";
                String header = "Attempting to overwrite current session";
                String message = "You have selected the same directory as the one previously opened";
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.initOwner(stage);
                alert.setTitle(title);
                alert.setHeaderText(header);
                alert.setContentText(message);
                alert.showAndWait();
                return false;
            }
        }

        String dir = qpsParentDir.getAbsolutePath() + File.separator + qpsFilename;
        File qpsDirFile = new File(dir);
        boolean dirAlreadyExists = qpsDirFile.exists();
        // If the target directory exists, NO aborts the import and YES deletes the whole directory
        // before conversion starts.
        if (dirAlreadyExists) {
            String title = "CSV Import Recording Directory";
            String header = "Overwrite existing directory?";
            String message = "A directory already exists with the same name. Overwrite?";
            Alert alert = new Alert(Alert.AlertType.WARNING, message, ButtonType.YES, ButtonType.NO);
            alert.initOwner(stage);
            alert.setTitle(title);
            alert.setHeaderText(header);

            Optional<ButtonType> response = alert.showAndWait();
            if (response.get() == ButtonType.NO) {
                return false;
            } else if (response.get() == ButtonType.YES) {
                File dirToDelete = new File(dir);
                Utilities.deleteDir(dirToDelete);
            }
        }

        return true;
    }

    //----------------------------------------------------------------------------------------------------------------

    /**
     * Read the first 100 data rows of the CSV file and populate the header and combo-box with the channels.
     * Also populates the spreadsheet preview with the first data rows.
     *
     * @return true if ok, else false.
     */
    private boolean readFirst100LDataRows() {
        // Reads the header and data rows into the shared reader; a false result leaves the combo
        // box and preview as they were.
        boolean ok = csvReader.readFile(csvFile.getAbsolutePath());
        if (!ok) {
            return false;
        }

        CSVHeader csvHeader = csvReader.getHeader();
        CSVDataRows csvDataRows = csvReader.getDataRows();

        List<String> allowedChannels = csvHeader.getAllowedChannels();
        // Cleared first so channels from a previously loaded file do not remain; every channel of
        // the new file is then checked.
        cbChannels.getItems().clear();
        cbChannels.getItems().addAll(allowedChannels);

        cbChannels.getCheckModel().checkAll();

        List<String> headerData = new ArrayList<>();
        headerData.add(csvHeader.getTimeUnits());
        // The preview header lists every allowed channel, matching the checkAll just done.
        headerData.addAll(allowedChannels);
        CSVSpreadSheetHeader header = new CSVSpreadSheetHeader(headerData);

        List<CSVSpreadSheetDataRow> dataRows = new ArrayList<>();
        // Shows the first 10 of up to 100 buffered rows, or as many as the file has.
        for (int row = 0; row < numberTopDataRowsToShow && row < csvDataRows.size(); row++) {
            // Each row's values are used unfiltered, so this first preview shows every column the
            // reader produced.
            List<Double> cellData = csvDataRows.get(row).getValues();
            CSVSpreadSheetDataRow dataRow = new CSVSpreadSheetDataRow(cellData);
            dataRows.add(dataRow);
        }

        spreadsheetView.setShowGridLines(true);
        spreadsheetView.setHeaderAndDataRows(header, dataRows);
        spreadsheetView.addAdditionalDataRow();

        return true;
    }

    /**
     * Extract various QPS recording properties from the CSV header and data-rows.
     *
     * @return true if ok, else false.
     */
    private boolean extractRecordingProperties() {
        // Both group sets are cleared so a repeated extraction does not add to the channels from
        // an earlier one.
        deviceGroup0Channels.clear();
        deviceGroup1Channels.clear();

        CSVHeader csvHeader = csvReader.getHeader();

        CSVDataRows dataRows = csvReader.getDataRows();

        // Needs at least two data rows; the gap between the first two row times becomes the
        // fastest time step.
        CSVDataRow dataRow0 = dataRows.get(0);
        CSVDataRow dataRow1 = dataRows.get(1);
        // Row times are converted to nanoseconds using the header's time units before they are
        // subtracted.
        double dataRow0_nS = csvHeader.timeIn_nS(dataRow0.getValues().getFirst());
        double dataRow1_nS = csvHeader.timeIn_nS(dataRow1.getValues().getFirst());

        // Runs before the three queries below read their results from the same data rows.
        dataRows.extractProperties(csvHeader);

        isMultiRate = dataRows.isMultiRate();
        int numberMissingValuesRows = dataRows.getNumberMissingValuesRows();
        int multiRateRowIndex = dataRows.getMultiRateRowIndex();

        // The sample-rate step sets isMultiRate again from the missing-values row count, and the
        // channel grouping uses that value.
        extractRecordingProperties_sample_rates(numberMissingValuesRows, dataRow0_nS, dataRow1_nS);

        extractRecordingProperties_device_group_channels(multiRateRowIndex);

        return true;
    }

    /**
     * Extract the sample rate(s) from the data rows.
     *
     * @param numberMissingValuesRows the number of rows with missing values.
     * @param dataRow0_nS             the time of the first data row in nS.
     * @param dataRow1_nS             the time of the second data row in nS.
     */
    private void extractRecordingProperties_sample_rates(int numberMissingValuesRows, double dataRow0_nS, double dataRow1_nS) {
        // E.g. first two row times of 0 and 125000 nS give a fastest step of 125000 nS.
        double fastestTimeStep_nS = dataRow1_nS - dataRow0_nS;

        if (numberMissingValuesRows == 0) {
            isMultiRate = false;
            // The cast drops any fractional nanoseconds from the step.
            deviceGroup0_dt_nS = (long) fastestTimeStep_nS;
            deviceGroup1_dt_nS = -1;
        } else {
            isMultiRate = true;
            deviceGroup0_dt_nS = (long) fastestTimeStep_nS;
            // The slower group's step is the fast step times the missing rows plus one, e.g. 3
            // missing-values rows give 125000 × 4 = 500000 nS.
            deviceGroup1_dt_nS = deviceGroup0_dt_nS * (numberMissingValuesRows + 1);
        }
    }

    /**
     * Extract the channels belonging to each device group from the data rows.
     *
     * @param multiRateRowIndex the data row index of the second (slower) group data row.
     */
    private void extractRecordingProperties_device_group_channels(int multiRateRowIndex) {
        CSVHeader csvHeader = csvReader.getHeader();
        String header = csvHeader.getLine(true);
        // A limit of -1 keeps trailing empty fields, so a header or row ending in blank columns
        // such as empty annotations still splits into matching column counts.
        String[] columnHeaders = header.split(",", -1);

        CSVDataRows dataRows = csvReader.getDataRows();

        // For a multi-rate file, channels with a value in the row at multiRateRowIndex go to group
        // 0, and every other channel column goes to group 1; e.g. header "Time nS,A current mA,B
        // voltage mV" with that row "250000,12," puts A in group 0 and B in group 1.
        if (isMultiRate) {
            CSVDataRow deviceGroup1_dataRow = dataRows.get(multiRateRowIndex);
            String line = deviceGroup1_dataRow.getLine();
            String[] lineValues = line.split(",", -1);

            // Starts at 1 so the time column is never assigned to a group.
            for (int i = 1; i < lineValues.length; i++) {
                String columnHeader = columnHeaders[i];
                String lineValue = lineValues[i];

                if (!lineValue.isEmpty()) {
                    // isChannel keeps non-channel columns, such as annotation columns, out of both
                    // groups.
                    if (csvHeader.isChannel(columnHeader)) {
                        deviceGroup0Channels.add(columnHeader);
                    }
                }
            }

            for (int i = 1; i < columnHeaders.length; i++) {
                String columnHeader = columnHeaders[i];

                boolean isGroup0 = deviceGroup0Channels.contains(columnHeader);

                if (!isGroup0) {
                    if (csvHeader.isChannel(columnHeader)) {
                        deviceGroup1Channels.add(columnHeader);
                    }
                }
            }
        } else {
            // For a single-rate file, each channel column within the first row's length goes to
            // group 0, whether or not its cell has a value.
            CSVDataRow deviceGroup1_dataRow = dataRows.getFirst();
            String line = deviceGroup1_dataRow.getLine();
            String[] lineValues = line.split(",", -1);

            for (int i = 1; i < lineValues.length; i++) {
                String columnHeader = columnHeaders[i];

                if (csvHeader.isChannel(columnHeader)) {
                    deviceGroup0Channels.add(columnHeader);
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------

    /**
     * @return a list containing the user selected channels from the combo-box.
     */
    public List<String> selectedChannels() {
        // Gives the checked channels in the check model's order; the file chooser passes this list
        // to the CSVConfig it builds.
        return cbChannels.getCheckModel().getCheckedItems();
    }

    /**
     * Show the CSV importer dialog.
     */
    public void show() {
        // The stage is shown first so layout has run and the label width read below is its real
        // width rather than zero.
        stage.show();
        // Binding both the minimum and maximum height to the current height locks the window's
        // height.
        stage.maxHeightProperty().bind(stage.heightProperty());
        stage.minHeightProperty().bind(stage.heightProperty());
        stage.setMinWidth(1000);

        // The progress bar is sized to the width of the Recording Parent Directory label, with the
        // maximum half a pixel wider than the minimum.
        double recLabelWidth = recParentDirLabel.getWidth();
        progressBar.setMinWidth(recLabelWidth);
        progressBar.setPrefWidth(recLabelWidth);
        progressBar.setMaxWidth(recLabelWidth + 0.5);
    }

    /**
     * Hide the CSV importer dialog.
     */
    public void hide() {
        // Used by the window's close request and by openNewRecording; the dialog instance and its
        // loaded state stay available for the next show().
        stage.hide();
    }
}
