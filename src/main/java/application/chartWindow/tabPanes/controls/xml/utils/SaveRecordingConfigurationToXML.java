/*
 * Shows a modal dialog where the user picks a .rcf file and which channels to export, then writes
 * the recording configuration to that file as formatted XML through JAXB. The two-argument
 * constructor builds the dialog and wires its handlers, and show blocks until OK or Cancel closes
 * it. A default file name comes from the device part number and is made unique in the recording
 * profile directory; selectFile can replace it. Before any write, setHeaderDetails stamps a header
 * onto the shared recordingConfiguration. saveXmlNoDialog writes the whole configuration to
 * whatever selectedFile holds, with no dialog.
 */
package application.chartWindow.tabPanes.controls.xml.utils;

import appBase.AppVersion;

import application.ChartWindowController;
import application.Globals;
import application.chartWindow.tabPanes.controls.xml.recordingTab.Header;
import application.chartWindow.tabPanes.controls.xml.recordingTab.RecordingConfiguration;
import application.userMessages.UserMessageDialog;

import com.elsano.qc.utils.Utilities;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import properties.ConfigManager;

import utils.CommonFiles;

public class SaveRecordingConfigurationToXML {

    protected Window owner;
    protected Alert alert;

    protected TextField tfFileSpecifier;

    protected Button btnSelectFile, btnOK, btnCancel;

    protected File selectedFile = null;
    /**
     * Set to true only by selectFile, after the chooser returns a file; the listener added in
     * mainInit enables or disables the OK button from it.
     */
    protected BooleanProperty isFileValid = new SimpleBooleanProperty(false);

    protected RecordingConfiguration recordingConfiguration;

    protected RadioButton rbExportAll, rbExportDevices, rbExportSynthetic;
    protected ToggleGroup exportOptions;

    /**
     * Builds no dialog, so show would fail on a null alert; selectedFile stays null until
     * setSelectedFile is called, which saveXmlNoDialog needs.
     */
    public SaveRecordingConfigurationToXML(RecordingConfiguration recordingConfiguration) {
        this.recordingConfiguration = recordingConfiguration;
    }

    public SaveRecordingConfigurationToXML(Window owner, RecordingConfiguration recordingConfiguration) {
        this.owner = owner;
        this.recordingConfiguration = recordingConfiguration;
        // buildUI must run first because mainInit attaches handlers to btnOK, btnCancel and
        // btnSelectFile, which buildUI creates.
        buildUI();
        mainInit();
    }

    private void buildUI() {

        String titleText = "Save Recording Profile";

        // AlertType.NONE gives no icon or default header; the OK and Cancel buttons are looked up
        // afterwards so their actions can be replaced.
        alert = new Alert(Alert.AlertType.NONE, "", ButtonType.OK, ButtonType.CANCEL);

        alert.setTitle(titleText);
        alert.initOwner(Globals.primaryStage);
        alert.setResizable(false);

        DialogPane dialogPane = alert.getDialogPane();
        dialogPane.setExpanded(false);

        VBox nonExpandedContentVBox = nonExpandedContent();
        dialogPane.setContent(nonExpandedContentVBox);

        btnOK = (Button) dialogPane.lookupButton(ButtonType.OK);
        btnCancel = (Button) dialogPane.lookupButton(ButtonType.CANCEL);

    }

    private VBox nonExpandedContent() {

        VBox vbox = new VBox();
        vbox.setPadding(new Insets(5,5,5,5));
        vbox.setSpacing(5);

        HBox fileSelectionBox = new HBox();
        fileSelectionBox.setSpacing(5);
        fileSelectionBox.setAlignment(Pos.CENTER_LEFT);

        // The directory plus a unique name, e.g. part number ABC-12 with ABC-12.rcf already
        // present gives ABC-12_1.rcf; it is stored as selectedFile at once, so OK can save without
        // opening the chooser.
        String defaultFilePath = String.valueOf(Paths.get(defaultRecDir(), generateUniqueFileName(Path.of(defaultRecDir()))));
        // Only a shortened form is displayed; the full path stays in selectedFile.
        String reducedDefaultFilePath = Utilities.reducedFilePath(defaultFilePath, 42);
        setSelectedFile(new File(defaultFilePath));

        tfFileSpecifier = new TextField(reducedDefaultFilePath);
        tfFileSpecifier.setEditable(false);
        tfFileSpecifier.setPrefWidth(235);

        btnSelectFile = new Button();

        ImageView imageView = new ImageView(getClass().getResource("/application/icons/ic_file.png").toExternalForm());
        imageView.setFitWidth(18);
        imageView.setPreserveRatio(true);

        btnSelectFile.setGraphic(imageView);
        btnSelectFile.setContentDisplay(ContentDisplay.CENTER);

        fileSelectionBox.getChildren().addAll(new Label("File"), tfFileSpecifier, btnSelectFile);

        vbox.getChildren().addAll(fileSelectionBox);
        vbox.getChildren().addAll(detailsTitledPane());

        return vbox;
    }

    protected TitledPane detailsTitledPane() {

        TitledPane titledPane = new TitledPane();

        exportOptions = new ToggleGroup();
        rbExportAll = new RadioButton("Export All");
        rbExportAll.setToggleGroup(exportOptions);
        // Export All starts selected, and saveXML picks its branch by comparing these label texts,
        // so renaming a label changes which branch runs.
        rbExportAll.setSelected(true);

        rbExportDevices = new RadioButton("Export Device Channels");
        rbExportDevices.setToggleGroup(exportOptions);

        rbExportSynthetic = new RadioButton("Export Synthetic Channels");
        rbExportSynthetic.setToggleGroup(exportOptions);

        VBox vbox = new VBox();
        vbox.setSpacing(5);
        vbox.setPadding(new Insets(5, 0, 5, 5));

        vbox.getChildren().addAll(rbExportAll, rbExportDevices, rbExportSynthetic);

        titledPane.setContent(vbox);
        titledPane.setText("Details");
        titledPane.setCollapsible(false);

        return titledPane;
    }

    public void show() {
        alert.showAndWait();
    }

    public void hide() {
        alert.hide();
    }

    protected void mainInit() {

        btnOK.setOnAction(actionEvent -> {
            okPressed();
        });

        btnCancel.setOnAction(actionEvent -> {
            cancelPressed();
        });

        btnSelectFile.setOnAction(actionEvent -> {
            selectFile();
        });

        isFileValid.addListener((observable, oldValue, newValue) -> {

            if (!newValue) {
                btnOK.setDisable(true);
            } else {
                btnOK.setDisable(false);
            }
        });

    }

    private void okPressed() {
        // With no file selected, nothing happens and the dialog stays open.
        if( selectedFile != null ) {
            try {

                saveXML();

                // Reached only when saveXML returns without throwing, including its early return
                // for a bad extension; on an exception the error is shown and the dialog stays
                // open for another try.
                alert.close();

            } catch( Exception e ) {
                showErrorDialog("An error occurred while saving the RCF file:\n" + e.getMessage());
            }
        }
    }

    private void cancelPressed() {
        alert.close();
    }

    private void selectFile() {

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Specify Recording Profile file (RCF File)");

        // Opens in the current file's folder when that folder exists, otherwise in the recording
        // profile directory.
        if (selectedFile != null && selectedFile.getParentFile() != null && selectedFile.getParentFile().exists()) {
            fileChooser.setInitialDirectory(selectedFile.getParentFile());
        } else {
            String defaultDirPath = defaultRecDir();
            fileChooser.setInitialDirectory(new File(defaultDirPath));
        }


        FileChooser.ExtensionFilter xmlExtFilter = new FileChooser.ExtensionFilter("RCF files (*.rcf)", "*.rcf");
        fileChooser.getExtensionFilters().add(xmlExtFilter);

        File file = fileChooser.showSaveDialog(owner);

        // A cancelled chooser returns null, which leaves the earlier selection and the OK state
        // unchanged.
        if( file != null ) {

            selectedFile = file;
            tfFileSpecifier.setText(Utilities.reducedFilePath(file.getAbsolutePath(), 42));

            isFileValid.set(true);
        }
    }

    private void saveXML() throws Exception {

        JAXBContext context = JAXBContext.newInstance(RecordingConfiguration.class);
        Marshaller marshaller = context.createMarshaller();

        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

        // A path without the .rcf ending gets an error message and nothing is written; the method
        // returns normally rather than throwing.
        if( !selectedFile.getAbsolutePath().endsWith(".rcf") ) {
            UserMessageDialog.showError("Error Saving File.", "Selected file is invalid! " + selectedFile.getAbsolutePath());
            return;
        }

        RecordingConfiguration configToSave = new RecordingConfiguration();

        // A RadioButton in a ToggleGroup is not deselected by clicking it again, and Export All
        // starts selected, so a toggle is always selected here.
        String selectedOption = ((RadioButton)exportOptions.getSelectedToggle()).getText();

        // The header goes on recordingConfiguration, so it is written only by the Export All
        // branch; the other two branches marshal a fresh object holding a single channel list.
        setHeaderDetails();

        if(selectedOption.equals("Export All")) {
            configToSave = recordingConfiguration;
        } else if(selectedOption.equals("Export Device Channels")) {
            configToSave.setDeviceChannels(recordingConfiguration.getDeviceChannels());
        } else if(selectedOption.equals("Export Synthetic Channels")) {
            configToSave.setSyntheticChannels(recordingConfiguration.getSyntheticChannels());
        }

        marshaller.marshal(configToSave, selectedFile);

    }

    /**
     * Writes the full configuration, header included, to selectedFile without checking the
     * extension; JAXB and file errors propagate to the caller.
     */
    public void saveXmlNoDialog() throws Exception {

        JAXBContext context = JAXBContext.newInstance(RecordingConfiguration.class);
        Marshaller marshaller = context.createMarshaller();

        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

        RecordingConfiguration configToSave = new RecordingConfiguration();

        setHeaderDetails();

        configToSave = recordingConfiguration;

        marshaller.marshal(configToSave, selectedFile);

    }

    private void setHeaderDetails() {
        ChartWindowController chartWindowController = (ChartWindowController)Globals.chartWindowClass;

        Header header = new Header();

        // The device target is the part number up to its first hyphen, e.g. "ABC-12" gives "ABC";
        // a part number with no hyphen is used whole.
        String[] deviceNo = chartWindowController.getDeviceInfo().getPartNo().split("-");

        header.setDeviceTarget(deviceNo[0]);
        header.setQISVersion(AppVersion.qisVersion());
        header.setQPSVersion(AppVersion.getAppVersion());
        header.setFileVersion(Header.VERSION.toString());

        recordingConfiguration.setHeader(header);
    }

    /**
     * Returns only the file name, not a path, and reads the part number through
     * Globals.chartWindowClass, which must hold a ChartWindowController.
     */
    public static String generateUniqueFileName(Path directory) {

        ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;

        String fileName = chartWindowController.getDeviceInfo().getPartNo();
        String extension = ".rcf";

        int counter = 0;
        String newFileName = fileName + extension;
        Path newFilePath;

        do {
            // Counter is 0 on the first pass, so the bare name is tried first; each failed check
            // bumps it, giving _1, _2 and so on until no file with that name exists.
            if (counter > 0) {
                newFileName = fileName + "_" + counter + extension;
            }

            newFilePath = directory.resolve(newFileName);
            counter++;

        } while (Files.exists(newFilePath));

        return newFileName;
    }

    private void showErrorDialog(String content) {

        Alert errorAlert = new Alert(Alert.AlertType.ERROR);

        errorAlert.setTitle("Error Saving RCF File");
        // A null header text leaves only the content text in the error dialog.
        errorAlert.setHeaderText(null);
        errorAlert.setContentText(content);

        errorAlert.showAndWait();
    }

    private String defaultRecDir() {
        return ConfigManager.getInstance().getUserConfigManager().getRecordingProfileDirectoryPath();
    }

    private String defaultProfileDir() {
        return CommonFiles.getProfilesDirectory();
    }

    public void setSelectedFile(File file) {
        this.selectedFile = file;
    }

    public File getSelectedFile() {
        return selectedFile;
    }
}
