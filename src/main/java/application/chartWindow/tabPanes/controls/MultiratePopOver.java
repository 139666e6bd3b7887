package application.chartWindow.tabPanes.controls;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import org.controlsfx.control.PopOver;

/**
 * Defines a base class that all multiratepopover objects must implement
 */
public abstract class MultiratePopOver {

	protected Button settingsButton;

	protected Label groupSampleTimesLabel;
	
	protected PopOver popOver;

	/**
	 * Constructor 
	 * 
	 * @param settingsButton The settings button
	 * @param groupSampleTimesLabel The group sample times label
	 */
	public MultiratePopOver (Button settingsButton, Label groupSampleTimesLabel) {
		this.settingsButton = settingsButton;
		this.groupSampleTimesLabel = groupSampleTimesLabel;
	}

	/**
	 * Return whether the popover is showing
	 * 
	 * @return true if is showing, otherwise false
	 */
	public boolean isShowing () {
		// Throws if popOver was never created; show checks for null but this method does not.
		return popOver.isShowing ();
	}
	/**
	 * Show the popover, or hide it if it is already showing
	 * 
	 * @param owner The button on which the popover is anchored
	 */
	public void show (Node owner) {
		boolean isAlreadyShowing = false;
		if (popOver != null) {
			isAlreadyShowing = popOver.isShowing ();
		}

		if (isAlreadyShowing) {
			popOver.hide ();
		} else {
			// The popover is placed in screen coordinates, centred horizontally on the owner and 6
			// px below its bottom edge.
			Bounds screenBounds = JavaFXUtilities.screenCoordinates (owner);
			double settingsButtonX = screenBounds.getMinX ();
			double settingsButtonY = screenBounds.getMinY ();
			// The owner must be a Button or the cast throws ClassCastException.
			double settingsButtonW = ((Button) owner).getWidth ();
			// Rounding up keeps the arrow on a whole pixel, for example a 75 px button gives 38.
			double settingsButtonW2 = Math.ceil (settingsButtonW / 2);
			double settingsButtonH = ((Button) owner).getHeight ();
			double popOverX = settingsButtonX + settingsButtonW2;
			double popOverY = settingsButtonY + settingsButtonH + 6.0;
			popOver.show (owner, popOverX, popOverY);
		}		
	}
	
	/**
	 * Return the list of combo boxes for this multi-rate popover
	 * 
	 * @return The list of combo boxes
	 */
	public abstract List<ComboBox<String>> comboBoxes ();
	
	/**
	 * Expose a method to switch the disable status of the settings button
	 * @param disable true to disable the settings button, false to enable it
	 */
	public void setDisable(boolean disable) {
		settingsButton.setDisable(disable);
	}

}
