package dataSource;

/**
 * Class specifies characteristics of a data source. Includes sample and time details.
 * <br>
 */
public class SourceDetails {
    public long lastRecordNumber;
    public final long lastRecordTimeStamp;
    private final long datasetStartRecNo;
    private final long datasetEndRecNo;
    public final long samplePeriod_nS;

    public SourceDetails(long firstRecordNumber, long lastRecordNumber, long lastRecordTimeStamp, long samplePeriod_nS) {
        this.firstRecordNumber = firstRecordNumber;
        this.lastRecordNumber = lastRecordNumber;
        this.lastRecordTimeStamp = lastRecordTimeStamp;
        this.samplePeriod_nS = samplePeriod_nS;
        // These bounds are fixed at construction, while the first and last record numbers can be
        // narrowed later to select a range.
        datasetStartRecNo = firstRecordNumber;   // these never change, relates back to the fixed dataset values
        datasetEndRecNo = lastRecordNumber;
    }
    public long firstRecordNumber;

    /**
     * @return true for conditions that enable rendering (valid range of samples to process) to occur
     */
    public boolean isRangeValid() {
        // Needs at least two records; for example, a range of 5 to 5 is rejected.
        return (firstRecordNumber >= 0 && lastRecordNumber > firstRecordNumber);
    }

    /**
     * @return true when the selected range covers the entire dataset
     */
    public boolean isEntireRecordRange() {
        // Only true when both ends still match the values given at construction.
        return (firstRecordNumber == datasetStartRecNo && lastRecordNumber == datasetEndRecNo); }
}
