package calculate.fft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsano.qc.math.fft.Detrend;
import com.elsano.qc.math.fft.FreqPSDResult;

import org.junit.jupiter.api.Test;

/**
 * The DFT solver on a known sine sampled as the dialog derives it (fs from the channel sample
 * time): the PSD peaks at the sine's frequency, and with detrending a DC offset and a drift do not
 * leak into the low bins.
 */
class FFTSolverTest {

    private static final double SAMPLE_TIME_NS = 250_000;     // 4 kHz
    private static final double F0 = 200.0;

    private static int peakIndex(FreqPSDResult result) {
        int peak = 0;
        for (int k = 1; k < result.psd.length; k++) {
            if (result.psd[k] > result.psd[peak]) peak = k;
        }
        return peak;
    }

    @Test
    void dftOfSinePeaksAtItsFrequency() {
        // 250,000nS = 0.00025 s, so fs = 4000 Hz.
        double fs = 1.0 / (SAMPLE_TIME_NS / 1_000_000_000.0);
        // 4000 samples at 4 kHz span 1 s, giving 1 Hz bins, so 200 Hz falls exactly on bin 200.
        double[] signal = new double[4000];
        double[] drifting = new double[signal.length];
        for (int i = 0; i < signal.length; i++) {
            signal[i] = 3.0 * Math.sin(2 * Math.PI * F0 * i / fs);
            // The offset of 50 and the drift of 0.01 per sample (40 across the run) are far larger
            // than the sine's amplitude of 3.
            drifting[i] = signal[i] + 50.0 + 0.01 * i;
        }

        FreqPSDResult result = new FFTSolver(signal, fs).calculate();
        assertNotNull(result);
        double df = result.frequencies[1] - result.frequencies[0];
        assertEquals(fs / signal.length, df, 1e-9);
        // Half a bin of tolerance lets the peak land on either side of the exact frequency.
        assertEquals(F0, result.frequencies[peakIndex(result)], df / 2);

        FreqPSDResult detrended = new FFTSolver(drifting, fs, Detrend.DetrendType.LINEAR, FFTSolver.FFTMethod.PERIODOGRAM).calculate();
        assertEquals(F0, detrended.frequencies[peakIndex(detrended)], df / 2);
        // Detrending must leave bin 0 below a millionth of the peak.
        assertTrue(detrended.psd[0] < 1e-6 * detrended.psd[peakIndex(detrended)]);
    }
}
