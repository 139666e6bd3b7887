/*
 * Builds an index file for a set of channel data files and writes it in one pass. Either
 * constructor fills the inherited fields and fixes fileName. write() then recreates the file and
 * appends three parts in order: a 32-byte prefix of eight big-endian ints, the per-channel string
 * header built by header_toByteBufferList, and one index record from indexRecords_toByteBuffer.
 * The prefix stores the header's byte size, so the header list must be built before the prefix is
 * filled. strToBB supplies the length-prefixed strings used in the header.
 */
package FileIndex;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;

/********************************************************************************************************/
/*                                                                                                      */
/* Description: IdxFileWriter is a class to write an index data file.                                   */
/*              X.Idx as an example                                                                     */
/*                                                                                                      */
/********************************************************************************************************/

public class IdxFileWriter extends IdxFileReaderWriter
{

  // Local data
  private final List<ChannelDataFile> channelDataFiles;
  /**
   * In multi-rate files it is written twice, once as the group field and again as the last device
   * field of the prefix.
   */
  private final int groupId;
  /**
   * Chooses which four device fields write() puts in the prefix; it is set only by the constructor
   * that was used.
   */
  private final boolean isMultiRate;

// ============================================================================
// constructor
// ============================================================================
  public IdxFileWriter( String idxFile,
                        List<ChannelDataFile> channelDataFiles,
                        int deviceHeaderVersion,
                        int deviceAverage,
                        int deviceChannelsInfo,
                        int deviceSamplePeriod_uS,
                        int groupId,
                        long numberRecords,
                        boolean bIsDigitals)
  {
    // Single-rate form: all device fields come from the caller and are written unchanged.
    this.idxFile = idxFile;
    this.channelDataFiles = channelDataFiles;
    this.deviceHeaderVersion = deviceHeaderVersion;
    this.deviceAverage = deviceAverage;
    this.deviceChannelsInfo = deviceChannelsInfo;
    this.deviceSamplePeriod_uS = deviceSamplePeriod_uS;
    this.groupId = groupId;
    this.numberRecords = numberRecords;
    this.isDigitals = bIsDigitals;
    this.isMultiRate = false;
    this.fileName = idxFileName();
  }

  /**
   * Multi-rate form: header version and average are set to -1, and the prefix later stores the
   * sample period converted to nanoseconds.
   */
  public IdxFileWriter( String idxFile,
                        List<ChannelDataFile> channelDataFiles,
                        int deviceSamplePeriod_uS,
                        int groupId,
                        long numberRecords,
                        boolean bIsDigitals)
  {
    this.idxFile = idxFile;
    this.channelDataFiles = channelDataFiles;
    this.deviceHeaderVersion = -1;
    this.deviceAverage = -1;
    // Shifting the sign-extended period right by 32 leaves only its sign bits, so this is 0 for a
    // non-negative period and -1 for a negative one.
    this.deviceChannelsInfo = (int)((long) deviceSamplePeriod_uS >> 32);
    this.deviceSamplePeriod_uS = deviceSamplePeriod_uS;
    this.groupId = groupId;
    this.numberRecords = numberRecords;
    this.isDigitals = bIsDigitals;
    this.isMultiRate = true;
    this.fileName = idxFileName();
  }


// ============================================================================
// write()
// build ByteBuffer key record, prepare header data, and write to index file
// then call indexRecords_toByteBuffer() to build index record
// ============================================================================
  public boolean write()
  {
    // Version number stored as the first int of the file.
    int indexVersion = 2;

    try {
      File f = new File(idxFile);
      // Any existing file is removed first, so createFile below does not fail on an existing path
      // and no old bytes remain.
      if(f.exists())
        f.delete();                                     // deleting file immediately

      Path idxPath = Paths.get(idxFile);

      try{
        Files.createFile(idxPath);                      // creating empty index file
      } catch (IOException exception) {
        // A failed create reports false instead of throwing.
        return false;
      }

      // ----- header preparations -----------------------------------------------------------------
      List<ByteBuffer> bufferList = new LinkedList<> ();
      // Counts the five ints that follow the size field in the prefix (four device fields and the
      // channel count), which is 20 bytes, plus the header strings added next.
      int sizeofStreamHeader = 4 * 5;
      sizeofStreamHeader += header_toByteBufferList(bufferList);// Insert preset metadata into bufferList

      // ----- version of idx file and metadata for stream file ------------------------------------
      int bufferSize = 32;
      // Eight ints of 4 bytes fill the 32 bytes exactly in both branches.
      ByteBuffer outBuffer = ByteBuffer.allocate(bufferSize);
      outBuffer.putInt(indexVersion);                   // 4
      outBuffer.putInt(groupId);                        // 4
      outBuffer.putInt(sizeofStreamHeader);             // 4
      if(isMultiRate){
        outBuffer.putInt(deviceHeaderVersion);          // 4
        // Microseconds to nanoseconds, e.g. 250 uS is stored as 250000.
        outBuffer.putInt(1000 * deviceSamplePeriod_uS); // 4 ... in nS
        outBuffer.putInt(deviceChannelsInfo);           // 4
        outBuffer.putInt(groupId);                      // 4
      }else{
        outBuffer.putInt(deviceHeaderVersion);          // 4
        outBuffer.putInt(deviceAverage);                // 4
        outBuffer.putInt(deviceChannelsInfo);           // 4
        int sTime_uS =  deviceSamplePeriod_uS;
        outBuffer.putInt(sTime_uS);                     // 4
      }
      outBuffer.putInt(channelDataFiles.size());// 4
      // Sets the limit to 32 and the position to 0 so the channel writes the whole prefix.
      outBuffer.flip();

      // ----- write index and header to file using opened channel ---------------------------------
      try(FileChannel fc = FileChannel.open(idxPath, StandardOpenOption.WRITE, StandardOpenOption.APPEND))
      {
        // The file was just created empty, so with APPEND each write lands after the previous one:
        // prefix, header buffers, then the index record.
        fc.position(0);
        fc.write(outBuffer);
        for(ByteBuffer bb: bufferList)
          fc.write(bb);

        // ----- get records, prepare it and write to index file -----------------------------------
        ByteBuffer outBuffer_indexRecords = indexRecords_toByteBuffer();
        fc.write(outBuffer_indexRecords);
        // Pushes the written content to the storage device before the channel closes; file
        // metadata is not forced.
        fc.force(false);
      }
    } catch (IOException exception) {
      return false;
    }

    return true;
  }

  /**
   * Per channel, appends six buffers: an int 5 giving the number of strings that follow, then
   * group, channel, unit, the text "true" and the maximum value, each as a length-prefixed string.
   * Returns the byte total, e.g. group "G1", channel "Ch0" and unit "V" in a digital file give 4 +
   * 3 + 4 + 2 + 5 + 2 = 20.
   */
  private int header_toByteBufferList(List <ByteBuffer> bbList){
    int retVal = 0;
    // Clearing first keeps the returned size equal to the bytes in the list.
    bbList.clear();
    ByteBuffer bb;
    long maxTValue;
    for(ChannelDataFile cdr: channelDataFiles){

      bb = ByteBuffer.allocate(4);
      bb.putInt(5);
      bb.rewind();
      bbList.add(bb);
      retVal += bb.capacity();

      bb = strToBB(cdr.group);
      bbList.add(bb);
      retVal += bb.capacity();

      bb = strToBB(cdr.channel);
      bbList.add(bb);
      retVal += bb.capacity();

      bb = strToBB(cdr.unit);
      bbList.add(bb);
      retVal += bb.capacity();

      bb = strToBB(Boolean.toString(true));
      bbList.add(bb);
      retVal += bb.capacity();

      // Digital channels carry a maximum of 1, analogue ones Long.MAX_VALUE, whose 19 digits make
      // a 20-byte string.
      if(isDigitals)
        maxTValue = 1;
      else
        maxTValue = Long.MAX_VALUE;

      bb = strToBB(Long.toString(maxTValue));
      bbList.add(bb);
      retVal += bb.capacity();

    }// End for

    return retVal;
  }

// ============================================================================
// indexRecords_toByteBuffer() create a ByteBuffer data for the record
// ============================================================================
  private ByteBuffer indexRecords_toByteBuffer()
  {
    // An 8-byte timestamp, two flag bytes, a 4-byte count and two 8-byte record numbers:
    // 8+1+1+4+8+8 = 30.
    final int  fixedRecordSize = 30;     // fixed size of StreamRecord  = 30 byt
    int numChannels = channelDataFiles.size();
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    long timeStamp = timestamp.getTime();
    boolean complete = true;
    StreamFileIndexType type = StreamFileIndexType.BUFFER;

    // --- prepare fileName variable --------------------------------------------------------------
    final int fileNameMaxLength = 32;
    // One zero-filled 32-byte slot per channel, in channel list order; two channels make 64 bytes
    // and a 94-byte record.
    byte[] fileNames = new byte[numChannels * fileNameMaxLength];
    int offset, i;

    for(int strIdx=0; strIdx < numChannels; strIdx++){
      offset = strIdx * fileNameMaxLength;
      String fileName = channelDataFiles.get(strIdx).fileName;
      // At most 31 UTF-8 bytes are allowed, so a zero terminator always fits inside the slot.
      if(fileName.getBytes(StandardCharsets.UTF_8).length >= fileNameMaxLength){
        type = StreamFileIndexType.ERROR;
        throw new StringIndexOutOfBoundsException();
      }
      i = 0;
      for(byte c: fileName.getBytes(StandardCharsets.UTF_8))
         fileNames[offset + i++] = c;
      if(i < fileName.length())
        fileNames[offset + i] = 0;             // the string is taken with #0
      // Terminator just after the copied bytes.
      fileNames[offset + i] = 0;
     }// End for strIdx=0

    // --- full Record Size -----------------------------------------------------------------------
    int fullRecordSize = fixedRecordSize + fileNames.length;

    // --- fill returned ByteBuffer record --------------------------------------------------------
    ByteBuffer retBuff = ByteBuffer.allocate(fullRecordSize);
    // Milliseconds since the epoch, taken at the time of writing.
    retBuff.putLong(timeStamp);                 // 8

    if(complete)
      retBuff.put((byte)0xFF);
    else
      retBuff.put((byte)0x00);                  // 1

    // Type codes 0x00 to 0x03 and 0xFF match the ones IndexFileRecord_V1 decodes back to the enum.
    switch(type) {
      case ERROR:
        retBuff.put((byte)0x00); // 1
        break;
      case BUFFER:
        retBuff.put((byte)0x01); // 1
        break;
      case MAINDATA:
        retBuff.put((byte)0x02); // 1
        break;
      case SECONDARYDATA:
        retBuff.put((byte)0x03); // 1
        break;
      case DATAERROR :
          retBuff.put((byte)0xFF); // 1
    }

    // The count is truncated to an int; the two longs below give the range 0 to numberRecords - 1,
    // e.g. 100 records span 0..99.
    retBuff.putInt( (int) numberRecords);       // 4   Number of records

    retBuff.putLong(0);                        // 8   First Record #
    retBuff.putLong(numberRecords - 1);        // 8   Last  Record #

    retBuff.put(fileNames, 0, fileNames.length); // variable length in ( N * 32 ) bytes
    // The buffer is exactly full, so rewinding is enough to expose all fullRecordSize bytes to the
    // channel.
    retBuff.rewind();                            //  positioned for reading

    return retBuff;

  } // indexRecords_toByteBuffer()


// ============================================================================
// strToBB()
// ============================================================================
  private ByteBuffer strToBB(String s){

    // The length goes in one byte and each char is reduced to its low byte, so the result is
    // length + 1 bytes; "true" becomes 5 bytes.
    byte len = (byte) s.length();
    ByteBuffer retVal = ByteBuffer.allocate(len+1);
    retVal.put(len);
    for(int i=0; i<len; i++){
      retVal.put((byte)s.charAt(i));
    }
    retVal.rewind();

    return retVal;
  } // strToBB()

}
