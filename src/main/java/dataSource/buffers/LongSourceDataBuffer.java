/*
 * Stores one record's samples as longs and exposes them as any of the six primitive numeric types.
 * Single-value reads and writes go through double and replace the long marker with the double
 * marker and back. Whole-array conversions use ArrayUtilities with the markers of both types from
 * ChannelDataType. The array exists only after a positive-length construction or a non-null
 * whole-array setData. The offset overloads only fill it.
 */
package dataSource.buffers;

import Channels.ChannelDataType;

import com.elsano.qc.utils.arrays.ArrayUtilities;

public class LongSourceDataBuffer extends SourceDataBuffer
{
    /**
     * Backing array. It is null for a non-positive constructor length, after setDataToNull, or
     * after a whole-array setData given null.
     */
    private long[] data = null;

    /**
     * The base class receives both arguments, but an array is allocated only when dataLen is
     * positive.
     */
    public LongSourceDataBuffer( long recNo, int dataLen )
    {
        super( recNo, dataLen );
        if( dataLen > 0 )
        {
            data = new long[dataLen];
        }
    }

    @Override
    public int getNumberElements()
    {
        if( data == null )
        {
            // Returns -1 instead of 0 when there is no array, so an empty array stays
            // distinguishable.
            return -1;
        }

        return data.length;
    }

    @Override
    public void setValue( int index, double value )
    {
        // Tested before the cast, so a missing value is stored as the long marker rather than as
        // the truncated double marker.
        if( ChannelDataType.isNoValueAvailable( value ) )
        {
            data[index] = ChannelDataType.longNoValueAvailable();            
            return;
        }

        // Truncates toward zero and saturates at the long range. For example, -4.8 gives -4, and
        // 1e19 gives Long.MAX_VALUE.
        data[index] = (long)value;
    }

    @Override
    public double getValueAsDouble( int index )
    {
        long value = data[index];
        // A stored long marker becomes the double marker instead of being widened.
        if( ChannelDataType.isNoValueAvailable( value ) )
        {
            return ChannelDataType.doubleNoValueAvailable();
        }

        // Longs above 2^53 may not be exact as doubles. For example, 9007199254740993 reads back
        // as 9007199254740992.
        return (double)value;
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
        // Eight bytes per element, so 5 valid elements give 40 bytes.
        return getValidDataElementLen() * Long.BYTES;
    }

    @Override
    public byte[] getDataByte()
    {
        return ArrayUtilities.toByteArray( data,
                                           ChannelDataType.byteNoValueAvailable(),
                                           ChannelDataType.longNoValueAvailable() );
    }

    @Override
    public short[] getDataShort()
    {
        return ArrayUtilities.toShortArray( data,
                                            ChannelDataType.shortNoValueAvailable(),
                                            ChannelDataType.longNoValueAvailable() );
    }

    @Override
    public int[] getDataInt()
    {
        return ArrayUtilities.toIntArray( data,
                                          ChannelDataType.intNoValueAvailable(),
                                          ChannelDataType.longNoValueAvailable() );
    }

    @Override
    public long[] getDataLong()
    {
        // Returns the backing array itself, so writes through it alter this buffer.
        return data;
    }

    @Override
    public float[] getDataFloat()
    {
        return ArrayUtilities.toFloatArray( data,
                                            ChannelDataType.floatNoValueAvailable(),
                                            ChannelDataType.longNoValueAvailable() );
    }

    @Override
    public double[] getDataDouble()
    {
        return ArrayUtilities.toDoubleArray( data,
                                             ChannelDataType.longNoValueAvailable(),
                                             ChannelDataType.doubleNoValueAvailable() );
    }

    @Override
    public void setData( byte[] bArray,
                         int dstOffset,
                         int dstLength )
    {
        // Copies into the existing array starting at dstOffset and never allocates one.
        ArrayUtilities.copyArray( bArray,
                                  data,
                                  dstOffset,
                                  dstLength,
                                  ChannelDataType.byteNoValueAvailable(),
                                  ChannelDataType.longNoValueAvailable() );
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
                                  ChannelDataType.longNoValueAvailable() );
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
                                  ChannelDataType.longNoValueAvailable() );
    }

    @Override
    public void setData( long[] lArray,
                         int dstOffset,
                         int dstLength )
    {
        // Same element type on both sides, so no marker arguments are passed.
        ArrayUtilities.copyArray( lArray, data, dstOffset, dstLength );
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
                                  ChannelDataType.longNoValueAvailable() );
    }

    @Override
    public void setData( double[] dArray,
                         int dstOffset,
                         int dstLength )
    {
        ArrayUtilities.copyArray( dArray,
                                  data,
                                  dstOffset,
                                  dstLength,
                                  ChannelDataType.doubleNoValueAvailable(),
                                  ChannelDataType.longNoValueAvailable() );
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
            // The long array is allocated first because the offset overload only writes into data.
            // Offset 0 and the source length cover every element.
            data = new long[bArray.length];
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
            data = new long[sArray.length];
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
            data = new long[iArray.length];
            setData( iArray, 0, iArray.length );
        }
    }

    @Override
    public void setData( long[] lArray )
    {
        // Keeps the caller's array by reference. A null argument clears the data, as setDataToNull
        // does.
        data = lArray;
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
            data = new long[fArray.length];
            setData( fArray, 0, fArray.length );
        }
    }

    @Override
    public void setData( double[] dArray )
    {
        if( dArray == null )
        {
            data = null;
        }
        else
        {
            data = new long[dArray.length];
            // Allocates to the double array's length, then copies every element with the double
            // and long markers.
            setData( dArray, 0, dArray.length );
        }
    }
}
