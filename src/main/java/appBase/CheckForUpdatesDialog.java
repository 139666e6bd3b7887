/*
 * Builds one lazily created, non-resizable window from an FXML layout, owned by the application's
 * primary stage, and shows it on request through showWindow. The constructor loads the layout,
 * wraps it in a stage and passes itself to the FXML controller so the controller can hide it.
 * Closing from the window frame also only hides it, so every later call reuses the same stage.
 */
package appBase;

import application.Globals;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

public class CheckForUpdatesDialog {
	
	private static CheckForUpdatesDialog INSTANCE = null;
	
	/**
	 * Synchronized so two threads calling at once cannot each build a stage; only the first call
	 * pays for loading the layout.
	 */
	public static synchronized CheckForUpdatesDialog getInstance() {
	    if (INSTANCE == null) {
	    		INSTANCE = new CheckForUpdatesDialog();
	    }
	    return INSTANCE;
	}
	
	private Stage stage;

	private CheckForUpdatesDialog() {
		
		URL url = this.getClass().getResource("CheckForUpdates.fxml");

		FXMLLoader fxmlLoader = new FXMLLoader(url);

		// Sets the loader's default class loader only when none is set, so one set earlier is
		// kept.
		if(FXMLLoader.getDefaultClassLoader() == null){
			FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
		}

		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

		Pane root;
		try {
			root = (Pane)fxmlLoader.load();

			Scene scene = new Scene(root);
			stage = new Stage();
			stage.setTitle("Check for Updates");
			stage.getIcons().add(new Image(CheckForUpdatesDialog.class.getResourceAsStream("icons/QPS_16x16.png")));
			stage.setScene(scene);
			stage.setResizable(false);
			
			// The owner has to be set before the stage is first shown.
			stage.initOwner(Globals.primaryStage);
			stage.setOnCloseRequest(windowEvent -> hide());

		} catch (IOException e) {
			e.printStackTrace();
		}

		CheckForUpdatesDialogController controller = fxmlLoader.getController();
		controller.setDialog(this);
	}

	/**
	 * Displays the window. 
	 */
	private void show() {
		
		// Position it on the owning window.
		Window owner = stage.getOwner();
		// Moving onto a visible owner first means the centring below happens on the screen that
		// holds the owner.
		if (owner != null && owner.isShowing()) {
			stage.setX(owner.getX());
			stage.setY(owner.getY());
		}
		stage.centerOnScreen();
		stage.show();
		stage.toFront();
	}
	
	/**
	 * Package-private so the controller in the same package can close the window.
	 */
	void hide() {
		stage.hide();
	}
	
	public static void showWindow() {
		CheckForUpdatesDialog.getInstance().show();
	}
	
}
