package device.virtualDevice;

import com.elsano.qc.utils.UnitConverter;

import device.deviceXML.Channel;
import device.deviceXML.Param;

/**
 * The voltage settings of one supply channel of the device XML, in volts. A limit missing from the
 * XML reads as 0.
 */
public class VChannel {

	public final String name;
	public final double minVoltage;
	public final double maxVoltage;
	public final double nominalVoltage;

	public VChannel(Channel channel) {
		this.name = channel.getName();
		// 0 stands for both a missing limit and an explicit zero, so the two cannot be told apart.
		double min = 0;
		double max = 0;
		double nominal = 0;
		// Values carry their units, e.g. "5000mV" or "5V"; a value that does not convert to volts
		// throws NumberFormatException.
		UnitConverter volts = new UnitConverter(UnitConverter.Unit.V);
		// If a param name repeats, the last value wins. Unrecognised params are ignored.
		for (Param param : channel.getParam()) {
			switch (param.getName()) {
				case "MinVoltage" -> min = volts.convertToBaseUnits_ValueOnly(param.getValue());
				case "MaxVoltage" -> max = volts.convertToBaseUnits_ValueOnly(param.getValue());
				case "NominalVoltage" -> nominal = volts.convertToBaseUnits_ValueOnly(param.getValue());
				default -> { }
			}
		}
		this.minVoltage = min;
		this.maxVoltage = max;
		this.nominalVoltage = nominal;
	}

}
