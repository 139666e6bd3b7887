/*
 * Keeps one record's samples in an int array and offers them as bytes, shorts, ints, longs, floats
 * or doubles. Cross-type array reads and writes are delegated to ArrayUtilities with the no-value
 * markers of both types from ChannelDataType. Single-value access converts through double and
 * swaps the markers itself. The constructor allocates the array for a positive length, and the
 * whole-array setData overloads replace it. The offset overloads only write into an array that
 * already exists.
 */
package dataSource.buffers;

import Channels.ChannelDataType;

import com.elsano.qc.utils.arrays.ArrayUtilities;

public class IntSourceDataBuffer extends SourceDataBuffer
{
    /**
     * Backing array. It is null for a non-positive constructor length, after setDataToNull, or
     * after a whole-array setData given null.
     */
    private int[] data = null;

    /**
     * A length of 0 or less allocates nothing, so getNumberElements then returns -1.
     */
    public IntSourceDataBuffer( long recNo, int dataLen )
    {
        super( recNo, dataLen );
        if( dataLen > 0 )
        {
            data = new int[dataLen];
        }
    }

    @Override
    public int getNumberElements()
    {
        if( data == null )
        {
            // -1 separates "no array" from a zero-length array.
            return -1;
        }

        return data.length;
    }

    @Override
    public void setValue( int index, double value )
    {
        // The marker test runs before the cast, so a missing double becomes the int marker instead
        // of the result of casting the double marker.
        if( ChannelDataType.isNoValueAvailable( value ) )
        {
            data[index] = ChannelDataType.intNoValueAvailable();            
            return;
        }

        // Casting truncates toward zero and saturates. For example, 2.7 gives 2, -2.7 gives -2,
        // and 1e10 gives Integer.MAX_VALUE.
        data[index] = (int)value;
    }

    @Override
    public double getValueAsDouble( int index )
    {
        int value = data[index];
        // A stored int marker maps to the double marker. Every other int widens to a double
        // exactly.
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
        // Four bytes per element, so 10 valid elements give 40 bytes.
        return getValidDataElementLen() * Integer.BYTES;
    }

    @Override
    public byte[] getDataByte()
    {
        return ArrayUtilities.toByteArray( data,
                                           ChannelDataType.byteNoValueAvailable(),
                                           ChannelDataType.intNoValueAvailable() );
    }

    @Override
    public short[] getDataShort()
    {
        return ArrayUtilities.toShortArray( data,
                                            ChannelDataType.shortNoValueAvailable(),
                                            ChannelDataType.intNoValueAvailable() );
    }

    @Override
    public int[] getDataInt()
    {
        // Returns the backing array itself, not a copy.
        return data;
    }

    @Override
    public long[] getDataLong()
    {
        // The widening copy is built by ArrayUtilities, which receives the long and int markers.
        return ArrayUtilities.toLongArray( data,
                                           ChannelDataType.longNoValueAvailable(),
                                           ChannelDataType.intNoValueAvailable() );
    }

    @Override
    public float[] getDataFloat()
    {
        return ArrayUtilities.toFloatArray( data,
                                            ChannelDataType.floatNoValueAvailable(),
                                            ChannelDataType.intNoValueAvailable() );
    }

    @Override
    public double[] getDataDouble()
    {
        return ArrayUtilities.toDoubleArray( data,
                                             ChannelDataType.intNoValueAvailable(),
                                             ChannelDataType.doubleNoValueAvailable() );
    }

    @Override
    public void setData( byte[] bArray,
                         int dstOffset,
                         int dstLength )
    {
        // Fills data from dstOffset onward and never allocates, so an array must already be held.
        ArrayUtilities.copyArray( bArray,
                                  data,
                                  dstOffset,
                                  dstLength,
                                  ChannelDataType.byteNoValueAvailable(),
                                  ChannelDataType.intNoValueAvailable() );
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
                                  ChannelDataType.intNoValueAvailable() );
    }

    @Override
    public void setData( int[] iArray,
                         int dstOffset,
                         int dstLength )
    {
        // Same element type on both sides, so the copy takes no marker arguments.
        ArrayUtilities.copyArray( iArray, data, dstOffset, dstLength );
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
                                  ChannelDataType.intNoValueAvailable() );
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
                                  ChannelDataType.intNoValueAvailable() );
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
                                  ChannelDataType.intNoValueAvailable() );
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
            // A new int array sized to the source is created before delegating, because the offset
            // overload writes into data. Offset 0 and the full length copy every element.
            data = new int[bArray.length];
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
            data = new int[sArray.length];
            setData( sArray, 0, sArray.length );
        }
    }

    @Override
    public void setData( int[] iArray )
    {
        // Shares the caller's array by reference. A null argument clears the data.
        data = iArray;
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
            data = new int[lArray.length];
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
            data = new int[fArray.length];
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
            data = new int[dArray.length];
            // Same order as the other conversions: allocate to the source length, then copy all
            // elements with the double and int markers.
            setData( dArray, 0, dArray.length );
        }
    }
}
