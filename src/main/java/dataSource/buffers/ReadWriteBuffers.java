/*
 * Hands out one reusable read ByteBuffer and one write ByteBuffer per integer file index, creating
 * each on its first request. A buffer is allocated at the size configured at that moment, so the
 * size setters only affect buffers not yet created. clear() drops every cached buffer, so later
 * requests allocate again at the current sizes.
 */
package dataSource.buffers;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

//  Read and write byte buffers kept per file index.  Each buffer is
//  allocated on first use with the currently configured size.
public class ReadWriteBuffers
{
    private final Map<Integer,ByteBuffer> readBuffers = new HashMap<>();
    private final Map<Integer,ByteBuffer> writeBuffers = new HashMap<>();

    private int readBufferSize_Bytes;
    private int writeBufferSize_Bytes;

    public ReadWriteBuffers()
    {
        // Both sizes default to 1,000,000 bytes.
        this( 1000000, 1000000 );
    }

    public ReadWriteBuffers( int readBufferSize_Bytes, int writeBufferSize_Bytes )
    {
        this.readBufferSize_Bytes = readBufferSize_Bytes;
        this.writeBufferSize_Bytes = writeBufferSize_Bytes;
    }

    public int getReadBufferSize_Bytes()
    {
        return readBufferSize_Bytes;
    }

    public void setReadBufferSize_Bytes( int readBufferSize_Bytes )
    {
        this.readBufferSize_Bytes = readBufferSize_Bytes;
    }

    public int getWriteBufferSize_Bytes()
    {
        return writeBufferSize_Bytes;
    }

    public void setWriteBufferSize_Bytes( int writeBufferSize_Bytes )
    {
        this.writeBufferSize_Bytes = writeBufferSize_Bytes;
    }

    public ByteBuffer getReadBuffer( int fileIndex )
    {
        ByteBuffer buffer = readBuffers.get( fileIndex );

        if( buffer == null )
        {
            // A negative configured size makes ByteBuffer.allocate throw IllegalArgumentException.
            // Later calls for this index return the same object with whatever position and limit
            // the caller left.
            buffer = ByteBuffer.allocate( readBufferSize_Bytes );
            readBuffers.put( fileIndex, buffer);
        }

        return buffer;
    }

    public ByteBuffer getWriteBuffer( int fileIndex )
    {
        ByteBuffer buffer = writeBuffers.get( fileIndex );

        if( buffer == null )
        {
            buffer = ByteBuffer.allocate( writeBufferSize_Bytes );
            writeBuffers.put( fileIndex, buffer);
        }

        return buffer;
    }

    public void clear()
    {
        readBuffers.clear();
        writeBuffers.clear();
    }
}
