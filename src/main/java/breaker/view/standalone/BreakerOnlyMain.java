/*
 * Builds and runs a standalone breaker window: the constructor loads an FXML layout into a new
 * stage, fills its scroll area with four columns of titled panels, then adds status bar items and
 * wires the menu. Every panel and both reset dialogs use the same BreakerController. show()
 * centres and raises the window and marks the measurement panel visible. close() closes the
 * controls window, stops the measurement cycle and closes the stage, and shutdown() does close()
 * and then runs the supplied close callback on a background thread. The window close button and
 * the Exit menu item both lead to shutdown().
 */
package breaker.view.standalone;

import appBase.AboutDialog;
import appBase.CheckForUpdatesDialog;
import appBase.WhatsNewWindow;

import appPreferences.PreferencesWindow;

import application.Globals;
import application.chartWindow.tabPanes.TabTitleBox;
import application.qpsMain;
import application.userMessages.UserMessageDialog;
import application.userMessages.UserMessageIndicatorButton;

import breaker.controller.BreakerController;
import breaker.view.BreakerControlsWindow;
import breaker.view.glitching.GlitchingPanel;
import breaker.view.hotswap.HotSwapPanel;
import breaker.view.lane.LanePanel;
import breaker.view.measurement.MeasurementPanel;
import breaker.view.powerinject.PowerInjectionSyncPanel;
import breaker.view.signals.SourcesPanel;
import breaker.view.triggering.TriggeringPanel;

import com.elsano.qc.utils.WebUtilities;
import com.elsano.qc.utils.pairs.OSErrorPair;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

import utils.FileUtils;
import utils.javafx.QTooltip;

public class BreakerOnlyMain {
    private static final Logger LOGGER = Logger.getLogger(BreakerOnlyMain.class.getName());
    /**
     * A looked-up CSS colour, so it only resolves once a stylesheet defining that colour applies
     * to the node; it is shared by the root pane and the grid.
     */
    private static final String BACKGROUND_STYLE = "-fx-background-color : -fx-elsano-color-002;";

    private final Stage stage;
    private final BreakerOnlyMainLayout layout;
    private final BreakerController breakerController;
    /**
     * Assigned in initMainUI and read later by the config button handler, which is why it is a
     * field rather than a local.
     */
    private TabTitleBox tabTitleBox;
    private final Runnable onNewConnectionRunnable;
    private final Runnable onCloseRunnable;
    private MeasurementPanel measurementPanel;
    private BreakerControlsWindow breakerControlsWindow;

    /**
     * Creates a breaker only QPS application instance
     *
     * @param breakerController Instance of a breaker controller
     * @param onNewConnectionRunnable Runnable for a connection to be established
     * @param onCloseRunnable Runnable for when closing the UI occurs
     */
    public BreakerOnlyMain(BreakerController breakerController,
                           Runnable onNewConnectionRunnable,
                           Runnable onCloseRunnable) {
        this.breakerController = breakerController;
        this.onNewConnectionRunnable = onNewConnectionRunnable;
        this.onCloseRunnable = onCloseRunnable;

        // The leading slash makes this a classpath-root lookup rather than one relative to this
        // package.
        URL url = BreakerOnlyMain.class.getResource("/breaker/view/standalone/BreakerOnlyMainLayout.fxml");

        FXMLLoader fxmlLoader = new FXMLLoader();
        // Installs a default class loader for all loaders only when none is set, so classes named
        // in the FXML resolve through this class's loader without replacing one installed
        // elsewhere.
        if (FXMLLoader.getDefaultClassLoader() == null) {
            FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
        }

        // The location is set even though load reads a stream, because the loader resolves
        // relative references in the FXML against it.
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        AnchorPane pane;
        try {
            pane = fxmlLoader.load(url.openStream());

            Scene scene = new Scene(pane);
            // Each name is resolved relative to the package of the class it is looked up on, so
            // the three sheets come from two packages.
            scene.getStylesheets().add(AboutDialog.class.getResource("AppStyleSheet.css").toExternalForm());
            scene.getStylesheets().add(qpsMain.class.getResource("application.css").toExternalForm());
            scene.getStylesheets().add(qpsMain.class.getResource("ChartWindow.css").toExternalForm());

            // The stage and layout are final, so they are assigned inside the try; the catch
            // always throws, so every path that reaches the code below has both assigned.
            stage = new Stage();
            stage.getIcons().addAll(Globals.applicationIcons);
            // The title is left unset when no base title is configured.
            if (Globals.windowTitleBase != null) stage.setTitle(Globals.windowTitleBase);
            stage.setScene(scene);

            // JavaFX requires owner and modality to be set before the stage is first shown; NONE
            // keeps the other windows usable while this one is open.
            stage.initOwner(Globals.primaryStage);
            stage.initModality(Modality.NONE);

            stage.setWidth(1200);
            stage.setHeight(600);

            // Returns the controller instance the FXML declares, with its @FXML fields already
            // injected by the load call.
            layout = fxmlLoader.getController();
        } catch (IOException exception) {
            LOGGER.severe("Failed to get layout for BreakerControls");
            throw new IllegalStateException("Could not create Breaker Controls window");
        }

        // Routes the window close button through the same shutdown path as the Exit menu item, so
        // the close callback runs either way.
        stage.setOnCloseRequest(event -> shutdown());

        // Add styles from Tab View
        String stylesheet = getClass().getResource("/application/chartWindow/tabPanes/tabstyles.css").toExternalForm();
        // Applied to the scroll pane only, so these styles reach the panel content but not the
        // menu or status bar.
        layout.mainContentScroll.getStylesheets().add(stylesheet);

        pane.setStyle(BACKGROUND_STYLE);
        pane.setBorder(new Border(new BorderStroke(Color.WHITE, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderStroke.DEFAULT_WIDTHS)));

        // initMainUI creates breakerControlsWindow and measurementPanel, which close() relies on;
        // the close handlers can only fire after show(), by which point all three init calls have
        // completed.
        initMainUI();
        initStatusBar();
        initMenuBar();
    }

    /**
     * Initialises the UI components which are initially present
     */
    private void initMainUI() {
        GridPane mainPane = new GridPane();
        mainPane.setPadding(new Insets(10,10,10,10));
        mainPane.setHgap(10);
        mainPane.setVgap(10);
        mainPane.setStyle(BACKGROUND_STYLE);

        int row = 0;
        int column = 0;

        // Signals and Sources Column
        breakerControlsWindow = new BreakerControlsWindow(breakerController, stage);
        SourcesPanel sourcesPanel = new SourcesPanel(breakerController, breakerControlsWindow);
        TitledPane sourcesTitledPane = new TitledPane("Signals and Sources", sourcesPanel.getPane());
        sourcesTitledPane.setAnimated(false);
        sourcesTitledPane.setCollapsible(false);

        HotSwapPanel hotSwapPanel = new HotSwapPanel(breakerController, breakerControlsWindow, true);
        TitledPane hotSwapTitledPane = new TitledPane("Hot-Swap", hotSwapPanel.getPane());
        hotSwapTitledPane.setAnimated(false);
        hotSwapTitledPane.setCollapsible(false);

        VBox firstColumnVBox = new VBox(sourcesTitledPane, hotSwapTitledPane);
        firstColumnVBox.setSpacing(10);
        mainPane.add(firstColumnVBox, column, row);
        column++;

        // Signal Glitching and Lanes Column
        GlitchingPanel glitchingPanel = new GlitchingPanel(breakerController);
        TitledPane glitchingTitledPane = new TitledPane("Signal Glitching", glitchingPanel.getPane());
        glitchingTitledPane.setAnimated(false);
        glitchingTitledPane.setCollapsible(false);

        LanePanel lanePanel = new LanePanel(breakerController);
        TitledPane laneTitledPane = new TitledPane("Lane Width", lanePanel.getPane());
        laneTitledPane.setAnimated(false);
        laneTitledPane.setCollapsible(false);

        VBox secondColumnVBox = new VBox(glitchingTitledPane, laneTitledPane);
        secondColumnVBox.setSpacing(10);
        mainPane.add(secondColumnVBox, column, row);
        column++;

        // Triggering and sync column
        TriggeringPanel triggeringPanel = new TriggeringPanel(breakerController);
        TitledPane triggeringTitledPane = new TitledPane("Triggering", triggeringPanel.getPane());
        triggeringTitledPane.setAnimated(false);
        triggeringTitledPane.setCollapsible(false);

        PowerInjectionSyncPanel powerInjectionSyncPanel = new PowerInjectionSyncPanel(breakerController);
        TitledPane powerInjectSyncTitledPane = new TitledPane("Power Injection Sync", powerInjectionSyncPanel.getPane());
        powerInjectSyncTitledPane.setAnimated(false);
        powerInjectSyncTitledPane.setCollapsible(false);

        VBox thirdColumnVBox = new VBox(triggeringTitledPane, powerInjectSyncTitledPane);
        thirdColumnVBox.setSpacing(10);
        mainPane.add(thirdColumnVBox, column, row);
        column++;

        // Measurement
        measurementPanel = new MeasurementPanel(breakerController, null);
        // The handler reads the tabTitleBox field when the button is clicked, after this
        // assignment has completed; it returns null because the callback has to return a value.
        tabTitleBox = new TabTitleBox("","View basic measurements from the breaker", "Breaker measurement settings", actionEvent -> {
            measurementPanel.getMeasurementPanelPopOver().show(tabTitleBox.getConfigButton());
            return null;
        });

        VBox innerMeasurePanel = new VBox(tabTitleBox.titleBorderPane(), measurementPanel.getNode());
        innerMeasurePanel.setSpacing(10);
        TitledPane measurementTitledPane = new TitledPane("Breaker Measurements", innerMeasurePanel);
        measurementTitledPane.setAnimated(false);
        measurementTitledPane.setCollapsible(false);

        VBox fourthColumnVBox = new VBox(measurementTitledPane);
        fourthColumnVBox.setSpacing(10);
        mainPane.add(fourthColumnVBox, column, row);
        // Marks the panel visible as soon as it is built; show() marks it visible again each time
        // the window is opened.
        measurementPanel.onChangeVisible(true);
        column++;

        // Set consistent column widths
        for (int i = 0; i < column; i++) {
            ColumnConstraints columnConstraints = new ColumnConstraints();
            columnConstraints.setMinWidth(250);
            columnConstraints.setHgrow(Priority.ALWAYS);
            mainPane.getColumnConstraints().add(columnConstraints);
        }

        // Add content to scroll pane
        layout.mainContentScroll.setContent(mainPane);
    }

    /**
     * Initialises the status bar which should be around the connection type and message indicator
     */
    private void initStatusBar() {
        // The toolbar injected from the FXML; items are appended in order, so the connection
        // button sits before the message indicator.
        ToolBar bottomBar = layout.bottomButtonBar;
        // Now add the connection button
        String conType = "USB";

        Image connectionTypeImage = new Image(getClass().getResource("/application/icons/usb-icon.png").toExternalForm(), 20, 20, true, true);
        ImageView connectionTypeImageView = new ImageView(connectionTypeImage);

        Button connectionTypeButton = new Button();
        connectionTypeButton.setGraphic(connectionTypeImageView);
        connectionTypeButton.setOnAction(event -> {
        });

        // The tooltip is built from the fixed conType value, and the button is disabled so it
        // serves only as an indicator.
        connectionTypeButton.setTooltip(new QTooltip("Device Connected Over: " + conType));
        connectionTypeButton.setDisable(true);
        bottomBar.getItems().add(connectionTypeButton);

        // Add icon which shows the user messages dialog
        UserMessageIndicatorButton userMessageIndicatorButton = UserMessageIndicatorButton.createInstance();
        bottomBar.getItems().add(userMessageIndicatorButton.getNode());
    }

    /**
     * Initialises the menu bar items
     */
    private void initMenuBar() {
        // Device properties stays disabled in this window.
        layout.mnuDeviceProperties.setDisable(true);

        // Opening a new connection is left entirely to the caller's callback.
        layout.mnuNewConnection.setOnAction(event -> onNewConnectionRunnable.run());
        layout.mnuExit.setOnAction(event -> shutdown());
        layout.mnuPreferences.setOnAction(event -> PreferencesWindow.showWindow());
        layout.menuHelpAbout.setOnAction(event -> AboutDialog.showWindow());

        layout.menuHelpOpenDocQPSAutomationManual.setOnAction(event -> {
            // On failure the error text is split at its first colon into a dialog header and body,
            // for example "Browser: not found" gives header "Browser" and content "not found".
            OSErrorPair<Boolean> response = WebUtilities.startBrowser("https://elsano.com/file/elsano-power-studio-user-manual");
            if (response.isError()) {
                String responseError = response.getQ();
                String header = responseError.substring(0, responseError.indexOf(":")).trim();
                String content = responseError.substring(responseError.indexOf(":") + 1).trim();
                UserMessageDialog.showInfo(header, content);
            }
        });

        layout.menuHelpOpenDocCommandReference.setOnAction(event -> {
            try {
                // The relative name resolves against the working directory and is turned into a
                // file URL before being passed to the browser; only that URL conversion can raise
                // MalformedURLException.
                String file = new File("qps-command-reference.html").toURI().toURL().toString();
                OSErrorPair<Boolean> response = WebUtilities.startBrowser(file);
                if (response.isError()) {
                    String responseError = response.getQ();
                    String header = responseError.substring(0, responseError.indexOf(":")).trim();
                    String content = responseError.substring(responseError.indexOf(":") + 1).trim();
                    UserMessageDialog.showInfo(header, content);
                }
            } catch (MalformedURLException exception) {
                LOGGER.warning("Error extracting reference url: " + exception.getMessage());
            }
        });

        layout.menuHelpWhatsNew.setOnAction(event -> WhatsNewWindow.showWindow());
        layout.menuHelpUpdates.setOnAction(e -> CheckForUpdatesDialog.showWindow());

        layout.mnuLogDir.setOnAction(event -> FileUtils.openLogDirectoryInExplorer());

        // Each reset item opens a confirmation dialog, and the device is only reset if the user
        // picks Yes.
        layout.mnuResetDeviceDefault.setOnAction(event -> onDeviceResetDefault());
        layout.mnuResetDeviceFactory.setOnAction(event -> onDeviceResetFactory());
    }


    /**
     * Shows the window
     */
    public void show() {
        // Centred before showing so the window first appears in that position.
        stage.centerOnScreen();

        stage.show();
        stage.toFront();
        measurementPanel.onChangeVisible(true);
    }

    /**
     * Closes the UI from the user
     */
    public void close() {
        // The controls window is closed first, and the measurement cycle is stopped before the
        // stage itself goes away.
        breakerControlsWindow.close();

        measurementPanel.onChangeVisible(false);
        measurementPanel.doStopCycle();

        stage.close();
    }

    /**
     * Completes the shutdown process for the UI
     */
    public void shutdown() {
        this.close();
        // runAsync runs the callback on the common ForkJoinPool, so shutdown returns immediately
        // and the callback does not run on the JavaFX thread.
        CompletableFuture.runAsync(onCloseRunnable);
    }

    /**
     * Shows the window for performing a default reset of the module
     */
    private void onDeviceResetDefault(){
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(stage);
        alert.setTitle("Confirm Resetting of the Device to Default State");
        alert.setHeaderText("Confirm the resetting of the device.");
        alert.setContentText("Are you sure you want to reset the device?");

        // The default OK/Cancel buttons are replaced with Yes/No, and No is made the default so
        // pressing Enter declines.
        alert.getButtonTypes().clear();
        alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

        Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
        yesButton.setDefaultButton(false);

        Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
        noButton.setDefaultButton(true);

        // showAndWait blocks until the dialog closes; an empty result, as when it is dismissed
        // without a button, or No leaves the device untouched.
        Optional<ButtonType> option = alert.showAndWait();
        if (option.isPresent() && option.get() == ButtonType.YES) {
            breakerController.resetDeviceDefaultState();
        }
    }

    /**
     * Shows the window for performing a factory reset of the module
     */
    private void onDeviceResetFactory(){
        // Same flow as the default reset but calls the factory reset, and its text warns that LAN
        // settings may need resetting afterwards.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(stage);
        alert.setTitle("Confirm Resetting of the Device to Factory Settings");
        alert.setHeaderText("Confirm the resetting of the device.");
        alert.setContentText("Are you sure you want to reset the device?\n\nNote that resetting the device to factory settings may require the LAN settings to be reset.");

        alert.getButtonTypes().clear();
        alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

        Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
        yesButton.setDefaultButton(false);

        Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
        noButton.setDefaultButton(true);

        Optional<ButtonType> option = alert.showAndWait();
        if (option.isPresent() && option.get() == ButtonType.YES) {
            breakerController.resetDeviceFactoryState();
        }
    }

}
