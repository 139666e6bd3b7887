/*
 * Keeps summary statistics for one recorded channel in a StatsBins object, and can rebuild them
 * from the channel's data files on disk. The constructors and setCirDataFile open a read-only
 * RandomAccessFile and FileChannel on the record's own data file, and fileChannelInitialised
 * tracks whether that open succeeded. generateFileFromExistingRecording clears the bins, lists the
 * sibling files that share the data file's name prefix, and streams each one into the abstract
 * addValues methods. Dense files are read in fixed blocks and sparse files in index windows,
 * chosen by the storage type CacheStats reports for cirKey. statsForRange instead rereads only a
 * requested record range and returns a new StatsProperties, while the aggregate getters delegate
 * to the bins.
 */
package utils.stats;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import com.elsano.qc.files.sparse.CombinedSparseIndexValueFile;
import com.elsano.qc.files.sparse.IntermediateValueType;
import com.elsano.qc.files.sparse.SparseFile;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.StorageType;
import com.elsano.qc.utils.arrays.ArrayUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ChannelRecord
{

  private static final Logger LOGGER = LoggerFactory.getLogger( ChannelRecord.class );

  //filled in when adding values to cache and the item is first created
  protected ChannelInfoRecord cir;
  //filled in later if needing to generate cache does not exist or is out-of-date in relation to data files
  protected File cirDataFile; //there will be 1 data file for device-recorded channels, 0 or many for user-added channels
  //used for the generation of the cache on demand
  protected RandomAccessFile raf;
  protected FileChannel fileChannel;
  /**
   * True only after a RandomAccessFile was opened on cirDataFile. It decides whether
   * generateFileFromExistingRecording reuses fileChannel for the record's own file, and whether
   * statsFromFile must first locate the data file through CacheStats.
   */
  protected boolean fileChannelInitialised;

  //stats for the current channel will be assessed in bins.
  //each bin will hold stats for the default measurements
  protected StatsBins bins;

  /**
   * Key built by the static cirKey(cir) as group:name:type, or supplied by the caller. It is the
   * lookup key for every CacheStats index-file query and the source of the suffix read by
   * typeFromKey.
   */
  protected String cirKey;


  /**
   * Opens the data file read-only when one is given. A null file, or one that cannot be found,
   * leaves fileChannelInitialised false; a missing file is logged rather than thrown. The key is
   * set before StatsBins is created with this record.
   */
  public ChannelRecord( ChannelInfoRecord cir, File cirDataFile )
  {
    this.cir = cir;
    this.cirDataFile = cirDataFile;

    // Set false before the try, so the flag stays false if the open throws.
    fileChannelInitialised = false;

    try
    {
      if( cirDataFile != null )
      {
        raf = new RandomAccessFile( cirDataFile, "r" );
        fileChannel = raf.getChannel();
        fileChannelInitialised = true;
      }
    }
    catch( FileNotFoundException exception )
    {
      LOGGER.error("Error finding file", exception );
    }

    //generate the channel record key
    this.cirKey = cirKey( cir );

    bins = new StatsBins( this );
  }


  /**
   * Same steps as the other constructor, except the key is taken as given rather than derived from
   * cir, so it need not match cirKey(cir).
   */
  public ChannelRecord( ChannelInfoRecord cir, String cirKey, File cirDataFile )
  {
    this.cir = cir;
    this.cirDataFile = cirDataFile;

    fileChannelInitialised = false;

    try
    {
      if( cirDataFile != null )
      {
        raf = new RandomAccessFile( cirDataFile, "r" );
        fileChannel = raf.getChannel();
        fileChannelInitialised = true;
      }
    }
    catch( FileNotFoundException exception )
    {
      LOGGER.error("Error finding file", exception );
    }

    //use the supplied channel record key
    this.cirKey = cirKey;

    bins = new StatsBins( this );
  }


  public String cirKey()
  {
    return cirKey;
  }


  public ChannelInfoRecord getCir()
  {
    return cir;
  }


  public ChannelSourceType getChannelSourceType()
  {
    return cir.getChannelSourceType();
  }


  public double getDt_nS()
  {
    return cir.getSampleTime_nS();
  }


  /**
   * Converts the sample time from nanoseconds to seconds; for example, 1,000,000 ns gives 0.001 s.
   */
  public double getDt_S()
  {
    return getDt_nS() / 1000000000.0;
  }


  public File getCirDataFile()
  {
    return cirDataFile;
  }


  public boolean setCirDataFile( String cirDataFile )
  {
    return setCirDataFile( new File( cirDataFile ) );
  }


  /**
   * Points the record at a new data file and opens a read-only channel on it. Returns false, with
   * fileChannelInitialised left false, when the file cannot be found.
   */
  public boolean setCirDataFile( File cirDataFile )
  {
    this.cirDataFile = cirDataFile;

    // Cleared before the open, so a failed open does not leave the flag describing the previous
    // file.
    fileChannelInitialised = false;

    try
    {
      raf = new RandomAccessFile( cirDataFile, "r" );
      fileChannel = raf.getChannel();
      fileChannelInitialised = true;

      return true;
    }
    catch( FileNotFoundException exception )
    {
      LOGGER.error( "Error finding file", exception );
      return false;
    }
  }


  /**
   * Requires cirDataFile to be set. The parent folder it returns is the one cirDataFiles() scans
   * for sibling files.
   */
  public String cirDataFileDir()
  {
    return cirDataFile.getParent();
  }


  public boolean isFileChannelInitialised()
  {
    return fileChannelInitialised;
  }


  public StatsBins getBins()
  {
    return bins;
  }


  public void setBins( StatsBins bins )
  {
    this.bins = bins;
  }


  public int getBinSize()
  {
    return bins.getBinSize();
  }


  public void setBinSize( int binSize )
  {
    bins.setBinSize( binSize );
  }


  public StatsBin findBinFromStartRecNo( long startRecNo )
  {
    return bins.findBinFromStartRecNo( startRecNo );
  }


  /**
   * Clears the accumulated bins first, then releases the file handles. I/O errors on close are
   * logged, not thrown.
   */
  public synchronized void close()
  {
    bins.clear();

    try
    {
      if( raf != null )
        raf.close();

      // Closing a RandomAccessFile also closes its channel, so the channel is closed here only if
      // it is still open.
      if( ( fileChannel != null ) && ( fileChannel.isOpen() ) )
        fileChannel.close();
    }
    catch( IOException exception )
    {
      LOGGER.error( "I/O exception", exception );
    }
  }


  public List<String> fileStatsBinsLines( String versionNumber )
  {
    return bins.fileStatsBinsLines( versionNumber );
  }


  public ByteBuffer fileStatsBinBuffer( String versionNumber )
  {
    return bins.fileStatsBinBuffer( versionNumber );
  }


  /**
   * Rebuilds the bins from scratch, feeding every sibling file into readFileAndAddValues in the
   * order File.listFiles returns them, which is not guaranteed to be sorted. Returns false as soon
   * as one file's read fails, leaving the bins partly filled. A file that cannot be found, or an
   * error on close, is only logged, and the loop moves on.
   */
  public boolean generateFileFromExistingRecording()
  {
    bins.clear();


    //read all the data files associated with a group/channel pair and accumulate statistical values
    File[] cirDataFiles = cirDataFiles();
    for( int i = 0; i < cirDataFiles.length; i++ )
    {
      // The record's own file reuses the channel opened in the constructor or setCirDataFile,
      // wherever cirDataFiles() lists it.
      if( fileChannelInitialised && cirDataFiles[ i ].getAbsolutePath().equals( cirDataFile.getAbsolutePath() ) ) //the channel record has the details of the current file already open
      {
        boolean ok = readFileAndAddValues( fileChannel, cirDataFiles[ i ] );
        if( !ok ) return false;
      }
      else
      {
        try
        {
          // Sibling files other than the record's own get a short-lived read-only channel, closed
          // after a successful read.
          RandomAccessFile raf = new RandomAccessFile( cirDataFiles[ i ], "r" );
          FileChannel fc = raf.getChannel();
          boolean ok = readFileAndAddValues( fc, cirDataFiles[ i ] );
          if( ok )
          {
            raf.close();
            fc.close();
          }
          else return false;
        }
        catch( FileNotFoundException exception )
        {
          LOGGER.error( "Error finding file", exception );
        }
        catch( IOException exception )
        {
          LOGGER.error( "I/O exception", exception );
        }
      }
    }

    return true;
  }


  /**
   * Picks the reader by the channel's storage type from CacheStats. Dense data is read through the
   * given channel; sparse data is reopened from dataFile by SparseFile, so fc is not used for it.
   * An unknown storage type fails the read.
   */
  private boolean readFileAndAddValues( FileChannel fc, File dataFile )
  {
    StorageType storageType = CacheStats.getInstance().channelStorageTypeFromIdxFiles( cirKey );
    if( storageType == null )
    {
      LOGGER.error( "Error identifying the channel storage type" );
      return false;
    }

    boolean readOK;

    if( storageType.isDense() )
      readOK = readFileAndAddValues_dense( fc );
    else
      readOK = readFileAndAddValues_sparse( dataFile );

    return readOK;
  }


  /**
   * Reads the whole file from offset 0 in blocks of 2048 values, converts each block to doubles
   * according to the channel's data type, and passes it to addValues. For example, with 4-byte
   * ints each block is 8192 bytes. A 10,000-byte file is read as 8192 and then 1808 bytes, that is
   * 2048 and then 452 values. The loop stops once totalBytesRead reaches 10,000.
   */
  private boolean readFileAndAddValues_dense( FileChannel fc )
  {
    ChannelDataType chDataType = CacheStats.getInstance().channelDataTypeFromIdxFiles( cirKey );
    if( chDataType == null )
    {
      LOGGER.error( "Error identifying the channel data type" );
      return false;
    }

    // Bytes per stored value; the buffer size and the value count of each read are derived from
    // it.
    int dataSizeBytes = chDataType.dataSizeBytes();

    try
    {
      //read 2048 values at a time
      long fileChannelBytes = fc.size();
      if( fileChannelBytes == 0 ) return false;   //empty data file

      // Block size in values; the byte buffer holds exactly one block of the channel's type.
      int numValues = 2048;
      double[] values = new double[ numValues ];
      ByteBuffer bBuffer = ByteBuffer.allocate( numValues * dataSizeBytes );

      long filePosition = 0;
      boolean keepReading = true;
      long totalBytesRead = 0;
      while( keepReading )
      {
        // clear resets position and limit, so each positioned read fills the buffer from the start
        // again.
        bBuffer.clear();
        int bytesRead = fc.read( bBuffer, filePosition );
        // If bytesRead is not a multiple of the value size, the integer division drops the
        // trailing partial value.
        int numValuesRead = bytesRead / dataSizeBytes;
        // Rewinds to position 0 so the typed views and get calls below start at the first byte
        // read.
        bBuffer.rewind();

        if( chDataType.isByte() )
        {
          // For narrower types, values is replaced by the array ArrayUtilities returns. Each call
          // is given the source type's no-value marker and the double no-value marker.
          byte[] tmpByteArray = new byte[ bytesRead / Byte.BYTES ];
          bBuffer.get( tmpByteArray );
          values = ArrayUtilities.toDoubleArray( tmpByteArray,
              ChannelDataType.byteNoValueAvailable(), ChannelDataType.doubleNoValueAvailable() );
        }
        else if( chDataType.isShort() )
        {
          short[] tmpShortArray = new short[ bytesRead / Short.BYTES ];
          bBuffer.asShortBuffer().get( tmpShortArray );
          values = ArrayUtilities.toDoubleArray( tmpShortArray,
              ChannelDataType.shortNoValueAvailable(), ChannelDataType.doubleNoValueAvailable() );
        }
        else if( chDataType.isInt() )
        {
          int[] tmpIntArray = new int[ bytesRead / Integer.BYTES ];
          bBuffer.asIntBuffer().get( tmpIntArray );
          values = ArrayUtilities.toDoubleArray( tmpIntArray,
              ChannelDataType.intNoValueAvailable(), ChannelDataType.doubleNoValueAvailable() );
        }
        else if( chDataType.isLong() )
        {
          long[] tmpLongArray = new long[ bytesRead / Long.BYTES ];
          bBuffer.asLongBuffer().get( tmpLongArray );
          values = ArrayUtilities.toDoubleArray( tmpLongArray,
              ChannelDataType.longNoValueAvailable(), ChannelDataType.doubleNoValueAvailable() );
        }
        else if( chDataType.isFloat() )
        {
          float[] tmpFloatArray = new float[ bytesRead / Float.BYTES ];
          bBuffer.asFloatBuffer().get( tmpFloatArray );
          values = ArrayUtilities.toDoubleArray( tmpFloatArray,
              ChannelDataType.floatNoValueAvailable(), ChannelDataType.doubleNoValueAvailable() );
        }
        else
          bBuffer.asDoubleBuffer().get( values, 0, numValuesRead );

        // Only the first numValuesRead entries are passed on. For doubles, the reused 2048-slot
        // array may hold stale values past a short final read, and those are not added.
        addValues( values, numValuesRead );
        totalBytesRead += bytesRead;
        // The file size is taken once, before the loop, and the loop ends when the bytes read
        // reach it.
        if( totalBytesRead >= fileChannelBytes ) keepReading = false;
        filePosition += bytesRead;
      }

      return true;
    }
    catch( IOException exception )
    {
      LOGGER.error( "I/O exception", exception );
      return false;
    }
  }


  /**
   * Opens the file as a SparseFile and walks its index space from 0 to the last stored index in
   * windows of 1000. For each window it asks CombinedSparseIndexValueFile for dense double values,
   * with VALUE as the intermediate type, and adds them. An empty file counts as success. For
   * example, with a last index of 2499 the windows are 0-999, 1000-1999 and 2000-2499; startIndex
   * then reaches 2500 and the loop ends.
   */
  private boolean readFileAndAddValues_sparse( File dataFile )
  {
    SparseFile sparseFile = new SparseFile( dataFile );
    try
    {
      ChannelDataType chDataType = CacheStats.getInstance().channelDataTypeFromIdxFiles( cirKey );
      if( chDataType == null )
      {
        LOGGER.error( "Error determining the channel data type for key: {}", cirKey );
        return false;
      }

      DataType valueType = chDataType.getDataType();

      boolean openOK = sparseFile.open();
      if( !openOK )
        LOGGER.error( "Error opening sparse file" );

      CombinedSparseIndexValueFile combinedSparseIndexValueFile = new CombinedSparseIndexValueFile( sparseFile, valueType, false );

      if( combinedSparseIndexValueFile.isFileEmpty() ) return true;  //empty data file

      //read 1000 indexes at a time
      long fileLastIndex = combinedSparseIndexValueFile.lastIndexValue().getIndex();
      IntermediateValueType intermediateValueType = IntermediateValueType.VALUE;

      long indexRange = 1000L;
      long startIndex = 0;
      long endIndex = startIndex + indexRange - 1;
      // Clamps the first window when the file's last index is below 999.
      if( endIndex > fileLastIndex ) endIndex = fileLastIndex;

      //repeatedly read in the dense values and process all the data values
      boolean keepIterating = true;

      while( keepIterating )
      {
        double[] values = combinedSparseIndexValueFile.getDenseValuesAsDoubles( startIndex, endIndex, intermediateValueType );
        // The count added is the length of the returned array, not the window width.
        int numValuesRead = values.length;
        addValues( values, numValuesRead );

        //update for the values to read
        startIndex = endIndex + 1;
        // Each window starts right after the previous one, so no index is read twice.
        endIndex = startIndex + indexRange - 1;

        if( startIndex > fileLastIndex ) keepIterating = false;
        if( endIndex > fileLastIndex ) endIndex = fileLastIndex;
      }

      return true;
    }
    catch( IOException exception )
    {
      LOGGER.error("I/O exception", exception );
      return false;
    }
    finally
    {
      // Runs on each return path, including a failed data-type lookup.
      sparseFile.close();
    }
  }


  /**
   * True when the prefix match in cirDataFiles() finds exactly one file.
   */
  private boolean isSingleDataFile()
  {
    File[] cirDataFiles = cirDataFiles();
    return cirDataFiles.length == 1;
  }


  /**
   * Derives the channel's file set from the name of cirDataFile. If the absolute path has no
   * underscore or no separator, only the record's own file is returned. For a file named
   * acc_x_3.dat the prefix is acc_x. Files such as acc_x_1.dat or ACC_X_2.dat match, while
   * acc_x_extra_1.dat does not, because its last underscore comes later.
   */
  private File[] cirDataFiles()
  {
    String dataFile = cirDataFile.getAbsolutePath();

    int last_underscore_index = dataFile.lastIndexOf( '_' );
    if( last_underscore_index == -1 ) return new File[]{ cirDataFile };

    int last_separator_index = dataFile.lastIndexOf( File.separator );
    if( last_separator_index == -1 ) return new File[]{ cirDataFile };

    // The name prefix is the file name up to its last underscore; every file in the same folder
    // whose lower-cased name starts with it and has its last underscore right after it counts as
    // part of this channel.
    final String dataGroupChannel = dataFile.substring( last_separator_index + 1, last_underscore_index );
    String cirDataFileDir = cirDataFileDir();
    File dataDir = new File( cirDataFileDir );
    File[] dataDirFiles = dataDir.listFiles( new FilenameFilter()
    {
      @Override
      public boolean accept( File dir, String name )
      {
        // Both the candidate name and the prefix are lower-cased, so the match ignores case.
        return name.lastIndexOf( '_' ) == dataGroupChannel.length() && name.toLowerCase().startsWith( dataGroupChannel.toLowerCase() );
      }
    } );

    // When the path's last underscore lies in the file name, the record's own file also passes the
    // filter. generateFileFromExistingRecording relies on this to reuse the open channel.
    return dataDirFiles;
  }


  public long count()
  {
    return bins.count();
  }


  public double min()
  {
    return bins.min();
  }


  public double max()
  {
    return bins.max();
  }


  public double mean()
  {
    return bins.mean();
  }


  public double rms()
  {
    return bins.rms();
  }


  public double sum()
  {
    return bins.sum();
  }


  public double sumSqs()
  {
    return bins.sumSqs();
  }


  public double integral()
  {
    return bins.integral();
  }


  /**
   * The record span covered by the bins runs from the first bin's start record number to the last
   * bin's end record number.
   */
  public long startRecNo()
  {
    return bins.firstBinStartRecNo();
  }


  public long endRecNo()
  {
    return bins.lastBinEndRecNo();
  }


  /**
   * Classified by the concrete subclass, not by cir.getChannelSourceType().
   */
  public boolean isDeviceRecord()
  {
    if( ( this instanceof ChannelStats ) ||
        ( this instanceof TimelineDevChannelsStats ) )
      return true;

    return false;
  }


  public boolean isSparseRecord()
  {
    if( ( this instanceof SparseChannelStats ) ||
        ( this instanceof TimelineSparseChannelsStats ) )
      return true;

    return false;
  }


  /**
   * Answers from the accumulated bins without touching the file, whereas statsForRange rereads the
   * data file.
   */
  public StatsProperties stats( long startRecNo, long endRecNo )
  {
    return bins.stats( startRecNo, endRecNo );
  }


  /**
   * For dense data the range is inclusive at both ends. Returns null whenever the file, its
   * storage type or its data type cannot be resolved.
   */
  public StatsProperties statsForRange( long startRecNo, long endRecNo )
  {
    //recalculate the stats values from the channel's data file
    return statsFromFile( startRecNo, endRecNo );
  }


  /**
   * Returns the text after the last colon. A key with no colon makes lastIndexOf give -1, so the
   * whole key is returned.
   */
  public String typeFromKey()
  {
    // example. "acc:x:dev"

    int secondColonIndex = cirKey.lastIndexOf( ":" );
    return cirKey.substring( secondColonIndex + 1 );
  }


  /**
   * Maps the suffix of this record's own key: dev, user and tl give MAINSTREAM, SPARSEDATA and
   * TIMELINE. Any other suffix, such as unknown from cirKey(cir), gives null.
   */
  public StatsType statsTypeFromKey( String cirKey )
  {
    StatsType channelSourceType;

    String type = typeFromKey();
    if( type.equals( "dev" ) )
      channelSourceType = StatsType.MAINSTREAM;
    else if( type.equals( "user" ) )
      channelSourceType = StatsType.SPARSEDATA;
    else if( type.equals( "tl" ) )
      channelSourceType = StatsType.TIMELINE;
    else
      channelSourceType = null;

    return channelSourceType;
  }


  /**
   * True only for the tl suffix. cirKey(cir) never produces tl, so such keys come through a
   * constructor that takes the key directly.
   */
  public boolean isTimelineStats()
  {
    String type = typeFromKey();
    return type.equals( "tl" );
  }


  /**
   * Makes sure a channel is open, then dispatches on the storage type from CacheStats, as
   * readFileAndAddValues does. If no channel is open yet, the data file path is rebuilt from the
   * recording folder and the file name held in the index files.
   */
  private StatsProperties statsFromFile( long startRecNo, long endRecNo )
  {
    if( !fileChannelInitialised )
    {
      //file channel not initialised, so work out the raf and file channel
      //from the data file name held in the index files

      File recDir = CacheStats.getInstance().getRecordingDir();
      String dataFileNameStr = CacheStats.getInstance().dataFileNameFromIdxFiles( cirKey );
      // The subfolder is the file name up to its first underscore, so acc_x_1.dat resolves to
      // recDir/acc/acc_x_1.dat.
      String dataDir = dataFileNameStr.substring( 0, dataFileNameStr.indexOf( "_" ) );
      File cirDataFile = new File( recDir + File.separator + dataDir + File.separator + dataFileNameStr );
      boolean cirDataFileOK = setCirDataFile( cirDataFile );
      if( !cirDataFileOK ) return null;

      fileChannelInitialised = true;
    }

    StorageType storageType = CacheStats.getInstance().channelStorageTypeFromIdxFiles( cirKey );
    if( storageType == null )
    {
      LOGGER.error( "Error identifying the channel storage type" );
      return null;
    }

    ChannelDataType chDataType = CacheStats.getInstance().channelDataTypeFromIdxFiles( cirKey );
    if( chDataType == null )
    {
      LOGGER.error( "Error identifying the channel data type" );
      return null;
    }

    StatsProperties statsProperties;

    if( storageType.isDense() )
      statsProperties = statsFromDenseDataFile( chDataType, startRecNo, endRecNo );
    else
      statsProperties = statsFromSparseDataFile( chDataType, startRecNo, endRecNo );

    return statsProperties;
  }


  /**
   * Reads the requested span with one positioned read on fileChannel. The byte offset assumes the
   * file begins at the first bin's start record, so the bins must already hold at least one bin.
   * For example, with 2-byte shorts, a first bin starting at record 100 and a request for records
   * 150 to 199, 50 values are read from byte offset 100.
   */
  private StatsProperties statsFromDenseDataFile( ChannelDataType chDataType, long startRecNo, long endRecNo )
  {
    int dataSizeBytes = chDataType.dataSizeBytes();

    long recordingStartRecNo = bins.firstBin().getStartRecNo();

    try
    {
      int numValues = (int)( endRecNo - startRecNo + 1 );
      double[] values = new double[ numValues ];
      ByteBuffer bBuffer = ByteBuffer.allocate( numValues * dataSizeBytes );

      long filePosition = ( startRecNo - recordingStartRecNo ) * dataSizeBytes;
      int bytesRead = fileChannel.read( bBuffer, filePosition );
      int numValuesRead = bytesRead / dataSizeBytes;

      bBuffer.rewind();
      if( chDataType.isByte() )
      {
        byte[] tmpByteArray = new byte[ bytesRead / Byte.BYTES ];
        bBuffer.get( tmpByteArray );
        values = ArrayUtilities.toDoubleArray( tmpByteArray,
            ChannelDataType.byteNoValueAvailable(), ChannelDataType.doubleNoValueAvailable() );
      }
      else if( chDataType.isShort() )
      {
        short[] tmpShortArray = new short[ bytesRead / Short.BYTES ];
        bBuffer.asShortBuffer().get( tmpShortArray );
        values = ArrayUtilities.toDoubleArray( tmpShortArray,
            ChannelDataType.shortNoValueAvailable(), ChannelDataType.doubleNoValueAvailable() );
      }
      else if( chDataType.isInt() )
      {
        int[] tmpIntArray = new int[ bytesRead / Integer.BYTES ];
        bBuffer.asIntBuffer().get( tmpIntArray );
        values = ArrayUtilities.toDoubleArray( tmpIntArray,
            ChannelDataType.intNoValueAvailable(), ChannelDataType.doubleNoValueAvailable() );
      }
      else if( chDataType.isLong() )
      {
        long[] tmpLongArray = new long[ bytesRead / Long.BYTES ];
        bBuffer.asLongBuffer().get( tmpLongArray );
        values = ArrayUtilities.toDoubleArray( tmpLongArray,
            ChannelDataType.longNoValueAvailable(), ChannelDataType.doubleNoValueAvailable() );
      }
      else if( chDataType.isFloat() )
      {
        float[] tmpFloatArray = new float[ bytesRead / Float.BYTES ];
        bBuffer.asFloatBuffer().get( tmpFloatArray );
        values = ArrayUtilities.toDoubleArray( tmpFloatArray,
            ChannelDataType.floatNoValueAvailable(), ChannelDataType.doubleNoValueAvailable() );
      }
      else
        bBuffer.asDoubleBuffer().get( values, 0, numValuesRead );

      // Given only the values actually read, and the sample time in seconds, as getDt_S computes
      // it.
      return new StatsProperties( values, numValuesRead, cir.getSampleTime_nS() / 1000000000.0 );
    }
    catch( IOException exception )
    {
      LOGGER.error( "I/O exception", exception );
      return null;
    }
  }


  /**
   * Opens the record's data file as a SparseFile and lets CombinedSparseIndexValueFile expand
   * startRecNo to endRecNo into dense doubles. Unlike the bulk sparse reader, a failed open or an
   * empty file returns null. The file is closed in finally.
   */
  private StatsProperties statsFromSparseDataFile( ChannelDataType chDataType, long startRecNo, long endRecNo )
  {
    //sparse storage type

    SparseFile sparseFile = new SparseFile( cirDataFile );
    try
    {
      DataType valueType = chDataType.getDataType();

      boolean openOK = sparseFile.open();
      if( !openOK )
      {
        LOGGER.error( "Error opening sparse file" );
        return null;
      }

      CombinedSparseIndexValueFile combinedSparseIndexValueFile = new CombinedSparseIndexValueFile( sparseFile, valueType, false );
      if( combinedSparseIndexValueFile.isFileEmpty() ) return null;  //empty data file

      IntermediateValueType intermediateValueType = IntermediateValueType.VALUE;
      double[] values = combinedSparseIndexValueFile.getDenseValuesAsDoubles(
          startRecNo,
          endRecNo,
          intermediateValueType );

      return new StatsProperties( values, values.length, cir.getSampleTime_nS() / 1000000000.0 );
    }
    catch( IOException exception )
    {
      LOGGER.error( "I/O exception", exception );
      return null;
    }
    finally
    {
      sparseFile.close();
    }
  }


  public abstract boolean addValue( double value );


  public abstract boolean addValues( double[] values );


  /**
   * Both bulk readers call this form, passing the number of valid entries at the front of the
   * array.
   */
  public abstract boolean addValues( double[] values, int numValues );


  public abstract boolean addValues( double[] values, int offset, int numValues );


  /**
   * Builds the lower-cased group:name:type key. MAINSTREAM maps to dev, SPARSEDATA to user, and
   * any other source type to unknown. For example, group ACC and name X from a mainstream channel
   * give acc:x:dev.
   */
  public static String cirKey( ChannelInfoRecord cir )
  {
    ChannelSourceType channelSourceType = cir.getChannelSourceType();

    String type;

    if( channelSourceType == ChannelSourceType.MAINSTREAM ) type = "dev";
    else if( channelSourceType == ChannelSourceType.SPARSEDATA ) type = "user";
    else type = "unknown";

    return cir.getGroup().toLowerCase() + ":" + cir.getName().toLowerCase() + ":" + type;
  }


  /**
   * Indexed form for data that carries its own record number and a marker flag with each value.
   */
  public abstract boolean addValue( long indexValue, double value, boolean markerValue );
}
