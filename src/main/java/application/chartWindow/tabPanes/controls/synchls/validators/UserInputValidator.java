package application.chartWindow.tabPanes.controls.synchls.validators;

/**
 * Checks a value typed into a synthetic channel editor; getReason explains the last rejection.
 */
public interface UserInputValidator {
    boolean isValid(String userInput);

    /**
     * Describes only the latest isValid call.
     */
    String getReason();
}
