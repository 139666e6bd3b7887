/*
 * Models a straight segment from (minRecNo, minValue) to (maxRecNo, maxValue) inside a sparse
 * stats bin, and uses that bin's tolerance for value comparisons. split tests a new record against
 * the line; if the record lies off it, split returns two segments that meet at that record, so a
 * bin keeps only the points where the trend bends. The stats methods treat the segment as just its
 * two end values.
 */
package utils.stats;

import com.elsano.qc.utils.Utilities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class SparseBinInterval implements Comparator<SparseBinInterval> {

	/**
	 * Owning bin, read only for its tolerance; copies and split results share the same bin.
	 */
	private final SparseStatsBin sparseStatsBin;
	private long minRecNo;
	private long maxRecNo;
	private double minValue;
	private double maxValue;

	public SparseBinInterval( SparseStatsBin sparseStatsBin ) {
		this( sparseStatsBin, -1, -1, 0, 0 );
	}
	
	public SparseBinInterval( SparseStatsBin sparseStatsBin, long minRecNo, long maxRecNo, double minValue, double maxValue ) {
		super();
		this.sparseStatsBin = sparseStatsBin;
		this.minRecNo = minRecNo;
		this.maxRecNo = maxRecNo;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public SparseBinInterval( SparseBinInterval object ) {
		sparseStatsBin = object.sparseStatsBin;
		minRecNo = object.minRecNo;
		maxRecNo = object.maxRecNo;
		minValue = object.minValue;
		maxValue = object.maxValue;
	}

	public long getMinRecNo() {
		return minRecNo;
	}

	public void setMinRecNo( long minRecNo ) {
		this.minRecNo = minRecNo;
	}

	public long getMaxRecNo() {
		return maxRecNo;
	}

	public void setMaxRecNo( long maxRecNo ) {
		this.maxRecNo = maxRecNo;
	}

	public double getMinValue() {
		return minValue;
	}

	public void setMinValue( double minValue ) {
		this.minValue = minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public void setMaxValue( double maxValue ) {
		this.maxValue = maxValue;
	}
	
	public double getMeanValue() {
		return (minValue + maxValue) / 2.0;
	}

	/**
	 * The square root of the mean squared is the absolute value of the mean: ends 2 and -6 give 2,
	 * whereas rms() gives sqrt((4 + 36) / 2), about 4.47.
	 */
	public double getRMSValue() {
		double mean = getMeanValue();
		return Math.sqrt( mean * mean );
	}

	public boolean inInterval( long recNo ) {
		if( recNo >= minRecNo && recNo <= maxRecNo ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only a difference strictly below the tolerance counts as on the line; a difference equal to
	 * the tolerance does not.
	 */
	public boolean isOn( long recNo, double value ) {
		double recVal = valueBetween( recNo );
		if( Math.abs( recVal - value ) < sparseStatsBin.getTolerance() ) {
			// within tolerance
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Linear interpolation between the ends: from (10, 2.0) to (20, 6.0), record 15 gives 2.0 +
	 * 0.5 * 4.0 = 4.0.
	 */
	private double valueBetween( long recNo ) {
		// y = y0 + (x - x0) * (y1 - y0) / (x1 - x0)
		// y = mx + c
		// m = (y1 - y0) / (x1 - x0)
		// y = y0 + (x - x0) * m
		double term1 = (recNo - minRecNo) / (double) (maxRecNo - minRecNo);
		double term2 = maxValue - minValue;
		
		return minValue + term1 * term2;
	}

	/**
	 * Returns an empty list when the record is outside the interval, on either end, or within
	 * tolerance of the line; otherwise it returns two intervals that share the new point, e.g.
	 * (10,2)-(20,6) split at record 15 with value 9 gives (10,2)-(15,9) and (15,9)-(20,6).
	 */
	public List<SparseBinInterval> split( long recNo, double recValue ) {
		List<SparseBinInterval> subIntervals = new ArrayList<>();
		if( recNo < minRecNo || recNo > maxRecNo ) {
			// not in this bin
			return subIntervals;
		}
		if( recNo == minRecNo || recNo == maxRecNo ) {
			// value at boundary - ignore record
			return subIntervals;
		}
		boolean isOn = isOn( recNo, recValue );
		if( isOn ) {
			// value on the same line as boundaries - ignore record
			return subIntervals;
		}

		// split the interval
		SparseBinInterval left = new SparseBinInterval( sparseStatsBin, minRecNo, recNo, minValue, recValue );
		SparseBinInterval right = new SparseBinInterval( sparseStatsBin, recNo, maxRecNo, recValue, maxValue );
		subIntervals.add( left );
		subIntervals.add( right );
		return subIntervals;
	}
	
	/**
	 * Unlike equals, which looks only at the record bounds, this also requires both end values to
	 * agree within the bin's tolerance.
	 */
	public boolean isSame( SparseBinInterval other ) {
		if( this.minRecNo != other.minRecNo ) {
			return false;
		}
		if( this.maxRecNo != other.maxRecNo ) {
			return false;
		}
		if( ! Utilities.eq( minValue, other.minValue, sparseStatsBin.getTolerance() )) {
			return false;
		}
		if( ! Utilities.eq( maxValue, other.maxValue, sparseStatsBin.getTolerance() )) {
			return false;
		}
		return true;
	}
	
	// --- Stats information ---
	
	public int count() {
		// An interval is summarised by its two end points, so every stats figure below treats it
		// as exactly two values.
		return 2;
	}

	public double min() {
		return Math.min( minValue, maxValue );
	}

	public double max() {
		return Math.max( minValue, maxValue );
	}

	public double mean() {
		return (minValue + maxValue) / 2.0;
	}

	/**
	 * Uses both end values: ends 3 and 4 give sqrt((9 + 16) / 2), about 3.54.
	 */
	public double rms() {
		return Math.sqrt( sumSqs() / 2.0 );
	}

	public double sum() {
		return minValue + maxValue;
	}

	public double sumSqs() {
		return minValue * minValue + maxValue * maxValue;
	}

	public double integral() {
		// TODO: - not implemented (integrating the interval)
		return 0;
	}

	/**
	 * Hashes only the record bounds, matching equals, so two intervals with the same span but
	 * different values are equal.
	 */
	@Override
	public int hashCode() {
		return Objects.hash( maxRecNo, minRecNo );
	}

	@Override
	public boolean equals( Object obj ) {
		if( this == obj )
			return true;
		if( obj == null )
			return false;
		if( getClass() != obj.getClass() )
			return false;
		SparseBinInterval other = (SparseBinInterval) obj;
		return maxRecNo == other.maxRecNo && minRecNo == other.minRecNo;
	}

	/**
	 * Orders by start record only; intervals with the same start compare as 0 even when their ends
	 * differ.
	 */
	@Override
	public int compare( SparseBinInterval interval1, SparseBinInterval interval2 ) {
		return Long.compare( interval1.minRecNo, interval2.minRecNo );
	}

}
