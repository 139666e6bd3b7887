/*
 * Holds what was found out about one CSV file: the constructor runs an AnalyseCSVFile with no
 * importer and at once stores the row count, sample interval, header and first and last times. The
 * per-channel ranges are filled only when analyse() is called. The fields are protected so
 * CSVFiles, in the same package, reads them directly.
 */
package csvUtils.importer.recording.csvfiles;

import com.elsano.qc.utils.pairs.DoubleMinMax;
import com.elsano.qc.utils.pairs.LongLongPair;

import csvUtils.importer.CSVHeader;
import csvUtils.importer.recording.csvfile.AnalyseCSVFile;

import java.io.File;
import java.util.Map;

public class CSVFile
{
    protected final File csvFile;

    protected long numberDataLinesInFile;
    protected long dt_nS;
    protected CSVHeader header;
    protected LongLongPair startEndTimes_nS;
    protected Map<String, DoubleMinMax> channelMinMaxValues;

    private final AnalyseCSVFile analyseCSVFile;

    public CSVFile(File csvFile)
    {
        this.csvFile = csvFile;

        this.analyseCSVFile = new AnalyseCSVFile(null, csvFile);

        extractProperties();
    }

    private void extractProperties()
    {
        this.numberDataLinesInFile = analyseCSVFile.numberDataLinesInFile();
        this.dt_nS = analyseCSVFile.timeDiffBetweenFirstRows_nS();

        this.header = analyseCSVFile.getCSVReader().getHeader();

        // P holds the first row's time and Q the last row's; CSVFiles' comparator and overlap
        // check rely on this order.
        this.startEndTimes_nS = startEndTimes_nS();
    }

    private LongLongPair startEndTimes_nS()
    {
        long firstLineTime_nS = analyseCSVFile.firstLineTime_nS();
        long lastLineTime_nS = analyseCSVFile.lastLineTime_nS();

        return new LongLongPair(firstLineTime_nS, lastLineTime_nS);
    }

    public void analyse()
    {
        this.channelMinMaxValues = analyseCSVFile.channelMinMaxValues();
    }
}
