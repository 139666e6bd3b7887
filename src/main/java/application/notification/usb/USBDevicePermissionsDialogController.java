/*
 * Receives from FXMLLoader the controls of the Linux USB permissions window: the FAQ link, two
 * rule text areas with their copy buttons, and the don't-show and close buttons.
 */
package application.notification.usb;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextArea;

public class USBDevicePermissionsDialogController {

    @FXML protected Hyperlink hyperlink;
    @FXML protected TextArea  ubuntuTextArea;
    @FXML protected Button    ubuntuCopyButton;
    @FXML protected TextArea  centosTextArea;
    @FXML protected Button    centosCopyButton;
    @FXML protected Button    dontShowButton;
    @FXML protected Button    closeButton;

}
