/*
 * Preference pane for export settings: a default CSV directory, set by typing or through a
 * directory chooser, and the file format for image snapshots. The CSV directory is kept in the
 * app-level config and the image format in the per-user config. The format listener and the browse
 * handler write to those configs as soon as the user acts, so onShow records the original values
 * and onCancel writes them back. onClose checks whatever text is in the directory field and either
 * stores it or sets errorMsg and returns false.
 */
package appPreferences;

import application.Globals;

import com.elsano.qc.utils.ImageFormat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.stage.DirectoryChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppConfigManager;
import properties.ConfigManager;
import properties.UserConfigManager;

import utils.javafx.InfoCircle;

public class ExportPrefs extends PreferencePane {

  private static final Logger LOGGER = LoggerFactory.getLogger(ExportPrefs.class);

  private final ChoiceBox<String>            cbImageFormat            = new ChoiceBox<>();
  private final TextField                    tfDefaultCSVDirectory    = new TextField();
  private final Button                       btnDefaultCSVDirectoryBrowse = new Button("...");
  private final AppConfigManager             appProperties            =
      ConfigManager.getInstance().getAppConfigManager();
  private final UserConfigManager            userProperties           =
      ConfigManager.getInstance().getUserConfigManager();
  /**
   * Values captured in onShow. onCancel writes them back because the browse handler and the format
   * listener have already changed the live config by then.
   */
  private       String                       originalDefaultCSVDir;
  private       String                       originalImageFormatStr;

  public ExportPrefs() {
    super("Export");

    addTitleRow("Recording Profile", false);

    tfDefaultCSVDirectory.setPrefWidth(289);
    btnDefaultCSVDirectoryBrowse.setOnAction(event -> handleBrowseForDirectory());

    HBox csvDirContainer = new HBox(10, tfDefaultCSVDirectory, btnDefaultCSVDirectoryBrowse,
        createTooltipLabel());
    csvDirContainer.setAlignment(Pos.CENTER);
    addComponentRow("Default CSV Directory", csvDirContainer);

    addTitleRow("Save Snapshot", true);

    // Writes the choice straight into the user config on each selection change, not at close. The
    // null check skips a null selection, such as one that can occur while updateImageFormatOptions
    // replaces the item list.
    cbImageFormat.getSelectionModel().selectedItemProperty()
        .addListener((observable, oldValue, newValue) -> {
          if (newValue != null) {
            userProperties.setImageFormatStr(newValue);
          }
        });
    cbImageFormat.setTooltip(new Tooltip("Select the preferred file format for image snapshots."));
    addComponentRow("Preferred File Format", cbImageFormat);
  }

  private Node createTooltipLabel() {
    String tooltipText = "If a path is not specified, the stream's default folder will be used.";
    InfoCircle labelInCircle = new InfoCircle(tooltipText);
    return labelInCircle.createNode();
  }

  /**
   * Starts the chooser at the stored CSV directory, or at the user's home directory when none is
   * stored. A writable pick is stored in the app config and shown in the text field right away.
   */
  private void handleBrowseForDirectory() {
    String currentPath = appProperties.getDefaultCSVDirectory();
    if (currentPath == null || currentPath.isEmpty()) {
      currentPath = System.getProperty("user.home");
    }

    File initialDir = new File(currentPath);
    // A stored path that no longer exists is created first so the chooser has a real starting
    // folder. If creation fails, the error is logged and no dialog opens.
    if (!initialDir.exists()) {
      try {
        Files.createDirectories(initialDir.toPath());
      } catch (IOException | SecurityException e) {
        LOGGER.error("Unable to create directory [" + initialDir.getAbsolutePath() + "].", e);
        return;
      }
    }

    DirectoryChooser directoryChooser = new DirectoryChooser();
    directoryChooser.setInitialDirectory(initialDir);
    directoryChooser.setTitle("Select Default CSV Directory");

    File selectedDirectory = directoryChooser.showDialog(Globals.primaryStage);
    // A null result means the chooser was cancelled, and the setting stays as it was.
    if (selectedDirectory != null) {
      // An unwritable pick is rejected with a modal error and nothing is stored.
      if (selectedDirectory.canWrite()) {
        String absolutePath = selectedDirectory.getAbsolutePath();
        appProperties.setDefaultCSVDirectory(absolutePath);
        tfDefaultCSVDirectory.setText(absolutePath);
      } else {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Error");
        alert.setHeaderText("Cannot Write to Selected Directory");
        alert.setContentText("The application does not have the necessary permissions to write to ["
            + selectedDirectory.getAbsolutePath() + "].");
        alert.showAndWait();
      }
    }
  }

  @Override
  public void onShow() {
    // The originals are read from the config, not from the widgets, so cancel restores what was in
    // place before this showing.
    originalDefaultCSVDir = appProperties.getDefaultCSVDirectory();
    originalImageFormatStr = userProperties.getImageFormatStr();
    tfDefaultCSVDirectory.setText(originalDefaultCSVDir != null ? originalDefaultCSVDir : "");
    // Rebuilds the format list and selects the saved format. The selection listener then writes
    // that same value back, so the config does not change.
    updateImageFormatOptions(originalImageFormatStr);
  }

  @Override
  public void onCancel() {
    appProperties.setDefaultCSVDirectory(originalDefaultCSVDir);
    userProperties.setImageFormatStr(originalImageFormatStr);
  }

  @Override
  public boolean onClose() {
    // Validates the field text, not the stored setting, so a hand-typed path is checked here. The
    // checks run in order, and the first one that fails sets errorMsg and returns false.
    String dirPathStr = tfDefaultCSVDirectory.getText().trim();
    // A field that is blank after trimming clears the setting and is accepted without further
    // checks.
    if (dirPathStr.isEmpty()) {
      appProperties.setDefaultCSVDirectory("");
      return true;
    }

    Path dirPath = Path.of(dirPathStr);

    // Files.notExists returns false when existence can't be determined, so such a path falls
    // through and is reported by the directory check below.
    if (Files.notExists(dirPath)) {
      errorMsg = "The specified default CSV directory does not exist.";
      return false;
    }
    if (!Files.isDirectory(dirPath)) {
      errorMsg = "The specified path is a file, not a directory.";
      return false;
    }
    if (!Files.isReadable(dirPath)) {
      errorMsg = "The default CSV directory is not readable.";
      return false;
    }
    if (!Files.isWritable(dirPath)) {
      errorMsg = "The default CSV directory is not writable.";
      return false;
    }

    // Path.toString gives the parsed form. On Unix-like systems, for example, " /data/csv/ " is
    // trimmed and parsed to "/data/csv", and that is what gets stored and shown.
    String normalizedPath = dirPath.toString();
    appProperties.setDefaultCSVDirectory(normalizedPath);
    tfDefaultCSVDirectory.setText(normalizedPath);

    return true;
  }

  @Override
  public void onDefault() {
  }

  /**
   * Rebuilds the item list from ImageFormat on each call, then selects the given format string.
   */
  public void updateImageFormatOptions(String selectedFormat) {
    ObservableList<String> imageFormats = FXCollections.observableList(ImageFormat.getAllAsStringList());
    cbImageFormat.setItems(imageFormats);
    cbImageFormat.setValue(selectedFormat);
  }
}
