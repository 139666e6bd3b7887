/*
 * A fixed-size array of buffer lists with a public error code and fastest sample rate, filled by
 * index. Two factories build single-slot groups holding a marker buffer for "no data in range" or
 * "shutdown".
 */
package dataSource;

import dataSource.buffers.SourceDataBufferList;

public class GroupedSourceDataBufferLists {
	
	/**
	 * Slots start null. size() is the array length, not the number of filled slots.
	 */
	private SourceDataBufferList groupedList[];
	public SourceDataBufferListErrorCode errorCode;
	public long fastestSampleRate_nS;
	
	public GroupedSourceDataBufferLists( int length ) {
		setGroupedList( new SourceDataBufferList[length] );
	}

	public SourceDataBufferList[] getGroupedList() {
		return groupedList;
	}

	/**
	 * Replaces the whole array, so size() follows the new length.
	 */
	public void setGroupedList(SourceDataBufferList[] groupedList) {
		this.groupedList = groupedList;
	}
	
	public SourceDataBufferList get( int index ) {
		return groupedList[index];
	}

	public void set(int index, SourceDataBufferList sdbl ) {
		groupedList[index] = sdbl;
	}
	
	/**
	 * Nulls every slot but keeps the length.
	 */
	public void clear( ) {
		for (int i=0; i<groupedList.length; i++) {
			set( i, null );
		}
	}
	
	public int size() {
		return groupedList.length;
	}
	
	public static GroupedSourceDataBufferLists createNoDataForRangeBuffer() {
		GroupedSourceDataBufferLists retVal = new GroupedSourceDataBufferLists( 1 );
		retVal.set( 0, SourceDataBufferList.newNoDataForRangeBuffer() );
		return retVal;
	}
	
	public static GroupedSourceDataBufferLists createShutdownGroup() {
		GroupedSourceDataBufferLists retVal = new GroupedSourceDataBufferLists( 1 );
		retVal.set( 0, SourceDataBufferList.newShutdownBuffer() );
		return retVal;
	}
	
}
