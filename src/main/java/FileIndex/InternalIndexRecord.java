package FileIndex;

/**
 ** InternalIndexRecord is a class that describes all relevant data associated with an index record in a file.
 */


public class InternalIndexRecord {

  //=== Instance methods and functions =================================================================================================

  public IndexFileRecord_V1 getFileIndexRecord() { return fileIndexRecord; }

  @Override
  public InternalIndexRecord clone() {
    // The file record is copied, but the prev/next links still point at the same neighbours as the
    // original.
    InternalIndexRecord retVal =  new InternalIndexRecord( this.fileIndexRecord.clone());
    retVal.prevFileIndexRecord = this.prevFileIndexRecord;
    retVal.nextFileIndexRecord = this.nextFileIndexRecord;
    retVal.indexRecordIndex = this.indexRecordIndex;
    return retVal;
  }

  public String[] getFileNameStrs() {
    String[] dataFiles;
    // Index 0 returns the stored names unchanged.
    if (indexRecordIndex == 0) { //Single datafile
      dataFiles =  getFileNameStrs_singleDataFile();
    } else {  //multiple datafiles
      dataFiles =  getFileNameStrs_singleDataFile();                 //create return array of correct size and insert first name
      for (int i=0; i< dataFiles.length; ++i) {
        String dataFile = dataFiles[i];                             //create multiple data file names
        // Replaces the name's last character with the index, e.g. "data0" with index 3 gives
        // "data3" and with index 12 gives "data12". An empty name throws here.
        dataFile = dataFile.substring(0, dataFile.length()-1) + indexRecordIndex;
        dataFiles[i] = dataFile;
      }
    }
    return dataFiles;
  }

  /**
   * Returns a new array, so callers can change entries without altering the file record.
   */
  private String[] getFileNameStrs_singleDataFile() {
    String[] retVal = new String[fileIndexRecord.getFileNameStrs().length];
    for (int idx = 0; idx < fileIndexRecord.getFileNameStrs().length; ++idx) {
      retVal[idx] = fileIndexRecord.getFileNameStrs()[idx];
    }
    return retVal;
  }

  public String[] getStreamDataFileNameStrs() {
    String[] retVal = new String[fileIndexRecord.getFileNameStrs().length];
    for (int idx = 0; idx < fileIndexRecord.getFileNameStrs().length; ++idx) {
      retVal[idx] = fileIndexRecord.getFileNameStrs()[idx];
    }
    return retVal;
  }

  //=== Constructors ===================================================================================================================
  public InternalIndexRecord(IndexFileRecord_V1 fileIndexRecord) {
    super();
    this.fileIndexRecord = fileIndexRecord;
    this.indexRecordIndex = 0;
  }

  //=== Instance fields ================================================================================================================
  public final IndexFileRecord_V1 fileIndexRecord;                                                                            //Reference to IndexFileRecord
  public InternalIndexRecord prevFileIndexRecord;                                                                             //Link to previous FileIndexRecord
  public InternalIndexRecord nextFileIndexRecord;                                                                             //Link to next FileIndexRecord
  /**
   * 0 keeps the stored names as they are; any other value is appended in place of each name's last
   * character.
   */
  public int indexRecordIndex;                                                                                                //Offset used to create multiple data file names


}//end class
