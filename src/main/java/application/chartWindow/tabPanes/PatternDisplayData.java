package application.chartWindow.tabPanes;

/**
 * What the pattern display needs to know of one supply channel besides its pattern: the voltage
 * the supply starts from and the limit that sets the vertical scale, both in millivolts.
 */
public class PatternDisplayData {

	public final String channel;
	/**
	 * Both voltages can be changed after construction; the channel cannot. Values are in
	 * millivolts.
	 */
	public int baseVoltage;
	public int maxVoltage;

	public PatternDisplayData(String channel, int baseVoltage, int maxVoltage) {
		this.channel = channel;
		this.baseVoltage = baseVoltage;
		this.maxVoltage = maxVoltage;
	}
}
