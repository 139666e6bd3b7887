package application.chartWindow.tabPanes.base;

import application.chartWindow.tabPanes.EnableType;

import javafx.scene.Node;

/**
 * Contract for content shown in a tab of the chart window. Implementations supply a name and a
 * node and respond to lifecycle and enable/disable events.
 */
public interface TabContent {

	/**
	 * Name of the tab content, for example the label shown by DummyTabContent.
	 */
	public String getName();

	public Node getContentNode();

	/**
	 * Set any controls within tab to their default state.
	 * Clear previous results if necessary
	 */
	public void onSetToDefaultState();

	/**
	 * Called when the tab is selected or deselected. Provides an opportunity to 
	 * update the display and/or start/stop recording.
	 * 
	 * @param selected true if tab has been selected
	 */
	public void onTabSelected(boolean selected);

	/**
	 * Disable or enable controls depending on the enableType and input boolean.
	 * 
	 * @param enableType controls type to be enabled, disabled or ignored
	 * @param disabled controls to be disabled (type ignore and enable), controls to be enabled (type disable)
	 */
	public void onControlsDisable(EnableType enableType, boolean disabled);

	/**
	 * Disable all tab content controls
	 */
	public void disableAll();

	/**
	 * Do any shutdown processing, e.g. save data
	 */
	public void shutdown();
	
}
