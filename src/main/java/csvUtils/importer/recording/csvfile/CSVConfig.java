package csvUtils.importer.recording.csvfile;

import com.elsano.qc.utils.pairs.DoubleMinMax;

import csvUtils.importer.CSVDataRow;
import csvUtils.importer.CSVDataRows;
import csvUtils.importer.CSVHeader;
import csvUtils.importer.CSVReader;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Class to configure the import of a CSV recording

public class CSVConfig {

    private final Logger LOGGER = LoggerFactory.getLogger(CSVConfig.class);

    // The CSV file being used

    protected File csvFile = null;

    // The set of selected channels in the CSV file to import

    protected List<String> selectedChannels;

    // Details of the QPS file to be produced

    protected File qpsParentDir = null;
    protected String qpsFilename = null;

    //  Recording properties

    protected boolean isMultiRate = false;

    protected Set<String> deviceGroup0Channels = new HashSet<>();
    protected Set<String> deviceGroup1Channels = new HashSet<>();

    protected long deviceGroup0_dt_nS = -1;
    protected long deviceGroup1_dt_nS = -1;

    protected Map<String, DoubleMinMax> channelMinMaxValues = new HashMap<>();

    protected int numberDataLinesInFile = -1;

    protected String timeUnits;

    protected String sampleTimeUnits;

    protected long[] sampleTimes_nS;
    protected int[] numberRecords;

    protected int numberTopDataRowsToRead;

    // The CSV file reader

    protected CSVReader csvReader;

    protected String errorMsg;

    // Constructor to specify the CSV file and the file properties

    public CSVConfig(File csvFile, List<String> selectedChannels, File qpsParentDir, String qpsFilename) {

        this.csvFile = csvFile;
        this.selectedChannels = selectedChannels;
        this.qpsParentDir = qpsParentDir;
        this.qpsFilename = qpsFilename;

        // Both constructors read 100 top rows, enough to span several slower-group rows when
        // detecting multi-rate layout.
        numberTopDataRowsToRead = 100;

        // Read the first numberTopDataRowsToRead lines of the file

        csvReader = new CSVReader(numberTopDataRowsToRead);
    }

    // Constructor without a channel selection; all allowed channels are selected on build

    public CSVConfig(File csvFile, File qpsParentDir, String qpsFilename) {

        this.csvFile = csvFile;
        this.qpsParentDir = qpsParentDir;
        this.qpsFilename = qpsFilename;

        numberTopDataRowsToRead = 100;

        // Read the first numberTopDataRowsToRead lines of the file

        csvReader = new CSVReader(numberTopDataRowsToRead);
    }

    public boolean build() {
        errorMsg = "OK";
        // Read the CSV file, extract the header channel information and
        // the data records at the start of the CSV recording
        boolean ok = csvReader.readFile(csvFile.getAbsolutePath());
        if (!ok) {
            errorMsg = csvReader.getErrorMsg();
            return false;
        }

        CSVHeader csvHeader = csvReader.getHeader();
        csvReader.getDataRows();
        // With no explicit selection, every channel the header allows is imported.
        if (selectedChannels == null) {
            selectedChannels = csvHeader.getAllowedChannels();
        }

        // Extract the detailed recording information

        boolean extractOK = extractRecordingProperties();
        if (!extractOK) {
            errorMsg = "An error occurred extracting the recording properties of the .csv file";
            return false;
        }

        // Extract key details about the recording sample
        AnalyseCSVFile analyseCSVFile = new AnalyseCSVFile(null, csvFile);

        // Calculate the number of data lines in the file

        numberDataLinesInFile  = analyseCSVFile.numberDataLinesInFile();
        if (numberDataLinesInFile == -1) {
            errorMsg = "An error occurred extracting the recording properties of the .csv file";
            return false;
        }

        // Extract the sample rate and time data

        extractSampleTimes();

        return true;
    }

    private boolean extractRecordingProperties() {

        deviceGroup0Channels.clear();
        deviceGroup1Channels.clear();

        CSVHeader csvHeader = csvReader.getHeader();

        CSVDataRows dataRows = csvReader.getDataRows();
        CSVDataRow dataRow0 = dataRows.get(0);
        CSVDataRow dataRow1 = dataRows.get(1);

        double dataRow0_nS = csvHeader.timeIn_nS(dataRow0.getValues().getFirst());
        double dataRow1_nS = csvHeader.timeIn_nS(dataRow1.getValues().getFirst());

        // Extract the properties of the data rows

        dataRows.extractProperties(csvHeader);

        isMultiRate = dataRows.isMultiRate();
        int numberMissingValuesRows = dataRows.getNumberMissingValuesRows();
        int multiRateRowIndex = dataRows.getMultiRateRowIndex();

        // Extract the sample rate properties of the recording

        extractRecordingProperties_sample_rates(numberMissingValuesRows, dataRow0_nS, dataRow1_nS);

        // Extract the device channel group properties of the recording

        extractRecordingProperties_device_group_channels(multiRateRowIndex);

        return true;
    }

    private void extractRecordingProperties_sample_rates(int numberMissingValuesRows, double dataRow0_nS, double dataRow1_nS) {

        // The gap between the first two rows is taken as the fast group's step.
        double fastestTimeStep_nS = dataRow1_nS - dataRow0_nS;


        if (numberMissingValuesRows == 0) {
            // Only one data group present
            isMultiRate = false;

            deviceGroup0_dt_nS = (long)fastestTimeStep_nS;
            deviceGroup1_dt_nS = -1;
        } else {
            // There is a second column group present
            isMultiRate = true;

            // The number of rows with missing first data channel values

            deviceGroup0_dt_nS = (long)fastestTimeStep_nS;
            // Slower group step is the fast step times the gap between its rows. Example: 2 rows
            // with missing values between samples and a 1,000 ns step give 3,000 ns.
            deviceGroup1_dt_nS = deviceGroup0_dt_nS * (numberMissingValuesRows + 1);
        }
    }

    private void extractRecordingProperties_device_group_channels(int multiRateRowIndex) {

        CSVHeader csvHeader = csvReader.getHeader();

        String header = csvHeader.getLine(true);
        String[] columnHeaders = header.split(",", -1);

        CSVDataRows dataRows = csvReader.getDataRows();

        if (isMultiRate) {

            // ****************
            // Guaranteed that the 0 device rate group is the smallest
            // ****************

            // Device group 0 channels

            CSVDataRow deviceGroup1_dataRow = dataRows.get(multiRateRowIndex);
            String line = deviceGroup1_dataRow.getLine();

            String[] lineValues = line.split(",", -1);
            // Index 0 is the time column, so channel columns start at 1.
            for (int i = 1; i < lineValues.length; ++i) {

                String columnHeader = columnHeaders[i];
                String lineValue = lineValues[i];

                if (!lineValue.isEmpty() && csvHeader.isChannel(columnHeader)) {
                    deviceGroup0Channels.add(columnHeader);
                }
            }

            // Device group 1 channels

            for (int i = 1; i < columnHeaders.length; ++i) {

                String columnHeader = columnHeaders[i];

                boolean isGroup0 = deviceGroup0Channels.contains(columnHeader);

                if (!isGroup0 && csvHeader.isChannel(columnHeader)) {
                    deviceGroup1Channels.add(columnHeader);
                }
            }

        } else {
            // Device group 0 channels

            CSVDataRow deviceGroup1_dataRow = dataRows.getFirst();
            String line = deviceGroup1_dataRow.getLine();

            String[] lineValues = line.split(",", -1);
            for (int i = 1; i < lineValues.length; ++i) {

                String columnHeader = columnHeaders[i];
                if (csvHeader.isChannel(columnHeader)) {
                    deviceGroup0Channels.add(columnHeader);
                }
            }
        }
    }

    private void extractSampleTimes() {

        timeUnits = csvReader.getHeader().getTimeUnits();
        String[] tokens = timeUnits.split(" ");
        // Units are expected as two space-separated words, the second being the sample unit; any
        // other shape leaves sampleTimeUnits unchanged.
        if (tokens.length == 2) {
            sampleTimeUnits = tokens[1];
        }

        if (isMultiRate) {
            // Two collection rates

            sampleTimes_nS = new long[2];
            sampleTimes_nS[0] = deviceGroup0_dt_nS;
            sampleTimes_nS[1] = deviceGroup1_dt_nS;

            // The number of samples is different in each group

            numberRecords = new int[2];
            numberRecords[0] = numberDataLinesInFile;
            // Ratio of slow to fast step gives how many fast rows pass per slow sample. Example:
            // 3,000 / 1,000 = 3, so 999 fast records give 333 slow ones.
            int skip = (int)(sampleTimes_nS[1]/sampleTimes_nS[0]);
            numberRecords[1] = numberRecords[0]/skip;
        } else {
            // One collection rate

            sampleTimes_nS = new long[1];
            sampleTimes_nS[0] = deviceGroup0_dt_nS;

            numberRecords = new int[1];
            numberRecords[0] = numberDataLinesInFile;
        }
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
