// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.math.fft;

/**
 * Removes a trend from a signal before its spectrum is taken.
 */
public final class Detrend {

	/** NONE keeps the signal, CONSTANT removes its mean, LINEAR its least-squares line. */
	public enum DetrendType { NONE, CONSTANT, LINEAR }

	private Detrend() {
	}

	/** A detrended copy of the signal. */
	public static double[] detrend(double[] x, DetrendType type) {
		double[] y = x.clone();
		int n = y.length;
		if (n == 0 || type == null || type == DetrendType.NONE) {
			return y;
		}
		if (type == DetrendType.CONSTANT || n == 1) {
			double mean = 0;
			for (double v : y) {
				mean += v;
			}
			mean /= n;
			for (int i = 0; i < n; i++) {
				y[i] -= mean;
			}
			return y;
		}
		// least-squares line a + b*i
		double meanI = (n - 1) / 2.0;
		double meanY = 0;
		for (double v : y) {
			meanY += v;
		}
		meanY /= n;
		double sxy = 0;
		double sxx = 0;
		for (int i = 0; i < n; i++) {
			sxy += (i - meanI) * (y[i] - meanY);
			sxx += (i - meanI) * (i - meanI);
		}
		double b = sxy / sxx;
		for (int i = 0; i < n; i++) {
			y[i] -= meanY + b * (i - meanI);
		}
		return y;
	}
}
