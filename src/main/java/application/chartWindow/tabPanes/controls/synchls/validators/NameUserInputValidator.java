/*
 * Checks a name string: null or empty input fails, and, unless whitespace is allowed, input
 * containing a space after trimming fails. The message for the last failure is kept in reason for
 * getReason.
 */
package application.chartWindow.tabPanes.controls.synchls.validators;

public class NameUserInputValidator implements UserInputValidator {

    protected boolean allowWhitespace = false;
    protected String reason = "";

    public NameUserInputValidator() {
        allowWhitespace = false;
        reason = "";
    }

    public NameUserInputValidator(final boolean allowWhitespace) {
        this.allowWhitespace = allowWhitespace;
        reason = "";
    }

    @Override
    public boolean isValid(final String userInput) {
        // reason is cleared first so a pass after an earlier failure reports an empty reason.
        reason = "";
        if (userInput == null) {
            reason = "Value may not be empty";
            return false;
        }
        if (userInput.isEmpty()) {
            reason = "Value may not be empty";
            return false;
        }
        if (!allowWhitespace) {
            // Trimming first means leading or trailing spaces are accepted: " ab " passes, "a b"
            // fails, and "   " passes because it trims to an empty string. Only the space
            // character is checked, so an inner tab passes.
            String userInputTrimmed = userInput.trim();
            if (userInputTrimmed.contains(" ")) {
                reason = "Value may not contain whitespace";
                return false;
            }
        }

        return true;
    }


    @Override
    public String getReason() {
        return reason;
    }

}
