/*
 * Validates a signal voltage for a channel and unit fixed at construction. It uses
 * XMLDevDefValidator's integer voltage check and returns the valid value recorded by that check.
 * Both overloads behave the same and ignore row values, and there is no default value.
 */
package application.chartWindow.tabPanes.validators;

import java.util.List;

import device.deviceXML.XMLDevDefValidator;
import device.deviceXML.XMLDeviceDefinition;

public class SignalVoltageTextFieldValidator extends TextFieldValidator {

    private XMLDevDefValidator validator;
    private String channel;
    private String unit;

    public SignalVoltageTextFieldValidator(XMLDeviceDefinition xmlDevDef, String channel, String unit) {
        this.channel = channel;
        this.unit = unit;
        // init rule checker
        validator = new XMLDevDefValidator(xmlDevDef);
    }

    @Override
    public String validateUserInput(final String string) {
        // The input is trimmed before the check. The call's boolean is ignored; the outcome is
        // whatever valid value the checker recorded.
        validator.isValidIntegerVoltage(channel, string.trim(), unit);
        return validator.getValidtyResult().getValidValue();
    }

    @Override
    public String validateUserInput(final String string, final List<String> rowValues) {
        return validateUserInput(string);
    }

    @Override
    public String defaultValue() {
        return null;
    }

    @Override
    public String defaultValueText() {
        return null;
    }
}
