/*
 * Launches a small JavaFX window whose Show button opens BreakerOnlyMain backed by a mock
 * controller built from a support XML file. Closing the breaker window runs its close callback,
 * which ends the whole process.
 */
package breaker.view.standalone;

import breaker.controller.SimpleMockBreakerController;
import breaker.model.support.BreakerSupport;

import java.io.File;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import properties.ConfigManager;

public class BreakerOnlyMainDemo extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        stage.setTitle("CCS Screen Bypass");

        // The breaker window reads the user configuration, so it is loaded as at program start.
        ConfigManager configManager = ConfigManager.getInstance();
        configManager.initialiseToCommonFiles();
        configManager.initialise();
        configManager.load();

        // A relative path, so it only resolves when run from the project root.
        BreakerSupport breakerSupport = BreakerSupport.fromFile(new File("test/breaker/model/support/test_breaker_support_2.xml"));
        SimpleMockBreakerController mockBreakerController = new SimpleMockBreakerController(breakerSupport);
        // The mock is initialised before the window is built, since the panels read from it as
        // they are constructed.
        mockBreakerController.initialize();

        BreakerOnlyMain breakerOnlyMain = new BreakerOnlyMain(mockBreakerController,
                () -> {},
                () -> {
                    Platform.exit();
                    // System.exit follows Platform.exit so the JVM ends even if other non-daemon
                    // threads are still running.
                    System.exit(0);
                });

        Group rootGroup = new Group();
        Scene rootScene = new Scene(rootGroup, 500, 500);

        Button showMain = new Button("Show");
        showMain.setOnAction(actionEvent -> {
            breakerOnlyMain.show();
            // The breaker window is shown before this stage closes, so a window stays open and
            // implicit exit does not end the application.
            stage.close();
        });

        VBox vBox = new VBox(showMain);
        rootGroup.getChildren().add(vBox);

        stage.setScene(rootScene);
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
