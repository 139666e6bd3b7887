package device.virtualDevice;

/**
 * Stream availability and takeover for a breaker. It skips the device queries the base class
 * sends.
 */
public class BreakerMeasureDeviceStream extends DeviceStream {

    public BreakerMeasureDeviceStream(VirtualDevice virtualDevice) {
        super(virtualDevice);
    }

    @Override
    public StreamAvailability queryAvailability() {
        // Always reported as available; no device query is made
        return StreamAvailability.AVAILABLE;
    }

    @Override
    public boolean attemptTakeover() {
        // No takeover command is sent
        return true;
    }

}
