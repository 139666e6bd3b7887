/*
 * Holds one record's samples as floats and lets callers read and write them as any primitive
 * numeric type. Single values pass through doubles, with float and double markers swapped
 * explicitly. Whole arrays of another type are converted by ArrayUtilities, which receives the
 * no-value markers of both types from ChannelDataType. The array is allocated by the constructor
 * for a positive length, or replaced by a whole-array setData. The offset overloads assume it
 * already exists.
 */
package dataSource.buffers;

import Channels.ChannelDataType;

import com.elsano.qc.utils.arrays.ArrayUtilities;

public class FloatSourceDataBuffer extends SourceDataBuffer
{
    /**
     * Backing array. It is null for a non-positive constructor length, after setDataToNull, or
     * after a whole-array setData given null.
     */
    private float[] data = null;

    /**
     * Only a positive length allocates an array. With length 0, hasData is false until a
     * whole-array setData supplies data.
     */
    public FloatSourceDataBuffer( long recNo, int dataLen )
    {
        super( recNo, dataLen );
        if( dataLen > 0 )
        {
            data = new float[dataLen];
        }
    }

    @Override
    public int getNumberElements()
    {
        if( data == null )
        {
            // -1 means no array is held, as opposed to an empty one.
            return -1;
        }

        return data.length;
    }

    @Override
    public void setValue( int index, double value )
    {
        // Checked on the double before narrowing, so a missing value is stored as the float marker
        // rather than as the rounded double marker.
        if( ChannelDataType.isNoValueAvailable( value ) )
        {
            data[index] = ChannelDataType.floatNoValueAvailable();            
            return;
        }

        // Rounds to the nearest float. For example, 0.1 is stored as about 0.100000001, and
        // magnitudes beyond the float range become infinity.
        data[index] = (float)value;
    }

    @Override
    public double getValueAsDouble( int index )
    {
        float value = data[index];
        // The float marker is translated to the double marker rather than widened, so missing
        // samples stay recognisable after the read.
        if( ChannelDataType.isNoValueAvailable( value ) )
        {
            return ChannelDataType.doubleNoValueAvailable();
        }

        // Widening is exact, so a value set as 0.1 reads back as 0.10000000149011612, not 0.1.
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
        // Four bytes per element, so 6 valid elements give 24 bytes.
        return getValidDataElementLen() * Float.BYTES;
    }

    @Override
    public byte[] getDataByte()
    {
        return ArrayUtilities.toByteArray( data,
                                           ChannelDataType.byteNoValueAvailable(),
                                           ChannelDataType.floatNoValueAvailable() );
    }

    @Override
    public short[] getDataShort()
    {
        return ArrayUtilities.toShortArray( data,
                                            ChannelDataType.shortNoValueAvailable(),
                                            ChannelDataType.floatNoValueAvailable() );
    }

    @Override
    public int[] getDataInt()
    {
        return ArrayUtilities.toIntArray( data,
                                          ChannelDataType.intNoValueAvailable(),
                                          ChannelDataType.floatNoValueAvailable() );
    }

    @Override
    public long[] getDataLong()
    {
        return ArrayUtilities.toLongArray( data,
                                           ChannelDataType.longNoValueAvailable(),
                                           ChannelDataType.floatNoValueAvailable() );
    }

    @Override
    public float[] getDataFloat()
    {
        // Hands out the backing array itself, so the caller and this buffer share it.
        return data;
    }

    @Override
    public double[] getDataDouble()
    {
        return ArrayUtilities.toDoubleArray( data,
                                             ChannelDataType.floatNoValueAvailable(),
                                             ChannelDataType.doubleNoValueAvailable() );
    }

    @Override
    public void setData( byte[] bArray,
                         int dstOffset,
                         int dstLength )
    {
        // Copies into the existing array from dstOffset onward and never allocates one.
        ArrayUtilities.copyArray( bArray,
                                  data,
                                  dstOffset,
                                  dstLength,
                                  ChannelDataType.byteNoValueAvailable(),
                                  ChannelDataType.floatNoValueAvailable() );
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
                                  ChannelDataType.floatNoValueAvailable() );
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
                                  ChannelDataType.floatNoValueAvailable() );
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
                                  ChannelDataType.floatNoValueAvailable() );
    }

    @Override
    public void setData( float[] fArray,
                         int dstOffset,
                         int dstLength )
    {
        // Same element type on both sides, so no markers are passed.
        ArrayUtilities.copyArray( fArray, data, dstOffset, dstLength );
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
                                  ChannelDataType.floatNoValueAvailable() );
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
            // The float array must exist before the copy, since the offset overload writes into
            // data. Offset 0 and the full source length cover every element.
            data = new float[bArray.length];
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
            data = new float[sArray.length];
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
            data = new float[iArray.length];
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
            data = new float[lArray.length];
            setData( lArray, 0, lArray.length );
        }
    }

    @Override
    public void setData( float[] fArray )
    {
        // Adopts the caller's array without copying it. A null argument leaves the buffer with no
        // data.
        data = fArray;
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
            data = new float[dArray.length];
            // Follows the same order as the other whole-array overloads: allocate to the source
            // length, then copy everything with the double and float markers.
            setData( dArray, 0, dArray.length );
        }
    }
}
