// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

/**
 * Area under a sampled signal by the trapezium rule.
 */
public final class AreaIntegrator {

	private AreaIntegrator() {
	}

	/** The area of one sample interval: the mean of its end values times its length. */
	public static double dArea(double startValue, double endValue, double dt) {
		return (startValue + endValue) / 2.0 * dt;
	}
}
