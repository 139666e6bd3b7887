/*
 * Shows one row per batch conversion result in a non-modal window owned by the main stage: source
 * and destination directory names, a pass or fail word, and the disk space saved. The constructor
 * builds the whole window at once. buildUI lays out the panes and the Close button, and it calls
 * buildTable. buildTable measures both directories on disk and turns each BatchConversionResult
 * into a ConversionResultsTableEntry. Nothing appears until show is called, and both the Close
 * button and the window's close request go through hide.
 */
package archive.dsconverter.batchconverter;

import appBase.AboutDialog;

import application.Globals;
import application.qpsMain;

import java.io.File;
import java.util.List;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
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
class BatchConversionResultsTable
{
    /**
     * Built once in buildUI; show and hide reuse the same stage, so a hidden window can be shown
     * again with unchanged rows.
     */
    private Stage stage;
    private TableView<ConversionResultsTableEntry> table;

    /**
     * Read only while the table is built in the constructor; later changes to this list do not
     * reach the rows.
     */
    private final List<BatchConversionResult> batchConversionResults;


    public
    BatchConversionResultsTable(List<BatchConversionResult> batchConversionResults)
    {
        this.batchConversionResults = batchConversionResults;

        buildUI();
    }



    private void buildUI()
    {
        // Window style
        BorderPane pane = new BorderPane();
        double width = 600;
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

        // Build results table
        buildTable();

        // Setup close button
        ButtonBar buttonBar = new ButtonBar();
        buttonBar.setPadding(new Insets(10, 10, 0, 0));
        buttonBar.setPrefHeight(50);
        buttonBar.setMaxHeight(50);

        Button closeButton = new Button("Close");
        closeButton.setOnAction(event -> close());

        buttonBar.getButtons().add(closeButton);

        Scene scene = new Scene(pane);
        // Each sheet must be on the classpath beside the named class; a missing one makes
        // requireNonNull throw and the constructor fail.
        scene.getStylesheets().add(Objects.requireNonNull(AboutDialog.class.getResource("AppStyleSheet.css")).toExternalForm());
        scene.getStylesheets().add(Objects.requireNonNull(qpsMain.class.getResource("application.css")).toExternalForm());
        scene.getStylesheets().add(Objects.requireNonNull(qpsMain.class.getResource("ChartWindow.css")).toExternalForm());

        StackPane tableStackPane = new StackPane();
        tableStackPane.getChildren().add(table);

        container.getChildren().add(tableStackPane);

        pane.setCenter(container);
        pane.setBottom(buttonBar);

        stage = new Stage();
        stage.getIcons().addAll(Globals.applicationIcons);
        stage.setTitle("Batch Data Storage Converter Results");
        stage.setScene(scene);
        // Owned by the main stage and non-modal, so the rest of the application stays usable while
        // the results are open.
        stage.initOwner(Globals.primaryStage);
        stage.setResizable(true);
        stage.initModality(Modality.NONE);
        // Closing from the title bar goes through hide(), the same path as the Close button.
        stage.setOnCloseRequest(event -> hide());

        stage.setOnShown(event -> show());
    }



    /**
     * Creates the table with four columns and adds one row per result, in list order. Directory
     * sizes are read from disk here, so construction takes as long as walking every source and
     * destination directory.
     */
    private void buildTable()
    {
        table = new TableView();

        TableColumn<ConversionResultsTableEntry, String> srcRecDirCol =
                new TableColumn("Src Dir");

        TableColumn<ConversionResultsTableEntry, String> dstRecDirCol =
                new TableColumn("Dst Dir");

        TableColumn<ConversionResultsTableEntry, String> resultCol =
                new TableColumn("Pass / Fail");

        TableColumn<ConversionResultsTableEntry, String> reductionCol =
                new TableColumn("Saving");


        // The PropertyValueFactory strings must match the getters of ConversionResultsTableEntry
        // ("srcRecDir" reads getSrcRecDir, and so on); a mismatch leaves that column empty.
        srcRecDirCol.setCellValueFactory(new PropertyValueFactory<>("srcRecDir"));
        dstRecDirCol.setCellValueFactory(new PropertyValueFactory<>("dstRecDir"));
        resultCol.setCellValueFactory(new PropertyValueFactory<>("result"));
        reductionCol.setCellValueFactory(new PropertyValueFactory<>("reductionPercentage"));

        // The fractions 0.3, 0.3, 0.2 and 0.2 add up to the whole table width, so the columns
        // follow the window as it is resized; turning off user resizing keeps the bound widths
        // from being dragged.
        srcRecDirCol.prefWidthProperty().bind(table.widthProperty().multiply(0.3));
        dstRecDirCol.prefWidthProperty().bind(table.widthProperty().multiply(0.3));
        resultCol.prefWidthProperty().bind(table.widthProperty().multiply(0.2));
        reductionCol.prefWidthProperty().bind(table.widthProperty().multiply(0.2));

        srcRecDirCol.setResizable(false);
        dstRecDirCol.setResizable(false);
        resultCol.setResizable(false);
        reductionCol.setResizable(false);

        table.getColumns().add(srcRecDirCol);
        table.getColumns().add(dstRecDirCol);
        table.getColumns().add(resultCol);
        table.getColumns().add(reductionCol);

        for (BatchConversionResult result : batchConversionResults)
        {
            String srcRecDirStr = result.srcRecDirStr;
            String dstRecDirStr = result.dstRecDirStr;
            boolean conversionOK = result.conversionOK;
            String errorMsg = result.errorMsg;

            File srcRecDirStrFile = new File(srcRecDirStr);
            // Only the last path element is shown, so results from different parents with the same
            // directory name look alike in the table.
            String srcRecDirName = srcRecDirStrFile.getName();
            // FileUtils.sizeOfDirectory needs the source to be an existing directory and sums the
            // sizes of all files below it.
            long srcRecDirSize_Bytes = FileUtils.sizeOfDirectory(FileUtils.getFile(srcRecDirStrFile));

            File dstRecDirStrFile = new File(dstRecDirStr);
            String dstRecDirName = dstRecDirStrFile.getName();
            // A destination that is not an existing directory counts as the source size, so no
            // saving is shown for it.
            long dstRecDirSize_Bytes = dstRecDirStrFile.isDirectory()
                    ? FileUtils.sizeOfDirectory(FileUtils.getFile(dstRecDirStrFile))
                    : srcRecDirSize_Bytes;

            // Example: source 1000 bytes and destination 750 give 250 / 1000 * 100 = 25, shown as
            // "25%". The double keeps the division fractional, the int cast truncates 33.9 to 33,
            // and a larger destination gives a negative figure.
            double savingBytes = srcRecDirSize_Bytes - dstRecDirSize_Bytes;
            int savingPercentage = (int)((savingBytes / srcRecDirSize_Bytes) * 100.0);
            String percentageReductionStr = String.valueOf(savingPercentage) + "%";

            String resultStr = "Success";
            if (!conversionOK) resultStr = "Fail";

            ConversionResultsTableEntry tableEntry = new ConversionResultsTableEntry(srcRecDirName,
                                                                                     dstRecDirName,
                                                                                     resultStr,
                                                                                     percentageReductionStr);

            table.getItems().add(tableEntry);
        }
    }



    private void close()
    {
        hide();
    }




    public void show()
    {
        stage.show();
    }



    public void hide()
    {
        stage.hide();
    }

}
