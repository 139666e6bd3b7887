/*
 * Sends a fault-reset command to the device through the stream source, then rebuilds the output
 * tab pane from XML and has the common controller re-read the full device state. One error dialog
 * is shown at the end if the command reply was not exactly "OK".
 */
package application;

import application.chartWindow.tabPanes.OutputTabPane;
import application.userMessages.UserMessageDialog;

import dataSource.StreamSource;

import java.util.ArrayList;
import java.util.List;

import device.controller.CommonController;

public class ResetFaults {

    private final ChartWindowController chartWindowController;
    private final StreamSource streamSource;

    public ResetFaults(ChartWindowController chartWindowController, StreamSource streamSource) {
        this.chartWindowController = chartWindowController;
        this.streamSource = streamSource;
    }

    public void handle() {
        List<String> errors = new ArrayList<>();

        String deviceResetFaultsResponse = streamSource.cmdSetFaultReset();

        // A null reply also counts as a failure. The refresh steps below still run either way, so
        // the UI is rebuilt even after a failed reset.
        if (deviceResetFaultsResponse == null || !deviceResetFaultsResponse.equals("OK")) {
            errors.add("Reset command failed");
        }

        OutputTabPane outputTabPane = chartWindowController.getTabManager().outputTabPane();
        if (outputTabPane != null) {
            outputTabPane.reInitialiseToXML();
        }

        CommonController commonController = chartWindowController.getVirtualDevice().getCommonController();
        if (commonController != null) {
            // Re-read the full device state after the reset.
            commonController.refreshFullState();
        }

        if (!errors.isEmpty()) {
            UserMessageDialog.showError("Fault reset failure", String.join("\n", errors));
        }
    }
}
