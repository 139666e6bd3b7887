/*
 * Tracks the channels of a DeviceChannels source, grouped and sorted by device, alphabetical or
 * user-supplied ordering, and notifies three kinds of listener. reviseOrder rebuilds orderedAll
 * from every channel outside the "status" group and restores enabled flags remembered under
 * lowercase group/name keys. reviseEnabledOrder derives orderedEnabled from orderedAll, so it must
 * run after reviseOrder whenever either changes. A listener attached to the device channel list
 * reruns both on each change. Public state methods synchronize on the manager, but listener
 * registration and notification are not guarded separately.
 */
package com.elsano.channels;

import Channels.ChannelInfoRecord;

import dataSource.DeviceChannels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.collections.ListChangeListener;

import utils.comparators.ChannelNameComparator;
import utils.comparators.ChannelNameOrdering;
import utils.comparators.GroupNameComparator;

public class ChannelManager
{
	private DeviceChannels deviceChannels;
	/**
	 * Keys are lowercase group names in sorted group order; each value holds that group's channels
	 * in sorted channel order.
	 */
	private final Map<String, List<ChannelInfoRecord>> orderedAll = new LinkedHashMap<>();
	/**
	 * Mirrors orderedAll with only enabled channels, and leaves out groups that have none.
	 */
	private final Map<String, List<ChannelInfoRecord>> orderedEnabled = new LinkedHashMap<>();

	private final List<Consumer<List<ChannelInfoRecord>>> knownChannelChangeListeners = new ArrayList<>();
	private final List<Consumer<List<ChannelInfoRecord>>> channelEnabledChangeListeners = new ArrayList<>();
	private final List<Consumer<Map<String, List<ChannelInfoRecord>>>> orderChangeListeners = new ArrayList<>();

	private ListChangeListener<? super ChannelInfoRecord> deviceChannelListener = null;

	private static final Comparator<String> ALPHA_COMPARATOR = String::compareToIgnoreCase;
	private static final Comparator<String> DEVICE_DEFAULT_GROUP_COMPARATOR = new GroupNameComparator();

	private final Comparator<String> deviceChannelNameComparator = new ChannelNameComparator();
	private Comparator<String> userGroupComparator = DEVICE_DEFAULT_GROUP_COMPARATOR;
	private final Map<String, Comparator<String>> userChannelComparatorsByGroup = new LinkedHashMap<>();

	/**
	 * Keyed by lowercase "group/name", e.g. "analog/ch1", so a channel's enabled state carries
	 * over when the device channel list is replaced or rebuilt.
	 */
	private final Map<String, Boolean> persistedEnabledChannels = new HashMap<>();

	private Ordering ordering = Ordering.DEVICE;

	public synchronized void setDeviceChannels(DeviceChannels deviceChannels)
	{
		// Detaching from the previous source stops its changes from rebuilding this manager's
		// maps.
		if (this.deviceChannels != null && deviceChannelListener != null)
		{
			this.deviceChannels.removeListener(deviceChannelListener);
			this.deviceChannelListener = null;
		}

		this.deviceChannels = deviceChannels;

		if (this.deviceChannels != null)
		{
			reviseOrder();
			reviseEnabledOrder();

			deviceChannelListener = change -> {
				// Every sub-change rebuilds both maps; additions or removals notify known-channel
				// listeners and permutations notify order listeners.
				while (change.next())
				{
					reviseOrder();
					reviseEnabledOrder();

					if (change.wasAdded() || change.wasRemoved())
					{
						notifyAllKnownChannelChangeListeners();
					}
					if (change.wasPermutated())
					{
						notifyAllOrderChangeListeners(orderedAll);
					}
				}
			};
			this.deviceChannels.addListener(deviceChannelListener);
		}

		// Also runs when null is passed, so known-channel listeners then receive null.
		notifyAllKnownChannelChangeListeners();
	}

	private void reviseOrder()
	{
		final List<ChannelInfoRecord> filteredChannels =
				deviceChannels.stream()
							  .filter(ChannelManager::isHiddenGroup)
							  .toList();

		// Update enabled status if we have a persisted version for that channel
		filteredChannels.forEach(channelInfoRecord -> {
			final String key = channelInfoRecord.getGroup().toLowerCase() + "/"
							   + channelInfoRecord.getName().toLowerCase();

			// On first sight the record's own flag is stored; afterwards the stored value
			// overrides whatever flag the record arrives with.
			Boolean enabled =
					persistedEnabledChannels.computeIfAbsent(key, s -> channelInfoRecord.isEnabled());

			channelInfoRecord.setEnabled(enabled);
		});

		orderedAll.clear();

		final Comparator<String> groupComparator = switch (ordering)
		{
			case DEVICE ->
			{
				yield DEVICE_DEFAULT_GROUP_COMPARATOR;
			}
			case ALPHA ->
			{
				yield ALPHA_COMPARATOR;
			}
			case USER ->
			{
				yield userGroupComparator;
			}
		};

		// Groups are distinct by exact spelling but keyed in lowercase, so "Analog" and "ANALOG"
		// share one key, which keeps the position of the first spelling sorted.
		filteredChannels.stream()
						.map(ChannelInfoRecord::getGroup)
						.distinct()
						.sorted(groupComparator)
						.forEach(s -> orderedAll.put(s.toLowerCase(), new ArrayList<>()));

		// Each channel is matched to its group key ignoring case, by scanning all keys.
		filteredChannels.forEach(channelInfoRecord -> {
			orderedAll.keySet()
					  .stream()
					  .filter(s -> channelInfoRecord.getGroup().equalsIgnoreCase(s))
					  .map(orderedAll::get)
					  .forEach(list -> list.add(channelInfoRecord));
		});

		orderedAll.forEach((group, list) -> {
			// A user channel comparator is found by case-insensitive group match, taking the first
			// hit; otherwise the device name comparator applies.
			Comparator<String> channelComparator =
					userChannelComparatorsByGroup.keySet()
												 .stream()
												 .filter(s -> s.equalsIgnoreCase(group))
												 .map(userChannelComparatorsByGroup::get)
												 .findFirst()
												 .orElse(deviceChannelNameComparator);

			// With device ordering and the device channel comparator in use, make that comparator use the
			// device ordering rather than the alpha ordering
			if (channelComparator instanceof ChannelNameComparator
				&& ordering == Ordering.DEVICE)
			{
				// A separate device-ordered instance is used, so the shared comparator keeps its own ordering
				// for the other orderings.
				channelComparator = new ChannelNameComparator(ChannelNameOrdering.DEVICE_ORDERING);
			}

			list.sort(Comparator.comparing(ChannelInfoRecord::getName, channelComparator));
		});
	}

	/**
	 * True for any channel whose group is not "status", ignoring case, which is why the filters
	 * here keep those channels.
	 */
	public static boolean isHiddenGroup(ChannelInfoRecord channelInfoRecord)
	{
		return !channelInfoRecord.getGroup().equalsIgnoreCase("status");
	}

	public synchronized DeviceChannels getDeviceChannels()
	{
		return deviceChannels;
	}

	private void notifyAllKnownChannelChangeListeners()
	{
		// Listeners receive the whole device channel list, not only the entries that changed.
		knownChannelChangeListeners.forEach(listConsumer -> listConsumer.accept(deviceChannels));
	}

	public synchronized void toggleChannelEnabled(ChannelInfoRecord channelInfoRecord, boolean enabled)
	{
		// Maps are rebuilt and listeners told only when the flag actually changed.
		boolean changed = doToggleChannel(channelInfoRecord, enabled);

		if (changed)
		{
			reviseEnabledOrder();
			notifyAllChannelEnabledChangeListener(List.of(channelInfoRecord));
		}
	}

	public synchronized boolean isChannelEnabled(String groupName, String channelName)
	{
		// Reads the device list directly, so status channels count, and device channels must have
		// been set.
		return deviceChannels.stream()
							 .anyMatch(channelInfoRecord -> channelInfoRecord.isEnabled()
															&& channelInfoRecord.getGroup()
																				.equalsIgnoreCase(groupName)
															&& channelInfoRecord.getName()
																				.equalsIgnoreCase(channelName));
	}

	public synchronized boolean isGroupEnabled(String groupName)
	{
		return deviceChannels.stream()
							 .anyMatch(channelInfoRecord -> channelInfoRecord.isEnabled()
															&& channelInfoRecord.getGroup()
																				.equalsIgnoreCase(groupName));
	}

	public synchronized void toggleGroupEnabled(String groupName, boolean enabled)
	{
		// Unlike toggling a single channel, listeners get every matching channel even when none
		// changed, and the status group is not filtered out here.
		final List<ChannelInfoRecord> matchingChannels =
				deviceChannels.stream()
							  .filter(channelInfoRecord -> channelInfoRecord.getGroup()
																			.equalsIgnoreCase(groupName))
							  .toList();

		matchingChannels.forEach(channelInfoRecord -> doToggleChannel(channelInfoRecord, enabled));

		reviseEnabledOrder();

		notifyAllChannelEnabledChangeListener(matchingChannels);
	}

	public synchronized void toggleAllEnabled(boolean enabled)
	{
		final List<ChannelInfoRecord> filteredChannels =
				deviceChannels.stream()
							  .filter(ChannelManager::isHiddenGroup)
							  .toList();

		filteredChannels.forEach(channelInfoRecord -> doToggleChannel(channelInfoRecord, enabled));
		reviseEnabledOrder();

		notifyAllChannelEnabledChangeListener(filteredChannels);
	}

	private boolean doToggleChannel(ChannelInfoRecord channelInfoRecord, boolean enabled)
	{
		if (enabled != channelInfoRecord.isEnabled())
		{
			final String key = channelInfoRecord.getGroup().toLowerCase() + "/"
							   + channelInfoRecord.getName().toLowerCase();
			// The persisted value is written before the record so a later reviseOrder restores
			// this choice.
			persistedEnabledChannels.put(key, enabled);
			channelInfoRecord.setEnabled(enabled);

			return true;
		}

		return false;
	}

	private void notifyAllChannelEnabledChangeListener(List<ChannelInfoRecord> changedChannels)
	{
		channelEnabledChangeListeners.forEach(listConsumer -> listConsumer.accept(changedChannels));
	}

	public synchronized Map<String, List<ChannelInfoRecord>> getOrderedGroupChannelMap()
	{
		Map<String, List<ChannelInfoRecord>> result = new LinkedHashMap<>();

		// Copies into a new map and new lists so callers cannot reorder internal state; the
		// records themselves are shared.
		orderedAll.forEach((key, value) -> result.computeIfAbsent(key, s -> new ArrayList<>())
												 .addAll(value));

		return result;
	}

	public synchronized Map<String, List<ChannelInfoRecord>> getOrderedVisibleGroupChannelMap()
	{
		Map<String, List<ChannelInfoRecord>> result = new LinkedHashMap<>();

		orderedEnabled.forEach((key, value) -> result.computeIfAbsent(key, s -> new ArrayList<>())
													 .addAll(value));

		return result;
	}

	private void reviseEnabledOrder()
	{
		orderedEnabled.clear();

		orderedAll.forEach((group, channelInfoRecords) -> {
			ArrayList<ChannelInfoRecord> enabledChannels = new ArrayList<>();

			channelInfoRecords.stream()
							  .filter(ChannelInfoRecord::isEnabled)
							  .forEach(enabledChannels::add);

			if (!enabledChannels.isEmpty())
			{
				orderedEnabled.put(group, enabledChannels);
			}
		});
	}

	public synchronized void applyUserDefinedOrdering(List<String> groupOrder,
													  Map<String, List<String>> channelOrders)
	{
		// Listed groups come first in list order and unlisted ones follow in device group order,
		// all matched ignoring case; e.g. order [b, a] with groups a, b, c sorts as b, a, c.
		ordering = Ordering.USER;

		List<String> lowerCaseGroupOrder = groupOrder.stream().map(String::toLowerCase).toList();

		userGroupComparator = (o1, o2) -> {
			final int o1Index = lowerCaseGroupOrder.indexOf(o1.toLowerCase());
			final int o2Index = lowerCaseGroupOrder.indexOf(o2.toLowerCase());

			if (o1Index != -1 && o2Index != -1)
			{
				return Integer.compare(o1Index, o2Index);
			}
			else if (o1Index == -1 && o2Index != -1)
			{
				return 1;
			}
			else if (o1Index != -1 && o2Index == -1)
			{
				return -1;
			}

			return DEVICE_DEFAULT_GROUP_COMPARATOR.compare(o1, o2);
		};

		userChannelComparatorsByGroup.clear();

		// Group names are kept as given and matched to groups ignoring case when the order is
		// rebuilt; unlisted channels fall back to the device name comparator.
		channelOrders.forEach((group, order) -> {
			List<String> lowerCaseChannelOrder = order.stream().map(String::toLowerCase).toList();

			final Comparator<String> groupComparator = (o1, o2) -> {
				final int o1Index = lowerCaseChannelOrder.indexOf(o1.toLowerCase());
				final int o2Index = lowerCaseChannelOrder.indexOf(o2.toLowerCase());

				if (o1Index != -1 && o2Index != -1)
				{
					return Integer.compare(o1Index, o2Index);
				}
				else if (o1Index == -1 && o2Index != -1)
				{
					return 1;
				}
				else if (o1Index != -1 && o2Index == -1)
				{
					return -1;
				}

				return deviceChannelNameComparator.compare(o1, o2);
			};

			userChannelComparatorsByGroup.put(group, groupComparator);
		});

		reviseOrderAndNotify();
	}

	public synchronized void applyAlphaOrdering()
	{
		// Only the group order becomes alphabetical; any user channel orders stay in effect.
		ordering = Ordering.ALPHA;
		reviseOrderAndNotify();
	}

	public synchronized void applyDeviceOrdering()
	{
		ordering = Ordering.DEVICE;
		userChannelComparatorsByGroup.clear(); // Ensure we clear any existing user orderings
		reviseOrderAndNotify();
	}

	private synchronized void reviseOrderAndNotify()
	{
		reviseOrder();
		reviseEnabledOrder();

		// Order listeners receive the live orderedAll map, not a copy.
		notifyAllOrderChangeListeners(orderedAll);
	}

	private void notifyAllOrderChangeListeners(Map<String, List<ChannelInfoRecord>> revisedOrder)
	{
		orderChangeListeners.forEach(mapConsumer -> mapConsumer.accept(revisedOrder));
	}

	public void addKnownChannelChangeListener(Consumer<List<ChannelInfoRecord>> listener)
	{
		knownChannelChangeListeners.add(listener);
	}

	public void addChannelEnabledChangeListener(Consumer<List<ChannelInfoRecord>> listener)
	{
		channelEnabledChangeListeners.add(listener);
	}

	public void addOrderChangeListener(Consumer<Map<String, List<ChannelInfoRecord>>> listener)
	{
		orderChangeListeners.add(listener);
	}

	public synchronized boolean hasDeviceChannels()
	{
		return deviceChannels != null;
	}

	public synchronized int enabledChannelCount()
	{
		// Counts from orderedEnabled, so status channels are never included.
		return orderedEnabled.values()
							 .stream()
							 .mapToInt(List::size)
							 .sum();
	}


	public synchronized boolean hasEnabledChannels()
	{
		return enabledChannelCount() > 0;
	}

	public synchronized boolean hasAllEnabledChannels()
	{
		// Also true when no channels are known, since allMatch on an empty stream is true.
		return orderedAll.values()
						 .stream()
						 .flatMap(Collection::stream)
						 .allMatch(ChannelInfoRecord::isEnabled);
	}

	public synchronized List<String> getAnalogueGroups()
	{
		// A group counts as analogue when none of its channels is digital and as digital when all
		// are, so a mixed group appears in neither list.
		return orderedAll.entrySet()
						 .stream()
						 .filter(entry -> entry.getValue()
											   .stream()
											   .noneMatch(ChannelInfoRecord::isDigital))
						 .map(Map.Entry::getKey)
						 .toList();
	}

	public synchronized List<String> getDigitalGroups()
	{
		return orderedAll.entrySet()
						 .stream()
						 .filter(entry -> entry.getValue()
											   .stream()
											   .allMatch(ChannelInfoRecord::isDigital))
						 .map(Map.Entry::getKey)
						 .toList();
	}

	public synchronized List<ChannelInfoRecord> getGroupChannels(String group)
	{
		// The group name must be lowercase to match the keys, so "Analog" returns the empty list;
		// the returned list is the internal one.
		return orderedAll.getOrDefault(group, Collections.emptyList());
	}

	private enum Ordering
	{
		DEVICE, ALPHA, USER
	}
}
