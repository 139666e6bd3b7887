package ccs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A simple class that extracts properties from a QC device identity string.
 *
 * 
 */
public class DeviceStringDecoder
{
	private static final String VIRT_DEVICE_STR = "virt::";
	private static final String VIRTUAL_SOURCE_FIELDSTR = " virtualsource:";
	private static final String OWNER_FIELDSTR = " owner:";
	
	private final String deviceString;
	private final Map<String, KeyValueIndex> keysValues;
	
	protected String deviceSpecifier;
	protected String connection;
	protected String serial;
	protected String ip;
	protected String port;
	protected String stream;
	protected String nbName;
	protected String name;
	protected String locked;
	protected String processor;
	protected String fpga;
	
	public DeviceStringDecoder(final String deviceString)
	{
		this.deviceString = deviceString;
		this.keysValues = new HashMap<String, KeyValueIndex>();
		
		initialise();
	}
	

	/**
	 * Initialise the class
	 */
	private void initialise()
	{
		deviceSpecifier = null;
		connection = null;
		serial = null;
		ip = null;
		port = null;
		stream = null;
		nbName = null;
		name = null;
		locked = null;
		processor = null;
		fpga = null;
		
		keysValues.clear();
		// Every key starts at index -1 with no value; decode() fills in both. Keys are matched
		// against the lower-cased string, so keys must be lower case.
		keysValues.put("usb::", new KeyValueIndex("usb::", null, -1));
		keysValues.put("tcp::", new KeyValueIndex("tcp::", null, -1));
		keysValues.put("rest::", new KeyValueIndex("rest::", null, -1));
		keysValues.put("virt::", new KeyValueIndex("virt::", null, -1));
		keysValues.put("ip:", new KeyValueIndex("ip:", null, -1));
		keysValues.put("port:", new KeyValueIndex("port:", null, -1));
		keysValues.put("stream:", new KeyValueIndex("stream:", null, -1));	
		keysValues.put("locked:", new KeyValueIndex("locked:", null, -1));	
		// The leading space stops " nbname:" from matching inside another key, and stops " name:"
		// from matching inside "nbname:".
		keysValues.put(" nbname:", new KeyValueIndex(" nbname:", null, -1));	//Ensure that the space is between a locked: and name: field
		keysValues.put(" name:", new KeyValueIndex(" name:", null, -1));		//Ensure that the space is between a nbname: and name: field
		keysValues.put(" virtualsource:", new KeyValueIndex(" virtualsource:", null, -1));	//Ensure that the space is present after a name: field
		keysValues.put(" owner:", new KeyValueIndex(" owner:", null, -1));		//Ensure that the space is present after a virtualsource: field
		// The map key has a leading space but the stored key does not. The map key is what is
		// searched for and measured when the value is cut out.
		keysValues.put(" processor:", new KeyValueIndex("processor:", null, -1));
		keysValues.put(" fpga:", new KeyValueIndex("fpga:", null, -1));
	}
		
	/**
	 * Decode the device string extracting the devices connection, serial, IP address, port, name and streaming capability 
	 * 
	 * @return true if the decoding was successful, false otherwise
	 */
	public boolean decode()
	{
		//Step 1 Use indexOf to locate the key fields in the device string
		final String deviceStringLower = deviceString.toLowerCase().trim();

		for (Map.Entry<String, KeyValueIndex> entry : keysValues.entrySet())
		{
			String key = entry.getKey();
			KeyValueIndex val = entry.getValue();

			int keyIndex = deviceStringLower.indexOf(key);
			val.keyIndex = keyIndex;
		}

		//Sort the keys by their position in the device string
		LinkedHashMap<String, KeyValueIndex> sortedKeysValues = keysValues.entrySet().stream()
			.sorted(Map.Entry.comparingByValue(new KeyValueIndex()))
			.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));
	
	    //Now that the key:value pairs are in index order retrieve their actual values,
	    Set<String> sortedKeys = sortedKeysValues.keySet();
	    List<String> sortedKeyList = new ArrayList<String>(sortedKeys);

	    //As we go through the fields determine the actual string field between fields
	    //NB the values are taken from the original string so they retain their case
	    final int numKeys = sortedKeyList.size();
	    for(int i = 0; i < numKeys; i++)
	    {
		    final String key = sortedKeyList.get(i);
	    	final KeyValueIndex keyValueIndex = keysValues.get(key);

	    	//If we found this particular key in the device string then....
	    	if(keyValueIndex.keyIndex != -1)
	    	{
		    	final int keyLength = key.length();
		    	
		    	//If it's the final key we simply extract the value to the end of the string
	    		if(i == (numKeys - 1))
	    		{
	    			// Index positions found in the lower-cased, trimmed string are used on the
	    			// original string; this only lines up when the original has no leading
	    			// whitespace.
	    			String value = deviceString.substring(keyValueIndex.keyIndex + keyLength);
	    			keyValueIndex.value = value.trim();
	    		}
	    		else	//otherwise we use the next key to limit the extraction
	    		{
	    			final String nextKey = sortedKeyList.get(i + 1);
	    	    	final KeyValueIndex nextKeyValueIndex = keysValues.get(nextKey);
	    			
	    			String value = deviceString.substring(keyValueIndex.keyIndex + keyLength, nextKeyValueIndex.keyIndex);
	    			keyValueIndex.value = value.trim();
	    		}
	    	}
	    }

	    //Now handle the special case of the DeviceSpecifier consisting of TYPE:: and SERIAL
	    if((keysValues.get("usb::") != null) && (keysValues.get("usb::").value != null))
	    {
	    	connection = "USB";
	    	serial = keysValues.get("usb::").value;
	    }
	   
	    if((keysValues.get("tcp::") != null) && (keysValues.get("tcp::").value != null))
	    {
	    	connection = "TCP";
	    	serial = keysValues.get("tcp::").value;
	    }

	    if((keysValues.get("rest::") != null) && (keysValues.get("rest::").value != null))
	    {
	    	connection = "REST";
	    	serial = keysValues.get("rest::").value;
	    }

	    if((keysValues.get("virt::") != null) && (keysValues.get("virt::").value != null))
	    {
	    	// If several interface keys are present the last check wins; isValid() then rejects
	    	// such a string.
	    	connection = "VIRT";
	    	serial = keysValues.get("virt::").value;
	    }
	    
	    //Final Device specifier
	    deviceSpecifier = connection + "::" + serial;
	    
	    //For the other fields *ONLY* investigate non-null fields that exist on non-null values
		if((keysValues.get("ip:") != null) && (keysValues.get("ip:").value != null))
			ip = keysValues.get("ip:").value;
	    
		if((keysValues.get("port:") != null) && (keysValues.get("port:").value != null))
			port = keysValues.get("port:").value;
	    
		if((keysValues.get("stream:") != null) && (keysValues.get("stream:").value != null))
			stream = keysValues.get("stream:").value;

		if((keysValues.get(" nbname:") != null) && (keysValues.get(" nbname:").value != null))
			nbName = keysValues.get(" nbname:").value;
		
		if((keysValues.get(" name:") != null) && (keysValues.get(" name:").value != null))
		{
			name = keysValues.get(" name:").value;
			if(name == null)
				name = "";
		}
		
		if((keysValues.get("locked:") != null) && (keysValues.get("locked:").value != null))
		{
			locked = keysValues.get("locked:").value;
		}
		
		if((keysValues.get(" virtualsource:") != null) && (keysValues.get(" virtualsource:").value != null))
		{
		}
		
		if((keysValues.get(" owner:") != null) && (keysValues.get(" owner:").value != null))
		{
		}
		
		if((keysValues.get(" processor:") != null) && (keysValues.get(" processor:").value != null))
		{
			processor = keysValues.get(" processor:").value;
		}
		
		if((keysValues.get(" fpga:") != null) && (keysValues.get(" fpga:").value != null))
		{
			fpga = keysValues.get(" fpga:").value;
		}
		
		return isValid();
	}
	
	/**
	 * Check that the oject contains the required field values
	 * 
	 * @return true - the structure contains the nedded field valies, false otherwise
	 */
	private boolean isValid()
	{
	    // Handle the special case of the DeviceSpecifier consisting of TYPE:: and SERIAL. Check that they form a valid identifier
		int numInterfaces = 0;
	    if((keysValues.get("usb::") != null) && (keysValues.get("usb::").value != null))
	    	numInterfaces++;

	    if((keysValues.get("tcp::") != null) && (keysValues.get("tcp::").value != null))
	    	numInterfaces++;

	    if((keysValues.get("rest::") != null) && (keysValues.get("rest::").value != null))
	    	numInterfaces++;
	   
	    if((keysValues.get("virt::") != null) && (keysValues.get("virt::").value != null))
	    	numInterfaces++;
	    
	    //Check that we found one and only one interface structure
		if(numInterfaces != 1)
	    	return false;
	    	
		Iterator<Map.Entry<String, KeyValueIndex>> iterator = keysValues.entrySet().iterator();
	    while(iterator.hasNext())
	    {
	    	Map.Entry<String, KeyValueIndex> entry = iterator.next();
	    	final KeyValueIndex val = entry.getValue();	
	    	
	    	if((val.value != null) && (val.keyIndex == -1))
	    		return false;
	    }

	    return true;
	}
	
	/**
	 * Check to see if the device supports streaming
	 * 
	 * @return true - the device support steaming, false otherwise
	 */
	public boolean supportsStreaming()
	{
		// A device string with no stream: field counts as not supporting streaming.
		if("yes".equalsIgnoreCase(stream))
			return true;
		else
			return false;
	}
	
	/**
	 * Check to see if the device is locked to a test session on another computer
	 * 
	 * @return true - the device is locked, false otherwise
	 */
	public boolean isLocked()
	{
		// Any value other than a case-insensitive "yes" counts as unlocked.
		if(locked == null || locked.equalsIgnoreCase("no"))
			return false;
		else if(locked.equalsIgnoreCase("yes"))
			return true;
		else
			return false;
	}
	
	/*
	 * This class is a simple container that defines comparitor for sorting the keywords in order of apparence in the device string 
	 */
	private static class KeyValueIndex implements Comparator<KeyValueIndex>
	{
		private String key;
		private String value;
		private int keyIndex;
		
		/**
		 * Constructor
		 */
		public KeyValueIndex()
		{
			this.key = null;
			this.value = null;
			this.keyIndex = -1;
		}
		
		/**
		 * Constructor
		 * 
		 * @param key - the current key being investigated in the device string
		 * @param value - the current value associated with the key in the device string
		 * @param keyIndex - the position of the key in the device string, -1 if not found
		 */
		public KeyValueIndex(String key, String value, final int keyIndex)
		{
			this.key = key;
			this.value = value;
			this.keyIndex = keyIndex;
		}

		@Override
		public int compare(KeyValueIndex object1, KeyValueIndex object2)
		{
			// The order is by position in the device string, with keys not found (-1) first.
			return Integer.compare(object1.keyIndex, object2.keyIndex);
		}
	}
}
