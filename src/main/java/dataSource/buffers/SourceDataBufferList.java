/*
 * Bundles one SourceDataBuffer per channel with an error code and dataset record numbers, so a set
 * of channel buffers travels as one unit. The static factories build empty lists used as signals:
 * one with error Ok for shutdown, one carrying NoDataForRange. returnToQ resets these status
 * fields for reuse and keeps the buffers.
 */
package dataSource.buffers;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import dataSource.SourceDataBufferListErrorCode;

import java.util.ArrayList;
import java.util.List;

public class SourceDataBufferList
{
    public SourceDataBufferListErrorCode errorCode;
    public long datasetStartRecNo;
    public long datasetFinalRecNo;
    public long datasetPrevFinalRecNo;

    public List<SourceDataBuffer> bufferList;

    public SourceDataBufferList( ArrayList<ChannelInfoRecord> channels, long startRecordNum, int nElements )
    {
        initialise();

        bufferList = new ArrayList<>();

        // Buffers follow channel order and share one start record and element count; an
        // unsupported channel type adds a null entry from the factory.
        for( ChannelInfoRecord channel : channels )
        {
            ChannelDataType channelDataType = channel.getChannelDataType();

            SourceDataBuffer sdb = SourceDataBuffer.newSourceDataBuffer( channelDataType, startRecordNum, nElements );

            bufferList.add( sdb );
        }
    }

    private void initialise()
    {
        errorCode           = SourceDataBufferListErrorCode.Ok;

        datasetStartRecNo   = -1;
        datasetFinalRecNo   = -1;
        datasetPrevFinalRecNo = -1;
    }

    public void returnToQ()
    {
        initialise();
    }

    public static SourceDataBufferList newShutdownBuffer()
    {
        // Holds no buffers and keeps error Ok, so hasData is false.
        return new SourceDataBufferList( new ArrayList<>(), 0, 0 );
    }

    public static SourceDataBufferList newNoDataForRangeBuffer()
    {
        // With no channels no buffer is built, so the -1 arguments are never used.
        SourceDataBufferList sdbList = new SourceDataBufferList( new ArrayList<>(), -1, -1 );

        sdbList.errorCode = SourceDataBufferListErrorCode.NoDataForRange;

        return sdbList;
    }

    public SourceDataBuffer getSourceDataBuffer(int i )
    {
        return bufferList.get( i );
    }

    public int size()
    {
        return bufferList.size();
    }

    public void setTags()
    {
        int i = 0;
        for( SourceDataBuffer sdb : bufferList)
        {
            // Tags each buffer with its list position, starting at 0.
            sdb.tag = i++;
        }
    }

    public boolean hasData()
    {
        // Only the first buffer is checked, and its record numbers stand for the whole list.
        return !bufferList.isEmpty() && bufferList.getFirst().hasData();
    }

    public long getStartRecNumber()
    {
        if( hasData() )
        {
            return bufferList.getFirst().getStartRecNumber();
        }

        // Returns 0 when there is no data, which a caller cannot tell apart from a list starting
        // at record 0.
        return 0;
    }

    public long getLastRecordRead()
    {
        if( hasData())
        {
            return bufferList.getFirst().getEndRecNumber();
        }

        return 0;
    }
}
