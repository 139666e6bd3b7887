package FileIO;

import application.ChartWindowController;
import application.Globals;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * Read data in from the REC file.
 *
 */
public class StreamInFile extends StreamFile
    {

    /**
     * Cache shared with other readers of the same file in the same group, set only when caching is
     * turned on.
     */
    private CacheRingBuffer cacheRingBuffer;
    private boolean cacheEnabled = false;

    /**
     * Static and never pruned, so each cache of 16 MiB lives until the process ends.
     */
    static Map<String, CacheRingBuffer> cacheMap = new HashMap<>();
    

    /**
     * @param fileBaseDir     The base path to the REC file.
     * @param baseFileName    The base name of the REC file.
     * @param fileIndex       The disk file index.
     * @param fileNumber      The channel number at this point.
     */
    public StreamInFile(String fileBaseDir,
                        String baseFileName,
                        int fileIndex,
                        int fileNumber)
        {

        this.fileBaseDir = fileBaseDir;
        this.baseFileName = baseFileName;
        this.fileIndex = fileIndex;
        this.fileNumber = fileNumber;

        }


    /**
     * @param fileBaseDir The path to the REC file.
     * @param fileName    The name of the REC file.
     */
    public StreamInFile(String fileBaseDir,String fileName)
        {

        this.fileBaseDir = fileBaseDir;

        parseFileName(fileName);

        }

    @Override
    public void setCacheMode(String groupId, boolean cacheOn) {

        // A lookup table of read files returns the same cache buffer for the same file in the same group.

        if(cacheOn){
            // The key joins group id, directory and base name; the same file in a different group
            // gets its own cache.
            String dicEntry = groupId + "::" + this.fileBaseDir + this.baseFileName;
            if(StreamInFile.cacheMap.containsKey(dicEntry)){
                this.cacheRingBuffer = StreamInFile.cacheMap.get(dicEntry);
            }else{
                this.cacheRingBuffer = new CacheRingBuffer(16 * 1024 * 1024);
                StreamInFile.cacheMap.put(dicEntry, this.cacheRingBuffer);
            }
        }

        // Turning caching off keeps the old buffer reference but stops read from using it.
        this.cacheEnabled = cacheOn;
    }

    @Override
    public void open() throws FileNotFoundException
        {
        file = new File(fileBaseDir, fileName());

        raFile = new RandomAccessFile(file, "r");


        fChannel = raFile.getChannel();
        isOpen = true;
        
        fileTracker = new FileTracker("IN", file.getPath(), Thread.currentThread().getName(), raFile, fChannel, file);
        debugOpenFiles.add(fileTracker);
        
        ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
        // The map value records whether the device was responding when the file was opened.
        files.put(file, chartWindowController.getVirtualDevice().isDeviceResponding());
        raFiles.add(raFile);
        fileChannels.add(fChannel);

        }


    @Override
    public long position()
        {
        try
            {
            // -1 signals an I/O failure to callers instead of an exception.
            return fChannel.position();
            }
        catch (IOException e)
            {
            }

        return -1;
        }


    @Override
    public boolean position(long pos)
        {
        try
            {
            fChannel.position(pos);
            return true;
            }
        catch (IOException e)
            {
            }

        return false;
        }


    @Override
    public int read(ByteBuffer buff) throws IOException
        {
        int retVal = 0;
    	
        if (cacheEnabled) {
            retVal = cacheRingBuffer.fillByteBuffer(fChannel, buff);
        } else {
        	retVal = fChannel.read(buff);
        }
        // Rewind sets position to zero so the caller reads from the start of the buffer.
        buff.rewind();
        
        return retVal;
        }


    @Override
    public boolean isSparseFile() {
        return false;
    }





    /**
     * Ring buffer caching the bytes already read from the file.
     *
     */
    static class CacheRingBuffer
        {

        /**
         * Cached bytes; head is where the next file bytes are stored and tail marks the file
         * position held at tailFilePosition.
         */
        final byte[] data;
        final int dataSizeMinusOne;

        int head = 0;
        int tail = 0;

        long headFilePosition = 0;
        long tailFilePosition = 0;

        public CacheRingBuffer(int size){
            this.dataSizeMinusOne = size - 1;
            this.data = new byte[size];
        }

        /**
         * Copies the requested range into bb, first reading from the file any bytes past what the
         * cache holds.
         */
        public int fillByteBuffer(FileChannel fChannel, ByteBuffer bb) throws IOException {
            int retVal = 0;

            int bbLimitInitial = bb.limit();

            final int bbSizeReq = bb.limit() - bb.position();

            final long positionReq = fChannel.position();
            final long endPositionReq = positionReq + bbSizeReq;

            final int bbPositionInitial = bb.position();


            // Only the region beyond the cached head is read from disk; earlier positions are
            // served from the array.
            if(endPositionReq > this.headFilePosition){

                // Fill the head first to avoid moving data in the case that the position move backward
                // and that the entire captured data have been overwritten.

                // Determine how many bytes to read
                int bytesToRead = (int) (endPositionReq - this.headFilePosition);

                // we don't want to read more than we can hold in the buffer (it's always more than we can hold as we don't handle the case where we read multiple time the byte buffer).
                if(bytesToRead > bb.limit()){
                    bytesToRead = bb.limit();
                }

                // Read into the supplied buffer, then copy into the cache
                bb.position(0);
                bb.limit(bytesToRead);
                int bytesRead = fChannel.read(bb, this.headFilePosition);
                bb.rewind();

                bb.get(this.data, this.head, bytesRead);
                this.updateHead(bytesRead, this.headFilePosition + bytesRead);

                // Restore the caller's position and limit
                bb.position(bbPositionInitial);
                bb.limit(bbLimitInitial);

            }

            // Maps a file position to an array index relative to tail, e.g. tail 0 at file
            // position 0 and a request at 4096 gives index 4096.
            final int startIdx = (int) (this.tail + (positionReq - this.tailFilePosition));

            retVal = bbSizeReq;
            bb.rewind();
            // Writes from bb's start, because of the rewind above, regardless of the caller's
            // original position.
            bb.put(this.data, startIdx, bbSizeReq);
            return retVal;

        }

        private void updateHead(int bytesRead, long filePosition){
            this.headFilePosition = filePosition;
            this.head += bytesRead;
            // Wrap-around subtracts the array length once; a single read is bounded by bb's limit.
            if(this.head > this.data.length){
                this.head -= this.data.length;
            }
        }

        }

    }
