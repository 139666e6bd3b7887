package timeline;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts Durations to and from text in hms, nS, uS, mS or S units, with a fixed number of
 * fraction digits.
 */
public class DurationStringFormat {
    /**
     * Match the "[days]d hh:mm:ss[.fraction]" format (without space) with changeable number of decimal places
     */
    private static final Pattern HMS_REGEX_PATTERN =
            Pattern.compile("((?<days>\\d+)d)?(?<hours>(\\d+)?\\d):(?<minutes>[012345]\\d):(?<seconds>[012345]\\d(\\.[0123456789]+)?)");

    private final int xAxisTimePrecision;
    private final String decimalPlacesPattern;

    /**
     * Used to format pretty output
     */
    private final NumberFormat prettyPrintIntegerFormat = NumberFormat.getIntegerInstance();
    private final NumberFormat prettyPrintFractionFormat = NumberFormat.getInstance();

    /**
     * Used for input string
     * Approximately equals to prettyPrint* but doesn't allow thousand separators
     */
    private final DecimalFormat fractionFormat;
    private final DecimalFormat integerFormat;

    public DurationStringFormat(final int xAxisTimePrecision) {
        this.xAxisTimePrecision = xAxisTimePrecision;

        // One "0" per fraction digit; precision 3 gives "000".
        decimalPlacesPattern = String.join("", Collections.nCopies(xAxisTimePrecision, "0"));

        // Integer part without grouping so the text can be typed back in and parsed by
        // Double.parseDouble.
        String fractionFormatPattern = "###########0";
        if (xAxisTimePrecision > 0) {
            fractionFormatPattern = fractionFormatPattern + "." + decimalPlacesPattern;
        }

        fractionFormat = new DecimalFormat(fractionFormatPattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
        prettyPrintFractionFormat.setMaximumFractionDigits(xAxisTimePrecision);
        prettyPrintFractionFormat.setMinimumFractionDigits(xAxisTimePrecision);

        integerFormat = new DecimalFormat("###########0");
    }

    public Duration parseDurationFromInputString(final String inputString, final String selectedFormat) {
        switch (selectedFormat) {
            case "hms":
                return hmsStringToDuration(inputString);
            case "nS":
                // Rounds to whole nanoseconds; non-numeric input throws NumberFormatException, so
                // validateUserInput should be called first.
                return Duration.ofNanos(Math.round(Double.parseDouble(inputString)));
            case "uS":
                return Duration.ofNanos(Math.round(Double.parseDouble(inputString) * 1_000));
            case "mS":
                return Duration.ofNanos(Math.round(Double.parseDouble(inputString) * 1_000 * 1_000));
            case "S":
                return Duration.ofNanos(Math.round(Double.parseDouble(inputString) * 1_000 * 1_000 * 1_000));
            default:
                // Unknown units give null rather than throwing.
                return null;
        }
    }

    public String inputStringFromDuration(final Duration duration, final String selectedFormat) {
        // Without the space after the days, so the text validates and parses back.
        return formatString(duration, selectedFormat, fractionFormat, integerFormat).replace("d ", "d");
    }

    public String prettyStringFromDuration(final Duration duration, final String selectedFormat) {
        return formatString(duration, selectedFormat, prettyPrintFractionFormat, prettyPrintIntegerFormat);
    }

    private String formatString(Duration duration,
                                final String selectedFormat,
                                final NumberFormat fractionFormat,
                                final NumberFormat integerFormat) {

        // Overflows with ArithmeticException for durations beyond about 292 years.
        final long timeNanos = duration.toNanos();
        String timeOutput = "";

        switch (selectedFormat) {
            case "hms":
                // With precision 0 the pattern is empty, but the fraction is not printed then.
                final DecimalFormat tailFormat = new DecimalFormat(decimalPlacesPattern);
                // Round to the printed precision first, so a fraction that rounds up (1.9996 s at
                // 3 digits) carries into the seconds instead of printing as ".1000".
                if (xAxisTimePrecision > 0 && xAxisTimePrecision <= 9) {
                    final long step = (long) Math.pow(10, 9 - xAxisTimePrecision);
                    duration = Duration.ofNanos(Math.round((double) timeNanos / step) * step);
                }

                // Separate to days, hours, minutes, sec, fractions of sec
                // Days (if not 0)
                long dayPart = duration.toDays();
                // Days are printed only when nonzero, with a space after the d; the input string
                // drops that space, as HMS_REGEX_PATTERN allows none.
                if (dayPart > 0) {
                    if (dayPart < 10) {
                        timeOutput += "0";
                    }

                    timeOutput += dayPart + "d ";
                }
                // Get rid of the full days
                duration = duration.minusDays(dayPart);

                // Hours
                long hoursPart = duration.toHours();
                if (hoursPart == 0) {
                    timeOutput += "00:";
                } else {
                    if (hoursPart < 10) {
                        timeOutput += "0";
                    }
                    timeOutput += hoursPart + ":";
                }
                // Get rid of full hours
                duration = duration.minusHours(hoursPart);

                // Minutes
                long minutesPart = duration.toMinutes();
                if (minutesPart == 0) {
                    timeOutput += "00:";
                } else {
                    if (minutesPart < 10) {
                        timeOutput += "0";
                    }
                    timeOutput += minutesPart + ":";
                }
                // Get rid of full minutes
                duration = duration.minusMinutes(minutesPart);

                // Seconds
                long secondsPart = duration.getSeconds();
                if (secondsPart == 0) {
                    timeOutput += "00";
                } else {
                    if (secondsPart < 10) {
                        timeOutput += "0";
                    }
                    timeOutput += secondsPart;
                }

                if (xAxisTimePrecision > 0) {
                    int fractionPart = duration.getNano();

                    // Scales nanoseconds down to the wanted digit count; precision 3 with
                    // 123000000 ns gives 123000000 / 10^6 = 123.
                    int powerAdjust = 9 - xAxisTimePrecision;
                    // Precisions above 9 print no fraction.
                    if (powerAdjust >= 0) {
                        long outputFraction = Math.round(fractionPart / Math.pow(10, powerAdjust));
                        timeOutput += "." + tailFormat.format(outputFraction);
                    }
                }
                break;
            case "nS":
                timeOutput = integerFormat.format(timeNanos);
                break;
            case "uS":
                timeOutput = fractionFormat.format(timeNanos / 1e3);
                break;
            case "mS":
                timeOutput = fractionFormat.format(timeNanos / 1e6);
                break;
            case "S":
                timeOutput = fractionFormat.format(timeNanos / 1e9);
                break;
        }

        return timeOutput;
    }

    public static boolean validateUserInput(final String time, final String selectedFormat) {
        // Any space fails validation, including the "d " separator of the pretty string.
        if (time != null && !time.isEmpty() && !time.contains(" ")) {
            if (selectedFormat.equals("hms")) {
                return HMS_REGEX_PATTERN.matcher(time).matches();
            } else {
                try {
                    Double.parseDouble(time);
                    return true;
                } catch (NumberFormatException nfe) {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * @param time time in hms format that should be converted
     * @return the parsed Duration, or null if the format is invalid
     */
    private static Duration hmsStringToDuration(final String time) {
        Matcher m = HMS_REGEX_PATTERN.matcher(time);
        if (!m.matches()) {
            // invalid format
            return null;
        }

        // Create Duration
        Duration result = Duration.ZERO;

        // Get Days:
        String daysPart = m.group("days");
        if (daysPart != null && !daysPart.isEmpty()) {
            result = result.plusDays(Long.parseLong(daysPart));
        }

        // Get Hours:
        String hoursPart = m.group("hours");
        if (hoursPart != null && !hoursPart.isEmpty()) {
            result = result.plusHours(Long.parseLong(hoursPart));
        }

        // Get Minutes:
        String minutesPart = m.group("minutes");
        if (minutesPart != null && !minutesPart.isEmpty()) {
            result = result.plusMinutes(Long.parseLong(minutesPart));
        }

        // Get Seconds
        String secondsPart = m.group("seconds");
        if (secondsPart != null && !secondsPart.isEmpty()) {
            // Take double as seconds because fraction of a second is possible,
            // ms and ns will be a whole number
            double rawSeconds = Double.parseDouble(secondsPart);

            // Extract whole number
            double floored = Math.floor(rawSeconds);

            // Splits whole seconds from the fraction so the fraction can be added as nanoseconds;
            // "05.25" gives 5 s plus 250000000 ns.
            long seconds = (long) floored;
            result = result.plusSeconds(seconds);

            // ms and ns are stored as fraction of seconds
            double fraction = rawSeconds - floored;
            if (fraction > 0.0) {
                // Double arithmetic can be off by a few nanoseconds for long fractions.
                long nanos = Math.round(fraction * 1e9);
                result = result.plusNanos(nanos);
            }
        }

        return result;
    }

}
