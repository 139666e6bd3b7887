package application.chartWindow.tabPanes.controls.recordingconfig;

import appBase.AboutDialog;

import application.Globals;

import java.util.Objects;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Builds one modal-less profile picker window whose controls are exposed through getters, so a
 * controller wires the button actions and reads selections.
 */
public class RecordingConfigSelectionDialog {
    private final Stage stage = new Stage();
    private TabPane tabPane;
    private TableView<ProfileInfo> customProfilesTable;
    private TableView<ProfileInfo> defaultProfilesTable;
    private TextField browseProfileTextField;
    private Button browseProfileButton;
    private Button loadButton;
    private Button cancelButton;
    private Button fileBrowseButton;
    /**
     * Constructor
     */
    public RecordingConfigSelectionDialog(){
        // The whole UI is built here, but the tabs stay empty until populateTabs is called.
        buildUI();
    }

    private void buildUI() {
        // Create the new UI elements
        tabPane = new TabPane();

        fileBrowseButton = new Button("Open Directory");
        loadButton = new Button("Load");
        cancelButton = new Button("Cancel");
        browseProfileButton = new Button("...");

        // Create the tables
        customProfilesTable = new TableView<>();
        // Both tables are created once and reused on every populateTabs call, so selection
        // properties handed out earlier stay tied to the same table objects.
        defaultProfilesTable = new TableView<>();

        // Arrange the buttons and components horizontally, with custom spacing
        HBox buttonHbox = new HBox(fileBrowseButton, loadButton, cancelButton);
        buttonHbox.setSpacing(10);
        buttonHbox.setPadding(new Insets(10));

        buttonHbox.setAlignment(Pos.BOTTOM_RIGHT);

        // Create a VBox to hold the tab pane and the buttons
        VBox vBox = new VBox(tabPane, buttonHbox);

        // Create a scene
        Scene scene = new Scene(vBox);

        // Configure stage
        stage.setTitle("Record Configuration Selection");
        // The icon is looked up relative to AboutDialog's package, not this class; requireNonNull
        // makes a missing icon fail at construction.
        stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.class.getResourceAsStream("icons/QPS_16x16.png"))));
        stage.setScene(scene);
        stage.setResizable(false); // Disable resizing
        // initOwner may only be called before the stage is first shown, so it belongs in
        // construction; Globals.primaryStage must already be set by then.
        stage.initOwner(Globals.primaryStage);
    }

    /**
     * Populates the tabs with the relevant tabs and customises the browse profile tab
     * @param defaultData observable list containing the default profile data
     * @param customData observable list containing the custom profile data
     */
    public void populateTabs(ObservableList<ProfileInfo> defaultData, ObservableList<ProfileInfo> customData){
        // Clearing first lets this be called more than once without piling up duplicate tabs.
        tabPane.getTabs().clear();
        // Add tabs for each table
        Tab defaultProfilesTab = setupProfileTableForSpecifiedTab(ProfileType.DEFAULT, defaultData);
        Tab customProfilesTab = setupProfileTableForSpecifiedTab(ProfileType.CUSTOM, customData);
        // The browse tab has no table, so no data list is passed for it.
        Tab browseFileTab = setupProfileTableForSpecifiedTab(ProfileType.BROWSE, null);

        // Tab order here is the order the user sees: default, custom, browse.
        tabPane.getTabs().add(defaultProfilesTab);
        tabPane.getTabs().add(customProfilesTab);
        tabPane.getTabs().add(browseFileTab);

        // disable the fileBrowsebutton when the browse tab is selected
        browseFileTab.setOnSelectionChanged(event -> fileBrowseButton.setDisable(browseFileTab.isSelected()));
    }


    /**
     * Sets up the profile tables with the relevant name, and columns.
     * @param profileType the profileType to create a tab for
     * @param data the data is populated in the table
     * @return a tab representing a profile type with its corresponding content
     */
    private Tab setupProfileTableForSpecifiedTab(ProfileType profileType, ObservableList<ProfileInfo> data) {
        VBox vBox = new VBox();
        String tabName;
        // Each branch sets tabName; the default branch returns null so the code below never runs
        // without a name.
        switch (profileType){
            case BROWSE: // if browse only add directory browsing UI
                tabName = ProfileType.getBrowseProfileName();
                addDirectoryBrowserUIForBrowseTab(vBox);
                break;
            case CUSTOM: // if custom only add columns to profile table
                tabName = ProfileType.getCustomProfileName();
                // The custom and default tabs share one table-building routine and differ only in
                // which table and list they fill.
                addColumnsToProfileTable(customProfilesTable, vBox, data);
                break;
            case DEFAULT: // if default only add columns to profile table
                tabName = ProfileType.getDefaultProfileName();

                addColumnsToProfileTable(defaultProfilesTable, vBox, data);

                break;
            default:
                return null;
        }

        // Create the tab
        Tab tab = new Tab(tabName);
        // Each call creates a new Tab and VBox, while the tables inside are the same long-lived
        // instances.
        tab.setContent(vBox);
        return tab;
    }


    /**
     * Adds columns to the profile tables and populating the data
     * @param profileTable the relevant profile table being populated
     * @param vBox adds profile table to the vbox
     * @param data Data to fill the profile table for
     */
    private void addColumnsToProfileTable(TableView<ProfileInfo> profileTable, VBox vBox, ObservableList<ProfileInfo> data){
        // Add columns to the table
        profileTable.getColumns().clear();
        // Constrained resizing spreads the width across the columns, so the table gets no
        // horizontal scrollbar.
        profileTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        TableColumn<ProfileInfo, String> nameColumn = new TableColumn<>("Profile");
        nameColumn.setCellValueFactory(cellData -> cellData.getValue().fileNameProperty());
        TableColumn<ProfileInfo, String> moduleColumn = new TableColumn<>("Supported Modules");
        // The modules column is built but only the name column is added below, so the table shows
        // one column.
        moduleColumn.setCellValueFactory(cellData -> cellData.getValue().supportedModulesProperty());
        // columns are constrained to prevent horizontal scrollbar

        profileTable.getColumns().add(nameColumn);

        // Set the items for the table
        profileTable.setItems(data);

        // Add the table to the VBox
        vBox.getChildren().add(profileTable);
        // Padding is set on the VBox owned by the tab, not on the shared table.
        vBox.setPadding(new Insets(10));
    }


    /**
     * Adds the directory browser User Interface components to the browse profile tabs vbox
     * @param vBox the vBox for the browse file tab
     */
    private void addDirectoryBrowserUIForBrowseTab(VBox vBox){
        Label browseProfileLabel = new Label("Browse for Profile");
        // A new text field replaces the field on each populateTabs call, so a reference fetched
        // from getBrowseProfileTextField before that call points to a field that is no longer
        // displayed.
        browseProfileTextField = new TextField();

        // browseProfileButton was created in buildUI and is reused here, so its action handler
        // survives repopulation.
        HBox hBox = new HBox(browseProfileLabel, browseProfileTextField, browseProfileButton);
        hBox.setAlignment(Pos.CENTER_LEFT);
        hBox.setPadding(new Insets(10));
        hBox.setSpacing(5);

        vBox.getChildren().add(hBox);
    }


    /**
     * Obtains the selected item for the relevant table by using the tab identifier
     * @param profileType the tab identifier for the relevant table
     * @return the selected item property
     */
    public ReadOnlyObjectProperty<ProfileInfo> getSelectedItemPropertyFromProfileType(ProfileType profileType) {
        // The browse tab has no table, so BROWSE gives null; callers must check for it before
        // adding listeners.
        return switch (profileType) {
            case CUSTOM -> customProfilesTable.getSelectionModel().selectedItemProperty();
            case DEFAULT -> defaultProfilesTable.getSelectionModel().selectedItemProperty();
            default -> null;
        };
    }
    /**
     * Obtains the tab that is currently selected
     * @return the selected tab property
     */
    public ReadOnlyObjectProperty<Tab> selectedTab() {
        return tabPane.getSelectionModel().selectedItemProperty();
    }

    /**
     * obtains the relevant ProfileType based off the tab that is selected
     * @return the ProfileType for the selected tab
     */
    public ProfileType getProfileTypeFromSelectedTab(){
        // Matching is done on the tab text, so the tab names from ProfileType must stay distinct.
        // If no tab is selected, get() returns null and this line throws.
        if (selectedTab().get().getText().equals(ProfileType.getCustomProfileName())){
            return ProfileType.CUSTOM;
        }
        else if (selectedTab().get().getText().equals(ProfileType.getDefaultProfileName())){
            return ProfileType.DEFAULT;
        }
        // Any tab that is neither custom nor default counts as browse.
        return ProfileType.BROWSE;
    }


    public Button getCancelButton() {
        return cancelButton;
    }

    public Button getLoadButton() {
        return loadButton;
    }

    public Button getFileBrowseButton() {
        return fileBrowseButton;
    }

    public Button getBrowseProfileButton() {
        return browseProfileButton;
    }

    public TextField getBrowseProfileTextField() {
        return browseProfileTextField;
    }

    public TableView<ProfileInfo> getCustomProfilesTable() {
        return customProfilesTable;
    }

    public TableView<ProfileInfo> getDefaultProfilesTable() {
        return defaultProfilesTable;
    }

    /**
     * Displays the stage
     */
   public void show(){
        stage.show();
    }

    /**
     * Closes the stage
     */
    public void close(){
        stage.close();
    }

}
