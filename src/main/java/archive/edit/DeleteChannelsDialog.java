/*
 * Lets the user pick an archived recording (a .qps file), loads the channel metadata from that
 * recording's index files into a ChannelSelector, and then deletes either the selected channels
 * or, when every channel is selected, the whole recording directory. The constructor builds the
 * widgets, sets the initial Delete state and wires the listeners. rec() sets recDir and fills the
 * selector. deleteButtonState() is re-run on every path-text or selection change and gates the
 * Delete button. deleteChannels() asks for confirmation, then hands recDir and the selection to
 * deleteRecording() or deleteSelectedChannels().
 */
package archive.edit;

import Channels.ChannelInfoRecord;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import appBase.AboutDialog;

import application.ChartWindowController;
import application.Globals;
import application.QPSIndexFiles;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.controlsfx.control.PopOver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.javafx.InfoCircle;
import utils.javafx.controls.ChannelSelectionChangeListener;
import utils.javafx.controls.ChannelSelector;

/**
 * Registers itself with its own ChannelSelector so that selection changes reach notifyChanged()
 * and re-evaluate the Delete button.
 */
public class DeleteChannelsDialog implements ChannelSelectionChangeListener {
    private final Logger LOGGER = LoggerFactory.getLogger(DeleteChannelsDialog.class);

    // Top panel recording selection widgets
    private Label recLabel;
    /**
     * Read-only; holds the absolute path of the chosen .qps file. A non-blank value is one of the
     * two conditions for enabling Delete, and every rejected selection clears it.
     */
    private TextField recTextfield;
    private Button recTextfieldButton;
    private ChannelSelector channelSelector;

    // Bottom panel buttons
    private Button deleteButton;
    private Button cancelButton;
    /**
     * The info bubble node created by buildInfoBubble(), placed in the button bar after Delete and
     * Cancel.
     */
    private Node infoNode;

    private Stage stage;

    /**
     * Updated before the current-recording check and not reset when a selection is rejected, so
     * the next chooser still opens in that directory.
     */
    private File prevRecDir;                            // Path to most recently selected recording
    /**
     * Parent directory of the chosen .qps file, which the delete methods act on. It is set to null
     * whenever the path text is cleared, so it is non-null whenever Delete can be clicked.
     */
    private File recDir;

    /**
     * Initial channel list handed to the ChannelSelector; rec() later replaces the selector's
     * contents through setAllChannels rather than through this field.
     */
    private final List<ChannelInfoRecord> allChannels;



    /**
     * Starts with no channels, so nothing can be selected until a recording is chosen.
     */
    public DeleteChannelsDialog() {
        this(new ArrayList<>());
    }



    /**
     * buildUI() must run first because initialise() and addListeners() dereference the widgets it
     * creates.
     */
    public DeleteChannelsDialog(final List<ChannelInfoRecord> channels) {
        allChannels = channels;

        buildUI();
        initialise();
        addListeners();
    }

    private void buildUI() {
        int prefW = 400;
        int prefH = 500;

        final AnchorPane anchorPane = new AnchorPane();
        anchorPane.setPrefWidth(prefW);
        anchorPane.setPrefHeight(prefH);

        final VBox anchorVBox = new VBox();
        anchorVBox.setPadding(new Insets(10, 10, 10, 10));
        anchorVBox.setPrefWidth(prefW);
        anchorVBox.setPrefHeight(prefH);

        recLabel = new Label("Selected Recording: ");

        recTextfield = new TextField();
        recTextfield.setPrefWidth(325);
        recTextfield.setEditable(false);
        recTextfieldButton = new Button("...");
        recTextfieldButton.setTooltip(new Tooltip("Recording selector"));
        final HBox recDirHBox = new HBox();
        recDirHBox.setSpacing(10);
        recDirHBox.setPadding(new Insets(5, 0, 5, 0));
        recDirHBox.setAlignment(Pos.CENTER_LEFT);
        recDirHBox.getChildren().addAll(recTextfield, recTextfieldButton);
        final VBox recBox = new VBox();
        recBox.setPadding(new Insets(10, 10, 10, 10));
        recBox.setPrefWidth(prefW);
        recBox.setPrefHeight(prefH);
        recBox.getChildren().addAll(recLabel, recDirHBox);
        final TitledPane recDirTitledPane = new TitledPane("Recording", recBox);
        recDirTitledPane.setCollapsible(false);
        recDirTitledPane.setExpanded(true);
        recDirTitledPane.setAnimated(false);
        recDirTitledPane.setPadding(new Insets(5, 0, 5, 0));


        boolean includeKeys = false;
        boolean includeUnit = false;
        // Width 380 for a 400 preferred width, leaving room for the 10-pixel padding on each side
        // of the outer VBox.
        int containerW = prefW - 20;
        int containerH = 450;
        channelSelector = new ChannelSelector(allChannels, includeKeys, includeUnit, containerW, containerH);
        final TitledPane channelsTitledPane = new TitledPane("Channels", channelSelector.getGridPaneContainer());
        channelsTitledPane.setCollapsible(false);
        channelsTitledPane.setExpanded(true);
        channelsTitledPane.setAnimated(false);
        channelsTitledPane.setPadding(new Insets(0, 0, 5, 0));

        // Must run before the button bar is filled; otherwise infoNode would still be null when it
        // is added.
        buildInfoBubble();

        deleteButton = new Button("Delete");
        cancelButton = new Button("Cancel");
        final ButtonBar buttonBar = new ButtonBar();
        buttonBar.setPrefWidth(prefW - 20);
        buttonBar.setPadding(new Insets(10, 10, 0, 0));
        buttonBar.getButtons().addAll(deleteButton, cancelButton, infoNode);

        anchorVBox.getChildren().add(recDirTitledPane);
        anchorVBox.getChildren().add(channelsTitledPane);
        anchorVBox.getChildren().add(buttonBar);
        anchorPane.getChildren().add(anchorVBox);

        final Scene scene = new Scene(anchorPane);
        stage = new Stage();
        stage.setTitle("Delete Channels");
        // requireNonNull fails fast with a NullPointerException if the icon resource is missing,
        // instead of passing null to Image.
        stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.getInstance().getClass().getResourceAsStream("icons/QPS_16x16.png"))));
        stage.setScene(scene);
        // Owning the dialog by the primary window keeps it tied to that window. JavaFX requires
        // initOwner to be called before the stage is first shown.
        stage.initOwner(Globals.primaryStage);
        stage.setResizable(false);
        // Closing the window goes through the same path as the Cancel button.
        stage.setOnCloseRequest(event -> cancel());
    }



    /**
     * The path text is empty at this point, so the Delete button starts disabled.
     */
    private void initialise() {
        deleteButtonState();
    }



    private void addListeners() {
        recTextfieldButton.setOnAction(event -> rec());
        // Because rec() changes the text on success and clears it on rejection, both outcomes
        // re-evaluate the Delete button through this listener.
        recTextfield.textProperty().addListener((observable, oldValue, newValue) -> deleteButtonState());
        channelSelector.addChannelSelectionChangeListener(this);
        deleteButton.setOnAction(event -> deleteChannels());
        cancelButton.setOnAction(event -> cancel());
    }



    private void buildInfoBubble() {
        String text = "This dialog allows the removal of one or more channels from a recording.\n\n";

        text += "Recording\n\n";
        text += "Use the recording selector button (...) to select an archived recording to be edited.";
        text += " It must be different from the currently selected recording.\n\n";

        text += "Channel Selection\n\n";
        text += "Select the required channels to remove from the recording.";
        text += " If all channels are selected then the entire recording will be deleted.\n\n";

        text += "Channel Removal\n\n";
        text += "Click the \"Delete\" button to permanently remove the selected channels.";
        text += " A confirmation dialog will initially be displayed.\n\n";

        InfoCircle infoCircle = new InfoCircle(text, 8, 300, 400, "Delete Channels Info", PopOver.ArrowLocation.BOTTOM_LEFT);
        infoNode = infoCircle.createNode();
    }



    /**
     * Only hides the stage; the chosen recording and the channel selection remain for a later
     * show().
     */
    private void cancel() {
        stage.hide();
    }



    // The source recording directory selector
    private void rec() {

        final FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Recording Selection");
                    // Offers the last directory only if it still exists on disk.
                    if ((prevRecDir != null) && prevRecDir.exists()) {
                        fileChooser.setInitialDirectory(prevRecDir);
                    }

        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("QPS Recording", "*.qps"));
        final File selectedFile = fileChooser.showOpenDialog(stage);
        // A null result means the chooser was dismissed, and the previous selection is left
        // untouched.
        if (selectedFile == null) { return; }

        recLabel.setText("Selected Recording: " + selectedFile.getName());
        recTextfield.setText(selectedFile.getAbsolutePath());

        // The recording is the directory that contains the .qps file; for example, choosing
        // /data/run1/rec.qps gives recDir /data/run1.
        final String selectedDir = selectedFile.getParent();
        recDir = new File(selectedDir);
        prevRecDir = new File(selectedDir);

        // Check the selected recording is not the current recording - this is not permitted
        final ChartWindowController chartWindowController = (ChartWindowController)Globals.chartWindowClass;
        // The comparison is an exact string match between the chosen parent directory and the
        // chart window's current recording path.
        final String currentRecDirPath = chartWindowController.recordingPath();
        if (selectedDir.equals(currentRecDirPath)) {

            final Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(stage);
            alert.setTitle("Delete Channels Error");
            alert.setHeaderText("Invalid recording selection.");

            String message = "The selected recording is the same as the current recording.\n";
            message += "This is not permitted as it would alter the current recording.\n";
            message += "Please select a different recording";

            alert.setContentText(message);
            alert.showAndWait();

            recLabel.setText("Selected Recording: ");
            // Clearing the text makes the listener disable Delete.
            recTextfield.setText("");

            recDir = null;

            return;
        }

        // Collect the channel metadata for the recording
        final List<ChannelInfoRecord> channels = new ArrayList<>();
        // The path has changed, so we need to get a list of the index files
        final QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);

        // Every index file in the directory is read in turn, and their channels are appended to a
        // single list in file order.
        final File[] datFiles = qpsIndexFiles.recDirIndexFiles();
        for (final File datFile : datFiles) {

            final RecordingMetaData rmd = new RecordingMetaData(datFile);
            final boolean readOK = rmd.read();
            if (!readOK) {

                final Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.initOwner(stage);
                alert.setTitle("Delete Channels Error");
                alert.setHeaderText("Error reading the recording.");

                String message = "An error occurred reading the selected recording.\n";

                alert.setContentText(message);
                alert.showAndWait();

                // A failed read of any index file abandons the whole selection: the selector, the
                // label and the text field are cleared, which disables the Delete button.
                recLabel.setText("Selected Recording: ");
                recTextfield.setText("");
                recDir = null;
                channelSelector.setAllChannels(new ArrayList<>());
                return;
            }

            // Only group, channel and units are copied into each new ChannelInfoRecord. A channel
            // that appears in several index files is added once per file.
            final List<ChannelRecord> channelRecords = rmd.channelRecords;
            for (final ChannelRecord channelRecord : channelRecords) {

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

        // Replaces the selector's contents with the channels of the newly chosen recording.
        channelSelector.setAllChannels(channels);
    }



    private void deleteChannels() {

        // Selecting every channel is treated as deleting the whole recording, so that branch
        // removes the directory instead of calling ChannelsDeletor.
        if (channelSelector.isAllChannelsSelected()) {

            String message = "You have selected ALL channels for deletion.\n";
            message += "This will permanently delete the entire recording.\n";
            message += "Do you wish to proceed?";

            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.initOwner(stage);
            alert.setTitle("Delete Channels Confirm");
            alert.setContentText(message);

            alert.getButtonTypes().clear();
            alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

            Button yesButton = (Button)alert.getDialogPane().lookupButton(ButtonType.YES);
            // Making No the default means pressing Enter declines the permanent deletion.
            yesButton.setDefaultButton(false);
            Button noButton = (Button)alert.getDialogPane().lookupButton(ButtonType.NO);
            noButton.setDefaultButton(true);

            Optional<ButtonType> result = alert.showAndWait();
            // An empty result, from closing the alert without choosing a button, is treated the
            // same as No.
            if ( (result.isPresent()) && (result.get() == ButtonType.YES) )  {
                hide();
                deleteRecording();
            }

        } else {

            // Builds the count into the message with singular or plural: 1 gives "1 channel", 3
            // gives "3 channels".
            final int numberSelectedChannels = channelSelector.selectedChannelInfoRecords().size();
            String message = "You have selected " + numberSelectedChannels;
            if (numberSelectedChannels == 1) {
                message += " channel";
            } else {
                message += " channels";
            }
            message += " for deletion.\n";

            message += "This operation cannot be reverted.\n";
            message += "Do you wish to proceed?";

            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.initOwner(stage);
            alert.setTitle("Delete Channels Confirm");
            alert.setContentText(message);

            alert.getButtonTypes().clear();
            alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

            Button yesButton = (Button)alert.getDialogPane().lookupButton(ButtonType.YES);
            yesButton.setDefaultButton(false);
            Button noButton = (Button)alert.getDialogPane().lookupButton(ButtonType.NO);
            noButton.setDefaultButton(true);

            Optional<ButtonType> result = alert.showAndWait();
            if ( (result.isPresent()) && (result.get() == ButtonType.YES) )  {
                // The dialog is hidden before the deletion runs, so any error alert appears after
                // it has closed.
                hide();
                deleteSelectedChannels();
            }
        }
    }



    /**
     * Relies on recDir being non-null, which holds because Delete is enabled only while the path
     * text is set and recDir is cleared together with that text.
     */
    private void deleteRecording() {

        // Handles a directory that was removed after it was selected: the user is told, and
        // nothing is deleted.
        if (!recDir.exists()) {

            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(stage);
            alert.setTitle("Delete Channels Error");

            String message = "The specified recording directory does not exist.";
            alert.setContentText(message);

            alert.showAndWait();

            return;
        }

        // Removes the recording directory chosen in rec() through Utilities.deleteDir.
        Utilities.deleteDir(recDir);

        hide();
    }



    /**
     * Passes recDir and the current selection to ChannelsDeletor. Its boolean result decides
     * whether an error alert is shown; a successful deletion shows nothing further.
     */
    private void deleteSelectedChannels() {

        // Perform the channel deletion
        List<ChannelInfoRecord> selectedChannels = channelSelector.selectedChannelInfoRecords();
        ChannelsDeletor channelsDeletor = new ChannelsDeletor(recDir, selectedChannels);
        boolean deleteOK = channelsDeletor.delete();
        if (!deleteOK) {

            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(stage);
            alert.setTitle("Delete Channels Error");

            String message = "An error occurred deleting the selected channels";
            alert.setContentText(message);

            alert.showAndWait();
        }
    }



    // Enable the Delete button when we believe we have enough information
    // to perform the channel deletion operation
    private void deleteButtonState() {

        // Delete stays disabled while either the recording path is blank, including whitespace
        // only, or no channel is selected.
        boolean disable = false;

        if (recTextfield.getText().trim().isEmpty()) {
            disable = true;
        }

        if (channelSelector.selectedChannels().isEmpty()) {
            disable = true;
        }

        deleteButton.setDisable(disable);
    }



    public void hide() {
        stage.hide();
    }



    /**
     * Shows the stage first, then places it next to the primary window.
     */
    public void show() {
        stage.show();
        JavaFXUtilities.positionAlongsideOwner(stage, Globals.primaryStage);
    }



    /**
     * Called by the ChannelSelector when the selection changes, keeping the Delete button in step
     * with it.
     */
    @Override
    public void notifyChanged() {
        deleteButtonState();
    }

}
