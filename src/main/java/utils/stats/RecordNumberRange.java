/*
 * Holds a start and an end record number, and compares, hashes and orders such pairs by start and
 * then by end. Since each instance is its own Comparator, any instance can be used to sort a list
 * of ranges.
 */
package utils.stats;

import java.util.Comparator;

public class RecordNumberRange implements Comparator<RecordNumberRange> {
	public long startRecNo;
	public long endRecNo;
	
	public RecordNumberRange() {
		this( 0, 0 );
	}
	
	public RecordNumberRange( long startRecNo, long endRecNo ) {
		super();
		this.startRecNo = startRecNo;
		this.endRecNo = endRecNo;
	}

	/**
	 * Orders by start first and uses end only to break ties: (5,9) sorts before (6,7), and (5,7)
	 * before (5,9); the result is 0 only when both fields match, which agrees with equals.
	 */
	@Override
	public int compare( RecordNumberRange recNumRange1, RecordNumberRange recNumRange2 ) {
		if( recNumRange1.startRecNo < recNumRange2.startRecNo ) {
			return -1;
		}
		if( recNumRange1.startRecNo > recNumRange2.startRecNo ) {
			return 1;
		}
		if( recNumRange1.endRecNo < recNumRange2.endRecNo ) {
			return -1;
		}
		if( recNumRange1.endRecNo > recNumRange2.endRecNo ) {
			return 1;
		}
		return 0;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long is folded into an int by XOR of its high and low 32 bits before the usual
		// multiply-by-31 mix.
		result = prime * result + (int) (endRecNo ^ (endRecNo >>> 32));
		result = prime * result + (int) (startRecNo ^ (startRecNo >>> 32));
		return result;
	}

	@Override
	public boolean equals( Object obj ) {
		if( this == obj )
			return true;
		if( obj == null )
			return false;
		if( getClass() != obj.getClass() )
			return false;
		RecordNumberRange other = (RecordNumberRange) obj;
		if( endRecNo != other.endRecNo )
			return false;
		if( startRecNo != other.startRecNo )
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "RecordNumberRange [startRecNo=" + startRecNo + ", endRecNo=" + endRecNo + "]";
	}
	
}
