package dataSource;

import Channels.ChannelInfoRecord;

import FileIO.StreamFileSet;

import com.elsano.qc.utils.Utilities;

import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;
import dataSource.concertina.ChannelConcertinaBucketList;
import dataSource.concertina.ConcertinaBucket;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * Walks one ReadSolution across a series of files. Each file keeps its own cursor in
 * solution.startRecordOffsets, and solutionIdx is the file being read. Reads move those cursors,
 * so they change the shared solution object.
 */
public class DataStreamView {

	private ArrayList<ChannelInfoRecord> requestedChannels;
	private ReadSolution solution;
	private StreamFileSet[] inList;
	private int solutionIdx = 0;
	private boolean endOfData = false;
	private DoubleProperty percentageComplete;
	private double recordsToReadTotal;
	private double recordsReadSum; //sum of records read so far from all segments


	public DataStreamView(ArrayList<ChannelInfoRecord> requestedChannels, ReadSolution solution, StreamFileSet[] inList) {
		initialise(requestedChannels, solution, inList);
	}

	/**
	 * Resets the cursor, the end flag and the progress figures so one instance can be reused for a
	 * new read.
	 */
	public void initialise(ArrayList<ChannelInfoRecord> requestedChannels, ReadSolution solution, StreamFileSet[] inList) {
		this.requestedChannels = requestedChannels;
		this.solution = solution;
		this.inList = inList;
		this.solutionIdx = 0;
		this.setEndOfData(false);
		this.percentageComplete = new SimpleDoubleProperty(0);
		this.recordsToReadTotal = solution.totalToRead;
		this.recordsReadSum = 0;
	}


	public SourceDataBufferList getNextBlock(int blockSize) {

		SourceDataBufferList retVal = null;

		// make sure doesn't read over the real end of file
		long requestedLength = solution.startRecordOffsets[solutionIdx] + blockSize;
		long availableData = solution.foundStart + solution.noRecordsRemaining[solutionIdx];
		long fileRecordCount = solution.fileRecordCount[solutionIdx];

		// step 1, reading more records than are in this file
		// **********************************************
		if (requestedLength > fileRecordCount) {
			// read all remaining elements
			retVal = inList[solutionIdx].readData(requestedChannels, solution.startRecordOffsets[solutionIdx], blockSize);
			int elementsReadFirst = retVal.getSourceDataBuffer(0).getValidDataElementLen();
			// Advance by the rows actually returned, not by blockSize, because a short read must
			// not skip records.
			solution.startRecordOffsets[solutionIdx] += elementsReadFirst;

			//move onto next file - append extra if present
			solutionIdx++;

			if (solutionIdx < solution.startRecordOffsets.length) {

				// if more data read it and append
				int remaining = blockSize - elementsReadFirst;

				SourceDataBufferList secondBuffers = inList[solutionIdx].readData(requestedChannels, solution.startRecordOffsets[solutionIdx], remaining);
				int elementsReadSecond = secondBuffers.getSourceDataBuffer(0).getValidDataElementLen();

				// check anything left
				if (elementsReadSecond < remaining) {
					this.setEndOfData(true);
				}

				// The next file's cursor moves on by the requested remainder, not by
				// elementsReadSecond.
				solution.startRecordOffsets[solutionIdx] += remaining;

				// append 2nd read into the buffer array
				int idx = retVal.getSourceDataBuffer(0).getValidDataElementLen();
				// Second-file rows go after the first read. With blockSize 100 and 30 rows from
				// the first file, 70 rows land at indices 30 to 99. Each row copied adds one to
				// every channel's valid length.
				for (int i = 0; i < elementsReadSecond; i++) {
					for (int j = 0; j < requestedChannels.size(); j++) {
						retVal.bufferList.get(j).setValue(idx + i, secondBuffers.bufferList.get(j).getValueAsDouble(i));
						retVal.bufferList.get(j).setValidDataElementLen(retVal.bufferList.get(j).getValidDataElementLen() + 1);
					}
				}

			}
			else {
				this.setEndOfData(true);
			}
		}
		// step 2 read the block and skip to next file if necessary
		// *********************************************************
		else {
			// this should read the requested number of rows across all channels
			retVal = inList[solutionIdx].readData(requestedChannels, solution.startRecordOffsets[solutionIdx],
					blockSize);

			int elementsRead = retVal.getSourceDataBuffer(0).getValidDataElementLen();
			solution.startRecordOffsets[solutionIdx] += elementsRead;

			// make sure skip a whole file when getting to the end of logical file
			long availableDataLimit = solution.foundStart + solution.noRecordsRemaining[solutionIdx];

			// Compared in absolute record numbers: dataset start plus file cursor against
			// foundStart plus the records this file holds. Reaching the limit moves to the next
			// file even if the file holds more records.
			if (solution.datasetStartRecNo + solution.startRecordOffsets[solutionIdx] >= availableDataLimit) {
				// then move to next file
				solutionIdx++;
				if (solutionIdx >= solution.startRecordOffsets.length) {
					this.setEndOfData(true);
				}
			}
		}
		
		// count the records read so far
		if (retVal != null) {
			int recordsRead = retVal.getSourceDataBuffer(0).getValidDataElementLen();
			updatePercentageComplete(recordsRead);
		}
		
		// Once the solution's processed count reaches the total, reading ends even if files
		// remain.
		if (solution.processedTotal >= solution.totalToRead) {
			this.setEndOfData(true);
		}

		// Trimming is only needed on the final block, where the last read can run past the logical
		// end.
		if (endOfData) {
			correctValidElemLength(retVal);
		}

		return retVal;

	}


	/**
	 * Truncate valid length of DataBuffers to correct value
	 * @param retVal - buffers whose valid lengths are reduced by the overflow
	 */
	private void correctValidElemLength(SourceDataBufferList retVal) {
		
		//how far did we overflow from logical range?
		int solIdx = solutionIdx-1;
		if ( solIdx<0 ) {
			solIdx = 0;
		}
			
		long extra = solution.datasetStartRecNo + solution.startRecordOffsets[solIdx] - ( solution.foundStart + solution.noRecordsRemaining[solIdx] ) ;
		
		//remove the overflow !
		List<SourceDataBuffer> bufferList = retVal.bufferList;
		for (int i = 0; i < bufferList.size(); i++) {
			SourceDataBuffer sdb = bufferList.get(i);
			int validElemLength = sdb.getValidDataElementLen();
			validElemLength -= extra;
			sdb.setValidDataElementLen( validElemLength );
		}
	}




	// ====================================================================================================================================

	public SourceDataBufferList getBlockAt(long startRecNo, int blockSize) {
		return null;
	}

	// ====================================================================================================================================

	/**
	 * Skip forward by the number of channel elements, and put the cursor to the right place
	 * @param blockSize - this is how far we want to move the cursor forward
	 * @see getRangeCacheIndex()
	 */
	public void skipBy(int blockSize) {

		// are we at the end of the block?
		if (solution.startRecordOffsets[solutionIdx] + blockSize > solution.noRecordsRemaining[solutionIdx]) {
			// skip to the next file with valid data
			solutionIdx++;
			if (solutionIdx < solution.startRecordOffsets.length) {
				int remainig = (int) (blockSize - (solution.noRecordsRemaining[solutionIdx - 1] - solution.startRecordOffsets[solutionIdx - 1]));
				solution.startRecordOffsets[solutionIdx] += remainig;
			}
			else {
				this.setEndOfData(true);
			}
		}
		else {
			solution.startRecordOffsets[solutionIdx] += blockSize;

			if (solution.startRecordOffsets[solutionIdx] >= solution.noRecordsRemaining[solutionIdx]) {
				// skip to the next file with valid data
				solutionIdx++;
				if (solutionIdx >= solution.startRecordOffsets.length) {
					this.setEndOfData(true);
				}
			}
		}

	}


	/**
	 * Search the bucket list to see if we already have data for this range
	 * @param groupFirstBucketList - bucket list we are searching
	 * @param rangeStart - where this range should start
	 * @return - index of the range if found, -1  if not found
	 */
	public int getRangeCacheIndex(ChannelConcertinaBucketList groupFirstBucketList, long rangeStart) {

		// the first Bucket list should be present, otherwise nothing to search
		if (groupFirstBucketList == null) {
			return -1;
		}

		// do a straight iteration over the basic groups of buckets, the first list in the seriers
		ChannelConcertinaBucketList groupStartList = groupFirstBucketList;
		for (int i = 0; i < groupStartList.numberBuckets(); i++) {
			ConcertinaBucket cb = groupStartList.getBucket(i);
			if (cb.rangeStart <= rangeStart && cb.rangeEnd >= rangeStart) {
				return i;
			}
		}

		// if we got to here we must not have found it, so return -1
		return -1;
	}

	/**
	 * Absolute record number where the next read starts: foundStart, plus every finished file's
	 * count, plus the current file's cursor. With foundStart 10, finished files holding 100 and
	 * 200, and cursor 5, the result is 315. Past the last file there is no cursor to add.
	 */
	public long getNextRangeStart() {

		long retVal = solution.foundStart;

		for (int i = 0; i < solutionIdx; i++)
			retVal += solution.noRecordsRemaining[i];

		if (solutionIdx < solution.startRecordOffsets.length)
			retVal += solution.startRecordOffsets[solutionIdx];

		return retVal;
	}

	public boolean isEndOfData() {
		return endOfData;
	}

	private void setEndOfData(boolean endOfData) {
		this.endOfData = endOfData;
	}

	public long totalNumRecordsToRead() {
		return solution.totalToRead;
	}

	public double getPercentageComplete() {
		return percentageComplete.get();
	}

	/**
	 * Every read is also logged into the solution, which feeds the processedTotal check. After the
	 * last file, progress is forced to 100. Otherwise it is the share of totalToRead read so far,
	 * clamped to 0 to 100.
	 */
	private void updatePercentageComplete(int recsRead) {
		
		solution.logRecordsProcessed( recsRead );
		
		if (solutionIdx >=  solution.startRecordOffsets.length  ) {
			percentageComplete.set(100);
		} else {
			recordsReadSum += recsRead;
			double value = (recordsReadSum / recordsToReadTotal) * 100;
			value = Utilities.clamp(value, 0.0, 100.0);
			percentageComplete.set(value);
		}
	}
}
