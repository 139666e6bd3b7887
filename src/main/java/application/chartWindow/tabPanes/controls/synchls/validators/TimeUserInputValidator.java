/*
 * Checks that user input is a time: a number followed by a unit that UnitConverter recognises as a
 * time unit. Input is rejected if it is null or empty, if a space remains after trimming, if its
 * numeric part fails Double.parseDouble, or if its unit is not a time unit. reason keeps the last
 * failure for getReason.
 */
package application.chartWindow.tabPanes.controls.synchls.validators;

import com.elsano.qc.utils.UnitConverter;

public class TimeUserInputValidator implements UserInputValidator {

    private String reason = "";

    @Override
    public boolean isValid(final String userInput) {
        reason = "";
        if (userInput == null) {
            reason = "Value may not be empty";
            return false;
        }
        if (userInput.isEmpty()) {
            reason = "Value may not be empty";
            return false;
        }

        String userInputTrimmed = userInput.trim();
        if (userInputTrimmed.contains(" ")) {
            reason = "Value may not contain whitespace";
            return false;
        }
        // The trimmed input is split by UnitConverter into a numeric part and a unit part, and
        // each part is checked separately below.
        String time = UnitConverter.removeUnits(userInputTrimmed);
        String units = UnitConverter.removeNumber(userInputTrimmed);
        time = time.trim();
        units = units.trim();
        try {
            // Only whether parsing succeeds matters; the value is discarded, so zero or negative
            // times pass.
            Double.parseDouble(time);
        } catch (NumberFormatException exception) {
            reason = "Value must contain a number";
            return false;
        }
        UnitConverter.Unit timeUnit = UnitConverter.Unit.makeUnit(units);
        UnitConverter uc = new UnitConverter(timeUnit);

        if (!uc.isTime(timeUnit)) {
            reason = "Value must contain a valid time unit";
            return false;
        }
        return true;
    }


    @Override
    public String getReason() {
        return reason;
    }


}
