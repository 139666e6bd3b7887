/*
 * Stores one record's samples as doubles, the same type that single-value access uses, and
 * converts them to and from the five other primitive types. Each conversion runs through
 * ArrayUtilities with the no-value markers of both types from ChannelDataType. The constructor
 * creates the array when the length is positive, and a whole-array setData replaces it. The offset
 * overloads copy into whatever array is already there. With no array, hasData is false and
 * getNumberElements returns -1.
 */
package dataSource.buffers;

import Channels.ChannelDataType;

import com.elsano.qc.utils.arrays.ArrayUtilities;

public class DoubleSourceDataBuffer extends SourceDataBuffer
{
    /**
     * Backing array. It is null for a non-positive constructor length, after setDataToNull, or
     * after a whole-array setData given null.
     */
    private double[] data = null;

    /**
     * A zero or negative length leaves data null, while the base class still records both
     * arguments.
     */
    public DoubleSourceDataBuffer( long recNo, int dataLen )
    {
        super( recNo, dataLen );
        if( dataLen > 0 )
        {
            data = new double[dataLen];
        }
    }

    @Override
    public int getNumberElements()
    {
        if( data == null )
        {
            // -1 marks "no array", which is distinct from a zero-length array.
            return -1;
        }

        return data.length;
    }

    @Override
    public void setValue( int index, double value )
    {
        // No marker check is needed because the value is already a double. A double marker is
        // stored unchanged, and every other value is stored exactly.
        data[index] = value;
    }

    @Override
    public double getValueAsDouble( int index )
    {
        // Returns the stored value as it is, including a stored double marker. No conversion
        // happens in either direction.
        return data[index];
    }

    @Override
    public boolean hasData()
    {
        return( data != null );
    }

    @Override
    public void setDataToNull()
    {
        data = null;
    }

    @Override
    public int getValidDataByteLen()
    {
        // Eight bytes per element, so 4 valid elements give 32 bytes.
        return getValidDataElementLen() * Double.BYTES;
    }

    @Override
    public byte[] getDataByte()
    {
        // Narrowing to bytes is left to ArrayUtilities, which receives both the byte marker and
        // the double marker.
        return ArrayUtilities.toByteArray( data,
                                           ChannelDataType.byteNoValueAvailable(),
                                           ChannelDataType.doubleNoValueAvailable() );
    }

    @Override
    public short[] getDataShort()
    {
        return ArrayUtilities.toShortArray( data,
                                            ChannelDataType.shortNoValueAvailable(),
                                            ChannelDataType.doubleNoValueAvailable() );
    }

    @Override
    public int[] getDataInt()
    {
        return ArrayUtilities.toIntArray( data,
                                          ChannelDataType.intNoValueAvailable(),
                                          ChannelDataType.doubleNoValueAvailable() );
    }

    @Override
    public long[] getDataLong()
    {
        return ArrayUtilities.toLongArray( data,
                                           ChannelDataType.longNoValueAvailable(),
                                           ChannelDataType.doubleNoValueAvailable() );
    }

    @Override
    public float[] getDataFloat()
    {
        return ArrayUtilities.toFloatArray( data,
                                            ChannelDataType.floatNoValueAvailable(),
                                            ChannelDataType.doubleNoValueAvailable() );
    }

    @Override
    public double[] getDataDouble()
    {
        // Returns the backing array itself, not a copy, so changes through it reach this buffer.
        return data;
    }

    @Override
    public void setData( byte[] bArray,
                         int dstOffset,
                         int dstLength )
    {
        // Fills the array already held and never allocates one. The constructor or a whole-array
        // setData must have provided one first.
        ArrayUtilities.copyArray( bArray,
                                  data,
                                  dstOffset,
                                  dstLength,
                                  ChannelDataType.byteNoValueAvailable(),
                                  ChannelDataType.doubleNoValueAvailable() );
    }

    @Override
    public void setData( short[] sArray,
                         int dstOffset,
                         int dstLength )
    {
        ArrayUtilities.copyArray( sArray,
                                  data,
                                  dstOffset,
                                  dstLength,
                                  ChannelDataType.shortNoValueAvailable(),
                                  ChannelDataType.doubleNoValueAvailable() );
    }

    @Override
    public void setData( int[] iArray,
                         int dstOffset,
                         int dstLength )
    {
        ArrayUtilities.copyArray( iArray,
                                  data,
                                  dstOffset,
                                  dstLength,
                                  ChannelDataType.intNoValueAvailable(),
                                  ChannelDataType.doubleNoValueAvailable() );
    }

    @Override
    public void setData( long[] lArray,
                         int dstOffset,
                         int dstLength )
    {
        ArrayUtilities.copyArray( lArray,
                                  data,
                                  dstOffset,
                                  dstLength,
                                  ChannelDataType.longNoValueAvailable(),
                                  ChannelDataType.doubleNoValueAvailable() );
    }

    @Override
    public void setData( float[] fArray,
                         int dstOffset,
                         int dstLength )
    {
        ArrayUtilities.copyArray( fArray,
                                  data,
                                  dstOffset,
                                  dstLength,
                                  ChannelDataType.floatNoValueAvailable(),
                                  ChannelDataType.doubleNoValueAvailable() );
    }

    @Override
    public void setData( double[] dArray,
                         int dstOffset,
                         int dstLength )
    {
        // Same element type on both sides, so no marker arguments are passed.
        ArrayUtilities.copyArray( dArray, data, dstOffset, dstLength );
    }

    @Override
    public void setData( byte[] bArray )
    {
        if( bArray == null )
        {
            data = null;
        }
        else
        {
            // Allocation comes first because the offset overload only writes into data. Offset 0
            // with the source length then copies every element.
            data = new double[bArray.length];
            setData( bArray, 0, bArray.length );
        }
    }

    @Override
    public void setData( short[] sArray )
    {
        if( sArray == null )
        {
            data = null;
        }
        else
        {
            data = new double[sArray.length];
            setData( sArray, 0, sArray.length );
        }
    }

    @Override
    public void setData( int[] iArray )
    {
        if( iArray == null )
        {
            data = null;
        }
        else
        {
            data = new double[iArray.length];
            setData( iArray, 0, iArray.length );
        }
    }

    @Override
    public void setData( long[] lArray )
    {
        if( lArray == null )
        {
            data = null;
        }
        else
        {
            data = new double[lArray.length];
            setData( lArray, 0, lArray.length );
        }
    }

    @Override
    public void setData( float[] fArray )
    {
        if( fArray == null )
        {
            data = null;
        }
        else
        {
            data = new double[fArray.length];
            setData( fArray, 0, fArray.length );
        }
    }

    @Override
    public void setData( double[] dArray )
    {
        // Stores the caller's array by reference. Later changes to that array show up here, and
        // null clears the data.
        data = dArray;
    }
}
