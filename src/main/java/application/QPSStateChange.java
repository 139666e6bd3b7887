package application;

/**
 * Reasons a .qps save is triggered; each constant carries its own name as a string.
 */
public enum QPSStateChange {
	NEW_ARCHIVE ("NEW_ARCHIVE"), // new file; will need to save also at close
	CHANGING_ARCHIVE ("CHANGING_ARCHIVE"), // change in configuration, need a new file
	NEW_CONNECTION ("NEW_CONNECTION"), // new file; will need to save also at close 
	CHANGING_CONNECTION ("CHANGING_CONNECTION"), // another device connects, need a new file
	CHANGING_ARCHIVE_TO_CONNECTION ("CHANGING_ARCHIVE_TO_CONNECTION"), // device is connecting, prior work in progress, need a new file
	CHANGING_CONNECTION_TO_ARCHIVE ("CHANGING_CONNECTION_TO_ARCHIVE"), // device is saving/caching, prior work in progress, need a new file
	INITIAL ("INITIAL"); // initial save file
	
	private final String stateChange;
	
	QPSStateChange(String stateChange) {
		this.stateChange = stateChange;
	}	
	
	/**
	 * Each check compares the stored string, which always equals the constant's name, so it
	 * matches exactly one constant.
	 */
	public boolean isNewArchive() {
		return stateChange.equals("NEW_ARCHIVE");
	}
	
	public boolean isChangingArchive() {
		return stateChange.equals("CHANGING_ARCHIVE"); 
	}
	
	public boolean isNewConnection() {
		return stateChange.equals("NEW_CONNECTION");
	}
	
	public boolean isChangingConnection() {
		return stateChange.equals("CHANGING_CONNECTION");
	}
	
	public boolean isChangingFromArchiveToConnection() {
		return stateChange.equals("CHANGING_ARCHIVE_TO_CONNECTION");
	}
	
	public boolean isChangingFromConnectionToArchive() {
		return stateChange.equals("CHANGING_CONNECTION_TO_ARCHIVE");
	}
	
	public boolean isInitial() {
		return stateChange.equals("INITIAL");

	}
}
