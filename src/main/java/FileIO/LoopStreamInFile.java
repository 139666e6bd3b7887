package FileIO;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import com.elsano.qc.files.cbuffers.FileCircularBuffer;
import com.elsano.qc.files.cbuffers.TmpBuffers;

import dataSource.LoopRecordingManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/***
 * A file stream class based on a circular buffer. Enables file handling within
 * a given range.
 */
public class LoopStreamInFile extends StreamInFile {

    private final FileCircularBuffer fileCircularBuffer;

    public LoopStreamInFile(ChannelInfoRecord cir, String fileBaseDir, String baseFileName, int dt_nS) {
        super(fileBaseDir, baseFileName);

        // base setup
        String filePath = fileBaseDir + baseFileName;
        ChannelDataType channelDataType = cir.getChannelDataType();
        int dataTypeSizeBytes = channelDataType.dataSizeBytes();


        // buffer setup
        //  - we need to have windowTime / dt = #values, with #values * dataSizeBytes, to have
        //    the number of bytes required in the file

        long maxWindowTime_nS = LoopRecordingManager.getInstance().windowTime_nS();
        // Integer division drops any remainder; e.g. a 1,000,000,000 nS window at 1000 nS gives
        // 1,000,000 values.
        long numberValues = maxWindowTime_nS / dt_nS;
        // The product is formed in long; a byte count above the int range throws
        // ArithmeticException. E.g. 1,000,000 values of 4 bytes give 4,000,000.
        int numberBytes = Math.toIntExact(numberValues * dataTypeSizeBytes);
        TmpBuffers tmpBuffers = LoopRecordingManager.getInstance().loopStreamInTmpBuffers(baseFileName, numberBytes);

        this.fileCircularBuffer = new FileCircularBuffer(filePath, dataTypeSizeBytes, maxWindowTime_nS, dt_nS, tmpBuffers);

        // add this in file to the manager
        LoopRecordingManager.getInstance().addLoopStreamInFile(baseFileName, this);
    }

    public FileCircularBuffer getFileCircularBuffer() {
        return fileCircularBuffer;
    }

    public int getDt_nS() {
        return fileCircularBuffer.getDt_nS();
    }
    public long elapsedTime_nS() {
        return fileCircularBuffer.elapsedTime_nS();
    }
    public long numberRecords() {
        return fileCircularBuffer.numberRecords();
    }
    public long startRecordNumber() {
        return fileCircularBuffer.startRecordNumber();
    }
    public long endRecordNumber() {
        return fileCircularBuffer.endRecordNumber();
    }

    @Override
    public long position() {
        return fileCircularBuffer.position();
    }

    @Override
    public boolean position(long pos) {
        return fileCircularBuffer.position(pos);
    }

    @Override
    public int read(ByteBuffer buff) throws IOException {
        return fileCircularBuffer.read(buff);
    }

    @Override
    public void open() throws FileNotFoundException {
        // The channel opened by super.open() is handed to the buffer, so the buffer cannot read
        // until open() has been called.
        super.open();

        this.fileCircularBuffer.setFileChannel(this.fChannel);
    }

}
