/*
 * Builds and runs a non-modal JavaFX dialog that converts a batch of recordings, each a directory
 * holding a .qps file, into a chosen destination directory. Choosing or typing a source path
 * rescans it into a checkbox list of candidate recordings, all ticked by default. Pressing Convert
 * runs a chain of checks in a fixed order: distinct paths, both exist, enough free space,
 * destination not itself a recording, no source directly inside it, and approval of name clashes.
 * Only then do two background threads start, one driving the progress bar and one running the
 * converter. The converting flag keeps Convert disabled until convertComplete clears it, stores
 * the results and shows the outcome label and results button.
 */
package archive.dsconverter.batchconverter;

import appBase.AboutDialog;

import application.Globals;
import application.qpsMain;

import archive.dsconverter.ProgressBarTask;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.apache.commons.io.FileUtils;
import org.controlsfx.control.PopOver;

import properties.ConfigManager;

import utils.javafx.InfoCircle;

public class BatchDataStorageConverterDialog {

    private Stage stage;

    private TextField srcRecDirTextField;
    private ListView<RecordingDirectory> srcRecDirsListView;
    private TextField dstRecDirTextField;
    private ChoiceBox<String> versionChoiceBox;

    /**
     * Protected rather than private; convert() hands it to the progress task, and initialise()
     * resets it to 0.
     */
    protected ProgressBar progressBar;

    private Label userFeedbackLabel;
    private Button resultsButton;
    /**
     * Filled only by convertComplete and read by showResults; the button that calls showResults
     * stays hidden until the first batch finishes and is hidden again at the start of each
     * convert().
     */
    private List<BatchConversionResult> batchConversionResults;

    private Button convertButton;
    /**
     * True from the moment the worker threads are launched in convert() until convertComplete
     * clears it; while set, neither the text listeners nor enableConvertButton will re-enable
     * Convert, so a second batch cannot be started over the first.
     */
    private boolean converting;

    protected Node infoNode;

    /**
     * Mirror of the source text field, updated on every keystroke by its listener and by the
     * directory chooser; convert() overwrites it with the trimmed text before validating.
     */
    protected String srcRecDir;
    /**
     * Set only by the destination chooser and by convert(); typing in the destination field does
     * not update it, so convert() re-reads the field before any check uses it.
     */
    protected String dstRecDir;

    /**
     * Backing list of the ListView, holding one entry per recording found by the last scan;
     * entries are kept sorted by path and their ticks decide which directories are converted.
     */
    private ObservableList<RecordingDirectory> srcRecDirs;

    /**
     * Aggregate "all selected" checkbox: cbListener ticks it when every entry is ticked and clears
     * it when any entry is unticked, and ticking it ticks every entry.
     */
    private final CheckBox cb = new CheckBox();
    /**
     * Attached to each entry's selected property in addSrcRecDir, so buildListView must create it
     * before the first scan.
     */
    private ChangeListener<Boolean> cbListener;

    /**
     * buildUI must run first, because initialise sets text on fields it creates, and that setText
     * fires the source field listener, which needs the list and Convert button to exist already.
     */
    public BatchDataStorageConverterDialog() {
        buildUI();
        initialise();
    }

    private void buildUI() {

        BorderPane pane = new BorderPane();
        double width = 400.0;
        double height = 660.0;
        pane.setPrefWidth(width);
        pane.setPrefHeight(height);

        VBox container = new VBox();
        container.setPadding(new Insets(10.0));
        AnchorPane.setTopAnchor(container, 0.0);
        AnchorPane.setBottomAnchor(container, 0.0);
        AnchorPane.setRightAnchor(container, 0.0);
        AnchorPane.setLeftAnchor(container, 0.0);

        Label srcRedDirLabel = new Label("Source Recording Directory");

        srcRecDirTextField = new TextField();
        srcRecDirTextField.setPadding(new Insets(5.0, 5.0, 0.0, 0.0));
        double tfW = 360.0;
        srcRecDirTextField.setPrefWidth(tfW);
        srcRecDirTextField.setMinWidth(tfW);
        // Each edit, down to a single keystroke, rescans the directory and repopulates the list.
        // The listener refers to the destination field and Convert button created further down;
        // that holds because no text change happens until initialise runs.
        srcRecDirTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            srcRecDir = newValue;
            populateListView();
            // Enable the convert button if possible, depending on whether all text fields have been filled in
            if (!converting && !srcRecDirTextField.getText().isEmpty() && !dstRecDirTextField.getText().isEmpty()) {
                convertButton.setDisable(false);
            } else {
                convertButton.setDisable(true);
            }
        });
        Button srcRecDirButton = new Button("...");
        srcRecDirButton.setPadding(new Insets(0.0, 0.0, 0.0, 5.0));
        srcRecDirButton.setOnAction(event -> srcRecDirButtonListener());

        buildListView();

        Label srcDirSelectionLabel = new Label("Source Recording Directory Selection");
        srcDirSelectionLabel.setPadding(new Insets(5.0, 0.0, 0.0, 0.0));

        Button selectAllButton = new Button("Select All");
        selectAllButton.setPadding(new Insets(5.0, 5.0, 0.0, 0.0));
        selectAllButton.setOnAction(event -> srcSelectAll());

        Button deselectAllButton = new Button("De-Select All");
        deselectAllButton.setPadding(new Insets(5.0, 5.0, 0.0, 0.0));
        deselectAllButton.setOnAction(event -> srcDeselectAll());

        Label dstRedDirLabel = new Label("Destination Recording Directory");
        dstRedDirLabel.setPadding(new Insets(5.0, 0.0, 0.0, 0.0));

        dstRecDirTextField = new TextField();
        dstRecDirTextField.setPadding(new Insets(5.0, 5.0, 0.0, 0.0));
        dstRecDirTextField.setPrefWidth(tfW);
        dstRecDirTextField.setMinWidth(tfW);
        dstRecDirTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Enable the convert button if possible, depending on whether all text fields have been filled in
            if (!converting && !srcRecDirTextField.getText().isEmpty() && !dstRecDirTextField.getText().isEmpty()) {
                convertButton.setDisable(false);
            } else {
                convertButton.setDisable(true);
            }
        });
        Button dstRecDirButton = new Button("...");
        dstRecDirButton.setPadding(new Insets(0.0, 0.0, 0.0, 5.0));
        dstRecDirButton.setOnAction(event -> dstRecDirButtonListener());

        Label versionLabel = new Label("Storage Versions");
        versionLabel.setPadding(new Insets(5.0, 0.0, 0.0, 0.0));
        versionChoiceBox = new ChoiceBox<>();
        versionChoiceBox.setPrefWidth(115.0);
        versionChoiceBox.getItems().add("V1.0 --> V2.0");
        versionChoiceBox.getSelectionModel().select("V1.0 --> V2.0");

        progressBar = new ProgressBar(0.0);
        progressBar.setPadding(new Insets(5.0, 0.0, 0.0, 0.0));
        progressBar.setPrefWidth(115.0);

        userFeedbackLabel = new Label();
        userFeedbackLabel.setPadding(new Insets(5.0, 0.0, 0.0, 0.0));
        userFeedbackLabel.setWrapText(true);
        userFeedbackLabel.setTextAlignment(TextAlignment.JUSTIFY);
        // Hidden until convertComplete reports an outcome; convert() hides it again at the start
        // of each run, as it does the results button.
        userFeedbackLabel.setVisible(false);

        resultsButton = new Button("Conversion Results");
        resultsButton.setPadding(new Insets(5.0, 0.0, 0.0, 0.0));
        resultsButton.setVisible(false);
        resultsButton.setOnAction(event -> showResults());

        ButtonBar buttonBar = new ButtonBar();
        buttonBar.setPadding(new Insets(10.0, 10.0, 0.0, 0.0));
        buttonBar.setPrefHeight(50.0);
        buttonBar.setMaxHeight(50.0);
        convertButton = new Button("Convert");
        convertButton.setOnAction(event -> convert());
        Button closeButton = new Button("Close");
        closeButton.setOnAction(event -> close());

        // Must run before the button bar is filled, since it creates infoNode, which would
        // otherwise still be null when added below.
        buildInfoBubble();

        buttonBar.getButtons().addAll(convertButton, closeButton, infoNode);

        container.getChildren().add(srcRedDirLabel);
        HBox srcHBox = new HBox();
        srcHBox.setPrefWidth(380.0);
        HBox.setMargin(srcRecDirTextField, new Insets(0.0, 5.0, 0.0, 0.0));
        srcHBox.getChildren().addAll(srcRecDirTextField, srcRecDirButton);
        container.getChildren().add(srcHBox);
        container.getChildren().add(srcDirSelectionLabel);
        container.getChildren().add(srcRecDirsListView);
        HBox srcSelectionButtonsHBox = new HBox();
        srcSelectionButtonsHBox.setPrefWidth(380.0);
        srcSelectionButtonsHBox.setPadding(new Insets(5.0, 0.0, 0.0, 0.0));
        HBox.setMargin(selectAllButton, new Insets(0.0, 5.0, 0.0, 0.0));
        srcSelectionButtonsHBox.getChildren().addAll(selectAllButton, deselectAllButton);
        container.getChildren().add(srcSelectionButtonsHBox);
        container.getChildren().add(dstRedDirLabel);
        HBox dstHBox = new HBox();
        dstHBox.setPrefWidth(380.0);
        HBox.setMargin(dstRecDirTextField, new Insets(0.0, 5.0, 0.0, 0.0));
        dstHBox.getChildren().addAll(dstRecDirTextField, dstRecDirButton);
        container.getChildren().add(dstHBox);
        container.getChildren().add(versionLabel);
        container.getChildren().add(versionChoiceBox);
        container.getChildren().add(progressBar);
        container.getChildren().add(userFeedbackLabel);
        container.getChildren().add(resultsButton);

        pane.setCenter(container);
        pane.setBottom(buttonBar);

        Scene scene = new Scene(pane);
        // Objects.requireNonNull makes a missing stylesheet resource throw NullPointerException
        // here, failing construction instead of leaving the scene unstyled.
        scene.getStylesheets().add(Objects.requireNonNull(AboutDialog.class.getResource("AppStyleSheet.css")).toExternalForm());
        scene.getStylesheets().add(Objects.requireNonNull(qpsMain.class.getResource("application.css")).toExternalForm());
        scene.getStylesheets().add(Objects.requireNonNull(qpsMain.class.getResource("ChartWindow.css")).toExternalForm());

        stage = new Stage();
        stage.getIcons().addAll(Globals.applicationIcons);
        stage.setTitle("Batch Data Storage Converter");
        stage.setScene(scene);

        // Owned by the main window but non-modal, so the main window stays usable while a batch
        // runs.
        stage.initOwner(Globals.primaryStage);
        stage.setResizable(false);
        stage.initModality(Modality.NONE);

        // Closing the window only hides the stage; the same dialog object, with its fields and
        // list, can be shown again through show().
        stage.setOnCloseRequest(event -> hide());
        stage.setOnShown(event -> show());

    }

    private void buildListView() {

        // The same list is passed to setItems, so changes to srcRecDirs appear in the view
        // directly.
        srcRecDirs = FXCollections.observableArrayList();
        srcRecDirsListView = new ListView<>();
        srcRecDirsListView.setItems(srcRecDirs);
        srcRecDirsListView.setPrefSize(400.0, 320.0);
        srcRecDirsListView.setEditable(true);

        // Gives CheckBoxListCell each entry's selected property; the cell's checkbox is bound to
        // it both ways, so ticking a row changes the entry and setSelected on an entry updates the
        // row.
        Callback<RecordingDirectory, ObservableValue<Boolean>> getProperty = new Callback<RecordingDirectory, ObservableValue<Boolean>>() {
            @Override
            public BooleanProperty call(RecordingDirectory recDir) {
                return recDir.selectedProperty();
            }
        };

        // Set the list as cell factory
        Callback<ListView<RecordingDirectory>, ListCell<RecordingDirectory>> forListView = CheckBoxListCell.forListView(getProperty);
        srcRecDirsListView.setCellFactory(forListView);

        // Keeps the "select all" checkbox in step with the list items
        cbListener = new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean selected) {
                if (selected) {
                    // Check whether all list items are selected
                    boolean flag = true;
                    for (RecordingDirectory recDir : srcRecDirs){
                        if (!recDir.isSelected()){
                            flag = false;
                            break;
                        }
                    }
                    if (flag){
                        cb.setSelected(true);
                    }
                } else {
                    cb.setSelected(false);
                }
            }
        };

        // Add checkbox listener
        cb.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue){
                    for (RecordingDirectory recDir : srcRecDirs){
                        recDir.setSelected(true);
                    }
                }
            }
        });

    }

    private void buildInfoBubble(){

        String text = "This dialog converts one or more recordings from the previous data storage format to a newer format. During the conversion the original recordings remain unaltered so that your data remains intact.\n\n";
        text += "Select a source directory that can contain one or more recordings. By default all directories containing a .qps file are selected, but these can be enabled/disabled as you wish. Sub-directories that do not contain a .qps file are not listed.\n\n";
        text += "Select a destination directory in which to place the converted recordings. The converted recordings will be assigned the same directory and .qps names.\n\n";
        text += "During the conversion your original recordings remain unaltered. Since copies will be made ensure you have sufficient disk space to store the converted recordings, although a free space test is performed as part of the conversion.";
        InfoCircle infoCircle = new InfoCircle(text, 8, 300, 340,"Recordings Converter Info", PopOver.ArrowLocation.BOTTOM_LEFT);
        infoNode = infoCircle.createNode();

    }

    private void initialise() {

        // The configured archive root, when set, prefills the source field so the dialog opens
        // with its recordings already listed; otherwise the source starts empty.
        String archiveRoot = ConfigManager.getInstance().getUserConfigManager().getArchiveRoot();
        String srcRecDirInitial = "";
        if (archiveRoot != null && !archiveRoot.isEmpty()) {
            srcRecDirInitial = archiveRoot;
        }
        String dstRecDirInitial = "";
        // A non-empty source text fires the field listener, which scans the directory and sets
        // Convert's state; with the destination empty that state is disabled, and the explicit
        // setDisable below keeps it so even when no change event fires.
        srcRecDirTextField.setText(srcRecDirInitial);
        dstRecDirTextField.setText(dstRecDirInitial);
        srcRecDir = srcRecDirInitial;
        dstRecDir = dstRecDirInitial;
        progressBar.setProgress(0.0);
        convertButton.setDisable(true);

    }

    /**
     * Disables Convert while the chooser is open, then rescans and recomputes the button state.
     * Setting the text also fires the field listener, which rescans as well; the explicit
     * populateListView covers a cancelled chooser, where the current path is rescanned unchanged.
     */
    private void srcRecDirButtonListener() {
        convertButton.setDisable(true);
        DirectoryChooser directoryChooser = new DirectoryChooser();
        // Starts the chooser at the current path only when that path exists; otherwise the
        // platform default is used.
        if (srcRecDir != null && !srcRecDir.isEmpty()){
            File f = new File(srcRecDir);
            if (f.exists()){
                directoryChooser.setInitialDirectory(new File(srcRecDir));
            }
        }
        File selectedDirectory = directoryChooser.showDialog(stage);
        if (selectedDirectory != null) {
            srcRecDirTextField.setText(selectedDirectory.getAbsolutePath());
            srcRecDir = selectedDirectory.getAbsolutePath();
        }
        populateListView();
        // Unlike the text listeners, this also requires the scan to have found at least one
        // recording.
        convertButton.setDisable(!enableConvertButton());
    }

    private void dstRecDirButtonListener() {
        convertButton.setDisable(true);
        DirectoryChooser directoryChooser = new DirectoryChooser();
        if (dstRecDir != null && !dstRecDir.isEmpty()){
            File f = new File(dstRecDir);
            if (f.exists()){
                directoryChooser.setInitialDirectory(new File(dstRecDir));
            }
        }
        File selectedDirectory = directoryChooser.showDialog(stage);
        if (selectedDirectory != null) {
            String srcRecDirText = srcRecDirTextField.getText().trim();
            String dstRecDirText = selectedDirectory.getAbsolutePath().trim();
            // Compares trimmed absolute-path strings; on a match the error is shown and the
            // previous destination is kept.
            if (srcRecDirText.equals(dstRecDirText)){
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setHeaderText("Invalid Destination Recording Directory");
                alert.setContentText("The source and destination recording directories cannot be the same.");
                alert.showAndWait();
            } else {
                dstRecDirTextField.setText(selectedDirectory.getAbsolutePath());
                dstRecDir = selectedDirectory.getAbsolutePath();
                convertButton.setDisable(!enableConvertButton());
            }
        }
    }

    /**
     * Each tick passes through the bound cells and cbListener, so the last one also ticks cb.
     */
    private void srcSelectAll() {
        for (RecordingDirectory recDir : srcRecDirsListView.getItems()){
            recDir.setSelected(true);
        }
    }

    private void srcDeselectAll() {
        // The first untick clears cb through cbListener.
        for (RecordingDirectory recDir : srcRecDirsListView.getItems()){
            recDir.setSelected(false);
        }
    }

    /**
     * Convert is allowed only when no batch is running, both paths are set and the source scan
     * found at least one recording. The ticks are not checked.
     */
    private boolean enableConvertButton(){
        if (converting || srcRecDir == null || srcRecDir.isEmpty()){
            return false;
        } else if (dstRecDir == null || dstRecDir.isEmpty()){
            return false;
        } else if (srcRecDirs.isEmpty()){
            return false;
        } else {
            return true;
        }
    }

    /**
     * Validates the request in a fixed order, stopping with an error alert at the first failure,
     * and only then starts the batch. The disk-space check walks every ticked source directory to
     * sum file sizes, so it runs only after both paths are known to exist.
     */
    private void convert() {
        userFeedbackLabel.setVisible(false);
        resultsButton.setVisible(false);
        // Re-reads both fields, trimmed, since typed edits to the destination never reach
        // dstRecDir and either field may carry surrounding spaces.
        srcRecDir = srcRecDirTextField.getText().trim();
        dstRecDir = dstRecDirTextField.getText().trim();
        // Check that the source and destination recording directories are not the same
        if (srcRecDir.equals(dstRecDir)){
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setHeaderText("Invalid Destination Recording Directory");
            alert.setContentText("The source and destination recording directories cannot be the same.");
            alert.showAndWait();
            return;
        }
        // Check that the source directory exists
        File srcFile = new File(srcRecDir);
        if (!srcFile.exists()){
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setHeaderText("Invalid Source Recording Directory");
            alert.setContentText("The source recording directory does not exist.");
            alert.showAndWait();
            return;
        }
        // Check that the destination directory exists
        File dstFile = new File(dstRecDir);
        if (!dstFile.exists()){
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setHeaderText("Invalid Destination Recording Directory");
            alert.setContentText("The destination recording directory does not exist.");
            alert.showAndWait();
            return;
        }
        // Check there is sufficient disk space
        boolean isSufficientDiskSpace = isSufficientDiskSpace();
        if (!isSufficientDiskSpace){
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setHeaderText("Insufficient Disk Space");
            String msg = "Based on the selected source recordings there is insufficient free space to perform the conversion.\n";
            msg += "The converted recordings will be of a lesser size but the available disk space is running low.\n";
            msg += "It is recommended that you either free up sufficient space, select fewer recordings or select an alternative drive.";
            alert.setContentText(msg);
            alert.showAndWait();
            return;
        }
        // Check the destination directory does not contain a .qps file
        boolean dstRecDirContainsQPSFile = doesDirContainQPSFile(new File(dstRecDir));
        if (dstRecDirContainsQPSFile){
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setHeaderText("Invalid Destination Recording Directory");
            String msg = "The destination recording directory contains a .qps file.\n";
            msg += "Are you attempting to place the converted recordings inside a recording directory?";
            alert.setContentText(msg);
            alert.showAndWait();
            return;
        }
        // Check if any of the source recording directories have the same name as any directories in the destination directory
        List<File> selectedSrcRecDirs = new ArrayList<>();
        for (RecordingDirectory recDir : srcRecDirs){
            if (recDir.isSelected()){
                File selectedSrcRecDir = new File(recDir.recDir.get());
                selectedSrcRecDirs.add(selectedSrcRecDir);
            }
        }
        File dstDir = new File(dstRecDir);
        // A recording directly inside the destination would clash with itself, and replacing it
        // would delete the source recording
        for (File selectedSrcRecDir : selectedSrcRecDirs){
            // Example: destination /data/out and source /data/out/rec1 give parent /data/out,
            // equal after normalizing, so the batch is refused.
            if (selectedSrcRecDir.toPath().toAbsolutePath().normalize().getParent().equals(dstDir.toPath().toAbsolutePath().normalize())){
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setHeaderText("Invalid Destination Recording Directory");
                alert.setContentText("The destination recording directory cannot contain a source recording directory.");
                alert.showAndWait();
                return;
            }
        }
        // Clashes are destination subdirectories named like a selected source. SrcRecDirTable
        // lists them, and its replaceExistingDstDirectories flag, read after show(), decides the
        // outcome: false ends convert() with nothing started.
        List<File> clashingRecordingDirectories = clashingSrcDstRecordingDirectories(selectedSrcRecDirs, dstDir);
        if (!clashingRecordingDirectories.isEmpty()){
            SrcRecDirTable srcRecDirTable = new SrcRecDirTable(clashingRecordingDirectories, dstDir);
            srcRecDirTable.show();
            if (!srcRecDirTable.replaceExistingDstDirectories){
                return;
            }
        }
        // Get the conversions underway
        boolean useTotalFilesProcessed = true;
        ProgressBarTask progressTask = new BatchRecsProgressBarTask(progressBar, useTotalFilesProcessed);
        new Thread(progressTask).start();
        BatchDataStorageConverter converter = new BatchDataStorageConverter(selectedSrcRecDirs, dstDir, progressTask);
        converting = true;
        convertButton.setDisable(true);
        new Thread(new RunBatchDataStorageConverter(this, converter)).start();
    }

    /**
     * Ends a batch: stores the results for the results button, clears converting, re-enables
     * Convert, then shows a green success line or a red failure line depending on convertOK.
     */
    protected void convertComplete(boolean convertOK, List<BatchConversionResult> batchConversionResults){
        this.batchConversionResults = batchConversionResults;
        resultsButton.setVisible(true);
        converting = false;
        convertButton.setDisable(false);
        if (convertOK) {
            String msg = "Successfully converted all recordings";
            userFeedbackLabel.setText(msg);
            userFeedbackLabel.setTextFill(Color.GREEN);
            userFeedbackLabel.setVisible(true);
        } else {
            userFeedbackLabel.setText("Failed to convert all recordings");
            userFeedbackLabel.setTextFill(Color.RED);
            userFeedbackLabel.setVisible(true);
        }
    }

    /**
     * Compares the destination volume's usable space with the summed size of all ticked sources,
     * and equality passes. Example: 5,000 bytes usable with ticked sources of 3,000 and 2,000
     * bytes passes, and one byte more fails. File.getUsableSpace returns 0 for a missing path,
     * which convert() has already ruled out.
     */
    private boolean isSufficientDiskSpace(){

        // Get the amount of usable space in the destination directory
        File f = new File(dstRecDir);
        long freeSpaceBytes = f.getUsableSpace();
        // Get the total size of the selected source recording directories
        long srcRecDirsSpaceBytes = 0;
        for (RecordingDirectory recDir : srcRecDirs){
            if (recDir.isSelected()){
                f = new File(recDir.recDir.get());
                // FileUtils.sizeOfDirectory walks the whole tree summing file sizes, so this
                // step's cost grows with the number of files selected.
                srcRecDirsSpaceBytes += FileUtils.sizeOfDirectory(f);
            }
        }
        if (srcRecDirsSpaceBytes > freeSpaceBytes){
            return false;
        } else {
            return true;
        }

    }

    /**
     * Counts direct children whose names end in .qps and answers true only for exactly one; zero,
     * two or more, or an unreadable directory (listFiles returns null) give false. The suffix test
     * is case-sensitive, so a.QPS is not counted.
     */
    private boolean doesDirContainQPSFile(File dir){
        File[] dirFiles = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".qps");
            }
        });
        if (dirFiles == null){
            return false;
        }
        return dirFiles.length == 1;
    }

    /**
     * Lists immediate subdirectories only, one level deep, that pass doesDirContainQPSFile; a null
     * listing, as for an unreadable path, yields an empty list.
     */
    private List<File> qpsSubDirs(File dir){

        List<File> qpsSubDirs = new ArrayList<>();
        File[] subDirs = dir.listFiles(File::isDirectory);
        if (subDirs == null){
            return qpsSubDirs;
        }
        for (File subDir : subDirs){
            if (subDir.isDirectory()){
                if (doesDirContainQPSFile(subDir)){ // only add directories which contain a .qps file
                    qpsSubDirs.add(subDir);
                }
            }
        }

        return qpsSubDirs;

    }

    /**
     * Matches each selected source by its last path segment only. Example: sources /a/rec1 and
     * /a/rec2 with destination /b and an existing /b/rec1 return [/b/rec1]; the returned files are
     * the destination paths, not the sources.
     */
    private List<File> clashingSrcDstRecordingDirectories(List<File> selectedSrcRecDirs, File dstDir){

        List<File> clashingRecordingDirectories = new ArrayList<>();
        for (File selectedSrcRecDir : selectedSrcRecDirs){
            String selectedSrcRecDirName = selectedSrcRecDir.getName();
            File dstSubDir = new File(dstDir + File.separator + selectedSrcRecDirName);
            if (dstSubDir.exists()){
                clashingRecordingDirectories.add(dstSubDir);
            }
        }

        return clashingRecordingDirectories;

    }

    /**
     * Rebuilds the list from scratch. A source that is itself a recording becomes the only entry;
     * otherwise each immediate subdirectory that is one is listed. Example: /arch holding
     * rec1/a.qps, rec2/ with no .qps and rec3/b.qps lists rec1 and rec3, both ticked. An empty or
     * missing path leaves the list empty, which keeps Convert disabled through
     * enableConvertButton.
     */
    private void populateListView(){

        clearListView();
        if (srcRecDir == null || srcRecDir.isEmpty()){
            return;
        } else {
            File dir = new File(srcRecDir);
            if (!dir.exists()){
                return;
            }
            boolean qpsDir = doesDirContainQPSFile(dir);
            if (qpsDir){ // check for the presence of a .qps file
                addSrcRecDir(srcRecDir);
            } else { // if no .qps file exists then examine sub-directories
                List<File> qpsSubDirs = qpsSubDirs(dir);
                for (File qpsSubDir : qpsSubDirs){
                    String qpsSubDirStr = qpsSubDir.getAbsolutePath();
                    addSrcRecDir(qpsSubDirStr);
                }
            }
        }

    }

    private void close() {
        hide();
    }

    public void show() {
        stage.show();
    }

    public void hide() {
        stage.hide();
    }

    /**
     * Each new entry starts ticked and gets cbListener. The list is re-sorted after every add,
     * using the new entry as the Comparator, so entries appear in path order whatever order
     * listFiles returned.
     */
    private void addSrcRecDir(String srcRecDir){
        RecordingDirectory recordingDirectory = new RecordingDirectory(true, srcRecDir);
        recordingDirectory.selectedProperty().addListener(cbListener);
        srcRecDirs.add(recordingDirectory);
        srcRecDirs.sort(recordingDirectory);
    }

    private void clearListView(){
        // srcRecDirs is the ListView's item list, so both calls clear the same list.
        srcRecDirs.clear();
        srcRecDirsListView.getItems().clear();
    }

    /**
     * Opens a new results table each time, built from the last stored results.
     */
    private void showResults(){
        BatchConversionResultsTable resultsTable = new BatchConversionResultsTable(batchConversionResults);
        resultsTable.show();
    }

    /**
     * One row of the list, a tick and a path. It also serves as the Comparator for sorting the
     * list; compare ignores the instance it is called on and orders its two arguments by path.
     */
    static class RecordingDirectory implements Comparator<RecordingDirectory> {

        protected final SimpleBooleanProperty isSelected;
        protected final SimpleStringProperty recDir;

        public RecordingDirectory(boolean isSelected, String recDir) {
            this.isSelected = new SimpleBooleanProperty(isSelected);
            this.recDir = new SimpleStringProperty(recDir);
        }

        public boolean isSelected() {
            return isSelected.get();
        }

        public void setSelected(boolean selected) {
            isSelected.set(selected);
        }

        public SimpleBooleanProperty selectedProperty() {
            return isSelected;
        }

        /**
         * The checkbox cells use this as the row label, so each row shows the full path.
         */
        @Override
        public String toString() {
            return recDir.get();
        }

        /**
         * Plain String.compareTo on full paths is case-sensitive and orders by character code, so
         * "/arch/Rec" sorts before "/arch/rec" and "/arch/rec10" before "/arch/rec2".
         */
        @Override
        public int compare(RecordingDirectory recDir1, RecordingDirectory recDir2) {
            String name1 =recDir1.toString();
            String name2 = recDir2.toString();
            return name1.compareTo(name2);
        }

    }

}
