/*
 * Checks whether the USB setup for the device passes a platform check and, if it fails, shows a
 * notification whose "Manage" button opens the matching help dialog. check() returns true at once
 * when the user has turned the check off or the launch type is NEW_CONNECTION. Otherwise it runs
 * the Windows check (driver registry key and device error code) or the Unix check (udev rules),
 * and on any other OS it leaves the result true. show() opens the USB driver download dialog on
 * Windows or the USB device permissions dialog on Unix, then hides the notification.
 */
package application.notification.usb;

import ccs.CCSData;

import application.userMessages.UserMessageDialog;

import com.elsano.qc.usb.WindowsUSBDevice;
import com.elsano.qc.usb.WindowsUSBDevices;
import com.elsano.qc.utils.LinuxUDevRules;
import com.elsano.qc.utils.OS;
import com.elsano.qc.utils.WindowsRegistry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import properties.ConfigManager;

public class CheckUSBDevices {

    public boolean check() {

        ConfigManager config = ConfigManager.getInstance();

        boolean showUSBDevicesCheck = config.getUserConfigManager().getShowUSBDevicesCheck();
        // This flag is turned off by the "don't show" button of the permissions dialog, after
        // which the check always passes.
        if (showUSBDevicesCheck == false) {
            return true;
        }

        // For the NEW_CONNECTION launch type the check is skipped and reported as passed.
        if (CCSData.getInstance().launchType == CCSData.LaunchType.NEW_CONNECTION) {
            return true;
        }

        String  headerText = "";
        String  contentText = "";
        boolean checkOK = true;

        // As we are running on Linux or Windows then the USB device may not be installed

        if (OS.isWindows()) {
            headerText = "USB Device Driver Installation";
            contentText = "The USB device driver has failed an internal check.";
            checkOK    = this.check_windows();
        }
        else if (OS.isUnix()) {
            headerText = "USB Device Permissions";
            contentText = "The USB device permissions in the rules.d directory have failed an internal check.";
            checkOK    = this.check_linux();
        }

        // Only a failed check shows the notification; the header and content come from the branch
        // taken above.
        if (checkOK == false) {

            // A LinkedHashMap keeps the buttons in insertion order.
            Map<String, EventHandler<ActionEvent>> additionalButtonActions = new LinkedHashMap<String, EventHandler<ActionEvent>>();
            additionalButtonActions.put("Manage", (event) -> {
                // Opens the platform's management dialog, which also hides this notification.
                show();
            });

            // we want to override any already displayed dialog
            UserMessageDialog.showInfo( headerText,
                                        contentText,
                                        additionalButtonActions,
                                        UserMessageDialog.DuplicateBehaviour.REPLACE,
                                        UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW,  // always show to ensure warning is displayed
                                        UserMessageDialog.NotificationBehaviour.ACTIVE);

        }

        return checkOK;

    }

    private boolean check_windows() {

        WindowsRegistry windowsRegistry = new WindowsRegistry();

        boolean elsanoUSBKeyFound = windowsRegistry.containsElsanoUSBVendorProductKey();
        // Without the vendor/product key in the registry the driver is treated as not installed.
        if (elsanoUSBKeyFound == false) {
            return false;
        }

        WindowsUSBDevices windowsUSBDevices = new WindowsUSBDevices();

        List<WindowsUSBDevice> elsanoUSBDevices = windowsUSBDevices.connectedElsanoUSBDevices();
        // Only the first connected device is examined; with no devices connected the check passes
        // on the registry key alone.
        if (elsanoUSBDevices.isEmpty() == false) {
            WindowsUSBDevice firstUSBDevice = elsanoUSBDevices.getFirst();
            if (firstUSBDevice.isOKErrorCode() == false) {
                return false;
            }
        }

        return true;
    }

    private boolean check_linux() {

        LinuxUDevRules linuxUDevRules = new LinuxUDevRules();

        // The Linux result is just whether the udev rules contain the vendor ID.
        return linuxUDevRules.isElsanoVendorID();

    }


    /**
     * If the OS is neither Windows nor Unix, no dialog opens but the notification is still hidden.
     */
    private void show() {

        if (OS.isWindows()==true) {

            USBDriverDownloadDialog usbDriverDownloadDialog = new USBDriverDownloadDialog();
            usbDriverDownloadDialog.show();

        }
        else if (OS.isUnix()==true) {

            USBDevicePermissionsDialog usbDevicePermissionsDialog = new USBDevicePermissionsDialog();
            usbDevicePermissionsDialog.show();

        }

        //
        // hide the related notification as the user has opened the management dialog
        //
        UserMessageDialog.hideDialog();


    }

}
