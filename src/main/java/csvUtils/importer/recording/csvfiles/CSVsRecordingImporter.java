/*
 * Runs a dialog that turns one or more CSV files into a QPS recording: the user picks files,
 * previews their first rows, filters channels, optionally prefixes channel names, and chooses the
 * output directory and name. Each change to the file list or the prefix settings goes through
 * notifyChanged. That method re-reads the files, refills the channel list and the preview, checks
 * the headers and rebuilds csvsConfig. Later changes to the channel checks only rebuild the
 * preview and the config. Import runs checks(), then starts a progress-bar task and a
 * CSVsToRecording converter on separate threads; importComplete reports the outcome. The channel
 * checkbox indexes must line up with the allowed channels of the files, taken in file order then
 * header order, in the preview, the channel listener and selectedChannels alike.
 */
package csvUtils.importer.recording.csvfiles;

import appBase.AboutDialog;

import application.Globals;

import archive.Archive;
import archive.dsconverter.ProgressBarTask;
import archive.dsconverter.SingleRecProgressBarTask;

import com.elsano.qc.jfxutils.controls.FilesChangeListener;
import com.elsano.qc.jfxutils.controls.FilesSelector;
import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.pairs.ObjectObjectPair;

import csvUtils.importer.CSVDataRows;
import csvUtils.importer.CSVHeader;
import csvUtils.importer.CSVReader;
import csvUtils.importer.spreadsheet.CSVSpreadSheet;
import csvUtils.importer.spreadsheet.CSVSpreadSheetDataRow;
import csvUtils.importer.spreadsheet.CSVSpreadSheetHeader;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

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
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.PopOver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ConfigManager;

import utils.javafx.InfoCircle;

/**
 * Registers itself with the files selector in each constructor, so notifyChanged runs whenever the
 * selected CSV files change.
 */
public class CSVsRecordingImporter implements FilesChangeListener{

    private final Logger LOGGER = LoggerFactory.getLogger(CSVsRecordingImporter.class);

    protected Stage ccsStage;

    protected AnchorPane anchorPane;
    protected VBox vbox;
    protected CSVSpreadSheet spreadsheetView;
    /**
     * Passed to each CSVReader constructor for the preview; a larger value than
     * numberTopDataRowsToShow, which is the number of preview rows actually built.
     */
    protected int numberTopDataRowsToRead;
    protected int numberTopDataRowsToShow;
    protected GridPane gridPane;
    protected FilesSelector csvFileSelector;
    protected CheckBox usePrefixesCheckBox;
    protected TextField prefixesTextField;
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

    /**
     * The info button produced by buildInfoBubble; it must exist before buildUI adds it to the
     * button bar.
     */
    protected Node infoNode;

    /**
     * The importer's own window, created in buildUI; show, hide and every alert owner refer to it.
     */
    protected Stage stage = null;
    /**
     * Last directory picked with the chooser in this dialog; it takes priority over the user
     * config directories when the chooser opens again.
     */
    protected String previousDir = null;

    protected File csvFile = null;

    /**
     * Set only by the directory chooser, which is the sole writer of tfRecParentDir because that
     * field is not editable; so once the import button is enabled this value is non-null.
     */
    protected File qpsParentDir = null;
    /**
     * Filled in by checks() from the recording filename field with any .qps extension removed;
     * null until the first import attempt.
     */
    protected String qpsFilename = null;

    /**
     * Lets notifyChanged refill and check every channel without the checked-items listener
     * rebuilding the preview on each change; notifyChanged sets it back to true only when it
     * reaches its end.
     */
    protected boolean cbChannelsListenerEnabled = true;

    /**
     * Replaced by every buildConfig call and null until the first one; the sample-rate pop-over,
     * the directory chooser and import all read the current instance.
     */
    protected CSVsConfig csvsConfig;

    /**
     * The order matters: buildUI creates every control that initialise and addListeners touch. The
     * selector listener is registered last so that a file change can only arrive once the whole
     * dialog is wired.
     */
    public CSVsRecordingImporter(){
        ccsStage = null;
        numberTopDataRowsToRead = 100;
        numberTopDataRowsToShow = 10;
        buildUI();
        initialise();
        addListeners();
        csvFileSelector.addFilesChangeListener(this);
    }

    /**
     * ccsStage is assigned before buildUI because buildUI uses it as the parent window of the
     * files selector and closes it later when an import succeeds.
     */
    public CSVsRecordingImporter(Stage ccsStage){
        this.ccsStage = ccsStage;
        numberTopDataRowsToRead = 100;
        numberTopDataRowsToShow = 10;
        buildUI();
        initialise();
        addListeners();
        csvFileSelector.addFilesChangeListener(this);
    }

    /**
     * Lays out a single-column VBox: the preview spreadsheet in a scroll pane, a five-column grid
     * of inputs, the progress row and the button bar. It then wraps everything in a non-resizable
     * stage owned by the primary stage.
     */
    private void buildUI(){

        double prefW = 970;
        double prefH = 650;

        anchorPane = new AnchorPane();
        anchorPane.setPrefWidth(prefW);
        anchorPane.setPrefHeight(prefH);

        vbox = new VBox();
        vbox.setPadding(new Insets(10, 0, 0, 10));
        vbox.setPrefWidth(prefW);
        vbox.setPrefHeight(prefH);

        spreadsheetView = new CSVSpreadSheet(5, 5, prefW + 10, 240, true);
        spreadsheetView.setPrefWidth(prefW);
        spreadsheetView.setPrefHeight(240);
        spreadsheetView.setShowGridLines(false);

        ScrollPane spreadsheetScrollPane = new ScrollPane();
        spreadsheetScrollPane.setPadding(new Insets(10, 10, 0, 0));
        spreadsheetScrollPane.setContent(spreadsheetView.getGridPane());


        cbChannels = new CheckComboBox();
        cbChannels.setPrefWidth(200);

        btnSelectAll = new Button("Select All");
        btnDeSelectAll = new Button("De-select All");
        btnSelectAll.setPrefWidth(110);
        btnDeSelectAll.setPrefWidth(110);

        HBox channelsHBox = new HBox();
        channelsHBox.setAlignment(Pos.CENTER_LEFT);
        channelsHBox.setSpacing(5);

        channelsHBox.getChildren().addAll(cbChannels, btnSelectAll, btnDeSelectAll);

        // The file selector's dialogs are parented to the hosting stage when one was given,
        // otherwise to the application's primary stage.
        Stage parentStage = Globals.primaryStage;
        if (ccsStage != null) {
            parentStage = ccsStage;
        }
        csvFileSelector = new FilesSelector(parentStage, "CSV Files", "CSV", 400, 120);

        usePrefixesCheckBox = new CheckBox("Use Prefixes");
        prefixesTextField = new TextField("");

        HBox tfHBox = new HBox();
        tfHBox.setAlignment(Pos.CENTER_LEFT);
        tfHBox.setSpacing(5);
        tfHBox.getChildren().addAll(usePrefixesCheckBox);

        HBox prefixesHBox = new HBox();
        prefixesHBox.setAlignment(Pos.CENTER_LEFT);
        prefixesHBox.setSpacing(5);
        prefixesHBox.getChildren().addAll(new Label("Prefix"), prefixesTextField);


        // BorderPane arguments are center, top, right, bottom, left, so the "Use Prefixes"
        // checkbox sits on the left and the prefix label and field on the right.
        BorderPane borderPane = new BorderPane(null, null, prefixesHBox, null, tfHBox);


        btnSampleRateGroups = new Button("Sample Rate Groups...");

        tfRecParentDir = new TextField();
        tfRecParentDir.setPrefWidth(400);
        btnRecParentDir = new Button("...");

        tfRecFile = new TextField();
        tfRecFile.setPrefWidth(250);

        openOnCompletionCheckBox = new CheckBox("Open On Completion");
        openOnCompletionCheckBox.setPadding(new Insets(5, 0, 0, 0));
        openOnCompletionCheckBox.setSelected(true);


        hBoxProgressBar = new HBox();
        hBoxProgressBar.setPadding(new Insets(20, 0, 0,0));
        hBoxProgressBar.setAlignment(Pos.CENTER_LEFT);

        progressBar = new ProgressBar();
        progressBarLabel = new Label("");
        progressBarLabel.setPadding(new Insets(0, 0, 0, 10));

        btnImport = new Button("Import");
        btnCancel = new Button("Cancel");

        // Must run before the ButtonBar is filled below, since infoNode is still null until this
        // call.
        buildInfoBubble();

        gridPane = new GridPane();
        gridPane.setPrefWidth(prefW);
        gridPane.setPadding(new Insets(10, 0, 0, 0));
        gridPane.setHgap(10);
        gridPane.setVgap(10);

        Label csvLabel = new Label("CSV Files");
        csvLabel.setPrefWidth(180);
        gridPane.add(csvLabel, 0, 0);
        gridPane.add(csvFileSelector.getGridPaneContainer(), 1, 0);

        Label prefixesLabel = new Label("Channel Name Prefixes");
        gridPane.add(prefixesLabel, 0, 1);
        gridPane.add(borderPane, 1, 1);

        Label channelsLabel = new Label("Channels");
        channelsLabel.setPrefWidth(180);
        gridPane.add(channelsLabel, 0, 2);
        gridPane.add(channelsHBox, 1, 2);

        Label sampleRateGroupsLabel = new Label("Channel Sample Rates");
        sampleRateGroupsLabel.setPrefWidth(180);
        gridPane.add(sampleRateGroupsLabel, 0, 3);
        gridPane.add(btnSampleRateGroups, 1, 3);

        recParentDirLabel = new Label("Recording Parent Directory");
        recParentDirLabel.setPrefWidth(190);
        gridPane.add(recParentDirLabel, 0, 4);
        gridPane.add(tfRecParentDir, 1, 4);
        gridPane.add(btnRecParentDir, 2, 4);

        Label recFileNameLabel = new Label("Recording Filename");
        recFileNameLabel.setPrefWidth(160);

        gridPane.add(recFileNameLabel, 3, 4);
        gridPane.add(tfRecFile, 4, 4);

        gridPane.add(openOnCompletionCheckBox, 0, 5);

        hBoxProgressBar.getChildren().addAll(progressBar, progressBarLabel);

        ButtonBar buttonBar = new ButtonBar();
        buttonBar.setPrefWidth(prefW + 10);
        buttonBar.setPadding(new Insets(10, 10, 0, 0));
        buttonBar.getButtons().addAll(btnImport, btnCancel, infoNode);

        vbox.getChildren().add(spreadsheetScrollPane);
        vbox.getChildren().add(gridPane);
        vbox.getChildren().add(hBoxProgressBar);
        vbox.getChildren().add(buttonBar);

        anchorPane.getChildren().add(vbox);

        Scene scene = new Scene(anchorPane);

        stage = new Stage();
        stage.setTitle("CSV Importer");

        // requireNonNull makes construction fail at once if the icon resource cannot be found,
        // rather than passing null to Image.
        InputStream imageStream = Objects.requireNonNull(AboutDialog.getInstance().getClass().getResourceAsStream("icons/QPS_16x16.png"));
        stage.getIcons().add(new Image(imageStream));

        stage.setScene(scene);
        stage.initOwner(Globals.primaryStage);
        stage.setResizable(false);

        // Closing the window only hides it, so the same instance and its selections can be shown
        // again.
        stage.setOnCloseRequest(windowEvent -> hide());
    }

    /**
     * Builds the help text shown by the info circle, which explains the expected CSV header, the
     * prefix scheme, overlap rules within a sample-rate group, and the remaining fields.
     */
    private void buildInfoBubble(){

        String text = "This dialog converts one or more CSV files to a QPS recording. The CSV files must contain a header of the form:\n\n";
        text += "Time nS, ChannelName GroupName Units, ...\n\n";
        text += "For example:\n\n";
        text += "Time nS,A current mA,A voltage mV,B current mA,B voltage mV,C current mA, ..., Annotation Type,Annotation Text\n";
        text += "0,62,-98,37,56,53,121,23,-6,2,6,2,1,57,55,54,7,,\n";
        text += "125000,37,48,2,44,-59,-69,10,1,0,4,5,1,57,55,54,7,,\n";
        text += "...\n\n";

        text += "The supported time units are nS, uS, mS and S.\n\n";

        text += "If you are unsure about the required format then first export a QPS recording to CSV format and copy the required format.\n\n";

        text += "When importing multiple CSV files it is assumed that the channels in each file were all sampled at the same rate.\n\n";

        text += "Select the CSV [.csv] files using the files selector. When more than one file is selected it could contain the same group/channel names that would clash in the generated recording. If you know no name clashes will occur then leave \"Use Prefixes\" unchecked, otherwise enable it and specify a prefix such as \"F\" for file. The channels from each file will then be assigned a prefix such as F1_L1 for channel L1 in file 1 and F2_L1 in file 2, and so on.\n\n";
        text += "The spreadsheet view shows the first 10 data rows using the sample rate from the first selected file. It does not attempt to provide a detailed overview of all files but instead display the selected channels.\n\n";

        text += "If the sample times from all files are the same then a single group will be generated. If the sample rates differ then multiple sample rate groups will be generated with the fastest first; for example 125uS and 250uS sample rate groups. Within the same sample rate group, channel data cannot not overlap over the same time intervals otherwise data would be overridden. As an example, say channel L1 is sampled at 125uS over interval [0uS:2000uS] and a second instance of L1 at the same sample rate is sampled over [0uS:1000uS] this would result in data being overwritten. Whereas the two intervals of [0uS:1000uS] and [1500uS:3000uS] are distinct and not result in data being deleted. This test is performed when the \"Import\" button is clicked as part of the data validation phase, and will prompt an error if any overlap is detected.\n\n";

        text += "Select the parent directory using the \"Recording Parent Directory\" text-field and selection button. Enter a name for the newly generated recording using the \"Recording Filename\" text-field.\n\n";
        text += "The \"Channels\" choice box allows you to filter the channels imported. By default, all channels specified in the CSV header are included.\n\n";
        text += "The \"Sample Rate Groups...\" button/pop-over provides details of each channel's sample rate, and serves as a way of confirming that channel sample rates have been correctly determined from the CSV file.\n\n";

        text += "To open the newly generated recording on completion, ensure the \"Open On Completion\" checkbox is ticked.";

        InfoCircle infoCircle = new InfoCircle(text, 8, 300, 340, "Import Multiple CSV Files Info", PopOver.ArrowLocation.BOTTOM_LEFT);
        infoNode = infoCircle.createNode();

    }


    /**
     * Sets the state before any file is chosen. The prefix controls are re-enabled by
     * notifyChanged only when more than one file is selected; the import and sample-rate buttons
     * wait for files, channels and output names.
     */
    private void initialise(){

        usePrefixesCheckBox.setDisable(true);
        prefixesTextField.setDisable(true);
        tfRecParentDir.setEditable(false);
        btnSampleRateGroups.setDisable(true);
        btnImport.setDisable(true);
        progressBar.setProgress(0.0);
        progressBarLabel.setText("");
    }

    private void addListeners(){

        // Rebuilds the preview from only the checked channels whenever the checks change.
        // channelIndex runs across all files in the order of csvFilesList, matching the order
        // readFirst100LDataRows added the items. Example: file 1 allows [A, B] and file 2 allows
        // [C]; with indexes 0 and 2 checked, the header becomes [time units, A, C] and each row
        // holds file 1's time, A from file 1 and C from file 2.
        cbChannels.getCheckModel().getCheckedItems().addListener(new ListChangeListener<String>() {
            @Override
            public void onChanged(Change<? extends String> changed) {

                // Ignored while notifyChanged is repopulating the list, since that method builds
                // the full preview itself.
                if (!cbChannelsListenerEnabled) {
                    return;
                }

                ObservableList<String> checkedItems = cbChannels.getCheckModel().getCheckedItems();

                List<String> headerData = new ArrayList<>();
                List<CSVSpreadSheetDataRow> dataRows = new ArrayList<>();
                for (int row = 0; row < numberTopDataRowsToShow; row++) {
                    dataRows.add(new CSVSpreadSheetDataRow());
                }
                int channelIndex = 0;

                List<CSVFile> csvFiles = csvFilesList();

                for (int i=0; i<csvFiles.size(); i++) {
                    CSVFile csvFile = csvFiles.get(i);
                    CSVReader csvReader = new CSVReader(numberTopDataRowsToRead);
                    boolean ok = csvReader.readFile(csvFile.csvFile.getAbsolutePath());
                    // A file that cannot be read ends the update and leaves the previous preview
                    // and config in place.
                    if (!ok) {
                        return;
                    }
                    CSVHeader csvHeader = csvReader.getHeader();

                    // Time units and time values come from the first file only; later files
                    // contribute channel columns alone.
                    if (i==0) {
                        headerData.add(csvHeader.getTimeUnits());
                    }

                    List<Integer> checkedCols = new ArrayList<>();
                    for (String channel : csvHeader.getAllowedChannels()) {
                        if (cbChannels.getCheckModel().isChecked(channelIndex)) {
                            headerData.add(channel);
                            checkedCols.add(csvHeader.colIndex(channel));
                        }
                        channelIndex++;
                    }

                    // Each file appends its checked columns to the same rows, side by side, as in
                    // the layout built when files are first selected.
                    for (int row=0; row< numberTopDataRowsToShow && row < csvReader.getDataRows().size(); row++) {

                        List<Double> cellData = csvReader.getDataRows().get(row).getValues();

                        CSVSpreadSheetDataRow dataRow = dataRows.get(row);
                        if (i==0) {
                            dataRow.addValue(cellData.get(0));
                        }
                        for (int col : checkedCols) {
                            dataRow.addValue(cellData.get(col));
                        }
                    }
                }

                spreadsheetView.setShowGridLines(true);
                CSVSpreadSheetHeader header = new CSVSpreadSheetHeader(headerData);
                spreadsheetView.setHeaderAndDataRows(header, dataRows);
                spreadsheetView.addAdditionalDataRow();
                // The config is rebuilt so its selected channels follow the new checks before the
                // button states are recomputed.
                buildConfig();
                importButtonState();
                channelSampleRatesButtonState();
            }
        });


        // A prefix change re-runs the whole file read, because csvFilesList then returns the
        // prefixed files; every keystroke in the prefix field triggers it.
        usePrefixesCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> prefixChange());

        prefixesTextField.textProperty().addListener((observable, oldValue, newValue) -> prefixChange());

        btnSelectAll.setOnAction(event -> channelsSelectAll());
        btnDeSelectAll.setOnAction(event -> channelsDeSelectAll());

        btnSampleRateGroups.setOnAction(event -> sampleRateGroups());


        // Either output field changing re-evaluates whether import can be enabled.
        tfRecParentDir.textProperty().addListener((observable, oldValue, newValue) -> importButtonState());
        tfRecFile.textProperty().addListener((observable, oldValue, newValue) -> importButtonState());

        btnRecParentDir.setOnAction(event -> recordingParentDirChooser());

        btnImport.setOnAction(event -> csvImport());

        btnCancel.setOnAction(event -> cancel());

    }

    /**
     * Opens a directory chooser to pick where the recording directory will be created. It starts
     * in the last directory picked here, else the user's previous directory, else the configured
     * file directory.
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

        // A starting directory that no longer exists is not set, so the chooser opens at its
        // default location.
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
        previousDir = selectedDir.getAbsolutePath();
        // No config exists yet if no CSV files have been selected
        if (csvsConfig != null) {
            csvsConfig.qpsParentDir = qpsParentDir;
        }
        importButtonState();
    }


    /**
     * checkAll fires the checked-items listener, which rebuilds the preview with every channel.
     */
    private void channelsSelectAll() {
        if (!cbChannels.getItems().isEmpty()) {
            cbChannels.getCheckModel().checkAll();
        }
    }

    /**
     * Clearing all checks leaves the checked list empty, which disables both the import and
     * sample-rate buttons through the listener.
     */
    private void channelsDeSelectAll() {
        if (!cbChannels.getCheckModel().getCheckedItems().isEmpty()) {
            cbChannels.getCheckModel().clearChecks();
        }
    }

    /**
     * Shows the per-channel sample rates of the current config; the button is only enabled once
     * channels exist and at least one is checked, by which point a config has been built.
     */
    private void sampleRateGroups() {

        ChannelSampleRatesPopOver popOver = new ChannelSampleRatesPopOver(csvsConfig);
        popOver.show(btnSampleRateGroups);
    }

    /**
     * Import stays disabled unless files are selected, both output fields are non-blank and at
     * least one channel is checked; any one failing condition disables it.
     */
    private void importButtonState() {

        boolean disable = false;

        if (csvFileSelector.getSelectedFiles().isEmpty()) {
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
     * Enabled only when the channel list has items and at least one is checked.
     */
    private void channelSampleRatesButtonState() {

        boolean disable = false;

        if (cbChannels.getItems().isEmpty()) {
            disable = true;
        }

        if (cbChannels.getCheckModel().getCheckedItems().isEmpty()) {
            disable = true;
        }

        btnSampleRateGroups.setDisable(disable);
    }

    /**
     * Treated like a new file selection so the files are re-read with or without prefixed channel
     * names.
     */
    private void prefixChange() {
        notifyChanged();
    }

    /**
     * The button is disabled first so a second click cannot start another import; checks() may
     * also delete an existing recording directory. It is re-enabled straight away only when checks
     * fail; otherwise it stays disabled until importComplete.
     */
    private void csvImport() {

        btnImport.setDisable(true);

        boolean isValid = checks();

        if (!isValid) {
            btnImport.setDisable(false);
            return;
        }

        // checks() has just set qpsFilename, so the config is given the final directory and name
        // immediately before conversion starts.
        csvsConfig.qpsParentDir = qpsParentDir;
        csvsConfig.qpsFilename = qpsFilename;

        // The progress-bar task and the conversion each run on their own thread, keeping the
        // JavaFX thread free.
        ProgressBarTask progressTask = new SingleRecProgressBarTask(progressBar);
        new Thread(progressTask).start();

        CSVsToRecording csvToRecording = new CSVsToRecording(this, csvsConfig);
        new Thread(new RunCSVsImporter(this, csvToRecording)).start();
    }

    /**
     * Touches JavaFX controls and shows modal alerts, so it must run on the JavaFX application
     * thread. On success it closes the hosting stage if the recording is to be opened, opens it
     * and hides the dialog. On failure the dialog stays open with errorMsg shown.
     */
    protected void importComplete(boolean convertOK, String errorMsg) {

        progressBarLabel.setText("");
        btnImport.setDisable(false);

        if (convertOK) {

            if (ccsStage != null) {
                if (openOnCompletionCheckBox.isSelected()) {
                    ccsStage.close();
                }
            }

            openNewRecording();
            stage.hide();
        }
        else
        {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(stage);
            alert.setTitle("CSV Import Error");
            alert.setHeaderText("Error converting the .csv file to a .qps recording");
            alert.setContentText(errorMsg);
            alert.showAndWait();
        }
    }

    /**
     * Does nothing unless "Open On Completion" is ticked. The recording file is expected at
     * parent/name/name.qps, so parent P and name run1 give P/run1/run1.qps, and the directory
     * P/run1 is what gets opened.
     */
    private void openNewRecording() {

        if (!openOnCompletionCheckBox.isSelected()) {
            return;
        }

        String qpsFile = qpsParentDir + File.separator + qpsFilename + File.separator + qpsFilename + ".qps";

        File f = new File(qpsFile);
        // If the expected .qps file is missing, only an error is shown and the dialog is not
        // hidden by this method.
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

        Archive.openRecording(recDir, null);
    }

    private void cancel() {
        stage.hide();
    }

    /**
     * Runs the pre-import checks in order and stops at the first failure, after showing an alert.
     * The CSV files must validate, the name must be non-blank and may only carry the qps
     * extension. The target directory must not be the user's previous directory. An existing
     * target directory is deleted only after a YES.
     */
    private boolean checks() {

        CSVFiles csvFiles = csvFiles();

        // The pair holds the validity flag in P and the error message in Q.
        ObjectObjectPair<Boolean, String> isValid = csvFiles.validate();

        if (!isValid.getP()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(stage);
            alert.setTitle("CSV Import Error");
            alert.setHeaderText("Invalid CSV files");
            String message = isValid.getQ();
            alert.setContentText(message);
            alert.showAndWait();
            return false;
        }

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

        Optional<String> ext = Utilities.extension(qpsFile);

        boolean isExtPresent = false;

        // equals is case-sensitive, so any extension other than exactly "qps" is rejected.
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

        // The name without extension becomes both the recording directory name and the base name
        // of the .qps file.
        if (isExtPresent) {
            qpsFilename = Utilities.filenameNoExtension(qpsFile);
        }
        else
        {
            qpsFilename = qpsFile;
        }

        // The comparison is with the directory built from the parent and name, since the recording
        // is written into that subdirectory.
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

        if (dirAlreadyExists) {

            String title = "CSV Import Recording Directory";
            String header = "Overwrite existing directory?";
            String message = "A directory already exists with the same name. Overwrite?";

            Alert alert = new Alert(Alert.AlertType.WARNING, message, ButtonType.YES, ButtonType.NO);
            alert.initOwner(stage);
            alert.setTitle(title);
            alert.setHeaderText(header);
            Optional<ButtonType> response = alert.showAndWait();

            // Closing the alert without choosing a button gives an empty response, which neither
            // returns false nor deletes, so the import goes on with the existing directory in
            // place.
            if (response.isPresent() && response.get() == ButtonType.NO) {
                return false;
            }
            else if (response.isPresent() && response.get() == ButtonType.YES) {
                File dirToDelete = new File(dir);
                Utilities.deleteDir(dirToDelete);
            }
        }

        return true;
    }

    /**
     * Builds a fresh CSVFiles from the selector on each call and returns null if any file cannot
     * be added or prefixing fails. Prefixes apply only when the checkbox is enabled (more than one
     * file), ticked, and the text is non-empty. The prefixed files use the temporary directory of
     * the config built last.
     */
    protected  CSVFiles csvFiles() {

        CSVFiles csvFiles = new CSVFiles();

        List<File> files = csvFileSelector.getSelectedFiles();
        for (File file: files) {
            CSVFile csvFile = new CSVFile(file);
            boolean addOK = csvFiles.addFile(csvFile);
            if (!addOK) {
                return null;
            }
        }

        if (!usePrefixesCheckBox.isDisabled()) {
            if (usePrefixesCheckBox.isSelected() && !prefixesTextField.getText().isEmpty()) {
                String prefix = prefixesTextField.getText();
                boolean applyOK = csvFiles.applyPrefixes(prefix, csvsConfig.tempDirectory);
                if (!applyOK) {
                    return null;
                }
            }
        }

        // Arranged last so every caller sees the files in the same order, which the channel index
        // mapping depends on.
        csvFiles.arrangeFiles();

        return csvFiles;
    }

    /**
     * Returns the prefixed files when prefixes are in use, otherwise the selected files, and
     * passes on null from csvFiles.
     */
    protected List<CSVFile> csvFilesList() {

        CSVFiles csvFiles = csvFiles();
        if (csvFiles == null) {
            return null;
        }

        List<CSVFile> filesToUse;

        if (csvFiles.isUsingPrefixedFiles()) {
            filesToUse = csvFiles.getCsvFilesPrefixed();
        }
        else
        {
            filesToUse = csvFiles.getCsvFiles();
        }

        return filesToUse;
    }


    /**
     * Refills the channel list with every file's allowed channels in file order, builds a preview
     * holding all channels and checks them all; it returns false when the files cannot be built or
     * read.
     */
    private boolean readFirst100LDataRows(){

        List<CSVFile> csvFiles = csvFilesList();

        if (csvFiles == null) {
            return false;
        }

        cbChannels.getItems().clear();

        List<String> headerData = new ArrayList<>();
        List<CSVSpreadSheetDataRow> dataRows = new ArrayList<>();

        for (int row = 0; row< numberTopDataRowsToShow; row++) {
            dataRows.add(new CSVSpreadSheetDataRow());
        }

        CSVReader csvReader0 = null;

        for (int fileIndex = 0; fileIndex < csvFiles.size(); fileIndex++) {

            CSVFile csvFile = csvFiles.get(fileIndex);

            CSVReader csvReader = new CSVReader(numberTopDataRowsToRead);
            boolean ok = csvReader.readFile(csvFile.csvFile.getAbsolutePath());
            if (!ok) {
                return false;
            }

            CSVHeader csvHeader = csvReader.getHeader();
            CSVDataRows csvDataRows = csvReader.getDataRows();

            if (fileIndex == 0) {
                csvReader0 = csvReader;
            }

            List<String> allowedChannels = csvHeader.getAllowedChannels();
            cbChannels.getItems().addAll(allowedChannels);

            if (fileIndex == 0) {
                headerData.add(csvHeader.getTimeUnits());
            }

            headerData.addAll(allowedChannels);

            // Up to numberTopDataRowsToShow rows, as many as this file and the first one have.
            for (int row = 0; row < numberTopDataRowsToShow && row < csvDataRows.size()
                    && row < csvReader0.getDataRows().size(); row++) {

                CSVSpreadSheetDataRow dataRow = dataRows.get(row);

                List<Double> cellData = csvDataRows.get(row).getValues();

                if (fileIndex == 0) {
                    for (Double value : cellData) {
                        dataRow.addValue(value);
                    }
                }
                else
                {
                    // Later files skip the time column and only contribute values whose row time matches the first file
                    for (int j=1; j<cellData.size(); j++) {
                        Double value = cellData.get(j);
                        // Example: if the first file's second row is at 125000 nS and another
                        // file's second row is at 250000 nS, that file's values are left out of
                        // that row, while matching first rows at 0 are filled.
                        double file0_dt_nS = csvReader0.dataRowTime_nS(row);
                        double filei_dt_nS = csvReader.dataRowTime_nS(row);
                        if (file0_dt_nS == filei_dt_nS) {
                            dataRow.addValue(value);
                        }
                    }
                }
            }
        }

        // Runs while cbChannelsListenerEnabled is false, because only notifyChanged calls this
        // method, so the listener does not redo the preview.
        cbChannels.getCheckModel().checkAll();

        CSVSpreadSheetHeader header = new CSVSpreadSheetHeader(headerData);
        spreadsheetView.setShowGridLines(true);
        spreadsheetView.setHeaderAndDataRows(header, dataRows);
        spreadsheetView.addAdditionalDataRow();

        return true;
    }


    /**
     * Maps each checked channel back to its source file and column. The checkbox index runs across
     * the files in arranged order, then each file's allowed channels, matching the order of the
     * channel list. It returns null when the files cannot be built or read.
     */
    private List<SelectedChannel> selectedChannels() {

        List<SelectedChannel> selectedChannels = new ArrayList<>();

        int cbChannelsStartIndex = 0;
        CSVFiles arrangedFiles = csvFiles();
        if (arrangedFiles == null) {
            return null;
        }
        // The arranged files may be the prefixed copies, which keep their original file names.
        List<File> selectedFiles = new ArrayList<>();
        // Arranged files are matched to selector files by file name only, so each channel records
        // a selected file rather than a prefixed file in the temporary directory.
        for (CSVFile arrangedFile : arrangedFiles.fileToUse()) {
            for (File file : csvFileSelector.getSelectedFiles()) {
                if (file.getName().equals(arrangedFile.csvFile.getName())) {
                    selectedFiles.add(file);
                }
            }
        }
        for (File selectedFile : selectedFiles) {
            CSVReader csvReader = new CSVReader();
            boolean readOK = csvReader.readFile(selectedFile);
            if (!readOK) {
                return null;
            }
            CSVHeader header = csvReader.getHeader();

            List<String> allowedChannels = header.getAllowedChannels();
            for (String allowedChannel: allowedChannels) {
                int allowedChannelFileColIndex = header.colIndex(allowedChannel);

                boolean isSelected = cbChannels.getCheckModel().isChecked(cbChannelsStartIndex);
                if (isSelected) {
                    SelectedChannel selectedChannel = new SelectedChannel();
                    selectedChannel.csvFile = selectedFile;
                    selectedChannel.columnHeader = allowedChannel;
                    selectedChannel.columnIndex = allowedChannelFileColIndex;
                    selectedChannels.add(selectedChannel);
                }
                cbChannelsStartIndex++;
            }
        }

        return selectedChannels;
    }


    /**
     * The window height is locked by binding min and max to the current height, and the width gets
     * a floor of 1000. The progress bar takes the label's width, which is only known after the
     * stage is shown and laid out.
     */
    public void show() {
        stage.show();
        stage.maxHeightProperty().bind(stage.heightProperty());
        stage.minHeightProperty().bind(stage.heightProperty());
        stage.setMinWidth(1000);

        double recLabelWidth = recParentDirLabel.getWidth();
        progressBar.setMinWidth(recLabelWidth);
        progressBar.setPrefWidth(recLabelWidth);
        progressBar.setMaxWidth(recLabelWidth + 0.5);
    }

    public void hide() {
        stage.hide();
    }


    /**
     * Called when the selector's files change and when prefix settings change. It re-reads the
     * files into the preview and channel list, enables prefixes only for more than one file, and
     * rejects any file with an invalid header. It rebuilds the config, then refreshes the button
     * states; each failure shows an alert and returns early.
     */
    public void notifyChanged() {

        cbChannelsListenerEnabled = false;

        // Brings the importer back in front after the file selection dialog.
        stage.toFront();

        boolean ok = readFirst100LDataRows();

        if (!ok) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(stage);
            alert.setTitle("CSV Import Error");
            alert.setHeaderText("CSV reader error");
            String message = "An error occurred reading the .csv files";
            alert.setContentText(message);
            alert.showAndWait();
            return;
        }

        if (csvFileSelector.getSelectedFiles().size() > 1) {
            usePrefixesCheckBox.setDisable(false);
            prefixesTextField.setDisable(false);
        }
        else
        {
            usePrefixesCheckBox.setDisable(true);
            prefixesTextField.setDisable(true);
        }

        List<CSVFile> csvFiles = csvFilesList();

        if (csvFiles == null) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(stage);
            alert.setTitle("CSV Import Error");
            alert.setHeaderText("CSV reader error");
            String message = "An error occurred reading the files";
            alert.setContentText(message);
            alert.showAndWait();
            return;
        }

        // Each file is read again so its header can be checked, naming the first file whose header
        // is invalid.
        for (CSVFile csvFile : csvFiles) {

            CSVReader csvReader = new CSVReader(numberTopDataRowsToRead);
            ok = csvReader.readFile(csvFile.csvFile.getAbsolutePath());

            if (!ok) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.initOwner(stage);
                alert.setTitle("CSV Import Error");
                alert.setHeaderText("CSV reader error");
                String message = "An error occurred reading the file " + csvFile.csvFile.getName();
                alert.setContentText(message);
                alert.showAndWait();
                return;
            }

            CSVHeader csvHeader = csvReader.getHeader();

            if (!csvHeader.isValid()) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.initOwner(stage);
                alert.setTitle("CSV Import Error");
                alert.setHeaderText("CSV header error");
                String message = "The header must contain [Channel Group Units] for each channel for file " + csvFile.csvFile.getName();
                alert.setContentText(message);
                alert.showAndWait();
                return;
            }
        }

        boolean buildOK = buildConfig();
        if (!buildOK) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(stage);
            alert.setTitle("CSV Import Error");
            alert.setHeaderText("CSV reader error");
            // The config stores its own reason for failing to build, which is shown as is.
            String message = csvsConfig.errorMsg;
            alert.setContentText(message);
            alert.showAndWait();
            return;
        }

        importButtonState();
        channelSampleRatesButtonState();

        cbChannelsListenerEnabled = true;
    }

    /**
     * Replaces csvsConfig on each call with the current selected channels and output settings,
     * which may still be null before the first import attempt. csvFiles() here still sees the
     * previous config, whose temporary directory receives any prefixed files; the build result
     * tells the caller whether it succeeded.
     */
    private boolean buildConfig() {
        List<SelectedChannel> selectedChannels = selectedChannels();
        csvsConfig = new CSVsConfig(csvFiles(), selectedChannels, qpsParentDir, qpsFilename);
        return csvsConfig.build();
    }
}
