/*
 * A JavaFX dialog that loads a CSV file of custom channels, previews it in a spreadsheet grid and
 * imports the checked channels into the open recording. The constructor first loads the recording
 * time range into timeRanges, then builds the widgets, fills them and attaches handlers. Choosing
 * a file runs csvReader over it, which fills the spreadsheet, the channel combo box and the CSV
 * and input time fields. Import creates one sparse channel per checked entry, runs CSVImporter
 * with a progress task on its own thread, then rebuilds the cached statistics and makes the chart
 * reread. The cbChannelsListenerEnabled flag stops the check-list listener while a file read is
 * repopulating the combo box.
 */
package csvUtils.importer.sparse;

import commands.CmdStruct;

import appBase.AboutDialog;

import application.ChartWindowController;
import application.Globals;

import csvUtils.importer.CSVDataRow;
import csvUtils.importer.CSVDataRows;
import csvUtils.importer.CSVHeader;
import csvUtils.importer.CSVReader;
import csvUtils.importer.spreadsheet.CSVSpreadSheet;
import csvUtils.importer.spreadsheet.CSVSpreadSheetDataRow;
import csvUtils.importer.spreadsheet.CSVSpreadSheetHeader;

import externalInterface.CSVImporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.PopOver;

import properties.ConfigManager;

import utils.javafx.InfoCircle;
import utils.stats.CacheStats;

/**
 * UI Class for importing sparse data saved as a .csv file
 * into a QPS recording
 */
public class CSVSparseDataImporter {
    protected AnchorPane anchorPane;
    protected VBox vbox;
    protected CSVSpreadSheet spreadsheetView;
    protected GridPane gridPane;

    protected CheckComboBox<String> cbChannels;
    protected TextField tfCSVFile;
    protected Button btnCSVFile;
    protected HBox hboxProgressBar;
    protected ProgressBar progressBar;
    protected GridPane timeRangesGridPane;
    protected TextField recStartTimeTF;
    protected TextField recEndTimeTF;
    protected TextField customStartTimeTF;
    protected TextField customEndTimeTF;
    protected TextField inputStartTimeTF;
    protected TextField inputEndTimeTF;
    protected TextField offsetTimeTF;
    protected RadioButton elapsedTimeRB;
    protected RadioButton unixTimeRB;
    protected ToggleGroup radioGroup;
    protected Button btnImport;
    protected Button btnCancel;
    protected Node infoNode;

    private Stage stage; // dialog stage
    private double progressBarW;

    /**
     * Cleared by csvFileChooser while readCSV clears and re-checks the combo box items, and set
     * again on every exit after the read, so the listener runs only once the header and
     * spreadsheet match the new file.
     */
    protected boolean cbChannelsListenerEnabled = true;

    protected String csvExt = "csv";
    protected String previousDir = null;
    /**
     * Stays null until the chooser returns a file; importButtonState, readCSV, readCSVTimeRange
     * and csvImport all read it.
     */
    protected File csvFile = null;

    /**
     * Created anew on each import and passed to CSVImporter, which reports progress through it
     * into the progress bar.
     */
    private CSVImportTask progressTask;

    protected CSVReader csvReader = new CSVReader();
    /**
     * Holds the recording range, set in the constructor, and the CSV file's range, set by
     * readCSVTimeRange; the text fields are filled from it.
     */
    protected TimeRanges timeRanges = new TimeRanges();

    /**
     * The order matters: initialise reads the recording times from timeRanges and the widgets
     * built by buildUI, and addListeners attaches to widgets that must already exist.
     */
    public CSVSparseDataImporter() {
        // Get the recording time range
        timeRanges.setRecordingStartEndTimes();

        buildUI();
        initialise();
        addListeners();
    }

    private void buildUI() {
        double prefW = 600;
        double prefH = 555;

        // AnchorPane
        anchorPane = new AnchorPane();
        anchorPane.setPrefWidth(prefW);
        anchorPane.setPrefHeight(prefH);

        // VBox
        vbox = new VBox();
        vbox.setPadding(new Insets(10, 0, 0, 10));
        vbox.setPrefWidth(prefW);
        vbox.setPrefHeight(prefH);

        // Spread sheet (& scroll pane)
        spreadsheetView = new CSVSpreadSheet(5, 5, 500, 240, false);
        spreadsheetView.setPrefWidth(prefW);
        spreadsheetView.setPrefHeight(240);

        ScrollPane spreadsheetScrollPane = new ScrollPane();
        spreadsheetScrollPane.setPadding(new Insets(10, 10, 0, 0));
        // The scroll pane holds the spreadsheet's inner grid pane, not the CSVSpreadSheet object,
        // so scrolling moves that grid.
        spreadsheetScrollPane.setContent(spreadsheetView.getGridPane());

        // Channels checkboxes combo box
        cbChannels = new CheckComboBox<>();

        // CSV file widgets
        tfCSVFile = new TextField();
        tfCSVFile.setPrefWidth(300.0);
        btnCSVFile = new Button("...");

        // Progress bar hbox
        hboxProgressBar = new HBox();
        hboxProgressBar.setPadding(new Insets(20, 0, 0, 0));

        // Progress bar
        progressBar = new ProgressBar();

        btnImport = new Button("Import");
        btnCancel = new Button("Cancel");

        // Info note bubble
        buildInfoBubble();

        // GridPane
        gridPane = new GridPane();
        gridPane.setPrefWidth(prefW);
        gridPane.setPadding(new Insets(10, 0, 0, 0));
        gridPane.setHgap(10);
        gridPane.setVgap(10);

        Label csvLabel = new Label("CSV File");
        csvLabel.setPrefWidth(120);
        gridPane.add(csvLabel, 0, 0);
        gridPane.add(tfCSVFile, 1, 0);
        gridPane.add(btnCSVFile, 2, 0);

        Label channelsLabel = new Label("Channels");
        channelsLabel.setPrefWidth(120);
        gridPane.add(channelsLabel, 0, 1);
        gridPane.add(cbChannels, 1, 1);

        // Recording Time Range
        recStartTimeTF = new TextField();
        recEndTimeTF = new TextField();

        // The recording range fields are display-only; initialise fills them once from timeRanges.
        recStartTimeTF.setEditable(false);
        recStartTimeTF.setDisable(true);
        recEndTimeTF.setEditable(false);
        recEndTimeTF.setDisable(true);

        recStartTimeTF.setPrefWidth(100);
        recEndTimeTF.setPrefWidth(100);

        HBox recHBox1 = timeRangeHBox("From:", recStartTimeTF);
        HBox recHBox2 = timeRangeHBox("To:", recEndTimeTF);

        // Custom Channels Time Range
        customStartTimeTF = new TextField();
        customEndTimeTF = new TextField();

        // Also display-only; csvFileChooser fills them after each file whose time range could be
        // read.
        customStartTimeTF.setEditable(false);
        customStartTimeTF.setDisable(true);
        customEndTimeTF.setEditable(false);
        customEndTimeTF.setDisable(true);

        customStartTimeTF.setPrefWidth(100);
        customEndTimeTF.setPrefWidth(100);

        HBox cusHBox1 = timeRangeHBox("From:", customStartTimeTF);
        HBox cusHBox2 = timeRangeHBox("To:", customEndTimeTF);

        // Input Time Range
        inputStartTimeTF = new TextField();
        inputEndTimeTF = new TextField();

        // The user may edit the input range; csvImport passes the trimmed text to CSVImporter as
        // the minimum and maximum time, without checking it here.
        inputStartTimeTF.setEditable(true);
        inputEndTimeTF.setEditable(true);

        inputStartTimeTF.setPrefWidth(100);
        inputEndTimeTF.setPrefWidth(100);

        HBox inputHBox1 = timeRangeHBox("From:", inputStartTimeTF);
        HBox inoutHBox2 = timeRangeHBox("To:", inputEndTimeTF);


        // Define grid pane for time ranges
        timeRangesGridPane = new GridPane();

        // The three column widths of 30, 35 and 35 percent add up to the full width: labels left,
        // the From and To boxes right-aligned.
        ColumnConstraints col0 = new ColumnConstraints();
        col0.setPercentWidth(30);
        col0.setHalignment(HPos.LEFT);
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(35);
        col1.setHalignment(HPos.RIGHT);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(35);
        col2.setHalignment(HPos.RIGHT);

        timeRangesGridPane.getColumnConstraints().addAll(col0, col1, col2);

        timeRangesGridPane.setPadding(new Insets(10, 10, 0, 0));
        timeRangesGridPane.setHgap(10);
        timeRangesGridPane.setVgap(10);

        timeRangesGridPane.add(new Label("Recording Time Range"), 0, 0);
        timeRangesGridPane.add(recHBox1, 1, 0);
        timeRangesGridPane.add(recHBox2, 2, 0);

        timeRangesGridPane.add(new Label("Custom Channels Time Range"), 0, 1);
        timeRangesGridPane.add(cusHBox1, 1, 1);
        timeRangesGridPane.add(cusHBox2, 2, 1);

        timeRangesGridPane.add(new Label("Input Time Range"), 0, 2);
        timeRangesGridPane.add(inputHBox1, 1, 2);
        timeRangesGridPane.add(inoutHBox2, 2, 2);


        // Offset time and time type
        offsetTimeTF = new TextField();
        offsetTimeTF.setEditable(true);
        offsetTimeTF.setPrefWidth(100);
        offsetTimeTF.setMaxWidth(100);   // Fix size

        elapsedTimeRB = new RadioButton("Elapsed Time");
        elapsedTimeRB.setSelected(true);
        unixTimeRB = new RadioButton("Unix Time");
        unixTimeRB.setSelected(false);

        // In the toggle group the two buttons exclude each other, and Elapsed Time starts
        // selected, so csvImport finds a selected toggle to read its text from.
        radioGroup = new ToggleGroup();
        elapsedTimeRB.setToggleGroup(radioGroup);
        unixTimeRB.setToggleGroup(radioGroup);

        HBox timeTypeHBox = timeType(elapsedTimeRB, unixTimeRB);

        timeRangesGridPane.add(new Label("Offset Time"), 0, 3);
        timeRangesGridPane.add(offsetTimeTF, 1, 3);
        timeRangesGridPane.add(timeTypeHBox, 2, 3);

        // Setup up the progress bar hbox
        hboxProgressBar.getChildren().add(progressBar);

        // ButtonBar
        ButtonBar buttonBar = new ButtonBar();
        buttonBar.setPrefWidth(500);
        buttonBar.setPadding(new Insets(10, 10, 0, 0));

        buttonBar.getButtons().add(btnImport);
        buttonBar.getButtons().add(btnCancel);
        // infoNode is set by buildInfoBubble earlier in this method; moving that call after this
        // line would add a null node to the button bar.
        buttonBar.getButtons().add(infoNode);

        // Set up the VBox
        vbox.getChildren().add(spreadsheetScrollPane);
        vbox.getChildren().add(gridPane);
        vbox.getChildren().add(timeRangesGridPane);
        vbox.getChildren().add(hboxProgressBar);
        vbox.getChildren().add(buttonBar);

        anchorPane.getChildren().add(vbox);

        // Set up the dialog
        Scene scene = new Scene(anchorPane);
        stage = new Stage();
        stage.setTitle("CSV Import Of Custom Channels");

        // The icon is loaded as a resource relative to the AboutDialog instance's class;
        // requireNonNull makes a missing icon fail here, while the dialog is built, with a
        // NullPointerException.
        stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.getInstance().getClass().getResourceAsStream("icons/QPS_16x16.png"))));

        stage.setScene(scene);
        // Owned by the primary stage, so the dialog stays tied to the main window.
        stage.initOwner(Globals.primaryStage);
        stage.setResizable(false);

        // The window close box goes through hide(), the same path as Cancel and a finished import,
        // so the stage object is kept and show() can reopen it.
        stage.setOnCloseRequest(windowEvent -> hide());
    }


    private void buildInfoBubble() {
        // The help text is built by concatenation and shown in an InfoCircle popover titled
        // "Import Custom Channels Info", with its arrow at the bottom left.
        String text = "";

        text += "This dialog imports user-defined custom channels from a CSV file into an existing QPS recording.\n\n";
        text += "The CSV files must contain a header of the form:\n\n";
        text += "Time nS, ChannelName GroupName Units, ...\n\n";
        text += "For example:\n\n";
        text += "Time nS,A current mA,A voltage mV,B current mA,B voltage mV,C current mA, ..., Annotation Type,Annotation Text\n";
        text += "0,62,-98,37,56,53,121,23,-6,2,6,2,1,57,55,54,7,,\n";
        text += "125000,37,48,2,44,-59,-69,10,1,0,4,5,1,57,55,54,7,,\n";
        text += "...\n\n";
        text += "If you are unsure about the required format then first export a QPS recording to CSV format and copy the required format.\n\n";
        text += "Select the CSV [.csv] file using the \"...\" \"CSV File\" file selector. " +
                "The \"Channels\" combo-box will list all of the read channels.\n\n";
        text += "\"Recording Time Range\" shows the from/to time range of the open recording.\n\n";
        text += "\"Custom Channels Time Range\" shows the from/to time range of the channels defined in the CSV file.\n\n";
        text += "\"Input Time Range\" defines the time range applied when importing the custom channels.\n\n";
        text += "\"Offset Time \" specifies an offset time as either an elapsed time since the start of the recording or as a Unix time stamp.\n\n";
        text += "To import the custom channels click the \"Import\" button.";

        InfoCircle infoCircle = new InfoCircle(text, 8,
                300, 340, "Import Custom Channels Info", PopOver.ArrowLocation.BOTTOM_LEFT);
        infoNode = infoCircle.createNode();
    }


    /**
     * Places a right-aligned label and the given field side by side; the parameter name says start
     * time, but it is used for the To fields as well.
     */
    private HBox timeRangeHBox(String descriptor, TextField startTimeTF) {
        HBox hbox = new HBox();
        hbox.setSpacing(10);
        hbox.setAlignment(Pos.CENTER_RIGHT);
        hbox.getChildren().add(new Label(descriptor));
        hbox.getChildren().add(startTimeTF);
        return hbox;
    }

    private HBox timeType(RadioButton rb1, RadioButton rb2) {
        HBox hbox = new HBox();
        hbox.setSpacing(10);
        hbox.setAlignment(Pos.CENTER_RIGHT);
        hbox.getChildren().add(rb1);
        hbox.getChildren().add(rb2);
        return hbox;
    }

    /**
     * Import starts disabled and is enabled only by csvFileChooser after a file has been chosen
     * and read.
     */
    private void initialise() {
        // Make the csv text field read-only
        tfCSVFile.setEditable(false);

        // Disable the import button
        btnImport.setDisable(true);

        cbChannels.setPrefWidth(200.0);
        tfCSVFile.setPrefWidth(400.0);

        // Reset the progress bar
        progressBar.setProgress(0.0);

        // Force progress bar to requested size
        progressBarW = 200;
        progressBar.setMinWidth(progressBarW);
        progressBar.setPrefWidth(progressBarW);
        // The minimum and preferred widths are both 200 and the maximum is 200.5, so the layout
        // cannot stretch or shrink the bar.
        progressBar.setMaxWidth(progressBarW + 0.5f);

        // Show the progressbar
        showProgressBar(true);

        // Recording time range
        recStartTimeTF.setText(timeRanges.getRecordingStartTime().formattedTimeUnit());
        recEndTimeTF.setText(timeRanges.getRecordingEndTime().formattedTimeUnit());
    }

    private void addListeners() {
        // Checkboxes combobox listener
        cbChannels.getCheckModel().getCheckedItems().addListener(new ListChangeListener<String>() {
            @Override
            public void onChanged(Change<? extends String> changed) {
                // Skips the events fired by readCSV's clear, addAll and checkAll, when the header
                // and spreadsheet may not yet match.
                if (!cbChannelsListenerEnabled)
                    return;

                ObservableList<String> checkedItems = cbChannels.getCheckModel().getCheckedItems();
                List<String> uncheckedItems = new ArrayList<>();

                // Get any unchecked items
                CSVHeader csvHeader = csvReader.getHeader();
                // The unchecked set is the allowed channels minus the checked items; with allowed
                // [A, B, C] and checked [A, C], only B is struck through.
                List<String> csvHeaderColNames = csvHeader.getAllowedChannels();
                for (String csvHeaderColName : csvHeaderColNames) {
                    if (!checkedItems.contains(csvHeaderColName)) {
                        uncheckedItems.add(csvHeaderColName);
                    }
                }

                // Checked items check header cell style
                for (String checkedColHeaderName : checkedItems) {
                    // Unchecking a column only strikes its cells; its header keeps the bold style
                    // set by makeHeaderCellsBold or an earlier check.
                    columnSelected(checkedColHeaderName, true);
                }

                // Unchecked items uncheck header cell style
                for (String uncheckedColHeaderName : uncheckedItems) {
                    columnSelected(uncheckedColHeaderName, false);
                }
            }
        });

        // CSV file button
        btnCSVFile.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {

                csvFileChooser();
            }
        });

        // Import button
        btnImport.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                csvImport();
            }
        });

        // Cancel button
        btnCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                cancel();
            }
        });
    }


    private void csvFileChooser() {
        // Disable the Import button whilst reading
        btnImport.setDisable(true);

        FileChooser fileChooser = new FileChooser();

        // Sensible dir
        String fileDirectory = previousDir;
        if (fileDirectory == null) {
            fileDirectory = ConfigManager.getInstance().getUserConfigManager().getPreviousUserDirectory();
            if (fileDirectory == null) {
                fileDirectory = ConfigManager.getInstance().getUserConfigManager().getFileDirectory();
            }
        }
        File initialDir = new File(fileDirectory);
        // A directory that no longer exists is replaced by null, so the chooser opens in its own
        // default place.
        if (!initialDir.exists())
            initialDir = null;
        fileChooser.setInitialDirectory(initialDir);

        // Filter on .csv
        FileChooser.ExtensionFilter csvExtFilter = new FileChooser.ExtensionFilter("CSV Files (." + csvExt + ")", "*." + csvExt);
        fileChooser.getExtensionFilters().add(csvExtFilter);

        fileChooser.setTitle("CSV File Selection");

        // Show the dialog
        File selectedFile = fileChooser.showOpenDialog(Globals.primaryStage);
        // Cancelling the chooser keeps the earlier file and fields as they were, with Import left
        // disabled by the first step.
        if (selectedFile == null) {
            return;
        }

        // Remember the .csv file and its directory
        csvFile = selectedFile;
        tfCSVFile.setText(selectedFile.getAbsolutePath());
        previousDir = selectedFile.getParent();

        // Enable the import button
        importButtonState();

        // Disable the cbChannels listener
        cbChannelsListenerEnabled = false;

        // Read the CSV file
        boolean ok = readCSV();
        // On a read failure the listener flag is restored and Import disabled, but csvFile and the
        // path field keep the file that failed.
        if (!ok) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(stage);
            alert.setTitle("CSV Import Error");
            alert.setHeaderText("CSV reader error");
            String message = "An error occurred reading the .csv file";
            alert.setContentText(message);
            alert.showAndWait();
            cbChannelsListenerEnabled = true;
            btnImport.setDisable(true);
            return;
        }

        // Get the time range of the CSV file
        ok = readCSVTimeRange();
        if (!ok) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(stage);
            alert.setTitle("CSV Import Error");
            alert.setHeaderText("CSV reader error");
            String message = "An error occurred extracting the custom channel time range from the .csv file";
            alert.setContentText(message);
            alert.showAndWait();
            cbChannelsListenerEnabled = true;
            btnImport.setDisable(true);
            return;
        }

        // Custom channels time range
        customStartTimeTF.setText(timeRanges.getCustomChannelsStartTime().formattedTimeUnit());
        customEndTimeTF.setText(timeRanges.getCustomChannelsEndTime().formattedTimeUnit());

        // Input time range
        inputStartTimeTF.setText(timeRanges.getCustomChannelsStartTime().formattedTimeUnit());
        inputEndTimeTF.setText(timeRanges.getCustomChannelsEndTime().formattedTimeUnit());

        // Offset time
        offsetTimeTF.setText("0nS");

        // Enable the cbChannels listener
        cbChannelsListenerEnabled = true;

        // Reached only after a successful read, so Import is enabled for a file that loaded.
        btnImport.setDisable(false);
    }

    /**
     * Builds the header as the time column followed by the allowed channels; with allowed ["A
     * current mA", "A voltage mV"] the spreadsheet gets three columns, time first.
     */
    private boolean readCSV() {
        // Read the CSV file
        boolean ok = csvReader.readFile(csvFile.getAbsolutePath());
        if (!ok)
            return false;

        CSVHeader csvHeader = csvReader.getHeader();
        String timeColumn = csvHeader.getTimeUnits();
        List<String> allowedChannels = csvHeader.getAllowedChannels();

        CSVDataRows csvDataRows = csvReader.getDataRows();

        // Show the CSV data in the spreadsheet

        // Create the CSV spread sheet header
        List<String> headerColumns = new ArrayList<>();
        headerColumns.add(timeColumn);
        headerColumns.addAll(allowedChannels);
        CSVSpreadSheetHeader header = new CSVSpreadSheetHeader(headerColumns);

        // Create the CSV spread sheet data rows
        List<CSVSpreadSheetDataRow> dataRows = new ArrayList<>();
        // One spreadsheet row per CSV data row, with the values in the order the reader returned
        // them.
        for (int row = 0; row < csvDataRows.size(); row++) {
            CSVDataRow csvDataRow = csvDataRows.get(row);
            List<Double> rowValues = csvDataRow.getValues();
            CSVSpreadSheetDataRow spreadSheetDataRow = new CSVSpreadSheetDataRow(rowValues);
            dataRows.add(spreadSheetDataRow);
        }

        // CSV spread sheet
        spreadsheetView.setHeaderAndDataRows(header, dataRows);
        // Called after the header and rows are set, since it works on the sheet those define.
        spreadsheetView.addAdditionalDataRow();

        // CheckComboBox the channels legend
        cbChannels.getItems().clear();
        cbChannels.getItems().addAll(allowedChannels);
        cbChannels.getCheckModel().checkAll();

        // Make the header cells bold
        makeHeaderCellsBold();

        return true;
    }

    /**
     * The reader returns an array holding the minimum time, the maximum time and the time units;
     * null units is the failure signal here.
     */
    private boolean readCSVTimeRange() {
        // Read time range of the CSV file
        Object[] timeRange = csvReader.readTimeRange(csvFile.getAbsolutePath());

        long minTime = (Long) timeRange[0];
        long maxTime = (Long) timeRange[1];
        String timeUnits = (String) timeRange[2];
        if (timeUnits == null) {
            return false;
        }

        // Set the custom channels time range
        timeRanges.setCustomChannelsStartEndTimes(minTime, maxTime, timeUnits);

        return true;
    }


    /**
     * Looks up the column's cell nodes by header name and replaces each node's inline style with
     * strikethrough on or off.
     */
    private void columnSelected(String colHeaderName, boolean selected) {
        String cellStyle;

        // Make the selected channels not strike through
        if (selected)
            cellStyle = "-fx-strikethrough: false;";
        else
            cellStyle = "-fx-strikethrough: true;";

        // Get all column cells as nodes
        List<Node> columnCellNodes = spreadsheetView.columnCellNodes(colHeaderName);
        for (Node cellNode : columnCellNodes) {
            cellNode.setStyle(cellStyle);
        }

        // Selected make the header bold
        if (selected)
            makeHeaderCellBold(spreadsheetView.columnIndex(colHeaderName));
    }

    /**
     * setStyle replaces the whole inline style of the header node instead of adding to it.
     */
    private void makeHeaderCellBold(int columnIndex) {
        List<Node> headerCellNodes = spreadsheetView.headerCellNodes();
        Node headerCellNode = headerCellNodes.get(columnIndex);
        headerCellNode.setStyle("-fx-font-weight: bold;");
    }

    private void makeHeaderCellsBold() {
        List<Node> headerCellNodes = spreadsheetView.headerCellNodes();
        for (int i = 0; i < headerCellNodes.size(); i++) {
            Node headerCellNode = headerCellNodes.get(i);
            headerCellNode.setStyle("-fx-font-weight: bold;");
        }
    }

    /**
     * Returns the check model's checked list itself rather than a copy.
     */
    public List<String> selectedChannels() {
        return cbChannels.getCheckModel().getCheckedItems();
    }

    /**
     * Enables Import only when a file is chosen, else disables it.
     */
    private void importButtonState() {
        // Import is only possible once a CSV file is selected
        if (csvFile != null)
            btnImport.setDisable(false);
        else
            btnImport.setDisable(true);
    }


    /**
     * Hides or shows both the bar and its HBox.
     */
    private void showProgressBar(boolean visible) {
        progressBar.setVisible(visible);
        hboxProgressBar.setVisible(visible);
    }

    private void clearSpreadSheetCells() {
        // Clear all of the cell texts
        spreadsheetView.clearSpreadSheetCells();
    }

    private void cancel() {
        hide();
    }

    /**
     * Returns early, with no channels created, if nothing is checked.
     */
    private void csvImport() {

        // Selected channels to import
        List<String> selectedChannels = selectedChannels();
        if (selectedChannels.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.initOwner(stage);
            alert.setTitle("CSV Import Error");
            alert.setHeaderText("Selected Channels");
            alert.setContentText("No channels have been selected");
            alert.showAndWait();
            return;
        }

        // Reset the progress bar
        progressBar.setProgress(0.0);

        // Task for displaying CSV import progress
        int numberLinesInCSVFile = csvReader.numberLinesInCSVFile(csvFile);
        progressTask = new CSVImportTask(progressBar.progressProperty(), numberLinesInCSVFile);
        Thread thread = new Thread(progressTask);
        thread.start();

        // Create custom channels.
        for (String selectedChannel : selectedChannels) {
            // Each entry is split on single spaces into channel, group and units, following the
            // "ChannelName GroupName Units" header form: "A current mA" gives channel "A", group
            // "current", units "mA".
            String[] tokens = selectedChannel.split(" ");
            String channel = tokens[0];
            String group = tokens[1];
            String units = tokens[2];

            // Create the channel
            boolean usePrefix = false;   // Don't use the prefix
            SparseChannelHandler sparseChannelHandler = new SparseChannelHandler(group, channel, units, usePrefix);
            boolean ok = sparseChannelHandler.createChannel();
            // The first failure stops the loop with an alert; channels made earlier in this loop
            // are not removed here, and the file import is not run.
            if (!ok) {
                String errMsg = sparseChannelHandler.getErrorMsg();

                // Report error
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.initOwner(stage);
                alert.setTitle("CSV Import Error");
                alert.setHeaderText("Creating Custom Channels");
                alert.setContentText(errMsg);
                alert.showAndWait();
                return;
            }
        }

        // Import the CSV file

        // CSV file
        String filePath = csvFile.getAbsolutePath();

        // Delimiter
        String delimiter = ",";       // Always a CSV file

        // Time range
        String minTime = inputStartTimeTF.getText().trim();
        String maxTime = inputEndTimeTF.getText().trim();

        // Offset time
        String offsetTime = offsetTimeTF.getText().trim();

        // Elapsed or unix time
        RadioButton selectedRadioButton = (RadioButton) radioGroup.getSelectedToggle();
        boolean isElapsedTime = true;
        if (selectedRadioButton.getText().equals(unixTimeRB.getText())) {
            isElapsedTime = false;
        }

        // Builds "group:channel" names in check order: "A current mA" becomes "current:A".
        String[] group_channels = new String[selectedChannels.size()];
        for (int i = 0; i < selectedChannels.size(); i++) {
            String selectedChannel = selectedChannels.get(i);
            String[] tokens = selectedChannel.split(" ");
            String channel = tokens[0];
            String group = tokens[1];

            String group_channel = group + ":" + channel;
            group_channels[i] = group_channel;
        }

        // Import the selected channels
        CSVImporter csvImporter = new CSVImporter(filePath, delimiter, minTime, maxTime, offsetTime, isElapsedTime,
                group_channels, progressTask);
        CmdStruct qpsCommand = csvImporter.importFile();

        // Error during import ?
        if (!qpsCommand.response.getFirst().equals("OK")) {
            String errMsg = csvImporter.getErrorMsg();

            // Report error
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(stage);
            alert.setTitle("CSV Import Error");
            alert.setHeaderText("CSV import");
            alert.setContentText(errMsg);
            alert.showAndWait();
            return;
        }

        // Delete the cached stats
        CacheStats.getInstance().deleteStatsDirAndFiles();
        if (CacheStats.getInstance().isGenerateTimelineStats())
            CacheStats.getInstance().deleteTimelineDirAndFiles();

        // Regenerate the statistics
        CacheStats.getInstance().generateStatsFileFromExistingRecording_Con(true);
        ((ChartWindowController) Globals.chartWindowClass).forceReread();

        // Close dialog
        hide();
    }

    /**
     * Shows the same stage built by the constructor, with whatever file and fields were loaded
     * before it was hidden.
     */
    public void show() {
        stage.show();
    }

    public void hide() {
        stage.hide();
    }

}
