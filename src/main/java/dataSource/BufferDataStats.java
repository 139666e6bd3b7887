package dataSource;

/**
 * Base of the statistics gathered over the buffers of one channel while data is read.
 * isEmpty is true until the first sample is taken; isPreSet marks stats initialised with bounds
 * by the reader; calcComplete marks stats that need no further calculation.
 */
public abstract class BufferDataStats
{
	public boolean isEmpty = true;
	public boolean isPreSet = false;
	private boolean calcComplete = false;

	public static BufferDataStats[] makeArrayBufferDataStatsFull(int size)
	{
		// Each slot gets its own instance; a size of 0 gives an empty array.
		BufferDataStats[] retVal = new BufferDataStats[size];
		for (int i = 0; i < size; i++)
		{
			retVal[i] = new BufferDataStatsFull();
		}
		return retVal;
	}

	public static BufferDataStats[] makeArrayBufferDataStatsMinMax(int size)
	{
		BufferDataStats[] retVal = new BufferDataStats[size];
		for (int i = 0; i < size; i++)
		{
			retVal[i] = new BufferDataStatsMinMax();
		}
		return retVal;
	}

	public static void clearAll(BufferDataStats[] bufferDataStats)
	{
		// Clears the preset state as well; a null element throws NullPointerException.
		for (BufferDataStats stats : bufferDataStats)
		{
			stats.clearAll();
		}
	}

	public abstract void initialise(double min, double max);

	public abstract void calcStats(boolean isPPR, double[] data, int offset, int len, long sampleTime_nS);

	public void calcStats(boolean isPPR, double[] data, long sampleTime_nS)
	{
		// Covers the whole array from index 0.
		calcStats(isPPR, data, 0, data.length, sampleTime_nS);
	}

	public void calcStats(boolean isPPR, double[] data, int len, long sampleTime_nS)
	{
		// Covers the first len values only, starting at index 0.
		calcStats(isPPR, data, 0, len, sampleTime_nS);
	}

	/**
	 * Forgets the values taken so far.
	 */
	public void clearStats()
	{
		// Leaves isPreSet as it is; clearAll() resets that as well.
		isEmpty = true;
		calcComplete = false;
	}

	/**
	 * Forgets the values and the preset state.
	 */
	public void clearAll()
	{
		clearStats();
		isPreSet = false;
	}

	public boolean isCalcComplete()
	{
		return calcComplete;
	}

	public void setCalcComplete(boolean calcComplete)
	{
		this.calcComplete = calcComplete;
	}
}
