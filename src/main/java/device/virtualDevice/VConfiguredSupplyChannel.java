package device.virtualDevice;

import deviceUI.VoltageLevelChannel;

import device.deviceXML.Channel;
import device.deviceXML.Param;

/**
 * One supply channel of the device XML with its voltage level control. A channel of Type
 * "Physical" is an output of its own; any other channel (e.g. "Alternate") is an alternative
 * setting of the physical channel named by its PhysicalChannel param.
 */
public class VConfiguredSupplyChannel {

	private final VChannel vChannel;
	private final boolean isPhysical;
	private final String linkedPhysicalChannelName;
	private final VoltageLevelChannel voltageLevelChannel;

	public VConfiguredSupplyChannel(VirtualDevice virtualDevice, Channel channel) {
		String type = null;
		String physicalChannel = null;
		for (Param param : channel.getParam()) {
			if (param.getName().equals("Type")) {
				type = param.getValue();
			}
			if (param.getName().equals("PhysicalChannel")) {
				physicalChannel = param.getValue();
			}
		}
		// Exact, case-sensitive match, so a missing or differently cased Type makes the channel
		// non-physical.
		this.isPhysical = "Physical".equals(type);
		// Null when the PhysicalChannel param is absent. VSupply.getLinkedChannels then finds no
		// group for it and drops it.
		this.linkedPhysicalChannelName = physicalChannel;
		this.vChannel = new VChannel(channel);
		this.voltageLevelChannel = new VoltageLevelChannel(virtualDevice, vChannel);
	}

	public String getName() {
		return vChannel.name;
	}

	public boolean getIsPhysical() {
		return isPhysical;
	}

	public String getLinkedPhysicalChannelName() {
		return linkedPhysicalChannelName;
	}

	public VChannel getvChannel() {
		return vChannel;
	}

	public VoltageLevelChannel getVoltageLevelChannel() {
		return voltageLevelChannel;
	}

}
