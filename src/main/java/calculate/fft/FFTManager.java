/*
 * Holds state shared between the FFT dialog and its chart: the dialog sets the chart type and
 * computed FFT data on one instance, then hands it to FFTChart to read.
 */
package calculate.fft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFTManager {

    private final Logger LOGGER = LoggerFactory.getLogger(FFTManager.class);

    public enum ChartType {PSD_PLOT, DBV_PLOT};

    private FFTData fftData;
    private ChartSettings chartSettings;

    /**
     * Null until setChartType is called; the dialog sets PSD_PLOT or DBV_PLOT before building each
     * chart.
     */
    private ChartType chartType;

    public FFTManager() {

    }

    public FFTData getFftData() {
        return fftData;
    }

    public void setFftData(FFTData fftData) {
        this.fftData = fftData;
    }

    public ChartSettings getChartSettings() {
        return chartSettings;
    }

    public void setChartSettings(ChartSettings chartSettings) {
        this.chartSettings = chartSettings;
    }

    public ChartType getChartType() {
        return chartType;
    }

    public void setChartType(ChartType chartType) {
        this.chartType = chartType;
    }
}
