// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

/**
 * A stopwatch that reports the elapsed time in the unit it was made with.
 */
public class SimpleTimer {

	private final TimeUnit.TimeUnits timeUnits;
	private long startNanos;
	private long stopNanos;
	private boolean running;

	public SimpleTimer(TimeUnit.TimeUnits timeUnits) {
		this.timeUnits = timeUnits;
	}

	public void start() {
		startNanos = System.nanoTime();
		running = true;
	}

	public void stop() {
		stopNanos = System.nanoTime();
		running = false;
	}

	/** Time from start to stop, or to now while running, in the timer's unit. */
	public double elapsedTime() {
		long end = running ? System.nanoTime() : stopNanos;
		return (end - startNanos) / (double) new TimeUnit(timeUnits).orderRelativeToNS();
	}
}
