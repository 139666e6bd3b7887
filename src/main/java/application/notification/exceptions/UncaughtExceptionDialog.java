package application.notification.exceptions;

import application.Globals;

import com.elsano.qc.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Optional;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Uncaught exception dialog.
 */
public class UncaughtExceptionDialog {

    // The dialog stage
    private Stage stage;

    // Controller
    protected UncaughtExceptionDialogController controller;

    // Uncaught exception thread
    private Thread thread;

    // Uncaught exception
    private Throwable exception;

    // The timestamp when the dialog was shown
    private String timestampDialogShown;


    /**
     * Uncaught exception dialog.
     *
     * @param thread the uncaught exception thread
     * @param exception the uncaught exception
     */
    public UncaughtExceptionDialog(Thread thread, Throwable exception) {
        this.thread = thread;
        this.exception = exception;
    }


    /**
     * Initialise the dialog.
     */
    private void initialise() {

        // Instantiate an instance of the FXMLLoader for this dialog
        URL url = getClass().getResource("UncaughtExceptionDialog.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader(url);
        // Sets the shared default class loader only when none exists, so one that is already set
        // is left in place.
        if (FXMLLoader.getDefaultClassLoader() == null) {
            FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
        }
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        // Display the dialog.
        try {
            AnchorPane root = fxmlLoader.load();
            Scene scene = new Scene(root);

            stage = new Stage();
            stage.getIcons().addAll(Globals.applicationIcons);
            stage.setTitle("Unexpected Application Exception");
            stage.setScene(scene);

            // Set the window
            stage.initOwner(Globals.primaryStage);
            stage.setResizable(false);

            // Non-modal, so the user can keep using the main window while the dialog is open.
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
        controller = fxmlLoader.getController();
        // A path is only entered through the file chooser, but typed or chosen text is read later
        // by generateReport.
        controller.fileTextField.setEditable(false);
        // initialFilePath needs timestampDialogShown, so show sets that field before it calls this
        // method.
        controller.fileTextField.setText(initialFilePath());
        controller.fileTextField.setDisable(false);
        controller.fileButton.setDisable(false);
        controller.generateReportButton.setDisable(false);
        // View stays disabled until a report has been written successfully.
        controller.viewReportButton.setDisable(true);

        // We hard-set focus on the continue button to avoid focus falling on the text field
        controller.continueButton.requestFocus();
    }


    /**
     * Add listeners.
     */
    private void addListeners() {

        // Dialog buttons
        controller.fileButton.setOnAction(event -> fileSelection());
        controller.generateReportButton.setOnAction(event -> generateReport());
        controller.viewReportButton.setOnAction(event -> viewReport());
        controller.continueButton.setOnAction(event -> continueApp());
        controller.exitAppButton.setOnAction(event -> exitApp());
    }


    /**
     * Invoke the file selection.
     */
    private void fileSelection() {

        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Log Files", "*.log"));

        File selectedFile = fileChooser.showSaveDialog(stage);
        if (selectedFile == null) {
            return;
        }

        String filePath = selectedFile.getAbsolutePath();

        // Append a .log file extension by default. If the user specifies an
        // extension, then it will not be added.
        Optional<String> extension = Utilities.extension(filePath);
        // Only a path with no extension at all gets ".log"; for example, "crash" becomes
        // "crash.log" and "crash.txt" stays as it is.
        if (! extension.isPresent()) {
            filePath = filePath + ".log";
        }

        controller.fileTextField.setText(filePath);
    }


    /**
     * Generate the report.
     */
    private void generateReport() {

        // Get the file selected to be used for the report
        String reportFile = controller.fileTextField.getText().trim();

        // A blank path is marked with a red border, and no report is written.
        if (reportFile.isEmpty()) {

            // Display text field with red focus
            String invalidStyle = "-fx-text-box-border: red; -fx-focus-color: red;";
            controller.fileTextField.setStyle(invalidStyle);

            return;
        }

        // Restore the default style
        controller.fileTextField.setStyle(null);

        UncaughtExceptionLog uncaughtExceptionLog = new UncaughtExceptionLog(thread, exception);
        uncaughtExceptionLog.setReportFile(reportFile);

        // Generate the report
        boolean genOK = uncaughtExceptionLog.generate(timestampDialogShown);
        // Generating and writing are separate steps, and each has its own error alert; the
        // controls stay enabled, so the user can try again.
        if (!genOK) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(Globals.primaryStage);
            alert.setTitle("Generate Exception Report");
            alert.setHeaderText("Exception Report Error");
            String userMessage = "Failed to generate the exception report.";
            alert.setContentText(userMessage);
            alert.showAndWait();
            return;
        }

        // Write to the output file
        boolean writeOK = uncaughtExceptionLog.write();
        if (!writeOK) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(Globals.primaryStage);
            alert.setTitle("Generate Exception Report");
            alert.setHeaderText("Exception Report Error");
            String userMessage = "Failed to write the exception report.";
            alert.setContentText(userMessage);
            alert.showAndWait();
            return;
        }

        // Update gui. Disable the user from changing the file now, as the generator has used it
        controller.fileTextField.setDisable(true);
        controller.fileButton.setDisable(true);
        controller.generateReportButton.setDisable(true);
        controller.viewReportButton.setDisable(false);
    }


    /**
     * View the generated report, and allow it to be copied.
     */
    private void viewReport() {

        ViewReportDialog viewReportDialog = new ViewReportDialog(this);
        viewReportDialog.show();
    }


    /**
     * Continue the application.
     */
    private void continueApp() {
        hide();
    }


    /**
     * Exit the application.
     */
    private void exitApp() {
        hide();
        // Hides the dialog first, then shuts down through the global main controller.
        Globals.qpsMainController.shutdown();
    }


    /**
     * Get the initial file path.
     *
     * @return the initial file path
     */
    private String initialFilePath() {

        String tmpDir = System.getProperty("java.io.tmpdir");
        // java.io.tmpdir may or may not end in a separator, depending on the platform.
        if (!tmpDir.endsWith(File.separator)) {
            tmpDir = tmpDir + File.separator;
        }

        // Example: "/tmp/qps_exception_report_2024-01-05_14-30-00.log".
        String filePath = tmpDir + "qps_exception_report_" + timestampDialogShown + ".log";

        return filePath;
    }


    /**
     * Show.
     */
    public void show() {

        // Get a timestamp to be used in the dialog
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        // The format uses only dashes and underscores, so the timestamp is safe to use in a file
        // name.
        timestampDialogShown = sdf.format(timestamp);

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
