package device.deviceXML;

/**
 * A MeasureVoltage element of the SelfTest section. Nothing reads its content.
 */
public class MeasureVoltage {
}
