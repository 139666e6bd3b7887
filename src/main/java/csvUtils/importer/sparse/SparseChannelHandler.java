/*
 * Creates a custom (sparse) channel in the globally attached stream source after a chain of
 * checks, and reports any failure through a message field. createChannel resets the message,
 * checks that a data source is attached and has channel information, and rejects names that clash
 * with device groups or existing sparse channels. It then asks the stream source to create the
 * channel and refreshes the cache statistics. getErrorMsg is meaningful only after createChannel
 * has run; before that it returns null.
 */
package csvUtils.importer.sparse;

import application.Globals;

import dataSource.DeviceChannels;
import dataSource.StreamSource;

import utils.stats.CacheStats;

public class SparseChannelHandler {

	protected String channelGroup;
	protected String channelName;
	protected String baseUnits;
	protected String usePrefix;
	protected String errorMsg;

	public SparseChannelHandler(String channelGroup, String channelName, String baseUnits, String usePrefix) {
		this.channelGroup = channelGroup;
		this.channelName = channelName;
		this.baseUnits = baseUnits;
		this.usePrefix = usePrefix;
	}

	/**
	 * Maps the flag to the "yes"/"no" strings that the other constructor takes directly.
	 */
	public SparseChannelHandler(String channelGroup, String channelName, String baseUnits, boolean usePrefix) {
		this.channelGroup = channelGroup;
		this.channelName = channelName;
		this.baseUnits = baseUnits;
		if (usePrefix) {
			this.usePrefix = "yes";
		} else {
			this.usePrefix = "no";
		}
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public boolean createChannel() {

		// Reset first so that a successful call reports "OK" rather than the message from an
		// earlier failed attempt.
		errorMsg = "OK";

		boolean ok = validateDataSource();
		if (!ok) {
			return false;
		}

		// validateChannels dereferences the stream source, so it must run after validateDataSource
		// has ruled out null.
		ok = validateChannels();
		if(!ok) {
			return false;
		}
		
		StreamSource streamSource = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource();
		DeviceChannels deviceChannels = streamSource.getDeviceChannels();
		
		
		// if this is a sparse channel group, that's OK
		boolean isSparseGroup = streamSource.getRwFileSource().isSparseGroup(channelGroup);
		// if this is the name of an existing device group, we have a problem
		boolean isDeviceGroup = deviceChannels.isDeviceGroup(channelGroup);
		
		// A group that is both a sparse group and a device group is still accepted.
		if(!isSparseGroup && isDeviceGroup) {
			errorMsg = "A custom channel group name must be distinct from device group names";
			return false;
		}
		
		boolean isAlreadySparseChannel = streamSource.getRwFileSource().isSparseChannel(channelGroup, channelName);
		if (isAlreadySparseChannel) {
			errorMsg = "Custom channel (" + channelGroup + ", " + channelName + ") already exists";
			return false;
		}

		boolean createdSparseChannel = streamSource.createSparseChannel(channelName, channelGroup, baseUnits, usePrefix);
		if (!createdSparseChannel) {
			errorMsg = "Error creating channel";
			return false;
		}

		// once a new sparse channel is added, the cache stats device channels are updated
		
		updateCacheStats();
		
		return true;
	}

	/**
	 * Runs only when the statistics are both enabled and initialised; otherwise the new channel is
	 * not pushed to them.
	 */
	private static void updateCacheStats() {

		if (CacheStats.getInstance().isEnabled() && CacheStats.getInstance().isInitialised()) {
			DeviceChannels deviceChannels = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().getDeviceChannels();
			CacheStats.getInstance().updateDeviceChannels(deviceChannels);
		}

	}

	private boolean validateDataSource() {
		
		if (Globals.STREAM_CONTROL_PROPERTIES.getStreamSource() == null) {
			errorMsg = "No attached data source";
			return false;
		}

		return true;
	}

	private boolean validateChannels() {
		
		if(Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().getDeviceChannels().isEmpty()) {
			errorMsg = "No channel information available";
			return false;
		}
		return true;
	}
}
