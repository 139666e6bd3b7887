/*
 * Shows a window-modal, non-resizable progress window while files are saved. Its layout is loaded
 * from SaveAsProgressDialog.fxml, and the file name, percentage and count updates are passed
 * straight to the FXML controller. Cancel only sets the shared terminate flag in the
 * SaveDataStruct, so the saving code has to poll that flag to stop. The constructor must finish
 * loading before show, close or the update methods are used, because they all rely on the stage
 * and controller it sets up.
 */
package application;

import dataSource.SaveDataStruct;

import java.io.IOException;
import java.net.URL;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/*
 * Progress dialog that is shown while saving multiple files.
 */
public class SaveAsProgressDialog extends Window {

    enum ExportType {DATA_FILE, CSV_FILE}

    private final SaveDataStruct saveDataStruct;
    private final ExportType exportType;

    private Stage stage = new Stage();

    //Screen controller class for the UI
    private SaveAsProgressDialogController ourController;		//Screen controller class

    public SaveAsProgressDialog(Window caller, SaveDataStruct saveDataStruct, ExportType exportType) {

        this.saveDataStruct = saveDataStruct;
        this.exportType = exportType;

        URL url = getClass().getResource("SaveAsProgressDialog.fxml");

        try {            
            // Set up Scene Builder Factory for the additional dialog.
            FXMLLoader fxmlLoader = new FXMLLoader(url);
            // The default class loader is set only when none exists yet, so that FXML loading has
            // a class loader for the classes named in the file.
            if (FXMLLoader.getDefaultClassLoader() == null)
                FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
            fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

            //load all objects and layouts from the FXML file and create the scene.
            Parent root = fxmlLoader.load();		
            Scene scene = new Scene(root);

            //create stage from the scene
            stage = new Stage();
            stage.getIcons().addAll(Globals.applicationIcons);
            stage.setTitle("Save As");
            stage.setScene(scene);
            stage.initOwner(caller);
            stage.initModality(Modality.WINDOW_MODAL);
            stage.setResizable(false);
            // Consuming the close request stops the user from closing the window from its title
            // bar, so only close() dismisses it.
            stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                
            	@Override
                public void handle(WindowEvent event) {
                    event.consume();
                }
            });

            //gets the controller and links it to this class
            ourController = fxmlLoader.getController();
            // FXMLLoader already calls this public initialize method during load, so this second
            // call just clears the labels again.
            ourController.initialize();
            initialise();
            addListeners();
        } catch (IOException exception1) {
            exception1.printStackTrace();
        }

    }

    private void initialise() {

        // Data-file exports hide the Cancel button, so only CSV exports can be cancelled by the
        // user.
        if (exportType == ExportType.DATA_FILE){
            ourController.cancelButton.setVisible(false);
        }
    }

    private void addListeners(){
        // Cancel only raises the flag; the window stays open until the saving code calls close().
        ourController.cancelButton.setOnAction(e -> saveDataStruct.terminate.set(true));
    }

    public void show(){
        stage.show();
    }

    public void close(){
        stage.close();
    }

    public void updateLastFileName(String lastFileName) {
        ourController.setCurrentFileName(lastFileName);
    }

    public void setCurrentFilePercentage(int perc){
        ourController.setCurrentFilePercentage(perc);
    }

    public void setFileProgress(int count, int total){
        ourController.setFileProgress(count, total);
    }
}
