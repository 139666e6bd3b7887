package dataSource.concertina;

/**
 * A group of 4 Double values, used to represent one chunk of Concertina Samples in the internal cache
 */
public class ConcertinaBucket {
    /**
     * 4 values that makeup 1 unit of concertina data:
     * 0 - First
     * 1 - Min
     * 2 - Max
     * 3 - Last
     */
    public double[] pprData;

    /**
     * The sample index the bucket begins at
     */
    public long rangeStart;

    /**
     * The sample index the bucket ends at.
     */
    public long rangeEnd;


    public ConcertinaBucket() {
        this.pprData = new double[4];
        this.rangeStart = -1;
        this.rangeEnd = -1;
    }

    public ConcertinaBucket(long rangeStart, long rangeEnd, double[] pprStripe) {
        // The stripe is copied, so the caller can reuse its array without changing cached buckets.
        // The length follows the stripe and is not fixed at 4.
        this.pprData = new double[pprStripe.length];
        System.arraycopy(pprStripe, 0, this.pprData, 0, pprStripe.length);

        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }
}
