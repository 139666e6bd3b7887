/*
 * Holds one index record in memory: its timestamp, completeness flag, type, record count, first
 * and last record numbers, and one data file name per channel. Record counters sit in AtomicLong
 * fields. Setting the last record number also stamps the wall-clock time under the object lock,
 * and getLastRecNoStamp returns both as a pair. Copies are made through the copy constructor,
 * which clone() calls under the same lock.
 */
package FileIndex;

import java.util.concurrent.atomic.AtomicLong;

public class IndexFileRecord_V1  {

  //=== Constructors ===================================================================================================================
  public IndexFileRecord_V1(String[] fileNameStrs, long timestamp, StreamFileIndexType type, long firstRecNo)
                                                                        throws StringIndexOutOfBoundsException{
    super();
    this.complete = false;
    this.timeStamp = timestamp;
    this.type = type;
    this.firstRecNo.set(firstRecNo);
    // Last is one below first, so a new record covers an empty range, e.g. first 10 gives last 9.
    this.lastRecNo.set(this.firstRecNo.get()-1);
    setFileNameStrs( fileNameStrs );
  }

  public IndexFileRecord_V1(RecordingMetaData recordingMetaData,int nElements ) {
    super();
    this.timeStamp = recordingMetaData.timeStamp_mS;
    this.complete = recordingMetaData.complete;
    // Decodes the stored type byte; any code outside 0x00 to 0x03 becomes DATAERROR.
    switch(recordingMetaData.recordType) {
      case 0x00:
        this.type = StreamFileIndexType.ERROR;
        break;
      case 0x01:
        this.type = StreamFileIndexType.BUFFER;
        break;
      case 0x02:
        this.type = StreamFileIndexType.MAINDATA;
        break;
      case 0x03:
        this.type = StreamFileIndexType.SECONDARYDATA;
        break;
      default:
        this.type = StreamFileIndexType.DATAERROR;
        break;
    }
    this.nRecords.set((int) recordingMetaData.numberRecords);
    this.firstRecNo.set(recordingMetaData.firstRecordNumber);
    this.lastRecNo.set(recordingMetaData.lastRecordNumber);
    this.fileNameStrs = new String[nElements];
    // Replaces the array from the previous line; the loop fills the new one and needs at least
    // nElements names in the metadata.
    setFileNameStrs( new String[nElements] );
    for(int strIdx=0; strIdx < nElements; strIdx++) {
        this.fileNameStrs[strIdx] = recordingMetaData.fileNames.get(strIdx);
    }
  }

  public IndexFileRecord_V1(IndexFileRecord_V1 baseIIR) {
    this.complete = baseIIR.complete;
    this.timeStamp = baseIIR.timeStamp;
    this.type = baseIIR.type;
    this.nRecords.set( baseIIR.nRecords.get());
    this.firstRecNo.set( baseIIR.firstRecNo.get());
    this.lastRecNo.set(baseIIR.lastRecNo.get());
    // Stamp and last number are read together under the source's lock, so this pair replaces the
    // last number copied just above.
    long[] lastRecordStamp = baseIIR.getLastRecNoStamp();
    this.lastRecordNoSetTimeStamp = lastRecordStamp[0];
    this.lastRecNo.set(lastRecordStamp[1]);
    // The name array is cloned, so the copy can have entries replaced without touching the source.
    this.setFileNameStrs( baseIIR.getFileNameStrs().clone());
  }

  //=== Instance methods and functions =================================================================================================

  public long getNRecords() { return nRecords.get();  }

  public void setNRecords(long nRecords) { this.nRecords.set( nRecords);  }


  public long getFirstRecNo() { return firstRecNo.get(); }

  public void setFirstRecNo(long firstRecNo){ this.firstRecNo.set( firstRecNo); }

  synchronized public long getLastRecNo(){
    return lastRecNo.get();
  }

  /**
   * Each change records when it happened, read back through getLastRecNoStamp.
   */
  synchronized public void setLastRecNo(long lastRecNo){
    this.lastRecNo.set(lastRecNo);
    this.lastRecordNoSetTimeStamp = System.currentTimeMillis();
  }

  synchronized public long[] getLastRecNoStamp(){
    return new long[]{ this.lastRecordNoSetTimeStamp, this.getLastRecNo() };
  }

  @Override
  synchronized public IndexFileRecord_V1 clone() {
    return new IndexFileRecord_V1(this);

  }

  /**
   * Returns the stored array itself, so callers see and can change the record's names.
   */
  public String[] getFileNameStrs() { return fileNameStrs;  }

  public void setFileNameStrs( String[] fileNameStrs ) { this.fileNameStrs = fileNameStrs;  }

  //=== Instance fields ================================================================================================================
  private long timeStamp;
  protected boolean complete = false;
  protected StreamFileIndexType type;
  private final AtomicLong nRecords = new AtomicLong(0);
  private final AtomicLong firstRecNo = new AtomicLong();
  private final AtomicLong lastRecNo = new AtomicLong();
  private String[] fileNameStrs;
  private long lastRecordNoSetTimeStamp;


}
