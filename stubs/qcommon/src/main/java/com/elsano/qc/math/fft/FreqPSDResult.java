// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.math.fft;

/**
 * A one-sided power spectral density: psd[i] (units^2/Hz) at frequencies[i] (Hz), from 0 Hz up
 * to half the sample rate.
 */
public class FreqPSDResult {

	public final double[] frequencies;
	public final double[] psd;

	public FreqPSDResult(double[] frequencies, double[] psd) {
		this.frequencies = frequencies;
		this.psd = psd;
	}
}
