// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

/**
 * A closed interval [min, max] on the real line. regionOfOverlap gives the common part of two
 * intervals, marked with how this interval lies against the other.
 */
public class Interval {

	/** How an interval lies against another one. */
	public enum OverlapType {
		/** No common part. */
		NONE,
		/** Both intervals are the same. */
		EXACT_MATCH,
		/** This interval lies wholly inside the other. */
		INSIDE,
		/** This interval wholly encloses the other. */
		ENCLOSING,
		/** The intervals share only a part; each has a part outside the other. */
		OVERLAPPING
	}

	private final double min;
	private final double max;
	private final boolean valid;
	private OverlapType overlapType = OverlapType.NONE;

	public Interval(double min, double max) {
		this(min, max, min <= max);
	}

	private Interval(double min, double max, boolean valid) {
		this.min = min;
		this.max = max;
		this.valid = valid;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	/** False for an empty interval, such as the overlap of two that do not meet. */
	public boolean isValid() {
		return valid;
	}

	/** Set on the intervals regionOfOverlap returns. */
	public OverlapType getOverlapType() {
		return overlapType;
	}

	public boolean isSame(Interval other) {
		return other != null && valid == other.valid && min == other.min && max == other.max;
	}

	/**
	 * The common part of this interval and other, with the overlap type saying how this one lies
	 * against other. With no common part the result is not valid and its type is NONE.
	 */
	public Interval regionOfOverlap(Interval other) {
		double lo = Math.max(min, other.min);
		double hi = Math.min(max, other.max);
		if (!valid || !other.valid || lo > hi) {
			return new Interval(lo, hi, false);
		}
		Interval overlap = new Interval(lo, hi, true);
		if (min == other.min && max == other.max) {
			overlap.overlapType = OverlapType.EXACT_MATCH;
		} else if (min >= other.min && max <= other.max) {
			overlap.overlapType = OverlapType.INSIDE;
		} else if (min <= other.min && max >= other.max) {
			overlap.overlapType = OverlapType.ENCLOSING;
		} else {
			overlap.overlapType = OverlapType.OVERLAPPING;
		}
		return overlap;
	}

	/**
	 * True if this interval overlaps other at its left end only: it starts inside other and ends
	 * beyond it, so its min lies in other.
	 */
	public boolean isToLeft(Interval other) {
		return min >= other.min && min <= other.max && max > other.max;
	}

	/**
	 * True if this interval overlaps other at its right end only: it starts before other and ends
	 * inside it, so its max lies in other.
	 */
	public boolean isToRight(Interval other) {
		return max >= other.min && max <= other.max && min < other.min;
	}

	/**
	 * The point of the target interval that x maps to when this interval is stretched linearly
	 * onto it: min goes to target.min and max to target.max. A zero-length interval maps to
	 * target.min.
	 */
	public double mappedPoint(double x, Interval target) {
		if (max == min) {
			return target.min;
		}
		return target.min + (x - min) * (target.max - target.min) / (max - min);
	}

	@Override
	public String toString() {
		return "[" + min + ", " + max + "]";
	}
}
