/*
 * Holds a list of index records with the earliest and latest bounds of a search, a length and
 * three dataset record numbers. Callers fill it through the add methods and setters, then read it
 * back. getFoundSpan gives the width between the two bounds.
 */
package FileIO;

import FileIndex.InternalIndexRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * class for index record ranges used in filRangeInListInt
 *
 */
public class IndexListRangeRecord {
    private final List<InternalIndexRecord> rangeList;
    private long findEarliest;
    private long findLatest;
    private long len;
    private long datasetStartRecNo;
    private long datasetFinalRecNo;
    private long datasetPrevFinalRecNo;

    /**
     * The dataset record numbers start at -1, which marks them as unset. findEarliest, findLatest
     * and len start at Java's default of 0.
     */
    public IndexListRangeRecord() {
        rangeList = new ArrayList<>();
        datasetStartRecNo=-1;
        datasetFinalRecNo=-1;
        datasetPrevFinalRecNo=-1;
    }

    public InternalIndexRecord get(int idx) {
        return rangeList.get(idx);
    }
    public int size() {
        return rangeList.size();
    }

    /**
     * Returns the backing list itself, so changes made through it show in get and size.
     */
    public List<InternalIndexRecord> getRangeList() { return rangeList;}

    public void add(InternalIndexRecord rec) {
        rangeList.add(rec);
    }


    /**
     * Later records shift up one place, and an i beyond size() throws IndexOutOfBoundsException.
     */
    public void add(int i, InternalIndexRecord rec) {
        rangeList.add(i, rec);
    }

    public void addFirst(InternalIndexRecord rec) { rangeList.addFirst(rec);}

    public long getFindEarliest() {
        return findEarliest;
    }

    public void setFindEarliest(long findEarliest) {
        this.findEarliest = findEarliest;
    }

    public long getFindLatest() {
        return findLatest;
    }

    public void setFindLatest(long findLatest) {
        this.findLatest = findLatest;
    }

    public long getLen() {
        return len;
    }

    public void setLen(long len) {
        this.len = len;
    }

    public long getDatasetStartRecNo() { return datasetStartRecNo; }
    public void setDatasetStartRecNo(long i) { this.datasetStartRecNo = i; }
    public long getDatasetFinalRecNo() { return datasetFinalRecNo; }
    public void setDatasetFinalRecNo(long i) { this.datasetFinalRecNo = i; }
    public long getDatasetPrevFinalRecNo() { return datasetPrevFinalRecNo; }
    public void setDatasetPrevFinalRecNo(long i) { this.datasetPrevFinalRecNo = i; }
    /**
     * Not clamped: earliest 100 and latest 250 give 150, and a latest below earliest gives a
     * negative span.
     */
    public long getFoundSpan() { return getFindLatest()-getFindEarliest(); }

}
