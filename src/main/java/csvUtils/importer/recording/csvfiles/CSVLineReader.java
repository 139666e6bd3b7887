package csvUtils.importer.recording.csvfiles;

import com.elsano.qc.files.utils.OptimizedRandomAccessFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Random access to a CSV data line by timestamp, using a byte-offset table for each data line.
 */
public class CSVLineReader
{
    private final File file;
    private final CSVFile csvFile;
    private OptimizedRandomAccessFile randomAccessFile;

    //< File position of the start of each data line
    private long[] lineStartPositionsBytes;

    public CSVLineReader(File file)
    {
        this.file = file;
        // Building this reads the file's first and last lines, so the file must be readable before
        // openFile().
        this.csvFile = new CSVFile(file);
    }

    public CSVFile getCsvFile()
    {
        return csvFile;
    }

    /**
     * Must come before buildLineLookup() and readLine().
     */
    public boolean openFile()
    {
        try
        {
            randomAccessFile = new OptimizedRandomAccessFile(file, "r");
        }
        catch (FileNotFoundException exception)
        {
            return false;
        }
        return true;
    }

    public boolean closeFile()
    {
        try
        {
            randomAccessFile.close();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * The table size comes from the estimated line count; a file with more lines stops at that
     * count, and one with fewer leaves zeros at the end.
     */
    public boolean buildLineLookup()
    {
        boolean keepReading = true;

        int numberElements = (int)csvFile.numberDataLinesInFile;
        lineStartPositionsBytes = new long[numberElements];

         try
         {
             // Starts at -1 so the header line's position is not stored.
             int dataLineNumber = -1;
             while (keepReading)
             {
                 long filePosBytes = randomAccessFile.getFilePointer();
                 String line = randomAccessFile.readLine();
                 if (line == null)
                     keepReading = false;
                 else
                 {
                     //< At this point the lineStartPositionsBytes array has already been set up with the number of elements in the file

                     //< Don't set the value at the start of the first line
                     if (dataLineNumber != -1)
                         lineStartPositionsBytes[dataLineNumber] = filePosBytes;
                 }

                 // Counted even at end of file, which stops the loop on the next test.
                 dataLineNumber++;

                 /*< CSV files may have blank lines at the end that should be ignored
                  * For these the dataLineNumber will now match the number of lines expected for a file, but there will be remaining lines
                  * Check this by having the condition that the dataLineNumber >= number elements (dataLineNumber isn't incremented for the first line)
                  */
                 if (dataLineNumber >= numberElements)
                     keepReading = false;
             }
         }
         catch (IOException exception)
         {
             return false;
         }

         return true;
    }

    /**
     * Inclusive at both ends.
     */
    public boolean isTime(long time_nS)
    {
        long startTime_nS = csvFile.startEndTimes_nS.getP();
        long endTime_nS = csvFile.startEndTimes_nS.getQ();
        return time_nS >= startTime_nS && time_nS <= endTime_nS;
    }

    public String readLine(long time_nS)
    {
        if (!isTime(time_nS))
            return null;

        long startTime_nS = csvFile.startEndTimes_nS.getP();
        long offsetTime_nS = time_nS - startTime_nS;
        // Assumes uniform spacing: start 1,000 nS, dt 500 nS, time 2,600 nS gives an offset of
        // 1,600 nS and line 3, rounded down.
        int dataLineNumber = (int)(offsetTime_nS / csvFile.dt_nS);

        // Needs buildLineLookup() to have run; a line past the table end throws.
        long lineStartPosBytes = lineStartPositionsBytes[dataLineNumber];
        try
        {
            randomAccessFile.seek(lineStartPosBytes);

            return randomAccessFile.readLine();
        }
        catch (IOException exception)
        {
            return null;
        }
    }
}
