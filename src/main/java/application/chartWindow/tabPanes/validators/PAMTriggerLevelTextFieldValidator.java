/*
 * Checks a trigger level typed into a PAM table row against the fixture channel rules. It returns
 * the accepted text, "OFF" for zero, or null when the level is rejected. The row-aware overload
 * reads the channel name and units from the row, maps the units to a voltage, current or digital
 * type, and asks the XMLFixChlsValidator about the value. The single-argument overload passes text
 * through unchanged. The default value is "0", shown as "OFF".
 */
package application.chartWindow.tabPanes.validators;

import com.elsano.qc.utils.UnitConverter;

import java.util.List;

import device.deviceXML.XMLFixChlsValidator;
import device.deviceXML.XMLFixtureChannels;
import device.virtualDevice.VirtualDevice;

public class PAMTriggerLevelTextFieldValidator extends TextFieldValidator {

    /**
     * Null when the fixture has no channel definitions. In that case only zero levels are
     * accepted.
     */
    private XMLFixChlsValidator validator;

    public PAMTriggerLevelTextFieldValidator(VirtualDevice virtualDevice) {
        // init rule checker
        final XMLFixtureChannels xmlFixtureChannels = virtualDevice.getFixture().getFixtureChannels().getXMLFixtureChannels();
        if (xmlFixtureChannels == null) {
            // no fixture channel definitions, so no rule checker
            validator = null;
        } else {
            validator = xmlFixtureChannels.validator();
        }
    }

    /**
     * Builds its own rule checker from the given channel definitions, while the device constructor
     * asks the channels for theirs.
     */
    public PAMTriggerLevelTextFieldValidator(XMLFixtureChannels xmlFixChls) {
        validator = new XMLFixChlsValidator(xmlFixChls);
    }

    @Override
    public String validateUserInput(final String string) {
        return string;
    }

    @Override
    public String validateUserInput(final String stringValue, final List<String> rowValues) {
        String validated = null;

        if (stringValue == null) {
            return null;
        }

        double value;
        try {
            value = Double.parseDouble(stringValue.trim());
        } catch (final NumberFormatException exception) {
            return null;
        }

        // Zero is checked before the rule checker, so "0", "0.0" and "-0" all become "OFF", even
        // without channel rules.
        if (value == 0.0) {
            return "OFF";
        }

        if (validator == null) {
            // without a rule checker nothing but zero is accepted
            return null;
        }

        // Column 0 holds the channel text and column 2 its units. The channel name is the text
        // before the first space, so "CH1 Voltage" gives "CH1".
        String channelStr = rowValues.get(0);
        String units = rowValues.get(2);

        int wsIndex = channelStr.indexOf(" ");
        String name = channelStr.substring(0, wsIndex);

        UnitConverter.Unit unit = UnitConverter.Unit.makeUnit(units);
        UnitConverter unitConverter = new UnitConverter(units);

        String type;
        if (unitConverter.isVoltage(unit)) {
            type = "V";
        } else if (unitConverter.isCurrent(unit)) {
            type = "A";
        } else if (unitConverter.isDigital(unit)) {
            type = "D";
        }
        else {
            return null;
        }

        // The returned text is taken from the checker's result rather than from the input.
        final boolean isValid = validator.isValidValue(name, type, stringValue);
        if (!isValid) {
            validated = null;
        } else {
            validated = validator.getValidtyResult().getValidValue();
        }

        return validated;
    }

    @Override
    public String defaultValue() {
        return "0";
    }

    @Override
    public String defaultValueText() {
        return "OFF";
    }
}
