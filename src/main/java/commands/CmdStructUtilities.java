package commands;

import java.util.List;

/**
 * Utility methods
 * used to provide parsing of the command and response ArrayLists
 *
 */
public class CmdStructUtilities
{

	/**
	 * check for a two line response which has an error
	 * 
	 * @param cmd
	 * @return true if "FAIL" found 
	 */
	public static boolean isTwoLineResponseFAIL(CmdStruct cmd)
	{
		return isTwoLineResponseFAIL (cmd.response);
	}

	/**
	 * check for a two line response which is OK
	 * 
	 * @param cmd
	 * @return true if "OK" found
	 */
	public static boolean isTwoLineResponseOK(CmdStruct cmd)
	{

		return isTwoLineResponseOK (cmd.response);
	}

	/**
	 * Test if a device response is 2 lines and not a FAIL condition
	 * 
	 * @param cmd
	 * @return true if 2 lines and the first line does not start with "FAIL"
	 */
	public static boolean isTwoLineResponseSuccess(CmdStruct cmd)
	{

		return isTwoLineResponseSuccess (cmd.response);
	}

	public static boolean isTwoLineResponseOK(List<String> response)
	{
		if (response.size() == 2 && response.get(0).equalsIgnoreCase ("OK"))
			return true;
		else
			return false;
	}

	public static boolean isTwoLineResponseFAIL(List<String> response)
	{
		// "FAIL: Channel Not Found" is excluded on purpose, so it is neither FAIL nor, by the
		// startsWith check below, SUCCESS.
		if (response.size() == 2 && response.get(0).toUpperCase ().startsWith ("FAIL") && !response.get(0).equalsIgnoreCase ("FAIL: Channel Not Found"))
			return true;
		else
			return false;
	}

	public static boolean isTwoLineResponseTIMEOUT(List<String> response)
	{
		if (response.size() == 2 && response.get(0).toUpperCase ().contains ("CONNECTION TIMEOUT"))
			return true;
		else
			return false;
	}

	public static boolean isTwoLineResponseSuccess(List<String> response)
	{
		// Any two-line reply not starting with FAIL counts, including "OK", a value or a timeout
		// message.
		if (response.size() == 2 && !response.get(0).toUpperCase ().startsWith ("FAIL"))
			return true;
		else
			return false;
	}

	/**
	 * Test if a multiline (> 2 lines) device response
	 * 
	 * @param cmd
	 * @return true if > 2 lines
	 */
	public static boolean isMultiLineResponse(CmdStruct cmd)
	{
		if (cmd.response.size() > 2)
		{
			return true;
		}
		else
			return false;
	}

	/**
	 * return the error code e.g. 0x05 from a command string e.g. FAIL:
	 * Unrecognised command 0x05
	 * 
	 * @param errorMessage
	 * @return the value of the error as a string, null if not found
	 */
	public static String errorValue(String errorMessage)
	{
		// find the colon
		int colonIndex = errorMessage.indexOf (":");
		// Returns null rather than throwing when there is no colon or no 0x after it.
		if (colonIndex == -1)
		{
			return null;
		}
		// find the next 0x from the colon
		int hexIndex = errorMessage.indexOf ("0x", colonIndex);
		if (hexIndex == -1)
		{
			return null;
		}

		// return the Hex error code
		StringBuilder sb = new StringBuilder();

		// The code runs from "0x" to the first whitespace or end of string, e.g. "FAIL: Bad 0x05 -
		// text" gives "0x05".
		for (int i = hexIndex; i < errorMessage.length (); i++)
		{
			char ch = errorMessage.charAt (i);
			if (Character.isWhitespace (ch))
			{
				break;
			}
			sb.append (ch);
		}

		return sb.toString ();
	}

	/**
	 * 
	 * @param errorMessage
	 * @return a String[] array containing the error code, and the
	 *         error description
	 */
	public static String [] errorValueDescription (String errorMessage, boolean removeHyphen)
	{
		// find the colon
		int colonIndex = errorMessage.indexOf (":");
		if (colonIndex == -1)
		{
			return null;
		}
		// find the next 0x from the colon
		int hexIndex = errorMessage.indexOf ("0x", colonIndex);
		if (hexIndex == -1)
		{
			return null;
		}

		// return the Hex error code
		StringBuilder sb = new StringBuilder();
		int startOfWhitespace = -1;
		for (int i = hexIndex; i < errorMessage.length (); i++)
		{
			char ch = errorMessage.charAt (i);
			if (Character.isWhitespace (ch))
			{
				startOfWhitespace = i;
				break;
			}
			sb.append (ch);
		}

		String value = sb.toString ();

		// Description is everything after the code, trimmed; with removeHyphen, "0x05 - Bad cmd"
		// gives "Bad cmd".
		String description = startOfWhitespace == -1 ? "" : errorMessage.substring (startOfWhitespace);

		description = description.trim ();

		if (removeHyphen)
		{
			description = description.replace ("-", "");
		}

		return new String [] { value, description };
	}

	/**
	 * return the value at the end of a command
	 * 
	 * @param cmd
	 * @return just the value ignoring any text or white space
	 */
	public static String commandValue(String cmd)
	{
		StringBuilder sb = new StringBuilder();
		int length = cmd.length ();
		// Scans backwards to the last whitespace, e.g. "SPRI 5" gives "5"; a string with no
		// whitespace is returned whole.
		for (int i = length - 1; i >= 0; i--)
		{
			char ch = cmd.charAt (i);
			if (Character.isWhitespace (ch))
			{
				break;
			}
			sb.insert (0, ch);
		}
		return sb.toString ();
	}

	/**
	 * 
	 * @param cmd
	 * @return String [] containing the cmd and its value
	 */
	public static String [] commandAndValue(String cmd)
	{
		String [] retVal = new String [2];

		StringBuilder sb = new StringBuilder();
		int endOfWhitespace = -1;
		int length = cmd.length ();
		for (int i = length - 1; i >= 0; i--)
		{
			char ch = cmd.charAt (i);
			if (Character.isWhitespace (ch))
			{
				endOfWhitespace = i;
				break;
			}
			sb.insert (0, ch);
		}

		// No whitespace means the whole string is the command and the value is empty.
		if (endOfWhitespace == -1)
		{
			String cmdOnly = sb.toString ();
			String value = "";
			retVal [0] = cmdOnly;
			retVal [1] = value;
		}
		else
		{
			// now get the cmd, which is 1st up to the white space
			String value = sb.toString ();

			// Everything before the last whitespace is the command, e.g. "conf out mode 3" gives
			// "conf out mode" and "3".
			String cmdOnly = cmd.substring (0, endOfWhitespace);

			cmdOnly = cmdOnly.trim ();

			retVal [0] = cmdOnly;
			retVal [1] = value;
		}
		return retVal;
	}

}
