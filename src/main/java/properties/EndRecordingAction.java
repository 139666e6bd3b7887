package properties;

/**
 * What to do with a recording when it ends; the code is the value kept in the app properties.
 */
public enum EndRecordingAction {
	DELETE("Delete"),
	PRESERVE("Preserve"),
	PROMPT("Prompt");

	private final String code;

	EndRecordingAction(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * @return the action with this code, or null for a missing or unknown code
	 */
	public static EndRecordingAction getByCode(String code) {
		for (EndRecordingAction action : values()) {
			// Matching is case-sensitive, so "delete" does not give DELETE, and a null code
			// returns null.
			if (action.code.equals(code))
				return action;
		}
		return null;
	}
}
