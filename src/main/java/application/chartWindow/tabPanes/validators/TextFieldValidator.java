/*
 * Defines validators that turn text-field input, optionally using the cells of its row, into an
 * accepted value or null, and that supply a default value and its display text.
 */
package application.chartWindow.tabPanes.validators;

import java.util.List;

public abstract class TextFieldValidator extends UserInputValidator {

    public abstract String validateUserInput(final String string);

    public abstract String validateUserInput(String string, List<String> rowValues);

    public abstract String defaultValue();

    public abstract String defaultValueText(); // if used as text
}
