package com.elsano.qc.math.fft;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * The spectra the FFT dialog's solver calls, on a known sine: the spectrum peaks at the sine's
 * frequency and holds its power (A^2/2), for the periodogram on a length that is no power of two
 * (as the solver calls it: whole signal, no window) and for Welch.
 */
class SpectrumTest {

	private static final double FS = 1000.0;
	private static final double F0 = 50.0;
	private static final double AMPLITUDE = 2.0;

	private static double[] sine(int n) {
		double[] x = new double[n];
		for (int i = 0; i < n; i++) {
			x[i] = AMPLITUDE * Math.sin(2 * Math.PI * F0 * i / FS);
		}
		return x;
	}

	private static void assertPeakAndPower(FreqPSDResult result, double powerTolerance) {
		assertNotNull(result);
		int peak = 0;
		double power = 0;
		for (int k = 0; k < result.psd.length; k++) {
			if (result.psd[k] > result.psd[peak]) {
				peak = k;
			}
			power += result.psd[k];
		}
		double df = result.frequencies[1] - result.frequencies[0];
		assertEquals(F0, result.frequencies[peak], df / 2);
		assertEquals(AMPLITUDE * AMPLITUDE / 2, power * df, powerTolerance);
	}

	@Test
	void periodogramOfSinePeaksAtItsFrequency() {
		double[] x = sine(1000);
		FreqPSDResult result = new Periodogram().calculate(x, FS, null, Detrend.DetrendType.NONE, x.length);
		assertEquals(501, result.psd.length);
		assertEquals(FS / 2, result.frequencies[500], 1e-9);
		assertPeakAndPower(result, 1e-6);
	}

	@Test
	void welchOfSinePeaksAtItsFrequency() {
		double[] x = sine(20000);
		FreqPSDResult result = new Welch().calculate(x, FS, x.length / 10);
		assertEquals(1001, result.psd.length);
		assertPeakAndPower(result, 0.02);
	}
}
