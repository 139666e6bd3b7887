/*
 * Wraps a MovingStats accumulator, forwarding adds, reads and direct setters to it. Static helpers
 * merge summary figures from two instances or from a set of them. They work only from each
 * instance's count, sum, sum of squares, min, max and integral, never from raw values, and they
 * change no instance. combine, by contrast, folds another instance into this one's accumulator.
 */
package utils.stats;

import com.elsano.qc.utils.MovingStats;

import java.util.Set;

public class QStatistics {
	/**
	 * Visible to subclasses, and shared with any caller holding the reference returned by
	 * getStats.
	 */
	protected MovingStats stats;
	
	public QStatistics() {
		stats = new MovingStats();
	}

	public QStatistics( double value ) {
		stats = new MovingStats( value );
	}

	public QStatistics( double dt, boolean filterOutNegativeValues ) {
		stats = new MovingStats( dt, filterOutNegativeValues );
	}
	
	/**
	 * Builds a new MovingStats from the other object's one, so later adds to this object go to a
	 * separate accumulator.
	 */
	public QStatistics( QStatistics object ) {
		stats = new MovingStats( object.stats );
	}

	public void addValue( double value ) {
		stats.addValue( value );
	}

	public void addValues( double values[] ) {
		addValues( values, values.length );
	}

	/**
	 * Only the first numValues entries are added; a numValues larger than the array length throws
	 * ArrayIndexOutOfBoundsException once it passes the end.
	 */
	public void addValues( double values[], int numValues ) {
		for( int i = 0; i < numValues; i++ ) {
			addValue( values[ i ] );
		}
	}

	/**
	 * Returns the held accumulator itself, so changes made through it show up in this object.
	 */
	public MovingStats getStats() {
		return stats;
	}
	
	public void clear() {
		this.stats.clear();
	}

	public long count() {
		return stats.count();
	}

	public double min() {
		return stats.min();
	}

	public double max() {
		return stats.max();
	}

	public double mean() {
		return stats.mean();
	}

	public double rms() {
		return stats.rms();
	}

	public double sum() {
		return stats.sum();
	}

	public double sumSqs() {
		return stats.sumSqs();
	}

	public double integral() {
		return stats.integral();
	}
	
	public void setCount( long count ) {
		stats.setCount( count );
	}
	
	public void countIncrement( int n ) {
		stats.countIncrement( n );
	}

	public void countDecrement( int n ) {
		stats.countDecrement( n );
	}
	
	public void setMin( double min ) {
		stats.setMin( min );
	}
	
	public void setMax( double max ) {
		stats.setMax( max );
	}
	
	public void setSum( double sum ) {
		stats.setSum( sum );
	}

	public void setSumSqs( double sumSqs ) {
		stats.setSumSqs( sumSqs );
	}

	public static long count( QStatistics stats1, QStatistics stats2 ) {
		return stats1.count() + stats2.count();
	}

	public static double min( QStatistics stats1, QStatistics stats2 ) {
		double stats1Min = stats1.min();
		double stats2Min = stats2.min();
		return Math.min( stats1Min, stats2Min );
	}

	public static double max( QStatistics stats1, QStatistics stats2 ) {
		double stats1Max = stats1.max();
		double stats2Max = stats2.max();
		return Math.max( stats1Max, stats2Max );
	}

	/**
	 * Count-weighted mean: counts 2 and 3 with means 10 and 20 give (2*10 + 3*20) / 5 = 16; when
	 * both counts are zero it returns 0 instead of dividing.
	 */
	public static double mean( QStatistics stats1, QStatistics stats2 ) {
		double stats1Mean = stats1.mean();
		double stats1Count = stats1.count();
		double stats2Mean = stats2.mean();
		double stats2Count = stats2.count();
		if( (stats1.count() + stats2.count()) == 0 ) {
			return 0;
		}
		return (stats1Count * stats1Mean + stats2Count * stats2Mean) / (stats1Count + stats2Count);
	}

	/**
	 * Pooled RMS from summed squares: sumSqs 8 over 2 values and 18 over 2 values give sqrt(26 /
	 * 4), about 2.55; a zero total count returns 0.
	 */
	public static double rms( QStatistics stats1, QStatistics stats2 ) {
		double stats1SumSqs = stats1.sumSqs();
		double stats1Count = stats1.count();
		double stats2SumSqs = stats2.sumSqs();
		double stats2Count = stats2.count();
		if( (stats1.count() + stats2.count()) == 0 ) {
			return 0;
		}
		return Math.sqrt( (stats1SumSqs + stats2SumSqs) / (stats1Count + stats2Count) );
	}

	public static double sum( QStatistics stats1, QStatistics stats2 ) {
		double stats1Sum = stats1.sum();
		double stats2Sum = stats2.sum();
		return stats1Sum + stats2Sum;
	}

	public static double sumSqs( QStatistics stats1, QStatistics stats2 ) {
		double stats1SumSqs = stats1.sumSqs();
		double stats2SumSqs = stats2.sumSqs();
		return stats1SumSqs + stats2SumSqs;
	}

	public static double integral( QStatistics stats1, QStatistics stats2 ) {
		double stats1Int = stats1.integral();
		double stats2Int = stats2.integral();
		return stats1Int + stats2Int;
	}

	public static long count( Set<QStatistics> stats ) {
		long count = 0;
		for( QStatistics statistics : stats ) {
			count += statistics.count();
		}
		return count;
	}

	/**
	 * An empty set gives NaN; otherwise the smallest per-instance min wins, starting from
	 * Double.MAX_VALUE so that any real min replaces it.
	 */
	public static double min( Set<QStatistics> stats ) {
		if( stats.isEmpty() ) {
			return Double.NaN;
		}
		
		double min = Double.MAX_VALUE;

		// find the minimum of minimums
		for( QStatistics statistics : stats ) {
			if( statistics.min() < min ) {
				min = statistics.min();
			}
		}
		return min;
	}

	public static double max( Set<QStatistics> stats ) {
		if( stats.isEmpty() ) {
			return Double.NaN;
		}
		
		// Starts from the most negative finite double, not Double.MIN_VALUE, which is the smallest
		// positive value.
		double max = -Double.MAX_VALUE;

		// find the maximum of maximums
		for( QStatistics statistics : stats ) {
			if( statistics.max() > max ) {
				max = statistics.max();
			}
		}
		return max;
	}

	/**
	 * Weights each mean by its count, as in the two-argument form; a non-empty set whose counts
	 * total zero divides 0 by 0 and returns NaN.
	 */
	public static double mean( Set<QStatistics> stats ) {
		if( stats.isEmpty() ) {
			return 0;
		}
		double mean = 0;
		double nTotal = 0;
		for( QStatistics statistics : stats ) {
			double m = statistics.mean();
			double n = statistics.count();
			mean += n * m;
			nTotal += n;
		}
		mean /= nTotal;
		return mean;
	}

	/**
	 * Adds all sums of squares and all counts before taking one square root, so the result matches
	 * an RMS over the pooled values; a zero total count gives NaN here as well.
	 */
	public static double rms( Set<QStatistics> stats ) {
		if( stats.isEmpty() ) {
			return 0;
		}
		double sumSqs = 0;
		double nTotal = 0;
		for( QStatistics statistics : stats ) {
			double statSumSqs = statistics.sumSqs();
			double n = statistics.count();
			sumSqs += statSumSqs;
			nTotal += n;
		}
		return Math.sqrt( sumSqs / nTotal );
	}

	/**
	 * The empty check returns the same 0 that the loop would, so the additive helpers all give 0
	 * for an empty set.
	 */
	public static double sum( Set<QStatistics> stats ) {
		if( stats.isEmpty() ) {
			return 0;
		}
		double sum = 0;
		for( QStatistics statistics : stats ) {
			sum += statistics.sum();
		}
		return sum;
	}

	public static double sumSqs( Set<QStatistics> stats ) {
		if( stats.isEmpty() ) {
			return 0;
		}
		double sumSqs = 0;
		for( QStatistics statistics : stats ) {
			sumSqs += statistics.sumSqs();
		}
		return sumSqs;
	}

	public static double integral( Set<QStatistics> stats ) {
		if( stats.isEmpty() ) {
			return 0;
		}
		double integral = 0;
		for( QStatistics statistics : stats ) {
			integral += statistics.integral();
		}
		return integral;
	}
	
	/**
	 * Changes this object's figures in place; how the two accumulators merge is decided by
	 * MovingStats.combine.
	 */
	public void combine( QStatistics qStatistics ) {
		this.stats.combine( qStatistics.stats );
	}

}
