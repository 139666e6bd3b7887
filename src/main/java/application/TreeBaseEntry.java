package application;

/**
 * A class used to store a chart window and its associated persistent data (if any), in the live devices tree 
 */
public class TreeBaseEntry {

	/**
	 * Both fields are public and may be null when not relevant.
	 */
	public ChartWindow win = null;	// a chart window, or null if not relevant
	public ChartWindowPersistentData chartWindowPersistentData;	// persistent data for chart window being created/destroyed, or null if not relevant
	
	public TreeBaseEntry() {}
	
}
