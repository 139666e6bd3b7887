package device.deviceXML;

/**
 * Validates values against the channels of the fixture channels XML.
 */
public class XMLFixChlsValidator extends XMLValidator {

	private XMLFixtureChannels xmlFixChls;

	public XMLFixChlsValidator(XMLFixtureChannels xmlFixChls) {
		this.xmlFixChls = xmlFixChls;
	}

	/**
	 * Checks a value against the MaxVal of the fixture channel with the given Name and Type (V, A or
	 * D). Values from 0 to MaxVal, in the channel's own unit, are valid; a value out of range gives
	 * the violated limit as valid value. An unknown channel, a channel without MaxVal, or a value that
	 * is not a number fails as a parse error.
	 */
	public boolean isValidValue(String name, String type, String value) {
		double valueDouble;
		try {
			// Surrounding spaces are trimmed, so " 2.5 " parses as 2.5. A null value throws here.
			valueDouble = Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			validtyResult.set(value, null, false, null, true);
			return false;
		}

		String maxValStr = null;
		String unit = null;
		// Without a Channels element every name counts as unknown and fails as a parse error.
		if (xmlFixChls.channels != null) {
			for (Channel channel : xmlFixChls.channels.channels) {
				String chName = null;
				String chType = null;
				String chMaxVal = null;
				String chUnit = null;
				// A param repeated within one channel keeps its last value.
				for (Param param : channel.getParam()) {
					switch (param.getName()) {
						case "Name" -> chName = param.getValue();
						case "Type" -> chType = param.getValue();
						case "MaxVal" -> chMaxVal = param.getValue();
						case "Unit" -> chUnit = param.getValue();
						default -> { }
					}
				}
				// Name is matched exactly and Type ignoring case, e.g. "v" matches "V". Spaces are
				// trimmed from the XML side only. When several channels match, the last one wins.
				if (name.equals(chName == null ? null : chName.trim()) && type.equalsIgnoreCase(chType == null ? null : chType.trim())) {
					maxValStr = chMaxVal;
					unit = chUnit;
				}
			}
		}
		if (maxValStr == null) {
			validtyResult.set(value, unit, false, null, true);
			return false;
		}

		double maxVal;
		try {
			maxVal = Double.parseDouble(maxValStr.trim());
		} catch (NumberFormatException e) {
			validtyResult.set(value, unit, false, null, true);
			return false;
		}

		if (valueDouble >= 0 && valueDouble <= maxVal) {
			validtyResult.set(value, unit, true, value.trim(), false);
			return true;
		} else if (valueDouble < 0) {
			validtyResult.set(value, unit, false, "0", false);
		} else {
			// The limit is reported as written in the XML, e.g. "10" rather than "10.0".
			validtyResult.set(value, unit, false, maxValStr.trim(), false);
		}
		return false;
	}

}
