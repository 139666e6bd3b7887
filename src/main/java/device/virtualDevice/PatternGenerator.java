package device.virtualDevice;

/**
 * The pattern generator of a device's supply, as given by its PatternGenerator feature: number of
 * points, time resolution, maximum time and maximum cycle count.
 */
public class PatternGenerator {

	private final int points;
	/**
	 * Time values stay as the raw XML strings with their units. Only the counts are parsed to int.
	 */
	private final String timeResolution;
	private final String maxTime;
	private final int cycleMax;

	public PatternGenerator(int points, String timeResolution, String maxTime, int cycleMax) {
		this.points = points;
		this.timeResolution = timeResolution;
		this.maxTime = maxTime;
		this.cycleMax = cycleMax;
	}

}
