package Channels;

import application.chartWindow.tabPanes.controls.performance.DeviceStreamValidationRecords;

import com.google.common.util.concurrent.AtomicDouble;
import com.elsano.qc.utils.ScalableUnits;
import com.elsano.qc.utils.pairs.DoubleMinMax;
import com.elsano.qc.utils.pairs.GrpCh;
import com.elsano.qc.utils.triples.GrpChUnit;

import dataSource.ChannelDataSpecification;
import dataSource.DataStorage;
import dataSource.DeviceChannelStringId;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A data container class that holds all information concerning a specific channel that the device sends data for.
 */
@XmlRootElement(name = "channel")
public class ChannelInfoRecord {
  private static final Logger LOGGER = LoggerFactory.getLogger(ChannelInfoRecord.class);
  /**
   * Negative infinity marks a double with no value. The commit checks compare against it with ==,
   * which works because it unboxes to a primitive.
   */
  public static final Double NoValueAvailable = Double.NEGATIVE_INFINITY;

  // The Name (or Identifier) of the channel
  public String name = "";
  // The Short Name (or some other abbreviation) of the channel -- used in the UI
  private String shortName = "";

  // The group that the channel belongs to. Channel(s) within a group contain data that can be thought of as a set (e.g. x,y,z)
  private String group = "";

  // The data position for this channel within the binary stream.
  public int dataPosition = -1;

  public long maxTValue;

  private BooleanProperty enabledProperty = new SimpleBooleanProperty(false);
  private final BooleanProperty visible = new SimpleBooleanProperty(true);

  // Is the device listing (or having list this) as enabled -- can be enabled in the app, but if disabled in the device, then app ignores it.
  private boolean deviceEnabled = true;

  // The Maximum value of the lower limit of the range
  private double maxLowerLimit = 1.000000;

  private ScalableUnits scalableUnits;

  // Channel Source Type
  private ChannelSourceType channelSourceType = ChannelSourceType.MAINSTREAM;

  // Control use of the prefix string (e.g. n, u, m, etc.)
  private boolean usePrefixStr = true;

  // Group ID  - added for sorting purposes.
  private int sortedGroupId;
  // Group ID as defined by the device
  private int deviceGroupId;

  // These are run-time variables
  private long sampleTime_nS;
  // The most recent new value is separate from the most recent value. The new value is updated immediately,
  // the most recent value only when it is committed.
  private double mostRecentNewValue;
  /**
   * Starts at the sentinel so that the first committed value is never checked against a previous
   * one.
   */
  private final AtomicDouble mostRecentValue = new AtomicDouble(NoValueAvailable);
  private final AtomicLong mostRecentRecNo = new AtomicLong(0);

  // Min and max values
  private DoubleMinMax minmaxValue = new DoubleMinMax(Double.MAX_VALUE, -Double.MAX_VALUE);

  private ChannelDataType channelDataType = ChannelDataType.makeUnknown();
  @XmlElement(name = "channelDataSpecification")
  private ChannelDataSpecification channelDataSpec = new ChannelDataSpecification();

  // Stream validation records; null when stream validation is not enabled for this channel.
  private DeviceStreamValidationRecords deviceStreamValidationRecords = null;

  private int digitalChannelCount;

  private final AtomicInteger zerosCount = new AtomicInteger(0);
  private final AtomicInteger onesCount = new AtomicInteger(0);
  /**
   * The digital checks stay off until the first non-zero value arrives, so leading zeros before it
   * are never flagged.
   */
  private final AtomicBoolean firstOneBeenSet = new AtomicBoolean(false);

  public ChannelInfoRecord() {
    // Name copies the empty short name, so a default record has an empty name and no units string.
    name = shortName;
    setSampleTime_nS(-1);
    setScalableUnits(new ScalableUnits());
    sortedGroupId = 0;
  }

  /**
   * ChannelInfo(...)
   * <p>
   * This is a simpler constructor used with a list of properties for a channel
   *
   * @param name             -- name (for Identification or Selection of the Channel proper)
   * @param shortName        -- short name (used for selection)
   * @param units            -- units (short form)
   * @param group            -- the name of the group the channel belongs to
   * @param enabled          -- initial enabled state
   * @param channelSourceType      -- the source type of this channel
   * @param usePrefixStr     -- Whether to use prefix string to modify the value -- useful to turn off if prefix string is actually part of the "Unit" (e.g. kip:s^2/in)
   * @param sampleTimeNS     -- sample time in nanoseconds
   */

  public ChannelInfoRecord(String name, String shortName, String units, String group, boolean enabled, ChannelSourceType channelSourceType,
                           boolean usePrefixStr, long sampleTimeNS) {
    this.name = name;
    this.shortName = shortName;
    setSampleTime_nS(sampleTimeNS);

    setScalableUnits(new ScalableUnits(units));
    setChannelSourceType(channelSourceType);
    setUsePrefixStr(usePrefixStr);
    setGroup(group);
    setEnabled(enabled);
  }

  /**
   * ChannelInfo(...)
   * <p>
   * Creates an enabled channel whose short name is the same as its name.
   *
   * @param name             -- name (for Identification or Selection of the Channel proper)
   * @param units            -- units (short form)
   * @param group            -- the name of the group the channel belongs to
   * @param dataPosition     -- not used
   * @param channelSourceType      -- the source type of this channel
   * @param usePrefixStr     -- Whether to use prefix string to modify the value -- useful to turn off if prefix string is actually part of the "Unit" (e.g. kip:s^2/in)
   * @param sampleTimeNS     -- sample time in nanoseconds
   */

  public ChannelInfoRecord(String name, String units, String group, int dataPosition, ChannelSourceType channelSourceType, boolean usePrefixStr, long sampleTimeNS) {
    this.name = name;
    this.shortName = name;
    setSampleTime_nS(sampleTimeNS);

    setScalableUnits(new ScalableUnits(units));
    setChannelSourceType(channelSourceType);
    setUsePrefixStr(usePrefixStr);
    setGroup(group);
    setEnabled(true);
  }

  public ChannelInfoRecord(String[] fields, int nFields, int idIdx, ChannelSourceType channelSourceType, boolean usePrefixStr, long sampleTimeNS, int sortedGroupId) {
    name = fields[1];
    shortName = name;
    setSampleTime_nS(sampleTimeNS);
    // With 3 fields, field 2 is the units. With 5 fields, field 2 is the units, field 3 the prefix
    // flag and field 4 the max T value. With any other count the units stay unset, and
    // scalableUnits is null.
    if (nFields == 3) {
      setScalableUnits(new ScalableUnits(fields[2]));
    }

    if (nFields == 5) {
      long parsedMaxTValue = 1000000L;

      // Attempt to parse out the MaxTValue from the field
      try {
        // The absolute value is truncated, so "-2.5e6" gives 2500000. If parsing fails, the
        // default 1000000 is kept.
        parsedMaxTValue = (long) Math.abs(Double.parseDouble(fields[4]));
      } catch (NumberFormatException exception) {
        LOGGER.error("Error parsing maxTValue for channel/group: {}/{}; maxTValue: {}", fields[1], fields[0], fields[4]);
      }
      setScalableUnits(new ScalableUnits(fields[2], parsedMaxTValue));
      // Overwritten by the usePrefixStr argument a few lines below, so the parsed flag never
      // survives.
      setUsePrefixStr(Boolean.parseBoolean(fields[3]));
    }

    this.sortedGroupId = sortedGroupId;
    setChannelSourceType(channelSourceType);
    setUsePrefixStr(usePrefixStr);
    setGroup(fields[0]);
    setEnabled(true);
  }

  /**
   * asString()
   * <p>
   * Return a string version of the channel information that can be used to insert the channel record into a session file
   *
   * @return a string with a single line comma delimited information for this channel record.
   */
  public String asString() {
    // The field order here must match what the String constructor reads: name, short name, units,
    // group, source type, prefix flag, sorted group id.
    return name + "," + shortName + "," + scalableUnits.getUnits() + "," + getGroup() + "," + channelSourceType.name() + "," + usePrefixStr + "," + sortedGroupId;
  }

  /**
   * inChannelString
   * <p>
   * constructs a ChannelInfo record from a comma (",") delimited line of text.
   * <p>
   * The constructor is intended for use on the contents of a session file to build a channel display for the end user.
   *
   * @param channelString single line with comma delimited information for this channel record.
   */
  public ChannelInfoRecord(String channelString) {
    // Needs at least 6 fields, otherwise indexing throws. Units or names that contain commas would
    // shift the fields.
    String[] fields = channelString.split(",");
    name = fields[0];
    shortName = fields[1];
    setSampleTime_nS(-1L);
    setScalableUnits(new ScalableUnits(fields[2]));
    // valueOf throws IllegalArgumentException for any unknown source type name.
    setChannelSourceType(ChannelSourceType.valueOf(fields[4]));

    setUsePrefixStr(Boolean.parseBoolean(fields[5]));
    if (isUsePrefixStr()) {
      // Must come after setUsePrefixStr, because the check reads the flag just set.
      forceBaseUnits(fields[2]);
    }
    setGroup(fields[3]);
    if (fields.length > 6) {
      setSortedGroupId(Integer.parseInt(fields[6]));
    } else {
      setSortedGroupId(0);
    }

    setChannelDataType(ChannelDataType.makeDouble());

    setEnabled(true);
  }

  // Completes initialisation after the channel info xml record is read.
  public void postXMLInit(int dataHeaderVersion, long samplePeriod_nS) {
    // Units are already loaded by XML binding, so the base units and max divisor are refreshed
    // from them before any scaling is done.
    scalableUnits.setBaseUnits(getUnits());
    scalableUnits.setMaxDivisor(getMaxTValue());

    // Default the short name to the name
    if (shortName.isEmpty()) {
      shortName = name;
    }

    if (getShortUnits().isEmpty()) {
      setShortUnits(getUnits());
    }

    setSampleTime_nS(samplePeriod_nS);
    setEnabled(true);
    // The data type comes from the bound specification, so it has to be assigned after
    // unmarshalling and not in the constructor.
    assignChannelDataType();
  }

  private void assignChannelDataType() {
    channelDataType = new ChannelDataType(channelDataSpec);
  }

  public String getUnitsStringFor(double value) {
    return scalableUnits.getUnitsStringFor(value);
  }

  public String getUnits() {
    return scalableUnits.getUnits();
  }

  // The following sets the actual units string that defines this channel. It has the ultimate authority.
  public void setUnits(String units) {
    scalableUnits.setUnits(units);
  }

  public String getShortUnits() {
    return scalableUnits.getShortUnits();
  }

  // The following sets the short version of the units string that defines this channel. It is mostly used for display label purposes only.
  public void setShortUnits(String shortUnits) {
    scalableUnits.setShortUnits(shortUnits);
  }

  public boolean isEnabled() {
    return getEnabledProperty().get();
  }

  public void setEnabled(boolean enabled) {
    getEnabledProperty().set(enabled);
  }

  /**
   * Checks if the device channel mask has this channel defined as enabled.
   *
   * @return true if enabled and false if disabled.
   */
  public boolean isDeviceEnabled() {
    return deviceEnabled;
  }

  /**
   * Sets the whether this channel is enabled by the device.
   *
   * @param deviceEnabled new state
   */
  public void setDeviceEnabled(boolean deviceEnabled) {
    this.deviceEnabled = deviceEnabled;
  }

  /**
   * Checks if this channel is visible.
   *
   * @return true if visible and false if hidden.
   */
  public boolean isVisible() {
    return visible.get();
  }

  public void setVisible(boolean visible) {
    this.visible.set(visible);
  }

  public BooleanProperty getVisibleProperty() {
    return visible;
  }

  public BooleanProperty getEnabledProperty() {
    return enabledProperty;
  }

  private void setEnabledProperty(BooleanProperty enabledProperty) {
    this.enabledProperty = enabledProperty;
  }

  public ChannelSourceType getChannelSourceType() {
    return channelSourceType;
  }

  public void setChannelSourceType(ChannelSourceType channelSourceType) {
    this.channelSourceType = channelSourceType;
  }

  public boolean isSparseChannel() {
    return channelSourceType == ChannelSourceType.SPARSEDATA;
  }

  public boolean isUsePrefixStr() {
    return usePrefixStr;
  }

  public void setUsePrefixStr(boolean usePrefixStr) {
    this.usePrefixStr = usePrefixStr;
    // Keeps the flag in step with the scalableUnits, so scalableUnits must already be set before
    // this is called.
    scalableUnits.setUsePrefixStr(usePrefixStr);
  }

  public void forceBaseUnits(String baseUnits) {
    scalableUnits.forceBaseUnits(baseUnits);
  }

  public ScalableUnits getScalableUnits() {
    return scalableUnits;
  }

  private void setScalableUnits(ScalableUnits scalableUnits) {
    this.scalableUnits = scalableUnits;
  }

  public ScalableUnits copyScalableUnits() {
    // Copies only the units string. The prefix flag, short units and divisor are not carried over.
    return new ScalableUnits(scalableUnits.getUnits());
  }

  // Convenience method for determining if this channel is the specified channel.
  public boolean stringIdMatches(DeviceChannelStringId stringId) {
    // The comparison is case sensitive, whereas isSameGroupChannel ignores case.
    return stringId.getGroup().equals(getGroup()) && stringId.getName().equals(name);
  }

  // Convenience method for getting the stringId that represents this channel.
  public DeviceChannelStringId getStringId() {
    return new DeviceChannelStringId(getGroup(), name);
  }

  // Returns the channel as "group:name".
  @Override
  public String toString() {
    return getGroup() + ":" + name;
  }

  public String getName() {
    return name;
  }


  public void setSortedGroupId(int groupId) {
    sortedGroupId = groupId;
  }

  public int getSortedGroupId() {
    return sortedGroupId;
  }

  public int getDeviceGroupId() {
    return deviceGroupId;
  }

  public void setDeviceGroupId(int deviceGroupId) {
    this.deviceGroupId = deviceGroupId;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String groupName) {
    group = groupName;
  }

  public String getShortName() {
    return shortName;
  }

  @SuppressWarnings("SameParameterValue")
  public void setShortName(String shortName) {
    this.shortName = shortName;
  }

  public String getChannel() {
    return name;
  }

  @SuppressWarnings("unused")
  public void setChannel(String channel) {
    name = channel;
  }

  public GrpCh grpCh() {
    return new GrpCh(group, name);
  }

  public GrpChUnit grpChUnit() {
    return new GrpChUnit(group, name, getUnits());
  }

  public boolean isDigital() {
    return group.equalsIgnoreCase("Digital");
  }

  public double getMaxLowerLimit() {
    return maxLowerLimit;
  }

  public void setMaxLowerLimit(double maxLowerLimit) {
    this.maxLowerLimit = maxLowerLimit;
  }

  public long getSampleTime_nS() {
    return sampleTime_nS;
  }

  public void setSampleTime_nS(long sampleTime_nS) {
    this.sampleTime_nS = sampleTime_nS;
  }

  public void setMostRecentNewValue(double value) {
    this.mostRecentNewValue = value;
    // The min and max are updated here and again when the value is committed, so one value is
    // counted twice. That has no effect on a min or max.
    minmaxValue.updateMinMax(value);
  }

  public void updateMostRecentValue() {
    mostRecentValue.set(mostRecentNewValue);
    minmaxValue.updateMinMax(mostRecentNewValue);
  }

  public double getMostRecentValue() {
    return mostRecentValue.get();
  }

  public long getMostRecentRecNo() {
    return mostRecentRecNo.get();
  }

  public void setMostRecentRecNo(long recNo) {
    mostRecentRecNo.set(recNo);
  }

  public void incrementMostRecentRecNo() {
    mostRecentRecNo.incrementAndGet();
  }


  public DoubleMinMax getMinMaxValue() {
    return minmaxValue;
  }

  /**
   * Commits the most recent new value as the most recent value of this channel and advances the record number.
   */
  public void commitMostRecentValue() {
    /*
     * When stream validation is enabled, count the processed value and check it against the previous one,
     * recording an error when the sequence is not as expected.
     * */
    if (deviceStreamValidationRecords != null) {
      deviceStreamValidationRecords.incrementValuesProcessedCount(this);
      final double previousValue = mostRecentValue.get();
      final double newValue = mostRecentNewValue;
      // The counter is only incremented after validation, so the record being validated is the
      // current count plus 1.
      final long recordNbr = mostRecentRecNo.get() + 1; // Account for the fact mostRecentRecId current is behind

      // Handle digital channel sources first.
      if (isDigital() && digitalChannelCount > 1 && newValue != ChannelInfoRecord.NoValueAvailable) {
        if (newValue == 0) {
          zerosCount.incrementAndGet();
        } else {
          onesCount.incrementAndGet();
        }

        if (firstOneBeenSet.get()) {
          final int consecutiveZeroes = zerosCount.get();
          final int consecutiveOnes = onesCount.get();
          if (newValue == 1) {
            // A 1 that ends a run of zeros is an error unless the run was empty or exactly count -
            // 1 zeros long. For example, with 4 channels, 1,0,1 is flagged.
            if ((consecutiveZeroes > 0) && (consecutiveZeroes < (digitalChannelCount - 1))) {
              // Case 1: Detects illegal specific zero counts
              deviceStreamValidationRecords.addErrorRecord(this, recordNbr);
            }
          }
          // Case 2: Detects too many zeros
          if (consecutiveZeroes > (digitalChannelCount - 1)) {
            deviceStreamValidationRecords.addErrorRecord(this, recordNbr);
          }

          // Case 3: Detects too many ones
          if (consecutiveOnes > 1) {
            deviceStreamValidationRecords.addErrorRecord(this, recordNbr);
          }
        }

        // Reset counters.
        if (newValue == 0) {
          onesCount.set(0);
        } else {
          firstOneBeenSet.set(true);
          zerosCount.set(0);
        }
      } else if (previousValue != ChannelInfoRecord.NoValueAvailable &&
              newValue != ChannelInfoRecord.NoValueAvailable) {
        // This is the non-digital use case.
        final double valueDiff = Math.abs(newValue - previousValue);
        // Non-digital validation channels are expected to step by exactly 1 or by the greatest
        // data difference. The latter covers the wrap from maximum back to minimum.
        if (valueDiff != 1 && valueDiff != (channelDataSpec.getGreatestDataDiff())) {
          deviceStreamValidationRecords.addErrorRecord(this, recordNbr);
        }
      }
    }
    updateMostRecentValue();
    incrementMostRecentRecNo(); // Recorded rec num is 1 behind the most recent one
  }

  public void commitMostRecentValue(long recId) {
    // This overload skips stream validation and sets the record number directly.
    updateMostRecentValue();
    setMostRecentRecNo(recId);
  }

  public long getMaxTValue() {
    return maxTValue;
  }

  public ChannelDataType getChannelDataType() {
    return channelDataType;
  }

  public void setChannelDataType(ChannelDataType channelDataType) {
    this.channelDataType = channelDataType;
  }

  public int getValueTyeBytes() {
    return channelDataType.dataSizeBytes();
  }

  public void setDataTypeFromGroup(String group) {
    channelDataType = DataStorage.getInstance().getDataFormatVersion().dataTypeFromGroup(group);
  }

  // Compares a ChannelInfoRecord with THIS one. The variables tested include the name (ignoring case) and group name (ignoring case)
  // if there is a match, then it is assumed that the two records represent the same "channel"
  public boolean isSameGroupChannel(ChannelInfoRecord otherChannel) {
    if (otherChannel == null) {
      return false;
    }

    return name.equalsIgnoreCase(otherChannel.name) &&
            group.equalsIgnoreCase(otherChannel.group);
  }

  /**
   * Sets the DeviceRecord that contains historical state information for all streamed channels.
   *
   * @param deviceStreamValidationRecords -- the DeviceRecord with state values for the entire stream.
   * @param digitalChannelCount -- the number of digital channels in the stream.
   */
  public void setDeviceStreamValidationRecords(DeviceStreamValidationRecords deviceStreamValidationRecords, final int digitalChannelCount) {
    this.digitalChannelCount = digitalChannelCount;
    // Validation stays disabled unless the records allow this channel, and the digital count is
    // stored even then.
    if (deviceStreamValidationRecords.allowChannel(this)) {
      this.deviceStreamValidationRecords = deviceStreamValidationRecords;
    }
  }

  public String getChannelSource() {
    return channelDataSpec.source;
  }

  public boolean isStreamValidationEnabled() {
    return deviceStreamValidationRecords != null;
  }

  public DeviceStreamValidationRecords getDeviceStreamValidationRecords() {
    return deviceStreamValidationRecords;
  }

  /**
   * Returns the maximum difference between two possible valid values of this channel.
   * @return the maximum difference between two possible valid values of this channel.
   */
  public Double getMaxPossibleDataDiff() {
    return channelDataSpec.getGreatestDataDiff();
  }
}
