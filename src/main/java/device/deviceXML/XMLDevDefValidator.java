/*
 * Answers range questions about a device definition's supply channels. The min and max lookup
 * methods scan the supply's channels for a matching name, parse the named Param value with
 * UnitConverter, and return null when it is absent. The two isValid methods parse the caller's
 * value, look up both voltage limits, convert them with a converter built from the caller's unit,
 * and then compare inclusively. Each records its outcome in the inherited validtyResult, so
 * callers read that result after every call.
 */
package device.deviceXML;

import com.elsano.qc.utils.UnitConverter;
import com.elsano.qc.utils.UnitConverter.Unit;
import com.elsano.qc.utils.pairs.ObjectObjectPair;

import java.util.List;

/**
 * Class to validate values against the Device definition of the XML
 * 
 *
 */
public class XMLDevDefValidator extends XMLValidator{
	
	/* Device Definition object*/
	private XMLDeviceDefinition xmlDevDef;
	
	/**
	 * Every lookup reads the definition's Identity and supply at call time rather than caching
	 * values.
	 */
	public XMLDevDefValidator(XMLDeviceDefinition xmlDevDef) {
		
		this.xmlDevDef = xmlDevDef;
	}
	
	/**********************************************************************************
	 **
	 ** Raw Methods
	 **
	 **********************************************************************************/	
	
	/**
	 * Gets if the device is PPM
	 * @return
	 */
	public boolean isPPM() {
		return  xmlDevDef.Identity.isPPM();
	}
	
	/**
	 * Gets if the device is PAM
	 * @return
	 */
	public boolean isPAM() {
		return  xmlDevDef.Identity.isPAM();
	}
	
	/**
	 * Scans every channel with the given name and keeps the last MinVoltage Param seen, so a
	 * duplicate resolves to the later entry. Returns null if there is none; otherwise returns
	 * UnitConverter.valueUnit's parse of the string.
	 */
	public ObjectObjectPair<Double, Unit> minSupplyVoltage(String channel) {
		
		String minVoltageUnitStr = null;
		Supply supply = xmlDevDef.supply;
		List<Channel> channels =  supply.getSupplyChannels();
		for(Channel chan : channels) {
			if (chan.getName().equals(channel)) {
				List<Param> paramList = chan.getParam();
				for(Param param : paramList) {
					if (param.getName().equals("MinVoltage")) {
						minVoltageUnitStr = param.getValue();
					}
				}
			}
		}
		if (minVoltageUnitStr == null)
			return null;
		
		return UnitConverter.valueUnit(minVoltageUnitStr);
	}
	
	/**
	 * Same scan as minSupplyVoltage, but for MaxVoltage; returns null when the channel or the
	 * Param is missing.
	 */
	public ObjectObjectPair<Double, Unit> maxSupplyVoltage(String channel) {
		
		String maxVoltageUnitStr = null;
		Supply supply = xmlDevDef.supply;
		List<Channel> channels =  supply.getSupplyChannels();
		for(Channel chan : channels) {
			if (chan.getName().equals(channel)) {
				List<Param> paramList = chan.getParam();
				for(Param param : paramList) {
					if (param.getName().equals("MaxVoltage")) {
						maxVoltageUnitStr = param.getValue();
					}
				}
			}
		}
		if (maxVoltageUnitStr == null)
			return null;
		
		return UnitConverter.valueUnit(maxVoltageUnitStr);
	}
	
	/**
	 * Fixed at 0 mA for every channel; the definition is not consulted.
	 */
	public ObjectObjectPair<Double, Unit> minSupplyCurrent(String channel) {
		
		return new ObjectObjectPair<Double, Unit>(0.0d,Unit.mA);
	}
	
	/**
	 * Same scan for MaxCurrent; the last matching Param wins, and a missing one yields null.
	 */
	public ObjectObjectPair<Double, Unit> maxSupplyCurrent(String channel) {
		
		String maxCurrentUnitStr = null;
		Supply supply = xmlDevDef.supply;
		List<Channel> channels =  supply.getSupplyChannels();
		for(Channel chan : channels) {
			if (chan.getName().equals(channel)) {
				List<Param> paramList = chan.getParam();
				for(Param param : paramList) {
					if (param.getName().equals("MaxCurrent")) {
						maxCurrentUnitStr = param.getValue();
					}
				}
			}
		}
		if (maxCurrentUnitStr == null)
			return null;
		
		return UnitConverter.valueUnit(maxCurrentUnitStr);
	}
	
	/**********************************************************************************
	 **
	 ** Specific Methods
	 **
	 **********************************************************************************/	
	
	/**
	 * Checks a power supply string is a valid integer voltage value
	 * 
	 * @param channel
	 * 			The name of the channel as defined in the XML Device Definition
	 * 
	 * @param value
	 * 			The supply string e.g. 5000
	 * 
	 * @param unit
	 * 			The supply string units only e.g. mV
	 * 
	 * @return
	 * 			true if the string is a valid integer
	 */
	public boolean isValidIntegerVoltage(String channel, String value, String unit) {
		
		boolean retVal;		
		int valueDouble;
		try {
			// Integer.parseInt rejects decimals and surrounding spaces, so "5000.0" or " 5000"
			// fails here.
			valueDouble = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// Parse and lookup failures record a null limit with the final flag true; the range
			// outcomes below pass false instead.
			validtyResult.set(value,unit,false,null, true);
			return false;
		}		
		String minVoltageUnitStr = null;
		String maxVoltageUnitStr = null;
		Supply supply = xmlDevDef.supply;
		List<Channel> channels =  supply.getSupplyChannels();
		// Both limits are gathered in one pass; as in the raw lookups, a later duplicate Param
		// overrides an earlier one.
		for(Channel chan : channels) {
			if (chan.getName().equals(channel)) {
				List<Param> paramList = chan.getParam();
				for(Param param : paramList) {
					if (param.getName().equals("MinVoltage")) {
						minVoltageUnitStr = param.getValue();
					}
					if (param.getName().equals("MaxVoltage")) {
						maxVoltageUnitStr = param.getValue();
					}
				}
			}
		}
		// Both limits are required, so a channel that has only one of them is treated as invalid.
		if ((minVoltageUnitStr == null ) || (maxVoltageUnitStr == null)) {
			validtyResult.set(value,unit,false,null, true);
			return false;
		}
		
		/* Parse the strings */
		UnitConverter unitConverter = new UnitConverter(unit);
		// The limits go through a converter built from the caller's unit; a null from either one
		// makes the value invalid.
		ObjectObjectPair<Double, Unit> minVoltage = unitConverter.convertToBaseUnits(minVoltageUnitStr);
		ObjectObjectPair<Double, Unit> maxVoltage = unitConverter.convertToBaseUnits(maxVoltageUnitStr);
		
		if (minVoltage == null || maxVoltage == null) {
			validtyResult.set(value,unit,false,null, true);
			return false;
		}
		
		// intValue truncates toward zero, so a converted maximum of 3300.7 becomes 3300: a value
		// of 3300 passes and 3301 fails.
		int minVolt = minVoltage.getP().intValue();
		int maxVolt = maxVoltage.getP().intValue();
		
		// Bounds are inclusive: with limits 3000 and 5000, "5000" is valid and records itself,
		// while "2500" fails and records "3000" as the limit.
		if (valueDouble >= minVolt  && valueDouble <= maxVolt ) {
			validtyResult.set(value, unit, true, value, false);
			retVal = true;
		} else if (valueDouble < minVolt) {
			validtyResult.set(value, unit, false, Integer.toString(minVolt), false);
			retVal = false;
		} else if (valueDouble > maxVolt) {
			validtyResult.set(value, unit, false, Integer.toString(maxVolt), false);
			retVal = false;
		} else {
			retVal = false;
		}
		
		return retVal;
		
	}
	
	/**
	 * Checks a power supply string is a valid double voltage value
	 * 
	 * @param channel
	 * 			The name of the channel as defined in the XML Device Definition
	 * 
	 * @param value
	 * 			The supply string e.g. 5000
	 * 
	 * @param unit
	 * 			The supply string units only e.g. mV
	 * 
	 * @return
	 * 			true if the string is a valid double
	 */
	public boolean isValidDoubleVoltage(String channel, String value, String unit) {
		
		boolean retVal;		
		double valueDouble;
		try {
			// Double.parseDouble trims whitespace and also accepts forms such as "NaN" and
			// "Infinity".
			valueDouble = Double.parseDouble(value);
		} catch (NumberFormatException e) {
			validtyResult.set(value,unit,false,null, true);
			return false;
		}		
		String minVoltageUnitStr = null;
		String maxVoltageUnitStr = null;
		Supply supply = xmlDevDef.supply;
		List<Channel> channels =  supply.getSupplyChannels();
		for(Channel chan : channels) {
			if (chan.getName().equals(channel)) {
				List<Param> paramList = chan.getParam();
				for(Param param : paramList) {
					if (param.getName().equals("MinVoltage")) {
						minVoltageUnitStr = param.getValue();
					}
					if (param.getName().equals("MaxVoltage")) {
						maxVoltageUnitStr = param.getValue();
					}
				}
			}
		}
		if ((minVoltageUnitStr == null ) || (maxVoltageUnitStr == null)) {
			validtyResult.set(value,unit,false,null, true);
			return false;
		}
		
		/* Parse the strings */
		UnitConverter unitConverter = new UnitConverter(unit);
		ObjectObjectPair<Double, Unit> minVoltage = unitConverter.convertToBaseUnits(minVoltageUnitStr);
		ObjectObjectPair<Double, Unit> maxVoltage = unitConverter.convertToBaseUnits(maxVoltageUnitStr);
		
		if (minVoltage == null || maxVoltage == null) {
			validtyResult.set(value,unit,false,null, true);
			return false;
		}
		
		double minVolt = minVoltage.getP().doubleValue();
		double maxVolt = maxVoltage.getP().doubleValue();
		
		// Inclusive range: with limits 3.0 and 5.0, "6.5" fails and records "5.0" as produced by
		// Double.toString.
		if (valueDouble >= minVolt  && valueDouble <= maxVolt ) {
			validtyResult.set(value, unit, true, value, false);
			retVal = true;
		} else if (valueDouble < minVolt) {
			validtyResult.set(value, unit, false, Double.toString(minVolt), false);
			retVal = false;
		} else if (valueDouble > maxVolt) {
			validtyResult.set(value, unit, false, Double.toString(maxVolt), false);
			retVal = false;
		} else {
			retVal = false;
		}
		
		return retVal;
		
	}
	
}
