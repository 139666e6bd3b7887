package calculate.fft;

import com.elsano.qc.math.fft.Detrend;
import com.elsano.qc.math.fft.FreqPSDResult;
import com.elsano.qc.math.fft.Periodogram;
import com.elsano.qc.math.fft.Welch;

/**
 * Chooses between periodogram and Welch PSD estimators. MIXED decides by signal length when
 * calculate() runs.
 */
public class FFTSolver {

    public enum FFTMethod {PERIODOGRAM, WELCH, MIXED};

    private final double[] channelSignal;
    private final double fs;

    private final Detrend.DetrendType detrendType;      // only applies to Periodogram calculation

    private final FFTMethod fftMethod;

    /**
     * This limit is not checked anywhere in this class. The dialog enforces the same 10,000,000
     * limit on its own.
     */
    private final int maxNumberRecords = 10_000_000;            // anything above this is considered dangerously large
    private final int mixedNumberElements = 1_000_000;          // anything above this switches algo from Periodogram to Welch (FFTMethod.MIXED)
    private final int numberWelchSegments = 10;

    public FFTSolver(double[] channelSignal, double fs) {

        this.channelSignal = channelSignal;
        this.fs = fs;

        // default algo is the 'Periodogram' algorithm if the signal is smaller than mixedNumberElements else use 'Welch'
        this.detrendType = Detrend.DetrendType.NONE;

        int signalLength = channelSignal.length;
        // Shorter signals use a periodogram. Signals of 1,000,000 samples or more get MIXED, which
        // still uses a periodogram at exactly 1,000,000 because its test is <=.
        if (signalLength < mixedNumberElements) {
            this.fftMethod = FFTMethod.PERIODOGRAM;
        } else {
            this.fftMethod = FFTMethod.MIXED;
        }
    }

    public FFTSolver(double[] channelSignal, double fs, Detrend.DetrendType detrendType, FFTMethod fftMethod) {

        this.channelSignal = channelSignal;
        this.fs = fs;
        this.detrendType = detrendType;
        this.fftMethod = fftMethod;
    }

    /**
     * Returns null only if the method is none of the three enum values. Otherwise it returns
     * whatever the chosen estimator returns.
     */
    public FreqPSDResult calculate() {

        FreqPSDResult freqPSDResult = null;

        // FFTMethod - Periodogram
        if (fftMethod == FFTMethod.PERIODOGRAM) {

            // calculate the periodogram DFT
            Periodogram periodogram = new Periodogram();
            // The segment length equals the whole signal, so the periodogram covers all samples in
            // one pass.
            freqPSDResult = periodogram.calculate(channelSignal, fs, null, detrendType, channelSignal.length);

        } else if (fftMethod == FFTMethod.WELCH) { // FFTMethod - Welch

            // calculate the segmentLength such that the input signal is split into 'numberWelchSegments' segments
            int signalLength = channelSignal.length;
            // Example: 2,500,000 samples gives segments of 250,000. A signal shorter than 10
            // samples gives a segment length of 0. Detrending does not apply to Welch.
            int segmentLength = signalLength / numberWelchSegments;

            // calculate the welch DFT
            Welch welch = new Welch();
            freqPSDResult = welch.calculate(channelSignal, fs, segmentLength);

        } else if (fftMethod == FFTMethod.MIXED) { // FFTMethod - mixed

            // for signals smaller than/equal to 'mixedNumberElements' use the Periodogram algo, else use Welch
            int signalLength = channelSignal.length;
            if (signalLength <= mixedNumberElements) {

                // calculate the periodogram DFT
                Periodogram periodogram = new Periodogram();
                freqPSDResult = periodogram.calculate(channelSignal, fs, null, detrendType, channelSignal.length);

            } else {

                // calculate the segmentLength such that the input signal is split into 'numberWelchSegments' segments
                int segmentLength = signalLength / numberWelchSegments;

                // calculate the welch DFT
                Welch welch = new Welch();
                freqPSDResult = welch.calculate(channelSignal, fs, segmentLength);
            }
        }

        return freqPSDResult;
    }
}
