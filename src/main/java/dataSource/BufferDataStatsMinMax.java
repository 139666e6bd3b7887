/*
 * Tracks the smallest and largest sample seen across successive data blocks, starting from bounds
 * that initialise may set. Each calcStats call seeds workingDataMin and workingDataMax, either
 * from the block's first sample when isEmpty is set or from the running min and max. It then folds
 * every finite sample in and merges the working values into min, calculatedMax and max.
 * measuredDataMin and measuredDataMax take only samples seen in the loops, never the seeds.
 * clearStats restores min and max to the initial bounds, and clearAll also resets the working and
 * measured values.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import utils.DebugUtil;

public class BufferDataStatsMinMax extends BufferDataStats
{
	/**
	 * min and max start from initialMin and initialMax, which default to positive and negative
	 * infinity, so the first finite sample replaces them.
	 */
	public double min;
	public double calculatedMax;     // The actual max value found during calcStats
	private double max;
	private double initialMin;
	private double initialMax;

	protected double workingDataMin;
	protected double workingDataMax;

	protected double measuredDataMin;
	protected double measuredDataMax;

	public BufferDataStatsMinMax()
	{
		initialMin = Double.POSITIVE_INFINITY;
		initialMax = Double.NEGATIVE_INFINITY;
		workingDataMin = Double.POSITIVE_INFINITY;
		workingDataMax = Double.NEGATIVE_INFINITY;
		measuredDataMin = Double.POSITIVE_INFINITY;
		measuredDataMax = Double.NEGATIVE_INFINITY;

		// clearAll can be overridden, so a subclass override runs here before the subclass
		// constructor body.
		clearAll();
	}

	@Override
	public void initialise(double min, double max)
	{
		// The bounds are stored so that later clears return to them rather than to infinity.
		initialMin = min;
		initialMax = max;

		this.min = min;
		this.setMax(max);
	}

	@Override
	public void clearStats()
	{
		super.clearStats();
		min = initialMin;
		this.setMax(initialMax);
	}

	@Override
	public void clearAll()
	{
		super.clearAll();
		min = initialMin;
		this.setMax(initialMax);
		initWorkingMeasured();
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

	private void initWorkingMeasured()
	{
		workingDataMin = Double.POSITIVE_INFINITY;
		workingDataMax = Double.NEGATIVE_INFINITY;
		measuredDataMin = Double.POSITIVE_INFINITY;
		measuredDataMax = Double.NEGATIVE_INFINITY;
	}


	/**
	 * Falls back to the working value when no finite sample has reached the measured minimum, for
	 * example when only a seed has been set.
	 */
	public double getMeasuredDataMin()
	{
		if (Double.isFinite(measuredDataMin))
		{
			return measuredDataMin;
		}

		return workingDataMin;
	}

	public double getMeasuredDataMax()
	{
		if (Double.isFinite(measuredDataMax))
		{
			return measuredDataMax;
		}

		return workingDataMax;
	}

	/**
	 * The single-argument setters seed the working value and ignore non-finite input, keeping the
	 * previous value.
	 */
	protected void setWorkingDataMin(double value)
	{
		if (Double.isFinite(value))
		{
			workingDataMin = value;
		}
		else
		{
			value = Double.POSITIVE_INFINITY;
		}
	}

	/**
	 * Records value in the measured minimum and lowers the working minimum to it when smaller; a
	 * non-finite value changes neither.
	 */
	protected void setWorkingDataMin(double value, double limitTo)
	{
		if (Double.isFinite(value))
		{
			measuredDataMin = Math.min(value, measuredDataMin);
			workingDataMin = Math.min(limitTo, value);
		}
		else
		{
			value = Double.POSITIVE_INFINITY;
		}
	}

	protected void setWorkingDataMax(double value)
	{
		if (Double.isFinite(value))
		{
			workingDataMax = value;
		}
		else
		{
			value = ChannelInfoRecord.NoValueAvailable;
		}
	}

	protected void setWorkingDataMax(double value, double limitTo)
	{
		if (Double.isFinite(value))
		{
			measuredDataMax = Math.max(value, measuredDataMax);
			workingDataMax = Math.max(limitTo, value);
		}
		else
		{
			value = ChannelInfoRecord.NoValueAvailable;
		}
	}

	private void calculateIsNotPPR(double[] data, int offset, int len, long sampleTime_nS)
	{
		// Requires a positive len and at least two elements from offset; otherwise the call
		// changes nothing.
		if (data != null && data.length - offset >= 2 && len > 0)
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

			for (int i = 0; i < len; i++)
			{
				try
				{
					d = data[offset + i];
					setWorkingDataMin(d, workingDataMin);
					setWorkingDataMax(d, workingDataMax);
				}
				catch (ArrayIndexOutOfBoundsException exception)
				{
					// An out-of-range index is reported, and the loop continues with the next
					// index.
					String msg = "calculateIsNotPPR() - ArrayIndexOutOfBoundsException; data.length: " + data.length + " ; offset: " + offset + "; len: " + len;
					DebugUtil.debugMsgln(msg);
				}
			}

			min = Math.min(min, workingDataMin);
			calculatedMax = Math.max(calculatedMax, workingDataMax);

			// With isPreSet, max can only grow; otherwise it becomes this block's working maximum,
			// which was seeded from the previous max unless isEmpty was set.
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

			// Unlike the subclass, this path reads every element and not four-value records.
			for (int i = 0; i < len; i++)
			{
				try
				{
					d = data[offset + i];

					setWorkingDataMin(d, workingDataMin);
					setWorkingDataMax(d, workingDataMax);
				}
				catch (ArrayIndexOutOfBoundsException exception)
				{
					String msg = "calculatePPR(); ArrayIndexOutOfBoundsException; data.length: " + data.length + " ; offset: " + offset + "; len: " + len;
					DebugUtil.debugMsgln(msg);
				}
			}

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

	public double getMax()
	{
		return max;
	}

	public void setMax(double value)
	{
		max = value;
	}

	/**
	 * measuredDataMax is read through getMeasuredDataMax on both sides, so a side with no measured
	 * value contributes its working maximum.
	 */
	public void merge(BufferDataStatsMinMax bufferDataStats)
	{
		min = Math.min(min, bufferDataStats.min);
		this.setMax(Math.max(this.getMax(), bufferDataStats.getMax()));
		measuredDataMax = Math.max(this.getMeasuredDataMax(), bufferDataStats.getMeasuredDataMax());
	}

	@Override
	public String toString()
	{
		return "BufferDataStatsMinMax{" +
				"min=" + min +
				", max=" + max +
				'}';
	}
}
