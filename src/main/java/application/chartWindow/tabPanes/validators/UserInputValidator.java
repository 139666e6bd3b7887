package application.chartWindow.tabPanes.validators;

/**
 * Common base of the validators that check what a user types into a tab's controls; the checks
 * themselves are declared by the subclasses.
 */
public abstract class UserInputValidator {
}
