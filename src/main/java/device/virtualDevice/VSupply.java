/*
 * Builds the supply side of a virtual device: one configured channel per supply channel in the
 * definition, and a pattern generator if a feature named "PatternGenerator" is present.
 * getLinkedChannels groups those channels under the physical channel each belongs to.
 * setCurrentOPMode uses that grouping to hide or show each channel's voltage level control for the
 * active output mode. The constructor reads features before channels. The last mode applied is
 * kept so that a repeated mode is ignored.
 */
package device.virtualDevice;

import deviceUI.DeviceConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import device.deviceXML.Channel;
import device.deviceXML.Feature;
import device.deviceXML.Param;
import device.deviceXML.Supply;
import device.model.PowerState;

/*
 * Manages the supply channels and supply features of a virtual device.
 */
public class VSupply {
	final VirtualDevice virtualDeviceRef;
	final DeviceConnection deviceConnectionRef;
	private final List<VConfiguredSupplyChannel> configuredChannelList;
	/**
	 * Null until the first setCurrentOPMode call; afterwards holds the last applied mode for the
	 * case-insensitive repeat check.
	 */
	private String deviceCurrentOPMode = null;
	/**
	 * Stays null unless a feature named exactly "PatternGenerator" exists; with several such
	 * features the last one processed wins.
	 */
	private PatternGenerator patternGenerator;
	
	
	public VSupply(VirtualDevice virtualDevice, Supply supply){
		this.configuredChannelList = new ArrayList<>();
		this.virtualDeviceRef = virtualDevice;
		this.deviceConnectionRef = virtualDevice.getDeviceConnection();
		initFeatures(supply.getFeatures());
		initChannels(supply.getSupplyChannels());
	}
	
	
	/**
	 * Keeps definition order, which getLinkedChannels preserves inside each group.
	 */
	private void initChannels(List<Channel> supplyChannels) {
		for (Channel chan : supplyChannels){
			configuredChannelList.add(new VConfiguredSupplyChannel(virtualDeviceRef, chan));
		}
	}

	
	/**
	 * The name match is case-sensitive, so "patterngenerator" would leave the pattern generator
	 * null.
	 */
	private void initFeatures(List<Feature> features) {
		features.stream().filter(
				feature -> feature.getName().equals("PatternGenerator"))
				.forEach(
		this::initPatternGenerator
		);
	}

	private void initPatternGenerator(Feature feature) {
		// A missing param keeps its default here: 0 for numbers, "" for strings.
		int points=0;
		String timeResolution="";
		String maxTime="";
		int cycleMax=0;

		// A repeated param name overwrites the earlier value; a non-numeric Points or CycleMax
		// value throws NumberFormatException out of the constructor.
		for (Param param : feature.getParam()) {
			if (param.getName().equals("Points")) {
				points = Integer.parseInt(param.getValue());
			}
			if (param.getName().equals("TimeResolution")) {
				timeResolution = param.getValue();
			}
			if (param.getName().equals("MaxTime")) {
				maxTime = param.getValue();
			}
			if (param.getName().equals("CycleMax")) {
				cycleMax = Integer.parseInt(param.getValue());
			}
		}
		patternGenerator=new PatternGenerator(points, timeResolution, maxTime, cycleMax);
	}

	/**
	 * Groups the configured channels by physical channel. Each physical channel
	 * starts a list keyed by its name; every non-physical channel is appended to
	 * the list of the physical channel it is linked to.
	 *
	 * @return the map of physical channel names to their linked channels
	 */
	public Map<String, List<VConfiguredSupplyChannel> > getLinkedChannels(){
		Map<String, List<VConfiguredSupplyChannel> > retVal = new HashMap<>();
		
		// Physical channels are registered first so the second pass finds them even when a linked
		// channel appears earlier in the list; a duplicate physical name replaces the earlier
		// entry.
		for (VConfiguredSupplyChannel chan : configuredChannelList){
			if (chan.getIsPhysical()){
				ArrayList<VConfiguredSupplyChannel> list = new ArrayList<>();
				list.add(chan);
				retVal.put(chan.getName(), list);
			}
		}

		for (VConfiguredSupplyChannel chan : configuredChannelList){
			if (!chan.getIsPhysical()){
				List<VConfiguredSupplyChannel> list = retVal.get(chan.getLinkedPhysicalChannelName());
				// A channel whose linked name matches no physical channel is silently left out of
				// the map.
				if (list != null)
					list.add(chan);
			}
		}
		return retVal;
	}

	/**
	 * 
	 * @return true if the device supports pattern generation.
	 */
	public boolean isPatternGenerator() {
		return patternGenerator != null;
	}

	public void setCurrentOPMode(String newOPMode){
		
		// Repeating the current mode, in any letter case, returns without touching visibility.
		if (deviceCurrentOPMode == null || !deviceCurrentOPMode.equalsIgnoreCase(newOPMode)){
			deviceCurrentOPMode = newOPMode;
		} else {
			return;
		}
		
		// Exact, case-sensitive match; with outputs disabled, only the physical channels stay
		// visible.
		if (PowerState.OUTPUT_DISABLED.getUIString().equals(newOPMode)){
			for (VConfiguredSupplyChannel chan : configuredChannelList){				
				chan.getVoltageLevelChannel().setHidden(! chan.getIsPhysical());
			}
			
		} else {
			// Example: group [CH1, CH1_HV] with mode "ch1_hv" shows CH1_HV and hides CH1; a group
			// where no name matches the mode keeps its previous visibility.
			Map<String, List<VConfiguredSupplyChannel> > linkedChannels = getLinkedChannels();
			for (String key : linkedChannels.keySet()){
				List<VConfiguredSupplyChannel> chanList = linkedChannels.get(key);
				if (chanList.size() == 1){
					chanList.get(0).getVoltageLevelChannel().setHidden(false);
					continue;
				}
				
				// several linked channels: show only the one matching the output mode
				for (int i = 0; i < chanList.size(); i++ ){
					VConfiguredSupplyChannel chan = chanList.get(i);
					
					if (chan.getName().equalsIgnoreCase(newOPMode)){
						for (VConfiguredSupplyChannel chanDash : chanList){
							chanDash.getVoltageLevelChannel().setHidden(! chanDash.equals(chan));
						}
					}
				}
			}
		}
	}


	/**
	 * Returns the live list, so changes made by callers affect later grouping and visibility.
	 */
	public List<VConfiguredSupplyChannel> getConfiguredChannelList() {
		return configuredChannelList;
	}

}
