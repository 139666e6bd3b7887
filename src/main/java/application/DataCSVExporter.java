package application;

import Channels.ChannelInfoRecord;

import annotations.Annotation;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.UnitConverter;
import com.elsano.qc.utils.pairs.ObjectObjectPair;

import csvUtils.CSVIOif;
import csvUtils.CSVOptions;

import dataSource.BufferDataStats;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.SaveDataStruct;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.StreamSourceView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.Alert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ConfigManager;

public abstract class DataCSVExporter implements Runnable, CSVIOif
{

  private static final Logger LOGGER = LoggerFactory.getLogger(DataCSVExporter.class);

  /**
   * uID is shared by reader and writer thread names and incremented without synchronisation.
   */
  static int uID = 0;

  /**
   * The CSV header string
   */
  protected String headerString = null;

  /**
   * Set to true when tidy up should start because of a failure or unexpected return data
   */
  protected boolean terminateFromDataRead = false;
  /**
   * The stream data view where data will be read from.
   */
  protected final StreamSourceView dataView;
  protected final SaveDataStruct saveDataStruct;
  protected final CSVOptions csvOptions;
  /**
   * Contains the sorted annotation list or null if there are no annotations
   */
  protected List<Annotation> sortedAnnotations = null;
  /**
   * The data reader thread
   */
  protected Thread readThread = new Thread(this);
  /**
   * Set to allow the read thread to exit before it should.
   */
  protected volatile boolean terminateReadThread = false;
  /**
   * The number of data fields (channels) being saved
   */
  protected int fileSetDataFields;
  /**
   * The reply Q. The data read is placed in this object.
   */
  protected LinkedBlockingQueue<GroupedSourceDataBufferLists> replyQ = new LinkedBlockingQueue<>();
  /**
   * Used to signal that data processing has begun and another read can be initiated.
   *
   */
  protected AtomicBoolean dataProcessingBegun = new AtomicBoolean(false);
  /**
   * Set true if just one file in the file set
   */
  protected boolean useOneFile = false;
  /**
   * Used to count lines in the current file and avoid too many being written.
   */
  protected long requiredLinesInCurrentFile = 0;
  /**
   * Counts the lines in the file currently being written.
   */
  protected long countLinesInCurrentFile = 0;

  /**
   * Records the total lines processed
   */
  protected long countTotalLines = 0;
  /**
   * The data that is being processed to generate the CSV data.
   */
  protected GroupedSourceDataBufferLists dataForProcessing = null;
  /**
   * An array holding the current indexes for each channel group being saved.
   */
  protected int[] dataProcessingIdx;
  /**
   * An array of flags indicating data from a channel group has been used and
   * its index should be advanced after the line generation.
   */
  protected boolean[] dataHasBeenUsed;

  protected Map<ChannelInfoRecord, Integer> channelColumnIndices;
  protected ObjectObjectPair<Integer, UnitConverter.Unit> timeDivisorUnitPair;

  public DataCSVExporter(StreamSourceView dataView, SaveDataStruct saveDataStruct,
                          CSVOptions csvOptions)
  {
    this.dataView = dataView;
    this.saveDataStruct = saveDataStruct;
    this.csvOptions = csvOptions;
    if(saveDataStruct.annotations != null)
    {
      // sortedAnnotations stays null when there are no annotations, and that turns off the
      // annotation columns.
      this.sortedAnnotations = saveDataStruct.annotations.getSortedAnnotationList();
    }

    this.readThread.setName("DataCSVReader_" + uID++);
  }

  protected void initialise()
  {
    long dt_nS = this.dataView.getSamplePeriod_nS();
    this.timeDivisorUnitPair = UnitConverter.time_nS_divisor_unit(dt_nS);

    // Work out the number of files from the data set lines and lines per file.
    long fileCount = this.csvOptions.dataSetLines / this.csvOptions.linesPerFile;
    if(fileCount * this.csvOptions.linesPerFile < this.csvOptions.dataSetLines)
    {
      fileCount += 1;
    }
    this.csvOptions.setNumberOfFiles((int)fileCount);
    // The file index format depends on the number of files, so this call has to come after
    // setNumberOfFiles.
    this.csvOptions.createFileIndexFormat(); // after the number of files has been defined.
    createHeaderString();
  }

  protected String annotationTypeToString(Annotation anno)
  {
    String retVal = null;
    if(anno.getUserType() != null)
      retVal = anno.getUserType();

    if(retVal == null)
      retVal = anno.getAnnotationType().toString();

    return retVal;
  }

  protected String textDataToString(Annotation anno)
  {
    StringBuilder sb = new StringBuilder();
    if(anno.getText() != null)
    {
      for(String s: anno.getText())
        sb.append(s);
    }
    if(anno.getAdditionText() != null)
    {
      for(String s: anno.getAdditionText())
        sb.append(s);
    }
    String retVal = sb.toString();
    // Double quotes become single quotes because the text is written inside double quotes.
    retVal = retVal.replaceAll("\"", "'");
    return retVal;
  }

  protected void getLineAnnotations(StringBuilder sb, long thisRecord, String delimiter)
  {
    if(this.sortedAnnotations != null)
    {
      boolean annoFound = false;

      for (Annotation anno : this.sortedAnnotations)
      {
        if (anno.getStartRecordNumber() == thisRecord)
        {
          sb.append(delimiter);
          sb.append("\"").append(annotationTypeToString(anno)).append("\"");
          sb.append(delimiter);
          sb.append("\"").append(textDataToString(anno)).append("\"");
          annoFound = true;
        }
      }
      // When no annotation matches, two empty cells keep the annotation columns aligned. When
      // several match, each adds its own pair of cells.
      if (!annoFound)
      {
        // empty annotation type and text columns
        sb.append(delimiter);
        sb.append(delimiter);
      }
    }
  }

  protected String getHostTime(long timeStampOfRow_nS)
  {
    // Convert the nanoseconds since 1970-01-01T00:00:00Z back to an instant object
    long initialTime_nS = ConfigManager.getInstance().getAppConfigManager().getRecordingStartDateTime_nS();
    long absoluteTime_nS = initialTime_nS + timeStampOfRow_nS;
    // The epoch nanoseconds are split into whole seconds and the nanosecond remainder that Instant
    // expects. For example, 1_500_000_000 gives 1 s and 500_000_000 nS.
    Instant instant = Instant.ofEpochSecond(absoluteTime_nS / 1_000_000_000L, absoluteTime_nS % 1_000_000_000L);

    // Convert instant to a LocalDateTime in the system default time zone
    LocalDateTime dateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());

    // Define a formatter for printing
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss.SSSSSSSSS");
    return dateTime.format(formatter);
  }

  /**
   * Show an alert dialog on the FX thread from this non Fx thread
   * @param exception the exception received cause by the error
   */
  protected void showAlertDialog(IOException exception)
  {
    // This shows an alert dialog on the application thread.
    JavaFXUtilities.runOnFxThread(new Runnable()
    {
      @Override
      public void run()
      {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(Globals.primaryStage);
        alert.setTitle("Error Exporting to CSV");
        alert.setHeaderText("An error occurred exporting to CSV");
        String message = exception.getMessage();
        alert.setContentText(message);
        alert.showAndWait();
      }
    });

  }
  /**
   * Set the required lines in current file.
   * @param useOneFile set true to force use of just one file.
   * @param linesPerFile the rquired number of lines in the file.
   */
  protected void setRequiredLinesInCurrentFile(boolean useOneFile, long linesPerFile)
  {
    this.countLinesInCurrentFile = 0;
    this.requiredLinesInCurrentFile = linesPerFile;
    // The flag is stored but never read in this class.
    this.useOneFile = useOneFile;
  }

  protected void setDataForProcessing(GroupedSourceDataBufferLists dataBufferList)
  {
    this.dataForProcessing = dataBufferList;
    final int newArraySize;
    // A null data set keeps the current array length and resets indices to zero. dataProcessingIdx
    // must therefore already exist before the first null call.
    if(this.dataForProcessing == null)
      newArraySize = this.dataProcessingIdx.length;
    else
      newArraySize = dataBufferList.size();
    this.dataProcessingIdx = new int[newArraySize];
    this.dataHasBeenUsed = new boolean[newArraySize];
  }

  protected void toCSV()
  {
    boolean done = false;
    int thisFileIdx = 1;
    final String path = this.csvOptions.csvFile.getPath();

    // This assumes the path contains a '.'. Without one, lastIndexOf returns -1 and substring
    // throws.
    int pos = path.lastIndexOf(".");
    String fNameBase = path.substring(0, pos);
    String fNameExt = path.substring(pos);
    final long linesPerFile;
    if(this.csvOptions.forceOneFile)
    {
      linesPerFile = this.saveDataStruct.getNumberOfRecords();
    }
    else
    {
      linesPerFile = (long) this.csvOptions.linesPerFile;
    }
    this.saveDataStruct.setNumberOfFiles(this.csvOptions.getNumberOfFiles());
    // The read thread is started only here, so a second call to toCSV would throw
    // IllegalThreadStateException.
    this.readThread.start();
    List<File> csvFilesWritten = new ArrayList<>();

    while (!done)
    {
      // A cancellation request still writes one more file before the loop exits.
      if (this.saveDataStruct.terminate.get()) {
        done = true;
      }

      try
      {
        this.saveDataStruct.incrementFileCount(); // Updates bindable values.
        this.saveDataStruct.setFileCopyPercent(0);

        this.setRequiredLinesInCurrentFile(this.csvOptions.forceOneFile, linesPerFile);
        final String fileName = this.csvOptions.createFileName(fNameBase, thisFileIdx);
        FileWriter fw = new FileWriter(fileName + fNameExt);
        BufferedWriter writer = new BufferedWriter(fw);
        File f = new File(fileName + fNameExt);
        this.saveDataStruct.setCurrentDestFileName(f.getName()); // Updates bindable values.

        this.csvSaveToFile(writer, this.csvOptions.getDelimiter(),
            this.csvOptions.getLineTerminator());
        csvFilesWritten.add(f);
        writer.close();
      }
      catch (IOException exception)
      {
        showAlertDialog(exception);
        this.terminateReadThread = true;
        this.saveDataStruct.complete.set(true);  // Updates bindable values.
        return;
      }

      thisFileIdx += 1;

      // The loop ends after the last file whose index is within the file count. Early termination
      // from the data read does not break out here; the remaining files get written empty.
      done = thisFileIdx > this.csvOptions.getNumberOfFiles();

    } // end of the loop writing data out to the file set.

    this.terminateReadThread = true;
    this.saveDataStruct.complete.set(true); // Updates bindable values.

    // On cancellation, every file completed so far is deleted. A file that failed with an
    // IOException is not in the list.
    if (this.saveDataStruct.terminate.get())
    {
      // User cancelled export, delete the files that have been written to
      for (File csvFile : csvFilesWritten)
      {
        try
        {
          Files.delete(csvFile.toPath());
        }
        catch (IOException exception)
        {
          LOGGER.error("Failed to delete partially written CSV file after export cancelled", exception);
        }
      }
    }

  }

  /**
   * The method to run in the read thread
   */
  @Override
  public void run()
  {
    boolean done = false;
    boolean readPending = false;
    final int readLen = this.csvOptions.linesPerFile; // the amount of data to read each time.
    final int readZoomLevel = 1;
    long startRec =  this.saveDataStruct.getRangeStart();
    long endRec  =  this.saveDataStruct.getRangeEnd();
    DeviceChannels deviceChannelsRef = this.saveDataStruct.deviceChannelsRef;
    this.fileSetDataFields = deviceChannelsRef.size();
    BufferDataStats[] bufferDataStats;

    bufferDataStats = BufferDataStats.makeArrayBufferDataStatsFull(deviceChannelsRef.size());

    while(!done)
    {
      if(startRec >= endRec)
      {
        // At the end of the range, the loop exits once the writer has signalled it took a
        // block, or has asked the read thread to stop. This stops the end marker from being
        // queued before the last data block is consumed.
        done = this.dataProcessingBegun.getAndSet(false) || this.terminateReadThread;
        if (!done)
        {
          Thread.yield();
        }
      }
      else
      {
        // Only one read is outstanding at a time. The next read waits until the queue is empty and
        // the writer has begun processing the previous block.
        if(!readPending && this.replyQ.isEmpty())
        {
          // send another read request - set readPending here
          if(deviceChannelsRef.isEmpty())
          {
            done = true;
          }
          else
          {
            // read request to get readLen items
            ReadRequestBlock rrb = new ReadRequestBlock(this.replyQ, readLen,
                1.0, deviceChannelsRef, startRec , -1, bufferDataStats,
                -1, -1, null);

            this.dataView.readData(rrb);
            startRec += readLen;
            readPending = true;
          }
        }
        else
        {
          // processing begun? This is signalled by the dataProcessingBegun flag being set by
          // the write thread.
          if (this.dataProcessingBegun.getAndSet(false))
          {
            readPending = false;
          }
          else
          {
            Thread.yield();
          }
          // terminateReadThread is volatile, so the writer thread's request to stop is seen here.
          done = this.terminateReadThread;
        } // not a pending data read
      } // not end of record range

    } // end of the read queue loop

    // Add a marker for the end of data.
    try
    {
      // This end marker is always queued, even after early termination, so the writer's take() can
      // return.
      this.replyQ.put(GroupedSourceDataBufferLists.createNoDataForRangeBuffer());
    }
    catch (InterruptedException e)
    {
      LOGGER.error("DataCSVExporter read thread interrupted while putting end of data message in queue", e);
    }
  }

  @Override
  public void csvTidyUp()
  {
    // tidy up code goes here. Not used at present
  }

  @Override
  public boolean csvTerminate()
  {
    return this.saveDataStruct.terminate.get();
  }

  @Override
  public String csvGetHeaderLine(String delimiter)
  {
    // Header created in create column description strings.
    return headerString;
  }

  @Override
  public String csvGetNextLine()
  {
    String line;
    // keep track of how full the file is
    final int percentDone;
    // Progress stays at 0 for the first two lines. After that it is the share of the required
    // lines, for example 50 of 200 gives 25.
    if (this.countLinesInCurrentFile <= 1)
    {
      percentDone = 0;
    }
    else
    {
      percentDone = (int)((float)this.countLinesInCurrentFile /this.requiredLinesInCurrentFile * 100f);
    }
    this.saveDataStruct.fileCopyPercent.set(percentDone);

    // check to see if all lines have been added. Enough lines have been added to this file
    // if the number in this file has reached the required number.
    if (this.countLinesInCurrentFile == this.requiredLinesInCurrentFile)
    {
      line = "";  // end of section. An empty line signals this to the csv library.
      return line;
    }

    // all data processed in current data buffer?
    // data processing is done at the end of first (always same size) channel so
    // anything shorter than this is ignored.
    if (dataForProcessing != null)
    {
      // Only the first channel of group 0 is used to judge whether a block is used up. That
      // channel is taken to have the full record count.
      int dataRecords = this.dataForProcessing.get(0).bufferList.get(0).getValidDataElementLen();
      if (this.dataProcessingIdx[0] >= dataRecords)
      {
        // The data included a valid set of records but was the last set.
        setDataForProcessing(null);
      }
    }

    // ensure data is available
    if (dataForProcessing == null && !this.terminateFromDataRead)
    {
      // request new data block
      try
      {
        GroupedSourceDataBufferLists dataBufferList = this.replyQ.take();
        // A block with an empty first list is a placeholder. NoDataForRange or any unexpected code
        // stops the export early, while DummyData is ignored and produces an empty line.
        if (dataBufferList.get(0).bufferList.isEmpty()) // Placeholder buffer from real data buffer?
        {
          if (dataBufferList.errorCode == SourceDataBufferListErrorCode.NoDataForRange)
          {
            // no more data for the requested range
            this.terminateFromDataRead = true; // from this point the read is terminating early.
            this.terminateReadThread = true; // from this point the read is terminating early.
          }
          else if(dataBufferList.errorCode != SourceDataBufferListErrorCode.DummyData)
          {
            // Is there any other unexpected return of data? then try to tidy up
            // by terminating the writer with the current file as the last one.
            this.terminateFromDataRead = true; // from this point the read is terminating early.
            this.terminateReadThread = true; // from this point the read is terminating early.
          }
        }
        else if (dataBufferList != null)
        {
          setDataForProcessing(dataBufferList);
          // Setting this flag tells the read thread it may issue the next read.
          this.dataProcessingBegun.set(true);
        }
      }
      catch (InterruptedException e)
      {
        LOGGER.error("DataCSVExporter read thread interrupted while waiting for data in queue", e);
      }
    }


    // generate line
    if (dataForProcessing != null)
    {
      line = getLine(this.dataForProcessing, this.dataProcessingIdx, this.dataHasBeenUsed);

      // update data indexes.
      for (int i = 0; i < this.dataProcessingIdx.length; i++)
      {
        if (this.dataHasBeenUsed[i]) // has data for group i been used in this buffer set?
        {
          this.dataProcessingIdx[i]++;
          this.dataHasBeenUsed[i] = false;
        }
      }
      this.countLinesInCurrentFile += 1;
    }
    else
    {
      line = "";
    }
    return line;
  }

  /**
   * Format and return a line ready for writing to a csv file
   *
   * @param dataForProcessing The data for processing (the data buffer)
   * @param dataProcessingIdx The array of indexes to use (in)
   * @param dataHasBeenUsed   a flag set true where the data has been used (out - set true)
   * @return the string version of the line.
   */
  protected String getLine(GroupedSourceDataBufferLists dataForProcessing,
                         int[] dataProcessingIdx, boolean[] dataHasBeenUsed)
  {
    StringBuilder sb = new StringBuilder();
    String delimiter = this.csvOptions.getDelimiter();
    // Each call to getLine consumes one record number, so record and time follow countTotalLines
    // across all files.
    long thisRecord = this.saveDataStruct.getRangeStart() + this.countTotalLines++;
    long timeStamp_nS = thisRecord * this.dataView.getSamplePeriod_nS();

    getLineData(dataForProcessing,dataProcessingIdx, dataHasBeenUsed, fileSetDataFields, sb,
        thisRecord, timeStamp_nS, delimiter, this.csvOptions.valuePrecision, this.csvOptions.displayHostTime);
    getLineAnnotations(sb, thisRecord, delimiter);

    return sb.toString();
  }

  /**
   * export to the csv files.
   */
  public void export()
  {
    // create the write task
    Runnable r = () ->
    {
      toCSV();
      // call this DataView methods to shut down the data view
      this.dataView.shutdownNoDelete();
    };

    final Thread thread = new Thread(r);
    thread.setName("DataCSVWriter_" + uID++);
    thread.start();
  }

  /**
   * Create the header string for the output file.
   */
  protected abstract void createHeaderString();

  /**
   * Get the line data from the given data buffer with the given properties.
   * @param groupedSourceDataBufferLists the source data from which the line will be generated
   * @param groupedDataIndex the indexes into each of the channel buffers
   * @param groupedDataUsed the usage state - has values have been used
   * @param dataFields the data fields (same as header fields)
   * @param sb the string builder that will be used to create the data line.
   * @param thisRecordNo The absolute record number
   * @param timeStamp_nS The current timestamp (stream time)
   * @param delimiter The data delimiter
   * @param valuePrecision the precision of the value
   * @param showHostTime set true to show the host time. False to show the current stream time.
   */
  protected abstract void getLineData(GroupedSourceDataBufferLists groupedSourceDataBufferLists,
                    int[] groupedDataIndex,
                    boolean[] groupedDataUsed,
                    int dataFields, StringBuilder sb, long thisRecordNo, long timeStamp_nS,
                    String delimiter, int valuePrecision, boolean showHostTime);


} // class end
