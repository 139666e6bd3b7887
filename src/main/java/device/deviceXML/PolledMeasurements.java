package device.deviceXML;

/**
 * The PolledMeasurements section of a device definition. Nothing reads its content.
 */
public class PolledMeasurements {
}
