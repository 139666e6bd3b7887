/*
 * Holds the background colour, grid line visibility, line colour and line thickness for a
 * JFreeChart XY plot and applies them to the plot. Each setter stores its field and then calls
 * set(false), which reapplies all four settings. Construction and setToDefaults call set(true),
 * which first resets the fields to the default constants.
 */
package calculate.fft;

import java.awt.BasicStroke;
import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChartSettings {

    private final Logger LOGGER = LoggerFactory.getLogger(ChartSettings.class);

    private final JFreeChart chart;

    private Color backgroundColour;
    private boolean showGridLines;
    private int plotLineThickness;
    private Color plotLineColour;

    //defaults per 'initialise()'
    private final Color backgroundColourDefault = Color.LIGHT_GRAY;
    private final boolean showGridLinesDefault = true;
    private final int plotLineThicknessDefault = 1;
    private final Color plotLineColourDefault = Color.RED;


    public ChartSettings(JFreeChart chart) {

        this.chart = chart;
        initialise();
    }

    private void initialise() {
        backgroundColour = backgroundColourDefault;
        showGridLines = showGridLinesDefault;
        plotLineThickness = plotLineThicknessDefault;
        plotLineColour = plotLineColourDefault;

        set(true);
    }

    public Color getBackgroundColour() {
        return backgroundColour;
    }

    public void setBackgroundColour(Color backgroundColour) {
        this.backgroundColour = backgroundColour;
        set(false);
    }

    public boolean isShowGridLines() {
        return showGridLines;
    }

    public void setShowGridLines(boolean showGridLines) {
        this.showGridLines = showGridLines;
        set(false);
    }

    /**
     * Resets all four fields to their defaults and redraws, so anyone holding values from the
     * getters needs to read them again, as the dialog does afterwards.
     */
    public void setToDefaults() {
        set(true);
    }

    public int getPlotLineThickness() {
        return plotLineThickness;
    }

    public void setPlotLineThickness(int plotLineThickness) {
        this.plotLineThickness = plotLineThickness;
        set(false);
    }

    public Color getPlotLineColour() {
        return plotLineColour;
    }

    public void setPlotLineColour(Color plotLineColour) {
        this.plotLineColour = plotLineColour;
        set(false);
    }

    /**
     * Panning and crosshairs are switched on again at every call. Only the series present when
     * this runs are styled, so series added later keep the renderer's own paint and stroke until a
     * setter or setToDefaults runs.
     */
    private void set(boolean useDefaults) {
        XYPlot plot = (XYPlot) chart.getPlot();

        //panning and crosshairs are always enabled
        plot.setDomainPannable(true);
        plot.setRangePannable(true);
        plot.setDomainCrosshairVisible(true);
        plot.setRangeCrosshairVisible(true);

        if (useDefaults) {
            backgroundColour = backgroundColourDefault;
            showGridLines = showGridLinesDefault;
            plotLineThickness = plotLineThicknessDefault;
            plotLineColour = plotLineColourDefault;
        }

        plot.setBackgroundPaint(backgroundColour);
        plot.setDomainGridlinesVisible(showGridLines);
        plot.setRangeGridlinesVisible(showGridLines);

        XYItemRenderer renderer = plot.getRenderer();
        int seriesCount = plot.getSeriesCount();

        //set the plot line attributes for any series
        for (int i = 0; i < seriesCount; i++) {
            renderer.setSeriesPaint(i, plotLineColour);
            // The int thickness becomes the stroke width, so the default of 1 draws a 1.0 wide
            // line.
            renderer.setSeriesStroke(i, new BasicStroke(plotLineThickness));
        }
    }
}
