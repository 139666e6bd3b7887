/*
 * Reads a CSV recording's header and first few data rows through CSVReader at construction, then
 * derives timing facts from them: the sample interval from the first two buffered rows, the first
 * timestamp from the buffered rows, and the last timestamp by reading the end of the file
 * backwards. numberDataLinesInFile combines these into a row count that assumes evenly spaced
 * rows, so the file is never scanned line by line for it. channelMinMaxValues is the one full pass
 * over the file; it tracks each column's range and posts progress to the importer's JavaFX
 * progress bar when one is given.
 */
package csvUtils.importer.recording.csvfiles;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.pairs.DoubleMinMax;

import csvUtils.importer.CSVDataRow;
import csvUtils.importer.CSVDataRows;
import csvUtils.importer.CSVHeader;
import csvUtils.importer.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.ProgressBar;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyseCSVFiles
{
    private final Logger LOGGER = LoggerFactory.getLogger(AnalyseCSVFiles.class);

    protected CSVsRecordingImporter csvImporter;
    protected final File csvFile;

    protected CSVReader csvReader;
    /**
     * Rows CSVReader buffers from the top of the file; readLastLinesOfFile also takes this many
     * lines from the end.
     */
    protected int numberTopDataRowsToRead = 10;

    private ProgressBar progressBar;

    public AnalyseCSVFiles(CSVsRecordingImporter csvImporter, File csvFile)
    {
        this.csvImporter = csvImporter;
        this.csvFile = csvFile;

        // Field initialisers run before this constructor body, so the reader is created with the
        // 10-row limit.
        this.csvReader = new CSVReader(numberTopDataRowsToRead);

        // A failed read leaves csvReader null, which timeDiffBetweenFirstRows_nS reports as -1.
        boolean readOK = csvReader.readFile(csvFile.getAbsolutePath());
        if (!readOK)
            this.csvReader = null;

        // Without an importer progressBar stays null, and channelMinMaxValues then skips every
        // progress update.
        if (csvImporter != null)
            progressBar = csvImporter.progressBar;
    }

    public CSVReader getCSVReader()
    {
        return csvReader;
    }

    /**
     * File getting read can be really large, so reading it one record at a time may be slow (though it could be done via speciality classes)
     * So, simpler to work out the number of data rows, and then each data row in the CSVDataRows containing an element per row will be the same size
     */
    public int numberDataLinesInFile()
    {
        // A -1 interval means no reader and a zero interval gives no spacing, so no line count can be derived.
        long dt_nS = timeDiffBetweenFirstRows_nS();
        if (dt_nS == -1 || dt_nS == 0)
            return -1;

        long firstLineTime_nS = firstLineTime_nS();
        long lastLineTime_nS = lastLineTime_nS();
        if (firstLineTime_nS == -1 || lastLineTime_nS == -1)
            return -1;

        // Row count is the number of whole intervals plus one. For example, first 0 ns, last
        // 9,000,000 ns and dt 1,000,000 ns give 9 intervals and 10 rows; integer division drops
        // any part interval.
        long totalTime_nS = lastLineTime_nS - firstLineTime_nS;
        long numberDataLinesInFile = totalTime_nS / dt_nS;
        numberDataLinesInFile = numberDataLinesInFile + 1;

        return (int)numberDataLinesInFile;
    }

    public long firstLineTime_nS()
    {
        List<String> firstLines = readFirstLinesOfFile();
        // Takes the text of the first buffered data row rather than rereading the file.
        String firstLine = firstLines.getFirst();

        String[] lineTokens = firstLine.split(",", -1);
        if (lineTokens.length == 0)
            return -1;

        String firstLine_time = lineTokens[0];
        try
        {
            // Column 0 holds the timestamp; the header's timeIn_nS scales it to nanoseconds, and a
            // non-numeric field gives -1.
            double time = Double.parseDouble(firstLine_time);
            return (long)csvReader.getHeader().timeIn_nS(time);
        }
        catch (NumberFormatException exception)
        {
        }

        return -1;
    }

    public long lastLineTime_nS()
    {
        List<String> lastLines = readLastLinesOfFile();
        // readLastLinesOfFile returns lines in file order, so the last element is the file's final
        // line.
        String lastLine = lastLines.getLast();

        String[] lineTokens = lastLine.split(",", -1);
        if (lineTokens.length == 0)
            return -1;

        String lastLine_time = lineTokens[0];
        try
        {
            double time = Double.parseDouble(lastLine_time);
            return (long)csvReader.getHeader().timeIn_nS(time);
        }
        catch (NumberFormatException exception)
        {
        }

        return -1;
    }

    public long timeDiffBetweenFirstRows_nS()
    {
        if (csvReader == null)
            return -1;

        CSVHeader csvHeader = csvReader.getHeader();

        CSVDataRows dataRows = csvReader.getDataRows();

        // Needs at least two buffered data rows; the interval is taken from them alone, and fewer
        // gives -1.
        if (dataRows.size() < 2)
            return -1;
        CSVDataRow dataRow0 = dataRows.get(0);
        CSVDataRow dataRow1 = dataRows.get(1);

        // Both times come from each row's first value, the time column, so the result is negative
        // if the rows run backwards in time.
        long dataRow0_nS = (long)csvHeader.timeIn_nS(dataRow0.getValues().getFirst());
        long dataRow1_nS = (long)csvHeader.timeIn_nS(dataRow1.getValues().getFirst());

        return dataRow1_nS - dataRow0_nS;
    }

    public List<String> readFirstLinesOfFile()
    {
        // Returns only the rows buffered at construction, at most numberTopDataRowsToRead of them.
        List<String> firstLines = new ArrayList<>();

        CSVDataRows dataRows = csvReader.getDataRows();
        for (CSVDataRow dataRow : dataRows.getDataRows())
        {
            String line = dataRow.getLine();
            firstLines.add(line);
        }

        return firstLines;
    }

    public List<String> readLastLinesOfFile()
    {
        // Reads the file from its end as UTF-8 with a 4096-byte buffer, so only the tail is
        // touched however large the file is.
        ReversedLinesFileReader.Builder builder = ReversedLinesFileReader.builder();

        List<String> lastLines;

        try (ReversedLinesFileReader reader = builder
                .setFile(csvFile)
                .setBufferSize(4096)
                .setCharset(StandardCharsets.UTF_8)
                .get())
        {
            // readLines returns lines newest first; an IOException gives an empty list.
            lastLines = reader.readLines(numberTopDataRowsToRead);
        }
        catch (IOException exception)
        {
            return new ArrayList<>();
        }

        // Reversing restores file order for callers such as lastLineTime_nS.
        return lastLines.reversed();
    }

    public Map<String, DoubleMinMax> channelMinMaxValues()
    {
        Map<String, DoubleMinMax> channelMinMaxValues = new HashMap<>();

        String[] columnHeaders = null;

        // One row object is reused for every line; setLine followed by process re-parses it each
        // time.
        CSVDataRow dataRow = new CSVDataRow();

        // The estimate is used only to scale the progress fraction.
        int numberDataLinesInFile = numberDataLinesInFile();

        try (BufferedReader br = new BufferedReader(new FileReader(csvFile)))
        {
            try
            {
                String line;
                // Starting at -1 makes the header line number 0 and the first data line number 1.
                int lineCounter = -1;
                while ((line = br.readLine()) != null)
                {
                    lineCounter++;

                    if (lineCounter == 0)
                    {
                        // The header names become the map keys, with quotes removed and spaces
                        // trimmed.
                        String[] rawColumnHeaders = line.split(",");
                        if (rawColumnHeaders.length == 0)
                            return new HashMap<>();

                        columnHeaders = new String[rawColumnHeaders.length];

                        for (int i = 0; i< rawColumnHeaders.length; i++)
                        {
                            String columnHeader = rawColumnHeaders[i];
                            String columnHeaderQuotesFree = columnHeader.replace("\"", "").trim();
                            columnHeaders[i] = columnHeaderQuotesFree;

                            // Repeated header names share one key, so their columns pool into a
                            // single range.
                            channelMinMaxValues.put(columnHeaderQuotesFree, new DoubleMinMax());
                        }
                    }
                    else
                    {
                        //< values may be strings, but ignore them
                        dataRow.setLine(line);
                        // A single row that fails to parse abandons the whole scan and returns an
                        // empty map, dropping the ranges gathered so far.
                        boolean ok = dataRow.process();
                        if (!ok)
                            return new HashMap<>();

                        List<Double> values = dataRow.getValues();

                        // Values are matched to columns by position; null values are skipped and
                        // leave that column's range unchanged.
                        for (int i=0; i<columnHeaders.length; i++)
                        {
                            String columnHeader = columnHeaders[i];
                            Double value = values.get(i);

                            if (value != null)
                                channelMinMaxValues.get(columnHeader).updateMinMax(value);
                        }
                    }

                    double percentageComplete = (double)lineCounter / numberDataLinesInFile;
                    if ( (lineCounter % 10000) == 0 )
                    {
                        // The bar is updated on the JavaFX thread, since controls must not be
                        // changed from this reading thread.
                        JavaFXUtilities.runOnFxThread(() ->
                        {
                            if (progressBar != null)
                                progressBar.setProgress(percentageComplete);
                        });
                    }
                }
            }
            catch (FileNotFoundException exception)
            {
                LOGGER.error("CSV file not found", exception);
            }
            catch (IOException exception)
            {
                LOGGER.error("Exception processing CSV file", exception);
            }
        }
        catch (IOException exception)
        {
            // This catch covers failures opening or closing the file; after logging, whatever
            // ranges were gathered are returned.
            LOGGER.error("Exception processing CSV file", exception);
        }

        return channelMinMaxValues;
    }
}
