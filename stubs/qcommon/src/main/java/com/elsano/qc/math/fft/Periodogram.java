// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.math.fft;

import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * The periodogram estimate of a signal's one-sided power spectral density, scaled as a density:
 * psd = |DFT(w*x)|^2 / (fs * sum(w^2)), doubled for every bin but 0 Hz and the Nyquist bin. The
 * DFT of any length is computed with commons-math3's power-of-two FFT (Bluestein's chirp-z
 * method for other lengths).
 */
public class Periodogram {

	/**
	 * @param x       the signal
	 * @param fs      sample rate in Hz
	 * @param window  window weights of length nfft, or null for none (rectangular)
	 * @param detrend trend removed first
	 * @param nfft    DFT length; the signal is cut or zero-padded to it
	 * @return the PSD at nfft/2+1 frequencies k*fs/nfft, or null for an empty signal or nfft
	 */
	public FreqPSDResult calculate(double[] x, double fs, double[] window, Detrend.DetrendType detrend, int nfft) {
		if (x == null || x.length == 0 || nfft <= 0) {
			return null;
		}
		double[] seg = new double[nfft];
		System.arraycopy(Detrend.detrend(x, detrend), 0, seg, 0, Math.min(nfft, x.length));
		double windowPower = applyWindow(seg, window);
		double[][] spectrum = dft(seg);
		return oneSided(spectrum, fs, windowPower, nfft);
	}

	/** Multiplies the segment by the window (none = all ones) and returns sum(w^2). */
	static double applyWindow(double[] seg, double[] window) {
		if (window == null) {
			return seg.length;
		}
		double sum = 0;
		for (int i = 0; i < seg.length; i++) {
			seg[i] *= window[i];
			sum += window[i] * window[i];
		}
		return sum;
	}

	/** The one-sided density spectrum of a DFT (re, im) of length nfft. */
	static FreqPSDResult oneSided(double[][] spectrum, double fs, double windowPower, int nfft) {
		int nBins = nfft / 2 + 1;
		double[] freqs = new double[nBins];
		double[] psd = new double[nBins];
		double scale = 1.0 / (fs * windowPower);
		for (int k = 0; k < nBins; k++) {
			double re = spectrum[0][k];
			double im = spectrum[1][k];
			double p = (re * re + im * im) * scale;
			boolean nyquist = nfft % 2 == 0 && k == nfft / 2;
			if (k != 0 && !nyquist) {
				p *= 2;
			}
			freqs[k] = k * fs / nfft;
			psd[k] = p;
		}
		return new FreqPSDResult(freqs, psd);
	}

	/** The forward DFT of a real signal of any length, as {re, im}. */
	static double[][] dft(double[] x) {
		int n = x.length;
		if (Integer.bitCount(n) == 1) {
			double[][] data = {x.clone(), new double[n]};
			FastFourierTransformer.transformInPlace(data, DftNormalization.STANDARD, TransformType.FORWARD);
			return data;
		}
		// Bluestein: X[k] = conj(c[k]) * sum_j (x[j] conj(c[j])) c[k-j], c[m] = exp(i pi m^2 / n)
		int m = Integer.highestOneBit(2 * n - 1) << 1;
		double[] cRe = new double[n];
		double[] cIm = new double[n];
		for (int j = 0; j < n; j++) {
			double angle = Math.PI * ((long) j * j % (2L * n)) / n;
			cRe[j] = Math.cos(angle);
			cIm[j] = Math.sin(angle);
		}
		double[][] a = {new double[m], new double[m]};
		for (int j = 0; j < n; j++) {
			a[0][j] = x[j] * cRe[j];
			a[1][j] = -x[j] * cIm[j];
		}
		double[][] b = {new double[m], new double[m]};
		b[0][0] = cRe[0];
		b[1][0] = cIm[0];
		for (int j = 1; j < n; j++) {
			b[0][j] = b[0][m - j] = cRe[j];
			b[1][j] = b[1][m - j] = cIm[j];
		}
		FastFourierTransformer.transformInPlace(a, DftNormalization.STANDARD, TransformType.FORWARD);
		FastFourierTransformer.transformInPlace(b, DftNormalization.STANDARD, TransformType.FORWARD);
		for (int k = 0; k < m; k++) {
			double re = a[0][k] * b[0][k] - a[1][k] * b[1][k];
			double im = a[0][k] * b[1][k] + a[1][k] * b[0][k];
			a[0][k] = re;
			a[1][k] = im;
		}
		FastFourierTransformer.transformInPlace(a, DftNormalization.STANDARD, TransformType.INVERSE);
		double[][] result = {new double[n], new double[n]};
		for (int k = 0; k < n; k++) {
			result[0][k] = a[0][k] * cRe[k] + a[1][k] * cIm[k];
			result[1][k] = a[1][k] * cRe[k] - a[0][k] * cIm[k];
		}
		return result;
	}
}
