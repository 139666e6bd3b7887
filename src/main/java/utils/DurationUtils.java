package utils;

import java.text.DecimalFormat;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utils and methods to help to work with {@link Duration}s.
 */
public class DurationUtils {

  private DurationUtils() {
  }

  // accepted format:
  //   [x]{unit}
  // where unit is one of nS, uS, mS or S (case-insensitive) and is optional

  // where [x] is allowed to be:
  //   digit(s) only
  //   digit(s)(.)digits (decimal place is point)
  // optionally with a leading '-'; commas are stripped before matching

  public static final Pattern VALUE_PATTERN = Pattern.compile("(?<value>-?\\d+(\\.\\d+)?)\\s*(?<unit>nS|uS|mS|S)?", Pattern.CASE_INSENSITIVE);

  /**
   * Parses a duration from a text string. Accepted formats
   * are listed in VALUE_PATTERN and numerical values; negatives and zero not allowed.
   *
   * @param rawValue any numerical value with the allowed formats; null or empty value not allowed as zero
   * @return the parsed duration or null if invalid
   */
  public static Duration fromText(String rawValue) {
    return fromText(rawValue, false, false);
  }

  /**
   * Parses a duration from a text string, providing flags to handle negatives and zero.
   * Fractional values (e.g. 1.23S) are accepted by assuming the nearest nanosecond.
   * Values without units are taken as milliseconds.
   *
   * @param rawValue      any numerical value with the allowed formats
   * @param allowZero     true to allow zero, false otherwise
   * @param allowNegative true to allow negative, false otherwise
   * @return the parsed duration or null if invalid
   */
  public static Duration fromText(String rawValue, boolean allowZero, boolean allowNegative) {
    // A value with no unit is taken as milliseconds in this overload.
    return fromText(rawValue, allowZero, allowNegative, "ms");
  }

  /**
   * Parses a duration from a text string, with additional flags to handle negatives and zero.
   * A default units string should be provided in case no unit is supplied in the parsed value.
   *
   * @param rawValue      any numerical value with the allowed formats
   * @param allowZero     true to allow zero, false otherwise
   * @param allowNegative true to allow negative, false otherwise
   * @param defaultUnit   the default units to assume if not included in the parsed string,
   *                      or if null, then a value without units is rejected
   * @return the parsed duration or null if invalid
   */
  public static Duration fromText(String rawValue, boolean allowZero, boolean allowNegative, String defaultUnit) {
    // Null and empty input give null rather than a zero duration.
    if (rawValue == null || rawValue.isEmpty()) {
      return null;
    }

    rawValue = rawValue.trim();
    if (rawValue.isEmpty()) {
      return null;
    }

    // remove any commas
    rawValue = rawValue.replace(",", "");

    Matcher matcher = VALUE_PATTERN.matcher(rawValue);
    if (!matcher.matches()) {
      return null;  // regex failed
    }

    String value = matcher.group("value").trim();
    double number = Double.parseDouble(value);

    String rawUnit = matcher.group("unit");
    if (rawUnit == null) {
      if (defaultUnit == null) {
        return null;
      }
      rawUnit = defaultUnit;
    }
    // Lower-casing folds "mS", "MS" and so on into the switch keys. The default unit must also be
    // one of ns, us, ms or s.
    String unit = rawUnit.trim().toLowerCase();

    // Nanos stays -1 if defaultUnit is not a recognised unit, and that is then handled as a
    // negative duration.
    long nanos = -1;
    switch (unit) {
      case "ns":
        nanos = Math.round(number);
        break;
      case "us":
        nanos = Math.round(number * 1000.0);
        break;
      case "ms":
        // Example: "1.5mS" gives 1,500,000 ns. Math.round goes to the nearest ns, and very large
        // values saturate at Long.MAX_VALUE.
        nanos = Math.round(number * 1000.0 * 1000.0);
        break;
      case "s":
        nanos = Math.round(number * 1000.0 * 1000.0 * 1000.0);
        break;
    }

    Duration duration = Duration.ofNanos(nanos);

    // The zero check runs after rounding, so "0.4nS" is also treated as zero.
    if (!allowZero && duration.isZero()) {
      return null;
    }
    if (!allowNegative && duration.isNegative()) {
      return null;
    }

    return duration;
  }

  /**
   * Converts a duration to a text string, the units used depend on the duration magnitude.
   * Examples: 1S; 12.34mS; 500nS
   *
   * @param duration the input duration
   * @return the duration expressed in appropriate units
   */
  public static String toText(Duration duration) {
    if (duration.isZero()) {
      // Zero always formats in milliseconds, whatever its size.
      return "0mS";
    }

    // toNanos throws ArithmeticException when the duration does not fit in a long, roughly 292
    // years.
    long nanos = duration.toNanos();
    long absNanos = Math.abs(nanos);
    Duration absDuration = Duration.ofNanos(absNanos);

    double value;
    String suffix;

    // The unit is chosen from the magnitude but the signed value is printed, so -1500 ns gives
    // "-1.5uS".
    if (absDuration.compareTo(Duration.ofNanos(1000)) < 0) {
      value = nanos;
      suffix = "nS";
    } else if (absDuration.compareTo(Duration.ofMillis(1)) < 0) {
      value = nanos / 1000.0;
      suffix = "uS";
    } else if (absDuration.compareTo(Duration.ofSeconds(1)) < 0) {
      value = nanos / (1000.0 * 1000.0);
      suffix = "mS";
    } else {
      value = nanos / (1000.0 * 1000.0 * 1000.0);
      suffix = "S";
    }

    // The format uses the default locale, so separators vary (for example "1,234.5" or "1.234,5")
    // and digits are limited to that format's default precision.
    String formattedValue = DecimalFormat.getInstance().format(value);
    return formattedValue + suffix;
  }

  /**
   * Converts a duration to a text string, with designated units,
   * e.g. for duration of 0.001 seconds and units of "mS", the result would be "1mS".
   *
   * @param duration the input duration
   * @param units    the desired units
   * @return the input duration expressed in the desired units
   */
  public static String toText(Duration duration, String units) {
    long nanos = duration.toNanos();
    double value;

    if (units.equalsIgnoreCase("nS")) {
      value = nanos;
    } else if (units.equalsIgnoreCase("uS")){
      value = nanos / 1000.0;
    } else if (units.equalsIgnoreCase("mS")) {
      value = nanos / (1000.0 * 1000.0);
    } else {
      // Any unrecognised unit string is treated as seconds, yet the caller's string is still
      // appended as the suffix.
      value = nanos / (1000.0*1000.0*1000.0);
    }

    String formattedValue = DecimalFormat.getInstance().format(value);

    return formattedValue + units;
  }
}
