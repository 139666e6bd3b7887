/*
 * Shows a non-modal, fixed-size window with udev rule lines for two Linux distribution families,
 * each with a button that copies it to the system clipboard. It also holds a link to an online FAQ
 * and a button that turns off the USB device check. show() calls initialise() to load the FXML
 * layout, build the stage, remove the link's border and fill both text areas. Next, addListeners()
 * wires the controls, and the window is then shown and raised. Each call to show() builds a new
 * stage and controller, and hide() needs a prior show().
 */
package application.notification.usb;

import application.Globals;
import application.userMessages.UserMessageDialog;

import com.elsano.qc.utils.WebUtilities;
import com.elsano.qc.utils.pairs.OSErrorPair;

import java.io.IOException;
import java.net.URL;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Border;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import properties.ConfigManager;

public class USBDevicePermissionsDialog {

    private Stage                      stage;
    private USBDevicePermissionsDialogController controller;

    private void initialise() {

        URL url = getClass().getResource("USBDevicePermissionsDialog.fxml");

        FXMLLoader fxmlLoader = new FXMLLoader(url);
        if (fxmlLoader.getDefaultClassLoader() == null) {
            fxmlLoader.setDefaultClassLoader(this.getClass().getClassLoader());
        }
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try {
            AnchorPane root = (AnchorPane) fxmlLoader.load();
            Scene scene     = new Scene(root);

            this.stage = new Stage();

            this.stage.getIcons().addAll(Globals.applicationIcons);
            this.stage.setTitle("USB Device Permissions for Linux");
            this.stage.setScene(scene);

            this.stage.initOwner(Globals.primaryStage);
            // Unlike the exception report window, this one cannot be resized.
            this.stage.setResizable(false);
            this.stage.initModality(Modality.NONE);         //Modality.None => Multiple "dialog" can be open at the same time

            // Closing from the window frame hides the stage, the same as the Close button.
            this.stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    hide();
                }
            });

        }
        catch (IOException exception) {
            exception.printStackTrace();
            return;
        }

        // The layout's controller must be a USBDevicePermissionsDialogController, or this cast
        // throws ClassCastException.
        this.controller = (USBDevicePermissionsDialogController) fxmlLoader.getController();

        // Border.EMPTY makes the link draw without a border.
        this.controller.hyperlink.setBorder(Border.EMPTY);

        initialiseText();

    }

    private void initialiseText() {

        StringBuilder sb = new StringBuilder();

        // Each rule matches devices whose idVendor attribute equals the given ID and sets mode
        // 0666, read and write for all users; two lines cover the "usb" and "usb_device" subsystem
        // names.
        sb.append ("SUBSYSTEM == \"usb\", ATTRS{idVendor}==\"16d0\", MODE=\"0666\"");
        sb.append ("\n");
        sb.append ("SUBSYSTEM == \"usb_device\", ATTRS{idVendor}==\"16d0\", MODE=\"0666\"");

        String ubuntuText = sb.toString();

        // A fresh builder stops the second text from starting with the first one's rules.
        sb = new StringBuilder();

        // Same two rules as above with GROUP="users" added.
        sb.append ("SUBSYSTEM == \"usb\", ATTRS{idVendor}==\"16d0\", GROUP=\"users\", MODE=\"0666\"");
        sb.append ("\n");
        sb.append ("SUBSYSTEM == \"usb_device\", ATTRS{idVendor}==\"16d0\", GROUP=\"users\", MODE=\"0666\"");

        String centosText = sb.toString();

        this.controller.ubuntuTextArea.setText(ubuntuText);
        this.controller.centosTextArea.setText(centosText);

    }


    private void addListeners() {
        this.controller.hyperlink.setOnAction((event)  -> {
            // If the browser cannot be started, the error text is split at its first colon into
            // header and content, as in the exception report's email button.
            OSErrorPair<Boolean> response = WebUtilities.startBrowser("https://vendor.example/support/faqs/usb/#linux-permissions");
            if (response.isError()) {
                String responseError = response.getQ();
                String header        = responseError.substring(0, responseError.indexOf(":")).trim();
                String content       = responseError.substring(responseError.indexOf(":") +1).trim();
                UserMessageDialog.showInfo(header, content);
            }
        });
        this.controller.ubuntuCopyButton.setOnAction(event -> ubuntuCopy());
        this.controller.centosCopyButton.setOnAction(event -> centosCopy());
        this.controller.dontShowButton.setOnAction(event -> dontShowAgain());
        this.controller.closeButton.setOnAction(event -> close());
    }

    private void ubuntuCopy() {
        Clipboard        clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content   = new ClipboardContent();

        // Copies whatever is in the text area now, including any edits the user made.
        content.putString(this.controller.ubuntuTextArea.getText());
        clipboard.setContent(content);
    }

    private void centosCopy() {
        Clipboard        clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content   = new ClipboardContent();

        content.putString(this.controller.centosTextArea.getText());
        clipboard.setContent(content);
    }

    private void dontShowAgain() {
        // Saves the setting so that CheckUSBDevices.check() returns true at once from then on,
        // then closes the window.
        ConfigManager.getInstance().getUserConfigManager().setShowUSBDevicesCheck(false);
        hide();
    }

    private void close() {
        hide();
    }

    public void show() {

        this.initialise();
        this.addListeners();

        this.stage.show();
        // toFront() raises the window above others.
        this.stage.toFront();

    }

    public void hide() {
        this.stage.hide();
    }

}
