package utils.stats;

import Channels.ChannelInfoRecord;

import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.pairs.DoubleDoublePair;
import com.elsano.qc.utils.pairs.IntIntPair;
import com.elsano.qc.utils.quads.DMinMaxMeanRMS;
import com.elsano.qc.utils.triples.DMinMaxMean;

import java.util.List;

/**
 * Helpers that shrink a series of per-bin statistics to a fixed number of screen points. Each
 * output point combines one contiguous index range produced by Utilities.array2IndexRanges.
 */
public class CacheValues {

    /**
     * Reduce the number of channel values from size to the compressedSize by
     * combining (max and min) values for each consecutive chunk of values.
     */
    protected DoubleDoublePair[] reduce_dev_pairs(List<DoubleDoublePair> values, int compressedSize) {

        DoubleDoublePair[] compressedValues = new DoubleDoublePair[compressedSize];

        int numValues = values.size();

        // Describes the points in the values list to include for each compressed point,
        // Left (begin value) and Right (end value)
        IntIntPair[] valuesRanges = Utilities.array2IndexRanges(compressedSize, numValues);

        for (int i = 0; i < compressedSize; i++) {

            IntIntPair lrPair = valuesRanges[i];
            int iLeft = lrPair.getP();
            int iRight = lrPair.getQ();

            // The starting values are sentinels, so the first real pair always replaces them. If a
            // range were empty, the pair would come out as (MAX_VALUE, -MAX_VALUE).
            double compressedMin = Double.MAX_VALUE;
            double compressedMax = -Double.MAX_VALUE;

            // iRight is inclusive.
            for (int j = iLeft; j <= iRight; j++) {

                DoubleDoublePair pair = values.get(j);

                double min = pair.getP();
                double max = pair.getQ();

                compressedMin = Math.min(compressedMin, min);
                compressedMax = Math.max(compressedMax, max);
            }
            DoubleDoublePair compressedPair = new DoubleDoublePair(compressedMin, compressedMax);
            compressedValues[i] = compressedPair;
        }
        return compressedValues;
    }

    /**
     * Reduce the number of channel values from size to the compressedSize by
     * combining (max, min and mean) values for each consecutive chunk of values.
     */
    protected DMinMaxMean[] reduce_dev_triples(List<DMinMaxMean> values, int compressedSize) {

        DMinMaxMean[] compressedValues = new DMinMaxMean[compressedSize];

        int numValues = values.size();

        // Describes the points in the values list to include for each compressed point,
        // Left (begin value) and Right (end value)
        IntIntPair[] valuesRanges = Utilities.array2IndexRanges(compressedSize, numValues);

        for (int i = 0; i < compressedSize; i++) {

            IntIntPair lrPair = valuesRanges[i];
            int iLeft = lrPair.getP();
            int iRight = lrPair.getQ();

            double compressedMin = Double.MAX_VALUE;
            double compressedMax = -Double.MAX_VALUE;
            double compressedMean = 0;
            int intervalCount = 0;

            for (int j = iLeft; j <= iRight; j++) {

                DMinMaxMean triple = values.get(j);

                double min = triple.getMin();
                double max = triple.getMax();
                double mean = triple.getMean();

                compressedMin = Math.min(compressedMin, min);
                compressedMax = Math.max(compressedMax, max);
                // The mean is the unweighted average of the chunk means, so chunks with unequal
                // sample counts each count equally.
                compressedMean += mean;
                intervalCount++;
            }
            // If a chunk were empty, intervalCount would be 0 and the result would be NaN.
            compressedMean = compressedMean/(double)intervalCount;

            DMinMaxMean compressedTriple = new DMinMaxMean(compressedMin, compressedMax, compressedMean);
            compressedValues[i] = compressedTriple;
        }
        return compressedValues;
    }

    /**
     * Reduce the number of channel values from size to the compressedSize by
     * combining (max, min, mean and RMS) values for each consecutive chunk of values.
     */
    protected DMinMaxMeanRMS[] reduce_dev_quads(List<DMinMaxMeanRMS> values, int compressedSize) {

        DMinMaxMeanRMS[] compressedValues = new DMinMaxMeanRMS[compressedSize];

        int numValues = values.size();

        // Describes the points in the values list to include for each compressed point,
        // Left (begin value) and Right (end value)
        IntIntPair[] valuesRanges = Utilities.array2IndexRanges(compressedSize, numValues);

        for (int i = 0; i < compressedSize; i++) {

            IntIntPair lrPair = valuesRanges[i];
            int iLeft = lrPair.getP();
            int iRight = lrPair.getQ();

            double compressedMin = Double.MAX_VALUE;
            double compressedMax = -Double.MAX_VALUE;
            double compressedMean = 0;
            double compressedRMS = 0;
            int intervalCount = 0;

            for (int j = iLeft; j <= iRight; j++) {

                DMinMaxMeanRMS quad = values.get(j);

                double min = quad.getMin();
                double max = quad.getMax();
                double mean = quad.getMean();
                double rms = quad.getRMS();

                compressedMin = Math.min(compressedMin, min);
                compressedMax = Math.max(compressedMax, max);
                compressedMean += mean;
                // RMS values are averaged arithmetically, the same way as the means, not combined
                // by root-mean-square.
                compressedRMS += rms;
                intervalCount++;
            }
            compressedMean = compressedMean/(double)intervalCount;
            compressedRMS = compressedRMS/(double)intervalCount;

            DMinMaxMeanRMS compressedQuad = new DMinMaxMeanRMS(compressedMin, compressedMax, compressedMean, compressedRMS);
            compressedValues[i] = compressedQuad;
        }
        return compressedValues;
    }

    /**
     * Reduce the number of channel values from size to the compressedSize by
     * combining (max and min) values for each consecutive chunk of values.
     */
    protected DoubleDoublePair[] reduce_sparse_pairs(DoubleDoublePair[] values, int compressedSize) {

        DoubleDoublePair[] compressedValues = new DoubleDoublePair[compressedSize];

        int numValues = values.length;

        // Describes the points in the values list to include for each compressed point,
        // Left (begin value) and Right (end value)
        IntIntPair[] valuesRanges = Utilities.array2IndexRanges(compressedSize, numValues);

        for (int i = 0; i < compressedSize; i++) {

            IntIntPair lrPair = valuesRanges[i];
            int iLeft = lrPair.getP();
            int iRight = lrPair.getQ();

            double compressedMin = Double.MAX_VALUE;
            double compressedMax = -Double.MAX_VALUE;

            for (int j = iLeft; j <= iRight; j++) {

                DoubleDoublePair pair = values[j];

                // If only a single bins values in this primary bin interval is not available
                // then mark whole primary bin interval as not available
                if(pair==null){
                    compressedMin = ChannelInfoRecord.NoValueAvailable;
                    compressedMax = ChannelInfoRecord.NoValueAvailable;
                    break;
                }

                double min = pair.getP();
                double max = pair.getQ();

                compressedMin = Math.min(compressedMin, min);
                compressedMax = Math.max(compressedMax, max);
            }
            DoubleDoublePair compressedPair = new DoubleDoublePair(compressedMin, compressedMax);
            compressedValues[i] = compressedPair;
        }
        return compressedValues;
    }

    /**
     * Reduce the number of channel values from size to the compressedSize by
     * combining (max, min and mean) values for each consecutive chunk of values.
     */
    protected DMinMaxMean[] reduce_sparse_triples(DMinMaxMean[] values, int compressedSize) {

        DMinMaxMean[] compressedValues = new DMinMaxMean[compressedSize];

        int numValues = values.length;

        // Describes the points in the values list to include for each compressed point,
        // Left (begin value) and Right (end value)
        IntIntPair[] valuesRanges = Utilities.array2IndexRanges(compressedSize, numValues);

        for (int i = 0; i < compressedSize; i++) {

            IntIntPair lrPair = valuesRanges[i];
            int iLeft = lrPair.getP();
            int iRight = lrPair.getQ();

            double compressedMin = Double.MAX_VALUE;
            double compressedMax = -Double.MAX_VALUE;
            double compressedMean = 0;
            int intervalCount = 0;
            // The flag keeps the NoValueAvailable mean from being divided by the count.
            boolean noValue = false;

            for (int j = iLeft; j <= iRight; j++) {

                DMinMaxMean triple = values[j];

                if(triple==null){
                    // If only a single bins values in this primary bin interval is not available
                    // then mark whole primary bin interval as not available
                    compressedMin = ChannelInfoRecord.NoValueAvailable;
                    compressedMax = ChannelInfoRecord.NoValueAvailable;
                    compressedMean = ChannelInfoRecord.NoValueAvailable;
                    noValue = true;
                    break;
                }

                double min = triple.getMin();
                double max = triple.getMax();
                double mean = triple.getMean();

                compressedMin = Math.min(compressedMin, min);
                compressedMax = Math.max(compressedMax, max);
                compressedMean += mean;
                intervalCount++;
            }
            // When a null bin was found, the mean stays NoValueAvailable. Otherwise the sum is
            // averaged over the bins that were read.
            if (!noValue) {
                compressedMean = compressedMean/(double)intervalCount;
            }

            DMinMaxMean compressedTriple = new DMinMaxMean(compressedMin, compressedMax, compressedMean);
            compressedValues[i] = compressedTriple;
        }
        return compressedValues;
    }

    /**
     * Reduce the number of channel values from size to the compressedSize by
     * combining (max, min, mean and RMS) values for each consecutive chunk of values.
     */
    protected DMinMaxMeanRMS[] reduce_sparse_quads(DMinMaxMeanRMS[] values, int compressedSize) {

        DMinMaxMeanRMS[] compressedValues = new DMinMaxMeanRMS[compressedSize];

        int numValues = values.length;

        // Describes the points in the values list to include for each compressed point,
        // Left (begin value) and Right (end value)
        IntIntPair[] valuesRanges = Utilities.array2IndexRanges(compressedSize, numValues);

        for (int i = 0; i < compressedSize; i++) {

            IntIntPair lrPair = valuesRanges[i];
            int iLeft = lrPair.getP();
            int iRight = lrPair.getQ();

            double compressedMin = Double.MAX_VALUE;
            double compressedMax = -Double.MAX_VALUE;
            double compressedMean = 0;
            double compressedRMS = 0;
            int intervalCount = 0;
            // Works the same way as reduce_sparse_triples: any null in the chunk makes every field
            // NoValueAvailable.
            boolean noValue = false;

            for (int j = iLeft; j <= iRight; j++) {

                DMinMaxMeanRMS quad = values[j];

                if (quad == null) {
                    // If only a single bins values in this primary bin interval is not available
                    // then mark whole primary bin interval as not available
                    compressedMin = ChannelInfoRecord.NoValueAvailable;
                    compressedMax = ChannelInfoRecord.NoValueAvailable;
                    compressedMean = ChannelInfoRecord.NoValueAvailable;
                    compressedRMS = ChannelInfoRecord.NoValueAvailable;
                    noValue = true;
                    break;
                }

                double min = quad.getMin();
                double max = quad.getMax();
                double mean = quad.getMean();
                double rms = quad.getRMS();

                compressedMin = Math.min(compressedMin, min);
                compressedMax = Math.max(compressedMax, max);
                compressedMean += mean;
                compressedRMS += rms;
                intervalCount++;
            }
            // Skipping the division keeps the NoValueAvailable mean and RMS unchanged.
            if (!noValue) {
                compressedMean = compressedMean/(double)intervalCount;
                compressedRMS = compressedRMS/(double)intervalCount;
            }

            DMinMaxMeanRMS compressedQuad = new DMinMaxMeanRMS(compressedMin, compressedMax, compressedMean, compressedRMS);
            compressedValues[i] = compressedQuad;
        }
        return compressedValues;
    }


}
