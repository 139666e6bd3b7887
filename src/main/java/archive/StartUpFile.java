/*
 * Manages a startUp.properties file in a recording directory that holds work to do the next time
 * the recording is opened, here a list of channels to delete. saveChannelsToDelete() records the
 * list; load() reads the file, runs the deletion through ChannelsDeletor, removes the key,
 * rewrites the file and deletes it once no properties remain. One in-memory Properties object is
 * shared by these steps, so containsChannelsToDelete() only sees what load() has read or
 * saveChannelsToDelete() has set.
 */
package archive;

import Channels.ChannelInfoRecord;

import archive.edit.ChannelsDeletor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * The StartUpFile class opens the startUp.properties file if it exists and processes
 * its contents.
 */
public class StartUpFile {
	private final File recDir;
	private final Properties properties;
	private final File propertiesFile;



	public StartUpFile(File recDir)
	{
		this.recDir = recDir;
		this.properties = new Properties();
		// The file name is fixed; its presence is tested afresh on each call rather than cached.
		this.propertiesFile = new File(recDir.getAbsolutePath() + File.separator + "startUp.properties");
	}



	public StartUpFile(String recDir)
	{
		this(new File(recDir));
	}




	public boolean iStartUpFilePresent()
	{
		if(!this.propertiesFile.exists()) return false;

		return true;
	}



	/**
	 * Reads the in-memory properties, not the file, so before load() it is false even when the
	 * file holds the key; it is also false when the file is absent.
	 */
	public boolean containsChannelsToDelete()
	{
		if(!iStartUpFilePresent()) return false;

		String channelsToDelete = this.properties.getProperty("channelsToDelete");

		if(channelsToDelete == null) return false;

		return true;
	}



	public boolean saveChannelsToDelete(List<ChannelInfoRecord> selectedChannels)
	{
		// The format is "group:channel" entries joined by commas, for example "G1:A,G2:B". An
		// empty list stores an empty value. That value still counts as present, and
		// deleteChannels() then skips the single empty token it splits into.
		String value = "";
		for (int i = 0; i < selectedChannels.size(); i++)
		{
			ChannelInfoRecord selectedChannel = selectedChannels.get(i);

			String group = selectedChannel.getGroup();
			String channel = selectedChannel.getChannel();

			value += (group + ":" +  channel);

			if(i != selectedChannels.size() - 1)
			{
				value += ",";
			}
		}

		// The file is rewritten from the in-memory properties only, so any other keys in it are
		// lost unless load() ran first. A failed write returns false.
		this.properties.setProperty("channelsToDelete", value);

		try {
			FileWriter fw = new FileWriter(this.propertiesFile);
			this.properties.store(fw, null);
			fw.close();
		}
		catch (IOException exception) {
			return false;
		}

		return true;
	}





	/**
	 * Returns true when there is no file, since there is nothing to do; returns false on any read,
	 * delete or rewrite failure.
	 */
	public boolean load()
	{
		boolean exists = iStartUpFilePresent();
		if(!exists) return true;

		try
		{
			FileInputStream fis = new FileInputStream(this.propertiesFile);
			this.properties.load(fis);
			fis.close();
		}
		catch (IOException exception)
		{
			return false;
		}


		// Deletion runs before the empty check, so a file holding only channelsToDelete is removed
		// once the channels are gone.
		if(containsChannelsToDelete())
		{
			boolean deleteOK = deleteChannels();

			if(!deleteOK) return false;
		}



		// If contents properties empty, delete startUp.properties
		if(this.properties.isEmpty())
		{
			try
			{
				FileInputStream f = new FileInputStream(this.propertiesFile);
				f.close();
				FileUtils.forceDelete(this.propertiesFile);
			}
			catch (IOException exception)
			{
				return false;
			}
		}


		return true;
	}





	/**
	 * The key is removed only after ChannelsDeletor succeeds, so a failed deletion leaves the file
	 * unchanged and the next load() tries again.
	 */
	private boolean deleteChannels()
	{
		String channelsToDelete = this.properties.getProperty("channelsToDelete");
		if(channelsToDelete == null) return true;


		List<ChannelInfoRecord> selectedChannels = new ArrayList<>();
		String[] tokens = channelsToDelete.split(",");
		for (String token : tokens)
		{
			if(token.isEmpty()) continue;
			// Splits on the first colon, so G1:A:B gives group G1 and channel A:B.
			int colonIndex = token.indexOf(":");

			String group = token.substring(0, colonIndex);
			String channel = token.substring(colonIndex+1);

			ChannelInfoRecord selectedChannel = new ChannelInfoRecord();
			selectedChannel.setGroup(group);
			selectedChannel.setChannel(channel);

			selectedChannels.add(selectedChannel);
		}


		// Delete the channels
		ChannelsDeletor channelsDeletor = new ChannelsDeletor(this.recDir, selectedChannels);
		boolean deleteOK = channelsDeletor.delete();
		if(!deleteOK) return false;


		// Remove the channelsToDelete key:value from the properties
		Object keyRemoved = this.properties.remove("channelsToDelete");
		if(keyRemoved == null) return false;


		// Write the updated properties to disk
		try
		{
			FileWriter fw = new FileWriter(this.propertiesFile);
			this.properties.store(fw, null);
			fw.close();
		}
		catch (IOException exception)
		{
			return false;
		}
		return true;
	}
}
