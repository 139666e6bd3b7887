// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.math.fft;

/**
 * Welch's estimate of a signal's one-sided power spectral density: the average of the
 * periodograms of Hann-windowed segments that overlap by half, each with its mean removed.
 */
public class Welch {

	/**
	 * @param x             the signal
	 * @param fs            sample rate in Hz
	 * @param segmentLength samples per segment; a longer one than the signal is cut to it
	 * @return the PSD at segmentLength/2+1 frequencies, or null for an empty signal or a segment
	 *         length below 1
	 */
	public FreqPSDResult calculate(double[] x, double fs, int segmentLength) {
		if (x == null || x.length == 0 || segmentLength < 1) {
			return null;
		}
		int nperseg = Math.min(segmentLength, x.length);
		int step = Math.max(1, nperseg - nperseg / 2);
		double[] window = hann(nperseg);
		double[] sum = null;
		double[] freqs = null;
		int segments = 0;
		for (int start = 0; start + nperseg <= x.length; start += step) {
			double[] seg = new double[nperseg];
			System.arraycopy(x, start, seg, 0, nperseg);
			seg = Detrend.detrend(seg, Detrend.DetrendType.CONSTANT);
			double windowPower = Periodogram.applyWindow(seg, window);
			FreqPSDResult p = Periodogram.oneSided(Periodogram.dft(seg), fs, windowPower, nperseg);
			if (sum == null) {
				sum = new double[p.psd.length];
				freqs = p.frequencies;
			}
			for (int k = 0; k < sum.length; k++) {
				sum[k] += p.psd[k];
			}
			segments++;
		}
		for (int k = 0; k < sum.length; k++) {
			sum[k] /= segments;
		}
		return new FreqPSDResult(freqs, sum);
	}

	/** The periodic Hann window of length n. */
	static double[] hann(int n) {
		double[] w = new double[n];
		if (n == 1) {
			w[0] = 1.0;
			return w;
		}
		for (int i = 0; i < n; i++) {
			w[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / n);
		}
		return w;
	}
}
