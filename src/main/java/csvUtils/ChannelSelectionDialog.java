/*
 * Shows a window that lists every channel from the chart's channel manager, with one checkbox per
 * group:channel pair, and writes the chosen set back into the CSVSave that owns it. The
 * constructor loads the FXML layout and its controller, fills the table, applies the selection
 * stored in csvSave.sessionChannelsToExport, then wires the buttons. The checkboxes in
 * channelCheckBoxes are the shared state. OK encodes the ticked boxes as "all" or as a comma list
 * of group:channel entries, and stores that in both the export options and the session string.
 * Cancel reapplies the session string instead. Both update the CSVSave label and hide the window.
 */
package csvUtils;

import Channels.ChannelInfoRecord;

import appBase.CheckForUpdatesDialog;

import application.ChartWindowController;
import application.Globals;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelSelectionDialog {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChannelSelectionDialog.class);

    /**
     * Stays null when the layout fails to load; the constructor then returns without setting up
     * the controller or the table.
     */
    private Stage stage;
    private ChannelSelectionDialogController controller;
    private final CSVSave csvSave;
    /**
     * Keyed by "group:channel", which is also each checkbox's id. Because this is a HashMap, the
     * order of the string built by OK is not guaranteed to follow the table order.
     */
    private Map<String, CheckBox> channelCheckBoxes;

    public ChannelSelectionDialog(CSVSave csvSave){
        this.csvSave = csvSave;
        URL url = getClass().getResource( "ChannelSelectionDialog.fxml");
        final FXMLLoader fxmlLoader = new FXMLLoader( url);
        // Sets a class loader only when none is set globally, so the FXML can resolve its classes
        // through this class's loader.
        if (FXMLLoader.getDefaultClassLoader() == null)
            FXMLLoader.setDefaultClassLoader( getClass().getClassLoader());

        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        Pane root;
        try {
            root = fxmlLoader.load();
            Scene scene = new Scene(root);
            stage = new Stage();
            stage.setTitle( "Channel Selection");
            stage.getIcons().add(new Image(Objects.requireNonNull(CheckForUpdatesDialog.class.getResourceAsStream("icons/QPS_16x16.png"))));
            stage.setScene( scene);
            stage.setResizable(false);
            stage.initOwner(Globals.primaryStage);
            // Closing from the title bar only hides the window and leaves the checkboxes as they
            // are, unlike Cancel, which restores the stored selection.
            stage.setOnCloseRequest(windowEvent -> hide());
        } catch (IOException exception) {
            LOGGER.error("Error loading CSV Export Channel Selection dialog", exception);
            return;
        }
        controller = fxmlLoader.getController();
        // populateTable must come first, because initialiseTable reads the channelCheckBoxes map
        // it creates.
        initialise();
    }

    private void initialise(){
        populateTable();
        initialiseTable();
        addListeners();
    }

    private void populateTable(){
        channelCheckBoxes = new HashMap<>();
        // A LinkedHashMap keeps groups in the order given by getOrderedGroupChannelMap, so the
        // table rows follow that order.
        Map<String, List<String>> groupChannels = new LinkedHashMap<>();
        ChartWindowController chartWindowController = (ChartWindowController)Globals.chartWindowClass;
        Map<String, List<ChannelInfoRecord>> orderedGroupChannelMap =  chartWindowController.getChannelManager().getOrderedGroupChannelMap();
        orderedGroupChannelMap.forEach( (group,channelList) -> channelList.forEach((channelInfoRecord) -> {

                String channel = channelInfoRecord.getName();
                String groupChannel = group + ":" + channel;
                CheckBox checkbox = new CheckBox();
                checkbox.setId( groupChannel);
                checkbox.setSelected( true);
                // Each toggle recounts the ticked boxes, including toggles made in code by
                // initialiseTable, selectAll and deselectAll.
                checkbox.selectedProperty().addListener((observable, oldValue, newValue) -> {
                    checkboxSelected( checkbox, newValue);
                });
                // A repeated group:channel pair replaces the earlier checkbox here but is still
                // added twice to groupChannels, so both rows show the later checkbox.
                channelCheckBoxes.put( groupChannel, checkbox);
                List<String> groupChannelsList = groupChannels.computeIfAbsent(group, k -> new ArrayList<>());
                groupChannelsList.add( channel);

        }));

        // manually set up the table columns

        ObservableList<TableColumn<ChannelSelectionTableRowEntry, ?>> columns = controller.channelsTable.getColumns();
        // The columns are taken by position, so the FXML must declare them in the order checkbox,
        // group, channel.
        final TableColumn<ChannelSelectionTableRowEntry, ?> checkboxColumn = columns.get(0);
        final TableColumn<ChannelSelectionTableRowEntry, ?> groupColumn = columns.get(1);
        final TableColumn<ChannelSelectionTableRowEntry, ?> channelColumn = columns.get(2);

        // PropertyValueFactory finds the value on each row entry by property name, through a
        // checkboxProperty or getCheckbox method.
        checkboxColumn.setCellValueFactory(new PropertyValueFactory("checkbox"));
        checkboxColumn.setEditable(false);
        checkboxColumn.setStyle("-fx-alignment: CENTER-LEFT;");

        groupColumn.setCellValueFactory(new PropertyValueFactory("group"));
        groupColumn.setEditable(false);
        groupColumn.setStyle("-fx-alignment: CENTER-LEFT;");

        channelColumn.setCellValueFactory(new PropertyValueFactory("channel"));
        channelColumn.setEditable(false);
        channelColumn.setStyle("-fx-alignment: CENTER-LEFT;");

        for (Map.Entry<String, List<String>> entry : groupChannels.entrySet()) {
            String group = entry.getKey();
            List<String> grpChannels = entry.getValue();
            for( String channel : grpChannels) {
                String group_channel = group + ":" + channel;
                CheckBox checkBox = channelCheckBoxes.get( group_channel);
                ChannelSelectionTableRowEntry rowEntry = new ChannelSelectionTableRowEntry( checkBox, group, channel);
                controller.channelsTable.getItems().add(rowEntry);
            }
        }
    }

    private void initialiseTable() {
        // For "all", the boxes keep the ticked default set in populateTable.
        if (csvSave.sessionChannelsToExport.equals( "all"))
            return;
        // else deselect all
        for( CheckBox checkbox : channelCheckBoxes.values())
            checkbox.setSelected( false);
        // A throwaway CSVOptions is used only to parse the stored string into pairs.
        CSVOptions csvOptions = new CSVOptions();
        csvOptions.channelsToExport = csvSave.sessionChannelsToExport;
        List<String[]> channelsToExport =  csvOptions.channelsToExportList();
        for (String[] channelToExport : channelsToExport) {
            String group_channel = channelToExport[0] + ":" + channelToExport[1];
            CheckBox checkbox = channelCheckBoxes.get(group_channel);
            // Stored pairs that no longer match any current channel are skipped.
            if (checkbox != null)
                checkbox.setSelected( true);
        }
    }

    private void addListeners(){
        controller.selectAllButton.setOnAction( actionEvent -> selectAll());
        controller.deselectAllButton.setOnAction(actionEvent -> deselectAll());
        controller.okButton.setOnAction(actionEvent -> ok());
        controller.cancelButton.setOnAction(actionEvent -> cancel());
    }

    private void checkboxSelected( CheckBox checkbox, boolean selected) {
        // disable OK button if no selections
        int numberSelected = numberSelectedCheckBoxes();
        // Disables OK when nothing is ticked, so an empty selection cannot be confirmed through
        // it.
        controller.okButton.setDisable( numberSelected == 0);
    }

    /**
     * Scans every checkbox on each call, so every toggle costs time proportional to the number of
     * channels.
     */
    private int numberSelectedCheckBoxes() {
        int numberSelected = 0;
        for (Map.Entry<String, CheckBox> entry : channelCheckBoxes.entrySet()) {
            CheckBox checkBox = entry.getValue();
            if (checkBox.isSelected())
                ++numberSelected;
        }
        return numberSelected;
    }

    private void selectAll(){
        for (Map.Entry<String, CheckBox> entry : channelCheckBoxes.entrySet()) {
            CheckBox checkBox = entry.getValue();
            checkBox.setSelected( true);
        }
    }

    private void deselectAll(){
        for (Map.Entry<String, CheckBox> entry : channelCheckBoxes.entrySet()) {
            CheckBox checkBox = entry.getValue();
            checkBox.setSelected( false);
        }
        controller.okButton.setDisable( true);
    }

    private void ok(){
        List<String> channelSelection = new ArrayList<>();
        for (Map.Entry<String, CheckBox> entry : channelCheckBoxes.entrySet()) {
            String group_channel = entry.getKey();
            CheckBox checkBox = entry.getValue();
            if (checkBox.isSelected())
                channelSelection.add( group_channel);
        }
        final String csvOptionsString;
        // When every box is ticked, the selection collapses to "all". Otherwise the ticked keys
        // are joined with commas: with G1:a and G2:b ticked out of three, the result is
        // "G1:a,G2:b".
        if( channelSelection.size() == channelCheckBoxes.size()) {
            csvOptionsString = "all";
        } else {
            StringBuilder sb = new StringBuilder();
            for( int i = 0; i < channelSelection.size(); ++i) {
                String channel_group = channelSelection.get(i);
                sb.append( channel_group);
                if( i != channelSelection.size() - 1)
                    sb.append( ",");
            }
            csvOptionsString = sb.toString();
        }
        CSVOptions csvOptions = csvSave.csvOptions;
        csvOptions.channelsToExport = csvOptionsString;
        updateCSVSaveLabelText();
        // The session string is what Cancel reapplies the next time the selection is restored.
        csvSave.sessionChannelsToExport = csvOptionsString;
        hide();
    }

    private void cancel(){
        // Cancel restores the checkbox states from the stored selection, so the label describes
        // the stored selection.
        selectAll();
        // The selectAll above is needed because initialiseTable returns early for "all" without
        // re-ticking boxes the user cleared. For a list, initialiseTable clears every box and
        // re-ticks only the stored pairs.
        initialiseTable();
        updateCSVSaveLabelText();
        hide();
    }

    /**
     * Counts the checkboxes as they are now, so callers must set them to the committed or restored
     * selection first.
     */
    private void updateCSVSaveLabelText() {
        // set label to Export Selected channels if not all, or Export all channels
        int numberSelected = numberSelectedCheckBoxes();
        int numberChannels = channelCheckBoxes.size();
        final String labelText;
        if ( numberSelected == numberChannels) {
            labelText = "Export all channels";
        } else {
            labelText = "Export selected channels";
        }
        csvSave.channelSelectionLabel.setText( labelText);
    }

    public void hide() {
        stage.hide();
    }

    public void show() {
        double[] csvSaveXywh = csvSave.get_xywh();
        // The first two entries of the CSVSave geometry are used as x and y. With CSVSave at (100,
        // 200), the dialog opens at (420, 170).
        final double x = csvSaveXywh[0] + 320;
        final double y = csvSaveXywh[1] - 30;
        stage.setX(x);
        stage.setY(y);
        stage.show();
    }


}
