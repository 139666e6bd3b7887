package commands;

import com.elsano.qc.utils.UnitConverter;

import java.util.List;

/**
 * a more informative object to represent the device response.
 * <p>
 * Includes error code parsing.
 * <p>
 * the class also includes other processing of the response that can be inferred
 * e.g. is it an XML response ( some commands provide xml to the client )
 */
public class DeviceResponseObject {

	/**
	 * the command itself, e.g. AVER = Audio Version response
	 */
	public String command;

	/**
	 * the raw response as a list, as given by the device.
	 */
	public final List<String> rawDeviceResponse;

	/**
	 * the command with any value removed ( just the string of the command) 
	 */
	public String commandNoValue;

	/**
	 * an optional integer value coming after the command e.g. SPRI5 will return an 
	 * integer value of 5 in commandValueInt
	 */
	public int commandValueInt;

	/**
	 * this is true for 2 line responses where the 1st line is "OK" 
	 */
	public boolean isOK;

	/**
	 * this is true for 2 line responses where the 1st line starts with "FAIL" 
	 */
	public boolean isFAIL;

	/**
	 * this is true whenever the response is not an error ( FAIL) and is exactly 2 lines long
	 */
	public boolean isSUCCESS;

	/**
	 * this is true when the response is "Connection Timeout" from the device 
	 */
	public boolean isTIMEOUT;

	/**
	 * this is true when a 2 line response is found   
	 */
	public boolean isTwoLineResponse;

	/**
	 * this is true when a multiline response is found
	 */
	public boolean isMultilineResponse;

	/**
	 * this is true when the response contains XML
	 */
	public boolean isXML;

	/**
	 * this is true when the response contains Json
	 */
	public boolean isJson;

	/**
	 * the first line of the response. Exists for successful or timed out 2 line responses.
	 * e.g. commands that return a single value
	 */
	public String responseString;

	/**
	 * the value of the response as an integer. Exists when a 2 line response is sent from the device.
	 * e.g. commands that return a single value with no error
	 */
	public int responseValueInt;

	/**
	 * the detected XML response as a string, will exist when the device response is in XML format.
	 */
	public String responseXML;
	
	/**
	 * the Json response lines joined with newlines, excluding the last line
	 */
	public String responseJsonRaw;

	/**
	 * the unit of measurement associated with the returned value e.g. uA
	 */
	public String valueUnit;

	/**
	 * if an error code was returned with the response, the object will have the hex error code as a primitive string. 
	 */
	public String errorCode;

	/**
	 * if an error code was returned with the response, the object will have the error description string as a primitive string. 
	 */
	public String errorDescription;

	public DeviceResponseObject(CmdStruct cmdStruct) {
		// create data structures from the receive data
		command = cmdStruct.command;
		// The list is shared with the CmdStruct, not copied, so later changes to it are visible
		// here but flags are not recomputed.
		rawDeviceResponse = cmdStruct.response;

		processDeviceResponse();
	}

	public DeviceResponseObject(String command, List<String> rawResponse) {
		// create data structures from the receive data
		this.command = command;
		this.rawDeviceResponse = rawResponse;

		processDeviceResponse();
	}

	private void processDeviceResponse() {

		commandNoValue = "";
		commandValueInt = -1;

		final String[] commandAndValueStr = CmdStructUtilities.commandAndValue(command);
		commandNoValue = commandAndValueStr[0];
		try {
			// Commands without a numeric trailing value also clear commandNoValue, so it is only
			// set when a value parsed.
			commandValueInt = Integer.parseInt(commandAndValueStr[1]);
		} catch (final NumberFormatException exception) {
			commandNoValue = "";
			commandValueInt = -1;
		}

		isOK = CmdStructUtilities.isTwoLineResponseOK(rawDeviceResponse);
		isFAIL = CmdStructUtilities.isTwoLineResponseFAIL(rawDeviceResponse);
		isSUCCESS = CmdStructUtilities.isTwoLineResponseSuccess(rawDeviceResponse);
		isTIMEOUT = CmdStructUtilities.isTwoLineResponseTIMEOUT(rawDeviceResponse);
		
		final int numberOfLines = rawDeviceResponse.size();
		isTwoLineResponse = false;
		if (numberOfLines == 2) { isTwoLineResponse = true; } 
		
		isMultilineResponse = false;
		if (numberOfLines > 2) { isMultilineResponse = true; }

		isXML = false;
		if (!rawDeviceResponse.isEmpty()) {
			final String response0 = rawDeviceResponse.get(0); 		
			if (response0.contains("<?xml version") || response0.contains("<XmlResponse") || response0.contains("<Breaker")) {
				isXML = true;
				responseXML = responseListToXML();
			}
		}
		
		isJson = false;
		// The last line is skipped in the closing-brace test and in the join, as it is taken as a
		// trailer after the body.
		if (numberOfLines >= 2 && !isXML && rawDeviceResponse.getFirst().startsWith("{") && rawDeviceResponse.get(rawDeviceResponse.size() - 2).endsWith("}")) {
			isJson = true;
			final StringBuilder sb = new StringBuilder();
			for (int i=0; i<rawDeviceResponse.size()-1; i++) {
				sb.append(rawDeviceResponse.get(i));
				sb.append("\n");
			}
			responseJsonRaw = sb.toString();
		}	
		
		responseValueInt = -1;
		valueUnit = "";
		if (isSUCCESS) {
			try {
				responseString = rawDeviceResponse.get(0);
				// Runs only for two-line non-FAIL replies; a non-numeric value such as "OK" leaves
				// -1 and an empty unit, while responseString stays set.
				final String valueStr = UnitConverter.removeUnitsAndToInteger(rawDeviceResponse.get(0));
				responseValueInt = Integer.parseInt(valueStr);
				valueUnit = UnitConverter.removeNumber(rawDeviceResponse.get(0));								
			} catch (final NumberFormatException exception) {
				responseValueInt = -1;
				valueUnit = "";
			}
		}
		
		if (isFAIL) {
			// The FAIL flag implies exactly two lines, so get(0) is present.
			final String[] err_des = CmdStructUtilities.errorValueDescription(rawDeviceResponse.get(0), true);
			if (err_des != null) {
				errorCode = err_des[0];
				errorDescription = err_des[1];
			} else {
				errorCode = "Unknown error code";
				errorDescription = "Unknown error";
			}			
		}
		if (isXML) {
			// XML replies are never two-line FAILs, so an embedded FAIL is flagged here after
			// error parsing, leaving errorCode unset for them.
			if (responseXML.contains("FAIL")) {
				isFAIL = true;
			}
		}
		
		if (isTIMEOUT) {
			responseString = rawDeviceResponse.get(0);
			errorDescription = "Connection Timeout";
		}
	}

	/**
	 * joins all response lines except the last, adding an XML declaration if missing
	 * 
	 * @return the XML string, null if there is no response
	 */
	private String responseListToXML() {

		String retVal = null;

		if (rawDeviceResponse != null && !rawDeviceResponse.isEmpty()) {

			final StringBuilder sb = new StringBuilder();			
			// A declaration is only added when the first line has none, so an existing one is not
			// duplicated.
			if (!rawDeviceResponse.getFirst().contains("<?")) {
				sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");				
			}
			for (int i=0; i<rawDeviceResponse.size()-1; i++) {
				sb.append(rawDeviceResponse.get(i));
			}
			retVal = sb.toString();
		}
		return retVal;
	}

}
