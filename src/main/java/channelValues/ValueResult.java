package channelValues;

/**
 * A value read from a chart series, with its units; NO_VALUE (NaN, no units) when there is none
 */
public class ValueResult {

	/**
	 * Shared instance; its NaN value fails Double.isFinite, which is how callers detect it.
	 */
	public static final ValueResult NO_VALUE = new ValueResult(Double.NaN, "");

	private final double value;
	private final String unit;

	public ValueResult(double value, String unit) {
		this.value = value;
		this.unit = unit;
	}

	public double getValue() {
		return value;
	}

	public String getUnit() {
		return unit;
	}
}
