/*
 * Restricts what a JavaFX text control accepts by testing each edit against a regular expression.
 * The pattern is either built from the decimal and sign flags or passed in by the caller. The
 * constructors only choose which filter lambda the TextFormatter base class gets.
 */
package utils.javafx;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter;

public class AlphaNumericTextFormatter extends TextFormatter<String> {

    /**
     * Accepts unsigned digits only, with no decimal point.
     */
    public AlphaNumericTextFormatter() {
        super(applyFilter(null, false, true));
    }

    public AlphaNumericTextFormatter(boolean includeDecimalPoint) {
        super(applyFilter(null, includeDecimalPoint, true));
    }

    /**
     * With includeDecimalPoint true, '.' counts as a digit, so the pattern puts no limit on how
     * many points appear; with positiveNumbersOnly false, an optional leading '-' is allowed.
     */
    public AlphaNumericTextFormatter(boolean includeDecimalPoint, boolean positiveNumbersOnly) {
        super(applyFilter(null, includeDecimalPoint, positiveNumbersOnly));
    }

    /**
     * The caller's pattern is used unchanged for every edit, so it must also accept the empty
     * string or deletions will be blocked.
     */
    public AlphaNumericTextFormatter(String regex) {
        super(applyFilter(null, regex));
    }

    private static UnaryOperator<Change> applyFilter(UnaryOperator<Change> filter, boolean includeDecimal, boolean positiveNumbersOnly) {
        return change -> {
            String regex;
            if (positiveNumbersOnly && !includeDecimal)
                regex = "[0-9]*";
            else if (positiveNumbersOnly && includeDecimal)
                regex = "[\\.0123456789]*";
            else if (!positiveNumbersOnly && !includeDecimal)
                regex = "-?[0-9]*";
            else if (!positiveNumbersOnly && includeDecimal)
                regex = "-?[\\.0123456789]*";
            else
                regex = "-?[a-zA-Z0-9]*";

            // The pattern is tested against the text this change inserts, not the whole field
            // content. A deletion carries empty text, which every built-in pattern accepts because
            // each ends in '*'.
            if (change.getText().matches(regex)) {
                if (filter != null)
                    filter.apply(change);
                return change;
            }
            // Returning null makes the TextFormatter drop the edit, leaving the field as it was.
            return null;
        };
    }

    private static UnaryOperator<Change> applyFilter(UnaryOperator<Change> filter, String regex) {
        return change -> {
            if (change.getText().matches(regex)) {
                if (filter != null)
                    filter.apply(change);
                return change;
            }
            return null;
        };
    }
}
