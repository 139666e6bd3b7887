package properties;

/**
 * An issue recorded while the app starts, shown to the user once start-up is complete.
 */
public class StartupCheck {

	private final String eventType;
	private final String message;
	private final String timeStamp;

	/**
	 * The values are stored as given, with no parsing or checking.
	 */
	public StartupCheck(String eventType, String message, String timeStamp) {
		this.eventType = eventType;
		this.message = message;
		this.timeStamp = timeStamp;
	}

	public String getMessage() {
		return message;
	}

	public String getTimeStamp() {
		return timeStamp;
	}
}
