/*
 * Writes one channel's values into a sparse index/value file that is always created in live mode
 * and set to add a 0-index entry (setAdd0IndexNAV). Each write hands values to the
 * CombinedSparseIndexValueFile and then moves its position index forward by the number of values
 * written. open must run before any write; it opens the combined file and adds its random access
 * file and channel to the inherited lists.
 */
package FileIO.sparse;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import FileIO.StreamOutFile;

import com.elsano.qc.files.sparse.CombinedSparseIndexValueFile;
import com.elsano.qc.files.sparse.SparseFile;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.pairs.IndexValuePair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class SparseStreamOutFile extends StreamOutFile {

   private final ChannelInfoRecord channelInfoRecord;
   private final CombinedSparseIndexValueFile  sparseIndexValueFile;

   public SparseStreamOutFile (ChannelInfoRecord channelInfoRecord, String fileBaseDir, String baseFileName, int fileIndex, int fileNumber){
      super(fileBaseDir, baseFileName, fileIndex, fileNumber);

      this.channelInfoRecord = channelInfoRecord;

      String fileName = fileName();
      // No separator is inserted between the directory and fileName(), so fileBaseDir must already
      // end with one. The input side adds File.separator itself.
      String filePath = fileBaseDir + fileName;

      ChannelDataType channelDataType = channelInfoRecord.getChannelDataType();
      DataType valueType = channelDataType.getDataType();

      String indexValueFileStr = filePath;
      File indexValueFile = new File (indexValueFileStr);
      SparseFile sparseFile = new SparseFile(indexValueFile);
      // The live flag is fixed to true for every output file.
      sparseIndexValueFile = new CombinedSparseIndexValueFile(sparseFile, valueType, true);

      sparseIndexValueFile.setAdd0IndexNAV(true);
   }

   public ChannelInfoRecord getchannelInfoRecord () { return channelInfoRecord; }

   @Override
   public void write(ByteBuffer buff) throws IOException{
      // The count is taken from remaining before addValues is called. For example, 24 bytes with
      // an 8-byte type gives 3 values, and the position index moves by 3. Integer division drops
      // any leftover partial value from the count.
      int numberBytes = buff.remaining();

      int valueTypeBytes = sparseIndexValueFile.getValueType().dataSizeBytes();

      int numberValues = numberBytes / valueTypeBytes;

      sparseIndexValueFile.addValues(buff);

      // The position index is read back and moved forward by this write's value count, so it
      // counts values written through this object.
      long positionIndex = sparseIndexValueFile.getPositionIndex();
      positionIndex += numberValues;
      sparseIndexValueFile.setPositionIndex (positionIndex);

   }

   @Override
   public void write(long recNumber, double value) throws IOException{

      // The position index moves by exactly one for each call, whatever recNumber is passed.
      sparseIndexValueFile.addValue(recNumber, value);

      long positionIndex = sparseIndexValueFile.getPositionIndex();
      positionIndex++;
      sparseIndexValueFile.setPositionIndex (positionIndex);

   }

   /**
    * This overload is not an override; it also passes rightmostPair to addValue, then moves the
    * position index by one like the two-argument form.
    */
   public void write(long recNumber, double value, IndexValuePair rightmostPair) throws IOException{

      sparseIndexValueFile.addValue(recNumber, value, rightmostPair);

      long positionIndex = sparseIndexValueFile.getPositionIndex();
      positionIndex++;
      sparseIndexValueFile.setPositionIndex (positionIndex);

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
      // Read-write close and read-only close both close only the combined file.
      sparseIndexValueFile.close();
   }

   @Override
   public void closeRO () { closeRW(); }

   @Override
   public boolean isSparseFile (){ return true; }

}
