/*
 * Builds a window-modal dialog from CCS_css.fxml and hands its controller the stage and the shared
 * CCSData. The constructor loads the layout, registers the stage in Globals and sets the close
 * handling. showModal then blocks until the stage closes and reports a connection check. The
 * exitRequested flag on CCSData links the two steps: the close-request handler sets it, and
 * showModal returns an exit result instead of verifying the connection.
 */
package ccs;

import appBase.AppVersion;

import application.ConnectionVerification;
import application.Globals;
import application.qpsMain;

import java.io.IOException;
import java.net.URL;
import java.util.Objects;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CCS extends Window {

    private static final Logger LOGGER = LoggerFactory.getLogger(CCS.class);

    private CCSController controller;
    private final CCSData ccsData;
    private Stage stage;

    public CCS(final Window owner, final CCSData ccsData) {
        this.ccsData = ccsData;
        Parent root;
        // If loading fails the error is only logged; stage and controller stay null, and a later
        // showModal call then throws NullPointerException.
        try {
            URL url = this.getClass().getResource("CCS_css.fxml");
            FXMLLoader fxmlLoader = new FXMLLoader(url);
            // Sets the shared default class loader only when none is set yet, so an existing
            // loader is not replaced.
            if (FXMLLoader.getDefaultClassLoader() == null) {
                FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
            }
            fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
            root = fxmlLoader.load();
            stage = new Stage();
            Globals.ccsStage = stage;
            stage.getIcons().addAll(Globals.applicationIcons);
            stage.setTitle(AppVersion.getAppName() + " " + AppVersion.getQualifiedAppVersion());

            Scene scene = new Scene(root);
            scene.getStylesheets().add(Objects.requireNonNull(qpsMain.class.getResource("application.css")).toExternalForm());
            stage.setScene(scene);
            stage.setIconified(Globals.minimiseCCS);
            stage.setMinHeight(440.0);
            stage.setMinWidth(660.0);
            stage.initOwner(owner);

            stage.setResizable(true);
            // Closing from the window frame marks an exit request, which showModal checks after
            // showAndWait returns.
            stage.setOnCloseRequest(event -> {
                ccsData.exitRequested = true;
                stage.close();
            });

            controller = fxmlLoader.getController();
            controller.initialise(stage, ccsData);
            // Modality must be set before the stage is first shown, since JavaFX throws
            // IllegalStateException otherwise.
            stage.initModality(Modality.WINDOW_MODAL);

        } catch (IOException exception) {
            LOGGER.error("Error loading the CCS dialog", exception);
        }
    }

    public CCSController getController() {
        return controller;
    }

    public Stage getStage() {
        return stage;
    }


    public ConnectionVerification showModal() {

        stage.setOnShown(event -> {
            // Bring stage to front
            stage.toFront();
            // Reset the application menu name after opening the CCS.
            Globals.qpsMainController.getMacApplicationMenu().resetMenuName();
        });

        stage.showAndWait();

        // When the window frame closed the dialog, this returns a ConnectionVerification built
        // with true and runs no verification.
        if (ccsData.exitRequested) {
            return new ConnectionVerification(true);
        }

        ConnectionVerification connectionVerification = new ConnectionVerification();
        connectionVerification.verifyConnection();
        return connectionVerification;
    }
}
