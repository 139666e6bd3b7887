/*
 * Downloads a firmware update zip from a link into a chosen directory while showing a non-modal
 * progress dialog. The constructor fixes the destination file, and show() must run before
 * startDownload(), since show() loads the FXML, builds the stage and wires the controller whose
 * progress bar startDownload binds. startDownload starts two threads: one fetches the file through
 * SingleHttpFetch, the other polls that fetch's shared percentage to drive the bar. When the fetch
 * ends, the FX thread stops the polling, fills the bar, shows the result and enables Close, while
 * Cancel stops both threads and deletes any file already written.
 */
package ccs.fw;

import application.Globals;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.jfxutils.SingleHttpFetch;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class FWUpdateDownloadDialog {


    /**************************************
     * Private Fields
     *************************************/
    private String updateZipLink; // the update link for the zip file
    private File selectedDirectory; // the directory selected by the user
    private File selectedDirectoryFile; // the complete file destination for which the file should be written
    private Stage stage;
    private FWUpdateDownloadDialogController controller;
    private Task <Void> progressTask; // progress update task


    /**************************************
     * Constructor
     *************************************/
    public FWUpdateDownloadDialog (String updateZipLink, File selectedDirectory) {


        this.updateZipLink = updateZipLink;
        this.selectedDirectory = selectedDirectory;


        //---extract filename from updateZipLink
        File f = new File (updateZipLink);
        // File.getName keeps only the text after the last path separator, so a link ending in
        // "/fw/update.zip" gives "update.zip", which is then placed inside selectedDirectory.
        String zipFilename = f.getName ();

        //---create complete file directory
        selectedDirectoryFile =  new File (selectedDirectory.getAbsolutePath () + File.separator + zipFilename);
    }


    /**************************************
     * Methods
     *************************************/
    private void initialise () {


        URL url = getClass ().getResource ("FWUpdateDownloadDialog.fxml");

        FXMLLoader fxmlLoader = new FXMLLoader (url);

        // A class loader is set only when none is present, so FXML classes resolve through this
        // class's loader without replacing one set elsewhere.
        if (FXMLLoader.getDefaultClassLoader () == null) FXMLLoader.setDefaultClassLoader (getClass ().getClassLoader ());

        fxmlLoader.setBuilderFactory (new JavaFXBuilderFactory ());

        try {

            AnchorPane root = (AnchorPane) fxmlLoader.load ();

            Scene scene = new Scene (root);

            stage = new Stage ();

            stage.getIcons ().addAll (Globals.applicationIcons);

            stage.setTitle ("Download Firmware Update File");

            stage.setScene (scene);

            stage.initOwner (Globals.primaryStage);

            stage.setResizable (false);

            // allow interacting with other windows while this is shown
            stage.initModality (Modality.NONE);

            // Closing the window only hides the stage; it does not stop the download threads or
            // delete the file.
            stage.setOnCloseRequest (new EventHandler <WindowEvent> () {

                @Override public void handle (WindowEvent event) {

                    hide ();
                }
            });


        }
        catch (IOException exception) {

            exception.printStackTrace ();

            return;
        }

        controller = fxmlLoader.getController ();


        controller.textArea.setText (textAreaText ());

        controller.textArea.setWrapText (true);

        // Close stays disabled until DownloadFile reports a result, so during a download the
        // dialog offers only Cancel or the window's close control.
        controller.closeButton.setDisable (true);

        controller.feedbackLabel.setText ("");

        controller.feedbackLabel.setVisible (false);

        controller.progressBar.setProgress (0);
    }

    private void addListeners () {

        controller.closeButton.setOnAction (event -> closeButton ());

        controller.cancelButton.setOnAction (event -> cancelButton ());
    }

    /**
     * Generates the string to include in the text area
     *
     *
     * @return String
     */
    private String textAreaText () {

        StringBuilder sb = new StringBuilder ();

        sb.append ("The firmware update is being downloaded for the selected device into your chosen directory.");
        sb.append ("\n");
        sb.append ("\n");

        sb.append ("Once the download is complete you will need to unzip the .zip file and manually update your firmware.");
        sb.append ("\n");
        sb.append ("\n");

        sb.append ("Instructions on how to update your device's firmware can be found in the downloaded .zip file.");
        sb.append ("\n");
        sb.append ("\n");

        return sb.toString ();
    }


    private void closeButton () {

        hide ();
    }

    private void cancelButton () {

        //---Cancel HttpFetch
        SingleHttpFetch.cancelDownload ();

        // Task.cancel interrupts the thread running ProgressTask, so its sleep throws and the
        // polling loop ends.
        progressTask.cancel ();

        hide ();

        //---Safely delete part-downloaded file
        if (selectedDirectoryFile.exists ()) {

            try {

                // If the file disappears between the exists check and this call, the IOException
                // is printed and the cancel still completes.
                Files.delete (selectedDirectoryFile.toPath ());
            }
            catch (IOException e) {

                e.printStackTrace ();
            }
        }
    }


    public boolean startDownload () {

        //---Create and start ProgressTask
        progressTask = new ProgressTask ();
        // Binding makes the bar follow updateProgress from the task; it has to be unbound before
        // the bar can be set directly, which DownloadFile does.
        controller.progressBar.progressProperty ().bind (progressTask.progressProperty ());

        Thread thread1 = new Thread (progressTask);
        thread1.start ();


        //---Create and start DownloadFile
        DownloadFile downloadFile = new DownloadFile ();
        Thread thread2 = new Thread (downloadFile);
        thread2.start ();

        // The result is always true; whether the download worked is shown only through the
        // feedback label.
        return true;
    }


    public void show () {


        initialise ();

        addListeners ();

        stage.show ();
    }

    public void hide () {

        stage.hide ();
    }

    /**************************************
     * Private Classes
     *************************************/
    class DownloadFile implements Runnable {

        public DownloadFile () {


        }

        /**
         * fetchFile blocks this thread until the download finishes and reports success, and the
         * control updates are then posted to the FX thread because controls may only be changed
         * there.
         */
        @Override public void run () {

            //---Download the firmware .zip file for this device into the directory specified by the user
            boolean downloadOK = SingleHttpFetch.fetchFile (updateZipLink, selectedDirectoryFile);


            JavaFXUtilities.runOnFxThread ( () -> {

                progressTask.cancel ();
                controller.progressBar.progressProperty ().unbind ();
                // A ProgressBar shows any value above 1 as complete, so 100 fills the bar whatever
                // the last polled value was.
                controller.progressBar.setProgress (100);


                if (downloadOK) {

                    controller.feedbackLabel.setText ("Firmware update .zip file successfully downloaded");
                    controller.feedbackLabel.setTextFill (Color.GREEN);
                }
                else {

                    controller.feedbackLabel.setText ("Firmware update .zip file unsuccessfully downloaded");
                    controller.feedbackLabel.setTextFill (Color.RED);
                }

                controller.feedbackLabel.setVisible (true);

                controller.closeButton.setDisable (false);

            });

        }

    }

    class ProgressTask extends Task <Void> {

        public ProgressTask () {
        }

        /**
         * Every 123 ms the fetch's percentage is read and scaled against 100, so a reading of 45
         * sets progress to 0.45.
         */
        @Override protected Void call () throws Exception {

            boolean iterate = true;
            while (iterate) {

                Thread.sleep (123);

                double loadPercentageComplete = SingleHttpFetch.getPercentageDownloaded ().get ();

                updateProgress (loadPercentageComplete, 100d);

                // A reading of 99 or more ends polling; below that the loop runs until cancel
                // interrupts the sleep.
                if (loadPercentageComplete >= 99) iterate = false;
            }

            return null;
        }

    }

}
