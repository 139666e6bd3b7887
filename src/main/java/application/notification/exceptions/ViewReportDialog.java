package application.notification.exceptions;

import application.Globals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Dialog to view a generated report.
 */
public class ViewReportDialog {

    // The dialog stage
    private Stage stage;

    // Controller
    private ViewReportDialogController controller;

    // Uncaught exception dialog; provides the report file path
    private UncaughtExceptionDialog uncaughtExceptionDialog;


    /**
     * View report dialog.
     *
     * @param uncaughtExceptionDialog uncaught exception dialog
     */
    public ViewReportDialog(UncaughtExceptionDialog uncaughtExceptionDialog) {
        // The file path is read from this dialog's text field each time it is needed, not once at
        // construction.
        this.uncaughtExceptionDialog = uncaughtExceptionDialog;
    }


    /**
     * Initialise the dialog.
     */
    private void initialise() {

        // Instantiate an instance of the FXMLLoader for this dialog
        URL url = getClass().getResource("ViewReportDialog.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader(url);
        // Sets the shared default class loader only when none exists, so one that is already set
        // is left in place.
        if (FXMLLoader.getDefaultClassLoader() == null) {
            FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
        }
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        // Display the dialog.
        try {
            AnchorPane root = (AnchorPane) fxmlLoader.load();
            Scene scene = new Scene(root);

            stage = new Stage();
            stage.getIcons().addAll(Globals.applicationIcons);
            stage.setTitle("View Exception Report");
            stage.setScene(scene);

            // Set the window
            stage.initOwner(Globals.primaryStage);
            // Resizable so that long report lines can be read.
            stage.setResizable(true);

            stage.initModality(Modality.NONE);

            stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override 
                public void handle(WindowEvent event) {
                    hide();
                }
            });
        } catch (IOException exception) {
            exception.printStackTrace();
            return;
        }

        // Set controller. This operation must occur after the dialog stage has been loaded. 
        controller = (ViewReportDialogController) fxmlLoader.getController();

        initialiseTextArea();
    }


    /**
     * Initialise the text area.
     */
    private void initialiseTextArea() {

        // Sets the default font of this text area
        controller.reportTextArea.setFont(Font.font("MONOSPACED", FontWeight.NORMAL, 11));

        // Read the file currently in use
        File logFile = new File(uncaughtExceptionDialog.controller.fileTextField.getText());
        try {
            BufferedReader reader = new BufferedReader(new FileReader(logFile));
            // The first line is read here but never appended, because the loop reads again before
            // it appends; the text area starts from the second line.
            String line = reader.readLine();
            while (line != null) {
                line = reader.readLine();
                if (line != null) {
                    controller.reportTextArea.appendText(line + "\n");
                }
            }
            reader.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        // Scroll to the bottom by setting the top beyond the content
        controller.reportTextArea.setScrollTop(Double.MAX_VALUE);
    }


    /**
     * Add listeners.
     */
    private void addListeners() {

        // Dialog buttons
        controller.copyButton.setOnAction(event -> copyToClipboard());
        controller.closeButton.setOnAction(event -> close());
    }


    /**
     * Copy the text of the report to the clipboard.
     */
    private void copyToClipboard() {

        // Read the file currently in use
        File logFile = new File(uncaughtExceptionDialog.controller.fileTextField.getText());
        List<String> lines = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(logFile));
            // The first line is read here but never added, because the loop reads again before it
            // adds; the copied text also starts from the second line.
            String line = reader.readLine();
            while (line != null) {
                line = reader.readLine();
                if (line != null) {
                    lines.add(line + "\n");
                }
            }
            reader.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        // Each line already ends in "\n", so the lines are joined with no separator.
        String linesStr = String.join("", lines);
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(linesStr);
        clipboard.setContent(content);
    }


    /**
     * Close the view report dialog.
     */
    private void close() {
        hide();
    }


    /**
     * Show.
     */
    public void show() {

        // Initialise the dialog
        initialise();

        // Add listeners to the dialog components
        addListeners();

        // Show the dialog
        stage.show();
    }


    /**
     * Hide.
     */
    public void hide() {
        stage.hide();
    }
}
