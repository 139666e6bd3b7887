package FileIO;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import com.elsano.qc.files.cbuffers.FileCircularBuffer;
import com.elsano.qc.files.cbuffers.TmpBuffers;

import dataSource.LoopRecordingManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stream output file whose writes go to a file-backed circular buffer sized to the loop recording
 * window, rather than growing without limit.
 */
public class LoopStreamOutFile extends StreamOutFile {


    private final FileCircularBuffer fileCircularBuffer;
    private final ChannelDataType channelDataType;


    /**
     * @param cir             The channel info record, giving the data type.
     * @param fileBaseDir     The base path to the REC file.
     * @param baseFileName    The base name of the REC file.
     * @param fileIndex       The disk file index.
     * @param fileNumber      The channel number at this point.
     * @param dt_nS           Sample period in nano seconds
     */
    public LoopStreamOutFile(ChannelInfoRecord cir, String fileBaseDir, String baseFileName, int fileIndex, int fileNumber,
                             int dt_nS) {

        super (fileBaseDir, baseFileName, fileIndex, fileNumber);

        String fileName = fileName();
        String filePath = fileBaseDir + fileName;
        channelDataType = cir.getChannelDataType();
        int dataTypeSizeBytes = channelDataType.dataSizeBytes();

        long maxWindowTime_nS = LoopRecordingManager.getInstance().windowTime_nS();
        // Window length divided by sample period gives the sample count, e.g. a 1 s window at 1000
        // nS per sample holds 1,000,000 values; a zero dt_nS throws ArithmeticException.
        long numberValues = maxWindowTime_nS / dt_nS;
        // The product is formed in long; a byte count above the int range throws
        // ArithmeticException.
        int numberBytes = Math.toIntExact(numberValues * dataTypeSizeBytes);
        TmpBuffers tmpBuffers = LoopRecordingManager.getInstance().loopStreamOutTmpBuffers(fileName, numberBytes);

        // The buffer is built before open(), so it has no file channel until open() passes one in.
        fileCircularBuffer = new FileCircularBuffer(filePath, dataTypeSizeBytes, maxWindowTime_nS, dt_nS, tmpBuffers);

        // LoopRecordingManager needs a list of all the LoopStreamOutFile's
        LoopRecordingManager.getInstance().addLoopStreamOutFile(fileName, this);

    }


    public FileCircularBuffer getFileCircularBuffer() {
        return fileCircularBuffer;
    }

    public ChannelDataType getChannelDataType() {
        return channelDataType;
    }

    @Override
    public void write(ByteBuffer buff) throws IOException {
        fileCircularBuffer.write(buff);
    }

    @Override
    public void write(long recNumber, double value) throws IOException {
        fileCircularBuffer.write(recNumber, value);
    }

    @Override
    public void open() throws FileNotFoundException {
        // The parent open creates fChannel; it must run first or the buffer would get a null
        // channel.
        super.open();
        fileCircularBuffer.setFileChannel(fChannel);
    }
}
