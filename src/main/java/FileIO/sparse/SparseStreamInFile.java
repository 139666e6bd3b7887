/*
 * Reads one recording channel's sparse index/value file as if it were a dense stream of fixed-size
 * values. The constructor builds a CombinedSparseIndexValueFile from the directory, file name, the
 * channel's value type and the live flag. A caller sets a byte position, and read turns that
 * position and the buffer size into a range of record indices, then asks the combined file to fill
 * the buffer with dense values. open must run before read; it opens the combined file and adds its
 * handles to the inherited raFiles and fileChannels lists.
 */
package FileIO.sparse;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import FileIO.StreamInFile;

import com.elsano.qc.files.sparse.CombinedSparseIndexValueFile;
import com.elsano.qc.files.sparse.IntermediateValueType;
import com.elsano.qc.files.sparse.SparseFile;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class SparseStreamInFile extends StreamInFile {

   // fine grain information describing the data stored in this channel of this recording
   private final ChannelInfoRecord channelInfoRecord;

   private final CombinedSparseIndexValueFile  sparseIndexValueFile;

   /**
    * Byte offset into the dense view of the values, not into the file on disk; read never advances
    * it, so the caller must move it with position(long).
    */
   private long readFilePosBytes;
   private boolean isLive;

   // the basic class that controls read access to a stream that may be live or closed.
   public SparseStreamInFile (ChannelInfoRecord channelInfoRecord, String fileBaseDir, String baseFileName, boolean isLive) {
      super (fileBaseDir, baseFileName);

      this.channelInfoRecord = channelInfoRecord;
      this.isLive = isLive;
      ChannelDataType channelDataType = channelInfoRecord.getChannelDataType();
      DataType valueType = channelDataType.getDataType();

      String indexValueFileStr = fileBaseDir + File.separator + baseFileName;
      File indexValueFile = new File (indexValueFileStr);
      SparseFile sparseFile = new SparseFile(indexValueFile);
      sparseIndexValueFile = new CombinedSparseIndexValueFile(sparseFile, valueType, isLive);
   }


   public ChannelInfoRecord getchannelInfoRecord () { return channelInfoRecord; }

   @Override
   public long position() { return readFilePosBytes; }

   @Override
   public boolean position(long pos) {
      // Any value is accepted and stored unchanged, and true is always returned.
      readFilePosBytes = pos;
      return true;
   }



   @Override
   public int read (ByteBuffer buff) throws IOException {

      // The request is sized from capacity, not remaining, so the buffer's current position and
      // limit play no part. For example, capacity 64 with 8-byte values asks for 8 records; at
      // position 80 that gives startIndex 10 and endIndex 17.
      int reqNumberBytes = buff.capacity();

      int valueTypeSizeBytes = sparseIndexValueFile.valueTypeSizeBytes();
      int reqNumberRecords = reqNumberBytes / valueTypeSizeBytes;

      long startIndex = readFilePosBytes / valueTypeSizeBytes;
      // If the buffer is smaller than one value, reqNumberRecords is 0 and endIndex becomes
      // startIndex - 1, which is -1 at index 0, before the clamp below.
      long endIndex = startIndex + reqNumberRecords - 1;
      endIndex = Utilities.clampToZero(endIndex);

      // Channels in the digital group take the stored value between samples, and every other
      // channel takes an interpolated value.
      IntermediateValueType intermediateValueType = IntermediateValueType.INTERPOLATED;
      if (channelInfoRecord.isDigital()){
         intermediateValueType = IntermediateValueType.VALUE;
      }

      return sparseIndexValueFile.getDenseValuesAsBuffer(startIndex, endIndex, intermediateValueType, buff);
   }



   @Override
   public void open () throws FileNotFoundException {
      super.open();
      sparseIndexValueFile.open();

      SparseFile indexValueFile = sparseIndexValueFile.getIndexValueFile();
      raFiles.add(indexValueFile.getRandomAccessFile());
      fileChannels.add(indexValueFile.getFileChannel());
   }


   @Override
   public void closeRW () {
      sparseIndexValueFile.close();
   }

   @Override
   public void closeRO () {
     // Read-only and read-write close do the same thing here; both close only the combined file.
     closeRW();
   }

   @Override
   public boolean isSparseFile (){ return true; }

}
