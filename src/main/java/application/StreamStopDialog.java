/*
 * Shows a modal, non-resizable "Stream Stop" window built from StreamStopDialog.fxml, passes the
 * caller's StreamStopDialogData to its controller, and blocks inside the constructor until the
 * window is hidden. The user's choice is written into that data object, so the caller reads it
 * once construction returns.
 */
package application;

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

public class StreamStopDialog extends Window {

	private FXMLLoader fxmlLoader;
	private Stage stage = new Stage();
	
	public StreamStopDialog(
				Window owner,
				StreamStopDialogData streamStopDialogData) {
		
    	try {
			URL url = this.getClass().getResource("StreamStopDialog.fxml");
			fxmlLoader = new FXMLLoader(url);

			// The default class loader is only set when none exists yet, so one set elsewhere is
			// kept.
			if (FXMLLoader.getDefaultClassLoader() == null)
				FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
			fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
			Parent root = fxmlLoader.load();
			stage = new Stage();

			stage.getIcons().addAll(Globals.applicationIcons);
			stage.setTitle("Stream Stop");
			Scene scene = new Scene(root);
			stage.setScene(scene);

			stage.initOwner(owner);
			// The handler does not consume the event, so closing the window still proceeds.
			stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
				@Override
				public void handle(WindowEvent event) {}});

			
			StreamStopDialogController streamStopDialogController = fxmlLoader.getController();
			streamStopDialogController.initialise(streamStopDialogData);
			
			// Modality must be set before the stage is shown; showAndWait then blocks until OK or
			// a close hides it.
			stage.initModality(Modality.WINDOW_MODAL);
			stage.setResizable(false);
			stage.showAndWait();

		} catch (IOException e) {
			// On a load failure nothing is shown and the data object keeps its values.
			e.printStackTrace();
		}
    }
}
