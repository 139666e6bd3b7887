/*
 * Plain holder that ties a data file name to its channel, group and unit; all fields are public
 * and mutable.
 */
package FileIndex;

public class ChannelDataFile {

   public String fileName;
   public String channel;
   public String group;
   public String unit;

   public ChannelDataFile(String fileName, String channel, String group, String unit) {
      this.fileName = fileName;
      this.channel = channel;
      this.group = group;
      this.unit = unit;
   }

}
