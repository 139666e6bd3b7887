/*
 * Builds the channel groups of one virtual device as a map from group name to sorted (channel,
 * "ON"/"OFF") pairs, picking the source by device identity: PPM devices poll each supply channel,
 * PPM-plus and PAM devices read the fixture, and breaker devices read their measurements. After a
 * PPM or PAM build, each channel gets a pair of enable/visible property managers under a
 * group/channel key, and a matching DeviceChannel goes into the shared RecordingConfiguration.
 * When the synthetic channel list changes, changedSimple stores the new entries and reuses or
 * creates managers under the same key scheme. It then registers the synthetic channel properties,
 * replaces the synthetic part of the recording configuration and rebuilds the record enable tree.
 * The count and name queries read these structures, so build is expected to run first.
 */
package deviceUI;

import application.Globals;
import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.controls.RecordEnableControl;
import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelCommandUtils;
import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelEntry;
import application.chartWindow.tabPanes.controls.xml.recordingTab.DeviceChannel;
import application.chartWindow.tabPanes.controls.xml.recordingTab.DeviceChannels;
import application.chartWindow.tabPanes.controls.xml.recordingTab.RecordingConfiguration;
import application.chartWindow.tabPanes.controls.xml.recordingTab.SyntheticChannel;
import application.chartWindow.tabPanes.controls.xml.recordingTab.SyntheticChannelFunction;
import application.chartWindow.tabPanes.controls.xml.recordingTab.SyntheticChannels;

import breaker.model.support.BreakerSupport;
import breaker.model.support.Measurement;

import fixtures.Fixture;
import fixtures.FixtureChannelProperty;
import fixtures.FixtureChannels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.property.BooleanProperty;

import properties.BooleanPropertyManager;

import device.deviceXML.Channel;
import device.deviceXML.Param;
import device.deviceXML.Supply;
import device.deviceXML.XMLDeviceDefinition;
import device.virtualDevice.BreakerMeasureDevice;
import device.virtualDevice.VirtualDevice;

import utils.listeners.QChangeListener;
import utils.pairs.StringPair;

/**
 * Keeps the device's group/channel state and listens for synthetic channel list changes, so both
 * kinds of channel share one set of enable/visible managers per key.
 */
public class DeviceConfiguration implements QChangeListener<List<SyntheticChannelEntry>> {

	private final VirtualDevice virtualDevice;

	/**
	 * Group name to the channel/state pairs of that group; null until a build succeeds, and null
	 * again after a build of an unsupported device.
	 */
	private Map<String, TreeSet<StringPair>> groupChannels;

	/**
	 * Current synthetic channels; changedSimple replaces the whole list on each change.
	 */
	private final List<SyntheticChannelEntry> syntheticChannelEntries;

	/*
	 * Per-channel enable and visible property managers, keyed by the group/channel map key.
	 */

	private final Map<String, ChannelPropertyManagers> channelStateManagers;

	/*
	 * Aggregates the device channel and synthetic channel recording configurations.
	 */

	private final RecordingConfiguration recordingConfiguration;

	/**
	 * groupChannels stays null here; only build fills it.
	 */
	public DeviceConfiguration(VirtualDevice virtualDevice) {

		this.virtualDevice = virtualDevice;

		this.syntheticChannelEntries = new ArrayList<>();

		// Insertion order is kept, so counting walks the keys in the order build and changedSimple
		// first created them.
		this.channelStateManagers = new LinkedHashMap<>();

		this.recordingConfiguration = new RecordingConfiguration();

	}

	/**
	 * Picks the builder from the device identity; PPM-plus and PAM are tested before plain PPM, so
	 * a device reporting both is built from its fixture.
	 */
	public boolean build(final boolean addPower) {

		// Cleared first so an unsupported device leaves null rather than the groups of an earlier
		// build.
		groupChannels = null;

		if (isPPM_Plus() || isPAM()) {
			return buildChannelGroups_PAM(addPower);
		} else if (isPPM()) {
			return buildChannelGroups_PPM(addPower);
		} else if (isBreakerMeasureDevice()) {
			return buildChannelGroupsBreaker();
		}

		return false; // Unsupported device type

	}

	/**
	 * Every supply channel from the XML definition goes into both the Voltage and Current groups,
	 * with a state read live from the device.
	 */
	private boolean buildChannelGroups_PPM(final boolean addPower) {

		final List<SupplyChannel> supplyChannels = supplyChannelsPPM();

		groupChannels = new ConcurrentHashMap<>();

		groupChannels.put("Voltage", new TreeSet<>(StringPair.comparator(StringPair.ComparatorType.CHANNEL_VOLTAGES)));
		groupChannels.put("Current", new TreeSet<>(StringPair.comparator(StringPair.ComparatorType.CHANNEL_VOLTAGES)));

		// Each group polls each channel once, so 3 supply channels cost 6 polls; when the device
		// is not responding every state is "OFF" and no poll is sent.
		for (Map.Entry<String, TreeSet<StringPair>> entry : groupChannels.entrySet()) {

			String group = entry.getKey();

			TreeSet<StringPair> groupList = entry.getValue();

			for (SupplyChannel supplyChannel : supplyChannels) {

				String channel = supplyChannel.name;

				String state = state_PPM(channel, group);

				groupList.add(new StringPair(channel, state));

			}

		}

		if (addPower) {
			// Create a fresh TreeSet for combined "Power" data
			TreeSet<StringPair> powerGroupList = new TreeSet<>(StringPair.comparator(StringPair.ComparatorType.CHANNEL_VOLTAGES));

			// The Power group lists the voltage channels
			TreeSet<StringPair> voltageChannels = groupChannels.get("Voltage");
			// The Power set holds the same pair objects as Voltage, so a state change made through
			// updateGroupChannel on a Voltage pair also shows under Power.
			powerGroupList.addAll(voltageChannels);
			groupChannels.put("Power", powerGroupList);
		}

		// Runs after Power is added, so Power channels get their own manager keys and recording
		// entries.
		addChannelPropertiesToRecordingConfiguration();

		return true;

	}

	/**
	 * Groups and states come from the fixture's channels as filtered by the ENABLED property, not
	 * from device polls.
	 */
	private boolean buildChannelGroups_PAM(final boolean addPower) {

		final Fixture fixture = virtualDevice.getFixture();
		final FixtureChannels fixtureChannels = fixture.getFixtureChannels();
		this.groupChannels = fixtureChannels.fixtureGroupChannels(FixtureChannelProperty.ENABLED);

		if (addPower) {
			// Create a fresh TreeSet for combined "Power" data
			final TreeSet<StringPair> powerGroupList = new TreeSet<>(StringPair.comparator(StringPair.ComparatorType.CHANNEL_VOLTAGES));

			// If the Voltage set exists, use it to create the
			// Power set.
			final TreeSet<StringPair> voltageChannels = this.groupChannels.get("Voltage");

			// A fixture with no Voltage group gets no Power group, even when addPower is true.
			if (voltageChannels != null) {

				powerGroupList.addAll(voltageChannels);

				// Combined data channel group created here
				this.groupChannels.put("Power", powerGroupList);

			}

		}

		addChannelPropertiesToRecordingConfiguration();

		return true;

	}

	/**
	 * Groups measurements by their type, one pair per measurement name; no property managers or
	 * recording entries are created on this path.
	 */
	private boolean buildChannelGroupsBreaker() {

		if (virtualDevice instanceof BreakerMeasureDevice breakerMeasureDevice) {

			final BreakerSupport breakerSupport = breakerMeasureDevice.getBreakerSupport();
			final List<Measurement> measurements = breakerSupport.getMeasurementsAsList();

			this.groupChannels = new HashMap<>();

			for (Measurement measurement : measurements) {

				String group = measurement.getType();
				String name = measurement.getName();

				// These sets use the pairs' natural ordering, unlike the voltage comparator used
				// by the other builders.
				TreeSet<StringPair> set = this.groupChannels.computeIfAbsent(group, s -> new TreeSet<>());

				String enabled = "ON";

				// Any type containing "self" in any letter case starts OFF, for example
				// "SelfCheck"; every other type starts ON.
				if (measurement.getType().toLowerCase().contains("self")) {
					enabled = "OFF";
				}

				set.add(new StringPair(name, enabled));

			}

			return true;

		}

		// The identity said breaker but the object is not a BreakerMeasureDevice, so groupChannels
		// stays null.
		return false;

	}

	/**
	 * For every pair in every group, ensures a manager pair exists, builds a DeviceChannel, seeds
	 * it from the fixture, registers its properties and syncs them with the central values.
	 */
	private void addChannelPropertiesToRecordingConfiguration() {

		final DeviceChannels deviceChannels = new DeviceChannels();

		for (Map.Entry<String, TreeSet<StringPair>> entry : this.groupChannels.entrySet()) {

			TreeSet<StringPair> groupSet = entry.getValue();
			String group = entry.getKey();

			for (StringPair sp : groupSet) {

				boolean enabled = Objects.equals(sp.getValue(), "ON");
				String channel = sp.getKey();

				// getEnabledDeviceChannelCount later splits these keys on commas and takes the
				// first two tokens as group and channel.
				String key = BooleanPropertyManager.generateMapKey(group, channel);

				// An existing entry is kept, so rebuilding does not drop properties already
				// registered under this key.
				this.addNewChannelPropertyManagersEntry(key);

				final DeviceChannel deviceChannel = new DeviceChannel();
				deviceChannel.setDisplayName(channel);
				deviceChannel.setDisplayGroup(group);

				final Fixture fixture = this.virtualDevice.getFixture();
				final FixtureChannels fixtureChannels = fixture.getFixtureChannels();

				// Scans all fixture channels; a match needs the exact name and the group compared
				// case-insensitively, the last match wins, and with no match the DeviceChannel
				// keeps its own defaults.
				fixtureChannels.getFixtureChannels().forEach(fixtureChannel -> {
					if (fixtureChannel.name.equals(channel) && fixtureChannel.typeToChannelGroup().equalsIgnoreCase(group)) {
						deviceChannel.getConfiguration().setEnable(fixtureChannel.enabled);
						deviceChannel.getConfiguration().setVisible(fixtureChannel.visibleByDefault);
					}
				});

				final String internalMapKey = BooleanPropertyManager.generateInternalMapKey(group, channel,
						"DeviceRecordingConfiguration");
				this.channelStateManagers.get(key).getEnabledManager().registerProperty(internalMapKey, deviceChannel.getConfiguration().enableProperty(), false);
				this.channelStateManagers.get(key).getVisibleManager().registerProperty(internalMapKey, deviceChannel.getConfiguration().visibleProperty(), false);

				// Post registration the central properties take the device channel's values
				this.channelStateManagers.get(key).getEnabledManager().getCentralProperty().set(deviceChannel.getConfiguration().enableProperty().get());
				this.channelStateManagers.get(key).getVisibleManager().getCentralProperty().set(deviceChannel.getConfiguration().visibleProperty().get());

				// Reads the central values back so the DeviceChannel ends up holding what the
				// managers hold after the set.
				deviceChannel.getConfiguration().setEnable(this.channelStateManagers.get(key).getEnabledManager().getCentralProperty().get());
				deviceChannel.getConfiguration().setVisible(this.channelStateManagers.get(key).getVisibleManager().getCentralProperty().get());

				deviceChannels.getDeviceChannels().add(deviceChannel);

			}

		}

		// Replaces the device channel list in the recording configuration with the one built in
		// this pass.
		this.recordingConfiguration.updateDeviceChannels(deviceChannels.getDeviceChannels());

	}

	/**
	 * Returns the live map, not a copy; null before a successful build.
	 */
	public Map<String, TreeSet<StringPair>> getGroupChannels() {

		return this.groupChannels;

	}

	/**
	 * Builds a fresh map from the fixture for the given property and leaves this.groupChannels
	 * untouched; Power is added only when a Voltage group exists.
	 */
	public Map<String, TreeSet<StringPair>> getGroupChannels(FixtureChannelProperty property) {

		final Fixture fixture = virtualDevice.getFixture();
		final FixtureChannels fixtureChannels = fixture.getFixtureChannels();
		final Map<String, TreeSet<StringPair>> groupChannels = fixtureChannels.fixtureGroupChannels(property);

		/*
		 * Create a fresh TreeSet for "Power" and initialize it with
		 * current Voltage channels
		 */
		TreeSet<StringPair> powerGroupList = new TreeSet<>(StringPair.comparator(StringPair.ComparatorType.CHANNEL_VOLTAGES));

		// Only include voltage channels in the data set
		TreeSet<StringPair> voltageChannels = groupChannels.get("Voltage");
		if (voltageChannels != null) {
			powerGroupList.addAll(voltageChannels);
			groupChannels.put("Power", powerGroupList);
		}

		return groupChannels;

	}

	/**
	 * Sets the state of every pair in the group whose channel name matches exactly, and returns
	 * true if any matched; needs a prior build that set groupChannels, and changes neither the
	 * property managers nor the recording configuration.
	 */
	public boolean updateGroupChannel(String group, String channel, String state) {

		boolean retVal = false;

		TreeSet<StringPair> groupSet = this.groupChannels.get(group);

		if (groupSet != null) {

			for (StringPair sp : groupSet) {

				if (sp.getKey().equals(channel)) {

					sp.setValue(state);

					retVal = true;

				}

			}

		}

		return retVal;

	}

	/**
	 * Rebuilds the synthetic group map on each call; the group matches if it equals a synthetic
	 * group directly or after conversion to its abbreviated form, and group and channel are both
	 * compared ignoring case.
	 */
	public boolean isSyntheticGroupChannel(String group, String channel) {

		final Map<String, TreeSet<StringPair>> groupChannels = this.getGroupSyntheticChannels();

		for (Map.Entry<String, TreeSet<StringPair>> entry : groupChannels.entrySet()) {

			String grp = entry.getKey();
			TreeSet<StringPair> grpList = entry.getValue();

			if (grp.equalsIgnoreCase(group) || grp.equalsIgnoreCase(SyntheticChannelCommandUtils.convertDisplayGroupToAbbreviatedGroup(group))) {

				for (StringPair pair : grpList) {

					if (pair.getKey().equalsIgnoreCase(channel)) {
						return true;
					}

				}

			}

		}

		return false;

	}

	/**
	 * Matches the abbreviated or display name of the power group, ignoring case.
	 */
	public boolean containsDeviceSyntheticPowerChannels() {

		for (SyntheticChannelEntry syntheticChannelEntry : this.syntheticChannelEntries) {

			final String groupName = syntheticChannelEntry.getGroupName();

			if (groupName.equalsIgnoreCase("w") || groupName.equalsIgnoreCase("power")) {
				return true;
			}

		}

		return false;

	}

	/**
	 * Groups synthetic entries by their raw group name in first-seen order; every pair is "ON",
	 * and each set uses natural ordering.
	 */
	public Map<String, TreeSet<StringPair>> getGroupSyntheticChannels() {

		final Map<String, TreeSet<StringPair>> map = Collections.synchronizedMap(new LinkedHashMap<String, TreeSet<StringPair>>());

		for (final SyntheticChannelEntry syntheticChannelEntry : this.syntheticChannelEntries) {

			final String group = syntheticChannelEntry.getGroupName();
			final String chName = syntheticChannelEntry.getChannelName();
			final String state = "ON"; // Synthetic channels are always listed as enabled
			final StringPair pair = new StringPair(chName, state);

			final TreeSet<StringPair> groupList = map.get(group);

			if (groupList == null) {

				final TreeSet<StringPair> newGrpList = new TreeSet<StringPair>();

				newGrpList.add(pair);

				map.put(group, newGrpList);

			} else {

				groupList.add(pair);

			}

		}

		return map;

	}

	/**
	 * Keys of groupChannels are distinct, so merge only ever inserts, and the returned map holds
	 * the same TreeSet instances as groupChannels, not copies.
	 */
	public Map<String, TreeSet<StringPair>> getAllGroupChannels() {

		final Map<String, TreeSet<StringPair>> map = Collections.synchronizedMap(new LinkedHashMap<String, TreeSet<StringPair>>());

		this.groupChannels.forEach((s, stringPairs) -> {
			synchronized (map) {
				map.merge(s, stringPairs, (existingPairs, newPairs) -> {
					existingPairs.addAll(newPairs);
					return existingPairs;
				});
			}
		});

		return map;

	}

	/**
	 * Counts true values across every property registered in each key's enable manager, so one key
	 * holding a device property and a synthetic property that are both true adds 2.
	 */
	public int getEnabledDeviceChannelCount(final boolean includeSynChannels) {

		int enabledCount = 0;

		for (Map.Entry<String, ChannelPropertyManagers> entry : this.channelStateManagers.entrySet()) {

			String key = entry.getKey();
			String[] tokens = key.split(",");
			String group = tokens[0];
			String channel = tokens[1];

			boolean consider = true;

			final boolean isSynCh = this.isSyntheticGroupChannel(group, channel);

			// With includeSynChannels false, every key that also names a synthetic channel is
			// skipped, even its device channel properties.
			if (!includeSynChannels && isSynCh) {
				consider = false;
			}

			if (consider) {

				ChannelPropertyManagers value = entry.getValue();

				BooleanPropertyManager booleanPropertyManager = value.getEnabledManager();

				Collection<BooleanProperty> allProperties = booleanPropertyManager.getAllProperties();

				for (BooleanProperty property : allProperties) {
					boolean isEnabled = property.get();
					if (isEnabled) {
						enabledCount++;
					}
				}

			}

		}

		return enabledCount;

	}

	/**
	 * Reads the string states in groupChannels, not the property managers, and formats each as
	 * "group: channel", for example "Voltage: V1"; the list is empty before a build.
	 */
	public List<String> getEnabledDeviceChannelNames() {

		final List<String> enabledList = new ArrayList<>();

		if (this.groupChannels != null) {
			this.groupChannels.forEach((group, pairs) -> {
				for (StringPair pair : pairs) {

					if ("ON".equalsIgnoreCase(pair.getValue())) {
						enabledList.add(group + ": " + pair.getKey());
					}

				}
			});
		}

		return enabledList;

	}

	public boolean isPPM() {

		return this.virtualDevice.getIdentity().isPPM();

	}

	public boolean isPAM() {

		return this.virtualDevice.getIdentity().isPAM();

	}

	/**
	 * Private because build is its only user; the identity reports this as PPM_PAM.
	 */
	private boolean isPPM_Plus() {

		return this.virtualDevice.getIdentity().isPPM_PAM();

	}

	public boolean isBreakerMeasureDevice() {

		return this.virtualDevice.getIdentity().isBreakerMeasureDevice();

	}

	/**
	 * Produces one SupplyChannel per supply channel in XML definition order; parameter names not
	 * in the switch are ignored, missing ones stay null, and a repeated name keeps its last value.
	 */
	public List<SupplyChannel> supplyChannelsPPM() {

		final List<SupplyChannel> supplyChannels = new ArrayList<>();

		final XMLDeviceDefinition xmlDevDef = this.virtualDevice.getXMLDeviceDefinition();

		final Supply supply = xmlDevDef.supply;

		final List<Channel> sChannels = supply.getSupplyChannels();

		for (final Channel channel : sChannels) {

			SupplyChannel supplyChannel = new SupplyChannel();

			supplyChannel.name = channel.getName();

			final List<Param> params = channel.getParam();

			for (final Param param : params) {

				String paramName = param.getName();
				String paramValue = param.getValue();

				switch (paramName) {

				case "Type" -> supplyChannel.type = paramValue;

				case "PhysicalChannel" -> supplyChannel.physicalChannel = paramValue;

				case "MinVoltage" -> supplyChannel.minVoltage = paramValue;

				case "MaxVoltage" -> supplyChannel.maxVoltage = paramValue;

				case "NominalVoltage" -> supplyChannel.nominalVoltage = paramValue;

				case "MaxCurrent" -> supplyChannel.maxCurrent = paramValue;

				}

			}

			supplyChannels.add(supplyChannel);

		}

		return supplyChannels;

	}

	/**
	 * Asks the device for the record enable state of one channel in one group, for example
	 * "RECord:V1:Voltage:ENAble?".
	 */
	private String state_PPM(final String channel, final String group) {

		String state = "OFF";

		if (this.virtualDevice.isDeviceResponding()) {

			ExecuteCommand execCmd = new ExecuteCommand(this.virtualDevice);
			String poll = "RECord:" + channel + ":" + group + ":ENAble?";

			String pollRes = execCmd.executePoll(poll);

			// Only an exact "ON" reply counts as enabled; any other reply, including other letter
			// cases, gives "OFF".
			if (pollRes.equals("ON")) {
				state = "ON";
			} else {
				state = "OFF";
			}

		}

		return state;

	}

	@Override
	public void changedSimple(List<SyntheticChannelEntry> change) {

		// Called whenever the list of synthetic channels changes.

		this.syntheticChannelEntries.clear();
		// Copies the entries, so later changes to the caller's list do not reach this object.
		this.syntheticChannelEntries.addAll(change);

		final SyntheticChannels syntheticChannels = new SyntheticChannels();

		for (final SyntheticChannelEntry syntheticChannelEntry : syntheticChannelEntries) {

			// A null group name becomes "?". An entry for that key is created below when missing.
			String groupName = (syntheticChannelEntry.getGroupName() != null) ? SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(syntheticChannelEntry.getGroupName()) : "?";
			String channelName = syntheticChannelEntry.getChannelName();

			final SyntheticChannel syntheticChannel = new SyntheticChannel();
			final SyntheticChannelFunction syntheticChannelFunction = new SyntheticChannelFunction();

			syntheticChannelFunction.getFunctionDetails().setFunctionName(syntheticChannelEntry.getFunctionName());
			// The function details keep the group name as given, while the manager keys below use
			// the display form.
			syntheticChannelFunction.getFunctionDetails().setDisplayGroup(syntheticChannelEntry.getGroupName());
			syntheticChannelFunction.getFunctionDetails().setDisplayName(syntheticChannelEntry.getChannelName());

			syntheticChannelFunction.getFunctionArguments().setArguments(syntheticChannelEntry.getArguments());

			// The key uses the display group, so a synthetic channel whose display group and name
			// match a device channel shares that channel's managers.
			final String key = BooleanPropertyManager.generateMapKey(SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(groupName), channelName);
			final String internalMapKey = BooleanPropertyManager.generateInternalMapKey(SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(groupName), channelName,
					"SynthRecordingConfiguration");

			// A synthetic channel whose display group and name match no device channel key built
			// by build() gets its own entry here, so channelStateManagers.get(key) always finds one.
			this.addNewChannelPropertyManagersEntry(key);
			// The new synthetic channel takes the current central values, so it starts with the
			// same enable/visible state as any device channel sharing its key.
			syntheticChannel.getConfiguration().setEnable(this.channelStateManagers.get(key).getEnabledManager().getCentralProperty().get());
			syntheticChannel.getConfiguration().setVisible(this.channelStateManagers.get(key).getVisibleManager().getCentralProperty().get());

			// Checked before the function is attached; properties are registered only when the
			// recording configuration does not already hold this synthetic channel.
			if (!this.recordingConfiguration.checkSyntheticChannelExists(syntheticChannel)) { // Avoid duplicate synthetic recording config
				this.channelStateManagers.get(key).getEnabledManager().registerProperty(internalMapKey, syntheticChannel.getConfiguration().enableProperty(), true);
				this.channelStateManagers.get(key).getVisibleManager().registerProperty(internalMapKey, syntheticChannel.getConfiguration().visibleProperty(), true);			
			}

			syntheticChannel.setSyntheticChannelFunction(syntheticChannelFunction);

			syntheticChannels.getSyntheticChannels().add(syntheticChannel);

		}

		// Replaces only the synthetic part of the recording configuration; device channels set by
		// build stay as they are.
		this.recordingConfiguration.updateSyntheticChannels(syntheticChannels.getSyntheticChannels());

		// Rebuild the record enable tree
		final RecordingTabPane recordingTabPane = Globals.chartWindowClass.getTabManager().recordingTabPane();
		final RecordEnableControl recordEnableControl = recordingTabPane.getRecordEnableControl();
		recordEnableControl.buildTree();

	}

	/**
	 * Holds the supply channel parameters exactly as the XML gives them, as unparsed strings.
	 */
	private static class SupplyChannel {

		public String name;
		public String type;
		public String physicalChannel;
		public String minVoltage;
		public String maxVoltage;
		public String nominalVoltage;
		public String maxCurrent;

		public SupplyChannel() {

		}

		/**
		 * Leaves name and physicalChannel null.
		 */
		public SupplyChannel(String type, String minVoltage, String maxVoltage, String nominalVoltage, String maxCurrent) {
			this.type = type;
			this.minVoltage = minVoltage;
			this.maxVoltage = maxVoltage;
			this.nominalVoltage = nominalVoltage;
			this.maxCurrent = maxCurrent;
		}

		@Override
		public String toString() {
			return "SupplyChannel [name=" + this.name + ", type=" + this.type + ", physicalChannel=" + this.physicalChannel + ", minVoltage=" + this.minVoltage
					+ ", maxVoltage=" + this.maxVoltage + ", nominalVoltage=" + this.nominalVoltage + ", maxCurrent=" + this.maxCurrent + "]";
		}
	}

	/**
	 * The same instance for the life of this object; each build and synthetic update changes its
	 * contents in place.
	 */
	public RecordingConfiguration getRecordingConfiguration() {
		return this.recordingConfiguration;
	}

	/**
	 * Returns the live map, so callers see entries added by later builds and synthetic updates.
	 */
	public Map<String, ChannelPropertyManagers> getChannelStateManagers() {
		return this.channelStateManagers;
	}

	/**
	 * Does nothing when the key exists, so the first manager pair created for a key is kept with
	 * all its registered properties.
	 */
	public void addNewChannelPropertyManagersEntry(final String key) {

		if (this.channelStateManagers.containsKey(key)) {
			return;
		}

		this.channelStateManagers.put(key, new ChannelPropertyManagers());

	}

	/**
	 * One enable manager and one visible manager per group/channel key, shared by the device and
	 * synthetic channels registered under that key.
	 */
	public static class ChannelPropertyManagers {

		private final BooleanPropertyManager enabledManager;
		private final BooleanPropertyManager visibleManager;

		public ChannelPropertyManagers() {

			enabledManager = new BooleanPropertyManager("Enable");
			visibleManager = new BooleanPropertyManager("Visible");

		}

		public BooleanPropertyManager getEnabledManager() {
			return this.enabledManager;
		}

		public BooleanPropertyManager getVisibleManager() {
			return this.visibleManager;
		}

	}

}
