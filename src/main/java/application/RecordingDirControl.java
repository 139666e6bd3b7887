package application;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.OS;
import com.elsano.qc.utils.Utilities;

import dataSource.StreamSource;

import java.io.File;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ConfigManager;

import utils.FileUtils;

public class RecordingDirControl {

    private static final Logger LOGGER = LoggerFactory.getLogger(RecordingDirControl.class);

    // Singleton instance
    private static volatile RecordingDirControl instance = null;

    protected HBox toolbarRecordingDirContainer;
    private String recordingDir;
    private Button optionsButton;
    private Tooltip tooltip;
    private boolean isLive;
    private boolean isStreamStarted; // Track if a stream is currently running
    

    /**
     * Lazily created singleton using double-checked locking; the volatile field makes sure a
     * thread that sees a non-null instance sees it fully constructed.
     */
    public static RecordingDirControl getInstance() {
        if (instance == null) {
            synchronized (RecordingDirControl.class) {
                if (instance == null) {
                    instance = new RecordingDirControl();
                }
            }
        }
        return instance;
    }

    public void initialise(HBox toolbarRecDirContainer) {
        // Initialize the container and set alignment for items inside.
        toolbarRecordingDirContainer = toolbarRecDirContainer;
        toolbarRecordingDirContainer.setAlignment(Pos.CENTER_RIGHT);
        toolbarRecordingDirContainer.setSpacing(0);
        // Must be non-null before setRecordingDir runs below, or that call returns without storing
        // anything.
        recordingDir = "";
        
        // By default we reflect live recording status.
        // When a stream is started, the recording dir is updated.
        isLive = true;
        isStreamStarted = false;

        // Create the options button with folder icon
        optionsButton = new Button("");
        SVGPath folderIcon = getFolderIcon();
        optionsButton.setGraphic(folderIcon);
        optionsButton.setPrefHeight(24);
        optionsButton.setMinHeight(24);
        optionsButton.setMinWidth(24);
        optionsButton.setPrefWidth(24);
        optionsButton.setPadding(Insets.EMPTY);
        optionsButton.setOnAction(this::handleOptionsButton);

        // Set up tooltip
        tooltip = new Tooltip(toolTipText(recordingDir));
        tooltip.setShowDuration(Duration.seconds(60)); // effectively "stays open" on hover
        optionsButton.setTooltip(tooltip);

        // Set the archive root path as the default initial value.
        String archiveRoot = ConfigManager.getInstance().getUserConfigManager().getArchiveRoot();
        // Until a stream starts, the button shows the configured archive root.
        setRecordingDir(archiveRoot);

        // Add the options button to the HBox
        toolbarRecordingDirContainer.getChildren().addAll(optionsButton);

        // Subscribe to stream running property changes on the ChartWindowController.
        // We do not update recordingDir here; the value is set in changedStreamRunning().
        ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
        // The listener may fire off the FX thread, so changedStreamRunning hands the UI update to
        // the FX thread itself.
        chartWindowController.getIsStreamRunningProperty().addListener(
                (observable, oldValue, newValue) -> changedStreamRunning(newValue)
        );        
    }

    private static SVGPath getFolderIcon() {
        SVGPath folderIcon = new SVGPath();
        folderIcon.setContent("M160-160q-33 0-56.5-23.5T80-240v-480q0-33 23.5-56.5T160-800h240l80 80h320q33 0 56.5 23.5T880-640H447l-80-80H160v480l96-320h684L837-217q-8 26-29.5 41.5T760-160H160Zm84-80h516l72-240H316l-72 240Zm0 0 72-240-72 240Zm-84-400v-80 80Z");
        folderIcon.setFill(Color.BLACK);
        // Scale to appropriate size
        double originalGrid = 960;
        // The path data is drawn on a 960-unit grid, so a scale of 18/960 = 0.01875 renders the
        // icon about 18 pixels across, inside the 24-pixel button.
        double scale = 18.0 / originalGrid;
        folderIcon.setScaleX(scale);
        folderIcon.setScaleY(scale);
        return folderIcon;
    }

    /**
     * Handle options button click to show the options popup
     */
    private void handleOptionsButton(ActionEvent event) {

        // Create popover with list of options
        RecDirPopup recDirPopup = new RecDirPopup();
        // A new popup is built on every click, so the toggle in show() only applies to this fresh
        // instance and always goes to the show branch.
        recDirPopup.show(optionsButton);
    }

    /**
     * Sets the recording directory from a string path
     * @param recDir The recording directory path (can be file path, null if not valid etc)
     */
    public void setRecordingDir(String recDir) {
        // recordingDir is only null before initialise() runs, so calls made before then are
        // ignored; a null recDir leaves the current path unchanged.
        if (recordingDir == null || recDir == null)
            return;
        File file = new File(recDir);
        // Stored as an absolute path so the tooltip, clipboard and file explorer all show the same
        // resolved path, e.g. "rec" becomes the working directory plus "rec".
        recordingDir = file.getAbsolutePath();
        tooltip.setText(toolTipText(recordingDir));
    }
    
    /**
     * Sets the recording directory from a string path plus live flag.
     * @param recDir The recording directory path (can be file path, null if not valid etc)
     * @param isLive whether the directory is for live recording.
     */
    public void setRecordingDir(String recDir, boolean isLive) {
        setRecordingDir(recDir);
        this.isLive = isLive;
    }

    /**
     * Builds the tooltip text for the folder button
     */
    private String toolTipText(String recordingDir) {
        // An unrecognised OS falls back to the Windows label.
        String explorerLabel;
        if (OS.isWindows())
            explorerLabel = "Open File Explorer";
        else if (OS.isUnix())
            explorerLabel = "Open File Manager";
        else if (OS.isMac())
            explorerLabel = "Open Finder";
        else
            explorerLabel = "Open File Explorer"; // What to do with unrecognised OS?

        return "Recording Directory Options\n(Copy Path / " + explorerLabel + ")\nRecording Directory: " + recordingDir;
    }
    
    /**
     * Called when the isStreamRunning property on ChartWindowController changes.
     *
     * When a stream is started the recording dir is read directly from the stream source's
     * rwFileSource.getFullArchivePath(). When stopped, only the started flag is cleared.
     */
    private void changedStreamRunning(boolean streaming) {
        // Only a stream start changes the directory; on stop the last recording path stays visible
        // so it can still be copied or opened.
        if (streaming) {
            ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
            StreamSource streamSource = chartWindowController.getStreamSource();
            String recDir = streamSource.getRwFileSource().getFullArchivePath();
            String cleanedRecDir = Utilities.cleanFilePath(recDir);
            // Set on the calling thread straight away, while the directory update itself is queued
            // for the FX thread.
            isStreamStarted = true;

            LOGGER.debug("RecordingDirControl: Stream started, recording dir set to: {}", cleanedRecDir);
            JavaFXUtilities.runOnFxThread(() -> setRecordingDir(cleanedRecDir));
        } 
        else {
            // isLive is reset to true on both start and stop, overriding any value given through
            // setRecordingDir(String, boolean).
            isStreamStarted = false;
        }

        // When streaming state changes, treat it as live.
        isLive = true;
    }

    /**
     * Returns true if a stream is currently running.
     */
    public boolean isStreamStarted() {
        return isStreamStarted;
    }

    /***
     * Class for the popup with the recording directory options.
     */
    class RecDirPopup {

        private PopOver popOver;		// Popup window
        private String[] selectionValuesStrings;

        /***
         * Default constructor, creates PopOver to show options
         */
        public RecDirPopup() {
            buildUI();
        }

        /***
         * Creates the popup UI for the rec dir options button
         */
        private void buildUI() {
            String explorerLabel;
            if (OS.isWindows())
                explorerLabel = "Open File Explorer...";
            else if (OS.isUnix())
                explorerLabel = "Open File Manager...";
            else if (OS.isMac())
                explorerLabel = "Open Finder...";
            else
                explorerLabel = "Open File Explorer..."; // What to do with unrecognised OS?

            selectionValuesStrings = new String[2];
            selectionValuesStrings[0] = "Copy Path";
            selectionValuesStrings[1] = explorerLabel;
            //build list
            ObservableList<String> items = FXCollections.observableArrayList (
                selectionValuesStrings);
            ListView<String> listView = new ListView<String>(items);
            listView.setMaxSize(160, 50);
            // Only focus is set, not selection, so the first item is not triggered when the popup
            // opens.
            listView.getFocusModel().focus(0);
            // listens for selection (mouse)
            listView.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, selection) -> listViewSelection(selection));	

            //Build up the UI.
            VBox popOverVBox = new VBox();		// Start with a VBox
            popOverVBox.setSpacing(5);
            popOverVBox.setPadding(new javafx.geometry.Insets(5, 10, 5, 10));
            popOverVBox.getChildren().add(listView);

            //Create PopOver
            popOver = new PopOver(popOverVBox);
            popOver.setHeaderAlwaysVisible(false);
            popOver.setAnimated(false);
            popOver.setHideOnEscape(true);
            popOver.setDetachable(true);
            popOver.setArrowLocation(PopOver.ArrowLocation.LEFT_CENTER);
            popOver.setAutoHide(true);
        }

        /***
         * Called when a selection is made by user
         * @param selection
         */
        private void listViewSelection(String selection) {
            // Options are matched by their text against the same array used to fill the list, so
            // labels and actions stay in step.
            if (selection.equals(selectionValuesStrings[0])) {
                copyPathToClipboard();
            }
            else if (selection.equals(selectionValuesStrings[1])) {
                String recDir = recordingDir;
                recDir = recDir.trim();
                File file = new File(recDir);
                FileUtils.openSystemFileExplorer(file);
            }
            // The popup hides after any selection, including a null one.
            hide();
        }

        /***
         * Copies the stored recording directory to the clipboard
         * Called from clicking the menu item in the listView
         */
        private void copyPathToClipboard() {
            String recDir = recordingDir;
            recDir = recDir.trim();
            //copy to clipboard
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(recDir);
            clipboard.setContent(content);
        }

        /***
         * Show the popup linked to the node passed
         * @param owner Can be the button or HBox container for it
         */
        public void show(Node owner) {
            boolean isAlreadyShowing = false;
            if (popOver != null)
                isAlreadyShowing = popOver.isShowing();

            //Toggle showing / hiding
            if (isAlreadyShowing) {
                popOver.hide();
            }
            else {
                Bounds screenBounds = JavaFXUtilities.screenCoordinates(owner);
                double buttonX = screenBounds.getMinX();
                double buttonY = screenBounds.getMinY();
                // The owner is cast to Button, so passing the HBox container as the javadoc allows
                // would throw ClassCastException.
                double buttonW = ((Button) owner).getWidth();
                double buttonH = ((Button) owner).getHeight();
                double buttonH2 = Math.ceil(buttonH / 2);

                // Places the arrow 6 pixels to the right of the button, halfway down it; for a
                // 24-pixel button that is 12 pixels below its top edge.
                double popOverX = buttonX + buttonW + 6;
                double popOverY = buttonY + buttonH2;
                popOver.setArrowLocation(PopOver.ArrowLocation.LEFT_TOP);
                popOver.show(owner, popOverX, popOverY);
            }

        }

        /***
         * Hides the popup, will be removed from display
         */
        public void hide() {
            popOver.hide();
        }

        /***
         * Returns true if the popup is currently showing, false if not
         */
        public boolean isShowing() {
            return popOver.isShowing();
        }
    }



}
