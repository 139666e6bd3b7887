/*
 * Opens a reader for every channel's data file at construction and answers value lookups by
 * group/channel. Mainstream channels get a dense file reader, and every other channel gets a
 * sparse file wrapped in a combined sparse reader; both are stored in maps keyed by GrpCh. File
 * paths are resolved through the global chart window controller: a live connection uses the stream
 * file set, otherwise the recording's index files are scanned. Lookups pick the reader from the
 * channel's source type, and close releases the opened files.
 */
package calculate;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import FileIO.DataInFileFactory;
import FileIO.IndexedFileSet;
import FileIO.StreamFileSet;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import application.ChartWindowController;
import application.Globals;
import application.QPSIndexFiles;

import com.elsano.qc.files.dense.DenseArray;
import com.elsano.qc.files.dense.DenseFileReader;
import com.elsano.qc.files.sparse.CombinedSparseFileReader;
import com.elsano.qc.files.sparse.SparseFile;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.pairs.GrpCh;

import dataSource.FileSource;
import dataSource.StreamSource;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFilesReader
{
	private static final Logger LOGGER = LoggerFactory.getLogger(DataFilesReader.class);

	private final List<ChannelInfoRecord> allChannels;
	/**
	 * Dense readers hold mainstream channels and sparse readers hold the rest, so each GrpCh
	 * appears in exactly one of the two reader maps.
	 */
	private Map<GrpCh, DenseFileReader> denseFileReaders;
	private Map<GrpCh, CombinedSparseFileReader> sparseFileReaders;
	private Map<GrpCh, SparseFile> sparseFiles;

	public DataFilesReader(List<ChannelInfoRecord> channels)
	{
		allChannels = channels;
		initialise();
	}

	private void initialise(){
		denseFileReaders = new HashMap<>();
		sparseFileReaders = new HashMap<>();
		sparseFiles = new HashMap<>();

		for ( ChannelInfoRecord cir : allChannels ) {
			GrpCh grpCh = cir.grpCh();
			File dataFile = dataFile(cir);
			DataType dataType = cir.getChannelDataType().getDataType();

			ChannelSourceType channelSourceType = cir.getChannelSourceType();
			if ( channelSourceType == ChannelSourceType.MAINSTREAM ) {
				DenseFileReader denseFileReader = new DenseFileReader(dataFile, dataType);
				denseFileReader.open();
				denseFileReaders.put(grpCh, denseFileReader);
			} else {
				// The SparseFile is kept in its own map because close works on the files, not on
				// the combined readers.
				SparseFile sparseFile = new SparseFile(dataFile);
				sparseFile.open();
				CombinedSparseFileReader sparseFileReader = new CombinedSparseFileReader(sparseFile, dataType);
				sparseFileReaders.put(grpCh, sparseFileReader);
				sparseFiles.put(grpCh, sparseFile);
			}
		}

	}

	/**
	 * Closes every file opened in construction; the reader is not used after this.
	 */
	public void close(){
		denseFileReaders.values().forEach(DenseFileReader::close);
		sparseFiles.values().forEach(SparseFile::close);
	}

	/**
	 * Linear search over the channel list that returns null when no channel matches; both lookup
	 * methods then fail with a NullPointerException.
	 */
	private ChannelInfoRecord channelInfoRecord(GrpCh grpCh){
		for ( ChannelInfoRecord cir : allChannels ) {
			if ( cir.grpCh().equals(grpCh) ) {
				return cir;
			}
		}
		return null;
	}

	/**
	 * Live or archive path resolution is decided per channel from the controller's live-connection
	 * flag at the time of the call.
	 */
	private File dataFile(ChannelInfoRecord cir)
	{
		ChartWindowController chartWindowController = (ChartWindowController)Globals.chartWindowClass;
		File dataFile;
		if ( chartWindowController.isLiveConnection().get() ) {
			dataFile = dataFile_live(cir);
		} else {
			dataFile = dataFile_archive(cir);
		}
		return dataFile;
	}

	private File dataFile_live(ChannelInfoRecord cir)
	{
		ChartWindowController chartWindowController = (ChartWindowController)Globals.chartWindowClass;
		String recDriStr = chartWindowController.recordingPath();
		File recDir = new File(recDriStr);

		StreamSource streamSource = chartWindowController.getStreamSource();
		FileSource fileSource = streamSource.getRwFileSource();

		StreamFileSet streamFileSet = fileSource.fileSet;

		// The file index picks a name within the indexed file set, which is selected by the
		// channel's sorted group id used as a list index.
		int fileIndex = DataInFileFactory.fileIndex(streamFileSet, cir);
		int cirGroupID = cir.getSortedGroupId();
		List<IndexedFileSet> indexedFileSets = streamFileSet.indexedFileSets;
		IndexedFileSet indexedFileSet = indexedFileSets.get(cirGroupID);
		String dataDir = indexedFileSet.getIndexFileName();

		String[] dataFileNames = indexedFileSet.fileNames();
		String dataFileName = dataFileNames[fileIndex];

		// The resulting path is the recording directory, then the index file name as a
		// subdirectory, then the data file name.
		return new File(recDir + File.separator + dataDir + File.separator + dataFileName);
	}

	private File dataFile_archive(ChannelInfoRecord cir){
		ChartWindowController chartWindowController = (ChartWindowController)Globals.chartWindowClass;
		String recDriStr = chartWindowController.recordingPath();
		File recDir = new File(recDriStr);
		QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);
		File[] recDirIndexFiles = qpsIndexFiles.recDirIndexFiles();

		// Index files are scanned in the order returned, and the first channel record matching the
		// group/channel wins.
		for ( File recDirIndexFile: recDirIndexFiles ) {
			RecordingMetaData rmd = new RecordingMetaData(recDirIndexFile);
			boolean readOK = rmd.read();
			// A failed read is only logged, and the loop still goes on to use that metadata's
			// channel records.
			if ( !readOK ) {
				LOGGER.error("Error reading .dat file: {}", recDirIndexFile.getAbsolutePath());
			}

			String fileNameExt = recDirIndexFile.getName();
			String dataDir = Utilities.filenameNoExtension(fileNameExt);
			List<ChannelRecord> channelRecords = rmd.channelRecords;
			for ( ChannelRecord channelRecord: channelRecords ) {
				String group = channelRecord.getGroup();
				String channel = channelRecord.getChannel();
				GrpCh grpCh = new GrpCh(group, channel);
				if ( grpCh.isSame(cir.grpCh()) ) {
					int dataFileIndex = channelRecord.index;
					String indexStr = String.valueOf(dataFileIndex);
					// The index is zero-padded to three digits, e.g. 7 gives "007" and the file
					// name "<dataDir>_007_000000000".
					String paddedToLeft = Utilities.padLeft(indexStr, 3, '0');
					String fileName = dataDir + "_" + paddedToLeft + "_000000000";
					return new File(recDir.getAbsolutePath() + File.separator + dataDir + File.separator + fileName);
				}
			}
		}
		// Returns null when no index file lists the channel.
		return null;
	}

	public double valueAtRecordNumber(GrpCh grpCh, long recordNumber){
		ChannelInfoRecord cir = channelInfoRecord(grpCh);
		ChannelSourceType channelSourceType = cir.getChannelSourceType();
		double value;
		if ( channelSourceType == ChannelSourceType.MAINSTREAM ) {
			DenseFileReader denseFileReader = denseFileReaders.get(grpCh);
			value = denseFileReader.valueAtRecordNumber(recordNumber);
		} else {
			CombinedSparseFileReader sparseReader = sparseFileReaders.get(grpCh);
			// The sparse reader is reset before every single-value lookup; range reads in
			// valuesInRange are made without a reset.
			sparseReader.reset();
			value = sparseReader.valueAtRecordNumber(recordNumber);
		}
		return value;
	}

	public DenseArray valuesInRange(GrpCh grpCh, Range recordRange){
		ChannelInfoRecord cir = channelInfoRecord(grpCh);
		ChannelSourceType channelSourceType = cir.getChannelSourceType();
		DenseArray values;
		if ( channelSourceType == ChannelSourceType.MAINSTREAM ) {
			DenseFileReader denseFileReader = denseFileReaders.get(grpCh);
			 values = denseFileReader.valuesInRange(recordRange);
		} else {
			CombinedSparseFileReader sparseReader = sparseFileReaders.get(grpCh);
			values = sparseReader.valuesInRange(recordRange);
		}
		// Stamping the range start lets callers map a record number to an array index as record
		// minus start.
		values.setStartIndex(recordRange.getStart());
		return values;
	}
}
