/*
 * Device-channel record that feeds values straight into the inherited StatsBins, one at a time.
 * The bin size comes from CacheStats or from the caller, and values that carry record numbers are
 * refused.
 */
package utils.stats;

import Channels.ChannelInfoRecord;

import java.io.File;

public class ChannelStats extends ChannelRecord
{

  public ChannelStats( ChannelInfoRecord cir, File cirDataFile )
  {
    super( cir, cirDataFile );
    // Applies the bin size from CacheStats to the bins the parent constructor has just created.
    setBinSize( CacheStats.getInstance().getBinSize() );
  }


  public ChannelStats( ChannelInfoRecord cir, String cirKey, File cirDataFile, int binSize )
  {
    super( cir, cirKey, cirDataFile );
    setBinSize( binSize );
  }


  @Override
  public boolean addValue( double value )
  {
    return bins.addValue( value );
  }


  @Override
  public boolean addValues( double[] values )
  {
    return addValues( values, values.length );
  }


  /**
   * Returns only the result of the last addValue call, and false when numValues is 0.
   */
  @Override
  public boolean addValues( double[] values, int numValues )
  {
    boolean added = false;

    for( int i = 0; i < numValues; i++ )
    {
      added = addValue( values[ i ] );
    }

    return added;
  }


  @Override
  public boolean addValues( double[] values, int offset, int numValues )
  {
    boolean added = false;

    // The loop runs from offset over numValues values, so numValues acts as a count.
    for( int i = offset; i < offset + numValues; i++ )
    {
      added = addValue( values[ i ] );
    }

    return added;
  }


  @Override
  public boolean addValue( long recNo, double value, boolean endMarker )
  {
    //dense data so indexed values are not accepted
    return false;
  }
}
