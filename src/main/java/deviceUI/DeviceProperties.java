package deviceUI;

import commands.DeviceResponseObject;

import application.Globals;
import application.chartWindow.tabPanes.ExecuteCommand;

import fixtures.Fixture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import device.virtualDevice.VirtualDevice;

/**
 * The Properties > Device window: the device's identification lines from "*idn?" and, when a
 * fixture is connected, the fixture's from "fix:idn?". The device is asked once, on construction.
 */
public class DeviceProperties {

    private final VirtualDevice virtualDevice;
    private final List<String[]> idnLines = new ArrayList<>();
    private Alert alert;

    public DeviceProperties(VirtualDevice virtualDevice) {
        this.virtualDevice = virtualDevice;
        DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, "*idn?");
        // Every line but the closing prompt; a line is split at its first colon into key and value.
        List<String> response = devResObj.rawDeviceResponse;
        for (int i = 0; i < response.size() - 1; i++) {
            String line = response.get(i);
            int pos = line.indexOf(":");
            if (pos > 0) {
                idnLines.add(new String[] {line.substring(0, pos).trim(), line.substring(pos + 1).trim()});
            }
        }
    }

    /**
     * The "*idn?" lines as {key, value} pairs, e.g. {"Serial#", "QTL2843-01-001"}.
     */
    public List<String[]> getIdnLines() {
        return idnLines;
    }

    public boolean isShowing() {
        return alert != null && alert.isShowing();
    }

    public void show() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(4);
        int row = 0;
        for (String[] idnLine : idnLines) {
            grid.addRow(row++, new Label(idnLine[0]), new Label(idnLine[1]));
        }
        Fixture fixture = virtualDevice.getFixture();
        if (fixture != null && fixture.getFixtureProperties() != null && fixture.getFixtureProperties().isValidConnection()) {
            grid.addRow(row++, new Label("Fixture"), new Label(fixture.getFixtureChannels().getFixtureName()));
            for (Map.Entry<String, String> entry : fixture.getFixtureProperties().getFixtureIdn().entrySet()) {
                grid.addRow(row++, new Label("Fixture " + entry.getKey()), new Label(entry.getValue()));
            }
        }

        alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(Globals.primaryStage);
        alert.setTitle("Device Properties");
        alert.setHeaderText(virtualDevice.getDeviceConnection().getRawDeviceName());
        alert.getDialogPane().setContent(grid);
        alert.setResizable(true);
        alert.show();
    }

}
