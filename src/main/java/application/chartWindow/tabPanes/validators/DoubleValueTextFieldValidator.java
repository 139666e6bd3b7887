/*
 * Accepts text that parses as a double within an inclusive minimum and maximum, and returns it
 * trimmed; rejected text gives null. The range defaults to the whole finite double range and can
 * be set through the constructor or the setters. The row-aware overload and both default-value
 * methods always return null.
 */
package application.chartWindow.tabPanes.validators;

import java.util.List;

public final class DoubleValueTextFieldValidator extends TextFieldValidator {

    private double minAllowedValue = -Double.MAX_VALUE;
    private double maxAllowedValue = +Double.MAX_VALUE;

    public DoubleValueTextFieldValidator() {
        // min and max cover the full finite double range
    }

    public DoubleValueTextFieldValidator(double minAllowedValue, double maxAllowedValue) {
        this.minAllowedValue = minAllowedValue;
        this.maxAllowedValue = maxAllowedValue;
    }

    public double getMinAllowedValue() {
        return minAllowedValue;
    }

    public void setMinAllowedValue(double minAllowedValue) {
        this.minAllowedValue = minAllowedValue;
    }

    public double getMaxAllowedValue() {
        return maxAllowedValue;
    }

    public void setMaxAllowedValue(double maxAllowedValue) {
        this.maxAllowedValue = maxAllowedValue;
    }

    @Override
    public String validateUserInput(final String string) {
        if (string == null) {
            return null;
        }
        if (string.isEmpty()) {
            return null;
        }

        // Whitespace-only input passes the empty check but becomes "" here, which parseDouble
        // rejects, so the result is null.
        String stringTrimmed = string.trim();

        double value;
        try {
            value = Double.parseDouble(stringTrimmed);
        } catch (final NumberFormatException exception) {
            return null;
        }

        // Bounds are inclusive: with a range of 0 to 10, "10" returns "10" and "10.5" returns
        // null.
        if (value < this.minAllowedValue) {
            return null;
        }
        if (value > this.maxAllowedValue) {
            return null;
        }

        // Returns the trimmed text rather than a reformatted number, so " 1.50 " yields "1.50".
        return stringTrimmed;
    }

    @Override
    public String validateUserInput(final String string, final List<String> rowValues) {
        return null;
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
