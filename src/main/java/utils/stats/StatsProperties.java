/*
 * Holds one set of summary statistics (count, min, max, mean, rms, sum, sum of squares, integral)
 * in public fields, built from raw values, from a LineProperties or as a copy, and merged pairwise
 * or from a list. NaN in min and max marks a set with no data, while the other fields start at 0.
 */
package utils.stats;

import com.elsano.qc.utils.MovingStats;

import java.util.List;

public class StatsProperties {
	public long count;
	public double min;
	public double max;
	public double mean;
	public double rms;
	public double sum;
	public double sumSqs;
	/**
	 * Set only by the raw-value constructors; elsewhere it stays 0 and is neither copied, merged
	 * nor compared.
	 */
	public double dt;
	public double integral;

	public StatsProperties() {
		this.count = 0L;
		this.min = Double.NaN;
		this.max = Double.NaN;
		this.mean = 0.;
		this.rms = 0.;
		this.sum = 0.;
		this.sumSqs = 0.;
		this.integral = 0.;
	}
	
	public StatsProperties(long count, double min, double max, double mean,
			double rms, double sum, double sumSqs, double integral) {
		this.count = count;
		this.min = min;
		this.max = max;
		this.mean = mean;
		this.rms = rms;
		this.sum = sum;
		this.sumSqs = sumSqs;
		this.integral = integral;
	}
	
	public StatsProperties(double[] values, double dt) {
		this(values, values.length, dt);
	}

	/**
	 * Reads only the first numValues entries; empty input gives the no-argument defaults,
	 * otherwise MovingStats works out each field with step dt.
	 */
	public StatsProperties(double[] values, int numValues, double dt) {
		this.dt = dt;
		if (numValues == 0) {
			this.count = 0L;
			this.min = Double.NaN;
			this.max = Double.NaN;
			this.mean = 0.;
			this.rms = 0.;
			this.sum = 0.;
			this.sumSqs = 0.;
			this.integral = 0.;
			return;
		}
		MovingStats movingStats = new MovingStats(dt, true);
		for (int i = 0; i < numValues; i++) {
			double value = values[i];
			movingStats.addValue(value);
		}
		this.count = movingStats.count();
		this.min = movingStats.min();
		this.max = movingStats.max();
		this.mean = movingStats.mean();
		this.rms = movingStats.rms();
		this.sum = movingStats.sum();
		this.sumSqs = movingStats.sumSqs();
		this.integral = movingStats.integral();
	}

	/**
	 * Copies every field except dt.
	 */
	public StatsProperties(LineProperties lineProperties) {
		this.count = lineProperties.count;
		this.min = lineProperties.min;
		this.max = lineProperties.max;
		this.mean = lineProperties.mean;
		this.rms = lineProperties.rms;
		this.sum = lineProperties.sum;
		this.sumSqs = lineProperties.sumSqs;
		this.integral = lineProperties.integral;
	}

	public StatsProperties(StatsProperties object) {
		this.count = object.count;
		this.min = object.min;
		this.max = object.max;
		this.mean = object.mean;
		this.rms = object.rms;
		this.sum = object.sum;
		this.sumSqs = object.sumSqs;
		this.integral = object.integral;
	}
	
	public void clear() {
		this.count = 0L;
		this.min = Double.NaN;
		this.max = Double.NaN;
		this.mean = 0.;
		this.rms = 0.;
		this.sum = 0.;
		this.sumSqs = 0.;
		this.integral = 0.;
	}
	
	/**
	 * The mean is count-weighted: count 2, mean 1.0 and count 3, mean 6.0 give (2 + 18) / 5 = 4.0,
	 * and rms is sqrt(sumSqs / count). A NaN min or max never wins a comparison, so empty sets are
	 * passed over; a non-empty list whose counts are all 0 gives NaN mean and rms, with min and
	 * max left at plus and minus Double.MAX_VALUE.
	 */
	public static StatsProperties combine(List<StatsProperties> statsPropertiesList) {
		if (statsPropertiesList.isEmpty()) return new StatsProperties();
		long count = 0L;
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		double mean = 0.;
		double rms = 0.;
		double sum = 0.;
		double sumSqs = 0.;
		double integral = 0.;
		for (int i = 0; i < statsPropertiesList.size(); i++) {
			StatsProperties statsProperties = statsPropertiesList.get(i);
			count += statsProperties.count;
			if (statsProperties.min < min) min = statsProperties.min;
			if (statsProperties.max > max) max = statsProperties.max;
			mean += statsProperties.count * statsProperties.mean;
			sum += statsProperties.sum;
			sumSqs += statsProperties.sumSqs;
			integral += statsProperties.integral;
		}
		mean = mean / count;
		rms = Math.sqrt(sumSqs / count);
		StatsProperties statsProperties = new StatsProperties();
		statsProperties.count = count;
		statsProperties.min = min;
		statsProperties.max = max;
		statsProperties.mean = mean;
		statsProperties.rms = rms;
		statsProperties.sum = sum;
		statsProperties.sumSqs = sumSqs;
		statsProperties.integral = integral;
		return statsProperties;
	}

	/**
	 * Any comparison with NaN is false, so isSame never fails on a NaN field; this therefore
	 * checks count 0 and the other fields near 0, whatever min and max hold.
	 */
	public boolean isEmpty() {
		return this.isSame(new StatsProperties(), 0.001);
	}
	
	/**
	 * A NaN min or max from an empty set is ignored, so merging into an empty set takes the other
	 * set's min and max. The rms is worked out from the sumSqs before it is updated, and two empty sets give a
	 * mean of NaN.
	 */
	public void combine(StatsProperties statsProperties) {
		long countOriginal = this.count;
		// countOriginal keeps the count from before this update, since the mean needs each side's
		// count separately.
		this.count += statsProperties.count;
		this.min = Double.isNaN(min) ? statsProperties.min : Double.isNaN(statsProperties.min) ? min : Math.min(min, statsProperties.min);
		this.max = Double.isNaN(max) ? statsProperties.max : Double.isNaN(statsProperties.max) ? max : Math.max(max, statsProperties.max);
		this.mean = (countOriginal * this.mean + statsProperties.count * statsProperties.mean) / (countOriginal + statsProperties.count);
		this.rms = Math.sqrt((this.sumSqs + statsProperties.sumSqs) / (countOriginal + statsProperties.count));
		this.sum += statsProperties.sum;
		this.sumSqs += statsProperties.sumSqs;
		this.integral += statsProperties.integral;
	}

	/**
	 * Count must match exactly and every other field lie within tolerance; a field that is NaN on
	 * either side passes.
	 */
	public boolean isSame(StatsProperties other, double tolerance) {
		if (this.count != other.count) return false;
		if (Math.abs(this.min - other.min) > tolerance) return false;
		if (Math.abs(this.max - other.max) > tolerance) return false;
		if (Math.abs(this.mean - other.mean) > tolerance) return false;
		if (Math.abs(this.rms - other.rms) > tolerance) return false;
		if (Math.abs(this.sum - other.sum) > tolerance) return false;
		if (Math.abs(this.sumSqs - other.sumSqs) > tolerance) return false;
		if (Math.abs(this.integral - other.integral) > tolerance) return false;
		return true;
	}

	@Override
	public String toString() {
		return "StatsProperties [count=" + count + ", min=" + min + ", max=" + max + ", mean=" + mean + ", rms=" + rms
				+ ", sum=" + sum + ", sumSqs=" + sumSqs + ", integral=" + integral + "]";
	}

	
}
