/*
 * Exposes one group/channel stored in data files as a DependentChannel whose value is read through
 * a DataFilesReader. The caller first sets a record number and then calls getChannelValue. The
 * inner data source either reads that one record or serves it from a cached block of consecutive
 * records, and rounds the result to an int. Apart from the value and the units, the data source's
 * interface methods return fixed values.
 */
package calculate;

import com.elsano.qc.channelFunctions.ChannelDataSourceIF;
import com.elsano.qc.channelFunctions.DependentChannel;
import com.elsano.qc.files.dense.DenseArray;
import com.elsano.qc.files.dense.DoubleDenseArray;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.pairs.GrpCh;

public class CalculateDependentChannel  extends DependentChannel
{
	private final CalculateChannelDataSource calculateChannelDataSource;

	public CalculateDependentChannel(String group, String channel, String units, DataFilesReader dataFilesReader)
	{
		// Name key has the form "group:channel", e.g. "Engine" and "Speed" give "Engine:Speed".
		String nameKey = group + ":" + channel;
		setNameKey(nameKey);

		calculateChannelDataSource = new CalculateChannelDataSource(group, channel, units, dataFilesReader);
		setChannelRef(calculateChannelDataSource);

		calculateChannelDataSource.useBufferedValues = false;
		calculateChannelDataSource.numberBuffeValues = 1000;
	}

	/**
	 * Must be called before getChannelValue; the data source starts at record 0.
	 */
	public void setRecordNumber(long recordNumber)
	{
		calculateChannelDataSource.setRecordNumber(recordNumber);
	}

	public int getChannelValue()
	{
		return calculateChannelDataSource.getChannelValue();
	}

	public boolean isUseBufferedValues()
	{
		return calculateChannelDataSource.useBufferedValues;
	}

	/**
	 * When true, reads go through the block cache; when false, every read goes to the file reader.
	 */
	public void setUseBufferedValues(boolean useBufferedValues)
	{
		calculateChannelDataSource.useBufferedValues = useBufferedValues;
	}

	private static class CalculateChannelDataSource implements ChannelDataSourceIF
	{
		private final DataFilesReader dataFilesReader;
		private final GrpCh grpCh;
		private final String units;
		private long recordNumber;
		private boolean useBufferedValues;
		private int numberBuffeValues;
		/**
		 * Starts empty, with a start index of 0 and a count of 0, so the computed end is 0 + 0 - 1
		 * = -1 and the first block read always misses.
		 */
		private DenseArray bufferedValues;

		public CalculateChannelDataSource(String group, String channel, String units, DataFilesReader dataFilesReader)
		{
			this.dataFilesReader = dataFilesReader;
			this.grpCh = new GrpCh(group, channel);
			this.units = units;
			this.useBufferedValues = false;
			this.numberBuffeValues = 1000;

			this.bufferedValues = new DoubleDenseArray();
			bufferedValues.setStartIndex(0);
			bufferedValues.setNumberValues(0);
		}

		public void setRecordNumber(long recordNumber){
			this.recordNumber = recordNumber;
		}
		/**
		 * The mode flag is checked on each call, so switching useBufferedValues takes effect on
		 * the next read.
		 */
		@Override
		public int getChannelValue()
		{
			int value;
			if ( useBufferedValues ) {
				value = getChannelValue_block();
			} else {
				value = getChannelValue_single();
			}
			return value;
		}

		@Override
		public int getResampledChannelValue()
		{
			return 0;
		}

		@Override
		public int calcRealtime()
		{
			return 0;
		}

		@Override
		public int calcResampled()
		{
			return 0;
		}

		@Override
		public String getChannelUnits()
		{
			return units;
		}

		@Override
		public long getMaxTValue()
		{
			return 0;
		}

		@Override
		public String getGroupname()
		{
			return "";
		}

		@Override
		public String getNameString()
		{
			return "";
		}

		/**
		 * Math.round rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2 before the int
		 * cast.
		 */
		private int getChannelValue_single(){
			double value = dataFilesReader.valueAtRecordNumber(grpCh, recordNumber);
			return (int)Math.round(value);
		}

		private int getChannelValue_block(){
			long bufferedValuesStartRecordNumber = bufferedValues.getStartIndex();
			long bufferedValuesEndRecordNumber = bufferedValuesStartRecordNumber + bufferedValues.getNumberValues() -1;

			double value;

			// Example: with a start of 1000 and 1000 values, the end is 1999, and record 1500 is a
			// hit read from index 500.
			if ( bufferedValuesStartRecordNumber <= recordNumber && recordNumber <= bufferedValuesEndRecordNumber ) {
				int bufferedValuesIndex = (int)(recordNumber - bufferedValuesStartRecordNumber);
				value = bufferedValues.getDoubleValue(bufferedValuesIndex);
			} else {
				// outside the buffer: reload a block starting at the requested record
				long startRecordNumber = recordNumber;
				// Example: with a block size of 1000, a miss on record 2500 loads records 2500 to
				// 3499 inclusive.
				long endRecordNumber = startRecordNumber + numberBuffeValues - 1;
				Range recordRange = new Range(startRecordNumber, endRecordNumber);
				// valuesInRange stamps the range start on the returned array, and the next hit
				// test relies on that start index.
				bufferedValues = dataFilesReader.valuesInRange(grpCh, recordRange);
				// The block begins at the requested record, so index 0 holds its value.
				value = bufferedValues.getDoubleValue(0);
			}

			return (int)Math.round(value);
		}
	}
}
