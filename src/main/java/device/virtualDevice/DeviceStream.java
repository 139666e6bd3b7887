/*
 * Default stream-availability check and takeover for a virtual device, sent as text commands
 * through the device's command interface. queryAvailability first asks QIS with "stream?" and only
 * then asks the device with "rec stream?", returning the first state that blocks streaming, or
 * AVAILABLE. attemptTakeover sends "rec terminate" and reports whether the reply looks successful.
 * Subclasses such as BreakerMeasureDeviceStream override both methods.
 */
package device.virtualDevice;

import commands.CmdStruct;

import deviceUI.DeviceConnection;

import deviceControl.DeviceCommandInterface;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceStream {

    public enum StreamAvailability {
        AVAILABLE, // Looks ready to stream
        QIS_NO_RESPONSE, // No response to 'stream?'
        QIS_ALREADY_STREAMING, // QIS is streaming with another software stream
        DEVICE_INVALID, // Invalid connection to the device
        DEVICE_NO_RESPONSE, // The device failed to respond to 'rec stream?'
        DEVICE_ALREADY_STREAMING, // The device is already streaming
        EXCEPTION, // Exception while trying to determine the state - more investigation needed
        UNKNOWN, // Do not know how to determine if the device is available - more investigation needed
    }

    private static final Logger LOGGER = Logger.getLogger(DeviceStream.class.getName());
    private final VirtualDevice virtualDevice;

    public DeviceStream(VirtualDevice virtualDevice) {
        this.virtualDevice = virtualDevice;
    }

    /**
     * Any Throwable raised while building or running either command, including a null connection
     * or interface, is logged and mapped to EXCEPTION instead of propagating.
     */
    public StreamAvailability queryAvailability() {
        try {
            // QIS check
            DeviceConnection deviceConnection = virtualDevice.getDeviceConnection();
            DeviceCommandInterface deviceCommandInterface = virtualDevice.getDeviceCommandInterface();
            String streamQueryCommandRaw = deviceConnection.makeDeviceCmdString("stream?");
            CmdStruct streamQueryCommand = new CmdStruct(streamQueryCommandRaw);
            deviceCommandInterface.executeCommand(streamQueryCommand);
            List<String> streamQueryResponse = streamQueryCommand.response;
            if (streamQueryResponse == null || streamQueryResponse.isEmpty()) {
                return StreamAvailability.QIS_NO_RESPONSE;
            }
            // Lower-casing makes the matches below case-insensitive, so "Stopped" and "STOPPED"
            // both count as stopped.
            String lowerCaseResult = streamQueryResponse.getFirst().toLowerCase();
            // This check comes before the stopped test. Otherwise an invalid-connection reply,
            // which does not start with "stopped", would be reported as QIS_ALREADY_STREAMING.
            if (lowerCaseResult.contains("invalid or no longer valid")) {
                return StreamAvailability.DEVICE_INVALID;
            }
            boolean qisStopped = lowerCaseResult.startsWith("stopped");
            if (!qisStopped) { // QIS already streaming
                return StreamAvailability.QIS_ALREADY_STREAMING;
            }
            // Device check
            String recStreamQueryCommandRaw = deviceConnection.makeDeviceCmdString("rec stream?");
            CmdStruct recStreamQueryCommand = new CmdStruct(recStreamQueryCommandRaw);
            deviceCommandInterface.executeCommand(recStreamQueryCommand);
            List<String> recStreamQueryResponse = recStreamQueryCommand.response;
            if (recStreamQueryResponse == null || recStreamQueryResponse.isEmpty()) {
                return StreamAvailability.DEVICE_NO_RESPONSE;
            }
            // Only a reply starting with "running" counts as busy. Any other first line, for
            // example "stopped", falls through to AVAILABLE.
            boolean deviceRunning = recStreamQueryResponse.get(0).toLowerCase().startsWith("running");
            if (deviceRunning) {
                return StreamAvailability.DEVICE_ALREADY_STREAMING;
            }
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, "Error determining the stream state of the device", t);
            return StreamAvailability.EXCEPTION;
        }
        return StreamAvailability.AVAILABLE;
    }

    public boolean attemptTakeover() {
        String terminateCommandRaw = virtualDevice.getDeviceConnection().makeDeviceCmdString("rec terminate");
        CmdStruct terminateCommand = new CmdStruct(terminateCommandRaw);
        virtualDevice.getDeviceCommandInterface().executeCommand(terminateCommand);
        List<String> response = terminateCommand.response;
        // True only for a non-empty reply whose first line lacks "fail" in any case. "FAIL: busy"
        // gives false, and a null or empty reply gives false.
        return response != null && !response.isEmpty() && !response.getFirst().toLowerCase().contains("fail");
    }

}
