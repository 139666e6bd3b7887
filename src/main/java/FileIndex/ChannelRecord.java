/*
 * Holds one channel's descriptors as a list of strings in fixed positions: group, channel, units,
 * use-prefix flag, max value, data type and an optional storage type. Each getter and setter reads
 * or writes one list slot. The typed helpers parse these strings into DataType, ChannelDataType or
 * StorageType. A list with only six entries counts as dense storage.
 */
package FileIndex;

import Channels.ChannelDataType;

import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.StorageType;

import java.util.ArrayList;
import java.util.List;

public class ChannelRecord {

   public int index;
   /**
    * Slots 0 to 6 are group, channel, units, usePrefix, maxValue, dataType and storageType. The
    * index-only constructor leaves the list empty, so every getter and setter throws until entries
    * are added.
    */
   public List<String> descriptors;

   public ChannelRecord (int index) {
      this.index = index;
      descriptors = new ArrayList<>();
   }

   public ChannelRecord(int index,
                        String group,
                        String channel,
                        String units,
                        String usePrefix,
                        String maxValue,
                        String dataType,
                        String storageType) {
      this.index = index;
      descriptors = new ArrayList<>();
      descriptors.add(group);
      descriptors.add(channel);
      descriptors.add(units);
      descriptors.add(usePrefix);
      descriptors.add(maxValue);
      descriptors.add(dataType);
      descriptors.add(storageType);
   }

   public ChannelRecord(ChannelRecord object) {
      index = object.index;
      descriptors = new ArrayList<>();
      // A new list is built, so set calls on the copy do not change the source; the String entries
      // themselves are shared.
      descriptors.addAll(object.descriptors);
   }

   public boolean isSameGroupChannel (String group, String channel) {
      String thisGroup = getGroup();
      String thisChannel = getChannel();

      // Matches ignore case. A null argument gives false, but a null stored group or channel
      // throws.
      return thisGroup.equalsIgnoreCase(group) && thisChannel.equalsIgnoreCase(channel);
   }

   public String getGroup() {
      return descriptors.getFirst();
   }
   public void setGroup(String group) {
      descriptors.set(0, group);
   }

   public String getChannel() {
      return descriptors.get(1);
   }
   public void setChannel(String channel) {
      descriptors.set(1, channel);
   }

   public String getUnits() {
      return descriptors.get(2);
   }
   public void setUnits(String units) {
      descriptors.set(2, units);
   }

   public String getUsePrefix() {
      return descriptors.get(3);
   }
   public void setUsePrefix(String usePrefix) {
      descriptors.set(3, usePrefix);
   }

   public boolean isUsePrefix (){
      String usePrefixStr = getUsePrefix();
      // Only "yes" or "true", in any case, count as true; values such as "1" or "y" give false.
      return (usePrefixStr.equalsIgnoreCase("yes") || usePrefixStr.equalsIgnoreCase("true"));
   }

   public String getMaxValue() {
      return descriptors.get(4);
   }
   public void setMaxValue(String maxValue) {
      descriptors.set(4, maxValue);
   }

   public String getDataType() {
      return descriptors.get(5);
   }
   public void setDataType(String dataType) {
      descriptors.set(5, dataType);
   }

   public String getStorageType() {
      // A six-entry list has no storage type slot and reports DENSE. Lists with seven or more
      // entries return slot 6.
      if (descriptors.size() == 6) {
         return StorageType.DENSE.getType();
      }
      return descriptors.get(6);
   }
   public void setStorageType(String storageType) {
      if (descriptors.size() == 6) {
         // A blank placeholder is appended only when the list has exactly six entries, so set(6)
         // has a slot to fill. A shorter list still throws.
         descriptors.add("");
      }
      descriptors.set(6, storageType);
   }

   public void setToDenseStorageType() {
      // The literal strings "DENSE" and "SPARSE" are stored and are later parsed back by
      // storageType().
      setStorageType("DENSE");
   }
   public void setToSparseStorageType() {
      setStorageType("SPARSE");
   }

   public DataType dataType (){
      return DataType.fromString(getDataType());
   }

   public ChannelDataType channelDataType (){
      return new ChannelDataType(getDataType());
   }

   public StorageType storageType (){
      return StorageType.fromString(getStorageType());
   }

   public boolean isDigital () {
      // A channel counts as digital only when its group is named "Digital", ignoring case.
      return getGroup().equalsIgnoreCase("Digital");
   }

}
