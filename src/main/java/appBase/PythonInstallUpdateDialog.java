/*
 * Shows a window built from an FXML layout and titled as a non-installed update, creating a new
 * stage on each displayDialog call. On Ubuntu or Mint it first checks that the gdebi package
 * installer is present. If it is missing or the check fails, it shows an advice alert and returns
 * without opening the window. After the stage is shown, the FXML controller is stored and given
 * this object, so it can reach the stage through getStage.
 */
package appBase;

import com.elsano.qc.jfxutils.Dialogs;
import com.elsano.qc.utils.OS;
import com.elsano.qc.utils.OSInfo;
import com.elsano.qc.utils.Utilities;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public class PythonInstallUpdateDialog {

	private PythonInstallUpdateDialogController controller;

	private Stage stage;

	/**
	 * Null until displayDialog has loaded the layout.
	 */
	public PythonInstallUpdateDialogController getController() {
		return controller;
	}

	public Stage getStage() {
		return this.stage;
	}

	public void displayDialog(Stage primaryStage) {
		
		/* Check that 'gdebi' deb package installer is installed  */
		if(OS.isUnix()) {
			OSInfo linuxInfo = OS.linuxInfo();
			if(linuxInfo != null) {
				if(linuxInfo.isUbuntu() || linuxInfo.isMint()) {
					try {
						// A missing package is turned into an IOException so it shares the
						// alert-and-return path with a check that failed or was interrupted.
						boolean isGdebiInstalled = Utilities.checkDebianPackageInstalled("gdebi");
						if(!isGdebiInstalled) {
							throw new IOException("gdebi not installed");
						}
					} catch (IOException | InterruptedException e) {
						Dialogs.alert(Alert.AlertType.INFORMATION, "Package Error", "Gdebi not installed", "It is recommended that you install 'gdebi' to handle the installation of .deb packages.\n\nYou can install 'gdebi' using the following command:\n\nsudo apt install gdebi");
						return;
					}
				}
			}
		}

		URL url = this.getClass().getResource("PythonInstallUpdateDialog.fxml");

		FXMLLoader fxmlLoader = new FXMLLoader();

		// Sets the loader's default class loader only when none is set already.
		if(FXMLLoader.getDefaultClassLoader() == null){
			FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
		}

		// The location is set so relative references inside the layout resolve, even though the
		// layout is read from an explicitly opened stream.
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

		Pane root;
		try {
			root = (Pane)fxmlLoader.load(url.openStream());

			Scene scene = new Scene(root);
			stage = new Stage();
			stage.setTitle("Non-Installed Update");
			stage.getIcons().add(new Image(PythonInstallUpdateDialog.class.getResourceAsStream("icons/QPS_16x16.png")));
			stage.setScene(scene);
			stage.setResizable(false);
			
			// The stage is shown before the controller is stored and linked, so getController
			// returns the new controller only once this method has returned.
			stage.show();

		} catch (IOException e) {
			e.printStackTrace();
			// On a load failure it returns early, and controller keeps its previous value.
			return;
		}

		controller = fxmlLoader.getController();
		controller.setDialog(this);

	}

}
