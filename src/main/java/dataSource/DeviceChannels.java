/*
 * Keeps a device's channel records in a list with change notification and per-call locking, and
 * adds queries over them. Every List and ObservableList method passes straight to the synchronized
 * wrapper, so listeners see each change made through this class. The extra methods scan the
 * records to find disabled ids, the fastest sample time and its group, group names, and records by
 * group, name or device group. Case-insensitive matching on group and channel names is used
 * throughout the lookups.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.jspecify.annotations.NonNull;

public class DeviceChannels implements ObservableList<ChannelInfoRecord> {

	/**
	 * Backing store for the records; changes made directly to this list fire no change events.
	 */
	private final List<ChannelInfoRecord> baseList = new ArrayList<ChannelInfoRecord>();
	/**
	 * Observable view over baseList that reports changes to its listeners.
	 */
	private final ObservableList<ChannelInfoRecord> baseObvList = FXCollections.observableList(baseList);
	/**
	 * Locks each single call; the delegate methods below all go through this wrapper.
	 */
	private final ObservableList<ChannelInfoRecord> observableList =
			FXCollections.synchronizedObservableList(baseObvList);

	/**
	 * Returns ids in list order; an empty list if every record is enabled.
	 */
	public ArrayList<DeviceChannelStringId> getDisabledChannels() {

		ArrayList<DeviceChannelStringId> retVal = new ArrayList<DeviceChannelStringId>();

		for (ChannelInfoRecord cir : observableList) {
			if (cir.isEnabled() == false) {
				retVal.add(cir.getStringId());
			}
		}
		
		return retVal;
	}

	/**
	 * Ties go to the later channel because of the <= test: sample times 1000 (group 2), 500 (group
	 * 3), 500 (group 5) give group 5. Returns 0 when no channel is enabled, non-sparse and has a
	 * positive sample time.
	 */
	public int getFastestSampleTimeGroupIndex() {

		int retVal = 0;
		long fastestSampleTime = Long.MAX_VALUE;
		
		for (ChannelInfoRecord cir : observableList) {
			
			if (cir.isEnabled() && cir.getSampleTime_nS() <= fastestSampleTime) {
				
				long sampleTime = cir.getSampleTime_nS();
				int sGroupId = cir.getSortedGroupId();
				
				// Sparse channels and non-positive sample times are skipped, so they never set the
				// fastest time.
				if ( !cir.isSparseChannel() && sampleTime > 0 ) {
					fastestSampleTime = sampleTime;
					retVal = sGroupId;
				}
			}
		}
		
		return retVal;
		
	}

	/**
	 * Uses the same filter as getFastestSampleTimeGroupIndex, so the two agree. Returns
	 * Long.MAX_VALUE when nothing qualifies, so callers must check for it.
	 */
	public long getFastestSampleTime_nS() {

		long fastestSampleTime_nS = Long.MAX_VALUE;
		
		for (ChannelInfoRecord cir : observableList) {
			
			if (cir.isEnabled() && cir.getSampleTime_nS() <= fastestSampleTime_nS) {
				
				long sampleTime_nS = cir.getSampleTime_nS();
				
				if ( !cir.isSparseChannel() && sampleTime_nS > 0 ) {
					fastestSampleTime_nS = sampleTime_nS;
				}
			}
		}
		
		return fastestSampleTime_nS;
		
	}
	
	/**
	 * Only ever disables, never re-enables, so earlier disables remain. A null list does nothing.
	 * An id that matches several records disables them all. Cost is ids times records.
	 */
	public void applyDisabledChannelList( ArrayList<DeviceChannelStringId> channelDisableList ) {
		
		if ( channelDisableList != null ) {
			for ( DeviceChannelStringId strId : channelDisableList ) {
				for (ChannelInfoRecord cir : observableList) {
					
					if (cir.stringIdMatches( strId )) {
						cir.setEnabled( false );
					}
				}
			}
		}
		
	}

	@Override
	public boolean add(ChannelInfoRecord e) {
		return observableList.add(e);
	}

	@Override
	public void add(int index, ChannelInfoRecord element) {
		observableList.add(index, element);
	}

	@Override
	public boolean addAll(@NonNull Collection<? extends ChannelInfoRecord> c) {
		return observableList.addAll(c);
	}

	@Override
	public boolean addAll(int index, @NonNull Collection<? extends ChannelInfoRecord> c) {
		return observableList.addAll(index, c);
	}

	@Override
	public void clear() {
		observableList.clear();
	}

	@Override
	public boolean contains(Object o) {
		return observableList.contains(o);
	}

	@Override
	public boolean containsAll(@NonNull Collection<?> c) {
		return observableList.containsAll(c);
	}

	@Override
	public ChannelInfoRecord get(int index) {
		return observableList.get(index);
	}

	@Override
	public int indexOf(Object o) {
		return observableList.indexOf(o);
	}

	@Override
	public boolean isEmpty() {
		return observableList.isEmpty();
	}

	@Override
	public @NonNull Iterator<ChannelInfoRecord> iterator() {
		return observableList.iterator();
	}

	@Override
	public int lastIndexOf(Object o) {
		return observableList.lastIndexOf(o);
	}

	@Override
	public @NonNull ListIterator<ChannelInfoRecord> listIterator() {
		return observableList.listIterator();
	}

	@Override
	public @NonNull ListIterator<ChannelInfoRecord> listIterator(int index) {
		return observableList.listIterator(index);
	}

	@Override
	public boolean remove(Object o) {
		return observableList.remove(o);
	}

	@Override
	public ChannelInfoRecord remove(int index) {
		return observableList.remove(index);
	}

	@Override
	public boolean removeAll(@NonNull Collection<?> c) {
		return observableList.removeAll(c);
	}

	@Override
	public boolean retainAll(@NonNull Collection<?> c) {
		return observableList.retainAll(c);
	}

	@Override
	public ChannelInfoRecord set(int index, ChannelInfoRecord element) {
		return observableList.set(index, element);
	}

	@Override
	public int size() {
		return observableList.size();
	}

	@Override
	public @NonNull List<ChannelInfoRecord> subList(int fromIndex, int toIndex) {
		return observableList.subList(fromIndex, toIndex);
	}

	@Override
	public Object[] toArray() {
		return observableList.toArray();
	}

	@Override
	public <T> T[] toArray(@NonNull T[] a) {
		return observableList.toArray(a);
	}

	@Override
	public void addListener(InvalidationListener listener) {
		observableList.addListener(listener);
	}

	@Override
	public void removeListener(InvalidationListener listener) {
		observableList.removeListener(listener);
	}

	@Override
	public boolean addAll(ChannelInfoRecord... arg0) {
		return observableList.addAll(arg0);
	}

	@Override
	public void addListener(ListChangeListener<? super ChannelInfoRecord> arg0) {
		observableList.addListener(arg0);
	}

	@Override
	public void remove(int from, int to) {
		observableList.remove(from, to);
	}

	@Override
	public boolean removeAll(ChannelInfoRecord... arg0) {
		return observableList.removeAll(arg0);
	}

	@Override
	public void removeListener(ListChangeListener<? super ChannelInfoRecord> arg0) {
		observableList.removeListener(arg0);
	}

	@Override
	public boolean retainAll(ChannelInfoRecord... arg0) {
		return observableList.retainAll(arg0);
	}

	@Override
	public boolean setAll(ChannelInfoRecord... arg0) {
		return observableList.setAll(arg0);
	}

	@Override
	public boolean setAll(Collection<? extends ChannelInfoRecord> arg0) {
		return observableList.setAll(arg0);
	}

	/**
	 * Same as add, so listeners are notified.
	 */
	public void addInfoRecord(ChannelInfoRecord ci) {
		this.add(ci);
	}

	/**
	 * Distinct group names in lower case, in first-seen order. Reads baseList directly rather than
	 * going through the synchronized wrapper.
	 */
	public ArrayList<String> getGroupNames() {
		ArrayList<String> groupNames = new ArrayList<String>();
		for (ChannelInfoRecord cir : baseList) {
			if (!groupNames.contains(cir.getGroup().toLowerCase()))
				groupNames.add(cir.getGroup().toLowerCase());
		}
		return groupNames;
	}

	/**
	 * Returns the first record whose group and name both match, ignoring case, or null if none
	 * does.
	 */
	public ChannelInfoRecord getByGroupAndName(String chGrp, String chName) {
		for (ChannelInfoRecord cir : observableList) {
			if (cir.getGroup().equalsIgnoreCase(chGrp) && cir.getName().equalsIgnoreCase(chName))
				return cir;
		}
		return null;
	}

	/**
	 * Exact match on the numeric device group id; an empty list if none match.
	 */
	public List<ChannelInfoRecord> getByDeviceGroup(int deviceGrp) {
		List<ChannelInfoRecord> deviceGrpCIRs = new ArrayList<ChannelInfoRecord>();
		for (ChannelInfoRecord cir : observableList) {
			if (cir.getDeviceGroupId() == deviceGrp)
				deviceGrpCIRs.add(cir);
		}
		return deviceGrpCIRs;
	}

	/**
	 * Counts distinct device group ids; 0 for an empty list.
	 */
	public int numDeviceGroups() {
		Set<Integer> deviceGroups = new HashSet<>();
		for (ChannelInfoRecord cir : observableList) {
			int cirDeviceGroup = cir.getDeviceGroupId();
			deviceGroups.add(cirDeviceGroup);
		}
		return deviceGroups.size();
	}

	public boolean isDeviceGroup(String group) {
		for (ChannelInfoRecord cir : observableList) {
			if (cir.getGroup().equalsIgnoreCase(group))
				return true;
		}
		return false;
	}

	/**
	 * Same match as getByGroupAndName, but reports only whether a record exists.
	 */
	public boolean isChannelInfoRecord(String group, String channel) {
		for (ChannelInfoRecord cir : observableList) {
			if (cir.getGroup().equalsIgnoreCase(group) && cir.getName().equalsIgnoreCase(channel))
				return true;
		}
		return false;
	}

	/**
	 * Exposes the synchronized wrapper itself, so changes made through it also reach this class's
	 * listeners.
	 */
	public ObservableList<ChannelInfoRecord> getObservableList() {
		return observableList;
	}



}
