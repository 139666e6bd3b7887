/*
 * Reads a CSV file line by line, treating the first line as the header and each later line as a
 * data row. readFile keeps the parsed header and at most a fixed number of data rows in fields for
 * later queries such as dataRowTime_nS. readTimeRange scans the whole file on its own, without
 * touching those fields, and returns the smallest and largest time values together with the units.
 * Each read resets errorMsg to "OK" and overwrites it on failure, so callers check the boolean or
 * null result and then read getErrorMsg.
 */
package csvUtils.importer;

import com.elsano.qc.utils.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVReader {
    // Attributes
    // -------
    // Get class logger
    private final Logger LOGGER = LoggerFactory.getLogger(CSVReader.class);

    /**
     * Limit on the data rows kept by readFile; the header line is not counted.
     */
    private final int numTopDataLinesToRead;
    private CSVHeader header;
    private CSVDataRows dataRows;

    private String errorMsg;

    // Constructors
    // ------------
    public CSVReader() {
        // The default keeps the header plus ten data rows.
        this(10); // Convenience method
    }

    public CSVReader(int numTopDataLinesToRead) {
        this.numTopDataLinesToRead = numTopDataLinesToRead;

        header = null;
        dataRows = null;
    }

    // Methods
    // -------
    public String getErrorMsg() { return errorMsg; }

    public boolean readFile(File csvFile) {
        String absolutePath = csvFile.getAbsolutePath();
        return readFile(absolutePath);
    }

    public boolean readFile(String csvFile) {
        // A fresh CSVDataRows is made per call, so rows from an earlier read are discarded even if
        // this read fails.
        dataRows = new CSVDataRows();
        errorMsg = "OK";

        BufferedReader br = null;
        boolean ok;
        try {
            br = new BufferedReader(new FileReader(csvFile));

            String line;
            int lineCounter = -1;

            while ((line = br.readLine()) != null) {
                // lineCounter is 0 for the header, so with the default limit of 10 the loop stops
                // right after the tenth data row is added.
                lineCounter++;

                if (lineCounter==0) { // Header line
                    header = new CSVHeader(line);
                    ok = header.process();
                    if (!ok) {
                        errorMsg = "Error reading the CSV header";
                        return false;
                    }
                } else { // Data line
                    CSVDataRow dataRow = new CSVDataRow(line);
                    ok = dataRow.process();
                    if (!ok) {
                        errorMsg = "Error reading CSV line: " + lineCounter;
                        return false;
                    }
                    dataRows.add(dataRow);
                }
                // Not a Multi-Rate File; allow only specified number of Data Rows to be read & processed
                if (lineCounter >= numTopDataLinesToRead) break;
            }
        } catch (IOException exception) {
            // Every IOException, whether from opening or from reading, is reported with this
            // not-found message.
            errorMsg = "CSV file not found: " + exception.getMessage();
            LOGGER.error("CSV file not found", exception);
            return false;
        } finally {
            // Close the file
            try {
                // The finally block also runs after the early returns above, so the reader is
                // closed on every exit path; on the normal path a close failure updates errorMsg
                // while readFile still returns true.
                if (br != null) br.close();
            } catch (IOException exception) {
                errorMsg = "Error closing the CSV file: " + exception.getMessage();
                LOGGER.error("Exception closing CSV file", exception);
            }
        }

        // If the file is single-rate, a single successful op is enough!
        return true;
    }

    public Object[] readTimeRange(String csvFile) {
        // These are sentinels: with no data rows, the result stays Long.MAX_VALUE and
        // -Long.MAX_VALUE.
        long minTime = Long.MAX_VALUE;
        long maxTime = -Long.MAX_VALUE;
        String timeUnits = null;

        errorMsg = "OK";

        BufferedReader br = null;
        try {
            String line;
            int lineCounter = -1;
            br = new BufferedReader(new FileReader(csvFile));

            while ((line = br.readLine()) != null) {
                lineCounter++;

                if (lineCounter==0) { // Header line
                    // This header is local, so the reader's own header field is left unchanged.
                    CSVHeader header = new CSVHeader(line);
                    boolean ok = header.process();
                    if (!ok) {
                        errorMsg = "Error reading the CSV header";
                        return null;
                    }
                    // Stays null unless the first header token is exactly two space-separated
                    // words.
                    timeUnits = header.timeUnits();
                } else { // Data line
                    CSVDataRow dataRow = new CSVDataRow(line);
                    boolean ok = dataRow.process();
                    if (!ok) {
                        errorMsg = "Error reading CSV line: " + lineCounter;
                        return null;
                    }
                    // 1st column is time
                    List<Double> rowValues = dataRow.getValues();
                    if (rowValues != null) {
                        if (!rowValues.isEmpty()) {
                            // Times are truncated toward zero to a long, so 12.9 becomes 12.
                            long timeValue = rowValues.getFirst().longValue();
                            if (timeValue < minTime) {
                                minTime = timeValue;
                            }
                            if (timeValue > maxTime) {
                                maxTime = timeValue;
                            }
                        }
                    }
                }
            }
        } catch (IOException exception) {
            // Unlike readFile, a read failure still returns an array holding whatever range was
            // gathered before the failure.
            errorMsg = "Error reading the CSV file time range: " + exception.getMessage();
        } finally {
            // Close the file
            try {
                if (br != null) br.close();
            } catch (IOException exception) {
                errorMsg = "Error reading the CSV file time range: " + exception.getMessage();
            }
        }

        // The elements are a boxed Long, a Long and a String, in that order.
        return new Object[] {minTime,maxTime,timeUnits};
    }

    // Getter & Setter methods
    // -----------------------

    public CSVHeader getHeader() { return header; }
    public CSVDataRows getDataRows() { return dataRows; }

    public int numberLinesInCSVFile(File csvFile) {
        return Utilities.numberLinesInFile(csvFile);
    }

    /**
     * Needs a prior successful readFile, because it reads both the stored rows and the stored
     * header; the list bounds-checks the row index.
     */
    public double dataRowTime_nS(int dataRowIndex) {
        CSVDataRow dataRow = dataRows.get(dataRowIndex);
        List<Double> dataRowValues = dataRow.getValues();
        // The first cell is converted using the header's time units, for example microseconds when
        // the first column reads Time uS.
        double time = dataRowValues.getFirst(); // Time always at index=0
        return header.timeIn_nS(time);
    }
}
