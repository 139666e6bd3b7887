/*
 * Checks that a recording directory can be read, through validate(), which runs four stages in
 * order: index files exist, each index reads and lists no duplicate channel, each index has a data
 * directory named after it, and the data files in that directory have the sizes the index implies.
 * A stage runs only while the shared errors list is still empty, so validate() reports the
 * failures of the first failing stage plus a closing summary line. The collected messages are then
 * shown either as a plain warning through showUserMessageDialog() or through showAndWaitAlert(),
 * which asks whether to keep loading and returns the answer.
 */
package archive;

import Channels.ChannelDataType;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import application.QPSIndexFiles;
import application.userMessages.UserMessageDialog;

import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.StorageType;
import com.elsano.qc.utils.Utilities;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ArchiveValidation class performs several level of readability tests on
 * a recordings .dat and data files.  It may only be possible to load/read some of the
 * channels due to lower-level failures but it is worth at least trying.
 */
public class ArchiveValidation
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveValidation.class);

	/**
	 * Recording directory path; index files are looked up in it, and each data directory is this
	 * path joined with an index file name stripped by Utilities.filenameNoExtension.
	 */
	private final String recordingDir;
	/**
	 * Accumulates messages and is never cleared, so a second call to validate() starts non-empty
	 * and skips every stage after the first. getErrors() returns this same list.
	 */
	private final List<String> errors;


	public ArchiveValidation (String recordingDir)
	{
		this.recordingDir = recordingDir;
		this.errors = new ArrayList<>();
	}


	/**
	 * Returns true if the recording passes all of the tests otherwise false.
	 * @return true if the recording passes all of the tests otherwise false
	 */
	public boolean validate()
	{
		String idxExt = "dat";

		// May be null or empty; both count as a failure and also stop all later stages, which test
		// for null and for an empty error list.
		File[] idxFiles = recordingDirIdxFiles();

		if((idxFiles == null) || (idxFiles.length == 0))
		{
			String error = "The recording directory does not contain any ." + idxExt + " files";
			this.errors.add(error);

			LOGGER.warn("Archive validation fail: " + error);
		}

		// Check that the idx files are readable
		if((idxFiles != null) && this.errors.isEmpty()){
			for (File idxFile : idxFiles) {
				// The index is read here and read again in validateDataDirFiles(); this pass only
				// records read failures and duplicates.
				RecordingMetaData rmd = new RecordingMetaData(idxFile.getAbsolutePath());
				boolean readOK = rmd.read();
				if (!readOK) {
					String error = "Invalid ." + idxExt + " file " + idxFile.getName() + " - error: " + rmd.errorMsg;
					this.errors.add(error);

					LOGGER.warn("Archive validation fail: " + error);
				}

				// Check for duplicate channel entries in the .dat
				ArrayList<String> temp = new ArrayList<>();
				// Runs even when read() failed, over whatever channel records are present. Only
				// the channel part is lower-cased, so G1:Ch1 and G1:ch1 clash while g1:A and G1:A
				// do not.
				for (ChannelRecord channelRecord : rmd.channelRecords) {
					String channelDefinition = channelRecord.getGroup() + ":" + channelRecord.getChannel()
							.toLowerCase();
					if (!temp.contains(channelDefinition)) {
						temp.add(channelDefinition);
					} else {
						// The message keeps the original case of both parts.
						String error = "Duplicate channel entry found: " + channelRecord.getGroup() + ":" + channelRecord.getChannel();
						this.errors.add(error);

						LOGGER.warn("Archive validation fail: " + error);
					}
				}
			}
		}

		// Skipped once any index failed or held a duplicate, so a missing directory is only
		// reported for recordings whose indexes all passed.
		if((idxFiles != null) && this.errors.isEmpty())
		{
			for(File idxFile : idxFiles)
			{
				String idxFilename = idxFile.getName();
				String idxFilenameNoExt = Utilities.filenameNoExtension(idxFilename);
				File dataDir = new File(this.recordingDir + File.separator + idxFilenameNoExt);

				if(!dataDir.exists())
				{
					String error = "Data directory " + idxFilenameNoExt + " is missing";
					this.errors.add(error);

					LOGGER.warn("Archive validation fail: " + error);
				}
			}
		}

		if((idxFiles != null) && this.errors.isEmpty())
		{
			for(File idxFile : idxFiles)
			{
				String idxFilename = idxFile.getName();
				String idxFilenameNoExt = Utilities.filenameNoExtension(idxFilename);
				File dataDir = new File(this.recordingDir + File.separator + idxFilenameNoExt);

				// Returns null when the directory passes, otherwise the first problem found, so
				// each index adds at most one message in this stage.
				String validity = validateDataDirFiles(idxFile, dataDir);

				if(validity != null)
				{
					this.errors.add(validity);

					LOGGER.warn("Archive validation fail: " + validity);
				}
			}
		}


		// The summary is appended after the stage messages, so it is the last entry and
		// errors.get(0) stays the first real failure. Its wording depends on whether one or
		// several messages were collected before it.
		if(!this.errors.isEmpty())
		{
			String finalMsg;
			if(this.errors.size() == 1)
			{
				finalMsg = "The opened recording has failed a verification test but may still be usable";
			}
			else
			{
				finalMsg = "The opened recording has failed more than one verification test but may still usable";
			}
			this.errors.add(finalMsg);

			return false;
		}
		else
		{
			return true;
		}
	}



	/**
	 * Re-checks that both paths exist, re-reads the index, then checks every entry of the data
	 * directory, returning the first failure message or null. Each entry is classed by
	 * dataFiles(): if its group-channel prefix matches exactly one directory entry it is a single
	 * data file, otherwise it is part of a circular set.
	 */
	private String validateDataDirFiles(File idxFile, File dataDir)
	{
		if(!idxFile.exists())
		{
			return "Index file " + idxFile.getName() + " does not exist";
		}

		if(!dataDir.exists())
		{
			return "Data directory " + dataDir.getName() + " does not exist";
		}

		RecordingMetaData rmd = new RecordingMetaData(idxFile.getAbsolutePath());
		boolean readOK = rmd.read();

		if(!readOK)
		{
			return "Error reading " + idxFile.getName() + " - error: " + rmd.errorMsg;
		}

		boolean checkNumberSingleDataFiles = false;
		// listFiles() returns null when the directory cannot be listed, which is reported rather
		// than treated as empty.
		File[] dataFiles = dataDir.listFiles();

		if(dataFiles == null)
		{
			return "Error reading the data files in directory: " + dataDir.getAbsolutePath();
		}

		for(File dataFile : dataFiles)
		{
			boolean singleDataFile = isSingleDataFile(dataDir, dataFile.getAbsolutePath());
			if(singleDataFile)
			{
				String validity = validateDataDirSingleFile(dataDir, dataFile, rmd);
				if(validity != null)
				{
					return validity;
				}
				checkNumberSingleDataFiles = true;
			}
			else
			{
				String validity = validateDataDirMultipleFiles(dataDir, dataFile, rmd);
				if(validity != null)
				{
					return validity;
				}
			}
		}

		// The file count is compared only when at least one single data file was seen, and it
		// counts every directory entry, circular files included. For example an index listing 3
		// file names against a directory holding 4 entries fails.
		if(checkNumberSingleDataFiles)
		{
			int numberDataFiles_idx = rmd.fileNames.size();
			int numberDataFiles_dir = dataFiles.length;

			if(numberDataFiles_dir != numberDataFiles_idx)
			{
				return "The expected number of data files does not agree with the number of disk files";
			}
		}


		return null;
	}





	/**
	 * Returns null without checks for user-data recordings and for channels whose storage type is
	 * not dense; only dense channels get a size check. A data file the index does not map to a
	 * channel record fails here.
	 */
	private String validateDataDirSingleFile(File dataDir, File dataFile, RecordingMetaData rmd)
	{
		String validated;

		if(rmd.isUserData())
		{
			validated = null;
		}
		else
		{
			String dataFileName = dataFile.getName();

			ChannelRecord dataFileChRec = rmd.dataFileNameToChannelRecord(dataFileName);

			if(dataFileChRec == null)
			{
				return "Data file " + dataFileName + " not specified in the .dat file";
			}

			StorageType storageType = dataFileChRec.storageType();

			if(storageType.isDense())
			{
				validated = validateDataDirSingleFile_dense(dataDir, dataFile, rmd);
			}
			else
			{
				validated = null;
			}
		}

		return validated;
	}



	/**
	 * Expects the index's record count times the channel's sample size in bytes and allows two
	 * samples either way. For example 1000 records of a 4-byte type give 4000 bytes and a range
	 * from 3992 to 4008. The channel record is looked up again by file name; the caller has
	 * already confirmed it exists.
	 */
	private String validateDataDirSingleFile_dense(File dataDir, File dataFile, RecordingMetaData rmd)
	{
		String dataFileName = dataFile.getName();
		ChannelRecord channelRecord = rmd.dataFileNameToChannelRecord(dataFileName);
		ChannelDataType channelDataType = channelRecord.channelDataType();

		int dataTypeBytes = channelDataType.dataSizeBytes();
		long idx_numRecords = rmd.numberRecords;
		long idx_expectedFileSizeBytes = idx_numRecords * dataTypeBytes;

		long bytesDelta = 2L * dataTypeBytes;
		Range idx_expectedFileSizeBytesRange = new Range(idx_expectedFileSizeBytes - bytesDelta, idx_expectedFileSizeBytes + bytesDelta);
		long fileSizeBytes = dataFile.length();

		if(!idx_expectedFileSizeBytesRange.isInRange(fileSizeBytes))
		{
			return "The expected file size does not agree with the disk file size";
		}

		return null;
	}




	/**
	 * Checks the first file of the circular set that dataFile belongs to against an exact size of
	 * 8 bytes per record, e.g. 1000 records require exactly 8000 bytes. The first file is
	 * whichever the directory listing returns first, and the caller runs this once per member of
	 * the set, so the same file is checked repeatedly.
	 */
	private String validateDataDirMultipleFiles(File dataDir, File dataFile, RecordingMetaData rmd)
	{
		File[] dataFiles = dataFiles(dataDir.getAbsolutePath(), dataFile.getAbsolutePath());

		File dataFile0 = dataFiles[0];


		long idx_numRecords = rmd.numberRecords;
		long idx_expectedFileSizeBytes = idx_numRecords * 8;

		long fileSizeBytes = dataFile0.length();

		if(fileSizeBytes != idx_expectedFileSizeBytes)
		{
			return "The expected file size does not agree with the disk file size";
		}


		return null;
	}








	/**
	 * The search for index files is left to QPSIndexFiles; a null or empty result is treated as a
	 * failure by validate().
	 */
	private File[] recordingDirIdxFiles()
	{
		File recDir = new File(this.recordingDir);
		return QPSIndexFiles.fromRecDir(recDir).recDirIndexFiles();
	}







	/**
	 * True when the prefix match in dataFiles() finds exactly one file; a name with no underscore
	 * or no separator also counts as single, because dataFiles() then returns just that file.
	 */
	private boolean isSingleDataFile(File dataDir, String dataFileName)
	{
		File cirDataFiles[] = dataFiles(dataDir.getAbsolutePath(), dataFileName);

		if(cirDataFiles.length == 1) return true;

		return false;
	}



	/**
	 * Returns an array of File objects representing the data files. Unless the circular storage
	 * strategy was employed objects.length (should) == 1.
	 * @param dataFileName passed in to restrict the data file to a single channel
	 * @return the circular data list
	 */
	private File[] dataFiles(String dataDir, String dataFileName)
	{
		File[] dataFiles;

		File dataFile = new File(dataFileName);

		int last_underscore_index = dataFileName.lastIndexOf('_');

		if(last_underscore_index == -1)
		{
			return new File[]{dataFile};
		}


		int last_separator_index = dataFileName.lastIndexOf(File.separator);

		if(last_separator_index == -1)
		{
			return new File[]{dataFile};
		}

		// The prefix is the text between the last separator and the last underscore, e.g.
		// /rec/Run1/G1-Ch1_0003.bin gives G1-Ch1.
		final String dataGroupChannel = dataFileName.substring(last_separator_index+1, last_underscore_index);

		File fDataDir = new File(dataDir);
		dataFiles = fDataDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// A name matches when it starts with the prefix, ignoring case, and its last
				// underscore sits right after it, so g1-ch1_0001.bin matches G1-Ch1 while
				// G1-Ch1_x_2.bin and G1-Ch10_1.bin do not.
				return name.lastIndexOf('_') == dataGroupChannel.length() && name.toLowerCase().startsWith(dataGroupChannel.toLowerCase());
			}
		});
	
		return dataFiles;
	}
	
	
	

	public List<String> getErrors() { return this.errors; }





	public void showUserMessageDialog()
	{
		LOGGER.info("The opened recording has failed a verification test");

		String title = "Recording Validation";
		// Every collected message is shown, including the trailing summary line added by
		// validate().
		String message = String.join("\n", this.errors);

		UserMessageDialog.showWarning(title, message);
	}




	public boolean showAndWaitAlert()
	{
		LOGGER.info("The opened recording has failed a verification test");

		boolean retVal;

		Alert alert = new Alert(Alert.AlertType.INFORMATION, "",ButtonType.YES, ButtonType.NO);
		alert.setHeaderText("Recording Failed Verification Check");

		DialogPane dialogPane = alert.getDialogPane();
		dialogPane.setExpanded(false);

		VBox nonExpandedContentVBox = nonExpandedContent();
		dialogPane.setContent(nonExpandedContentVBox);
		VBox expandedContentVBox = expandedContent();
		dialogPane.setExpandableContent(expandedContentVBox);

		// No is made the default button, so pressing Enter declines to continue.
		ButtonType defButtonType = ButtonType.NO;
		DialogPane pane = alert.getDialogPane();

		for(ButtonType t : alert.getButtonTypes())
		{
			((Button)pane.lookupButton(t)).setDefaultButton(t == defButtonType);
		}

		Optional<ButtonType> answer = alert.showAndWait();
		// Only an explicit Yes returns true; No, or closing the alert with no answer, returns
		// false.
		if (answer.isPresent() && answer.get() == ButtonType.YES)
		{
			retVal = true;
		}
		else if(answer.isPresent() && answer.get() == ButtonType.NO)
		{
			retVal = false;
		}
		else
		{
			retVal = false;
		}

		return retVal;
	}



	private VBox nonExpandedContent()
	{
		VBox vbox = new VBox();
		vbox.setPadding(new Insets(0,0,0,5));

		String contentMsg = "The opened recording has failed a verification test but may still be usable.";
		contentMsg += "  ";
		contentMsg += "\n\n";
		contentMsg += "Do you wish to continue loading the recording?";
		contentMsg += "\n";

		Label label = new Label(contentMsg);

		vbox.getChildren().add(label);

		return vbox;
	}



	/**
	 * Shows only the first collected message, which is the first failure found rather than the
	 * summary line; nothing is added when errors is empty.
	 */
	private VBox expandedContent()
	{
		VBox vbox = new VBox();
		vbox.setPadding(new Insets(0,0,0,5));

		if(!this.errors.isEmpty())
		{
			String errorsLabelText = "\n";
			errorsLabelText += this.errors.get(0);
			errorsLabelText += "  ";
			errorsLabelText += "\n";
			Label errorsLabel = new Label(errorsLabelText);

			vbox.getChildren().add(errorsLabel);
		}

		return vbox;
	}



}
