package FileIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class DataInFileBase implements IfDataInFile {
    protected String fileBaseDir= null;

    protected String baseFileName; // this includes just the filename without creationTime or directory
    protected int fileIndex;
    protected int fileNumber;

    protected boolean isOpen = false;


    /**
     * Expects at least two underscores; e.g. "CID02_002_000111027" gives base "CID02", index 2 and
     * number 111027.
     */
    protected void parseFileName(String fileName){
        // fileName in this format:  <basefilename>_<fileIdx>_<localFileNumber>
        // i.e. CID02_002_000111027

        int pos = fileName.indexOf("_");

        // The base name stops at the first underscore, so a base name containing an underscore is
        // split wrongly.
        baseFileName = fileName.substring(0,pos);

        pos++;      // skip the character found above

        int pos2 = fileName.indexOf("_", pos);
        fileIndex = Integer.parseInt(fileName.substring(pos, pos2));

        fileNumber = Integer.parseInt(fileName.substring(pos2 +1));
    }

    //if this is overridden, then the subclass must override fileName() as well
    public String getFileBaseDir() {
        return fileBaseDir;
    }

    public String getBaseFileName() { return baseFileName; }


    //if this is overridden, then the subclass must GETfileBaseDir as well
    public String fileName() {
        // Pads to 3 and 9 digits, the reverse of parseFileName; e.g. index 2 and number 111027
        // give "CID02_002_000111027".
        String dataIdStr = String.format("%03d", fileIndex);
        String fileNumberStr = String.format("%09d", fileNumber);
        return baseFileName + "_" + dataIdStr + "_" + fileNumberStr;
    }


    /**
     *
     * @param newNumber new file number for the referenced file
     * @return true if successful; can be NOT successful if the files are open
     *
     */
    public boolean setFileNumber(int newNumber) {

        // The number is part of the file name, so it can only change while the file is closed.
        if(!isOpen) {
            fileNumber = newNumber;
            return true;
        }

        return false;

    }


    /**
     *
     * @return true if successful; can be NOT successful if the files are open
     *
     */
    public boolean incFileNumber() {

        if(!isOpen) {
            fileNumber++;
            return true;
        }

        return false;
    }

    /**
     * opens the file for read or write
     * @throws FileNotFoundException if the file isn't found
      */
    public void open () throws FileNotFoundException {}             // make this abstract in the future

    /**
     * closes the file for RW
     */
    public void closeRW(){}                       // make this abstract in the future

    /**
     * closes the file for RO
     */
    public void closeRO(){}                       // make this abstract in the future


    /**
     * Set the next position to read or write in file
     *
     * @param pos -- the record to be set
     * @return true on success
     */
    @Override
    public boolean position(long pos) {
        // Base default does nothing and reports success; subclasses that really seek override it.
        return true;
    }

    /**
     * Reads a channels data from a group in to a byte array
     *
     * @param bBuffer -- the ByteBuffer to fill with the read data
     * @return  the number of bytes read, possibly zero, or -1 if the end of
     *      *         the group has been reached
     * @throws IOException if error occurs attempting to process data
     *
     * note that bBuffer object will be filled but bBuffer.position() will still
     * need to be set to its start before it can be used.
     */
    @Override
    public int read(ByteBuffer bBuffer) throws IOException {
        // Base default reads nothing and returns 0, not -1, so a caller looping until end of data
        // would never stop.
        return 0;
    }

    /**
     *
     * @return the current position within the file in records
     */
    @Override
    public long position() {
        return 0;
    }

    public abstract boolean isSparseFile();

    public void setCacheMode(String groupId, boolean mode){}
}
