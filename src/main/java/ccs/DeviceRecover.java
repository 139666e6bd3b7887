/*
 * Asks the user to confirm a device reset and, on a Yes, sends a "*RST" command for that device
 * through the QIS I/O server. Both public entry points turn their arguments into a serial and a
 * "connection::serial" prefix, then call one private method that shows the dialog, sends the
 * command and may schedule a callback. The confirmation is modal to the stage given to the
 * constructor and waits with showAndWait, so callers must be on the JavaFX thread.
 */
package ccs;

import commands.CmdStruct;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qis.QISIOServer;
import qis.QISManager;

/**
 * Helper class for recovering a QPS device
 *
 */
public class DeviceRecover
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceRecover.class);
    /**
     * Owner window for the confirmation alert, so it stays in front of that stage.
     */
    private final Stage owner;

    public DeviceRecover(Stage owner)
    {
        this.owner = owner;
    }

    public void onRecoverDevice(boolean useScanErrorWording, String deviceSerial, ConnectionOptions connectionType)
    {
        // Builds the prefix from the connection type's code, "::" and the serial, and passes no
        // callback, so nothing runs after the reset.
        onRecoverDevice(useScanErrorWording, deviceSerial, connectionType.getCode() + "::" + deviceSerial, null);
    }

    public void onRecoverDevice(boolean useScanErrorWording, String deviceConnectionString, Runnable afterReset)
    {
        // The connection group takes everything before the first colon and the serial group takes
        // all text after "::", so "USB::1944-12" gives serial "1944-12"; a string with no "::", or
        // one that starts with a colon, does not match.
        Pattern pattern = Pattern.compile("(?<connection>[^:]+)::(?<serial>.+)");
        Matcher matcher = pattern.matcher(deviceConnectionString);
        if (matcher.matches())
        {
            String serial = matcher.group("serial");
            // The whole connection string becomes the command prefix unchanged.
            onRecoverDevice(useScanErrorWording, serial, deviceConnectionString, afterReset);
        }
        else
        {
            throw new IllegalArgumentException("Invalid device connection string");
        }
    }

    private void onRecoverDevice(boolean useScanErrorWording, String deviceSerial, String commandPrefix, Runnable afterReset)
    {
        String title = "Recover Device " + deviceSerial;
        String headerText = "Recover device " + deviceSerial;
        String contentText = "QPS can send a recover command to the device.\nA recovery command may resolve connection issues but if the problem persists please check the network or USB connection, and power cycle the device\nPlease ensure that the device is not being used by another user before resetting.\n\nRecover the device?";
        // The scan-error wording replaces the title, header and content together.
        if (useScanErrorWording)
        {
            title = "Device Error " + deviceSerial;
            headerText = "Try to recover device - " + deviceSerial;
            contentText = "QPS encountered an error while scanning this device and it may not be in a usable state.\nA recovery command may resolve this issue but if the problem persists please check the network or USB connection, and power cycle the device.\nPlease ensure that the device is not being used by another user before resetting.\n\nRecover the device?";
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, contentText, ButtonType.YES, ButtonType.NO);
        alert.setTitle(title);
        alert.setHeaderText(headerText);
        alert.setContentText(contentText);
        alert.initOwner(owner);
        Optional<ButtonType> buttonType = alert.showAndWait();

        //Is the user forcing a reset of this device
        if (buttonType.isPresent() && buttonType.get() == ButtonType.YES)
        {
            // With prefix "USB::1944-12", the command sent is "USB::1944-12 *RST".
            String commandRaw = commandPrefix + " *RST";
            CmdStruct cmd = new CmdStruct(commandRaw);
            QISIOServer qisServer = QISManager.getInstance().getQISIOServerBlocking();
            qisServer.executeCommand(cmd);

            // Only the string-based overload can supply a callback.
            if (afterReset != null)
            {
                //Run the callback on the FX thread after a 3 second delay
                CompletableFuture.delayedExecutor(3, TimeUnit.SECONDS).execute(() -> JavaFXUtilities.runOnFxThread(afterReset));
            }
        }
    }
}
