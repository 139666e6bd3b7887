// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

/**
 * An inclusive range of whole numbers from start to end, such as record numbers or times in
 * nanoseconds.
 */
public class Range {

	private long start;
	private long end;

	public Range(long start, long end) {
		this.start = start;
		this.end = end;
	}

	public Range(Range other) {
		this(other.start, other.end);
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	/** The number of whole numbers in the range, end - start + 1. */
	public long numberElements() {
		return end - start + 1;
	}

	/** True if the value lies from start to end inclusive. */
	public boolean isInRange(long value) {
		return value >= start && value <= end;
	}

	/** Moves start and end into [min, max]. */
	public void clampToRange(long min, long max) {
		start = Math.max(min, Math.min(max, start));
		end = Math.max(min, Math.min(max, end));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Range other && start == other.start && end == other.end;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(start) * 31 + Long.hashCode(end);
	}

	@Override
	public String toString() {
		return "[" + start + ", " + end + "]";
	}
}
