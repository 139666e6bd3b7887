package application;

import com.google.common.collect.Iterables;
import com.elsano.qc.utils.Utilities;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Locates the index .dat files and data sub-directories of one recording directory, always placing
 * the user data (data001) entry last.
 */
public class QPSIndexFiles {
	/* Instance */
	private File recDir;
	
	/* Constructors */
	private QPSIndexFiles() {}
	
	/* Public */
	
	public static QPSIndexFiles fromRecDir(File recDir) {
		QPSIndexFiles qpsIndexFiles = new QPSIndexFiles();
		qpsIndexFiles.recDir = recDir;
		return qpsIndexFiles;
	}
	
	public static QPSIndexFiles fromQPSFile(File qpsFile) {
		File recDir = new File(qpsFile.getParent());
		return QPSIndexFiles.fromRecDir(recDir);
	}
	
	/**
	 * List of index files in the record directory.
	 * 
	 * @return list of files, with the user data file last.
	 */
	public File[] recDirIndexFiles() {
		
		// find all the index .dat files
		File[] datFiles = recDir.listFiles(new FilenameFilter() {
			@Override public boolean accept(File dir, String name) {
				
				return isValidFileNameExt(name);
				
			}
		});
		
		// Null when recDir is not a readable directory.
		if(datFiles == null)
			return null;
		
		List<File> datFilesOrdered = new ArrayList<>();
		int data001Index = -1;
		
		// search through files, and find user data file and other files
		for(int i = 0; i < datFiles.length; i++) {
			File datFile = datFiles[i];
			String datFileName = datFile.getName();
			String datFileNameNoExt = Utilities.filenameNoExtension(datFileName);
			// Only the last data001 match is kept aside if names differ only in case; any earlier
			// one is dropped from the result.
			if(datFileNameNoExt.equalsIgnoreCase("data001"))
				data001Index = i;
			else
				datFilesOrdered.add(datFile);
		}
		
		// add the user data file if it exists
		if(data001Index != -1)
			datFilesOrdered.add(datFiles[data001Index]);
		
		// Order of non-data001 files follows listFiles, which is not sorted.
		File[] array = new File[datFilesOrdered.size()];
		datFilesOrdered.toArray(array);
		return array;
	}
	
	/**
	 * List of data sub-directories in the record directory.
	 * 
	 * @return list of sub-directories, with the user data directory last.
	 */
	public File[] recDirDataDirs() {
		// find all the sub-directories
		File[] subDirectories = recDir.listFiles(File::isDirectory);
		if(subDirectories == null)
			return null;
		
		// Sorted so data directories come out in name order, e.g. data000, data101, data102, then
		// data001 moved last.
		Arrays.sort(subDirectories);
		
		int data001Index = -1;
		
		List<File> dataDirs = new ArrayList<>();
		for(int i = 0; i < subDirectories.length; i++) {
			File subDirectory = subDirectories[i];
			String dirName = subDirectory.getName();
			// This prefix check is case-sensitive while the data001 check is not. Only dataNNN
			// names count, so a kept copy such as data001_v1 is not a data directory.
			if(dirName.startsWith("data") && dirName.length() == 7) {
				dataDirs.add(subDirectory);
				
				// position within dataDirs, not within subDirectories
				if(dirName.equalsIgnoreCase("data001"))
					data001Index = dataDirs.size() - 1;
			}
		}
		
		// move the user data file directory to the end if it exists
		if(data001Index != -1) {
			File userDir = dataDirs.get(data001Index);
			dataDirs.remove(data001Index);
			dataDirs.add(userDir);
		}
		
		return dataDirs.toArray(File[]::new);
	}
	
	public int numberRecDirIndexFiles() {
		File[] recDirIndexFiles = recDirIndexFiles();
		if(recDirIndexFiles == null)
			return 0;
		return recDirIndexFiles.length;
	}
	
	public int numberRecDataDirs() {
		File[] recDirDataDirs = recDirDataDirs();
		if(recDirDataDirs == null)
			return 0;
		return recDirDataDirs.length;
	}
	
	public File data000IndexFile() {
		File[] idxFiles = recDirIndexFiles();
		if(idxFiles == null)
			return null;
		
		for(File idxFile: idxFiles) {
			String idxFilePath = idxFile.getAbsolutePath();
			// Substring match on the full path, so the extension case must be lower-case here even
			// though isValidFileNameExt accepts any case.
			if(idxFilePath.contains("data000.dat"))
				return idxFile;
		}
		
		return null;
	}
	
	public File data101IndexFile() {
		File[] idxFiles = recDirIndexFiles();
		if(idxFiles == null)
			return null;
		
		for(File idxFile: idxFiles) {
			String idxFilePath = idxFile.getAbsolutePath();
			if(idxFilePath.contains("data101.dat"))
				return idxFile;
		}
		
		return null;
	}
	
	public File data001IndexFile() {
		File[] idxFiles = recDirIndexFiles();
		if(idxFiles == null)
			return null;
		
		for(File idxFile: idxFiles) {
			String idxFilePath = idxFile.getAbsolutePath();
			if(idxFilePath.contains("data001.dat"))
				return idxFile;
		}
		
		return null;
	}
	
	public File[] dataIndexFiles() {
		// Fixed slots; a missing index file leaves its slot null rather than shrinking the array.
		File[] idxFiles = new File[3]; // data000.dat, data101.dat, data001.dat
		idxFiles[0] = data000IndexFile();
		idxFiles[1] = data101IndexFile();
		idxFiles[2] = data001IndexFile();
		return idxFiles;
	}
	
	public File data000DataDir() {
		// Built by name only; the directory may not exist.
		return new File(recDir.getAbsolutePath() + File.separator + "data000");
	}
	
	public File data101DataDir() {
		return new File(recDir.getAbsolutePath() + File.separator + "data101");
	}
	
	public File data001DataDir() {
		return new File(recDir.getAbsolutePath() + File.separator + "data001");
	}
	
	public File[] dataDirs() {
		File[] dataDirs = new File[3]; // data000, data101, data001
		dataDirs[0] = data000DataDir(); // data000
		dataDirs[1] = data101DataDir(); // data101
		dataDirs[2] = data001DataDir(); // data001
		return dataDirs;
	}
	
	public File[] data000DataFiles() {
		File data000Dir = data000DataDir();
		if(!data000Dir.exists())
			return null;
		
		// Recursive listing of all files, with no extension filter.
		final Collection<File> dirFiles = FileUtils.listFiles(data000Dir, null, true);
		return Iterables.toArray(dirFiles, File.class);
	}
	
	public File[] data101DataFiles() {
		File data101Dir = data101DataDir();
		if(!data101Dir.exists())
			return null;
		
		final Collection<File> dirFiles = FileUtils.listFiles(data101Dir, null, true);
		return Iterables.toArray(dirFiles, File.class);
	}
	
	public File[] data001DataFiles() {
		File data001Dir = data001DataDir();
		if(!data001Dir.exists())
			return null;
		
		final Collection<File> dirFiles = FileUtils.listFiles(data001Dir, null, true);
		return Iterables.toArray(dirFiles, File.class);
	}
	
	public boolean isData000IndexFile() {
		File indexFile = data000IndexFile();
		return indexFile != null;
	}
	
	public boolean isData101IndexFile() {
		File indexFile = data101IndexFile();
		return indexFile != null;
	}
	
	public boolean isData001IndexFile() {
		File indexFile = data001IndexFile();
		return indexFile != null;
	}
	
	public boolean isData000DataFiles() {
		File[] dataFiles = data000DataFiles();
		// True whenever the directory exists, even if it is empty.
		return dataFiles != null;
	}
	
	public boolean isData101DataFiles() {
		File[] dataFiles = data101DataFiles();
		return dataFiles != null;
	}
	
	public boolean isData001DataFiles() {
		File[] dataFiles = data001DataFiles();
		return dataFiles != null;
	}
	
	/**
	 * Determine the data folder name from the group number.
	 * 
	 * @param groupNumber == 0: data000
	 * groupNumber == 1: data101
	 * groupNumber > 1: data1xx
	 * 
	 * @return data folder name
	 */
	public static String dataDirFromGroupNumber(int groupNumber) {
		// Negative numbers also take the last branch, e.g. -5 gives "data10-5"; numbers above 99
		// give longer names, e.g. 123 gives "data1123".
		String dataDir;
		if(groupNumber == 0) {
			dataDir = "data000";
		} else if(groupNumber == 1) {
			dataDir = "data101";
		} else {
			if(groupNumber < 10) {
				// one-digit group number
				dataDir = "data10" + groupNumber; // data10x
			} else {
				// two-digit group number
				dataDir = "data1" + groupNumber; // data1xx
			}
		}
		return dataDir;
	}
	
	public static boolean isValidFile(File file) {
		String fileNameAndExt = file.getName();
		return isValidFileNameExt(fileNameAndExt);
	}
	
	public static boolean isValidFileNameExt(String fileNameAndExt) {
		String ext = "dat";
		
		// (?i): case-insensitive
		String regex = "^(data).*[0-9]{3}\\.(?i)" + ext;
		
		return Pattern.matches(regex, fileNameAndExt);
	}
}
