/*
 * Works out where to start reading and how many records to take from each file in an
 * IndexListRangeRecord so that together they cover foundStart..foundEnd, and sums these into
 * totalToRead. The per-file arrays are filled once, by solve from the constructor.
 * logRecordsProcessed then turns running record counts into progress in hundredths of a percent on
 * a shared AtomicInteger.
 */
package dataSource;

import FileIO.IndexListRangeRecord;

import FileIndex.InternalIndexRecord;

import java.util.concurrent.atomic.AtomicInteger;

import utils.DebugUtil;

public class ReadSolution {
    /**
     * The three arrays below run parallel to rangeList: entry i belongs to file i.
     */
    final IndexListRangeRecord rangeList;
    final long[] startRecordOffsets;
    final long[] noRecordsRemaining;
    final long[] fileRecordCount;
    public long totalToRead;
    public long startCorrected;
    public final long foundStart;
    public final long foundEnd;
    public final long len;
    public final long datasetStartRecNo;
    public final long datasetEndRecNo;
    private final AtomicInteger refProgressPercentage_x100;
    public long processedTotal = 0L;

    public ReadSolution(IndexListRangeRecord rangeList, AtomicInteger progressPercentage_x100) {
        this.rangeList = rangeList;
        startRecordOffsets = new long[rangeList.size()];
        noRecordsRemaining = new long[rangeList.size()];
        fileRecordCount = new long[rangeList.size()];
        foundStart = rangeList.getFindEarliest();
        foundEnd = rangeList.getFindLatest();
        // Inclusive count, e.g. foundStart 100 and foundEnd 149 give 50.
        len = foundEnd - foundStart + 1;
        datasetStartRecNo = rangeList.getDatasetStartRecNo();
        datasetEndRecNo = rangeList.getDatasetFinalRecNo();
        refProgressPercentage_x100 = progressPercentage_x100;
        processedTotal = 0L;
        solve();
    }

    private void solve() {
        // Needs a non-empty rangeList, because the first file is treated on its own.
        InternalIndexRecord iir = rangeList.get(0);

        if (len > rangeList.getFoundSpan()) rangeList.setLen((int) rangeList.getFoundSpan());

        startCorrected = foundStart;

        // Offset of foundStart within the first file, e.g. a file starting at record 90 and
        // foundStart 100 give 10.
        startRecordOffsets[0] = foundStart - iir.fileIndexRecord.getFirstRecNo();
        // If the first file ends before the latest wanted record, read to its end, otherwise to
        // that record. E.g. a file spanning 90..139 with foundStart 100 and an end of 149 gives
        // 139 - 100 + 1 = 40.
        if (iir.fileIndexRecord.getLastRecNo() < rangeList.getFindLatest()) {
            noRecordsRemaining[0] = (int) (iir.fileIndexRecord.getLastRecNo() - foundStart) + 1;
        }
        else {
            noRecordsRemaining[0] = (int) (rangeList.getFindLatest() - foundStart) + 1;
        }
        // Capped at len, the inclusive record count foundEnd - foundStart + 1.
        if (noRecordsRemaining[0] > len) noRecordsRemaining[0] = len;

        fileRecordCount[0] = iir.getFileIndexRecord().getNRecords();
        totalToRead = noRecordsRemaining[0];

        // Later files are read from their first record, either in full or up to foundEnd.
        // Continuing the example, a file spanning 140..199 gives 149 - 140 + 1 = 10, so
        // totalToRead is 50.
        for (int i = 1; i < rangeList.size(); i++) {
            iir = rangeList.get(i);
            startRecordOffsets[i] = 0;
            if (iir.fileIndexRecord.getLastRecNo() < foundEnd) {
                noRecordsRemaining[i] = iir.fileIndexRecord.getNRecords();
            } else {
                noRecordsRemaining[i] = foundEnd - iir.fileIndexRecord.getFirstRecNo() + 1;
            }
            fileRecordCount[i] = iir.getFileIndexRecord().getNRecords();
            totalToRead += noRecordsRemaining[i];
            if (noRecordsRemaining[i] <= 0) DebugUtil.debugMsg("");
        }
    }

    /**
     * Progress is processedTotal / totalToRead * 10000, e.g. 25 of 50 records gives 5000, meaning
     * 50.00%. With no counter, nothing is tracked, and processedTotal does not grow either.
     */
    public void logRecordsProcessed(long recordsProcessed) {
        if (refProgressPercentage_x100 == null) return;

        processedTotal += recordsProcessed;
        float progress = (float) processedTotal;
        progress /= (float) totalToRead;
        if (processedTotal > totalToRead) totalToRead = totalToRead;


        progress *= 10000f;

        refProgressPercentage_x100.set((int) progress);
    }
}
