package ccs;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;

import properties.ConfigManager;

/**
 * The list of most recent IP addresses entered by the user. Used in the dialog where the user enters an IP to scan.
 * The IP addresses are persisted through the user configuration manager.
 *
 */
public class RecentIPAddresses
{
	//Fields
	@XmlElement(name = "ipAddresses")
	private List<String> recentIPAddresses;	//The list of most recent IP addresses entered by the user.
	/**
	 * This is not persisted, so the cap always returns to 3 on construction and a longer stored
	 * list is not cut back when it is loaded.
	 */
	@XmlTransient
	private transient int numRecentIPAddresses; //How many of the most recent IP addresses are kept

	/** 
	 * Constructor.
	 */
	public RecentIPAddresses()
	{
		recentIPAddresses = new ArrayList<String>();
		this.numRecentIPAddresses = 3;		
	}

	/**
	 * Persist the list of most recent IP addresses. 
	 */
	private void saveToPropertiesFile()
	{
		ConfigManager.getInstance().getUserConfigManager().setRecentIPAddresses(this);
	}

	/**
	 * Load the list of most recent IP addresses.
	 */
	public void loadFromPropertiesFile()
	{
		recentIPAddresses.clear();
		RecentIPAddresses archivedRecentIPAddresses = ConfigManager.getInstance().getUserConfigManager().getRecentIPAddresses();
		// The stored list replaces the current contents, so the cap is not applied here.
		recentIPAddresses.addAll(archivedRecentIPAddresses.recentIPAddresses);
	}

	/**
	 * Return the list of most recent IP addresses.
	 * @return the list of most recent IP addresses
	 */
	public List<String> getRecentIPAddresses() 
	{
		// This returns the live list, so callers' changes skip the cap and the saving to the
		// configuration.
		return recentIPAddresses;
	}
	
	/**
	 * Return the size of the list or most recent IP addresses.
	 * @return the size of the list or most recent IP addresses
	 */
	public int numberRecentIPAddresses()
	{
		return recentIPAddresses.size();
	}
	
	/**
	 * Is the list of most recent IP addresses isEmpty
	 * @return true - it is empty, false otherwise
	 */
	public boolean isEmpty()
	{
		return recentIPAddresses.isEmpty();
	}

	/**
	 * Add a new entry to the most recent IP list.
	 * 
	 * If the IP address is already in the list the list is left unchanged. Persist the list after any modifications.
	 * The list is capped at numRecentIPAddresses with the oldest entry dropped off the end when a new entry is added.
	 * @return always true
	 */
	public boolean add(String ipAddress)
	{
		//If the IP address is already in the list there is nothing to do.
		if(recentIPAddresses.contains(ipAddress))
			return true;

		//Always add the latest IP address to the top of the list.
		recentIPAddresses.add(0, ipAddress);
		
		//Cap the size of the list at numRecentIPAddresses.
		int numIPAddresses = recentIPAddresses.size();
		// Only one entry is ever dropped per add, which is enough because each add grows the list
		// by exactly one.
		if(numIPAddresses > numRecentIPAddresses)
			recentIPAddresses.remove(numIPAddresses-1);

		//Persist the list after any modifications.
		saveToPropertiesFile();

		// A duplicate also returns true without moving that address to the top or saving.
		return true;
	}

	/**
	 * Clear the list of most recent IP addresses.
	 * Persist the cleared list.
	 */
	public void clearHistory()
	{
		recentIPAddresses.clear();
		saveToPropertiesFile();
	}
}
