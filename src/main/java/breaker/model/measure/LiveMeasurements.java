package breaker.model.measure;

import breaker.model.support.Measurement;

import com.elsano.qc.utils.Magnitude;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Latest value per measurement, held as an integer in the measurement's base unit.
 */
public class LiveMeasurements {
    /**
     * Marks an absent value; a real reading equal to Integer.MIN_VALUE would be treated as absent.
     */
    private static final int NO_VALUE_PLACEHOLDER = Integer.MIN_VALUE;

    private final Map<Measurement, Integer> measurementValues = new HashMap<>();

    /**
     * An optional one-character prefix (or whitespace) followed by the unit. For example, "uA"
     * splits into magnitude "u" and unit "A", and "A" gives a null magnitude.
     */
    public static final Pattern SOURCE_UNITS_PATTERN = Pattern.compile("(?<magnitude>[\\sZEPTGMkmunpfaz])?(?<unit>\\S.*)");

    /**
     * Converts the response into base units before storing it, so every stored value shares one
     * scale.
     */
    public void setMeasurementValue(Measurement measurement, String baseUnit, Double responseValue, String responseUnit) {
        int translatedValue = translateValue(baseUnit, responseValue, responseUnit);
        setMeasurementValue(measurement, translatedValue);
    }

    /**
     * Synchronized so it can only be accessed by one thread at a time.
     *
     * @param measurement to query
     * @return the measured value in base units, or {@link #NO_VALUE_PLACEHOLDER} if no value has been set
     */
    public synchronized int getMeasurementValue(Measurement measurement) {
        return measurementValues.getOrDefault(measurement, NO_VALUE_PLACEHOLDER);
    }

    /**
     * Returns false and leaves the consumer uncalled when no value is stored. The caller's unit is
     * passed through unchanged and no conversion is applied.
     */
    public synchronized boolean offerMeasurementToConsumer(Measurement measurement, String unit, BiConsumer<Double, String> valueConsumer) {
        final Integer value = measurementValues.getOrDefault(measurement, NO_VALUE_PLACEHOLDER);
        if (value == NO_VALUE_PLACEHOLDER) {
            return false;
        }
        valueConsumer.accept((double) value, unit);
        return true;
    }

    public synchronized void clearMeasurement(Measurement measurement) {
        measurementValues.remove(measurement);
    }

    public synchronized void clearAll() {
        measurementValues.clear();
    }

    private synchronized void setMeasurementValue(Measurement measurement, int value) {
        measurementValues.put(measurement, value);
    }

    /**
     * Converts measurement responses into base units, computing the magnitude difference between
     * the units being measured ("base units") and the units being returned by the response.
     *
     * @param baseUnit      the units being measured
     * @param responseValue value from a measurement response
     * @param responseUnit  the units from the measurement response, like "uA"
     * @return the integer value in base units
     */
    public static int translateValue(final String baseUnit, final Double responseValue, final String responseUnit) {
        // Same unit, or no unit given, means no scaling. The value is only rounded, and
        // Math.toIntExact throws if the result overflows an int. baseUnit must be non-null, since
        // it is dereferenced first.
        if (baseUnit.equalsIgnoreCase(responseUnit) || responseUnit == null || responseUnit.isEmpty()) {
            return Math.toIntExact(Math.round(responseValue));
        }

        // A unit that fails to match the pattern is treated as unscaled.
        Magnitude from = Magnitude.UNIT;
        Matcher matcher = SOURCE_UNITS_PATTERN.matcher(responseUnit);
        if (matcher.matches()) {
            String magnitudePart = matcher.group("magnitude");
            if (magnitudePart == null) {
                magnitudePart = "";
            }
            from = Magnitude.getMagnitudeFromPrefix(magnitudePart);
        }

        Magnitude to = Magnitude.UNIT;
        matcher = SOURCE_UNITS_PATTERN.matcher(baseUnit);
        if (matcher.matches()) {
            String magnitudePart = matcher.group("magnitude");
            if (magnitudePart == null) {
                magnitudePart = "";
            }
            to = Magnitude.getMagnitudeFromPrefix(magnitudePart);
        }

        // Worked example: response "mA" against base "uA" gives a power of -3 - (-6) = 3, so 2.5
        // mA becomes 2500. Unlike the branch above, an out-of-range result is narrowed silently
        // rather than raising an error.
        final int conversionPower = from.getPower() - to.getPower();
        return (int) Math.round(responseValue * Math.pow(10, conversionPower));
    }
}
