package FileIndex;

import com.elsano.qc.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import utils.pairs.StringPair;

/**
 * This represents an idx file
 */
public final class IdxFileReader extends IdxFileReaderWriter {
public int		 fileSizeBytes;

// stream header is the first 32 bytes of the channel index
public int       indexVersion;
public int       groupId;                
public int       streamheaderSize;          
public int       numChannelDescriptors;

// the size of the next block depends on the number of channel descriptors 
// (the descriptors always start at position 32)
public List<ChannelRecord> channelRecords;

public long      timeStamp_mS;
public Timestamp timeStamp;
public boolean   complete;              // 8 bit
public byte      recordType;            // 8 bit
// numberRecords is stored as 32 bit; if the record range is greater than
// Integer.MAX_VALUE then lastRecordNumber - firstRecordNumber + 1 is used
public long      firstRecordNumber;
public long      lastRecordNumber;
public List<String> fileNames;

// the file is read into a ByteBuffer and the elements are picked out of it
// channel descriptors vary in number of bytes
 
public IdxFileReader(){
}

public IdxFileReader(String idxFile){
        super(idxFile);
    }   

/**
 * Read data from the idx file into the public class variables
 * @return Boolean OK or error
 */
public boolean read(){
    // All fields are read with absolute gets on a heap ByteBuffer, so ints and longs are
    // big-endian. The whole file is loaded in one read, and the results replace the public fields.
    try {
        this.errorMsg = "";
        this.fileName = idxFileName();

        RandomAccessFile raf = new RandomAccessFile(idxFile, "r");
        FileChannel fc = raf.getChannel();
        // The buffer below is sized to the whole file, so every later offset must fall inside this
        // length.
        this.fileSizeBytes = (int) fc.size();
        
        //read at 0
        ByteBuffer bb = ByteBuffer.allocate(this.fileSizeBytes);
        fc.read(bb, 0);
        bb.rewind();
        
        // NB bb.getInt(index) takes an absolute position and does not change the buffer position
        
        this.indexVersion = bb.getInt(0);
        // Offset 4 holds the group ID, copied to the metadata groupId in toRecordingMetaData.
        this.groupId = bb.getInt(4); // group ID
        this.streamheaderSize = bb.getInt(8);
        this.deviceHeaderVersion = bb.getInt(12);
        this.deviceAverage = bb.getInt(16);
        this.deviceChannelsInfo = bb.getInt(20);
        this.deviceSamplePeriod_uS = bb.getInt(24);
        this.numChannelDescriptors = bb.getInt(28);
        // A fresh list is made on each call, so calling read() again does not append to earlier
        // records.
        this.channelRecords = new ArrayList<>();
    
        // now read the channel descriptors which start after the 32 byte header

        int filePosition = 32;

        // NB: numChannelDescriptors not the same as numFieldsInDescriptor
        if(this.numChannelDescriptors > 0){
            for(int i = 0; i < this.numChannelDescriptors; i++){
                
                // each iteration of this loop is a channel record
                ChannelRecord channelRecord = new ChannelRecord(i);

                // Each channel record starts with a 4-byte count of its descriptor strings. A
                // count of zero gives a record with no descriptors.
                int numFieldsInDescriptor = bb.getInt(filePosition);
                filePosition = filePosition + 4;

                for(int j = 0; j < numFieldsInDescriptor; j++){
                    
                    // each descriptor is a one byte string length followed by the string itself
                    int stringLength = bb.get(filePosition) & 0xFF;
                    // The length byte is a UTF-8 byte count, not a character count. The writer
                    // stores it the same way.
                    filePosition = filePosition + 1; 
                    
                    // absolute get does not move the buffer position, so set it for the bulk read
                    bb.position(filePosition);
                    
                    byte[] bytes = new byte[stringLength];
                    
                    // offset is into the byte array, the read starts at the buffer position
                    bb.get(bytes, 0, stringLength);
                    // Descriptors are decoded as UTF-8 to match how generateReducedIdxFile encodes
                    // them.
                    String descriptor = new String(bytes, StandardCharsets.UTF_8);
                    
                    filePosition = filePosition + stringLength;
                    channelRecord.descriptors.add(descriptor);
                    
                } // j   

                // Record i pairs with fileNames entry i. The lookup methods depend on this index
                // pairing.
                this.channelRecords.add(channelRecord);

            }   // i
        
            // now read the record information and the data file names
            this.fileNames = new ArrayList<>();

            // After the descriptors comes a fixed 30-byte block: time (8), complete (1), type (1),
            // count (4), first (8), last (8). Then one 32-byte name per channel follows. Example:
            // two records, each holding "g1" and "ch1", take 2 * (4 + 3 + 4) = 22 bytes. The block
            // then starts at 54, the names at 84, and the file ends at 148.
            this.timeStamp_mS = bb.getLong(filePosition);
            this.timeStamp = new Timestamp(this.timeStamp_mS);
            filePosition = filePosition + 8;
            
            byte b = bb.get(filePosition);
            this.complete = false;
            if(b != 0){
                this.complete = true;
            }
            filePosition = filePosition + 1;
            this.recordType = bb.get(filePosition);
            filePosition = filePosition + 1; 
            // The stored count is 32-bit and sign-extends into the long field.
            this.numberRecords = bb.getInt(filePosition); 
            filePosition = filePosition + 4;
            this.firstRecordNumber = bb.getLong(filePosition);
            filePosition = filePosition + 8;
            this.lastRecordNumber = bb.getLong(filePosition);
            filePosition = filePosition + 8;
            // the file chunk is a number of sequential 32 byte records each
            // containing the name of a data file
            for (int i = 0; i < this.numChannelDescriptors; i++) {
                // There is exactly one fixed-width name slot per channel descriptor, in the same
                // order as channelRecords.
                bb.position(filePosition);
                byte[] bytes = new byte[32]; // FIXED SIZE
                bb.get(bytes, 0, 32); // FIXED SIZE (NO RANDOM LENGTH STRINGS)
                String fileName = new String(bytes, StandardCharsets.UTF_8);
                // trim drops the NUL bytes the writer pads with, along with any leading or
                // trailing spaces.
                fileName = fileName.trim(); // remove the null padding
                filePosition = filePosition + 32;
                this.fileNames.add(fileName);
            }
            // checks
            long actualNumRecords = this.lastRecordNumber - this.firstRecordNumber + 1;
            // The range is inclusive: first 10 and last 19 give 10 records. The stored 32-bit
            // count is replaced only when the range exceeds int.
            if(actualNumRecords > Integer.MAX_VALUE){
                this.numberRecords = actualNumRecords;
            }
        } // if there are channels
        else {
            // With no channels, none of the trailing fields are read. fileNames then stays null on
            // a fresh instance, so lookups and print need a read with at least one channel.
            this.numberRecords = 0;
        }
        fc.close();
        raf.close(); 
        
    }
    catch (IOException exception){
         // errorMsg carries the I/O message, and callers only see false.
         this.errorMsg = exception.getMessage();
         return false;
    }
    catch(IndexOutOfBoundsException exception){         
         
         // An absolute get past the end of a short file throws IndexOutOfBoundsException and lands
         // here.
         this.errorMsg = "invalid .idx file - the file size does not match the expected number of entries";
         return false;
    }
    return true;
    }

/**
 * Find the group and channel name corresponding to given data file
 * @param dataFileName String
 * @return array { group, channel name }
 */
public String[] dataFileNameToGroupChannel(String dataFileName){
    // An exact, case-sensitive match returns { descriptor 0, descriptor 1 } of the record at the
    // same index. No match returns null.
    for(int i = 0; i < this.fileNames.size(); i++){
        String fileName = fileNames.get(i);
        if(fileName.equals(dataFileName)){
            
            ChannelRecord channelRecord = channelRecords.get(i);
            
            String group = channelRecord.descriptors.get(0);
            String channel = channelRecord.descriptors.get(1);
            
            return new String[]{group, channel};
        }
    }
    return null;
}

/**
 * Find the data file name corresponding to given group and channel name
 * @param group String
 * @param channel String
 * @return String data file name or null
 */
public String groupChannelToDataFileName(String group, String channel){
    
         // NB: only the first occurrence is returned
         
         int dataFileIndex = -1;
         // Only the first record with this group and channel counts. A later duplicate is never
         // found.
         for(int i = 0; i < this.channelRecords.size(); i++){
             ChannelRecord channelRecord = this.channelRecords.get(i);
             if(channelRecord.isSameGroupChannel(group, channel)){
                 dataFileIndex = i;
                 break;
             }
         }

         if(dataFileIndex == -1){
            return null;
         }
         // fileNames is indexed in step with channelRecords, so the record index picks its file.
         return fileNames.get(dataFileIndex);
}

/**
 * List the information in channelRecords without the file names
 * @return StringPair[] { group, channel name } list of id information
 */
public StringPair[] groupChannels(){
        
    // get the group and channel names for each channel from the descriptors in 
    // channelRecords - do not output the data
        
    int numRecords = this.channelRecords.size();
    // The array has one entry per record, in file order. Each record needs at least two
    // descriptors.
    StringPair[] groupChannels = new StringPair[numRecords];
        
    for(int i = 0; i < numRecords; i++){
        ChannelRecord channelRecord = this.channelRecords.get(i);
        String group = channelRecord.descriptors.get(0);
        String channel = channelRecord.descriptors.get(1);
        StringPair pair = new StringPair(group, channel);
        groupChannels[i] = pair;
    }
    return groupChannels;
}

/**
 * Generate reduced idx file from subset of original idx file
 * @param reducedIdxFile Name of new idx file to write to
 * @param group_ch_list List of groups and channels in the same order as original idx file
 * @return Write to reducedIdxFile OK or error
 */
public boolean generateReducedIdxFile(String reducedIdxFile, 
        List<String[]> group_ch_list) throws IllegalArgumentException {
    
    // All argument checks come before any file is touched, so a rejected call leaves the
    // filesystem unchanged.
    if(reducedIdxFile == null || group_ch_list == null){
        throw new IllegalArgumentException("reducedIdxFile and group_ch_list cannot be null");
    }

    if(group_ch_list.isEmpty()){
        throw new IllegalArgumentException("group_ch_list is empty - nothing to do");
    }

    Optional<String> optional = Utilities.extension(reducedIdxFile);
    if(!optional.isPresent()){
        throw new IllegalArgumentException("reducedIdxFile does not have an extension");
    }
    String ext = optional.get();
    // The extension comparison is case-sensitive; only lower-case "idx" passes.
    if(!ext.equals("idx")){
        throw new IllegalArgumentException("reducedIdxFile extension is not .idx");
    }
    // check base directory is valid
    File file = new File(reducedIdxFile);
    File fileParent = file.getAbsoluteFile().getParentFile();
        
    if((fileParent.isDirectory() && fileParent.exists()) == false){
        throw new IllegalArgumentException("reducedIdxFile is an invalid file path");
    }
        
    // now generate the reduced idx file from our data object
    boolean readOK = this.read();
    // The source is re-read here, so channelRecords and fileNames are fresh even after
    // toRecordingMetaData appended to the descriptors.
    if(readOK == false){
        return false;
    }
        
    // The header is written in the same layout as it is read:
    // version, group id, stream header size, device header version,
    // device average, device channels info, device sample period,
    // number of channel descriptors (all 32bit)
    
    boolean ok = true;
    try {
        RandomAccessFile raf = new RandomAccessFile(reducedIdxFile, "rw");
        FileChannel fileChannel = raf.getChannel();
        long filePosition = 0l;

        // create once and reuse
        ByteBuffer bbBuffer = ByteBuffer.allocate(1);

        ByteBuffer ibBuffer = ByteBuffer.allocate(4); // 4 bytes = 32 bits
        ByteBuffer lbBuffer = ByteBuffer.allocate(8); // 8 bytes = 64 bits
        
        // 0
        ibBuffer.putInt(this.indexVersion);
        ibBuffer.rewind();
        // The first write uses the channel position (0). Every later write passes an absolute
        // position.
        fileChannel.write(ibBuffer);
        filePosition += 4;
        
        // 4
        ibBuffer.rewind();
        ibBuffer.putInt(this.groupId);
        ibBuffer.rewind();
        fileChannel.write(ibBuffer, filePosition);
        // WARNING : stream header size must be recalculated as we reduce the
        // number of files
        int reducedStreamheaderSize = -1;
        // -1 fills offset 8 for now. It is overwritten further down once the descriptor block
        // length is known.
        filePosition += 4;

        // 8 
        ibBuffer.rewind();
        ibBuffer.putInt(reducedStreamheaderSize);
        ibBuffer.rewind();
        fileChannel.write(ibBuffer, filePosition);
        filePosition += 4;

        // 12
        ibBuffer.rewind();
        ibBuffer.putInt(this.deviceHeaderVersion);
        ibBuffer.rewind();
        fileChannel.write(ibBuffer, filePosition);
        filePosition += 4;

        // 16
        ibBuffer.rewind();
        ibBuffer.putInt(this.deviceAverage); 
        ibBuffer.rewind();
        fileChannel.write(ibBuffer, filePosition);
        filePosition += 4;

        // 20
        ibBuffer.rewind();
        ibBuffer.putInt(this.deviceChannelsInfo);
        ibBuffer.rewind();
        fileChannel.write(ibBuffer, filePosition);
        filePosition += 4;

        // 24
        ibBuffer.rewind();
        ibBuffer.putInt(this.deviceSamplePeriod_uS); 
        ibBuffer.rewind();
        fileChannel.write(ibBuffer, filePosition);
        
        // 28
        int reducedNumChannelDescriptors = group_ch_list.size();
        // Offset 28 holds the size of the requested list, not the source count.
        filePosition += 4;
        
        // the number of descriptors is set to the reduced list size
        ibBuffer.rewind();
        ibBuffer.putInt(reducedNumChannelDescriptors); 
        ibBuffer.rewind();
        fileChannel.write(ibBuffer, filePosition);
        
        // 32
        // now copy the channel records that exist in group_ch_list parameter
        List<ChannelRecord> reducedChannelRecords = new ArrayList<>();
        // Kept records follow the source order, while the names at the end follow group_ch_list
        // order. The list must be in source order for the two to line up.
        for(int i = 0; i < this.channelRecords.size(); i++){
            ChannelRecord channelRecord = this.channelRecords.get(i);
            for(int j = 0; j < group_ch_list.size(); j++){
                String[] grpCh = group_ch_list.get(j);
                String grp = grpCh[0];
                String ch = grpCh[1];
                if(channelRecord.isSameGroupChannel(grp, ch)){
                    reducedChannelRecords.add(channelRecord);
                    break;
                }
            }
        }
        // sanity check (group + channel uniquely identifies a channel record)
        if(reducedChannelRecords.size() != group_ch_list.size()){
            // A pair that matches no record, or a list entry repeated, makes the counts differ.
            // The call then returns false with only the header written.
            fileChannel.close();
            raf.close();
            return false;
        }
        // reduced channel records list is built - write it to output idx file
        int numFieldsInDescriptor;
        // This moves filePosition from 28 to 32, where the first record begins.
        filePosition += 4;
        for(int i = 0; i < reducedChannelRecords.size(); i++){
            ChannelRecord channelRecord = reducedChannelRecords.get(i);
            numFieldsInDescriptor = channelRecord.descriptors.size();
            ibBuffer.rewind();
            ibBuffer.putInt(numFieldsInDescriptor);
            ibBuffer.rewind();
            fileChannel.write(ibBuffer, filePosition);
            filePosition += 4;
               
            for(int j = 0; j < numFieldsInDescriptor; j++){
                String descriptor = channelRecord.descriptors.get(j);
                int stringLength = descriptor.getBytes(StandardCharsets.UTF_8).length; // num. bytes as read back
                   
                bbBuffer.rewind();
                // Only the low 8 bits of the UTF-8 byte count are stored, matching the one-byte
                // length that read() expects.
                bbBuffer.put((byte) stringLength);
                bbBuffer.rewind();
                fileChannel.write(bbBuffer, filePosition);
                filePosition += 1;
                   
                // the data
                byte[] descriptorBytes = descriptor.getBytes(StandardCharsets.UTF_8);
                int numBytes = descriptorBytes.length;
                ByteBuffer descriptorBuffer = ByteBuffer.allocate(numBytes);
                descriptorBuffer.put(descriptorBytes);
                descriptorBuffer.rewind();
                fileChannel.write(descriptorBuffer, filePosition);
                filePosition += numBytes;
            } // field
        } // record
        // 8
        reducedStreamheaderSize = (int) filePosition;
        ibBuffer.rewind();
        ibBuffer.putInt(reducedStreamheaderSize);
        ibBuffer.rewind();
        // This is an absolute write at 8, so filePosition stays at the end of the descriptors.
        fileChannel.write(ibBuffer, 8);

        // 32 + var(N)    TIME
        // just write time as a long = 64 bits
        lbBuffer.rewind();
        lbBuffer.putLong(this.timeStamp_mS);
        lbBuffer.rewind();
        fileChannel.write(lbBuffer, filePosition);               
        filePosition += 8;
        
        // 40 + var(N) 
        byte completeByte = 0;
        if(this.complete){
            // True is written as 0xFF; read() treats any non-zero byte as true.
            completeByte = (byte) 0b1111_1111;
        }
        bbBuffer.rewind();
        bbBuffer.put(completeByte);
        bbBuffer.rewind();
        fileChannel.write(bbBuffer, filePosition);
           
        filePosition += 1;
           
        // 41 + var(N) 
        bbBuffer.rewind();
        bbBuffer.put(this.recordType);
        bbBuffer.rewind();
        fileChannel.write(bbBuffer, filePosition);
            
        filePosition += 1;
           
        // 42 + var(N)
        ibBuffer.rewind();
        // Only the low 32 bits are stored. read() recomputes the count from first and last when
        // the range exceeds int.
        ibBuffer.putInt((int) this.numberRecords);
        ibBuffer.rewind();
        fileChannel.write(ibBuffer, filePosition);
        filePosition += 4;
           
        // 46 + var(N)
        lbBuffer.rewind();
        lbBuffer.putLong(this.firstRecordNumber);
        lbBuffer.rewind();
        fileChannel.write(lbBuffer, filePosition);
        filePosition += 8;
     
        // 54 + var(N)
        lbBuffer.rewind();
        lbBuffer.putLong(this.lastRecordNumber);
        lbBuffer.rewind();
        fileChannel.write(lbBuffer, filePosition);
        filePosition += 8;
           
        // 62 + var(N)
        // lastly write the data file names which are looked up from group and channel
        for(int i = 0; i < reducedNumChannelDescriptors; i++){
            // get the group and channel for this component (same index in both)
            String[] grpCh = group_ch_list.get(i);
            String grp = grpCh[0];
            String ch = grpCh[1];
            String dataFilename = groupChannelToDataFileName(grp, ch);

            // Each name goes into a zero-filled 32-byte slot, which read() trims back.
            byte[] dst = new byte[32];
            byte[] src = dataFilename.getBytes("utf-8");
            System.arraycopy(src, 0, dst, 0, src.length);
            ByteBuffer fileNameBuffer = ByteBuffer.allocate(32); // fixed size
            fileNameBuffer.put(dst);
            fileNameBuffer.rewind();
            fileChannel.write(fileNameBuffer, filePosition);
            filePosition = filePosition + 32;
        }
        
        fileChannel.close();
        raf.close();

    } catch (IOException exception) {
        // An I/O failure returns false without setting errorMsg.
        return false;
    }

    return ok;
}

public void print(){
    System.out.println("*** file ***");
    System.out.println("idxFile: " + this.idxFile);
    System.out.println("file name: " + this.fileName);
    System.out.println("idxFile length in bytes: " + this.fileSizeBytes);
    
    System.out.println("*** header ***");
    System.out.println("indexVersion: " + this.indexVersion);
    System.out.println("value0: " + this.groupId);
    System.out.println("streamheaderSize: " + this.streamheaderSize);
    System.out.println("deviceHeaderVersion: " + this.deviceHeaderVersion);
    System.out.println("deviceAverage: " + this.deviceAverage);
    System.out.println("deviceChannelsInfo: " + this.deviceChannelsInfo);
    System.out.println("deviceSamplePeriod_uS: " + this.deviceSamplePeriod_uS);
    System.out.println("numChannelDescriptors: " + this.numChannelDescriptors);
    
    System.out.println("*** channel records ***");
    for(int i = 0; i < this.channelRecords.size(); i++){
        System.out.println("channel record: " + i);
        ChannelRecord channelRecord = this.channelRecords.get(i);
        
        for(int j = 0; j < channelRecord.descriptors.size(); j++){
            System.out.println("descriptor: " + channelRecord.descriptors.get(j));
        }
    }
    
    System.out.println("*** channel index files ***");
    System.out.println("timeStamp (mS): " + this.timeStamp_mS + ", time: " + this.timeStamp);
    System.out.println("indexRecordState: " + this.complete);
    System.out.println("recordType: " + this.recordType);
    System.out.println("numberRecords: " + this.numberRecords);
    System.out.println("firstRecordNumber: " + this.firstRecordNumber);
    System.out.println("lastRecordNumber: " + this.lastRecordNumber);
    for(int i = 0; i < this.numChannelDescriptors; i++){
        System.out.println("fileName: " + this.fileNames.get(i));
    }
}

/**
 * The lists are shared with this reader, not copied. Appending to the descriptors here changes
 * this reader's records too, and each call appends one more entry.
 */
public RecordingMetaData toRecordingMetaData(){
   
    RecordingMetaData data = new RecordingMetaData();
    
    data.idxFile = this.idxFile;
    data.fileName = this.fileName;
    
    data.indexVersion = this.indexVersion;       
    data.groupId = this.groupId;
    
    data.deviceHeaderVersion = this.deviceHeaderVersion;
    data.deviceAverage = this.deviceAverage;
    data.deviceChannelsInfo = this.deviceChannelsInfo;
    data.deviceSamplePeriod_uS = this.deviceSamplePeriod_uS;
    
    data.numChannelDescriptors = this.numChannelDescriptors;
    
    // from idx file
    data.channelRecords = this.channelRecords;
    
    // add the data type "DOUBLE" to the descriptors of each channel record
    for(ChannelRecord cRecord : data.channelRecords){
        // Both branches append the same "DOUBLE" entry.
        if(cRecord.isDigital()){
            cRecord.descriptors.add("DOUBLE");
        }
        else{
            cRecord.descriptors.add("DOUBLE");
        }
    }

    data.timeStamp_mS = this.timeStamp_mS;
    data.timeStamp = this.timeStamp;
    
    data.complete = this.complete;
    data.recordType = this.recordType;
    data.numberRecords = this.numberRecords;
    data.firstRecordNumber = this.firstRecordNumber;
    data.lastRecordNumber = this.lastRecordNumber;
    
    data.fileNames = this.fileNames;
    
    data.errorMsg = this.errorMsg;
    
    // derive the sample period from the device average when it is not set
    if(data.deviceSamplePeriod_uS == 0 || data.deviceSamplePeriod_uS == 1){
        // 0 and 1 count as unset. Integer division gives deviceAverage 250000 → 250, and anything
        // under 1000 gives 0.
        data.deviceSamplePeriod_uS = data.deviceAverage / 1000;
    }
        
    return data;
}


}
