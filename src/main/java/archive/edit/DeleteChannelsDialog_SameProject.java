/*
 * Builds a dialog that lists the channels of the recording open in the chart window and lets the
 * user pick some of them for removal. The constructor builds the stage, fills the selector from
 * every index file of that recording, and only then attaches the listeners. Selecting every
 * channel is refused. Otherwise a confirmation is shown, the chosen channels are saved to the
 * recording's start-up file, and the application is restarted with the recording through
 * RestartQPS. No channel data is removed in this class.
 */
package archive.edit;

import Channels.ChannelInfoRecord;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import appBase.AboutDialog;

import application.ChartWindowController;
import application.Globals;
import application.QPSFile;
import application.QPSIndexFiles;
import application.RestartQPS;

import archive.Archive;
import archive.StartUpFile;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.PopOver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.javafx.InfoCircle;
import utils.javafx.controls.ChannelSelectionChangeListener;
import utils.javafx.controls.ChannelSelector;

//
// This version handled deletions where the project is the same as the one that generated the recording
//

public class DeleteChannelsDialog_SameProject implements ChannelSelectionChangeListener {

  private final Logger LOGGER = LoggerFactory.getLogger(DeleteChannelsDialog_SameProject.class);

  private ChannelSelector channelSelector;

  private Button deleteButton;
  private Button cancelButton;

  private Node infoNode;

  private Stage stage;
  private File prevRecDir;
  /**
   * Set from the chart window's recording path during initialisation; it is both the folder
   * scanned for index files and the target of the start-up file and the restart.
   */
  private File recDir;

  /**
   * Passed to the ChannelSelector when it is built, but initialiseChannelsSelector later replaces
   * the selector's list with the channels read from the recording.
   */
  private final List<ChannelInfoRecord> allChannels;

  public DeleteChannelsDialog_SameProject() {
    this(new ArrayList<>());
  }

  /**
   * The steps must run in this order: buildUI creates the selector and the buttons that initialise
   * and addListeners rely on, so a different order would hit null fields.
   */
  public DeleteChannelsDialog_SameProject(final List<ChannelInfoRecord> channels) {
    allChannels = channels;
    buildUI();
    initialise();
    addListeners();
  }

  private void buildUI() {

    int prefW = 400;
    int prefH = 500;

    AnchorPane anchorPane = new AnchorPane();
    anchorPane.setPrefWidth(prefW);
    anchorPane.setPrefHeight(prefH);

    VBox anchorVBox = new VBox();
    anchorVBox.setPadding(new Insets(10, 10, 10, 10));
    anchorVBox.setPrefWidth(prefW);
    anchorVBox.setPrefHeight(prefH);

    boolean includeKeys = false;
    boolean includeUnit = false;
    // 400 minus the 10-pixel padding on each side gives 380, so the grid fits inside the VBox; the
    // height of 450 leaves about 50 of the 500 pixels for the button bar.
    int containerW = prefW - 20;
    int containerH = 450;

    channelSelector = new ChannelSelector(allChannels, includeKeys, includeUnit, containerW, containerH);

    TitledPane channelsTitledPane = new TitledPane("Channels", channelSelector.getGridPaneContainer());
    channelsTitledPane.setCollapsible(false);
    channelsTitledPane.setExpanded(true);
    channelsTitledPane.setAnimated(false);
    channelsTitledPane.setPadding(new Insets(0, 0, 5, 0));

    buildInfoBubble();
    deleteButton = new Button("Delete");
    cancelButton = new Button("Cancel");

    ButtonBar buttonBar = new ButtonBar();
    buttonBar.setPrefWidth(prefW - 20);
    buttonBar.setPadding(new Insets(10, 10, 0, 0));
    buttonBar.getButtons().addAll(deleteButton, cancelButton, infoNode);

    anchorVBox.getChildren().add(channelsTitledPane);
    anchorVBox.getChildren().add(buttonBar);

    anchorPane.getChildren().add(anchorVBox);

    Scene scene = new Scene(anchorPane);
    stage = new Stage();
    stage.setTitle("Delete Channels");
    // requireNonNull makes a missing icon resource fail at once with a NullPointerException
    // instead of a broken Image.
    stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.getInstance().getClass().getResourceAsStream("icons/QPS_16x16.png"))));
    stage.setScene(scene);
    stage.initOwner(Globals.primaryStage);
    stage.setResizable(false);
    // Closing with the window button only hides the stage, so this dialog object and its selection
    // are kept.
    stage.setOnCloseRequest(event -> cancel());

  }

  private void initialise() {
    deleteButtonState();
    initialiseChannelsSelector();
  }

  private void initialiseChannelsSelector() {

    // The cast throws ClassCastException if the global chart window is not a
    // ChartWindowController.
    final ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
    final String currentRecDirPath = chartWindowController.recordingPath();
    recDir = new File(currentRecDirPath);

    final List<ChannelInfoRecord> channels = new ArrayList<>();

    final QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);
    final File[] datFiles = qpsIndexFiles.recDirIndexFiles();

    // Channels from all index files are appended in file order into one list, and duplicates
    // across files are not merged. With two files of 3 and 4 channels, the selector gets 7
    // entries.
    for(File datFile: datFiles) {

      final RecordingMetaData rmd = new RecordingMetaData(datFile);
      final boolean readOK = rmd.read();
      // On the first file that fails to read, an error is shown and the method returns before
      // setAllChannels, so the selector keeps the list given to the constructor (empty for the
      // no-argument constructor).
      if (!readOK) {
        final Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(stage);
        alert.setTitle("Delete Channels Error");
        alert.setHeaderText("Error reading the recording.");
        final String message = "An error occurred reading the selected recording.\n";
        alert.setContentText(message);
        alert.showAndWait();
        return;
      }

      final List<ChannelRecord> channelRecords = rmd.channelRecords;
      for (ChannelRecord channelRecord : channelRecords) {
        final String group = channelRecord.getGroup();
        final String channel = channelRecord.getChannel();
        final String units = channelRecord.getUnits();
        final ChannelInfoRecord cir = new ChannelInfoRecord();
        cir.setGroup(group);
        cir.setChannel(channel);
        cir.setUnits(units);
        channels.add(cir);
      }

    }

    channelSelector.setAllChannels(channels);

  }

  private void addListeners() {

    // This dialog is registered as the listener, so each selection change reaches notifyChanged
    // and updates the Delete button.
    channelSelector.addChannelSelectionChangeListener(this);

    deleteButton.setOnAction(event -> deleteChannels());
    cancelButton.setOnAction(event -> cancel());

  }

  private void buildInfoBubble() {
    String text = "This dialog allows the removal of one or more channels from a recording.\n\n";
    text += "Channel Selection\n\n";
    text += "Select the required channel or channels to remove from the recording. " +
            "All channels cannot be selected for deletion as this would result in deleting the entire recording.\n\n";
    text += "Channel Removal\n\n";
    text += "Click the \"Delete\" button to permanently remove the selected channels. " +
            "A confirmation dialog will initially be displayed.\n\n";
    InfoCircle infoCircle = new InfoCircle(text, 8, 300, 300,
            "Delete Channels Info", PopOver.ArrowLocation.BOTTOM_LEFT);
    infoNode = infoCircle.createNode();
  }

  private void cancel() {
    stage.hide();
  }

  private void deleteChannels() {

    // Deleting every channel would leave an empty recording, so this case only shows an error and
    // leaves the dialog open for a new choice.
    if (channelSelector.isAllChannelsSelected()) {
      final Alert alert = new Alert(Alert.AlertType.ERROR);
      alert.initOwner(stage);
      alert.setTitle("Delete Channels Error");
      String message = "You have selected ALL channels for deletion.\n";
      message += "This is not permitted as it would result in deleting the entire recording.\n";
      message += "Select one or more file but not all files.";
      alert.setContentText(message);
      alert.showAndWait();
    } else {
      final int numberSelectedChannels = channelSelector.selectedChannelInfoRecords().size();
      String message = "You have selected " + numberSelectedChannels;
      // Picks singular or plural wording. One channel gives "You have selected 1 channel for
      // deletion."; three give "3 channels".
      if (numberSelectedChannels == 1) {
        message += " channel";
      } else {
        message += " channels";
      }
      message += " for deletion.\n";
      message += "This operation cannot be reverted.\n";
      message += "Do you wish to proceed?";

      final Alert alert = new Alert(Alert.AlertType.WARNING);
      alert.initOwner(stage);
      alert.setTitle("Delete Channels Confirm");
      alert.setContentText(message);
      // The default OK button is swapped for YES and NO, and NO is made the default so pressing
      // Enter does not confirm an irreversible delete.
      alert.getButtonTypes().clear();
      alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);
      final Button yesButton = (Button)alert.getDialogPane().lookupButton(ButtonType.YES);
      yesButton.setDefaultButton(false);
      final Button noButton = (Button)alert.getDialogPane().lookupButton(ButtonType.NO);
      noButton.setDefaultButton(true);
      final Optional<ButtonType> result = alert.showAndWait();

      // Only an explicit YES goes on. An empty result or NO leaves the dialog open with the
      // selection intact.
      if (result.isPresent() && result.get() == ButtonType.YES) {
        hide();
        deleteSelectedChannels();
      }

    }

  }

  private void deleteSelectedChannels_PREV() {

    final List<ChannelInfoRecord> selectedChannels = channelSelector.selectedChannelInfoRecords();
    final ChannelsDeletor channelsDeletor = new ChannelsDeletor(recDir, selectedChannels);
    final boolean deleteOK = channelsDeletor.delete();
    if (!deleteOK) {
      final Alert alert = new Alert(Alert.AlertType.ERROR);
      alert.initOwner(stage);
      alert.setTitle("Delete Channels Error");
      final String message = "An error occurred deleting the selected channels";
      alert.setContentText(message);
      alert.showAndWait();
      return;
    }

    hide();

    // Re-open the current recording

    final String recDirPath = recDir.getAbsolutePath();
    Archive.openRecording(recDirPath, null);

  }

  private void deleteSelectedChannels() {
    // Save the start-up file and if OK then restart QPS with the recording file
    final boolean saveOK = saveStartUp();
    // A failed save stops before the restart, and the error alert is owned by the already-hidden
    // dialog stage.
    if (!saveOK) {
      final Alert alert = new Alert(Alert.AlertType.ERROR);
      alert.initOwner(stage);
      alert.setTitle("Delete Channels Error");
      final String message = "An error occurred deleting the selected channels";
      alert.setContentText(message);
      alert.showAndWait();
      return;
    }
    hide();
    final File recFile = QPSFile.qpsFile(recDir); // construct a File object for the recording
    final List<String> vmArgs = new ArrayList<>();
    // An empty VM argument list is passed, so the restart adds no extra JVM options.
    final RestartQPS restartQPS = new RestartQPS(Globals.qpsMainController, recFile, vmArgs);
    restartQPS.restart();

  }

  /**
   * The selection is read again here, after the confirmation, and is written through StartUpFile
   * for recDir; the returned flag decides whether the restart happens.
   */
  private boolean saveStartUp() {
    final List<ChannelInfoRecord> selectedChannels = channelSelector.selectedChannelInfoRecords();
    final StartUpFile startUpFile = new StartUpFile(recDir);
    return startUpFile.saveChannelsToDelete(selectedChannels);
  }

  /**
   * Delete is enabled only when at least one channel is selected. The all-selected case stays
   * enabled and is rejected later in deleteChannels.
   */
  private void deleteButtonState() {
    final boolean disable = channelSelector.selectedChannels().isEmpty();
    deleteButton.setDisable(disable);
  }

  public void hide() {
    stage.hide();
  }

  /**
   * The stage is shown first and then placed next to the primary stage by JavaFXUtilities.
   */
  public void show() {
    stage.show();
    JavaFXUtilities.positionAlongsideOwner(stage, Globals.primaryStage);
  }

  @Override
  public void notifyChanged() {
    deleteButtonState();
  }
}
