/*
 * Builds and owns a non-modal statistics window. The constructor loads StatsGrid.fxml into a new
 * Stage owned by the given window, adds the table stylesheet, then passes the stage to the FXML
 * controller. The other methods forward to that stage or to the controller, and closing the window
 * from its title bar runs the controller's shutDown.
 */
package statsGrid;

import application.Globals;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsGrid extends Window {

	private static final Logger LOGGER = LoggerFactory.getLogger(StatsGrid.class);
	protected Stage stage;
	private StatsGridController controller = null;

	// ----------------------------------------------------------------------------------------------------
	// Constructor
	// ----------------------------------------------------------------------------------------------------
	public StatsGrid(Window owner) {

		URL url = this.getClass().getResource("StatsGrid.fxml");
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(url);
			// Sets a default class loader only when none exists, so one installed elsewhere is
			// kept, and classes named in the FXML are loaded through this class's loader.
			if (FXMLLoader.getDefaultClassLoader() == null) {
				FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
			}
			fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
			Parent root = fxmlLoader.load();

			stage = new Stage();
			stage.getIcons().addAll(Globals.applicationIcons);
			stage.setTitle("Statistics");

			Scene scene = new Scene(root);
			url = this.getClass().getResource("table-text-field.css");
			scene.getStylesheets().add(url.toExternalForm());
			stage.setScene(scene);

			stage.setHeight(440);
			stage.setWidth(658);

			// The minimums equal the starting size, so the window can grow but can't shrink below
			// 658 by 440.
			stage.setMinHeight(440);
			stage.setMinWidth(658);

			stage.initOwner(owner);
			stage.initModality(Modality.NONE);

			// ----------------------------------------------------------------------------------------------------
			// now the secondary gui is built, so get a ref to the controller
			// ----------------------------------------------------------------------------------------------------
			controller = fxmlLoader.<StatsGridController>getController();
			// The controller exists only after load() has returned, so it is fetched and given the
			// stage here, before any forwarding method runs.
			controller.initBasicGUI(stage);

		} catch (IOException e) {
			LOGGER.error("Error loading StatsGrid.fxml", e);
		}

		stage.setOnCloseRequest((WindowEvent event) -> shutDown());
	}

	// ----------------------------------------------------------------------------------------------------
	// Getters and Misc
	// ----------------------------------------------------------------------------------------------------
	public StatsGridController getController() {
		return controller;
	}

	public void show() {
		// Centring happens after showing, using the stage's current size and the owner's scene.
		stage.show();
		JavaFXUtilities.centreStage(stage, stage.getWidth(), stage.getHeight(),
				stage.getOwner().getScene());
	}

	@Override
	public void hide() {
		stage.hide();
	}

	public void close() {
		stage.close();
	}

	public void shutDown() {
		controller.shutDown();
	}

	public void clear() {
		controller.clear();
	}

	public boolean getNeedInitialise() {
		return controller.getNeedInitialise();
	}

	public boolean isVisible() {
		// Reports whether the separate stage is showing, not the state of this Window object.
		return stage.isShowing();
	}

}
