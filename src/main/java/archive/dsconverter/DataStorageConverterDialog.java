/*
 * Shows a small non-modal JavaFX window where the user picks a source recording directory and an
 * empty destination directory, then converts the recording's channel data to the current data
 * storage format on background threads. The constructor builds the scene graph first and then
 * resets the controls, and the Convert button is enabled or disabled by the two text field
 * listeners and the directory choosers. convert() runs a chain of checks, each of which shows an
 * error alert and returns on failure, then starts one thread for a progress task and one for the
 * converter. convertComplete takes the result, shows the size ratio in the feedback label and can
 * open the converted recording. The srcRecDir and dstRecDir fields are shared state and are
 * overwritten from the text fields on every conversion attempt.
 */
package archive.dsconverter;

import ccs.CCSData;

import appBase.AboutDialog;

import application.Globals;
import application.QPSFile;
import application.qpsMain;

import archive.Archive;

import com.elsano.qc.utils.Range;

import dataSource.DataStorage;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.controlsfx.control.PopOver;

import utils.javafx.InfoCircle;

/**
 * Constructing the dialog builds its Stage but does not show it; the caller must call show().
 */
public class DataStorageConverterDialog {

  private final Stage parentStage;
  /**
   * When false, a successful conversion opened on completion also switches the connection type to
   * ARCHIVE and hides parentStage.
   */
  private final boolean mainApplication;

  private Stage stage;
  private TextField srcRecDirTextField;
  private TextField dstRecDirTextField;
  private CheckBox openOnCompletionCheckBox;
  protected ProgressBar progressBar;
  private Label userFeedbackLabel;
  private Button convertButton;
  protected Node infoNode;
  /**
   * Starts as the constructor argument, seeds the source field and is the initial directory of
   * both choosers.
   */
  protected String srcRecDir;
  protected String dstRecDir;

  /**
   * buildUI must run before initialise, because initialise writes into controls that buildUI
   * creates.
   */
  public DataStorageConverterDialog(String srcRecDir, Stage parentStage, boolean mainApplication) {
    this.srcRecDir = srcRecDir;
    this.parentStage = parentStage;
    this.mainApplication = mainApplication;
    buildUI();
    initialise();
  }

  private void buildUI() {
    // build a scene graph
    BorderPane pane = new BorderPane();
    // These sizes also derive the text field width, 400 - 40 = 360, and the row width, 400 - 20 =
    // 380.
    double width = 400;
    double height = 240;
    pane.setPrefWidth(width);
    pane.setPrefHeight(height);

    VBox container = new VBox();
    container.setPadding(new Insets(10));
    AnchorPane.setTopAnchor(container, 0.0);
    AnchorPane.setBottomAnchor(container, 0.0);
    AnchorPane.setRightAnchor(container, 0.0);
    AnchorPane.setLeftAnchor(container, 0.0);

    Label srcRedDirLabel = new Label("Source Recording Directory");

    srcRecDirTextField = new TextField();
    srcRecDirTextField.setPadding(new Insets(5, 5, 0, 0));
    double tfW = width - 40;
    srcRecDirTextField.setPrefWidth(tfW);
    srcRecDirTextField.setMinWidth(tfW);
    // Convert is enabled only while both fields are non-empty, so typed paths count as well as
    // chosen ones. The lambda reads convertButton and dstRecDirTextField, which are assigned
    // further down; this works because no text changes until initialise runs after buildUI.
    srcRecDirTextField.textProperty().addListener((observable, oldValue, newValue) -> {
      if (srcRecDirTextField.getText().isEmpty() || dstRecDirTextField.getText().isEmpty()) {
        convertButton.setDisable(true);
      }
      else {
        convertButton.setDisable(false);
      }
    });

    Button srcRecDirButton = new Button("...");
    srcRecDirButton.setPadding(new Insets(0, 0, 0, 5));
    srcRecDirButton.setOnAction(event -> srcRecDirButtonListener());

    Label dstRedDirLabel = new Label("Destination Recording Directory");
    dstRedDirLabel.setPadding(new Insets(5, 0, 0, 0));

    dstRecDirTextField = new TextField();
    dstRecDirTextField.setPadding(new Insets(5, 5, 0, 0));
    dstRecDirTextField.setPrefWidth(tfW);
    dstRecDirTextField.setMinWidth(tfW);
    // Same rule as the source listener, so an edit to either field re-evaluates both.
    dstRecDirTextField.textProperty().addListener((observable, oldValue, newValue) -> {
      if (srcRecDirTextField.getText().isEmpty() || dstRecDirTextField.getText().isEmpty()) {
        convertButton.setDisable(true);
      }
      else {
        convertButton.setDisable(false);
      }
    });

    Button dstRecDirButton = new Button("...");
    dstRecDirButton.setPadding(new Insets(0, 0, 0, 5));
    dstRecDirButton.setOnAction(event -> dstRecDirButtonListener());

    openOnCompletionCheckBox = new CheckBox("Open On Completion");
    openOnCompletionCheckBox.setPadding(new Insets(5, 0, 0, 0));
    openOnCompletionCheckBox.setSelected(true);

    progressBar = new ProgressBar(0);
    progressBar.setPadding(new Insets(5, 0, 0, 0));
    progressBar.setPrefWidth(135);

    userFeedbackLabel = new Label();
    userFeedbackLabel.setPadding(new Insets(5, 0, 0, 0));
    userFeedbackLabel.setWrapText(true);
    userFeedbackLabel.setTextAlignment(TextAlignment.JUSTIFY);
    userFeedbackLabel.setVisible(false);

    ButtonBar buttonBar = new ButtonBar();
    buttonBar.setPadding(new Insets(10, 10, 0, 0));
    buttonBar.setPrefHeight(50);
    buttonBar.setMaxHeight(50);
    convertButton = new Button("Convert");
    convertButton.setOnAction(event -> convert());
    Button closeButton = new Button("Close");
    closeButton.setOnAction(event -> close());
    // Must run before the button bar is filled, since it assigns infoNode.
    buildInfoBubble();
    buttonBar.getButtons().addAll(convertButton, closeButton, infoNode);

    container.getChildren().add(srcRedDirLabel);

    HBox srcHBox = new HBox();
    srcHBox.setPrefWidth(width - 20);
    HBox.setMargin(srcRecDirTextField, new Insets(0, 5, 0, 0));
    srcHBox.getChildren().addAll(srcRecDirTextField, srcRecDirButton);
    container.getChildren().add(srcHBox);

    container.getChildren().add(dstRedDirLabel);
    HBox dstHBox = new HBox();
    dstHBox.setPrefWidth(width - 20);
    HBox.setMargin(dstRecDirTextField, new Insets(0, 5, 0, 0));
    dstHBox.getChildren().addAll(dstRecDirTextField, dstRecDirButton);
    container.getChildren().add(dstHBox);

    container.getChildren().add(openOnCompletionCheckBox);
    container.getChildren().add(progressBar);
    container.getChildren().add(userFeedbackLabel);

    pane.setCenter(container);
    pane.setBottom(buttonBar);

    Scene scene = new Scene(pane);
    // requireNonNull makes a missing stylesheet fail construction with a NullPointerException
    // instead of passing null to the stylesheet list.
    scene.getStylesheets().add(Objects.requireNonNull(AboutDialog.class.getResource("AppStyleSheet.css")).toExternalForm());
    scene.getStylesheets().add(Objects.requireNonNull(qpsMain.class.getResource("application.css")).toExternalForm());
    scene.getStylesheets().add(Objects.requireNonNull(qpsMain.class.getResource("ChartWindow.css")).toExternalForm());

    stage = new Stage();
    stage.getIcons().addAll(Globals.applicationIcons);
    stage.setTitle("Data Storage Converter");
    stage.setScene(scene);
    // The owner is the global primary stage, not parentStage; with no modality the other windows
    // stay usable while the dialog is open.
    stage.initOwner(Globals.primaryStage);
    stage.setResizable(false);
    stage.initModality(Modality.NONE);
    // Closing from the title bar only hides the stage, so it and its field values survive for a
    // later show().
    stage.setOnCloseRequest(event -> hide());
    stage.setOnShown(event -> show());
  }

  private void buildInfoBubble() {

    String text = "This dialog converts a recording from the previous data storage format to the new format. During the conversion the original recording remains unaltered so that your data remains intact.\n\n";
    text += "The previous format of storing the channel data files was to allocate 8 bytes for both analog and digital channels. The new format allocates a storage type that is dependent on the min/max range for analog channels and a single byte for the digital channels.\n\n";
    text += "Significant disk storage savings can be gained, particularly for digital channels and when there are several device channels.\n\n";
    text += "When converting from the previous format, a scan is performed of all recorded channels to find the optimum data type, ensuring no loss of accuracy.";

    // Builds the info node that displays this text in a PopOver with its arrow at the bottom left.
    InfoCircle infoCircle = new InfoCircle(text, 8, 300, 340, "Recording Converter Info", PopOver.ArrowLocation.BOTTOM_LEFT);
    infoNode = infoCircle.createNode();
  }

  /**
   * Setting the source text fires its listener, which disables Convert because the destination is
   * still empty; the explicit disable covers the case where neither text changes.
   */
  private void initialise() {
    srcRecDirTextField.setText(srcRecDir);
    dstRecDirTextField.setText("");
    progressBar.setProgress(0);
    convertButton.setDisable(true);
  }

  private void srcRecDirButtonListener() {
    DirectoryChooser directoryChooser = new DirectoryChooser();
    // Cancelling the chooser returns null and leaves the field and srcRecDir untouched; a chosen
    // path enables Convert only through the text listener.
    directoryChooser.setInitialDirectory(new File(srcRecDir));
    File selectedDirectory = directoryChooser.showDialog(stage);
    if (selectedDirectory != null) {
      srcRecDirTextField.setText(selectedDirectory.getAbsolutePath());
      srcRecDir = selectedDirectory.getAbsolutePath();
    }
  }

  private void dstRecDirButtonListener() {
    // Disabled first, so cancelling or choosing the source directory leaves Convert off until a
    // valid choice or a text edit re-enables it.
    convertButton.setDisable(true);
    DirectoryChooser directoryChooser = new DirectoryChooser();
    directoryChooser.setInitialDirectory(new File(srcRecDir));
    File selectedDirectory = directoryChooser.showDialog(stage);
    if (selectedDirectory != null) {
      String srcRecDirText = srcRecDirTextField.getText().trim();
      String dstRecDirText = selectedDirectory.getAbsolutePath().trim();
      // An exact comparison of trimmed path strings; convert() repeats it on the field text in
      // case the source was edited afterwards.
      if (srcRecDirText.equals(dstRecDirText)) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setHeaderText("Invalid Destination Recording Directory");
        alert.setContentText("The source and destination recording directories cannot be the same.");
        alert.showAndWait();
      }
      else {
        dstRecDirTextField.setText(selectedDirectory.getAbsolutePath());
        dstRecDir = selectedDirectory.getAbsolutePath();
        convertButton.setDisable(false);
      }
    }
  }

  private void convert() {
    // check the source recording directory is not the destination
    userFeedbackLabel.setVisible(false);
    // Reads the fields rather than the chooser results, so typed paths are used too, trimmed of
    // surrounding spaces.
    srcRecDir = srcRecDirTextField.getText().trim();
    dstRecDir = dstRecDirTextField.getText().trim();
    if (srcRecDir.equals(dstRecDir)) {
      Alert alert = new Alert(Alert.AlertType.ERROR);
      alert.setHeaderText("Invalid Destination Recording Directory");
      alert.setContentText("The source and destination recording directories cannot be the same.");
      alert.showAndWait();
      return;
    }
    // check that the source recording directory exists
    File srcFile = new File(srcRecDir);
    if (!srcFile.exists()) {
      Alert alert = new Alert(Alert.AlertType.ERROR);
      alert.setHeaderText("Invalid Source Recording Directory");
      alert.setContentText("The source recording directory does not exist.");
      alert.showAndWait();
      return;
    }
    // check that the destination recording directory exists
    File dstFile = new File(dstRecDir);
    if (!dstFile.exists()) {
      Alert alert = new Alert(Alert.AlertType.ERROR);
      alert.setHeaderText("Invalid Destination Recording Directory");
      alert.setContentText("The destination recording directory does not exist.");
      alert.showAndWait();
      return;
    }

    // check the destination recording directory is not the source or one of its parents
    if (srcFile.toPath().toAbsolutePath().normalize().startsWith(dstFile.toPath().toAbsolutePath().normalize())) {
      Alert alert = new Alert(Alert.AlertType.ERROR);
      alert.setHeaderText("Invalid Destination Recording Directory");
      alert.setContentText("The destination recording directory cannot contain the source recording directory.");
      alert.showAndWait();
      return;
    }

    // check that there is sufficient disk space
    long srcRecDirSize_Bytes = FileUtils.sizeOfDirectory(FileUtils.getFile(srcRecDir));
    long free_Bytes = dstFile.getUsableSpace();
    if (srcRecDirSize_Bytes > free_Bytes) {
      Alert alert = new Alert(Alert.AlertType.ERROR);
      alert.setHeaderText("Insufficient Disk Space");
      String msg = "Based on the size of the source recording there is insufficient free space to perform the conversion.\n";
      msg += "The converted recording will be of a lesser size but the available disk is running low.\n";
      msg += "It is recommended that you either free up sufficient space or select an alternative drive.";
      alert.setContentText(msg);
      alert.showAndWait();
      return;
    }

    // check the destination recording directory has no contents
    Collection<File> dstRecDirFiles = FileUtils.listFiles(new File(dstRecDir), null, true);
    if (!dstRecDirFiles.isEmpty()) {
      Alert alert = new Alert(Alert.AlertType.ERROR);
      alert.setHeaderText("Destination Recording Directory");
      alert.setContentText("The destination recording directory contains files.\nDo you wish to delete them?");
      // Replaces the default buttons with Yes and No and makes No the default, so pressing Enter
      // does not delete anything.
      alert.getButtonTypes().clear();
      alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);
      Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
      yesButton.setDefaultButton(false);
      Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
      noButton.setDefaultButton(true);
      Optional<ButtonType> selection = alert.showAndWait();
      // Dismissing the alert without a choice gives an empty Optional and aborts like No.
      if (selection.isPresent() && selection.get() == ButtonType.YES) {
        // delete all the files and sub-directories in the destination recording directory
        try {
          // Deletes everything inside the destination but keeps the directory itself.
          FileUtils.cleanDirectory(dstFile);
        }
        catch (IOException exception) {
          Alert exceptionAlert = new Alert(Alert.AlertType.ERROR);
          exceptionAlert.setHeaderText("Error Cleaning Destination Recording Directory");
          exceptionAlert.setContentText("An error occurred deleting all files and sub-directories from the destination recording directory.");
          exceptionAlert.showAndWait();
          return;
        }
      }
      else {
        return;
      }
    }
    // check the source recording directory has exactly one .qps file
    String[] extensions = {"qps"};
    Collection<File> dsrRecDirQPSFiles = FileUtils.listFiles(srcFile, extensions, true);
    if (dsrRecDirQPSFiles.size() != 1) {
      Alert alert = new Alert(Alert.AlertType.ERROR);
      alert.setHeaderText("Invalid Source Recording Directory");
      alert.setContentText("The source recording directory does not contain a .qps file.");
      alert.showAndWait();
      return;
    }

    File qpsFile = QPSFile.qpsFile(srcRecDir);
    // The source version is parsed from a line of the recording's .qps file; the target version is
    // the current data storage format.
    double srcDSVersionNumber = QPSFile.dsVersionNumber(QPSFile.qpsFileDSVersionLine(qpsFile));
    double dstDSVersionNumber = DataStorage.getInstance().getDataFormatVersion().getDataStorageVersion();

    // Stays disabled while the conversion runs; convertComplete re-enables it on both outcomes.
    convertButton.setDisable(true);

    // The progress task runs on its own thread, and the same task is handed to the converter.
    ProgressBarTask progressTask = new SingleRecProgressBarTask(progressBar);
    new Thread(progressTask).start();

    // All records with no range selects the whole recording.
    boolean allRecords = true;
    Range recordRange = null;
    DataStorageConverter dataStorageConverter = new DataStorageConverter(srcRecDir, dstRecDir, srcDSVersionNumber, dstDSVersionNumber, allRecords, recordRange, progressTask);
    // convert returns at once, leaving the UI thread free while the converter runs on its own
    // thread.
    new Thread(new RunDataStorageConverter(this, dataStorageConverter)).start();
  }

  /**
   * Updates JavaFX controls and shows alerts, so it has to be called on the JavaFX application
   * thread.
   */
  protected void convertComplete(boolean convertOK, String errorMsg) {

    convertButton.setDisable(false);
    if (convertOK) {
      long srcRecDirSize_Bytes = FileUtils.sizeOfDirectory(FileUtils.getFile(srcRecDir));
      long dstRecDirSize_Bytes = FileUtils.sizeOfDirectory(FileUtils.getFile(dstRecDir));
      // For example, a 30 MB result from a 120 MB source gives 0.25 * 100 = 25, shown as "25% of
      // original"; the int cast truncates, so 25.9 also shows 25. An empty source makes the
      // division by zero yield Infinity or NaN before the cast.
      int percentageReduction = (int) (((double) dstRecDirSize_Bytes / srcRecDirSize_Bytes) * 100);
      String msg = "Successfully converted the recording ~ conversion " + percentageReduction + "% of original";
      userFeedbackLabel.setText(msg);
      userFeedbackLabel.setTextFill(Color.GREEN);
      userFeedbackLabel.setVisible(true);

      if (openOnCompletionCheckBox.isSelected()) {
        File dir = new File(dstRecDir);
        String dstRecNameName = dir.getName();
        // Expects the converted .qps to be named after the destination directory, e.g.
        // /data/rec1_new/rec1_new.qps.
        String qpsFile = dstRecDir + File.separator + dstRecNameName + ".qps";
        File f = new File(qpsFile);
        if (!f.exists()) {
          Alert exceptionAlert = new Alert(Alert.AlertType.ERROR);
          exceptionAlert.setHeaderText("Error Opening Converted Recording");
          exceptionAlert.setContentText("An error occurred opening the newly converted recording.");
          exceptionAlert.showAndWait();
          // Returning here leaves the dialog open with the success message still shown.
          return;
        }
        try {
          // Pauses one second on the calling thread before opening; an interrupt is rethrown
          // unchecked.
          Thread.sleep(1000);
        }
        catch (InterruptedException exception) {
          throw new RuntimeException(exception);
        }
        // The dialog is hidden before the converted recording is opened from the destination
        // directory.
        hide();
        Archive.openRecording(dstRecDir, null);

        if (!mainApplication) {
          // switch to archive mode and hide the parent stage
          CCSData.getInstance().setConnectionType(CCSData.ConnectionType.ARCHIVE);
          parentStage.hide();
        }
      }
    }
    else {
      // The converter's message is shown as given; Convert is already re-enabled so the user can
      // retry.
      userFeedbackLabel.setText("Failed to convert the recording: " + errorMsg);
      userFeedbackLabel.setTextFill(Color.RED);
      userFeedbackLabel.setVisible(true);
    }
  }

  /**
   * Hides rather than disposing, so reopening keeps the previous paths and feedback.
   */
  private void close() {
    hide();
  }

  public void show() {
    stage.show();
  }

  public void hide() {
    stage.hide();
  }
}
