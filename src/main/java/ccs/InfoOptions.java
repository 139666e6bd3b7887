package ccs;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.Button;

/**
 * This class defines a list of the connection status types used in the common connection view.
 * This information is used to display differing icons and other to indicate a devices connection state. 
 * For example "None" is used for devices that are in a valid state and can performa all normal streaming operations.
 * Other states indicate that there is some issues with the device and here a cell icon (a Button) allows the user to display more information
 * about the issue.
 */
public enum InfoOptions 
{
	/**
	 * Each constant is a shared singleton, so its button map is global state for the whole
	 * application, not per screen.
	 */
	NONE("None"), FW_UPDATE("FWUpdate"), DEVICE_LOCKED("Device locked"), SCAN_ISSUE("Scan Issues"), NOT_USABLE("Cannot stream or use as breaker");

	private String type; // The status type, as displayed to the user.
	/**
	 * At most one button per serial number per status type; adding another button with the same
	 * serial replaces the old one.
	 */
	private Map<String, Button> cellButtons; // One status button per device, keyed by serial number

	/**
	 * Constructor.
	 * @param type - the status type as displayed to the user.
	 */
	private InfoOptions(String type) 
	{
		this.type = type;
		cellButtons = new HashMap<String, Button>();
	}

	/**
	 * Return the status type as displayed to the user.
	 * @return - the status type
	 */
	public String getType() 
	{
		return type;
	}

	/**
	 * Set the status type as displayed to the user.
	 * @param type - the status type
	 */
	public void setType(String type) 
	{
		// Changing the type alters the text that every user of this constant sees.
		this.type = type;
	}

	/**
	 * Return the status button, one per device, 
	 * @param serialNum the serialNum of the device to be searched for in the list of option buttons
	 * @return the option button of that device 
	 */
	public Button getButton(String serialNum) 
	{
		return cellButtons.get(serialNum);
	}

	/** 
	 * Add a button to the hash-map and associate it with a specific device
	 * @param serialNum the serial number of the device
	 * @param button the button to be added, or replace
	 */
	public void setButton(String serialNum, Button button) 
	{
		cellButtons.put(serialNum, button);
	}

}
