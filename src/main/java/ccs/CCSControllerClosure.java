/*
 * Shows each new status string in the controller's status bar, and when the string begins with the
 * scanning-for-devices text, starts an 8-second daemon timer whose task sets the controller's
 * scanning text to "Finished Scanning". That task runs on the timer's own background thread and
 * hands the property update to runOnFxThread.
 */
package ccs;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.Timer;
import java.util.TimerTask;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

class CCSControllerClosure implements ChangeListener<String> {

    final CCSController controller;

    CCSControllerClosure(final CCSController controller) {
        this.controller = controller;
    }

    @Override
    public void changed(final ObservableValue<? extends String> observable,
                        final String oldValue,
                        final String newValue) {
        controller.textStatusBar.setText(newValue);

        // This is a prefix match, so a message with more text after the scanning text also starts
        // a timer. Each such message starts its own timer, so two scanning messages within 8
        // seconds lead to two later updates.
        if (newValue.startsWith(CCSData.SCANNING_FOR_DEVICES_TEXT)) {
            // Each scanning message creates a new daemon Timer that is cancelled once its task has
            // run.
            final Timer scanningForDevicesTimer = new Timer(true);
            // Report the scan as finished after 8 seconds
            scanningForDevicesTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    scanningForDevicesTimer.cancel();
                    JavaFXUtilities.runOnFxThread(new Runnable() {
                        @Override
                        public void run() {
                            controller.statusBarScanningText.set("Finished Scanning");
                        }
                    });
                }
            }, 8000L);
        }
    }
}
