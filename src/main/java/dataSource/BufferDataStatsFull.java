/*
 * Accumulates running statistics over blocks of samples: besides the min and max kept by the
 * parent, it sums the count, total and total of squares for mean and RMS, and integrates energy
 * and elapsed time across sample intervals. calcStats sends each block either to a plain path,
 * where every element is a sample, or to a PPR path, where records of four values hold a value, a
 * min and a max. Both paths seed working extremes, fold each sample in, then fold the working
 * extremes into min, calculatedMax and max. lastValue carries the last sample of one block into
 * the next, so the interval across the block boundary counts toward energy.
 */
package dataSource;

import com.elsano.qc.utils.AreaIntegrator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BufferDataStatsFull extends BufferDataStatsMinMax
{
	private static final Logger LOGGER = LoggerFactory.getLogger(BufferDataStatsFull.class);

	/**
	 * count, total and totalSq cover finite samples only, so getMean and getRMS divide sums by the
	 * number of the same samples.
	 */
	private long count;
	private double total;
	private double totalSq;
	private long totalTime_nS;
	private double totalEnergy;
	/**
	 * POSITIVE_INFINITY after clearStats means there is no previous sample, so updateEnergy skips
	 * the first interval of the next block.
	 */
	private double lastValue;

	@Override
	public void clearStats()
	{
		super.clearStats();
		this.count = 0;
		this.total = 0;
		this.totalSq = 0;
		this.totalTime_nS = 0;
		this.totalEnergy = 0;
		this.lastValue = Double.POSITIVE_INFINITY;
	}


	@Override
	public void clearAll()
	{
		super.clearAll();
		// Runs after the parent reset because the parent's clearAll does not touch the sums, time,
		// energy or lastValue held here.
		this.clearStats();
	}

	@Override
	public synchronized void calcStats(boolean isPPR, double[] data, int offset, int len, long sampleTime_nS)
	{
		if (isPPR)
		{
			calculatePPR(data, offset, len, sampleTime_nS);
		}
		else
		{
			calculateIsNotPPR(data, offset, len, sampleTime_nS);
		}
	}

	private void calculateIsNotPPR(double[] data, int offset, int len, long sampleTime_nS)
	{
		if (data == null)
		{
			return;
		}

		// A zero-length block is treated as one sample at offset, and its energy interval runs
		// from that value to itself.
		if (len == 0)
		{
			if (data.length > 0)
			{
				if (offset < data.length)
				{
					double value;
					value = data[offset];
					if (isEmpty)
					{
						setWorkingDataMin(value);
						setWorkingDataMax(value);
						isEmpty = false;
					}
					else
					{
						setWorkingDataMin(min);
						setWorkingDataMax(getMax());
					}

					addValue(value);
					updateEnergy(value, value, sampleTime_nS);

					min = Math.min(min, workingDataMin);
					calculatedMax = Math.max(calculatedMax, workingDataMax);

					if (isPreSet)
					{
						setMax(Math.max(workingDataMax, getMax()));
					}
					else
					{
						setMax(workingDataMax);
					}
				}
			}

			return;
		}

		// Needs at least two elements from offset. Example: data {1, 3}, offset 0, len 2,
		// sampleTime_nS 1e9 right after clearStats; dPrev is infinite, so the first interval is
		// skipped, and the second integrates 1 to 3 over 1 s. count becomes 2, total 4 and totalSq
		// 10, giving mean 2, RMS sqrt(5) and lastValue 3.
		if (data.length - offset >= 2 && len > 0)
		{
			double d;
			if (isEmpty)
			{
				d = data[offset];
				setWorkingDataMin(d);
				setWorkingDataMax(d);
				isEmpty = false;
			}
			else
			{
				setWorkingDataMin(min);
				setWorkingDataMax(getMax());
			}

			double dPrev = lastValue;     // set up dPrev to successfully carry over lastValue if available
			for (int i = 0; i < len; i++)
			{
				try
				{
					d = data[offset + i];
					setWorkingDataMin(d, workingDataMin);
					setWorkingDataMax(d, workingDataMax);
					addValue(d);
					updateEnergy(dPrev, d, sampleTime_nS);
					dPrev = d;
				}
				catch (ArrayIndexOutOfBoundsException exception)
				{
					String msg = "calculateIsNotPPR() - ArrayIndexOutOfBoundsException; data.length: " + data.length + " ; offset: " + offset + "; len: " + len;
					LOGGER.debug(msg);
				}
			}

			// update lastValue here
			lastValue = data[Math.min(offset + len, data.length) - 1];

			// The working extremes were seeded from the running min and max, so folding them back
			// in only widens the range; when isPreSet is false, max is replaced by this block's
			// working maximum.
			min = Math.min(min, workingDataMin);
			calculatedMax = Math.max(calculatedMax, workingDataMax);

			if (isPreSet)
			{
				setMax(Math.max(workingDataMax, getMax()));
			}
			else
			{
				setMax(workingDataMax);
			}
		}
	}

	private void calculatePPR(double[] data, int offset, int len, long sampleTime_nS)
	{
		if (data != null && data.length - offset >= 2 && len > 0)
		{
			double min;
			double max;
			if (isEmpty)
			{
				min = data[offset + 1];
				max = data[offset + 2];

				setWorkingDataMin(min);
				setWorkingDataMax(max);
				isEmpty = false;
			}
			else
			{
				setWorkingDataMin(this.min);
				setWorkingDataMax(getMax());
			}

			// Steps four values per record: data[i] goes into the sums, data[i+1] and data[i+2]
			// are the record's min and max, and energy is integrated from that min to that max
			// over one sample time.
			for (int i = offset; i < offset + len; i += 4)
			{
				try
				{
					double value = data[i];
					min = data[i + 1];
					max = data[i + 2];

					setWorkingDataMin(min, workingDataMin);
					setWorkingDataMax(max, workingDataMax);

					addValue(value);
					updateEnergy(min, max, sampleTime_nS);
				}
				catch (ArrayIndexOutOfBoundsException exception)
				{
					String msg = "calculatePPR(); - ArrayIndexOutOfBoundsException; data.length: " + data.length + " ; offset: " + offset + "; len: " + len;
					LOGGER.debug(msg);
				}
			}

			// update lastValue here
			lastValue = data[Math.min(offset + len, data.length) - 1];

			this.min = Math.min(this.min, workingDataMin);
			calculatedMax = Math.max(calculatedMax, workingDataMax);
			if (isPreSet)
			{
				setMax(Math.max(workingDataMax, getMax()));
			}
			else
			{
				setMax(workingDataMax);
			}
		}
	}

	private void addValue(double value)
	{
		// Non-finite samples are left out of the count and out of both sums.
		if (Double.isFinite(value))
		{
			count++;
			total += value;
			totalSq += value * value;
		}
	}

	public long getCount()
	{
		return count;
	}

	/*
	* Adds the energy contribution of one sample interval, integrated from startValue to endValue
	* over sampleTime_nS. Nothing is added if either value is not finite.
	*/
	private void updateEnergy(double startValue, double endValue, long sampleTime_nS)
	{
		if (Double.isFinite(startValue) && Double.isFinite(endValue))
		{
			double dt_nS = sampleTime_nS;
			// Converts nanoseconds to seconds before integrating, so 500000000 ns becomes 0.5 s.
			double dt_S = dt_nS / 1e9d;
			double dArea = AreaIntegrator.dArea(startValue, endValue, dt_S);
			totalTime_nS += sampleTime_nS;
			totalEnergy += dArea;
		}
	}

	public double getTotal()
	{
		return total;
	}

	public double getMean()
	{
		// With count zero this is 0.0 divided by 0, which yields NaN; getRMS behaves the same way.
		return total / count;
	}

	public double getRMS()
	{
		return Math.sqrt(totalSq / count);
	}

	public long getTotalTime_nS()
	{
		return totalTime_nS;
	}

	public double getTotalEnergy()
	{
		return totalEnergy;
	}

	public void normaliseMin()
	{
		// Replaces a min of Double.MAX_VALUE with POSITIVE_INFINITY, the value these stats use for
		// a minimum with no data.
		if (min == Double.MAX_VALUE)
		{
			min = Double.POSITIVE_INFINITY;
		}
	}

	public double getLastValue()
	{
		return lastValue;
	}

	public void setLastValue(double lastValue)
	{
		this.lastValue = lastValue;
	}

	public void setCount(long count)
	{
		this.count = count;
	}

	public void setTotal(double total)
	{
		this.total = total;
	}

	public void setTotalSq(double totalSq)
	{
		this.totalSq = totalSq;
	}

	public void setEnergy(double energy)
	{
		totalEnergy = energy;
	}

	/**
	 * The sums add directly because each one is additive over samples; lastValue, calculatedMax
	 * and measuredDataMin of this object are left unchanged.
	 */
	public void merge(BufferDataStatsFull bufferDataStats)
	{
		this.min = Math.min(this.min, bufferDataStats.min);
		this.setMax(Math.max(this.getMax(), bufferDataStats.getMax()));
		this.measuredDataMax = Math.max(this.getMeasuredDataMax(), bufferDataStats.getMeasuredDataMax());
		this.count += bufferDataStats.count;
		this.total += bufferDataStats.total;
		this.totalSq += bufferDataStats.totalSq;
		this.totalTime_nS += bufferDataStats.totalTime_nS;
		this.totalEnergy += bufferDataStats.totalEnergy;
	}
}
