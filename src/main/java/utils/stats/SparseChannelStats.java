/*
 * Feeds a channel's values into record-number bins of a fixed size. The first time a record falls
 * into a bin's span, a SparseStatsBin is created for it, and each value goes to its bin with its
 * record number and end-marker flag. Values arrive either live, numbered back from the channel's
 * most recent record number, or by replaying the records of a sparse file. statsForRange gathers
 * the interval values that the bins report for a record range and builds a StatsProperties from
 * them using the channel's sample time in seconds.
 */
package utils.stats;

import Channels.ChannelInfoRecord;

import com.elsano.qc.files.sparse.SparseDataRecord;
import com.elsano.qc.utils.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedSet;

/*
 * Channel statistics built from sparse data records, held in bins by record number.
 */
public class SparseChannelStats extends ChannelRecord {
	/**
	 * Source of the recorded sparse data that generateFileFromExistingRecording replays.
	 */
	private final StatsSparseFile sparseFile;

	public SparseChannelStats( ChannelInfoRecord cir, File cirDataFile, StatsSparseFile sparseFile, int binSize ) {
		super( cir, cirDataFile );
		this.sparseFile = sparseFile;

		// The bin size has to be set before initialise, which reads it to size the first bin.
		setBinSize( binSize );
		initialise();
	}

	public SparseChannelStats( ChannelInfoRecord cir, String cirKey, File cirDataFile, StatsSparseFile sparseFile, int binSize ) {
		super( cir, cirKey, cirDataFile );
		this.sparseFile = sparseFile;

		setBinSize( binSize );
		initialise();
	}
	
	/**
	 * Drops any existing bins and starts with one bin covering records 0 to binSize - 1, made
	 * current; with binSize 100 that covers records 0-99.
	 */
	private void initialise() {
		StatsBins statsBins = getBins();
		SortedSet<StatsBin> bins = statsBins.getBins();
		bins.clear();

		int binSize = getBinSize();
		SparseStatsBin sparseStatsBin = new SparseStatsBin( this, 0, binSize - 1 );
		sparseStatsBin.setBinSize( binSize );

		statsBins.addBin( sparseStatsBin );
		statsBins.setCurrentBin( sparseStatsBin );
	}

	@Override
	public boolean addValue( double value ) {
		long recNo = cir.getMostRecentRecNo();
		boolean endMarker = false;
		// The NoValueAvailable sentinel is still passed on, flagged as an end marker rather than
		// skipped.
		if( value == ChannelInfoRecord.NoValueAvailable ) {
			endMarker = true;
		}
		return addValue( recNo, value, endMarker );
	}

	@Override
	public boolean addValues( double values[] ) {
		return addValues( values, values.length );
	}

	@Override
	public boolean addValues( double values[], int numValues ) {
		// Numbers the batch backwards from the most recent record: with most recent 100 and 3
		// values, they go in as records 97, 98 and 99. The returned flag comes only from the last
		// add, and is false when numValues is 0.
		long mostRecentRecNo = cir.getMostRecentRecNo();
		long recNo = mostRecentRecNo - numValues;

		boolean added = false;
		for( int i = 0; i < numValues; i++ ) {
			double value = values[ i ];
			boolean endMarker = false;
			if( value == ChannelInfoRecord.NoValueAvailable ) {
				endMarker = true;
			}
			added = addValue( recNo, value, endMarker );
			recNo++;
		}
		return added;
	}

	@Override
	public boolean addValues( double values[], int offset, int numValues ) {
		long mostRecentRecNo = cir.getMostRecentRecNo();
		// Same numbering as above, but values are read from the offset onward; the record numbers
		// do not depend on the offset.
		long recNo = mostRecentRecNo - numValues;

		boolean added = false;
		for( int i = offset; i < offset + numValues; i++ ) {
			double value = values[ i ];
			boolean endMarker = false;
			if( value == ChannelInfoRecord.NoValueAvailable ) {
				endMarker = true;
			}
			added = addValue( recNo, value, endMarker );
			recNo++;
		}
		return added;
	}

	@Override
	public boolean addValue( long recNo, double value, boolean endMarker ) {
		// find the correct bin to add to - based on record number
		SparseStatsBin sparseStatsBin = (SparseStatsBin) bins.getBin( recNo, false );

		// No bin covers this record yet, so one is made for its aligned span: with bin size 100,
		// record 250 gets a bin for records 200-299.
		if( sparseStatsBin == null ) {
			// create bin and add it
			long binStartRecNo = binStartRecNoFromRecNo( recNo );
			long binEndRecNo = binStartRecNo + getBinSize() - 1;
			SparseStatsBin binNew = new SparseStatsBin( this, binStartRecNo, binEndRecNo );
			binNew.setBinSize( getBinSize() );
			bins.addBin( binNew );
			
			sparseStatsBin = binNew;
		}
		
		sparseStatsBin.addValue( recNo, value, endMarker );

		return true;
	}
	
	/**
	 * Rounds down to a multiple of the bin size by integer division: record 250 with size 100
	 * gives 2 * 100 = 200.
	 */
	public long binStartRecNoFromRecNo( long recNo ) {
		int binSize = bins.getBinSize();
		long floor = recNo / binSize;
		floor *= binSize;
		return floor;
	}

	@Override
	public boolean generateFileFromExistingRecording() {
		// Clearing here also removes the first bin made by initialise, so afterwards only bins
		// touched by the replayed records exist.
		bins.clear();
		
		// Data is loaded only when the file reports a data file; otherwise whatever records it
		// already holds are replayed.
		if( sparseFile.hasDataFile ) {
			sparseFile.loadData();
		}
		NavigableSet<SparseDataRecord> sparseDataRecords = sparseFile.getDataRecordList();
		Iterator<SparseDataRecord> it = sparseDataRecords.iterator();
		while( it.hasNext() ) {
			SparseDataRecord sparseDataRecord = it.next();
			long recNo = sparseDataRecord.getRecordNumber();
			double value = sparseDataRecord.getValueAsDouble();
			boolean endMarker = sparseDataRecord.isEndMarker();
			addValue( recNo, value, endMarker );
		}
		
		return true;
	}

	@Override
	public StatsProperties statsForRange( long startRecNo, long endRecNo ) {
		// With no bins, a default StatsProperties is returned and no bin is queried.
		if( bins.isEmpty() ) {
			return new StatsProperties();
		}
		
		// collect the interval values of every bin in the range
		List<Double> valuesList = new ArrayList<>();
		
		Set<StatsBin> statsBins = bins.getBins( startRecNo, endRecNo );
		Iterator<StatsBin> it = statsBins.iterator();
		while( it.hasNext() ) {
			SparseStatsBin sparseStatsBin = (SparseStatsBin) it.next();
			List<Double> binValues = sparseStatsBin.intervalsValues( startRecNo, endRecNo );
			valuesList.addAll( binValues );
		}
		double[] values = Utilities.toDoubleArray( valuesList );
		// The sample time in nanoseconds is converted to seconds: 1,000,000 ns becomes 0.001.
		return new StatsProperties( values, cir.getSampleTime_nS() / 1e9 );
	}

}
