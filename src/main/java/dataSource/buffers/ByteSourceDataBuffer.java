/*
 * Keeps one record's samples in a byte array and serves them as any of the six primitive numeric
 * types. Typed reads of another type, and bulk writes from another type, go through ArrayUtilities
 * with the no-value markers of both types from ChannelDataType. Single-value access works in
 * doubles and swaps the markers itself. The array comes from the constructor when the length is
 * positive, or from a whole-array setData overload. The offset overloads only fill the array
 * already held, so one of those must run first.
 */
package dataSource.buffers;

import Channels.ChannelDataType;

import com.elsano.qc.utils.arrays.ArrayUtilities;

public class ByteSourceDataBuffer extends SourceDataBuffer
{
    /**
     * Backing array. It is null when the constructor length is zero or negative, after
     * setDataToNull, or after a whole-array setData given null.
     */
    private byte[] data = null;

    /**
     * The record number and length go to the base class, but the array is allocated only for a
     * positive length, so new ByteSourceDataBuffer(5, 0) holds no data at all.
     */
    public ByteSourceDataBuffer( long recNo, int dataLen )
    {
        super( recNo, dataLen );
        if( dataLen > 0 )
        {
            data = new byte[dataLen];
        }
    }

    @Override
    public int getNumberElements()
    {
        // Returns -1 rather than 0, so a missing array can be told apart from an empty one, which
        // setData(new byte[0]) can produce.
        if( data == null )
        {
            return -1;
        }

        return data.length;
    }

    @Override
    public void setValue( int index, double value )
    {
        // Tested before the cast, so a missing value is stored as the byte marker rather than as
        // whatever narrowing the double marker would give.
        if( ChannelDataType.isNoValueAvailable( value ) )
        {
            data[index] = ChannelDataType.byteNoValueAvailable();            
            return;
        }

        // Java narrows through int and keeps the low 8 bits. For example, 3.9 becomes 3, and 300.0
        // becomes 300 and then 44, so out-of-range values wrap without an error.
        data[index] = (byte)value;
    }

    @Override
    public double getValueAsDouble( int index )
    {
        // Throws NullPointerException when no array is held, and ArrayIndexOutOfBoundsException
        // for an index outside 0..length-1; setValue behaves the same way.
        byte value = data[index];
        // A stored byte marker is turned into the double marker instead of being widened, so
        // callers see one missing-value convention whatever the buffer type.
        if( ChannelDataType.isNoValueAvailable( value ) )
        {
            return ChannelDataType.doubleNoValueAvailable();
        }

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
        // The element count comes from the base class. At one byte per element, 20 valid elements
        // give 20 bytes.
        return getValidDataElementLen() * Byte.BYTES;
    }

    @Override
    public byte[] getDataByte()
    {
        // Returns the backing array itself, so writes through the returned array change this
        // buffer.
        return data;
    }

    @Override
    public short[] getDataShort()
    {
        return ArrayUtilities.toShortArray( data,
                                            ChannelDataType.shortNoValueAvailable(),
                                            ChannelDataType.byteNoValueAvailable() );
    }

    @Override
    public int[] getDataInt()
    {
        return ArrayUtilities.toIntArray( data,
                                          ChannelDataType.intNoValueAvailable(),
                                          ChannelDataType.byteNoValueAvailable() );
    }

    @Override
    public long[] getDataLong()
    {
        return ArrayUtilities.toLongArray( data,
                                           ChannelDataType.longNoValueAvailable(),
                                           ChannelDataType.byteNoValueAvailable() );
    }

    @Override
    public float[] getDataFloat()
    {
        return ArrayUtilities.toFloatArray( data,
                                            ChannelDataType.floatNoValueAvailable(),
                                            ChannelDataType.byteNoValueAvailable() );
    }

    @Override
    public double[] getDataDouble()
    {
        return ArrayUtilities.toDoubleArray( data,
                                             ChannelDataType.byteNoValueAvailable(),
                                             ChannelDataType.doubleNoValueAvailable() );
    }

    @Override
    public void setData( byte[] bArray,
                         int dstOffset,
                         int dstLength )
    {
        // Both sides share the element type, so the copy takes no marker arguments.
        ArrayUtilities.copyArray( bArray, data, dstOffset, dstLength );
    }

    @Override
    public void setData( short[] sArray,
                         int dstOffset,
                         int dstLength )
    {
        // Writes into the array already held and never allocates one. Either the constructor with
        // a positive length or a whole-array setData must have run first.
        ArrayUtilities.copyArray( sArray,
                                  data,
                                  dstOffset,
                                  dstLength,
                                  ChannelDataType.shortNoValueAvailable(),
                                  ChannelDataType.byteNoValueAvailable() );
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
                                  ChannelDataType.byteNoValueAvailable() );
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
                                  ChannelDataType.byteNoValueAvailable() );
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
                                  ChannelDataType.byteNoValueAvailable() );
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
                                  ChannelDataType.byteNoValueAvailable() );
    }

    @Override
    public void setData( byte[] bArray )
    {
        // Keeps the caller's array by reference instead of copying it. A null argument clears the
        // data, just as setDataToNull does.
        data = bArray; 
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
            // A new byte array of the source length is made before the copy, because the offset
            // overload only writes into data. Offset 0 and the full length cover every element.
            data = new byte[sArray.length];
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
            data = new byte[iArray.length];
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
            data = new byte[lArray.length];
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
            data = new byte[fArray.length];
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
            data = new byte[dArray.length];
            setData( dArray, 0, dArray.length );
        }
    }
}
