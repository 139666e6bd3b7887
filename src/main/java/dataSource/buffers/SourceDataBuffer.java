/*
 * Base for per-channel sample buffers. It keeps the record range a buffer covers, its sample
 * timing, and its display and statistics settings, while subclasses store the typed sample array
 * behind the abstract accessors. The static factory picks the subclass matching a channel data
 * type. Callers then fill the buffer with a setData overload and read it back in whichever numeric
 * type they need. Timing is held in nanoseconds, and the microsecond accessors convert on each
 * call.
 */
package dataSource.buffers;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import chartSeries.DataToChart;

import dataSource.BufferDataStats;

public abstract class SourceDataBuffer 
{
	/**
	 * Start and end record numbers stay -1 until set; the constructor sets only the start.
	 */
	private long startRecNumber = -1;
	private long endRecNumber = -1;
	/**
	 * One nanosecond per count until a channel definition or a setter replaces it.
	 */
	private long timePerCount_nS = 1;
	private double zoomLevel;
	private boolean allowStretchToFill = false;
	public double dataPerPixelStripe = 1; //Data per pixel stripe
	public int pixelStripeLength = 1;
	public BufferDataStats bufferDataStats = null;
	private ChannelInfoRecord chanelDefinition = null;
	public int tag;	
	private DataToChart dataToChart = null;
	/**
	 * Number of elements counted as valid, taken from the constructor length; subclasses derive
	 * their valid byte length from it.
	 */
	private int validDataElementLen;
	private boolean isMultiRate; //Multi-rate channel will need to calculate end point
	/**
	 * Stays 0 until set, so getCalculatedRecordRange ignores it unless it exceeds the end record
	 * number.
	 */
	private long calculatedEnd; //For use with Multi-Rate channels
	/**
	 * Both display bounds stay -1 until set.
	 */
	private long minDisplayTimeNanos = -1;
	private long maxDisplayTimeNanos = -1;
	private long diskReadByteCount = 0;

	public SourceDataBuffer(long recNo, int dataLen) 
	{
		super();

		this.setStartRecNumber(recNo);
		// The valid length is recorded even when the subclass allocates no array for it.
		this.setValidDataElementLen(dataLen);
	}

	public ChannelInfoRecord getChanelDefinition() 
	{
		return chanelDefinition;
	}

	public void setChanelDefinition(ChannelInfoRecord chanelDefinition) {
		this.chanelDefinition = chanelDefinition;
		// Copies the channel's sample time over any timing set earlier; a null definition throws
		// NullPointerException here.
		this.timePerCount_nS = chanelDefinition.getSampleTime_nS(); 
	}

	public int getValidDataElementLen() {
		return validDataElementLen;
	}

	public void setValidDataElementLen(int validDataElementLen)
	{
		this.validDataElementLen = validDataElementLen;
	}
	public double getZoomLevel() {
		return zoomLevel;
	}

	public void setZoomLevel(double zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	public boolean isAllowStretchToFill() {
		return allowStretchToFill;
	}

	public void setAllowStretchToFill(boolean allowStretchToFill) {
		this.allowStretchToFill = allowStretchToFill;
	}

	public long getStartRecNumber() {
		return startRecNumber;
	}

	public void setStartRecNumber(long startRecNumber) {
		this.startRecNumber = startRecNumber;
	}

	public long getEndRecNumber() {
		return this.endRecNumber;
	}

	public void setEndRecNumber(long endRecNumber) {
		this.endRecNumber = endRecNumber;
	}
	public long getTimePerCount_uS() {
		// Integer division truncates: 1500 nS per count reads as 1 µS, and anything under 1000 nS
		// reads as 0.
		return this.getTimePerCount_nS() / 1000;
	}

	public void setTimePerCount_uS(long timePerCount_uS) {
		// Stores 5 µS as 5000 nS.
		this.setTimePerCount_nS(timePerCount_uS * 1000);
	}
	
	public long getTimePerCount_nS() {
		return timePerCount_nS;
	}

	public void setTimePerCount_nS(long timePerCount_nS) {
		this.timePerCount_nS = timePerCount_nS;
	}
	public boolean isMultiRate() 
	{
		return isMultiRate;
	}

	public void setMultiRate(boolean isMultiRate) 
	{
		this.isMultiRate = isMultiRate;
	}
	public long getCalculatedEnd() 
	{
		return calculatedEnd;
	}

	public void setCalculatedEnd(long calculatedEnd) 
	{
		this.calculatedEnd = calculatedEnd;
	}

	public long getDataRecordRange()
	{
		// Start 100 and end 350 give 250; with both still -1 the result is 0.
		return this.endRecNumber - this.startRecNumber;
	}

	public long getCalculatedRecordRange()
	{
		// A calculated end beyond the data end widens the range: start 100, end 350 and
		// calculatedEnd 400 give 300. Otherwise the plain data range is returned.
		if(this.calculatedEnd > this.endRecNumber)
			return this.calculatedEnd - this.startRecNumber;	
		else
			return getDataRecordRange();
	}
	public DataToChart getDataToChart() {
		return dataToChart;
	}

	public void setDataToChart(DataToChart dataToChart) 
	{
		this.dataToChart = dataToChart;
	}	

	public long getMaxDisplayTimeNanos() 
	{
		return maxDisplayTimeNanos;
	}

	public void setMaxDisplayTimeNanos(long maxDisplayTimeNanos) 
	{
		this.maxDisplayTimeNanos = maxDisplayTimeNanos;
	}

	public long getMinDisplayTimeNanos() 
	{
		return minDisplayTimeNanos;
	}

	public void setMinDisplayTimeNanos(long minDisplayTimeNanos) 
	{
		this.minDisplayTimeNanos = minDisplayTimeNanos;
	}
	public long getDiskReadByteCount() {
		return diskReadByteCount;
	}

	public void setDiskReadByteCount(long diskReadByteCount) {
		this.diskReadByteCount = diskReadByteCount;
	}

	public abstract int getValidDataByteLen();
	public abstract int getNumberElements();
	public abstract void setValue(int index, double value);
	public abstract double getValueAsDouble(int i);
	public abstract boolean hasData();
	public abstract void setDataToNull();
	public abstract byte[] getDataByte();
	public abstract short[] getDataShort();
	public abstract int[] getDataInt();
	public abstract long[] getDataLong();
	public abstract float[] getDataFloat();
	public abstract double[] getDataDouble();
	public abstract void setData(byte[] data, int dstOffset, int dstLength);
	public abstract void setData(short[] data, int dstOffset, int dstLength);
	public abstract void setData(int[] data, int dstOffset, int dstLength);
	public abstract void setData(long[] data, int dstOffset, int dstLength);
	public abstract void setData(float[] data, int dstOffset, int dstLength);
	public abstract void setData(double[] data, int dstOffset, int dstLength);
	public abstract void setData(byte[] data);
	public abstract void setData(short[] data);
	public abstract void setData(int[] data);
	public abstract void setData(long[] data);
	public abstract void setData(float[] data);
	public abstract void setData(double[] data);

	/******************************************************************/
	/******************************************************************/
	/**                        STATIC METHODS                        **/
	/******************************************************************/
	/******************************************************************/

	/****************************************************************************/
	/** @brief - Factory method called to return a source data buffer supporting
	 **          the requested format.
	 * 
	 * @param channelDataType - Channel data type to be supported by the buffer.
	 * @param recNo - Start record number of the buffer.
	 * @param dataLen - Number of elements to be contained in the buffer.
	 * @return - Generated SourceDataBuffer object, or null for an unsupported type.
	 */
	/****************************************************************************/
	public static SourceDataBuffer newSourceDataBuffer(ChannelDataType channelDataType, long recNo, int dataLen)
	{
		SourceDataBuffer sdb = null;

		// The type checks run in this order and the first match wins.
		if(channelDataType.isByte())
		{
			sdb = new ByteSourceDataBuffer(recNo, dataLen);
		}
		else if(channelDataType.isShort())
		{
			sdb = new ShortSourceDataBuffer(recNo,dataLen);
		}
		else if(channelDataType.isInt())
		{
			sdb = new IntSourceDataBuffer(recNo,dataLen);
		}
		else if(channelDataType.isLong())
		{
			sdb = new LongSourceDataBuffer(recNo,dataLen);
		}
		else if(channelDataType.isFloat())
		{
			sdb = new FloatSourceDataBuffer(recNo,dataLen);
		}

		else if(channelDataType.isDouble())
		{
			sdb = new DoubleSourceDataBuffer(recNo,dataLen);
		}

		return sdb;
	}
}
