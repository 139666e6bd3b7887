/*
 * Keeps a bounded, most-recent-first list of recording file paths, saves it through the user
 * config manager, and mirrors it in a JavaFX menu. The full constructor loads the saved list and
 * builds the menu. Adding, removing and clearing change the list and write it back. Menu items
 * open a recording through Archive and offer to drop entries whose file is gone. A "Manage..."
 * popover lists the entries, and choosing one opens a second popover with open, show-in-folder,
 * copy-path and remove actions. The no-argument constructor gives a menu-less instance that only
 * carries the list for JAXB.
 */
package application;

import archive.Archive;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.OS;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.controlsfx.control.PopOver;

import properties.ConfigManager;

import utils.FileUtils;

// By default a maximum of 10 recent recordings are stored and available from the menu.
// The popup menu item is of the form: "Filename [e:\some-folder1\...]"
//
// The most recently added recording is placed at the top of the list.

public class RecentRecordings
{
    /**
     * Rebuilt by updateMenu; it is null in the JAXB instance, which makes updateMenu return
     * without doing anything.
     */
    @XmlTransient
    private final transient Menu       mnuRecentRecordings;
    @XmlTransient
    private final transient boolean    mainApplication;          // true if main application, false if EventsPlot
    @XmlTransient
    private final transient Stage      stage;                    // Closed after opening a recording when not the main application
    /**
     * Full file paths with the most recent at index 0; menu text is derived from these on every
     * rebuild.
     */
    @XmlElement(name = "recordings")
    private final           List<String> recentRecordings;        // Items without the menu text formatting
    /**
     * When false, re-adding an existing entry leaves it where it is and nothing is saved.
     */
    private boolean placeMostRecentToTopOfList; // Used to enable recent to be added to and moved to the top of the list
    /**
     * Excluded from JAXB on both the field and its getter, so each instance starts at 10 unless
     * setNumRecentRecordings is called.
     */
    @XmlTransient
    private         transient  int numRecentRecordings;      // Maximum number of items in list


    /**
     * JAXB requires a default constructor for unmarshalling.
     */
    public RecentRecordings() {
        // Unmarshalled instances have no menu or stage, so updateMenu does nothing for them.
        this.mnuRecentRecordings = null;
        this.mainApplication = true;
        this.stage = null;
        this.recentRecordings = new ArrayList<>();
        this.placeMostRecentToTopOfList = true;
        this.numRecentRecordings = 10;
    }

    /**
     * When mainApplication is false, the given stage is closed after a recording is opened. The
     * saved list is loaded and the menu built before this returns, so the config manager must
     * already be usable.
     */
    public RecentRecordings(Menu mnuRecentRecordings, boolean mainApplication, Stage stage)
    {
        this.mnuRecentRecordings = mnuRecentRecordings;
        this.mainApplication = mainApplication;
        this.stage = stage;
        this.recentRecordings = new ArrayList<>();
        this.placeMostRecentToTopOfList = true;
        this.numRecentRecordings = 10;
        initialise();
    }

    private void initialise()
    {
        // The list must be loaded before the menu is built, or the menu would show only a
        // separator and be disabled.
        loadFromPropertiesFile();
        initialiseMenu();
    }

    private void loadFromPropertiesFile()
    {
        recentRecordings.clear();
        // Copies the list out of the instance held by the user config; unlike saveToPropertiesFile
        // there is no null check, so the user config manager must exist here.
        RecentRecordings archivedRecentRecordings = ConfigManager.getInstance().getUserConfigManager().getRecentRecordings();
        recentRecordings.addAll(archivedRecentRecordings.getRecentRecordings());
    }

    private void saveToPropertiesFile()
    {
        if (ConfigManager.getInstance().getUserConfigManager() != null)
        {
            // Hands over this whole instance; the recordings list is the element bound by JAXB.
            ConfigManager.getInstance().getUserConfigManager().setRecentRecordings(this);
        }
    }

    private void initialiseMenu()
    {
        updateMenu();
    }

    public boolean isPlaceMostRecentToTopOfList()
    {
        return this.placeMostRecentToTopOfList;
    }

    public void setPlaceMostRecentToTopOfList(boolean placeMostRecentToTopOfList)
    {
        this.placeMostRecentToTopOfList = placeMostRecentToTopOfList;
    }

    @XmlTransient
    public int getNumRecentRecordings()
    {
        return this.numRecentRecordings;
    }

    public List<String> getRecentRecordings()
    {
        return this.recentRecordings;
    }

    public void setNumRecentRecordings(int numRecentRecordings)
    {
        this.numRecentRecordings = numRecentRecordings;
    }

    /**
     * Returns the position of the first entry equal ignoring case, or -1; e.g. "E:\Rec.qps"
     * matches a stored "e:\rec.qps".
     */
    public int recentRecordingIndex(String recentRecording)
    {
        // Case insensitive match
        for (int i = 0 ; i < recentRecordings.size() ; i++)
        {
            if (recentRecording.equalsIgnoreCase(recentRecordings.get(i)))
            {
                return i;
            }
        }

        return -1;
    }

    public void removeRecentRecording(String recentRecording)
    {
        int recentRecordingIndex = recentRecordingIndex(recentRecording);
        // An unknown path is ignored, so neither the menu nor the saved config is touched.
        if (recentRecordingIndex == -1) return;

        recentRecordings.remove(recentRecordingIndex);
        updateMenu();
        saveToPropertiesFile();
    }


    // Check if the file no longer exists and if so remove it from the list
    private void checkAndUpdate()
    {
        // Survivors are collected first and copied back, so the list is not modified while it is
        // iterated, and their order is kept.
        List<String> validRecordings = new ArrayList<>();

        for (String recentRecording : recentRecordings)
        {
            File file = new File(recentRecording);
            // isFile is false both for directories and for paths that no longer exist.
            if (file.isFile() && file.exists())
            {
                validRecordings.add(recentRecording);
            }
        }

        recentRecordings.clear();
        recentRecordings.addAll(validRecordings);
    }


    /**
     * Returns false only for non-QPS paths. Any other path ends up at index 0, unless it is
     * already present and moving to the top is off. Missing files are pruned first.
     */
    public boolean add(String recording)
    {
        // Do not add non-QPS files
        if (!QPSFile.isQPSFile(recording))
        {
            return false;
        }

        // Pruning first means a vanished file frees its slot before the length check below.
        checkAndUpdate();

        if (isInRecentRecordings(recording))
        {
            if (placeMostRecentToTopOfList)
            {
                int recentRecordingIndex = recentRecordingIndex(recording);
                // Removing and then calling addFirst moves the entry to index 0 without
                // duplicating it.
                recentRecordings.remove(recentRecordingIndex);
                recentRecordings.addFirst(recording);
                updateMenu();
                saveToPropertiesFile();
            }

            return true;
        }

        recentRecordings.addFirst(recording);

        int numRecordings = recentRecordings.size();
        // One entry is added per call, so dropping the last entry is enough: with the default 10,
        // an eleventh entry makes the size 11 and the oldest, at index 10, is removed.
        if (numRecordings > numRecentRecordings)
        {
            recentRecordings.remove(numRecordings - 1);
        }

        saveToPropertiesFile();
        return true;
    }

    /**
     * Empties and saves but leaves the menu alone; the Clear History handler clears and disables
     * the menu itself.
     */
    private void clearHistory()
    {
        recentRecordings.clear();
        saveToPropertiesFile();
    }

    private void manageHistory()
    {
        // Each call builds a new popover from the list as it is at that moment.
        ManageHistoryPopOver popOver = new ManageHistoryPopOver();
        popOver.show();
    }

    private void openRecording(String recentRecording)
    {
        // If the recording is not valid, notify the user and ask if they wish to delete the entry.
        File file = new File(recentRecording);
        // A missing file gets a Yes/No prompt instead of an open attempt.
        if (!file.exists())
        {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Recent Recordings");
            alert.setHeaderText("Recording Not Found");

            String msg  = "The selected recording was not found. Does it still exist?\n\n";
                   msg += "Would you like to remove it from the recent recordings list?\n";
            alert.setContentText(msg);

            alert.getButtonTypes().clear();
            alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

            Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
            yesButton.setDefaultButton(false);

            Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
            // No is the default button, so pressing Enter keeps the entry.
            noButton.setDefaultButton(true);

            Optional<ButtonType> selection = alert.showAndWait();
            // Closing the dialog without a choice or choosing No both leave the entry in the list.
            if (selection.isPresent())
            {
                if (selection.get() == ButtonType.YES)
                {
                    removeRecentRecording(recentRecording);
                }
            }

            return;
        }

        // Valid recent recording is found, open it
        String selectedRecording = Archive.selectArchive(recentRecording, mainApplication);
        // A null result from Archive.selectArchive leaves the stage open.
        if (selectedRecording == null) return;

        // Only a non-main window closes its stage, and only after a non-null selection.
        if (!mainApplication)
        {
            stage.close();
        }
    }


    public boolean isInRecentRecordings(String recording)
    {
        // An exact, case-sensitive comparison, unlike recentRecordingIndex.
        return recentRecordings.contains(recording);
    }


    /**
     * Rebuilds the menu from scratch: one item per entry in list order, then a separator, then
     * Manage and Clear History when the list is not empty.
     */
    public void updateMenu()
    {
        if (mnuRecentRecordings == null)
        {
            return;
        }

        mnuRecentRecordings.getItems().clear();

        for (String recentRec : recentRecordings)
        {
            String menuItemText = recentRecordingMenuItemText(recentRec);
            MenuItem menuItem = new MenuItem(menuItemText);
            // Each handler captures its own path string, so it opens that path even if the list
            // changes before the next rebuild.
            menuItem.setOnAction((ActionEvent event) -> {
               openRecording(recentRec);
            });
            mnuRecentRecordings.getItems().add(menuItem);
        }

        boolean isRecentRecordings = !recentRecordings.isEmpty();
        // The separator is added even for an empty list; the menu is then disabled below.
        mnuRecentRecordings.getItems().add(new SeparatorMenuItem());

        if (isRecentRecordings)
        {
            MenuItem manageHistoryMenuItem = new MenuItem("Manage...");
            manageHistoryMenuItem.setOnAction((ActionEvent event) -> {manageHistory();});

            MenuItem clearHistoryMenuItem = new MenuItem("Clear History");
            clearHistoryMenuItem.setOnAction((ActionEvent event) ->
            {
                clearHistory();
                // clearHistory does not rebuild the menu, so the handler empties and disables it
                // here.
                mnuRecentRecordings.getItems().clear();
                mnuRecentRecordings.setDisable(true);
            });

            mnuRecentRecordings.getItems().add(manageHistoryMenuItem);
            mnuRecentRecordings.getItems().add(clearHistoryMenuItem);
        }

        mnuRecentRecordings.setDisable(!isRecentRecordings); // Disable the parent menu when no recent recordings
    }


    /**
     * Returns null for a null or empty path. Otherwise returns the file name followed by the path
     * up to the third directory level and an ellipsis, e.g. "rec.qps [/home/data/project/...]".
     */
    public String recentRecordingMenuItemText(String recentRecording)
    {
        if (recentRecording == null || recentRecording.isEmpty()) return null;

        File file = new File(recentRecording);

        char separator = File.separatorChar;
        int numSeparators = 0;
        // Counts every File.separatorChar so the copy loop can stop at the last one and never
        // repeat the file name inside the brackets.
        for (int i = 0, n = recentRecording.length() ; i < n ; i++)
        {
            if (recentRecording.charAt(i) == separator)
            {
                numSeparators++;
            }
        }

        // File name followed by a shortened form of its path
        StringBuilder sb = new StringBuilder();
        String recordingName = file.getName();
        sb.append(recordingName).append(" [");

        String filePath = recentRecording;
        int strLength = filePath.length();
        int separatorCount = 0;
        boolean finished = false;
        for (int i = 0 ; i < strLength ; i++)
        {
            char ch = filePath.charAt(i);
            if (ch == separator)
            {
                separatorCount++;

                // Reaching the last separator ends the copy: "/a/rec.qps" has two separators,
                // copies "/a" and yields "rec.qps [/a/...]".
                if (separatorCount == numSeparators)
                {
                    break;
                }
            }

            // No more than two separators
            if (separatorCount <= 2)
            {
                // Characters up to and including the second separator are copied unchanged.
                sb.append(ch);
            }
            else
            {
                // At the third separator, it and the following name are copied up to the next
                // separator, and then the loop ends. For "/home/data/project/run/rec.qps" this
                // gives "/home/data/project".
                sb.append(separator);

                if (i + 1 != strLength)
                {
                    for (int j = i + 1 ; j < filePath.length() ; j++)
                    {
                        ch = filePath.charAt(j);
                        if (ch == separator)
                        {
                            finished = true;
                            break;
                        }
                        sb.append(ch);
                    }
                }
            }

            if (finished) break;
        }

        // The closing separator and ellipsis are always appended, marking that the path continues
        // down to the file.
        sb.append(separator).append("...]");
        return sb.toString();
    }


    /**
     * Popover listing every entry; selecting a row opens a RecentRecordingPopOver for that entry
     * beside the list.
     */
    private class ManageHistoryPopOver
    {
        private PopOver                popOver;

        // Constructor
        public ManageHistoryPopOver()
        {
            buildUI();
        }

        private void buildUI()
        {
            ListView<HBox> listView = new ListView<>();

            // Rows are added in list order, so a row's index is also its index in
            // recentRecordings.
            for (String recentRecording : recentRecordings)
            {
                String recentRecordingMenuItemText = recentRecordingMenuItemText(recentRecording);

                Label label = new Label(recentRecordingMenuItemText);
                label.setTextFill(Color.BLACK);
                label.setPrefWidth(340);
                label.setPrefHeight(22);

                HBox hbox = new HBox();
                hbox.setSpacing(2.0);
                hbox.setPadding(new Insets(0, 0, 2, 0));
                hbox.getChildren().addAll(label);

                listView.getItems().add(hbox);
            }

            listView.setPrefWidth(410);
            int rowH = 32;
            // Height grows with the number of entries at 32 pixels per row plus 2, e.g. 10 entries
            // give 322.
            listView.setPrefHeight((recentRecordings.size() * rowH) + 2);

            listView.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) ->
            {
                // The selected row index maps straight to the path. This popover is passed on so
                // the action popover can hide it.
                String recentRecording = recentRecordings.get(newValue.intValue());
                RecentRecordingPopOver recentRecordingPopOver = new RecentRecordingPopOver(popOver, recentRecording);
                recentRecordingPopOver.show(listView);
            });

            VBox popOverVBox = new VBox();
            popOverVBox.setSpacing(5);
            popOverVBox.setPadding(new Insets(5, 5, 5, 5));
            popOverVBox.getChildren().add(listView);

            // The listener above reads popOver only when a row is selected, by which time it has
            // been assigned here.
            popOver = new PopOver(popOverVBox);
            popOver.setTitle("Manage Recent Recordings");
            popOver.setHeaderAlwaysVisible(true);
            popOver.setAnimated(false);
            popOver.setHideOnEscape(true);
            popOver.setDetachable(true);
            popOver.setArrowLocation(PopOver.ArrowLocation.LEFT_CENTER);
            popOver.setArrowSize(0);
            popOver.setAutoHide(true);
        }

        public void hide()
        {
            popOver.hide();
        }

        public void show()
        {
            // Anchored to the owner node of the popup that holds the Recent Recordings menu.
            popOver.show(mnuRecentRecordings.getParentPopup().getOwnerNode());
        }
    }  // ManageHistoryPopOver


    /**
     * Action popover for one entry; it keeps the manage popover so actions that leave the list can
     * hide both.
     */
    private class RecentRecordingPopOver
    {
        private PopOver                    popOver;
        private final PopOver              manageHistoryPopOver;
        private final String               recentRecording;

        // Constructor
        public RecentRecordingPopOver(PopOver manageHistoryPopOver, String recentRecording)
        {
            this.manageHistoryPopOver = manageHistoryPopOver;
            this.recentRecording = recentRecording;
            buildUI();
        }

        private void buildUI()
        {
            ListView<String> listView = new ListView<>();

            listView.getItems().add("Open Selected");

            // All three folder labels lead to showSelected.
            if (OS.isWindows())
            {
                listView.getItems().add("Show In Explorer");
            }
            else if (OS.isUnix())
            {
                listView.getItems().add("Show In File Manager");
            }
            else if (OS.isUnix())
            {
                listView.getItems().add("Show In Finder");
            }
            else
            {
                listView.getItems().add("Show In Explorer");
            }

            listView.getItems().add("Copy Path");
            listView.getItems().add("Remove From Recent Recordings");

            listView.setPrefWidth(200);
            listView.setPrefHeight(100);

            // Reacting to the selected item runs each action as soon as it is clicked.
            listView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, selection) -> listViewSelection(selection));

            VBox popOverVBox = new VBox();
            popOverVBox.setSpacing(5);
            popOverVBox.setPadding(new Insets(5, 5, 5, 5));
            popOverVBox.getChildren().add(listView);

            popOver = new PopOver(popOverVBox);
            popOver.setHeaderAlwaysVisible(false);
            popOver.setAnimated(false);
            popOver.setHideOnEscape(true);
            popOver.setDetachable(true);
            popOver.setArrowLocation(PopOver.ArrowLocation.LEFT_CENTER);
            popOver.setArrowSize(0);
            popOver.setAutoHide(true);
        }

        private void listViewSelection(String selection)
        {
            switch(selection)
            {
                // These strings must match the labels added in buildUI exactly; any other value
                // falls to the empty default.
                case "Open Selected"                  -> openSelected();
                case "Show In Explorer",
                     "Show In File Manager",
                     "Show In Finder"                 -> showSelected();
                case "Copy Path"                      -> copySelected();
                case "Remove From Recent Recordings"  -> removeSelected();
                default                               -> { }
            }
        }

        private void openSelected()
        {
            // Both popovers are hidden before opening, since openRecording may show a modal alert
            // or close the stage.
            hide();
            manageHistoryPopOver.hide();
            openRecording(recentRecording);
        }

        private void showSelected()
        {
            hide();
            manageHistoryPopOver.hide();

            File file = new File(recentRecording);
            // Opens the folder that contains the recording rather than the file itself.
            File fileDir = new File(file.getParent());
            FileUtils.openSystemFileExplorer(fileDir);
        }

        /**
         * Leaves both popovers open, unlike the other actions.
         */
        private void copySelected()
        {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(recentRecording);
            clipboard.setContent(content);
        }

        private void removeSelected()
        {
            hide();
            manageHistoryPopOver.hide();
            // Removal rebuilds the menu and saves the config; the manage popover is hidden first
            // because its rows would be stale.
            removeRecentRecording(recentRecording);
        }

        public void hide()
        {
            popOver.hide();
        }

        public void show(Node ownerNode)
        {
            // Places the popover 6 pixels right of the list, level with its vertical middle: a
            // list at (100, 200), 410 wide and 322 high, gives (516, 361).
            Bounds screenBounds = JavaFXUtilities.screenCoordinates(ownerNode);
            double buttonX = screenBounds.getMinX();
            double buttonY = screenBounds.getMinY();
            double buttonW = ((ListView) ownerNode).getWidth();
            double buttonH = ((ListView) ownerNode).getHeight();
            double buttonH2 = Math.ceil(buttonH / 2.0);
            double popOverX = buttonX + buttonW + 6;
            double popOverY = buttonY + buttonH2;

            popOver.setArrowLocation(PopOver.ArrowLocation.LEFT_TOP);
            popOver.show(ownerNode, popOverX, popOverY);
        }
    }  // RecentRecordingPopOver

}
