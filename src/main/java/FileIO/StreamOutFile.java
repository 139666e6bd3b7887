/*
 * Writes a channel's stream to its disk file, opened read-write, and on open registers the file
 * and its handles in StreamFile's shared tracking so that closeRW or closeAndDeleteFiles can
 * release them. open must come before write: a byte buffer written with no open channel is
 * dropped, and the record/value write does nothing in this class.
 */
package FileIO;

import application.ChartWindowController;
import application.Globals;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Streaming data out
 *
 */
public class StreamOutFile extends StreamFile implements IfDataOutFile
    {

    /**
     * @param fileBaseDir     The base path to the REC file.
     * @param baseFileName    The base name of the REC file.
     * @param fileIndex       Disk file index
     * @param fileNumber      Channel number at this point
     */
    public StreamOutFile(String fileBaseDir,
                         String baseFileName,
                         int fileIndex,
                         int fileNumber)
        {

        this.fileBaseDir = fileBaseDir;
        this.baseFileName = baseFileName;
        this.fileIndex = fileIndex;
        this.fileNumber = fileNumber;

        }

    @Override
    public void open() throws FileNotFoundException
        {
        file = new File(fileBaseDir, fileName());

        // Mode "rw" creates the file if it is absent and does not truncate an existing one.
        raFile = new RandomAccessFile(file, "rw");

        fChannel = raFile.getChannel();
        
        fileTracker = new FileTracker("OUT", file.getPath(), Thread.currentThread().getName(), raFile, fChannel, file);
        debugOpenFiles.add(fileTracker);
        
        ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
        // The stored value records whether the device was responding at the moment of opening.
        files.put(file, chartWindowController.getVirtualDevice().isDeviceResponding());
        raFiles.add(raFile);
        fileChannels.add(fChannel);
        
        isOpen = true;

        }


    @Override
    public void write(ByteBuffer buff) throws IOException
        {
    	// Before open, or after closeRW has nulled the channel, the write is skipped without any
    	// error.
    	if (fChannel != null) {
    		fChannel.write(buff);
    	}
        }


    /**
     * Left empty here; LoopStreamOutFile overrides it to send the value to its circular buffer.
     */
    @Override
    public void write(long recNumber, double value) throws IOException {

    }

    @Override
    public boolean isSparseFile() {
        return false;
    }
    }
