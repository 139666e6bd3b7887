/*
 * Estimates key properties of a CSV recording without parsing every row, and separately scans the
 * whole file for per-column minimum and maximum values. The constructor reads the header and the
 * first rows through a CSVReader. Times come from the first column and are converted to
 * nanoseconds by the header. The data line count is derived from the first and last line times and
 * the step between the first two rows, which assumes a uniform sample step. The full scan reports
 * progress to the importer's JavaFX progress bar when there is one.
 */
package csvUtils.importer.recording.csvfile;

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

// Class to analyse a CSV file to determine some key recording sample attributes

public class AnalyseCSVFile {

    private final Logger LOGGER = LoggerFactory.getLogger(AnalyseCSVFile.class);

    protected CSVRecordingImporter csvImporter;

    protected final File csvFile;

    protected CSVReader csvReader;

    /**
     * Sets how many leading rows CSVReader buffers and also how many trailing lines
     * readLastLinesOfFile fetches.
     */
    protected int numberTopDataRowsToRead = 10;

    private ProgressBar progressBar;

    public AnalyseCSVFile(CSVRecordingImporter csvImporter, File csvFile) {

        this.csvImporter = csvImporter;

        this.csvFile = csvFile;

        csvReader = new CSVReader(numberTopDataRowsToRead);

        // The file is read once here; on failure csvReader is nulled, which
        // timeDiffBetweenFirstRows_nS turns into -1.
        boolean readOK = csvReader.readFile(csvFile.getAbsolutePath());
        if (!readOK) {
            csvReader = null;
        }

        // With a null importer there is no progress bar, so channelMinMaxValues reports no
        // progress.
        if (csvImporter != null) {
            progressBar = csvImporter.progressBar;
        }
    }

    public CSVReader getCSVReader() {
        return csvReader;
    }

    /**
     * Example: first time 0.0 s, last 9.99 s, step 0.01 s gives 9.99e9 / 1e7 = 999, plus 1 = 1000
     * lines.
     */
    public int numberDataLinesInFile() {

        long dt_nS = timeDiffBetweenFirstRows_nS();

        // A zero step is rejected so the division below cannot divide by zero.
        if (dt_nS == -1 || dt_nS == 0) {
            return -1;
        }

        long firstLineTime_nS = firstLineTime_nS();
        long lastLineTime_nS = lastLineTime_nS();
        if (firstLineTime_nS == -1 || lastLineTime_nS == -1) {
            return -1;
        }

        long totalTime_nS = lastLineTime_nS - firstLineTime_nS;

        // Integer division truncates any partial step; the +1 counts both the first and the last
        // line.
        long numberDataLinesInFile = totalTime_nS / dt_nS;
        numberDataLinesInFile += 1;

        return (int)numberDataLinesInFile;
    }

    /**
     * Uses the first buffered data row, not the header, and parses only its first comma-separated
     * token; an unparsable time gives -1.
     */
    public long firstLineTime_nS() {
        List<String> firstLines = readFirstLinesOfFile();
        String firstLine = firstLines.getFirst();

        String[] lineTokens = firstLine.split(",", -1);
        if (lineTokens.length == 0) {
            return -1;
        }

        String firstLine_time = lineTokens[0];

        double time;
        long firstLineTime_nS;
        try {
            time = Double.parseDouble(firstLine_time);
            firstLineTime_nS = (long)csvReader.getHeader().timeIn_nS(time);
        } catch (NumberFormatException exception) {
            return -1;
        }

        return firstLineTime_nS;
    }

    public long lastLineTime_nS() {
        List<String> lastLines = readLastLinesOfFile();
        // The last element is the file's final line, because readLastLinesOfFile returns lines in
        // time order.
        String lastLine = lastLines.getLast();

        String[] lineTokens = lastLine.split(",", -1);
        if (lineTokens.length == 0) {
            return -1;
        }

        String lastLine_time = lineTokens[0];

        double time;
        long lastLineTime_nS;
        try {
            time = Double.parseDouble(lastLine_time);
            lastLineTime_nS = (long)csvReader.getHeader().timeIn_nS(time);
        } catch (NumberFormatException exception) {
            return -1;
        }

        return lastLineTime_nS;
    }

    /**
     * Span from the first to the last data line time, in nanoseconds.
     */
    public long totalTime_nS() {

        long startTime_nS = firstLineTime_nS();
        long endTime_nS = lastLineTime_nS();

        return endTime_nS - startTime_nS;
    }

    public long timeDiffBetweenFirstRows_nS() {

        if (csvReader == null) {
            return -1;
        }

        CSVHeader csvHeader = csvReader.getHeader();

        CSVDataRows dataRows = csvReader.getDataRows();
        // Needs at least two data rows to have been read; fewer gives -1.
        if (dataRows.size() < 2) {
            return -1;
        }
        CSVDataRow dataRow0 = dataRows.get(0);
        CSVDataRow dataRow1 = dataRows.get(1);

        // The time is the row's first parsed value; casting to long drops fractional nanoseconds.
        long dataRow0_nS = (long)csvHeader.timeIn_nS(dataRow0.getValues().getFirst());
        long dataRow1_nS = (long)csvHeader.timeIn_nS(dataRow1.getValues().getFirst());

        return (dataRow1_nS - dataRow0_nS);
    }

    public List<String> readFirstLinesOfFile() {

        List<String> firstLines = new ArrayList<>();

        CSVDataRows dataRows = csvReader.getDataRows();
        for (CSVDataRow dataRow : dataRows.getDataRows()) {
            String line = dataRow.getLine();
            firstLines.add(line);
        }

        return firstLines;
    }

    public List<String> readLastLinesOfFile() {

        ReversedLinesFileReader.Builder builder = ReversedLinesFileReader.builder();

        List<String> lastLines;

        // The file is read backwards from its end in 4096-byte blocks decoded as UTF-8, so a large
        // file is not scanned from the start.
        try (ReversedLinesFileReader reader = builder
                .setFile(csvFile)
                .setBufferSize(4096)
                .setCharset(StandardCharsets.UTF_8)
                .get()) {

            // Returns up to numberTopDataRowsToRead lines, newest first.
            lastLines = reader.readLines(numberTopDataRowsToRead);

        } catch (IOException exception) {
            // An I/O error yields an empty list instead of throwing.
            return new ArrayList<>();
        }

        // Reverse the lines, so they are returned in time order

        return lastLines.reversed();
    }

    // Read the entire recording and find the min/max values

    public Map<String, DoubleMinMax> channelMinMaxValues() {

        Map<String, DoubleMinMax> channelMinMaxValues = new HashMap<>();

        String[] columnHeaders = null;

        // One CSVDataRow is reused for every line; each setLine and process call replaces its
        // values.
        CSVDataRow dataRow = new CSVDataRow();

        // A denominator of 1 keeps the progress division defined when there is no progress bar;
        // otherwise the count comes from the importer's config.
        long numberDataLinesInFile = 1;
        if (progressBar != null) {
            numberDataLinesInFile = csvImporter.csvConfig.numberDataLinesInFile;
        }

        try (BufferedReader br = new BufferedReader(new FileReader(csvFile))) {
            try {
                String line;
                int lineCounter = -1;
                while ((line = br.readLine()) != null) {

                    lineCounter += 1;

                    if (lineCounter == 0) {
                        // Process the header line

                        String[] rawColumnHeaders = line.split(",");
                        if (rawColumnHeaders.length == 0) {
                            return new HashMap<>();
                        }

                        columnHeaders = new String[rawColumnHeaders.length];

                        for (int i = 0; i < rawColumnHeaders.length; ++i) {

                            String columnHeader = rawColumnHeaders[i];
                            // Header cleanup example: a raw header of space, quote, Ch, two
                            // spaces, 1, quote becomes "Ch 1"; duplicate cleaned names share one
                            // DoubleMinMax.
                            String columnHeaderQuotesFree = columnHeader.replace("\"", "");
                            columnHeaderQuotesFree = columnHeaderQuotesFree.trim().replaceAll(" +", " ");
                            columnHeaders[i] = columnHeaderQuotesFree;

                            channelMinMaxValues.put(columnHeaderQuotesFree, new DoubleMinMax());
                        }

                    } else {

                        dataRow.setLine(line);
                        boolean ok = dataRow.process();
                        if (!ok) {
                            // A single row that fails to process discards all results, returning
                            // an empty map.
                            return new HashMap<>();
                        }

                        List<Double> values = dataRow.getValues();

                        // Values are matched to headers by column position, including the time
                        // column; null values leave that column's range unchanged.
                        for (int i = 0; i < columnHeaders.length; ++i) {

                            String columnHeader = columnHeaders[i];
                            Double value = values.get(i);
                            if (value != null) {
                                channelMinMaxValues.get(columnHeader).updateMinMax(value);
                            }
                        }
                    }

                    // Update the progress bar every 10000 lines
                    double percentageComplete =  (double)lineCounter/numberDataLinesInFile;
                    if (lineCounter % 10000 == 0 && progressBar != null) {
                        JavaFXUtilities.runOnFxThread(() -> progressBar.setProgress(percentageComplete));
                    }
                }

            } catch (FileNotFoundException exception) {
                // Read errors are logged and the ranges gathered so far are returned, not an empty
                // map.
                LOGGER.error("CSV file not found", exception);
            } catch (IOException exception) {
                LOGGER.error("Exception processing CSV file", exception);
            }
        } catch (IOException exception) {
            // This outer catch also covers failures opening or closing the file.
            LOGGER.error("Exception processing CSV file", exception);
        }

        return channelMinMaxValues;
    }
}
