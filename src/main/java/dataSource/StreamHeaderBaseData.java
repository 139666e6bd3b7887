package dataSource;

import Channels.ChannelInfoRecord;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@XmlRootElement(name = "header")
public class StreamHeaderBaseData {

	@XmlElement(name = "legacyVersion")
	public int version;
    @XmlElement(name = "legacyAverage")
	public int average;
    @XmlElement(name = "legacyFormat")
	public int channels;
   	
    @XmlElement(name = "mode")
    public String sampleModeString = "Single Rate";

    private String devicePeriod = "";
    private String mainPeriod = "";
	@XmlTransient
    public int devicePeriodInt;
	@XmlTransient
    public long samplePeriodInt;
  

	
	static class Group {
		@XmlElement(name = "groupId")
		public int deviceGroupId;

		@XmlTransient
		public int sortedGroupId;
	
		public int channelCount;
		public int sampleRateBase;
		public int sampleRateExponent;
		public int averagingRate;
	}
	
	static class XMLGroupList {
	    @XmlElement(name = "group")
	    public ArrayList<Group> groupList = new ArrayList<>();
	}
	
	public static class ChannelGroup {
		// a group is a set of channels captured at the same sample rate
		
		public int groupId = 0;

		@XmlTransient
		private int sortedGroupId = -1;
		
		@XmlElement(name = "channel")
		private ArrayList<ChannelInfoRecord> detailsFullList = new ArrayList<>();
		
		private ArrayList<ChannelInfoRecord> detailsDeviceEnabledList = null;
		
		public void setGroupToChannels() {
			// for each CH in group, set group identifier to the list values
			
			for (ChannelInfoRecord cir : getDetailsFullList()) {
				cir.setDeviceGroupId(this.groupId);
			}
		}
		
		ArrayList<ChannelInfoRecord> getDetailsFullList() {
			return detailsFullList;
		}
		
		public void setDetailsFullList(ArrayList<ChannelInfoRecord> detailsFullList) {
			this.detailsFullList = detailsFullList;
		}
		
		public void setDetailsDeviceEnabledList(ArrayList<ChannelInfoRecord> detailsDeviceEnabledList) {
			this.detailsDeviceEnabledList = detailsDeviceEnabledList;
		}
		
		public ArrayList<ChannelInfoRecord> getDetailsDeviceEnabledList() {
			// device enabled means: channel is enabled in the device, even if in UI it was disabled
			// the returned list here gets channels that are "genuine", ie with data after parsing
			// because non-enabled channels do not have data in the file
			if (detailsDeviceEnabledList == null) {
				detailsDeviceEnabledList = new ArrayList<>();
				
				for(ChannelInfoRecord cir : detailsFullList) {
					if (cir.isDeviceEnabled()) {
						detailsDeviceEnabledList.add(cir);
					}
				}
			}
			return detailsDeviceEnabledList;
		}
		
		public boolean isEmpty() {
			return detailsFullList.isEmpty();
		}

		public int getSortedGroupId() {
			return sortedGroupId;
		}

		public void setSortedGroupId(int sortedGroupId) {
			this.sortedGroupId = sortedGroupId;
		}

		public boolean isSparseGroup() {
			for(ChannelInfoRecord cir : detailsFullList) {
				if (cir.isSparseChannel()) {
					return true;
				}
			}
			return false;
		}

	}
	
    @XmlElement(name = "groups")
    public XMLGroupList xmlGroupList;

    @XmlElement(name = "channels")
	public ArrayList<ChannelGroup> channelGroupList = new ArrayList<>();
	
    public String getDevicePeriod() {
		return devicePeriod;
	}
	
	public void setDevicePeriod(String devicePeriod) {
		this.devicePeriod = devicePeriod;
		// Drops the last two characters (a unit suffix) and parses the rest as an int; a value
		// shorter than two characters or with a non-numeric prefix throws.
		String s = devicePeriod.substring(0, devicePeriod.length()-2);
		setDevicePeriod(Integer.parseInt(s));
	}
	
	public String getMainPeriod() {
		return mainPeriod;
	}
	
	public void setMainPeriod(String mainPeriod) {
		this.mainPeriod = mainPeriod;
		// Same suffix stripping as the device period, but the result lands in samplePeriodInt,
		// which the no-groups branch of postXMLInit later treats as microseconds.
		String s = mainPeriod.substring(0, mainPeriod.length()-2);
		samplePeriodInt = Integer.parseInt(s);
	}
	

	@XmlTransient
	public long[] samplePeriods_nS = null;

	@XmlTransient
	protected long samplePeriod_nS = 0;


	public void postXMLInit() {
		// process channels group records
		
		final record GroupSamplePeriodEntry(Group group, ChannelGroup channelGroup, long samplePeriod, long deviceGroupId) {}
		
		long samplePeriod_uS = 0;
		List<GroupSamplePeriodEntry> groupSamplePeriodList = null;
		
		if (xmlGroupList != null && !xmlGroupList.groupList.isEmpty()) {
			// if has groups, make sure there's a channel record for every group device identifier
			// not necessarily contiguous 0,1,2,3..., could be 2,3
			for(Group xmlGroup : xmlGroupList.groupList) {
				int gId = xmlGroup.deviceGroupId;
			
				// Group ids need not be contiguous, so a placeholder is inserted at the id's
				// index; any gap below that index is padded with empty channel groups first.
				if (gId >= channelGroupList.size() || channelGroupList.get(gId) == null) {
					// add an empty channel group, need it to cover gap in deviceGroupId
					ChannelGroup cg = new ChannelGroup();
					cg.groupId = gId;
					while (channelGroupList.size() < gId) {
						ChannelGroup pad = new ChannelGroup();
						pad.groupId = channelGroupList.size();
						channelGroupList.add(pad);
					}
					channelGroupList.add(gId, cg);
				}
			}
			
			groupSamplePeriodList = new ArrayList<>();
			
			int arraySize = 0;
			for (Group group : xmlGroupList.groupList) {
				if (group.deviceGroupId > arraySize) {
					arraySize = group.deviceGroupId;
				}
			}
			
			// array is indexed by device group id, so one more than the highest id
			arraySize += 1;
			// Indexed by device group id, so the size is the highest id plus one, e.g. ids 2 and 3
			// give a length of 4.
			samplePeriods_nS = new long[arraySize];
			
			int channelGroupIndex = 0;
			for (Group group : xmlGroupList.groupList) {
				// Example: base 5 and exponent 3 give 5000 Hz, a 200000 nS period, and
				// averagingRate 2 multiplies that by 4.
				double freq = (group.sampleRateBase * Math.pow(10, group.sampleRateExponent));
				
				// A zero rate gives an infinite frequency quotient, which casts to Long.MAX_VALUE.
				long period_nS = (long) (1E9/freq);  // sample period in nS
				
				long average = (long) Math.pow(2, group.averagingRate);
				
				long samplePeriodsnS = period_nS * average;
				
				// Pairs groups with channel groups by list position, not by deviceGroupId.
				ChannelGroup channelGroup = channelGroupList.get(channelGroupIndex);

				// Only checked when the first channel group has device-enabled channels.
				if (!channelGroupList.getFirst().getDetailsDeviceEnabledList().isEmpty()
						&& channelGroupList.getFirst().getDetailsDeviceEnabledList().getFirst().getGroup().equalsIgnoreCase("digital")) {
					
					if (channelGroupIndex == 0) {
						// first channel group is digital, digital is added to all groups if a digital input exists
						// so any record for digital can be used, but set the period to max
						// reset to 1st channel group if there are multiple groups
						samplePeriodsnS = Long.MAX_VALUE;
						int index = 1;
						if (channelGroupList.size() == 1) {
							samplePeriodsnS = period_nS * average;
							index = 0;
						}
						channelGroup = channelGroupList.get(index);
					} else if (channelGroupIndex == 1) {
						// swap the digital channel group to idx 0 to be used as both digital and sampling period time track
						channelGroup = channelGroupList.getFirst();
					}
				}
				
				if (channelGroup.isEmpty()) {
					// digital group is non-empty if there's digital channels
					// sample period will be calc to effectively zero if digital only and hence will mess up the sort
					// with match of another group id
					samplePeriodsnS = Long.MAX_VALUE;
				}
				
				groupSamplePeriodList.add(new GroupSamplePeriodEntry(group, channelGroup, samplePeriodsnS, group.deviceGroupId));
				
				samplePeriods_nS[group.deviceGroupId] = samplePeriodsnS;
				channelGroupIndex++;
			}	
	
			// now sort by sample period
			// sort so that shortest sample period is first in the list!
			groupSamplePeriodList.sort(Comparator.comparingLong(o2 -> o2.samplePeriod));
						
			
			for (int i = 0; i < groupSamplePeriodList.size(); i++) {
				Group group = groupSamplePeriodList.get(i).group;
				
				group.sortedGroupId = i;
	
				// Overwrites the id-indexed entries with sorted order, so from here
				// samplePeriods_nS[i] is the period of the i-th fastest group.
				samplePeriods_nS[group.sortedGroupId] = groupSamplePeriodList.get(i).samplePeriod;
			}
			
			// sorted list put back into xmlGroupList and channelGroupList
			for (int i = 0; i < xmlGroupList.groupList.size(); i++) {
				// Only the first xmlGroupList.size() slots are reordered; any further channel
				// groups keep their positions.
				xmlGroupList.groupList.set(i, groupSamplePeriodList.get(i).group);
				channelGroupList.set(i, groupSamplePeriodList.get(i).channelGroup);
			}
			
			
			// reset sorted channel group idx and group idx for each channel
			for (int i = 0; i < channelGroupList.size(); i++) {
				ChannelGroup cg = channelGroupList.get(i);
				cg.setSortedGroupId(i);
				
				ArrayList<ChannelInfoRecord> detailsList = cg.getDetailsFullList();
				for (ChannelInfoRecord cir : detailsList) {
					cir.setSortedGroupId(i);
				}
			}
			
			// The overall sample period is the shortest one.
			samplePeriod_nS = samplePeriods_nS[0];

		} else {
			// no groups info, use the main period and the groups as given
			
			samplePeriod_uS = samplePeriodInt;
			// samplePeriodInt is taken as microseconds here, e.g. 250 becomes 250000 nS.
			samplePeriod_nS = samplePeriod_uS * 1000;
						
			for(ChannelGroup cg : channelGroupList) {
				ArrayList<ChannelInfoRecord> detailsList = cg.getDetailsFullList();
				cg.setSortedGroupId(cg.groupId);
				for(ChannelInfoRecord cir : detailsList) {
					cir.setDeviceGroupId(cg.groupId);
					cir.setSortedGroupId(cg.groupId);
				}
			}
		}

		for(ChannelGroup cg : channelGroupList) {
			cg.setGroupToChannels();
			ArrayList<ChannelInfoRecord> detailsList = cg.getDetailsFullList();
			for(ChannelInfoRecord cir : detailsList) {
				if (samplePeriods_nS != null) {
					// Channels are looked up by their sorted group id, so this loop depends on the
					// sorted ids set above.
					cir.postXMLInit(version, samplePeriods_nS[cir.getSortedGroupId()]);
				} else {
					cir.postXMLInit(version, samplePeriod_nS);
				}
			}
		}	
	}
	
	
	public void initialise() {
		// must contain at least one channel group
		channelGroupList.clear();
		// Callers reach getDetailsList(0), so at least one channel group must exist.
		channelGroupList.add(new ChannelGroup());
	}
	
	public ArrayList<ChannelInfoRecord> getDetailsList(int idx) {
		return channelGroupList.get(idx).getDetailsFullList();
	}
	
	
	public void setDevicePeriod(int samplePeriod) {
		this.devicePeriodInt = samplePeriod;
		
	}
	
	
	/**
	 * Group ids are assigned from 0 in list order and are appended after any existing channel
	 * groups.
	 */
	public void initFromDataGroups(ArrayList< StreamDataGroup_V2> dataGroups) {
		int groupId = 0;
		
		for (StreamDataGroup_V2 dg : dataGroups) {
			ChannelGroup channelGroup = new ChannelGroup();
			channelGroupList.add(channelGroup);
			channelGroup.groupId = groupId++;
			for(ChannelInfoRecord cir : dg.detailsList) {
				channelGroup.getDetailsFullList().add(cir);
			}
			// set groupId
			channelGroup.setGroupToChannels();
		}
	}

	public boolean isMultiRate() {
		// The comparison is case-sensitive.
		return sampleModeString.equals("Multi Rate");
	}
	
	
}
