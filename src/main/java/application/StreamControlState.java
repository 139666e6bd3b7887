/*
 * Defines the four stream control states, each carrying the description, control-disable flag,
 * tooltip, toggle selection and caption that a stream toggle control shows in that state.
 * StreamControlProperties keeps the current value in an observable property and, on a plain
 * toggle, asks to stop from RECORDING or STARTING and to start from STOPPED or STOPPING.
 */
package application;

public enum StreamControlState {
	//                     State descr, disableControls, tooltip,      toggleButtonSelected, caption 
	STOPPED   (	"Stopped",           false,           "Start Streaming", false,                "Record"),
	/**
	 * STARTING and STOPPING are the only states with disableControls true, and STARTING already
	 * shows the selected toggle and "Stop" caption of RECORDING.
	 */
	STARTING  (	"Starting",          true,            "Stop Streaming",  true,                 "Stop"),
	RECORDING (	"Recording",         false,           "Stop Streaming",  true,                 "Stop"),
	STOPPING  (	"Stopping",          true,            "Start Streaming", false,                "Record");
	
	private final String description;
	private final boolean disableControls;
	private final String tooltipText;
	private final boolean toggleButtonSelected;
	private final String caption;

	/**
	 * Argument order must match the column comment above; because strings and booleans alternate,
	 * swapping description, tooltip or caption would still compile.
	 */
	private StreamControlState(
			String description, 
			boolean disableControls, 
			String tooltiptext,
			boolean toggleButtonSelected, 
			String caption) {

		this.description = description;
		this.disableControls = disableControls;
		this.tooltipText = tooltiptext;
		this.toggleButtonSelected = toggleButtonSelected;
		this.caption = caption;
	}
	
	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * @return the disableControls
	 */
	public boolean isDisableControls() {
		return disableControls;
	}
		
	/**
	 * @return the tooltipText
	 */
	public String getTooltipText() {
		return tooltipText;
	}

	/**
	 * @return the toggleButtonSelected
	 */
	public boolean isToggleButtonSelected() {
		return toggleButtonSelected;
	}

	/**
	 * @return the caption
	 */
	public String getCaption() {
		return caption;
	}

}
