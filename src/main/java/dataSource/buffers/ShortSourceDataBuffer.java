/*
 * Stores one channel's samples as a short array and converts them to and from the other numeric
 * types. Single values pass through setValue and getValueAsDouble, which swap the short no-value
 * marker for the double one. Whole-array conversions are handed to ArrayUtilities together with
 * the no-value markers of both types. A null array means no data is held, which hasData and
 * getNumberElements report.
 */
package dataSource.buffers;

import Channels.ChannelDataType;

import com.elsano.qc.utils.arrays.ArrayUtilities;

public class ShortSourceDataBuffer extends SourceDataBuffer
{
	private short[] data = null;

	public ShortSourceDataBuffer(long recNo, int dataLen)
	{
		super(recNo, dataLen);

		// A length of zero or less leaves the array null, so hasData is false and element access
		// throws NullPointerException until a whole-array setData supplies an array.
		if(dataLen > 0)
			this.data = new short[dataLen];
	}

	@Override
	public int getNumberElements() 
	{
		// -1 separates "no array" from an empty array, which would report 0.
		if(this.data == null)
			return -1;

		return this.data.length;
	}

	@Override
	public void setValue(int index, double value) 
	{
		if(ChannelDataType.isNoValueAvailable(value))
		{
			this.data[index] = ChannelDataType.shortNoValueAvailable();
		}
		else
		{
			// The cast truncates toward zero, and for values outside the short range it keeps only
			// the low 16 bits of the int conversion: 2.9 stores 2 and 40000.0 stores -25536.
			this.data[index] = (short)value;
		}
	}

	@Override
	public double getValueAsDouble(int i) 
	{
		// Throws ArrayIndexOutOfBoundsException for an index outside the array and
		// NullPointerException when no data is held.
		short value = this.data[i];

		if(ChannelDataType.isNoValueAvailable(value))
		{
			return ChannelDataType.doubleNoValueAvailable();
		}

		return (double)value;
	}

	@Override
	public boolean hasData() 
	{
		if(this.data == null)
			return false;

		return true;
	}

	@Override
	public void setDataToNull() 
	{
		this.data = null;

	}

	@Override
	public int getValidDataByteLen() 
	{
		// Uses the valid element count from the base class, not the array length: 500 valid
		// elements give 1000 bytes.
		return this.getValidDataElementLen() * Short.BYTES;
	}

	@Override
	public byte[] getDataByte() 
	{
		return ArrayUtilities.toByteArray(this.data, ChannelDataType.byteNoValueAvailable(), ChannelDataType.shortNoValueAvailable());
	}

	@Override
	public short[] getDataShort() 
	{
		// Returns the internal array itself, so writes by the caller change this buffer's data.
		return this.data;
	}

	@Override
	public int[] getDataInt() 
	{
		return ArrayUtilities.toIntArray(this.data, ChannelDataType.intNoValueAvailable(), ChannelDataType.shortNoValueAvailable());
	}

	@Override
	public long[] getDataLong() 
	{
		return ArrayUtilities.toLongArray(this.data, ChannelDataType.longNoValueAvailable(), ChannelDataType.shortNoValueAvailable());
	}

	@Override
	public float[] getDataFloat() 
	{
		return ArrayUtilities.toFloatArray(this.data, ChannelDataType.floatNoValueAvailable(), ChannelDataType.shortNoValueAvailable());
	}

	@Override
	public double[] getDataDouble() 
	{
		return ArrayUtilities.toDoubleArray(this.data, ChannelDataType.shortNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
	}

	@Override
	public void setData(byte[] bArray, int dstOffset, int dstLength) 
	{
		// The offset overloads write into the existing array, so it must already exist and be long
		// enough for dstOffset plus dstLength.
		ArrayUtilities.copyArray(bArray, this.data,dstOffset, dstLength, ChannelDataType.byteNoValueAvailable(), ChannelDataType.shortNoValueAvailable());
	}

	@Override
	public void setData(short[] sArray, int dstOffset, int dstLength) 
	{
		ArrayUtilities.copyArray(sArray, this.data,dstOffset, dstLength);
	}

	@Override
	public void setData(int[] iArray, int dstOffset, int dstLength) 
	{
		ArrayUtilities.copyArray(iArray, this.data, dstOffset, dstLength, ChannelDataType.intNoValueAvailable(), ChannelDataType.shortNoValueAvailable());
	}

	@Override
	public void setData(long[] lArray, int dstOffset, int dstLength) 
	{
		ArrayUtilities.copyArray(lArray,this.data ,dstOffset, dstLength, ChannelDataType.longNoValueAvailable(), ChannelDataType.shortNoValueAvailable());
	}

	@Override
	public void setData(float[] fArray, int dstOffset, int dstLength) 
	{
		ArrayUtilities.copyArray(fArray, this.data ,dstOffset, dstLength, ChannelDataType.floatNoValueAvailable(), ChannelDataType.shortNoValueAvailable());
	}

	@Override
	public void setData(double[] dArray, int dstOffset, int dstLength) 
	{
		ArrayUtilities.copyArray(dArray, this.data ,dstOffset, dstLength, ChannelDataType.doubleNoValueAvailable(), ChannelDataType.shortNoValueAvailable());
	}

	@Override
	public void setData(byte[] bArray) 
	{
		if(bArray == null)
			this.data = null;
		else
		{
			// Each whole-array overload allocates a short array of the source length and fills it
			// from index 0 through the offset overload. The valid element length set by the
			// constructor is left unchanged.
			this.data = new short[bArray.length];		
			this.setData(bArray, 0, bArray.length);
		}
	}

	@Override
	public void setData(short[] sArray) 
	{
		// Keeps the caller's array by reference instead of converting into a new one, unlike the
		// other whole-array overloads.
		this.data = sArray;
	}

	@Override
	public void setData(int[] iArray) 
	{
		if(iArray == null)
			this.data = null;
		else
		{
			this.data = new short[iArray.length];		
			this.setData(iArray, 0, iArray.length);
		}
	}

	@Override
	public void setData(long[] lArray) 
	{
		if(lArray == null)
			this.data = null;
		else
		{
			this.data = new short[lArray.length];		
			this.setData(lArray, 0, lArray.length);
		}
	}

	@Override
	public void setData(float[] fArray) 
	{
		if(fArray == null)
			this.data = null;
		else
		{
			this.data = new short[fArray.length];		
			this.setData(fArray, 0, fArray.length);
		}
	}

	@Override
	public void setData(double[] dArray) 
	{
		if(dArray == null)
			this.data = null;
		else
		{
			this.data = new short[dArray.length];		
			this.setData(dArray, 0, dArray.length);
		}		
	}
}
