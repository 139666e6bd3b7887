/*
 * Checks integer trigger levels for PPM table rows against the device definition. It returns the
 * value to use, "OFF" for zero, or null when the level is rejected. The row-aware overload finds
 * the supply channel from the row's channel text and the kind of measurement from its units.
 * Voltage and current levels go to XMLDevDefValidator. Power levels are clamped to a range derived
 * from the channel's supply voltage and current limits. The single-argument overload passes text
 * through; the default value is "0", shown as "OFF".
 */
package application.chartWindow.tabPanes.validators;

import com.elsano.qc.utils.UnitConverter;
import com.elsano.qc.utils.pairs.ObjectObjectPair;

import java.util.List;

import device.deviceXML.XMLDevDefValidator;
import device.deviceXML.XMLDeviceDefinition;

public class PPMTriggerLevelTextFieldValidator extends TextFieldValidator {

    private XMLDeviceDefinition xmlDevDef;
    private XMLDevDefValidator validator;

    public PPMTriggerLevelTextFieldValidator(XMLDeviceDefinition xmlDevDef) {
        this.xmlDevDef = xmlDevDef;
        // init rule checker
        validator = new XMLDevDefValidator(xmlDevDef);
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

        // Only whole numbers are accepted, so "2.5" fails parseInt and returns null.
        int value;
        try {
            value = Integer.parseInt(stringValue.trim());
        } catch (final NumberFormatException exception) {
            return null;
        }

        if (value == 0) {
            return "OFF";
        }

        // Column 0 holds the channel text and column 2 its units.
        String channelStr = rowValues.get(0);
        String units = rowValues.get(2);

        String channel = null;
        // find channel
        if (channelStr.toLowerCase().contains("3v3")) {
            channel = "3v3";
        } else if (channelStr.toLowerCase().contains("5v")) {
            channel = "5v";
        } else if (channelStr.toLowerCase().contains("12v")) {
            channel = "12v";
        } else {
            return null;
        }

        boolean isVoltage = false;
        boolean isCurrent = false;
        boolean isPower = false;

        UnitConverter.Unit unit = UnitConverter.Unit.makeUnit(units);
        UnitConverter unitConverter = new UnitConverter(units);

        if (unitConverter.isVoltage(unit)) {
            isVoltage = true;
        } else if (unitConverter.isCurrent(unit)) {
            isCurrent = true;
        } else if (unitConverter.isPower(unit)) {
            isPower = true;
        }
        else {
            return null;
        }

        // Voltage and current both go through the integer voltage check with the row's units. The
        // boolean it returns is ignored; the valid value the checker records afterwards is the
        // result.
        if (isVoltage || isCurrent) {
            validator.isValidIntegerVoltage(channel, stringValue.trim(), units);
            validated = validator.getValidtyResult().getValidValue();
        } else if (isPower) {

            ObjectObjectPair<Double, UnitConverter.Unit> minSupplyVoltage = validator.minSupplyVoltage(channel);
            if (minSupplyVoltage == null) {
                return null;
            }

            ObjectObjectPair<Double, UnitConverter.Unit> maxSupplyVoltage = validator.maxSupplyVoltage(channel);
            if (maxSupplyVoltage == null) {
                return null;
            }

            ObjectObjectPair<Double, UnitConverter.Unit> minSupplyCurrent = validator.minSupplyCurrent(channel);
            if (minSupplyCurrent == null) {
                return null;
            }

            ObjectObjectPair<Double, UnitConverter.Unit> maxSupplyCurrent = validator.maxSupplyCurrent(channel);
            if (maxSupplyCurrent == null) {
                return null;
            }

            // Limits are truncated to int before multiplying. For example, limits of 4.8 to 5.2 V
            // and 0.5 to 2.5 A give a minPower of 4*0=0 and a maxPower of 5*2=10.
            int minVoltage = (minSupplyVoltage.getP()).intValue();
            int maxVoltage = (maxSupplyVoltage.getP()).intValue();
            int minCurrent = (minSupplyCurrent.getP()).intValue();
            int maxCurrent = (maxSupplyCurrent.getP()).intValue();

            int minPower = minVoltage * minCurrent;
            int maxPower = maxVoltage * maxCurrent;

            // Out-of-range power is clamped rather than rejected: with a range of 0 to 10, an
            // input of 15 returns "10".
            if ((value >= minPower) && (value <= maxPower)) {
                validated = Integer.toString(value);
            } else if (value < minPower) {
                validated = Integer.toString(minPower);
            } else if (value > maxPower) {
                validated = Integer.toString(maxPower);
            } else {
                validated = null;
            }
        } else {
            validated = null;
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
