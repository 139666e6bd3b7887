/*
 * Identifies a connected device by sending it an identity query through the QIS server, parsing
 * the "key: value" reply lines into the shared response map, and setting voltage and stats-window
 * capabilities from the serial or part number. The constructor waits for the server and runs the
 * query immediately.
 */
package devices;

import commands.CmdStruct;

import deviceControl.DeviceInfoBase;

import java.util.List;

import qis.QISIOServer;
import qis.QISManager;

public class LiveDeviceInfo extends DeviceInfoBase {

    public LiveDeviceInfo(String rawDeviceNameStr) {
        setRawDeviceName(rawDeviceNameStr);
        readIdInfo(QISManager.getInstance().getQISIOServerBlocking(),  rawDeviceNameStr);
    }

    private void decodeIDNResponse(List<String> response) {
        // Replies of two lines or fewer count as a failure and leave the previous map contents in
        // place.
        if(response.size() <= 2) {
            idnCommandGoodReply = false;
            return;
        }
        idnResponseMap.clear();
        for (String s : response) {
            int pos = s.indexOf(":");
            // Lines with no colon or a leading colon are skipped; only the first colon splits, so
            // "Serial#: AB:12" gives key "Serial#" and value "AB:12".
            if (pos > 0) {
                String key = s.substring(0, pos).trim();
                String value = s.substring(pos + 1).trim();
                idnResponseMap.put(key, value);
            }
        }

        // Serial# takes precedence, with Part# as the fallback identifier.
        if(idnResponseMap.get("Serial#") == null)
            idnCommandGoodReply = decodeDevice(idnResponseMap.get("Part#"), idnResponseMap.get("Fixture"));
        else
            idnCommandGoodReply = decodeDevice(idnResponseMap.get("Serial#"), idnResponseMap.get("Fixture"));
    }

    private void readIdInfo(QISIOServer qisIO, String rawDeviceNameStr) {
        CmdStruct cmd = new CmdStruct();

        cmd.command = rawDeviceNameStr + " *idn?";

        qisIO.executeCommand(cmd);

        decodeIDNResponse(cmd.response);
    }

    private boolean decodeDevice(String deviceName, String fixtureName) {
        if(deviceName == null) {
            setVoltageSource(false);
            setVoltageSwitch(false);
            setVoltageConfigurable(false);
        }

        if(deviceName == null)
            return false;

        // QTL2098 and QTL2312 devices can only switch voltage
        if(deviceName.toUpperCase().startsWith("QTL2098") || deviceName.toUpperCase().startsWith("QTL2312")) {
            setVoltageSource(false);
            setVoltageSwitch(true);
            setVoltageConfigurable(false);
            setHasSimpleStatsWindow(false);
        } else {
            setVoltageSource(true);
            setVoltageSwitch(true);
            setVoltageConfigurable(true);
            setHasSimpleStatsWindow(true);
        }

        return true;
    }
}
