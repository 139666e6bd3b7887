/*
 * Creates a new channel in the open recording by evaluating the user's expression over the
 * selected channels for every record, writing the results as a new data file, and registering that
 * file in the recording's index. generate runs the steps in a fixed order, and each step uses
 * fields set by the one before: recording properties, then the evaluator and data reader, then the
 * output file, then the per-record values, then cache removal and the index update. A false result
 * from any step stops the run. The name, group, base unit and magnitude setters must be called
 * before generate, because the new index entry is built from them.
 */
package calculate.channel;

import Channels.ChannelInfoRecord;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import application.ChartWindowController;
import application.Globals;
import application.QPSIndexFiles;

import calculate.CalculateDependentChannel;
import calculate.DataFilesReader;

import com.elsano.qc.channelFunctions.DependentChannel;
import com.elsano.qc.channelFunctions.ExpEvaluatorType;
import com.elsano.qc.channelFunctions.SynChExpression;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.StorageType;
import com.elsano.qc.utils.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ProgressBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.javafx.controls.ChannelSelectionChangeListener;
import utils.javafx.controls.ChannelSelector;

/**
 * Create a new channel by applying an expression
 * to one or more base channels.
 * 
 * The (group, channel, units) is provided by the user.
 * The base channels and expression are entered by the user.
 * 
 * The progress is reported on a user supplied progress bar.
 */
public class ExpressionChannel implements ChannelSelectionChangeListener
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ExpressionChannel.class);

	/**
	 * Supplies the expression text through its expressionEditor.
	 */
	private final ExpressionChannelDialog expressionChannelDialog;

	private final ChannelSelector channelSelector;

	private final ProgressBar progressBar;

	/**
	 * Channel records selected when the evaluator was last built. Their order matches
	 * dependentChannels.
	 */
	private List<ChannelInfoRecord> channels;

	/**
	 * One reader-backed input per selected channel. generateNewChannelDataFile moves all of them
	 * to each record number before evaluating.
	 */
	private List<CalculateDependentChannel> dependentChannels;

	/**
	 * Rebuilt on every initialiseEvaluator call. It is closed on a build failure or after all
	 * records are written.
	 */
	protected DataFilesReader dataFilesReader;

	private SynChExpression synChExpression;

	private String channelName;
	private String channelGroup;
	private String baseUnit;
	private String unitMagnitude;

	protected RecordingProperties recordingProperties;

	/**
	 * Output file and its open channel, set by createNewChannelFile and closed at the end of
	 * generateNewChannelDataFile.
	 */
	private File newChannelDataFile;
	private String newChannelDataFileName;
	private RandomAccessFile raFile;
	private FileChannel newChannelFileChannel;
	/**
	 * Largest value evaluated so far in the current run. Its absolute value is stored as the
	 * channel's max value in the index.
	 */
	private double channelMaxValue;

	/**
	 * Holds one 8-byte double and is reused for every record that is written.
	 */
	private final ByteBuffer valueByteBuffer = ByteBuffer.allocate(8);

	public ExpressionChannel(ExpressionChannelDialog expressionChannelDialog,
			ChannelSelector channelSelector,
			ProgressBar progressBar)
	{
		this.expressionChannelDialog = expressionChannelDialog;
		this.channelSelector = channelSelector;
		this.progressBar = progressBar;
	}

	/**
	 * Builds the unit string by putting a magnitude prefix before baseUnit. For example, "Milli"
	 * with "V" gives "mV", and any unlisted magnitude adds no prefix. A null unitMagnitude throws
	 * NullPointerException in the switch.
	 */
	private String channelUnit()
	{
		String s;
		switch (unitMagnitude)
		{
		case "Mega":
			s = "M";
			break;
		case "Kilo":
			s = "K";
			break;
		case "Unit":
			s = "";
			break;
		case "Milli":
			s = "m";
			break;
		case "Micro":
			s = "u";
			break;
		case "Nano":
			s = "n";
			break;
		default:
			s = "";
			break;
		}
		String magAbbreviated = s;
		return magAbbreviated + baseUnit;
	}

	public String getChannelName()
	{
		return channelName;
	}

	public void setChannelName(String channelName)
	{
		this.channelName = channelName;
	}

	public String getChannelGroup()
	{
		return channelGroup;
	}

	public void setChannelGroup(String channelGroup)
	{
		this.channelGroup = channelGroup;
	}

	public String getBaseUnit()
	{
		return baseUnit;
	}

	public void setBaseUnit(String baseUnit)
	{
		this.baseUnit = baseUnit;
	}

	public String getUnitMagnitude()
	{
		return unitMagnitude;
	}

	public void setUnitMagnitude(String unitMagnitude)
	{
		this.unitMagnitude = unitMagnitude;
	}

	/**
	 * Reads every index file of the current recording and picks the one with the smallest
	 * deviceSamplePeriod_uS. Ties keep the earliest file because the comparison is strict. The
	 * record range and file locations of that file become recordingProperties. The method returns
	 * false when there are no index files, or when no period is below Long.MAX_VALUE.
	 */
	private boolean extractRecordingProperties()
	{
		// The recording path comes from the chart window stored in Globals, which must be a
		// ChartWindowController.
		ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
		String recDriStr = chartWindowController.recordingPath();
		File recDir = new File(recDriStr);

		QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);
		File[] recDirIndexFiles = qpsIndexFiles.recDirIndexFiles();
		int numberIndexFiles = recDirIndexFiles.length;

		long slowestDT_uS = Long.MAX_VALUE;
		int slowestDtIndex = -1;
		RecordingMetaData[] rmds = new RecordingMetaData[numberIndexFiles];

		for (int i = 0; i < numberIndexFiles; i++)
		{
			File recDirIndexFile = recDirIndexFiles[i];
			RecordingMetaData rmd = new RecordingMetaData(recDirIndexFile);
			boolean readOK = rmd.read();
			if (!readOK)
			{
				LOGGER.error("Error reading .dat file: {}", recDirIndexFile.getAbsolutePath());
			}

			// The metadata is kept even when read reports failure; only the log records it.
			rmds[i] = rmd;

			if (rmd.deviceSamplePeriod_uS < slowestDT_uS)
			{
				slowestDT_uS = rmd.deviceSamplePeriod_uS;
				slowestDtIndex = i;
			}
		}

		if (slowestDtIndex == -1)
			return false;

		RecordingMetaData slowestDT_rmd = rmds[slowestDtIndex];

		recordingProperties = new RecordingProperties();

		recordingProperties.slowestDT_uS = slowestDT_rmd.deviceSamplePeriod_uS;
		recordingProperties.startRecordNumber = slowestDT_rmd.firstRecordNumber;
		recordingProperties.endRecordNumber = slowestDT_rmd.lastRecordNumber;
		recordingProperties.numberRecords = slowestDT_rmd.numberRecords;

		recordingProperties.recDir = recDir;
		recordingProperties.datFile = recDirIndexFiles[slowestDtIndex];
		// The data directory is the index file's path with ".dat" removed. For example, /rec/a.dat
		// gives /rec/a.
		recordingProperties.dataDir = new File(recDirIndexFiles[slowestDtIndex].getAbsolutePath().replace(".dat", ""));
		// The current channel count becomes the index of the new channel, both for the file name
		// and for the new index entry.
		recordingProperties.numberFilesInDataDir = slowestDT_rmd.channelRecords.size();

		return true;
	}

	/**
	 * Builds the Janino-backed expression over one CalculateDependentChannel per selected channel,
	 * all sharing a single DataFilesReader. It returns false, after closing the reader, when the
	 * expression does not build.
	 */
	private boolean initialiseEvaluator()
	{
		// Closes the reader from an earlier run before a new one replaces it.
		if (dataFilesReader != null)
			dataFilesReader.close();
		dataFilesReader = new DataFilesReader(channelSelector.selectedChannelInfoRecords());

		channels = channelSelector.selectedChannelInfoRecords();

		dependentChannels = new ArrayList<CalculateDependentChannel>();
		for (ChannelInfoRecord cir : channels)
		{
			String group = cir.getGroup();
			String channel = cir.getChannel();
			String units = cir.getUnits();

			CalculateDependentChannel cursorsDependentChannel =
					new CalculateDependentChannel(group, channel, units, dataFilesReader);
			cursorsDependentChannel.setUseBufferedValues(true);
			dependentChannels.add(cursorsDependentChannel);
		}

		// Pass dependent channels and expression to SynChExpression.
		// The resulting evaluator is used to populate the new channel data file

		ExpEvaluatorType expEvaluatorType = ExpEvaluatorType.JANINO;

		String originalExpression = expressionChannelDialog.expressionEditor.getExpression();
		// The user's keys are rewritten to ch0, ch1, ... before the expression is built.
		String expression = replaceExpressionKeys(originalExpression);

		DependentChannel[] dependentChannelsArray = dependentChannels.toArray(new DependentChannel[0]);
		synChExpression = new SynChExpression(expEvaluatorType, expression, dependentChannelsArray);
		synChExpression.setApplyUnitMultipliers(false); // want just the "raw" value

		boolean buildOK = synChExpression.build();
		if (!buildOK)
		{
			LOGGER.error("Error building channel expression");
			dataFilesReader.close();
			return false;
		}

		return true;
	}

	/**
	 * Rewrites the user's keys as ch0, ch1, ... by position in the selection, in a single pass
	 * with the longest matching key first, so a name already replaced is not rewritten again.
	 */
	private String replaceExpressionKeys(String expression)
	{
		String remappedExp = expression;

		List<String> userKeys = channelSelector.selectedKeys();
		int numberKeys = userKeys.size();

		List<String> synChExpKeys = new ArrayList<String>();
		for (int i = 0; i < numberKeys; i++)
		{
			synChExpKeys.add("ch" + i);
		}

		StringBuilder sb = new StringBuilder();
		int pos = 0;
		// Scans left to right. At each position the longest non-empty key that starts there wins,
		// and equal lengths keep the lower index. Matching is plain text, so a key is replaced
		// even inside a longer word. For example, keys ["a","ab"] and "ab+a" give "ch1+ch0": "ab"
		// beats "a" at 0, "+" is copied, and "a" at 3 becomes ch0.
		while (pos < remappedExp.length())
		{
			int best = -1;
			for (int i = 0; i < numberKeys; i++)
			{
				String userKey = userKeys.get(i);
				if (!userKey.isEmpty() && remappedExp.startsWith(userKey, pos)
						&& (best == -1 || userKey.length() > userKeys.get(best).length()))
				{
					best = i;
				}
			}
			if (best == -1)
			{
				sb.append(remappedExp.charAt(pos));
				pos++;
			}
			else
			{
				sb.append(synChExpKeys.get(best));
				pos += userKeys.get(best).length();
			}
		}
		remappedExp = sb.toString();

		return remappedExp;
	}

	/**
	 * Creates an empty output file in the data directory and opens it read/write. The name is
	 * built from the directory name, the new channel index left-padded through Utilities.padLeft,
	 * and a fixed zero suffix. Any existing file with that name is deleted first, and the method
	 * returns false if that deletion fails.
	 */
	private boolean createNewChannelFile()
	{
		String dataDirName = recordingProperties.dataDir.getName();
		String indexStr = String.valueOf(recordingProperties.numberFilesInDataDir);
		String paddedToLeft = Utilities.padLeft(indexStr, 3, '0');

		String fileName = dataDirName + "_" + paddedToLeft + "_000000000";

		File newFile = new File(recordingProperties.dataDir.getAbsolutePath() + File.separator + fileName);

		if (newFile.exists())
		{
			boolean deleteOK = newFile.delete();
			if (!deleteOK)
			{
				LOGGER.error("Error deleting existing channel data file: {}", newFile.getAbsolutePath());
				return false;
			}
		}

		boolean createOK;

		try
		{
			createOK = newFile.createNewFile();
		}
		catch (IOException exception)
		{
			LOGGER.error("Error creating new channel data file: {}", newFile.getAbsolutePath());
			return false;
		}

		newChannelDataFile = newFile;
		newChannelDataFileName = fileName;

		// create the FileChannel for later writing
		try
		{
			raFile = new RandomAccessFile(newChannelDataFile, "rw");
			newChannelFileChannel = raFile.getChannel();
		}
		catch (FileNotFoundException exception)
		{
			LOGGER.error("Error creating new data file channel: {}", newFile.getAbsolutePath());
			return false;
		}

		// The result of createNewFile is returned only after the file channel is opened.
		return createOK;
	}

	/**
	 * Writes one big-endian double per record for every record from start to end inclusive, so the
	 * file holds (end − start + 1) × 8 bytes. It closes the file, the channel and the reader at
	 * the end.
	 */
	private boolean generateNewChannelDataFile() throws IOException
	{
		// Starting at -Double.MAX_VALUE means the first evaluated value replaces it.
		channelMaxValue = -Double.MAX_VALUE;

		progressBar.setProgress(0);

		long startRecordNumber = recordingProperties.startRecordNumber;
		long endRecordNumber = recordingProperties.endRecordNumber;
		long numberRecords = recordingProperties.numberRecords;

		for (long recordNumber = startRecordNumber; recordNumber <= endRecordNumber; recordNumber++)
		{
			for (CalculateDependentChannel dependentChannel : dependentChannels)
			{
				dependentChannel.setRecordNumber(recordNumber);
			}

			double value = synChExpression.evaluate();

			if (value > channelMaxValue)
			{
				channelMaxValue = value;
			}

			// The first rewind makes putDouble write at position 0. The second rewind lets write
			// send those 8 bytes; without it the position would stay at 8 and nothing would be
			// written.
			valueByteBuffer.rewind();
			valueByteBuffer.putDouble(value);

			valueByteBuffer.rewind();
			newChannelFileChannel.write(valueByteBuffer);

			// Progress is updated every 2048 record numbers. For example, record 4096 of 8192
			// records shows 0.5.
			if ((recordNumber % 2048) == 0)
			{
				double fractionComplete = (double) recordNumber / (double) numberRecords;
				progressBar.setProgress(fractionComplete);
			}
		}

		raFile.close();
		newChannelFileChannel.close();
		dataFilesReader.close();

		return true;
	}

	/**
	 * Re-reads the chosen .dat file and copies it. It then appends a DOUBLE, DENSE channel record
	 * that matches the written doubles, adds the new file name, and raises the descriptor count.
	 * Finally it deletes the old .dat file and writes the copy in its place.
	 */
	private boolean updateIndexFie()
	{
		RecordingMetaData rmdOriginal = new RecordingMetaData(recordingProperties.datFile);
		boolean readOK = rmdOriginal.read();
		if (!readOK)
		{
			LOGGER.error("Error reading .dat file: {}", recordingProperties.datFile.getAbsolutePath());
			return false;
		}

		RecordingMetaData rmd = new RecordingMetaData(rmdOriginal);

		// The copy is written back to the same path as the original.
		rmd.setIdxFile(recordingProperties.datFile.getAbsolutePath());

		// add new entry to channels
		int index = recordingProperties.numberFilesInDataDir;
		String group = channelGroup;
		String channel = channelName;
		String units = channelUnit();
		String usePrefix = "true";
		// The absolute value is stored, so a maximum of -3.5 is recorded as "3.5".
		String maxValue = String.valueOf(Math.abs(channelMaxValue));
		String dataType = DataType.DOUBLE.dataTypeString();
		String storageType = StorageType.DENSE.getType();

		ChannelRecord chRecord = new ChannelRecord(index, group, channel, units, usePrefix, maxValue, dataType,
				storageType);
		List<ChannelRecord> channelRecords = rmd.channelRecords;
		channelRecords.add(chRecord);

		// add new file name
		List<String> fileNames = rmd.fileNames;
		fileNames.add(newChannelDataFileName);

		// increment number of entries
		rmd.numChannelDescriptors++;

		boolean deleteOK = recordingProperties.datFile.delete();
		if (!deleteOK)
		{
			LOGGER.error("Error deleting previous .dat file: {}", recordingProperties.datFile.getAbsolutePath());
			return false;
		}

		boolean writeOK = rmd.write();
		if (!writeOK)
		{
			LOGGER.error("Error writing updated .dat file: {}", recordingProperties.datFile.getAbsolutePath());
			return false;
		}

		return true;
	}

	// delete the cached stats and timeline directories of the recording
	private boolean deleteCacheFileDirs()
	{
		// The method returns true in every case, so generate never stops at this step.
		File statsDir = new File(recordingProperties.recDir + File.separator + "stats");
		if (statsDir.exists())
		{
			Utilities.deleteDir(statsDir);
		}

		File timelineDir = new File(recordingProperties.recDir + File.separator + "timeline");
		if (timelineDir.exists())
		{
			Utilities.deleteDir(timelineDir);
		}

		return true;
	}

	/**
	 * Returns true only when every step succeeds. An IOException while writing values is turned
	 * into false.
	 */
	public boolean generate()
	{
		boolean ok;

		ok = extractRecordingProperties();
		if (!ok)
			return false;

		ok = initialiseEvaluator();
		if (!ok)
			return false;

		ok = createNewChannelFile();
		if (!ok)
			return false;

		try
		{
			ok = generateNewChannelDataFile();
		}
		catch (IOException exception)
		{
			return false;
		}

		if (!ok)
			return false;

		// Cached directories are removed before the index is rewritten.
		ok = deleteCacheFileDirs();
		if (!ok)
			return false;

		ok = updateIndexFie();
		if (!ok)
			return false;

		return true;
	}

	@Override
	public void notifyChanged()
	{
	}

	/**
	 * Values taken from the chosen index file by extractRecordingProperties and read by the later
	 * steps of generate.
	 */
	protected static class RecordingProperties
	{
		protected long slowestDT_uS;
		protected long startRecordNumber;
		protected long endRecordNumber;
		protected long numberRecords;

		protected File recDir;
		protected File datFile;
		protected File dataDir;
		protected int numberFilesInDataDir;

		public RecordingProperties()
		{
		}
	}
}
