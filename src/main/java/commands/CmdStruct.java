/*
 * Pairs a command string with the response lines collected for it, plus an optional byte buffer
 * and a kill flag; addReplyStr appends replies in call order.
 */
package commands;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** 
 * holds a command string and the list of response lines returned for it
 */

public class CmdStruct
{
	public String command;
	
	public List<String> response = new ArrayList<String>();
	
	public ByteBuffer bBuffer = null;
	
	private boolean kill = false;

	public CmdStruct()
	{
		command = "";
	}
	
	public CmdStruct(String cmd)
	{
		command = cmd;
	}
	
	public CmdStruct(String cmd, String rep)
	{
		command = cmd;
		response.add(rep);
	}
	
	public void addReplyStr(String s)
	{
		response.add(s);
	}
	
	public boolean isKill() {
		return kill;
	}

	public void setKill(boolean kill) {
		this.kill = kill;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("CmdStruct\n");
		sb.append("command = ");
		sb.append(command);
		sb.append("\n");
		sb.append("response =\n");
		for (int i=0; i < response.size(); i++)
		{
			String responseLine = response.get(i);
			sb.append(responseLine);
			// Separators go only between reply lines, so the text never ends with a newline after
			// the last reply.
			if (i != response.size() - 1)
				sb.append("\n");
		}
		return sb.toString();
	}
}
