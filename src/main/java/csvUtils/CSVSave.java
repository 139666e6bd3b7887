/*
 * Builds a modal dialog that collects CSV export settings and writes them into the CSVOptions
 * object passed in by the caller. The settings are the target file, delimiter, line terminator,
 * single or multiple file split, time column style, value precision and channel selection. The
 * constructor builds every control first and then mainInit wires listeners, loads saved settings
 * from the user config and fills the split fields, so the listeners always find their controls in
 * place. show() blocks until the dialog closes, after which the caller reads csvOptions, whose
 * canceled flag stays true unless OK passes every check. detailsHeuristic keeps the file count and
 * lines per file consistent with the data set size, and two error properties together decide
 * whether OK is enabled.
 */
package csvUtils;

import FileIO.StreamFileSet;

import application.ChartWindowController;
import application.Globals;

import com.elsano.qc.utils.Utilities;

import dataSource.FileSource;
import dataSource.StreamSource;

import java.io.File;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.controlsfx.control.decoration.Decorator;
import org.controlsfx.control.decoration.GraphicDecoration;

import properties.ConfigManager;
import properties.UserConfigManager;

public class CSVSave {

    protected Window owner;
    protected Alert alert;

    protected TextField tfFileSpecifier;
    protected Button btnSelectFile;

    protected RadioButton rbTab;
    protected RadioButton rbSemicolon;
    protected RadioButton rbComma;
    protected RadioButton rbSpace;
    protected RadioButton rbOther;
    protected TextField tfOtherDelimiter;
    protected ToggleGroup groupDelimiters;

    protected RadioButton rbLTCrLf;
    protected RadioButton rbLTCr;
    protected ToggleGroup groupLineTerminators;

    protected RadioButton rbSingleFile;
    protected Label lbDataSetLines;
    protected RadioButton rbMultipleFiles;
    protected TextField tfNumberOfFiles;
    protected TextField tfLinesPerFile;
    protected Label lbMaxFileLines;

    protected CheckBox cbExportAll;
    protected RadioButton rbTimeSinceStart;
    protected RadioButton rbHostTime;
    protected ToggleGroup groupDetailsTime;
    protected Spinner<Integer> precisionSpinner;

    protected Label channelSelectionLabel;
    protected Button channelSelectionButton;
    /**
     * Starts as "all", which matches the initial label text "Export all channels".
     */
    protected String sessionChannelsToExport = "all";

    protected Button btnOK;
    protected Button btnCancel;

    /**
     * Null when no default path could be built; set from the default path or the file chooser, and
     * copied into csvOptions.csvFile by saveOptions.
     */
    protected File selectedFile = null;
    /**
     * Caller-owned options object, changed in place; the caller reads the results from it after
     * show() returns.
     */
    protected CSVOptions csvOptions;
    protected boolean allowMultiFile;
    /**
     * When false, mainInit disables the Export All checkbox rather than hiding it.
     */
    protected boolean exportAllVisibility;

    /**
     * Checked first in okPressed; while false the export is refused with a warning and the dialog
     * state is kept.
     */
    protected boolean isFileValid = false;
    /**
     * Set by detailsHeuristic; the listener in mainInit adds or removes a warning decoration and
     * recomputes the OK button state.
     */
    protected BooleanProperty linesPerFileFieldError = new SimpleBooleanProperty(false);
    protected BooleanProperty otherDelimiterFieldError = new SimpleBooleanProperty(false);

    /**
     * Only used to pick the default file name prefix in defaultFilePath.
     */
    protected ExportType exportType;

    public enum ExportType{
        TRACE,
        STATS
    }

    /**
     * Tells detailsHeuristic which field just changed, which decides what it recomputes and what
     * it only validates.
     */
    enum DetailsField{
        DATASET_LINES,
        NUMBER_FILES,
        LINES_PER_FILE;
    }

    //Constructors
    public CSVSave(Window owner, CSVOptions csvOptions, ExportType exportType, boolean allowMultiFile, boolean exportAllVisibility) {
        // The fields must be assigned before buildUI runs, because the default file path it builds
        // reads exportType and writes csvOptions.csvFile.
        this.owner = owner;
        this.exportType = exportType;
        this.csvOptions = csvOptions;
        this.allowMultiFile = allowMultiFile;
        this.exportAllVisibility = exportAllVisibility;
        // buildUI must come before mainInit, since mainInit attaches listeners and user data to
        // the controls that buildUI creates.
        buildUI();
        mainInit();
    }

    /**
     * Creates an OK/Cancel alert with the file row as main content and the option panes as
     * expandable content, which starts collapsed, then looks up the two buttons so mainInit can
     * attach handlers.
     */
    private void buildUI()
    {
        String titleText = "Export to CSV";

        //Alert with no type, only OK and Cancel buttons
        alert = new Alert(Alert.AlertType.NONE, "", ButtonType.OK, ButtonType.CANCEL);
        //Title appears in decorations
        alert.setTitle(titleText);

        // The dialog is owned by the primary stage, not by the owner passed to the constructor;
        // that owner is used only for positioning and as the file chooser's parent.
        alert.initOwner(Globals.primaryStage);
        alert.setResizable(false);

        DialogPane dialogPane = alert.getDialogPane();
        //Start in non-expanded state
        dialogPane.setExpanded(false);
        VBox nonExpandedContentVBox = nonExpandedContent();
        dialogPane.setContent(nonExpandedContentVBox);
        VBox expandedContentVBox = expandedContent();
        dialogPane.setExpandableContent(expandedContentVBox);

        //Acquire buttons
        btnOK = (Button) dialogPane.lookupButton(ButtonType.OK);
        btnCancel = (Button) dialogPane.lookupButton(ButtonType.CANCEL);
    }

    /**
     * Builds the file row. When no default path can be made, there is no selection and isFileValid
     * is false. Otherwise the default file is selected, stored in both csvOptions and the user
     * config, and shown in shortened form.
     */
    private VBox nonExpandedContent()
    {
        VBox vbox = new VBox();
        vbox.setPadding(new Insets(0,0,0,5));
        HBox hbox = new HBox();
        hbox.setSpacing(5.0);
        hbox.setAlignment(Pos.CENTER_LEFT);

        String defaultFilePath = defaultFilePath();
        String reducedDefaultFilePath;
        if (defaultFilePath == null) {
            //There may be some issues with file access
            selectedFile = null;
            isFileValid = false;
            // Points csvFile at the home directory so it is never left null, while isFileValid
            // still blocks OK until the user picks a file.
            csvOptions.csvFile = new File(System.getProperty("user.home"));
            reducedDefaultFilePath = "";
        }
        else {
            selectedFile = new File(defaultFilePath);
            isFileValid = true;
            csvOptions.csvFile = new File(defaultFilePath);
            // The user config receives the default file right away, before the user presses OK.
            ConfigManager.getInstance().getUserConfigManager().getCsvOptions().csvFile = selectedFile;
            reducedDefaultFilePath = Utilities.reducedFilePath(defaultFilePath, 42);
        }

        tfFileSpecifier = new TextField(reducedDefaultFilePath);
        // Not editable, so the chooser button is the only way to change the file.
        tfFileSpecifier.setEditable(false);
        tfFileSpecifier.setPrefWidth(235);

        btnSelectFile = new Button();
        // requireNonNull makes a missing icon resource fail here with an exception instead of
        // producing a button with no graphic.
        String imageURL = Objects.requireNonNull(getClass().getResource("/application/icons/ic_file.png")).toExternalForm();
        ImageView imageView = new ImageView(imageURL);
        imageView.setFitWidth(18);
        imageView.setPreserveRatio(true);
        btnSelectFile.setGraphic(imageView);
        btnSelectFile.setContentDisplay(ContentDisplay.CENTER);

        hbox.getChildren().addAll(new Label("File"), tfFileSpecifier, btnSelectFile);
        vbox.getChildren().addAll(hbox);

        return vbox;
    }

    /**
     * The order of addAll sets the on-screen order of the panes; each builder also assigns the
     * control fields that mainInit and later code use.
     */
    private VBox expandedContent()
    {
        VBox vbox = new VBox();

        TitledPane delimiterTitledPane = delimiterTitledPane();
        TitledPane lineTerminatorTitledPane = lineTerminatorTitledPane();
        TitledPane filesTitledPane = filesTitledPane();
        TitledPane detailsTitledPane = detailsTitledPane();
        TitledPane channelSelectionTitledPane = channelSelectionTitledPane();

        vbox.getChildren().addAll(delimiterTitledPane, lineTerminatorTitledPane, filesTitledPane, detailsTitledPane, channelSelectionTitledPane);

        return vbox;
    }

    /**
     * Returns the dialog pane's bounds converted to screen coordinates as {x, y, width, height}.
     */
    public double[] get_xywh()
    {
        double x, y, w, h;

        Bounds bounds = alert.getDialogPane().localToScreen(alert.getDialogPane().getBoundsInLocal());
        x = bounds.getMinX();
        y = bounds.getMinY();
        w = bounds.getWidth();
        h = bounds.getHeight();

        return new double[] {x, y, w, h};
    }

    /**
     * Blocks on the FX thread until OK, Cancel or window close; the outcome is left in csvOptions.
     */
    public void show() {
        alert.showAndWait();
    }

    public void hide() {
        alert.hide();
    }

    /**
     * Runs on WINDOW_SHOWN so it overrides the default placement. With a screen height of 1080 and
     * the owner at y 900, the gap is 180, which exceeds 100, so the alert moves to y 1000. With
     * the owner at y 1000 the gap is 80 and the default position is kept.
     */
    private void showPosition()
    {
        //Place the alert below the owner's top edge if there is room on screen
        Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
        double screenH = screenBounds.getHeight();

        double ownerScreenY = owner.getY();
        double lowerYGap = screenH - ownerScreenY;

        double alertYOffset = 100;

        if (alertYOffset < lowerYGap) {
            double y = ownerScreenY + alertYOffset;
            alert.setY(y);
        }
    }

    protected TitledPane delimiterTitledPane()
    {
        TitledPane titledPane = new TitledPane();

        rbTab = new RadioButton("Tab");
        // Tab is only the initial choice; applyOptions later selects the saved delimiter.
        rbTab.setSelected(true);
        rbSemicolon = new RadioButton("Semicolon");
        rbComma = new RadioButton("Comma");
        rbSpace = new RadioButton("Space");
        rbOther = new RadioButton("Other");
        tfOtherDelimiter = new TextField("");
        tfOtherDelimiter.setPrefWidth(35);

        HBox otherHBox = new HBox();
        otherHBox.setSpacing(5.0);
        otherHBox.setAlignment(Pos.CENTER_LEFT);
        otherHBox.getChildren().addAll(rbOther, tfOtherDelimiter);

        // The group makes the five choices exclusive; the enum each button stands for is attached
        // as user data in mainInit.
        groupDelimiters = new ToggleGroup();
        rbTab.setToggleGroup(groupDelimiters);
        rbSemicolon.setToggleGroup(groupDelimiters);
        rbComma.setToggleGroup(groupDelimiters);
        rbSpace.setToggleGroup(groupDelimiters);
        rbOther.setToggleGroup(groupDelimiters);

        VBox vbox = new VBox();
        vbox.setSpacing(5);
        vbox.setPadding(new Insets(5, 0, 5, 5));
        vbox.getChildren().addAll(rbTab, rbSemicolon, rbComma, rbSpace, otherHBox);

        titledPane.setContent(vbox);
        titledPane.setText("Delimiter");
        titledPane.setCollapsible(false);

        return titledPane;
    }

    protected TitledPane lineTerminatorTitledPane()
    {
        TitledPane titledPane = new TitledPane();

        rbLTCrLf = new RadioButton("CRLF");
        rbLTCrLf.setSelected(true);
        // Labelled "LF"; mainInit maps this button to CSVLineTerminators.Lf.
        rbLTCr = new RadioButton("LF");

        groupLineTerminators = new ToggleGroup();
        rbLTCrLf.setToggleGroup(groupLineTerminators);
        rbLTCr.setToggleGroup(groupLineTerminators);

        VBox vbox = new VBox();
        vbox.setSpacing(5);
        vbox.setPadding(new Insets(5, 0, 5, 5));
        vbox.getChildren().addAll(rbLTCrLf, rbLTCr);

        titledPane.setContent(vbox);
        titledPane.setText("Line Terminator");
        titledPane.setCollapsible(false);

        return titledPane;
    }

    protected TitledPane filesTitledPane()
    {
        TitledPane titledPane = new TitledPane();

        rbSingleFile = new RadioButton("Single file, data lines:");
        rbSingleFile.setSelected(true);

        // Placeholder text; initDetails replaces it with the data set line count, and both
        // detailsHeuristic and okPressed parse this label as a number.
        lbDataSetLines = new Label("XXXX");

        HBox h_box1 = new HBox();
        h_box1.setSpacing(5.0);
        h_box1.setAlignment(Pos.CENTER_LEFT);
        h_box1.getChildren().addAll(rbSingleFile, lbDataSetLines);

        rbMultipleFiles = new RadioButton("Multiple files");
        // A local group is enough because only rbSingleFile's state is read later.
        ToggleGroup groupFiles = new ToggleGroup();
        rbSingleFile.setToggleGroup(groupFiles);
        rbMultipleFiles.setToggleGroup(groupFiles);

        tfNumberOfFiles = new TextField();
        tfNumberOfFiles.setPrefWidth(80);

        HBox h_box2 = new HBox();
        h_box2.setSpacing(5.0);
        h_box2.setAlignment(Pos.CENTER_LEFT);
        h_box2.getChildren().addAll(tfNumberOfFiles, new Label("files each"));

        tfLinesPerFile = new TextField();
        tfLinesPerFile.setPrefWidth(80);

        HBox h_box3 = new HBox();
        h_box3.setSpacing(5.0);
        h_box3.setAlignment(Pos.CENTER_LEFT);
        h_box3.getChildren().addAll(tfLinesPerFile, new Label("lines in length"));

        // Filled by initDetails with maxFileLines in locale-formatted form.
        lbMaxFileLines = new Label();

        HBox h_box4 = new HBox();
        h_box4.setSpacing(5.0);
        h_box4.setAlignment(Pos.CENTER_LEFT);
        h_box4.getChildren().addAll(new Label("Maximum"), lbMaxFileLines, new Label("lines per file"));

        VBox vbox = new VBox();
        vbox.setSpacing(5);
        vbox.setPadding(new Insets(5, 0, 5, 5));
        vbox.getChildren().addAll(h_box1, rbMultipleFiles, h_box2, h_box3, h_box4);

        titledPane.setContent(vbox);
        titledPane.setText("Single / Multiple Files");
        titledPane.setCollapsible(false);

        return titledPane;
    }

    protected TitledPane detailsTitledPane()
    {
        TitledPane titledPane = new TitledPane();

        //Create the stat all toggle, time since start toggle, local time toggle
        cbExportAll = new CheckBox("Export All Stats");

        rbTimeSinceStart = new RadioButton("Time Since Start");
        rbTimeSinceStart.setTooltip(new Tooltip("Time from recording start, starts as zero"));
        rbTimeSinceStart.setSelected(true);

        rbHostTime = new RadioButton("Local Time of Day");
        rbHostTime.setTooltip(new Tooltip("Local time of day from the host system. The time is in the local time zone."));

        groupDetailsTime = new ToggleGroup();
        rbTimeSinceStart.setToggleGroup(groupDetailsTime);
        rbHostTime.setToggleGroup(groupDetailsTime);

        // Created without a value factory; mainInit installs a 0 to 3 integer factory seeded from
        // the user config.
        precisionSpinner = new Spinner<>();
        precisionSpinner.setPrefWidth(50);
        precisionSpinner.setTooltip(new Tooltip("Number of decimal places for value export"));

        HBox h_box = new HBox();
        h_box.setSpacing(5.0);
        h_box.setAlignment(Pos.CENTER_LEFT);
        h_box.getChildren().addAll(precisionSpinner, new Label("Data Value Precision"));
        
        VBox vbox = new VBox();
        vbox.setSpacing(5);
        vbox.setPadding(new Insets(5, 0, 5, 5));
        vbox.getChildren().addAll(cbExportAll, rbTimeSinceStart, rbHostTime, h_box);

        titledPane.setContent(vbox);
        titledPane.setText("Details");
        titledPane.setCollapsible(false);

        return titledPane;
    }

    protected TitledPane channelSelectionTitledPane() {
        TitledPane titledPane = new TitledPane();

        channelSelectionLabel = new Label("Export all channels");
        channelSelectionButton = new Button("Select");
        // Each click creates a new ChannelSelectionDialog and hands it this dialog.
        channelSelectionButton.setOnAction(actionEvent -> new ChannelSelectionDialog(this).show());

        VBox vbox = new VBox();
        vbox.setSpacing(5);
        vbox.setPadding(new Insets(5, 0, 5, 5));
        vbox.getChildren().addAll(channelSelectionLabel, channelSelectionButton);

        titledPane.setContent(vbox);
        titledPane.setText("Channel Selection");
        titledPane.setCollapsible(false);

        return titledPane;
    }

    /**
     * Replaces the summary text shown above the Select button.
     */
    protected void setChannelSelectionLabel(String labelText) {
        channelSelectionLabel.setText(labelText);
    }

    /**
     * Wires all listeners before applyOptions, so that selecting the saved delimiter already
     * triggers validation, and runs initDetails last because it relies on maxFileLines and
     * forceOneFile loaded by applyOptions.
     */
    protected void mainInit() 
    {
        // Reset on every dialog so it matches the unchecked box; after this only the listener
        // below changes it.
        csvOptions.exportAll = false;

        // The dialog's scene and window already exist here, so the handler can be registered
        // before the dialog is shown.
        alert.getDialogPane().getScene().getWindow().addEventHandler(
            WindowEvent.WINDOW_SHOWN,
            event -> showPosition()
        );

        btnOK.setOnAction(actionEvent -> okPressed());

        btnCancel.setOnAction(actionEvent -> cancelPressed());

        //Export all stats association
        cbExportAll.selectedProperty().addListener((observable, oldValue, newValue) -> {
            csvOptions.exportAll = newValue;
        });

        //Disable export all unless it is meant to be available
        cbExportAll.setDisable(!exportAllVisibility);

        //Time export type association
        rbTimeSinceStart.selectedProperty().addListener((observable, oldValue, newValue) -> {
            csvOptions.displayHostTime = false;
        });

        rbHostTime.selectedProperty().addListener((observable, oldValue, newValue) -> {
            csvOptions.displayHostTime = true;
        });

        //Association with select file button
        String imageURL = Objects.requireNonNull(getClass().getResource("/application/icons/ic_file.png")).toExternalForm();
        ImageView imageView = new ImageView(imageURL);
        imageView.setFitWidth(18);
        imageView.setPreserveRatio(true);
        btnSelectFile.setGraphic(imageView);
        btnSelectFile.setContentDisplay(ContentDisplay.CENTER);
        // The file button opens the save chooser; the icon setup before it repeats what
        // nonExpandedContent already applied.
        btnSelectFile.setOnAction(actionEvent -> selectFile());

        //User data for delimiter radio buttons
        rbTab.setUserData(CSVDelimiters.TAB);
        rbSemicolon.setUserData(CSVDelimiters.SEMICOLON);
        rbComma.setUserData(CSVDelimiters.COMMA);
        rbSpace.setUserData(CSVDelimiters.SPACE);
        rbOther.setUserData(CSVDelimiters.OTHER);

        //User data for line terminator radio buttons
        rbLTCrLf.setUserData(CSVLineTerminators.CrLf);
        rbLTCr.setUserData(CSVLineTerminators.Lf);

        //Set up the spinner for value precision
        int valuePrecision = ConfigManager.getInstance().getUserConfigManager().getDisplayValuePrecision();
        // Precision runs from 0 to 3 decimal places, starting from the display precision stored in
        // the user config.
        SpinnerValueFactory<Integer> valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 3, valuePrecision);
        precisionSpinner.setValueFactory(valueFactory);

        //Set the delimiter validators and actuators
        rbOther.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                validateOtherDelimiter();
            }
        });

        // Key release covers typing and deleting in the Other field.
        tfOtherDelimiter.setOnKeyReleased(new EventHandler<>() {
            @Override
            public void handle(KeyEvent event) {
                validateOtherDelimiter();
            }
        });

        //Set up listeners for validation and error code
        linesPerFileFieldError.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // The warning icon is added through the ControlsFX decoration API; clearing
                // removes every decoration on the field. The OK button is then recomputed from
                // both error flags.
                if (newValue)
                    Decorator.addDecoration(tfLinesPerFile, new GraphicDecoration(createImageNode(), Pos.BOTTOM_RIGHT));
                else
                    Decorator.removeAllDecorations(tfLinesPerFile);
                checkAndSetOKDisabled();
            }
        });

        otherDelimiterFieldError.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue)
                    Decorator.addDecoration(tfOtherDelimiter, new GraphicDecoration(createImageNode(), Pos.BOTTOM_RIGHT));
                else
                    Decorator.removeAllDecorations(tfOtherDelimiter);
                checkAndSetOKDisabled();
            }
        });

        // Brings the error flag in line with the initial selection; applyOptions validates again
        // after restoring the saved delimiter.
        validateOtherDelimiter();

        applyOptions();
        initDetails(csvOptions);

        // Guarantees that one terminator is selected, because saveOptions casts the selected
        // toggle's user data without a null check.
        if (!rbLTCr.isSelected() && !rbLTCrLf.isSelected())
            rbLTCrLf.setSelected(true);

        // initDetails may have deselected the single-file option from forceOneFile; this reselects
        // it, so the dialog always opens in single-file mode with the split fields disabled.
        rbSingleFile.setSelected(true);
    }

    private void checkAndSetOKDisabled() {
        // OK is enabled only when neither flag is set; for example, Other selected with empty text
        // disables it even if the line count is valid.
        btnOK.setDisable(linesPerFileFieldError.get() || otherDelimiterFieldError.get());
    }

    /**
     * Fills the split fields and attaches their listeners. The initial texts are set before the
     * listeners exist, so they do not trigger recomputation, while setting the data set label
     * afterwards does. That change runs detailsHeuristic once with DATASET_LINES.
     */
    public void initDetails(CSVOptions csvOptions) {
        // The argument means disable, so single-file mode disables both split fields.
        setEnableFileSizeOptions(rbSingleFile.isSelected());
        rbSingleFile.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                setEnableFileSizeOptions(newValue);
            }
        });

        // Slicing interface for number of files and lines per file
        tfNumberOfFiles.setText(String.valueOf(csvOptions.getNumberOfFiles()));
        // Overwrites the maxFileLines value that applyOptions put into this field.
        tfLinesPerFile.setText(String.valueOf(csvOptions.linesPerFile));

        lbDataSetLines.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                detailsHeuristic(DetailsField.DATASET_LINES);
            }
        });

        tfNumberOfFiles.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                detailsHeuristic(DetailsField.NUMBER_FILES);
            }
        });

        tfLinesPerFile.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                detailsHeuristic(DetailsField.LINES_PER_FILE);
            }
        });

        // Passing false leaves neither radio button selected; mainInit reselects single file right
        // after.
        rbSingleFile.setSelected(csvOptions.forceOneFile);

        //Max lines per file
        String maxFileLinesFormatted = NumberFormat.getIntegerInstance().format(csvOptions.maxFileLines);
        lbMaxFileLines.setText(String.valueOf(maxFileLinesFormatted));
        // Moving from the placeholder to a number fires the listener, which computes lines per
        // file for the current file count.
        lbDataSetLines.setText(String.valueOf(csvOptions.dataSetLines));
        // Installed after the initial text, so from now on typed input must be digits forming a
        // value from 1 to maxFileLines, or empty.
        tfNumberOfFiles.setTextFormatter(new TextFormatter<>(integerFilter));
        // Lines per file is read-only and only changes when detailsHeuristic writes it, so its
        // listener acts purely as validation.
        tfLinesPerFile.setEditable(false);
    }

    /**
     * The parameter means disable: true greys out both split fields.
     */
    private void setEnableFileSizeOptions(boolean disable) {
        tfNumberOfFiles.setDisable(disable);
        tfLinesPerFile.setDisable(disable);
    }

    /**
     * Parses the three values, recomputes the dependent value for the field that changed, and
     * writes back only what differs. A data set label that fails to parse stays -1. An unparseable
     * file count becomes 1, so clearing the field refills it with "1". An unparseable
     * lines-per-file value becomes 0.
     */
    private void detailsHeuristic(DetailsField detailsField) {
        double dataSetLines = -1;
        int numberOfFiles = -1;
        int linesPerFile = -1;

        int initialNumberOfFiles = -1;
        int initialLinesPerFile = -1;

        //Infer the things we need from the fields
        try {
            dataSetLines = Long.parseLong(lbDataSetLines.getText());
        } catch (Exception ignored) {}

        try {
            initialNumberOfFiles = numberOfFiles = Integer.parseInt(tfNumberOfFiles.getText());
        } catch (Exception ignored) {
            numberOfFiles = 1;
        }

        try {
            initialLinesPerFile = linesPerFile = Integer.parseInt(tfLinesPerFile.getText());
        } catch (Exception ignored) {
            linesPerFile = 0;
        }

        switch (detailsField) {
            case DATASET_LINES:
                // Example with maxFileLines 1000000: 2500000 lines in 1 file gives 2500000, which
                // is too many, so lines become 1000000 and files become ceil(2.5) = 3. Writing 3
                // back fires NUMBER_FILES, which recomputes 2500000 / 3 = 833333 lines per file.
                linesPerFile = (int) (dataSetLines / numberOfFiles);
                if (linesPerFile > csvOptions.maxFileLines) {
                    //Whole truncated around maxFileLines
                    linesPerFile = csvOptions.maxFileLines;
                    numberOfFiles = (int)Math.ceil(dataSetLines / linesPerFile);
                }
                break;

            case NUMBER_FILES:
                // The division is done in double and truncated, so 10 lines over 3 files gives 3
                // lines per file.
                linesPerFile = (int) (dataSetLines / numberOfFiles);
                break;

            case LINES_PER_FILE:
                // Only validates. Values above maxFileLines, or zero and below (an empty field
                // parses as 0), set the error and disable OK.
                if (linesPerFile > csvOptions.maxFileLines)
                    linesPerFileFieldError.set(true);
                else {
                    if (linesPerFile <= 0)
                        linesPerFileFieldError.set(true);
                    else {
                        linesPerFileFieldError.set(false);
                    }
                }
                break;
        }

        // Each setText fires a listener that re-enters this method; writing only changed values
        // lets the nested calls stop once the numbers settle.
        if (linesPerFile != initialLinesPerFile) {
            String newVal = String.valueOf(linesPerFile);
            tfLinesPerFile.setText(newVal);
        }
        if (numberOfFiles != initialNumberOfFiles) {
            tfNumberOfFiles.setText(String.valueOf(numberOfFiles));
        }
    }

    /**
     * Copies the saved delimiter, terminator, single-file flag and maximum lines from the user
     * config into csvOptions, then selects the matching toggles. If no toggle matches, the
     * builder's default selection stays.
     */
    private void applyOptions() {
        UserConfigManager userConfigManager = ConfigManager.getInstance().getUserConfigManager();

        csvOptions.delimiter = userConfigManager.getCsvOptions().delimiter;
        csvOptions.lineTerminator = userConfigManager.getCsvOptions().lineTerminator;
        csvOptions.forceOneFile = userConfigManager.getCsvOptions().forceOneFile;
        csvOptions.maxFileLines = userConfigManager.getCsvOptions().maxFileLines;
        tfLinesPerFile.setText(String.valueOf(csvOptions.maxFileLines));

        for (Toggle tb : groupDelimiters.getToggles()) {
            // The cast relies on mainInit having set enum user data on every toggle before this
            // runs; equals is called on the user data, so a null saved delimiter simply matches
            // nothing.
            if (((CSVDelimiters) tb.getUserData()).equals(csvOptions.delimiter)) {
                tb.setSelected(true);
                break;
            }
        }

        for (Toggle tb : groupLineTerminators.getToggles()) {
            if (((CSVLineTerminators) tb.getUserData()).equals(csvOptions.lineTerminator)) {
                tb.setSelected(true);
                break;
            }
        }

        // The Other text comes from the caller's csvOptions, not from the user config like the
        // fields above.
        tfOtherDelimiter.setText(csvOptions.otherDelimiter);
        validateOtherDelimiter();

        // Any close other than a fully accepted OK leaves the export marked as canceled.
        csvOptions.canceled = true;
    }

    /**
     * Copies the dialog's selections into csvOptions and hands that object to the user config.
     * Both toggle groups must have a selection, since the selected toggle's user data is cast
     * without a null check.
     */
    private void saveOptions() {
        UserConfigManager userConfigManager = ConfigManager.getInstance().getUserConfigManager();

        csvOptions.forceOneFile = rbSingleFile.isSelected();
        csvOptions.delimiter = (CSVDelimiters)groupDelimiters.getSelectedToggle().getUserData();
        csvOptions.otherDelimiter = tfOtherDelimiter.getText();
        csvOptions.csvFile = selectedFile;

        userConfigManager.getCsvOptions().csvFile = selectedFile;
        csvOptions.lineTerminator = (CSVLineTerminators)groupLineTerminators.getSelectedToggle().getUserData();
        userConfigManager.setCsvOptions(csvOptions);
    }

    /**
     * An empty Other text is an error only while Other is selected; any other delimiter choice
     * clears the error.
     */
    protected void validateOtherDelimiter() {
        if (rbOther.isSelected()) {
            setOtherDelimiterValid(tfOtherDelimiter.getText() != null && !tfOtherDelimiter.getText().isEmpty());
        }
        else {
           setOtherDelimiterValid(true);
        }
    }

    private void setOtherDelimiterValid(boolean isValid) {
        otherDelimiterFieldError.set(!isValid);
    }
    
    /**
     * Each call builds a new ImageView, because a node can belong to only one parent and each
     * decorated field needs its own.
     */
    private Node createImageNode() {
        Image image = new Image("/application/icons/baseline_warning_black_18dp.png");
        return new ImageView(image);
    }

    //Unary operator for the number of files field
    public UnaryOperator<TextFormatter.Change> integerFilter = change -> {
        // Accepts a change only when the inserted text is all digits and the resulting text is
        // empty or a number from 1 to the current maxFileLines. Returning null rejects the edit.
        // For example, typing 0 into an empty field gives "0" and is rejected, while deleting
        // every digit is allowed.
        String input;

        input = change.getText();

        //Only accept digits
        if (input.matches("[0-9]*")){
            //Get the full text after change
            String value = change.getControlNewText();

            //Allow empty edit
            if (value.isEmpty())
                return change;

            //This is where we check the logic of the allowed range
            int iValue = Integer.parseInt(value);
            // The bound is read at each edit, so it follows the current csvOptions.maxFileLines;
            // with a bound of 1000000, "999999" passes and "1000001" is refused.
            if (iValue <= csvOptions.maxFileLines)
                if (iValue >= 1)
                    return change;
                else
                    return null;
            else
                return null;
        }
        else
            return null;
    };

    /**
     * The chooser starts in the current file's parent folder if it exists, otherwise in the
     * default export folder, otherwise in the home directory. Cancelling keeps the earlier file.
     * Otherwise the name gets .csv appended when the CSV filter applies, so "data" becomes
     * "data.csv".
     */
    private void selectFile()
    {
        FileChooser fileChooser = new FileChooser();

        fileChooser.setTitle("Specify CSV file");

        if (selectedFile != null && selectedFile.getParentFile() != null &&
                selectedFile.getParentFile().exists()) {
            fileChooser.setInitialDirectory(selectedFile.getParentFile());
        } else {
            // defaultDirPath may create the export folder as a side effect.
            String defaultDirPath = defaultDirPath();
            if (defaultDirPath == null) {
                fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
            }
            else {
                fileChooser.setInitialDirectory(new File(defaultDirPath));
            }
        }

        //Set the filter
        FileChooser.ExtensionFilter csvExtFilter =
                new FileChooser.ExtensionFilter("CSV", "*.csv");
        fileChooser.getExtensionFilters().add(csvExtFilter);

        //Show the save file dialogue
        File previousFile = selectedFile;
        // showSaveDialog returns null when the chooser is dismissed.
        selectedFile = fileChooser.showSaveDialog(owner);

        // Cancelling the chooser keeps the earlier selection, which the text field and
        // isFileValid already reflect.
        if (selectedFile == null) {
            selectedFile = previousFile;
        }
        else {
            FileChooser.ExtensionFilter selectedExtFilter =
                    fileChooser.getSelectedExtensionFilter();

            // Defaults to the CSV description, so the extension is still added when the chooser
            // reports no selected filter.
            String selectedExt = "CSV";
            if (selectedExtFilter != null) {
                selectedExt = selectedExtFilter.getDescription();
            }
            if (selectedExt.equals(csvExtFilter.getDescription())) {
                if (!selectedFile.getName().endsWith(".csv")) {
                    selectedFile = new File(selectedFile.getParent(), selectedFile.getName() + ".csv");
                }
            }

            setFileSpecifierText();
        }
    }

    /**
     * Updates the shortened path shown, the user config's file and isFileValid together, so
     * okPressed sees a consistent state.
     */
    private void setFileSpecifierText()
    {
        if (selectedFile != null) {
            String reducedDefaultFilePath = Utilities.reducedFilePath(selectedFile.getAbsolutePath(), 42);
            tfFileSpecifier.setText(reducedDefaultFilePath);
            ConfigManager.getInstance().getUserConfigManager().getCsvOptions().csvFile = selectedFile;
            isFileValid = true;
        } else {
            isFileValid = false;
        }
    }


    /**
     * Walks from the chart window controller through its stream source and read/write file source
     * to the base directory of the current file set; Globals.chartWindowClass must be a
     * ChartWindowController or the cast throws.
     */
    private String recordingPath()
    {
        ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
        StreamSource streamSource = chartWindowController.getStreamSource();
        FileSource fileSource = streamSource.getRwFileSource();
        StreamFileSet streamFileSet = fileSource.fileSet;
        return streamFileSet.fullBaseDir;
    }

    /**
     * Returns the absolute path of a user_data folder inside the recording base directory,
     * creating it when absent, or null when mkdirs fails.
     */
    private String defaultDirPath()
    {
        String defaultDir = "user_data";
        String qpsDir = recordingPath();
        File exportDir = new File(qpsDir + File.separator + defaultDir);
        if (!exportDir.exists()) { //create the export directory if not there
            boolean ok = exportDir.mkdirs();
            if (!ok)
                return null;
        }

        return exportDir.getAbsolutePath();
    }

    private String defaultFilePath()
    {
        // This is computed, and the folder possibly created, even when a non-empty configured CSV
        // directory then replaces it.
        String defaultDirPath =  defaultDirPath();
        String defaultCSVDir = ConfigManager.getInstance().getAppConfigManager().getDefaultCSVDirectory();
        if (!defaultCSVDir.isEmpty()) {
            defaultDirPath = defaultCSVDir;
        }
        if (defaultDirPath == null) {
            //There may be some issues with file access
            return null;
        }

        //File timestamp is yyyy-MM-dd-HH-mm-ss
        final String timestampPattern = "yyyy-MM-dd-HH-mm-ss";
        LocalDateTime date = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(timestampPattern);
        String timestamp = date.format(formatter);

        String defaultFileName;
        // The name is "trace-export-" or "stats-export-" followed by the timestamp in the pattern
        // above and ".csv".
        if (exportType == ExportType.TRACE)
            defaultFileName = "trace-export-" + timestamp + ".csv";
        else
            defaultFileName = "stats-export-" + timestamp + ".csv";

        return defaultDirPath + File.separator + defaultFileName;
    }

    /**
     * Runs four gates in order: a valid file, non-empty Other text when Other is chosen, and
     * confirmation of large exports. Only then does it save the settings and the split values and
     * clear the canceled flag. Any failing gate returns with canceled still true.
     */
    private void okPressed() {
        if (!isFileValid) {
            Alert alertWrite = new Alert(Alert.AlertType.WARNING);
            alertWrite.initOwner(Globals.primaryStage);
            alertWrite.setTitle("CSV Save");
            alertWrite.setHeaderText(null);
            alertWrite.setContentText("Enter a valid .csv path and file name.");
            alertWrite.showAndWait();
            return;
        }

        boolean allOk = true;

        if (groupDelimiters.getSelectedToggle().getUserData().equals(CSVDelimiters.OTHER)) {
            if (tfOtherDelimiter.getText().isEmpty())
                allOk = false;
        }

        if (allOk) {
            //Warn of biggish exports
            StringBuilder sb = new StringBuilder();
            // Parsing assumes initDetails already replaced the placeholder label with a number.
            long dataSetLines = Long.parseLong(lbDataSetLines.getText());
            int linesPerFile = Integer.parseInt(tfLinesPerFile.getText());

            //Test for dataset lines
            if (dataSetLines > 10000000) { //10M lines
                sb.append(dataSetLines).append(" lines:").append(System.lineSeparator()); //Dataset lines warning
                sb.append("This export is large and may take some time to store.").append(System.lineSeparator()).append(System.lineSeparator());
            }

            //Test for lines per file
            if (linesPerFile > 1000000) { //1M lines - we can't open this in Excel
                sb.append("More than 1000000 lines:").append(System.lineSeparator());
                sb.append("Excel will not be able to open export file(s) of this size, custom processing will be required.").append(System.lineSeparator()).append(System.lineSeparator());
            } else if (linesPerFile > 500000) { // at 500k, Excel starts to struggle
                sb.append("More than 500000 lines:").append(System.lineSeparator());
                sb.append("Excel may struggle with export file(s) of this size.").append(System.lineSeparator()).append(System.lineSeparator());
            }

            if (!sb.isEmpty()) {
                Alert alertConfirm = new Alert(Alert.AlertType.CONFIRMATION);
                alertConfirm.setTitle("Confirm CSV Export");
                alertConfirm.setContentText(sb.toString());
                alertConfirm.initOwner(Globals.primaryStage);
                Optional<ButtonType> result = alertConfirm.showAndWait();

                // Closing the confirmation any way other than OK keeps the export canceled.
                if (result.isPresent() && result.get() == ButtonType.OK) {
                    allOk = true;
                } else {
                    allOk = false;
                }
            }

            // Passed tests
            if (allOk) {
                saveOptions();
                // Lines per file also set straight from pane
                csvOptions.valuePrecision = precisionSpinner.getValue();
                csvOptions.linesPerFile = linesPerFile;
                csvOptions.setNumberOfFiles(Integer.parseInt(tfNumberOfFiles.getText()));

                // Falls back to one line per file: 500 data lines become 500 files with 500 / 500
                // = 1 line each.
                if (csvOptions.linesPerFile <= 0) {
                    // Fall back to one line per file
                    csvOptions.setNumberOfFiles((int) dataSetLines);
                    csvOptions.linesPerFile = (int) (dataSetLines / csvOptions.getNumberOfFiles());
                }

                // The only place that marks the export as accepted.
                csvOptions.canceled = false;
            }
        }
    }

    /**
     * Sets canceled again even though applyOptions already set it, so pressing Cancel always
     * leaves it true.
     */
    private void cancelPressed() {
        csvOptions.canceled = true;
    }
}
