/*
 * Asks the user whether to replace destination subdirectories whose names match selected source
 * recording directories, and lists the clashing source names in a one-column table. Replace
 * deletes each matching subdirectory and sets replaceExistingDstDirectories to true. Cancel,
 * closing the window, or a failed deletion leave it false. The window is non-modal and show
 * returns at once, so the caller must read the flag only after the window has been hidden.
 */
package archive.dsconverter.batchconverter;

import appBase.AboutDialog;

import application.Globals;
import application.qpsMain;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;

public
class SrcRecDirTable
{
    private Stage stage;
    private TableView<SrcRecDirTableEntry> table;

    /**
     * Source directories whose names already exist under dstDir; only the last path element is
     * used, both for display and to find what to delete.
     */
    private final List<File> clashingSrcDstRecordingDirectories;
    private final File dstDir;

    /**
     * Only meaningful once the window is hidden: true after every clashing destination
     * subdirectory was deleted, false otherwise.
     */
    protected boolean replaceExistingDstDirectories = false;


    public
    SrcRecDirTable(List<File> clashingSrcDstRecordingDirectories, File dstDir)
    {
        this.clashingSrcDstRecordingDirectories = clashingSrcDstRecordingDirectories;
        this.dstDir = dstDir;

        buildUI();
    }



    private void buildUI()
    {
        // Window style
        BorderPane pane = new BorderPane();
        double width = 340;
        double height = 380;
        pane.setPrefWidth(width);
        pane.setPrefHeight(height);

        // Main vertical box holding the table
        VBox container = new VBox();
        container.setPadding(new Insets(10,10,10,10));
        AnchorPane.setTopAnchor(container, 0.0);
        AnchorPane.setBottomAnchor(container, 0.0);
        AnchorPane.setRightAnchor(container, 0.0);
        AnchorPane.setLeftAnchor(container, 0.0);


        String text =
                "The following selected source recording directory names were found to already be present in the destination directory.\n\n";
        text += "Do you wish to replace them?";

        Label userInfoLabel = new Label(text);
        userInfoLabel.setWrapText(true);
        userInfoLabel.setPadding(new Insets(10));


        // Build table of clashing source directories
        buildTable();

        // Setup replace and cancel buttons
        ButtonBar buttonBar = new ButtonBar();
        buttonBar.setPadding(new Insets(10, 10, 0, 0));
        buttonBar.setPrefHeight(50);
        buttonBar.setMaxHeight(50);

        Button replaceButton = new Button("Replace");
        replaceButton.setOnAction(event -> replace());

        Button cancelButton = new Button("Cancel");
        cancelButton.setOnAction(event -> cancel());

        buttonBar.getButtons().addAll(replaceButton, cancelButton);

        Scene scene = new Scene(pane);
        scene.getStylesheets().add(Objects.requireNonNull(AboutDialog.class.getResource("AppStyleSheet.css")).toExternalForm());
        scene.getStylesheets().add(Objects.requireNonNull(qpsMain.class.getResource("application.css")).toExternalForm());
        scene.getStylesheets().add(Objects.requireNonNull(qpsMain.class.getResource("ChartWindow.css")).toExternalForm());

        StackPane tableStackPane = new StackPane();
        tableStackPane.getChildren().add(table);

        container.getChildren().add(tableStackPane);

        pane.setTop(userInfoLabel);
        pane.setCenter(container);
        pane.setBottom(buttonBar);

        stage = new Stage();
        stage.getIcons().addAll(Globals.applicationIcons);
        stage.setTitle("Existing Destination Directories");
        stage.setScene(scene);
        stage.initOwner(Globals.primaryStage);
        stage.setResizable(true);
        stage.initModality(Modality.NONE);
        // Closing from the title bar counts as Cancel, so the flag is false and nothing is
        // deleted.
        stage.setOnCloseRequest(event -> cancel());

        stage.setOnShown(event -> show());
    }



    private void buildTable()
    {
        table = new TableView();

        TableColumn<SrcRecDirTableEntry, String> srcRecDirCol =
                new TableColumn("Source Directory");


        srcRecDirCol.setCellValueFactory(new PropertyValueFactory<>("srcRecDir"));

        // The single column is bound to the full table width and cannot be dragged, so it always
        // fills the table.
        srcRecDirCol.prefWidthProperty().bind(table.widthProperty().multiply(1.0));

        srcRecDirCol.setResizable(false);

        table.getColumns().add(srcRecDirCol);

        for (File srcRecDir : clashingSrcDstRecordingDirectories)
        {
            String srcRecDirName = srcRecDir.getName();

            SrcRecDirTableEntry tableEntry = new SrcRecDirTableEntry(srcRecDirName);

            table.getItems().add(tableEntry);
        }
    }



    /**
     * Resets the flag to false even if an earlier Replace had set it, then hides the window.
     */
    private void cancel()
    {
        replaceExistingDstDirectories = false;
        hide();
    }



    /**
     * Deletes dstDir/name for each clashing source in list order and stops at the first
     * IOException, setting the flag false and hiding the window. Earlier deletions are not undone:
     * with clashes Rec1 and Rec2 and Rec2 failing, Rec1 stays removed and the flag is false.
     */
    private void replace()
    {
        for (File selectedSrcRecDir : clashingSrcDstRecordingDirectories)
        {
            String selectedSrcRecDirName = selectedSrcRecDir.getName();
            // Concatenating dstDir uses its path string, so /out with the name Rec1 gives
            // /out/Rec1.
            File dstSubDir = new File(dstDir + File.separator + selectedSrcRecDirName);

            try
            {
                FileUtils.deleteDirectory(dstSubDir);
            }

            catch (IOException exception)
            {
                replaceExistingDstDirectories = false;
                hide();
                return;
            }
        }

        replaceExistingDstDirectories = true;
        hide();
    }




    /**
     * Stage.show returns at once for this non-modal window; it does not wait for Replace or
     * Cancel.
     */
    public void show()
    {
        stage.show();
    }



    public void hide()
    {
        stage.hide();
    }


}
