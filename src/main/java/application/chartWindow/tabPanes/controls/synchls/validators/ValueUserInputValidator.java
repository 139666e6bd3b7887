/*
 * isValid clears the reason, then rejects input that is null or empty, input with an inner space
 * after trimming, and text that Double.parseDouble cannot read.
 */
package application.chartWindow.tabPanes.controls.synchls.validators;

/**
 * Accepts a plain number, such as "10" or "-1.5"; reason holds the cause of the last rejection.
 */
public class ValueUserInputValidator implements UserInputValidator {

    private String reason = "";

    @Override
    public boolean isValid(final String userInput) {
        // This reset means a passing check leaves no earlier rejection reason for getReason to
        // return.
        reason = "";
        if (userInput == null || userInput.isEmpty()) {
            reason = "Value may not be empty";
            return false;
        }
        // Trimming comes first, so " 10 " passes and parses as 10, while "1 0" keeps its inner
        // space and is refused.
        String userInputTrimmed = userInput.trim();
        if (userInputTrimmed.contains(" ")) {
            reason = "Value may not contain whitespace";
            return false;
        }
        try {
            Double.parseDouble(userInputTrimmed);
        } catch (NumberFormatException exception) {
            reason = "Value must be a number";
            return false;
        }
        return true;
    }

    @Override
    public String getReason() {
        return reason;
    }
}
