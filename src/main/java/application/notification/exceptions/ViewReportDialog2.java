/*
 * Shows a non-modal window with a text report of an uncaught exception from a given thread, with
 * buttons to copy the report, email it, continue, or shut down the application. show() records a
 * timestamp, then initialise() loads the FXML layout, builds the stage and calls
 * initialiseTextArea(), which generates the report through UncaughtExceptionLog with that
 * timestamp and fills the text area. addListeners() then wires the buttons. The stage and
 * controller exist only once show() has run, so reportText() and hide() need a prior call to
 * show().
 */
package application.notification.exceptions;

import application.Globals;
import application.userMessages.UserMessageDialog;

import com.elsano.qc.utils.WebUtilities;
import com.elsano.qc.utils.pairs.OSErrorPair;

import java.io.IOException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class ViewReportDialog2 {

    private Stage stage;
    private ViewReportDialogController2 controller;

    private final Thread         thread;
    private final Throwable      exception;
    /**
     * Set by show() before initialise(), because initialiseTextArea() passes it to the report
     * generator.
     */
    private       String         timestampDialogShown;

    public ViewReportDialog2(Thread thread, Throwable exception) {
        this.thread    = thread;
        this.exception = exception;
    }

    private void initialise() {

        URL url = getClass().getResource("ViewReportDialog2.fxml");

        FXMLLoader fxmlLoader = new FXMLLoader(url);
        // Only fills in a class loader when the loader has none, so one already set is kept.
        if (fxmlLoader.getDefaultClassLoader() == null) {
            fxmlLoader.setDefaultClassLoader(this.getClass().getClassLoader());
        }
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try {
            AnchorPane root = (AnchorPane) fxmlLoader.load();
            Scene scene     = new Scene(root);

            this.stage = new Stage();

            this.stage.getIcons().addAll(Globals.applicationIcons);
            this.stage.setTitle("Unexpected Application Exception");
            this.stage.setScene(scene);

            this.stage.initOwner(Globals.primaryStage);
            this.stage.setResizable(true);
            this.stage.initModality(Modality.NONE);         //Modality.None => Multiple "AlertBox" can be open at the same time

            // Closing from the window frame goes through hide(), the same path as the Continue
            // button.
            this.stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    hide();
                }
            });

        }
        catch (IOException exception) {
            exception.printStackTrace();
            return;
        }

        // The layout's controller must be a ViewReportDialogController2, or this cast throws
        // ClassCastException.
        this.controller = (ViewReportDialogController2) fxmlLoader.getController();

        initialiseTextArea();

    }

    private void initialiseTextArea() {

        // disable the buttons until the report has been generated
        controller.copyButton.setDisable ( true );
        controller.emailButton.setDisable( true );

        // The email button is also hidden, and re-enabling it later does not make it visible
        // again.
        controller.emailButton.setVisible( false );

        UncaughtExceptionLog uncaughtExceptionLog = new UncaughtExceptionLog(thread, exception);

        // On failure the error alert is shown, the copy button stays disabled and the text area is
        // left empty.
        boolean genOK = uncaughtExceptionLog.generate(timestampDialogShown);

        if (genOK == false) {
            Alert alert = new Alert (Alert.AlertType.ERROR);
            alert.setTitle   ("Generate Exception Report");
            alert.setHeaderText ("Exception Report Error");

            String userMessage = "Failed to generate the exception report.";

            alert.setContentText(userMessage);
            // showAndWait() blocks here until the user closes the alert.
            alert.showAndWait();

            return;
        }

        controller.copyButton.setDisable ( false );
        controller.emailButton.setDisable( false );

        // A monospaced font keeps columns in the report, such as stack trace lines, aligned.
        controller.reportTextArea.setFont(Font.font("MONOSPACED", FontWeight.NORMAL, 11));

        String reportText = uncaughtExceptionLog.getReportText();

        controller.reportTextArea.setText(reportText);
        controller.reportTextArea.setScrollTop(Double.MAX_VALUE);      // ensure we can see the output

    }

    private void addListeners() {
        controller.copyButton.setOnAction(event -> copyToClipboard());
        controller.emailButton.setOnAction(event -> emailSupport());
        controller.continueButton.setOnAction(event -> continueApp());
        controller.exitAppButton.setOnAction(event -> exitApp());
    }

    private void copyToClipboard() {

        String reportText = controller.reportTextArea.getText();

        Clipboard        clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content   = new ClipboardContent();

        content.putString(reportText);
        clipboard.setContent(content);

    }

    private void emailSupport() {

        String reportText = controller.reportTextArea.getText();

        String receiver = "support@vendor.example";
        String subject  = "Example Power Studio - Support";
        // The body puts an empty message section first for the user to type into, then the report
        // text.
        String body     = "Message:\r\n\n\nQPS Uncaught Exception Report:\r\n\n" + reportText;

        OSErrorPair<Boolean> response = WebUtilities.startEmail(receiver, subject, body);
        if (response.isError()) {
            String responseError = response.getQ();
            // Expects the error text as "header: detail" and splits it at the first colon, so
            // "Mail: no client" gives the header "Mail" and the content "no client".
            String header        = responseError.substring(0, responseError.indexOf(":")).trim();
            String content       = responseError.substring(responseError.indexOf(":") +1).trim();
            UserMessageDialog.showInfo(header, content) ;
        }

    }


    private void continueApp () {
        hide();
    }

    private void exitApp() {
        hide();
        // The dialog is hidden first, then the main controller is asked to shut the application
        // down.
        Globals.qpsMainController.shutdown();
    }

    /** Returns the report text of the uncaught exception */
    public String reportText() {
        // Reads the text area, so it is empty when report generation failed.
        return controller.reportTextArea.getText();
    }

    public void show() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        // The pattern gives year-month-day_hour-minute-second with no spaces or colons.
        timestampDialogShown = sdf.format(timestamp);

        // The order matters: the timestamp must exist before initialise(), and addListeners()
        // needs the controller that initialise() sets.
        this.initialise();
        this.addListeners();

        this.stage.show();

        // Keep the height at its shown size and set a minimum width.
        this.stage.maxHeightProperty().bind(this.stage.heightProperty());
        // These bindings run after show() so the height is the laid-out one; tying both the
        // maximum and the minimum height to it stops vertical resizing, while the width can only
        // grow from 820.
        this.stage.minHeightProperty().bind(this.stage.heightProperty());
        this.stage.minWidthProperty().bind(new SimpleDoubleProperty(820));

    }

    public void hide() {
        this.stage.hide();
    }

}
