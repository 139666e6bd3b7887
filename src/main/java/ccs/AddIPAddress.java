/*
 * Shows a pop-over beside a button where the user types or picks an IP address and, after
 * validation, sends a scan command for it through the QIS IO server on a background ScanTask. show
 * toggles the pop-over and puts back the text left in it last time, and every close stores that
 * text again. The inner IPAddressComboBox keeps the drop-down list in step with a
 * RecentIPAddresses history loaded from a properties file. ScanTask adds each scanned address to
 * that history, then closes the pop-over if a device was located or shows a red message if not.
 */
package ccs;

import commands.CmdStruct;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.Utilities;

import java.util.List;

import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.WindowEvent;

import org.controlsfx.control.PopOver;

import qis.QISIOServer;
import qis.QISManager;

public class AddIPAddress {

    private CCSController ccsController;
    private PopOver popOver;
    private VBox popOverVBox;
    private IPAddressComboBox ipAddressComboBox;
    private Button addButton;
    private ProgressIndicator progressIndicator;

    private Label userFeedbackLabel;
    /**
     * Holds the editor text from the last close; show writes it back so reopening keeps the user's
     * entry, and it starts empty.
     */
    private String previousIPAddress;

    private ScanTask scanTask;

    private final String invalidIPAddressMsg = "Invalid IP address";
    /**
     * Also the label's initial text, used for both a missing and a disconnected server and for a
     * failed scan.
     */
    private final String unableToLocateMsg = "Unable to locate a Elsano module";


    public AddIPAddress(CCSController ccsController) {
        this.ccsController = ccsController;
        previousIPAddress = "";
        scanTask = new ScanTask();
        buildUI();
    }


    private void buildUI() {

        popOverVBox = new VBox();
        popOverVBox.setSpacing(5);
        popOverVBox.setPadding(new Insets(5, 10, 5, 10));
        HBox ipAddressHBox = popOverIPAddressHBox();
        HBox userFeedbackHBox = popOverUserFeedbackHBox();
        popOverVBox.getChildren().addAll(ipAddressHBox, userFeedbackHBox);

        // The feedback label stays hidden until a check or scan fails; addButtonClicked and show
        // hide it again before each new attempt.
        userFeedbackLabel.setVisible(false);

        popOver = new PopOver(popOverVBox);

        popOver.setTitle("Add IP Address");
        popOver.setHeaderAlwaysVisible(true);
        popOver.setAnimated(false);
        popOver.setHideOnEscape(true);
        popOver.setDetachable(true);
        popOver.setArrowLocation(PopOver.ArrowLocation.LEFT_CENTER);
        popOver.setAutoHide(true);

        // Runs however the pop-over closes, including escape and auto-hide, so the typed text is
        // kept even when hide() is not the caller.
        popOver.setOnHiding(new EventHandler<>() {
            @Override
            public void handle(WindowEvent event) {
                previousIPAddress = ipAddressComboBox.getText();
                progressIndicator.setVisible(false);
                if (scanTask.isRunning()) {
                    scanTask.cancel();
                }
            }
        });
    }


    private HBox popOverIPAddressHBox() {
        HBox hbox = new HBox();
        hbox.setSpacing(5);
        hbox.setAlignment(Pos.CENTER_LEFT);
        Label label = new Label("IP Address");

        ipAddressComboBox = new IPAddressComboBox();

        // Enter pressed in the editable combo box does the same as clicking Add.
        ipAddressComboBox.ipAddressesComboBox.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                if (keyEvent.getCode().equals(KeyCode.ENTER)) {
                    addButtonClicked();
                }
            }
        });

        addButton = new Button("Add");

        // Bound to mouse clicks rather than the button's action, so a scan starts only from a
        // mouse click or from Enter in the combo box.
        addButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                addButtonClicked();
            }
        });

        progressIndicator = new ProgressIndicator();
        // The spinner gets a 20 by 20 preferred size and stays hidden until a scan begins.
        final int progressIndicatorWH = 20;
        progressIndicator.setPrefWidth(progressIndicatorWH);
        progressIndicator.setPrefHeight(progressIndicatorWH);
        progressIndicator.setVisible(false);

        hbox.getChildren().addAll(label, ipAddressComboBox.ipAddressesComboBox, addButton, progressIndicator);
        return hbox;
    }


    private HBox popOverUserFeedbackHBox() {

        HBox hbox = new HBox();
        hbox.setSpacing(5);

        userFeedbackLabel = new Label(unableToLocateMsg);
        userFeedbackLabel.setTextFill(Color.RED);

        hbox.getChildren().addAll(userFeedbackLabel);
        return hbox;
    }


    /**
     * Runs the checks in order (address format, server present, server connected) and stops at the
     * first failure with a red message; only when all pass does it start a scan on a daemon
     * thread, so a pending scan cannot keep the JVM running at exit.
     */
    private void addButtonClicked() {

        userFeedbackLabel.setVisible(false);
        String comboIPAddress = ipAddressComboBox.getText();

        // Check for valid IP address
        if (!Utilities.isValidIPAddress(comboIPAddress)) {
            userFeedbackLabel.setText(invalidIPAddressMsg);
            userFeedbackLabel.setVisible(true);
            return;
        }

        // A null server and a disconnected one give the same message.
        QISIOServer qisIOServer = QISManager.getInstance().getQISIOServer();
        if (qisIOServer == null) {
            userFeedbackLabel.setText(unableToLocateMsg);
            userFeedbackLabel.setVisible(true);
            return;
        }

        if (!qisIOServer.isConnected()) {
            userFeedbackLabel.setText(unableToLocateMsg);
            userFeedbackLabel.setVisible(true);
            return;
        }

        // A fresh ScanTask is built each time because a JavaFX Task can run only once.
        Thread th = new Thread(new ScanTask());
        th.setDaemon(true);
        th.start();
    }


    /**
     * Trims surrounding whitespace, so the scan command holds only the address itself.
     */
    private String ipAddress() {
        String ip = ipAddressComboBox.getText();
        ip = ip.trim();
        return ip;
    }


    public boolean isShowing() {
        return popOver.isShowing();
    }


    /**
     * Toggles the pop-over: a second call while it is open hides it. The owner must be a Button,
     * because its width and height are read through a cast.
     */
    public void show(Node owner) {

        userFeedbackLabel.setVisible(false);
        boolean isAlreadyShowing;
        if (popOver == null) {
            isAlreadyShowing = false;
        } else {
            isAlreadyShowing = popOver.isShowing();
        }

        if (isAlreadyShowing) {
            popOver.hide();
        } else {
            ipAddressComboBox.setText(previousIPAddress);

            Bounds screenBounds = JavaFXUtilities.screenCoordinates(owner);

            double buttonX = screenBounds.getMinX();
            double buttonY = screenBounds.getMinY();
            double buttonW = ((Button) owner).getWidth();
            double buttonH = ((Button) owner).getHeight();
            // For a button at screen position (100, 200), 80 wide and 25 high, buttonH2 is
            // ceil(12.5) = 13, giving popOverX = 100 + 80 + 6 = 186 and popOverY = 200 + 13 - 8 =
            // 205, just right of the button near its middle, where the left-centre arrow points.
            double buttonH2 = Math.ceil(buttonH / 2);
            double popOverX = buttonX + buttonW + 6;
            double popOverY = buttonY + buttonH2 - 8;

            popOver.show(owner, popOverX, popOverY);
        }
    }


    /**
     * Stores the text and hides the spinner before closing; the hiding handler then runs the same
     * clean-up again.
     */
    public void hide() {
        previousIPAddress = ipAddressComboBox.getText();
        progressIndicator.setVisible(false);
        popOver.hide();
        if (scanTask.isRunning()) {
            scanTask.cancel();
        }
    }


    /**
     * Runs on a background thread and hands every control change to the FX thread; the result
     * string is only returned, never read in this class.
     */
    private class ScanTask extends Task<String> {

        public ScanTask() {
        }

        @Override
        protected String call() throws Exception {

            // Each control change is handed to the FX thread, because call() runs on the scan
            // thread.
            JavaFXUtilities.runOnFxThread(() -> progressIndicator.setVisible(true));

            CmdStruct cmd = new CmdStruct();
            cmd.command = "$scan tcp::" + ipAddress();

            QISIOServer qisIOServer = QISManager.getInstance().getQISIOServerBlocking();
            qisIOServer.executeCommand(cmd);
            previousIPAddress = ipAddressComboBox.getText();

            // The address joins the history before the response is examined, so failed scans are
            // remembered as well.
            JavaFXUtilities.runOnFxThread(() -> {
                ipAddressComboBox.add(ipAddressComboBox.getText());
                progressIndicator.setVisible(false);
            });

            // A null or empty response list counts as no device found.
            if (cmd.response == null || cmd.response.isEmpty()) {
                JavaFXUtilities.runOnFxThread(() -> {
                    userFeedbackLabel.setText(unableToLocateMsg);
                    userFeedbackLabel.setVisible(true);
                });
                return "No Elsano Device Found";
            }

            boolean locatedDevice = false;
            String response = cmd.response.get(0);

            // Only the first response line is checked, ignoring case, so a line such as "Located
            // device ..." counts as success.
            if (response.toLowerCase().contains("located device")) {
                locatedDevice = true;
            }

            if (locatedDevice) {
                // On success the pop-over closes through hide(), which stores the text and hides
                // the spinner.
                JavaFXUtilities.runOnFxThread(() -> hide());

            } else {
                JavaFXUtilities.runOnFxThread(() -> {
                    userFeedbackLabel.setText(unableToLocateMsg);
                    userFeedbackLabel.setVisible(true);
                });
                return "No Elsano Device Found";
            }
            return response;
        }
    }


    class IPAddressComboBox {

        private ComboBox<String> ipAddressesComboBox;
        private RecentIPAddresses recentIPAddresses;

        public IPAddressComboBox() {
            ipAddressesComboBox = new ComboBox<>();
            recentIPAddresses = new RecentIPAddresses();
            initialise();
        }


        private void initialise() {

            ContextMenu contextMenu = new ContextMenu();
            MenuItem menuItem = new MenuItem("Clear All");
            contextMenu.getItems().add(menuItem);

            // Clear All empties both the visible list and the stored history.
            menuItem.setOnAction(event -> {
                ipAddressesComboBox.getItems().clear();
                recentIPAddresses.clearHistory();
            });

            // The item is enabled or disabled each time the menu opens, so it is greyed out
            // whenever the history is empty.
            contextMenu.setOnShown(new EventHandler<WindowEvent>() {

                @Override
                public void handle(WindowEvent windowEvent) {

                    if (recentIPAddresses.isEmpty()) {
                        menuItem.setDisable(true);
                    } else {
                        menuItem.setDisable(false);
                    }
                }
            });

            ipAddressesComboBox.setContextMenu(contextMenu);
            // The editor is a separate text field with its own menu, so the same menu is set on
            // both to show Clear All wherever the user right-clicks.
            ipAddressesComboBox.getEditor().setContextMenu(contextMenu);

            // Add the previous IP addresses from the properties file
            recentIPAddresses.loadFromPropertiesFile();
            // Editable so the user can type an address not yet in the list.
            ipAddressesComboBox.setEditable(true);
            ipAddressesComboBox.getItems().clear();
            List<String> recentIPs = recentIPAddresses.getRecentIPAddresses();
            for (String recentIP : recentIPs) {
                ipAddressesComboBox.getItems().add(recentIP);
            }
        }


        /**
         * Blank input is ignored. The list is then rebuilt from the history, so its order and its
         * handling of repeats come from RecentIPAddresses.
         */
        public void add(String ipAddress) {

            String ip = ipAddress.trim();
            if (ip.isEmpty()) {
                return;
            }
            recentIPAddresses.add(ip);
            ipAddressesComboBox.getItems().clear();
            List<String> recentIPs = recentIPAddresses.getRecentIPAddresses();
            for (String recentIP : recentIPs) {
                ipAddressesComboBox.getItems().add(recentIP);
            }
        }


        /**
         * Reads the editor rather than the selected value, so text the user has typed but not
         * committed is included.
         */
        public String getText() {
            return ipAddressesComboBox.getEditor().getText();
        }


        public void setText(String text) {
            ipAddressesComboBox.getEditor().setText(text);
        }
    }
}
