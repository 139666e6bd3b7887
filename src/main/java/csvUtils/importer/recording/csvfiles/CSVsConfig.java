/*
 * Works out which CSV channels to use and splits the files into groups that share one sample
 * interval, for later merging. A constructor takes a channel list, or reads each file's header and
 * selects every allowed channel in it. Call build() before asking for the group count. It checks
 * the selection and makes sure a temp directory exists. It then walks csvFiles.fileToUse() in
 * order, opening a new group each time a file's dt_nS differs from the file before it. Each group
 * gets its files and a copy of each matching selected channel, with the column index read from
 * that file's header.
 */
package csvUtils.importer.recording.csvfiles;

import com.elsano.qc.utils.pairs.DoubleMinMax;

import csvUtils.importer.CSVHeader;
import csvUtils.importer.CSVReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// prepare configuration data for all selected channels across the CSVFiles merged. 
public class CSVsConfig {
	
	private final Logger LOGGER = LoggerFactory.getLogger(CSVsConfig.class);

	protected 	CSVFiles csvFiles;// all csv files 
	protected	List<SelectedChannel> selectedChannels; 

	protected	File qpsParentDir;
	protected 	String qpsFilename;
	
	protected 	Map<Integer, SampleGroupConfig> sampleGroupsConfigs;

    protected Map<Integer, Map<String, DoubleMinMax>> channelMinMaxValues = new HashMap<>();

    protected Map<Integer, File> mergedFiles;

    protected	int numberTopDataRowsToRead;
	
	protected 	File tempDirectory; // getter/setter
	protected   String errorMsg;
	
    public CSVsConfig( CSVFiles csvFiles, File qpsParentDir, String qpsFilename ) {
        this.csvFiles = csvFiles;
        // selectAllChannels returns null if any file cannot be read, and build() then fails with
        // the header error.
        this.selectedChannels = selectAllChannels( csvFiles );
        this.qpsParentDir = qpsParentDir;
        this.qpsFilename = qpsFilename;
        this.numberTopDataRowsToRead = 100;
    }
	
	public CSVsConfig( CSVFiles csvFiles, List<SelectedChannel> selectedChannels, File qpsParentDir, String qpsFilename ) {
		this.csvFiles = csvFiles;
		this.selectedChannels = selectedChannels;
		this.qpsParentDir = qpsParentDir;
		this.qpsFilename = qpsFilename;
		this.numberTopDataRowsToRead = 100;
	}

	public File getTempDirectory() {
		return tempDirectory;
	}

	public void setTempDirectory(File tempDirectory) {
		this.tempDirectory = tempDirectory;
	}

	/**
	 * Returns false when no channels could be selected, or when no temp directory was set and one
	 * cannot be created; errorMsg then says why, otherwise it is "OK".
	 */
	public boolean build() {
	    
	    errorMsg = "OK";
	    if (selectedChannels == null) {
	        errorMsg = "Error reading CSV file header";
	        return false;
	    }
		if (tempDirectory == null) {
			// A directory is only made when none was given through setTempDirectory, so a
			// directory set by the caller is kept as is.
			this.tempDirectory = createTempDir();
						
			if (tempDirectory == null) {
				errorMsg = "Error creating temporary directory";
	            return false;
			}
		}
        
        buildSampleGroupsConfigs();

		return true;
	}
	
	/**
	 * Reads every file with its own CSVReader and turns each allowed header column into a
	 * SelectedChannel, in file order and then header order.
	 */
	private List<SelectedChannel> selectAllChannels(CSVFiles csvFiles) {

		List<SelectedChannel> selectedChannels = new ArrayList<>();
		
		for (CSVFile csvFile : csvFiles.getCsvFiles()) {
		    File file = csvFile.csvFile;
			CSVReader csvReader = new CSVReader();
			boolean readOK = csvReader.readFile(file);
			if (!readOK) {
				// A single unreadable file discards the channels of every file; null, not an empty
				// list, is how build() tells this apart.
				return null;
			}
			CSVHeader header = csvReader.getHeader();
			List<String> allowedChannels = header.getAllowedChannels();
			for (String allowedChannel : allowedChannels) {
				int allowedChannelFileColIndex = header.colIndex(allowedChannel);
				SelectedChannel selectedChannel = new SelectedChannel();
				selectedChannel.csvFile = file;
				selectedChannel.columnHeader = allowedChannel;
				selectedChannel.columnIndex = allowedChannelFileColIndex;
				selectedChannels.add(selectedChannel);
			}
		}
		
		return selectedChannels;
	}
	
	private void buildSampleGroupsConfigs() {
	    
	    // TreeMap keeps the groups in ascending group number, starting at 0.
	    this.sampleGroupsConfigs = new TreeMap<>(); // integer key is group number
	    
	    List<CSVFile> arrangedFiles = csvFiles.fileToUse();
	    
	    // -1 for both counters means the first file always opens a new group, which then gets
	    // number 0.
	    int groupNumber = -1;
        long dt_nS = -1;
	    SampleGroupConfig sampleGroupConfig = null;
	    
	    for (CSVFile arrangedFile : arrangedFiles) {
	        
	        String arrangedFileName = arrangedFile.csvFile.getName();
	        CSVHeader arrangedFileHeader = arrangedFile.header;
	        List<String> arrangedFileChannels = arrangedFileHeader.getAllowedChannels();

	        long arrangedFile_dt_nS = arrangedFile.dt_nS;
	        
	        // Groups follow runs of equal dt_nS in file order. For example, files with dt_nS 1000,
	        // 1000, 2000, 1000 give group 0 with two files, group 1 and group 2.
	        if (arrangedFile_dt_nS != dt_nS) {


                sampleGroupConfig = new SampleGroupConfig();
	            
	            groupNumber++;
	            dt_nS = arrangedFile_dt_nS;
	            sampleGroupsConfigs.put(groupNumber, sampleGroupConfig);
	        }
	        
	        // These are set again for every file in the group, with the same values each time.
	        sampleGroupConfig.groupNumber = groupNumber;
	        sampleGroupConfig.dt_nS = dt_nS;
	        sampleGroupConfig.csvFiles.add(arrangedFile);

	        for (SelectedChannel selectedChannel : selectedChannels) {
	            
	            // Matching uses only the file name, so files with the same name in different
	            // directories would share selections.
	            String selectedChannelFileName = selectedChannel.csvFile.getName();
	            
	            // does selected channel pertain to current arrangedFile we are processing ?
	            if (selectedChannelFileName.equals(arrangedFileName)) {

	                // is this selected channel in the current arrangedFile header ?
                    String selectedChannelColHeader = selectedChannel.columnHeader;
                    
                    boolean headerMatch = false;
                    String arrangedFileChannelHeader = null;
	                for (String arrangedFileChannel : arrangedFileChannels) {
	                    // A selected header matches the same name, or that name after a file prefix
	                    // such as "F1_", and the column index is taken from that matched header.
	                    if (arrangedFileChannel.equals(selectedChannelColHeader)
	                            || arrangedFileChannel.endsWith("_" + selectedChannelColHeader)) {
	                        headerMatch = true;
	                        arrangedFileChannelHeader = arrangedFileChannel;
	                        // Only the first matching header in the file's order is used.
	                        break;
	                    }
	                }
	                
	                if (headerMatch) {
	                    SelectedChannel arrangedFileSelectedChanel = new SelectedChannel();
	                    arrangedFileSelectedChanel.csvFile = arrangedFile.csvFile;
	                    arrangedFileSelectedChanel.columnHeader = arrangedFileChannelHeader;
	                    // The index is looked up again in this file's header, not copied from the
	                    // selection, so it points at the column actually matched.
	                    arrangedFileSelectedChanel.columnIndex = arrangedFileHeader.colIndex( arrangedFileChannelHeader );
	                    sampleGroupConfig.selectedChannels.add(arrangedFileSelectedChanel);
	                }
	            }
	        }
	    }
	}

	/**
	 * sampleGroupsConfigs is only assigned by a build() that got past its checks, so call this
	 * only after build() returns true.
	 */
	public int numberSampleRateGroups() {
	    return sampleGroupsConfigs.size();
	}

	public String getErrorMsg() {
		return errorMsg;
	}
	
	/**
	 * Makes a new directory with the prefix "csv_temp_dir" in the default temp location and
	 * returns null if that throws IOException.
	 */
	public static File createTempDir() {
	    
		File tempDirectory = null;
		
		try {
            Path tempDirectoryPath = Files.createTempDirectory("csv_temp_dir");
    		if (tempDirectoryPath != null) {
    		    tempDirectory = tempDirectoryPath.toFile();
    		}
    		
    		return tempDirectory;
    		
        } catch (IOException exception) {
            return null;
        }
	}
}
