package FileIndex;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Common fields and path helpers for idx file readers and writers
 * 
 */
public class IdxFileReaderWriter {
  
    /**
     * Every path helper below dereferences this, so it must be set before they are called.
     */
    protected String   idxFile; // fully qualified name of idx file
    public String   	fileName;       // base name on its own
    
    public int              deviceHeaderVersion;
    public int              deviceAverage;
    public int              deviceChannelsInfo;
    public int              deviceSamplePeriod_uS;
  
    public long             numberRecords;
    
    public boolean          isDigitals;
    
    // error message on read operation 
    public String           errorMsg;
    
    
    public IdxFileReaderWriter(){
        this.idxFile = null;                   
    }
    
    
    public IdxFileReaderWriter(String idxFile){
        this.idxFile = idxFile;
    }
    /**
     * Get idx file fully qualified
     * @return idx file path
     */
    public String getIdxFile(){
        return idxFile;
    }
    
    /**
     * Set idx file fully qualified
     * @param idxFile 
     */
    public void setIdxFile(String idxFile){
        this.idxFile = idxFile;
    }
    
    /**
     * Returns idxFile name as base name less extension
     * 
     * @return String idxFileName
     */
    public String idxFileName(){
        // This uses the first ".idx" found, case-sensitive, and needs at least one File.separator.
        // For "/data/run1.idx" with "/" as the separator it gives "run1".
        int idxIndex = idxFile.indexOf(".idx");
        int lastSepIndex = idxFile.lastIndexOf(File.separator); 

        if ((idxIndex == -1) || (lastSepIndex == -1)) {
          return null;
        } 
        else{
            return idxFile.substring(lastSepIndex + 1, idxIndex);
        }
    }
    /**
     * Returns the data directory - same as idxFileName with suffix replace with data dir
     * e.g. c:\Helix\SFULP1.idx would return c:\Helix\SFULP1
     * 
     * @return String dataDir fully qualified
     */
    public String dataDir(){ 
        // For "/data/run1.idx" this gives "/data/run1": the recording directory plus the base
        // name.
        String recDir = recDir();
        
        int idxIndex = idxFile.indexOf(".idx");
        int lastSepIndex = idxFile.lastIndexOf(File.separator); 

        if ((idxIndex == -1) || (lastSepIndex == -1)) {
            return null;
        } 
        else{
            String fileName =  idxFile.substring(lastSepIndex + 1, idxIndex); 
            return recDir + File.separator + fileName;
        }
    }
    
    /**
     * Returns the recording directory - same as directory containing current idx file
     * 
     * @return String recording directory
     */
    public String recDir(){  
        int lastSepIndex = idxFile.lastIndexOf(File.separator); 

        if (lastSepIndex == -1) {
          return null;
        }
        // The result has no trailing separator, so callers add File.separator themselves.
        return idxFile.substring(0, lastSepIndex); // without separator
    }
    
    /**
     * Returns the data directory name alone - same as idxFileName with suffix replaced with data dir
     * e.g. c:\Helix\SFULP1.idx would return SFULP1
     * 
     * @return String dataDir less capture directory path
     */
    public String dataDirName(){
        String dataDir = dataDir();
        int sepLastIndex = dataDir.lastIndexOf(File.separator);
        if(sepLastIndex == -1){
            return null;
        }
        return dataDir.substring(sepLastIndex + 1);
    }

 
    /**
     * The prefix is dataDirName + "_000_00000000", e.g. "run1_000_00000000". Only names starting
     * with it are counted.
     */
    public boolean isSplitDataFiles(){
        // the data is split when more than one file in the data directory
        // starts with the first file name (dataDirName followed by data file number 000)
        final String dataDir = dataDir();
        String dataDirName = dataDirName();
        final String firstFileName = dataDirName + "_000_00000000";
        File dataDirFile = new File(dataDir);
        File[] dataDirFiles = dataDirFile.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().startsWith(firstFileName.toLowerCase());
            }
        }
        );
        // Exactly one match means not split. Any other count, including none, returns true.
        if(dataDirFiles != null && dataDirFiles.length == 1){
            return false;
        }
        return true;
    }
}
